/*
 * Interactive map tool that lets the user pick graphics items and then move, rotate or scale them,
 * first as a ghost preview and then as a real edit recorded through the document's graphics
 * transaction. It runs in two phases switched by isChoosingEnabled: while choosing, pointer moves
 * highlight the item under the cursor and clicks add it to choosenItemsMap, and shapeBlocked ends
 * choosing and fixes the reference point. In the transform phase shapeChanged turns the pointer
 * position into moveVector and an angle or scale factors, and draw and drawGuides render the
 * preview from those fields. A click then runs shapeModified, which applies the transform to the
 * chosen items, posts the result to MessageNotifier and resets the tool to choosing.
 */
package gim.tools;

import gim.MessageNotifier;
import gim.PickSelectionControl;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.core.FlaggedBoundary;
import gim.graph.AreaExt2D;
import gim.graph.DefaultStroke;
import gim.graph.GlyphVectorExt2D;
import gim.graph.GraphicsItem;
import gim.graph.GraphicsItem.Edge;
import gim.graph.GraphicsItem.PolyFace3D;
import gim.graph.GraphicsItem.SolidHatch;
import gim.graph.GraphicsItem.Symbol;
import gim.graph.GraphicsItem.Text;
import gim.graph.PointExt2D;
import gim.graph.VectorExt2D;
import gim.meta.GiDocument;
import gim.raster.RasterItem;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Event handlers and drawing share state only through instance fields, so each draw shows whatever
 * the last shapeChanged call computed.
 */
public class ItemTransformControl extends DescriptionControlListener implements DrawableSelection {
    /**
     * Wybieranie figur i symboli oraz ich przeksztalcanie: przesuniecie, obrot lub skalowanie.
     * Osobnym etapem jest wybieranie figur, po nim nastepuje przeksztalcenie.
     */

    private static final Logger log = Logger.getLogger(ItemTransformControl.class.getPackage().getName());

    public enum TransformType {MOVE, ROTATE, SCALE}

    /**
     * BOTH applies one factor to both axes; XAXIS and YAXIS scale one axis and keep the other at
     * 1.
     */
    public enum ScaleType {
        BOTH, XAXIS, YAXIS;

        /**
         * Maps 0, 1 and 2 to BOTH, XAXIS and YAXIS; any other int, negatives included, yields
         * XAXIS.
         */
        public static ScaleType valueOf(int type) {
            switch (type) {
                case 0:
                    return BOTH;
                case 1:
                    return XAXIS;
                case 2:
                    return YAXIS;
                default:
                    return XAXIS;
            }
        }
    }

    private GiDocument document;
    /**
     * Keys are the handent string for items passed to the constructor and toString() for clicked
     * items, so adding an entry under an existing key replaces it rather than duplicating the
     * item.
     */
    private HashMap<String, Object> choosenItemsMap;
    private TransformType transformType;
    private ScaleType scaleType;
    private Object currentObject;
    private boolean isChoosingEnabled;
    private boolean isModificationEnabled;
    /**
     * Pointer distance from the reference point that corresponds to a scale factor of 1.
     */
    private double unitVectorLength;
    /**
     * referencePoint is the pivot for rotate and scale and the start of the guide line; moveVector
     * is the pointer minus the reference point, and stays null until the first pointer move in the
     * transform phase.
     */
    private Point2D.Double referencePoint, moveVector;
    /**
     * When true, every item is transformed about the shared reference point; otherwise each Symbol
     * or Text.Linear uses its own insertion point.
     */
    private boolean isTransformByReferencePoint;
    /**
     * In ROTATE mode angle is overwritten on each pointer move; in SCALE mode it keeps the
     * constructor value and sets the axes along which scaling runs.
     */
    private double angle, xScale, yScale;
    /**
     * Handed unchanged to MessageNotifier together with the result.
     */
    private long cPointer;
    private HandleControl handleControl;

    public static int labelDecimals = 2;
    public static int labelHeight = 10;

