/*
 * Lets the user pick print symbols on a rotated sheet and drag them. Mouse points are first turned
 * back by the sheet angle around the sheet centre, so hit tests and drag vectors work in the
 * unrotated frame that item boundaries use. Highlights are turned forward again when drawn. A
 * click (shapeModified) picks the item under the cursor, updates the Ctrl multi-selection and
 * records hitPoint. shapeDragged then measures the move from hitPoint, and draw applies it to the
 * selected items and the current one, advances hitPoint and zeroes the vector.
 */
package gim.tools;

import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.core.FlaggedBoundary;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * definicja operacji potrzebnych do zaznaczenia i przemieszczania symboli
 * po mapie.
 */
public class SymbolMoveControl extends SymbolControl implements DrawableSelection, DraggableSelection {

	private IPrintItem currentItem;   //obecny symbol pod kursorem myszy
	private Point2D.Double moveVector; //wektor ruchu symbolu
	private Point2D.Double hitPoint; //miejsce kliknku myszy
	private PrintoutControl printoutControl;
	/**
	 * Used as a set: each selected item maps to itself, so get(item) != null means the item is
	 * selected.
	 */
	private Map<IPrintItem, IPrintItem> selectedItems;



	public SymbolMoveControl(PrintoutControl printoutControl, List<IPrintItem> printItems, MapObjectBag mapObjectBag, int cursorSize) {
    	super(printItems, mapObjectBag, cursorSize);
    	this.printoutControl = printoutControl;
        this.currentItem = null;
        this.moveVector = null;
        this.hitPoint = null;
        this.selectedItems = new HashMap<IPrintItem, IPrintItem>();
    }

    /**
     * Hover check: returns true when the item under the cursor differs from the previous one, or
     * whenever a selection exists.
     */
    public boolean shapeChanged(double x, double y, FlaggedBoundary lastBdry) {

        IPrintItem tmpItem = this.currentItem;
        Point2D.Double point = rotatePoint(x, y);
        this.currentItem = findItem(point.x, point.y);
        return this.currentItem != tmpItem || !this.selectedItems.isEmpty();
    }


    @Override
    public boolean shapeModified(double x, double y, FlaggedBoundary lastBdry) {
        Point2D.Double point = rotatePoint(x, y);

        this.currentItem = findItem(point.x, point.y);

        // jeżeli kliknięto w obszar oraz wciśnięty jest CTR to dodaje do listy zaznaczonych obiektów
        if (this.currentItem != null && GimDefaultImpl.getInstance().isControlKeyPressed()) {
        	if (this.selectedItems.get(currentItem) != null) {
        		this.selectedItems.remove(currentItem);
        	} else {
            	this.selectedItems.put(currentItem, currentItem);
        	}
        } else {
        	// Without Ctrl, a click on empty space or on an unselected item drops the selection. A
        	// click on an already selected item keeps it, so the whole group takes the following
        	// drag.
        	if (this.currentItem == null || this.selectedItems.get(currentItem) == null) {
        		this.selectedItems.clear();
        	}
        }
        // Drag vectors are measured from this rotated point, so a click must come before
        // shapeDragged reads hitPoint.
        this.hitPoint = point;

        return true;
    }

    public boolean shapeBlocked(double x, double y, FlaggedBoundary lastBdry) {
    	resetTagShape();
    	return true;
    }

    public boolean shapeEntered(double x, double y, FlaggedBoundary lastBdry) {
        return false;
    }

    public boolean shapeExited(double x, double y, FlaggedBoundary lastBdry) {
        return false;
    }

    public boolean isTagDefined() {
        return this.currentItem != null || !this.selectedItems.isEmpty();
    }

    public void resetTagShape() {
    	
    }

    public Shape getShape() {
    	Shape shape = null;
    	if (this.currentItem != null) {
    		Point2D.Double midPoint = printoutControl.getSheetCenter();
    		shape = ((this.currentItem.getBoundary()).getPath2D()).createTransformedShape(AffineTransform.getRotateInstance(printoutControl.getAngle(), midPoint.x, midPoint.y));
    	}
    	return shape;
    }

