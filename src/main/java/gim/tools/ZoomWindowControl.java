package gim.tools;

import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.core.CoordinateTransform;
import gim.core.FlaggedBoundary;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Class implementing a FlaggedBoundary listener for the zoom window function.
 */
public class ZoomWindowControl extends SelectionTerminatedNotification implements DrawableSelection, ZoomingTool {

    /**
     * tag1Point is null until the first click. Whenever it is set, tag2Point is set too:
     * shapeModified creates both, and resetTagShape clears both.
     */
    private double[] tag1Point = null;
    private double[] tag2Point = null;
    /**
     * Every handler does nothing while this is true; resetTagShape clears it.
     */
    private boolean isBlocked = false;
    private CoordinateTransform coordinateSystem;

    /**
     * Default Constructor.
     *
     * @param mapObjectBag the MapObjectBag associated with this Selector.
     */
    public ZoomWindowControl( MapObjectBag mapObjectBag ) {
        super( mapObjectBag );
        this.coordinateSystem = mapObjectBag.coordinateSystem;
    }

    /**
     * Progressively updates the second corner of the rectangular shape. This tag isn't defined only if the first point hasn't been specified.
     *
     * @param x0       x-position of the second corner.
     * @param y0       y-position of the second corner.
     * @param oldTag   unused.
     * @return true if the tag is defined.
     */
    @Override
    public boolean shapeChanged(double x0, double y0, FlaggedBoundary oldTag) {
        if (!isBlocked) {
            // Updating second point position
            if (tag1Point != null) {
                // tag2Point is never null here, because tag1Point is only set together with it.
                tag2Point[0] = x0;
                tag2Point[1] = y0;
            }
        }
        // False before the first click or while blocked, so no rubber band is reported.
        return (!isBlocked && isTagDefined());
    }

    /**
     * The first clicked point is recorded, then the second is the closing triggering the map zoom event.
     *
     * @param x0       x-position of the corner (first click or second click).
     * @param y0       y-position of the corner (first click or second click).
     * @param oldTag   unused.
     * @return true when the second point is recorded.
     */
    @Override
    public boolean shapeModified(double x0, double y0, FlaggedBoundary oldTag) {
        boolean isWindowValid = false;
        if (!isBlocked) {
            // First point recording
            if (tag1Point == null) {
                // Both corners start at the click, so the window is defined at once with zero size
                // and later moves only edit tag2Point.
                tag1Point = new double[]{x0, y0};
                tag2Point = new double[]{x0, y0};
            } else {
                // Window closing & zoom transform setting
                tag2Point[0] = x0;
                tag2Point[1] = y0;
                // The boundary must be taken before resetTagShape, since getTagBoundary returns
                // null once the points are cleared.
                FlaggedBoundary newTag = getTagBoundary();
                // Clearing before the zoom means the next click starts a new window.
                resetTagShape();
                // Zoom activation and Selection announcement
                coordinateSystem.calcTransform(newTag.xMin, newTag.xMax, newTag.yMin, newTag.yMax);
                // Read after calcTransform so the view gets the updated boundary.
                GimDefaultImpl.getInstance().getDocument().mapEventAdapter.setViewToBoundary(coordinateSystem.getBoundary(), true);
                // Listeners get the ordered window corners, not the view boundary from the
                // transform.
                fireSelectionWindow(new Point2D.Double(newTag.xMin, newTag.yMin), new Point2D.Double(newTag.xMax, newTag.yMax));
                isWindowValid = true;
            }
        }
        return isWindowValid;
    }

    /**
     * Unused.
     *
     * @param x0       x-position.
     * @param y0       y-position.
     * @param oldTag   old tag value.
     * @return false.
     */
    @Override
    public boolean shapeBlocked(double x0, double y0, FlaggedBoundary oldTag) {
        return false;
    }

