package gim.tools;

import gim.adapter.MapObjectBag;
import gim.core.CoordinateTransform;
import gim.core.FlaggedBoundary;
import gim.core.Layers;
import gim.graph.GraphicsItem;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * This class handles multiple map object selection.
 */
public class MultiSelectionControl extends SelectionTerminatedNotification implements MarkingSelection
{
	/**
	 * List of rectangles
	 */
	private ArrayList tagRectangles;

	/**
	 * Selection rectangle
	 */
	private Rectangle2D.Double tagRectangle;

	/**
	 * Control blocked flag state
	 */
	public boolean isBlocked;

	/**
	 * Cursor square side to find map objects
	 */
	private int cursorSize;

	/**
	 * Represents coordinate system
	 */
	private CoordinateTransform coordinateSystem;
	
	/**
	 * Create multi selection control.
	 * 
	 * @param mapObjectBag map object container reference
	 */
	public MultiSelectionControl(final MapObjectBag mapObjectBag)
	{
		super(mapObjectBag);
		tagRectangles = new ArrayList();
		tagRectangle = null;
		isBlocked = false;
		coordinateSystem = mapObjectBag.coordinateSystem;
	}
	
	/** Set cursor size. 
	 * 
	 * @param cursorSize - cursor size in screen pixels
	 */
	public void setCursorSize(int cursorSize)
	{
		this.cursorSize = cursorSize;
	}

	/**
	 * Set or reset tag rectangle, define cursor shape and size after it.
	 * 
	 * @param x horizontal coordinate of current cursor location
	 * @param y vertical coordinate of current cursor location
	 * @param boundary boundary to restrict user motion
	 * @return true if redraw is necessary
	 */
	public boolean shapeChanged(double x, double y, FlaggedBoundary boundary)
	{
		if (!isBlocked)
		{
			double length = cursorSize / coordinateSystem.ratioXY;
			// The cursor sits at the rectangle corner with the smallest x and largest y; with
			// length 5 and cursor (100, 50) it covers x 100..105 and y 45..50.
			tagRectangle = new Rectangle2D.Double(x, y - length, length, length);
		}
			
		return !isBlocked && isTagDefined(); 
	}
	
	/**
	 * Add current tag rectangle to the list of selection rectangles.
	 * 
	 * @param x horizontal coordinate of current cursor location
	 * @param y vertical coordinate of current cursor location
	 * @param boundary boundary to restrict user motion
	 * @return true if redraw is necessary
	 */
	public boolean shapeModified(double x, double y, FlaggedBoundary boundary)
	{
		if (!isBlocked)
		{
			double length = cursorSize / coordinateSystem.ratioXY;
			// Commits a fresh rectangle at the cursor rather than the floating one, so later moves
			// cannot change it.
			tagRectangles.add(new Rectangle2D.Double(x, y - length, length, length));
		}

		return !isBlocked && isTagDefined();
	}
	
	/**
	 * Used to pause selection or return back to user motion. 
	 * 
	 * @param x - horizontal coordinate of current cursor location
	 * @param y - vertical coordinate of current cursor location
	 * @param boundary - boundary to restrict user motion
	 * @return - true if redraw is necessary
	 */
	public boolean shapeBlocked(double x, double y, FlaggedBoundary boundary)
	{
		// Toggles pause. On pausing, the floating rectangle is dropped before the event fires, so
		// the result covers committed rectangles only. After resuming, no rectangle shows until
		// the cursor next moves.
		isBlocked = !isBlocked;
		if (isBlocked)
		{
			tagRectangle = null;
			triggerHandentsEvent();
		}
		
		return true;
    }

	/**
	 * Reset selection rectangle, but only when control is not on pause.
	 * 
	 * @param x - horizontal coordinate of current cursor location
	 * @param y - vertical coordinate of current cursor location
	 * @param boundary - boundary to restrict user motion
	 */
	public boolean shapeEntered(double x, double y, FlaggedBoundary boundary)
	{
		if (!isBlocked)
		{
			double length = cursorSize / coordinateSystem.ratioXY;
			tagRectangle = new Rectangle2D.Double(x, y - length, length, length);
		}
						
		return !isBlocked && isTagDefined();
	}
	
	/**
	 * Clear selection rectangle, but only when control is not on pause.
	 * 
	 * @param x - horizontal coordinate of current cursor location
	 * @param y - vertical coordinate of current cursor location
	 * @param boundary - boundary to restrict user motion
	 */
	public boolean shapeExited(double x, double y, FlaggedBoundary boundary)
	{
		if (!isBlocked) tagRectangle = null;
		
		return !isBlocked;
	}
	
	/**
	 * Check whether tag is defined.
	 * 
	 * @return true if tag is defined, false otherwise
	 */
	public boolean isTagDefined()
	{
		// The floating rectangle counts too, so a moving cursor alone makes the tag defined.
		return (tagRectangles.size() + (tagRectangle != null ? 1 : 0)) > 0;
	}
	
	/**
	 * Reset tag and reset control state.
	 */
	public void resetTagShape()
	{
		tagRectangles.clear();
		tagRectangle = null;
		isBlocked = false;
	}

	/**
	 * Get shape associated with tag.
	 * 
	 * @return tag shape
	 */
	public Shape getShape()
	{
		Area area = null;
		
		// Null when nothing is tagged; otherwise the union of all rectangles, with overlaps merged
		// into one outline.
		if ((tagRectangles.size() + (tagRectangle != null ? 1 : 0)) > 0)
		{
			area = new Area();
			for (int tagIdx = 0; tagIdx < tagRectangles.size(); tagIdx++)
			{
				area.add(new Area((Rectangle2D.Double)tagRectangles.get(tagIdx)));
			}

			if (tagRectangle != null)
			{
				area.add(new Area(tagRectangle));
			}
		} 

		return area;
	}

	/** when markings are filled */
	public boolean isHighlightOn()
	{
		return true;
	}

	/**
	 * Return object type selection mask.
	 * 
	 * @return object type selection mask
	 */
	public int getFilteredTypes()
	{
		return GraphicsItem.Type.ALL_APPTYPES.getValue(); 
	}
	
	/**
	 * Return all search layers.
	 * 
	 * @return layer collection  
	 */
	public Layers getLayers()
	{
		return null;
	}
}
