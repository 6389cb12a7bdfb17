/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

import com.galrilin.sdk.foundation.Types.Instance;
import com.galrilin.sdk.foundation.Types.StandardTemplateType;
import com.galrilin.sdk.foundation.Types.TemplateCreationType;

public class TemplateGenerator extends Handle {

	public TemplateGenerator(String configurationId) throws CustomException {
		throw Handle.pending("Templates and quality");
	}

	public IdRecord createTemplates(ImageCollection collection, TemplateCreationType type, long personId, long transactionId) throws CustomException {
		throw Handle.pending("Templates and quality");
	}

	public Blob convertFingerPalmTemplate(IdRecord record, Instance instance, long sampleId, StandardTemplateType type) throws CustomException {
		throw Handle.pending("Templates and quality");
	}
}
