/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

/**
 * The feature extraction, quality and comparison behind the SDK objects. Fingers hand on to SourceAFIS; iris
 * and face features are computed here from the gray pixels, since no served package does them.
 */
class Biometrics {

	/** A gray image: one byte a pixel, row by row. */
	static class Gray {
		final byte[] pixels;
		final int width;
		final int height;

		Gray(byte[] pixels, int width, int height) {
			this.pixels = pixels;
			this.width = width;
			this.height = height;
		}

		Gray(Image image) throws CustomException {
			this(image.getRawGrayScaleData(), image.getWidth(), image.getHeight());
		}

		int at(int x, int y) {
			return pixels[y * width + x] & 0xFF;
		}

		/** Bilinear sample; points outside the image take the nearest border pixel. */
		double sample(double x, double y) {
			x = Math.max(0, Math.min(width - 1.001, x));
			y = Math.max(0, Math.min(height - 1.001, y));
			int x0 = (int) x, y0 = (int) y;
			double fx = x - x0, fy = y - y0;
			int x1 = Math.min(width - 1, x0 + 1), y1 = Math.min(height - 1, y0 + 1);
			return (at(x0, y0) * (1 - fx) + at(x1, y0) * fx) * (1 - fy) + (at(x0, y1) * (1 - fx) + at(x1, y1) * fx) * fy;
		}

		/** The part [x0, x1) x [y0, y1), clipped to the image, scaled to the given size. */
		Gray crop(double x0, double y0, double x1, double y1, int outWidth, int outHeight) {
			byte[] out = new byte[outWidth * outHeight];
			for (int y = 0; y < outHeight; y++) {
				for (int x = 0; x < outWidth; x++) {
					out[y * outWidth + x] = (byte) Math.round(sample(x0 + (x + 0.5) * (x1 - x0) / outWidth - 0.5,
							y0 + (y + 0.5) * (y1 - y0) / outHeight - 0.5));
				}
			}
			return new Gray(out, outWidth, outHeight);
		}

		Image toImage() {
			return new Image(pixels, width, height);
		}
	}

	// ---- fingers ----

	/** Ridge quality 0-100: the mean contrast of the 16x16 blocks that hold ridges, weighted by their share. */
	static int fingerQuality(Gray image) {
		int blocks = 0, ridgeBlocks = 0;
		double contrast = 0;
		for (int by = 0; by + 16 <= image.height; by += 16) {
			for (int bx = 0; bx + 16 <= image.width; bx += 16) {
				double sum = 0, sum2 = 0;
				for (int y = by; y < by + 16; y++) {
					for (int x = bx; x < bx + 16; x++) {
						int v = image.at(x, y);
						sum += v;
						sum2 += v * v;
					}
				}
				double mean = sum / 256, std = Math.sqrt(Math.max(0, sum2 / 256 - mean * mean));
				blocks++;
				if (std > 15) {
					ridgeBlocks++;
					contrast += std;
				}
			}
		}
		if (ridgeBlocks == 0) {
			return 0;
		}
		double share = Math.min(1.0, 2.0 * ridgeBlocks / blocks);
		return (int) Math.round(Math.min(100, contrast / ridgeBlocks / 60 * 100) * share);
	}

	/** NIST-like quality class: 1 (best) to 5 (worst). */
	static int qualityClass(int quality) {
		return quality >= 80 ? 1 : quality >= 60 ? 2 : quality >= 40 ? 3 : quality >= 20 ? 4 : 5;
	}

	static byte[] fingerTemplate(Gray image, int dpi) {
		FingerprintImage fingerprint = new FingerprintImage(image.width, image.height, image.pixels,
				new FingerprintImageOptions().dpi(dpi));
		return new FingerprintTemplate(fingerprint).toByteArray();
	}

	// ---- iris ----

	/** Where the eye is: pupil centre, pupil radius and iris radius. */
	static int[] findIris(Gray image) throws CustomException {
		int min = 255;
		for (byte p : image.pixels) {
			min = Math.min(min, p & 0xFF);
		}
		// the centroid of the darkest pixels, refined to those near it (dark iris texture left out)
		double cx = image.width / 2.0, cy = image.height / 2.0, reach = Double.MAX_VALUE;
		long n = 0;
		for (int pass = 0; pass < 4; pass++) {
			double sx = 0, sy = 0;
			n = 0;
			for (int y = 0; y < image.height; y++) {
				for (int x = 0; x < image.width; x++) {
					if (image.at(x, y) <= min + 30 && Math.hypot(x - cx, y - cy) <= reach) {
						sx += x;
						sy += y;
						n++;
					}
				}
			}
			if (n == 0) {
				throw new CustomException("No pupil found in the iris image");
			}
			cx = sx / n;
			cy = sy / n;
			reach = 1.5 * Math.sqrt(n / Math.PI) + 2;
		}
		int pupil = (int) Math.round(Math.sqrt(n / Math.PI));
		int maxRadius = Math.max(image.width, image.height);
		if (pupil < 3 || pupil * 3 > maxRadius) {
			throw new CustomException("No pupil found in the iris image");
		}
		double irisLevel = ringMean(image, cx, cy, pupil * 1.3 + 3);
		double scleraLevel = ringMean(image, cx, cy, Math.min(image.width, image.height) / 2.0 - 2);
		int iris = pupil + 2;
		while (iris < maxRadius && ringMean(image, cx, cy, iris) < (irisLevel + scleraLevel) / 2) {
			iris++;
		}
		return new int[] { (int) Math.round(cx), (int) Math.round(cy), pupil, iris };
	}

