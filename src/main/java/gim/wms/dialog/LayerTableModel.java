package gim.wms.dialog;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Rows are read straight from the shared layersData vector, so changes made to it elsewhere appear
 * only after a fire...Changed call.
 */
public class LayerTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 2857516466300144569L;

	//Nazwy kolumn
	public String colNames[] = {"<html>Widoczna</html>","<html>Info</html>", "<html><center>Warstwa"};
	
	/* Typy kolumn w tabeli,
	 * oznaczaja klassy jakiego typu
	 * wartosc przecjuje dana kolumna
	 * Domyslnie JTable z wykorzystaniem metody getColumnClass
	 * przydziela odpowiednie renderery
	 */
	public Class<?> colTypes[] = {Boolean.class,Boolean.class, String.class};
	
	//Wektor ze wszyskimi parametrami warstw
	Vector<LayerDescription> layersData;
	
	//Konstruktor przyjmuje wektor trzymający wszystkie warstwy
	public LayerTableModel(Vector<LayerDescription> layersDescription){
		super();
		this.layersData = layersDescription;
	}
	
	//Zwraca ilosc kolumn	
	@Override
	public int getColumnCount() {
		return colNames.length;
	}

	//Zwraca ilosc wierszy
	@Override
	public int getRowCount() {
		return layersData.size();
	}

	//Sprawdza czy podana nazwa jest oznaczone 
	//przez min jedna warstwe jako queryable
	//jesli tak zwraca true
	private boolean isQueryable(String queryableLayerName){
		if (layersData.size() >0){
			// Queryable names come only from the first row's comma-separated list. For example,
			// "roads,rivers" makes both names queryable; matching is exact, so spaces around a
			// comma stay part of the name.
			StringTokenizer allQueryables = new StringTokenizer(layersData.get(0).allQueryableLayers, ",");
			String qLayer = "";
			while (allQueryables.hasMoreTokens()) {	
				qLayer = allQueryables.nextToken();
				if (queryableLayerName.equals(qLayer)){
					return true;
				}
			}
		}		
		return false;
	}
	//Zwraca true jesli podana wartosc jest edytowalna
	//Kolumna Widoczna jest zawsze edytowalna,
	//kolumna Info tylko dla warstw queryable
	@Override
	public boolean isCellEditable(int row, int col) {
		if (col == 0){
			return true;
		}
		if (col == 1){
			// The Info box can be edited only for layers named in the queryable list.
			boolean active = isQueryable(layersData.get(row).getName());
			return active;
		}
		return false;
	} 
	
	@Override
	public void setValueAt(Object aValue, int row, int col){
		boolean selected = false;		
		switch (col) {
			case 0:							
				// The value must be a Boolean; edits to other columns are ignored.
				selected = (Boolean)aValue;
				updateLayerActive(selected, row);				
				break;
			case 1:
				selected = (Boolean)aValue;
				updateInfoActive(selected, row);
				break;
		}
		
	}
	
	//Uaktualniana warstwa InfoActive
	//Jesli flag queryable jest true, to ustawia warstwe jako aktywna
	//czyli teraz jak jest aktywna warstwa Info, to musi byc on wlaczona
	public void updateInfoActive(boolean queryableActive, int row){
		LayerDescription layerDesc = layersData.elementAt(row);
		layerDesc.setQueryableActive(queryableActive);
		// Aktywne Info wymaga widocznej warstwy
		if(queryableActive == true){						
			layerDesc.setActive(true);
		}
		
		//Rysuje tabele na nowo
		this.fireTableDataChanged();		
	}
	
	//Uaktualniana warstwa LayerActive
	//Jesli flag layerActive jest false, ustawia aktwna\InfoActive na false
	//Jesli flag layerActive jest true, to najpierw sprawdza czy
	//warstwa jest queryable, jesli jest, to ustawia widoczna i aktywna (QueryableActive)
	public void updateLayerActive(boolean layerAvtive, int row){
		LayerDescription layerDesc = layersData.elementAt(row);
		//Ustawia selected - flaga wykozystywana przy rysowaniu
		layerDesc.setActive(layerAvtive);

		// Hiding a layer also clears Info, while showing a queryable layer turns Info on as well.
		// For a layer that is not queryable, no refresh is fired here.
		if (layerAvtive == false){
			layerDesc.setQueryableActive(false);
			this.fireTableDataChanged();			
		 }else{ //layerActive = true
			//Sprawdza czy warstwa jest queryable
			boolean queryable = isQueryable(layersData.get(row).getName());
			//Jesli warstwa jest queryable, to ustawia aktywna\queryableActive
			if (queryable == true){
				layerDesc.setQueryableActive(true);					
				//rysuje tabele na nowo
				this.fireTableDataChanged();
			}
		}
		
	}
	
	@Override
	public String getColumnName(int col) {
		return colNames[col];
	}
	
	@Override
	public Class<?> getColumnClass(int col) {
		return colTypes[col];
	}
	
	@Override
	public Object getValueAt(int row,int col) {
		LayerDescription layerDesc = layersData.elementAt(row);
		switch (col) {
			case 0:
				return layerDesc.isActive();
			case 1:
				return layerDesc.isQueryableActive(); 	
			case 2:
				return layerDesc.getDescription();
			default:
				return null;
		}
	}
	
	public void setRowCount(int r){
		// The argument is only the initial capacity: the row count becomes 0, and the vector given
		// to the constructor is no longer shared.
		layersData = new Vector<LayerDescription>(r);
		fireTableDataChanged();
	} 
	
	public void insertRow(LayerDescription l){
		// Layers with an empty name are not added.
		if (l.getName().length() > 0){
			layersData.add(l);
			fireTableDataChanged();
		}
	}

	public void updateIndexes() {
		for(int i = 0; i < layersData.size(); i++){
			// Indexes are 1-based: row 0 gets 1.
			layersData.get(i).index = i+1;
			}		
		}
}
