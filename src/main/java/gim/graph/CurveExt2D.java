package gim.graph;

import gim.core.Boundary;
import gim.stream.BaseInputStream;
import gim.stream.BaseOutputStream;
import gim.stream.PackedInputStream;
import gim.stream.PackedOutputStream;
import gim.stream.UnpackedInputStream;
import gim.stream.UnpackedOutputStream;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import javax.xml.ws.Holder;

public class CurveExt2D implements Shape {

	/**
	 * All Shape methods delegate to this path. The path passed to the constructor is kept as is,
	 * and getGp returns the same instance.
	 */
	private Path2D.Double gp;
	
	public CurveExt2D(Path2D.Double gp) {
		this.gp = gp;
	}
	
	public CurveExt2D() {
		this(new Path2D.Double());
	}
	
	public CurveExt2D(PointExt2D[] pts, boolean isAreaContour, boolean watchVisibillity) {
		this();
		pointsToCurve(pts, isAreaContour, watchVisibillity, false);
	}
		
	public CurveExt2D(byte[] inBytes, boolean isAreaContour, boolean watchVisibillity, boolean isPacked) {
		this();
		try {
			Boundary boundary = new Boundary();
			BaseInputStream curveIn;
			if (isPacked) {
				curveIn = new PackedInputStream(inBytes);
			} else {
				curveIn = new UnpackedInputStream(inBytes);
			}
	    	readData(curveIn, boundary, watchVisibillity);
			curveIn.close();
		} catch(IOException ioe) {
			// On a read error the exception is printed and the curve keeps whatever was built
			// before it.
			System.out.println(ioe);
		}
	}	
	
	/**
	 * @param curveIn stream to read data
	 */
	public PointExt2D[] readData(BaseInputStream curveIn, Boundary boundary, boolean watchVisibillity) throws IOException {
		PointExt2D[] result = null;
		if (curveIn != null) {
			try {
				double xMin = curveIn.readDouble(), yMin = curveIn.readDouble();
				// The stream holds minX, minY, maxX, maxY in that order, and they are passed to
				// aggregate in the same order.
				boundary.aggregate(xMin, yMin, curveIn.readDouble(), curveIn.readDouble());
				int vertexSize = curveIn.readInt();
				if (vertexSize > 0){
					result = new PointExt2D[vertexSize];
				    for (int vertexIdx = 0; vertexIdx < vertexSize; vertexIdx++) {
				    	// Coordinates are stored as float offsets from the double minimum and
				    	// added back here. For example, minX 1000000.0 and x 1000000.25 are stored
				    	// as 0.25f and read back as 1000000.25, which keeps float precision for
				    	// large absolute values.
				    	result[vertexIdx] = new PointExt2D(curveIn.readFloat()+xMin, curveIn.readFloat()+yMin, curveIn.readByte());
				    }
				    pointsToCurve(result, false, watchVisibillity, false);
				}
			} catch(IOException ioe) {
				throw ioe;
			}
		}
		return result;
	}

	public BaseOutputStream pointsToStream(PointExt2D[] pts, boolean isPacked) {	
		BaseOutputStream curveOut = null;
		try {
			if (isPacked) {
				curveOut = new PackedOutputStream();
			} else {
				curveOut = new UnpackedOutputStream();
			}
			// The stream format always records visibility-aware geometry, since true is passed
			// here.
			writeData(pts, curveOut, true);
			curveOut.close();
		} catch(IOException ioe) {
			System.out.println(ioe);
		}
		return curveOut;
	}
	
	public void writeData(PointExt2D[] pts, BaseOutputStream curveOut, boolean watchVisibillity) {
		try {
			if (pts != null) {
				// pointsToCurve appends to the existing path, so the bounds also cover any
				// geometry already in it.
				pointsToCurve(pts, false, watchVisibillity, false);
				Rectangle2D bounds = getBounds2D();
				// setBoundary takes minX, maxX, minY, maxY, which is not the order written to the
				// stream below.
				curveOut.setBoundary(bounds.getMinX(),bounds.getMaxX(),bounds.getMinY(),bounds.getMaxY());
				
				curveOut.writeDouble(curveOut.minX);
				curveOut.writeDouble(curveOut.minY);
				curveOut.writeDouble(curveOut.maxX);
				curveOut.writeDouble(curveOut.maxY);
				curveOut.writeInt(pts.length);
				PointExt2D pt;
				for (int vertexIdx = 0; vertexIdx < pts.length; vertexIdx++) {
					pt = pts[vertexIdx];
					curveOut.writeFloat((float) (pt.x - curveOut.minX));
					curveOut.writeFloat((float) (pt.y - curveOut.minY));
					curveOut.writeByte(pt.s);
				}
			}
		} catch (IOException ioe) {
			System.out.println(ioe);
		}	
	}
	
