/*
 * Implements a circle selection tool: the first click fixes the center, pointer movement drags the
 * radius point, and the second click finishes the circle. Mouse positions are snapped to the
 * nearest handle through HandleControl, and shapeChanged stores that handle in ptHandle for
 * shapeModified to reuse. Finishing sets isBlocked, which makes every mouse handler ignore input
 * until shapeBlocked or resetTagShape clears it. Depending on outputAction and outputData, the
 * result is sent as a flattened outline through fireSelectionTerminated, as a handents event or
 * message, or as a message with the center and radius. draw paints the handles, the translucent
 * circle and a label showing the radius length.
 */
package gim.tools;

import gim.MessageNotifier;
import gim.PickSelectionControl;
import gim.adapter.MapObjectBag;
import gim.core.FlaggedBoundary;
import gim.core.Layer;
import gim.core.Layers;
import gim.graph.DefaultStroke;
import gim.graph.GlyphVectorExt2D;
import gim.graph.GraphicsItem;
import gim.graph.PointExt2D;
import gim.graph.VectorExt2D;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A controller that selects by circle. The first point is the circle
 * center, the second point defines its radius.
 */
public class CircleSelectionControl extends SelectionTerminatedNotification
        implements DrawableSelection, MarkingSelection {

    /**
     * Circle center; it stays null until the first click or a preset input point sets it.
     */
    private Point2D.Double tag1Point = null;
    /**
     * Radius point; the circle counts as defined only when this point differs from the center.
     */
    private Point2D.Double tag2Point = null;
    /**
     * Only its coordinates are ever changed and the field is never reassigned, so the instance
     * handed to HandleControl in the constructor stays the same object.
     */
    private Point2D.Double ptBase = new Point2D.Double(Double.MIN_VALUE, Double.MIN_VALUE); /* empty PU_POINT for Handent event */
    /**
     * Set when the second click completes a circle; while true, shapeChanged, shapeModified,
     * shapeEntered and shapeExited change nothing and return false.
     */
    private boolean isBlocked;
    /**
     * Passed unchanged to translateMsgParams; the third constructor keeps the given value only
     * when it was called without preset coordinates, otherwise it stores 0.
     */
    public long cCenterPoint;  //C selected point(center of circle geometry) at mouse down
    public long cRadius;  //C selected radius at mouse down
    private Point2D.Double ptHandle;
    private HandleControl handleControl;
    /**
     * labelDecimals sets label rounding (2 gives a multiplier of 100); labelHeight is divided by
     * the drawing scale in drawLabel.
     */
    public static int labelDecimals = 2, labelHeight = 10;
    public static Color circleColor = new Color(128, 0, 64);
    /**
     * 20% opacity SRC_OVER, used both for the circle fill and for tinting the label pad.
     */
    public static AlphaComposite circleComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
            0.2f);

    public CircleSelectionControl(MapObjectBag mapObjectBag,
            OutputAction outputAction, OutputData outputData, PointExt2D inputPoint) {

        super(mapObjectBag);
        /* allow OEV_PU_POINTS */
        if (inputPoint.x != Double.MIN_VALUE || inputPoint.y != Double.MIN_VALUE) {
            tag1Point = new Point2D.Double(inputPoint.x, inputPoint.y);
            tag2Point = new Point2D.Double(inputPoint.x, inputPoint.y);
            ptBase.x = inputPoint.x;
            ptBase.y = inputPoint.y;
        }
        isBlocked = false;
        this.doHighlightObjects = true;
        // Defaults to all application types; the second constructor replaces it with its own mask.
        this.typeMask = GraphicsItem.Type.ALL_APPTYPES.getValue();
        this.outputAction = outputAction;
        this.outputData = outputData;
        // Created after ptBase has been seeded, so the handle control receives the preset point
        // when there is one.
        handleControl = new HandleControl(mapObjectBag, ptBase);

    }

    /**
     * Runs the base constructor first, then overrides the container pointer, the highlighting
     * flag, the layers and the type mask.
     */
    public CircleSelectionControl(boolean doHighlightObjects, long cPointerToArray,
            PointExt2D inputPoint, Layer[] layers, int typeMask,
            OutputAction outputAction, OutputData outputData, MapObjectBag mapObjectBag) {

        this(mapObjectBag, outputAction, outputData, inputPoint);

        this.cContainer = cPointerToArray;
        this.doHighlightObjects = doHighlightObjects;
        this.layers = new Layers(layers);
        this.typeMask = typeMask;

    }

    /**
     * Always produces a MESSAGE with GEOMETRY output; the center pointer is kept only for the
     * no-point marker coordinates.
     */
    public CircleSelectionControl(double x, double y, long cCenterPointer,
            long cRadius, boolean doHighlightObjects, MapObjectBag mapObjectBag) {

        this(mapObjectBag, OutputAction.MESSAGE,
                OutputData.GEOMETRY, new PointExt2D(x, y, (byte) 0));
        if (x == Double.MIN_VALUE && y == Double.MIN_VALUE) {
            this.cCenterPoint = cCenterPointer;
        } else {
            this.cCenterPoint = 0;
        }
        this.cRadius = cRadius;
        this.doHighlightObjects = doHighlightObjects;
    }

    /**
     * r is the distance from the center to (x, y). The result is true only when the square around
     * the circle lies strictly inside the boundary, and false while there is no center. Example:
     * center (10,10) and point (13,14) give r=5, which needs xMin<5, xMax>15, yMin<5 and yMax>15.
     */
    private boolean isWithinBoundary(double x, double y, FlaggedBoundary boundary) {
        boolean isWithin = false;
        if (tag1Point != null) {
            double dx = x - tag1Point.x;
            double dy = y - tag1Point.y;
            double r = Math.sqrt(dx * dx + dy * dy);
            isWithin =
                    boundary.xMin < tag1Point.x - r && boundary.xMax > tag1Point.x + r
                    && boundary.yMin < tag1Point.y - r && boundary.yMax > tag1Point.y + r;
        }
        return isWithin;
    }

    /**
     * Takes the smallest distance from the center to any boundary edge and divides it by the
     * square root of 2; distances 6, 8, 10 and 4 give 4/1.414≈2.83. It needs a non-null tag1Point.
     */
    private double getMaxRadius(FlaggedBoundary boundary) {
        return Math.min(Math.min(tag1Point.x - boundary.xMin, boundary.xMax - tag1Point.x),
                Math.min(tag1Point.y - boundary.yMin, boundary.yMax - tag1Point.y)) / Math.sqrt(2);
    }

    @Override
    public boolean shapeChanged(double x, double y, FlaggedBoundary boundary) {
        // The snapped handle is kept in ptHandle, so a following shapeModified places its point
        // where the last move was snapped.
        if (!isBlocked) {
            // find closest handle 
            ptHandle = handleControl.
                    findPoint(x, y, boundary);
            // The radius point follows the pointer only once a center exists; before the first
            // click, only the handle is looked up.
            if (tag1Point != null && tag2Point != null) {
                /*
                handle editing on change
                 */
                tag2Point.x = ptHandle.x;
                tag2Point.y = ptHandle.y;
            }
        }
        return !isBlocked;
    }

    @Override
    public boolean shapeModified(double x, double y, FlaggedBoundary boundary) {
        if (!isBlocked) {
            if (ptHandle == null) {
                ptHandle = handleControl.findPoint(x, y, boundary);
            }
            // The first click places center, radius point and base at the handle found by the last
            // shapeChanged, or at the click itself when no shapeChanged came first.
            if (tag1Point == null) {
                tag1Point = new Point2D.Double(ptHandle.x, ptHandle.y);
                tag2Point = new Point2D.Double(ptHandle.x, ptHandle.y);
                ptBase.x = ptHandle.x;
                ptBase.y = ptHandle.y;
            } else {
                tag2Point.x = ptHandle.x;
                tag2Point.y = ptHandle.y;
                // A second click exactly on the center leaves a zero radius, so nothing is emitted
                // and the tool stays unblocked for another click.
                if (isTagDefined()) {
                    // Blocking comes before the output, so the return value at the end of the
                    // method is false once a circle has been delivered.
                    isBlocked = true;
                    if (outputAction == OutputAction.EVENT) {
                        if (outputData == OutputData.GEOMETRY) {
                            /* OEV_EVENT & OEV_GEOMETRY */
                            /* throw an event with cirle geometry */
                            SelectionPoint[] ediPointsArray = null;
                            List<SelectionPoint> ediPointsList = new ArrayList<SelectionPoint>();
                            // The flattened path deviates from the true circle by at most this
                            // distance in map units; a smaller value yields more points.
                            final float FLATNESS = 0.01f;
                            // get shape cirle boundary
                            PathIterator flatIterator = getShape().getPathIterator(null, FLATNESS);
                            // currentSegment can write up to three coordinate pairs. A flattening
                            // iterator yields only MOVETO, LINETO and CLOSE segments, so only the
                            // first pair is read.
                            double[] points = new double[6];
                            while (!flatIterator.isDone()) {
                                switch (flatIterator.currentSegment(points)) {
                                    case PathIterator.SEG_MOVETO: {
                                        /* always put moveto points as begin of subpath */
                                        /* moveto in this case means circle bounding start point */
                                        ediPointsList.add(new SelectionPoint("K+", points[0], points[1]));
                                        break;
                                    }
                                    case PathIterator.SEG_LINETO: {
                                        ediPointsList.add(new SelectionPoint("", points[0], points[1]));
                                        break;
                                    }
                                    case PathIterator.SEG_CLOSE: {
                                        /* close the path by repeating the first point */
                                        SelectionPoint ediPoint = ediPointsList.get(0);
                                        ediPointsList.add(new SelectionPoint("", ediPoint.x, ediPoint.y));
                                        break;
                                    }
                                }
                                flatIterator.next();
                            }
                            // getShape is non-null here because isTagDefined held, but the list is
                            // checked for points anyway before firing.
                            if (ediPointsList.size() > 0) {
                                ediPointsArray = new SelectionPoint[ediPointsList.size()];
                                ediPointsArray = ediPointsList.toArray(ediPointsArray);
                                fireSelectionTerminated(ediPointsArray);
                            }
                        } else {
                            /* OEV_EVENT & OEV_HANDENTS */
                            if (!doHighlightObjects) {
                                // Items inside the circle are searched here only when highlighting
                                // is off; with highlighting on, this search is skipped.
                                mapObjectBag.findOnlyVisibleItems(getShape(),
                                        getLayers(), getFilteredTypes(),
                                        null);
                            }
                            /* send handents event */
                            triggerHandentsEvent();
                            // The current item store is saved after the handents event has been
                            // triggered.
                            mapObjectBag.graphicsItemStore.storeCurrent();
                        }
                    } else if (outputAction == OutputAction.MESSAGE) {
                        /* OEV_MESSAGE */
                        if (outputData == OutputData.GEOMETRY) {
                            /* OEV_MESSAGE & OEV_GEOMETRY */
                            MessageNotifier notifier =
                                    MessageNotifier.getInstance();
                            if (doHighlightObjects) {
                                // The item store is saved only when highlighting is on, before the
                                // message is sent.
                                mapObjectBag.graphicsItemStore.storeCurrent();
                            }
                            // The radius is computed as in getShape: center (0,0) and radius point
                            // (3,4) give r=5. The list holds the center as a two-element array
                            // followed by r.
                            double dx = tag2Point.x - tag1Point.x;
                            double dy = tag2Point.y - tag1Point.y;
                            double r = Math.sqrt(dx * dx + dy * dy);
                            List<Object> list = new ArrayList<Object>();
                            list.add(new Double[]{tag1Point.x, tag1Point.y});
                            list.add(r);
                            notifier.translateMsgParams(list, cCenterPoint,
                                    cRadius, MessageNotifier.CIRCLE_GEOMETRY_SELECTION_TOOL);
                            /* OEV_MESSAGE & OEV_GEOMETRY */
                            selfDeactivation();
                        } else if (outputData == OutputData.HANDENTS) {
                            /* OEV_MESSAGE & OEV_HANDENTS */
                            if (!doHighlightObjects) {
                                mapObjectBag.findOnlyVisibleItems(getShape(),
                                        getLayers(), getFilteredTypes(),
                                        null);
                            }
                            /* send handents message */
                            sendHandentsMessage();
                        }
                    }
                }
            }
        }
        // True only while an unblocked circle with a non-zero radius exists, so the result is
        // false right after completion.
        return !isBlocked && isTagDefined();
    }

    @Override
    public boolean shapeBlocked(double x, double y, FlaggedBoundary boundary) {
        /* unblock selection of circle for NEW event */
        isBlocked = false;
        return !isBlocked && isTagDefined();
    }

    @Override
    public boolean shapeEntered(double x, double y, FlaggedBoundary boundary) {
        if (!isBlocked) {
            if (tag1Point != null) {
                // The radius point follows the pointer only when the circle through (x, y) would
                // fit inside the boundary; otherwise it keeps its last position.
                if (isWithinBoundary(x, y, boundary)) {
                    if (tag2Point == null) {
                        tag2Point = new Point2D.Double();
                    }
                    tag2Point.x = x;
                    tag2Point.y = y;
                }
            }
        }
        return !isBlocked && isTagDefined();
    }

    @Override
    public boolean shapeExited(double x, double y, FlaggedBoundary boundary) {
        if (!isBlocked) {
            if (tag1Point != null) {
                // Same rule as shapeEntered: the radius point moves only if the resulting circle
                // fits inside the viewed boundary.
                if (isWithinBoundary(x, y, boundary)) {
                    if (tag2Point == null) {
                        tag2Point = new Point2D.Double();
                    }
                    tag2Point.x = x;
                    tag2Point.y = y;
                }
            }
        }
        return !isBlocked && isTagDefined();
    }

    @Override
    public boolean isTagDefined() {
        // A zero-radius circle, where both points coincide, counts as undefined, and this check
        // drives getShape, draw and every handler's return value.
        return tag1Point != null && tag2Point != null
                && (tag1Point.x != tag2Point.x || tag1Point.y != tag2Point.y);
    }

    @Override
    public void resetTagShape() {
        // ptHandle and ptBase are left untouched, so a first click without a preceding
        // shapeChanged reuses the last handle found.
        tag1Point = null;
        tag2Point = null;
        isBlocked = false;
    }

    @Override
    public Shape getShape() {
        // Builds the circle as an Area of an ellipse whose bounding box runs from center minus r
        // to center plus r; it returns null when the circle is undefined.
        Shape shape = null;
        if (isTagDefined()) {
            double dx = tag2Point.x - tag1Point.x;
            double dy = tag2Point.y - tag1Point.y;
            double r = Math.sqrt(dx * dx + dy * dy);
            shape = new Area(new Ellipse2D.Double(
                    tag1Point.x - r, tag1Point.y - r, r + r, r + r));
        }
        return shape;
    }

    private void drawLabel(Graphics2D g2D) {

        // Nothing is drawn when getCenter yields null.
        Point2D.Double center = PickSelectionControl.getCenter(tag1Point, tag2Point);
        if (center != null) {
            double lengthLocal = VectorExt2D.getDistance(tag1Point.x, tag1Point.y, tag2Point.x, tag2Point.y);
            // The length is rounded to labelDecimals places: 12.3456 times 100 is 1234.56, which
            // rounds to 1235 and divides back to 12.35.
            double multiplier = Math.pow(10, labelDecimals);
            // Dividing the screen label height by the X scale of the transform converts it to map
            // units; a zero scale falls back to 1.
            double scale = g2D.getTransform().getScaleX();
            Shape glyphPad = null;

            GlyphVectorExt2D glyph =
                    mapObjectBag.getDefaultGlyphFactory().
                    createGlyph(String.valueOf(Math.round(lengthLocal * multiplier) / multiplier),
                    center.x, center.y, labelHeight / (scale != 0.0 ? scale : 1.0), 0, 5, 1, Double.
                    MIN_VALUE, Double.MIN_VALUE, mapObjectBag.getToolColor(), null);
            if (glyph.visualOutline != null) {
                g2D.setColor(mapObjectBag.coordinateSystem.getBackgroundColor());
                Rectangle2D bounds = glyph.visualOutline.getBounds2D();
                // Translating to the outline's center, scaling by 1.1 horizontally and 1.5
                // vertically, then translating back enlarges the pad around its own center.
                AffineTransform trans =
                        AffineTransform.getTranslateInstance(bounds.getCenterX(), bounds.
                        getCenterY());
                trans.scale(1.1, 1.5);
                trans.translate(-bounds.getCenterX(), -bounds.getCenterY());
                glyphPad = trans.createTransformedShape(glyph.visualOutline);
            }
            g2D.setColor(mapObjectBag.getToolColor());
            g2D.draw(new Line2D.Double(tag1Point.x, tag1Point.y, tag2Point.x, tag2Point.y));
            g2D.setColor(mapObjectBag.coordinateSystem.getBackgroundColor());

            // The pad is first filled opaque with the background color, then tinted with
            // circleColor through the translucent composite, and the previous composite is
            // restored before the text is drawn.
            g2D.fill(glyphPad);
            g2D.setColor(circleColor);
            Composite savedComposite = g2D.getComposite();
            g2D.setComposite(circleComposite);
            g2D.fill(glyphPad);
            g2D.setComposite(savedComposite);


            g2D.setColor(mapObjectBag.getToolColor());
            glyph.draw(g2D,
                    mapObjectBag.getToolColor(), MapObjectBag.RenderMode.Screen);
        }
    }

    @Override
    public void draw(Graphics2D g2D) {
        // Handles are shown only while the circle is still being edited.
        if (!isBlocked) {
            handleControl.draw(g2D);
        }
        Shape shape = getShape();
        if (shape != null) {
            RenderingHints savedHints = g2D.getRenderingHints();
            Composite savedComposite = g2D.getComposite();
            g2D.setRenderingHints(MapObjectBag.renderingHintsNice);
            g2D.setStroke(new DefaultStroke(mapObjectBag.getHandleWidth(),
                    2,
                    0, 1.0f));
            g2D.setColor(mapObjectBag.getToolColor());
            // The outline is drawn opaque with the tool color before the translucent fill is
            // applied on top.
            g2D.draw(shape);
            g2D.setColor(circleColor);
            g2D.setComposite(circleComposite);
            g2D.fill(shape);
            g2D.setComposite(savedComposite);
            //label
            drawLabel(g2D);
            // The rendering hints are restored only after the label has been drawn, so the label
            // is also drawn with the smoother hints.
            g2D.setRenderingHints(savedHints);
        }
    }

    @Override
    public boolean isHighlightOn() {
        return doHighlightObjects;
    }

    @Override
    public int getFilteredTypes() {
        return typeMask;
    }

    @Override
    public Layers getLayers() {
        return layers;
    }
}