    /**
     * metoda funkcja przelicza współrzędne ekranowe
     * na współrzędne wzlgędem osi obrotu układu mapowego
     * @param x
     * @param y
     * @return punkt obrócony o kąt przeciwny do kąta arkusza
     */
    private Point2D.Double rotatePoint(double x, double y) {
        // With sheet angle pi/2 and centre (0, 0), the point (1, 0) becomes (0, -1): it is turned
        // back by the sheet rotation.
        Point2D.Double point = new Point2D.Double(x, y);
        Point2D.Double midPoint = printoutControl.getSheetCenter();
        AffineTransform symbolTransform = new AffineTransform();
        symbolTransform.rotate(-printoutControl.getAngle(), midPoint.x, midPoint.y);

        point = new Point2D.Double(x, y);
        symbolTransform.transform(point, point);
        return point;

    }

    /*
* ----------------------------------------------------------------------
* --- Interface DrawableSelection Implementation -----------------------
* ----------------------------------------------------------------------
*/

    public void draw(Graphics2D g2D) {
    	if (!isTagDefined()) { return; }
    	if (this.moveVector != null && this.currentItem != null) {
    		// The move is divided by the printout scale before it is applied; e.g. a vector of
    		// (10, 4) at scale 2 gives (5, 2).
    		double x = this.moveVector.x / printoutControl.getScale();
    		double y = this.moveVector.y / printoutControl.getScale();

    		for (IPrintItem item : this.selectedItems.values()) {
    			item.setMoveVector(new Point2D.Double(x + item.getOffsetY(), y + item.getOffsetX()));
    		}
    		// An unselected item under the cursor also receives the move, so it is dragged without
    		// being selected.
    		if (this.currentItem != null && this.selectedItems.get(currentItem) == null) {
        		this.currentItem.setMoveVector(new Point2D.Double(x + this.currentItem.getOffsetY(), y + this.currentItem.getOffsetX()));
    		}
    		// hitPoint follows the applied move and the vector is zeroed, so the next drag event
    		// measures only the distance since this draw.
    		hitPoint.x += this.moveVector.x;
    		hitPoint.y += this.moveVector.y;
    		this.moveVector.x = 0.0;
    		this.moveVector.y = 0.0;
    	}
    	g2D.setColor(Color.ORANGE);
    	g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));

    	Shape shape;
    	Point2D.Double midPoint = printoutControl.getSheetCenter();

    	for (IPrintItem item : this.selectedItems.values()) {
    		// Boundaries are in the unrotated frame; rotating by the positive sheet angle puts the
    		// highlight back where it appears on screen.
    		shape = (item.getBoundary().getPath2D()).createTransformedShape(AffineTransform.getRotateInstance(printoutControl.getAngle(), midPoint.x, midPoint.y));
    		if (shape != null) {
        		g2D.fill(shape);
    		}
    	}
		if (this.currentItem != null) {
			shape = (this.currentItem.getBoundary().getPath2D()).createTransformedShape(AffineTransform.getRotateInstance(printoutControl.getAngle(), midPoint.x, midPoint.y));
			if (shape != null) {
	    		g2D.fill(shape);
			}

		}
    }


    /*
    * ----------------------------------------------------------------------
    * --- Interface DraggableSelection Implementation ----------------------
    * ----------------------------------------------------------------------
    */

    public boolean shapeDoubleClicked(double x, double y) {
        return false;
    }



    /**
     * Only the pending move is cleared; the selection and current item stay as they were.
     */
    public boolean shapeDragEnd(double x, double y) {
        // wektor ruchu istnieje tylko gdy przeciągano symbol
        if (this.moveVector != null) {
            this.moveVector.x = 0.0;
            this.moveVector.y = 0.0;
        }

        return true;
    }

    public boolean shapeDragged(double x, double y, double toX, double toY) {

        if (this.currentItem != null) {
            if (this.moveVector == null) {
                this.moveVector = new Point2D.Double();
            }
            // The drag point is rotated like hitPoint so both are in the same frame; toX and toY
            // are not used.
            Point2D.Double point = rotatePoint(x, y);
            this.moveVector.x = point.x - this.hitPoint.x;
            this.moveVector.y = point.y - this.hitPoint.y;
        }
        return (this.currentItem != null);
    }
}
