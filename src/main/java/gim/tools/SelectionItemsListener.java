/*
 * Callback that receives the graphics items a selection tool has gathered.
 */
package gim.tools;

import gim.graph.GraphicsItem;

import java.util.EventListener;

public interface SelectionItemsListener extends EventListener {

	void selectionItems(GraphicsItem[] graphicsItems );

}
