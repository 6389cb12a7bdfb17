/* Stand-in for the host service's API model (not available here): only the members this project calls. */
package in.gov.uidai.qssitv.model;

public enum LandMarkType {
	IRIS_CENTER(1),
	PUPIL_CENTER(2),
	LEFT_EYE(3),
	RIGHT_EYE(4);

	private final int value;

	LandMarkType(int value) {
		this.value = value;
	}

	public int getvalue() {
		return value;
	}
}
