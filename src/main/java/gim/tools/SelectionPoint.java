package gim.tools;

/**
 * One point of a finished selection's outline, as the selection tools report it to their
 * listeners: its map coordinates and its code ("K+" on the point that starts a contour, "" on the
 * others).
 */
public class SelectionPoint {

	public final String code;

	public final double x;

	public final double y;

	public SelectionPoint(String code, double x, double y) {
		this.code = code;
		this.x = x;
		this.y = y;
	}
}
