/*
 * Gives a selection listener whose shape callbacks change nothing and all return false, and which
 * never reports a defined tag. Its only working member is the native sendPostMessage, which takes
 * a message code and a new view centre point.
 */
package gim;

import gim.core.FlaggedBoundary;
import gim.core.TagStackControl;
import gim.tools.SelectionControlListener;

import java.awt.Point;

public class NotifyMessage extends SelectionControlListener {
	public NotifyMessage(TagStackControl tagStackControl) {
		super(tagStackControl);
	}

	public native void sendPostMessage(int msg,
			Point ptNewViewCenterPosition);

	public void resetTagShape() {
	}

	public boolean isTagDefined() {
		return false;
	}

	public boolean shapeBlocked(double x, double y, FlaggedBoundary flaggedBoundary) {
		return false;
	}

	public boolean shapeChanged(double x, double y, FlaggedBoundary flaggedBoundary) {
		return false;
	}

	public boolean shapeEntered(double x, double y, FlaggedBoundary flaggedBoundary) {
		return false;
	}

	public boolean shapeExited(double x, double y, FlaggedBoundary flaggedBoundary) {
		return false;
	}

	public boolean shapeModified(double x, double y, FlaggedBoundary flaggedBoundary) {
		return false;
	}

}
