/*
 * Forwards checkbox clicks in the layer table to LayerTableModel: column 0 toggles layer
 * visibility, column 1 toggles info querying, and other columns do nothing.
 */
package gim.wms.dialog;

import gim.swing.components.AbstractCheckBoxColumn;

import javax.swing.table.TableModel;

/*
 * Klasa odpowiedzialna za sterowanie kliknięciem myszy na kolejnych kolumnach
 */
public class LayerTableCheckBoxColumns extends AbstractCheckBoxColumn {
	
	@Override
	public void updateCell(TableModel tableModel, int rowIndex, int colIndex, boolean isActive){
		
		// The model must be a LayerTableModel, or the cast throws ClassCastException for these two
		// columns.
		if (colIndex == 0){
			((LayerTableModel)tableModel).updateLayerActive(isActive, rowIndex);			
			
		}else if( colIndex == 1){
			((LayerTableModel)tableModel).updateInfoActive(isActive, rowIndex);			
		}
		
	}
  	
}
