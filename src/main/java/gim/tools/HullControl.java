/*
 * Finds a closed outline of visible map edges around a chosen point and draws it in red. A
 * horizontal ray through the point collects the edge pieces it crosses, nearest first. From each
 * crossing, a right-turning walk and a left-turning walk go depth first. Each step queries the map
 * object bag around the current segment for connected edge pieces, until the walk reaches a point
 * it already visited. A cycle that contains the point ends the walk, while one that does not sends
 * the walk back to its last branching point. A static sort mode, switched before each walk, orders
 * the candidates, and a state holder shared by all levels of one walk carries the cycle verdict
 * upward.
 */
package gim.tools;

import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.core.FlaggedBoundary;
import gim.core.Layer;
import gim.core.Layers;
import gim.graph.DefaultStroke;
import gim.graph.GraphicsItem;
import gim.graph.VectorExt2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.omg.CORBA.IntHolder;

/**
 * As a selection listener its tag is the hull: defined once a search succeeds, drawn by draw and
 * cleared by resetTagShape.
 */
public class HullControl extends SelectionControlListener implements DrawableSelection
{
	/**
	 * Mutable box for a LevelState, so every level of one recursive walk reads and writes the same
	 * verdict and a deeper level's classification stays visible after it returns.
	 */
	public class LevelStateHolder
	{
		public LevelState value;

		public LevelStateHolder(LevelState levelState)
		{
			this.value = levelState;
		}
	}

	/**
	 * EMPTY means no cycle has been classified yet in the current walk, BAD_CYCLE a closed cycle
	 * that does not contain ptInside, OK_CYCLE one that does.
	 */
	public enum LevelState
	{	EMPTY,
		BAD_CYCLE,
		OK_CYCLE;
	}

	/**
	 * Selects which half of the angle range compareTo puts first: GO_RIGHT prefers angles of 180
	 * or more, GO_LEFT angles of 180 or less.
	 */
	public enum SegmentSort
	{	GO_RIGHT,
		GO_LEFT;
	}

	/**
	 * A directed piece of a walk or of a ray crossing. ptCross is set only for ray crossings,
	 * origin is the edge piece the segment runs along, and parent is the segment it was found
	 * from; findLines uses both to avoid stepping back.
	 */
	public static class Segment implements Comparable<Segment>
	{	Point2D.Double ptFrom, ptTill;
		/**
		 * Sort keys: angle is NaN for ray crossings and for starting segments, distance is NaN for
		 * starting segments.
		 */
		double angle, distance;
		Segment origin;
		Segment parent;
		Point2D.Double ptCross;
		/**
		 * Static, so it is shared by every comparison in the program; findHull() sets it before
		 * each walk and findAllLines sorts by whatever was set last.
		 */
		private static SegmentSort sortMode = SegmentSort.GO_RIGHT;


		public Segment(Point2D.Double ptFrom, Point2D.Double ptTill, double distance, double angle, Segment origin, Segment parent)
		{
			this.ptFrom 	= ptFrom;
			this.ptTill 	= ptTill;
			this.distance 	= distance;
			this.angle 		= angle;
			this.origin 	= origin;
			this.parent		= parent;
			this.ptCross	= null;
		}

		public Segment(Point2D.Double ptFrom, Point2D.Double ptTill, double distance, double angle, Segment origin, Segment parent, Point2D.Double ptCross)
		{	this(ptFrom, ptTill, distance, angle, origin, parent);
			this.ptCross = ptCross;
		}

		public Segment(Point2D.Double ptFrom, Point2D.Double ptTill)
		{	this(ptFrom, ptTill, Double.NaN, Double.NaN, null, null, null);
		}

