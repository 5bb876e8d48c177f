/*
 * Selects all of a JTextField's text when it gains focus, so typing replaces it; any other source
 * fails the cast.
 */
package gim.swing.components;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

public class GimEditFocusListener implements FocusListener {

	@Override
	public void focusGained(FocusEvent e) {
		Object c = e.getSource();
		((JTextField) c).selectAll();
	}

	@Override
	public void focusLost(FocusEvent e) {
	}

}
