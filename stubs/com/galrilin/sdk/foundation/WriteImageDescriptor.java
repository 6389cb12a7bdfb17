/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

/** Encoder settings for Image.writeToBlob. */
public class WriteImageDescriptor extends Handle {

	/** PNG deflate level, 0 (none) to 9 (best); -1 is the encoder's default. */
	private int pngCompressionLevel = -1;

	/** JPEG 2000 compression ratio (input size / output size); 0 is lossless. */
	private int jpeg2000CompressionQuality = 0;

	public void setPngCompressionLevel(int pngCompressionLevel) {
		this.pngCompressionLevel = pngCompressionLevel;
	}

	int getPngCompressionLevel() {
		return pngCompressionLevel;
	}

	public void setJpeg2000CompressionQuality(int jpeg2000CompressionQuality) {
		this.jpeg2000CompressionQuality = jpeg2000CompressionQuality;
	}

	int getJpeg2000CompressionQuality() {
		return jpeg2000CompressionQuality;
	}
}
