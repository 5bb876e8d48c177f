/*
 * Turns mouse, wheel and resize input, given as pixel positions and button flags, into actions on
 * the current document's map. Pixels become map coordinates through the shared coordinate
 * transform, tool listeners are called reflectively through fireTagControl, and pans, zooms and
 * resizes change the transform directly. Pan state lives in the transform's drag fields plus
 * isDragging, so a pan needs mousePressed before mouseDragged and mouseReleased. Each handler sets
 * a MapObjectBag.PaintAction mode before asking for a repaint. View changes are stored in
 * boundaryNavi and reported to ViewChangedListener instances.
 */
package gim.adapter;

import gim.GimDefaultImpl;
import gim.core.CoordinateTransform;
import gim.core.FlaggedBoundary;
import gim.core.TagStackControl;
import gim.meta.GiDocument;
import gim.tools.BoundaryNavi;
import gim.tools.DescriptionControlListener;
import gim.tools.DraggableSelection;
import gim.tools.MarkingSelection;
import gim.tools.PrintoutControl;
import gim.tools.SelectionControlListener;
import gim.tools.SelectionTerminatedNotification;
import gim.tools.ViewChangedListener;
import gim.tools.ZoomingTool;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;
import javax.xml.ws.Holder;

/*
 * class receives AWT events and delegates them according to current state
 */
public class MapEventAdapter implements Serializable {
    // internal class - only used to record KeyEvents, not for user
    public static class KeyEventRecorder implements KeyEventDispatcher {
        /**
         * Static and shared by every recorder user. Every key event overwrites it, including key
         * releases and other keys.
         */
        private static KeyEvent lastEvent;
        private static KeyEventRecorder instance;

        private KeyEventRecorder() {
        }

        /**
         * Synchronized lazy creation, so both constructors register one shared dispatcher
         * instance.
         */
        public static synchronized KeyEventRecorder getInstance() {
            if (instance == null) {
                instance = new KeyEventRecorder();
            }
            return instance;
        }

        public static KeyEvent getLastEvent() {
            return lastEvent;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            lastEvent = e;
            return false; // if returning true then all other dispatchers are skipped
        }

        /**
         * True only when the most recent event was a Ctrl press. For example, pressing Ctrl and
         * then A leaves an A press as the last event, so this returns false while Ctrl is still
         * held.
         */
        public boolean isCtrlKeyPressed() {
            return lastEvent != null &&
                    lastEvent.getKeyCode() == KeyEvent.VK_CONTROL &&
                    lastEvent.getID() == KeyEvent.KEY_PRESSED;
        }
    }

    /**
     * The logger is named after the package, not the class.
     */
    protected static final Logger log = Logger.getLogger(MapEventAdapter.class.getPackage().getName());

    /**
     * Supplied by the caller. It holds both the SelectionControlListener tools and the
     * ViewChangedListener observers. fireTagControl does nothing while it is null.
     */
    private EventListenerList listenerList = null;
    /**
     * History of view boundaries, added to after zooms, finished pans, zoom-tool presses and
     * setViewToBoundary calls with registerMode set.
     */
    public BoundaryNavi boundaryNavi = null;
    /**
     * Set by a press that starts a pan and cleared by the next release.
     */
    private boolean isDragging;
    private KeyboardFocusManager keyboardFocusManager = null; // class that handles all communication with keyboard - used for trapping Ctrl or Shift keypress

    /**
     * Takes the navigation output mode from the document. The other constructor fixes it to EVENT.
     */
    public MapEventAdapter(GiDocument g, EventListenerList listenerList1) {
        super();
        listenerList = listenerList1;
        boundaryNavi = new BoundaryNavi(g.getToolOutputActionMode());
        isDragging = false;

        // prepare to sense keyboard inputs even when focus is outside the GIM Java panel
        keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // Registered with the application-wide focus manager, so key events are recorded wherever
        // the focus is.
        keyboardFocusManager.addKeyEventDispatcher(KeyEventRecorder.getInstance());
    }

    public MapEventAdapter(EventListenerList listenerList1) {
        super();
        listenerList = listenerList1;
        boundaryNavi = new BoundaryNavi(SelectionTerminatedNotification.OutputAction.EVENT);
        isDragging = false;

        // prepare to sense keyboard inputs even when focus is outside the GIM Java panel
        keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        keyboardFocusManager.addKeyEventDispatcher(KeyEventRecorder.getInstance());

    }

