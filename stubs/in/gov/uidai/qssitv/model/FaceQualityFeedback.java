/* Stand-in for the host service's API model (not available here): only the members this project calls. */
package in.gov.uidai.qssitv.model;

public class FaceQualityFeedback {
	private FaceQualityAttribute qualityAttribute;
	private int score;
	private String comments;
	private Compliance compliance;

	public FaceQualityAttribute getQualityAttribute() {
		return qualityAttribute;
	}

	public int getScore() {
		return score;
	}

	public String getComments() {
		return comments;
	}

	public Compliance getCompliance() {
		return compliance;
	}
}
