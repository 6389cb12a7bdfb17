/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

/** 1:1 comparison of two records. */
public class Verifier extends Handle {

	public Verifier(String configurationId) {
	}

	/**
	 * The best score (0-10) of the samples of the two records that share modality and instance, as a result
	 * list holding the gallery record; empty when no samples share them.
	 */
	public ResultList verify(IdRecord probe, IdRecord gallery) throws CustomException {
		ResultList result = new ResultList();
		float score = Biometrics.compare(probe, gallery);
		if (score >= 0) {
			result.add(gallery.getSID(), score);
		}
		return result;
	}
}
