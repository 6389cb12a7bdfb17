/*
 * Checks an IIR_2011 that has already been parsed and throws a plain Exception at the first field
 * that fails. basicCheck compares the identifier and version strings and the encoded record
 * length, while validateIrisHeaders checks the eye count and, for each representation, the allowed
 * value sets.
 */
package com.galrilin.uid.iso19794_2011;

import java.util.List;

public class ValidateHeaders
{

	/**
	 * actualRecordLength must be the real byte size of the whole record as known to the caller.
	 * Example: an encoded length of 1000 with an actual length of 998 throws with both numbers in
	 * the message.
	 */
	public static void basicCheck(IIR_2011 iir, int actualRecordLength) throws Exception
	{
		// The comparison includes the trailing zero byte, so the four stream bytes must match
		// exactly.
		if (!iir.header.formatIdentifier.equals("IIR\000"))
		{
			throw new Exception("Not a valid ISO record");
		}

		if (!iir.header.versionNumber.equals("020\000"))
		{
			throw new Exception("Not a valid IRIS 2011 ISO record");
		}

		if (iir.header.recordLength != actualRecordLength)
		{
			throw new Exception("Record length mismatch encoded length:" + iir.header.recordLength + " vs Real " + actualRecordLength);
		}

	}

	/**
	 * Checks run in order: the certification flag, the eye count, then each representation in list
	 * order. The first failure throws and the remaining representations are not checked.
	 */
	public static void validateIrisHeaders(IIR_2011 iir) throws Exception
	{
		if (iir.header.certificationFlag != 0)
		{
			throw new Exception("Certification flag other than 0 is unsupported in this part of ISO/IEC 19794");
		}

		if ((iir.header.numberOfEyesRepresented != 0) && (iir.header.numberOfEyesRepresented != 1)
				&& (iir.header.numberOfEyesRepresented != 2))
		{
			throw new Exception("Not a valid ISO record");
		}

		List<IIR_2011.RepresentationHeader> representationHeaders = iir.irisList;

		for (IIR_2011.RepresentationHeader header : representationHeaders)
		{
			if ((header.representationNumber < 1) || (header.representationNumber > 65536))
			{
				throw new Exception("Not a valid IRIS 2011 ISO record. " + "Representation Number should be in the range of 1 and 65536");
			}

			if ((header.eyeLabel != 0) && (header.eyeLabel != 1) && (header.eyeLabel != 2))
			{
				throw new Exception("Not a valid IRIS 2011 ISO record. Eye Label should be either of 0,1 or 2");

			}

			// Values 4 to 6 are rejected along with anything above 7.
			if ((header.imageType != 0x01) && (header.imageType != 0x02) && (header.imageType != 0x03) && (header.imageType != 0x07))
			{
				throw new Exception("Not a valid IRIS 2011 ISO record. Image type should be either of 1,2 3 or 7");
			}

			if ((header.imageFormat != 0x02) && (header.imageFormat != 0x0a) && (header.imageFormat != 0x0e))
			{
				throw new Exception("Not a valid IRIS 2011 ISO record. Image format should be either of 2, 10 or 14.");
			}

		}
	}

}
