/*
 * Runs a map picking tool that reports either a snapped point or the handent of a primitive. The
 * movement callbacks stretch a line from an optional start point to the cursor and, when
 * highlighting is on, keep the primitives under the cursor in the graphics item store.
 * shapeModified commits the pick and sets isBlocked. It then reports the result either through
 * MessageNotifier's native call or through the superclass's events. shapeBlocked or resetTagShape
 * lifts the block, and draw paints the line, an optional length label and the handles.
 */
package gim;

import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.core.FlaggedBoundary;
import gim.core.Layer;
import gim.core.Layers;
import gim.graph.DefaultStroke;
import gim.graph.GlyphVectorExt2D;
import gim.graph.GraphicsItem;
import gim.graph.VectorExt2D;
import gim.tools.DrawableSelection;
import gim.tools.HandleControl;
import gim.tools.SelectionPoint;
import gim.tools.SelectionTerminatedNotification;
import gim.util.TagStackControlGIM;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PickSelectionControl extends SelectionTerminatedNotification
		implements DrawableSelection {

	/**
	 * The values act as bit flags tested against labelTypeMask; draw checks only the LENGTH bit
	 * (1).
	 */
	public enum LabelType {
		NONE(0), LENGTH(1);

		private int value;

		private LabelType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
	/**
	 * The logger takes its name from SelectionTerminatedNotification's package, not from this
	 * class's package.
	 */
	private static final Logger log = Logger
			.getLogger(SelectionTerminatedNotification.class.getPackage()
					.getName());

	/**
	 * This static field is shared by every instance. With 2, draw multiplies by 100 before
	 * rounding, so 12.3456 becomes 12.35.
	 */
	public static int labelDecimals = 2;
	/**
	 * drawLabel divides this by the transform's x scale so the text keeps the same size on screen;
	 * at scale 2 it becomes 5 map units.
	 */
	public static int labelHeight = 10;

	/**
	 * This is the message object sent with PRIMITIVE_SELECTION_TOOL: the click point, this tool's
	 * handent and the picked primitive's handent, which is 0 when nothing was hit.
	 */
	public static class Container {
		public CPointObject point;
		public long handentPointer;
		public long handentValue;

		public Container(CPointObject point, long handentPointer,
				long handentValue) {
			this.point = point;
			this.handentPointer = handentPointer;
			this.handentValue = handentValue;
		}

	}

	private long handent;
	TagStackControlGIM stackController;

	/**
	 * tag1Point is the fixed start of the line and stays null when no start was given; tag2Point
	 * follows the cursor and is only set once tag1Point exists.
	 */
	private Point2D.Double tag1Point;
	private Point2D.Double tag2Point;
	/**
	 * shapeModified sets this, and while it is set the movement callbacks and further commits do
	 * nothing.
	 */
	private boolean isBlocked;

	private HandleControl handleControl;
	/**
	 * Holds the point found by handleControl in GEOMETRY mode; once set, shapeModified reports it
	 * instead of searching again.
	 */
	private Point2D.Double point2D;

	/**
	 * This starting length is added to the current segment to give the total shown in brackets on
	 * the label.
	 */
	private double lengthTotal;

	private int labelTypeMask;

	/**
	 * doHighlightObjects, layers, typeMask, outputAction, outputData and cContainer are inherited
	 * fields. The native target pointer goes into cContainer and is passed to every
	 * translateMsgParams call.
	 */
	public PickSelectionControl(double x, double y, long cPointerToOutPoint,
			MapObjectBag mapObjectBag, TagStackControlGIM stackController,
			long handent, boolean doHighlight, Layer[] layers, int typeMask,
			OutputAction outputAction, OutputData outputData, double baseLength,
			int labelTypeMask) {
		super(mapObjectBag);
		this.handent = handent;
		this.stackController = stackController;
		this.doHighlightObjects = doHighlight;
		this.layers = new Layers(layers);
		this.typeMask = typeMask;
		this.outputAction = outputAction;
		this.outputData = outputData;
		this.lengthTotal = baseLength;
		this.labelTypeMask = labelTypeMask;

		// Double.MIN_VALUE marks a missing starting point
		if (x != Double.MIN_VALUE && y != Double.MIN_VALUE) {
			this.tag1Point = new Point2D.Double(x, y);
		} else {
			this.tag1Point = null;
		}

		this.tag2Point = null;
		this.isBlocked = false;
		this.cContainer = cPointerToOutPoint;

		// When a start point exists, the handle control is also given that point.
		if (tag1Point == null) {
			this.handleControl = new HandleControl(mapObjectBag);
		} else {
			this.handleControl = new HandleControl(mapObjectBag, tag1Point);
		}
	}

	/**
	 * Returns true when the tool is not blocked and there is something to show: a line with
	 * nonzero length, a found point, or highlighting.
	 */
	public boolean shapeChanged(double x, double y, FlaggedBoundary flaggedBoundary) {
		if (!isBlocked) {
			if (tag1Point != null) {
				if (this.tag2Point == null) {
					this.tag2Point = new Point2D.Double();
				}

				this.tag2Point.x = x;
				this.tag2Point.y = y;
			}

			if (doHighlightObjects) {
				// Clearing before adding keeps only the primitives under the latest cursor
				// position highlighted.
				mapObjectBag.graphicsItemStore.clearCurrent();

				List<GraphicsItem> primitiveList = getPrimitiveInClickedPoint(
						x, y, isOneHandentTool());
				if (primitiveList != null && primitiveList.size() > 0) {
					mapObjectBag.graphicsItemStore.addAll(primitiveList);
				}
			}
		}
		if (outputData == OutputData.GEOMETRY) {
			this.point2D = handleControl.findPoint(x, y, flaggedBoundary);
		}
		return !this.isBlocked
				&& (this.isTagDefined() || this.point2D != null || this.doHighlightObjects);
	}

	/**
	 * After the first call sets isBlocked, every path returns false. Any exception is logged and
	 * swallowed, and the tool stays blocked until shapeBlocked or resetTagShape runs.
	 */
	public boolean shapeModified(double x, double y, FlaggedBoundary flaggedBoundary) {
		if (!isBlocked) {
			this.isBlocked = true;

			try {
				if (outputData == OutputData.GEOMETRY) {
					if (doHighlightObjects) {
						mapObjectBag.graphicsItemStore.storeCurrent();
					}
					if (point2D == null) {
						point2D = handleControl.findPoint(x, y, flaggedBoundary);
					}

					if (outputAction == OutputAction.MESSAGE) {
						MessageNotifier notifier = MessageNotifier
								.getInstance();
						// The found point goes to native code as a CPointObject, and the tool then
						// deactivates itself.
						notifier.translateMsgParams(new CPointObject(
								point2D.x, point2D.y), this.cContainer, 0,
								MessageNotifier.GETPOINT_TOOL);
						selfDeactivation();
					} else {
						// Without a native message, listeners get one SelectionPoint with an empty
						// name.
						fireSelectionTerminated(new SelectionPoint[] { new SelectionPoint(
								"", point2D.x, point2D.y) });
					}
				} else if (outputData == OutputData.HANDENTS) {
					// store primitive encompassing clicked point
					long selectedHandent = 0L;
					// With highlighting on, the store already holds what the last shapeChanged
					// found, so the first of those items is taken. Otherwise the click point is
					// queried now and the hits are added to the store.
					if (doHighlightObjects) {
						Collection<GraphicsItem> collection = mapObjectBag.graphicsItemStore
								.currentValues();
						if (collection.size() > 0) {
							selectedHandent = collection.iterator().next().handent;
						}
					} else {
						List<GraphicsItem> primitiveList = getPrimitiveInClickedPoint(
								x, y, isOneHandentTool());
						if (primitiveList != null && primitiveList.size() > 0) {
							selectedHandent = primitiveList.get(0).handent;
							mapObjectBag.graphicsItemStore
									.addAll(primitiveList);
						}
					}

					if (outputAction == OutputAction.MESSAGE) {
						MessageNotifier notifier = MessageNotifier
								.getInstance();
						// Always true in this class. A subclass returning false sends a message
						// with several handents instead; sendHandentsMessage stores them itself,
						// after taking them from the current items.
						if (isOneHandentTool()) {
							// The current items are stored before the native message is sent.
							mapObjectBag.graphicsItemStore.storeCurrent();
							notifier.translateMsgParams(new Container(
									new CPointObject(x, y), handent,
									selectedHandent), this.cContainer, 0,
									MessageNotifier.PRIMITIVE_SELECTION_TOOL);
						} else {
							sendHandentsMessage();
						}

						selfDeactivation();
					} else {
						triggerHandentsEvent();
					}
				}
			} catch (Exception e) {
				log.log(Level.WARNING, "Bład narzędzia do zaznaczania", e);
			}
		}
		return !this.isBlocked && this.isTagDefined();
	}

	/**
	 * Lifts the block that shapeModified set, so movement and picking work again.
	 */
	public boolean shapeBlocked(double x, double y, FlaggedBoundary flaggedBoundary) {
		this.isBlocked = false;
		return !this.isBlocked && this.isTagDefined();
	}

	public boolean shapeEntered(double x, double y, FlaggedBoundary flaggedBoundary) {
		if (!isBlocked) {
			if (tag1Point != null) {
				if (this.tag2Point == null) {
					this.tag2Point = new Point2D.Double();
				}

				this.tag2Point.x = x;
				this.tag2Point.y = y;
			}

		}

		return !this.isBlocked && this.isTagDefined();
	}

	/**
	 * Returns true only when highlighted items were present and have been cleared. While blocked,
	 * isEmpty stays true, so this returns false.
	 */
	public boolean shapeExited(double x, double y, FlaggedBoundary flaggedBoundary) {
		boolean isEmpty = true;

		if (!isBlocked) {
			if (tag1Point != null) {
				if (this.tag2Point == null) {
					this.tag2Point = new Point2D.Double();
				}

				this.tag2Point.x = x;
				this.tag2Point.y = y;
			}

			isEmpty = mapObjectBag.graphicsItemStore.currentValues().size() == 0;
			if (!isEmpty) {
				mapObjectBag.graphicsItemStore.clearCurrent();
			}
		}

		return !isEmpty;
	}

	public boolean isTagDefined() {
		return isTagDefined(tag1Point, tag2Point);
	}

	/**
	 * A zero-length line such as (1,1) to (1,1) counts as undefined, so getShape returns null and
	 * no label is drawn.
	 */
	private static boolean isTagDefined(Point2D.Double p1, Point2D.Double p2) {
		return p1 != null && p2 != null && (p1.x != p2.x || p1.y != p2.y);
	}

	public void resetTagShape() {
		this.tag1Point = null;
		this.tag2Point = null;
		this.isBlocked = false;
	}

	private List<GraphicsItem> getPrimitiveInClickedPoint(double mapX,
			double mapY, boolean doReturnOnePrimitive) {
		return stackController.getPrimitiveInClickedPoint(mapX, mapY, layers,
				typeMask, doReturnOnePrimitive);
	}

	/**
	 * In HANDENTS mode the highlight stays in place rather than following the cursor.
	 */
	public boolean isStaticHighlightingObjects() {
		return (outputData == OutputData.HANDENTS);
	}

	@Override
	public Shape getShape() {
		Shape linearObject = null;

		if (isTagDefined()) {
			linearObject = new Line2D.Double(tag1Point.x, tag1Point.y,
					tag2Point.x, tag2Point.y);
		}

		return linearObject;
	}

	/**
	 * The segment is clipped against the screen boundary of the shared document, and the label
	 * goes at the middle of that part; for example, a clipped part from (0,0) to (10,0) gives
	 * (5,0). When getIntersection yields null, the midpoint of the raw endpoints is used.
	 */
	public static Point2D.Double getCenter(Point2D.Double p1, Point2D.Double p2) {
		Point2D.Double ptCenter = null;
		if (isTagDefined(p1, p2)) {
			MapObjectBag mapObjectBag = GimDefaultImpl.getInstance()
					.getDocument().mapObjectBag;
			Boundary screenCS = mapObjectBag.coordinateSystem
					.getBoundary();
			Point2D.Double[] line = screenCS.getIntersection(p1.x, p1.y, p2.x,
					p2.y);
			if (line != null)
				ptCenter = new Point2D.Double((line[0].x + line[1].x) / 2,
						(line[0].y + line[1].y) / 2);
			else
				ptCenter = new Point2D.Double((p1.x + p2.x) / 2.0,
						(p1.y + p2.y) / 2.0);
		}
		return ptCenter;
	}

	public static void drawLabel(Graphics2D g2D, Point2D.Double ptLabel,
			int labelAdjustment, String label) {
		if (ptLabel != null) {
			// A zero x scale is replaced by 1 in the height division below, which avoids dividing
			// by zero.
			double scale = g2D.getTransform().getScaleX();

			MapObjectBag mapObjectBag = GimDefaultImpl.getInstance()
					.getDocument().mapObjectBag;

			GlyphVectorExt2D glyph = mapObjectBag.getDefaultGlyphFactory().createGlyph(label, ptLabel.x, ptLabel.y, labelHeight / (scale != 0.0 ? scale : 1.0), 0.0,
			        labelAdjustment, 1, Double.MIN_VALUE, Double.MIN_VALUE,
			        mapObjectBag.getToolColor(), null);

			if (glyph.visualOutline != null) {

				g2D.setColor(mapObjectBag.coordinateSystem.getBackgroundColor());
				Rectangle2D bounds = glyph.visualOutline.getBounds2D();
				// Translating to the centre, scaling, and translating back scales the outline
				// about its own centre. A 40-wide box becomes 44 wide and 1.5 times taller, and it
				// is filled with the background colour as a backdrop behind the text.
				AffineTransform trans = AffineTransform.getTranslateInstance(
						bounds.getCenterX(), bounds.getCenterY());
				trans.scale(1.1, 1.5);
				trans.translate(-bounds.getCenterX(), -bounds.getCenterY());
				g2D.fill(trans.createTransformedShape(glyph.visualOutline));
			}
			g2D.setColor(mapObjectBag.getToolColor());
			glyph.draw(g2D, mapObjectBag.getToolColor(), MapObjectBag.RenderMode.Screen);
		}
	}

	/**
	 * The handles are drawn even when no line is defined.
	 */
	public void draw(Graphics2D g2D) {
		Shape linearObject = getShape();
		if (linearObject != null) {
			// The rendering hints are saved here and restored after the line and label are drawn,
			// so later painting keeps the caller's hints.
			RenderingHints savedRenderingHints = g2D.getRenderingHints();
			g2D.setRenderingHints(MapObjectBag.renderingHintsNice);
			g2D.setStroke(new DefaultStroke(mapObjectBag.getHandleWidth(),
					BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1.0F));
			g2D.setColor(mapObjectBag.getToolColor());
			g2D.draw(linearObject);

			// Rounding uses labelDecimals. For example, a segment of 3.14159 with lengthTotal 10
			// gives "3.14 (13.14)"; when lengthTotal is 0 the bracketed total is left out.
			if ((labelTypeMask & LabelType.LENGTH.value) != 0) {
				double lengthLocal = VectorExt2D.getDistance(tag1Point.x,
						tag1Point.y, tag2Point.x, tag2Point.y);
				double multiplier = Math.pow(10, labelDecimals);
				String label = String.valueOf(Math.round(lengthLocal
						* multiplier)
						/ multiplier)
						+ (lengthTotal != 0 ? (" ("
								+ String.valueOf(Math.round((lengthLocal + lengthTotal)
										* multiplier) / multiplier) + ")")
								: "");

				PickSelectionControl.drawLabel(g2D,
						PickSelectionControl.getCenter(tag1Point, tag2Point),
						5,
						label);
			}

			g2D.setRenderingHints(savedRenderingHints);
		}

		handleControl.draw(g2D);
	}

	/**
	 * This value is used both as the single-primitive flag for the hit query and to choose the
	 * message path in shapeModified.
	 */
	protected boolean isOneHandentTool() {
		return true;
	}

}
