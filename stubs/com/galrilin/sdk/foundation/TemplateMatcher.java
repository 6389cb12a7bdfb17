/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

public class TemplateMatcher extends Handle {

	public TemplateMatcher(String configurationId, String cachePath, boolean recover) throws CustomException {
		throw Handle.pending("Matching, galleries and the engine start");
	}

	public void addMatchingPipeline(String pipelineId) throws CustomException {
		throw Handle.pending("Matching, galleries and the engine start");
	}

	public int getSIDSize() throws CustomException {
		throw Handle.pending("Matching, galleries and the engine start");
	}

	public long getMaxTransactionId() throws CustomException {
		throw Handle.pending("Matching, galleries and the engine start");
	}

	public long getTransactionIDFromSID(byte[] sid) throws CustomException {
		throw Handle.pending("Matching, galleries and the engine start");
	}

	public void add(IdRecord record) throws CustomException {
		throw Handle.pending("Matching, galleries and the engine start");
	}

	public ResultList identify(IdRecord probe, ProbeDescriptor descriptor) throws CustomException {
		throw Handle.pending("Matching, galleries and the engine start");
	}
}
