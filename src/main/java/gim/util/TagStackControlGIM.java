/*
 * Keeps a stack of interactive map tools (pick, ray, rectangle, circle, polygon and zoom controls)
 * and reports each call's outcome as a JavaToCError instead of throwing. Each activate method
 * builds a tool over the current document's mapObjectBag and pushes it through set, which
 * deactivates the previous top tool and registers the new one. Each deactivate method pops the top
 * tool only when it has the requested class, then reactivates the tool beneath it.
 * getPrimitiveInClickedPoint is a separate synchronous query that scans the bag's geometry list,
 * under its read lock, for items near a point.
 */
package gim.util;

import gim.GimDefaultImpl;
import gim.PickSelectionControl;
import gim.core.Boundary;
import gim.core.Layer;
import gim.core.Layers;
import gim.core.TagStackControl;
import gim.graph.AreaExt2D;
import gim.graph.GraphicsItem;
import gim.graph.PointExt2D;
import gim.meta.GiDocument;
import gim.raster.RasterItem;
import gim.tools.CircleSelectionControl;
import gim.tools.DescriptionVisibility;
import gim.tools.PolygonSelectionControl;
import gim.tools.PrimitivesInRayControl;
import gim.tools.RectangleSelectionControl;
import gim.tools.SelectionControlListener;
import gim.tools.SelectionItemsListener;
import gim.tools.SelectionTerminatedListener;
import gim.tools.SelectionTerminatedNotification;
import gim.tools.SelectionWindowListener;
import gim.tools.ZoomInControl;
import gim.tools.ZoomOutControl;
import gim.tools.ZoomWindowControl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;
import javax.xml.ws.Holder;

public class TagStackControlGIM extends TagStackControl implements Serializable {
    /**
     * Logger named after the package rather than the class, so its level is set for the whole
     * package; every failure below is logged at CONFIG, and stack changes are logged at FINE.
     */
    private static final Logger log = Logger.getLogger(TagStackControlGIM.class.getPackage().getName());

    /**
     * Hands the listener list to TagStackControl, which owns the tags stack and the listener
     * registration used by add.
     */
    public TagStackControlGIM(EventListenerList listenerList) {
        super(listenerList);
    }

