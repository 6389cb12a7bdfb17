package com.galrilin.uid;

import java.nio.ByteBuffer;

/** Builds small ISO records for the tests. */
public class Records {

	/** An ISO 19794-6:2011 iris record with one representation (no quality block). */
	public static byte[] iir2011(int eyeLabel, int imageType, int imageFormat, int width, int height, byte[] image) {
		ByteBuffer b = ByteBuffer.allocate(16 + 52 + image.length);
		b.put(new byte[] { 'I', 'I', 'R', 0, '0', '2', '0', 0 });
		b.putInt(16 + 52 + image.length);
		b.putShort((short) 1).put((byte) 0).put((byte) 1);
		b.putInt(52 + image.length);
		b.put(new byte[9]).put((byte) 0).putShort((short) 0).putShort((short) 0);
		b.put((byte) 0); // no quality block
		b.putShort((short) 1).put((byte) eyeLabel).put((byte) imageType).put((byte) imageFormat).put((byte) 0);
		b.putShort((short) width).putShort((short) height).put((byte) 8).putShort((short) 0);
		b.putShort((short) 0).putShort((short) 0);
		b.put(new byte[12]);
		b.putInt(image.length).put(image);
		return b.array();
	}
}
