/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

import com.galrilin.sdk.foundation.Types.ImageChannelSequence;
import com.galrilin.sdk.foundation.Types.ImageDataOrder;
import com.galrilin.sdk.foundation.Types.ImageFormat;
import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Bitmap;

/**
 * An 8-bit gray or 24-bit colour image. Encoded images are read and written through ImageIO (BMP, JPEG, PNG),
 * jai-imageio (JPEG 2000) and JNBIS (WSQ, read only).
 */
public class Image extends Handle {

	private int width = 0;
	private int height = 0;
	/** 1 (gray) or 3 (RGB, pixel interleaved); 0 while the image has no content. */
	private int channels = 0;
	private byte[] pixels = null;

	public Image() {
	}

	/** An image over the given gray pixels, one byte a pixel, row by row. */
	Image(byte[] gray, int width, int height) {
		set(gray, width, height, 1);
	}

	/** A copy of another image; the pixels are shared, as no image changes them in place. */
	Image(Image other) {
		set(other.pixels, other.width, other.height, other.channels);
	}

	private void set(byte[] data, int width, int height, int channels) {
		this.pixels = data;
		this.width = width;
		this.height = height;
		this.channels = channels;
	}

	public void loadRaw(byte[] data, int width, int height, ImageChannelSequence channels, ImageDataOrder order)
			throws CustomException {
		int n = channels == ImageChannelSequence.Rgb ? 3 : 1;
		if (width <= 0 || height <= 0 || data == null || data.length != width * height * n) {
			throw new CustomException("Raw image buffer of " + (data == null ? 0 : data.length) + " bytes does not hold "
					+ width + "x" + height + " pixels of " + n + " bytes");
		}
		byte[] copy = new byte[data.length];
		if (n == 3 && order == ImageDataOrder.Plane) {
			int plane = width * height;
			for (int i = 0; i < plane; i++) {
				for (int c = 0; c < 3; c++) {
					copy[i * 3 + c] = data[c * plane + i];
				}
			}
		} else {
			System.arraycopy(data, 0, copy, 0, data.length);
		}
		set(copy, width, height, n);
	}

	/** Decodes JPEG, PNG, BMP, JPEG 2000 (codestream or JP2) or WSQ, found from the bytes. */
	public void readBlob(byte[] data, int offset) throws CustomException {
		byte[] bytes = Arrays.copyOfRange(data, offset, data.length);
		try {
			if (bytes.length > 1 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xA0) {
				Bitmap bitmap = Jnbis.wsq().decode(bytes).asBitmap();
				set(bitmap.getPixels(), bitmap.getWidth(), bitmap.getHeight(), 1);
				return;
			}
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
			if (image == null) {
				throw new CustomException("Unknown image format");
			}
			fromBufferedImage(image);
		} catch (IOException | RuntimeException e) {
			throw new CustomException("Failed to decode image: " + e.getMessage(), e);
		}
	}

	private void fromBufferedImage(BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		if (image.getColorModel().getNumColorComponents() == 1) {
			byte[] gray = new byte[w * h];
			// the samples themselves: getRGB would pass gray through a colour space conversion
			int[] samples = image.getRaster().getSamples(0, 0, w, h, 0, new int[w * h]);
			int shift = Math.max(0, image.getSampleModel().getSampleSize(0) - 8);
			for (int i = 0; i < gray.length; i++) {
				gray[i] = (byte) (samples[i] >> shift);
			}
			set(gray, w, h, 1);
		} else {
			byte[] rgb = new byte[w * h * 3];
			for (int i = 0; i < w * h; i++) {
				int p = image.getRGB(i % w, i / w);
				rgb[i * 3] = (byte) (p >> 16);
				rgb[i * 3 + 1] = (byte) (p >> 8);
				rgb[i * 3 + 2] = (byte) p;
			}
			set(rgb, w, h, 3);
		}
	}

	private BufferedImage toBufferedImage() {
		if (channels == 1) {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
			image.getRaster().setDataElements(0, 0, width, height, pixels);
			return image;
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		image.getRaster().setDataElements(0, 0, width, height, toBgr());
		return image;
	}

	private byte[] toBgr() {
		byte[] bgr = new byte[pixels.length];
		for (int i = 0; i < pixels.length; i += 3) {
			bgr[i] = pixels[i + 2];
			bgr[i + 1] = pixels[i + 1];
			bgr[i + 2] = pixels[i];
		}
		return bgr;
	}

	/** Encodes the image; PNG level and JPEG 2000 ratio come from the descriptor. WSQ cannot be written. */
	public Blob writeToBlob(ImageFormat format, WriteImageDescriptor descriptor) throws CustomException {
		checkContent();
		String name;
		switch (format) {
		case Bmp:
			name = "bmp";
			break;
		case Jpeg:
			name = "jpeg";
			break;
		case Png:
			name = "png";
			break;
		case Jpeg2000:
			name = "jpeg2000";
			break;
		default:
			throw new CustomException("No WSQ encoder is available: WSQ images can be read, not written");
		}
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(name);
		if (!writers.hasNext()) {
			throw new CustomException("No image writer for " + format);
		}
		ImageWriter writer = writers.next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			ImageWriteParam param = writer.getDefaultWriteParam();
			if (format == ImageFormat.Png && descriptor.getPngCompressionLevel() >= 0) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(1.0f - Math.min(9, descriptor.getPngCompressionLevel()) / 9.0f);
			}
			if (format == ImageFormat.Jpeg2000) {
				J2KImageWriteParam j2k = (J2KImageWriteParam) param;
				int ratio = descriptor.getJpeg2000CompressionQuality();
				j2k.setLossless(ratio <= 1);
				if (ratio > 1) {
					j2k.setEncodingRate(8.0 * channels / ratio);
				}
			}
			writer.write(null, new IIOImage(toBufferedImage(), null, null), param);
		} catch (IOException | RuntimeException e) {
			throw new CustomException("Failed to encode image as " + format + ": " + e.getMessage(), e);
		} finally {
			writer.dispose();
		}
		return new Blob(out.toByteArray());
	}

	private void checkContent() throws CustomException {
		if (channels == 0) {
			throw new CustomException("The image has no content");
		}
	}

	public int getWidth() throws CustomException {
		checkContent();
		return width;
	}

	public int getHeight() throws CustomException {
		checkContent();
		return height;
	}

	/** 8 for gray, 24 for colour. */
	public int getBitCount() throws CustomException {
		checkContent();
		return channels * 8;
	}

	/** One byte a pixel, row by row; colour is turned into luminance. */
	public byte[] getRawGrayScaleData() throws CustomException {
		checkContent();
		if (channels == 1) {
			return pixels.clone();
		}
		byte[] gray = new byte[width * height];
		for (int i = 0; i < gray.length; i++) {
			int r = pixels[i * 3] & 0xFF;
			int g = pixels[i * 3 + 1] & 0xFF;
			int b = pixels[i * 3 + 2] & 0xFF;
			gray[i] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
		}
		return gray;
	}
}