		/**
		 * Segments whose angle lies on the preferred side of 180 sort first, and 180 itself counts
		 * as preferred in both modes. Within a group nearer ones come first, and equal distances
		 * put the smaller angle first for GO_LEFT and the larger for GO_RIGHT. With NaN angles
		 * both side tests are false, so ray crossings order by distance alone: distances 4, 1 and
		 * 2.5 sort as 1, 2.5, 4.
		 */
		public int compareTo(Segment that)
		{	int compare = 0;
			boolean isThisSortOK = (sortMode == SegmentSort.GO_LEFT ? this.angle <= 180.0 : this.angle >= 180.0);
			boolean isThatSortOK = (sortMode == SegmentSort.GO_LEFT ? that.angle <= 180.0 : that.angle >= 180.0);

			if (isThisSortOK != isThatSortOK)
				compare = (isThisSortOK ? -1 : 1);
			else if (that.distance == this.distance && Double.compare(that.angle, this.angle) == 0)
				compare = 0;
			else if (that.distance > this.distance || (that.distance == this.distance && (sortMode == SegmentSort.GO_LEFT ? that.angle > this.angle : that.angle < this.angle)))
				compare = -1;
			else
				compare = 1;
			return compare;
		}

		/**
		 * Exact coordinate match in this direction only; callers test both argument orders to
		 * match a piece regardless of direction.
		 */
		public boolean equals(Point2D.Double ptFrom, Point2D.Double ptTill)
		{	return this.ptFrom.x == ptFrom.x && this.ptFrom.y == ptFrom.y && this.ptTill.x == ptTill.x && this.ptTill.y == ptTill.y;
		}

		public void swapEnds()
		{	Point2D.Double ptTemp = this.ptFrom;

			this.ptFrom = this.ptTill;
			this.ptTill = ptTemp;
		}

		public static void setLeftSort()
		{	sortMode = SegmentSort.GO_LEFT;
		}

		public static void setRightSort()
		{	sortMode = SegmentSort.GO_RIGHT;
		}
	}

	private MapObjectBag mapObjectBag;
	private Layers layers;
	/**
	 * Tolerance used for intersections, endpoint matching and padding of the search box.
	 */
	private double precision;

	/**
	 * Point the hull must enclose; null until given by the constructor or by the first
	 * shapeModified.
	 */
	private Point2D.Double ptInside;
	/**
	 * Closed point list whose last entry repeats the first; null until a search succeeds.
	 */
	private Point2D.Double[] result;
	/**
	 * Maximum recursion level of a walk; deeper calls return null.
	 */
	private final int depth = 1000;
	/**
	 * Only this many of the nearest ray crossings are tried as starting points.
	 */
	private final int maxSegments = 20;
	/**
	 * Flatness passed to getPathIterator, so curved edges are walked as short line pieces.
	 */
	private final float FLATNESS = 1e-3f;

	/**
	 * Layers are wrapped once and reused for every edge query; the bag's tag stack control goes to
	 * the superclass.
	 */
	public HullControl(double x, double y, MapObjectBag mapObjectBag, Layer[] layers, double precision)
	{	super(mapObjectBag.getTagStackControl());
		this.mapObjectBag = mapObjectBag;
		this.layers = new Layers(layers);
		this.precision = precision;
		// Double.MIN_VALUE in either coordinate marks that no point was given; it is the smallest
		// positive double, not the most negative, so 0.0 remains a usable coordinate.
		if (x != Double.MIN_VALUE && y != Double.MIN_VALUE)
			this.ptInside = new Point2D.Double(x, y);
		else
			this.ptInside = null;
		this.result = null;
	}

	/**
	 * Horizontal segment through ptHull spanning the int range in x; crossings outside that range
	 * are not found.
	 */
	private Point2D.Double[] getRay(Point2D.Double ptHull)
	{	Point2D.Double[] ray = {new Point2D.Double(Integer.MIN_VALUE, ptHull.y), new Point2D.Double(Integer.MAX_VALUE, ptHull.y)};

		return ray;
	}

