/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

import com.galrilin.sdk.foundation.Types.Instance;

/** Where one finger of a slap was found: its instance and the corners of its box. */
public class FingerprintPosition extends Handle {

	private final Instance instance;
	private final Point leftTop;
	private final Point rightTop;
	private final Point leftBottom;
	private final Point rightBottom;

	FingerprintPosition(Instance instance, int left, int top, int right, int bottom) {
		this.instance = instance;
		leftTop = new Point(left, top);
		rightTop = new Point(right, top);
		leftBottom = new Point(left, bottom);
		rightBottom = new Point(right, bottom);
	}

	public Instance getInstance() {
		return instance;
	}

	public Point getLeftTop() {
		return leftTop;
	}

	public Point getRightTop() {
		return rightTop;
	}

	public Point getLeftBottom() {
		return leftBottom;
	}

	public Point getRightBottom() {
		return rightBottom;
	}
}
