/*
 * Callbacks for pointer drags, the end of a drag, and double clicks on a selection.
 */
package gim.tools;

public interface DraggableSelection {

    public boolean shapeDragged(double x1, double y1, double px, double py);

    public boolean shapeDragEnd(double x, double y);

    public boolean shapeDoubleClicked(double px, double py);
}
