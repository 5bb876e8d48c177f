/*
 * Moves descriptive texts of map objects that lie outside a print view into that view. The
 * original text is left alone: a moved clone of each text goes into the caller's map of changed
 * descriptions. moveDescriptions clears earlier automatic moves, gathers the geometry visible in
 * the view, groups it by link and object id, ranks each object by its kind of geometry, and passes
 * it to moveTextsForObject. That method places each text in one of three ways: by a spiral search
 * in the visible part of an area, on the visible piece of a line, or in one of eight slots around
 * a symbol. A candidate is accepted only if all its glyph corners lie inside the target shape and
 * it overlaps no visible or already moved text; the handent-keyed map also stops a text from being
 * moved twice or from overriding user edits.
 */
package gim.tools;

import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.graph.AreaExt2D;
import gim.graph.CurveExt2D;
import gim.graph.GlyphVectorExt2D;
import gim.graph.GraphicsItem;
import gim.graph.PointExt2D;
import gim.graph.VectorExt2D;
import gim.meta.GiDocument;
import gim.meta.MainMetaInfo;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Wykrywanie opisów niewidocznych oraz przesuwianie ich w widoczny obszar
 */
public class DescriptionVisibility {
    /**
     * Named after the package; every failure in this class is logged at CONFIG level and then
     * processing goes on.
     */
    private static final Logger log = Logger.getLogger(DescriptionVisibility.class.getPackage().getName());
    /**
     * The print sheet minus the print view, that is the sheet margin; isInside rejects any shape
     * that touches it.
     */
    private AreaExt2D printSheetDiff;
    /**
     * The area texts are moved into; inside tests, symbol filtering, line clipping and the area
     * shapes are all measured against it.
     */
    private AreaExt2D printView;
    /**
     * Corner points of the view, indexed by the ordinal of PrintoutControl.Justify;
     * getNewTextPositionForCurve builds the four border lines from them.
     */
    private Point2D.Double[] viewPoints;
    private boolean isPrintWindowPresent;
    /**
     * Document handed to clone, rotate and translate in mergeEdges and moveDescriptionCurve.
     */
    private GiDocument document;
    /**
     * Source of the visible geometry and of all items of an object by id; moveDescriptionToOrginal
     * also removes entries from its geometryArrayList.
     */
    private MapObjectBag mapObjectBag;

    /** Endpoint of an open edge found while merging edges into areas
     */
    private static class PointLocation {
        public PointExt2D point;
        public Position position;
        /**
         * Index of the edge in the openEdges list at the time of the search; mergeEdges removes by
         * this index, so the list must not change between the search and the removal.
         */
        public int edgeIndexInList;
        public GraphicsItem.Edge edge;

        /**
         * Which end of the found edge is the nearest one; START makes mergeEdges reverse that edge
         * before joining.
         */
        enum Position {
            START,
            END
        }

        public PointLocation(PointExt2D point, Position position, int edgeIndexInList, GraphicsItem.Edge edge) {
            this.point = point;
            this.position = position;
            this.edgeIndexInList = edgeIndexInList;
            this.edge = edge;
        }
    }

    /** Link id and object id identifying a single map object
     */
    private static class LinkObjectIdPair {
        public int linkId;
        public String objectId;

        public LinkObjectIdPair(int linkId, String objectId) {
            this.linkId = linkId;
            this.objectId = objectId;
        }    }

    /** A text glyph together with the item it belongs to
     */
    private class GlyphVectorWrapped {
        /**
         * The text item the glyph belongs to; overlapAnyTextNew compares it by reference to skip
         * the text's own original glyph.
         */
        public GraphicsItem graphicsItem;
        public GlyphVectorExt2D glyph;
        /**
         * In getDistinctTexts this is the glyph's position in the source array; the placement
         * searches pass the text's handent instead.
         */
        public long index;

        public GlyphVectorWrapped(GraphicsItem item, GlyphVectorExt2D glyph, long index) {
            graphicsItem = item;
            this.glyph = glyph;
            this.index = index;
        }
    }

    /** Geometry and outside-view texts of one object; sorted by mode, highest first
     */
    private class GraphicsObject implements Comparable<GraphicsObject> {
        /**
         * All non-text items of the object, visible or not, used to build the target area or to
         * find edges and symbols.
         */
        public List<GraphicsItem> geomItemsForObject;
        public List<GraphicsItem.Text> textItemsOutsideViewForObject;
        /**
         * Highest rank found among the object's geometry, one of the MODE_ constants.
         */
        public int mode;

        public GraphicsObject(List<GraphicsItem> geomItemsForObject, List<GraphicsItem.Text> textItemsOutsideViewForObject, int mode) {
            this.geomItemsForObject = geomItemsForObject;
            this.textItemsOutsideViewForObject = textItemsOutsideViewForObject;
            this.mode = mode;
        }

        @Override
        public int compareTo(GraphicsObject that) {
            // Reverse order of mode. For a symbol (4) and an area (1), area.compareTo(symbol) is 4
            // - 1 = 3, so the area sorts after the symbol; modes stay in 1..4, so the subtraction
            // cannot overflow.
            return that.mode - this.mode;
        }
    }

    /**
     * Result of getNewTextPositionForCurve: position is the center of the clipped crossing line
     * and angleVector its direction, always oriented towards equal or larger x.
     */
    private class VectorDescription {
        public Point2D.Double position;
        public Point2D.Double angleVector;
    }

    private List<GraphicsItem> geometryArrayList = null;
    /**
     * The caller's map, stored by reference, so every copy put here is visible to the caller; keys
     * come from getKey, that is from the handent alone.
     */
    private HashMap<String,DescriptionControlListener.GlyphInfo> changedDescriptionsMap = null;
    private Set<Long> handentsNotAllowed;   // handents of items excluded from processing

    /**
     * Ranks of an object's geometry. An object takes the highest rank among its items and the sort
     * puts higher ranks first, so symbols are handled before line edges, area edges and hatches.
     */
    private static final int MODE_AREA = 1;
    private static final int MODE_EDGE_AREAOBJ = 2;
    private static final int MODE_EDGE_LINEOBJ = 3;
    private static final int MODE_SYMBOL = 4;

    /**
     * The geometry list, changed map, bag and excluded set are stored as passed, without copies;
     * the two areas are wrapped in new AreaExt2D objects.
     */
    public DescriptionVisibility(Area printSheet, Area printView, List<GraphicsItem> geometryArrayList,
            HashMap<String, DescriptionControlListener.GlyphInfo> changedDescriptionsMap, MapObjectBag mapObjectBag,
            Point2D.Double[] viewPoints, GiDocument document, Set<Long> handentsNotAllowed) {

        this.document = document;
        this.viewPoints = viewPoints;
        this.geometryArrayList = geometryArrayList;
        this.changedDescriptionsMap = changedDescriptionsMap;
        // Only when both areas are missing is no print window assumed; otherwise the view is
        // wrapped and the margin is derived from the sheet.
        if (printView == null && printSheet == null) {
            isPrintWindowPresent = false;
        } else {
            isPrintWindowPresent = true;
            this.printView = new AreaExt2D(printView);
            printSheetDiff = new AreaExt2D(printSheet);
            // Subtracting leaves only the part of the sheet outside the view; for example a 100 by
            // 100 sheet with a centred 80 by 80 view leaves a frame 10 units wide.
            printSheetDiff.subtract(printView);
        }

        this.mapObjectBag = mapObjectBag;
        this.handentsNotAllowed = handentsNotAllowed;
    }


    // moves text description
    // For mode 1 and 2 (the text in the hatch/area element;
    // the shape here means the visible part of the area to search free space for text to 'move into'
    private void moveDescriptionAreaNew(Shape shape, GraphicsItem.Text text, Collection<GraphicsItem> textsInObjectOutside, List<GraphicsItem> geomItemsInsideView) {
        // Used for hatch objects and for edges of area objects; shape is the part of the object's
        // area inside the view.
        if ( shape != null ) {
            // The returned point is the absolute place where the glyph origin must land, not an
            // offset.
            Point2D.Double position = getNewTextPositionForArea(text, shape, textsInObjectOutside, geomItemsInsideView);
            if ( position != null ) {
              GraphicsItem.Text textOut = null;
              try {
        	    // the clone of a referenced text gets its reference point cleared
        	    textOut = (GraphicsItem.Text) text.clone(GimDefaultImpl.getInstance().getDocument(), text.handent);
        	    // Double.MIN_VALUE is the marker the code writes for a cleared point; the clone
        	    // keeps the original handent, so it goes under the same map key as the original
        	    // text.
        	    if (textOut.getRx() != Double.MIN_VALUE && textOut.getRy() != Double.MIN_VALUE) {
        	    	if (textOut instanceof GraphicsItem.Text.Linear.Referenced) {
        	    		((GraphicsItem.Text.Linear.Referenced)textOut).rx = Double.MIN_VALUE;  // clear text reference point for Linear.Referenced
        	    		((GraphicsItem.Text.Linear.Referenced)textOut).ry = Double.MIN_VALUE;
        	    	} else if (textOut instanceof GraphicsItem.Text.Curved.Referenced) {
        	    		((GraphicsItem.Text.Curved.Referenced)textOut).rx = Double.MIN_VALUE;  // clear text reference point for Curved.Referenced
        	    		((GraphicsItem.Text.Curved.Referenced)textOut).ry = Double.MIN_VALUE;
        	    	}
        	    }
                // Subtracting the glyph origin turns the absolute target into an offset: origin
                // (5,5) and position (12,8) give a translation of (7,3).
                textOut.translate(GimDefaultImpl.getInstance().getDocument(), new Point2D.Double(position.x - text.glyph.xOrg, position.y - text.glyph.yOrg));
              } catch (Exception e) {
                  log.log(Level.CONFIG, "Nie można utworzyć tekstu", e);
              }
              // Checked against the map before the put. Once a text has an AUTO_MOVE entry, later
              // attempts for the same text are refused, and entries marked CLONED_BY_USER, NONE or
              // HIDDEN are never replaced.
              if (isAutoMovingAllowed(text)) {
                  changedDescriptionsMap.put(getKey(text, text.text), new DescriptionControlListener.GlyphInfo(getKey(text, text.text), textOut, DescriptionControlListener.GlyphInfo.EditedMode.EDITED_IN_PRINTING, EnumSet.of(DescriptionControlListener.GlyphInfo.EditedKind.AUTO_MOVE)));
              }
            }
        }
    }