	/**
	 * Builds the search box around a segment. It starts from the segment's bounding box, widened
	 * by precision on an axis where both ends share a coordinate, so it never has zero width. Then
	 * it widens each side by the components of the direction vector after setToNormalized and
	 * setToScaled(precision). A component is negated where that coordinate decreases from ptFrom
	 * to ptTill.
	 */
	private Boundary getBoundary4Segment(Point2D.Double ptFrom, Point2D.Double ptTill)
	{
		VectorExt2D vtScaled = new VectorExt2D(ptFrom, ptTill);
		Boundary boundary = new Boundary();

		if (ptFrom.x != ptTill.x)
		{
			if (ptFrom.x < ptTill.x)
			{
				boundary.xMin = ptFrom.x;
				boundary.xMax = ptTill.x;
			}
			else
			{
				boundary.xMin = ptTill.x;
				boundary.xMax = ptFrom.x;
				vtScaled.vx = -vtScaled.vx;
			}
		}
		else
		{
			boundary.xMin = ptFrom.x - precision;
			boundary.xMax = ptTill.x + precision;
		}
		if (ptFrom.y != ptTill.y)
		{
			if (ptFrom.y < ptTill.y)
			{
				boundary.yMin = ptFrom.y;
				boundary.yMax = ptTill.y;
			}
			else
			{
				boundary.yMin = ptTill.y;
				boundary.yMax = ptFrom.y;
				vtScaled.vy = -vtScaled.vy;
			}
		}
		else
		{
			boundary.yMin = ptFrom.y - precision;
			boundary.yMax = ptTill.y + precision;
		}
		vtScaled.setToNormalized();
		vtScaled.setToScaled(precision);
		boundary.xMin -= vtScaled.vx;
		boundary.xMax += vtScaled.vx;
		boundary.yMin -= vtScaled.vy;
		boundary.yMax += vtScaled.vy;
		return boundary;
	}

	/**
	 * Tests each flattened line piece of one edge against the ray. Each crossing other than
	 * ptInside itself is recorded as a copy of the piece, with its crossing point and its distance
	 * from ptInside. It is also counted into leftCount or rightCount by its side of ptInside. The
	 * counters are shared across all edges of one ray, so findAllCrossLines can judge the whole
	 * set. Returns null when this edge has no crossing.
	 */
	private List<Segment> findCrossLines(Point2D.Double ptFrom, Point2D.Double ptTill, Shape curveShape, IntHolder leftCount, IntHolder rightCount)
	{
		List<Segment> lines = null;

		// find cross lines
		double[] shapePoints = new double[6];
		Point2D.Double ptShapeFrom = new Point2D.Double();
		Point2D.Double ptShapeTill = new Point2D.Double();

		PathIterator shapeFlatIterator = curveShape.getPathIterator(null, FLATNESS);

		while (!shapeFlatIterator.isDone())
		{
			int shapePointType = shapeFlatIterator.currentSegment(shapePoints);
			ptShapeTill.x = shapePoints[0];
			ptShapeTill.y = shapePoints[1];

			// Only SEG_LINETO pieces are tested; after SEG_MOVETO the point only becomes the start
			// of the next piece.
			if (shapePointType == PathIterator.SEG_LINETO)
			{
				Point2D.Double ptCross = VectorExt2D.getIntersection(ptFrom, ptTill, ptShapeFrom, ptShapeTill, false);

				if (ptCross != null)
				{
					double distance = VectorExt2D.getDistance(ptInside, ptCross);

					if (distance > 0.0)
					{	// add cross-line
						if (ptCross.x < ptInside.x)
							leftCount.value++;
						else if (ptCross.x > ptInside.x)
							rightCount.value++;
						if (lines == null)
							lines = new ArrayList<Segment>();
						lines.add(new Segment(new Point2D.Double(ptShapeFrom.x, ptShapeFrom.y), new Point2D.Double(ptShapeTill.x, ptShapeTill.y), distance, Double.NaN, null, null, ptCross));
					}
				}
			}
			// Copied by value because ptShapeTill is overwritten for the next piece; stored
			// segments get fresh copies for the same reason.
			ptShapeFrom.x = ptShapeTill.x;
			ptShapeFrom.y = ptShapeTill.y;
			shapeFlatIterator.next();
		} // shapeFlatIterator
		return lines;
	}

