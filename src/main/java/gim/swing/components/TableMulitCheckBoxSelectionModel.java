/*
 * Keeps a 0/1 array of selected view rows beside the standard selection so that a click in a
 * check-box column can apply the clicked cell's value to every selected row. The selection
 * overrides copy each change into that array. A single-row click on a row that is already selected
 * leaves the selection as it is, and clearSelection is ignored after a click unless a cancel is in
 * progress. setRowCount must size the array before any selection, and setTable installs the mouse
 * listener that joins the array, the table and the AbstractCheckBoxColumn.
 */
package gim.swing.components;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public class TableMulitCheckBoxSelectionModel extends DefaultListSelectionModel {

    private static final long serialVersionUID = 1204437815694628756L;
    /**
     * Set by setTable; the mouse listener reads the pointer position, index conversions and model
     * through it.
     */
    private JTable tblOfModel;
    /**
     * One slot per view row, 1 for selected and 0 otherwise; it stays empty until setRowCount, so
     * any selection before that call indexes past its end.
     */
    private int[] selectedRows = new int[0];
    /**
     * Last single-row index passed to setSelectionInterval, -1 until then; it is never reset here,
     * so after the first such call clearSelection acts only while isCancellingSelection is true.
     */
    private int clickedRow = -1;
    /**
     * True only for the length of the table's clearSelection call in the mouse listener.
     */
    private boolean isCancellingSelection = false;
    /**
     * Tells which model columns are check boxes and writes cell updates.
     */
    private AbstractCheckBoxColumn checkBoxColumns;

    public TableMulitCheckBoxSelectionModel(final AbstractCheckBoxColumn checkBoxColumns) {
        this.checkBoxColumns = checkBoxColumns;
    }

    @Override
    public void setSelectionInterval(final int index0, final int index1) {
        boolean isClickedAlreadySelected = false;
        // Only single-row intervals are checked: clicking row 3 while rows 1 to 4 are selected
        // keeps that selection, so the click in a check box can reach all four rows.
        if (index0 == index1) {
            isClickedAlreadySelected = this.isWithinCurrentSelectionInTable(index0);
            this.clickedRow = index0;
        }
        if (!isClickedAlreadySelected) {
            // The interval replaces the selection, so the mirror is cleared before the new rows
            // are marked.
            this.clearSelectionInTable();
            this.addSelectionInTable(index0, index1);
            super.setSelectionInterval(index0, index1);
        }
    }

    @Override
    public void removeSelectionInterval(final int index0, final int index1) {
        this.removeSelectionInTable(index0, index1);
        super.removeSelectionInterval(index0, index1);
    }

    // WARNING: need to find out when this function is called, I need it to be
    // called once if I press cancel
    @Override
    public void clearSelection() {
        // After a click and with no cancel in progress this does nothing, leaving both the array
        // and the base selection untouched.
        if (this.clickedRow == -1 || this.isCancellingSelection) {
            this.clearSelectionInTable();
            super.clearSelection();
        }
    }

    @Override
    public void addSelectionInterval(final int index0, final int index1) {
        this.addSelectionInTable(index0, index1);
        super.addSelectionInterval(index0, index1);
    }

    public void clearSelectionInTable() {
        // Zeroes the slots in place; the length stays tied to the last setRowCount.
        for (int i = 0; i < this.selectedRows.length; i++) {
            this.selectedRows[i] = 0;
        }
    }

    /**
     * Slots hold only 0 or 1, so the sum is the number of selected rows.
     */
    private int countSelectedRowsInTable() {
        int result = 0;
        for (int i = 0; i < this.selectedRows.length; i++) {
            result += this.selectedRows[i];
        }
        return result;
    }

    private boolean isWithinCurrentSelectionInTable(final int index) {
        return this.selectedRows[index] == 1;
    }

    private void addSelectionInTable(final int index0, final int index1) {
        // Walks from the smaller to the larger index inclusive, in either argument order: (5, 2)
        // marks rows 2 to 5.
        for (int i = index0 <= index1 ? index0 : index1; i <= (index1 >= index0 ? index1 : index0); i++) {
            this.selectedRows[i] = 1;
        }
    }

    private void removeSelectionInTable(final int index0, final int index1) {
        for (int i = index0 <= index1 ? index0 : index1; i <= (index1 >= index0 ? index1 : index0); i++) {
            this.selectedRows[i] = 0;
        }
    }

    public void setRowCount(final int rowCount) {
        // A new array drops every earlier mark; its length must cover every view row the table can
        // select.
        this.selectedRows = new int[rowCount];
        this.clearSelectionInTable();
    }

    public void setTable(final JTable table) {
        this.tblOfModel = table;
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                // View row and column under the pointer.
                int row = TableMulitCheckBoxSelectionModel.this.tblOfModel.rowAtPoint(e.getPoint());
                int col = TableMulitCheckBoxSelectionModel.this.tblOfModel.columnAtPoint(e.getPoint());
                // The check-box settings are indexed by model column, so the view column is
                // converted first.
                int modelCol = TableMulitCheckBoxSelectionModel.this.tblOfModel.convertColumnIndexToModel(col);
                TableModel m = TableMulitCheckBoxSelectionModel.this.tblOfModel.getModel();
                // WARNING: try to move this into table model so that it is
                // consistent?
                if (TableMulitCheckBoxSelectionModel.this.checkBoxColumns.isBoolean(modelCol)) {
                    int modelRow = TableMulitCheckBoxSelectionModel.this.tblOfModel.convertRowIndexToModel(row);
                    // Reads the clicked cell's value in model coordinates as it stands when the
                    // listener runs; the cell must hold a non-null Boolean.
                    boolean flag = (Boolean) m.getValueAt(modelRow, modelCol);
                    int[] cols = TableMulitCheckBoxSelectionModel.this.checkBoxColumns.getCheckBoxColumns();
                    // Rows are updated only when the clicked cell itself is editable.
                    if (m.isCellEditable(modelRow, modelCol) && cols[modelCol] == 1) {
                        // Walks view rows and passes the clicked value to updateCell for each
                        // selected row whose cell is editable: with rows 1, 2 and 4 selected and a
                        // true value clicked in row 2, all three rows get true.
                        for (int i = 0; i < TableMulitCheckBoxSelectionModel.this.selectedRows.length; i++) {
                            if (TableMulitCheckBoxSelectionModel.this.selectedRows[i] == 1
                                            && m.isCellEditable(TableMulitCheckBoxSelectionModel.this.tblOfModel.convertRowIndexToModel(i), modelCol)) {
                                TableMulitCheckBoxSelectionModel.this.checkBoxColumns.updateCell(m,
                                                TableMulitCheckBoxSelectionModel.this.tblOfModel.convertRowIndexToModel(i), modelCol, flag);
                            }
                        }
                    }
                } else {
                    // WARNING: another anti-toggling mesaures NOT elegant,
                    // improve later
                    if (TableMulitCheckBoxSelectionModel.this.countSelectedRowsInTable() == TableMulitCheckBoxSelectionModel.this.selectedRows.length
                                    && !e.isShiftDown() && !e.isControlDown()) {
                        // With every row selected and no Shift or Ctrl, the click is taken as a
                        // cancel, so the next clearSelection goes through.
                        TableMulitCheckBoxSelectionModel.this.isCancellingSelection = true;
                    }
                    // Reaches the override above, which clears only if no row has been clicked yet
                    // or a cancel is flagged.
                    TableMulitCheckBoxSelectionModel.this.tblOfModel.clearSelection();
                    // Reset at once so that later clearSelection calls stay blocked.
                    TableMulitCheckBoxSelectionModel.this.isCancellingSelection = false;
                    // Selects only the clicked row through setSelectionInterval; if that row is
                    // already marked, the existing selection is kept.
                    TableMulitCheckBoxSelectionModel.this.tblOfModel.changeSelection(row, col, false, false);
                }
            }
        });
    }

}
