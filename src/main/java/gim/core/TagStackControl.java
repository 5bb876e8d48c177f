package gim.core;

import gim.GimDefaultImpl;
import gim.PickSelectionControl;
import gim.tools.CircleSelectionControl;
import gim.tools.DescriptionCloneControl;
import gim.tools.DescriptionEraseControl;
import gim.tools.DescriptionMoveControl;
import gim.tools.DescriptionRotateControl;
import gim.tools.EmptyControl;
import gim.tools.ItemTransformControl;
import gim.tools.PolygonSelectionControl;
import gim.tools.PrintoutControl;
import gim.tools.RectangleSelectionControl;
import gim.tools.SelectionControlListener;
import gim.tools.SymbolMoveControl;
import gim.tools.ZoomInControl;
import gim.tools.ZoomOutControl;
import gim.tools.ZoomWindowControl;

import java.util.Stack;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

/**
 * List and remove specific actions like moving, erasing ect. in stack.
 * 
 * Verify if tool can overlap other in stack before putting it to stack.
 */
public class TagStackControl {

    private static final Logger log = Logger.getLogger(TagStackControl.class.getPackage().getName());

    /**
     * Index 0 is the bottom. Every tag on the stack is also registered in listenerList, and add,
     * remove and pop keep the two in step.
     */
    protected Stack<SelectionControlListener> tags = new Stack<SelectionControlListener>();

    private EventListenerList listenerList;
    public int cursorSelectionHalfSize;

    public TagStackControl(EventListenerList listenerList) {
        cursorSelectionHalfSize = 5;
        this.listenerList = listenerList;
    }

    public int getSize() {
        return tags.size();
    }

    public SelectionControlListener get(int index) {
        return tags.get(index);
    }

    /**
     * Put on stack after removing tags it cannot overlap.
     * 
     * @param tagControl
     */
    public void set(SelectionControlListener tagControl) {
        // Clearing comes before the push, so the new tag is never removed by its own cleanup.
        // tagControl must not be null here, because getClass() is called on it.
        getThisRemoveAll(tagControl.getClass());
        add(tagControl);
    }

    /**
     * Put on stack.
     * 
     * @param tagControl
     */
    protected void add(SelectionControlListener tagControl) {
        if (tagControl != null) {
            tags.push(tagControl);
            log.fine("Dodany tag: " + tagControl.getClass().getName());
            // Registration follows the push, so listeners only ever refer to tags that are on the
            // stack.
            addTagControlListener(tagControl);
        }
        log.fine("Tagów: " + tags.size());
    }

    /**
     * Remove all tags and unregister their listeners
     * 
     */
    public void removeAll() {
        // Popping one tag at a time, rather than clearing the stack, unregisters each tag's
        // listener.
        if (!tags.empty()) {
            while (tags.size() > 0) {
                pop();
            }
        }
        log.fine("Tagów: " + tags.size());
    }

    /**
     * Top of stack
     * 
     * @return top tag or null if stack is empty
     */
    public SelectionControlListener get() {
        SelectionControlListener result = null;
        if (!tags.empty()) {
            result = tags.peek();
        }
        return result;
    }

    /**
     * First tag from the bottom being an instance of requested class
     * 
     * @param requestedClass
     * @return found tag or null
     */
    public SelectionControlListener get(Class<?> requestedClass) {
        // The search runs from the bottom, so the oldest match is returned. isInstance also
        // matches subclasses.
        SelectionControlListener currentTagControl;

        for (int i = 0; i < tags.size(); i++) {
            currentTagControl = tags.elementAt(i);
            if (currentTagControl != null && requestedClass.isInstance(currentTagControl)) {
                return currentTagControl;
            }
        }
        return null;
    }

    /**
     * Remove all tags from stack for selected class or only a few (like
     * selection).
     * 
     * @param newClass
     *            - new tag class, the behavior of removing depends to that
     *            class is
     * @return always null
     */
    private SelectionControlListener getThisRemoveAll(Class<?> newClass) {
        SelectionControlListener result = null;
        if (!tags.empty()) {
            boolean doRemoveAll = doRemoveAll(newClass);
            if (doRemoveAll) {
                removeAll();
            } else {
                removeAllButPrinting();
            }
        }
        log.fine("Tagów: " + tags.size());
        return result;
    }

