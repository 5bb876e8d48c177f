package gim.graph;

import java.awt.geom.Point2D;

/**
 * Rozszerzenie na klasę Point2D o status, który informuje o specyficznych właściowościach punktu.
 */
public class PointExt2D extends Point2D.Double {
	/**
	 * Changing this id makes earlier serialized points unreadable.
	 */
	private static final long serialVersionUID = 4014059330543409101L;

	/** Stała oznaczająca brak wartości */
	public static final byte EMPTYVALUE = (byte)0x0;
	/** Wskazuje czy odcinek ma się rysować */
	public static final byte LINEVISIBLE = (byte)0x1;
	/** Odcinek startuje z pierwszej krawędzi */
	public static final byte EDGE1BEGIN = (byte)0x2;
	/** Odcinek kończy się przy pierwszej krawędzi */
	public static final byte EDGE1END = (byte)0x4;
	/** Odcinek startuje z drugiej krawędzi */
	public static final byte EDGE2BEGIN = (byte)0x8;
	/** Odcinek kończy się przy drugiej krawędzi */
	public static final byte EDGE2END = (byte)0x10;
	/** Początek łuku */
	public static final byte ARCBEGIN = (byte)0x20;
	/** Status punktu */
	public byte s;

	public PointExt2D() {
		super();
	}

	/**
	 * Tworzy rozszerzony punkt 2D.
	 * 
	 * @param x
	 *            współrzędna x
	 * @param y
	 *            współrzędna y
	 * @param s
	 *            status
	 */
	public PointExt2D(double x, double y, byte s) {
		this.x = x;
		this.y = y;
		this.s = s;
	}

	/**
	 * Tworzy rozszerzony punkt 2D.
	 * 
	 * @param pt
	 *            punkt 2D
	 * @param s
	 *            status
	 */
	public PointExt2D(Point2D.Double pt, byte s) {
		this(pt.x, pt.y, s);
	}

	@Override
	public PointExt2D clone() {
		// Copies coordinates and status; a subclass must override this to keep its own fields.
		return new PointExt2D(this.x, this.y, this.s);
	}

	/** Zwraca stringa reprezentującego status. */
	public String getStatusDesc(byte s) {
		// Decodes the given bits rather than the field, in fixed order, each name followed by a
		// space, so 0x5 gives "LINEVISIBLE EDGE1END "; bits outside the known flags and EMPTYVALUE
		// produce nothing.
		String statusDesc = "";

		// Flags are single bits, so a status can combine several and each is tested on its own.
		if ((s & LINEVISIBLE) != 0)
			statusDesc += "LINEVISIBLE ";
		if ((s & EDGE1BEGIN) != 0)
			statusDesc += "EDGE1BEGIN ";
		if ((s & EDGE1END) != 0)
			statusDesc += "EDGE1END ";
		if ((s & EDGE2BEGIN) != 0)
			statusDesc += "EDGE2BEGIN ";
		if ((s & EDGE2END) != 0)
			statusDesc += "EDGE2END ";
		if ((s & ARCBEGIN) != 0)
			statusDesc += "ARCBEGIN ";

		return statusDesc;
	}

	@Override
	public String toString() {
		// The text ends with a newline, so a printed list shows one point per line.
		return "x=" + this.x + " y=" + this.y + " s=" + getStatusDesc(this.s) + "\n";
	}

	public byte getS() {
		return this.s;
	}

	public void setS(byte s) {
		this.s = s;
	}

	@Override
	public double getX() {
		return this.x;
	}

	@Override
	public double getY() {
		return this.y;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

}
