/*
 * Interactive rectangle tool. Pointer callbacks move a second corner while the first stays fixed,
 * and the shapeModified call that comes after the first corner is set closes the rectangle and
 * locks it, provided the corners differ. Corners live in two two-element arrays. ptHandle holds
 * the point that HandleControl resolved from the pointer and is shared between shapeChanged and
 * shapeModified. When the rectangle closes, outputAction and outputData decide where the result
 * goes: corner points to SelectionTerminatedListeners, graphics items to SelectionItemsListeners,
 * or a native message.
 */
package gim.tools;

import gim.CPointObject;
import gim.MessageNotifier;
import gim.adapter.MapObjectBag;
import gim.core.FlaggedBoundary;
import gim.core.Layer;
import gim.core.Layers;
import gim.graph.GraphicsItem;
import gim.graph.PointExt2D;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Klasa umo¿liwiaj¹ca wybór prostok¹tnego obszaru na podstawie wskazania przez
 * u¿ytkownika punktu jako rogu prostok¹ta.
 */
public class RectangleSelectionControl extends SelectionTerminatedNotification 
implements DrawableSelection, MarkingSelection {
	
	/**
	 * Referencja na punkt pocz¹tkowej prostok¹ta. 
	 */
	private double[] tag1Point;
	
	/**
	 * Referencja na punkt koñcowej prostok¹ta.
	 */
	private double[] tag2Point;
	
	/**
	 * Warunek okreœlaj¹cy czy zmienianie obszaru zaznaczenia jest zablokowane.
	 */
	private boolean isBlocked;
	
	/**
	 * Punkt wyznaczony przez uchwyty.
	 */
	private Point2D.Double ptHandle;
	
	/**
	 * Turns pointer coordinates and a boundary into the point used for corners, and is painted
	 * after the rectangle. It is seeded with the start corner when the constructor receives one.
	 */
	private HandleControl handleControl;
	
	public RectangleSelectionControl(MapObjectBag mapObjectBag, OutputAction outputAction, OutputData outputData, PointExt2D inputPoint) {
		
		super(mapObjectBag);
		this.doHighlightObjects = false;
		
		tag1Point = null;
		tag2Point = null;
		// Double.MIN_VALUE in either coordinate means there is no start point, and the first
		// shapeModified then sets both corners. Otherwise both corners start at the input point.
		// isTagDefined treats equal corners as no rectangle yet.
		if (inputPoint.x == Double.MIN_VALUE || inputPoint.y == Double.MIN_VALUE) {
			tag1Point = null;
		} else {
			tag1Point = new double[]{ inputPoint.x, inputPoint.y };
			tag2Point = new double[]{ inputPoint.x, inputPoint.y };
		}
		isBlocked = false;

		// dostêpne parametry sterujace GUI
		this.typeMask = GraphicsItem.Type.ALL_APPTYPES.getValue();
		this.outputAction = outputAction;
		this.outputData = outputData;
		this.ptHandle = null;
		// handles
		if (tag1Point == null) {
			handleControl = new HandleControl(mapObjectBag);
		} else {
			handleControl = new HandleControl(mapObjectBag, new Point2D.Double(tag1Point[0], tag1Point[1]), false);
		}
	}

	public RectangleSelectionControl(boolean doHighlightObjects, long cContainer, PointExt2D inputPoint, 
			Layer[] layers, int typeMask, OutputAction outputAction, OutputData outputData, MapObjectBag mapObjectBag) {
		// The basic constructor runs first, then highlighting, the native container handle, layers
		// and type mask are overwritten, so these arguments win over its defaults.
		this(mapObjectBag, outputAction, outputData, inputPoint);

		this.doHighlightObjects = doHighlightObjects;
		// parametry uzyskiwane ze strony C++
		this.cContainer = cContainer;
		this.layers = new Layers(layers);
		this.typeMask = typeMask;
	}
	
	public RectangleSelectionControl(double pointx, double pointy, long cPointerToOutPoint, boolean doHighlightObjects,
			OutputAction outputAction, OutputData outputData, MapObjectBag mapObjectBag) {
		
		// The coordinates are wrapped with flag byte 0, so a Double.MIN_VALUE coordinate still
		// means there is no start point. Layers are not set by this constructor.
		this(mapObjectBag, outputAction, outputData, new PointExt2D(pointx, pointy, (byte)0));
		
		// pakiet parametrów domyœlnych str. GUI
		this.outputAction = outputAction;
		this.outputData = outputData;
		this.doHighlightObjects = doHighlightObjects;
		// parametry uzyskiwane ze strony C++
		this.cContainer = cPointerToOutPoint;
		this.typeMask = GraphicsItem.Type.ALL_APPTYPES.getValue();
	}


	@Override
	public boolean shapeChanged(double x, double y, FlaggedBoundary boundary) {
		if (!isBlocked) {
			// ptHandle is set here; shapeModified reads it and sets it itself only when no
			// earlier shapeChanged has done so.
			ptHandle = handleControl.findPoint(x, y, boundary);
			// The second corner moves only once both corners exist. Before that, the resolved
			// point is still kept in ptHandle for the next shapeModified.
			if(tag1Point != null && tag2Point != null) {
				tag2Point[0] = ptHandle.x;
				tag2Point[1] = ptHandle.y;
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
			// pierwszorazowe uruchomienie generuje ustanowienie pocz¹tkowego punktu zaznaczenia
			if (tag1Point == null) {

				// Both corners start equal, so isTagDefined stays false and the method returns
				// false until the second corner moves away.
				tag1Point = new double[]{ ptHandle.x, ptHandle.y};
				tag2Point = new double[]{ ptHandle.x, ptHandle.y};
			} else {
				if (tag2Point == null) { tag2Point = new double[2]; }
				tag2Point[0] = ptHandle.x;
				tag2Point[1] = ptHandle.y;

				// drugie wskazanie zamyka prostok¹t
				if (isTagDefined()) {
					// Locking turns the later change, enter, exit and modify calls into no-ops
					// until shapeBlocked or resetTagShape clears it. A click on the first corner
					// itself leaves the corners equal, so nothing locks, and in EVENT mode nothing
					// is sent.
					isBlocked = true;
				}
				
				if (outputAction == OutputAction.EVENT) {
					
					if (isTagDefined()) {
						if (this.outputData == OutputData.GEOMETRY) {
							// A closed ring of five points that starts and ends at the first
							// corner, with only the first point labelled. For example, corners
							// (0,0) and (4,3) give (0,0), (0,3), (4,3), (4,0), (0,0).
							SelectionPoint[] ediPoints = {
									new SelectionPoint("K+", tag1Point[0], tag1Point[1]), 
									new SelectionPoint("", tag1Point[0], tag2Point[1]), 
									new SelectionPoint("", tag2Point[0], tag2Point[1]), 
									new SelectionPoint("", tag2Point[0], tag1Point[1]), 
									new SelectionPoint("", tag1Point[0], tag1Point[1])
							};
							
							this.fireSelectionTerminated(ediPoints);
							
						} else if (this.outputData == OutputData.HANDENTS) {
							
							// w tym momencie ustawiony zosta³ ju¿ prostok¹t, mo¿na zatem szukaæ obiektów
							if (!doHighlightObjects) {
								// With highlighting off, the current store is cleared and
								// findOnlyVisibleItems is run over the rectangle with the tool's
								// layers and type mask. With highlighting on, the store's current
								// content is used as it is.
								mapObjectBag.graphicsItemStore.clearCurrent();
								if (this.getShape()!=null){
									mapObjectBag.findOnlyVisibleItems(this.getShape(), getLayers(), getFilteredTypes(), null);
								}
							}
							triggerHandentsEvent();
							// storeCurrent runs only after the listeners have received the items.
							mapObjectBag.graphicsItemStore.storeCurrent();
						}
					}
				} else {

					try {
						if(this.outputData == OutputData.HANDENTS) {

							// w tym momencie ustawiony zosta³ ju¿ prostok¹t, mo¿na zatem zaryzykowaæ szukanie obiektów
							if (!doHighlightObjects) {
								mapObjectBag.graphicsItemStore.clearCurrent();
								if (this.getShape()!=null)
									mapObjectBag.findOnlyVisibleItems(this.getShape(), getLayers(), getFilteredTypes(), null);
							}
							// Sends the current items with cContainer and then removes this tool
							// from the tag stack.
							sendHandentsMessage();
						}
						else if (this.outputData == OutputData.GEOMETRY) {
							MessageNotifier	messageNotifier = MessageNotifier.getInstance();
							if (doHighlightObjects) {
								mapObjectBag.graphicsItemStore.storeCurrent();
							}
							// Sends the second corner, falling back to the first. NaN marks that
							// neither exists: then no message goes out, but the tool is still
							// deactivated.
							double ptx = tag2Point != null ? tag2Point[0] : (tag1Point != null ? tag1Point[0] : Double.NaN);
							double pty = tag2Point != null ? tag2Point[1] : (tag1Point != null ? tag1Point[1] : Double.NaN);
							if (!Double.isNaN(ptx) && !Double.isNaN(pty)) {
								messageNotifier.translateMsgParams(new CPointObject(ptx, pty), cContainer, 0L, MessageNotifier.RECTANGLE_SELECTION_TOOL);
							}
							selfDeactivation();
						}
					} catch (Exception exc) {
						// The exception is only printed, and the method still returns its normal
						// result below.
						exc.printStackTrace();
					}
				}

			}
		}
		// True only while the rectangle is open and has distinct corners, so once the rectangle
		// closes this returns false.
		return !isBlocked && isTagDefined();
	}

	@Override
	public boolean shapeBlocked(double x, double y, FlaggedBoundary boundary) {
		// Despite its name, this unlocks the tool so the rectangle can be changed again. Both
		// corners are kept.
		this.isBlocked = false;
		
		return !isBlocked && isTagDefined();
	}

	@Override
	public boolean shapeEntered(double x, double y, FlaggedBoundary boundary) {
		if (!isBlocked && tag1Point != null) {
			if (tag2Point == null) { tag2Point = new double[2]; }
			// Uses the raw coordinates rather than HandleControl, so on enter the corner follows
			// the pointer directly.
			tag2Point[0] = x;
			tag2Point[1] = y;
		}
		return !isBlocked && isTagDefined();
	}

	@Override
	public boolean shapeExited(double x, double y, FlaggedBoundary boundary) {
		if (!isBlocked && tag1Point != null) {
			if (tag2Point == null) { tag2Point = new double[2]; }
			// Same as shapeEntered: the raw pointer position becomes the second corner when the
			// pointer leaves.
			tag2Point[0] = x;
			tag2Point[1] = y;
		}
		
		return !isBlocked && isTagDefined();
	}

	@Override
	public boolean isTagDefined() {
		// Both corners must exist and differ in at least one coordinate. (2,5) and (2,9) count as
		// defined even at zero width, but (2,5) twice does not.
		return (tag1Point != null) && 
				(tag2Point != null) &&
				((tag1Point[0] != tag2Point[0]) ||
						(tag1Point[1] != tag2Point[1]));
	}

	@Override
	public void resetTagShape() {
		// Only the corners and the lock are cleared. ptHandle and handleControl keep their values.
		tag1Point = null;
		tag2Point = null;
		isBlocked = false;
	}

	@Override
	public Shape getShape() {
		Shape shape = null;

		if (isTagDefined()) {
			double x1, x2, y1, y2;

			// Orders the coordinates so width and height are never negative. For example, corners
			// (4,3) and (0,0) give x1=0, x2=4, y1=0, y2=3.
			if (tag1Point[0] < tag2Point[0]) {
				x1 = tag1Point[0];
				x2 = tag2Point[0];
			} else {
				x1 = tag2Point[0];
				x2 = tag1Point[0];
			}

			if (tag1Point[1] < tag2Point[1]) {
				y1 = tag1Point[1];
				y2 = tag2Point[1];
			} else {
				y1 = tag2Point[1];
				y2 = tag1Point[1];
			}

			// A zero-width or zero-height rectangle gives a non-null but empty Area.
			shape = new Area(new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1));
		}
		
		return shape;
	}
	
	@Override
	public void draw(Graphics2D g2D) {
		
		Shape shape = getShape();
		if (shape != null) {

			// The composite is restored after the 0.2 alpha fill so later painting on the same
			// Graphics2D is opaque again.
			Composite savedComposite = g2D.getComposite();

			g2D.setColor(Color.darkGray);
			g2D.draw(shape);

			g2D.setColor(Color.blue);
			g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
			g2D.fill(shape);

			g2D.setComposite(savedComposite);
		}
		// The handles are drawn even when there is no rectangle to show.
		handleControl.draw(g2D);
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
