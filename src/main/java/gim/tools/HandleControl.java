/*
 * Snaps a cursor position in world coordinates to a nearby geometric feature of the visible map
 * objects. The features are text or symbol anchors, segment ends, real or virtual intersections,
 * arc centers, segment midpoints, the perpendicular foot from a base point, and the nearest point
 * on a line. findPoint builds a square search area around the cursor and collects the visible
 * edges and symbols under it. It breaks them into straight pieces, stored as 2-point arrays, and
 * cubic pieces, stored as 4-point arrays {start, end, control1, control2}. It then runs each mode
 * enabled in the bag's mask in a fixed order and stores the chosen point, its mode and an optional
 * orthogonal correction in fields. getShape, getStateShape and draw read those fields, so they
 * show nothing until findPoint has run and after resetTagShape.
 */
package gim.tools;

import gim.PickSelectionControl;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.core.FlaggedBoundary;
import gim.graph.AreaExt2D;
import gim.graph.DefaultStroke;
import gim.graph.GraphicsItem;
import gim.graph.VectorExt2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/* This class tries to find prescribed geometrical feature within the shape using found textual and graphical items */

public class HandleControl extends DescriptionControlListener implements DrawableSelection
	{
	/**
	 * Each constant carries its own bit, so modes can be combined with OR in the bag's
	 * handleModeMask; findPoint tests each one with a bitwise AND.
	 */
	public enum Mode
		{
		CLOSE_POINT (0x0001),
		LINE_END (0x0002),
		REAL_INTERSECTION (0x0004),
		VIRTUAL_INTERSECTION (0x0008),
		CLOSE_ONLINE (0x0010),
		LINE_CENTER (0x0020),
		PERP_PROJECTION (0x0040),
		ARC_CENTER (0x0080);

		public int value;
		Mode (int value) {this.value = value;}
		}

	/**
	 * Snapped point from the last findPoint, before any orthogonal adjustment; null before the
	 * first call and after resetTagShape, which turns off getShape and draw.
	 */
	private Point2D.Double ptHandleResult;
	/**
	 * Axis-aligned point derived from ptBase and ptHandleResult when the orthogonal constraint
	 * applies, otherwise null; draw uses it for the guide lines and distance labels.
	 */
	private Point2D.Double ptOrtoResult;
	private MapObjectBag mapObjectBag;
	/**
	 * Feature kind that produced ptHandleResult; null when the raw cursor position was kept, so no
	 * marker shape is drawn.
	 */
	private Mode mode;
	/**
	 * Reference point for PERP_PROJECTION and the orthogonal constraint; both are skipped while it
	 * is null, and it is set only by the constructor.
	 */
	private Point2D.Double ptBase;
	/**
	 * Second point returned with the perpendicular projection, written as a side effect of
	 * findPerpProjection and used by draw for the second dashed guide.
	 */
	private Point2D.Double ptPerp;
	/**
	 * Per-instance permission for the orthogonal constraint; it applies only when the bag's
	 * isOrtoOn flag is also set.
	 */
	private boolean isOrtoEnabledByTool;

	/**************************************************************************************
	*
	* Constructor
	*
	***************************************************************************************/

	public HandleControl (MapObjectBag mapObjectBag, Point2D.Double pt, boolean isOrtoEnabledByTool)
		{
		super (mapObjectBag.geometryArrayList, mapObjectBag.changedDescriptionsMap, mapObjectBag);
		this.mapObjectBag = mapObjectBag;
		this.isOrtoEnabledByTool = isOrtoEnabledByTool;
		mode = null;
		ptOrtoResult = null;
		ptHandleResult = null;
		ptPerp = null;
		// The given point is stored by reference, so later changes the caller makes to it affect
		// every later snap.
		ptBase = pt;
		}

	/**************************************************************************************
	*
	* Constructor
	*
	***************************************************************************************/

	public HandleControl (MapObjectBag mapObjectBag)
		{
		// No base point here, so PERP_PROJECTION and the orthogonal constraint can never apply
		// even though orto is allowed.
		this (mapObjectBag, null, true);
		}

	/**************************************************************************************
	*
	* Constructor
	*
	***************************************************************************************/

	public HandleControl (MapObjectBag mapObjectBag, Point2D.Double pt)
		{
		this (mapObjectBag, pt, true);
		}

	/**************************************************************************************
	*
	* Returns handle color
	*
	***************************************************************************************/

	private Color getHandleColor ()
		{
		return mapObjectBag.handleColor;
		}

	/**************************************************************************************
	*
	* Returns cursor size in pixels
	*
	***************************************************************************************/

	private int getCursorHalfSize ()
		{
		return mapObjectBag.handleCursorHalfSize;
		}

	/**************************************************************************************
	*
	* Returns mode mask
	*
	***************************************************************************************/

	private int getModeMask ()
		{
		return mapObjectBag.handleModeMask;
		}

	/**************************************************************************************
	*
	* Returns true if orto is on
	*
	***************************************************************************************/

	private boolean isOrtoOn ()
		{
		return mapObjectBag.isOrtoOn;
		}

	/**************************************************************************************
	*
	* Returns base size of handle marks in pixels
	*
	***************************************************************************************/

	private int getBaseSize ()
		{
		return mapObjectBag.handlePcitoBaseSize;
		}

	/**************************************************************************************
	*
	* Returns handle width in world coords
	*
	***************************************************************************************/

	private float getHandleWidth ()
		{
		// Converts the width in pixels to world units so strokes keep the same screen width at any
		// zoom; for example 2 px at 0.5 world units per pixel gives 1.0.
		return (float) (mapObjectBag.handlePixelWidth * coordinateSystem.getOnePixelSize ());
		}

	/**************************************************************************************
	*
	* Returns length in world coordinate
	*
	***************************************************************************************/

	private double getLength ()
		{
		// Half size of every marker in world units; a base size of 6 px at 0.25 units per pixel
		// gives 1.5, so markers span 3 units.
		return getBaseSize() * coordinateSystem.getOnePixelSize ();
		}

	/*********************************************************************************
	*
	* Returns cross shape
	*
	**********************************************************************************/

	private Shape getCrossShape (double x, double y)
		{
		// Two separate diagonals through (x,y), each reaching length along both axes; the second
		// moveTo keeps them unconnected so an X is drawn.
		double length = getLength ();
		Path2D.Double path = new Path2D.Double ();
		path.moveTo (x-length, y+length);
		path.lineTo (x+length, y-length);
		path.moveTo (x+length, y+length);
		path.lineTo (x-length, y-length);
		return path;
		}

	/*********************************************************************************
	*
	* Returns near shape
	*
	**********************************************************************************/

	private Shape getNearShape (double x, double y)
		{
		// Diagonal, bottom horizontal edge, other diagonal, then closePath draws the top edge,
		// which makes a bow-tie shape.
		double length = getLength ();
		Path2D.Double path = new Path2D.Double ();
		path.moveTo (x-length, y+length);
		path.lineTo (x+length, y-length);
		path.lineTo (x-length, y-length);
		path.lineTo (x+length, y+length);
		path.closePath ();
		return path;
		}

	/*********************************************************************************
	*
	* Returns end of the line shape
	*
	**********************************************************************************/

	private Shape getEndShape (double x, double y)
		{
		double length = getLength ();
		// Radius of the small center dot, 1.5 pixels in world units, drawn inside a square of side
		// 2*length.
		double pixelSizeX = coordinateSystem.getOnePixelSize ()*1.5;
		Path2D.Double path = new Path2D.Double ();
		path.moveTo (x-length, y-length);
		path.lineTo(x+length, y-length);
		path.lineTo(x+length, y+length);
		path.lineTo(x-length, y+length);
		path.closePath ();
		// connect=false keeps the circle a separate subpath instead of joining it to the square's
		// corner.
		path.append(new Ellipse2D.Double (x-pixelSizeX, y-pixelSizeX, pixelSizeX+pixelSizeX, pixelSizeX+pixelSizeX), false);
		return path;
		}

	/*********************************************************************************
	*
	* Returns block shape
	*
	**********************************************************************************/

	private Shape getBlockShape (double x, double y)
		{
		double length = getLength ();
		Path2D.Double path = new Path2D.Double ();
		path.moveTo (x-length, y+length);
		path.lineTo (x+length, y-length);
		path.moveTo (x+length, y+length);
		path.lineTo (x-length, y-length);
		// The same X as the cross marker, inscribed in a circle of radius length.
		path.append(new Ellipse2D.Double (x-length, y-length, length+length, length+length), false);
		return path;
		}

	/*********************************************************************************
	*
	* Returns perpendicular projection
	*
	**********************************************************************************/

	private Shape getPerpShape (double x, double y)
		{
		// Right-angle sign with its corner at (x,y): two legs of 2*length toward +y and +x, plus a
		// small square of side length marking the corner.
		double length = getLength ();
		Path2D.Double path = new Path2D.Double ();
		path.moveTo (x, y+length+length);
		path.lineTo (x, y);
		path.lineTo (x+length+length, y);
		path.moveTo (x, y+length);
		path.lineTo (x+length, y+length);
		path.lineTo (x+length, y);
		return path;
		}
	
	/*********************************************************************************
	*
	* Returns a triangle shape for central point
	*
	**********************************************************************************/

	private Shape getTriangleShape (double x, double y)
		{
		// Equilateral triangle with its centroid at (x,y): the apex is 2h/3 from it and the base
		// h/3 on the other side; length 1.5 gives side 3, height about 2.598, apex at y+1.732 and
		// base at y-0.866.
		double side = 2 * getLength ();
		double height = side * Math.sqrt (3) / 2;
		
		Path2D.Double path = new Path2D.Double ();
		path.moveTo (x, y+2*height/3);
		path.lineTo (x+side/2, y-height/3);
		path.lineTo (x-side/2, y-height/3);
		path.closePath ();
		
		return path;
		}

	/**************************************************************************************
	*
	* Returns circle shape
	*
	***************************************************************************************/

	private Shape getCircleShape (double x, double y)
		{
		double length = getLength ();
		Path2D.Double path = new Path2D.Double ();
		path.append (new Ellipse2D.Double (x-length, y-length, length+length, length+length), false);
		return path;
		}

	/**************************************************************************************
	*
	* Returns dot shape
	*
	***************************************************************************************/

	private Shape getDotShape (double x, double y)
		{
		// Filled dot of radius 0.3*length, used to mark the orthogonal corner point.
		double length = getLength ();
		Path2D.Double path = new Path2D.Double ();
		path.append (new Ellipse2D.Double (x-length*0.3, y-length*0.3, length*0.3+length*0.3, length*0.3+length*0.3), false);
		return path;
		}

	/*************************************************************************************
	*
	* Returns local cursor rectangle
	*
	**************************************************************************************/

	public Shape getCursorRect (double x, double y)
		{
		// Square search area of half side handleCursorHalfSize pixels in world units; 5 px at 0.2
		// units per pixel gives a 2 by 2 square centred on the cursor.
		double length = getCursorHalfSize () * coordinateSystem.getOnePixelSize ();
		Path2D.Double path = new Path2D.Double ();
		path.moveTo (x-length, y-length);
		path.lineTo (x+length, y-length);
		path.lineTo (x+length, y+length);
		path.lineTo (x-length, y+length);
		path.closePath ();
		return path;
		}

	/**************************************************************************************
	*
	* Returns estimated lines single list
	*
	***************************************************************************************/

	private List <Point2D.Double[]> findLines (Shape cursorShape, Shape curveShape)
		{
		// Walks the segments of curveShape and returns those touching the cursor. Line, close and
		// quad segments go in as {from, till}, a quad reduced to its chord. Cubic segments go in
		// as {from, till, ctrl1, ctrl2}. The result is null, not an empty list, when nothing
		// touches.
		List <Point2D.Double[]> lines = null;
		// Only the cursor iterator is flattened; the shape iterator below is not, so cubic
		// segments arrive whole and keep their control points.
		float FLATNESS = 0.1f;
		double cursorPoints [] = new double [6];
		double shapePoints [] = new double [6];
		Point2D.Double ptCursorFirst = new Point2D.Double ();
		Point2D.Double ptCursorFrom = new Point2D.Double ();
		Point2D.Double ptCursorTill = new Point2D.Double ();
		Point2D.Double ptShapeFirst = new Point2D.Double ();
		Point2D.Double ptShapeFrom = new Point2D.Double ();
		Point2D.Double ptShapeTill = new Point2D.Double ();

		PathIterator shapeFlatIterator = curveShape.getPathIterator (null);

		while (!shapeFlatIterator.isDone())
			{
			int shapePointType = shapeFlatIterator.currentSegment (shapePoints);
			ptShapeTill.x = shapePoints [0];
			ptShapeTill.y = shapePoints [1];

			if (shapePointType == PathIterator.SEG_MOVETO)
				{
				// Remembers the subpath start so a later SEG_CLOSE can run back to it.
				ptShapeFirst.x = ptShapeTill.x;
				ptShapeFirst.y = ptShapeTill.y;
				}
			else
				{
				if (shapePointType == PathIterator.SEG_CLOSE)
					{
					ptShapeTill.x = ptShapeFirst.x;
					ptShapeTill.y = ptShapeFirst.y;
					}
				else if (shapePointType == PathIterator.SEG_QUADTO)
					{ptShapeTill.x = shapePoints [2]; ptShapeTill.y = shapePoints [3];}
				else if (shapePointType == PathIterator.SEG_CUBICTO)
					{ptShapeTill.x = shapePoints [4]; ptShapeTill.y = shapePoints [5];}

				// Cubic segments are tested by area crossing of a one-segment path, because the
				// edge-intersection test below works only on straight pieces.
				if (shapePointType == PathIterator.SEG_CUBICTO)
					{
					AreaExt2D cursorArea = new AreaExt2D (cursorShape);
					Path2D.Double curvePath = new Path2D.Double ();
					curvePath.moveTo (ptShapeFrom.x, ptShapeFrom.y);
					curvePath.curveTo (shapePoints [0], shapePoints [1], shapePoints [2], shapePoints [3],  shapePoints [4], shapePoints [5]);

					if (cursorArea.crosses (curvePath))
						{
						if (lines == null) lines = new ArrayList<> ();
						// Order is start, end, first control, second control; later readers
						// reorder to {0,2,3,1} to rebuild the Bezier control sequence.
						lines.add (new Point2D.Double [] {new Point2D.Double (ptShapeFrom.x, ptShapeFrom.y),
							                     			new Point2D.Double (ptShapeTill.x, ptShapeTill.y),
								                            new Point2D.Double (shapePoints [0], shapePoints [1]),
								                            new Point2D.Double (shapePoints [2], shapePoints [3])});
						}
					}
				else
					{
					PathIterator cursorFlatIterator = cursorShape.getPathIterator (null, FLATNESS);
					boolean crossesCursor = false;

					// Stops at the first hit, so each shape segment is added at most once however
					// many cursor edges it crosses.
					while (!cursorFlatIterator.isDone() && !crossesCursor)
						{
						int cursorPointType = cursorFlatIterator.currentSegment (cursorPoints);
						ptCursorTill.x = cursorPoints [0];
						ptCursorTill.y = cursorPoints [1];

						if (cursorPointType == PathIterator.SEG_MOVETO)
							{
							ptCursorFirst.x = ptCursorTill.x;
							ptCursorFirst.y = ptCursorTill.y;
							}
						else
							{
							if (cursorPointType == PathIterator.SEG_CLOSE)
								{
								ptCursorTill.x = ptCursorFirst.x;
								ptCursorTill.y = ptCursorFirst.y;
								}

							// A segment counts if it crosses a cursor edge or if either end lies
							// inside the cursor; the containment tests catch segments lying fully
							// inside the square.
							crossesCursor = VectorExt2D.intersect (ptCursorFrom, ptCursorTill, ptShapeFrom, ptShapeTill)
								                || cursorShape.contains(ptShapeFrom.x, ptShapeFrom.y)
							                    || cursorShape.contains(ptShapeTill.x, ptShapeTill.y);
							if (crossesCursor)
								{
								if (lines == null) lines = new ArrayList<> ();
								lines.add (new Point2D.Double [] {new Point2D.Double (ptShapeFrom.x, ptShapeFrom.y), new Point2D.Double (ptShapeTill.x, ptShapeTill.y)});
								}
							}

						// The cursor's current point advances on every segment, including moveTo,
						// so the next edge starts where this one ended.
						ptCursorFrom.x = ptCursorTill.x;
						ptCursorFrom.y = ptCursorTill.y;
						cursorFlatIterator.next();
						}
					}
				}

			// Advances after every segment, moveTo included, so the next segment starts at the
			// current point and a new subpath starts fresh.
			ptShapeFrom.x = ptShapeTill.x;
			ptShapeFrom.y = ptShapeTill.y;

			shapeFlatIterator.next();
			}

		return lines;
		}

	/**************************************************************************************
	*
	* Returns text points list
	*
	***************************************************************************************/

	private List <Point2D.Double> findPoints (Shape cursorShape, double x, double y)
		{
		// Collects anchors of visible linear texts and symbols under the cursor. When the search
		// finds none, it falls back to the origin of the glyph that findDescription returns for
		// (x,y). Returns null when neither source gives a point.
		List <Point2D.Double> points = null;

		if (cursorShape != null)
			{
			List <GraphicsItem> foundItems = new ArrayList<> ();

			mapObjectBag.findOnlyVisibleItems (cursorShape, null, GraphicsItem.Type.TEXT.getValue() | GraphicsItem.Type.SYMBOL.getValue(), foundItems);

			// foundItems is created locally, so only the size test matters; an empty search result
			// triggers the glyph fallback.
			if (foundItems == null || foundItems.size() <= 0)
				{
				GlyphInfo glyphInfo = findDescription (x, y);

				if (glyphInfo != null && glyphInfo.item != null && glyphInfo.item.glyph != null)
					{
					points = new ArrayList<> ();
					points.add (new Point2D.Double (glyphInfo.item.glyph.xOrg, glyphInfo.item.glyph.yOrg));
					}
				}
			else if (foundItems != null)
				{
				// The inner while drains the iterator and points becomes non-null, so the outer
				// loop body runs once. Items that are neither linear text nor symbol add nothing,
				// and the list can end up empty, which findPoint checks.
				for (Iterator <GraphicsItem> iterator = foundItems.iterator (); iterator.hasNext() && points == null;)
					{
					points = new ArrayList<> ();

					while (iterator.hasNext())
						{
						GraphicsItem item = iterator.next ();

						if (item instanceof GraphicsItem.Text.Linear)
							{
							GraphicsItem.Text.Linear text = (GraphicsItem.Text.Linear) item;
							points.add (new Point2D.Double (text.x, text.y));
							}
						else if (item instanceof GraphicsItem.Symbol)
							{
							GraphicsItem.Symbol symbol = (GraphicsItem.Symbol) item;
							points.add (new Point2D.Double (symbol.x, symbol.y));
							}
						}
					}
				}
			}

		return points;
		}

	/**************************************************************************************
	*
	* Returns grphics items list
	*
	***************************************************************************************/

	private List <GraphicsItem> findAllGraphicsItems (Shape cursorShape)
		{
		// Returns null only for a null cursor; otherwise returns a list, possibly empty, holding
		// only 2D, 3D and spline edges.
		List <GraphicsItem> foundItems = null;

		if (cursorShape != null)
			{
			foundItems = new ArrayList<> ();

			mapObjectBag.findOnlyVisibleItems
				(cursorShape, null, GraphicsItem.Type.EDGE_2D.getValue()
				                    | GraphicsItem.Type.EDGE_3D.getValue()
				                    | GraphicsItem.Type.EDGE_SPLINE.getValue(), foundItems);
			}

		return foundItems;
		}

	/****************************************************************************************
	*
	* Returns lines of the edges found under cursor
	*
	*****************************************************************************************/

	private List <Point2D.Double[]> findAllLines (Shape cursorShape, List <GraphicsItem> foundItems)
		{
		List <Point2D.Double[]> lines = null;

		if (cursorShape != null && foundItems != null && foundItems.size() > 0)
			for (Iterator <GraphicsItem> iterator = foundItems.iterator (); iterator.hasNext ();)
				{
				// The cast relies on findAllGraphicsItems having searched only edge types.
				GraphicsItem.Edge item = (GraphicsItem.Edge) iterator.next ();
				// Pieces from all edges are concatenated in item order; the result stays null when
				// no edge has a piece touching the cursor.
				List <Point2D.Double[]> foundLines = findLines (cursorShape, item.curve);

				if (foundLines != null)
					{
					if (lines == null) lines = new ArrayList<> ();
					lines.addAll (foundLines);
					}
				}

		return lines;
		}

	/**************************************************************************************
	*
	* Returns symbols lines in world coods found under shape
	*
	***************************************************************************************/

	private List <Point2D.Double[]> findAllSymbolsLines (Shape cursorShape)
		{
		List <Point2D.Double[]> lines = null;

		if (cursorShape != null)
			{
			List <GraphicsItem> foundItems = new ArrayList<> ();
			mapObjectBag.findOnlyVisibleItems (cursorShape, null, GraphicsItem.Type.SYMBOL.getValue(), foundItems);

			if (foundItems != null && foundItems.size() > 0)
				for (Iterator <GraphicsItem> iterator = foundItems.iterator (); iterator.hasNext ();)
					{
					GraphicsItem.Symbol item = (GraphicsItem.Symbol) iterator.next ();
					// The symbol's whole line set is added; unlike edge pieces, these lines are
					// not filtered against the cursor square.
					List <Point2D.Double[]> foundLines = item.getLines (mapObjectBag);

					if (foundLines != null)
						{
						if (lines == null) lines = new ArrayList<> ();
						lines.addAll (foundLines);
						}
					}
			}

		return lines;
		}

	/**************************************************************************************
	*
	* Returns crossed lines point
	*
	***************************************************************************************/

	private Point2D.Double findLineCross (Shape cursorShape, Boundary boundary, boolean isVirtual, List <Point2D.Double[]> lines)
		{
		// Checks every pair i<j and picks the intersection routine by array length:
		// segment-segment, curve-line, or curve-curve. isVirtual is passed through unchanged. The
		// first pair whose first or second candidate lies inside the cursor wins, so the result is
		// the first hit in list order, not the nearest.
		Point2D.Double ptCross = null;
		boolean isWithinCursor = false;

		if (lines != null && cursorShape != null)
			{
			// With fewer than two lines the bound is 0 or -1, so no pair is tried and null is
			// returned.
			for (int i=0; i<lines.size()-1 && !isWithinCursor; i++)
				{
				Point2D.Double ithLine [] = lines.get (i);

				for (int j=i+1; j<lines.size() && !isWithinCursor; j++)
					{
					Point2D.Double ptCandidates [] = null;
					Point2D.Double jthLine [] = lines.get (j);

					if (jthLine.length == 2 && ithLine.length == 2)
						{
						Point2D.Double ptCandidate = VectorExt2D.getIntersection
							(ithLine [0], ithLine [1], jthLine [0], jthLine [1], isVirtual);

						if (ptCandidate != null)
							ptCandidates = new Point2D.Double [] {ptCandidate};
						}
					else
						{
						Point2D.Double line [] = null;
						Point2D.Double arc [] = null;

						// Normalizes the pair so the curve-line routine always gets the curve
						// first, whichever index held it.
						if (jthLine.length == 2 && ithLine.length == 4)
							{line = jthLine; arc = ithLine;}
						else if (jthLine.length == 4 && ithLine.length == 2)
							{line = ithLine; arc = jthLine;}

						if (line != null && arc != null) ptCandidates = VectorExt2D.getCurveLineIntersect
							(arc [0], arc [1], arc [2], arc [3], line [0], line [1], isVirtual);
						else if (jthLine.length == 4 && ithLine.length == 4)
							{
							ptCandidates = VectorExt2D.getArcsIntersect
								(ithLine [0], ithLine [1], ithLine [2], ithLine [3],
                                 jthLine [0], jthLine [1], jthLine [2], jthLine [3], isVirtual);
							}
						}

					if (ptCandidates != null && ptCandidates.length > 0)
						{
						// Only the first two candidates are checked; any further ones are ignored.
						if (cursorShape.contains (ptCandidates [0]))
							{ptCross = ptCandidates [0]; isWithinCursor = true;}
						else if (ptCandidates.length > 1 && cursorShape.contains (ptCandidates [1]))
							{ptCross = ptCandidates [1]; isWithinCursor = true;}
						}
					}
				}
			}

		return ptCross;
		}

	/**************************************************************************************
	*
	* Returns line end point
	*
	***************************************************************************************/

	private Point2D.Double findLineEnd (Shape cursorShape, double x, double y, Boundary boundary, List <Point2D.Double []> lines)
		{
		// Checks both stored ends of each piece; for 4-point pieces indices 0 and 1 are still the
		// curve's real ends. Ends outside a non-null boundary or cursor are skipped, and the end
		// nearest (x,y) wins. The test is strict <, so on equal distances the earlier end is kept.
		Point2D.Double ptCross = null;
		double distance = Double.MAX_VALUE;

		if (lines != null)
			for (int i=0; i<lines.size(); i++)
				{
				Point2D.Double line [] = lines.get (i);

				// A null boundary or a null cursor removes that restriction; findPoint passes a
				// null cursor, so ends outside the search square can also qualify.
				if (((boundary != null && boundary.contains (line [0].x, line [0].y)) || boundary == null)
					&& ((cursorShape != null && cursorShape.contains (line [0].x, line [0].y)) || cursorShape == null))
					{
					double ptDistance = VectorExt2D.getDistance (line [0].x, line [0].y, x, y);

					if (ptDistance < distance)
						{
						if (ptCross == null) ptCross = new Point2D.Double ();
						ptCross.x = line [0].x; ptCross.y = line [0].y;
						distance = ptDistance;
						}
					}

				if (((boundary != null && boundary.contains (line [1].x, line [1].y)) || boundary == null)
					&& ((cursorShape != null && cursorShape.contains (line [1].x, line [1].y)) || cursorShape == null))
					{
					double ptDistance = VectorExt2D.getDistance (line [1].x, line [1].y, x, y);

					if (ptDistance < distance)
						{
						if (ptCross == null) ptCross = new Point2D.Double ();
						ptCross.x = line [1].x; ptCross.y = line [1].y;
						distance = ptDistance;
						}
					}
				}

		return ptCross;
		}

	/**************************************************************************************
	*
	* Returns line point closest to (x,y)
	*
	***************************************************************************************/

	private Point2D.Double findLinePoint (double x, double y, List <Point2D.Double []> lines)
		{
		// For straight pieces it takes the closest point on the segment. For cubics it fits a
		// circle through the start, a tangent point and the end, then projects (x,y) radially onto
		// that circle. Example: center (0,0), start (3,0), cursor (0,1) gives radius 3, unit
		// direction (0,1) and candidate (0,3). The nearest candidate over all pieces is returned.
		Point2D.Double ptCross = null;
		double distance = Double.MAX_VALUE;

		if (lines != null)
			for (int i=0; i<lines.size(); i++)
				{
				Point2D.Double ptCandidate = null;
				Point2D.Double line [] = lines.get (i);

				if (line.length == 2)
					ptCandidate = VectorExt2D.getClosestPoint (line [0].x, line [0].y, line [1].x, line [1].y, x, y);
				else if (line.length == 4)
					{
					Point2D.Double tangentPoints [] = VectorExt2D.findTangentPointOnCurve
						 (new Point2D.Double [] {line [0], line [2], line [3], line [1]}, 4);

					if (tangentPoints != null && tangentPoints.length > 0)
						{
						Point2D.Double ptCenter = null;

						// The first tangent point that yields a circle center is used.
						for (int j=0; j<tangentPoints.length && ptCenter == null; j++)
							ptCenter = VectorExt2D.findCircleCenter
								(line [0], new Point2D.Double (tangentPoints [j].x, tangentPoints [j].y), line [1]);

						if (ptCenter != null)
							{
							double length = VectorExt2D.getDistance (ptCenter, line [0]);
							VectorExt2D v = new VectorExt2D (ptCenter, new Point2D.Double (x, y));
							v.setToNormalized ();
							ptCandidate = new Point2D.Double (ptCenter.x + v.vx * length, ptCenter.y + v.vy * length);
							}
						else ptCandidate = VectorExt2D.getClosestPoint (line [0].x, line [0].y, line [1].x, line [1].y, x, y);
						}
					}

				if (ptCandidate != null)
					{
					double ptDistance = VectorExt2D.getDistance (ptCandidate.x, ptCandidate.y, x, y);

					if (ptDistance < distance)
						{
						if (ptCross == null) ptCross = new Point2D.Double ();
						ptCross.x = ptCandidate.x; ptCross.y = ptCandidate.y;
						distance = ptDistance;
						}
					}
				}

		return ptCross;
		}

	/**************************************************************************************
	*
	* Returns line center point
	*
	***************************************************************************************/

	private Point2D.Double findLineCenter (Boundary boundary, List <Point2D.Double []> lines)
		{
		// Returns the first acceptable center in list order, not the nearest. A segment gives its
		// midpoint, so (0,0)-(4,2) gives (2,1). A cubic gives its first tangent point.
		Point2D.Double ptLineCenter = null;

		if (lines != null)
			for (int i=0; i<lines.size() && ptLineCenter == null; i++)
				{
				Point2D.Double ptCenter = null;
				Point2D.Double line [] = lines.get (i);

				if (line.length == 2)
					ptCenter = new Point2D.Double ((line [0].x + line [1].x)/2, (line [0].y + line [1].y)/2);
				else if (line.length == 4)
					{
					Point2D.Double tangentPoints [] = VectorExt2D.findTangentPointOnCurve (new Point2D.Double [] {line [0], line [2], line [3], line [1]}, 4);
					if (tangentPoints != null && tangentPoints.length > 0)
						ptCenter = tangentPoints [0];
					}

				// With a non-null boundary, a center outside it is rejected and the search goes
				// on; with a null boundary any center is taken, and a null one also lets the loop
				// continue.
				if ((ptCenter != null && boundary != null && boundary.contains (ptCenter.x, ptCenter.y)) || boundary == null)
					ptLineCenter = ptCenter;
				}

		return ptLineCenter;
		}

	/**************************************************************************************
	*
	* Returns perpendicular projection of the base point onto the first suitable line
	*
	***************************************************************************************/

	private Point2D.Double findPerpProjection (Boundary boundary, List <Point2D.Double []> lines)
		{
		// Projects ptBase onto each piece's two stored ends, so cubics are treated as their chord,
		// and the first non-null projection wins. ptPerp is overwritten on every try, so it ends
		// as the partner of the accepted projection or, when none succeeds, the value from the
		// last piece tried. Callers must ensure ptBase is non-null.
		Point2D.Double ptPerpProjection = null;

		if (lines != null)
			for (int i=0; i<lines.size() && ptPerpProjection == null; i++)
				{
				Point2D.Double line [] = lines.get (i);
				Point2D.Double perpResult [] = VectorExt2D.getPerpProjection (line [0].x, line [0].y, line [1].x, line [1].y, ptBase.x, ptBase.y);

				Point2D.Double ptCandidate = perpResult != null ? perpResult [0] : null;
				ptPerp = perpResult != null ? perpResult [1] : null;

				if (ptCandidate != null)
					{
					ptPerpProjection = ptCandidate;
					}
				}

		return ptPerpProjection;
		}

    /**************************************************************************************
    *
    * Computes curve center
    *
    ***************************************************************************************/

	private Point2D.Double findCurveCenterPoint (Shape cursorShape, Shape shape)
		{
		// Walks the path keeping the last end point. For each cubic segment crossing the cursor,
		// it fits a circle through the segment start, a tangent point and the segment end, and
		// returns the first center found, or null.
		Point2D.Double center = null;

		if (cursorShape != null && shape != null)
			{
			double [] points = new double [6];
			Point2D.Double lastPoint = null;

			for (PathIterator shapeIterator = shape.getPathIterator(null); !shapeIterator.isDone() && center == null;)
				{
				int pointType = shapeIterator.currentSegment (points);

				switch (pointType)
					{
					case PathIterator.SEG_MOVETO:
					case PathIterator.SEG_LINETO:
						lastPoint = new Point2D.Double (points [0], points [1]);
						break;
					case PathIterator.SEG_QUADTO:
						lastPoint = new Point2D.Double (points [2], points [3]);
						break;
					case PathIterator.SEG_CUBICTO:
						if (lastPoint != null)
							{
							AreaExt2D cursorArea = new AreaExt2D (cursorShape);
							Path2D.Double curvePath = new Path2D.Double ();
							curvePath.moveTo (lastPoint.x, lastPoint.y);
							curvePath.curveTo (points [0], points [1], points [2], points [3],  points [4], points [5]);

							if (cursorArea.crosses (curvePath))
								{
								Point2D.Double [] tangentPoints = VectorExt2D.findTangentPointOnCurve
									(new Point2D.Double [] {lastPoint, new Point2D.Double (points [0], points [1]),
										                     new Point2D.Double (points [2], points [3]),
											                 new Point2D.Double (points [4], points [5])}, 4);
								if (tangentPoints != null)
									for (int i=0; i<tangentPoints.length && center == null; i++)
										center = VectorExt2D.findCircleCenter
											(lastPoint, new Point2D.Double (tangentPoints [i].x, tangentPoints [i].y), new Point2D.Double (points [4], points [5]));
								}
							}
						// The last point advances past every cubic, hit or not, so the next
						// segment starts at the right place.
						lastPoint = new Point2D.Double (points [4], points [5]);
						break;
					}

				shapeIterator.next ();
				}
			}

		return center;
		}

    /**************************************************************************************
    *
    * Computes curve center points
    *
    ***************************************************************************************/

	private Point2D.Double findArcCenterPoint (Shape cursorShape, List <GraphicsItem> foundItems)
		{
		// foundItems must be non-null; findPoint passes the list from findAllGraphicsItems, which
		// is non-null for the non-null cursor it builds. The first edge yielding a center wins.
		Point2D.Double center = null;

		for (Iterator <GraphicsItem> iterator = foundItems.iterator(); iterator.hasNext() && center == null;)
			{
			GraphicsItem graphicsItem = iterator.next ();
			if (graphicsItem instanceof GraphicsItem.Edge)
				center = findCurveCenterPoint (cursorShape, ((GraphicsItem.Edge) graphicsItem).curve);
			}

		return center;
		}

    /**************************************************************************************
	*
	* Sets the result point and its type based on (x, y)
	*
	***************************************************************************************/

	public Point2D.Double findPoint (double x, double y, Boundary boundary)
		{
		// Modes run in a fixed order. CLOSE_POINT takes the first anchor found. REAL_INTERSECTION
		// runs only if nothing was found yet. ARC_CENTER, LINE_END, VIRTUAL_INTERSECTION,
		// LINE_CENTER and PERP_PROJECTION replace the current point only when strictly nearer the
		// cursor. CLOSE_ONLINE runs last, as a fallback. Example: cursor (0,0) with an anchor at
		// (0.5,0) and a line end at (0.2,0) gives LINE_END.
		Point2D.Double pt = null;
		int modeMask = getModeMask ();

		if (modeMask != 0)
			{
			Shape cursorShape = getCursorRect (x, y);
			// Cleared first so a mode from an earlier call never outlives the point it described.
			mode = null;

			List <GraphicsItem> foundItems = findAllGraphicsItems (cursorShape);
			List <Point2D.Double[]> lines = findAllLines (cursorShape, foundItems);
			// Symbol lines feed only REAL_INTERSECTION and LINE_END; every other mode uses edge
			// pieces alone.
			List <Point2D.Double[]> symbolLines = findAllSymbolsLines (cursorShape);

			if ((modeMask & Mode.CLOSE_POINT.value) != 0)
				{
				List <Point2D.Double> points = findPoints (cursorShape, x, y);
				if (points != null && points.size() > 0) {pt = points.get(0); mode = Mode.CLOSE_POINT;}
				}

			if ((modeMask & Mode.REAL_INTERSECTION.value) != 0 && pt == null)
				{
				List <Point2D.Double []> allLines = new ArrayList<> ();
				if (lines != null) allLines.addAll (lines);
				if (symbolLines != null) allLines.addAll (symbolLines);

				pt = findLineCross (cursorShape, boundary, false, allLines);
				if (pt != null) mode = Mode.REAL_INTERSECTION;
				}
			
			if (( modeMask & Mode.ARC_CENTER.value) != 0)
				{
				Point2D.Double ptTemp = findArcCenterPoint(cursorShape, foundItems);
				
				if (ptTemp != null &&
				    (pt == null || VectorExt2D.getDistance (ptTemp.x, ptTemp.y, x, y) < VectorExt2D.getDistance (pt.x, pt.y, x, y)))
					{
					pt = ptTemp;
					mode = Mode.ARC_CENTER;
					}
				}

			if ((modeMask & Mode.LINE_END.value) != 0)
				{
				List <Point2D.Double []> allLines = new ArrayList<> ();
				if (lines != null) allLines.addAll (lines);
				if (symbolLines != null) allLines.addAll (symbolLines);

				Point2D.Double ptTemp = findLineEnd (null, x, y, boundary, allLines);

				if (ptTemp != null &&
				    (pt == null || VectorExt2D.getDistance (ptTemp.x, ptTemp.y, x, y) < VectorExt2D.getDistance (pt.x, pt.y, x, y)))
					{
					// With CLOSE_ONLINE also enabled, a line end must lie inside the cursor
					// square, because findLineEnd was run without a cursor limit.
					if ((modeMask & Mode.CLOSE_ONLINE.value) != 0)
						{
						if (cursorShape.contains(ptTemp)) {pt = ptTemp; mode = Mode.LINE_END;}
						}
					else {pt = ptTemp; mode = Mode.LINE_END;}
					}
				}

			if ((modeMask & Mode.VIRTUAL_INTERSECTION.value) != 0)
				{
				// Virtual intersections use edge pieces only, not symbol lines.
				Point2D.Double ptTemp = findLineCross (cursorShape, boundary, true, lines);

				if (ptTemp != null &&
				    (pt == null || VectorExt2D.getDistance (ptTemp.x, ptTemp.y, x, y) < VectorExt2D.getDistance (pt.x, pt.y, x, y)))
					{
					pt = ptTemp; mode = Mode.VIRTUAL_INTERSECTION;
					}
				}

			if ((modeMask & Mode.LINE_CENTER.value) != 0)
				{
				Point2D.Double ptTemp = findLineCenter (boundary, lines);

				if (ptTemp != null &&
				    (pt == null || VectorExt2D.getDistance (ptTemp.x, ptTemp.y, x, y) < VectorExt2D.getDistance (pt.x, pt.y, x, y)))
					{
					// Same rule as for line ends: with CLOSE_ONLINE enabled, the midpoint must lie
					// inside the cursor square.
					if ((modeMask & Mode.CLOSE_ONLINE.value) != 0)
						{
						if (cursorShape.contains(ptTemp)) {pt = ptTemp; mode = Mode.LINE_CENTER;}
						}
					else {pt = ptTemp; mode = Mode.LINE_CENTER;}
					}
				}

			// Skipped without a base point, since the projection starts from ptBase.
			if ((modeMask & Mode.PERP_PROJECTION.value) != 0 && ptBase != null)
				{
				Point2D.Double ptTemp = findPerpProjection (boundary, lines);

				if (ptTemp != null &&
				    (pt == null || VectorExt2D.getDistance (ptTemp.x, ptTemp.y, x, y) < VectorExt2D.getDistance (pt.x, pt.y, x, y)))
					{
					pt = ptTemp; mode = Mode.PERP_PROJECTION;
					}
				}

			// Runs only when every earlier mode failed, so the nearest point on an edge piece is
			// the last resort.
			if ((modeMask & Mode.CLOSE_ONLINE.value) != 0 && pt == null)
				{
				Point2D.Double ptTemp = findLinePoint (x, y, lines);

				if (ptTemp != null &&
				    (pt == null || VectorExt2D.getDistance (ptTemp.x, ptTemp.y, x, y) < VectorExt2D.getDistance (pt.x, pt.y, x, y)))
					{
					pt = ptTemp; mode = Mode.CLOSE_ONLINE;
					}
				}
			}

		// The raw cursor position is kept with a null mode, so draw shows no feature marker.
		if (pt == null) {pt = new Point2D.Double (x, y); mode = null;}

		// Keeps the snapped point even when the orthogonal step below changes the returned point;
		// draw uses both.
		ptHandleResult = pt;

		// A base coordinate equal to Double.MIN_VALUE disables the constraint just as a null base
		// does.
		if (isOrtoEnabledByTool && isOrtoOn () && ptBase != null && ptHandleResult != null
			&& ptBase.x != Double.MIN_VALUE && ptBase.y != Double.MIN_VALUE)
			{
			// Keeps the axis with the larger offset: base (0,0) and snap (5,2) give (5,0); on a
			// tie, such as (2,2), the x of the base is kept, giving (0,2).
			if (Math.abs (ptHandleResult.x - ptBase.x) > Math.abs (ptHandleResult.y - ptBase.y))
				pt = new Point2D.Double (ptHandleResult.x, ptBase.y);
			else
				pt = new Point2D.Double (ptBase.x, ptHandleResult.y);

			ptOrtoResult = pt;
			}
		else ptOrtoResult = null;

		return pt;
		}

	/**********************************************************************************
	*
	* Cursor inside shape
	*
	***********************************************************************************/

	public boolean shapeChanged (double x, double y, FlaggedBoundary boundary)
		{
		// Only refreshes the stored snap fields; the point itself is discarded and the result is
		// always true.
		findPoint (x, y, boundary);
		return true;
		}

	/**********************************************************************************
	*
	* Shape modified
	*
	***********************************************************************************/

	public boolean shapeModified (double x, double y, FlaggedBoundary boundary)
		{
		// Does no work and always reports true, like the other shape callbacks below.
		return true;
		}

	/**********************************************************************************
	*
	* Shape blocked
	*
	***********************************************************************************/

	public boolean shapeBlocked (double x, double y, FlaggedBoundary boundary)
		{
		return true;
		}

	/**********************************************************************************
	*
	* Cursor inside shape
	*
	***********************************************************************************/

	public boolean shapeEntered (double x, double y, FlaggedBoundary boundary)
		{
		return true;
		}

	/**********************************************************************************
	*
	* Cursor outside shape
	*
	***********************************************************************************/

	public boolean shapeExited (double x, double y, FlaggedBoundary boundary)
		{
		return true;
		}

	/*************************************************************************************************
 	*
 	*  Returns true if tag is defined
 	*
 	**************************************************************************************************/

	public boolean isTagDefined ()
		{
		return true;
		}

	/*************************************************************************************************
	*
	*  Returns true if tag is marker
	*
	**************************************************************************************************/

	public boolean isTagMarker ()
		{
		return false;
		}

	/*************************************************************************************************
	*
	*  Returns true if tag is drawable
	*
	**************************************************************************************************/

	public boolean isTagDrawable ()
		{
		return true;
		}

	/**********************************************************************************
	*
	* Resets handle result
	*
	***********************************************************************************/

	public void resetTagShape ()
		{
		// Clears only the snapped point; mode and ptOrtoResult are left, but getShape,
		// getStateShape and draw all check ptHandleResult first and so produce nothing.
		ptHandleResult = null;
		}

	/*************************************************************************************************
 	*
 	*   Returns shape to check for proximity with another tag
 	*
 	**************************************************************************************************/

	public Shape getShape ()
		{
		Shape shape = null;
		// The circle diameter is 0.4 of twice the cursor half size; 5 px half size gives a 10 px
		// length and a 4 px circle in world units around the snapped point.
		double length = getCursorHalfSize() * 2 * mapObjectBag.coordinateSystem.getOnePixelSize ();

		if (ptHandleResult != null)
			shape = new Area (new Ellipse2D.Double (ptHandleResult.x - length * 0.2, ptHandleResult.y - length * 0.2, length * 0.4, length * 0.4));

		return shape;
		}

	/**********************************************************************************************
	*
	* Gets shape to drow for current mode
	*
	***********************************************************************************************/

	public Shape getStateShape ()
		{
		Shape shape = null;

		// With a null mode no marker shape exists, even though ptHandleResult is set.
		if (ptHandleResult != null && mode != null)
			switch (mode)
				{
				case LINE_END: shape = getEndShape (ptHandleResult.x, ptHandleResult.y); break;
				case REAL_INTERSECTION: case VIRTUAL_INTERSECTION: shape = getCrossShape (ptHandleResult.x, ptHandleResult.y); break;
				case CLOSE_POINT: shape = getBlockShape (ptHandleResult.x, ptHandleResult.y); break;
				case CLOSE_ONLINE: shape = getNearShape (ptHandleResult.x, ptHandleResult.y); break;
				case LINE_CENTER: shape = getTriangleShape(ptHandleResult.x, ptHandleResult.y); break;
				case PERP_PROJECTION: shape = getPerpShape(ptHandleResult.x, ptHandleResult.y); break;
				case ARC_CENTER: shape = getCircleShape(ptHandleResult.x, ptHandleResult.y); break;
				}

		return shape;
		}

	/**********************************************************************************
	*
	* Draw shape
	*
	***********************************************************************************/

	public void draw (Graphics2D g2D)
		{
		if (ptHandleResult != null)
			{
			// Rendering hints are saved and restored at the end; stroke and color are not restored
			// and stay as last set here.
			RenderingHints savedHints = g2D.getRenderingHints();
			g2D.setRenderingHints (mapObjectBag.renderingHintsNice);

			// The guides are the line through the base and the snapped point and the line through
			// the snapped point and ptPerp, each clipped by the view boundary; this mode is only
			// set when ptBase was non-null.
			if (mode == Mode.PERP_PROJECTION)
				{
				Boundary boundary = mapObjectBag.coordinateSystem.getBoundary();
				Path2D.Double guides = new Path2D.Double();
				Point2D.Double [] line = boundary.getIntersection (ptBase.x, ptBase.y, ptHandleResult.x, ptHandleResult.y);
				if (line != null) {guides.moveTo (line [0].x, line [0].y); guides.lineTo (line [1].x, line [1].y);}

				if (ptPerp != null)
					{
					line = boundary.getIntersection (ptHandleResult.x, ptHandleResult.y, ptPerp.x, ptPerp.y);
					if (line != null) {guides.moveTo (line [0].x, line [0].y); guides.lineTo (line [1].x, line [1].y);}
					}

				// Dash pattern of 2 handle widths drawn and 4 skipped, so it scales with the
				// on-screen handle width.
				DefaultStroke dashedStroke = new DefaultStroke (getHandleWidth(), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1,
					new float [] {2*getHandleWidth(), 4*getHandleWidth()}, 0);
				g2D.setStroke (dashedStroke);
				g2D.setColor (PrintoutControl.getNaviItemColor (Color.BLACK));
				g2D.draw (guides);
				}

			// Orthogonal guides run base to corner and corner to snapped point, with a filled dot
			// marking the corner.
			if (ptOrtoResult != null)
				{
				Path2D.Double guides = new Path2D.Double();
				Boundary boundary = mapObjectBag.coordinateSystem.getBoundary();
				Point2D.Double [] line = boundary.getIntersection (ptBase.x, ptBase.y, ptOrtoResult.x, ptOrtoResult.y);

				if (line != null) {guides.moveTo (line [0].x, line [0].y); guides.lineTo (line [1].x, line [1].y);}

				line = boundary.getIntersection (ptOrtoResult.x, ptOrtoResult.y, ptHandleResult.x, ptHandleResult.y);
				if (line != null) {guides.moveTo (line [0].x, line [0].y); guides.lineTo (line [1].x, line [1].y);}

				g2D.setColor (getHandleColor ());
				g2D.fill (getDotShape (ptOrtoResult.x, ptOrtoResult.y));

				DefaultStroke dashedStroke = new DefaultStroke (getHandleWidth(), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1,
					new float [] {2*getHandleWidth(), 4*getHandleWidth()}, 0);
				g2D.setStroke (dashedStroke);
				g2D.setColor (PrintoutControl.getNaviItemColor (Color.BLACK));
				g2D.draw (guides);
				}

			// The mode marker is drawn after the guides so it stays on top of them.
			Shape shape = getStateShape ();

			if (shape != null)
				{
				g2D.setStroke (new DefaultStroke (getHandleWidth()));
				g2D.setColor (getHandleColor ());
				g2D.draw (shape);
				}

			if (ptOrtoResult != null)
				{
				// Each leg length is rounded to labelDecimals digits: with 2 decimals, 3.14159
				// becomes round(314.159)=314 and then 3.14.
				double multiplier = Math.pow (10, PickSelectionControl.labelDecimals);

				PickSelectionControl.drawLabel (g2D, PickSelectionControl.getCenter (ptOrtoResult, ptHandleResult), 5,
					String.valueOf (Math.round (VectorExt2D.getDistance (ptOrtoResult.x, ptOrtoResult.y, ptHandleResult.x, ptHandleResult.y)*multiplier)/multiplier));

				PickSelectionControl.drawLabel (g2D, PickSelectionControl.getCenter (ptBase, ptOrtoResult), 5,
					String.valueOf (Math.round (VectorExt2D.getDistance (ptBase.x, ptBase.y, ptOrtoResult.x, ptOrtoResult.y)*multiplier)/multiplier));
				}

			g2D.setRenderingHints (savedHints);
			}
		}
	}
