/*
 * Callback taking the previous and new boundary of a changed map view.
 */
package gim.tools;

import gim.core.FlaggedBoundary;

import java.util.EventListener;

public interface ViewChangedListener extends EventListener {

	void viewChanged(FlaggedBoundary oldViewBoundary, FlaggedBoundary newViewBoundary);
}
