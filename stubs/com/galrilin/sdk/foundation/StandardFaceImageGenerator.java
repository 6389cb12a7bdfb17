/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

import com.galrilin.sdk.foundation.Types.StandardFaceImageGenerationMode;
import com.galrilin.sdk.foundation.Types.StandardFaceImageType;

/** Makes the ISO full-frontal face image: 240x320 pixels, the face centred and half the width wide. */
public class StandardFaceImageGenerator extends Handle {

	static final int WIDTH = 240;
	static final int HEIGHT = 320;

	public StandardFaceImageGenerator(StandardFaceImageGenerationMode mode) {
	}

	public void createStandardImage(Image image, ImageDescriptor inputDescriptor, Image outputImage,
			ImageDescriptor outputDescriptor, StandardFaceImageType type) throws CustomException {
		Biometrics.Gray gray = new Biometrics.Gray(image);
		int[] box = Biometrics.findFace(gray);
		double cx = (box[0] + box[2]) / 2.0, cy = (box[1] + box[3]) / 2.0;
		double width = (box[2] - box[0]) * 2.0, height = width * HEIGHT / WIDTH;
		Biometrics.Gray standard = gray.crop(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2, WIDTH, HEIGHT);
		outputImage.loadRaw(standard.pixels, WIDTH, HEIGHT, Types.ImageChannelSequence.Gray, Types.ImageDataOrder.Pixel);
		int quality = faceQuality(gray, box);
		inputDescriptor.setQuality(quality);
		outputDescriptor.setQuality(quality);
	}

	/** Face quality 0-100: the contrast between the face (its box from findFace) and its background. */
	static int faceQuality(Biometrics.Gray gray, int[] box) {
		double border = gray.at(0, 0), centre = gray.at((box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
		return (int) Math.round(Math.min(100, Math.abs(centre - border) / 120 * 100));
	}
}