    public ItemTransformControl(GiDocument document, TransformType transformType, GraphicsItem[] items, Point2D.Double basePoint, boolean enableModification, boolean enableChoosing, boolean isReferencePoint, long cPointer) {
        super(document.mapObjectBag.geometryArrayList, document.mapObjectBag.changedDescriptionsMap, document.mapObjectBag);
        this.document = document;
        this.transformType = transformType;
        currentObject = null;
        moveVector = null;
        this.cPointer = cPointer;
        referencePoint = basePoint;
        isChoosingEnabled = enableChoosing;
        isTransformByReferencePoint = isReferencePoint;
        isModificationEnabled = enableModification;
        choosenItemsMap = new HashMap<String, Object>();
        // The handle control receives basePoint as given, not the fallback reference point chosen
        // below.
        handleControl = new HandleControl(mapObjectBag, basePoint);
        if (items != null && items.length > 0) {
            GraphicsItem item = null;
            for (int i = 0; i < items.length; i++) {
                item = items[i];
                choosenItemsMap.put(String.valueOf(item.handent), items[i]);
            }
            // Double.MIN_VALUE in either coordinate counts as having no base point; the reference
            // then becomes the insertion point of the last item if it is a Symbol or Text.Linear,
            // and otherwise keeps the value passed in.
            if (basePoint == null || basePoint.x == Double.MIN_VALUE || basePoint.y == Double.MIN_VALUE) {
                item = items[items.length - 1];
                if (item instanceof Symbol) {
                    Symbol symbol = ((Symbol) item);
                    referencePoint = new Point2D.Double(symbol.x, symbol.y);
                } else if (item instanceof Text.Linear) {
                    Text.Linear linear = ((Text.Linear) item);
                    referencePoint = new Point2D.Double(linear.x, linear.y);
                }
            }
        }
    }

    /**
     * The shorter constructor leaves scaleType null, unitVectorLength 0 and angle 0, so SCALE mode
     * depends on this one to set them.
     */
    public ItemTransformControl(GiDocument document, TransformType transformType, ScaleType scaleType, double wUnitWeight, GraphicsItem[] items, Point2D.Double basePoint, double angle, boolean enableModification, boolean enableChoosing, boolean isReferencePoint, long cPointer) {
        this(document, transformType, items, basePoint, enableModification, enableChoosing, isReferencePoint, cPointer);
        this.scaleType = scaleType;
        this.unitVectorLength = wUnitWeight;
        this.angle = angle;
    }

    /**
     * Returns the first visible item of any application type inside the cursor rectangle; only
     * when none is found does it fall back to findDescription, and it returns null when no cursor
     * rectangle is available.
     */
    private Object findObject(double user_x, double user_y) {
        Object shape = null;
        Shape curs = getCursorRect(user_x, user_y);
        if (curs != null) {
            List<GraphicsItem> graphicsItems = new ArrayList<GraphicsItem>();
            document.mapObjectBag.findOnlyVisibleItems(curs, null, GraphicsItem.Type.ALL_APPTYPES.getValue(), graphicsItems);
            if (graphicsItems != null && graphicsItems.size() > 0) {
                for (Iterator<GraphicsItem> it = graphicsItems.iterator(); it.hasNext(); ) {
                    shape = it.next();
                    break;
                }
            } else {
                shape = findDescription(user_x, user_y);
            }
        }
        return shape;
    }

    /**
     * Pointer distance divided by unitVectorLength; for example a vector of (3, 4) with unit
     * length 10 gives 5 / 10 = 0.5.
     */
    private double getScaleFactor() {
        double scaleFactor = Math.sqrt(moveVector.x * moveVector.x + moveVector.y * moveVector.y) / unitVectorLength;
        // A zero distance becomes 0.00001, so scaling never uses a factor of exactly zero.
        if (scaleFactor == 0) {
            scaleFactor = 0.00001;
        }
        return (scaleFactor);
    }

