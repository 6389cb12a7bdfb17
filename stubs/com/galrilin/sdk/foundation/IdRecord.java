/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

import com.galrilin.sdk.foundation.Types.Algorithm;
import com.galrilin.sdk.foundation.Types.Instance;
import com.galrilin.sdk.foundation.Types.Modality;
import com.galrilin.sdk.foundation.Types.TemplateCreationType;

/** One person's record: its ids and its templates (samples), each keyed by modality, instance and sample id. */
public class IdRecord extends Handle {

	private byte[] sid = new byte[0];
	private long personId = 0;
	private long transactionId = 0;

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

	public void addSerializedSample(Modality modality, Instance instance, long sampleId, Blob sample) throws CustomException {
		throw Handle.pending("Templates and quality");
	}

	public Blob getSerializedSample(Modality modality, Instance instance, long sampleId) throws CustomException {
		throw Handle.pending("Templates and quality");
	}

	public float getSampleQuality(Modality modality, Instance instance, long sampleId) throws CustomException {
		throw Handle.pending("Templates and quality");
	}

	public Blob getRawTemplateBlob(Modality modality, Instance instance, long sampleId, Algorithm algorithm,
			TemplateCreationType type) throws CustomException {
		throw Handle.pending("Templates and quality");
	}

	public void addRawTemplateBlob(Modality modality, Instance instance, long sampleId, Algorithm algorithm,
			TemplateCreationType type, Blob raw) throws CustomException {
		throw Handle.pending("Templates and quality");
	}
}
