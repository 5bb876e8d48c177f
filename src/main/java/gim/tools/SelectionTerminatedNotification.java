/*
 * Adds output handling to selection tools. One EventListenerList holds three listener kinds keyed
 * by interface class, each with add, remove and a protected fire method that calls every
 * registered listener in turn. Fields shared with subclasses choose where a finished selection
 * goes (outputAction) and in what form (outputData), and carry the native container handle,
 * layers, type mask and highlight flag. Both item paths read the current values of the
 * graphicsItemStore in mapObjectBag.
 */
package gim.tools;

import gim.MessageNotifier;
import gim.adapter.MapObjectBag;
import gim.core.Layers;
import gim.graph.GraphicsItem;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.event.EventListenerList;

public abstract class SelectionTerminatedNotification extends SelectionControlListener {
	
	public enum OutputAction {
		EVENT,
		MESSAGE
	}
	
	public enum OutputData {
		GEOMETRY,
		HANDENTS
	}
	
	/**
	 * GEOMETRY and EVENT apply whenever a subclass does not set these fields.
	 */
	protected OutputData outputData = OutputData.GEOMETRY;
	
	protected OutputAction outputAction = OutputAction.EVENT;
	
	protected long cContainer;

	protected Layers layers;

	protected int typeMask;

	protected boolean doHighlightObjects;
	
	protected EventListenerList listenerList = new EventListenerList();
	
	protected MapObjectBag mapObjectBag;

	public SelectionTerminatedNotification(MapObjectBag mapObjectBag) {
		// The tag stack is taken from the bag, so a null mapObjectBag throws before any field is
		// set.
		super(mapObjectBag.getTagStackControl());
		this.mapObjectBag = mapObjectBag;

	}
	// *** Selection Window Section <BEGIN> ***//

	public void addSelectionWindowListener(SelectionWindowListener listener) {
		listenerList.add(SelectionWindowListener.class, listener);
	}
	
	public void removeSelectionWindowListener(SelectionWindowListener listener) {
		listenerList.remove(SelectionWindowListener.class, listener);
	}
	
	protected void fireSelectionWindow(Point2D.Double ptHandle, Point2D.Double ptTag) {
		SelectionWindowListener[] selectionWindowListeners;

		// getListeners returns a new array, so a listener added or removed during the loop does
		// not change this round of calls.
		selectionWindowListeners = listenerList.getListeners(SelectionWindowListener.class);
		for (int index = 0; index < selectionWindowListeners.length; index++) {
			selectionWindowListeners[index].selectionMade(ptHandle, ptTag);
		}
	}
	
	// *** Selection Window Section <END> ***//
	
	// *** Selection Points Section <BEGIN> ***//
	
	public void addSelectionTerminatedListener(SelectionTerminatedListener listener) {
		listenerList.add(SelectionTerminatedListener.class, listener);
	}
	
	public void removeSelectionTerminatedListener(SelectionTerminatedListener listener) {
		listenerList.remove(SelectionTerminatedListener.class, listener);
	}
	
	protected void fireSelectionTerminated(SelectionPoint[] points) {
		SelectionTerminatedListener[] selectionTerminatedListeners;

		// Listeners are called in the array order that EventListenerList returns.
		selectionTerminatedListeners = listenerList.getListeners(SelectionTerminatedListener.class);
		for (int index = 0; index < selectionTerminatedListeners.length; index++) {
			selectionTerminatedListeners[index].selectionTerminated(points);
		}
	}
	
	// *** Selection Points Section <END> ***//
	
	// *** Selection Items Section <BEGIN> ***//
	
	public void addSelectionItemsListener(SelectionItemsListener listener) {
		listenerList.add(SelectionItemsListener.class, listener);
	}
	
	public void removeSelectionItemsListener(SelectionItemsListener listener) {
		listenerList.remove(SelectionItemsListener.class, listener);
	}
	
	protected void fireSelectionItems(GraphicsItem[] graphicsItems) {
		SelectionItemsListener[] selectionItemsListeners;

		// Every registered listener receives the same array instance.
		selectionItemsListeners = listenerList.getListeners(SelectionItemsListener.class);
		for (int index = 0; index < selectionItemsListeners.length; index++) {
			selectionItemsListeners[index].selectionItems(graphicsItems);
		}
	}
	
	// *** Selection Items Section <END> ***//
	
	@Override
	public boolean isHighlightingObjects() {
		return this.doHighlightObjects;
	}
	
	protected void sendHandentsMessage() {
		try {
			MessageNotifier messageNotifier = MessageNotifier.getInstance();
			List<Object> list = new ArrayList<Object>();
			// The list layout is fixed: element 0 is a copy of the current items and element 1 is
			// the cContainer handle. The copy is taken before storeCurrent runs.
			list.add(new ArrayList<GraphicsItem>(mapObjectBag.graphicsItemStore.currentValues()));
			list.add(cContainer);
			mapObjectBag.graphicsItemStore.storeCurrent();
			messageNotifier.translateMsgParams(list, 0L, 0L, MessageNotifier.HANDENTS_SELECTION_TOOL);
			// Reached only if the message call did not throw. Otherwise the exception is printed
			// and the tool stays on the stack.
			this.selfDeactivation();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	public void triggerHandentsEvent() {
		
		Collection<GraphicsItem> selectedItems = mapObjectBag.graphicsItemStore.currentValues();
		// A null collection fires nothing, while an empty one fires an empty array.
		if (selectedItems != null) {
			GraphicsItem[] returnedItems = new GraphicsItem[selectedItems.size()];
			returnedItems = selectedItems.toArray(returnedItems);
			fireSelectionItems(returnedItems);
		}
		
	}

}
