/*
 * Exercises L1QAModule for fingerprint, iris and face using synthetic gray images built with the
 * helpers leftSlap and gray, whose slap geometry L1QSSEngineTest also reuses. Each test builds a
 * module with module(), runs one path and checks sizes, positions and record fields. The paths are
 * slap segmentation and quality, iris landmarks, template creation and FMR conversion, the full
 * frontal face, iris 2011 records and error cases. Leak checks compare UtilTest.count() before and
 * after a step, so every object made between the two counts must be disposed before the second
 * one.
 */
package com.galrilin.uid.qssitv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrilin.sdk.foundation.Blob;
import com.galrilin.sdk.foundation.Image;
import com.galrilin.sdk.foundation.ImageDescriptor;
import com.galrilin.sdk.foundation.LandmarkList;
import com.galrilin.sdk.foundation.Types.ImageChannelSequence;
import com.galrilin.sdk.foundation.Types.ImageDataOrder;
import com.galrilin.sdk.foundation.Types.Instance;
import com.galrilin.sdk.foundation.Types.LandmarkType;
import com.galrilin.sdk.foundation.Types.Modality;
import com.galrilin.sdk.foundation.Types.QualityProfile;
import com.galrilin.sdk.foundation.Types.TemplateCreationType;
import com.galrilin.uid.Records;
import com.galrilin.uid.Synthetic;
import com.galrilin.uid.iso19794_2011.IIR_2011;
import com.galrilin.uid.iso19794_2011.ValidateHeaders;
import com.galrilin.uid.qssitv.util.UtilTest;
import com.identix.uidai.cbeff.IrisISO;
import com.identix.uidai.cbeff.IrisImageStruct;

import in.gov.uidai.qssitv.model.BiometricPosition;
import in.gov.uidai.qssitv.model.FingerSegment;
import in.gov.uidai.qssitv.model.FingerprintQSS;
import in.gov.uidai.qssitv.model.IrisImageFormat;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.junit.Test;

public class L1QAModuleTest {

	private static final Logger LOG = Logger.getLogger(L1QAModuleTest.class);

	/**
	 * Package-visible so L1QSSEngineTest builds slaps of the same shape. The bound checks assume
	 * each finger slot is FINGER_WIDTH plus GAP wide, so the second slot lies between 180 and 360
	 * with these values.
	 */
	static final int FINGER_WIDTH = 160, HEIGHT = 200, GAP = 20;

	/** A left slap (little, ring, middle, index in the image) with only the fingers whose seed is not 0. */
	static Image leftSlap(long little, long ring, long middle, long index) throws Exception {
		// The width is always the full width of four slots, so a blank finger still takes its room
		// and the present fingers keep fixed x positions.
		return gray(Synthetic.slap(new long[] { little, ring, middle, index }, FINGER_WIDTH, HEIGHT, GAP),
				Synthetic.slapWidth(4, FINGER_WIDTH, GAP), HEIGHT);
	}

	/**
	 * The pixels are read as one gray byte a pixel, in pixel order, for the given width and
	 * height.
	 */
	static Image gray(byte[] pixels, int width, int height) throws Exception {
		Image image = new Image();
		image.loadRaw(pixels, width, height, ImageChannelSequence.Gray, ImageDataOrder.Pixel);
		return image;
	}

	private static L1QAModule module(Modality modality) {
		// All tests share this profile and logger, so the modules differ only by modality.
		return new L1QAModule(modality, QualityProfile.NoChecks, LOG, 1);
	}

	@Test
	public void segmentsASlapWithMissingFingers() throws Exception {
		L1QAModule finger = module(Modality.Fingerprint);
		// The missing positions match the zero seeds at the middle and little slots of leftSlap(0,
		// 11, 0, 12), leaving only ring and index.
		List<BiometricPosition> missing = Arrays.asList(BiometricPosition.LEFT_MIDDLE, BiometricPosition.LEFT_LITTLE);
		Map<Instance, byte[]> segments = finger.segmentImage(leftSlap(0, 11, 0, 12), Instance.FingerPlainLeftSlap, missing);
		assertEquals(2, segments.size());
		Image index = new Image();
		index.readBlob(segments.get(Instance.FingerLeftIndex), 0);
		// The index segment must come out close to one finger's width: 160 plus or minus 20.
		assertEquals(FINGER_WIDTH, index.getWidth(), 20);
		assertNotNull(segments.get(Instance.FingerLeftRing));

		FingerprintQSS qss = new FingerprintQSS();
		Vector<Integer> quality = new Vector<Integer>();
		// A new slap image is built for this call rather than reusing the one passed to
		// segmentImage.
		List<ImageDescriptor> descriptors = finger.processMultiImage(leftSlap(0, 11, 0, 12), Instance.FingerPlainLeftSlap,
				quality, qss, missing);
		// Three descriptors are expected for two present fingers, and descriptors.get(1) is one of
		// the finger segments.
		assertEquals(3, descriptors.size());
		// One quality class is added per present finger, and both synthetic fingers are expected
		// to reach class 1.
		assertEquals(Arrays.asList(1, 1), quality);
		assertEquals("Left", qss.getHandedness());
		assertEquals(2, qss.getFingerSegments().size());
		FingerSegment ring = qss.getFingerSegments().get(0);
		assertEquals(BiometricPosition.LEFT_RING, ring.getFingerPosition());
		int slapWidth = Synthetic.slapWidth(4, FINGER_WIDTH, GAP);
		// With FINGER_WIDTH 160 and GAP 20, the ring segment must lie within x 180 to 360, the
		// second slot from the left.
		assertTrue(ring.getTopLeft().x >= GAP + FINGER_WIDTH && ring.getBottomRight().x <= 2 * (GAP + FINGER_WIDTH));
		assertTrue(qss.getFingerSegments().get(1).getBottomRight().x <= slapWidth && ring.getBottomRight().y <= HEIGHT);
		assertTrue(descriptors.get(1).getQuality() > 80);

		List<Integer> single = new ArrayList<Integer>();
		FingerprintQSS singleQss = new FingerprintQSS();
		// Only the index slot is seeded here, so the single-finger path sees a slap holding one
		// finger.
		descriptors = finger.processSingleFingerImage(leftSlap(0, 0, 0, 12), Instance.FingerLeftIndex, single, singleQss);
		assertEquals(2, descriptors.size());
		assertEquals(Instance.FingerLeftIndex, descriptors.get(1).getInstance());
		assertEquals(Collections.singletonList(1), single);
		assertEquals(BiometricPosition.LEFT_INDEX, singleQss.getFingerSegments().get(0).getFingerPosition());
	}

