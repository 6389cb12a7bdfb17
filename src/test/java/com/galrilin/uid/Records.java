package com.galrilin.uid;

import com.galrilin.uid.iso19794_2005.IIR;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/** Builds small ISO records for the tests. */
public class Records {

	/** An ISO 19794-6:2011 iris record with one representation (no quality block). */
	public static byte[] iir2011(int eyeLabel, int imageType, int imageFormat, int width, int height, byte[] image) {
		// 16 bytes of record header, 52 of representation header, then the image; ByteBuffer
		// writes big-endian.
		ByteBuffer b = ByteBuffer.allocate(16 + 52 + image.length);
		// The "020" version is what L1QSSEngine reads to choose the 2011 parser.
		b.put(new byte[] { 'I', 'I', 'R', 0, '0', '2', '0', 0 });
		b.putInt(16 + 52 + image.length);
		b.putShort((short) 1).put((byte) 0).put((byte) 1);
		// The representation length counts its own 52-byte header plus the image.
		b.putInt(52 + image.length);
		b.put(new byte[9]).put((byte) 0).putShort((short) 0).putShort((short) 0);
		b.put((byte) 0); // no quality block
		b.putShort((short) 1).put((byte) eyeLabel).put((byte) imageType).put((byte) imageFormat).put((byte) 0);
		b.putShort((short) width).putShort((short) height).put((byte) 8).putShort((short) 0);
		b.putShort((short) 0).putShort((short) 0);
		b.put(new byte[12]);
		// The image length goes before the image bytes, and width and height are not checked
		// against it.
		b.putInt(image.length).put(image);
		return b.array();
	}

	/** Gray pixels encoded by ImageIO ("png", "jpeg", "bmp"). */
	public static byte[] encode(byte[] gray, int width, int height, String format) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		// gray must hold at least width * height bytes.
		image.getRaster().setDataElements(0, 0, width, height, gray);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write returns false when no writer exists for the format; the result is then
		// empty.
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	/** An ISO 19794-4:2005 finger image record: one finger record a position, all images of one compression. */
	public static byte[] fir(int compression, int width, int height, int[] positions, byte[]... images) {
		// A 32-byte record header, then 14 header bytes for each finger; one 1000-byte image gives
		// 1046.
		int length = 32;
		for (byte[] image : images) {
			length += 14 + image.length;
		}
		ByteBuffer b = ByteBuffer.allocate(length);
		b.put(new byte[] { 'F', 'I', 'R', 0, '0', '1', '0', 0 });
		b.putShort((short) 0).putInt(length).putShort((short) 0).putShort((short) 31);
		// The finger count comes from images, so positions needs at least as many entries.
		b.put((byte) images.length).put((byte) 1);
		b.putShort((short) 500).putShort((short) 500).putShort((short) 500).putShort((short) 500);
		b.put((byte) 8).put((byte) compression).putShort((short) 0);
		for (int i = 0; i < images.length; i++) {
			// The finger record length counts its own 14-byte header.
			b.putInt(14 + images[i].length).put((byte) positions[i]).put((byte) 1).put((byte) 1).put((byte) 80);
			b.put((byte) 0).putShort((short) width).putShort((short) height).put((byte) 0).put(images[i]);
		}
		return b.array();
	}

	/** An ISO 19794-5:2005 face image record with one image and no feature point (0 JPEG, 1 JPEG 2000). */
	public static byte[] fac(int dataType, int width, int height, byte[] image) {
		// 20 + 12 header bytes before the image; with 14 record header bytes, a 500-byte image
		// gives 546.
		int block = 20 + 12 + image.length;
		ByteBuffer b = ByteBuffer.allocate(14 + block);
		b.put(new byte[] { 'F', 'A', 'C', 0, '0', '1', '0', 0 });
		b.putInt(14 + block).putShort((short) 1);
		b.putInt(block).putShort((short) 0).put(new byte[14]);
		b.put((byte) 1).put((byte) dataType).putShort((short) width).putShort((short) height).put(new byte[6]);
		b.put(image);
		return b.array();
	}

	/** An ISO 19794-6:2005 iris image record with one image of the given header image format. */
	public static byte[] iir2005(int subtype, int imageFormat, int width, int height, byte[] image) throws IOException {
		IIR iir = new IIR();
		iir.header.ImageFormat = imageFormat;
		iir.header.RawImageWidth = width;
		iir.header.RawImageHeight = height;
		iir.header.IntensityDepth = 1;
		IIR.SubHeader sub = new IIR.SubHeader();
		sub.BiometricSubtype = subtype;
		IIR.Image iirImage = new IIR.Image();
		iirImage.ImageNumber = 1;
		iirImage.ImageData = image;
		sub.imageList.add(iirImage);
		iir.irisList.add(sub);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Lengths are left to the writer, so they always match the image.
		IIR.writeToStream(out, iir);
		return out.toByteArray();
	}
}
