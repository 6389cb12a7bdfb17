/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

import com.galrilin.sdk.foundation.Types.Instance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits a slap into its fingers: the columns that hold ridges are cut at the widest white gaps, one cut less
 * than the fingers expected (4 for a slap, 2 for the thumbs, less the missing ones).
 */
public class FingerprintSegmentor extends Handle {

	/** Image order of the fingers of each hand. */
	private static final Instance[] RIGHT = { Instance.FingerRightIndex, Instance.FingerRightMiddle,
			Instance.FingerRightRing, Instance.FingerRightLittle };
	private static final Instance[] LEFT = { Instance.FingerLeftLittle, Instance.FingerLeftRing,
			Instance.FingerLeftMiddle, Instance.FingerLeftIndex };
	private static final Instance[] THUMBS = { Instance.FingerLeftThumb, Instance.FingerRightThumb };

	/** A pixel darker than this is ridge. */
	private static final int INK = 160;

	public FingerprintSegmentOutput segment(Image image, ImageDescriptor descriptor, int outputDpi, Instance[] missing)
			throws CustomException {
		Instance hand = descriptor.getInstance();
		Instance[] order = hand == Instance.FingerPlainRightSlap ? RIGHT
				: hand == Instance.FingerPlainLeftSlap ? LEFT : hand == Instance.FingerPlainThumbs ? THUMBS : null;
		if (order == null) {
			throw new CustomException("Not a slap instance: " + hand);
		}
		List<Instance> expected = new ArrayList<Instance>(Arrays.asList(order));
		expected.removeAll(Arrays.asList(missing));
		Biometrics.Gray gray = new Biometrics.Gray(image);

		// runs of columns with ridge pixels
		List<int[]> runs = new ArrayList<int[]>();
		for (int x = 0; x < gray.width; x++) {
			int ink = 0;
			for (int y = 0; y < gray.height; y++) {
				if (gray.at(x, y) < INK) {
					ink++;
				}
			}
			if (ink > gray.height / 50 + 1) {
				if (!runs.isEmpty() && runs.get(runs.size() - 1)[1] == x) {
					runs.get(runs.size() - 1)[1] = x + 1;
				} else {
					runs.add(new int[] { x, x + 1 });
				}
			}
		}
		// join the runs across the narrowest gaps until no more fingers than expected are left
		while (runs.size() > Math.max(1, expected.size())) {
			int narrowest = 1;
			for (int i = 2; i < runs.size(); i++) {
				if (runs.get(i)[0] - runs.get(i - 1)[1] < runs.get(narrowest)[0] - runs.get(narrowest - 1)[1]) {
					narrowest = i;
				}
			}
			runs.get(narrowest - 1)[1] = runs.remove(narrowest)[1];
		}

		// with fewer fingers found than expected, each goes to the place of the slap it stands in
		int[][] slots = new int[expected.size()][];
		for (int r = 0; r < runs.size() && slots.length > 0; r++) {
			int slot = runs.size() == expected.size() ? r
					: Math.min(expected.size() - 1, (runs.get(r)[0] + runs.get(r)[1]) / 2 * expected.size() / gray.width);
			while (slots[slot] != null) {
				slot = (slot + 1) % slots.length;
			}
			slots[slot] = runs.get(r);
		}
		FingerprintSegmentOutput out = new FingerprintSegmentOutput(hand, expected.size());
		for (int i = 0; i < expected.size(); i++) {
			if (slots[i] == null) {
				out.set(i, new FingerprintPosition(expected.get(i), 0, 0, 0, 0), new Image(), 0);
				continue;
			}
			int x0 = slots[i][0], x1 = slots[i][1], y0 = gray.height, y1 = 0;
			for (int y = 0; y < gray.height; y++) {
				for (int x = x0; x < x1; x++) {
					if (gray.at(x, y) < INK) {
						y0 = Math.min(y0, y);
						y1 = Math.max(y1, y + 1);
					}
				}
			}
			Biometrics.Gray finger = gray.crop(x0, y0, x1, y1, x1 - x0, y1 - y0);
			out.set(i, new FingerprintPosition(expected.get(i), x0, y0, x1, y1), finger.toImage(),
					Biometrics.qualityClass(Biometrics.fingerQuality(finger)));
		}
		return out;
	}

	/** Stores the finger quality of the image (0-100) in the descriptor. */
	public void checkQuality(Image image, ImageDescriptor descriptor) throws CustomException {
		descriptor.setQuality(Biometrics.fingerQuality(new Biometrics.Gray(image)));
	}

	/** The fingers expected in a slap, in image order: each with its box, its image and a quality class 1 (best) to 5, 0 when not found. */
	public static class FingerprintSegmentOutput {

		private final Instance hand;
		private final Image[] images;
		private final FingerprintPosition[] positions;
		private final int[] quality;

		FingerprintSegmentOutput(Instance hand, int fingers) {
			this.hand = hand;
			images = new Image[fingers];
			positions = new FingerprintPosition[fingers];
			quality = new int[fingers];
		}

		void set(int index, FingerprintPosition position, Image image, int quality) {
			positions[index] = position;
			images[index] = image;
			this.quality[index] = quality;
		}

		public Image[] getSlapImages() {
			return images;
		}

		public FingerprintPosition[] getFingerprintPositions() {
			return positions;
		}

		public int getNumFinger() {
			return images.length;
		}

		public int[] getFingerQuality() {
			return quality;
		}

		/** "Left", "Right" or "Thumbs". */
		public String getHandedness() {
			return hand == Instance.FingerPlainLeftSlap ? "Left" : hand == Instance.FingerPlainRightSlap ? "Right" : "Thumbs";
		}
	}
}
