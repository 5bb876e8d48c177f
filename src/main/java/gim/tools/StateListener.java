/*
 * Abstract listener with a single no-argument callback that signals a change.
 */
package gim.tools;

import java.util.EventListener;

public abstract class StateListener implements EventListener {

	public abstract void changed();
}
