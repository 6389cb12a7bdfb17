/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

import com.galrilin.sdk.foundation.Types.ImageChannelSequence;
import com.galrilin.sdk.foundation.Types.ImageDataOrder;
import com.galrilin.sdk.foundation.Types.ImageFormat;

public class Image extends Handle {

	public void loadRaw(byte[] data, int width, int height, ImageChannelSequence channels, ImageDataOrder order) throws CustomException {
		throw Handle.pending("Records and images");
	}

	public void readBlob(byte[] data, int offset) throws CustomException {
		throw Handle.pending("Records and images");
	}

	public Blob writeToBlob(ImageFormat format, WriteImageDescriptor descriptor) throws CustomException {
		throw Handle.pending("Records and images");
	}

	public int getWidth() throws CustomException {
		throw Handle.pending("Records and images");
	}

	public int getHeight() throws CustomException {
		throw Handle.pending("Records and images");
	}

	public int getBitCount() throws CustomException {
		throw Handle.pending("Records and images");
	}

	public byte[] getRawGrayScaleData() throws CustomException {
		throw Handle.pending("Records and images");
	}
}