	/**
	 * creates geometry for this curve instance
	 * supports line-, curviline- and arc-segments; in areas with arc-segments usually 2 points per segment
	 * are redundant. skips these intermediate and final points
	 */
	public void pointsToCurve(PointExt2D[] pts, boolean isAreaContour, boolean watchVisibillity, boolean spline) {
		// With fewer than two points, nothing is added to the path.
		if (pts.length > 1) {
    		PointExt2D ptCurrent = null;
    		PointExt2D ptFirst = isAreaContour ? pts[0] : null;
			PointExt2D ptPrev = null;
			Holder<Point2D[]> firstControlPoints = new Holder<Point2D[]>();	//[n − 1]
			Holder<Point2D[]> secondControlPoints = new Holder<Point2D[]>();	//[n − 1]
			if (spline) {
				BezierSpline.getCurveControlPoints(pts, isAreaContour, firstControlPoints, secondControlPoints);
				if (firstControlPoints.value == null || secondControlPoints.value == null) {
					// fehler in der Berechnung
					spline = false;
				}
			}
			boolean isConnectionInvisible, isEdgeSeparate;
			for (int idx = 0; idx < pts.length; idx ++) {
				ptCurrent = pts[idx];
				
				// check visibilities
				isConnectionInvisible = spline ? false : watchVisibillity && (ptPrev != null) && ((ptPrev.s & 1) == 0);
				// In an area contour, reaching the ring's first point again ends the ring, so the
				// next point opens a new one with moveTo. The point that opened the ring is not
				// that return.
				isEdgeSeparate = ptPrev == null ? false : 
					isAreaContour ? (ptPrev != ptFirst && ptPrev.x == ptFirst.x && ptPrev.y == ptFirst.y) :
						((ptPrev.s & 4) != 0 && (ptPrev.s & 8) == 0) || ((ptPrev.s & 16) != 0 && (ptPrev.s & 2) == 0);
			// check all 3 conditions to move to point	
				if (idx == 0 || isConnectionInvisible || isEdgeSeparate) {
					gp.moveTo(ptCurrent.x, ptCurrent.y);
					if (isAreaContour && !isConnectionInvisible) ptFirst = ptCurrent;
				} else {
					if (spline && pts.length != 2) {
						// Control point arrays hold one entry per segment, and the segment ending
						// at idx uses entry idx-1. Two points always give a straight line.
						Point2D firstControlPoint = firstControlPoints.value[idx-1];
						Point2D secondControlPoint = secondControlPoints.value[idx-1];
						gp.curveTo(firstControlPoint.getX(), firstControlPoint.getY(), secondControlPoint.getX(), secondControlPoint.getY(), ptCurrent.x, ptCurrent.y);
						// Closes only when the final point equals the very first input point.
						if (idx == pts.length-1 && ptCurrent.x == pts[0].x && ptCurrent.y == pts[0].y)
							gp.closePath();
					} else {
						gp.lineTo(ptCurrent.x, ptCurrent.y);
						if (idx == pts.length-1 && ptCurrent.x == pts[0].x && ptCurrent.y == pts[0].y)
							gp.closePath();
					}
				}
				
				if (!spline) {
					//check points for arc
					if ((ptCurrent.s & 32) != 0 && idx < pts.length - 2) {
						ArcExt2D arc = new ArcExt2D(ptCurrent, pts[idx+1], pts[idx+2], true);
						if (arc.isWellFormed){
							if (arc.isVisible) {
								gp.append(arc, true);
							}
							// A three-point arc consumes the middle point. It also consumes the
							// end point unless that point starts another arc.
							if (arc.is3PtsArc) {
								idx++;  // additional point is counted for arc, skip it
							}
							if (arc.is3PtsArc && (pts[idx+1].s & 32) == 0) {
								idx++; //additional endpoint!
							}
						}
					}
				}
				// After an arc, ptPrev is the last point the arc consumed, so the next connection
				// is checked against that point.
				ptPrev = pts[idx];
			}
		}
	}
	
	
	
		
	// delegate geometry methods
	public boolean contains(Point2D p) { return gp.contains(p); }
	public boolean contains(double x, double y, double w, double h) { return gp.contains(x, y, w, h); }
	public boolean contains(Rectangle2D r) { return gp.contains(r); }
	public boolean contains(double x, double y) { return gp.contains(x, y); }
	public Rectangle getBounds() { return gp.getBounds(); }
	public Rectangle2D getBounds2D() { return gp.getBounds2D(); }
	public PathIterator getPathIterator(AffineTransform at, double flatness) { return gp.getPathIterator(at, flatness); }
	public boolean intersects(Rectangle2D r) { return gp.intersects(r); }
	public boolean intersects(double x, double y, double w, double h) { return gp.intersects(x, y, w, h); }
	public void clearGeometry() { gp.reset(); }
	public PathIterator getPathIterator(AffineTransform at) { return gp.getPathIterator(at); }
	public Path2D.Double getGp() { return gp; }
	