	/**
	 * Collects the ways a walk can continue from segment onto pieces of one edge curve. Pieces
	 * equal to segment.origin or to the parent's origin, in either direction, are skipped so the
	 * walk does not turn back onto pieces it just used. A piece met within precision after ptFrom
	 * yields up to two continuations, from the meeting point toward each end. A piece not met, but
	 * starting or ending within precision of ptTill, yields one continuation toward its far end.
	 * Each keeps its turn angle, limited to the open range 0 to 360, and its distance from
	 * ptReference, or from ptFrom when that is null.
	 */
	private List<Segment> findLines(Segment segment, Shape curveShape, Point2D.Double ptReference)
	{
		List<Segment> lines = null;
		Point2D.Double ptFrom = segment.ptFrom, ptTill = segment.ptTill;

		// find cross lines
		double[] shapePoints = new double[6];
		Point2D.Double ptShapeFrom = new Point2D.Double();
		Point2D.Double ptShapeTill = new Point2D.Double();

		PathIterator shapeFlatIterator = curveShape.getPathIterator(null, FLATNESS);

		while (!shapeFlatIterator.isDone())
		{
			int shapePointType = shapeFlatIterator.currentSegment(shapePoints);
			ptShapeTill.x = shapePoints[0];
			ptShapeTill.y = shapePoints[1];

			if (shapePointType == PathIterator.SEG_LINETO)
			{
				if (segment.origin == null || ((!segment.origin.equals(ptShapeFrom, ptShapeTill)) && (!segment.origin.equals(ptShapeTill, ptShapeFrom))))
				{
					if (segment.parent == null || segment.parent.origin == null || ((!segment.parent.origin.equals(ptShapeFrom, ptShapeTill)) && (!segment.parent.origin.equals(ptShapeTill, ptShapeFrom))))
					{
						// Direction-preserving copy of the piece, stored as origin of every
						// continuation built from it.
						Segment orginal = new Segment(new Point2D.Double(ptShapeFrom.x, ptShapeFrom.y), new Point2D.Double(ptShapeTill.x, ptShapeTill.y));
						Point2D.Double ptCross = VectorExt2D.getIntersectionWithPrecision(ptFrom, ptTill, ptShapeFrom, ptShapeTill, precision);

						// A meeting exactly at ptFrom is the walk's own start, so that case falls
						// to the end-to-end branch below.
						if (ptCross != null && !ptCross.equals(ptFrom))
						{
							double distance = VectorExt2D.getDistance((ptReference == null ? ptFrom : ptReference), ptCross);

							// No continuation toward an end that is the meeting point itself,
							// since it would have zero length.
							if (!ptCross.equals(ptShapeFrom))
							{
								double angle = VectorExt2D.getAngle(ptFrom, ptCross, ptShapeFrom);

								if (360.0 > angle && angle > 0.0)
								{	// add cross-line
									if (lines == null)
										lines = new ArrayList<Segment>();
									lines.add(new Segment(new Point2D.Double(ptCross.x, ptCross.y), new Point2D.Double(ptShapeFrom.x, ptShapeFrom.y), distance, angle, orginal, segment));
								}
							}
							if (!ptCross.equals(ptShapeTill))
							{
								double angle = VectorExt2D.getAngle(ptFrom, ptCross, ptShapeTill);

								if (360.0 > angle && angle > 0.0)
								{	// add cross-line
									if (lines == null)
										lines = new ArrayList<Segment>();
									lines.add(new Segment(new Point2D.Double(ptCross.x, ptCross.y), new Point2D.Double(ptShapeTill.x, ptShapeTill.y), distance, angle, orginal, segment));
								}
							}
						}
						else if (!segment.equals(ptShapeFrom, ptShapeTill) && !segment.equals(ptShapeTill, ptShapeFrom))
						{
							// Pieces joined end to end: if segment's end touches this piece's
							// start, continue to its end, otherwise test its end and continue to
							// its start; the turn is measured at ptTill.
							if (VectorExt2D.getDistance(ptTill, ptShapeFrom) < precision)
							{
								double angle = VectorExt2D.getAngle(ptFrom, ptTill, ptShapeTill);

								if (360.0 > angle && angle > 0.0)
								{
									double distance = VectorExt2D.getDistance((ptReference == null ? ptFrom : ptReference), ptTill);

									if (lines == null)
										lines = new ArrayList<Segment>();
									lines.add(new Segment(new Point2D.Double(ptTill.x, ptTill.y), new Point2D.Double(ptShapeTill.x, ptShapeTill.y), distance, angle, orginal, segment));
								}
							}
							else if (VectorExt2D.getDistance(ptTill, ptShapeTill) < precision)
							{
								double angle = VectorExt2D.getAngle(ptFrom, ptTill, ptShapeFrom);

								if (360.0 > angle && angle > 0.0)
								{
									double distance = VectorExt2D.getDistance((ptReference == null ? ptFrom : ptReference), ptTill);

									if (lines == null)
										lines = new ArrayList<Segment>();
									lines.add(new Segment(new Point2D.Double(ptTill.x, ptTill.y), new Point2D.Double(ptShapeFrom.x, ptShapeFrom.y), distance, angle, orginal, segment));
								}
							}
						}
					}
				}
			}
			ptShapeFrom.x = ptShapeTill.x;
			ptShapeFrom.y = ptShapeTill.y;
			shapeFlatIterator.next();
		} // shapeFlatIterator
		return lines;
	}

