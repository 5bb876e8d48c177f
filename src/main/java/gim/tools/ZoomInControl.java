/*
 * Zoom tool: each click recomputes the shared coordinate transform around the clicked point. It
 * then moves the document's map view to the boundary that the transform reports. Hover, enter,
 * exit and blocked events are ignored and return false.
 */
package gim.tools;

import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.core.CoordinateTransform;
import gim.core.FlaggedBoundary;

import java.awt.Shape;

/**
 * operacja zoom: po kliknięciu przelicza transformację przybliżenia
 * względem klikniętego punktu i ustawia widok mapy na nowy obszar.
 */
public class ZoomInControl extends SelectionControlListener implements ZoomingTool {

    private CoordinateTransform coordinateSystem;

    /**
     * operacja zoom konstruktor
     */
    public ZoomInControl(MapObjectBag mapObjectBag) {
        super(mapObjectBag.getTagStackControl());
        this.coordinateSystem = mapObjectBag.coordinateSystem;
    }

    public boolean shapeChanged(double x, double y, FlaggedBoundary lastBdry) {
        return false;
    }

    public boolean shapeModified(double x, double y, FlaggedBoundary lastBdry) {
        // The transform is updated first, because the boundary passed to setViewToBoundary is read
        // from it afterwards.
        this.coordinateSystem.calcRawZoomTransform(1.0, x, y);
        GimDefaultImpl.getInstance().getDocument().mapEventAdapter.setViewToBoundary(this.coordinateSystem.getBoundary(), true);
        return true;
    }

    public boolean shapeBlocked(double x, double y, FlaggedBoundary lastBdry) {
        return false;
    }

    public boolean shapeEntered(double x, double y, FlaggedBoundary lastBdry) {
        return false;
    }

    public boolean shapeExited(double x, double y, FlaggedBoundary lastBdry) {
        return false;
    }

	   /**
	    * Always reports a defined tag, although getTagShape returns null.
	    */
	   public boolean isTagDefined() {
	       return true;
	   }

	   public void resetTagShape() {
	   }

	   public Shape getTagShape() {
	       return null;
	   }

}