	@Test
	public void findsTheIrisCentreAndRadius() throws Exception {
		L1QAModule iris = module(Modality.Iris);
		// The assertions read 90, 70 as the expected centre and 50 as the expected iris radius,
		// with tolerances of 2 and 3 pixels.
		ImageDescriptor descriptor = iris.processImage(gray(Synthetic.eye(5, 200, 160, 90, 70, 18, 50), 200, 160),
				Instance.IrisLeft, null, null);
		LandmarkList landmarks = descriptor.getAutoLandmarkList();
		assertEquals(LandmarkType.IrisCenter, landmarks.getType(0));
		assertEquals(90, landmarks.getPosition(0).getX(), 2);
		assertEquals(70, landmarks.getPosition(0).getY(), 2);
		assertEquals(50, landmarks.getIrisRadius(0), 3);
		// Runs only for its logging output; nothing is asserted about it.
		iris.printLandmarks(descriptor);
	}

	@Test
	public void createsAndConvertsTemplates() throws Exception {
		// Each modality's template must carry a modality that getModality recovers from the bytes
		// alone.
		byte[] finger = module(Modality.Fingerprint).createTemplates(gray(Synthetic.finger(7, 160, 200), 160, 200),
				Instance.FingerLeftIndex, TemplateCreationType.Gallery);
		assertEquals(Modality.Fingerprint, L1QAModule.getModality(LOG, finger));
		byte[] face = module(Modality.Face).createTemplates(gray(Synthetic.face(8, 120, 160), 120, 160),
				Instance.FaceFrontal, TemplateCreationType.Gallery);
		assertEquals(Modality.Face, L1QAModule.getModality(LOG, face));
		byte[] iris = module(Modality.Iris).createTemplates(gray(Synthetic.eye(9, 200, 160, 100, 80, 18, 50), 200, 160),
				Instance.IrisRight, TemplateCreationType.Probe);
		assertEquals(Modality.Iris, L1QAModule.getModality(LOG, iris));

		L1QAModule fingerModule = module(Modality.Fingerprint);
		byte[] fmr = fingerModule.convertProprietaryTemplateToISO(finger, Instance.FingerLeftIndex);
		assertTrue(L1QAModule.isFMR(fmr));
		assertEquals(Modality.Fingerprint, L1QAModule.getModality(LOG, fmr));
		// Byte 24 is the first byte after the 24-byte ISO/IEC 19794-2 record header, where the
		// first finger view starts. The value 7 is the standard's position code for the left
		// index.
		assertEquals(7, fmr[24]);
		byte[] back = fingerModule.convertIsoToProprietaryTemplate(fmr, Instance.FingerLeftIndex, TemplateCreationType.Gallery);
		assertEquals(Modality.Fingerprint, L1QAModule.getModality(LOG, back));
	}

	@Test
	public void createsTheFullFrontalFaceImage() throws Exception {
		Image standard = module(Modality.Face).createFullFrontalImage(gray(Synthetic.face(8, 200, 200), 200, 200),
				new ImageDescriptor(Modality.Face), new ImageDescriptor(Modality.Face));
		// A 200x200 input must give a 240x320 image, so the output size does not follow the input
		// size.
		assertEquals(240, standard.getWidth());
		assertEquals(320, standard.getHeight());
	}

