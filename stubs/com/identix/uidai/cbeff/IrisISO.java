/* Stand-in for the ISO record parsers library (not available here), written from its callers in this project. */
package com.identix.uidai.cbeff;

import java.io.IOException;
import java.util.Vector;

/** Reads the images of a IIR, ISO 19794-6:2005 record. */
public class IrisISO {

	public static Vector<IrisImageStruct> getImagesFromPackage(byte[] record, boolean strict) throws IOException {
		throw new IOException("Not in the ISO parser stand-in yet: written by the issue \"Records and images\"");
	}
}
