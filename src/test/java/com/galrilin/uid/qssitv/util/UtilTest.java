/*
 * Checks the Util debug text, a file write and read-back, UtilHelper bit conversion, and the leak
 * counter. count() is also used by L1QAModuleTest. The leak test builds its engine before taking
 * the baseline, so only objects made by the template calls can change the count.
 */
package com.galrilin.uid.qssitv.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrilin.uid.Records;
import com.galrilin.uid.Synthetic;
import com.galrilin.uid.qssitv.L1QSSEngine;

import helper.UtilHelper;

import in.gov.uidai.qssitv.model.BiometricPosition;
import in.gov.uidai.qssitv.model.FingerSegment;
import in.gov.uidai.qssitv.model.FingerprintQSS;

import java.awt.Point;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void debugStringShowsTheSegmentsOfAFingerprintQSS() {
		FingerprintQSS qss = new FingerprintQSS();
		qss.setHandedness("Left");
		FingerSegment segment = new FingerSegment();
		segment.setFingerPosition(BiometricPosition.LEFT_INDEX);
		segment.setQuality(2);
		segment.setImage(new byte[1234]);
		segment.setTopLeft(new Point(10, 20));
		segment.setTopRight(new Point(110, 20));
		segment.setBottomLeft(new Point(10, 220));
		segment.setBottomRight(new Point(110, 220));
		qss.getFingerSegments().add(segment);

		String text = Util.getDebugToString(qss);
		// Each assertion passes the full text as its message, so a failure shows the whole dump.
		// The point check expects doubles, as in "110.0, 220.0".
		assertTrue(text, text.startsWith("[ FingerprintQSS:"));
		assertTrue(text, text.contains("Handedness : Left"));
		assertTrue(text, text.contains("FingerSegment-list (1):"));
		assertTrue(text, text.contains("BiometricPosition : LEFT_INDEX"));
		assertTrue(text, text.contains("Image : 1234 bytes"));
		assertTrue(text, text.contains("Bottom-Right : 110.0, 220.0"));
	}

	@Test
	public void bytesSavedToAFileReadBack() throws Exception {
		byte[] data = new byte[70000];
		for (int i = 0; i < data.length; i++) {
			// Multiplying by 31 and casting gives a varying byte pattern, so any shifted or
			// dropped byte is caught. 70000 bytes is more than 64 KiB.
			data[i] = (byte) (i * 31);
		}
		String name = new File(folder.getRoot(), "data.bin").getPath();
		Util.saveBytesToFile(name, data);
		assertArrayEquals(data, Util.getBytesFromFile(name));
	}

	@Test
	public void bitArraysKeepTheHighBitOfFourBytes() {
		// Setting the top bit of the first byte and the bottom bit of the last checks that both
		// ends of the 32 bits survive the round trip.
		byte[] bytes = { (byte) 0x80, 0, 0, 1 };
		assertArrayEquals(bytes, UtilHelper.bitArrayToByteArray(UtilHelper.byteArrayToBitArray(bytes)));
	}

	@Test
	public void countsTheLiveFoundationObjects() throws Exception {
		L1QSSEngine engine = new L1QSSEngine(false, true, true);
		int before = count();
		// Each call must return exactly one template and release every Foundation object it made.
		assertEquals(1, engine.getTemplatesForFinger(Records.fir(5, 160, 200, new int[] { 7 },
				Records.encode(Synthetic.finger(12, 160, 200), 160, 200, "png")), null, false).size());
		assertEquals(1, engine.getTemplatesForIris(Records.iir2005(2, 2, 200, 160,
				Synthetic.eye(4, 200, 160, 90, 70, 18, 50))).size());
		assertEquals(before, count());
	}

	/** The Foundation objects alive now. */
	public static int count() {
		String info = Util.getNumberOfFoundationHandles();
		// Parses the text after the last space as the count; for example, text ending in " 12"
		// gives 12. A non-numeric tail throws NumberFormatException.
		return Integer.parseInt(info.substring(info.lastIndexOf(' ') + 1));
	}
}
