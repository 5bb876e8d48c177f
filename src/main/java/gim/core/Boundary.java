package gim.core;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * Axis-aligned rectangle stored as min and max corners in public mutable fields. resize, shift and
 * set methods change this instance, while get and create methods return new instances.
 */
public class Boundary implements Serializable {
	public double xMin;
	public double yMin;
	public double xMax;
	public double yMax;

	/**
	 * NaN fails every comparison, so aggregate never replaces these sides. Start aggregation from
	 * extreme() instead.
	 */
	public Boundary() {
		xMin = Double.NaN;
		yMin = Double.NaN;
		xMax = Double.NaN;
		yMax = Double.NaN;
	}

	public Boundary(final Boundary boundary) {
		xMin = boundary.xMin;
		yMin = boundary.yMin;
		xMax = boundary.xMax;
		yMax = boundary.yMax;
	}

	public Boundary(final double xMin, final double yMin, final double xMax, final double yMax) {
		this.xMin = xMin;
		this.yMin = yMin;
		this.xMax = xMax;
		this.yMax = yMax;
	}

	public Boundary(final Rectangle2D rect2D) {
		xMin = rect2D.getMinX();
		yMin = rect2D.getMinY();
		xMax = rect2D.getMaxX();
		yMax = rect2D.getMaxY();
	}

	public Boundary(final Point2D.Double center, final double width, final double height) {
		this(center.x - (width / 2), center.y - (height / 2), center.x + (width / 2), center.y + (height / 2));
	}

	public Rectangle2D.Double getRectangle2D() {
		return new Rectangle2D.Double(xMin, yMin, xMax - xMin, yMax - yMin);
	}

	public Path2D.Double getPath2D() {
		final Path2D.Double path2d = new Path2D.Double();
		path2d.moveTo(xMin, yMin);
		path2d.lineTo(xMin, yMax);
		path2d.lineTo(xMax, yMax);
		path2d.lineTo(xMax, yMin);
		path2d.closePath();
		return path2d;
	}

	/**
	 * Create transformed boundary rectangle.
	 * <p>
	 * Transform the minimum and maximum corner points of the source boundary
	 * rectangle using provided transformation instance.
	 * 
	 * @param at An AffineTransform instance defining particular transformation.
	 * @return Calculated boundary rectangle or null if given instance of
	 *         AffineTransform is null.
	 */
	public Boundary createTransformed(final AffineTransform at) {
		Boundary result = null;
		if (at != null) {
			final double[] points = new double[4];
			// Treats the two corners as two (x,y) pairs and transforms only them.
			at.transform(new double[] { xMin, yMin, xMax, yMax }, 0, points, 0, 2);
			result = new Boundary(points[0], points[1], points[2], points[3]);
		}
		return result;
	}

	/**
	 * Override Object method.
	 */
	@Override
	public Boundary clone() {
		return new Boundary(xMin, yMin, xMax, yMax);
	}