	/**
	 * Queries visible 2D, 3D and spline edges of the configured layers inside the padded box
	 * around the segment; returns null only when an end point is null.
	 */
	private List<GraphicsItem> findAllItems(Point2D.Double ptFrom, Point2D.Double ptTill)
	{	List<GraphicsItem> foundItems = null;

		if (ptFrom != null && ptTill != null)
		{
			// find visible edges around the segment
			Boundary boundary = this.getBoundary4Segment(ptFrom, ptTill);
			Shape boundaryShape = boundary.getPath2D();
			foundItems = new ArrayList<GraphicsItem>();
			mapObjectBag.findOnlyVisibleItems(boundaryShape, layers, GraphicsItem.Type.EDGE_2D.getValue() | GraphicsItem.Type.EDGE_3D.getValue() | GraphicsItem.Type.EDGE_SPLINE.getValue(), foundItems);
		}
		return foundItems;
	}

	/**
	 * Gathers continuations from every edge near segment, keeping the first of any with identical
	 * start and end coordinates. They are sorted with the current static sort mode, so the
	 * preferred turn is tried first. Returns null when no edge is near or none yields a
	 * continuation.
	 */
	private List<Segment> findAllLines(Segment segment, Point2D.Double ptReference)
	{	List<Segment> lines = null;
		Point2D.Double ptFrom = segment.ptFrom, ptTill = segment.ptTill;
		List<GraphicsItem> foundItems = findAllItems(ptFrom, ptTill);

		if (foundItems != null && foundItems.size() > 0)
		{	// collect and sort cross lines
			Iterator<GraphicsItem> iterator = foundItems.iterator();

			while (iterator.hasNext())
			{
				// The type mask in findAllItems limits results to edges, which this cast relies
				// on.
				GraphicsItem.Edge item = (GraphicsItem.Edge)iterator.next();
				List<Segment> foundLines = findLines(segment, item.curve, ptReference);

				if (foundLines != null)
				{
					if (lines == null)
						lines = new ArrayList<Segment>();
					for (int idxFound = 0; idxFound < foundLines.size(); idxFound++)
					{
						Segment foundSegment = foundLines.get(idxFound);
						boolean isOnList = false;

						for (int idxLine = 0; idxLine < lines.size() && !isOnList; idxLine++)
						{
							Segment lineSegment = lines.get(idxLine);

							isOnList = foundSegment.ptFrom.x == lineSegment.ptFrom.x && foundSegment.ptFrom.y == lineSegment.ptFrom.y &&
									foundSegment.ptTill.x == lineSegment.ptTill.x && foundSegment.ptTill.y == lineSegment.ptTill.y;
						}
						if (!isOnList)
							lines.add(foundSegment);
					}
				}
			}
			if (lines != null)
				Collections.sort(lines);
		}
		return lines;
	}

	/**
	 * Collects ray crossings from all nearby edges, unsorted, while counting how many lie left and
	 * right of ptInside.
	 */
	private List<Segment> findAllCrossLines(Point2D.Double ptFrom, Point2D.Double ptTill)
	{	List<Segment> lines = null;
		List<GraphicsItem> foundItems = findAllItems(ptFrom, ptTill);

		if (foundItems != null && foundItems.size() > 0)
		{	// collect cross lines, counting crossings left and right of the inside point
			IntHolder leftCount = new IntHolder(0);
			IntHolder rightCount = new IntHolder(0);
			Iterator<GraphicsItem> iterator = foundItems.iterator();

			while (iterator.hasNext())
			{
				GraphicsItem.Edge item = (GraphicsItem.Edge)iterator.next();
				List<Segment> foundLines = findCrossLines(ptFrom, ptTill, item.curve, leftCount, rightCount);
				if (foundLines != null)
				{	if (lines == null)
						lines = new ArrayList<Segment>();
					lines.addAll(foundLines);
				}
			}
			// Crossings on one side only, for example three to the left and none to the right,
			// mean no edge passes on the other side, so there is nothing to start from.
			if (lines != null && (leftCount.value == 0 || rightCount.value == 0))
				lines = null;
		}
		return lines;
	}