    public boolean isDragging() {
        return isDragging;
    }

    /**
     * Converts the pixel to map coordinates; a null result skips the listeners. If any tool asks
     * for it, a plain repaint follows.
     */
    public void mouseEntered(int xPix, int yPix) {
        boolean toRepaint = false;
        CoordinateTransform coordinateTransform = GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem;
        double[] coors = coordinateTransform.calcCoorsXY(new double[]{xPix, yPix});
        if (coors != null && fireTagControl(SelectionControlListener.methodShapeEntered, coors[0], coors[1], coordinateTransform.getBoundary())) {
            MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Plain);
            toRepaint = true;
        }
        if (toRepaint) {
            GimDefaultImpl.getInstance().getDocument().requestRepaint();
        }
    }

    /**
     * Like mouseEntered, but when a MarkingSelection is active it also reruns the visible-item
     * search for the selection's shape before repainting.
     */
    public void mouseExited(int xPix, int yPix) {
        boolean toRepaint = false;
        MapObjectBag bag = GimDefaultImpl.getInstance().getDocument().mapObjectBag;
        double[] coors = bag.coordinateSystem.calcCoorsXY(new double[]{xPix, yPix});
        if (coors != null && fireTagControl(SelectionControlListener.methodShapeExited, coors[0], coors[1], bag.coordinateSystem.getBoundary())) {
            if (bag.getTagStackControl().get(MarkingSelection.class) instanceof MarkingSelection) {
                MarkingSelection markingSelection = (MarkingSelection) bag.getTagStackControl().get(MarkingSelection.class);
                bag.findOnlyVisibleItems(markingSelection.getShape(), markingSelection.getLayers(), markingSelection.getFilteredTypes(), null);
            }
            MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Plain);
            toRepaint = true;
        }
        if (toRepaint) {
            GimDefaultImpl.getInstance().getDocument().requestRepaint();
        }
    }

    /**
     * Reacts only to double (or higher) clicks while a DraggableSelection is active, passing it
     * the clicked map position.
     */
    public void mouseClicked(int clickCount, int xPix, int yPix) {
        MapObjectBag bag = GimDefaultImpl.getInstance().getDocument().mapObjectBag;
        boolean toRepaint = false;
        if (clickCount > 1 && bag.getTagStackControl().get(DraggableSelection.class) instanceof DraggableSelection) { // test doubleclick
            double[] coors = bag.coordinateSystem.calcCoorsXY(new double[]{xPix, yPix});
            if (((DraggableSelection) bag.getTagStackControl().get(DraggableSelection.class)).shapeDoubleClicked(coors[0], coors[1])) {
                MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Plain);
                toRepaint = true;
            }
        }
        if (toRepaint) {
            GimDefaultImpl.getInstance().getDocument().requestRepaint();
        }
    }

    /**
     * Handles the press in order: first it records drag anchors for a DraggableSelection, then it
     * either starts a pan or converts the pixel and hands it to the tools. The tools' answers
     * decide which highlight and paint-mode follow-ups run.
     */
    public void mousePressed(boolean leftButton, boolean middleButton, boolean rightButton, int xIn, int yIn) {
        MapObjectBag bag = GimDefaultImpl.getInstance().getDocument().mapObjectBag;
        boolean toRepaint = false;

        // Setting prev equal to from is what lets mouseReleased tell a click from a drag: the two
        // differ only after mouseDragged has moved prev.
        if (leftButton && bag.getTagStackControl().get(DraggableSelection.class) instanceof DraggableSelection) { // record coordinates only if DraggableSelection
            bag.coordinateSystem.dragXfrom = xIn;
            bag.coordinateSystem.dragYfrom = yIn;
            bag.coordinateSystem.dragXprev = xIn;
            bag.coordinateSystem.dragYprev = yIn;
        }

        // The middle button, or the left button with no tool on the stack, starts a pan. The
        // boundary is saved so the release can report the old view next to the new one.
        if (middleButton || (leftButton && bag.getTagStackControl().get() == null)) { // no tool selected --> pan action
            bag.coordinateSystem.saveOldBoundary();
            bag.coordinateSystem.dragXfrom = xIn;
            bag.coordinateSystem.dragYfrom = yIn;
            isDragging = true;
        } else {

            double[] coors = bag.coordinateSystem.calcCoorsXY(new double[]{xIn, yIn});

            if (coors != null) {

                double x = coors[0];
                double y = coors[1];

                FlaggedBoundary boundary = bag.coordinateSystem.getBoundary();

                // at pressing either mouse button act further only if some editing tool is selected (panning is checked before)
                boolean mustRepaint;
                // The right button blocks the shape. Any other press that gets here is a left
                // press with a tool, which modifies the shape.
                if (rightButton) {
                    mustRepaint = fireTagControl(SelectionControlListener.methodShapeBlocked, x, y, boundary);
                } else { // normal left mouse button go on further processing
                    mustRepaint = fireTagControl(SelectionControlListener.methodShapeModified, x, y, boundary);
                    // A zoom tool has already changed the view here, so the new boundary goes into
                    // the history and a full Renew repaint is requested.
                    if (mustRepaint && bag.getTagStackControl().get(ZoomingTool.class) instanceof ZoomingTool) {
                        this.boundaryNavi.add(bag.coordinateSystem.getBoundary());
                        MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
                        toRepaint = true;
                    }
                }

                // These checks run in sequence and each may overwrite the paint mode, so the last
                // one wins. For example, an active MarkingSelection sets Plain, then an active
                // DescriptionControlListener sets Renew, leaving Renew.
                if (mustRepaint) {
                    if (bag.getTagStackControl().get(MarkingSelection.class) instanceof MarkingSelection) {

                        MarkingSelection markSel = (MarkingSelection) bag.getTagStackControl().get(MarkingSelection.class);

                        Shape shape = markSel.getShape();
                        if (markSel.isHighlightOn() && shape != null) {
                            bag.findOnlyVisibleItems(shape, markSel.getLayers(), markSel.getFilteredTypes(), null);
                            MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Plain);
                            toRepaint = true;
                        }
                    }

                    if (bag.getTagStackControl().get(PrintoutControl.class) instanceof PrintoutControl) {
                        MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Plain);
                        toRepaint = true;
                    }

                    if (bag.getTagStackControl().get(DescriptionControlListener.class) instanceof DescriptionControlListener) {
                        MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
                        toRepaint = true;
                    }
                }
            }
        }
        if (toRepaint) {
            GimDefaultImpl.getInstance().getDocument().requestRepaint();
        }
    }

    /**
     * Does nothing here; it is protected so a subclass can override it.
     */
    protected void fillToolList() {
        // empty
    }

    public void mouseReleased(boolean leftButton, boolean middleButton, int xIn, int yIn) {
        MapObjectBag bag = GimDefaultImpl.getInstance().getDocument().mapObjectBag;
        boolean toRepaint = false;
        // Ends a pan by folding the total mouse offset into the transform.
        if (isDragging) {
            isDragging = false;
            // Example: press at (100, 50) and release at (130, 40) give an offset of (30, -10)
            // pixels, which is passed to calcMoveTransform.
            bag.coordinateSystem.coorXdist = xIn - bag.coordinateSystem.dragXfrom;
            bag.coordinateSystem.coorYdist = yIn - bag.coordinateSystem.dragYfrom;

            bag.coordinateSystem.calcMoveTransform(bag.coordinateSystem.coorXdist, bag.coordinateSystem.coorYdist);

            FlaggedBoundary newBoundary = bag.coordinateSystem.getBoundary();
            boundaryNavi.add(newBoundary);
            // The old boundary was saved when the pan started in mousePressed.
            fireViewChanged(newBoundary, bag.coordinateSystem.getOldBoundary());
            //============ set the initial state (return after pan dragging) ======================
            bag.coordinateSystem.coorXdist = 0;
            bag.coordinateSystem.coorYdist = 0;

            MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
            toRepaint = true;
        }

        // Ends a shape drag only if the cursor moved since the press. A press and release with no
        // drag in between leaves prev equal to from and skips shapeDragEnd.
        if (leftButton && bag.getTagStackControl().get(DraggableSelection.class) instanceof DraggableSelection &&
                (bag.coordinateSystem.dragXfrom != bag.coordinateSystem.dragXprev ||
                        bag.coordinateSystem.dragYfrom != bag.coordinateSystem.dragYprev)) { // releasing of left button only if DraggableSelection
            double[] coors = bag.coordinateSystem.calcCoorsXY(new double[]{xIn, yIn});
            if (((DraggableSelection) bag.getTagStackControl().get(DraggableSelection.class)).shapeDragEnd(coors[0], coors[1])) {
                MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
                toRepaint = true;
            }
        }

        if (toRepaint) {
            GimDefaultImpl.getInstance().getDocument().requestRepaint();
        }
    }

    public void mouseDragged(boolean leftButton, boolean middleButton, int x, int y) {
        MapObjectBag bag = GimDefaultImpl.getInstance().getDocument().mapObjectBag;
        boolean toRepaint = false;
        if (leftButton && bag.getTagStackControl().get(DraggableSelection.class) instanceof DraggableSelection) {
            // Converts the current and previous points in one call, four values to four. Example:
            // previous maps to (10, 20) and current to (12, 25), so the tool gets position (12,
            // 25) and step (2, 5).
            double[] coors = bag.coordinateSystem.calcCoorsXY(new double[]{x, y, bag.coordinateSystem.dragXprev, bag.coordinateSystem.dragYprev});
            ((DraggableSelection) bag.getTagStackControl().get(DraggableSelection.class)).shapeDragged(coors[0], coors[1], coors[0] - coors[2], coors[1] - coors[3]);
            // Updated after reporting, so the next step is measured from this event.
            bag.coordinateSystem.dragXprev = x;
            bag.coordinateSystem.dragYprev = y;
            MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Plain);
            toRepaint = true;
        }

        // During a pan only the pixel offsets from the anchor change, painted in Dragg mode. The
        // transform itself moves on release.
        if (middleButton || (leftButton && bag.getTagStackControl().get() == null)) { // no tool selected --> implement pan action
            bag.coordinateSystem.coorXdist = x - bag.coordinateSystem.dragXfrom; // compute dx dy as movement in pixels of mouse
            bag.coordinateSystem.coorYdist = y - bag.coordinateSystem.dragYfrom;
            MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Dragg);
            toRepaint = true;
        }
        if (toRepaint) {
            GimDefaultImpl.getInstance().getDocument().requestRepaint();
        }
    }

    /**
     * Passes the hover position to the tools. If any asks for it and an active MarkingSelection
     * has highlighting on and a shape, the visible-item search runs before a plain repaint.
     */
    public void mouseMoved(int xPix, int yPix) {
        MapObjectBag bag = GimDefaultImpl.getInstance().getDocument().mapObjectBag;
        boolean toRepaint = false;
        double[] coors = bag.coordinateSystem.calcCoorsXY(new double[]{xPix, yPix});
        if (coors != null && fireTagControl(SelectionControlListener.methodShapeChanged, coors[0], coors[1], bag.coordinateSystem.getBoundary())) {

            SelectionControlListener sel = bag.getTagStackControl().get(MarkingSelection.class);
            if (sel instanceof MarkingSelection) {
                MarkingSelection markSel = (MarkingSelection) sel;
                if (markSel.isHighlightOn() && markSel.getShape() != null) {
                    bag.findOnlyVisibleItems(markSel.getShape(), markSel.getLayers(), markSel.getFilteredTypes(), null);
                }
            }
            MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Plain);
            toRepaint = true;
        }
        if (toRepaint) {
            GimDefaultImpl.getInstance().getDocument().requestRepaint();
        }
    }

    /**
     * With the left button held during a pan, the pan so far is applied first and the anchor moved to the
     * cursor, so the zoom acts on the current view and the drag continues from here.
     */
    public void mouseWheelMoved(boolean leftButton, int wheelRotation, int x, int y) {
        MapObjectBag bag = GimDefaultImpl.getInstance().getDocument().mapObjectBag;
        // The pan so far is applied to the transform and the anchor moves to the cursor. The
        // offset used by later drag and release events then counts only from this point.
        if (leftButton && isDragging) { // panning - first move coordinate system
            bag.coordinateSystem.coorXdist = x - bag.coordinateSystem.dragXfrom; // compute dx dy as mouse movement in pixels
            bag.coordinateSystem.coorYdist = y - bag.coordinateSystem.dragYfrom;
            bag.coordinateSystem.calcMoveTransform(bag.coordinateSystem.coorXdist, bag.coordinateSystem.coorYdist);
            bag.coordinateSystem.dragXfrom = x;
            bag.coordinateSystem.dragYfrom = y;
        }

        // Without the left button, the zoom is a view change of its own. The old boundary is saved
        // here, and the history and listeners are updated after the zoom. During a left-button pan
        // these steps are left to mouseReleased, which compares against the boundary saved at the
        // press.
        if (!leftButton) {
            bag.coordinateSystem.saveOldBoundary();
        }

        // Receives the wheel rotation and the cursor pixel.
        bag.coordinateSystem.calcZoomTransform(wheelRotation, x, y);

        if (!leftButton) {
            FlaggedBoundary newBoundary = bag.coordinateSystem.getBoundary();
            boundaryNavi.add(newBoundary);
            fireViewChanged(newBoundary, bag.coordinateSystem.getOldBoundary());
        }
        // A zoom always ends in a full Renew repaint, whatever the button state.
        MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
        GimDefaultImpl.getInstance().getDocument().requestRepaint();
    }

    /**
     * Before the transform is initialised only the size is stored. After that, the transform is
     * recomputed for the new size and listeners get the old and new boundaries. Resizes are not
     * added to boundaryNavi.
     */
    public void componentResized(int width, int height) {
        MapObjectBag bag = GimDefaultImpl.getInstance().getDocument().mapObjectBag;
        if (bag.coordinateSystem.isInited) {
            FlaggedBoundary oldBoundary = bag.coordinateSystem.getBoundary();
            bag.coordinateSystem.setSize(width, height);
            bag.coordinateSystem.calcSizeTransform();
            FlaggedBoundary newBoundary = bag.coordinateSystem.getBoundary();
            fireViewChanged(newBoundary, oldBoundary);
        } else {
            bag.coordinateSystem.setSize(width, height);
        }
        MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
        GimDefaultImpl.getInstance().getDocument().requestRepaint();
    }

    public void setViewToBoundary(FlaggedBoundary boundary, boolean registerMode) {
        MapObjectBag bag = GimDefaultImpl.getInstance().getDocument().mapObjectBag;

        // The boundary is stored in the history before it is applied. Passing false changes the
        // view without a history entry.
        if (registerMode) {
            this.boundaryNavi.add(boundary);
        }

        FlaggedBoundary oldBoundary = bag.coordinateSystem.getBoundary();
        bag.coordinateSystem.calcTransform(boundary.xMin, boundary.xMax, boundary.yMin, boundary.yMax);
        FlaggedBoundary newBoundary = bag.coordinateSystem.getBoundary();
        fireViewChanged(newBoundary, oldBoundary);
    }

    /**
     * Invokes the given reflective method on every SelectionControlListener, with boxed x, y and
     * the boundary, and ORs the Boolean results. Every listener is called even after one returns
     * true, because invoke runs before the OR. For example, results false, true, false give true.
     */
    public boolean fireTagControl(Method method, double x, double y, FlaggedBoundary bdry) { // return if necessary to repaint
        boolean mustRepaint = false;

        if (listenerList != null) {
            SelectionControlListener[] listeners = listenerList.getListeners(SelectionControlListener.class);
            for (int idx = 0; idx < listeners.length; idx++) {
                try {
                    boolean methodResult = (Boolean) method.invoke(listeners[idx], new Double(x), new Double(y), bdry);
                    mustRepaint = mustRepaint || methodResult;
                } catch (IllegalAccessException iae) {
                    log.log(Level.CONFIG, "MapTools - IllegalAccessException", iae);
                } catch (InvocationTargetException ite) {
                    log.log(Level.CONFIG, "MapTools - InvocationTargetException", ite);
                }
            }
        }
        return mustRepaint;
    }

    public void addViewChangedListener(ViewChangedListener listener) {
        listenerList.add(ViewChangedListener.class, listener);
    }

    public void removeViewChangedListener(ViewChangedListener listener) {
        listenerList.remove(ViewChangedListener.class, listener);
    }

    /**
     * Calls the listeners in the order getListeners returns them, passing the new boundary first.
     */
    protected void fireViewChanged(FlaggedBoundary newBdry, FlaggedBoundary oldBdry) {
        ViewChangedListener[] listeners = listenerList.getListeners(ViewChangedListener.class);
        for (int idx = 0; idx < listeners.length; idx++) {
            listeners[idx].viewChanged(newBdry, oldBdry);
        }
    }

    /**
     * Hands back the current boundary through the Holder out-parameter.
     */
    public void getScreenWindow(Holder<FlaggedBoundary> holderBoundary) throws Exception {
        MapObjectBag bag = GimDefaultImpl.getInstance().getDocument().mapObjectBag;
        holderBoundary.value = bag.coordinateSystem.getBoundary();
    }

    /**
     * Looks up the current document on each call rather than keeping a reference.
     */
    public TagStackControl getTagControl() {
        MapObjectBag bag = GimDefaultImpl.getInstance().getDocument().mapObjectBag;
        return bag.getTagStackControl();
    }
}