    private boolean isInside(Shape shape) {
        // A shape counts as visible when it touches the view and does not touch the sheet margin;
        // a shape that reaches into the margin fails even if most of it lies inside the view.
        return printView.intersects(new AreaExt2D(shape)) && !printSheetDiff.intersects(new AreaExt2D(shape));
    }


    /*
    Moves texts of objects visible in the print view whose descriptions lie outside it.
    Objects are processed by mode: symbols first, then line edges, area edges and hatches.
    */
    public void moveDescriptions() {
        // Wyczyść używaną mapę modyfikacji
        moveDescriptionToOrginal(DescriptionControlListener.GlyphInfo.EditedMode.EDITED_IN_PRINTING,
                EnumSet.of(DescriptionControlListener.GlyphInfo.EditedKind.AUTO_MOVE));
        // Filled by the bag with the visible geometry; it is passed down to every placement
        // method.
        List<GraphicsItem> geomItemsInsideView = new ArrayList<GraphicsItem>();

        // Only edges, hatches and symbols are gathered here; texts are reached later through the
        // objects these items belong to.
        int typeMask = GraphicsItem.Type.EDGE_SPLINE.getValue() | GraphicsItem.Type.EDGE_2D.getValue()
        |GraphicsItem.Type.EDGE_3D.getValue() | GraphicsItem.Type.SOLID_HATCH.getValue()
        |GraphicsItem.Type.PATTERN_HATCH.getValue() | GraphicsItem.Type.SYMBOL.getValue();

        // uses position, size and shape per object to select the ones inside the print view only
        mapObjectBag.findOnlyVisibleItems(printView, null, typeMask, geomItemsInsideView);

        // Excluded items are dropped before grouping, so an object whose only visible items are
        // excluded gets no text moved.
        if (handentsNotAllowed != null && handentsNotAllowed.size() > 0) {
            Iterator<GraphicsItem> geomItemsIterator = geomItemsInsideView.iterator();
            while (geomItemsIterator.hasNext()) {
                if (handentsNotAllowed.contains(geomItemsIterator.next().handent))
                    geomItemsIterator.remove();
            }
        }

        // One entry per link and object key; the first item met for a key creates it, and items
        // without meta info are skipped.
        Map<String, LinkObjectIdPair> objectsPairMap = new HashMap<String, LinkObjectIdPair>();
        for (int i = 0; i < geomItemsInsideView.size(); i++) {
            MainMetaInfo metaInfo = geomItemsInsideView.get(i).getMetaInfo();
            if (metaInfo != null) {
                String key = getLinkObjectKey(metaInfo.getLinkId(), metaInfo.getObjectId());
                if (objectsPairMap.get(key) == null)
                    objectsPairMap.put(key, new LinkObjectIdPair(metaInfo.getLinkId(), metaInfo.getObjectId()));
            }
        }

        Collection<GraphicsItem.Text> textItemsInsideView = new ArrayList<GraphicsItem.Text>();
        List<GraphicsObject> graphicsObjects = new ArrayList<GraphicsObject>();
        Collection<LinkObjectIdPair> distinctObjectsList = objectsPairMap.values();
        Iterator<LinkObjectIdPair> iterator = distinctObjectsList.iterator();
        while (iterator.hasNext()) {
            LinkObjectIdPair pair = iterator.next();
            // Looks up the object's items by link id and object id; the result is sorted below
            // into texts and geometry.
            GraphicsItem[] graphicsItems = mapObjectBag.getCommonInterface().find(pair.linkId, pair.objectId);

            if (graphicsItems != null) {
                List<GraphicsItem> geomItemsForObject = new ArrayList<GraphicsItem>();
                List<GraphicsItem.Text> textItemsInsideViewForObject = new ArrayList<GraphicsItem.Text>();
                // Keyed by the upper-cased text, so outside texts that differ only in letter case
                // collapse into the last one met.
                Map<String, GraphicsItem.Text> textItemsOutsideViewForObject = new HashMap<String, GraphicsItem.Text>();
                // -1 means the object has no supported geometry; such objects get no
                // GraphicsObject and none of their texts move.
                int mode = -1;
                for (GraphicsItem graphicsItem : graphicsItems) {     //filtering

                    if (graphicsItem instanceof GraphicsItem.Text) {
                        // A text is inside only when all four glyph corners lie in the view; a
                        // text cut by the view border counts as outside.
                        if ( isInsideArea(printView, ((GraphicsItem.Text)graphicsItem).glyph) ) {
                            textItemsInsideViewForObject.add((GraphicsItem.Text)graphicsItem);
                        } else
                            textItemsOutsideViewForObject.put(((GraphicsItem.Text)graphicsItem).text.toUpperCase(), (GraphicsItem.Text)graphicsItem); //tylko teksty poza widokiem
                    } else {
                        //support only SOLID_HATCH, PATTERN_HATCH, EDGE and SYMBOL items
                        if (graphicsItem.isOfType(GraphicsItem.Type.SOLID_HATCH.getValue()) || graphicsItem.isOfType(GraphicsItem.Type.PATTERN_HATCH.getValue())) {
                            if (mode < MODE_AREA) mode = MODE_AREA;
                        } else if (graphicsItem.isOfType(GraphicsItem.Type.EDGE_2D.getValue())
                                || graphicsItem.isOfType(GraphicsItem.Type.EDGE_3D.getValue())
                                || graphicsItem.isOfType(GraphicsItem.Type.EDGE_SPLINE.getValue())) {
                            // An edge of an area object ranks as area edge and any other edge as
                            // line edge; only the highest rank of the object counts, so a symbol
                            // in the object outranks its edges.
                            if (((GraphicsItem.Edge)graphicsItem).isAreaObjElement()) {
                                if (mode < MODE_EDGE_AREAOBJ) mode = MODE_EDGE_AREAOBJ;
                            } else {
                                if (mode < MODE_EDGE_LINEOBJ) mode = MODE_EDGE_LINEOBJ;
                            }
                        } else if (graphicsItem.isOfType(GraphicsItem.Type.SYMBOL.getValue())) {
                            if (mode < MODE_SYMBOL) mode = MODE_SYMBOL;
                        }

                        // Every non-text item is kept as geometry, including types that raise no
                        // mode.
                        geomItemsForObject.add(graphicsItem);
                    }
                }

                if (textItemsInsideViewForObject.size() > 0)
                    textItemsInsideView.addAll(textItemsInsideViewForObject);

                // A visible text with the same upper-cased wording removes its outside twin, so
                // only descriptions with no visible copy in the object are moved.
                for (GraphicsItem.Text textItemInsideViewForObject : textItemsInsideViewForObject) {
                    String key = textItemInsideViewForObject.text.toUpperCase();
                    if (textItemsOutsideViewForObject.containsKey(key))
                        textItemsOutsideViewForObject.remove(key);
                }

                // Objects that have supported geometry and at least one text to move become
                // entries of the sorted work list.
                if (mode != -1 && textItemsOutsideViewForObject.size() > 0)
                    graphicsObjects.add(new GraphicsObject(geomItemsForObject, new ArrayList<GraphicsItem.Text>(textItemsOutsideViewForObject.values()), mode));
            }
        }

        // All inside texts of all objects are collected before any move, so every placement checks
        // against the full set of visible texts.
        Collections.sort(graphicsObjects);

        // Objects are handled in descending mode order, and each text placed for an earlier object
        // is an obstacle for later ones through the changed map.
        for (GraphicsObject graphicsObject : graphicsObjects)
            moveTextsForObject(graphicsObject.geomItemsForObject.toArray(new GraphicsItem[graphicsObject.geomItemsForObject.size()]),
                    graphicsObject.textItemsOutsideViewForObject, textItemsInsideView, geomItemsInsideView, graphicsObject.mode);
    }


