/*
 * Tests ImageConverter.convertTo on finger, face and iris records built from synthetic images. A
 * converted record must parse strictly and hold one image of the expected type code that decodes
 * back to the original width and height. Unsupported targets and unreadable inputs must give null.
 * The last argument decides whether records with header faults are converted.
 */
package com.galrilin.uid.qssitv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.galrilin.sdk.foundation.Image;
import com.galrilin.uid.Records;
import com.galrilin.uid.Synthetic;
import com.galrilin.uid.iso19794_2011.IIR_2011;
import com.identix.uidai.cbeff.FacialISO;
import com.identix.uidai.cbeff.FingerISO;
import com.identix.uidai.cbeff.ImageStruct;
import com.identix.uidai.cbeff.IrisISO;

import in.gov.uidai.qssitv.model.FormatType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Test;

public class ImageConverterTest {

	private static final Logger LOG = Logger.getLogger(ImageConverterTest.class);

	/**
	 * FINGER is 120×160. EYE is 160×120, with its centre at (80, 60), pupil radius 15 and iris
	 * radius 45.
	 */
	private static final byte[] FINGER = Synthetic.finger(1, 120, 160);
	private static final byte[] EYE = Synthetic.eye(2, 160, 120, 80, 60, 15, 45);

	@Test
	public void convertsTheImageOfEachRecordKind() throws Exception {
		// A single-image FIR with compression 5, finger position 7 and PNG data.
		byte[] fir = Records.fir(5, 120, 160, new int[] { 7 }, Records.encode(FINGER, 120, 160, "png"));
		assertDecodes(FingerISO.getImagesFromPackage(convert(fir, FormatType.JPEG), true), 2, 120, 160);
		assertDecodes(FingerISO.getImagesFromPackage(convert(fir, FormatType.JPEG2), true), 0, 120, 160);
		// A PNG target for a PNG finger record returns the very same array, as assertSame checks,
		// not a copy.
		assertSame(fir, ImageConverter.convertTo(LOG, fir, FormatType.PNG, true));

		byte[] fac = Records.fac(0, 100, 140, Records.encode(Synthetic.face(3, 100, 140), 100, 140, "jpeg"));
		assertDecodes(FacialISO.getImagesFromPackage(convert(fac, FormatType.JPEG2), true), 0, 100, 140);

		byte[] iir = Records.iir2005(1, 2, 160, 120, EYE);
		byte[] iirJpeg = convert(iir, FormatType.JPEG);
		// Besides the image type the struct reports, the 2005 header byte at offset 22 must read 6
		// after the JPEG conversion.
		assertEquals(6, iirJpeg[22]);
		assertDecodes(IrisISO.getImagesFromPackage(iirJpeg, true), 3, 160, 120);
		assertDecodes(IrisISO.getImagesFromPackage(convert(iir, FormatType.JPEG2), true), 1, 160, 120);

		// Two 2011 records: image format 2 holding the EYE bytes as they are, and image format 14
		// holding them PNG-encoded. Each is converted to both JPEG 2000 and PNG.
		for (byte[] iir2011 : new byte[][] { Records.iir2011(1, 1, 2, 160, 120, EYE),
				Records.iir2011(1, 1, 14, 160, 120, Records.encode(EYE, 160, 120, "png")) }) {
			for (FormatType type : new FormatType[] { FormatType.JPEG2, FormatType.PNG }) {
				byte[] converted = ImageConverter.convertTo(LOG, iir2011, type, true);
				assertNotNull(type.toString(), converted);
				IIR_2011 parsed = IIR_2011.readFromStream(new ByteArrayInputStream(converted), true);
				// The header's record length must be rewritten to the converted size, or the
				// strict parse above would not match it.
				assertEquals(converted.length, parsed.header.recordLength);
				IIR_2011.RepresentationHeader rep = parsed.irisList.get(0);
				// A PNG target expects image format 14, and JPEG 2000 expects 10.
				assertEquals(type == FormatType.PNG ? 14 : 10, rep.imageFormat);
				Image image = new Image();
				image.readBlob(rep.imageData, 0);
				assertEquals(160, image.getWidth());
				assertEquals(120, image.getHeight());
			}
		}
	}

