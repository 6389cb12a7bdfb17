/* Stand-in for the ISO record parsers library (not available here), written from its callers in this project. */
package com.identix.uidai.cbeff;

/**
 * One image read from an ISO record. Image types: 0/1 JPEG 2000, 2/3 JPEG, 4/5 JPEG-LS, 6 WSQ, 7 PNG,
 * 8 raw colour, 9 raw gray.
 */
public class ImageStruct {

	private final byte[] image;
	private final int imageType;
	private final int width;
	private final int height;
	private final int position;
	private final int viewNumber;

	public ImageStruct(byte[] image, int imageType, int width, int height, int position, int viewNumber) {
		this.image = image;
		this.imageType = imageType;
		this.width = width;
		this.height = height;
		this.position = position;
		this.viewNumber = viewNumber;
	}

	public byte[] getImage() {
		return image;
	}

	public int getImageType() {
		return imageType;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** The finger position code, or for an iris image the eye label. */
	public int getPosition() {
		return position;
	}

	public int getViewNumber() {
		return viewNumber;
	}
}