	private Area getArea4Cycle(List<Point2D.Double> points, int cycleBeginIdx)
	{	Area area = null;

		if (points != null)
		{
			Path2D.Double path = new Path2D.Double();

			path.moveTo(points.get(cycleBeginIdx).x, points.get(cycleBeginIdx).y);
			for (int idxPoint = cycleBeginIdx + 1; idxPoint < points.size() - 1; idxPoint++)
				path.lineTo(points.get(idxPoint).x, points.get(idxPoint).y);
			path.closePath();
			area = new Area(path);
		}
		return area;
	}

	/**
	 * The last point repeats the first, so the polygon is built from all points but the last and
	 * closed explicitly; true when ptInside lies inside it.
	 */
	private boolean isPointInside(Point2D.Double[] points)
	{	Area area = null;

		if (points != null)
		{
			Path2D.Double path = new Path2D.Double();

			path.moveTo(points[0].x, points[0].y);
			for (int idxPoint = 1; idxPoint < points.length - 1; idxPoint++)
				path.lineTo(points[idxPoint].x, points[idxPoint].y);
			path.closePath();
			area = new Area(path);
		}
		return area != null && area.contains(ptInside);
	}

	private boolean isPointInside(List<Point2D.Double> points, int cycleBeginIdx)
	{	Area area = this.getArea4Cycle(points, cycleBeginIdx);
		return area != null && area.contains(ptInside);
	}

	/**
	 * Detects whether the last added point closes a cycle by scanning back for the nearest earlier
	 * point with the same coordinates: for A,B,C,D,B it returns 1. Lists of three or fewer points
	 * are never treated as closed, and Integer.MIN_VALUE means no cycle.
	 */
	private int getCycleBeginIdx(List<Point2D.Double> points)
	{	int cycleBeginIdx = Integer.MIN_VALUE;

		if (points != null && points.size() > 3)
		{	Point2D.Double ptLast = points.get(points.size() - 1);

			for (int idxPoint = points.size() - 2; idxPoint >= 0 && cycleBeginIdx == Integer.MIN_VALUE; idxPoint--)
			{	Point2D.Double ptCurr = points.get(idxPoint);

				if (ptLast.x == ptCurr.x && ptLast.y == ptCurr.y)
					cycleBeginIdx = idxPoint;
			}
		}
		return cycleBeginIdx;
	}

	/**
	 * Copies references from cycleBeginIdx to the end, so for A,B,C,D,B with index 1 the array is
	 * B,C,D,B, first and last being the same point; the Point2D objects are shared with the list.
	 */
	private Point2D.Double[] getCycle(List<Point2D.Double> points, int cycleBeginIdx)
	{	Point2D.Double[] cycle = null;

		if (points != null && cycleBeginIdx != Integer.MIN_VALUE)
		{
			cycle = new Point2D.Double[points.size() - cycleBeginIdx];
			for (int idxPoint = cycleBeginIdx; idxPoint < points.size(); idxPoint++)
				cycle[idxPoint - cycleBeginIdx] = points.get(idxPoint);
		}
		return cycle;
	}

