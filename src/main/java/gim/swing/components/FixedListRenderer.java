package gim.swing.components;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Combo box renderer that always shows a fixed text in the closed combo (a prompt such as
 * "&lt;Wybór zasięgu...&gt;"), while the drop-down list shows the items themselves.
 */
public class FixedListRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	private final String fixedText;

	public FixedListRenderer(String fixedText) {
		this.fixedText = fixedText;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// index -1 is the combo's own display area, not a row of the list.
		return super.getListCellRendererComponent(list, index == -1 ? fixedText : value, index, isSelected,
				cellHasFocus);
	}
}
