/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

import com.galrilin.sdk.foundation.Types.Algorithm;
import com.galrilin.sdk.foundation.Types.Instance;
import com.galrilin.sdk.foundation.Types.Modality;
import com.galrilin.sdk.foundation.Types.TemplateCreationType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** One person's record: its ids and its templates (samples), each keyed by modality, instance and sample id. */
public class IdRecord extends Handle {

	private byte[] sid = new byte[0];
	private long personId = 0;
	private long transactionId = 0;
	private final Map<String, Sample> samples = new LinkedHashMap<String, Sample>();

	public void setSID(byte[] sid) {
		this.sid = sid;
	}

	public byte[] getSID() {
		return sid;
	}

	public void setPersonId(long personId) {
		this.personId = personId;
	}

	public long getPersonId() {
		return personId;
	}

	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}

	public long getTransactionId() {
		return transactionId;
	}

	/**
	 * Adds a serialized ("TP") template of the given modality, filed under the given instance and sample id:
	 * samples are compared with the samples filed under the same instance.
	 */
	public void addSerializedSample(Modality modality, Instance instance, long sampleId, Blob sample) throws CustomException {
		Sample parsed = Sample.parse(sample.getData());
		if (parsed.modality != modality) {
			throw new CustomException("A " + parsed.modality + " template cannot be added as " + modality);
		}
		put(new Sample(modality, instance, parsed.type, parsed.quality, parsed.payload), sampleId);
	}

	public Blob getSerializedSample(Modality modality, Instance instance, long sampleId) throws CustomException {
		return new Blob(get(modality, instance, sampleId).serialize());
	}

	/** The quality of a sample, 0 (worst) to 100 (best). */
	public float getSampleQuality(Modality modality, Instance instance, long sampleId) throws CustomException {
		return get(modality, instance, sampleId).quality;
	}

	/** The features of a sample without the serialization header: for iris the 512-byte iris code. */
	public Blob getRawTemplateBlob(Modality modality, Instance instance, long sampleId, Algorithm algorithm,
			TemplateCreationType type) throws CustomException {
		return new Blob(get(modality, instance, sampleId).payload.clone());
	}

	public void addRawTemplateBlob(Modality modality, Instance instance, long sampleId, Algorithm algorithm,
			TemplateCreationType type, Blob raw) throws CustomException {
		put(new Sample(modality, instance, type, 100, raw.getData().clone()), sampleId);
	}

	void put(Sample sample, long sampleId) {
		samples.put(key(sample.modality, sample.instance, sampleId), sample);
	}

	Collection<Sample> samples() {
		return samples.values();
	}

	private Sample get(Modality modality, Instance instance, long sampleId) throws CustomException {
		Sample sample = samples.get(key(modality, instance, sampleId));
		if (sample == null) {
			throw new CustomException("No " + modality + " sample " + sampleId + " for " + instance);
		}
		return sample;
	}

	/** The record as bytes: SID, person and transaction id, then each sample with its id. */
	byte[] toBytes() throws CustomException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeInt(sid.length);
			out.write(sid);
			out.writeLong(personId);
			out.writeLong(transactionId);
			out.writeInt(samples.size());
			for (Map.Entry<String, Sample> entry : samples.entrySet()) {
				byte[] serialized = entry.getValue().serialize();
				out.writeLong(Long.parseLong(entry.getKey().substring(entry.getKey().lastIndexOf('/') + 1)));
				out.writeInt(serialized.length);
				out.write(serialized);
			}
		} catch (IOException e) {
			throw new CustomException("Failed to write the record", e);
		}
		return bytes.toByteArray();
	}

	static IdRecord fromBytes(byte[] data) throws CustomException {
		IdRecord record = new IdRecord();
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
			record.sid = new byte[in.readInt()];
			in.readFully(record.sid);
			record.personId = in.readLong();
			record.transactionId = in.readLong();
			for (int i = in.readInt(); i > 0; i--) {
				long sampleId = in.readLong();
				byte[] serialized = new byte[in.readInt()];
				in.readFully(serialized);
				record.put(Sample.parse(serialized), sampleId);
			}
		} catch (IOException | RuntimeException e) {
			record.dispose();
			throw new CustomException("Not a stored record", e);
		}
		return record;
	}

	private static String key(Modality modality, Instance instance, long sampleId) {
		return modality + "/" + instance + "/" + sampleId;
	}
}
