/* Stand-in for the ISO record parsers library (not available here), written from its callers in this project. */
package com.identix.uidai.cbeff;

import java.io.IOException;

/** Big-endian fields of an ISO record, with the checks the parsers share. */
class IsoReader {

	private final byte[] record;
	private final boolean strict;

	/** Checks the 4-byte format identifier (magic and a zero) and, when strict, the version "010". */
	IsoReader(byte[] record, String magic, boolean strict) throws IOException {
		this.record = record;
		this.strict = strict;
		if (record == null || record.length < 14 || !new String(record, 0, 3).equals(magic) || record[3] != 0) {
			throw new IOException("Not a " + magic + " record");
		}
		if (strict && !new String(record, 4, 4).equals("010\0")) {
			throw new IOException("Unsupported " + magic + " version: " + new String(record, 4, 3));
		}
	}

	int number(int offset, int width) throws IOException {
		if (offset + width > record.length) {
			throw new IOException("Record truncated at byte " + offset);
		}
		long value = 0;
		for (int i = 0; i < width; i++) {
			value = (value << 8) | (record[offset + i] & 0xFF);
		}
		return (int) value;
	}

	void checkLength(int length) throws IOException {
		if (strict && length != record.length) {
			throw new IOException("Record length field " + length + " does not match the " + record.length + " bytes");
		}
	}

	/** The end of a block of the given length that begins with a header of headerLength bytes. */
	int end(int offset, int length, int headerLength) throws IOException {
		if (length < headerLength || offset + length > record.length) {
			if (strict || offset + headerLength > record.length) {
				throw new IOException("Block at byte " + offset + " of length " + length + " exceeds the record");
			}
			return record.length;
		}
		return offset + length;
	}
}
