/*
 * Tests the ISO 19794-6 iris record classes. A 2005 record written and read back keeps its fields.
 * A 2011 record built by Records.iir2011 parses and passes both ValidateHeaders checks. Broken
 * 2011 headers are rejected with specific messages.
 */
package com.galrilin.uid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galrilin.uid.iso19794_2005.IIR;
import com.galrilin.uid.iso19794_2011.IIR_2011;
import com.galrilin.uid.iso19794_2011.ValidateHeaders;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class IsoRecordsTest {

	@Test
	public void iir2005WrittenRecordReadsBackEqual() throws Exception {
		IIR iir = new IIR();
		iir.header.HorizontalOrientation = 1;
		iir.header.VerticalOrientation = 2;
		iir.header.ScanType = 1;
		iir.header.BoundaryExtraction = 1;
		iir.header.ImageFormat = 2;
		iir.header.RawImageWidth = 4;
		iir.header.RawImageHeight = 2;
		IIR.SubHeader sub = new IIR.SubHeader();
		sub.BiometricSubtype = 2;
		IIR.Image image = new IIR.Image();
		image.ImageNumber = 1;
		image.Quality = 77;
		image.ImageData = new byte[] { 1, 2, 3, 4, 5, 6, 7, (byte) 200 };
		sub.imageList.add(image);
		IIR.Image noData = new IIR.Image();
		// The second image has default fields besides its null data.
		noData.ImageData = null; // written with length 0
		sub.imageList.add(noData);
		iir.irisList.add(sub);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IIR.writeToStream(out, iir);
		byte[] bytes = out.toByteArray();
		// The expected 78 bytes read as a 45-byte header, a 3-byte subheader, and two images of 11
		// header bytes each, with the first carrying 8 data bytes.
		assertEquals(45 + 3 + 11 + 8 + 11, bytes.length);

		IIR back = IIR.readFromStream(new ByteArrayInputStream(bytes));
		// RecordLength was never set on the written object, yet it reads back as the byte count,
		// so writeToStream computes it.
		assertEquals(bytes.length, back.header.RecordLength);
		assertEquals(1, back.header.HorizontalOrientation);
		assertEquals(2, back.header.VerticalOrientation);
		assertEquals(1, back.header.ScanType);
		assertEquals(1, back.header.BoundaryExtraction);
		assertEquals(4, back.header.RawImageWidth);
		assertEquals(2, back.irisList.get(0).BiometricSubtype);
		assertEquals(77, back.irisList.get(0).imageList.get(0).Quality);
		assertArrayEquals(image.ImageData, back.irisList.get(0).imageList.get(0).ImageData);
		// Null image data comes back as an empty array, not null.
		assertEquals(0, back.irisList.get(0).imageList.get(1).ImageData.length);
		// Comparing the toString forms covers the fields not asserted one by one.
		assertEquals(iir.toString(), back.toString());
	}

	@Test
	public void iir2011RecordReadsAndPassesTheChecks() throws Exception {
		// The arguments are eye label 2, image type 1, image format 2 and a 3×2 image, whose six
		// pixel bytes match width times height.
		byte[] record = Records.iir2011(2, 1, 2, 3, 2, new byte[] { 9, 8, 7, 6, 5, 4 });
		IIR_2011 iir = IIR_2011.readFromStream(new ByteArrayInputStream(record), true);
		ValidateHeaders.basicCheck(iir, record.length);
		ValidateHeaders.validateIrisHeaders(iir);
		IIR_2011.RepresentationHeader rep = iir.irisList.get(0);
		assertEquals(2, rep.eyeLabel);
		assertEquals(3, rep.imageWidth);
		assertEquals(0xFFFF, rep.rollAngleOfEye);
		assertArrayEquals(new byte[] { 9, 8, 7, 6, 5, 4 }, rep.imageData);
	}

	@Test
	public void iir2011RejectsBrokenHeaders() throws Exception {
		byte[] image = new byte[] { 1, 2, 3, 4 };
		byte[] wrongVersion = Records.iir2011(1, 1, 2, 2, 2, image);
		// Bytes 4 and 5 changed to '0','1' turn the version into "010". The strict parse in
		// expectFailure still accepts it, and basicCheck rejects it.
		wrongVersion[4] = '0';
		wrongVersion[5] = '1';
		expectFailure(wrongVersion, wrongVersion.length, "Not a valid IRIS 2011 ISO record");

		byte[] record = Records.iir2011(1, 1, 2, 2, 2, image);
		expectFailure(record, record.length + 1, "Record length mismatch");

		// -1 routes these two records to validateIrisHeaders, which rejects eye label 3 and image
		// format 5.
		expectFailure(Records.iir2011(3, 1, 2, 2, 2, image), -1, "Eye Label");
		expectFailure(Records.iir2011(1, 1, 5, 2, 2, image), -1, "Image format");

		byte[] strictMismatch = Records.iir2011(1, 1, 2, 2, 2, image);
		// Records.iir2011 writes the representation length as a big-endian int at offsets 16 to
		// 19, so byte 19 is its low byte. With a 4-byte image it goes from 52 + 4 = 56 to 57.
		strictMismatch[19] += 1; // representation length one byte more than the image length says
		try {
			IIR_2011.readFromStream(new ByteArrayInputStream(strictMismatch), true);
			fail("strict parse accepted an image-length mismatch");
		} catch (IOException e) {
			assertEquals("Image Length Mismatch", e.getMessage());
		}
		// The lenient parse of the same bytes must not throw.
		IIR_2011.readFromStream(new ByteArrayInputStream(strictMismatch), false);
	}

	/**
	 * The strict parse sits outside the try, so a record that fails to parse fails the test rather
	 * than counting as the expected rejection. A non-negative actualLength selects basicCheck with
	 * that length, and a negative one selects validateIrisHeaders.
	 */
	private static void expectFailure(byte[] record, int actualLength, String message) throws IOException {
		IIR_2011 iir = IIR_2011.readFromStream(new ByteArrayInputStream(record), true);
		try {
			if (actualLength >= 0) {
				ValidateHeaders.basicCheck(iir, actualLength);
			} else {
				ValidateHeaders.validateIrisHeaders(iir);
			}
			fail("accepted: " + message);
		} catch (Exception e) {
			// The check looks for the message as a substring, so extra detail around it is
			// allowed.
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
