package gim.tools;

import gim.adapter.MapObjectBag;
import gim.core.FlaggedBoundary;
import gim.graph.GlyphVectorExt2D;
import gim.graph.VectorExt2D;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * This class implements measure selection.
 */
public class MeasureSelectionControl extends SelectionControlListener implements DrawableSelection
{
	/** marking points */
	public ArrayList tagPoints;

	/** selection cross point */
	public Point2D.Double ptCross;

	/** block flag*/
	public boolean isBlocked;

	/** cursor size in screen pixels */
	public int cursorSize;

	/** access to associated map object container */
	private MapObjectBag mapObjectBag;

	/** to handle selection handles */
	private HandleControl handleControl;

	/**
	 * Create measure selection control.
	 * 
	 * @param mapObjectBag map object container reference
	 */
	public MeasureSelectionControl(final MapObjectBag mapObjectBag)
	{
		// Converts the cursor size from screen pixels to map units; with cursorSize 10 and ratioXY
		// 2 the search circle, centred on (x, y), is 5 units across.
		super(mapObjectBag.getTagStackControl());
		this.mapObjectBag = mapObjectBag;
		tagPoints = new ArrayList();
		ptCross = null;
		isBlocked = false;
		handleControl = new HandleControl(mapObjectBag);
	}

	/** Set search cursor size.
	 * 
	 * @param cursorSize - cursor size in screen pixels 
	 */
	public void setCursorSize(int cursorSize)
	{
		this.cursorSize = cursorSize;
	}

	/** Find selection cross point.
	 * 
	 * @param x - cursor point horizontal coordinate
	 * @param y - cursor point vertical coordinate
	 */
	public Point2D.Double findCrossPoint(double x, double y)
	{
		Point2D.Double resPt = null;
		double length = cursorSize / mapObjectBag.coordinateSystem.ratioXY;

		MapObjectBag.FindMarkedShapesReturn result = mapObjectBag.findMarkedShapes(
				new Ellipse2D.Double(x - length/2, y - length/2, length, length)
				);

		Line2D.Double crossLine = result.line;
		// A marked line inside the circle snaps the point onto it, limited to half the circle
		// width; otherwise the cursor point is used, so this method never returns null.
		if (crossLine != null)
		{
			// Find cross point on the line
			resPt = VectorExt2D.pointOnLine(new Point2D.Double(x, y), (Point2D.Double)crossLine.getP1(), (Point2D.Double)crossLine.getP2(), length/2);
		}
		else
		{
			resPt = new Point2D.Double(x, y);
		}
		return resPt;
	}

	/**
	 * While blocked the cross point stays frozen; a redraw is requested only when a handle point
	 * was found.
	 */
	public boolean shapeChanged(double x, double y, FlaggedBoundary boundary)
	{
		if (!isBlocked)
			ptCross = handleControl.findPoint(x, y, boundary);
		
		return !isBlocked && ptCross != null; 
    }
	
	/**
	 * Commits the current cross point as a measure vertex; the ptCross object itself is stored,
	 * not a copy.
	 */
	public boolean shapeModified(double x, double y, FlaggedBoundary boundary)
	{
		if (!isBlocked && ptCross != null)
			tagPoints.add(ptCross);

		return !isBlocked;
	}
	
	/**
	 * Undoes the last vertex whatever the block flag; an empty list is left as is, and a redraw is
	 * always requested.
	 */
	public boolean shapeBlocked(double x, double y, FlaggedBoundary boundary)
	{
		if (tagPoints.size() > 0)
			tagPoints.remove(tagPoints.size() - 1);
		
		return true;
    }

	public boolean shapeEntered(double x, double y, FlaggedBoundary boundary)
	{
		if (!isBlocked)
			ptCross = findCrossPoint(x, y);
						
		return !isBlocked && ptCross != null; 
	}
	
