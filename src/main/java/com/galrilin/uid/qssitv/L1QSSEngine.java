/*
 * Turns ISO finger, face and iris image records into gallery/probe template pairs, and converts
 * finger templates to and from ISO 19794-2. The constructor builds one L1QAModule per requested
 * modality. Each public method first checks that its module exists and otherwise logs and returns
 * null. Parsed image structs become foundation Images, and addTemplate creates the gallery then
 * the probe template from each, wraps them in a BiometricTemplate and disposes the Image. Every
 * failure is logged and reported as null, never as a partial list.
 */
package com.galrilin.uid.qssitv;

import com.identix.uidai.cbeff.FacialISO;
import com.identix.uidai.cbeff.FingerISO;
import com.identix.uidai.cbeff.ImageStruct;
import com.identix.uidai.cbeff.IrisISO;
import com.identix.uidai.cbeff.IrisImageStruct;
import com.galrilin.sdk.foundation.Image;
import com.galrilin.sdk.foundation.Types.Instance;
import com.galrilin.sdk.foundation.Types.Modality;
import com.galrilin.sdk.foundation.Types.QualityProfile;
import com.galrilin.sdk.foundation.Types.TemplateCreationType;
import com.galrilin.uid.iso19794_2011.IIR_2011;
import com.galrilin.uid.iso19794_2011.ValidateHeaders;

import in.gov.uidai.qssitv.model.BiometricPosition;
import in.gov.uidai.qssitv.model.BiometricTemplate;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Creates and converts the templates of one or more modalities from ISO image records, through one
 * L1QAModule per enabled modality.
 */
public class L1QSSEngine {

	/**
	 * One logger is shared by this class, all its modules and the static L1QAModule helpers called
	 * below.
	 */
	private static final Logger L1_LOGGER = Logger.getLogger(L1QSSEngine.class);

	/** Counts the L1QAModule instances across all engines, for their log names. */
	private static int qssInstanceCount = 0;

	/**
	 * Each module stays null unless the constructor enabled its modality; a null module makes that
	 * modality's methods return null.
	 */
	private L1QAModule faceModule = null;
	private L1QAModule fingerModule = null;
	private L1QAModule irisModule = null;

	/**
	 * Modules are numbered in the order face, finger, iris. With all three enabled on the first
	 * engine they get 1, 2 and 3, and the next engine continues from 4. Every module uses
	 * QualityProfile.NoChecks.
	 */
	public L1QSSEngine(boolean face, boolean finger, boolean iris) {
		if (face) {
			faceModule = new L1QAModule(Modality.Face, QualityProfile.NoChecks, L1_LOGGER, nextInstanceNumber());
		}
		if (finger) {
			fingerModule = new L1QAModule(Modality.Fingerprint, QualityProfile.NoChecks, L1_LOGGER, nextInstanceNumber());
		}
		if (iris) {
			irisModule = new L1QAModule(Modality.Iris, QualityProfile.NoChecks, L1_LOGGER, nextInstanceNumber());
		}
	}

	/**
	 * synchronized so that engines built on different threads never get the same number. The
	 * pre-increment makes the first number 1.
	 */
	private static synchronized int nextInstanceNumber() {
		return ++qssInstanceCount;
	}

	/**
	 * Finger templates from a FIR record: slaps (positions 13, 14, 15) are segmented without the missing
	 * fingers, single fingers are used as they are.
	 *
	 * @return one template per finger, or null on error
	 */
	public List<BiometricTemplate> getTemplatesForFinger(byte[] input, List<BiometricPosition> missingFingers, boolean copyGalleryToProbe) {
		if (fingerModule == null) {
			L1_LOGGER.error("L1QSSEngine is not initialized for finger");
			return null;
		}
		List<BiometricTemplate> templates = new ArrayList<BiometricTemplate>();
		try {
			// false is the parser's strict flag. The tests show that lenient parsing still reads
			// records with trailing bytes or another version.
			for (ImageStruct struct : FingerISO.getImagesFromPackage(input, false)) {
				Instance instance = getFingerInstance(struct.getPosition());
				// Positions outside 1..15 map to Unknown and are skipped. A record holding only
				// such images therefore returns an empty list, not null.
				if (instance == Instance.Unknown) {
					L1_LOGGER.warn("Unsupported finger position in FIR: " + struct.getPosition() + " - skipping");
					continue;
				}
				// createFoundationImage can return null. The slap branch checks this itself;
				// single fingers rely on addTemplate's null check.
				Image image = L1QAModule.createFoundationImage(L1_LOGGER, struct, Modality.Fingerprint);
				// Slaps and the two-thumb image are split into single fingers. The slap Image is
				// disposed in finally as soon as segmentation ends, whether it succeeds or throws,
				// because each segment is decoded into a new Image below.
				if (instance == Instance.FingerPlainRightSlap || instance == Instance.FingerPlainLeftSlap
						|| instance == Instance.FingerPlainThumbs) {
					if (image == null) {
						return null;
					}
					Map<Instance, byte[]> segments;
					try {
						segments = fingerModule.segmentImage(image, instance, missingFingers);
					} finally {
						image.dispose();
					}
					if (segments == null) {
						return null;
					}
					for (Map.Entry<Instance, byte[]> segment : segments.entrySet()) {
						// type 0: the segments are JPEG 2000
						Image segmentImage = L1QAModule.createFoundationImage(L1_LOGGER, segment.getValue(), 0, 0, 0,
								Modality.Fingerprint);
						// The segment's own Instance, not the slap's, sets the position of its
						// template. addTemplate disposes each segment Image.
						if (!addTemplate(fingerModule, templates, segmentImage, segment.getKey(),
								L1QAModule.convertToBiometricPosition(segment.getKey()), copyGalleryToProbe)) {
							return null;
						}
					}
				} else if (!addTemplate(fingerModule, templates, image, instance,
						L1QAModule.convertToBiometricPosition(instance), copyGalleryToProbe)) {
					return null;
				}
			}
			return templates;
		} catch (Exception ex) {
			L1_LOGGER.error("Failed to create finger templates", ex);
		}
		return null;
	}