    // zdarzenie przesuniecia wskaznika myszy - bez modyfikacji danych
    @Override
    public boolean shapeChanged(double user_x, double user_y, FlaggedBoundary boundary) {
        // If the pointer is near a handle, the coordinates snap to that handle before any further
        // use.
        if (handleControl != null) {
            Point2D.Double handle = handleControl.findPoint(user_x, user_y, boundary);
            if (handle != null) {
                user_x = handle.x;
                user_y = handle.y;
            }
        }
        // While choosing, only the hovered object changes; no transform values are computed.
        if (isChoosingEnabled) {
            currentObject = findObject(user_x, user_y);
        } else {
            if (moveVector == null) moveVector = new Point2D.Double();
            moveVector.x = (user_x - referencePoint.x);
            moveVector.y = (user_y - referencePoint.y);
            // The rotation angle is the angle between the pointer vector and the x axis, measured
            // from the reference point.
            if (transformType == TransformType.ROTATE) {
                angle = VectorExt2D.getAngleX(new VectorExt2D(moveVector.x, moveVector.y));
            } else if (transformType == TransformType.SCALE) {
                if (scaleType == ScaleType.BOTH) {
                    double scaleFactor = getScaleFactor();
                    xScale = scaleFactor;
                    yScale = scaleFactor;
                } else if (scaleType == ScaleType.XAXIS) {
                    xScale = getScaleFactor();
                    // The unused axis is pinned to 1 so the item keeps its size in that direction.
                    yScale = 1.0F;
                } else if (scaleType == ScaleType.YAXIS) {
                    xScale = 1.0F;
                    yScale = getScaleFactor();
                }
            }
        }
        return true;
    }

    // zdarzenie klikniecia myszy w kontrolowanym obszarze
    @Override
    public boolean shapeModified(double user_x, double user_y, FlaggedBoundary boundary) {
        // In the choosing phase a click only adds the object under the cursor; clicking empty
        // space adds nothing.
        if (isChoosingEnabled) {
            Object foundObject = findObject(user_x, user_y);
            if (foundObject != null) {
                choosenItemsMap.put(foundObject.toString(), foundObject);
            }
        } else {
            // A click without a preceding pointer move computes moveVector and the transform
            // values from the click position itself.
            if (moveVector == null) shapeChanged(user_x, user_y, boundary);
            // With modification disabled the items stay unchanged, but the result is still
            // reported and the tool still resets.
            if (isModificationEnabled) {
                for (Iterator<Object> it = choosenItemsMap.values().iterator(); it.hasNext(); ) {
                    GraphicsItem item = (GraphicsItem) it.next();
                    // punkt referencyjny
                    Point2D.Double referencePoint = null;
                    // Items that are neither Symbol nor Text.Linear get a null pivot unless the
                    // shared reference point is in use.
                    if (isTransformByReferencePoint) {
                        referencePoint = new Point2D.Double(this.referencePoint.x, this.referencePoint.y);
                    } else if (item instanceof Symbol) {
                        Symbol symbol = ((Symbol) item);
                        referencePoint = new Point2D.Double(symbol.x, symbol.y);
                    } else if (item instanceof Text.Linear) {
                        Text.Linear linear = ((Text.Linear) item);
                        referencePoint = new Point2D.Double(linear.x, linear.y);
                    }
                    // Each transform clones the item under the same handent, changes the clone,
                    // and lets the graphics transaction replace the old item with it; an exception
                    // is logged at CONFIG level and the loop moves on to the next item.
                    if (transformType == TransformType.MOVE) {
                        try {
                            GraphicsItem newItem = item.clone(document, item.handent);
                            newItem.translate(document, moveVector);
                            document.getGraphicsTransaction().update(item, newItem);
                        } catch (Exception e) {
                            log.log(Level.CONFIG, "B\u0142ad przeksztalcenia przesu\u0144", e);
                        }
                    } else if (transformType == TransformType.ROTATE) {
                        try {
                            GraphicsItem newItem = item.clone(document, item.handent);
                            newItem.rotate(document, referencePoint, angle);
                            document.getGraphicsTransaction().update(item, newItem);
                        } catch (Exception e) {
                            log.log(Level.CONFIG, "B\u0142ad przeksztalcenia obroc", e);
                        }
                    } else if (transformType == TransformType.SCALE) {
                        try {
                            GraphicsItem newItem = item.clone(document, item.handent);
                            // The clone is rotated by -angle, scaled, then rotated back, so xScale
                            // and yScale act along axes turned by angle; with angle 0 this is
                            // plain axis-aligned scaling.
                            if (angle != 0) {
                                newItem.rotate(document, referencePoint, -angle);
                            }
                            newItem.scale(document, referencePoint, xScale, yScale);
                            if (angle != 0) {
                                newItem.rotate(document, referencePoint, angle);
                            }
                            document.getGraphicsTransaction().update(item, newItem);
                        } catch (Exception e) {
                            log.log(Level.CONFIG, "B\u0142ad przeksztalcenia skaluj", e);
                        }
                    }
                }
            }
            // The report depends on the mode: the move vector, the rotation angle, or a single
            // scale factor.
            MessageNotifier mg = MessageNotifier.getInstance();
            if (transformType == TransformType.MOVE) {
                mg.translateMsgParams(new PointExt2D(moveVector.x, moveVector.y, (byte) 0), cPointer, 0L, MessageNotifier.MOVE_VECTOR_TOOL);
            } else if (transformType == TransformType.ROTATE) {
                mg.translateMsgParams(new Double(angle), cPointer, 0L, MessageNotifier.ROTATE_TOOL);
            } else if (transformType == TransformType.SCALE) {
                double scale;
                // YAXIS reports the y factor; BOTH and XAXIS report the x factor, which under BOTH
                // equals the y factor.
                if (scaleType == ScaleType.YAXIS) {
                    scale = yScale;
                } else {
                    scale = xScale;
                }
                mg.translateMsgParams(new Double(scale), cPointer, 0L, MessageNotifier.SCALE_TOOL);
            }
            // One applied transform ends the tool's run and clears its state back to the choosing
            // phase.
            selfDeactivation();
            resetTagShape();
        }
        return true;
    }

