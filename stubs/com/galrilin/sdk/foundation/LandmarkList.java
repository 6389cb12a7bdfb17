/* Stand-in for the vendor's Foundation biometric SDK (not available here), written from its callers in this project. */
package com.galrilin.sdk.foundation;

import com.galrilin.sdk.foundation.Types.LandmarkType;

import java.util.ArrayList;
import java.util.List;

public class LandmarkList extends Handle {

	private final List<LandmarkType> types = new ArrayList<LandmarkType>();
	private final List<Point> positions = new ArrayList<Point>();
	private final List<Integer> radii = new ArrayList<Integer>();

	public LandmarkList() {
	}

	LandmarkList(LandmarkList other) {
		types.addAll(other.types);
		positions.addAll(other.positions);
		radii.addAll(other.radii);
	}

	void add(LandmarkType type, int x, int y, int radius) {
		types.add(type);
		positions.add(new Point(x, y));
		radii.add(radius);
	}

	public int length() {
		return types.size();
	}

	public LandmarkType getType(int index) throws CustomException {
		return types.get(check(index));
	}

	public Point getPosition(int index) throws CustomException {
		return positions.get(check(index));
	}

	/** The radius of an IrisCenter landmark in pixels; 0 for other landmarks. */
	public int getIrisRadius(int index) throws CustomException {
		return radii.get(check(index));
	}

	private int check(int index) throws CustomException {
		if (index < 0 || index >= types.size()) {
			throw new CustomException("Landmark index out of range: " + index);
		}
		return index;
	}
}
