/*
 * Parses a binary iris image record from an InputStream into plain objects: a general header, then
 * a list of representations, each with its own quality blocks and raw image bytes. readFromStream
 * reads every field in one fixed order, so the reads must stay in step with the byte layout. All
 * reads go through getBytes, which either returns exactly the requested count or throws
 * IOException. The toString methods of the nested classes build a text dump, and the outer
 * toString combines them.
 */
package com.galrilin.uid.iso19794_2011;

import helper.UtilHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class IIR_2011
{
	/**
	 * Holds header values; formatIdentifier and versionNumber keep their defaults only until
	 * readFromStream overwrites them from the stream.
	 */
	public Header header = new Header();
	/**
	 * After a successful parse this holds one entry per representation in stream order, and its
	 * size equals header.numberOfIrisRepresentations.
	 */
	public List<RepresentationHeader> irisList = new ArrayList<RepresentationHeader>();

	/**
	 * Prints the header block, then the representation count, then each representation's own dump
	 * in list order.
	 */
	@Override
	public String toString()
	{
		final String nl = System.getProperty("line.separator", "\n");
		final StringBuilder sb = new StringBuilder();
		sb.append("IIR-HEADER:").append(nl);
		sb.append(header);
		sb.append("RepresentationHeaderIIR-LIST (").append(this.irisList.size()).append(")").append(nl);
		for (final RepresentationHeader irisListHeader : this.irisList)
		{
			sb.append(irisListHeader);
		}
		return sb.toString();
	}

	/**
	 * The stream must be positioned at the first byte of the record; a short stream makes getBytes
	 * throw IOException and no partial record is returned. When iso_parsing_strict is true, a
	 * representation whose imageLength disagrees with its representationLength is rejected.
	 */
	public static IIR_2011 readFromStream(final InputStream is, final boolean iso_parsing_strict) throws IOException
	{
		final IIR_2011 iir = new IIR_2011();

		// Converts the bytes with the platform default charset, so the string keeps any trailing
		// zero byte for later comparison.
		iir.header.formatIdentifier = new String(getBytes(4, is));
		iir.header.versionNumber = new String(getBytes(4, is));
		// Lines from here through the eyes count consume the 16-byte general header: 4+4+4+2+1+1.
		iir.header.recordLength = UtilHelper.byteArrayToUnsignedInt(getBytes(4, is));
		iir.header.numberOfIrisRepresentations = UtilHelper.byteArrayToInt(getBytes(2, is));
		// certification flag, skipped
		getBytes(1, is);
		iir.header.numberOfEyesRepresented = UtilHelper.byteArrayToInt(getBytes(1, is));

		// The loop count comes only from the header; recordLength is not used to bound the reads.
		for (int i = 0; i < iir.header.numberOfIrisRepresentations; i++)
		{
			final RepresentationHeader representationHeader = new RepresentationHeader();
			iir.irisList.add(representationHeader);
			representationHeader.representationLength = UtilHelper.byteArrayToUnsignedLong(getBytes(4, is));
			// capture date and time, skipped
			getBytes(9, is);
			representationHeader.captureDeviceTechnologyIdentifier = UtilHelper.byteArrayToInt(getBytes(1, is));
			representationHeader.captureDeviceVendorId = UtilHelper.byteArrayToInt(getBytes(2, is));
			representationHeader.captureDeviceTypeId = UtilHelper.byteArrayToInt(getBytes(2, is));

			representationHeader.qualityBlockList = new ArrayList<>();
			// Holds the number of quality blocks, not a byte length; each block consumes 5 bytes,
			// and zero leaves qualityBlockList empty.
			final int lengthOfQualityBlock = UtilHelper.byteArrayToInt(getBytes(1, is));
			if (lengthOfQualityBlock != 0)
			{
				for (int j = 0; j < lengthOfQualityBlock; j++)
				{
					final QualityBlock qualityBlock = new QualityBlock();
					representationHeader.qualityBlockList.add(qualityBlock);
					qualityBlock.qualityScore = UtilHelper.byteArrayToInt(getBytes(1, is));
					qualityBlock.qualityAlgorithmVendorIdentifier = UtilHelper.byteArrayToInt(getBytes(2, is));
					qualityBlock.qualityAlgorithmIdentifier = UtilHelper.byteArrayToInt(getBytes(2, is));
				} // -- Total Length =lengthOfQualityBlock * 5 --//
			}

			representationHeader.representationNumber = UtilHelper.byteArrayToInt(getBytes(2, is));
			representationHeader.eyeLabel = UtilHelper.byteArrayToInt(getBytes(1, is));
			representationHeader.imageType = UtilHelper.byteArrayToInt(getBytes(1, is));
			representationHeader.imageFormat = UtilHelper.byteArrayToInt(getBytes(1, is));
			// Only bit indices 7 to 4 and 1 to 0 are used, in pairs; indices 3 and 2 are read but
			// ignored.
			final int[] bitproperties = UtilHelper.byteArrayToBitArray(getBytes(1, is));
			representationHeader.horizontalOrientation = UtilHelper.bitArrayToInt(bitproperties[7], bitproperties[6]);
			representationHeader.verticalOrientation = UtilHelper.bitArrayToInt(bitproperties[5], bitproperties[4]);
			representationHeader.compressionHistory = UtilHelper.bitArrayToInt(bitproperties[1], bitproperties[0]);

			representationHeader.imageWidth = UtilHelper.byteArrayToInt(getBytes(2, is));
			representationHeader.imageHeight = UtilHelper.byteArrayToInt(getBytes(2, is));
			representationHeader.bitDepth = UtilHelper.byteArrayToInt(getBytes(1, is));
			representationHeader.range = UtilHelper.byteArrayToInt(getBytes(2, is));
			representationHeader.rollAngleOfEye = UtilHelper.byteArrayToUnsignedInt(getBytes(2, is));
			// A stored zero is replaced by the value byteArrayToInt gives for two 0xFF bytes, so 0
			// never survives parsing here.
			if (representationHeader.rollAngleOfEye == 0)
			{
				final byte[] defaultRollAngleOfEye =
				{ (byte) 0xFF, (byte) 0xFF };
				representationHeader.rollAngleOfEye = UtilHelper.byteArrayToInt(defaultRollAngleOfEye);
			}
			// Same zero substitution as for rollAngleOfEye above.
			representationHeader.rollAngleUncertainty = UtilHelper.byteArrayToUnsignedInt(getBytes(2, is));
			if (representationHeader.rollAngleUncertainty == 0)
			{
				final byte[] defaultRollAngleUncertainty =
				{ (byte) 0xFF, (byte) 0xFF };
				representationHeader.rollAngleUncertainty = UtilHelper.byteArrayToInt(defaultRollAngleUncertainty);
			}
			representationHeader.irisCentreSmallestX = UtilHelper.byteArrayToInt(getBytes(2, is));
			representationHeader.irisCentreLargestX = UtilHelper.byteArrayToInt(getBytes(2, is));
			representationHeader.irisCentreSmallestY = UtilHelper.byteArrayToInt(getBytes(2, is));
			representationHeader.irisCentreLargestY = UtilHelper.byteArrayToInt(getBytes(2, is));
			representationHeader.irisDiameterSmallest = UtilHelper.byteArrayToInt(getBytes(2, is));
			representationHeader.irisDiameterLargest = UtilHelper.byteArrayToInt(getBytes(2, is));
			representationHeader.imageLength = UtilHelper.byteArrayToUnsignedInt(getBytes(4, is));
			// The 52 is the count of fixed bytes read per representation before the image data,
			// from representationLength through imageLength. Example: representationLength 1000
			// with 2 quality blocks gives 1000 - 52 - 10 = 938, which must equal imageLength.
			if (iso_parsing_strict)
			{
				final int expectedImageLength = (int) representationHeader.representationLength - 52 - (lengthOfQualityBlock * 5);
				if (expectedImageLength != representationHeader.imageLength)
				{
					throw new IOException("Image Length Mismatch");
				}
			}
			// Uses the int overload because imageLength is an int; a length of 0 yields an empty
			// array.
			representationHeader.imageData = getBytes(representationHeader.imageLength, is);
		}
		return iir;
	}

	/**
	 * Returns exactly nb bytes or throws: a negative count or an early end of stream both raise
	 * IOException, and nb of 0 returns an empty array without reading.
	 */
	private static byte[] getBytes(final int nb, final InputStream is) throws IOException
	{
		if (nb < 0)
		{
			throw new IOException("invalid length: " + nb);
		}
		// Caps the buffer at 8192 bytes, so a large request is read in pieces; for nb = 20000 the
		// reads ask for 8192, 8192, then 3616 bytes, or less if the stream returns short reads.
		final int chunkSize = Math.min(nb, 8192);
		final ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		final byte[] buffer = new byte[chunkSize];
		int remaining = nb;
		while (remaining > 0)
		{
			// InputStream.read may return fewer bytes than asked for, so the loop keeps going
			// until remaining reaches 0 rather than assuming a single read fills the request.
			final int r = is.read(buffer, 0, Math.min(remaining, buffer.length));
			if (r < 0)
			{
				throw new IOException("read less bytes than expected");
			}
			out.write(buffer, 0, r);
			remaining -= r;
		}
		return out.toByteArray();
	}

	/**
	 * Counts below Integer.MAX_VALUE are cast and passed to the int overload.
	 */
	private static byte[] getBytes(final long nb, final InputStream is) throws IOException
	{
		if (nb < Integer.MAX_VALUE)
		{
			return getBytes((int) nb, is);
		}
		throw new RuntimeException("not implemented yet");
	}

	/**
	 * Plain mutable holder for one representation; readFromStream fills its fields in stream
	 * order.
	 */
	public static class RepresentationHeader
	{
		public long representationLength;
		public int captureDeviceTechnologyIdentifier;
		public int captureDeviceVendorId;
		public int captureDeviceTypeId;
		public int representationNumber;
		public int eyeLabel;
		public int imageType;
		public int imageFormat;
		public int horizontalOrientation;
		public int verticalOrientation;
		public int compressionHistory;
		public int imageWidth;
		public int imageHeight;
		public int bitDepth;
		public int range;
		public int rollAngleOfEye;
		public int rollAngleUncertainty;
		public int irisCentreSmallestX;
		public int irisCentreLargestX;
		public int irisCentreSmallestY;
		public int irisCentreLargestY;
		public int irisDiameterSmallest;
		public int irisDiameterLargest;
		public int imageLength;
		public byte[] imageData;
		/**
		 * readFromStream always sets this to a list, possibly empty, so it is null only on
		 * instances that the parser did not fill.
		 */
		public List<QualityBlock> qualityBlockList;

		/**
		 * Prints only the size of imageData, not its contents, and handles a null array and a null
		 * quality list.
		 */
		@Override
		public String toString()
		{
			final String nl = System.getProperty("line.separator", "\n");
			final StringBuilder sb = new StringBuilder();
			sb.append("RepresentationLength : ").append(this.representationLength).append(nl);
			sb.append("CaptureDeviceTechnologyIdentifier : ").append(this.captureDeviceTechnologyIdentifier).append(nl);
			sb.append("CaptureDeviceVendorId : ").append(this.captureDeviceVendorId).append(nl);
			sb.append("CaptureDeviceTypeId : ").append(this.captureDeviceTypeId).append(nl);
			sb.append("RepresentationNumber : ").append(this.representationNumber).append(nl);
			sb.append("EyeLabel : ").append(this.eyeLabel).append(nl);
			sb.append("ImageType : ").append(this.imageType).append(nl);
			sb.append("ImageFormat : ").append(this.imageFormat).append(nl);
			sb.append("HorizontalOrientation : ").append(this.horizontalOrientation).append(nl);
			sb.append("VerticalOrientation : ").append(this.verticalOrientation).append(nl);
			sb.append("CompressionHistory : ").append(this.compressionHistory).append(nl);
			sb.append("ImageWidth : ").append(this.imageWidth).append(nl);
			sb.append("ImageHeight : ").append(this.imageHeight).append(nl);
			sb.append("BitDepth : ").append(this.bitDepth).append(nl);
			sb.append("Range : ").append(this.range).append(nl);
			sb.append("RollAngleOfEye : ").append(this.rollAngleOfEye).append(nl);
			sb.append("RollAngleUncertainty : ").append(this.rollAngleUncertainty).append(nl);
			sb.append("IrisCentreSmallestX : ").append(this.irisCentreSmallestX).append(nl);
			sb.append("IrisCentreLargestX : ").append(this.irisCentreLargestX).append(nl);
			sb.append("IrisCentreSmallestY : ").append(this.irisCentreSmallestY).append(nl);
			sb.append("IrisCentreLargestY : ").append(this.irisCentreLargestY).append(nl);
			sb.append("IrisDiameterSmallest : ").append(this.irisDiameterSmallest).append(nl);
			sb.append("IrisDiameterLargest : ").append(this.irisDiameterLargest).append(nl);
			sb.append("ImageLength : ").append(this.imageLength).append(nl);
			sb.append("ImageData : ").append(this.imageData == null ? 0 : this.imageData.length).append(" bytes").append(nl);
			if (this.qualityBlockList != null)
			{
				sb.append("QualityBlock-LIST (").append(this.qualityBlockList.size()).append(")").append(nl);
				for (final QualityBlock qualityBlock : this.qualityBlockList)
				{
					sb.append(qualityBlock);
				}
			}
			else
			{
				sb.append("QualityBlock-LIST: ").append("No Quality Block present").append(nl);
			}
			return sb.toString();
		}
	}

	/**
	 * One 5-byte quality entry: a 1-byte score followed by two 2-byte identifiers.
	 */
	public static class QualityBlock
	{
		public int qualityScore;
		public int qualityAlgorithmVendorIdentifier;
		public int qualityAlgorithmIdentifier;

		@Override
		public String toString()
		{
			final String nl = System.getProperty("line.separator", "\n");
			final StringBuilder sb = new StringBuilder();
			sb.append("QualityScore : ").append(this.qualityScore).append(nl);
			sb.append("QualityAlgorithmVendorIdentifier : ").append(this.qualityAlgorithmVendorIdentifier).append(nl);
			sb.append("QualityAlgorithmIdentifier : ").append(this.qualityAlgorithmIdentifier).append(nl);
			return sb.toString();
		}
	}

	/**
	 * General record header; an instance created directly keeps the default identifier and version
	 * strings.
	 */
	public static class Header
	{
		public String formatIdentifier = "IIR\000";
		public String versionNumber = "010\000";
		public long recordLength;
		public int numberOfIrisRepresentations;
		/**
		 * The stream byte at this position is read and discarded by readFromStream, so this field
		 * reports 0 on every instance.
		 */
		public final int certificationFlag = 0;
		public int numberOfEyesRepresented;

		@Override
		public String toString()
		{
			final String nl = System.getProperty("line.separator", "\n");
			final StringBuilder sb = new StringBuilder();
			sb.append("FormatIdentifier : ").append(this.formatIdentifier).append(nl);
			sb.append("VersionNumber : ").append(this.versionNumber).append(nl);
			sb.append("RecordLength : ").append(this.recordLength).append(nl);
			sb.append("NumberOfIrisRepresentations : ").append(this.numberOfIrisRepresentations).append(nl);
			sb.append("CertificationFlag : ").append(this.certificationFlag).append(nl);
			sb.append("NumberOfEyesRepresented : ").append(this.numberOfEyesRepresented).append(nl);
			return sb.toString();
		}
	}

}
