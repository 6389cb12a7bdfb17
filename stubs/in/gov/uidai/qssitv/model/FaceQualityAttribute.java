/* Stand-in for the host service's API model (not available here): only the members this project calls. */
package in.gov.uidai.qssitv.model;

public enum FaceQualityAttribute {
	POSE(1),
	ILLUMINATION(2),
	FOCUS(3);

	private final int value;

	FaceQualityAttribute(int value) {
		this.value = value;
	}

	public int getvalue() {
		return value;
	}
}
