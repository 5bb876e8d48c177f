/*
 * Adapts a Vector of WMSDef entries to a Swing table of three columns: visible and printable
 * checkboxes plus the service name. Checkbox edits are written straight into the WMSDef objects,
 * and each mutating method fires a table event so attached views repaint. Column order in colNames
 * and colTypes must match the indexes used in getValueAt and setValueAt.
 */
package gim.wms.dialog;

import gim.wms.WMSDef;

import java.util.List;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 *
 * Model tabeli dla Dialogu WMS
 */
public class WMSTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 2857516466300144569L;

	public String[] colNames = { "Widoczny", "Drukowalny", "Nazwa serwisu" };

	/**
	 * Boolean.class makes JTable render and edit the first two columns as checkboxes, so
	 * setValueAt receives Boolean values.
	 */
	public Class<?>[] colTypes = { Boolean.class, Boolean.class, String.class };

	private Vector<WMSDef> wmsData;

	public WMSTableModel(Vector<WMSDef> layersData) {
		// Keeps the caller's Vector itself, so changes made outside the model show up without
		// firing any table event.
		wmsData = layersData;
	}

	public int getColumnCount() {
		return colNames.length;
	}

	public int getRowCount() {
		return wmsData.size();
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Column 2, the name, is read-only.
		return columnIndex == 0 || columnIndex == 1;
	}

	public void setValueAt(Object value, int row, int col) {
		WMSDef data = wmsData.elementAt(row);
		switch (col) {
		case 0:
			// Unboxing assumes a non-null Boolean, which the checkbox editor supplies.
			if ((Boolean) value)
				data.status = WMSDef.State.WMS_ON;
			else
				data.status = WMSDef.State.WMS_OFF;
			fireTableChanged(new TableModelEvent(this, row));
			break;
		case 1:
			data.printable = ((Boolean) value).booleanValue();
			fireTableChanged(new TableModelEvent(this, row));
			break;
		}
	}

	public String getColumnName(int col) {
		return colNames[col];
	}

	public Class<?> getColumnClass(int col) {
		return colTypes[col];
	}

	public Object getValueAt(int row, int col) {
		WMSDef data = wmsData.elementAt(row);
		switch (col) {
		case 0:
			// Any status other than WMS_ON shows as unchecked.
			return (Boolean)(data.status == WMSDef.State.WMS_ON);
		case 1:
			return data.printable;
		case 2:
			return data.name;
		}
		return null;
	}

	/**
	 * Replaces the vector with an empty one; i is only its initial capacity. A data change event is fired.
	 */
	public void setRowCount(int i) {
		wmsData = new Vector<WMSDef>(i);
		fireTableDataChanged();
	}

	public void insertRow(WMSDef data) {
		wmsData.add(data);
		fireTableDataChanged();
	}

	public WMSDef getRow(int i) {
		WMSDef data = wmsData.get(i);
		return data;
	}

	public void updateRow(WMSDef wms, int i) {
		// Removing and then inserting at the same index replaces row i in place.
		wmsData.remove(i);
		wmsData.insertElementAt(wms, i);
		fireTableDataChanged();
	}

	public Vector<WMSDef> getData() {
		return wmsData;
	}

	public void remove(int row) {
		wmsData.remove(row);
		fireTableDataChanged();
	}

	public void removeAll() {
		wmsData.clear();
		fireTableDataChanged();
	}

	public void setData(List<WMSDef> wmsesStruct) {
		// Copies the list, so later changes to the argument do not reach the table.
		wmsData = new Vector<WMSDef>(wmsesStruct);
		fireTableDataChanged();
	}
}
