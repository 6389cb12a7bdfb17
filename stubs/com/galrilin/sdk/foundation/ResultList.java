/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

import com.galrilin.sdk.foundation.Types.Modality;

import java.util.ArrayList;
import java.util.List;

/** Candidates of a match, best first; scores are on a 0 to 10 scale. */
public class ResultList extends Handle {

	private final List<byte[]> sids = new ArrayList<byte[]>();
	private final List<Float> scores = new ArrayList<Float>();

	void add(byte[] sid, float score) {
		int i = 0;
		while (i < scores.size() && scores.get(i) >= score) {
			i++;
		}
		sids.add(i, sid);
		scores.add(i, score);
	}

	public int length() {
		return scores.size();
	}

	/** The modality argument selects a fused score; every caller asks for Modality.Unknown, the overall one. */
	public float getScore(int index, Modality modality) {
		return scores.get(index);
	}

	public byte[] getSID(int index) {
		return sids.get(index);
	}
}