    /**
     * Pushes a PickSelectionControl at (x, y) with GEOMETRY output and attaches the termination
     * listener if one is given. A failure in construction or push is caught and returned as an
     * error with code 1 rather than thrown. toolId is set to 1 even when activation failed, so
     * callers must check the returned error, not the id.
     */
    public JavaToCError activatePickSelectionGIMTool(double x, double y, long cPointerToOutPoint,
                                                     long handent, boolean doHighlight, Layer[] layers, int typeMask,
                                                     SelectionTerminatedNotification.OutputAction outputAction,
                                                     SelectionTerminatedListener listener, double baseLength,
                                                     Holder<Integer> toolId) {
        JavaToCError error = new JavaToCError();
        try {
            // Double.MIN_VALUE (the smallest positive double, not a negative number) marks "no
            // base length" and turns off the length label; any other value, including 0.0, selects
            // LENGTH. For example, baseLength 0.0 gives LENGTH and Double.MIN_VALUE gives NONE.
            int labelTypeMask = (baseLength == Double.MIN_VALUE) ?
                                  PickSelectionControl.LabelType.NONE.getValue() :
                                  PickSelectionControl.LabelType.LENGTH.getValue();
            PickSelectionControl pickTool = new PickSelectionControl(x, y, cPointerToOutPoint,
                                                                     GimDefaultImpl.getInstance().getDocument().mapObjectBag,
                                                                     this,
                                                                     handent,
                                                                     doHighlight,
                                                                     layers,
                                                                     typeMask,
                                                                     outputAction,
                                                                     SelectionTerminatedNotification.OutputData.GEOMETRY,
                                                                     baseLength, labelTypeMask);
            // Pushing goes through set, which deactivates whatever tool was on top before this one
            // becomes active.
            this.set(pickTool);
            if(listener != null)
                pickTool.addSelectionTerminatedListener(listener);
        } catch (Exception e) {
            String errorMsg = "B\u0142\u0105d podczas uruchamiania narz\u0119dzia Picker";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        // The id is written after the try block, so it is reported on both the success and the
        // failure path; a null holder is skipped.
        if(toolId != null)
            toolId.value = 1;
        return error;
    }

    /**
     * Variant that pushes a PrimitivesInRayControl with HANDENTS output delivered by EVENT, so
     * results reach the SelectionItemsListener rather than a C pointer; both C-side pointers are
     * passed as 0.
     */
    public JavaToCError activatePrimitiveSelectionGIMTool(double x, double y, boolean doHighlight, Layer[] layers,
                                                          int typeMask, SelectionItemsListener listener, double baseLength,
                                                          Holder<Integer> toolId) {
        JavaToCError error = new JavaToCError();
        try {
            int labelTypeMask = (baseLength == Double.MIN_VALUE) ?
                                PickSelectionControl.LabelType.NONE.getValue() :
                                PickSelectionControl.LabelType.LENGTH.getValue();
            PickSelectionControl pickTool = new PrimitivesInRayControl(x, y, 0l,
                    GimDefaultImpl.getInstance().getDocument().mapObjectBag,
                    this,
                    0l,
                    doHighlight,
                    layers,
                    typeMask,
                    SelectionTerminatedNotification.OutputAction.EVENT,
                    SelectionTerminatedNotification.OutputData.HANDENTS,
                    baseLength, labelTypeMask, true);
            // Unlike the pick variant above, the listener is attached before the push and without
            // a null check, so a null listener is passed straight to addSelectionItemsListener.
            pickTool.addSelectionItemsListener(listener);
            this.set(pickTool);
        } catch (Exception e) {
            String errorMsg = "B\u0142\u0105d podczas uruchamiania narz\u0119dzia Picker - wyb\u00f3r obiekt\u00f3w";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        if(toolId != null)
            toolId.value = 1;
        return error;
    }

    /**
     * Pops the top tool if it is a PickSelectionControl. Because PrimitivesInRayControl is
     * assignable to PickSelectionControl, this also closes the ray tools pushed by the
     * activatePrimitiveSelectionGIMTool overloads.
     */
    public JavaToCError deactivatePickSelectionGIMTool() {
        JavaToCError error = new JavaToCError();
        try {
            boolean removed = this.remove(PickSelectionControl.class);
            // remove returns false both for an empty stack and when another tool is on top, so a
            // pick tool buried under a later tool is not removed and this error is returned.
            if(!removed) {
                String errorMsg = "B\u0142\u0105d podczas zamykania narz\u0119dzia Picker - brak narz\u0119dzia na stosie!";
                // No exception exists on this path, so the detail text is empty and a fresh
                // Throwable stands in for the cause.
                error = new JavaToCError(1, errorMsg, "", new Throwable());
                log.log(Level.CONFIG, errorMsg);
            }
        } catch (Exception e) {
            String errorMsg = "B\u0142\u0105d podczas zamykania narz\u0119dzia Picker";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * Pushes a rectangle selection that sends GEOMETRY output as a MESSAGE to the C pointer;
     * javaBridge is not passed on.
     */
    public JavaToCError activateRectangleSelectionGIMTool(double x, double y, long cPointer, long javaBridge,
                                                          Holder<Integer> toolId, boolean doHighlightObjects) {
        JavaToCError error = new JavaToCError();
        try {
            this.set(new RectangleSelectionControl(x, y, cPointer, doHighlightObjects,
                SelectionTerminatedNotification.OutputAction.MESSAGE,
                SelectionTerminatedNotification.OutputData.GEOMETRY,
                GimDefaultImpl.getInstance().getDocument().mapObjectBag));
        }catch (Exception e) {
            String errorMsg = "B\u0142\u0105d podczas uruchamiania narz\u0119dzia do zaznaczania prostok\u0105tem";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }

        // toolId is dereferenced without a null check here, unlike the other activate methods, so
        // callers must pass a holder or a NullPointerException escapes after the tool is already
        // pushed.
        toolId.value = 2;
        return error;
    }

    /**
     * Pushes a circle selection that writes its centre and radius through the two C pointers; no
     * tool id is reported for this tool.
     */
    public JavaToCError activateCircleSelectionGIMTool(double x, double y, long cCenterPointer, long cRadius,
                                                       boolean doHighlightObjects) {
        JavaToCError error = new JavaToCError();
        try {
            this.set(new CircleSelectionControl(x, y, cCenterPointer, cRadius, doHighlightObjects,
                                                GimDefaultImpl.getInstance().getDocument().mapObjectBag));
        }catch (Exception e) {
            String errorMsg = "B\u0142\u0105d podczas uruchamiania narz\u0119dzia do zaznaczania okr\u0119giem";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }

        return error;
    }

    /**
     * Same top-of-stack rule as the other deactivate methods: only a RectangleSelectionControl
     * currently on top is popped.
     */
    public JavaToCError deactivateRectangleSelectionGIMTool() {
        JavaToCError error = new JavaToCError();
        try {
            boolean removed = this.remove(RectangleSelectionControl.class);
            if(!removed) {
                String errorMsg = "B\u0142\u0105d podczas zamykania narz\u0119dzia do zaznaczania prostok\u0105tem - brak " +
                                  "narz\u0119dzia na stosie!";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
                log.log(Level.CONFIG, errorMsg);
            }
        } catch (Exception e) {
            String errorMsg = "B\u0142\u0105d podczas zamykania narz\u0119dzia do zaznaczania prostok\u0105tem";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * Pops a CircleSelectionControl only if it is on top; otherwise returns an error with code 1
     * and an empty detail.
     */
    public JavaToCError deactivateCircleSelectionGIMTool() {
        JavaToCError error = new JavaToCError();
        try {
            boolean removed = this.remove(CircleSelectionControl.class);
            if(!removed) {
                String errorMsg = "B\u0142\u0105d podczas zamykania narz\u0119dzia do zaznaczania okr\u0119giem - brak " +
                                  "narz\u0119dzia na stosie!";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
                log.log(Level.CONFIG, errorMsg);
            }
        } catch (Exception e) {
            String errorMsg = "B\u0142\u0105d podczas zamykania narz\u0119dzia do zaznaczania okr\u0119giem";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * Ray-based point pick with no highlighting, no layer filter (null) and type mask 0, returning
     * GEOMETRY through the SelectionTerminatedListener by EVENT; toolId is set to 1, the same id
     * as the plain pick tool.
     */
    public JavaToCError activatePrimitiveSelectionGIMTool(double x, double y, SelectionTerminatedListener listener,
                                                          double baseLength, Holder<Integer> toolId) {
        JavaToCError error = new JavaToCError();
        try {
            int labelTypeMask = (baseLength == Double.MIN_VALUE) ?
                                PickSelectionControl.LabelType.NONE.getValue() :
                                PickSelectionControl.LabelType.LENGTH.getValue();
            PickSelectionControl pickTool = new PrimitivesInRayControl(x, y, 0l,
                    GimDefaultImpl.getInstance().getDocument().mapObjectBag,
                    this,
                    0l,
                    false,
                    null,
                    0,
                    SelectionTerminatedNotification.OutputAction.EVENT,
                    SelectionTerminatedNotification.OutputData.GEOMETRY,
                    baseLength, labelTypeMask, true);
            // The listener is attached without a null check before the tool is pushed.
            pickTool.addSelectionTerminatedListener(listener);
            this.set(pickTool);
        } catch (Exception e) {
            String errorMsg = "B\u0142\u0105d podczas uruchamiania narz\u0119dzia Picker - wskazanie punktu";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        if(toolId != null)
            toolId.value = 1;
        return error;
    }

    /**
     * Pushes a PickSelectionControl with HANDENTS output whose delivery follows the caller's
     * outputAction. Both coordinates are Double.MIN_VALUE instead of a clicked point, and toolId
     * is set to 3.
     */
    public JavaToCError activatePrimitiveSelectionGIMTool(SelectionTerminatedNotification.OutputAction outputAction,
                                                          long cPointer, long handent, double baseLength,
                                                          Holder<Integer> toolId, boolean doHighlight, Layer[] layers,
                                                          int typeMask,
                                                          SelectionItemsListener listener) {
        JavaToCError error = new JavaToCError();
        try {
            int labelTypeMask = (baseLength == Double.MIN_VALUE) ?
                                PickSelectionControl.LabelType.NONE.getValue() :
                                PickSelectionControl.LabelType.LENGTH.getValue();
            PickSelectionControl pickTool = new PickSelectionControl(Double.MIN_VALUE, Double.MIN_VALUE, cPointer,
                    GimDefaultImpl.getInstance().getDocument().mapObjectBag,
                    this,
                    handent,
                    doHighlight,
                    layers,
                    typeMask,
                    outputAction,
                    SelectionTerminatedNotification.OutputData.HANDENTS,
                    baseLength, labelTypeMask);
            this.set(pickTool);
            // The items listener is optional here; with a MESSAGE action the results go through
            // cPointer instead.
            if(listener != null)
                pickTool.addSelectionItemsListener(listener);
        } catch (Exception e) {
            String errorMsg = "B\u0142\u0105d podczas uruchamiania narz\u0119dzia do zaznaczania prostok\u0105tem";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        if(toolId != null)
            toolId.value = 3;
        return error;
    }

    /**
     * Removes by PickSelectionControl, the same class as deactivatePickSelectionGIMTool, so either
     * method closes whichever pick or ray tool is on top.
     */
    public JavaToCError deactivatePrimitiveSelectionGIMTool() {
        JavaToCError error = new JavaToCError();
        try {
            boolean removed = this.remove(PickSelectionControl.class);
            if(!removed) {
                String errorMsg = "B\u0142\u0105d podczas zamykania narz\u0119dzia do zaznaczania prostok\u0105tem - brak " +
                                  "narz\u0119dzia na stosie!";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
                log.log(Level.CONFIG, errorMsg);
            }
        } catch (Exception e) {
            String errorMsg = "B\u0142\u0105d podczas zamykania narz\u0119dzia do zaznaczania prostok\u0105tem";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * Removes ZoomInControl, the class that activateZoomOutTool pushes, so these two methods must
     * stay paired by class. The boolean from remove is ignored, so null is returned even when
     * nothing was popped; null is also the success value here, unlike the methods above.
     */
    public JavaToCError deactivateZoomOutTool() {
       JavaToCError error = null;
       try {
            this.remove(ZoomInControl.class);
       }catch (Exception e) {
            String errorMsg = "B\u0142\u0105d podczas zamykania narz\u0119dzia zoom out";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
       }
       return error;
    }

    /**
     * Pushes a ZoomInControl; deactivateZoomOutTool removes that same class. Returns null on
     * success and a code-1 error on failure.
     */
    public JavaToCError activateZoomOutTool() {
         JavaToCError error = null;
        try {
            this.set(new ZoomInControl(GimDefaultImpl.getInstance().getDocument().mapObjectBag));
        } catch (Exception e) {
            String errorMsg = "B\u0142\u0105d podczas uruchamiania narz\u0119dzia zoom out";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * Removes ZoomOutControl, matching what activateZoomInTool pushes; as with the other zoom
     * methods, a missing tool is not reported.
     */
    public JavaToCError deactivateZoomInTool() {
       JavaToCError error = null;
       try {
            this.remove(ZoomOutControl.class);
       }catch (Exception e) {
            String errorMsg = "B\u0142\u0105d podczas zamykania narz\u0119dzia zoom in";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
       }
       return error;
    }

    /**
     * Pushes a ZoomOutControl, which deactivateZoomInTool removes.
     */
    public JavaToCError activateZoomInTool() {
         JavaToCError error = null;
        try {
            this.set(new ZoomOutControl(GimDefaultImpl.getInstance().getDocument().mapObjectBag));
        } catch (Exception e) {
            String errorMsg = "B\u0142\u0105d podczas uruchamiania narz\u0119dzia zoom out";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * Returns graphics items under a square cursor box around (x, y), searched in a fixed category
     * order: symbols, texts, edges, solid hatches, 3D poly faces, then rasters. With
     * doReturnOnePrimitive the first match ends the search, so an earlier category always wins
     * over a later one; otherwise every match is collected, grouped in that category order. Each
     * candidate must match typeMask, be on an active layer, be in layers and pass matchesCriteria
     * against the box.
     */
    public List<GraphicsItem> getPrimitiveInClickedPoint(double x, double y, Layers layers, int typeMask,
                                                         boolean doReturnOnePrimitive) {
        // Converts the inherited cursor half-size into map units by dividing by the coordinate
        // system's ratioXY. For example, a half-size of 5 with ratioXY 2 gives length 2.5, so the
        // box runs from (x-2.5, y-2.5) to (x+2.5, y+2.5).
        double length = cursorSelectionHalfSize /
                        GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem.ratioXY;
        Boundary boundary = new Boundary(x - length, y - length, x + length, y + length);
        // The same square is passed twice to matchesCriteria: once as an area shape and once as a
        // boundary.
        AreaExt2D tagArea = new AreaExt2D(boundary.getPath2D());

        List<GraphicsItem> result = new ArrayList<>();
        boolean doFinish = false;
        if(tagArea != null) {
            //szukam punktow/blokow
            GraphicsItem item;
            // pobieramy read locka z mapObjectBag i
            // blokujemy juz w tym miejscu
            Lock lock = GimDefaultImpl.getInstance().getDocument().mapObjectBag.geometryArrayList.getReadLock();
            try {
                // The read lock is held across all six passes, so the geometry list stays
                // unchanged between them and the final unlock releases it once.
                lock.lock();
                // Each category is a full separate pass over the list. The break only leaves the
                // current loop, and doFinish is what skips the later passes.
                for (Iterator it = GimDefaultImpl.getInstance().getDocument().mapObjectBag.geometryArrayList.iterator();
                     it.hasNext(); ) {
                    item = (GraphicsItem) it.next();
                    if(item instanceof GraphicsItem.Symbol) {
                        if(item.isOfType(typeMask) && item.isLayerActive() && item.isInLayers(layers) && item.matchesCriteria(tagArea,
                                boundary, layers, typeMask, true)) {
                            result.add(item);
                            if(doReturnOnePrimitive) {
                                doFinish = true;
                                break;
                            }
                        }
                    }
                }
                if(!doFinish) {//szukam tekstow
                    // On a map document, a text item whose description key is present in
                    // changedDescriptionsMap is replaced by the bag's current text entity before
                    // matching, so the edited text, not the stored one, is tested and returned.
                    GraphicsItem.Text textItem;
                    for (Iterator it = GimDefaultImpl.getInstance().getDocument().mapObjectBag.geometryArrayList.iterator();
                         it.hasNext(); ) {
                        item = (GraphicsItem) it.next();
                        if(item instanceof GraphicsItem.Text) {
                            if(item.isOfType(typeMask) && item.isLayerActive() && item.isInLayers(layers)) {
                                if(GimDefaultImpl.getInstance().isMapa()) {
                                    if(item.isOfType(GraphicsItem.Type.TEXT.getValue())) {
                                        textItem = (GraphicsItem.Text) item;
                                        Object key = DescriptionVisibility.getKey(item,textItem.text);
                                        if(GimDefaultImpl.getInstance().getDocument().mapObjectBag.changedDescriptionsMap.get(key) != null)
                                            item = GimDefaultImpl.getInstance().getDocument().mapObjectBag.getCurrentTextEntity(
                                                    (GraphicsItem.Text) item);
                                    }
                                }
                                // getCurrentTextEntity may give null, in which case the text is
                                // skipped rather than matched.
                                if(item != null) {
                                    if(item.matchesCriteria(tagArea, boundary, layers, typeMask, true)) {
                                        result.add(item);
                                        if(doReturnOnePrimitive) {
                                            doFinish = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Edges are searched only after no symbol or text ended the search.
                if(!doFinish) {//szukam krawedzi
                    for (Iterator it = GimDefaultImpl.getInstance().getDocument().mapObjectBag.geometryArrayList.iterator();
                         it.hasNext(); ) {
                        item = (GraphicsItem) it.next();
                        if(item instanceof GraphicsItem.Edge) {
                            if(item.isOfType(typeMask) && item.isLayerActive() && item.isInLayers(layers)) {
                                if(item.matchesCriteria(tagArea, boundary, layers, typeMask, true)) {
                                    result.add(item);
                                    if(doReturnOnePrimitive) {
                                        doFinish = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Solid hatches come after edges, so under doReturnOnePrimitive an edge over a
                // hatch is the item returned.
                if(!doFinish) {
                    for (Iterator it = GimDefaultImpl.getInstance().getDocument().mapObjectBag.geometryArrayList.iterator();
                         it.hasNext(); ) {
                        item = (GraphicsItem) it.next();
                        if(item instanceof GraphicsItem.SolidHatch) {
                            if(item.isOfType(typeMask) && item.isLayerActive() && item.isInLayers(layers)) {
                                if(item.matchesCriteria(tagArea, boundary, layers, typeMask, true)) {
                                    result.add(item);
                                    if(doReturnOnePrimitive) {
                                        doFinish = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // 3D poly faces are tried next, with the same filters as the other passes.
                if(!doFinish) {
                    for (Iterator it = GimDefaultImpl.getInstance().getDocument().mapObjectBag.geometryArrayList.iterator();
                         it.hasNext(); ) {
                        item = (GraphicsItem) it.next();
                        if(item instanceof GraphicsItem.PolyFace3D) {
                            if(item.isOfType(typeMask) && item.isLayerActive() && item.isInLayers(layers)) {
                                if(item.matchesCriteria(tagArea, boundary, layers, typeMask, true)) {
                                    result.add(item);
                                    if(doReturnOnePrimitive) {
                                        doFinish = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Rasters come last, so any vector item in the box takes precedence over a raster
                // when one primitive is asked for.
                if(!doFinish) {//szukam rasteru
                    for (Iterator it = GimDefaultImpl.getInstance().getDocument().mapObjectBag.geometryArrayList.iterator();
                         it.hasNext(); ) {
                        item = (GraphicsItem) it.next();
                        if(item instanceof RasterItem) {
                            if(item.isOfType(typeMask) && item.isLayerActive() && item.isInLayers(layers)) {
                                if(item.matchesCriteria(tagArea, boundary, layers, typeMask, true)) {
                                    result.add(item);
                                    if(doReturnOnePrimitive) {
                                        doFinish = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            finally {
                // unlock it anyway
                lock.unlock();
            }
        }
        // Empty when nothing matched; with doReturnOnePrimitive the list holds at most one item.
        return result;
    }

    private boolean contains(GraphicsItem item, Boundary boundary) {
        return (boundary.intersects(item.getBoundary()));
    }


    /**
     * Pops the top tool only if it is an instance of SelectionTerminatedNotification, and
     * otherwise returns a code-1 error with an empty detail.
     */
    public JavaToCError deactivatePrimitivesSelectionGIMTool() {
       JavaToCError error = new JavaToCError();
        try {
            boolean removed = this.remove(SelectionTerminatedNotification.class);
            if(!removed) {
                String errorMsg = "B\u0142\u0105d podczas zamykania narz\u0119dzia do zaznaczania " +
                                  "prostok\u0105tem i zwracania listy zaznaczonych handent\u00f3w - brak narz\u0119dzia na stosie!";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
                log.log(Level.CONFIG, errorMsg);
            }
        } catch (Exception e) {
            String errorMsg = "B\u0142\u0105d podczas zamykania narz\u0119dzia do zaznaczania prostok\u0105tem i zwracania listy " +
                              "zaznaczonych handent\u00f3w";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * Builds the selection tool chosen by selectionShape, using the same layers, typeMask and
     * outputData for every shape. For shapes 1 to 3, MESSAGE output writes to cPointerToArray and
     * the tool is pushed on this stack, while EVENT output uses pointer 0, attaches the non-null
     * listeners and pushes on the bag's own tag stack. Any other action pushes nothing for those
     * shapes. An unknown shape pushes nothing, yet the call still returns the default error and
     * sets toolId to 4.
     */
    public JavaToCError activatePrimitivesSelectionGIMTool(Holder<Integer> toolId, boolean doHighlightObjects,
                                                           int selectionShape, PointExt2D inputPoint,
                                                           long cPointerToArray, Layer[] layers, int typeMask,
                                                           SelectionTerminatedNotification.OutputAction outputAction,
                                                           SelectionTerminatedNotification.OutputData outputData,
                                                           SelectionItemsListener selectionListener,
                                                           SelectionTerminatedListener terminationListener) {
        JavaToCError error = new JavaToCError();
        try {
           // The document is read once so every branch uses the same mapObjectBag.
           GiDocument document = GimDefaultImpl.getInstance().getDocument();
           // 1 - prostokat, 2 - okrag, 3 - wielokat, 4 - promien
           switch(selectionShape) {
               case 1:
                   {
                        if(outputAction == SelectionTerminatedNotification.OutputAction.MESSAGE) {
                            this.set(new RectangleSelectionControl(
                                doHighlightObjects, cPointerToArray, inputPoint, layers, typeMask, outputAction,
                                outputData, document.mapObjectBag));
                        } else if(outputAction == SelectionTerminatedNotification.OutputAction.EVENT) {
                            // EVENT output passes a 0 pointer, since results go to the listeners
                            // instead of to C memory.
                            RectangleSelectionControl rectTool = new RectangleSelectionControl(
                                        doHighlightObjects, 0l, inputPoint, layers, typeMask, outputAction,
                                        outputData, document.mapObjectBag);
                            if(selectionListener != null)
                                 rectTool.addSelectionItemsListener(selectionListener);
                            if(terminationListener != null)
                                 rectTool.addSelectionTerminatedListener(terminationListener);
                             // Pushed through the bag's getTagStackControl() rather than this, so
                             // the tool lands on this stack only if the bag holds this instance.
                             document.mapObjectBag.getTagStackControl().set(rectTool);
                        }
                   }
                   break;
               case 2:
                   {
                       if(outputAction == SelectionTerminatedNotification.OutputAction.MESSAGE) {
                            this.set(new CircleSelectionControl(
                                doHighlightObjects, cPointerToArray, inputPoint, layers, typeMask, outputAction,
                                outputData, document.mapObjectBag));
                       } else if(outputAction == SelectionTerminatedNotification.OutputAction.EVENT) {
                             // Circle counterpart of the rectangle EVENT branch: zero pointer,
                             // optional listeners, pushed on the bag's stack.
                             CircleSelectionControl circleTool = new CircleSelectionControl(
                                                doHighlightObjects, 0l, inputPoint, layers, typeMask, outputAction,
                                                outputData, document.mapObjectBag);
                            if(selectionListener != null)
                                 circleTool.addSelectionItemsListener(selectionListener);
                            if(terminationListener != null)
                                 circleTool.addSelectionTerminatedListener(terminationListener);
                             document.mapObjectBag.getTagStackControl().set(circleTool);
                       }
                   }
                   break;
               case 3:
                   {
                          if(outputAction == SelectionTerminatedNotification.OutputAction.MESSAGE) {
                            this.set(new PolygonSelectionControl(
                                doHighlightObjects, cPointerToArray, inputPoint, layers, typeMask, outputAction,
                                outputData, document.mapObjectBag));
                       } else if(outputAction == SelectionTerminatedNotification.OutputAction.EVENT) {
                           // Polygon counterpart with the same pointer and listener rules as the
                           // rectangle and circle EVENT branches.
                           PolygonSelectionControl polygonTool = new PolygonSelectionControl(
                                                doHighlightObjects, 0l, inputPoint, layers, typeMask, outputAction,
                                                outputData, document.mapObjectBag);
                            if(selectionListener != null)
                                 polygonTool.addSelectionItemsListener(selectionListener);
                            if(terminationListener != null)
                                 polygonTool.addSelectionTerminatedListener(terminationListener);
                             document.mapObjectBag.getTagStackControl().set(polygonTool);
                          }
                   }
                   break;
               case 4:
                   {
                       // The ray tool is built for both output actions, with no base length and
                       // LabelType NONE. It casts the bag's tag stack to TagStackControlGIM, which
                       // throws ClassCastException, caught below, if the bag holds another
                       // TagStackControl.
                       PrimitivesInRayControl tool = new PrimitivesInRayControl(inputPoint.x, inputPoint.y, cPointerToArray,
                                                                            document.mapObjectBag,
                                                                            (TagStackControlGIM)document.mapObjectBag.getTagStackControl(),
                                                                            0l, doHighlightObjects, layers,
                                                                            typeMask, outputAction, outputData, 0.0,
                                                                            PickSelectionControl.LabelType.NONE.getValue(),
                                                                            false);
                       // Unlike shapes 1 to 3, the ray tool is pushed before any listener is
                       // attached, and a termination listener is never attached.
                       document.mapObjectBag.getTagStackControl().set(tool);
                       if(outputAction == SelectionTerminatedNotification.OutputAction.EVENT) {
                           if(selectionListener != null)
                                tool.addSelectionItemsListener(selectionListener);
                       }
                   }
                   break;
               default: break;
           }

        } catch (Exception e) {
            String errorMsg = "B\u0142\u0105d podczas uruchamiania narz\u0119dzia do zaznaczania i zwracania listy " +
                              "zaznaczonych handent\u00f3w";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        // Set after the try block, so 4 is reported for every shape and also when an exception was
        // caught.
        if(toolId != null)
            toolId.value = 4;
        return error;
    }

    /**
     * set never replaces the top tool; it always stacks the new one through add, so each activate
     * call must be matched by a deactivate call to unwind.
     */
    @Override
    public void set(SelectionControlListener tag) {
        add(tag);
    }

    /**
     * Pushes a tool after telling the current top tool to deactivate, passing it the incoming
     * tool. A null tag is ignored, but the stack size is still logged.
     */
    @Override
    protected void add(SelectionControlListener tag) {
        if(tag != null) {
            if(!tags.empty()) {
                SelectionControlListener peeked = tags.peek();
                // Deactivation happens before the push, so the outgoing tool still sees itself on
                // top while it hands over.
                peeked.deactivate(this, tag);
            }
            tags.push(tag);
            log.fine("Dodany tag: " + tag.getClass().getName());

            // wiazemy z innymi nasluchujacymi
            addTagControlListener(tag);
        }
        log.fine("Tag\u00f3w: " + tags.size());
    }

    /**
     * Checks only the top of the stack: a matching tool lying under another tool is left in place
     * and false is returned.
     */
    @Override
    public boolean remove(Class<?> classToFind) {
        boolean removed = false;
        if(!tags.isEmpty()) {
            SelectionControlListener tag = tags.peek();
            if(classToFind.isInstance(tag)) {
                // pop is inherited from TagStackControl; its result becomes the return value.
                removed = this.pop();
                // After a removal the bag's current graphics item is cleared, so no item stays
                // marked by the closed tool.
                GimDefaultImpl.getInstance().getDocument().mapObjectBag.graphicsItemStore.clearCurrent();
                if(tags.size() > 0) {
                    SelectionControlListener peeked = tags.peek();
                    // The tool that is now on top is reactivated, undoing the deactivate it
                    // received in add when the removed tool was pushed.
                    peeked.activate(this);
                }
            }
        }
        return removed;
    }

    /**
     * Pushes a ZoomWindowControl and attaches the window listener after the push if one is given;
     * returns null on success.
     */
    public JavaToCError activateZoomWindowTool(SelectionWindowListener listener) {
        JavaToCError error = null;
        try {
            ZoomWindowControl tool = new ZoomWindowControl(GimDefaultImpl.getInstance().getDocument().mapObjectBag);
            this.set(tool);
            if(listener != null)
                tool.addSelectionWindowListener(listener);
        } catch (Exception e) {
            String errorMsg = "B\u0142\u0105d podczas uruchamiania narz\u0119dzia zoom okno";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * Pops a ZoomWindowControl only if it is on top; like the other zoom deactivations it ignores
     * the removal result and returns null unless an exception occurs.
     */
    public JavaToCError deactivateZoomWindowTool() {
        JavaToCError error = null;
        try {
            this.remove(ZoomWindowControl.class);
        } catch (Exception e) {
            String errorMsg = "B\u0142\u0105d podczas zamykania narz\u0119dzia zoom okno";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }
}
