package gim.swing.components;

import javax.swing.DefaultComboBoxModel;

/**
 * Combo box model that keeps its elements in their natural order: addElement inserts after the
 * elements that compare lower or equal. An element inserted at the front becomes the selection, so
 * after a refill the first element in order is selected.
 */
public class SortedComboBoxModel<E extends Comparable<? super E>> extends DefaultComboBoxModel<E> {
	private static final long serialVersionUID = 1L;

	@Override
	public void addElement(E element) {
		int index = 0;
		while (index < getSize() && getElementAt(index).compareTo(element) <= 0) {
			index++;
		}
		insertElementAt(element, index);
		if (index == 0 && element != null) {
			setSelectedItem(element);
		}
	}
}
