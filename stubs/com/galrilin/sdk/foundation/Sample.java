/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

import com.galrilin.sdk.foundation.Types.Instance;
import com.galrilin.sdk.foundation.Types.Modality;
import com.galrilin.sdk.foundation.Types.TemplateCreationType;

import java.util.Arrays;

/**
 * A serialized template ("TP"): bytes 0-1 "TP"; 2 modality, 3 instance, 4 creation type, 5 quality (0-100);
 * 24-27 the meta-data length M, big-endian (always 0 here); at 30+M+4 the algorithm code and at 30+M+5 a
 * zero; the payload after that: the SourceAFIS template (finger), the iris code or the face feature vector.
 */
class Sample {

	static final int PAYLOAD = 36;

	final Modality modality;
	final Instance instance;
	final TemplateCreationType type;
	final int quality;
	final byte[] payload;

	Sample(Modality modality, Instance instance, TemplateCreationType type, int quality, byte[] payload) {
		this.modality = modality;
		this.instance = instance;
		this.type = type;
		this.quality = Math.max(0, Math.min(100, quality));
		this.payload = payload;
	}

	byte[] serialize() {
		byte[] data = new byte[PAYLOAD + payload.length];
		data[0] = 'T';
		data[1] = 'P';
		data[2] = (byte) modality.ordinal();
		data[3] = (byte) instance.ordinal();
		data[4] = (byte) type.ordinal();
		data[5] = (byte) quality;
		data[PAYLOAD - 2] = algorithmCode(modality);
		System.arraycopy(payload, 0, data, PAYLOAD, payload.length);
		return data;
	}

	static Sample parse(byte[] data) throws CustomException {
		if (data == null || data.length < PAYLOAD || data[0] != 'T' || data[1] != 'P' || data[24] != 0 || data[25] != 0
				|| data[26] != 0 || data[27] != 0 || data[2] < 1 || data[2] >= Modality.values().length
				|| data[3] < 0 || data[3] >= Instance.values().length || data[4] < 0 || data[4] > 1) {
			throw new CustomException("Not a serialized template");
		}
		Modality modality = Modality.values()[data[2]];
		if (data[PAYLOAD - 2] != algorithmCode(modality) || data[PAYLOAD - 1] != 0) {
			throw new CustomException("Serialized template of an unknown algorithm");
		}
		return new Sample(modality, Instance.values()[data[3]], TemplateCreationType.values()[data[4]], data[5],
				Arrays.copyOfRange(data, PAYLOAD, data.length));
	}

	private static byte algorithmCode(Modality modality) {
		switch (modality) {
		case Fingerprint:
			return -106;
		case Iris:
			return -56;
		default:
			return 9;
		}
	}
}