	public boolean shapeExited(double x, double y, FlaggedBoundary boundary)
	{
        // Redraw only if a cross point was showing before it is cleared.
        boolean redraw = ptCross != null;
        
		ptCross = null;
		
		return redraw;
	}
	
	public boolean isTagDefined()
	{
		return tagPoints.size() > 0;
	}
	
	public boolean isTagMarker()
	{
		return false;
	}
	
	public boolean isTagDrawable()
	{
		return true;
	}
	
	public void resetTagShape()
	{
		tagPoints.clear();
		ptCross = null;
		isBlocked = false;
	}

	public Shape getShape()
	{
		Shape shape = null;
		double length = cursorSize / mapObjectBag.coordinateSystem.ratioXY;
		
		// The cursor dot is three quarters of the cursor size wide; with length 8 it is a circle
		// of diameter 6 centred on ptCross. No cross point gives a null shape.
		if (ptCross != null)
	    	shape = new Area(
	    			new Ellipse2D.Double(
	    					ptCross.x - length * 0.375,
		    				ptCross.y - length * 0.375,
		    				length * 0.75,
		    				length * 0.75
					)
			);
	
		return shape;
	}
	
	/** 
	 * Draw measure selector. 
	 * 
	 * @param g2D a graphics context
	 */
	public void draw(Graphics2D g2D)
	{
		if (tagPoints.size() > 0)
		{
			double totalLength = 0;

			Point2D.Double tag1Point = null;

			// Runs one step past the list so the last segment goes from the last vertex to the
			// live cross point; the first step only seeds tag1Point, and a null ptCross makes the
			// extra step draw nothing.
			for (int idxPt = 0; idxPt <= tagPoints.size(); idxPt++)
			{
				Point2D.Double tag2Point = (idxPt < tagPoints.size()) ?
						(Point2D.Double)tagPoints.get(idxPt) : ptCross;
				if (tag2Point != null && tag1Point != null)
				{
					// Scale is read from the current transform, so sizes divided by it stay
					// constant in screen pixels at any zoom.
					double ratioXY = g2D.getTransform().getScaleX();
					double length = cursorSize / ratioXY;
					
					g2D.setColor(Color.red);
					g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7F));
			    	g2D.fill(
			    			new Area(
			    					new Ellipse2D.Double(
			    				tag1Point.x - length * 0.375,
			    				tag1Point.y - length * 0.375,
			    				length * 0.75,
			    				length * 0.75
						)
		    			)
		    		);
			    	g2D.fill(
			    			new Area(
			    					new Ellipse2D.Double(
			    				tag2Point.x - length * 0.375,
			    				tag2Point.y - length * 0.375,
			    				length * 0.75,
			    				length * 0.75
						)
		    			)
		    		);

					// Two screen pixels wide at any zoom.
					g2D.setStroke(new BasicStroke((float)(2 / ratioXY), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 12.0f));
					g2D.setColor(Color.darkGray);

					// Draw line segment between two tag points
			    	Path2D.Double linePath2D = new Path2D.Double();
			    	
			    	linePath2D.moveTo(tag1Point.x, tag1Point.y);
			    	linePath2D.lineTo(tag2Point.x, tag2Point.y);
			    	g2D.draw(linePath2D);
			    	
			    	// Calculate glyph position and angle
			    	double xPos = (tag1Point.x + tag2Point.x) / 2;
			    	double yPos = (tag1Point.y + tag2Point.y) / 2;
			    	double angle = gim.graph.VectorExt2D.getAngleX(tag1Point, tag2Point);
			    	byte sign = 1;
			    	
			    	// Labels whose angle lies between PI/2 and 3*PI/2 are turned half a turn so
			    	// they never read upside down; sign records the flip for the total label
			    	// offset.
			    	if (angle >= Math.PI / 2 && angle <= 3 * Math.PI / 2)
			    	{
			    		angle = angle + Math.PI;
			    		sign = -1;
			    	}
			    	
			    	// Calculate segment length
			    	VectorExt2D vector = new VectorExt2D(tag1Point, tag2Point);
			    	// Rounds to two decimals, so 3.14159 becomes 3.14; the total adds these
			    	// rounded values and therefore matches the sum of the shown labels.
			    	double lineLength = (Math.round(vector.getLength() * 100)) / 100.0;
			    	
			    	totalLength += lineLength;
			    	
			    	// Define glyph with segment length number
			    	GlyphVectorExt2D glyph = mapObjectBag.getDefaultGlyphFactory().createGlyph(
							String.valueOf(lineLength), 
							0.0,
							0.0,
							14, 
							angle,
							17, 
							2,
							Double.MIN_VALUE, 
							Double.MIN_VALUE, 
							Color.BLACK, 
							null);
			    	
					// The saved transform is restored after each segment; without that the
					// translate and scale of every label would stack up.
					AffineTransform savedAT = g2D.getTransform();
					AffineTransform glyphAT = new AffineTransform(savedAT);
				
			    	// Translate to init glyph position
					glyphAT.translate(xPos, yPos);
					
					// When zoomed all kind of transverissmaions are possible (zooming, panning, rotating, mirroring, etc.)
					// that gives coordinate system different for different parts of the map.
					// To draw glyph, first inverse scaling value was used.
					// Glyph scale transform wasn't used to avoid negative scaling that makes glyph upside down.
					// Inverse ratio scaling keeps glyph size more or less constant
					glyphAT.scale(1 / ratioXY, 1 / ratioXY);
					g2D.setTransform(glyphAT);
					
					// Draw black glyph
					glyph.draw(g2D, Color.BLACK, gim.adapter.MapObjectBag.RenderMode.Screen);

					// Draw total length number when approppriate
					if (idxPt != 1 && idxPt == tagPoints.size() && lineLength > 0)
					{
						// Define glyph with total segment length number
						GlyphVectorExt2D glyphTotal = mapObjectBag.getDefaultGlyphFactory().createGlyph(
								"(" + String.valueOf((Math.round(totalLength * 100)) / 100.0) + ")", 
								0.0,
								0.0,
								14, 
								angle, 
								5, 
								2,
								Double.MIN_VALUE, 
								Double.MIN_VALUE, 
								Color.GREEN, 
								null);
						
						// Translate to init glyph position
						glyphAT = new AffineTransform(savedAT);
						// Offsets the total label perpendicular to the segment by the cursor size
						// in pixels: (-vy, vx) / length is the unit normal, so vector (3, 4),
						// length 5 and shift 10 give (-8, 6), flipped by sign with the label.
						double shift = cursorSize / ratioXY;
						glyphAT.translate(
								tag2Point.x - sign * (vector.vy / lineLength) * shift, 
								tag2Point.y + sign * (vector.vx / lineLength) * shift
								);
						
						// When zoomed all kind of transverissmaions are possible (zooming, panning, rotating, mirroring, etc.)
						// that gives coordinate system different for different parts of the map.
						// To draw glyph, first inverse scaling value was used.
						// Glyph scale transform wasn't used to avoid negative scaling that makes glyph upside down.
						// Inverse ratio scaling keeps glyph size more or less constant
						glyphAT.scale(1 / ratioXY, 1 / ratioXY);
						g2D.setTransform(glyphAT);
						
						// Draw green glyph
						glyphTotal.draw(g2D, Color.GREEN, gim.adapter.MapObjectBag.RenderMode.Screen);
					}
					
					// Reset scale transform
					g2D.setTransform(savedAT);

				}
				tag1Point = tag2Point;
			}
		}
		else
		{
			// Without vertices only the yellow cursor dot is shown.
			if (ptCross != null)
			{
		    	g2D.setColor(Color.yellow);
				g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7F));
		    	g2D.fill(getShape());
			}
		}
	
		handleControl.draw(g2D);
	}
}
