/* Stand-in for the host service's API model (not available here): only the members this project calls. */
package in.gov.uidai.qssitv.model;

public class BiometricError {
	private String errorMessage;

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/** Returned in place of a score when the SDK fails. */
	public static final int SDK_ERROR = -1;
}
