/* Stand-in for the host service's API model (not available here): only the members this project calls. */
package in.gov.uidai.qssitv.model;

public enum Compliance {
	COMPLIANT(1),
	NOT_COMPLIANT(2);

	private final int value;

	Compliance(int value) {
		this.value = value;
	}

	public int getvalue() {
		return value;
	}
}