	/**
	 * Face templates from a FAC record, one per image.
	 *
	 * @return the templates (position FACE), or null on error
	 */
	public List<BiometricTemplate> getTemplatesForFace(byte[] input, boolean copyGalleryToProbe) {
		if (faceModule == null) {
			L1_LOGGER.error("L1QSSEngine is not initialized for face");
			return null;
		}
		List<BiometricTemplate> templates = new ArrayList<BiometricTemplate>();
		try {
			for (ImageStruct struct : FacialISO.getImagesFromPackage(input, false)) {
				// Every face image gets Instance.FaceFrontal and position FACE, so a record with
				// two images yields two FACE templates.
				if (!addTemplate(faceModule, templates, L1QAModule.createFoundationImage(L1_LOGGER, struct, Modality.Face),
						Instance.FaceFrontal, BiometricPosition.FACE, copyGalleryToProbe)) {
					return null;
				}
			}
			return templates;
		} catch (Exception ex) {
			L1_LOGGER.error("Failed to create face templates", ex);
		}
		return null;
	}

	/**
	 * Iris templates from an IIR record, ISO 19794-6 2011 (version "020") or 2005.
	 *
	 * @return one template per image (LEFT_IRIS or RIGHT_IRIS from the eye label), or null on error
	 */
	public List<BiometricTemplate> getTemplatesForIris(byte[] input) {
		if (irisModule == null) {
			L1_LOGGER.error("L1QSSEngine is not initialized for iris");
			return null;
		}
		List<BiometricTemplate> templates = new ArrayList<BiometricTemplate>();
		try {
			Vector<IrisImageStruct> images;
			// Bytes 4 to 7 carry the version. '0','2','0' followed by a zero byte, as
			// Records.iir2011 writes, selects the 2011 parser; the 2011 record is then checked
			// against the input length before its images are taken. Anything else, including input
			// of 8 bytes or fewer, goes to the 2005 parser.
			if (input.length > 8 && input[4] == '0' && input[5] == '2' && input[6] == '0' && input[7] == 0) {
				IIR_2011 iir_2011 = IIR_2011.readFromStream(new ByteArrayInputStream(input), false);
				ValidateHeaders.basicCheck(iir_2011, input.length);
				images = L1QAModule.getImagesFromPackage(iir_2011);
			} else {
				images = IrisISO.getImagesFromPackage(input, false);
			}
			for (IrisImageStruct struct : images) {
				// ISO eye labels: 1 right, 2 left
				BiometricPosition position = struct.getPosition() == 2 ? BiometricPosition.LEFT_IRIS : BiometricPosition.RIGHT_IRIS;
				Image image = L1QAModule.createFoundationImage(L1_LOGGER, struct.getImage(), struct.getWidth(),
						struct.getHeight(), struct.getImageType(), Modality.Iris);
				// Iris never copies the gallery: false is passed, so a separate probe template is
				// always created.
				if (!addTemplate(irisModule, templates, image, L1QAModule.convertToIrisInstance(L1_LOGGER, position),
						position, false)) {
					return null;
				}
			}
			return templates;
		} catch (Exception ex) {
			L1_LOGGER.error("Failed to create iris templates", ex);
		}
		return null;
	}

