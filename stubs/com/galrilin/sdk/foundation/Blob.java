/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

public class Blob extends Handle {

	private byte[] data = new byte[0];

	public Blob() {
	}

	Blob(byte[] data) {
		this.data = data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
