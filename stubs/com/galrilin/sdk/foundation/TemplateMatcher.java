/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A gallery of records for 1:N search, kept in files under its cache folder: one file a record
 * (record_TRANSACTIONID.dat) and metaData.dat, the index, a line a record: transaction id and SID in hex.
 */
public class TemplateMatcher extends Handle {

	/** The longest SID a record may have, in bytes. */
	private static final int SID_SIZE = 64;

	private final File folder;
	private final List<IdRecord> records = new ArrayList<IdRecord>();

	/** Opens the gallery in cachePath; with recover, the records that metaData.dat lists are loaded. */
	public TemplateMatcher(String configurationId, String cachePath, boolean recover) throws CustomException {
		folder = new File(cachePath);
		if (!folder.isDirectory()) {
			throw new CustomException("Cache folder does not exist: " + cachePath);
		}
		if (recover) {
			try {
				for (String line : Files.readAllLines(index().toPath(), StandardCharsets.US_ASCII)) {
					if (!line.trim().isEmpty()) {
						records.add(IdRecord.fromBytes(Files.readAllBytes(recordFile(Long.parseLong(line.split("\t")[0])).toPath())));
					}
				}
			} catch (IOException | RuntimeException e) {
				throw new CustomException("Failed to recover the gallery in " + cachePath + ": " + e.getMessage(), e);
			}
		}
	}

	private File index() {
		return new File(folder, "metaData.dat");
	}

	private File recordFile(long transactionId) {
		return new File(folder, "record_" + transactionId + ".dat");
	}

	/** Names the search configuration; this stand-in has one. */
	public void addMatchingPipeline(String pipelineId) {
	}

	public int getSIDSize() throws CustomException {
		return SID_SIZE;
	}

	public long getMaxTransactionId() throws CustomException {
		long max = 0;
		for (IdRecord record : records) {
			max = Math.max(max, record.getTransactionId());
		}
		return max;
	}

	public long getTransactionIDFromSID(byte[] sid) throws CustomException {
		for (IdRecord record : records) {
			if (Arrays.equals(record.getSID(), sid)) {
				return record.getTransactionId();
			}
		}
		throw new CustomException("Unknown SID: " + new String(sid, StandardCharsets.US_ASCII));
	}

	/** Adds a record with a new SID and transaction id, and writes it and the index. */
	public void add(IdRecord record) throws CustomException {
		byte[] sid = record.getSID();
		if (sid.length == 0 || sid.length > SID_SIZE) {
			throw new CustomException("SID must have 1 to " + SID_SIZE + " bytes");
		}
		for (IdRecord known : records) {
			if (Arrays.equals(known.getSID(), sid) || known.getTransactionId() == record.getTransactionId()) {
				throw new CustomException("SID or transaction id already in the gallery");
			}
		}
		byte[] bytes = record.toBytes();
		IdRecord copy = IdRecord.fromBytes(bytes);
		StringBuilder index = new StringBuilder();
		for (IdRecord known : records) {
			index.append(known.getTransactionId()).append('\t').append(hex(known.getSID())).append('\n');
		}
		index.append(copy.getTransactionId()).append('\t').append(hex(sid)).append('\n');
		try {
			Files.write(recordFile(copy.getTransactionId()).toPath(), bytes);
			Files.write(index().toPath(), index.toString().getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			throw new CustomException("Failed to write the gallery: " + e.getMessage(), e);
		}
		records.add(copy);
	}

	private static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	/** Every record that shares samples with the probe, best score (0-10) first. */
	public ResultList identify(IdRecord probe, ProbeDescriptor descriptor) throws CustomException {
		ResultList result = new ResultList();
		for (IdRecord record : records) {
			float score = Biometrics.compare(probe, record);
			if (score >= 0) {
				result.add(record.getSID(), score);
			}
		}
		return result;
	}

	@Override
	public synchronized void dispose() {
		for (IdRecord record : records) {
			record.dispose();
		}
		super.dispose();
	}
}