	// boundary of the cubic bezier given by the start point and the segment coordinates
	private static Boundary getBoundary4Cubic(double pt1x, double pt1y, double[] coords) {
		Path2D path = new Path2D.Double();
		path.moveTo(pt1x, pt1y);
		path.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
		return new Boundary(path.getBounds2D());
	}
	
	/**
	 * create a stroked shape from a shape
	 */
	public static Shape getClippedShape(Shape shape, Boundary paintBoundary) {
		Shape strokedShape = null;
		// Without a paint boundary, the shape is returned unchanged.
		if (paintBoundary == null) {
			strokedShape = shape;
		} else {
			// create a stroked shape
			// we create a new shape manually here so we can exclude segments 
			// which are not painted otherwise
			Path2D strokedPath = new Path2D.Double();
			PathIterator it = shape.getPathIterator(null);
			double[] coords = new double[6];
			//points for a moveTo() operation
			double firstX = Double.NaN;
			double firstY = Double.NaN;
			//current point
			double lastX = Double.NaN;
			double lastY = Double.NaN;
			boolean wasVisible = false;
			boolean mayClosePath = false;
			int type = 0;
			while (!it.isDone()) {
				type = it.currentSegment(coords);
				switch(type) {
				case PathIterator.SEG_MOVETO:
					// no moveTo by now
					// but we need the coordinates for closePath()
					if (Double.isNaN(firstX) && Double.isNaN(firstY)) {
						firstX = coords[0];
						firstY = coords[1];
					}
					// prepare for the next possible moveTo
					lastX = coords[0];
					lastY = coords[1];
					wasVisible = false;
					mayClosePath = false;
					break;
				case PathIterator.SEG_LINETO:
					if (paintBoundary.intersects(lastX, lastY, coords[0], coords[1])) {
						if (!wasVisible) {
							// if this is the first visible line, start with a moveTo()
							mayClosePath = lastX == firstX && lastY == firstY;
							strokedPath.moveTo(lastX, lastY);
						}
						strokedPath.lineTo(coords[0], coords[1]);
						wasVisible = true;
					} else {
						// mark this segment as invisible -> moveTo() will be inserted later
						wasVisible = false;
					}
					lastX = coords[0];
					lastY = coords[1];
					break;
				case PathIterator.SEG_QUADTO:
					if (!wasVisible) {
						mayClosePath = lastX == firstX && lastY == firstY;
						strokedPath.moveTo(lastX, lastY);
						wasVisible = true;
					}
					strokedPath.quadTo(coords[0], coords[1], coords[2], coords[3]);
					lastX = coords[2];
					lastY = coords[3];
					break;
				case PathIterator.SEG_CUBICTO:
					// last point, control point 1, control point 2, current point
					if (paintBoundary.intersects(getBoundary4Cubic(lastX, lastY, coords))) {
						if (!wasVisible) {
							mayClosePath = lastX == firstX && lastY == firstY;
							strokedPath.moveTo(lastX, lastY);
						}
						strokedPath.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
						wasVisible = true;
					} else {
						wasVisible = false;
					}
					lastX = coords[4];
					lastY = coords[5];
					break;
				case PathIterator.SEG_CLOSE:
					// this is just a lineTo() to the firstX/firstY coordinates
					if (paintBoundary.intersects(lastX, lastY, firstX, firstY)) {
						if (mayClosePath) {
							strokedPath.closePath();
						}
					} else {
						wasVisible = false;
					}
					// prepare for the next possible moveTo()
					firstX = Double.NaN;
					firstY = Double.NaN;
					break;
				}
				it.next();
			}
			strokedShape = strokedPath;
		}
		return strokedShape;
	}
	
	
	
	
	
	
}
