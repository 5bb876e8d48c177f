package gim.swing.components;

import javax.swing.table.TableModel;

/**
 * Marks which table columns hold check boxes; subclasses decide how a value is written.
 */
public abstract class AbstractCheckBoxColumn {
	private int[] checkBoxColumns = new int[0];

	/**
	 * Set which columns are to be updated when there is a click in the column
	 * 
	 * @param checkBoxColumns
	 *            an integer array, 1 is for check box column
	 */
	public void setColumnsWithCheckBoxes(final int[] checkBoxColumns) {
		this.checkBoxColumns = checkBoxColumns;
	}

	public int[] getCheckBoxColumns() {
		return this.checkBoxColumns;
	}

	public boolean isBoolean(final int col) {
		// col must be below the array length; the default array is empty, so calling this before
		// setColumnsWithCheckBoxes throws.
		return checkBoxColumns[col] == 1;
	}

	public abstract void updateCell(TableModel model, int row, int col, boolean flag);
}