	private static double ringMean(Gray image, double cx, double cy, double r) {
		double sum = 0;
		for (int a = 0; a < 360; a++) {
			sum += image.sample(cx + r * Math.cos(Math.toRadians(a)), cy + r * Math.sin(Math.toRadians(a)));
		}
		return sum / 360;
	}

	/**
	 * The 512-byte iris code: 4 blocks of 128 bytes (inner ring 0-180 deg, inner ring 180-360 deg, outer ring
	 * 0-180 deg, outer ring 180-360 deg), each 8 radii x 128 angles, a bit set where the iris is lighter there
	 * than on average along its circle.
	 */
	static byte[] irisCode(Gray image, int[] eye) {
		byte[] code = new byte[512];
		for (int k = 0; k < 16; k++) {
			double r = eye[2] + (eye[3] - eye[2]) * (k + 0.5) / 16.0;
			double mean = ringMean(image, eye[0], eye[1], r);
			for (int j = 0; j < 256; j++) {
				double a = Math.PI * 2 * j / 256;
				if (image.sample(eye[0] + r * Math.cos(a), eye[1] + r * Math.sin(a)) > mean) {
					int block = (k / 8) * 2 + j / 128;
					int bit = (k % 8) * 128 + j % 128;
					code[block * 128 + bit / 8] |= 1 << (bit % 8);
				}
			}
		}
		return code;
	}

	/** Iris quality 0-100 from the texture contrast in the iris ring. */
	static int irisQuality(Gray image, int[] eye) {
		double sum = 0, sum2 = 0;
		int n = 0;
		for (int k = 0; k < 8; k++) {
			double r = eye[2] + (eye[3] - eye[2]) * (k + 0.5) / 8.0;
			for (int a = 0; a < 360; a += 2) {
				double v = image.sample(eye[0] + r * Math.cos(Math.toRadians(a)), eye[1] + r * Math.sin(Math.toRadians(a)));
				sum += v;
				sum2 += v * v;
				n++;
			}
		}
		double mean = sum / n;
		return (int) Math.round(Math.min(100, Math.sqrt(Math.max(0, sum2 / n - mean * mean)) / 25 * 100));
	}

	// ---- face ----

	/** The box of the face: the pixels closer to the centre's level than to the border's. */
	static int[] findFace(Gray image) throws CustomException {
		double border = 0;
		for (int x = 0; x < image.width; x++) {
			border += image.at(x, 0) + image.at(x, image.height - 1);
		}
		border /= 2 * image.width;
		double centre = image.at(image.width / 2, image.height / 2);
		int x0 = image.width, y0 = image.height, x1 = -1, y1 = -1;
		for (int y = 0; y < image.height; y++) {
			for (int x = 0; x < image.width; x++) {
				if (Math.abs(image.at(x, y) - centre) < Math.abs(image.at(x, y) - border)) {
					x0 = Math.min(x0, x);
					y0 = Math.min(y0, y);
					x1 = Math.max(x1, x + 1);
					y1 = Math.max(y1, y + 1);
				}
			}
		}
		if (x1 - x0 < 8 || y1 - y0 < 8 || Math.abs(centre - border) < 20) {
			throw new CustomException("No face found in the image");
		}
		return new int[] { x0, y0, x1, y1 };
	}

	/**
	 * The face feature vector: the inner part of the face box (findFace; its outline left out) scaled to 16x16, normalised
	 * to mean 0 and 32 a standard deviation.
	 */
	static byte[] faceFeatures(Gray image, int[] box) {
		double dx = (box[2] - box[0]) * 0.2, dy = (box[3] - box[1]) * 0.2;
		Gray thumb = image.crop(box[0] + dx, box[1] + dy, box[2] - dx, box[3] - dy, 16, 16);
		double sum = 0, sum2 = 0;
		for (byte p : thumb.pixels) {
			sum += p & 0xFF;
			sum2 += (p & 0xFF) * (p & 0xFF);
		}
		double mean = sum / 256, std = Math.max(1, Math.sqrt(Math.max(0, sum2 / 256 - mean * mean)));
		byte[] features = new byte[256];
		for (int i = 0; i < 256; i++) {
			features[i] = (byte) Math.max(-127, Math.min(127, Math.round(((thumb.pixels[i] & 0xFF) - mean) / std * 32)));
		}
		return features;
	}

	// ---- comparison, 0 to 10 ----

	static float compare(Sample probe, Sample gallery) {
		switch (probe.modality) {
		case Fingerprint:
			double score = new FingerprintMatcher(new FingerprintTemplate(probe.payload))
					.match(new FingerprintTemplate(gallery.payload));
			return (float) (score / 10);
		case Iris:
			int differing = 0;
			for (int i = 0; i < Math.min(probe.payload.length, gallery.payload.length); i++) {
				differing += Integer.bitCount((probe.payload[i] ^ gallery.payload[i]) & 0xFF);
			}
			return (float) (10 * Math.max(0, 1 - 2.0 * differing / (8 * probe.payload.length)));
		default:
			double dot = 0, pp = 0, gg = 0;
			for (int i = 0; i < Math.min(probe.payload.length, gallery.payload.length); i++) {
				dot += probe.payload[i] * gallery.payload[i];
				pp += probe.payload[i] * probe.payload[i];
				gg += gallery.payload[i] * gallery.payload[i];
			}
			return (float) (10 * Math.max(0, dot / Math.sqrt(Math.max(1, pp * gg))));
		}
	}

	/** The best score of the samples of the two records that share modality and instance; -1 when none do. */
	static float compare(IdRecord probe, IdRecord gallery) {
		float best = -1;
		for (Sample p : probe.samples()) {
			for (Sample g : gallery.samples()) {
				if (p.modality == g.modality && p.instance == g.instance) {
					best = Math.max(best, compare(p, g));
				}
			}
		}
		return best;
	}
}
