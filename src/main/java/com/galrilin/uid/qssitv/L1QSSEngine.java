package com.galrilin.uid.qssitv;

import com.galrilin.sdk.foundation.Types.Instance;
import com.galrilin.sdk.foundation.Types.TemplateCreationType;

import in.gov.uidai.qssitv.model.BiometricPosition;
import in.gov.uidai.qssitv.model.BiometricTemplate;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Creates and converts the templates of one or more modalities from ISO image records, through one
 * L1QAModule per modality.
 */
public class L1QSSEngine {

	private static final Logger L1_LOGGER = Logger.getLogger(L1QSSEngine.class);

	private static final String PENDING = "L1QSSEngine: written by the issue \"L1QSSEngine and Test.Main\"";

	public L1QSSEngine(boolean face, boolean finger, boolean iris) {
		L1_LOGGER.error(PENDING);
	}

	public List<BiometricTemplate> getTemplatesForFinger(byte[] input, List<BiometricPosition> missingFingers, boolean copyGalleryToProbe) {
		L1_LOGGER.error(PENDING);
		return null;
	}

	public List<BiometricTemplate> getTemplatesForFace(byte[] input, boolean copyGalleryToProbe) {
		L1_LOGGER.error(PENDING);
		return null;
	}

	public List<BiometricTemplate> getTemplatesForIris(byte[] input) {
		L1_LOGGER.error(PENDING);
		return null;
	}

	public List<BiometricTemplate> convertProprietaryTemplateToISO(List<BiometricTemplate> templates, boolean copyGalleryToProbe) {
		L1_LOGGER.error(PENDING);
		return null;
	}

	public byte[] convertIsoToProprietaryTemplate(byte[] isoTemplate, Instance instance, TemplateCreationType creationType) {
		L1_LOGGER.error(PENDING);
		return null;
	}

	public boolean isISOTemplate(byte[] template) {
		return L1QAModule.isFMR(template);
	}
}