	@Test
	public void makesIris2011RecordsOfEachImageKind() throws Exception {
		L1QAModule iris = module(Modality.Iris);
		byte[] eye = Synthetic.eye(5, 200, 160, 90, 70, 18, 50);
		// One 2005 record is built from the synthetic eye, and its images are extracted once as
		// the source for every image kind in the loop.
		byte[] iir2005 = Records.iir2005(1, 2, 200, 160, eye);
		Vector<IrisImageStruct> structs = IrisISO.getImagesFromPackage(iir2005, true);
		for (IrisImageFormat kind : IrisImageFormat.values()) {
			Image input = gray(eye, 200, 160);
			// The input image is made before this count, so the count includes it. kindImage is
			// disposed before the recount, so the check covers only what the two module calls
			// leave behind.
			int live = UtilTest.count();
			Image kindImage = iris.createKindImages(input, kind, 0, Instance.IrisRight, eye.length, 9);
			// Uncropped and VGA kinds keep the 200-pixel source width, and every other kind must
			// come out 120 pixels wide.
			int expected = kind == IrisImageFormat.IMAGE_TYPE_UNCROPPED || kind == IrisImageFormat.IMAGE_TYPE_VGA ? 200 : 120;
			assertEquals(kind.toString(), expected, kindImage.getWidth());
			byte[] record = iris.add2011HeaderTo2005IIRImage(Collections.singletonList(kindImage), structs, kind, 0);
			kindImage.dispose();
			assertEquals(kind + ": Foundation objects left", live, UtilTest.count());
			IIR_2011 parsed = IIR_2011.readFromStream(new ByteArrayInputStream(record), true);
			ValidateHeaders.basicCheck(parsed, record.length);
			ValidateHeaders.validateIrisHeaders(parsed);
			assertEquals(expected, parsed.irisList.get(0).imageWidth);
			// Only the cropped-and-masked kind is expected to carry format code 10; every other
			// kind carries 2.
			assertEquals(kind == IrisImageFormat.IMAGE_TYPE_CROPPED_AND_MASKED ? 10 : 2, parsed.irisList.get(0).imageFormat);
		}

		byte[] iir2011 = Records.iir2011(2, 1, 2, 200, 160, eye);
		IIR_2011 source = IIR_2011.readFromStream(new ByteArrayInputStream(iir2011), true);
		Image cropped = iris.createKindImages(gray(eye, 200, 160), IrisImageFormat.IMAGE_TYPE_CROPPED_AND_MASKED, 0,
				Instance.IrisLeft, eye.length, 9);
		// The blob is disposed before the count on the next line, so it does not enter the
		// baseline. The cropped image was made earlier and is part of it.
		Blob blob = iris.getBlob(eye.length, 0, 9, IrisImageFormat.IMAGE_TYPE_CROPPED_AND_MASKED, cropped);
		assertNotNull(blob.getData());
		blob.dispose();
		int live = UtilTest.count();
		// The 2011-to-2011 path must also leave the number of live objects unchanged.
		byte[] record = iris.add2011HeaderTo2011IIRImage(Collections.singletonList(cropped), iir2011, source.irisList,
				IrisImageFormat.IMAGE_TYPE_CROPPED_AND_MASKED, 0, L1QAModule.getImagesFromPackage(source));
		assertEquals(live, UtilTest.count());
		IIR_2011 parsed = IIR_2011.readFromStream(new ByteArrayInputStream(record), true);
		ValidateHeaders.basicCheck(parsed, record.length);
		assertEquals(7, parsed.irisList.get(0).imageType);
		assertEquals(10, parsed.irisList.get(0).imageFormat);
		assertEquals(120, parsed.irisList.get(0).imageWidth);
	}

	@Test
	public void errorPaths() throws Exception {
		// a blank image has no segment: quality 5
		List<Integer> quality = new ArrayList<Integer>();
		// A null QSS is passed, so this path must work without one.
		module(Modality.Fingerprint).processSingleFingerImage(leftSlap(0, 0, 0, 0), Instance.FingerLeftIndex, quality, null);
		assertEquals(Collections.singletonList(5), quality);
		// a module of an unsupported modality creates nothing
		assertNull(module(Modality.Unknown).createTemplates(gray(Synthetic.finger(7, 160, 200), 160, 200),
				Instance.FingerLeftIndex, TemplateCreationType.Gallery));
		// a truncated FMR is no template
		L1QAModule finger = module(Modality.Fingerprint);
		byte[] fmr = finger.convertProprietaryTemplateToISO(finger.createTemplates(gray(Synthetic.finger(7, 160, 200), 160,
				200), Instance.FingerLeftIndex, TemplateCreationType.Gallery), Instance.FingerLeftIndex);
		// Dropping the last 6 bytes is enough for getModality to stop recognising the record and
		// for the conversion to return null.
		byte[] truncated = Arrays.copyOf(fmr, fmr.length - 6);
		assertEquals(Modality.Unknown, L1QAModule.getModality(LOG, truncated));
		assertNull(finger.convertIsoToProprietaryTemplate(truncated, Instance.FingerLeftIndex, TemplateCreationType.Gallery));
		// Shifting the intact record by 5 must return an array equal to the input.
		assertArrayEquals(fmr, L1QAModule.shiftFMR(LOG, fmr, 5));
	}
}
