/* Stand-in for the ISO record parsers library (not available here), written from its callers in this project. */
package com.identix.uidai.cbeff;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/** Reads the images of a FIR record, ISO 19794-4:2005. */
public class FingerISO {

	/** Header compression codes (0 raw, 1 bit packed, 2 WSQ, 3 JPEG, 4 JPEG 2000, 5 PNG) as image types. */
	private static final int[] IMAGE_TYPES = { 9, -1, 6, 2, 0, 7 };

	/**
	 * One image a finger record. Strict: identifier, version and record length must match the bytes;
	 * lenient: the headers are followed as far as the bytes go.
	 */
	public static Vector<ImageStruct> getImagesFromPackage(byte[] record, boolean strict) throws IOException {
		IsoReader in = new IsoReader(record, "FIR", strict);
		in.checkLength(in.number(8, 6));
		int fingers = in.number(18, 1);
		int compression = in.number(29, 1);
		if (compression >= IMAGE_TYPES.length || IMAGE_TYPES[compression] < 0) {
			throw new IOException("Unsupported FIR image compression: " + compression);
		}
		Vector<ImageStruct> images = new Vector<ImageStruct>();
		int offset = 32;
		for (int i = 0; i < fingers; i++) {
			int length = in.number(offset, 4);
			int end = in.end(offset, length, 14);
			images.add(new ImageStruct(Arrays.copyOfRange(record, offset + 14, end), IMAGE_TYPES[compression],
					in.number(offset + 9, 2), in.number(offset + 11, 2), in.number(offset + 4, 1), in.number(offset + 6, 1)));
			offset = end;
		}
		return images;
	}
}