	@Test
	public void refusesWhatTheCodeDoesNotConvert() throws Exception {
		byte[] fir = Records.fir(5, 120, 160, new int[] { 7 }, Records.encode(FINGER, 120, 160, "png"));
		byte[] fac = Records.fac(0, 100, 140, Records.encode(Synthetic.face(3, 100, 140), 100, 140, "jpeg"));
		byte[] iir = Records.iir2005(1, 2, 160, 120, EYE);
		byte[] iir2011 = Records.iir2011(1, 1, 2, 160, 120, EYE);
		// BMP is refused for finger records, and WSQ for every kind.
		assertNull(ImageConverter.convertTo(LOG, fir, FormatType.BMP, true));
		assertNull(ImageConverter.convertTo(LOG, fir, FormatType.WSQ, true)); // no WSQ encoder
		assertNull(ImageConverter.convertTo(LOG, iir, FormatType.WSQ, true));
		assertNull(ImageConverter.convertTo(LOG, fac, FormatType.WSQ, true));
		// PNG is refused for 2005 iris and face records, and JPEG for 2011 iris records.
		assertNull(ImageConverter.convertTo(LOG, iir, FormatType.PNG, true));
		assertNull(ImageConverter.convertTo(LOG, fac, FormatType.PNG, true));
		assertNull(ImageConverter.convertTo(LOG, iir2011, FormatType.JPEG, true));
		byte[] png = Records.encode(FINGER, 120, 160, "png");
		// Two images in one FIR give null, so only single-image records are converted.
		assertNull(ImageConverter.convertTo(LOG, Records.fir(5, 120, 160, new int[] { 7, 8 }, png, png), FormatType.JPEG, true));
		// Unknown leading bytes and null input both give null rather than an exception.
		assertNull(ImageConverter.convertTo(LOG, "XYZ0".getBytes(), FormatType.JPEG, true));
		assertNull(ImageConverter.convertTo(LOG, null, FormatType.JPEG, true));
	}

	@Test
	public void strictParsingChecksHeadersLenientFollowsThem() throws Exception {
		byte[] png = Records.encode(FINGER, 120, 160, "png");
		// The copy is 3 bytes longer than the record length its header declares.
		byte[] longer = java.util.Arrays.copyOf(Records.fir(5, 120, 160, new int[] { 7 }, png), 32 + 14 + png.length + 3);
		expectIOException(longer, true);
		// Lenient parsing ignores the extra bytes and returns the PNG image unchanged.
		assertArrayEquals(png, FingerISO.getImagesFromPackage(longer, false).get(0).getImage());
		byte[] version = Records.fir(5, 120, 160, new int[] { 7 }, png);
		// Byte 5 set to '2' makes the version "020", which strict parsing rejects and lenient
		// parsing reads.
		version[5] = '2';
		expectIOException(version, true);
		assertEquals(1, FingerISO.getImagesFromPackage(version, false).size());
		byte[] magic = Records.fir(5, 120, 160, new int[] { 7 }, png);
		// A broken magic fails even lenient parsing.
		magic[1] = 'X';
		expectIOException(magic, false);
		// convertTo passes its last argument on as the strict flag: true refuses the padded
		// record, and false converts it.
		assertNull(ImageConverter.convertTo(LOG, longer, FormatType.JPEG, true));
		assertNotNull(ImageConverter.convertTo(LOG, longer, FormatType.JPEG, false));
	}

	private static void expectIOException(byte[] fir, boolean strict) {
		try {
			FingerISO.getImagesFromPackage(fir, strict);
			fail("accepted a broken FIR record");
		} catch (IOException e) {
			// expected
		}
	}

	private static byte[] convert(byte[] record, FormatType type) {
		byte[] converted = ImageConverter.convertTo(LOG, record, type, true);
		// The failure message names the target format, so a failing case shows which conversion
		// gave null.
		assertNotNull(type.toString(), converted);
		return converted;
	}

	/**
	 * Exactly one image is required. The decoded Image is disposed after its size is checked.
	 */
	private static void assertDecodes(List<? extends ImageStruct> images, int type, int width, int height) throws Exception {
		assertEquals(1, images.size());
		assertEquals(type, images.get(0).getImageType());
		Image image = new Image();
		image.readBlob(images.get(0).getImage(), 0);
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		image.dispose();
	}
}
