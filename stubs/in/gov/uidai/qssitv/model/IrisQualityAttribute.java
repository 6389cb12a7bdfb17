/* Stand-in for the host service's API model (not available here): only the members this project calls. */
package in.gov.uidai.qssitv.model;

public enum IrisQualityAttribute {
	FOCUS(1),
	OCCLUSION(2),
	CONTRAST(3);

	private final int value;

	IrisQualityAttribute(int value) {
		this.value = value;
	}

	public int getvalue() {
		return value;
	}
}