	/**
	 * Create extreme boundaries.
	 */
	public static Boundary extreme() {
		// Min sides start at the largest double and max sides at the smallest, so the first
		// aggregate call replaces all four sides.
		return new Boundary(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
	}

	/**
	 * Check if boundaries aren't extreme.
	 * <p>
	 * If boundaries are extreme try to aggregate them with some other
	 * boundaries to make them real.
	 * 
	 * @return True if boundaries aren't extreme.
	 */
	public boolean isNotExtreme() {
		// Any real value aggregated into an extreme() boundary replaces all four sides, so
		// checking each side catches a boundary that was never aggregated.
		return (xMin != Double.MAX_VALUE)
				&& (yMin != Double.MAX_VALUE)
				&& (xMax != -Double.MAX_VALUE)
				&& (yMax != -Double.MAX_VALUE);
	}

	/**
	 * Check on intersection between two boundaries.
	 * 
	 * @param lhsBdry First boundary to check for intersection.
	 * @param rhsBdry Second boundary to check for intersection.
	 * @return True if given bounds are intersecting.
	 */
	public static boolean intersects(final Boundary lhsBdry, final Boundary rhsBdry) {
		// Comparisons are strict, so boundaries that only share an edge still count as
		// intersecting.
		return !(lhsBdry.xMin > rhsBdry.xMax ||
				lhsBdry.xMax < rhsBdry.xMin ||
				lhsBdry.yMin > rhsBdry.yMax ||
				lhsBdry.yMax < rhsBdry.yMin);
	}

	/**
	 * Check on intersection with another boundary.
	 * 
	 * @param anyBdry Any boundary to check for intersection.
	 * @return True if intersecting.
	 */
	public boolean intersects(final Boundary anyBdry) {
		return intersects(this, anyBdry);
	}

	/**
	 * Check on intersection between given boundary and rectangle.
	 * 
	 * @param anyBdry Boundary to check for intersection.
	 * @param anyRect Rectangle to check for intersection.
	 * @return True if given objects are intersecting.
	 */
	public static boolean intersects(final Boundary anyBdry, final Rectangle2D anyRect) {
		return !(anyBdry.xMin > anyRect.getMaxX() ||
				anyBdry.xMax < anyRect.getMinX() ||
				anyBdry.yMin > anyRect.getMaxY() ||
				anyBdry.yMax < anyRect.getMinY());
	}

	/**
	 * Check on intersection with given rectangle.
	 * 
	 * @param anyRect Rectangle to check for intersection.
	 * @return True if objects are intersecting.
	 */
	public boolean intersects(final Rectangle2D anyRect) {
		return intersects(this, anyRect);
	}

	/**
	 * Check on intersection with given shape.
	 * 
	 * @param anyShape Shape to check for intersection.
	 * @return True if given objects are intersecting.
	 */
	public boolean intersects(final Shape anyShape) {
		// The width and height come from the stored corners and are not normalized.
		return anyShape.intersects(xMin, yMin, xMax-xMin, yMax-yMin);
	}

	/**
	 * Check on intersection with given line segment.
	 * 
	 * @param ptXFrom X coordinate of line start point.
	 * @param ptYFrom Y coordinate of line start point.
	 * @param ptXTill X coordinate of line finish point.
	 * @param ptYTill Y coordinate of line finish point.
	 * @return True if rectangle is intersecting with given line segment.
	 */
	public boolean intersects(final double ptXFrom, final double ptYFrom, final double ptXTill, final double ptYTill) {

		boolean intersects = true;

		double t0 = 0.;
		double t1 = 1.;

		double dx = ptXTill - ptXFrom;
		double dy = ptYTill - ptYFrom;

		double p = Double.NaN;
		double q = Double.NaN;
		double r = Double.NaN;

		// Liang-Barsky clipping: edges 0..3 are xMin, xMax, yMin, yMax, and the visible part of
		// the segment is the parameter range t0..t1 within 0..1.
		for (int edge = 0; edge < 4 && intersects; edge++) {
			switch (edge) {
				case 0:
					p = -dx;
					q = ptXFrom - xMin;
					break;
				case 1:
					p = dx;
					q = xMax - ptXFrom;
					break;
				case 2:
					p = -dy;
					q = ptYFrom - yMin;
					break;
				case 3:
					p = dy;
					q = yMax - ptYFrom;
					break;
				default:
					break;
			}

			// A zero p means the segment runs parallel to this edge, and a negative q means it
			// lies wholly outside it. With p zero and q non-negative, r becomes infinite or NaN
			// but neither branch below uses it.
			if (p == 0.0 && q < 0.0) {
				intersects = false;
			} else {
				r = q / p;
				if (p < 0.0) {
					if (r > t1) {
						intersects = false;
					} else if (r > t0) {
						t0 = r;
					}
				} else if (p > 0.0) {
					if (r < t0) {
						intersects = false;
					} else if (r < t1) {
						t1 = r;
					}
				}
			}
		}

		return (intersects);
	}

	/**
	 * Get intersection with line segment.
	 * 
	 * @param ptXFrom X coordinate of line start point.
	 * @param ptYFrom Y coordinate of line start point.
	 * @param ptXTill X coordinate of line finish point.
	 * @param ptYTill Y coordinate of line finish point.
	 * @return Array of Point2D.Double objects representing start point as first
	 *         element of returned array (index 0) and finish point as second
	 *         (index 1) or null if no intersection present.
	 */
	public Point2D.Double[] getIntersection(final double ptXFrom, final double ptYFrom, final double ptXTill, final double ptYTill) {

		boolean intersects = true;

		double t0 = 0.;
		double t1 = 1.;

		double dx = ptXTill - ptXFrom;
		double dy = ptYTill - ptYFrom;

		double p = Double.NaN;
		double q = Double.NaN;
		double r = Double.NaN;

		// Same clipping as intersects(double, double, double, double). For example, (-5,5) to
		// (15,5) against 0..10 gives t0=0.25 and t1=0.75, so the result is (0,5) to (10,5).
		for (int edge = 0; edge < 4 && intersects; edge++) {
			switch (edge) {
				case 0:
					p = -dx;
					q = ptXFrom - xMin;
					break;
				case 1:
					p = dx;
					q = xMax - ptXFrom;
					break;
				case 2:
					p = -dy;
					q = ptYFrom - yMin;
					break;
				case 3:
					p = dy;
					q = yMax - ptYFrom;
					break;
				default:
					break;
			}

			if (p == 0.0 && q < 0.0) {
				intersects = false;
			} else {
				r = q / p;
				if (p < 0.0) {
					if (r > t1) {
						intersects = false;
					} else if (r > t0) {
						t0 = r;
					}
				} else if (p > 0.0) {
					if (r < t0) {
						intersects = false;
					} else if (r < t1) {
						t1 = r;
					}
				}
			}
		}

		// The returned points lie on the input segment, and the segment's direction is kept: index
		// 0 is nearer the start point.
		return intersects ? new Point2D.Double[] {
				new Point2D.Double(ptXFrom + (t0 * dx), ptYFrom + (t0 * dy)),
				new Point2D.Double(ptXFrom + (t1 * dx), ptYFrom + (t1 * dy))
		} : null;
	}

	/**
	 * Check if a point is localized within boundary.
	 * 
	 * @param lhsBdry Boundary to check for containing.
	 * @param x X coordinate of point to check position.
	 * @param y Y coordinate of point to check position.
	 * @return True if given point is contained in the boundary.
	 */
	public static boolean contains(final Boundary lhsBdry, final double x, final double y) {
		// Edges are inclusive: a point on the border is contained.
		return !(lhsBdry.xMin > x ||
				lhsBdry.xMax < x ||
				lhsBdry.yMin > y ||
				lhsBdry.yMax < y);
	}

	/**
	 * Check if a boundary is localized within another boundary.
	 * 
	 * @param lhsBdry Containing boundary.
	 * @param rhsBdry Boundary to check for being contained.
	 * @return True if the second boundary is contained in the first one.
	 */
	public static boolean contains(final Boundary lhsBdry, final Boundary rhsBdry) {
		return !(lhsBdry.xMin > rhsBdry.xMin ||
				lhsBdry.xMax < rhsBdry.xMax ||
				lhsBdry.yMin > rhsBdry.yMin ||
				lhsBdry.yMax < rhsBdry.yMax);
	}

	/**
	 * Check if a point is localized within boundary.
	 * 
	 * @param x X coordinate of point to check position.
	 * @param y Y coordinate of point to check position.
	 * @return True if given point is contained in the boundary.
	 */
	public boolean contains(final double x, final double y) {
		return contains(this, x, y);
	}

	/**
	 * Check if a boundary is localized within this boundary.
	 * 
	 * @param anyBdry Boundary to check position.
	 * @return True if given boundary is contained in this boundary.
	 */
	public boolean contains(final Boundary anyBdry) {
		return contains(this, anyBdry);
	}

	/**
	 * Get intersection with any boundary.
	 * 
	 * @param anyBdry Boundary to check for intersection.
	 * @return Intersection boundary or null if boundaries are not intersecting.
	 */
	public Boundary getIntersection(final Boundary anyBdry) {
		Boundary resBdry = null;
		if(anyBdry != null) {
			if (intersects(anyBdry)) {
				// The larger of the mins and the smaller of the maxes. Boundaries that only touch
				// give a zero-width result.
				resBdry = new Boundary(
						xMin > anyBdry.xMin ? xMin : anyBdry.xMin,
								yMin > anyBdry.yMin ? yMin : anyBdry.yMin,
										xMax < anyBdry.xMax ? xMax : anyBdry.xMax,
												yMax < anyBdry.yMax ? yMax : anyBdry.yMax);
			}
		}
		return resBdry;
	}

	/**
	 * Get the same boundary but resized.
	 * 
	 * @param d Distance by which every side is moved outwards.
	 * @return New boundary with resized dimensions.
	 */
	public Boundary getResizedBy(final double d) {
		return new Boundary(xMin - d, yMin - d, xMax + d, yMax + d);
	}

	/**
	 * Resize boundaries to the certain extent.
	 * 
	 * @param d Distance by which every side is moved outwards.
	 */
	public void resizeBy(final double d) {
		xMin -= d;
		yMin -= d;
		xMax += d;
		yMax += d;
	}

	/**
	 * Resize boundaries to certain extent at certain point.
	 * 
	 * @param scale Dimensions scale to be resized with expressed as a decimal like
	 *              1.2 or 0.8.
	 * @param x     X coordinate of stable point.
	 * @param y     Y coordinate of stable point.
	 */
	public void resizeByAtPoint(final double scale, final double x, final double y) {
		// The point (x,y) keeps its position. For example, scale 1.2 at x=0 turns -10..10 into
		// -12..12.
		xMin = x - ((x - xMin) * scale);
		yMin = y - ((y - yMin) * scale);
		xMax = x + ((xMax - x) * scale);
		yMax = y + ((yMax - y) * scale);
	}

	/**
	 * Resize boundaries to certain extent at certain point.
	 * 
	 * @param unit A number of rounds mouse wheel unit was spinned.
	 * @param step A value for a step by which boundary will be changed during
	 *             one mouse wheel unit round.
	 * @param x    X coordinate of stable point.
	 * @param y    Y coordinate of stable point.
	 */
	public void resizeByAtPoint(final double unit, final double step, final double x, final double y) {
		// For example, unit 2 and step 0.1 give scale 1.2, and a negative unit shrinks the
		// boundary. When unit*step is -1 or less, the boundary collapses or inverts.
		resizeByAtPoint(1 + (unit * step), x, y);
	}

	/**
	 * Shift boundaries by given vector.
	 * 
	 * @param dx Shift along X axis.
	 * @param dy Shift along Y axis.
	 */
	public void shiftByVector(final double dx, final double dy) {
		xMin += dx;
		yMin += dy;
		xMax += dx;
		yMax += dy;
	}

	public double getXdist() {
		return xMax - xMin;
	}

	public double getYdist() {
		return yMax - yMin;
	}

	public Point2D.Double getCenter() {
		return new Point2D.Double((xMin + xMax) / 2, (yMin + yMax) / 2);
	}

	public void setNormalized(final int value) {
		// value must be nonzero. Mins snap down and maxes snap up to a multiple of value, so the
		// boundary only grows. For example, value 10 turns 23..27 into 20..30. The cast to long
		// limits the range of the result.
		xMin = ((long)Math.floor(xMin / value)) * value;
		yMin = ((long)Math.floor(yMin / value)) * value;
		xMax = ((long)Math.ceil(xMax / value)) * value;
		yMax = ((long)Math.ceil(yMax / value)) * value;
	}

	public long getMetersVisible() {
		// Rounds the larger of width and height to the nearest whole number.
		return Math.round(Math.max(getXdist(), getYdist()));
	}

	/**
	 * Aggregate many boundaries into single one.
	 * <p>
	 * Aggregate given boundaries into one new boundary. Returns null if the
	 * given array is null or empty.
	 */
	public static Boundary aggrgate(final Boundary[] boundaries) {
		Boundary retBoundary = null;
		if (boundaries != null && boundaries.length > 0) {
			// The first element is cloned, so none of the input boundaries are modified. A null
			// element after the first throws NullPointerException.
			retBoundary = boundaries[0].clone();
			for (int idxBoundary = 1; idxBoundary < boundaries.length; idxBoundary++) {
				final Boundary curBoundary = boundaries[idxBoundary];
				if (retBoundary.xMin > curBoundary.xMin) {
					retBoundary.xMin = curBoundary.xMin;
				}
				if (retBoundary.yMin > curBoundary.yMin) {
					retBoundary.yMin = curBoundary.yMin;
				}
				if (retBoundary.xMax < curBoundary.xMax) {
					retBoundary.xMax = curBoundary.xMax;
				}
				if (retBoundary.yMax < curBoundary.yMax) {
					retBoundary.yMax = curBoundary.yMax;
				}
			}
		}
		return retBoundary;
	}

	public void aggregate(final Boundary boundary) {
		if (boundary != null) {
			if (xMin > boundary.xMin) {
				xMin = boundary.xMin;
			}
			if (yMin > boundary.yMin) {
				yMin = boundary.yMin;
			}
			if (xMax < boundary.xMax) {
				xMax = boundary.xMax;
			}
			if (yMax < boundary.yMax) {
				yMax = boundary.yMax;
			}
		}
	}

	public void aggregate(final double xMin, final double yMin, final double xMax, final double yMax) {
		if (this.xMin > xMin) {
			this.xMin = xMin;
		}
		if (this.yMin > yMin) {
			this.yMin = yMin;
		}
		if (this.xMax < xMax) {
			this.xMax = xMax;
		}
		if (this.yMax < yMax) {
			this.yMax = yMax;
		}
	}

	public void aggregate(final double x, final double y) {
		if (this.xMin > x) {
			this.xMin = x;
		}
		if (this.yMin > y) {
			this.yMin = y;
		}
		if (this.xMax < x) {
			this.xMax = x;
		}
		if (this.yMax < y) {
			this.yMax = y;
		}
	}

	public void aggregate(final Shape shape) {
		// Only the shape's bounding box is merged, not its exact outline.
		final Rectangle2D box = shape.getBounds2D();
		aggregate(box.getMinX(), box.getMinY(), box.getMaxX(), box.getMaxY());
	}

	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder();
		result.append(getClass().getSimpleName());
		result.append("[xMin=");
		result.append(xMin);
		result.append(",yMin=");
		result.append(yMin);
		result.append(",xMax=");
		result.append(xMax);
		result.append(",yMax=");
		result.append(yMax);
		result.append("]");
		return result.toString();
	}

