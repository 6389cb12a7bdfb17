/* Stand-in for the host service's API model (not available here): only the members this project calls. */
package in.gov.uidai.qssitv.model;

import java.util.ArrayList;
import java.util.List;

public class FingerprintQSS {
	private int overallScore;
	private String overallComments;
	private int overallConfidence;
	private Compliance overallCompliance;
	private String handedness;
	private List<FingerSegment> fingerSegments = new ArrayList<FingerSegment>();
	private List<FingerprintQualityFeedback> qualityFeedback = new ArrayList<FingerprintQualityFeedback>();

	public int getOverallScore() {
		return overallScore;
	}

	public String getOverallComments() {
		return overallComments;
	}

	public int getOverallConfidence() {
		return overallConfidence;
	}

	public Compliance getOverallCompliance() {
		return overallCompliance;
	}

	public String getHandedness() {
		return handedness;
	}

	public void setHandedness(String handedness) {
		this.handedness = handedness;
	}

	public List<FingerSegment> getFingerSegments() {
		return fingerSegments;
	}

	public List<FingerprintQualityFeedback> getQualityFeedback() {
		return qualityFeedback;
	}
}
