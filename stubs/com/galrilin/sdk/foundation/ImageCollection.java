/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

import com.galrilin.sdk.foundation.Types.Instance;
import com.galrilin.sdk.foundation.Types.Modality;
import com.galrilin.sdk.foundation.Types.StandardTemplateType;

public class ImageCollection extends Handle {

	public void addImage(long sampleId, Image image, ImageDescriptor descriptor) throws CustomException {
		throw Handle.pending("Templates and quality");
	}

	public void addStandardFingerTemplate(long sampleId, Blob template, StandardTemplateType type, ImageDescriptor descriptor) throws CustomException {
		throw Handle.pending("Templates and quality");
	}

	public ImageDescriptor getImageDescriptor(Modality modality, Instance instance, long sampleId) throws CustomException {
		throw Handle.pending("Templates and quality");
	}
}
