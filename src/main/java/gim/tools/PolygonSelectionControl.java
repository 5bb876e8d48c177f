/*
 * Builds a polygon selection from points the user places, then reports it when the user pauses the
 * control. shapeEntered follows the raw cursor, shapeChanged replaces the live point with what
 * handleControl finds, and shapeModified appends that point to tagPoints and moves ptBase.
 * getShape joins the stored points and the live point into a closed Area, or a thin box when there
 * are only two, and draw paints it. shapeBlocked toggles the pause, and on entering it sends a
 * message or fires an event, depending on outputAction and outputData.
 */
package gim.tools;

import gim.adapter.MapObjectBag;
import gim.core.FlaggedBoundary;
import gim.core.Layer;
import gim.core.Layers;
import gim.graph.GraphicsItem;
import gim.graph.PointExt2D;
import gim.graph.VectorExt2D;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * This class handles finite tag shapes, composed of polygonal paths.
 */
public class PolygonSelectionControl extends SelectionTerminatedNotification implements DrawableSelection, MarkingSelection
{
	/** Flatness parameter for path iterator */
	static final float FLATNESS = 0.1f; 

	/**
	 * Tag points
	 */
	private ArrayList<Point2D.Double> tagPoints;

	/**
	 * Tag base point
	 */
	private Point2D.Double ptBase;
	
	/**
	 * Control tag point
	 */
	private Point2D.Double tagPoint;

	/**
	 * Block flag
	 */
	private boolean isBlocked;

	/**
	 * Holds reference to handle finder
	 */
	private HandleControl handleControl;

	public PolygonSelectionControl(MapObjectBag mapObjectBag, 
            final OutputAction outputAction, final OutputData outputData, final PointExt2D inputPoint)
    {
        super(mapObjectBag);
        
        tagPoints = new ArrayList<Point2D.Double>();
        // Double.MIN_VALUE, the smallest positive double, marks a coordinate as unset, both here
        // and for the incoming inputPoint.
        ptBase = new Point2D.Double(Double.MIN_VALUE, Double.MIN_VALUE);
        
        // The input point is used only when both coordinates are set; it then becomes the first
        // tag point and the base.
        if (inputPoint.x != Double.MIN_VALUE && inputPoint.y != Double.MIN_VALUE)
        {
        	tagPoints.add(new Point2D.Double(inputPoint.x, inputPoint.y));

            ptBase.x = inputPoint.x;
            ptBase.y = inputPoint.y;
        }
        
        tagPoint = null;
        isBlocked = false;
        
        this.doHighlightObjects = true;
        this.typeMask = GraphicsItem.Type.ALL_APPTYPES.getValue(); 
        this.outputAction = outputAction;
        this.outputData = outputData;
    	// ptBase goes to HandleControl here and is later updated field by field in shapeModified,
    	// never replaced, so this same object always carries the latest base.
    	handleControl = new HandleControl(mapObjectBag, ptBase);
    }
    
	public PolygonSelectionControl(final boolean doHighlightObjects, final long cPointerToArray,
	        final PointExt2D inputPoint, final Layer[] layers, final int typeMask, 
            final OutputAction outputAction, final OutputData outputData, MapObjectBag mapObjectBag)
    {
        // Runs the main constructor first, then overrides its highlight flag and type mask and
        // adds the container pointer and layers.
        this(mapObjectBag, outputAction, outputData, inputPoint);
    
        this.doHighlightObjects = doHighlightObjects; 
        this.cContainer = cPointerToArray;
        this.layers = new Layers(layers);
        this.typeMask = typeMask;
    }
	
    /**
     * Find chain points that fall out of the path composed by other chain points.
     * 
     * @param x argument cursor position
     * @param y argument cursor position
     * @return same a argument position if it doesn't make chain intersection, 
     * otherwise null
     */
    private Point2D.Double validPoint(double x, double y)
    {
		boolean isProper;
    	Point2D.Double validPoint = new Point2D.Double(x, y);
    	
    	// With fewer than three chain points the candidate is always returned unchanged. Otherwise
    	// the lines from the candidate to the first and to the last point are tested against each
    	// chain segment, and the loop stops at the first crossing.
    	if (tagPoints.size() > 2)
    	{
    		Point2D.Double ptFirst = tagPoints.get(0);
    		Point2D.Double ptLast = tagPoints.get(tagPoints.size() - 1);
    		Point2D.Double ptFrom = null, ptTo = null;

    		isProper = true;
    		for (int ptIdx = 0; isProper && ptIdx < tagPoints.size() - 1; ptIdx++)
    		{
    			ptFrom = tagPoints.get(ptIdx);
        		ptTo = tagPoints.get(ptIdx + 1);
                isProper = 
					!gim.graph.VectorExt2D.intersect(validPoint, ptFirst, ptFrom, ptTo) 
					&&
					!gim.graph.VectorExt2D.intersect(validPoint, ptLast, ptFrom, ptTo); 
				if (!isProper)
				{
					validPoint = null;
				}
    		}
    	}
    	
    	return validPoint;
    }
    
	public boolean shapeChanged(double x, double y, FlaggedBoundary boundary)
	{
		if (!isBlocked)
			tagPoint = handleControl.findPoint(x, y, boundary);
		
		// A redraw is needed if points are stored or a point was found near the cursor.
		return !isBlocked && (isTagDefined() || tagPoint != null); 
    }
	
	public boolean shapeModified(double x, double y, FlaggedBoundary boundary)
	{
		// A point equal to the last stored one is skipped, so repeated clicks on one spot add no
		// zero-length edge. A copy is stored because shapeEntered writes into tagPoint in place.
		if (!isBlocked && tagPoint != null && 
			(tagPoints.size() == 0 || !(tagPoints.get(tagPoints.size() - 1)).equals(tagPoint)))
		{
			tagPoints.add(new Point2D.Double(tagPoint.x, tagPoint.y));
			ptBase.x = tagPoint.x;
			ptBase.y = tagPoint.y;
		}

		return !isBlocked && isTagDefined();
	}
	
