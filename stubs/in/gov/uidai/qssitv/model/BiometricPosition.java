/* Stand-in for the host service's API model (not available here): only the members this project calls. */
package in.gov.uidai.qssitv.model;

public enum BiometricPosition {
	RIGHT_THUMB(1),
	RIGHT_INDEX(2),
	RIGHT_MIDDLE(3),
	RIGHT_RING(4),
	RIGHT_LITTLE(5),
	LEFT_THUMB(6),
	LEFT_INDEX(7),
	LEFT_MIDDLE(8),
	LEFT_RING(9),
	LEFT_LITTLE(10),
	RIGHT_SLAP(11),
	LEFT_SLAP(12),
	BOTH_THUMBS(13),
	RIGHT_IRIS(14),
	LEFT_IRIS(15),
	FACE(16),
	UNKNOWN(17);

	private final int value;

	BiometricPosition(int value) {
		this.value = value;
	}

	public int getvalue() {
		return value;
	}
}
