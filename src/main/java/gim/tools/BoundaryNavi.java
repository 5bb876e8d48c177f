/*
 * Keeps a bounded back-and-forward history of map view boundaries. add drops the entries after the
 * current position, removes the oldest one at the twenty-entry limit and moves to the new entry.
 * movePosition steps through the list, and both methods refresh the backward and forward flags.
 * Changes are reported through the shared MessageNotifier or to registered StateListeners,
 * depending on the output action given at construction.
 */
package gim.tools;

import gim.MessageNotifier;
import gim.core.FlaggedBoundary;
import gim.tools.SelectionTerminatedNotification.OutputAction;

import javax.swing.event.EventListenerList;

public class BoundaryNavi {
	/**
	 * Static, so every instance shares this limit.
	 */
	private static int maxCapacity =20;
	private java.util.ArrayList<gim.core.BoundaryInfo> boundaries;
	/**
	 * Index of the current entry in boundaries; add sets it to the last index.
	 */
	private int position =0;
	public boolean backward =false, forward =false;
	protected EventListenerList listenerList = new EventListenerList();
	private OutputAction outputAction;

	public BoundaryNavi(OutputAction outputAction) {
		boundaries =new java.util.ArrayList<gim.core.BoundaryInfo>(maxCapacity);
		this.outputAction =outputAction;
	}
	
	public void reset() {
		// In MESSAGE mode the history is kept and only its current size and position are
		// announced; clearing happens only in EVENT mode.
		if (outputAction == OutputAction.MESSAGE) {
			MessageNotifier notifier = MessageNotifier.getInstance();
			notifier.translateMsgParams(null, boundaries.size(), position, MessageNotifier.CHANGED_ZOOMSTACKORPOSITION_MSG);
		} else if (outputAction == OutputAction.EVENT) {
			boundaries.clear();
			backward =false;
			forward =false;
			position =0;
			fireUpdate();
		}
	}
	
	private void manageButtons() {
		if (boundaries.size() > 0) {
			// backward needs an entry before the current one; forward needs an entry after the current one.
			if (position > 0) backward =true; else backward =false;
			if (position < boundaries.size()-1) forward =true; else forward =false;
		} else {
			backward =false;
			forward =false;
		}
	}
	
	public void add(gim.core.FlaggedBoundary eBoundary) {
		if (isAllowed(eBoundary)) {
			// Adding after stepping back discards the entries ahead: with five entries at position
			// 2, entries 4 and 3 are removed before the new one is appended.
			while (boundaries.size()-1 > position) { //if new record is added, records appearing to the right of actual one are to be removed
				boundaries.remove(boundaries.size()-1);
			}
			// At twenty entries the oldest is dropped, so the list never grows past the limit.
			if (boundaries.size()==maxCapacity) {
				boundaries.remove(0);
			}
			boundaries.add(new gim.core.BoundaryInfo(eBoundary));
			position =boundaries.size()-1;
			manageButtons();
			if (outputAction == OutputAction.MESSAGE) {
				MessageNotifier notifier = MessageNotifier.getInstance();
				notifier.translateMsgParams(null, boundaries.size(), position, MessageNotifier.CHANGED_ZOOMSTACKORPOSITION_MSG);
			} else if (outputAction == OutputAction.EVENT) {
				fireUpdate();
			}
		}
	}
	
	private boolean isAllowed(gim.core.FlaggedBoundary eBoundary) {
		boolean result =true;
		// An empty history accepts any boundary.
		if (boundaries.size()>0) {
			FlaggedBoundary currentBoundary =boundaries.get(position).boundary;
			// A boundary is rejected only when all four bounds exactly match the current
			// entry.
			if (currentBoundary.xMin==eBoundary.xMin && currentBoundary.xMax==eBoundary.xMax &&
			currentBoundary.yMin==eBoundary.yMin && currentBoundary.yMax==eBoundary.yMax)
			    result =false;
		} else {
		    result =true;
		}
		return result;
	}
	
	/**
	 * Clamps the target to the ends of the list and returns the boundary reached, or null when the
	 * position stays the same. For example, with five entries at position 3, a step of +4 stops at
	 * 4.
	 */
	public FlaggedBoundary movePosition(int step) {
		FlaggedBoundary result =null;
		int newPos;
		if (step < 0) {
			newPos = Math.max(0, position+step);
		} else {
			newPos = Math.min(boundaries.size()-1, position+step);
		}
		if (position != newPos) {
			position =newPos;
			result =boundaries.get(position).boundary;
			manageButtons();
			if (outputAction == OutputAction.MESSAGE) {
				MessageNotifier notifier = MessageNotifier.getInstance();
				notifier.translateMsgParams(null, boundaries.size(), position, MessageNotifier.CHANGED_ZOOMSTACKORPOSITION_MSG);
			} else if (outputAction == OutputAction.EVENT) {
				fireUpdate();
			}
		}
		return result;
	}
	
	public void addListener(StateListener aListener) {
		listenerList.add(StateListener.class, aListener);
	}
	
	public void removeListener(StateListener aListener) {
		listenerList.remove(StateListener.class, aListener);
	}
	
	/**
	 * Calls changed on each registered StateListener, in the order of the array the listener list
	 * returns.
	 */
	private void fireUpdate() {
		StateListener[] lst = listenerList.getListeners(StateListener.class);
		for(int idx=0; idx<lst.length; idx++) {
			lst[idx].changed();
		}
	}
}
