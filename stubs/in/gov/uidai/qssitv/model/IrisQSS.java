/* Stand-in for the host service's API model (not available here): only the members this project calls. */
package in.gov.uidai.qssitv.model;

import java.util.ArrayList;
import java.util.List;

public class IrisQSS {
	private int overallScore;
	private String overallComments;
	private Compliance overallCompliance;
	private BiometricPosition eyePosition;
	private List<LandMark> landMarkList = new ArrayList<LandMark>();
	private List<IrisQualityFeedback> qualityFeedback = new ArrayList<IrisQualityFeedback>();

	public int getOverallScore() {
		return overallScore;
	}

	public String getOverallComments() {
		return overallComments;
	}

	public Compliance getOverallCompliance() {
		return overallCompliance;
	}

	public BiometricPosition getEyePosition() {
		return eyePosition;
	}

	public List<LandMark> getLandMarkList() {
		return landMarkList;
	}

	public List<IrisQualityFeedback> getQualityFeedback() {
		return qualityFeedback;
	}
}
