/*
 * Shows a buffer zone around given shapes and, once confirmed, selects the visible items inside
 * it. The constructor joins the buffers of all shapes, adds or cuts out the interiors of Area
 * shapes, and zooms the map to the result. draw paints that area, and the first shapeBlocked call
 * searches the current marking shape and raises the handents event. The remaining mouse callbacks
 * return false and change nothing.
 */
package gim.tools;

import gim.GimDefaultImpl;
import gim.core.FlaggedBoundary;
import gim.core.Layers;
import gim.graph.GraphicsItem;
import gim.graph.SelItem;
import gim.graph.VectorExt2D;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Area;

public class BufferControl extends gim.tools.SelectionTerminatedNotification
	implements MarkingSelection, DrawableSelection
{
	private SelItem[] selectedItems =null;
	/**
	 * Static, so changing it recolours the buffer drawn by every instance.
	 */
	public static Color bufferColor =Color.yellow;
	private Area bufferArea;
	private gim.adapter.MapEventAdapter mapEventAdapter;
	private boolean isBlocked;
	public boolean showObjectsInside =false;
	
	public BufferControl(Shape[] shapes, double bufferDepth, SelItem[] selectedItems, boolean showObjectsInside) {
		super(GimDefaultImpl.getInstance().getDocument().mapObjectBag);
		mapEventAdapter =GimDefaultImpl.getInstance().getDocument().mapEventAdapter;
		isBlocked =false;
		// With no shapes, bufferArea and selectedItems stay null and the view is not moved.
		if (shapes.length > 0) {
			this.selectedItems =selectedItems;
			this.showObjectsInside =showObjectsInside;
			bufferArea = new Area();
			for(int idx=0; idx<shapes.length; idx++) {
				bufferArea.add(VectorExt2D.getBufferArea(shapes[idx], bufferDepth, false));
			}
			for(int idx=0; idx<shapes.length; idx++) {
				// Only Area shapes have an interior to handle: with showObjectsInside it is merged
				// into the buffer, otherwise it is cut out, leaving a band around the shape.
				if (shapes[idx] instanceof java.awt.geom.Area) {
					if (showObjectsInside)
						bufferArea.add(new java.awt.geom.Area(shapes[idx]));
					else
						bufferArea.subtract(new java.awt.geom.Area(shapes[idx]));
				}
			}
			mapEventAdapter.setViewToBoundary(new FlaggedBoundary(bufferArea.getBounds2D()), true);
		}
	}

	public boolean shapeChanged(double x, double y, FlaggedBoundary oldBoundary) {
		return false;
	}

	public boolean shapeModified(double x, double y, FlaggedBoundary oldBoundary) {
		return false;
	}

	public boolean shapeBlocked(double x, double y, FlaggedBoundary oldBoundary) {
		// The search runs only once, and later calls just return true. It uses the shape of the
		// MarkingSelection on the tag stack, a new Layers and type mask 255.
		if (!isBlocked) {
			mapObjectBag.graphicsItemStore.clear();
			mapObjectBag.findOnlyVisibleItems(((MarkingSelection)mapObjectBag.getTagStackControl().get(MarkingSelection.class)).getShape(), new Layers(), 255, null);
			triggerHandentsEvent();
			isBlocked =true;
		}
		return isBlocked;
	}

	public boolean shapeEntered(double x, double y, FlaggedBoundary boundary) {
		return false;
	}

	public boolean shapeExited(double x, double y, FlaggedBoundary boundary) {
		return false;
	}
	
	public boolean isTagDefined() {
		return false;
	}

	public void resetTagShape() {
	}

	public Shape getShape() {
		return bufferArea;
	}
	
	public void draw(java.awt.Graphics2D g2D) {
		Shape shape =getShape();
		g2D.setColor(Color.darkGray);
		g2D.draw(shape);
		g2D.setColor(bufferColor);
		g2D.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.2f));
		g2D.fill(shape);
	}

	public SelItem[] getSelectedItems() {
		return selectedItems;
	}
	
	public boolean isHighlightOn() {
		return true;
	}
	
	public int getFilteredTypes() {
		return GraphicsItem.Type.ALL_APPTYPES.getValue();
	}
	
	public Layers getLayers() {
		return null;
	}
}