	/**
	 * One depth-first step of a walk: push segment.ptFrom, stop if it closes a cycle, otherwise
	 * try the sorted continuations until one returns a cycle. The first cycle found is classified
	 * by whether it contains ptInside. A BAD_CYCLE is discarded, and the state reset to EMPTY,
	 * only at the level whose candidate starts at ptReturn, so the search resumes there with the
	 * next candidate. At other levels it propagates up and ends the loop.
	 */
	private Point2D.Double[] findHull(Segment segment, int level, List<Point2D.Double> points, Point2D.Double ptReturn, LevelStateHolder recursionState)
	{	Point2D.Double[] hullPoints = null;

		if (level <= depth)
		{	// add start point of current segment onto point list
			points.add(segment.ptFrom);

			int cycleBeginIdx = this.getCycleBeginIdx(points);

			if (cycleBeginIdx != Integer.MIN_VALUE)
			{
				hullPoints = this.getCycle(points, cycleBeginIdx);
			}
			else
			{
				List<Segment> segmentLines = findAllLines(segment, null);

				if (segmentLines != null)
				{
					for (int idxLine = 0; idxLine < segmentLines.size() && hullPoints == null; idxLine++)
					{
						Segment currSegment = segmentLines.get(idxLine);

						// ptReturn becomes the first branching point on this path, where the next
						// two candidates start at the same coordinates. Being a parameter, it
						// reaches deeper calls and later candidates of this level but not the
						// callers.
						if (ptReturn == null && idxLine + 1 < segmentLines.size() && (currSegment.ptFrom.x == segmentLines.get(idxLine + 1).ptFrom.x && currSegment.ptFrom.y == segmentLines.get(idxLine + 1).ptFrom.y))
							ptReturn = currSegment.ptFrom;
						hullPoints = findHull(currSegment, level + 1, points, ptReturn, recursionState);
						if (hullPoints != null)
						{
							if (recursionState.value == LevelState.EMPTY)
							{
								if (this.isPointInside(hullPoints))
									recursionState.value = LevelState.OK_CYCLE;
								else
									recursionState.value = LevelState.BAD_CYCLE;
							}
							else if (recursionState.value == LevelState.BAD_CYCLE && ptReturn != null)
							{
								if (currSegment.ptFrom.x == ptReturn.x && currSegment.ptFrom.y == ptReturn.y)
								{
									hullPoints = null;
									recursionState.value = LevelState.EMPTY;
								}
							}
						}
					}
				}
			}
			// Each level adds exactly one point at index level, so this removes its own point and
			// keeps the list equal to the current path; once OK_CYCLE is set the points are left,
			// since the walk is over.
			if (recursionState.value != LevelState.OK_CYCLE)
				points.remove(level);
		} // if depth
		return hullPoints;
	}