    /**
     * Places each outside text of one object by the strategy chosen by its mode; found positions
     * are written to the changed map by the move methods.
     */
    private void moveTextsForObject(GraphicsItem[] items, List<GraphicsItem.Text> textItemsOutsideView, Collection<GraphicsItem.Text> textItemsInsideView,
            List<GraphicsItem> geomItemsInsideView, int mode) {

        if (textItemsOutsideView.size() > 0) {
            AreaExt2D area = null;
            List<PointExt2D> points = null;
            Shape shape = null;
            for (int idxText = 0; idxText < textItemsOutsideView.size(); idxText++) {
                // Rebuilt for each text, so copies placed for earlier texts and objects count both
                // as obstacles and as visible copies.
                List<GraphicsItem> foundTexts = getTextsFromChangedMap();
                foundTexts.addAll(textItemsInsideView);
                // Every text of the object is placed with the same mode.
                switch (mode) {
                    case MODE_AREA://for solid hatches
                        // The hatch shape is built once per object and reused for its remaining
                        // texts.
                        if (shape == null) {
                            // Mapa variant: the point arrays of all hatches go into one point list
                            // and one polygon; PATTERN_HATCH items are read through the SolidHatch
                            // cast as well.
                            if (GimDefaultImpl.application.isMapaApp()) {
                                points = new ArrayList<PointExt2D>();
                                for (int idxArea = 0; idxArea < items.length; idxArea++)
                                    if (items[idxArea].isOfType(GraphicsItem.Type.SOLID_HATCH.getValue()) || items[idxArea].isOfType(GraphicsItem.Type.PATTERN_HATCH.getValue())) {
                                        PointExt2D[] areaPoints = ((GraphicsItem.SolidHatch) items[idxArea]).getPoints();
                                        points.addAll(Arrays.asList(areaPoints));
                                    }
                                PointExt2D[] array = new PointExt2D[points.size()];
                                area = new AreaExt2D(points.toArray(array));
                            } else if (GimDefaultImpl.application.isInetApp()) {
                                for (int idxArea = 0; idxArea < items.length; idxArea++)
                                    if (items[idxArea].isOfType(GraphicsItem.Type.SOLID_HATCH.getValue()) || items[idxArea].isOfType(GraphicsItem.Type.PATTERN_HATCH.getValue())) {
                                        Area tempArea = ((GraphicsItem.SolidHatch) items[idxArea]).area;
                                        if (tempArea != null) {
                                            if (area == null)
                                                area = new AreaExt2D();
                                            area.add(tempArea);
                                        }
                                    }
                            }
                            // Clipping to the view makes the spiral search try only places that
                            // will print.
                            shape = getGeometryInViewNew(area);
                        }
                        if (shape != null && !isTheSameTextInsideArea(foundTexts, textItemsOutsideView.get(idxText)))
                            moveDescriptionAreaNew(shape, textItemsOutsideView.get(idxText), foundTexts, geomItemsInsideView);
                        break;
                    case MODE_EDGE_AREAOBJ://for edges that may be single or many linked area objects
                        // Unlike the hatch case, the edge shape is rebuilt for every text.
                        List<GraphicsItem.Edge> edgeItems = getEdgesFromList(items);
                        if (GimDefaultImpl.application.isMapaApp()) {
                            points = new ArrayList<PointExt2D>();
                            List<GraphicsItem.Edge> openEdges = new ArrayList<GraphicsItem.Edge>();
                            for (int idxEdge = 0; idxEdge < edgeItems.size(); idxEdge++) {
                                GraphicsItem.Edge edge = edgeItems.get(idxEdge);
                                // Closed edges are used as rings directly; open edges of area
                                // objects are first joined by mergeEdges.
                                if (isEdgeCurvedClosed(edge.getPoints())) {
                                    PointExt2D[] areaPoints = edge.getPoints();
                                    points.addAll(Arrays.asList(areaPoints));
                                } else if (edge.isAreaObjElement()) {
                                    openEdges.add(edge);
                                }
                            }

                            if (openEdges.size() > 0) {
                                List<PointExt2D[]> listOfAreas = mergeEdges(openEdges);
                                for (int i=0; i<listOfAreas.size(); i++)
                                    points.addAll(Arrays.asList(listOfAreas.get(i)));
                            }

                            PointExt2D[] array = new PointExt2D[points.size()];
                            // All rings' points go into one point array, in list order.
                            area = new AreaExt2D(points.toArray(array));
                        } else if (GimDefaultImpl.application.isInetApp()) {
                            for (int idxEdge = 0; idxEdge < edgeItems.size(); idxEdge++) {
                                GraphicsItem.Edge edge = edgeItems.get(idxEdge);
                                // Inet variant: only edges whose curve is already an area are
                                // united.
                                if (edge.curve instanceof AreaExt2D) {
                                    if (area == null)
                                        area = new AreaExt2D();
                                    area.add((AreaExt2D) edge.curve);
                                }
                            }
                        }
                        shape = getGeometryInViewNew(area);
                        if (shape != null && !isTheSameTextInsideArea(foundTexts, textItemsOutsideView.get(idxText)))
                            moveDescriptionAreaNew(shape, textItemsOutsideView.get(idxText), foundTexts, geomItemsInsideView);
                        break;
                    case MODE_EDGE_LINEOBJ://for edges that contain curve shapes
                        List<GraphicsItem.Edge> edgeItems2 = getEdgesFromList(items);
                        for (int idxEdge = 0; idxEdge < edgeItems2.size(); idxEdge++) {
                            // Segments of the edge curve that lie in or cross the view; an empty
                            // list means this edge is not visible.
                            List<Line2D.Double> crossLines = printView.containsOrIntersectsLines(edgeItems2.get(idxEdge).curve);
                            // Each visible edge is tried. After the first try writes an AUTO_MOVE
                            // entry, isAutoMovingAllowed refuses the rest, so the first visible
                            // edge in item order decides the placement.
                            if (crossLines.size() > 0 && !isTheSameTextInsideArea(foundTexts, textItemsOutsideView.get(idxText))) {
                                moveDescriptionCurve(textItemsOutsideView.get(idxText), crossLines, foundTexts, geomItemsInsideView);
                              }
                        }
                        break;
                    case MODE_SYMBOL://for SYMBOL objects
                        // Only symbols matching the view are tried; as with edges, the first
                        // symbol with a free slot decides the placement.
                        List<GraphicsItem.Symbol> symbolItems = getSymbolsFromList(items);
                        for (int idxSymbol = 0; idxSymbol < symbolItems.size(); idxSymbol++)
                            if (!isTheSameTextInsideArea(foundTexts, textItemsOutsideView.get(idxText))) {
                                moveDescriptionPoint(textItemsOutsideView.get(idxText), symbolItems.get(idxSymbol), foundTexts, geomItemsInsideView);
                            }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns the copies currently stored in the changed map, skipping null entries; callers add
     * to the returned list, which is a new one on every call.
     */
    private List<GraphicsItem> getTextsFromChangedMap() {
        List<GraphicsItem> list = new ArrayList<GraphicsItem>();
        Iterator<String> iterator = changedDescriptionsMap.keySet().iterator();
        while(iterator.hasNext()) {
            String glyphKey = iterator.next();
            DescriptionControlListener.GlyphInfo item = changedDescriptionsMap.get(glyphKey);
            if (item != null)
                list.add(item.item);
        }
        return list;
    }

    /**
     * Joins the open edges of an area object into closed point rings, first by exactly shared
     * endpoints and then by nearest endpoints.
     */
    private List<PointExt2D[]> mergeEdges(List<GraphicsItem.Edge> openEdgesIn) {

        // Works on a copy, so the caller's list stays unchanged while edges are removed and
        // re-added.
        List<GraphicsItem.Edge> openEdges = new ArrayList<GraphicsItem.Edge>();
        for (int i=0; i<openEdgesIn.size(); i++)
            openEdges.add(openEdgesIn.get(i));

        List<PointExt2D[]> result = new ArrayList<PointExt2D[]>();

        // First pass: a join that closes the ring goes to the result; otherwise the joined clone
        // is appended to the list so it can be joined again.
        for (int i=0; i<openEdges.size(); i++) {
            GraphicsItem.Edge edge = openEdges.get(i);
            PointExt2D[] edgePoints = edge.getPoints();
            // Edges without points, or not belonging to an area object, are never joined in this
            // pass.
            if (edgePoints != null && edge.isAreaObjElement()) {
                for (int j=0; j<openEdges.size(); j++) {
                    GraphicsItem.Edge edgeToCheck = openEdges.get(j);

                    // Equal handent means the same edge or a clone built from it, which must not
                    // be joined to itself.
                    if (edge.handent == edgeToCheck.handent)
                        continue;

                    PointExt2D[] edgePointsToCheck = edgeToCheck.getPoints();
                    if (edgePoints != null && edgeToCheck.isAreaObjElement()) {
                        PointExt2D[] points = null;

                        //Kolejnosc warunkow jest bardzo istotna!

                        if (edgePoints[0].getX() == edgePointsToCheck[0].getX() && edgePoints[0].getY() == edgePointsToCheck[0].getY()) {
                            // Start meets start: this edge is reversed so the shared point comes
                            // last, then the other edge follows without its duplicate first point;
                            // A=[a0,a1] and B=[a0,b1] give [a1,a0,b1].
                            PointExt2D[] points1 = reverseEdge(edgePoints);
                            points = mergePoints(points1, edgePointsToCheck, true);
                        } else
                            if (edgePoints[0].getX() == edgePointsToCheck[edgePointsToCheck.length-1].getX() && edgePoints[0].getY() == edgePointsToCheck[edgePointsToCheck.length-1].getY()) {
                            // This edge's start is the other's end: the other edge comes first,
                            // then this edge from its second point.
                            points = mergePoints(edgePointsToCheck, edgePoints, true);
                        } else
                            if (edgePoints[edgePoints.length-1].getX() == edgePointsToCheck[0].getX() && edgePoints[edgePoints.length-1].getY() == edgePointsToCheck[0].getY()) {
                            // This edge's end is the other's start: plain concatenation, dropping
                            // the repeated point.
                            points = mergePoints(edgePoints, edgePointsToCheck, true);
                        } else
                            if (edgePoints[edgePoints.length-1].getX() == edgePointsToCheck[edgePointsToCheck.length-1].getX() && edgePoints[edgePoints.length-1].getY() == edgePointsToCheck[edgePointsToCheck.length-1].getY()) {
                            // Both ends meet: the other edge, then this edge reversed without its
                            // first element, which is the shared end.
                            PointExt2D[] points1 = reverseEdge(edgePoints);
                            points = mergePoints(edgePointsToCheck, points1, true);
                        }
                        if (points != null) {
                            // Both branches remove the higher index first, so the lower index
                            // still points at the right edge.
                            if (i < j) {
                                openEdges.remove(j);
                                openEdges.remove(i);
                            } else {
                                openEdges.remove(i);
                                openEdges.remove(j);
                            }
                            // After the break the loop's increment runs, so scanning goes on from
                            // index 1 of the changed list.
                            i = 0;

                            if (!isEdgeCurvedClosed(points)) {
                                GraphicsItem.Edge clonedEdge = null;
                                try {
                                    // The clone takes this edge's handent and the merged points.
                                    clonedEdge = (GraphicsItem.Edge)edge.clone(document, edge.handent);
                                    clonedEdge.setPoints(points);
                                } catch (Exception e) {
                                    log.log(Level.CONFIG, "Nie można sklonować Edge-a o handencie: "+edge.handent);
                                }
                                openEdges.add(clonedEdge);
                            } else {
                                result.add(points);
                            }
                            break;
                        }
                    }
                }
            }
        }

        // Second pass, for edges with no exactly shared endpoint: each one is joined to the
        // nearest endpoint of another area edge, or closed on itself when no partner is left.
        if (openEdges.size() > 0) {
            for (int i=0; i<openEdges.size(); i++) {
                GraphicsItem.Edge edge = openEdges.get(i);
                PointExt2D[] edgePoints = edge.getPoints();
                if (edgePoints != null && edge.isAreaObjElement()) {
                    PointLocation foundPoint = findNearestPoint(edge, i, openEdges);
                    if (foundPoint != null) {
                        PointExt2D[] pointsChecked;
                        // A nearest point at the other edge's start is reversed so that edge ends
                        // there; the merged list then runs through the other edge into this edge's
                        // start, bridging the gap with one straight step.
                        if (foundPoint.position == PointLocation.Position.START)
                            pointsChecked = reverseEdge(foundPoint.edge.getPoints());
                        else
                            pointsChecked = foundPoint.edge.getPoints();

                        // No point is dropped here, because the joined ends are distinct points.
                        PointExt2D[] points = mergePoints(pointsChecked, edgePoints, false);
                        // Higher index first, as in the first pass; i = -1 makes the scan restart
                        // at index 0 after the increment.
                        openEdges.remove(Math.max(foundPoint.edgeIndexInList, i));
                        openEdges.remove(Math.min(foundPoint.edgeIndexInList, i));
                        i = -1;

                        if (!isEdgeCurvedClosed(points)) {
                            GraphicsItem.Edge clonedEdge = null;
                            try {
                                clonedEdge = (GraphicsItem.Edge)edge.clone(document, edge.handent);
                                clonedEdge.setPoints(points);
                            } catch (Exception e) {
                                log.log(Level.CONFIG, "Nie można sklonować Edge-a o handencie: "+edge.handent);
                            }
                            // The chain is closed on itself only when no remaining open edge has
                            // an endpoint nearer to its end than its own start is.
                            boolean toClose = isSelfToBeClosed(clonedEdge, openEdges);
                            if (toClose) {
                                closeEdge(clonedEdge);
                                result.add(clonedEdge.getPoints());
                            } else
                                openEdges.add(clonedEdge);
                        } else {
                            result.add(points);
                        }
                    } else {
                        // No partner left: the edge is closed by repeating its first point.
                        List<PointExt2D> areaPoints = new ArrayList<PointExt2D>();
                        boolean isClosed = closeEdge(edge.getPoints(), areaPoints);
                        if (isClosed) {
                            PointExt2D[] array = new PointExt2D[areaPoints.size()];
                            array = areaPoints.toArray(array);
                            result.add(array);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Appends the first point to the edge's points, so [p0,p1,p2] becomes [p0,p1,p2,p0]; the edge
     * object is changed in place.
     */
    private void closeEdge(GraphicsItem.Edge edge) {
        PointExt2D[] points = edge.getPoints();
        PointExt2D[] pointsNew = new PointExt2D[points.length+1];
        for (int i=0; i<points.length; i++) {
            pointsNew[i] = points[i];
        }
        pointsNew[points.length] = points[0];
        edge.setPoints(pointsNew);
    }

    /**
     * Compares the gap between the chain's own ends with the distance from its end to each open
     * edge's endpoints. For example, ends 5 apart and another edge starting 2 from the end give
     * false, which leaves the chain open for more joining.
     */
    private boolean isSelfToBeClosed(GraphicsItem.Edge clonedEdge, List<GraphicsItem.Edge> openEdges) {
        boolean result = true;
        PointExt2D[] points = clonedEdge.getPoints();
        double distanceToCheck = VectorExt2D.getDistance(points[0], points[points.length-1]);
        for (int i=0; i<openEdges.size(); i++) {
            GraphicsItem.Edge edge = openEdges.get(i);
            PointExt2D[] edgePoints = edge.getPoints();
            double distances[] = new double[2];
            distances[0] = VectorExt2D.getDistance(edgePoints[0], points[points.length-1]);
            distances[1] = VectorExt2D.getDistance(edgePoints[edgePoints.length-1], points[points.length-1]);
            if (distances[0] < distanceToCheck || distances[1] < distanceToCheck) {
                return false;
            }
        }
        return result;
    }

    /**
     * Measures from this edge's first point to both ends of every other area edge with a different
     * handent and keeps the overall nearest; start (0,0) against a candidate starting at (3,0) and
     * ending at (1,0) gives END at distance 1.
     */
    private PointLocation findNearestPoint(GraphicsItem.Edge edge, int position, List<GraphicsItem.Edge> openEdges) {
        PointExt2D[] edgePoints = edge.getPoints();
        PointLocation currentFoundPoint = null;
        double currentMinDistance = Double.MAX_VALUE;
        for (int i=0; i<openEdges.size(); i++) {
            GraphicsItem.Edge edgeToCheck = openEdges.get(i);
            if (edgeToCheck.isAreaObjElement() && edgeToCheck.handent != edge.handent) {
                PointExt2D[] edgePointsToCheck = edgeToCheck.getPoints();
                double distances[] = new double[2];
                distances[0] = VectorExt2D.getDistance(edgePoints[0], edgePointsToCheck[0]);
                distances[1] = VectorExt2D.getDistance(edgePoints[0], edgePointsToCheck[edgePointsToCheck.length - 1]);
                // The comparisons are strict, so a candidate whose two ends are equally far is
                // skipped.
                if (distances[0] < currentMinDistance && distances[0] < distances[1]) {
                    currentMinDistance = distances[0];
                    currentFoundPoint = new PointLocation(edgePointsToCheck[0], PointLocation.Position.START, i, edgeToCheck);
                } else if (distances[1] < currentMinDistance && distances[0] > distances[1]) {
                    currentMinDistance = distances[1];
                    currentFoundPoint = new PointLocation(edgePointsToCheck[edgePointsToCheck.length - 1], PointLocation.Position.END, i, edgeToCheck);
                }
            }
        }
        return currentFoundPoint;
    }

    /**
     * With removeFirstPointInSecondArray the second array's first point is dropped as a duplicate
     * of the first array's last. Lengths 3 and 4 give 6 points, with the second array's index i
     * landing at i + 2; without the flag they give 7.
     */
    private PointExt2D[] mergePoints(PointExt2D[] points1, PointExt2D[] edgePointsToCheck, boolean removeFirstPointInSecondArray) {
        PointExt2D[] points = new PointExt2D[points1.length + (removeFirstPointInSecondArray ? edgePointsToCheck.length-1 : edgePointsToCheck.length)];
        for (int i=0; i<points1.length; i++) {
            points[i] = points1[i];
        }
        for (int i=removeFirstPointInSecondArray ? 1 : 0; i<edgePointsToCheck.length; i++) {
            points[i + (removeFirstPointInSecondArray ? points1.length-1 : points1.length)] = edgePointsToCheck[i];
        }
        return points;
    }

    /**
     * Returns a new, reversed array; the input array is not changed.
     */
    private PointExt2D[] reverseEdge(PointExt2D[] edgePoints) {
        PointExt2D[] points = new PointExt2D[edgePoints.length];
        for (int i=0; i<edgePoints.length; i++) {
            points[edgePoints.length-i-1] = edgePoints[i];
        }
        return points;
    }

    /**
     * Keeps the symbols that matchesCriteria finds in the view and its bounds; without a view the
     * list stays empty.
     */
    private List<GraphicsItem.Symbol> getSymbolsFromList(GraphicsItem[] items) {
        List<GraphicsItem.Symbol> list = new ArrayList<GraphicsItem.Symbol>();
        for (int i = 0; i < items.length; i++) {
            if (items[i].isOfType(GraphicsItem.Type.SYMBOL.getValue())) {
                GraphicsItem.Symbol symbol = (GraphicsItem.Symbol)items[i];
                if (printView != null && symbol.matchesCriteria(printView, new Boundary(printView.getBounds2D()), null, GraphicsItem.Type.SYMBOL.getValue(), true))
                    list.add(symbol);
            }
        }
        return list;
    }

    /**
     * Collects every 2D, 3D and spline edge, both of area and of line objects.
     */
    private List<GraphicsItem.Edge> getEdgesFromList(GraphicsItem[] items) {
        List<GraphicsItem.Edge> list = new ArrayList<GraphicsItem.Edge>();
        for (int i = 0; i < items.length; i++) {
            if (items[i].isOfType(GraphicsItem.Type.EDGE_2D.getValue()) || items[i].isOfType(GraphicsItem.Type.EDGE_3D.getValue())
                    || items[i].isOfType(GraphicsItem.Type.EDGE_SPLINE.getValue())) {
                list.add((GraphicsItem.Edge)items[i]);
            }
        }
        return list;
    }

    /**
     * Closed means more than two points and an exactly equal first and last point; there is no
     * tolerance, so ends that nearly meet count as open.
     */
    private boolean isEdgeCurvedClosed(PointExt2D[] points) {
        boolean result = false;
        if (points != null && points.length > 2) {
            int size = points.length;
            if (points[0].x == points[size-1].x && points[0].y == points[size-1].y)
                result = true;
        }
        return result;
    }

    /**
     * Copies the points into result and repeats the first one; the return value is always true.
     */
    private boolean closeEdge(PointExt2D[] pointsIn, List<PointExt2D> result) {
        for (int i=0; i<pointsIn.length; i++) {
            result.add(pointsIn[i]);
        }
        result.add(pointsIn[0]);
        return true;
    }

    /**
     * True when the list holds a visible text with the same wording, ignoring case, that
     * isObjectIdEquals matches with this text; such a text needs no move.
     */
    private boolean isTheSameTextInsideArea(List<GraphicsItem> items, GraphicsItem.Text text) {
        boolean result = false;
        for (int i=0; i<items.size(); i++)
            if (items.get(i).isOfType(GraphicsItem.Type.TEXT.getValue()) && text.text.equalsIgnoreCase(((GraphicsItem.Text)items.get(i)).text) &&
                    isInsideArea(printView, ((GraphicsItem.Text)items.get(i)).glyph)) {
               if (GimDefaultImpl.application.isObjectIdEquals(text, items.get(i)))
                   return true;
            }
        return result;
    }

    /**
     * True if any edge among the items belongs to an area object.
     */
    private boolean hasEdgeArea(GraphicsItem[] graphicsItems) {
        for (int i = 0; i < graphicsItems.length; i++) {
            if (graphicsItems[i].isOfType(GraphicsItem.Type.EDGE_2D.getValue()) || graphicsItems[i].isOfType(GraphicsItem.Type.EDGE_3D.getValue())
                    || graphicsItems[i].isOfType(GraphicsItem.Type.EDGE_SPLINE.getValue())) {
                GraphicsItem.Edge edge = (GraphicsItem.Edge)graphicsItems[i];
                if (edge.isAreaObjElement())
                    return true;
            }
        }
        return false;
    }

    /**
     * True if any item is a symbol.
     */
    private boolean hasSymbols(GraphicsItem[] graphicsItems) {
        for (int i = 0; i < graphicsItems.length; i++) {
            if (graphicsItems[i].isOfType(GraphicsItem.Type.SYMBOL.getValue()))
                return true;
        }
        return false;
    }

    /**
     * True if any item is a 2D, 3D or spline edge, whatever object it belongs to.
     */
    private boolean hasCurves(GraphicsItem[] graphicsItems) {
        for (int i = 0; i < graphicsItems.length; i++) {
            if (graphicsItems[i].isOfType(GraphicsItem.Type.EDGE_2D.getValue()) || graphicsItems[i].isOfType(GraphicsItem.Type.EDGE_3D.getValue())
                || graphicsItems[i].isOfType(GraphicsItem.Type.EDGE_SPLINE.getValue()))
                return true;
        }
        return false;
    }

    /**
     * True if any item is a solid or pattern hatch.
     */
    private boolean hasRealArea(GraphicsItem[] graphicsItems) {
        for (int i = 0; i < graphicsItems.length; i++) {
            if (graphicsItems[i].isOfType(GraphicsItem.Type.SOLID_HATCH.getValue())|| graphicsItems[i].isOfType(GraphicsItem.Type.PATTERN_HATCH.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Texts among the items that do not have all four glyph corners inside the view.
     */
    private List<GraphicsItem.Text> getTextsOutside(GraphicsItem[] graphicsItems) {
        List<GraphicsItem.Text> result = new ArrayList<GraphicsItem.Text>();
        for (int i = 0; i < graphicsItems.length; i++) {
            if (graphicsItems[i].isOfType(GraphicsItem.Type.TEXT.getValue()) && !isInsideArea(printView, ((GraphicsItem.Text)graphicsItems[i]).glyph))
                result.add((GraphicsItem.Text)graphicsItems[i]);
        }
        return result;
    }

    /**
     * Link 5 and object "A12" give "5:A12".
     */
    private String getLinkObjectKey(int linkId, String objectId)
    {
         return linkId+":"+objectId;
    }

    // procedure for point (symbol) objects
    private void moveDescriptionPoint(GraphicsItem.Text text,
                                      GraphicsItem.Symbol symbol,
                                      List<GraphicsItem> foundTexts,
                                      List<GraphicsItem> geomItemsInsideView) {
       // Used for symbol objects; the text is placed in a free slot around the symbol.
       if (text != null && symbol != null) {
           // Unlike the area case, the returned value is an offset, so it is applied as it stands
           // with no origin subtraction.
           Point2D.Double position = getNewTextPositionForPoint(text, symbol, foundTexts, geomItemsInsideView);
           if (position != null) {
               GraphicsItem.Text textOut = null;
               try {
             	// the clone of a referenced text gets its reference point cleared
             	textOut = (GraphicsItem.Text) text.clone(GimDefaultImpl.getInstance().getDocument(), text.handent);
             	if (textOut.getRx() != Double.MIN_VALUE && textOut.getRy() != Double.MIN_VALUE) {
                 	if (textOut instanceof GraphicsItem.Text.Linear.Referenced) {
                 		((GraphicsItem.Text.Linear.Referenced)textOut).rx = Double.MIN_VALUE;  // clear text reference point for Linear.Referenced
                 		((GraphicsItem.Text.Linear.Referenced)textOut).ry = Double.MIN_VALUE;
                 	} else if (textOut instanceof GraphicsItem.Text.Curved.Referenced) {
                 		((GraphicsItem.Text.Curved.Referenced)textOut).rx = Double.MIN_VALUE;  // clear text reference point for Curved.Referenced
                 		((GraphicsItem.Text.Curved.Referenced)textOut).ry = Double.MIN_VALUE;
                 	}
                 }
             	// The clone keeps the handent, so the put below replaces any earlier entry for
             	// this text.
             	textOut.translate(GimDefaultImpl.getInstance().getDocument(), new Point2D.Double(position.x, position.y));
               } catch (Exception e) {
                   log.log(Level.CONFIG, "Nie można utworzyć tekstu", e);
               }
               if (isAutoMovingAllowed(text)) {
                   changedDescriptionsMap.put(getKey(text, text.text), new DescriptionControlListener.GlyphInfo(getKey(text, text.text), textOut, DescriptionControlListener.GlyphInfo.EditedMode.EDITED_IN_PRINTING, EnumSet.of(DescriptionControlListener.GlyphInfo.EditedKind.AUTO_MOVE)));
               }
           }
       }
    }

    // procedure for line objects
    private void moveDescriptionCurve(GraphicsItem.Text text, List<Line2D.Double> crossLines, List<GraphicsItem> foundTexts, List<GraphicsItem> geomItemsInsideView) {
        // Used for line objects; the text is laid along the visible part of a crossing line.
        VectorDescription vectorDescription = getNewTextPositionForCurve(text, crossLines, foundTexts, geomItemsInsideView);
        if (vectorDescription != null) {
            // Text angle taken from the direction vector of the chosen line piece.
            double angle = VectorExt2D.getAngleX(new VectorExt2D(vectorDescription.angleVector.x, vectorDescription.angleVector.y)); //text angle from the direction vector
            GraphicsItem.Text textItem = null;
            try {
                textItem = (GraphicsItem.Text) text.clone(GimDefaultImpl.getInstance().getDocument(), text.handent);
                // Rotates the clone about the original glyph origin by the difference between the
                // line angle and the current text angle; the origin stays fixed, so the following
                // translate moves it exactly onto the line center.
                textItem.rotate(document, new Point2D.Double(text.glyph.xOrg, text.glyph.yOrg), angle - text.glyph.angle);
                textItem.translate(document, new Point2D.Double(vectorDescription.position.x - text.glyph.xOrg, vectorDescription.position.y - text.glyph.yOrg));
            } catch (Exception e) {
                log.log(Level.CONFIG, "Nie można utworzyć tekstu", e);
            }
            if (isAutoMovingAllowed(text)) {
                changedDescriptionsMap.put(getKey(text, text.text), new DescriptionControlListener.GlyphInfo(getKey(text, text.text), textItem, DescriptionControlListener.GlyphInfo.EditedMode.EDITED_IN_PRINTING, EnumSet.of(DescriptionControlListener.GlyphInfo.EditedKind.AUTO_MOVE)));
            }
        }
    }


    /** Ustala, czy opis można przeskoczyć, czy nie
     */
    private boolean isAutoMovingAllowed(GraphicsItem.Text text) {
        // moveDescriptions clears the AUTO_MOVE entries first, so each text may be auto-moved
        // again once per run.
        boolean isAllowed = true;
        String key = getKey(text, text.text);
        DescriptionControlListener.GlyphInfo info = changedDescriptionsMap.get(key);
        if (info != null) {
            if (info.editedKind.contains(DescriptionControlListener.GlyphInfo.EditedKind.AUTO_MOVE)) isAllowed = false;
            else {
                // Cloned before retainAll so the stored entry's kinds stay unchanged.
                EnumSet<DescriptionControlListener.GlyphInfo.EditedKind> set = info.editedKind.clone();
                set.retainAll(EnumSet.of(DescriptionControlListener.GlyphInfo.EditedKind.CLONED_BY_USER, DescriptionControlListener.GlyphInfo.EditedKind.NONE,
                    DescriptionControlListener.GlyphInfo.EditedKind.HIDDEN));
                if (!set.isEmpty()) isAllowed = false;
            }
        }
        return isAllowed;
    }

    /**
     * Picks the crossing line nearest to the center of the view, clips it to the view border
     * and returns the text position (line center) and direction.
     */
    private VectorDescription getNewTextPositionForCurve(GraphicsItem.Text text, List<Line2D.Double> crossLinesIn, List<GraphicsItem> foundTexts, List<GraphicsItem> geomItemsInsideView) {
        VectorDescription vectorDescription = null;
        // Centre of the view's bounds; the crossing line nearest to it is preferred.
        Point2D.Double center = new Boundary(printView.getBounds2D()).getCenter();

        for (int i = 0; i < crossLinesIn.size(); i++) {
            Line2D.Double line = new Line2D.Double(crossLinesIn.get(i).getP1(), crossLinesIn.get(i).getP2());

            // The candidate's bounds center is compared with the position chosen so far, which is
            // the clipped center of the earlier line.
            if ((vectorDescription == null || center.distance(new Boundary(line.getBounds2D()).getCenter()) < center.distance(vectorDescription.position))) {
                vectorDescription = new VectorDescription();

                // Holds at most two border hits, filled in the order right, bottom, left, top; a
                // third hit overwrites the second slot.
                Point2D.Double[] intersections = new Point2D.Double[2];

                Line2D.Double lineOfBorderR = new Line2D.Double(viewPoints[PrintoutControl.Justify.TopRight.ordinal()], viewPoints[PrintoutControl.Justify.BottomRight.ordinal()]);
                Point2D.Double intersectionPointR = VectorExt2D.getIntersection(new Point2D.Double(line.x1, line.y1),
                        new Point2D.Double(line.x2, line.y2), new Point2D.Double(lineOfBorderR.x1, lineOfBorderR.y1),
                        new Point2D.Double(lineOfBorderR.x2, lineOfBorderR.y2), false);
                if (intersectionPointR != null) intersections[0] = intersectionPointR;

                Line2D.Double lineOfBorderB = new Line2D.Double(viewPoints[PrintoutControl.Justify.BottomRight.ordinal()], viewPoints[PrintoutControl.Justify.BottomLeft.ordinal()]);
                Point2D.Double intersectionPointB = VectorExt2D.getIntersection(new Point2D.Double(line.x1, line.y1),
                        new Point2D.Double(line.x2, line.y2), new Point2D.Double(lineOfBorderB.x1, lineOfBorderB.y1),
                        new Point2D.Double(lineOfBorderB.x2, lineOfBorderB.y2), false);
                if (intersectionPointB != null) {
                    if (intersections[0] == null) intersections[0] = intersectionPointB;
                    else intersections[1] = intersectionPointB;
                }

                Line2D.Double lineOfBorderL = new Line2D.Double(viewPoints[PrintoutControl.Justify.BottomLeft.ordinal()], viewPoints[PrintoutControl.Justify.TopLeft.ordinal()]);
                Point2D.Double intersectionPointL = VectorExt2D.getIntersection(new Point2D.Double(line.x1, line.y1),
                        new Point2D.Double(line.x2, line.y2), new Point2D.Double(lineOfBorderL.x1, lineOfBorderL.y1),
                        new Point2D.Double(lineOfBorderL.x2, lineOfBorderL.y2), false);
                if (intersectionPointL != null) {
                    if (intersections[0] == null) intersections[0] = intersectionPointL;
                    else intersections[1] = intersectionPointL;
                }

                Line2D.Double lineOfBorderT = new Line2D.Double(viewPoints[PrintoutControl.Justify.TopLeft.ordinal()], viewPoints[PrintoutControl.Justify.TopRight.ordinal()]);
                Point2D.Double intersectionPointT = VectorExt2D.getIntersection(new Point2D.Double(line.x1, line.y1),
                        new Point2D.Double(line.x2, line.y2), new Point2D.Double(lineOfBorderT.x1, lineOfBorderT.y1),
                        new Point2D.Double(lineOfBorderT.x2, lineOfBorderT.y2), false);
                if (intersectionPointT != null) {
                    if (intersections[0] == null) intersections[0] = intersectionPointT;
                    else intersections[1] = intersectionPointT;
                }

                // Two hits mean the line spans the view, and the part between the borders is kept.
                // With one hit, the end lying inside the view is kept together with the hit point.
                // With no hit, the line stays as given.
                if (intersections[0] != null && intersections[1] != null) {
                    line.setLine(intersections[0], intersections[1]);
                    vectorDescription.position = new Boundary(new Line2D.Double(intersections[0], intersections[1]).getBounds2D()).getCenter();
                } else if (intersections[0] != null) {
                    if (printView.contains(line.getP1()))
                        line.setLine(line.getP1(), intersections[0]);
                    else
                        line.setLine(intersections[0], line.getP2());
                }

                // The position is always the center of the final line's bounds.
                vectorDescription.position = new Boundary(line.getBounds2D()).getCenter();

                VectorExt2D v;
                // Orienting the vector towards larger x gives the same angle whichever end the
                // line starts at.
                if (line.getP2().getX() >= line.getP1().getX())
                    v = new VectorExt2D((Point2D.Double) line.getP1(), (Point2D.Double) line.getP2());
                else
                    v = new VectorExt2D((Point2D.Double) line.getP2(), (Point2D.Double) line.getP1());
                vectorDescription.angleVector = new Point2D.Double(v.vx, v.vy);     //vector for angle of text
            }
        }
        return vectorDescription;
    }

    /**
     * True when a hatch area or an area edge intersects the view, or when a symbol's anchor point
     * lies in it; line edges whose curve is not an area never count.
     */
    private boolean isVisibleGeometry(GraphicsItem gItem)
    {
        boolean intersects = false;

        if (gItem instanceof GraphicsItem.SolidHatch) {
            GraphicsItem.SolidHatch hatch = (GraphicsItem.SolidHatch) gItem;
            if (printView.intersects(hatch.area))
                intersects = true;
        }
        if (gItem instanceof GraphicsItem.Edge) {
            GraphicsItem.Edge edge = (GraphicsItem.Edge) gItem;
            if (edge.curve != null) {
                if (edge.curve instanceof AreaExt2D) {
                    if (printView.intersects((AreaExt2D) edge.curve))
                        intersects = true;
                }
                else if (edge.isAreaObjElement())
                    if (printView.intersects(new AreaExt2D(edge.curve)))
                        intersects = true;
            }
        }
        if (gItem instanceof GraphicsItem.Symbol) {
            GraphicsItem.Symbol symbol = (GraphicsItem.Symbol) gItem;
            if (printView.contains(symbol.x, symbol.y))
                intersects = true;
        }

        return intersects;
    }

    /**
     * Intersects a copy of the view, so printView itself stays unchanged.
     */
    private Shape getGeometryInViewNew(AreaExt2D area) {
        AreaExt2D printViewCutClone = null;
        // the part of the area lying inside the print view
        printViewCutClone = new AreaExt2D(printView);
        printViewCutClone.intersect(area);
        return printViewCutClone;
    }

    /**
     * Hatches, edges whose curve is an area, and edges of area objects count as areas.
     */
    private boolean isArea(GraphicsItem gItem) {
        return (gItem instanceof GraphicsItem.SolidHatch
                || (gItem instanceof GraphicsItem.Edge && ((GraphicsItem.Edge) gItem).curve instanceof AreaExt2D)
                || (gItem instanceof GraphicsItem.Edge && ((GraphicsItem.Edge) gItem).isAreaObjElement()));
    }

    /**
     * Only edges with a CurveExt2D curve that do not belong to an area object count as curves.
     */
    private boolean isCurve(GraphicsItem gItem)
    {
        return (gItem instanceof GraphicsItem.Edge && ((GraphicsItem.Edge) gItem).curve instanceof CurveExt2D && !((GraphicsItem.Edge) gItem).isAreaObjElement());
    }

    /**
     * Keeps the first glyph of each wording, and only wordings of which no glyph is visible in the
     * view without touching the margin; index is the glyph's position in the array.
     */
    private List<GlyphVectorWrapped> getDistinctTexts(GraphicsItem item, Object[] texts) {
        List<GlyphVectorWrapped> list = new ArrayList<GlyphVectorWrapped>();
        Set<String> textsFound = new HashSet<String>();

        for (int i=0; i<texts.length; i++) {
            GlyphVectorWrapped wrapper = new GlyphVectorWrapped(item, (GlyphVectorExt2D)texts[i], i);
            if (!textsFound.contains(wrapper.glyph.text) && !anyTextIsVisible(wrapper.glyph.text, texts)) {
                list.add(wrapper);
                textsFound.add(wrapper.glyph.text);
            }
        }

        return list;
    }

    /**
     * True if any glyph with exactly this wording, case included, passes isInside.
     */
    private boolean anyTextIsVisible(String text, Object[] texts) {
        for (int i=0; i<texts.length; i++) {
            if (text.equals(((GlyphVectorExt2D)texts[i]).text) && isInside(((GlyphVectorExt2D)texts[i]).visualOutline))
                return true;

        }
        return false;
    }

    private Point2D.Double getNewTextPositionForPoint(GraphicsItem.Text text,
                                                      GraphicsItem.Symbol symbol,
                                                      List<GraphicsItem> foundTexts,
                                                      List<GraphicsItem> geomItemsInsideView) {
        // The bounds give the text box; half its height is the gap kept between the symbol and the
        // box.
        Boundary textBoundary = new Boundary(text.glyph.visualBounds);
        // Box x 10..30 and y 5..9 give halfHeight 2.
        double halfHeight = textBoundary.getYdist() / 2.0;
        Point2D.Double moveVector = new Point2D.Double();
        GlyphVectorExt2D glyph;

        // eight candidate positions around the symbol
        for (int i=0; i<8; i++) {
            // Slots 0 to 3 put a box corner diagonally off the symbol; slots 4 and 7 center the
            // box vertically to one side, and slots 5 and 6 center it horizontally above or below.
            switch (i) {
                case 0:
                    // Box x 10..30, y 5..9 and symbol (100,50) give the offset (92,47), so the
                    // moved box spans x 102..122 and y 52..56.
                    moveVector.setLocation(symbol.x - textBoundary.xMin + halfHeight, symbol.y - textBoundary.yMin + halfHeight);
                    break;
                case 1:
                    moveVector.setLocation(symbol.x - textBoundary.xMax - halfHeight, symbol.y - textBoundary.yMin + halfHeight);
                    break;
                case 2:
                    moveVector.setLocation(symbol.x - textBoundary.xMin + halfHeight, symbol.y - textBoundary.yMax - halfHeight);
                    break;
                case 3:
                    moveVector.setLocation(symbol.x - textBoundary.xMax - halfHeight, symbol.y - textBoundary.yMax - halfHeight);
                    break;
                case 4:
                    moveVector.setLocation(symbol.x - textBoundary.xMin + halfHeight, symbol.y - (textBoundary.yMin + textBoundary.yMax)/2.0);
                    break;
                case 5:
                    moveVector.setLocation(symbol.x - (textBoundary.xMin + textBoundary.xMax)/2.0, symbol.y - textBoundary.yMin + halfHeight);
                    break;
                case 6:
                    moveVector.setLocation(symbol.x - (textBoundary.xMin + textBoundary.xMax)/2.0, symbol.y - textBoundary.yMax - halfHeight);
                    break;
                case 7:
                    moveVector.setLocation(symbol.x - textBoundary.xMax - halfHeight, symbol.y - (textBoundary.yMin + textBoundary.yMax)/2.0);
                    break;
            }
            // getShallowCopy is given the offset and only the copy is tested; the original glyph
            // does not move.
            glyph = text.glyph.getShallowCopy(moveVector, null);
            GlyphVectorWrapped wrappedGlyphMoved = new GlyphVectorWrapped(text, glyph, text.handent);

            // The first free slot wins, and the shared moveVector itself is returned.
            if (isInsideArea(printView, glyph) && !overlapAnyTextNew(wrappedGlyphMoved, foundTexts))
                return moveVector;
        }
        // No slot fits in the view without overlap; the text stays where it is.
        return null;
    }



    /**
     * Searches the shape along a spiral starting at its bounds center for a position
     * where the text fits inside the shape and overlaps no other text.
     */
    private Point2D.Double getNewTextPositionForArea(GraphicsItem.Text text, Shape shape,
            Collection<GraphicsItem> textsInObjectOutside, List<GraphicsItem> geomItemsInsideView) {
        // Spacing between samples along every leg of the spiral.
        double step = 0.4; // search step
        Boundary boundary = new Boundary(shape.getBounds2D());
        double stepy, stepx;
        stepy = step;
        // The x leg grows with the width-to-height ratio; bounds 20 wide and 10 high give stepx
        // 0.8.
        stepx = step * ((boundary.xMax-boundary.xMin)/(boundary.yMax-boundary.yMin)); 	//x-step is larger than y-step as long as frames are wider than taller
        double x, y; // current spiral position
        // Leg multipliers; both grow together.
        int xc = 1; // x segment length multiplier
        int yc = 1; // y segment length multiplier
        Point2D.Double center = boundary.getCenter();

        // The spiral starts at the center of the shape's bounds, which need not lie inside the
        // shape.
        x = center.x;
        y = center.y;
        int counter = 0;

        // search the area
        while ( x < boundary.xMax && y < boundary.yMax ) {
            // Legs grow by one unit after every second leg: right 1, up 1, left 2, down 2, right
            // 3, and so on, in units of stepx or stepy.
            if (counter % 2 == 0 && counter != 0) {
                xc++;
                yc++;
            }
            // counter modulo 4 selects the direction: right, up (larger y), left, down (smaller
            // y).
            if (counter % 4 == 0) {
                //step horizontally to larger x
                double xStart = x;
                x = x + stepx * xc;
                // Samples are spaced by step along every leg, even though horizontal legs are
                // stepx long.
                for (double i = xStart; i < x; i += step) {
                    // The glyph copy is shifted so that its origin lands on the sampled point.
                    GlyphVectorExt2D glyph = text.glyph.getShallowCopy(new Point2D.Double(i - text.glyph.xOrg, y - text.glyph.yOrg), null);
                    GlyphVectorWrapped wrappedGlyphMoved = new GlyphVectorWrapped(text, glyph, text.handent);
                    if (isInsideArea(shape, glyph) && !overlapAnyTextNew(wrappedGlyphMoved, textsInObjectOutside))
                        return new Point2D.Double(i, y);
                }
            } else if ((counter - 1) % 4 == 0) {
                //step vertically to larger y
                double yStart = y;
                y = y + stepy * yc;
                for (double i = yStart; i < y; i += step) {
                    GlyphVectorExt2D glyph = text.glyph.getShallowCopy(new Point2D.Double(x - text.glyph.xOrg, i - text.glyph.yOrg), null);
                    GlyphVectorWrapped wrappedGlyphMoved = new GlyphVectorWrapped(text, glyph, text.handent);
                    if (isInsideArea(shape, glyph) && !overlapAnyTextNew(wrappedGlyphMoved, textsInObjectOutside))
                        return new Point2D.Double(x, i);
                }
            } else if ((counter - 2) % 4 == 0) {
                //step horizontally to smaller x
                double xEnd = x;
                x = x + (-(stepx * xc));
                for (double i = xEnd; i > x; i -= step) {
                    GlyphVectorExt2D glyph = text.glyph.getShallowCopy(new Point2D.Double(i - text.glyph.xOrg, y - text.glyph.yOrg), null);
                    GlyphVectorWrapped wrappedGlyphMoved = new GlyphVectorWrapped(text, glyph, text.handent);
                    if (isInsideArea(shape, glyph) && !overlapAnyTextNew(wrappedGlyphMoved, textsInObjectOutside))
                        return new Point2D.Double(i, y);
                }
            } else if ((counter - 3) % 4 == 0) {
                //step vertically to smaller y
                double yEnd = y;
                y = y + (-(stepy * yc));
                for (double i = yEnd; i > y; i -= step) {
                    GlyphVectorExt2D glyph = text.glyph.getShallowCopy(new Point2D.Double(x - text.glyph.xOrg, i - text.glyph.yOrg), null);
                    GlyphVectorWrapped wrappedGlyphMoved = new GlyphVectorWrapped(text, glyph, text.handent);
                    if (isInsideArea(shape, glyph) && !overlapAnyTextNew(wrappedGlyphMoved, textsInObjectOutside))
                        return new Point2D.Double(x, i);
                }
            }
            counter++;
        }
        // Reached once a rightward or upward leg ends at or beyond the maximum bound without a
        // free place.
        return null;
    }


    // whether all corners of the glyph lie inside the shape
    private boolean isInsideArea(Shape shape, GlyphVectorExt2D glyph)
    {
        // All four corners must lie inside, so a glyph whose corners stay in the shape while its
        // middle crosses a gap of the shape still passes.
        PointExt2D[] outPoints = pointsOfGlyph(glyph);
        boolean isInside = true;
        // only four point of 4-corner-glyph
        for (int i = 0; i < outPoints.length; i++) {
            // One corner outside ends the test at once.
            if (!shape.contains(outPoints[i]))
                return false;
        }

        return isInside;
    }

    // check intersection of text shape with other text shape
    private boolean glyphsIntersect(GlyphVectorExt2D glyph1, GlyphVectorExt2D glyph2) {
        //Area je w stanie operowac i na innych obiektach w postaci Shape. Tutaj glyphVector.visualOutline.
        if (new AreaExt2D(glyph1.visualOutline).
                intersects(new Area(glyph2.visualOutline)))
           return true;
        return false;
    }

    // the glyph rectangle cornerpoints
    private PointExt2D[] pointsOfGlyph(GlyphVectorExt2D glyph)
    {
        // Slots are filled only when the outline starts with a MOVETO followed by three LINETO
        // segments; any other segment leaves its slot null.
        PointExt2D[] outPoints = new PointExt2D[4];
        java.awt.geom.PathIterator it = glyph.visualOutline.getPathIterator(null);

        double[] points = new double[6];
        int type = 0;
        // Reads at most four segments. The MOVETO at segment 0 goes to slot 3 and the LINETO at
        // segment k to slot k - 1, so an outline start, p1, p2, p3 yields [p1, p2, p3, start].
        for(int counter = 0; !it.isDone() && counter < 4; counter++) {
            type = it.currentSegment(points);
            // the initial MOVETO point is stored in the last slot
            if ((type == PathIterator.SEG_MOVETO && counter == 0) || (type == PathIterator.SEG_LINETO))
                outPoints[(counter - 1 < 0 ? 3 : counter - 1)] = new PointExt2D(points[0], points[1], (byte) 0);
            it.next();
        }
        return outPoints;
    }


    private boolean overlapAnyTextNew(GlyphVectorWrapped wrappedGlyph, Collection<GraphicsItem> textsInObjectOutsideIn) {
        // Copied into a list for indexed access.
        List<GraphicsItem> textsInObjectOutside = new ArrayList<GraphicsItem>(textsInObjectOutsideIn);
        // The text being placed is skipped by reference, so its own original glyph is no obstacle.
        for (int i=0; i<textsInObjectOutside.size(); i++)
            if (wrappedGlyph.graphicsItem != (GraphicsItem.Text)textsInObjectOutside.get(i))     //porównywanie w oparciu o adres pamięci
                if (glyphsIntersect(wrappedGlyph.glyph, ((GraphicsItem.Text)textsInObjectOutside.get(i)).glyph))
                    return true;

        // Every copy stored in the changed map counts as an obstacle as well, including those
        // placed earlier in this run.
        Iterator<String> iterator = changedDescriptionsMap.keySet().iterator();
        while(iterator.hasNext()) {
            String glyphKey = iterator.next();

            if (changedDescriptionsMap.get(glyphKey) != null)
                if (glyphsIntersect(wrappedGlyph.glyph, changedDescriptionsMap.get(glyphKey).item.glyph))
                   return true;
        }

        return false;
    }


    // returns true if the glyph overlaps any geometry of another object
    private boolean overlapAnyGraphicsItem(GlyphVectorWrapped wrappedGlyph, List<GraphicsItem> geomItemsInsideView) {
        // Compares the glyph against the visible geometry of other objects.
        if (wrappedGlyph.glyph != null) {

            Boundary tagBoundary = new Boundary(wrappedGlyph.glyph.visualOutline.getBounds2D());
            AreaExt2D tagArea = new AreaExt2D(wrappedGlyph.glyph.visualOutline);
            int typeMask = GraphicsItem.Type.EDGE_SPLINE.getValue() | GraphicsItem.Type.EDGE_2D.getValue()|GraphicsItem.Type.EDGE_3D.getValue()|
                GraphicsItem.Type.SOLID_HATCH.getValue()|GraphicsItem.Type.PATTERN_HATCH.getValue()|GraphicsItem.Type.SYMBOL.getValue();
            // If meta info is missing on either side, nothing is skipped and the item is checked.
            MainMetaInfo textMetaInfo = wrappedGlyph.graphicsItem.getMetaInfo();
            for (GraphicsItem graphicsItem : geomItemsInsideView) {
                MainMetaInfo geomMetaInfo = graphicsItem.getMetaInfo();
                // Items of the same link and object as the text are skipped, so a text may overlap
                // its own object's geometry.
                if (textMetaInfo != null && geomMetaInfo != null && textMetaInfo.getObjectId().equals(geomMetaInfo.getObjectId()) &&
                    textMetaInfo.getLinkId() == geomMetaInfo.getLinkId())
                    continue;   //ten sam link i object, pomijamy

                // matchesCriteria gets the glyph's area and bounds with the same type mask used in
                // moveDescriptions.
                if (graphicsItem.matchesCriteria(tagArea, tagBoundary, null, typeMask, true))
                    return true;
            }
        }
        return false;
    }


    public void moveDescriptionToOrginal(DescriptionControlListener.GlyphInfo.EditedMode mode,
                                  EnumSet<DescriptionControlListener.GlyphInfo.EditedKind> kind) {
        // Removal goes through the iterator, so the map can shrink during the walk.
        Iterator<String> iterator = changedDescriptionsMap.keySet().iterator();

        switch (mode) {
            case EDITED_IN_PRINTING:
                while(iterator.hasNext()) {
                    String glyphKey = iterator.next();
                    DescriptionControlListener.GlyphInfo glyph = changedDescriptionsMap.get(glyphKey);
                    if (glyph != null && glyph.editedMode == DescriptionControlListener.GlyphInfo.EditedMode.EDITED_IN_PRINTING) {
                        EnumSet<DescriptionControlListener.GlyphInfo.EditedKind> set = glyph.editedKind.clone();
                        set.retainAll(kind);
                        if (!set.isEmpty()) {
                            // An entry with IN_ORIGINAL also had its copy in the bag's geometry
                            // list; every item there with the copy's handent is removed, and i--
                            // keeps the next item from being skipped.
                            if (glyph.editedKind.contains(DescriptionControlListener.GlyphInfo.EditedKind.IN_ORIGINAL)) {
                                //Zmiany w obiekcie
                                for (int i=0; i<mapObjectBag.geometryArrayList.size(); i++) {
                                    if (mapObjectBag.geometryArrayList.get(i).handent == glyph.item.handent) {
                                        mapObjectBag.geometryArrayList.remove(i);
                                        i--;
                                    }
                                }
                            }

                            // An entry is dropped only when its kinds share at least one kind with
                            // the requested set.
                            iterator.remove();
                        }
                    }
                }
                break;
            // Entries edited outside printing are removed whatever their kind; the kind argument
            // plays no part in this branch.
            case EDITED_NOT_IN_PRINTING:
                while(iterator.hasNext()) {
                    String glyphKey = iterator.next();
                    DescriptionControlListener.GlyphInfo glyph = changedDescriptionsMap.get(glyphKey);
                    if (glyph != null && glyph.editedMode == DescriptionControlListener.GlyphInfo.EditedMode.EDITED_NOT_IN_PRINTING) {

                        iterator.remove();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The key is the handent as a decimal string; the text argument does not change it, so a text
     * and its clones share one key.
     */
    public static String getKey(GraphicsItem item, String text) {
        return "" + item.handent;
    }

}