	public void setCenter(final Point2D.Double center) {
		// Width and height are kept, and only the position moves.
		final double halfDistX = getXdist() / 2;
		final double halfDistY = getYdist() / 2;
		xMin = center.x - halfDistX;
		xMax = center.x + halfDistX;
		yMin = center.y - halfDistY;
		yMax = center.y + halfDistY;
	}

	public void setRotated(final double angle) {
		// The rotation is about the origin (0,0), not about the boundary's center. Only the center
		// moves, and the sides stay axis-aligned.
		final Point2D.Double center = getCenter();
		final AffineTransform rotate = AffineTransform.getRotateInstance(angle);
		rotate.transform(center, center);
		setCenter(center);
	}

	@Override
	public boolean equals(final Object anyBdry) {
		// Exact == comparison, so a boundary with NaN fields is not equal even to itself.
		return (anyBdry != null) &&
				(anyBdry instanceof Boundary) &&
				(this.xMin == ((Boundary) anyBdry).xMin) &&
				(this.xMax == ((Boundary) anyBdry).xMax) &&
				(this.yMin == ((Boundary) anyBdry).yMin) &&
				(this.yMax == ((Boundary) anyBdry).yMax);
	}

	@Override
	public int hashCode() {
		// Adding 0.0 turns -0.0 into 0.0, matching the == comparison in equals.
		int result = Double.hashCode(xMin + 0.0);
		result = 31 * result + Double.hashCode(xMax + 0.0);
		result = 31 * result + Double.hashCode(yMin + 0.0);
		result = 31 * result + Double.hashCode(yMax + 0.0);
		return result;
	}
}
