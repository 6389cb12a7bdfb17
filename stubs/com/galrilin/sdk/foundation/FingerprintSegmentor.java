/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

import com.galrilin.sdk.foundation.Types.Instance;

public class FingerprintSegmentor extends Handle {

	public FingerprintSegmentOutput segment(Image image, ImageDescriptor descriptor, int outputDpi, Instance[] missing) throws CustomException {
		throw Handle.pending("Templates and quality");
	}

	public void checkQuality(Image image, ImageDescriptor descriptor) throws CustomException {
		throw Handle.pending("Templates and quality");
	}

	/** The fingers found in a slap, in image order, with their images and quality classes. */
	public static class FingerprintSegmentOutput {

		public Image[] getSlapImages() throws CustomException {
			throw Handle.pending("Templates and quality");
		}

		public FingerprintPosition[] getFingerprintPositions() throws CustomException {
			throw Handle.pending("Templates and quality");
		}

		public int getNumFinger() throws CustomException {
			throw Handle.pending("Templates and quality");
		}

		public int[] getFingerQuality() throws CustomException {
			throw Handle.pending("Templates and quality");
		}

		public in.gov.uidai.qssitv.model.BiometricPosition getHandedness() throws CustomException {
			throw Handle.pending("Templates and quality");
		}
	}
}
