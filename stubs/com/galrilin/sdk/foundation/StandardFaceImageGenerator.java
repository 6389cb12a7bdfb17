/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

import com.galrilin.sdk.foundation.Types.StandardFaceImageGenerationMode;
import com.galrilin.sdk.foundation.Types.StandardFaceImageType;

public class StandardFaceImageGenerator extends Handle {

	public StandardFaceImageGenerator(StandardFaceImageGenerationMode mode) throws CustomException {
		throw Handle.pending("Templates and quality");
	}

	public void createStandardImage(Image image, ImageDescriptor inputDescriptor, Image outputImage, ImageDescriptor outputDescriptor, StandardFaceImageType type) throws CustomException {
		throw Handle.pending("Templates and quality");
	}
}
