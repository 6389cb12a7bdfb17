/* Stand-in for the host service's API model (not available here): only the members this project calls. */
package in.gov.uidai.qssitv.model;

public class LandMark {
	private LandMarkType type;
	private int x;
	private int y;

	@Override
	public String toString() {
		return type + " (" + x + ", " + y + ")";
	}
}
