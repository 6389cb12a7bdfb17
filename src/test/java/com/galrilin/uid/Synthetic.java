package com.galrilin.uid;

import java.util.Random;

/** Synthetic biometric images for the tests: gray pixels, one byte each, row by row. */
public class Synthetic {

	/** A fingerprint-like image: concentric ridges around a core, with a minutia at each seeded point. */
	public static byte[] finger(long seed, int width, int height) {
		Random random = new Random(seed);
		// Each point adds one turn of phase around it, which breaks the ridges there; the sign
		// sets the turn's direction.
		int n = 12;
		double[][] points = new double[n][3];
		for (double[] p : points) {
			// Points stay in the middle half of each axis, so most fall inside the finger oval.
			p[0] = width * (0.25 + 0.5 * random.nextDouble());
			p[1] = height * (0.25 + 0.5 * random.nextDouble());
			p[2] = random.nextBoolean() ? 1 : -1;
		}
		// The core sits a little above the oval centre.
		double cx = width / 2.0, cy = height * 0.45;
		byte[] gray = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// An oval filling 90% of the width and 94% of the height; pixels outside stay
				// white.
				double ex = (x - width / 2.0) / (width * 0.45), ey = (y - height / 2.0) / (height * 0.47);
				int value = 255;
				if (ex * ex + ey * ey < 1) {
					// Ridges repeat every 9 pixels, closer together vertically by a factor of 1.3.
					double phase = 2 * Math.PI * Math.hypot(x - cx, (y - cy) * 1.3) / 9;
					for (double[] p : points) {
						phase += p[2] * Math.atan2(y - p[1], x - p[0]);
					}
					// Ridge values run from 18 to 238.
					value = (int) (128 - 110 * Math.cos(phase));
				}
				// The cast keeps the low 8 bits, so levels above 127 are stored as negative bytes.
				gray[y * width + x] = (byte) value;
			}
		}
		return gray;
	}

	/** A slap: one finger image for each seed, side by side with white gaps; a seed of 0 leaves its place blank. */
	public static byte[] slap(long[] seeds, int fingerWidth, int height, int gap) {
		// e.g. 4 fingers of 100 pixels with a gap of 10 give 450.
		int width = seeds.length * fingerWidth + (seeds.length + 1) * gap;
		byte[] gray = new byte[width * height];
		java.util.Arrays.fill(gray, (byte) 255);
		for (int f = 0; f < seeds.length; f++) {
			// A seed of 0 cannot be used for a finger, since it always means blank.
			if (seeds[f] == 0) {
				continue;
			}
			byte[] finger = finger(seeds[f], fingerWidth, height);
			for (int y = 0; y < height; y++) {
				// Each row of the finger lands after the left gap and the fingers and gaps before
				// it.
				System.arraycopy(finger, y * fingerWidth, gray, y * width + gap + f * (fingerWidth + gap), fingerWidth);
			}
		}
		return gray;
	}

	/**
	 * The same width formula as slap, for sizing records.
	 */
	public static int slapWidth(int fingers, int fingerWidth, int gap) {
		return fingers * fingerWidth + (fingers + 1) * gap;
	}

	/** An eye: a dark pupil, a textured iris ring and a light sclera. */
	public static byte[] eye(long seed, int width, int height, int cx, int cy, int pupil, int iris) {
		Random random = new Random(seed);
		double[][] waves = new double[8][3];
		for (double[] w : waves) {
			// Angular frequencies from 3 to 14.
			w[0] = 3 + random.nextInt(12);
			w[1] = 0.2 + random.nextDouble();
			w[2] = random.nextDouble() * 2 * Math.PI;
		}
		byte[] gray = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				double r = Math.hypot(x - cx, y - cy), a = Math.atan2(y - cy, x - cx);
				int value = 200;
				if (r < pupil) {
					value = 20;
				} else if (r < iris) {
					double t = 0;
					for (double[] w : waves) {
						t += Math.sin(w[0] * a + w[1] * r + w[2]);
					}
					// Eight waves move the level by at most 64 around 110.
					value = (int) (110 + 8 * t);
				}
				// Clamped to 0..255 before the byte cast.
				gray[y * width + x] = (byte) Math.max(0, Math.min(255, value));
			}
		}
		return gray;
	}

	/** A face: a light oval with two dark eyes and a mouth on a dark background, with seeded texture. */
	public static byte[] face(long seed, int width, int height) {
		// The same generator also draws per-pixel texture, so the same seed at another size gives
		// other texture.
		Random random = new Random(seed);
		// the seed sets where the eyes and the mouth are and how big
		double eyeX = 0.08 + 0.08 * random.nextDouble(), eyeLevel = 0.34 + 0.12 * random.nextDouble();
		double mouthLevel = 0.62 + 0.12 * random.nextDouble(), mouthWidth = 0.06 + 0.12 * random.nextDouble();
		byte[] gray = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				double ex = (x - width / 2.0) / (width * 0.35), ey = (y - height / 2.0) / (height * 0.45);
				int value = 40;
				if (ex * ex + ey * ey < 1) {
					// Face skin varies from 175 to 204.
					value = 190 + random.nextInt(30) - 15;
					double lx = (x - width * (0.5 - eyeX)) / (width * 0.06), rx = (x - width * (0.5 + eyeX)) / (width * 0.06);
					double eyeY = (y - height * eyeLevel) / (height * 0.03);
					double mx = (x - width / 2.0) / (width * mouthWidth), my = (y - height * mouthLevel) / (height * 0.025);
					if (lx * lx + eyeY * eyeY < 1 || rx * rx + eyeY * eyeY < 1 || mx * mx + my * my < 1) {
						value = 50;
					}
				}
				gray[y * width + x] = (byte) value;
			}
		}
		return gray;
	}
}
