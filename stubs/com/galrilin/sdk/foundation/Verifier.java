/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

public class Verifier extends Handle {

	public Verifier(String configurationId) throws CustomException {
		throw Handle.pending("Matching, galleries and the engine start");
	}

	public ResultList verify(IdRecord probe, IdRecord gallery) throws CustomException {
		throw Handle.pending("Matching, galleries and the engine start");
	}
}
