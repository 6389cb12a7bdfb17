/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

import com.galrilin.sdk.foundation.Types.Instance;
import com.galrilin.sdk.foundation.Types.LandmarkType;
import com.galrilin.sdk.foundation.Types.Modality;
import com.galrilin.sdk.foundation.Types.StandardIrisImageType;
import com.galrilin.sdk.foundation.Types.StandardTemplateType;
import com.galrilin.sdk.foundation.Types.TemplateCreationType;
import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.nio.ByteBuffer;

/** Creates templates from the images or ISO templates of a collection, and converts finger templates to ISO. */
public class TemplateGenerator extends Handle {

	public TemplateGenerator(String configurationId) {
	}

	/** One sample an entry; the results (quality, landmarks, iris output image) go to the entry's descriptor. */
	public IdRecord createTemplates(ImageCollection collection, TemplateCreationType type, long personId, long transactionId)
			throws CustomException {
		IdRecord record = new IdRecord();
		record.setPersonId(personId);
		record.setTransactionId(transactionId);
		for (ImageCollection.Entry entry : collection.entries()) {
			ImageDescriptor d = entry.descriptor;
			Sample sample;
			if (entry.isoTemplate != null) {
				sample = fromIso(entry.isoTemplate, d.getInstance(), type);
			} else {
				Biometrics.Gray gray = new Biometrics.Gray(entry.image);
				switch (d.getModality()) {
				case Fingerprint:
					sample = new Sample(Modality.Fingerprint, d.getInstance(), type, Biometrics.fingerQuality(gray),
							Biometrics.fingerTemplate(gray, d.getDPI()));
					break;
				case Iris:
					int[] eye = Biometrics.findIris(gray);
					LandmarkList landmarks = new LandmarkList();
					landmarks.add(LandmarkType.IrisCenter, eye[0], eye[1], eye[3]);
					d.setAutoLandmarkList(landmarks);
					d.setIrisOutputISOImage(irisImage(gray, eye, d.getIrisOutputISOImageType()));
					sample = new Sample(Modality.Iris, d.getInstance(), type, Biometrics.irisQuality(gray, eye),
							Biometrics.irisCode(gray, eye));
					break;
				case Face:
					int[] box = Biometrics.findFace(gray);
					sample = new Sample(Modality.Face, d.getInstance(), type, StandardFaceImageGenerator.faceQuality(gray, box),
							Biometrics.faceFeatures(gray, box));
					break;
				default:
					throw new CustomException("Unsupported modality: " + d.getModality());
				}
			}
			d.setQuality(sample.quality);
			record.put(sample, entry.sampleId);
		}
		return record;
	}

	private static Sample fromIso(byte[] fmr, Instance instance, TemplateCreationType type) throws CustomException {
		try {
			FingerprintTemplate template = FingerprintCompatibility.importTemplate(fmr);
			return new Sample(Modality.Fingerprint, instance, type, fmr[26], template.toByteArray());
		} catch (RuntimeException e) {
			throw new CustomException("Not a readable ISO 19794-2 finger template: " + e.getMessage(), e);
		}
	}

	/** The iris image of the asked kind: the whole image, a square around the iris, or that square masked. */
	private static Image irisImage(Biometrics.Gray gray, int[] eye, StandardIrisImageType kind) {
		if (kind == StandardIrisImageType.UnCropped) {
			return new Image(gray.pixels.clone(), gray.width, gray.height);
		}
		int half = (int) Math.round(eye[3] * 1.2);
		int x0 = Math.max(0, eye[0] - half), y0 = Math.max(0, eye[1] - half);
		int x1 = Math.min(gray.width, eye[0] + half), y1 = Math.min(gray.height, eye[1] + half);
		byte[] out = new byte[(x1 - x0) * (y1 - y0)];
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				boolean outside = Math.hypot(x - eye[0], y - eye[1]) > eye[3];
				out[(y - y0) * (x1 - x0) + x - x0] = kind == StandardIrisImageType.CroppedAndMasked && outside
						? (byte) 128 : (byte) gray.at(x, y);
			}
		}
		return new Image(out, x1 - x0, y1 - y0);
	}

	/**
	 * The finger template as ISO 19794-2:2005 (IsoRecordSimple: one finger view), behind a 12-byte header of
	 * this SDK: "ISO\0", the record length and the sample id, 4 bytes each.
	 */
	public Blob convertFingerPalmTemplate(IdRecord record, Instance instance, long sampleId, StandardTemplateType type)
			throws CustomException {
		Blob serialized = record.getSerializedSample(Modality.Fingerprint, instance, sampleId);
		Sample sample = Sample.parse(serialized.getData());
		serialized.dispose();
		byte[] fmr;
		try {
			fmr = FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005,
					new FingerprintTemplate(sample.payload));
		} catch (RuntimeException e) {
			throw new CustomException("Failed to convert the finger template to ISO: " + e.getMessage(), e);
		}
		fmr[24] = (byte) instance.getIsoPosition();
		fmr[26] = (byte) sample.quality;
		ByteBuffer out = ByteBuffer.allocate(12 + fmr.length);
		out.put(new byte[] { 'I', 'S', 'O', 0 }).putInt(fmr.length).putInt((int) sampleId).put(fmr);
		return new Blob(out.array());
	}
}