	/**
	 * Requires ptInside to be set. The nearest maxSegments crossings are tried in order, stopping
	 * after the first that yields a hull. Each is walked twice, right and left, with a fresh point
	 * list and state, starting from the crossing point toward one end of the crossed piece. A walk
	 * counts only if it ended in OK_CYCLE. When both count, the smaller getPolyAreaSimple value
	 * wins, and on a tie the right walk is kept. Returns null if no crossing yields a hull.
	 */
	public Point2D.Double[] findHull()
	{	Point2D.Double[] hullPoints = null;
		Point2D.Double[] ray = getRay(ptInside);
		List<Segment> crossLines = findAllCrossLines(ray[0], ray[1]);

		// All angles are NaN here, so the order is by distance from ptInside whatever sort mode is
		// set.
		if (crossLines != null)
			Collections.sort(crossLines);

		LevelStateHolder recursionState = new LevelStateHolder(LevelState.EMPTY);

		if (crossLines != null)
		{	// find hull
			List<Point2D.Double> points = null;
			Point2D.Double ptReturn = null;
			int maxLine = Math.min(crossLines.size(), maxSegments);

			for (int idxLine = 0; idxLine < maxLine && hullPoints == null; idxLine++)
			{
				Segment crossLine = crossLines.get(idxLine);

				// find hull for right
				Segment.setRightSort();
				// The sort mode set just above must stay for the whole walk, since every
				// findAllLines call during it sorts with it.
				recursionState.value = LevelState.EMPTY;
				ptReturn = null;
				points = new ArrayList<Point2D.Double>();
				Segment rightCrossLine = null;

				// The right walk heads toward ptFrom of the crossed piece when getRotationType
				// returns 2 and toward ptTill otherwise; the left walk uses 1 the same way. The
				// crossed piece is the origin, so the first step does not run back along it.
				if (VectorExt2D.getRotationType(ptInside, crossLine.ptCross, crossLine.ptFrom) == 2)
					rightCrossLine = new Segment(crossLine.ptCross, crossLine.ptFrom, Double.NaN, Double.NaN, crossLine, null);
				else
					rightCrossLine = new Segment(crossLine.ptCross, crossLine.ptTill, Double.NaN, Double.NaN, crossLine, null);
				hullPoints = findHull(rightCrossLine, 0, points, ptReturn, recursionState);
				// A BAD_CYCLE that reached the top level is not a hull.
				if (recursionState.value != LevelState.OK_CYCLE)
					hullPoints = null;

				// find hull for left
				Segment.setLeftSort();
				recursionState.value = LevelState.EMPTY;
				ptReturn = null;

				Point2D.Double[] leftHullPoints = null;

				points = new ArrayList<Point2D.Double>();

				Segment leftCrossLine = null;

				if (VectorExt2D.getRotationType(ptInside, crossLine.ptCross, crossLine.ptFrom) == 1)
					leftCrossLine = new Segment(crossLine.ptCross, crossLine.ptFrom, Double.NaN, Double.NaN, crossLine, null);
				else
					leftCrossLine = new Segment(crossLine.ptCross, crossLine.ptTill, Double.NaN, Double.NaN, crossLine, null);
				leftHullPoints = findHull(leftCrossLine, 0, points, ptReturn, recursionState);
				if (recursionState.value != LevelState.OK_CYCLE)
					leftHullPoints = null;

				if (leftHullPoints != null)
				{
					if (hullPoints != null)
					{	// compare two areas
						// getPolyAreaSimple receives the whole closed list, including the repeated
						// last point.
						double leftArea = AreaMeasurerControl.getPolyAreaSimple(Arrays.asList(leftHullPoints));
						double rightArea = AreaMeasurerControl.getPolyAreaSimple(Arrays.asList(hullPoints));

						if (leftArea < rightArea)
							hullPoints = leftHullPoints;
					}
					else
						hullPoints = leftHullPoints;
				}
			}
		}
		return hullPoints;
	}

	/**
	 * Reports true once a hull has been found for the current point.
	 */
	@Override
	public boolean shapeChanged(double x, double y, FlaggedBoundary boundary)
	{
		return this.isTagDefined();
	}

	@Override
	public boolean shapeModified(double x, double y, FlaggedBoundary boundary)
	{
		// The first modification sets the point, unless the constructor was given one, and runs
		// the search. Once a hull is found, later calls do nothing until resetTagShape clears it.
		if (result == null)
		{
			if (ptInside == null)
				this.ptInside = new Point2D.Double(x, y);
			// If nothing is found, result stays null, so the next call searches again with the
			// same ptInside.
			this.result = this.findHull();
		}
		return true;
	}

	@Override
	public boolean shapeBlocked(double x, double y, FlaggedBoundary boundary)
	{
		return false;
	}

	@Override
	public boolean shapeEntered(double x, double y, FlaggedBoundary boundary)
	{
		return false;
	}

	@Override
	public boolean shapeExited(double x, double y, FlaggedBoundary boundary)
	{
		return false;
	}

	@Override
	public boolean isTagDefined()
	{	return this.ptInside != null && this.result != null;
	}

	@Override
	public void resetTagShape()
	{
		// Also drops a point given to the constructor, so the next shapeModified uses its own
		// coordinates and searches again.
		this.ptInside = null;
		this.result = null;
	}

	@Override
	public Shape getShape()
	{
		// Same polygon as isPointInside: the repeated last point of result is left out and the
		// path closed; null while no hull is defined.
		Path2D.Double path = null;

		if (this.isTagDefined())
		{	path = new Path2D.Double();
			path.moveTo(result[0].x, result[0].y);
			for (int idxPoint = 1; idxPoint < result.length - 1; idxPoint++)
				path.lineTo(result[idxPoint].x, result[idxPoint].y);
			path.closePath();
		}
		return path;
	}

	@Override
	public void draw(Graphics2D g2D)
	{
		Shape shape = getShape();

		if (shape != null)
		{
			g2D.setColor(Color.RED);
			g2D.setStroke(new DefaultStroke(1.0f));
			g2D.draw(shape);
		}
	}
}
