/* Stand-in for the host service's API model (not available here): only the members this project calls. */
package in.gov.uidai.qssitv.model;

public enum FormatType {
	BMP(1),
	JPEG(2),
	JPEG2(3),
	PNG(4),
	WSQ(5);

	private final int value;

	FormatType(int value) {
		this.value = value;
	}

	public int getvalue() {
		return value;
	}
}
