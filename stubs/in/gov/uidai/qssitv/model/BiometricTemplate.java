/* Stand-in for the host service's API model (not available here): only the members this project calls. */
package in.gov.uidai.qssitv.model;

public class BiometricTemplate {
	private BiometricPosition biometricPosition;
	private byte[] probeTemplate;
	private byte[] galleryTemplate;

	public BiometricPosition getBiometricPosition() {
		return biometricPosition;
	}

	public void setBiometricPosition(BiometricPosition biometricPosition) {
		this.biometricPosition = biometricPosition;
	}

	public byte[] getProbeTemplate() {
		return probeTemplate;
	}

	public void setProbeTemplate(byte[] probeTemplate) {
		this.probeTemplate = probeTemplate;
	}

	public byte[] getGalleryTemplate() {
		return galleryTemplate;
	}

	public void setGalleryTemplate(byte[] galleryTemplate) {
		this.galleryTemplate = galleryTemplate;
	}

	@Override
	public String toString() {
		return "BiometricTemplate [" + biometricPosition + ", probe " + size(probeTemplate) + " bytes, gallery "
				+ size(galleryTemplate) + " bytes]";
	}

	private static int size(byte[] data) {
		return data == null ? 0 : data.length;
	}
}
