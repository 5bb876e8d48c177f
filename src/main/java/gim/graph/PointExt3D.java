package gim.graph;

/**
 * Rozszerzenie na klasę <i>PointExt2D</i> o dodatkowe pole z wartością współrzędnej <i>Z</i> (wysokość).
 */
public class PointExt3D extends PointExt2D {
	/** Współrzędna z */
	public double z;

	public PointExt3D() {
		super();
	}

	/**
	 * Tworzy punkt 3D.
	 * 
	 * @param x
	 *            współrzędna x
	 * @param y
	 *            współrzędna y
	 * @param z
	 *            współrzędna z
	 * @param s
	 *            status
	 */
	public PointExt3D(double x, double y, double z, byte s) {
		super(x, y, s);
		this.z = z;
	}

	@Override
	public PointExt3D clone() {
		// Overridden so the copy keeps z, which the PointExt2D copy would lose.
		return new PointExt3D(this.x, this.y, this.z, this.s);
	}

	public double getZ() {
		return this.z;
	}

	public void setZ(double z) {
		this.z = z;
	}

	/**
	 * Zwraca obiekty <i>PointExt3D</i> z obiektów <i>PointExt2D</i> poprzez przypisanie stałego poziomu dla wszystkich
	 * punktów <i>PointExt3D</i>.
	 * 
	 * @param points
	 *            tablica obiektów <i>PointExt2D</i>
	 * @param level
	 *            poziom
	 * @return tablica z obiektami <i>PointExt3D</i>
	 */
	public static PointExt3D[] createFrom2DPoints(PointExt2D[] points, double level) {
		int index = 0;
		// The result has the same length and order as the input, with the status copied and every
		// z set to level, so two points at level 5.0 both get z = 5.0.
		PointExt3D[] points3D = new PointExt3D[points.length];

		for (PointExt2D pt : points) {
			points3D[index] = new PointExt3D(pt.x, pt.y, level, pt.s);
			index++;
		}

		return points3D;
	}

	@Override
	public String toString() {
		// Unlike PointExt2D, the status is printed as a raw number here.
		return "PointExt3D [x=" + this.x + ", y=" + this.y + ", z=" + this.z + ", s=" + this.s + "]";
	}

}