	public boolean shapeBlocked(double x, double y, FlaggedBoundary boundary)
	{
		// Each call flips the pause state, and output is produced only when the control enters the
		// paused state.
		isBlocked = !isBlocked;
		if (isBlocked)
		{
			tagPoint = null;
			if (outputAction == OutputAction.MESSAGE)
			{
				if (outputData == OutputData.GEOMETRY)
				;
				else if (outputData == OutputData.HANDENTS)
				{
					// When highlighting is off and the polygon has at least three points, the
					// visible items under the shape are looked up with its layers and type mask
					// before the message is sent.
					if (!doHighlightObjects && tagPoints.size() > 2) 
					{
						mapObjectBag.findOnlyVisibleItems(getShape(), getLayers(), getFilteredTypes(), null);
					}
					sendHandentsMessage();
				}
			}
			else 
			{
				if (outputData == SelectionTerminatedNotification.OutputData.GEOMETRY)
				{
                	SelectionPoint[] ediPoints = null;
                	
                	if (tagPoints.size() > 2)
                	{
                		// Holds one more entry than there are points: the first, marked "K+", and
                		// the last both repeat point 0, which closes the ring. Four points give
                		// K+P0, P1, P2, P3, P0; with fewer than three, null is passed on.
                		ediPoints = new SelectionPoint[tagPoints.size() + 1];
                		Point2D.Double ptNext = tagPoints.get(0);
                	
                		ediPoints[0] = new SelectionPoint("K+", ptNext.x, ptNext.y);
                		ediPoints[ediPoints.length - 1] = new SelectionPoint("", ptNext.x, ptNext.y);
	                
                		for (int tagIdx = 1; tagIdx < ediPoints.length - 1; tagIdx++)
                		{
                			ptNext = tagPoints.get(tagIdx);
                			ediPoints[tagIdx] = new SelectionPoint("", ptNext.x, ptNext.y);
                		}
                	}
                	
                	this.fireSelectionTerminated(ediPoints);
				}
				else if (outputData == SelectionTerminatedNotification.OutputData.HANDENTS)
				{
					if (!doHighlightObjects && tagPoints.size() > 2) 
					{
						mapObjectBag.findOnlyVisibleItems(getShape(), getLayers(), getFilteredTypes(), null);
					}
    				triggerHandentsEvent();
					mapObjectBag.graphicsItemStore.storeCurrent();
				}
			}
		}
		
		// True only when the control has just been paused and holds at least one point.
		return isBlocked && isTagDefined();
    }

	public boolean shapeEntered(double x, double y, FlaggedBoundary boundary)
	{
		if (!isBlocked)
		{
			// Reuses the existing object, so anything that keeps this reference sees it move.
			if (tagPoint == null) tagPoint = new Point2D.Double();
			tagPoint.x = x;
			tagPoint.y = y;
		}
						
		return !isBlocked && isTagDefined();
	}
	
	public boolean shapeExited(double x, double y, FlaggedBoundary boundary)
	{
		return !isBlocked && isTagDefined();
	}
	
	public boolean isTagDefined()
	{
		return tagPoints.size() > 0;
	}
	
	public void resetTagShape()
	{
		tagPoints.clear();
		tagPoint = null;
		isBlocked = false;
	}

	public Shape getShape()
	{
		Shape shape = null;
		// Counts the live point too. Two stored points plus a live one give 3, which yields a
		// polygon.
		int tagSize = tagPoints.size() + (tagPoint != null ? 1 : 0);
		
		if (tagSize > 2)
		{
			Path2D.Double gp = new Path2D.Double(Path2D.Double.WIND_NON_ZERO);
			Point2D.Double ptNext = tagPoints.get(0);

			gp.moveTo(ptNext.x, ptNext.y);
			
			for (int tagIdx = 1; tagIdx < tagPoints.size(); tagIdx++)
			{
				ptNext = tagPoints.get(tagIdx);
				gp.lineTo(ptNext.x, ptNext.y);
			}
			
			if (tagPoint != null)
				gp.lineTo(tagPoint.x, tagPoint.y);

			gp.closePath();
	
			shape = new Area(gp);
		}
		else if (tagSize == 2)
		{
			Point2D.Double ptFirst = tagPoints.get(0);
			Point2D.Double ptSecond = (tagPoint != null) ? tagPoint : tagPoints.get(1);
		
			shape = VectorExt2D.getBox(ptFirst, ptSecond, 0.000001);
		}
		
		return shape;
	}

	public void draw(Graphics2D g2D)
	{
		Shape shape = getShape();
		
		if (shape != null)
		{
			// Saves the composite so the 0.2 alpha used for the fill does not carry over to later
			// drawing; the outline is drawn first at full opacity.
			Composite savedAC = g2D.getComposite();
			
			g2D.setColor(Color.darkGray);
	    	g2D.draw(shape);
	    	g2D.setColor(Color.green);
			g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2F));
	    	g2D.fill(shape);
			g2D.setComposite(savedAC);
		}
		
		// The handle is drawn only while the control is active and has a live point.
		if (!isBlocked && tagPoint != null)
			handleControl.draw(g2D);
	}

	/** when markings are filled */
	public boolean isHighlightOn()
	{
		return doHighlightObjects;
	}

	/** get object type selection mask */
	public int getFilteredTypes()
	{
		return this.typeMask;
	}
	
	/**
	 * Return associated layer collection.
	 */
	public gim.core.Layers getLayers()
	{
		return layers;
	}
}
