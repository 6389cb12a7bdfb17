/* Stand-in for the ISO record parsers library (not available here), written from its callers in this project. */
package com.identix.uidai.cbeff;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/** Reads the images of a FAC record, ISO 19794-5:2005. */
public class FacialISO {

	/** Image data types (0 JPEG, 1 JPEG 2000) as image types. */
	private static final int[] IMAGE_TYPES = { 2, 0 };

	public static Vector<ImageStruct> getImagesFromPackage(byte[] record, boolean strict) throws IOException {
		IsoReader in = new IsoReader(record, "FAC", strict);
		in.checkLength(in.number(8, 4));
		int count = in.number(12, 2);
		Vector<ImageStruct> images = new Vector<ImageStruct>();
		int offset = 14;
		for (int i = 0; i < count; i++) {
			int length = in.number(offset, 4);
			int info = offset + 20 + 8 * in.number(offset + 4, 2);
			int end = in.end(offset, length, info + 12 - offset);
			int dataType = in.number(info + 1, 1);
			if (dataType >= IMAGE_TYPES.length) {
				throw new IOException("Unsupported FAC image data type: " + dataType);
			}
			images.add(new ImageStruct(Arrays.copyOfRange(record, info + 12, end), IMAGE_TYPES[dataType],
					in.number(info + 2, 2), in.number(info + 4, 2), 0, i + 1));
			offset = end;
		}
		return images;
	}
}