    /**
     * The second tag point is updated (only if this window already started).
     *
     * @param x       x-position of the entering point.
     * @param y       y-position of the entering point.
     * @param oldTag  unused.
     * @return true if the tag is defined.
     */
    @Override
    public boolean shapeEntered(double x, double y, FlaggedBoundary oldTag) {
        if (!isBlocked) {
            // Updating second point position
            if (tag1Point != null) {
                // Allocates the second corner if it is missing, so writes below cannot fail.
                if (tag2Point == null) {
                    tag2Point = new double[2];
                }
                tag2Point[0] = x;
                tag2Point[1] = y;
            }
        }
        return (!isBlocked && isTagDefined());
    }

    /**
     * The second tag point is updated (only if this window already started).
     *
     * @param x       x-position of the exiting point.
     * @param y       y-position of the exiting point.
     * @param oldTag  unused.
     * @return true if the tag is defined.
     */
    @Override
    public boolean shapeExited(double x, double y, FlaggedBoundary oldTag) {
        if (!isBlocked) {
            // Updating second point position
            if (tag1Point != null) {
                if (tag2Point == null) {
                    tag2Point = new double[2];
                }
                tag2Point[0] = x;
                tag2Point[1] = y;
            }
        }
        return (!isBlocked && isTagDefined());
    }

    /**
     * The tag is defined only if the two point values have been set.
     *
     * @return true if both points are set.
     */
    @Override
    public boolean isTagDefined() {
        return (tag1Point != null && tag2Point != null);
    }

    /**
     * Permits to reset the Tool registration.
     */
    @Override
    public void resetTagShape() {
        tag1Point = null;
        tag2Point = null;
        // Also lifts any block, so a reset tool accepts input again.
        isBlocked = false;
    }

    /**
     * Builds the shape for the selection area.
     *
     * @return the selection rectangle, or null if the tag isn't defined.
     */
    @Override
    public Shape getShape() {
        Shape shape = null;
        if (isTagDefined()) {
            double xMin;
            double xMax;
            // Equal coordinates take the else branch with the same result. Identical clicks give a
            // zero width or height.
            if (tag1Point[0] < tag2Point[0]) {
                xMin = tag1Point[0];
                xMax = tag2Point[0];
            } else {
                xMin = tag2Point[0];
                xMax = tag1Point[0];
            }
            double yMin;
            double yMax;
            if (tag1Point[1] < tag2Point[1]) {
                yMin = tag1Point[1];
                yMax = tag2Point[1];
            } else {
                yMin = tag2Point[1];
                yMax = tag1Point[1];
            }
            shape = new Area(new Rectangle2D.Double(xMin, yMin, xMax - xMin, yMax - yMin));
        }

        return shape;
    }

    /**
     * Builds the coordinate tag boundary from the minimum and maximum corner values.
     *
     * @return Coordinates boundary holding the selection window.
     */
    private FlaggedBoundary getTagBoundary() {
        // Null when either point is missing.
        FlaggedBoundary zoomTag = null;
        if (isTagDefined()) {
            double xMin;
            double xMax;
            if (tag1Point[0] < tag2Point[0]) {
                xMin = tag1Point[0];
                xMax = tag2Point[0];
            } else {
                xMin = tag2Point[0];
                xMax = tag1Point[0];
            }
            double yMin;
            double yMax;
            if (tag1Point[1] < tag2Point[1]) {
                yMin = tag1Point[1];
                yMax = tag2Point[1];
            } else {
                yMin = tag2Point[1];
                yMax = tag1Point[1];
            }
            // The constructor takes (xMin, yMin, xMax, yMax), which is not the order calcTransform
            // uses.
            zoomTag = new FlaggedBoundary(xMin, yMin, xMax, yMax);
        }
        return zoomTag;
    }

    /**
     * Draws the selection rectangle outline and fills it with a translucent color.
     *
     * @param g2D the Graphics2D on which the shape will be drawn.
     */
    @Override
    public void draw(Graphics2D g2D) {
        Shape shape = getShape();
        if (shape != null) {
            // The outline is drawn opaque before the composite changes, so only the fill is
            // translucent.
            g2D.setColor(Color.darkGray);
            g2D.draw(shape);
            g2D.setColor(Color.yellow);
            // The composite remains set on g2D after this method returns.
            g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .2f));
            g2D.fill(shape);
        }
    }
}