	/**
	 * Adds the gallery and the probe template (or a copy of the gallery one) of the image, then disposes it.
	 *
	 * @return false when there is no image or a template could not be created
	 */
	private boolean addTemplate(L1QAModule module, List<BiometricTemplate> templates, Image image, Instance instance,
			BiometricPosition position, boolean copyGalleryToProbe) {
		// A null image returns false before the try, so nothing is disposed.
		if (image == null) {
			return false;
		}
		try {
			// The probe is created only when the gallery succeeded and no copy was asked for. With
			// copyGalleryToProbe, the probe stored is a clone, so the two fields never share one
			// array.
			byte[] gallery = module.createTemplates(image, instance, TemplateCreationType.Gallery);
			byte[] probe = copyGalleryToProbe || gallery == null ? gallery
					: module.createTemplates(image, instance, TemplateCreationType.Probe);
			if (gallery == null || probe == null) {
				L1_LOGGER.error("Failed to create the templates for " + position);
				return false;
			}
			templates.add(newTemplate(position, gallery, copyGalleryToProbe ? gallery.clone() : probe));
			return true;
		} finally {
			image.dispose();
		}
	}

	private static BiometricTemplate newTemplate(BiometricPosition position, byte[] gallery, byte[] probe) {
		BiometricTemplate template = new BiometricTemplate();
		template.setBiometricPosition(position);
		template.setGalleryTemplate(gallery);
		template.setProbeTemplate(probe);
		return template;
	}

	/** The finger instance of an ISO 19794-4 finger position code. */
	private static Instance getFingerInstance(int position) {
		// Codes 11 to 15 are the thumbs and slaps, and 1 to 10 index the array from right thumb to
		// left little. For example, 7 gives fingers[6], FingerLeftIndex, and both 1 and 11 give
		// FingerRightThumb. Zero, negatives and codes above 15 give Unknown.
		switch (position) {
		case 11:
			return Instance.FingerRightThumb;
		case 12:
			return Instance.FingerLeftThumb;
		case 13:
			return Instance.FingerPlainRightSlap;
		case 14:
			return Instance.FingerPlainLeftSlap;
		case 15:
			return Instance.FingerPlainThumbs;
		default:
			Instance[] fingers = { Instance.FingerRightThumb, Instance.FingerRightIndex, Instance.FingerRightMiddle,
					Instance.FingerRightRing, Instance.FingerRightLittle, Instance.FingerLeftThumb, Instance.FingerLeftIndex,
					Instance.FingerLeftMiddle, Instance.FingerLeftRing, Instance.FingerLeftLittle };
			return position >= 1 && position <= 10 ? fingers[position - 1] : Instance.Unknown;
		}
	}

	/**
	 * Converts the finger templates to ISO 19794-2 (FMR); positions are kept.
	 *
	 * @return the ISO templates, or null on error
	 */
	public List<BiometricTemplate> convertProprietaryTemplateToISO(List<BiometricTemplate> templates, boolean copyGalleryToProbe) {
		if (fingerModule == null) {
			L1_LOGGER.error("L1QSSEngine is not initialized for finger");
			return null;
		}
		if (templates == null) {
			L1_LOGGER.error("No templates to convert to ISO");
			return null;
		}
		List<BiometricTemplate> isoTemplates = new ArrayList<BiometricTemplate>();
		for (BiometricTemplate template : templates) {
			// The template's BiometricPosition becomes the instance handed to the converter.
			Instance instance = L1QAModule.convertToFingerInstance(L1_LOGGER, template.getBiometricPosition());
			byte[] gallery = toISO(template.getGalleryTemplate(), instance);
			// With copyGalleryToProbe and a converted gallery, the probe is a clone of it.
			// Otherwise, including when the gallery came back null, the probe is converted from
			// its own template.
			byte[] probe = copyGalleryToProbe && gallery != null ? gallery.clone() : toISO(template.getProbeTemplate(), instance);
			// A null result is a failure only when its input was present. A template that lacks
			// its probe converts with the probe left null, while a probe that fails to convert
			// rejects the whole list.
			if ((gallery == null && template.getGalleryTemplate() != null) || (probe == null && template.getProbeTemplate() != null)) {
				L1_LOGGER.error("Failed to convert the template of " + template.getBiometricPosition() + " to ISO");
				return null;
			}
			isoTemplates.add(newTemplate(template.getBiometricPosition(), gallery, probe));
		}
		return isoTemplates;
	}

	private byte[] toISO(byte[] template, Instance instance) {
		// A null template stays null without calling the module.
		return template == null ? null : fingerModule.convertProprietaryTemplateToISO(template, instance);
	}

	public byte[] convertIsoToProprietaryTemplate(byte[] isoTemplate, Instance instance, TemplateCreationType creationType) {
		if (fingerModule == null) {
			L1_LOGGER.error("L1QSSEngine is not initialized for finger");
			return null;
		}
		return fingerModule.convertIsoToProprietaryTemplate(isoTemplate, instance, creationType);
	}

	/**
	 * This only inspects the bytes through L1QAModule.isFMR, so it works even when no finger
	 * module exists.
	 */
	public boolean isISOTemplate(byte[] template) {
		return L1QAModule.isFMR(template);
	}
}
