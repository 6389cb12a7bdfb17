/* Stand-in for the host service's API model (not available here): only the members this project calls. */
package in.gov.uidai.qssitv.model;

public enum IrisImageFormat {
	IMAGE_TYPE_UNCROPPED(1),
	IMAGE_TYPE_VGA(2),
	IMAGE_TYPE_CROPPED(3),
	IMAGE_TYPE_CROPPED_AND_MASKED(4);

	private final int value;

	IrisImageFormat(int value) {
		this.value = value;
	}

	public int getvalue() {
		return value;
	}
}