    @Override
    public boolean shapeBlocked(double user_x, double user_y, FlaggedBoundary boundary) {
        // Ends choosing; if no reference point exists yet, the position where the phase ends
        // becomes the pivot.
        if (isChoosingEnabled) {
            isChoosingEnabled = false;
            if (referencePoint == null) referencePoint = new Point2D.Double(user_x, user_y);
        }
        return true;
    }

    @Override
    public boolean shapeEntered(double user_x, double user_y, FlaggedBoundary boundary) {
        return isTagDefined();
    }

    @Override
    public boolean shapeExited(double user_x, double user_y, FlaggedBoundary boundary) {
        return isTagDefined();
    }

    @Override
    public boolean isTagDefined() {
        // True once anything is chosen or hovered, which is also what shapeEntered and shapeExited
        // report.
        return choosenItemsMap.size() > 0 || currentObject != null;
    }

    @Override
    public void resetTagShape() {
        // The reference point is cleared too, so after a reset the next transform phase takes its
        // pivot from shapeBlocked.
        choosenItemsMap.clear();
        currentObject = null;
        moveVector = null;
        referencePoint = null;
        isChoosingEnabled = true;
    }

    // aktualna definicja kontrolowanego obszaru
    @Override
    public Shape getShape() {
        return null;
    }

    /**
     * Grafika obrysu
     **/
    private void drawBounds(Graphics2D g2D, Shape boundsShape) {
        // Red outline with an orange fill at 40% opacity.
        if (boundsShape != null) {
            g2D.setColor(Color.RED);
            g2D.draw(boundsShape);
            g2D.setColor(Color.ORANGE);
            g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
            g2D.fill(boundsShape);
        }
    }

    /**
     * Symbols use their definition's visual outline at their position, rotation and scale; Text
     * and GlyphInfo use their glyph outline; any other object gets null and is not highlighted.
     */
    private Shape getBounds(Object gItem) {
        Shape boundsShape = null;
        if (gItem != null) {
            // symbole
            if (gItem instanceof Symbol) {
                Symbol symbol = (Symbol) gItem;
                if (symbol.getSymbolDef(document.mapObjectBag) != null) {
                    boundsShape = symbol.getSymbolDef(document.mapObjectBag).getVisualOutline(symbol.x, symbol.y, -symbol.angle, symbol.scaleX, symbol.scaleY);
                }
            } else {
                GlyphVectorExt2D glyph = getGlyph(gItem);
                if (glyph != null) boundsShape = glyph.visualOutline;
            }
        }
        return (boundsShape);
    }

