/* Stand-in for the host service's API model (not available here): only the members this project calls. */
package in.gov.uidai.qssitv.model;

import java.util.ArrayList;
import java.util.List;

public class FaceQSS {
	private int overallScore;
	private String overallComments;
	private byte[] fullFrontalFace;
	private byte[] fullFrontalFaceForDisplay;
	private Compliance overallCompliance;
	private List<LandMark> landMarkList = new ArrayList<LandMark>();
	private List<FaceQualityFeedback> qualityFeedback = new ArrayList<FaceQualityFeedback>();

	public int getOverallScore() {
		return overallScore;
	}

	public String getOverallComments() {
		return overallComments;
	}

	public byte[] getFullFrontalFace() {
		return fullFrontalFace;
	}

	public byte[] getFullFrontalFaceForDisplay() {
		return fullFrontalFaceForDisplay;
	}

	public Compliance getOverallCompliance() {
		return overallCompliance;
	}

	public List<LandMark> getLandMarkList() {
		return landMarkList;
	}

	public List<FaceQualityFeedback> getQualityFeedback() {
		return qualityFeedback;
	}
}
