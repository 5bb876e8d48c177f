package gim.tools;

import java.util.EventListener;

/**
 * Called with the boundary of a finished selection; a rectangle gives five points, the last
 * repeating the first.
 */
public interface SelectionTerminatedListener extends EventListener {

	/**
	 * 
	 * @param points Parametr opisuje tablicê punktów opakowanych w obiekty klasy
	 * SelectionPoint.
	 */
	void selectionTerminated(SelectionPoint[] points);

}