    /**
     * Text carries its glyph directly, while a GlyphInfo reaches it through its item.
     */
    private GlyphVectorExt2D getGlyph(Object gItem) {
        GlyphVectorExt2D glyph = null;
        if (gItem != null) {
            if (gItem instanceof Text) {
                glyph = ((Text) gItem).glyph;
            } else if (gItem instanceof DescriptionControlListener.GlyphInfo) {
                glyph = ((DescriptionControlListener.GlyphInfo) gItem).item.glyph;
            }
        }
        return (glyph);
    }

    private void drawGuides(Graphics2D g2D) {
        if (moveVector == null) {
            return;
        }
        // Labels are rounded to labelDecimals places; with 2 decimals a length of 5.4321 becomes
        // round(543.21) / 100 = 5.43.
        double tenExpPrecision = Math.pow(10, labelDecimals);
        double magnitude = Math.round(Math.sqrt(moveVector.x * moveVector.x + moveVector.y * moveVector.y) * tenExpPrecision) / tenExpPrecision;
        double ang;
        String sLabel = "";
        switch (transformType) {
            case MOVE:
                ang = VectorExt2D.getAngleX(new VectorExt2D(moveVector.x, moveVector.y));
                // The direction is converted to gradians (400 per full turn) with a 100g offset
                // and wrapped into 0 to 400; an angle of 0 gives (0 + 500) % 400 = 100g, and an
                // angle of PI/2 gives (-100 + 500) % 400 = 0g.
                sLabel = String.valueOf(magnitude) + "; <" + String.valueOf(Math.round((-ang / Math.PI * 200d + 500d) % 400d * tenExpPrecision) / tenExpPrecision) + "g";
                break;
            case ROTATE:
                // The rotation is shown in gradians offset by 400 without wrapping; an angle of
                // PI/2 gives -100 + 400 = 300g.
                sLabel = String.valueOf(Math.round((-angle / Math.PI * 200d + 400d) * tenExpPrecision) / tenExpPrecision) + "g";
                break;
            case SCALE:
                // Shows the same factor that shapeModified reports: the y factor under YAXIS and
                // the x factor otherwise.
                sLabel = String.valueOf(Math.round(((scaleType == ScaleType.YAXIS) ? yScale : xScale) * tenExpPrecision) / tenExpPrecision);
                break;
            default:
                break;
        }
        if (moveVector != null) {
            Path2D.Double path = new Path2D.Double();
            path.moveTo(referencePoint.x, referencePoint.y);
            path.lineTo(referencePoint.x + moveVector.x, referencePoint.y + moveVector.y);
            // The caller's rendering hints are saved and restored once the guide and label are
            // drawn.
            RenderingHints hints = g2D.getRenderingHints();
            g2D.setRenderingHints(MapObjectBag.renderingHintsNice);
            g2D.setStroke(new DefaultStroke(mapObjectBag.getHandleWidth(), 2, 0, 1.0F));
            g2D.setColor(mapObjectBag.getToolColor());
            g2D.draw(path);
            Point2D.Double labelPt = null;
            int labeAlign = Integer.MAX_VALUE;
            // A move label sits at the midpoint of the guide; the other modes put it at the
            // guide's end.
            if (transformType == TransformType.MOVE) {
                labelPt = PickSelectionControl.getCenter(referencePoint, new Point2D.Double(referencePoint.x + moveVector.x, referencePoint.y + moveVector.y));
                labeAlign = 5;
            } else {
                // Dividing by the transform's x scale turns 5 device units into user units, so the
                // label keeps the same on-screen offset at any zoom; a zero scale falls back to 1.
                double s = 5 / ((g2D.getTransform().getScaleX() != 0) ? g2D.getTransform().getScaleX() : 1);
                labelPt = new Point2D.Double(referencePoint.x + moveVector.x + s, referencePoint.y + moveVector.y + s);
                labeAlign = 7;
            }
            PickSelectionControl.drawLabel(g2D, labelPt, labeAlign, sLabel);
            g2D.setRenderingHints(hints);
        }
    }

