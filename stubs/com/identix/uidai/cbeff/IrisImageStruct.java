/* Stand-in for the ISO record parsers library (not available here), written from its callers in this project. */
package com.identix.uidai.cbeff;

/**
 * An iris image of an ISO 19794-6 record. The record's count, orientation, scan type, occlusion and boundary
 * properties are taken by the constructor; nothing in the project reads them back.
 */
public class IrisImageStruct extends ImageStruct {

	public IrisImageStruct(byte[] image, int imageType, int width, int height, int eyePosition, int numberOfImages,
			int viewNumber, int horizontalOrientation, int verticalOrientation, int scanType, int occlusions,
			int occlusionFilling, int boundaryExtraction) {
		super(image, imageType, width, height, eyePosition, viewNumber);
	}
}
