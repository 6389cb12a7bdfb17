/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

/** The checked exception every SDK call reports its failures with. */
public class CustomException extends Exception {

	public CustomException(String message) {
		super(message);
	}

	public CustomException(String message, Throwable cause) {
		super(message, cause);
	}
}