    @Override
    public void draw(Graphics2D g2D) {
        // The hints are swapped for the whole of draw and restored at its end.
        RenderingHints hints = g2D.getRenderingHints();
        g2D.setRenderingHints(MapObjectBag.renderingHintsUgly);
        // While choosing, the chosen items and the hovered object are highlighted instead of
        // previewed.
        if (isChoosingEnabled) {
            Shape boundsShape = null;
            for (Iterator<Object> it = choosenItemsMap.values().iterator(); it.hasNext(); ) {
                boundsShape = getBounds(it.next());
                if (boundsShape != null) drawBounds(g2D, boundsShape);
            }
            boundsShape = getBounds(currentObject);
            if (boundsShape != null) drawBounds(g2D, boundsShape);
        } else if (moveVector != null) {
            for (Iterator<Object> it = choosenItemsMap.values().iterator(); it.hasNext(); ) {
                Object gItem = it.next();
                if (gItem instanceof Symbol) {
                    Symbol symbol = (Symbol) gItem;
                    double x = symbol.x, y = symbol.y;
                    if (symbol.getSymbolDef(document.mapObjectBag) != null) {
                        if (transformType == TransformType.MOVE) {
                            symbol.getSymbolDef(document.mapObjectBag).drawOutline(g2D, document.mapObjectBag, x + moveVector.x, y + moveVector.y, symbol.angle, symbol.scaleX, symbol.scaleY, symbol.layer, MapObjectBag.RenderMode.PrintColor, document.mapObjectBag.ghostColor);
                        } else if (transformType == TransformType.ROTATE) {
                            // With the shared pivot, the symbol's insertion point is rotated about
                            // it; either way the symbol's own angle grows by the rotation angle.
                            if (isTransformByReferencePoint) {
                                AffineTransform affine = AffineTransform.getRotateInstance(angle, referencePoint.x, referencePoint.y);
                                double points[] = new double[2];
                                affine.transform(new double[]{x, y}, 0, points, 0, 1);
                                x = points[0];
                                y = points[1];
                            }
                            symbol.getSymbolDef(document.mapObjectBag).drawOutline(g2D, document.mapObjectBag, x, y, symbol.angle + angle, symbol.scaleX, symbol.scaleY, symbol.layer, MapObjectBag.RenderMode.PrintColor, document.mapObjectBag.ghostColor);
                        } else if (transformType == TransformType.SCALE) {
                            if (isTransformByReferencePoint) {
                                // The insertion point moves away from the pivot by the scale
                                // factors; for example pivot x 0, symbol x 10 and xScale 2 give x
                                // 20.
                                x = referencePoint.x + (x - referencePoint.x) * xScale;
                                y = referencePoint.y + (y - referencePoint.y) * yScale;
                            }
                            symbol.getSymbolDef(document.mapObjectBag).drawOutline(g2D, document.mapObjectBag, x, y, symbol.angle, symbol.scaleX * xScale, symbol.scaleY * yScale, symbol.layer, MapObjectBag.RenderMode.PrintColor, document.mapObjectBag.ghostColor);
                        }
                    }
                } else if (gItem instanceof Text || gItem instanceof DescriptionControlListener.GlyphInfo) {
                    GlyphVectorExt2D glyph = getGlyph(gItem);
                    Point2D.Double basePoint;
                    // Text is previewed about the shared pivot or its glyph origin; a GlyphInfo
                    // without the shared pivot gets a null base point.
                    if (isTransformByReferencePoint) {
                        basePoint = this.referencePoint;
                    } else if (gItem instanceof Text) {
                        basePoint = new Point2D.Double(((Text) gItem).glyph.xOrg, ((Text) gItem).glyph.yOrg);
                    } else {
                        basePoint = null;
                    }
                    if (glyph != null) {
                        if (transformType == TransformType.MOVE) {
                            g2D.setStroke(document.mapObjectBag.getThinStroke((float) glyph.ratio));
                            glyph.drawOutline(g2D, moveVector, null, document.mapObjectBag.ghostColor);
                        } else if (transformType == TransformType.ROTATE) {
                            g2D.setStroke(document.mapObjectBag.getThinStroke((float) glyph.ratio));
                            glyph.drawOutline(g2D, angle, basePoint, document.mapObjectBag.ghostColor);
                        } else if (transformType == TransformType.SCALE) {
                            // The preview stroke width grows with the larger of the two scale
                            // factors.
                            g2D.setStroke(document.mapObjectBag.getThinStroke((float) (glyph.ratio * Math.max(xScale, yScale))));
                            glyph.drawOutline(g2D, xScale, yScale, basePoint, document.mapObjectBag.ghostColor);
                        }
                    }
                } else if (gItem instanceof GraphicsItem.PointGeometry) {
                    GraphicsItem.PointGeometry pointGeometry = (GraphicsItem.PointGeometry) gItem;
                    Shape shape = null;
                    AffineTransform transform = null;
                    if (transformType == TransformType.MOVE) {
                        transform = AffineTransform.getTranslateInstance(moveVector.x, moveVector.y);
                    } else if (transformType == TransformType.ROTATE) {
                        transform = AffineTransform.getRotateInstance(angle, referencePoint.x, referencePoint.y);
                    } else if (transformType == TransformType.SCALE) {
                        // The transform built here moves the pivot to the origin, rotates by
                        // -angle, scales, rotates back by angle and returns to the pivot, the same
                        // order shapeModified applies to the real item.
                        transform = AffineTransform.getTranslateInstance(referencePoint.x, referencePoint.y);
                        if (angle != 0) {
                            transform.rotate(angle);
                        }
                        transform.scale(xScale, yScale);
                        if (angle != 0) {
                            transform.rotate(-angle);
                        }
                        transform.translate(-referencePoint.x, -referencePoint.y);
                    }
                    if (transform != null) {
                        if (pointGeometry instanceof GraphicsItem.Edge) {
                            shape = ((Edge) pointGeometry).curve;
                        } else if (pointGeometry instanceof GraphicsItem.SolidHatch) {
                            shape = ((SolidHatch) pointGeometry).area;
                        } else if (pointGeometry instanceof PolyFace3D) {
                            shape = ((PolyFace3D) pointGeometry).pathContour;
                        }
                        if (shape != null) {
                            g2D.setColor(document.mapObjectBag.ghostColor);
                            g2D.setStroke(document.mapObjectBag.getThinStroke(1));
                            g2D.draw(transform.createTransformedShape(shape));
                        }
                    }
                } else if (gItem instanceof RasterItem) {
                    RasterItem raster = (RasterItem) gItem;
                    Shape shape = null;
                    Boundary boundary = raster.getBoundary();
                    // The raster boundary becomes a closed ring of five points, the last repeating
                    // the first.
                    PointExt2D[] points = new PointExt2D[]{new PointExt2D(boundary.xMin, boundary.yMin, (byte) 0), new PointExt2D(boundary.xMax, boundary.yMin, (byte) 0), new PointExt2D(boundary.xMax, boundary.yMax, (byte) 0), new PointExt2D(boundary.xMin, boundary.yMax, (byte) 0), new PointExt2D(boundary.xMin, boundary.yMin, (byte) 0)};
                    PointExt2D[] newPoints = new PointExt2D[5];
                    if (transformType == TransformType.MOVE) {
                        GraphicsItem.translatePoints(points, moveVector, newPoints);
                    } else if (transformType == TransformType.ROTATE) {
                        // For rotation the rectangle is left as it is and rotated about the pivot
                        // after the area is built.
                        newPoints = points;
                    } else if (transformType != TransformType.ROTATE && transformType == TransformType.SCALE) {
                        Point2D.Double basePt = new Point2D.Double(referencePoint.x, referencePoint.y);
                        // skalowanie wzgledem lewego dolnego rogu, nie punktu odniesienia
                        GraphicsItem.scalePoints(points, new PointExt2D(boundary.xMin, boundary.yMin, (byte) 0), xScale, yScale, newPoints);
                    }
                    shape = new AreaExt2D(newPoints);
                    if (transformType == TransformType.ROTATE) {
                        shape = AffineTransform.getRotateInstance(angle, referencePoint.x, referencePoint.y).createTransformedShape(shape);
                    }
                    g2D.setColor(document.mapObjectBag.ghostColor);
                    g2D.setStroke(document.mapObjectBag.getThinStroke(1));
                    g2D.draw(shape);
                }
            }
        }
        // The guide line and the handles are drawn in both phases; drawGuides draws nothing until
        // moveVector exists.
        drawGuides(g2D);
        if (handleControl != null) {
            handleControl.draw(g2D);
        }
        g2D.setRenderingHints(hints);
    }
}