    /**
     * The result is false only when the new class is not exclusive and a PrintoutControl is on the
     * stack; only then does a printout tag survive.
     */
    private boolean doRemoveAll(Class<?> newClass) {
        boolean result = true;
        if (newClass != null) {
            if (!isExclusive(newClass)) {
                if (hasInStack(PrintoutControl.class)) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Remove tags from top of stack until the printing tag is the last one
     * 
     */
    public void removeAllButPrinting() {
        // Tags are popped from the top. The loop ends once a PrintoutControl is on top as the only
        // tag. With no PrintoutControl, every tag is popped and the empty-stack branch ends the
        // loop.
        if (!tags.empty()) {
            boolean wasPrintingFound = false;
            do {
                if (tags.size() > 0) {
                    if (PrintoutControl.class.isInstance(tags.peek())) {
                        wasPrintingFound = true;
                    } else {
                        pop();
                    }
                } else {
                    break;
                }
            } while (!wasPrintingFound || tags.size() != 1);
        }
        log.fine("Tagów: " + tags.size());
    }

    /**
     * Subclasses count as a match through isInstance.
     */
    public boolean hasInStack(Class<?> classToFind) {
        SelectionControlListener tag;
        boolean result = false;

        for (int i = 0; i < tags.size(); i++) {
            tag = tags.get(i);
            if (classToFind.isInstance(tag)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The result is the lowest matching index, or -1 when nothing matches.
     */
    public int findInStack(Class<?> classToFind) {
        SelectionControlListener tag;
        int result = -1;

        for (int i = 0; i < tags.size(); i++) {
            tag = tags.get(i);
            if (classToFind.isInstance(tag)) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * This uses exact class equality, so a subclass of a listed tool counts as exclusive. The four
     * selection tools are non-exclusive only while isMapa() is true.
     */
    public boolean isExclusive(Class<?> newClass) {
        return !newClass.equals(DescriptionMoveControl.class)
                && !newClass.equals(DescriptionEraseControl.class)
                && !newClass.equals(DescriptionRotateControl.class)
                && !newClass.equals(DescriptionCloneControl.class)
                && !newClass.equals(ZoomInControl.class)
                && !newClass.equals(ZoomOutControl.class)
                && !newClass.equals(ZoomWindowControl.class)
                && !newClass.equals(SymbolMoveControl.class)
                && !newClass.equals(ItemTransformControl.class)
                && !newClass.equals(EmptyControl.class)
                && !(GimDefaultImpl.getInstance().isMapa() && newClass.equals(PickSelectionControl.class))
                && !(GimDefaultImpl.getInstance().isMapa() && newClass.equals(RectangleSelectionControl.class))
                && !(GimDefaultImpl.getInstance().isMapa() && newClass.equals(CircleSelectionControl.class))
                && !(GimDefaultImpl.getInstance().isMapa() && newClass.equals(PolygonSelectionControl.class));
    }

    /**
     * 
     * Remove item from stack
     * 
     * @param classToFind
     * @return true if an item was removed,
     *         false if not found.
     */
    public boolean remove(Class<?> classToFind) {
        boolean result = false;
        SelectionControlListener currentTagControl;

        // Only the lowest matching tag is removed.
        int index = findInStack(classToFind);
        if (index != -1) {
            currentTagControl = remove(index);
            // The current item is cleared whenever a match was found.
            GimDefaultImpl.getInstance().getDocument().mapObjectBag.graphicsItemStore.clearCurrent();
            if (currentTagControl != null) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 
     * Register listener.
     * 
     * @param listener
     */
    public void addTagControlListener(SelectionControlListener listener) {
        // All tags share the SelectionControlListener key, so removal works by instance.
        listenerList.add(SelectionControlListener.class, listener);
    }

    /**
     * 
     * Unregister listener.
     * 
     * @param listener
     */
    public void removeTagControlListener(SelectionControlListener listener) {
        listenerList.remove(SelectionControlListener.class, listener);
    }

    /**
     * 
     * Get listener list.
     * 
     * @return list
     */
    public Object[] getAllListenerTags() {
        // The array holds alternating listener-class and listener entries.
        return listenerList.getListenerList();
    }

    /**
     * 
     * Remove item at index.
     * 
     * @param index
     * @return removed item or null if index is out of range
     */
    protected SelectionControlListener remove(int index) {
        // Only indices at or past the end return null. The caller in this class passes findInStack
        // results, which are non-negative at that point.
        if (index < tags.size()) {
            SelectionControlListener item;
            item = tags.remove(index);
            removeTagControlListener(item);
            return item;
        }
        return null;
    }

    /**
     * Remove last item.
     * 
     * @return true if success
     */
    protected boolean pop() {
        boolean result = false;
        // An empty stack returns false instead of throwing EmptyStackException.
        if (tags.size() > 0) {
            SelectionControlListener removed;
            removed = tags.pop();
            removeTagControlListener(removed);
            result = true;
        }
        return result;
    }

}
