/*
 * Lets the user click out a polygon on the map and shows its area while it is being drawn. The
 * mouse callbacks drive a small state machine. shapeChanged and shapeEntered move the preview
 * point ptCross, shapeModified commits it to tagPoints, and shapeBlocked toggles a lock that
 * freezes input. When shapeBlocked locks with more than two points, it passes the result on as a
 * message, as handents, or as a closed SelectionPoint ring. getShape turns the committed points
 * plus the preview into a line or an Area, and draw fills it, measures each of its rings with
 * getPolyArea and writes the rounded total at its centre.
 */
package gim.tools;

import gim.adapter.MapObjectBag;
import gim.core.FlaggedBoundary;
import gim.core.Layer;
import gim.core.Layers;
import gim.graph.GraphicsItem;
import gim.graph.PointExt2D;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

public class AreaMeasurerControl extends gim.tools.SelectionTerminatedNotification
	implements DrawableSelection
{
	/**
	 * Committed vertices in click order. getShape and shapeBlocked cast every entry to
	 * Point2D.Double, so only that type may be stored here.
	 */
	private java.util.List<Point2D> tagPoints = new java.util.ArrayList<Point2D>();
	/**
	 * Uncommitted vertex that follows the cursor; getShape appends it after tagPoints, and
	 * shapeModified stores this very object rather than a new one.
	 */
	public Point2D.Double ptCross = null;
	private HandleControl handleControl;
	
	/**
	 * Flipped by shapeBlocked; while true, the move, enter and commit callbacks leave the points
	 * alone and report no repaint.
	 */
	private boolean isBlocked = false;
	static final float FLATNESS = 0.1f; //flatness factor for flattening curves
	
	/**
	 * Highlighting is off and every application item type is accepted; the handle control is built
	 * on the same object bag.
	 */
	public AreaMeasurerControl(MapObjectBag mapObjectBag, OutputAction outputAction, OutputData outputData) {
		super(mapObjectBag);
		this.doHighlightObjects =false;
		typeMask = GraphicsItem.Type.ALL_APPTYPES.getValue();
		this.outputAction =outputAction;
		this.outputData =outputData;
		handleControl = new HandleControl(mapObjectBag);
	}

	public AreaMeasurerControl(boolean doHighlightObjects, long cPointerToArray, PointExt2D inputPoint, Layer[] layers, int typeMask, OutputAction outputAction, OutputData outputData, MapObjectBag mapObjectBag) {
		this(mapObjectBag, outputAction, outputData);
		// Double.MAX_VALUE in either coordinate means no start point was given; otherwise the
		// point becomes the first committed vertex.
		if (inputPoint.x != Double.MAX_VALUE && inputPoint.y != Double.MAX_VALUE)
			tagPoints.add(new Point2D.Double(inputPoint.x, inputPoint.y));
		this.doHighlightObjects =doHighlightObjects;
		this.cContainer =cPointerToArray;
		this.layers =new Layers(layers);
		this.typeMask =typeMask;
	}

	/**
	 * Returns true when the caller should repaint, which happens only while unlocked and when
	 * findPoint yielded a point; a null from findPoint clears the preview.
	 */
	public boolean shapeChanged(double x, double y, FlaggedBoundary oldBoundary) {
		if (!isBlocked) {
			ptCross =handleControl.findPoint(x, y, oldBoundary);
		}
		return !isBlocked && ptCross !=null;
	}

	/**
	 * With no preview nothing is added, yet true is still returned while unlocked.
	 */
	public boolean shapeModified(double x, double y, FlaggedBoundary oldBoundary) {
		if (!isBlocked && ptCross !=null) {
			tagPoints.add(ptCross);
		}
		return !isBlocked;
	}

	/**
	 * Each call flips the lock, so successive calls alternate between finishing and resuming the
	 * same polygon, and unlocking keeps the points. Output is produced only on the locking call
	 * and only with at least three committed points.
	 */
	public boolean shapeBlocked(double x, double y, FlaggedBoundary oldBoundary) {
		isBlocked = !isBlocked;
		if (isBlocked) {
			ptCross =null;
			if (tagPoints.size() > 2) {
				if (outputAction == OutputAction.MESSAGE) {
					if (outputData == OutputData.GEOMETRY) {
					} else if (outputData == OutputData.HANDENTS) {
						sendHandentsMessage();
					}
				} else {
					if (outputData == OutputData.GEOMETRY) {
						// One extra slot repeats the first vertex to close the ring, and the first
						// entry carries the "K+" tag: with vertices p0, p1, p2 the array is K+ p0,
						// p1, p2, p0.
						SelectionPoint[] ediPoints = new SelectionPoint[tagPoints.size()+1];
						Point2D.Double ptNext =(Point2D.Double)tagPoints.get(0);
						ediPoints[0] = new SelectionPoint("K+", ptNext.x, ptNext.y);
						ediPoints[ediPoints.length-1] = new SelectionPoint("", ptNext.x, ptNext.y); //closing
						for (int tagIdx=1; tagIdx<ediPoints.length-1; tagIdx++) {
							ptNext =(Point2D.Double)tagPoints.get(tagIdx);
							ediPoints[tagIdx] = new SelectionPoint("", ptNext.x, ptNext.y);
						}
						fireSelectionTerminated(ediPoints);
					} else if (outputData == OutputData.HANDENTS) {
						triggerHandentsEvent();
					}
				}
			}
		}
		// True only when the locking call leaves at least one committed vertex.
		return isBlocked && isTagDefined();
	}

	/**
	 * Puts the preview exactly at the cursor and reuses the existing point object if there is one;
	 * unlike shapeChanged, it does no findPoint lookup.
	 */
	public boolean shapeEntered(double x, double y, FlaggedBoundary oldBoundary) {
		if (!isBlocked) {
			if (ptCross ==null)
				ptCross = new Point2D.Double();
			ptCross.setLocation(x,y);
		}
		return !isBlocked && ptCross !=null;
	}

	/**
	 * Drops the preview even while locked; a repaint is requested only if there was a preview to
	 * remove.
	 */
	public boolean shapeExited(double x, double y, FlaggedBoundary oldBoundary) {
		boolean redraw =ptCross !=null;
		ptCross =null;
		return redraw;
	}

	public boolean isTagDefined() {
		return tagPoints.size() > 0;
	}

	public void resetTagShape() {
		tagPoints.clear();
		ptCross =null;
		isBlocked =false;
	}

	public Shape getShape() {
        Shape shape =null;
        // The preview counts as a vertex, so one committed point plus the cursor already gives a
        // line; fewer than two vertices give null, which draw skips.
        int tagSize=tagPoints.size()+(ptCross!=null ? 1 : 0);
		if (tagSize > 2) {
			Path2D.Double gp = new Path2D.Double(Path2D.Double.WIND_NON_ZERO);
			Point2D.Double ptNext =(Point2D.Double)tagPoints.get(0);
			gp.moveTo(ptNext.x, ptNext.y);
			for (int tagIdx=1; tagIdx<tagPoints.size(); tagIdx++) {
				ptNext =(Point2D.Double)tagPoints.get(tagIdx);
				gp.lineTo(ptNext.x, ptNext.y);
			}
            if (ptCross!=null)
                gp.lineTo(ptCross.getX(), ptCross.getY());
			gp.closePath();
			// Wrapping the path in an Area splits a self-crossing outline into separate rings
			// under the non-zero rule, and draw measures those rings one by one.
			shape =new java.awt.geom.Area(gp);
		} else if (tagSize == 2) {
            Point2D ptFirst =tagPoints.get(0);
            // With exactly two vertices, the second end is the preview if there is one, else the
            // second committed point.
            Point2D ptSecond =ptCross!=null ? ptCross : tagPoints.get(1);
            shape =new Line2D.Double(ptFirst.getX(), ptFirst.getY(), ptSecond.getX(), ptSecond.getY());
        }
        return shape;
    }

	public void draw(java.awt.Graphics2D g2D) {
		Shape shape =getShape();
		if (shape !=null) {
			g2D.setColor(Color.DARK_GRAY);
			g2D.draw(shape);
			g2D.setColor(Color.MAGENTA);
			g2D.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.2f));
			g2D.fill(shape);
			// The shape holds only straight segments, so two coordinates per segment suffice. Each
			// subpath is measured as its own ring when its close segment is reached; holes run
			// the other way round and so are subtracted.
			java.awt.geom.PathIterator p =shape.getPathIterator(null);
			double[] coords = new double[2];
			java.util.List<java.awt.geom.Point2D> pointsList =new java.util.ArrayList<java.awt.geom.Point2D>();
			double area =0.0;
			while(!p.isDone()) {
			    int segType =p.currentSegment(coords);
			    if (segType == java.awt.geom.PathIterator.SEG_MOVETO)
			        pointsList.clear();
			    if (segType == java.awt.geom.PathIterator.SEG_CLOSE) {
			        // Moving the ring so its first vertex sits at the origin leaves its area
			        // unchanged; it only moves the new points built from the iterator, not
			        // tagPoints.
			        normalize(pointsList);
			        area +=Math.signum(signedRingArea(pointsList)) * getPolyArea(pointsList);
			        pointsList.clear();
			    } else
			        pointsList.add(new Point2D.Double(coords[0], coords[1]));
			    p.next();
			}
			// A Line2D has no close segment, so with two vertices the total stays 0.
			area =Math.abs(area);
			java.awt.Font font =new java.awt.Font("Century Gothic",java.awt.Font.PLAIN, 36);
			String text ="" + Math.round(area) + "m²";
			java.awt.geom.Rectangle2D textBounds = font.getStringBounds(text, g2D.getFontRenderContext());
			java.awt.geom.AffineTransform at =g2D.getTransform();
			// textBounds is in device pixels, and dividing by the x scale turns it into map units
			// so the label is offset by half its size from the centre of the bounds; the height
			// uses the x scale too.
			double x =shape.getBounds2D().getCenterX() - textBounds.getWidth()/(2*at.getScaleX());
			double y =shape.getBounds2D().getCenterY() - textBounds.getHeight()/(2*at.getScaleX());
			g2D.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 1.0f));
			g2D.setFont(font);
			g2D.setColor(Color.BLACK);
			java.awt.geom.AffineTransform textTransform =new java.awt.geom.AffineTransform(at);
			textTransform.translate(x, y);
			// Undoing the map scale after the translation keeps the 36-point font at a fixed
			// screen size at any zoom; the map transform is restored right after drawing.
			textTransform.scale(1.0/at.getScaleX(), 1.0/at.getScaleY());
			g2D.setTransform(textTransform);
			g2D.drawString(text, 0, 0);
			g2D.setTransform(at);
		}
		// Handles are drawn even when there is no shape yet.
		handleControl.draw(g2D);
	}

    /**
     * Calculates the area of polygon
     * does not check for closing (first coordinate == last coordinate)
     */
    public static double getPolyAreaSimple(java.util.List<Point2D.Double> constPointArr) {
        java.util.List<Point2D.Double> pointArr =constPointArr;
        double dfArea =0.0;
        double dfRingArea =0.0;
        int iSize =pointArr.size();
        // Shoelace variant: each vertex's y is multiplied by the x difference of its next and
        // previous neighbours, wrapping at both ends. For the unit square (0,0),(1,0),(1,1),(0,1)
        // the terms are 0, 0, -1 and -1, giving |-2 * 0.5| = 1; an empty list gives 0.
        for (int iIdx=0; iIdx < iSize; iIdx++) {
            double dfX1;
            if (iIdx == iSize-1)
                dfX1 =pointArr.get(0).getX();
            else
                dfX1 =pointArr.get(iIdx+1).getX();
            double dfX2;
            if (iIdx == 0)
                dfX2 =pointArr.get(iSize-1).getX();
            else
                dfX2 =pointArr.get(iIdx-1).getX();
            double dfY =pointArr.get(iIdx).getY();
            dfRingArea +=(dfX1 - dfX2) * dfY;
        }
        dfArea =Math.abs(dfRingArea * 0.5);
        return dfArea;
    }

    /**
     * Signed area under the overlapping x-range of two line segments (P1-P2 and Q1-Q2),
     * bounded by the lower of the two segments
     */
    private static double polyAreaAux (java.awt.geom.Point2D pntRef1, java.awt.geom.Point2D pntRef2, java.awt.geom.Point2D pntRef3, java.awt.geom.Point2D pntRef4) {
        //create working copies
        java.awt.geom.Point2D rP1 =new java.awt.geom.Point2D.Double(pntRef1.getX(), pntRef1.getY());
        // The copies matter because the clipping below moves points with setLocation, which would
        // otherwise change the caller's ring vertices.
        java.awt.geom.Point2D rP2 =new java.awt.geom.Point2D.Double(pntRef2.getX(), pntRef2.getY());
        java.awt.geom.Point2D rQ1 =new java.awt.geom.Point2D.Double(pntRef3.getX(), pntRef3.getY());
        java.awt.geom.Point2D rQ2 =new java.awt.geom.Point2D.Double(pntRef4.getX(), pntRef4.getY());
        
        // Each segment must come with its left end first, and getPolyArea passes them that way;
        // segments whose x ranges do not overlap add nothing.
        if (rP2.getX() <= rQ1.getX()) return 0.0;
        if (rP1.getX() > rQ2.getX()) return 0.0;

        // The swap makes P the segment that starts further left, so the shared range begins at
        // Q1.x.
        if (rQ1.getX() < rP1.getX()) {
            java.awt.geom.Point2D rP =rP1;
            rP1 =rQ1;
            rQ1 =rP;
            rP =rP2;
            rP2 =rQ2;
            rQ2 =rP;
        }

        // Both segments are clipped to their shared x range: P's start moves along its line to
        // Q1.x, and the segment reaching further right is cut at the other's right end. After
        // this, P and Q span the same interval.
        if (rP2.getX() < rQ2.getX()) {
            double tmpY =rP1.getY() + (rP2.getY() - rP1.getY()) * (rQ1.getX()-rP1.getX()) / (rP2.getX()-rP1.getX());
            double tmpX =rQ1.getX();
            rP1.setLocation(tmpX, tmpY);
            tmpY =rQ1.getY() + (rQ2.getY() - rQ1.getY()) * (rP2.getX()-rQ1.getX()) / (rQ2.getX()-rQ1.getX());
            tmpX =rP2.getX();
            rQ2.setLocation(tmpX, tmpY);
        } else {
            double tmpY =rP1.getY() + (rP2.getY() - rP1.getY()) * (rQ1.getX()-rP1.getX()) / (rP2.getX()-rP1.getX());
            double tmpX =rQ1.getX();
            rP1.setLocation(tmpX, tmpY);
            tmpY =rP1.getY() + (rP2.getY() - rP1.getY()) * (rQ2.getX()-rP1.getX()) / (rP2.getX()-rP1.getX());
            tmpX =rQ2.getX();
            rP2.setLocation(tmpX, tmpY);
        }        

        // If P is lower or equal at both ends, the result is the trapezoid between P and y = 0,
        // which is negative where y is negative.
        if (rP1.getY() <= rQ1.getY() && rP2.getY() <= rQ2.getY()) {
			return 0.5 * (rP2.getX() - rP1.getX()) * (rP1.getY() + rP2.getY());
        }
        
        if (rP1.getY() >= rQ1.getY() && rP2.getY() >= rQ2.getY()) {
			return 0.5 * (rQ2.getX() - rQ1.getX()) * (rQ1.getY() + rQ2.getY());
        }

		// Otherwise the segments cross: dfX is where their heights are equal and dfY is P's height
		// there. For P (0,0)-(2,2) and Q (0,2)-(2,0), dfX = 4/4 = 1 and dfY = 1, and the two
		// trapezoids under the lower pieces give 0.5 * (1 + 1) = 1.
		double dfX = rP1.getX() + (rQ1.getY() - rP1.getY()) * (rP2.getX()-rP1.getX()) / (rP2.getY()-rP1.getY() - rQ2.getY()+rQ1.getY());
		double dfY = rP1.getY() + (rP2.getY() - rP1.getY()) * (dfX-rP1.getX()) / (rP2.getX()-rP1.getX());

		// If P starts lower, it bounds the left part and Q bounds the right part; otherwise the
		// roles swap.
		if (rP1.getY() <= rQ1.getY()) {
			return  0.5 * ((dfX - rP1.getX()) * (rP1.getY() + dfY) + (rQ2.getX() - dfX) * (dfY + rQ2.getY()));
		} else {
			return  0.5 * ((dfX - rQ1.getX()) * (rQ1.getY() + dfY) + (rP2.getX() - dfX) * (dfY + rP2.getY()));
		}        
    }

    /**
     * Calculates the area of a polygon as the overlapping area of the polygon with itself
     */
    public static double getPolyArea(java.util.List<Point2D> vertArr) {
        java.util.List<Point2D> vertArr1 = vertArr;
        java.util.List<Point2D> vertArr2 = vertArr;
        int j, i1, j1;

        int iRing1Size = vertArr1.size(), iRing2Size = vertArr2.size();

        // Fewer than three vertices enclose nothing and give 0.
        if (iRing1Size < 3 || iRing2Size < 3) return 0.0;
        double dfArea =0.0;

        // For every pair of non-vertical edges, polyAreaAux gives the signed area under the lower
        // edge, taken as + when both edges run the same way along x and - otherwise. In the unit
        // square only the top edge paired with itself lies above height zero; it runs leftward
        // both times, so it adds +1 and the area is 1.
        for (int i = 0; i < iRing1Size; i++) {
            if (i + 1 == iRing1Size)
                i1 = 0;
            else
                i1 = i + 1;

            //skip vertical line segments
            if (vertArr1.get(i1).getX() == vertArr1.get(i).getX())
                continue;

            java.awt.geom.Point2D rA, rB, rC, rD;
            int iSign1;

            // Edges are passed to polyAreaAux left end first, and iSign1 records whether that
            // reversed the edge.
            if (vertArr1.get(i1).getX() < vertArr1.get(i).getX()) {
                iSign1 = -1;
                rA = vertArr1.get(i1);
                rB = vertArr1.get(i);
            } else {
                iSign1 = +1;
                rA = vertArr1.get(i);
                rB = vertArr1.get(i1);
            }

            //--- line segment between two vertex A and B from geometry 1

            double dfAWrk = 0.0;
            for (j = 0; j < iRing2Size; j++) {
                if (j + 1 == iRing2Size)
                    j1 = 0;
                else
                    j1 = j + 1;
                //skip vertical line segments
                if (vertArr2.get(j1).getX() == vertArr2.get(j).getX())
                    continue;

                int iSign2;
                if (vertArr2.get(j1).getX() < vertArr2.get(j).getX()) {
                    iSign2 = -iSign1;
                    rC = vertArr2.get(j1);
                    rD = vertArr2.get(j);
                } else {
                    iSign2 = iSign1;
                    rC = vertArr2.get(j);
                    rD = vertArr2.get(j1);
                }


                //--- line segment between two vertex C and D from geometry 2
                dfAWrk += iSign2 * polyAreaAux(rA, rB, rC, rD);
            }
            dfArea += dfAWrk;
        }

        // The sign of the sum follows the ring's direction, so only the magnitude is returned.
        return Math.abs(dfArea);
    }

	/**
	 * Signed shoelace area of one ring; the sign gives its direction.
	 */
	private static double signedRingArea(java.util.List<Point2D> ring) {
		double sum =0.0;
		// The modulo wraps the last vertex back to the first. The result is positive for
		// counter-clockwise order with y pointing up, and an empty ring gives 0 because the loop
		// does not run.
		for (int i=0; i<ring.size(); i++) {
			Point2D a =ring.get(i);
			Point2D b =ring.get((i+1) % ring.size());
			sum +=a.getX()*b.getY() - b.getX()*a.getY();
		}
		return 0.5 * sum;
	}

	/**
	 * Shifts every point in place by the first point's offset, which changes the caller's point
	 * objects; a null or empty list is left alone.
	 */
	public static void normalize (java.util.List<java.awt.geom.Point2D> data) {
		if (data !=null && data.size() >0) {
			double dX,dY,newX,newY;
			// The offset is read before the loop because the first point is itself reset to (0,0)
			// in the first pass.
			dX =data.get(0).getX();
			dY =data.get(0).getY();
			for(int index=0;index<data.size(); index++) {
				newX =data.get(index).getX()-dX;
				newY =data.get(index).getY()-dY;
				data.get(index).setLocation(newX,newY);
			}
		}	
	}
}
