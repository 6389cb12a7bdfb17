/*
 * Static helpers that read and write whole files as byte arrays, convert ints to and from
 * little-endian byte arrays, hex-encode bytes, and build an indented multi-line debug dump of the
 * biometric quality model objects. getDebugToString is the entry point for the dump and hands off
 * to the recursive _getDebugToString. That method dispatches on the runtime type and descends into
 * lists and nested fields one indent level deeper. Indents come from getIndent slicing the shared
 * spaceLine padding. The only shared fields are the constants HEXES, newLine and spaceLine.
 */
package com.galrilin.uid.qssitv.util;

import com.galrilin.sdk.foundation.Common;

import in.gov.uidai.qssitv.model.BiometricError;
import in.gov.uidai.qssitv.model.BiometricPosition;
import in.gov.uidai.qssitv.model.BiometricTemplate;
import in.gov.uidai.qssitv.model.Compliance;
import in.gov.uidai.qssitv.model.FaceQSS;
import in.gov.uidai.qssitv.model.FaceQualityAttribute;
import in.gov.uidai.qssitv.model.FaceQualityFeedback;
import in.gov.uidai.qssitv.model.FingerSegment;
import in.gov.uidai.qssitv.model.FingerprintQSS;
import in.gov.uidai.qssitv.model.FingerprintQualityAttribute;
import in.gov.uidai.qssitv.model.FingerprintQualityFeedback;
import in.gov.uidai.qssitv.model.FormatType;
import in.gov.uidai.qssitv.model.IrisQSS;
import in.gov.uidai.qssitv.model.IrisQualityAttribute;
import in.gov.uidai.qssitv.model.IrisQualityFeedback;
import in.gov.uidai.qssitv.model.LandMark;
import in.gov.uidai.qssitv.model.LandMarkType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class Util {

	/**
	 * Reads the whole named file into an array sized from File.length(). The stream is opened
	 * before the try, so a missing file throws FileNotFoundException with no stream left to close.
	 * A size above Integer.MAX_VALUE throws a RuntimeException before any allocation.
	 */
	public static byte[] getBytesFromFile(String argfilename) throws IOException {

		File file = new File(argfilename);
		InputStream is = new FileInputStream(file);
		try {

		// The length is read once here, and the loop below stops when the array is full, so bytes
		// added to the file after this point are not returned.
		long length = file.length();

		if (length > Integer.MAX_VALUE) {
			throw new RuntimeException("file to large");
		}

		byte[] bytes = new byte[(int) length];

		int offset = 0;
		int numRead = 0;
		// A single read may return fewer bytes than asked for, so this loops until the array is
		// full or read returns -1 at end of stream; an empty file skips the loop and yields a
		// zero-length array.
		while (offset < bytes.length
			   && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}

		// Example: a file reported as 100 bytes whose stream ends after 60 leaves offset at 60, so
		// this throws rather than returning a partly zero array.
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file "
								  + file.getName());
		}

		return bytes;
		} finally {
			// The input stream is closed on every path, the exceptions above included
			is.close();
		}
	}

	/**
	 * Creates or truncates the named file and writes every byte, closing the stream in finally
	 * even if the write throws; since truncation happens when the stream opens, a failed write can
	 * leave the file empty.
	 */
	public static void saveBytesToFile(String argfilename, byte[] arginputbytes)
	throws FileNotFoundException, IOException {

		FileOutputStream fos = new FileOutputStream(argfilename);
		try {
			fos.write(arginputbytes);
		} finally {
			fos.close();
		}
	}

	/**
	 * Emits the low length bytes of number, least significant first; for example 0x01020304 with
	 * length 4 gives {0x04, 0x03, 0x02, 0x01}, and with length 2 gives {0x04, 0x03}, dropping the
	 * higher bytes. A negative length throws NegativeArraySizeException.
	 */
	public static byte[] int2byte(int number, int length) {
		byte[] ret = new byte[length];
		for (int i = 0; i < length; i++) {
			ret[i] = (byte)(number >>> i * 8);
		}
		return ret;
	}

	/**
	 * Reverses int2byte by treating index 0 as the least significant byte, so {0x04, 0x03, 0x02,
	 * 0x01} gives 0x01020304 and an empty array gives 0.
	 */
	public static int byte2int(byte[] number) {
		int ret = 0;
		for (int i = 0; i < number.length; i++) {
			// The & 0xFF stops Java's sign extension of negative bytes from setting the high bits,
			// so {(byte) 0xFF} yields 255 rather than -1.
			ret |= (number[i] & 0xFF) << i * 8;
		}
		return ret;
	}

	/**
	 * Arrays.copyOf copies a and pads with zeros to the combined length, and arraycopy then
	 * overwrites that tail with b; for example lengths 2 and 3 give a 5-byte result with b
	 * starting at index 2.
	 */
	public static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * Lookup table from a nibble value 0 to 15 to its uppercase hex digit.
	 */
	final static String HEXES = "0123456789ABCDEF";

	/**
	 * Emits two uppercase digits per byte, high nibble first, so {0x0A, (byte) 0xAF} gives "0AAF";
	 * null yields null and an empty array yields "".
	 */
	public static String getHex(byte[] raw) {
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			// Masking with 0xF0 before the shift keeps the index in 0 to 15 even for negative
			// bytes, whose sign-extended int would otherwise index out of range.
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt(b & 0x0F));
		}
		return hex.toString();
	}

	/**
	 * Same encoding as getHex, but a space follows every pair including the last, so {0x01, (byte)
	 * 0xAB} gives "01 AB " with a trailing space.
	 */
	public static String getHexPrintable(byte[] raw) {
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).
					append(HEXES.charAt(b & 0x0F));
			hex.append(" ");
		}
		return hex.toString();
	}

	/**
	 * Accepts upper or lower case digits and an optional sign. Integer.parseInt throws
	 * NumberFormatException on bad digits and on values beyond int range, such as "FFFFFFFF".
	 */
	public static int hex2int(String arghex) {
		return Integer.parseInt(arghex, 16);
	}

	/**
	 * Creates a new Common on each call and returns its getObjectInformation result for argument
	 * 0.
	 */
	public static String getNumberOfFoundationHandles() {
		return new Common().getObjectInformation(0);
	}

	final static String newLine = System.getProperty("line.separator");
	final static String spaceLine
			= "                                            ";

	/**
	 * Returns two spaces per depth level, so depth 3 gives six spaces; a depth whose indent
	 * exceeds the length of spaceLine throws StringIndexOutOfBoundsException.
	 */
	private static String getIndent(int argdepth) {
		return spaceLine.substring(0, argdepth * 2);
	}

	/**
	 * Results that are not lists are trimmed to drop the leading line break and indent that most
	 * branches add. A list result starts with its heading and no line break, so it is returned
	 * untrimmed; an empty list gives "".
	 */
	public static String getDebugToString(Object arginputobject) {
		if (arginputobject instanceof List) {
			return _getDebugToString(arginputobject, 0);
		}
		return _getDebugToString(arginputobject, 0).trim();
	}

	/**
	 * Renders one node of a debug tree at nesting depth argdepth, each level indenting two
	 * spaces. Most branches start with a line break, so a top-level result begins with one and
	 * getDebugToString trims it.
	 */
	private static String _getDebugToString(Object arginputobject, int argdepth) {
		// Byte arrays are shown only by size, so a 16-byte array renders as "16 bytes". This check
		// comes before the null check, and a null never matches it, so null falls through to
		// "<null>".
		if (arginputobject instanceof byte[]) {
			return (arginputobject == null ? 0
					: ((byte[]) arginputobject).length) + " bytes";
		} else if (arginputobject == null) {
			return "<null>";
		}

		StringBuilder sb = new StringBuilder();
		if (arginputobject instanceof List) {
			if (((List) arginputobject).isEmpty()) {
				return sb.toString();
			}
			sb.append(getIndent(argdepth));
			// The heading names the class of the first element, so three FingerSegment objects
			// give "FingerSegment-list (3):", and each element follows one level deeper. Unlike
			// the other branches it adds no leading line break, which is why container branches
			// prepend newLine before rendering a list.
			sb.append(((List) arginputobject).get(0).getClass().getSimpleName())
					.append("-list (").append(((List) arginputobject).size())
					.append("):");
			for (Object o : ((List) arginputobject)) {
				sb.append(_getDebugToString(o, argdepth + 1));
			}

		} else if (arginputobject instanceof BiometricError) {
			sb.append(newLine).append(getIndent(argdepth));
			sb.append("BiometricError : ").append(
					((BiometricError) arginputobject).getErrorMessage());

		} else if (arginputobject instanceof BiometricPosition) {
			sb.append(newLine).append(getIndent(argdepth));
			sb.append("BiometricPosition : ").append(
					((BiometricPosition) arginputobject).toString());

		} else if (arginputobject instanceof BiometricTemplate) {
			sb.append(newLine).append(getIndent(argdepth));
			sb.append("[ BiometricTemplate:");
			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("BiometricPosition : ").append(
					(((BiometricTemplate) arginputobject).getBiometricPosition()));

			sb.append(newLine).append(getIndent(argdepth + 1));
			// Templates are rendered at depth 0, so a byte-array template appears inline after its
			// label as a byte count.
			sb.append("ProbeTemplate : ").append(
					_getDebugToString(
							((BiometricTemplate) arginputobject).getProbeTemplate(),
							0));

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("GalleryTemplate : ").append(
					_getDebugToString(
							((BiometricTemplate) arginputobject).getGalleryTemplate()
							, 0));

			sb.append(newLine).append(getIndent(argdepth));
			sb.append("]");

		} else if (arginputobject instanceof Compliance) {
			sb.append(newLine).append(getIndent(argdepth));
			sb.append("Compliance : ").append(
					((Compliance) arginputobject).toString());
			// Enum-like values are printed as their toString followed by getvalue, separated by a
			// comma. The attribute, format type and compliance branches below use the same
			// pattern.
			sb.append(", ").append(((Compliance) arginputobject).getvalue());

		} else if (arginputobject instanceof FaceQSS) {
			sb.append(newLine).append(getIndent(argdepth));
			sb.append("[ FaceQSS:");

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("OverallScore : ").append(
					((FaceQSS) arginputobject).getOverallScore());

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("OverallComments : ").append(
					((FaceQSS) arginputobject).getOverallComments());

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("FullFrontalFace : ").append(
					_getDebugToString(((FaceQSS) arginputobject).getFullFrontalFace(),
							0));

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("FullFrontalFaceForDisplay : ").append(
					_getDebugToString(
							((FaceQSS) arginputobject).getFullFrontalFaceForDisplay(), 0));

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("OverallCompliance : ").append(
					((FaceQSS) arginputobject).getOverallCompliance());

			// The landmark list is rendered one level deeper after an explicit line break, so an
			// empty list leaves a blank line in the dump.
			sb.append(newLine).append(
					_getDebugToString(
							((FaceQSS) arginputobject).getLandMarkList(), argdepth + 1));

			sb.append(newLine).append(
					_getDebugToString(
							((FaceQSS) arginputobject).getQualityFeedback(), argdepth + 1));
			sb.append(newLine).append(getIndent(argdepth));
			sb.append("]");

		} else if (arginputobject instanceof FaceQualityAttribute) {
			sb.append(newLine).append(getIndent(argdepth));
			sb.append("FaceQualityAttribute : ").append(
					((FaceQualityAttribute) arginputobject).toString());
			sb.append(", ").append(
					((FaceQualityAttribute) arginputobject).getvalue());

		} else if (arginputobject instanceof FaceQualityFeedback) {
			sb.append(newLine).append(getIndent(argdepth));
			sb.append("FaceQualityFeedback : ");

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("QualityAttribute : ").append(
					((FaceQualityFeedback) arginputobject).getQualityAttribute());

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("Score : ").append(
					((FaceQualityFeedback) arginputobject).getScore());

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("Comments : ").append(
					((FaceQualityFeedback) arginputobject).getComments());

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("Compliance : ").append(
					((FaceQualityFeedback) arginputobject).getCompliance());

		} else if (arginputobject instanceof FingerSegment) {
			sb.append(newLine).append(getIndent(argdepth));
			sb.append("[ FingerSegment:");
			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("BiometricPosition : ").append(
					((FingerSegment) arginputobject).getFingerPosition());
			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("Quality : ").append(
					((FingerSegment) arginputobject).getQuality());
			sb.append(newLine).append(getIndent(argdepth + 1));
			// The image is rendered at depth 0 so a byte-array image appears inline as a byte
			// count, like the template fields above.
			sb.append("Image : ").append(
					_getDebugToString(((FingerSegment) arginputobject).getImage(),
							0));
			sb.append(newLine).append(getIndent(argdepth + 1));
			// Each of the four corners is printed as "x, y" from its own point object.
			sb.append("Top-Left     : ").append(
					((FingerSegment) arginputobject).getTopLeft().getX()).append(
					", ").append(
							((FingerSegment) arginputobject).getTopLeft().getY());
			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("Top-Right :    ").append(
					((FingerSegment) arginputobject).getTopRight().getX()).append(
					", ").append(
							((FingerSegment) arginputobject).getTopRight().getY());
			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("Bottom-Left  : ").append(
					((FingerSegment) arginputobject).getBottomLeft().getX()).append(
					", ").append(
							((FingerSegment) arginputobject).getBottomLeft().getY());
			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("Bottom-Right : ").append(
					((FingerSegment) arginputobject).getBottomRight().getX()).
					append(", ").append(
							((FingerSegment) arginputobject).getBottomRight().getY());
			sb.append(newLine).append(getIndent(argdepth));
			sb.append("]");

		} else if (arginputobject instanceof FingerprintQSS) {
			sb.append(newLine).append(getIndent(argdepth));
			sb.append("[ FingerprintQSS:");

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("OverallScore : ").append(
					((FingerprintQSS) arginputobject).getOverallScore());

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("OverallComments : ").append(
					((FingerprintQSS) arginputobject).getOverallComments());

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("OverallConfidence : ").append(
					((FingerprintQSS) arginputobject).getOverallConfidence());

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("OverallCompliance : ").append(
					((FingerprintQSS) arginputobject).getOverallCompliance());

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("Handedness : ").append(
					((FingerprintQSS) arginputobject).getHandedness());

			// Segments and feedback lists follow the same pattern as the FaceQSS branch: an
			// explicit line break, then the list one level deeper.
			sb.append(newLine).append(
					_getDebugToString(
							((FingerprintQSS) arginputobject).getFingerSegments(),
							argdepth + 1));

			sb.append(newLine).append(
					_getDebugToString(
							((FingerprintQSS) arginputobject).getQualityFeedback(),
							argdepth + 1));

			sb.append(newLine).append(getIndent(argdepth));
			sb.append("]");

		} else if (arginputobject instanceof FingerprintQualityAttribute) {
			sb.append(newLine).append(getIndent(argdepth));
			sb.append("FingerprintQualityAttribute : ").append(
					((FingerprintQualityAttribute) arginputobject).toString());
			sb.append(", ").append(
					((FingerprintQualityAttribute) arginputobject).getvalue());

		} else if (arginputobject instanceof FingerprintQualityFeedback) {
			sb.append(newLine).append(getIndent(argdepth));
			sb.append("FingerprintQualityFeedback : ");

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("QualityAttribute : ").append(
					((FingerprintQualityFeedback) arginputobject).getQualityAttribute());

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("Score : ").append(
					((FingerprintQualityFeedback) arginputobject).getScore());

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("Comments : ").append(
					((FingerprintQualityFeedback) arginputobject).getComments());

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("Compliance : ").append(
					((FingerprintQualityFeedback) arginputobject).getCompliance());

		} else if (arginputobject instanceof FormatType) {
			sb.append(newLine).append(getIndent(argdepth));
			sb.append("FormatType : ").append(
					((FormatType) arginputobject).toString());
			sb.append(", ").append(((FormatType) arginputobject).getvalue());

		} else if (arginputobject instanceof IrisQSS) {
			sb.append(newLine).append(getIndent(argdepth));
			sb.append("[ IrisQSS:");

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("OverallScore : ").append(
					((IrisQSS) arginputobject).getOverallScore());

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("OverallComments : ").append(
					((IrisQSS) arginputobject).getOverallComments());

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("OverallCompliance : ").append(
					((IrisQSS) arginputobject).getOverallCompliance());

			sb.append(newLine).append(getIndent(argdepth + 1));
			sb.append("EyePosition : ").append(
					((IrisQSS) arginputobject).getEyePosition());

			sb.append(newLine).append(
					_getDebugToString(
							((IrisQSS) arginputobject).getLandMarkList(), argdepth + 1));
			sb.append(newLine).append(
					_getDebugToString(
							((IrisQSS) arginputobject).getQualityFeedback(), argdepth + 1));
			sb.append(newLine).append(getIndent(argdepth));
			sb.append("]");

		} else if (arginputobject instanceof IrisQualityAttribute) {
			sb.append(newLine).append(getIndent(argdepth));
			sb.append("IrisQualityAttribute : ").append(
					((IrisQualityAttribute) arginputobject).toString());
			sb.append(", ").append(
					((IrisQualityAttribute) arginputobject).getvalue());

		} else if (arginputobject instanceof IrisQualityFeedback) {
			// Unlike the face and fingerprint feedback branches, iris feedback is printed on a
			// single bracketed line. All four of its fields go on that line, with no nested
			// indent.
			sb.append(newLine).append(getIndent(argdepth));
			sb.append("IrisQualityFeedback : ").append("[");

			IrisQualityFeedback iqf = (IrisQualityFeedback) arginputobject;

			sb.append("QualityAttribute : ").append(iqf.getQualityAttribute());
			sb.append(", Compliance : ").append(iqf.getCompliance());
			sb.append(", Score : ").append(iqf.getScore());
			sb.append(", Comments : ").append(iqf.getComments());

			sb.append("]");

		} else if (arginputobject instanceof LandMark) {
			sb.append(newLine).append(getIndent(argdepth));
			sb.append("LandMark : [").append(
					((LandMark) arginputobject).toString()).append("]");

		} else if (arginputobject instanceof LandMarkType) {
			sb.append(newLine).append(getIndent(argdepth));
			sb.append("LandMarkType : ").append(
					((LandMarkType) arginputobject).toString());

		} else {
			// Any other type falls back to its own toString at the current indent.
			sb.append(newLine).append(getIndent(argdepth));
			sb.append(arginputobject.toString());
		}

		return sb.toString();
	}

}
