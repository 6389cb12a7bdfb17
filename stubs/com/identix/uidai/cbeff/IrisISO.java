/* Stand-in for the ISO record parsers library (not available here), written from its callers in this project. */
package com.identix.uidai.cbeff;

import com.galrilin.uid.iso19794_2005.IIR;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

/** Reads the images of an IIR record, ISO 19794-6:2005, through the project's IIR reader. */
public class IrisISO {

	/**
	 * Header image formats 2/4 raw, 6/8 JPEG, 10/12 JPEG-LS, 14/16 JPEG 2000 (mono/RGB) as image types,
	 * indexed by format / 2.
	 */
	private static final int[] IMAGE_TYPES = { -1, 9, 8, 3, 2, 5, 4, 1, 0 };

	public static Vector<IrisImageStruct> getImagesFromPackage(byte[] record, boolean strict) throws IOException {
		IsoReader in = new IsoReader(record, "IIR", strict);
		in.checkLength(in.number(8, 4));
		IIR iir = IIR.readFromStream(new ByteArrayInputStream(record));
		IIR.Header h = iir.header;
		int format = h.ImageFormat;
		if (format % 2 != 0 || format / 2 >= IMAGE_TYPES.length || IMAGE_TYPES[format / 2] < 0) {
			throw new IOException("Unsupported IIR image format: " + format);
		}
		int count = 0;
		for (IIR.SubHeader sub : iir.irisList) {
			count += sub.imageList.size();
		}
		Vector<IrisImageStruct> images = new Vector<IrisImageStruct>();
		for (IIR.SubHeader sub : iir.irisList) {
			for (IIR.Image image : sub.imageList) {
				images.add(new IrisImageStruct(image.ImageData, IMAGE_TYPES[format / 2], h.RawImageWidth, h.RawImageHeight,
						sub.BiometricSubtype, count, images.size() + 1, h.HorizontalOrientation, h.VerticalOrientation,
						h.ScanType, h.Occlusions, h.OcclusionFilling, h.BoundaryExtraction));
			}
		}
		return images;
	}
}
