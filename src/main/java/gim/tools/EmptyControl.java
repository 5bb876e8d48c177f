/*
 * Placeholder selection listener that never defines a tag: every pointer callback ignores its
 * coordinates and returns false, and resetTagShape has nothing to clear. The TagStackControl is
 * only handed to the superclass constructor.
 */
package gim.tools;

import gim.core.FlaggedBoundary;
import gim.core.TagStackControl;

public class EmptyControl extends SelectionControlListener {

    public EmptyControl(TagStackControl tagStackControl) {
        super(tagStackControl);
    }

    @Override
    public boolean isTagDefined() {
        return false;
    }

    @Override
    public void resetTagShape() {
    }

    @Override
    public boolean shapeBlocked(double xPos, double yPos, FlaggedBoundary boundary) {
        return false;
    }

    @Override
    public boolean shapeChanged(double xPos, double yPos, FlaggedBoundary boundary) {
        return false;
    }

    @Override
    public boolean shapeEntered(double xPos, double yPos, FlaggedBoundary boundary) {
        return false;
    }

    @Override
    public boolean shapeExited(double xPos, double yPos, FlaggedBoundary boundary) {
        return false;
    }

    @Override
    public boolean shapeModified(double xPos, double yPos, FlaggedBoundary boundary) {
        return false;
    }
}
