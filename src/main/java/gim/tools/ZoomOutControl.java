package gim.tools;

import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.core.CoordinateTransform;
import gim.core.FlaggedBoundary;

import java.awt.Shape;

/**
 * Class implementing a FlaggedBoundary listener for the zoom out function.
 */
public class ZoomOutControl extends SelectionControlListener implements ZoomingTool {

    /**
     * Shared with the MapObjectBag; shapeModified changes this transform in place rather than a
     * copy held here.
     */
    private CoordinateTransform coordinateSystem;

    /**
     * Default Constructor.
     *
     * @param mapObjectBag the MapObjectBag associated with this Selector.
     */
    public ZoomOutControl( MapObjectBag mapObjectBag ) {
        super( mapObjectBag.getTagStackControl() );
        this.coordinateSystem = mapObjectBag.coordinateSystem;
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
    public boolean shapeChanged(double x0, double y0, FlaggedBoundary oldTag) {
        return false;
    }

    /**
     * Zooms out centered at the given position.
     *
     * @param x0       x-position of the zoom center.
     * @param y0       y-position of the zoom center.
     * @param oldTag   old tag value.
     * @return true.
     */
    @Override
    public boolean shapeModified(double x0, double y0, FlaggedBoundary oldTag) {
        // The transform is changed first, so the boundary read on the next line is already the
        // zoomed one.
        coordinateSystem.calcRawZoomTransform(-1.0, x0, y0);
        GimDefaultImpl.getInstance().getDocument().mapEventAdapter.setViewToBoundary(coordinateSystem.getBoundary(), true);
        // Every click zooms at once and returns true; no state is kept between clicks.
        return true;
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
     * Unused.
     *
     * @param x       x-position.
     * @param y       y-position.
     * @param oldTag  old tag value.
     * @return false.
     */
    @Override
    public boolean shapeEntered(double x, double y, FlaggedBoundary oldTag) {
        return false;
    }

    /**
     * Unused.
     *
     * @param x       x-position.
     * @param y       y-position.
     * @param oldTag  old tag value.
     * @return false.
     */
    @Override
    public boolean shapeExited(double x, double y, FlaggedBoundary oldTag) {
        return false;
    }

    /**
     * This tag is always defined as it is built with a single mouse click.
     *
     * @return true.
     */
    @Override
    public boolean isTagDefined() {
        // No first-point state exists, so the tool is never waiting for a second click.
        return true;
    }

    /**
     * As the tag is always defined, it can't be reset.
     */
    @Override
    public void resetTagShape() {
    }

    /**
     * No shape defined as the shape is a mouse click.
     *
     * @return null.
     */
    public Shape getTagShape() {
        // Callers must accept a null shape; nothing is drawn for this tool.
        return null;
    }

}
