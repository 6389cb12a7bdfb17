/* Stand-in for the host service's API model (not available here): only the members this project calls. */
package in.gov.uidai.qssitv.model;

public enum FingerprintQualityAttribute {
	SLAP_PLACEMENT(1),
	SLAP_CENTERING(2),
	SLAP_PRESS_HEAVY(3),
	SLAP_WETNESS(4),
	SLAP_DRYNESS(5),
	SLAP_PRESS_LIGHT(6);

	private final int value;

	FingerprintQualityAttribute(int value) {
		this.value = value;
	}

	public int getvalue() {
		return value;
	}
}
