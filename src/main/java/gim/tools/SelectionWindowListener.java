/*
 * Callback that receives the handle point and the tag point of a selection.
 */
package gim.tools;

import java.awt.geom.Point2D;
import java.util.EventListener;

public interface SelectionWindowListener extends EventListener {
	
	public void selectionMade(Point2D.Double anElement1, Point2D.Double anElement2);

}
