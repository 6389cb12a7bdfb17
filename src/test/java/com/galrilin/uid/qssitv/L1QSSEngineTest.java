/*
 * Drives L1QSSEngine end to end from encoded records built by Records from Synthetic images,
 * reusing the slap geometry of L1QAModuleTest. The tests switch the constructor flags in the order
 * face, finger, iris, turning on only the modality under test. Broken records, and a request for a
 * modality whose flag is off, must yield null rather than a list.
 */
package com.galrilin.uid.qssitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrilin.sdk.foundation.Types.Instance;
import com.galrilin.sdk.foundation.Types.Modality;
import com.galrilin.sdk.foundation.Types.TemplateCreationType;
import com.galrilin.uid.Records;
import com.galrilin.uid.Synthetic;

import in.gov.uidai.qssitv.model.BiometricPosition;
import in.gov.uidai.qssitv.model.BiometricTemplate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Test;

public class L1QSSEngineTest {

	private static final Logger LOG = Logger.getLogger(L1QSSEngineTest.class);

	/**
	 * Shares the slap constants so widths and finger slots match those used in L1QAModuleTest.
	 */
	private static final int FW = L1QAModuleTest.FINGER_WIDTH, H = L1QAModuleTest.HEIGHT, GAP = L1QAModuleTest.GAP;

	@Test
	public void fingerTemplatesOfASlapWithMissingFingers() throws Exception {
		int width = Synthetic.slapWidth(4, FW, GAP);
		// The record holds only ring and index, so both missing positions are named. 14 is the ISO
		// finger position code for a left four-finger slap.
		byte[] slap = Records.encode(Synthetic.slap(new long[] { 0, 11, 0, 12 }, FW, H, GAP), width, H, "png");
		List<BiometricTemplate> templates = new L1QSSEngine(false, true, false).getTemplatesForFinger(
				Records.fir(5, width, H, new int[] { 14 }, slap),
				Arrays.asList(BiometricPosition.LEFT_MIDDLE, BiometricPosition.LEFT_LITTLE), false);
		assertEquals(2, templates.size());
		// The order of the returned templates is not fixed, so the positions are compared as sets.
		assertEquals(new HashSet<BiometricPosition>(Arrays.asList(BiometricPosition.LEFT_INDEX, BiometricPosition.LEFT_RING)),
				new HashSet<BiometricPosition>(Arrays.asList(templates.get(0).getBiometricPosition(),
						templates.get(1).getBiometricPosition())));
		for (BiometricTemplate template : templates) {
			// Both the gallery and the probe template of every finger must be fingerprint
			// templates.
			assertEquals(Modality.Fingerprint, L1QAModule.getModality(LOG, template.getGalleryTemplate()));
			assertEquals(Modality.Fingerprint, L1QAModule.getModality(LOG, template.getProbeTemplate()));
		}
	}

	@Test
	public void faceAndIrisTemplates() throws Exception {
		List<BiometricTemplate> face = new L1QSSEngine(true, false, false).getTemplatesForFace(
				Records.fac(0, 120, 160, Records.encode(Synthetic.face(3, 120, 160), 120, 160, "jpeg")), true);
		assertEquals(1, face.size());
		assertEquals(BiometricPosition.FACE, face.get(0).getBiometricPosition());
		assertEquals(Modality.Face, L1QAModule.getModality(LOG, face.get(0).getProbeTemplate()));

		L1QSSEngine iris = new L1QSSEngine(false, false, true);
		byte[] eye = Synthetic.eye(4, 200, 160, 90, 70, 18, 50);
		// One loop covers a 2005 and a 2011 iris record built from the same eye image.
		for (byte[] record : new byte[][] { Records.iir2005(2, 2, 200, 160, eye), Records.iir2011(1, 1, 2, 200, 160, eye) }) {
			List<BiometricTemplate> templates = iris.getTemplatesForIris(record);
			assertEquals(1, templates.size());
			// Byte 5 of the record selects the expected side: '2' expects the right iris, and
			// anything else the left.
			assertEquals(record[5] == '2' ? BiometricPosition.RIGHT_IRIS : BiometricPosition.LEFT_IRIS,
					templates.get(0).getBiometricPosition());
			assertEquals(Modality.Iris, L1QAModule.getModality(LOG, templates.get(0).getGalleryTemplate()));
		}
	}

	@Test
	public void convertsFingerTemplatesToIsoAndBack() throws Exception {
		L1QSSEngine engine = new L1QSSEngine(false, true, false);
		List<BiometricTemplate> templates = engine.getTemplatesForFinger(Records.fir(5, FW, H, new int[] { 7 },
				Records.encode(Synthetic.finger(12, FW, H), FW, H, "png")), null, true);
		List<BiometricTemplate> iso = engine.convertProprietaryTemplateToISO(templates, false);
		assertEquals(BiometricPosition.LEFT_INDEX, iso.get(0).getBiometricPosition());
		// The gallery side must be ISO after conversion, while the probe side still reports
		// fingerprint modality.
		assertTrue(engine.isISOTemplate(iso.get(0).getGalleryTemplate()));
		assertEquals(Modality.Fingerprint, L1QAModule.getModality(LOG, iso.get(0).getProbeTemplate()));
		byte[] back = engine.convertIsoToProprietaryTemplate(iso.get(0).getGalleryTemplate(), Instance.FingerLeftIndex,
				TemplateCreationType.Gallery);
		assertEquals(Modality.Fingerprint, L1QAModule.getModality(LOG, back));
		// Converting back must give a proprietary template that isISOTemplate no longer accepts.
		assertTrue(!engine.isISOTemplate(back));
	}

	@Test
	public void brokenRecordsGiveNull() throws Exception {
		byte[] fir = Records.fir(5, FW, H, new int[] { 7 }, Records.encode(Synthetic.finger(12, FW, H), FW, H, "png"));
		// The four cases cover a record cut to 40 bytes, a finger record given to the face engine,
		// an iris record of 7 pixel bytes for a 10x10 image, and a face-only engine asked for
		// fingers.
		assertNull(new L1QSSEngine(false, true, false).getTemplatesForFinger(Arrays.copyOf(fir, 40), null, false));
		assertNull(new L1QSSEngine(true, false, false).getTemplatesForFace(fir, false));
		assertNull(new L1QSSEngine(false, false, true).getTemplatesForIris(Records.iir2011(1, 1, 2, 10, 10, new byte[7])));
		assertNull(new L1QSSEngine(true, false, false).getTemplatesForFinger(fir, null, false));
	}
}
