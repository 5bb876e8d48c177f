/*
 * A modal Swing dialog that defines or edits one WMS service. The user enters a name, a URL, a
 * protocol version and optional display limits, fetches the service's layers into a table, ticks
 * which ones to show and query, and reorders them. loadLayers calls
 * GimDefaultImpl.getWMSAvailableLayers and fills the format combo with PNG, GIF or JPEG formats.
 * In edit mode it merges the downloaded layers with the stored ones, keeping the stored order and
 * ticks. The OK handler validates the input, builds a WMSDef from the table rows and passes it to
 * the parent WMSDialog through addWMS or update. Callers set editMode, currentWMSName and
 * currentWMSIndex before loading, because both loading and saving branch on them.
 */
package gim.wms.dialog;

import gim.GimDefaultImpl;
import gim.core.Boundary;
import gim.print.BaseDialog;
import gim.swing.components.AbstractCheckBoxColumn;
import gim.swing.components.TableMulitCheckBoxSelectionModel;
import gim.util.JavaToCError;
import gim.wms.WMSDef;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.xml.ws.Holder;

public class LayerDialog extends BaseDialog {
	
    /**
     * Logger named after the package; used only to record exceptions swallowed by loadLayers.
     */
    private final static Logger log = Logger.getLogger(LayerDialog.class.getPackage().getName());
	private static final long serialVersionUID = -1345442176601339495L;
	// main JPanels
	private JPanel pnMain = null;
	private JPanel pnFields = null;
	private JPanel pnTable = null;

	// labels
	private JLabel lbName = null;
	private JTextField txtName = null;

	private JLabel lbFormat = null;

	private JTextField txtFromLimit = null;
	private JLabel lbFromLimit = null;

	private JTextField txtToLimit = null;
	private JLabel lbToLimit = null;

	private JLabel lbMetersLimit = null;
	/**
	 * Holds only the server formats that pass isSupportedType; OK refuses to save while nothing is
	 * selected here.
	 */
	private JComboBox cmbFormat = null;

	/**
	 * Filled with 1.1.1 and 1.3.0 in getFields; the selected item is sent with the layer request
	 * and stored in the WMSDef.
	 */
	private JComboBox cmbVersion = null;
	private JLabel lbVersion = null;
	
	private JButton btConnect = null;
	/**
	 * Editable URL combo: Enter, focus loss, a list selection and the Connect button each start
	 * loadLayers with its text.
	 */
	private JComboBox cmbWMS = null;
	private JLabel lbWMS = null;
	private JTable tblLayers = null;

	private JPanel pnActionButtons = null;
	private JPanel pnNaviButtons = null;
	private JButton btUp = null;
	private JButton btDown = null;
	
	private JPanel pnAllButtons = null;
	private JButton btOk = null;
	private JButton btCancel = null;
	/**
	 * Supplies the default SRS; assigned only after initialize, so it is still null while the
	 * panels are being built.
	 */
	private GimDefaultImpl facade;
	/**
	 * Owner dialog that supplies the WMS table and the stored WMS list and receives the new or
	 * updated definition; null with the no-argument constructor.
	 */
	private WMSDialog parent = null;
	/**
	 * When true, loading restores the stored order and ticks of the WMS named currentWMSName, and
	 * OK calls parent.update instead of addWMS.
	 */
	public boolean editMode = false;
	/**
	 * Set by loadLayers from wmsIn; findCurrentWMS matches it without regard to case, and OK
	 * passes it to parent.update as the key of the entry being replaced.
	 */
	public String currentWMSName = null;
	/**
	 * Snapshot of parent.getWMSes() taken by loadLayers in edit mode and searched by
	 * findCurrentWMS.
	 */
	private Vector<WMSDef> wmses;
	/**
	 * Guards loadLayers against re-entry: a call made while a load is running returns without
	 * doing anything.
	 */
	private boolean isDuringLoading = false;
	/**
	 * Position of the edited WMS in parent.getWMSes(); OK reads its state and printable flag from
	 * there and stores the index in the new WMSDef.
	 */
	public int currentWMSIndex = 0;

	/**
	 * Last URL loaded by Enter or by focus loss; focus loss reloads only when the trimmed editor
	 * text differs, so leaving an unchanged field does not fetch again.
	 */
	private String lastWMSAddress = "";

	/**
	 * Every format returned by the last load, before filtering; cleared by reset and refilled by
	 * each load.
	 */
	private List<String> formats = new ArrayList<String>();
	/**
	 * The table's TableMulitCheckBoxSelectionModel, captured in getTable; moveRows rewrites it so
	 * the moved rows stay selected.
	 */
	private ListSelectionModel selectionModel;
	/**
	 * Set for the length of moveRows; the Up and Down handlers ignore clicks while it is true.
	 */
	private boolean isDuringMoveLayer = false;
	/**
	 * Kept in a field so that setWMSUrl can detach it while it selects a URL in code, which keeps
	 * that selection from starting a load.
	 */
	private ActionListener wmsComboActionListener;
	
	/**
	 * This method initializes
	 * 
	 */
	public LayerDialog() throws IntrospectionException {
		super();
		// facade and parent stay null on this path, so only the layout is usable; the OK handler
		// and loadLayers dereference both.
		initialize();
	}

	/**
	 * This method initializes
	 * 
	 */
	public LayerDialog(WMSDialog parent, GimDefaultImpl facade)
			throws IntrospectionException {
		super(parent);
		// Modal, so a caller's setVisible(true) blocks until OK or Cancel closes the dialog.
		setModal(true);
		initialize();
		// initialize runs before these assignments; only the event handlers read facade and parent
		// later.
		this.facade = facade;
		this.parent = parent;
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() throws IntrospectionException {
		// Set before pack, so pack sizes the dialog to the preferred layout but not below 700 by
		// 650.
		setMinimumSize(new Dimension(700, 650));
		setTitle("Konfiguracja serwisu WMS"); //$NON-NLS-1$
		getContentPane().add(getMainPanel());
		pack();
		setName("Konfiguracja serwisu WMS"); //$NON-NLS-1$
		// Must follow pack, because center reads the packed size.
		center();
		// Editable, so a URL missing from the predefined list can be typed; Enter, focus loss and
		// Connect all read the editor text.
		cmbWMS.setEditable(true);
	}

	/**
	 * Puts the dialog's centre at the screen's centre: for a 1920x1080 screen and a 700x650 dialog
	 * the origin is (610, 215). The full screen size is used, so taskbars are not subtracted.
	 */
	private void center() {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        int screenHeight = screenSize.height;
        int screenWidth = screenSize.width;
        setLocation(screenWidth/2-this.getSize().width/2, screenHeight/2-this.getSize().height/2);				
	}
	
	/**
	 * This method initializes pnMain
	 * 
	 * @return JPanel
	 */
	private JPanel getMainPanel() throws IntrospectionException {
		if (pnMain == null) {
			// One column of three rows: the fields on top, the layer table in the middle with all
			// the weight so it takes extra space on resize, and the button bar at the bottom.
			pnMain = new JPanel(new GridBagLayout());
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.anchor = GridBagConstraints.NORTH;
			gridBagConstraints1.fill = GridBagConstraints.BOTH;
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = 0;
			gridBagConstraints1.gridheight = 1;
			gridBagConstraints1.gridwidth = 1;

			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.anchor = GridBagConstraints.CENTER;
			gridBagConstraints2.fill = GridBagConstraints.BOTH;
			gridBagConstraints2.gridx = 0;
			gridBagConstraints2.gridy = 1;
			gridBagConstraints2.gridheight = 1;
			gridBagConstraints2.weightx = 1;
			gridBagConstraints2.weighty = 1;

			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.fill = GridBagConstraints.BOTH;
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.gridy = 2;
			gridBagConstraints3.gridheight = 1;
			gridBagConstraints3.gridwidth = 1;
			
			pnMain.add(getFields(), gridBagConstraints1);
			pnMain.add(getTable(), gridBagConstraints2);
			pnMain.add(getButtons(), gridBagConstraints3);
		}
		return pnMain;
	}

	/**
	 * This method initializes pnAllButtons
	 * 
	 * @return JPanel
	 */
	private JPanel getButtons() {
		if (pnAllButtons == null) {
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.anchor = GridBagConstraints.EAST;
			gridBagConstraints1.insets = new Insets(5, 0, 5, 5);
			gridBagConstraints1.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = 0;
			gridBagConstraints1.gridheight = 1;
			gridBagConstraints1.gridwidth = 1;

			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.insets = new Insets(5, 0, 5, 5);
			gridBagConstraints2.anchor = GridBagConstraints.EAST;
			gridBagConstraints2.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints2.gridx = 1;
			gridBagConstraints2.gridy = 0;
			gridBagConstraints2.gridheight = 1;
			gridBagConstraints2.gridwidth = 1;

			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.anchor = GridBagConstraints.WEST;
			gridBagConstraints3.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints3.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.gridy = 0;
			gridBagConstraints3.gridheight = 1;
			gridBagConstraints3.gridwidth = 1;

			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.insets = new Insets(5, 0, 5, 5);
			gridBagConstraints4.anchor = GridBagConstraints.WEST;
			gridBagConstraints4.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints4.gridx = 1;
			gridBagConstraints4.gridy = 0;
			gridBagConstraints4.gridheight = 1;
			gridBagConstraints4.gridwidth = 1;
			
			btOk = new JButton("OK"); //$NON-NLS-1$
			btOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The parent's selected row and row count are captured before any add or
					// update, so the reselection below can tell whether the count changed.
					WMSTableModel wmsModel = parent.getTableModel();
					JTable wmsTable = (JTable) parent.getTable();
					int wmsRow = wmsTable.getSelectedRow();
					int wmsRowCount = wmsModel.getRowCount();
					// An empty name only shows a message; nothing is validated or saved and the
					// dialog stays open.
					if (txtName.getText().length() > 0) {
						String fromLimit = txtFromLimit.getText();
						String toLimit = txtToLimit.getText();
						// An empty limit field stays 0, which the range check treats as no bound.
						int fromLimitInt = 0; 
						int toLimitInt = 0;
						try {
							if (fromLimit.length() > 0) {
								// new Integer accepts only a decimal integer; text such as "1.5"
								// or "abc" throws, the catch shows an error and the dialog stays
								// open.
								fromLimitInt = (new Integer(fromLimit)).intValue();
							}
							if (toLimit.length() > 0) {
								toLimitInt = (new Integer(toLimit)).intValue();
							}
						} catch (Exception e1) {
							showMessageDialog(LayerDialog.this, "Nie wprowadzono poprawnych wartości dla "
									+ "zakresu w jakim wyświetalać WMS.\n",
									"Komunikat",TrayIcon.MessageType.ERROR.ordinal());
							return;
						}
						// Rejected only when both bounds are non-zero and from exceeds to: 5000 to
						// 1000 fails, 5000 to 0 passes because 0 means unbounded, and equal values
						// pass.
						if (fromLimitInt > toLimitInt && fromLimitInt != 0
								&& toLimitInt != 0) {
							showMessageDialog(LayerDialog.this, "Wartość od jakiej pokazywać WMS musi być mniejsza od wartości do jakiej pokazywać WMS lub równa zero.\n",
									"Komunikat",TrayIcon.MessageType.ERROR.ordinal());
							return;
						}
						if (cmbFormat.getSelectedIndex() == -1) {
							showMessageDialog(LayerDialog.this, "Nie wybrano formatu.", "Komunikat", TrayIcon.MessageType.ERROR.ordinal());							
							return;
						}
						// At least one layer in layersData must report isActive; otherwise a
						// message is shown and nothing is saved.
						LayerTableModel tm = (LayerTableModel) tblLayers.getModel();
						int counter = 0;
	                    for (int i = 0; i<tm.layersData.size(); i++) {
	                    	if (tm.layersData.get(i).isActive()) {
	                    		counter++;
	                    	}
	                    }
	                    if (counter == 0) {
	    					showMessageDialog(LayerDialog.this, "Co najmniej jedna musi być widoczna.", "Komunikat", TrayIcon.MessageType.ERROR.ordinal());							
	                    	return;
	                    }
						
						// Every row goes into allLayers, rows ticked in column 0 also go into
						// selectedLayers, and rows ticked in column 1 into
						// selectedQueryableLayers. Each copy carries index i + 1, so the saved
						// order is the table order numbered from 1.
						List<LayerDescription> selectedQueryableLayers = new ArrayList<LayerDescription>();
						List<LayerDescription> selectedLayers = new ArrayList<LayerDescription>();
						List<LayerDescription> allLayers = new ArrayList<LayerDescription>();
						boolean wasAnythingSelected = false;
						for (int i = 0; i< tm.getRowCount(); i++) {
							// Columns 0 and 1 must hold Boolean values; the cast and unboxing
							// assume it.
							if ((Boolean)tm.getValueAt(i, 0) == true) {
								wasAnythingSelected = true;
								selectedLayers.add(
									new LayerDescription(
										tm.layersData.get(i).getName(), 
										tm.layersData.get(i).getDescription(),
										tm.layersData.get(i).wmsMapURL,
										tm.layersData.get(i).wmsFeatureInfoURL,
										tm.layersData.get(i).wmsFeatureInfoFormat,
										tm.layersData.get(i).allQueryableLayers,
										tm.layersData.get(i).imageFormat,
										((Boolean)tm.getValueAt(i, 0)).booleanValue(),
										((Boolean)tm.getValueAt(i, 1)).booleanValue(),
										tm.layersData.get(i).getBoundary(), 
										tm.layersData.get(i).getMaxWidth(), 
										tm.layersData.get(i).getMaxHeight(), 
										i + 1));
							}
							if ((Boolean)tm.getValueAt(i, 1) == true) {
								selectedQueryableLayers.add(
									new LayerDescription(
										tm.layersData.get(i).getName(), 
										tm.layersData.get(i).getDescription(),
										tm.layersData.get(i).wmsMapURL,
										tm.layersData.get(i).wmsFeatureInfoURL,
										tm.layersData.get(i).wmsFeatureInfoFormat,
										tm.layersData.get(i).allQueryableLayers,
										tm.layersData.get(i).imageFormat,
										((Boolean)tm.getValueAt(i, 0)).booleanValue(),
										((Boolean)tm.getValueAt(i, 1)).booleanValue(),
										tm.layersData.get(i).getBoundary(), 
										tm.layersData.get(i).getMaxWidth(), 
										tm.layersData.get(i).getMaxHeight(), 
										i + 1));
							}
							allLayers.add(
								new LayerDescription(
										tm.layersData.get(i).getName(), 
										tm.layersData.get(i).getDescription(),
										tm.layersData.get(i).wmsMapURL,
										tm.layersData.get(i).wmsFeatureInfoURL,
										tm.layersData.get(i).wmsFeatureInfoFormat,
										tm.layersData.get(i).allQueryableLayers,
										tm.layersData.get(i).imageFormat,
										((Boolean)tm.getValueAt(i, 0)).booleanValue(),
										((Boolean)tm.getValueAt(i, 1)).booleanValue(),
										tm.layersData.get(i).getBoundary(), 
										tm.layersData.get(i).getMaxWidth(), 
										tm.layersData.get(i).getMaxHeight(), 
										i + 1));
						}
						// layers are selected so we can add WMS to table
						if (wasAnythingSelected) {
							// Starts from Boundary.extreme() and aggregates the boundary of each
							// visible layer, so the extent of the WMS comes from the visible
							// layers only.
							Boundary layersBoundary = Boundary.extreme();
							for (int i = 0; i < selectedLayers.size(); i++) {
								Holder<Boundary> layerBoundary = new Holder<Boundary>(selectedLayers
										.get(i).getBoundary());
								layersBoundary.aggregate(layerBoundary.value);
							}
							// The maximum image size comes from the first visible layer alone, not
							// the largest among them.
							int maxWidth = 0;
							int maxHeight = 0;
							if (selectedLayers.size() > 0) {
								maxWidth = selectedLayers
										.get(0).getMaxWidth();
								maxHeight = selectedLayers
										.get(0).getMaxHeight();
							}
							// A new definition starts as WMS_OFF and not printable; in edit mode
							// the stored entry's state and flag are copied so the edit keeps them.
							WMSDef.State wmsVisible = WMSDef.State.WMS_OFF;
							boolean wmsPrintable = false;

							if (editMode) {
								Vector<WMSDef> wmses = parent.getWMSes();
								// If currentWMSIndex is past the end of the list, the defaults
								// above are kept.
								if (wmses != null && wmses.size() > currentWMSIndex) {
									WMSDef wmsDef = wmses.get(currentWMSIndex); 
									wmsVisible = wmsDef.status;
									wmsPrintable = wmsDef.printable;
								}
							}
							// Service-level URLs and feature-info settings come from table row 0,
							// which exists because at least one row is ticked; the URL string is
							// the combo's selected item.
							WMSDef wms = new WMSDef(txtName.getText(), facade
									.getSrs(), (String) cmbVersion.getSelectedItem(),
									tm.layersData.get(0).wmsMapURL,
									tm.layersData.get(0).wmsFeatureInfoURL, 
									tm.layersData.get(0).wmsFeatureInfoFormat, 
									tm.layersData.get(0).allQueryableLayers,
									(String) cmbFormat.getSelectedItem(), cmbWMS.getSelectedItem().toString(),
									wmsVisible, currentWMSIndex, selectedLayers,
									allLayers, selectedQueryableLayers,
									layersBoundary, maxWidth, maxHeight,
									fromLimitInt, toLimitInt, wmsPrintable);
							// The name check runs only when adding; a duplicate shows a message
							// and keeps the dialog open. An edit passes the old name so the parent
							// can find the entry to replace.
							if (!editMode) {
								if (parent.existsWMSName(txtName.getText())) {
									showMessageDialog(LayerDialog.this, "WMS o nazwie: " + txtName.getText() + " już istnieje", 
											"Komunikat",TrayIcon.MessageType.ERROR.ordinal());
									return;
								}
								parent.addWMS(wms);
							} else {
								parent.update(wms, currentWMSName);
							}
						}
						// Reselects a row in the parent table: the previous row if the row count
						// is unchanged, otherwise the last row. Example: 3 rows with row 1
						// selected; after an add the count is 4, so row 3 is selected.
						if (wmsRow != -1 || wmsModel.getRowCount() != 0) {
							wmsTable
									.changeSelection(
											(wmsRow != -1 && wmsRowCount == wmsModel
													.getRowCount()) ? wmsRow
													: wmsModel.getRowCount() - 1,
											0, false, false);
							parent.enabledChangeButton();
						}
						closeDialog();
					} else {
						showMessageDialog(LayerDialog.this, "Proszę wprowadzić nazwę serwisu", "Komunikat", TrayIcon.MessageType.ERROR.ordinal());							
					}
				}
			});
			normalizeButtonSize(btOk);
			
			btCancel = new JButton("Anuluj"); //$NON-NLS-1$
			btCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					closeDialog();
				}
			});
			normalizeButtonSize(btCancel);

			btDown = new JButton("v");
	        btDown.setMargin(new java.awt.Insets(1, 13, 1, 12));
			btUp = new JButton("^");
			// Both arrows start disabled; the table's selection listener enables them once rows
			// are selected.
			btDown.setEnabled(false);
			btUp.setEnabled(false);
	        btUp.setMargin(new java.awt.Insets(1, 11, 1, 10));
			
			pnNaviButtons = new JPanel(new GridBagLayout());
			// Down is at gridx 1 and Up at gridx 0, so Up is shown on the left even though it is
			// added second.
			pnNaviButtons.add(btDown, gridBagConstraints4);
			pnNaviButtons.add(btUp, gridBagConstraints3);

			pnActionButtons = new JPanel(new GridBagLayout());
			pnActionButtons.add(btOk, gridBagConstraints1);
			pnActionButtons.add(btCancel, gridBagConstraints2);

			// Arrow buttons sit on the left of the bar and OK and Cancel on the right.
			pnAllButtons = new JPanel(new BorderLayout());
			pnAllButtons.add(pnNaviButtons, BorderLayout.WEST);
			pnAllButtons.add(pnActionButtons, BorderLayout.EAST);

			btUp.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Clicks that arrive while a move is running are ignored.
					if (!isDuringMoveLayer) {
						int[] indexesSelected = tblLayers.getSelectedRows();
						moveRows(WMSDialog.MoveDirection.UP, indexesSelected);
					}
				}
			});
			
			btDown.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (!isDuringMoveLayer) {
						int[] indexesSelected = tblLayers.getSelectedRows();
						moveRows(WMSDialog.MoveDirection.DOWN, indexesSelected);
					}
				}
			});

		}
		return pnAllButtons;
	}

	/**
	 * The flag makes clicks that arrive during a move do nothing. Rows are moved one pair at a
	 * time: removed from the old index and inserted at the new one, in the order of the selected
	 * indexes, or in reverse order when moving down.
	 */
	private synchronized void moveRows(WMSDialog.MoveDirection direction, int[] indexesSelected) {
		isDuringMoveLayer = true;
		LayerTableModel tm = (LayerTableModel) tblLayers.getModel();
		// MoveDirection.getNewPositions computes the target rows for the selected indexes within
		// the model's row count; when they equal the current indexes the table is left untouched.
		int[] newPositions = direction.getNewPositions(direction, indexesSelected, tm.getRowCount());
        if (arraysDiffer(newPositions, indexesSelected)) {
        	for (int j = 0; j<newPositions.length; j++) {
        		// Moving down handles the last selected row first, so a move does not shift rows
        		// still waiting to move. Example: rows 2 and 3 moving to 3 and 4: row 3 goes to 4,
        		// then row 2 goes to 3. Moving up works front to back for the same reason.
        		int i = direction == WMSDialog.MoveDirection.DOWN ? newPositions.length - 1 - j : j;
        		LayerDescription l = tm.layersData.remove(indexesSelected[i]);
        		tm.layersData.add(newPositions[i], l);
        	}
        	// The whole selection is cleared, then each moved row is selected again at its new
        	// position.
        	selectionModel.removeSelectionInterval(0, tm.getRowCount()-1);
        	for (int i = 0; i<newPositions.length; i++) {
        		selectionModel.addSelectionInterval(newPositions[i], newPositions[i]);
        	}
        	// Called before fireTableDataChanged, so the view repaints from a model that is
        	// already updated.
        	tm.updateIndexes();
        	tm.fireTableDataChanged();
        }
        isDuringMoveLayer = false;
	}

    /**
     * True when the lengths differ or any position holds a different value; two empty arrays count
     * as equal.
     */
    private boolean arraysDiffer(int[] array1, int[] array2) {
        boolean isDiffer = false;
        if (array1.length != array2.length) {
            return true;
        }
        for (int i=0; i < array1.length; i++) {
            if (array1[i] != array2[i]) {
                return true;
            }
        }
        return isDiffer;
	}

	/**
	 * This method initializes pnTable
	 * 
	 * @return JPanel
	 */
	private JPanel getTable() throws IntrospectionException {
		if (pnTable == null) {
			pnTable = new JPanel(new BorderLayout());
			// Starts empty; loadLayers resizes and fills the model.
			tblLayers = new JTable(new LayerTableModel(new Vector()));
			AbstractCheckBoxColumn checkBoxColumns = new LayerTableCheckBoxColumns();
			// Marks columns 0 and 1, the two Boolean columns the OK handler reads, as checkbox
			// columns and column 2 as text.
			checkBoxColumns.setColumnsWithCheckBoxes(new int[] {1, 1, 0});
			TableMulitCheckBoxSelectionModel tblSelMod = new TableMulitCheckBoxSelectionModel(checkBoxColumns);
			// The selection model needs its table reference before it is installed on that table.
			tblSelMod.setTable(tblLayers);
			tblLayers.setSelectionModel(tblSelMod);
			// Both checkbox columns are kept narrow, and the text column takes nearly all of the
			// width.
			TableColumn columnWithCheck1 = tblLayers.getColumnModel().getColumn(0);
			columnWithCheck1.setPreferredWidth(5);

			TableColumn columnWithCheck2 = tblLayers.getColumnModel().getColumn(1);
			columnWithCheck2.setPreferredWidth(5);

			TableColumn columnWithText = tblLayers.getColumnModel().getColumn(2);
			columnWithText.setPreferredWidth(550);
			
			this.selectionModel = tblLayers.getSelectionModel();
			ListSelectionListener listener = new ListSelectionListener() {

				// Up is disabled only when the selection is a contiguous block that starts at row
				// 0, and Down only when it is a contiguous block that ends at the last row.
				// Example with 5 rows: rows 0 and 1 disable Up, rows 0 and 2 leave both enabled.
				// With one row in the table and that row selected, the first branch sets isAtTop
				// and skips the bottom test, so Down stays enabled.
				public void valueChanged(ListSelectionEvent e) {
					int[] indexesSelected = tblLayers.getSelectedRows();
					if (indexesSelected.length == 0) {
						btDown.setEnabled(false);
						btUp.setEnabled(false);
					} else {
						btDown.setEnabled(true);
						btUp.setEnabled(true);
						boolean isAtTop = false;
						boolean isAtBottom = false;
						boolean isFollowingAtStart = true;
						boolean isFollowingAtEnd = true;
						int lastIndex = -1;
						for (int i = 0; i < indexesSelected.length; i++) {
							// The first index sets the starting flags: a single selected row 0 is
							// at the top, and a first index equal to the last row is at the
							// bottom.
							if (lastIndex == -1) {
								lastIndex = indexesSelected[i];
								if (lastIndex == 0 && indexesSelected.length == 1) {
									isAtTop = true;
								} else if (lastIndex == tblLayers.getRowCount() - 1) {
									isAtBottom = true;
								}
							} else {
								// Each later index keeps a follow flag only while it is exactly
								// one past the previous index and the block is anchored at row 0,
								// or at the last row for the end flag; one gap clears the flag for
								// good.
								if (isFollowingAtStart && 
									(indexesSelected[i] - lastIndex) == 1 && indexesSelected[0] == 0) {
									isAtTop = true;
									isFollowingAtStart = true;
								} else {
									isFollowingAtStart = false;
								}
								if (isFollowingAtEnd && 
									(indexesSelected[i] - lastIndex) == 1 && indexesSelected[indexesSelected.length-1] == tblLayers.getRowCount()-1) {
									isAtBottom = true;
									isFollowingAtEnd = true;
								} else {
									isFollowingAtEnd = false;
								}
							}
							lastIndex = indexesSelected[i];
						}
						btUp.setEnabled((!isAtTop || !isFollowingAtStart));
						btDown.setEnabled((!isAtBottom || !isFollowingAtEnd));
						
					}
				}
			};
			selectionModel.addListSelectionListener(listener);
			
			pnTable.add(new JScrollPane(tblLayers), BorderLayout.CENTER);
		}
		return pnTable;
	}

	private void setVersion(String version) {
		// cmbVersion is not editable, so a version other than the two listed leaves the current
		// selection unchanged.
		cmbVersion.setSelectedItem(version);
	}

	/**
	 * Given wmsIn, its name, URL, version and limits are copied into the fields first, and its URL
	 * replaces the url argument. Any exception is logged and not rethrown.
	 */
	public void loadLayers(Container dialog, String url, WMSDef wmsIn) {
		try {
			if (!isDuringLoading) {
				isDuringLoading = true;
				if (wmsIn != null) {
					this.currentWMSName = wmsIn.name;
					setWMSName(wmsIn.name);
					setWMSUrl(wmsIn.url);
					setVersion(wmsIn.wmsVersion);
					setLimits(wmsIn);
					url = wmsIn.url;
				}
				// An empty URL skips the fetch; the table and the formats keep their contents.
				if (url.length() > 0) {
					Cursor savedCursor = dialog.getCursor();
					dialog.setCursor(Cursor
							.getPredefinedCursor(Cursor.WAIT_CURSOR));
					Holder<List<LayerDescription>> layers = new Holder<List<LayerDescription>>();
					Holder<List<String>> formats = new Holder<List<String>>();
					String srs;
					// Adding uses the facade's SRS; editing uses the coordinate system of the
					// stored WMS, or the facade's SRS when no stored entry matches.
					if (!editMode) {
	                    srs = facade.getSrs();
					} else {
						wmses = parent.getWMSes();
						srs = findCurrentWMS() == null ? facade.getSrs() : findCurrentWMS().coordinateSystem;
					}
					// Fills the two Holders; a failure is a non-null error with a non-zero code,
					// and an empty error text is replaced by a generic message.
					JavaToCError error = GimDefaultImpl.getWMSAvailableLayers(url, 
							srs, layers, formats, (String)cmbVersion.getSelectedItem());
                    if (error != null && (error.getGeoInfoCode() != 0)) {
						showMessageDialog(this, error.getError().length() != 0 ?  error.getError() : 
								"Błąd połączenia", "Komunikat", TrayIcon.MessageType.ERROR.ordinal());
                    } else if (layers.value.size() == 0) {
						showMessageDialog(this, "Brak zdefiniowanych warstw dla układu współrzędnych " + 
								srs, "Komunikat", TrayIcon.MessageType.ERROR.ordinal());                    	
                    }
					// All returned formats are kept in the field, but the combo lists only those
					// that isSupportedType accepts.
					this.formats.clear();
					this.formats.addAll(formats.value);
					cmbFormat.removeAllItems();
					for (int i = 0; i < this.formats.size(); i++) {
						if (isSupportedType(this.formats.get(i))) {
							cmbFormat.addItem(this.formats.get(i));
						}
					}
                    LayerTableModel  tm = (LayerTableModel) tblLayers.getModel();
                    // Previous state to merge with: in add mode a clone of the current rows, so
                    // reloading keeps the ticks of layers with the same name; in edit mode the
                    // stored WMS's allLayers.
                    List<LayerDescription> listOfCurrentLayers = wmsIn == null ? (List<LayerDescription>)((Vector)tm.layersData.clone()) : wmsIn.allLayers;
                    // Model and selection model are sized to the downloaded count and the
                    // selection is cleared before the rows are inserted.
                    tm.setRowCount(layers.value.size());
                    ((TableMulitCheckBoxSelectionModel)tblLayers.getSelectionModel()).setRowCount(layers.value.size());
                    ((TableMulitCheckBoxSelectionModel)tblLayers.getSelectionModel()).clearSelectionInTable();
                    // Keyed by layer name; if two downloaded layers share a name, the later one
                    // wins.
                    Map<String, LayerDescription> downloadedLayers = new HashMap<String, LayerDescription>();
                    for (int i = 0; i < layers.value.size(); i++) {
                    	downloadedLayers.put(layers.value.get(i).getName(), layers.value.get(i));
                    }
                    // Stored layers indexed by their saved position and by name; a repeated key
                    // keeps the last entry.
                    Map<Long, LayerDescription> storedLayersMap = new HashMap<Long, LayerDescription>();
                    Map<String, LayerDescription> storedLayersMapStringKey = new HashMap<String, LayerDescription>();
                    for (int i = 0; i < listOfCurrentLayers.size(); i++) {
                    	storedLayersMap.put(new Long(listOfCurrentLayers.get(i).index),listOfCurrentLayers.get(i));
                    	storedLayersMapStringKey.put(listOfCurrentLayers.get(i).getName(), listOfCurrentLayers.get(i));
                    }
                    if (!editMode) {
	                    // Add mode: rows follow the server's order, ticks are copied from a stored
	                    // layer of the same name or left unset, and indexes run from 1.
	                    for (int i = 0; i < layers.value.size(); i++) {
	                    	LayerDescription layerInTable = storedLayersMapStringKey.get(layers.value.get(i).getName());
	                    	boolean status = layerInTable != null ? layerInTable.isActive() : false;
	                    	boolean queryableStatus = layerInTable != null ? layerInTable.isQueryableActive() : false;
	                    	LayerDescription data = new LayerDescription(layers.value.get(i).getName(), 
			                    		layers.value.get(i).getDescription(),
			                    		layers.value.get(i).wmsMapURL,
			                    		layers.value.get(i).wmsFeatureInfoURL,
			                    		layers.value.get(i).wmsFeatureInfoFormat,
			                    		layers.value.get(i).allQueryableLayers,
			                    		layers.value.get(i).imageFormat,
			                    		status,
			                    		queryableStatus,
			                    		layers.value.get(i).getBoundary(), 
			                    		layers.value.get(i).getMaxWidth(), 
			                    		layers.value.get(i).getMaxHeight(),
			                    		i+1);
	                    	tm.insertRow(data);
	                    }
                    } else {
	                    wmses = parent.getWMSes();
	                    WMSDef wms = findCurrentWMS();
						if (wmsIn != null) {
							// Applied after the combo is refilled; a stored format that the server
							// no longer offers leaves the selection unchanged.
							cmbFormat.setSelectedItem(wmsIn.imageFormat);
						}
	                    long nextIndex = 1;
	                    // First pass: walks stored positions 1 through the number of stored layers
	                    // and emits each one the server still lists, keeping its ticks and
	                    // removing it from downloadedLayers. Stored layers the server no longer
	                    // lists are dropped, and a position above the count is never visited, so
	                    // positions must run contiguously from 1, as the OK handler saves them.
	                    for (long i = 1; i < storedLayersMap.size() + 1; i++) {
	                    	LayerDescription layerStored = storedLayersMap.get(new Long(i));
	                    	if (layerStored != null) {
	                    		LayerDescription downloadedLayer = downloadedLayers.get(
	                    				layerStored.getName());
	                    		if (downloadedLayer != null) {
	                    			downloadedLayers.remove(layerStored.getName());
			                    	boolean status = layerStored.isActive();
			                    	boolean queryableStatus = layerStored.isQueryableActive();
			                    	LayerDescription data = new LayerDescription(downloadedLayer.getName(), 
					                    		downloadedLayer.getDescription(),
					                    		downloadedLayer.wmsMapURL,
					                    		downloadedLayer.wmsFeatureInfoURL,
					                    		downloadedLayer.wmsFeatureInfoFormat,
					                    		downloadedLayer.allQueryableLayers,
					                    		downloadedLayer.imageFormat,
					                    		status, 
					                    		queryableStatus,
					                    		downloadedLayer.getBoundary(), 
					                    		downloadedLayer.getMaxWidth(), 
					                    		downloadedLayer.getMaxHeight(),
					                    		nextIndex); 
			                    	tm.insertRow(data);
			                    	nextIndex++;
	                    		}
	                    	}
	                    }
	                    // Second pass: appends the layers that remain in server order, ticked only
	                    // if the stored WMS lists them as active, and continues the numbering.
	                    // Example: stored A, B, C and server D, C, A give rows A, C, D numbered 1,
	                    // 2, 3.
	                    for (int i = 0; i < layers.value.size(); i++) {
	                    	LayerDescription downloadedLayer = downloadedLayers.get(layers.value.get(i).getName());
                    		if (downloadedLayer != null) {
		                    	boolean status = wmsContainsLayer(wms, downloadedLayer.getName());
		                    	boolean queryableStatus = wmsContainsQueryableLayer(wms, downloadedLayer.getName());
		                    	LayerDescription data = new LayerDescription(downloadedLayer.getName(), 
				                    		downloadedLayer.getDescription(),
				                    		downloadedLayer.wmsMapURL,
				                    		downloadedLayer.wmsFeatureInfoURL,
				                    		downloadedLayer.wmsFeatureInfoFormat,
				                    		downloadedLayer.allQueryableLayers,
				                    		downloadedLayer.imageFormat,
				                    		status,
				                    		queryableStatus,
				                    		downloadedLayer.getBoundary(), 
				                    		downloadedLayer.getMaxWidth(), 
				                    		downloadedLayer.getMaxHeight(),
				                    		nextIndex);
		                    	tm.insertRow(data);
		                    	nextIndex++;
                    		}
	                    }
                    } 
					// Flag and cursor are restored only on this normal path.
					isDuringLoading = false;
					dialog.setCursor(savedCursor);
				}
				isDuringLoading = false;
			}
		} catch (Exception e) {
	        log.log(Level.WARNING, "Błąd pobierania warstw WMS", e);
		}
	}

	/**
	 * Case-insensitive substring test: "image/png; mode=8bit" passes and "image/tiff" fails.
	 */
	private boolean isSupportedType(String type) {
		if (type.toUpperCase().indexOf("PNG") == -1 
				&& type.toUpperCase().indexOf("GIF") == -1
				&& type.toUpperCase().indexOf("JPG") == -1
				&& type.toUpperCase().indexOf("JPEG") == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Finds the WMS in wmses whose name equals currentWMSName, ignoring case. Returns null when
	 * wmses is unset or nothing matches; currentWMSName must be non-null whenever wmses has
	 * entries.
	 */
	private WMSDef findCurrentWMS() {
		if (wmses != null) { 
			for (int i = 0; i < wmses.size(); i++) {
				if (currentWMSName.equalsIgnoreCase(wmses.get(i).name)) {
					return wmses.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * Exact, case-sensitive name match against the stored visible layers.
	 */
	private boolean wmsContainsLayer(WMSDef wmsDef, String layer) {
		for (int j = 0; j < wmsDef.activeLayers.size(); j++) {
			if (wmsDef.activeLayers.get(j).getName().equals(layer)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Exact, case-sensitive name match against the stored queryable layers.
	 */
	private boolean wmsContainsQueryableLayer(WMSDef wmsDef, String layer) {
		for (int j = 0; j < wmsDef.activeQueryableLayers.size(); j++) {
			if (wmsDef.activeQueryableLayers.get(j).getName().equals(layer)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This method initializes pnFields
	 * 
	 * @return JPanel
	 */
	private JPanel getFields() {
		// Rows of the grid: name and version; URL and Connect; a separator; format and a nested
		// panel holding the from and to limits.
		if (pnFields == null) {
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints1.anchor = GridBagConstraints.EAST;
			gridBagConstraints1.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = 0;
			gridBagConstraints1.gridheight = 1;
			gridBagConstraints1.gridwidth = 1;

			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints2.fill = GridBagConstraints.BOTH;
			gridBagConstraints2.gridx = 1;
			gridBagConstraints2.gridy = 0;
			gridBagConstraints2.gridheight = 1;
			gridBagConstraints2.gridwidth = 3;
			gridBagConstraints2.weightx = 1;

			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints5.fill = GridBagConstraints.BOTH;
			gridBagConstraints5.gridx = 4;
			gridBagConstraints5.gridy = 0;
			gridBagConstraints5.gridheight = 1;

			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints6.fill = GridBagConstraints.BOTH;
			gridBagConstraints6.gridx = 5;
			gridBagConstraints6.gridy = 0;
			gridBagConstraints6.gridheight = 1;

			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints3.anchor = GridBagConstraints.EAST;
			gridBagConstraints3.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.gridy = 1;
			gridBagConstraints3.gridheight = 1;
			gridBagConstraints3.gridwidth = 1;

			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints4.anchor = GridBagConstraints.WEST;
			gridBagConstraints4.fill = GridBagConstraints.BOTH;
			gridBagConstraints4.gridx = 1;
			gridBagConstraints4.gridy = 1;
			gridBagConstraints4.gridheight = 1;
			gridBagConstraints4.gridwidth = 4;
			gridBagConstraints4.weightx = 1;

			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints7.fill = GridBagConstraints.BOTH;
			gridBagConstraints7.gridx = 5;
			gridBagConstraints7.gridy = 1;
			gridBagConstraints7.gridheight = 1;

			GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
			gridBagConstraints8.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints8.fill = GridBagConstraints.BOTH;
			gridBagConstraints8.gridx = 0;
			gridBagConstraints8.gridy = 2;
			gridBagConstraints8.gridwidth = 6;
			gridBagConstraints8.gridheight = 1;

			GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
			gridBagConstraints9.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints9.anchor = GridBagConstraints.EAST;
			gridBagConstraints9.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints9.gridx = 0;
			gridBagConstraints9.gridy = 3;
			gridBagConstraints9.gridwidth = 1;
			gridBagConstraints9.gridheight = 1;

			GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
			gridBagConstraints10.anchor = GridBagConstraints.WEST;
			gridBagConstraints10.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints10.gridx = 1;
			gridBagConstraints10.gridy = 3;
			gridBagConstraints10.gridheight = 1;

			GridBagConstraints gridBagConstraintsLimits = new GridBagConstraints();
			gridBagConstraintsLimits.anchor = GridBagConstraints.EAST;
			gridBagConstraintsLimits.insets = new Insets(5, 5, 5, 5);
			gridBagConstraintsLimits.gridx = 2;
			gridBagConstraintsLimits.gridy = 3;
			gridBagConstraintsLimits.gridwidth = 4;
			gridBagConstraintsLimits.gridheight = 1;

			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.anchor = GridBagConstraints.EAST;
			gridBagConstraints11.insets = new Insets(5, 2, 5, 0);
			gridBagConstraints11.gridx = 0;
			gridBagConstraints11.gridy = 0;
			gridBagConstraints11.gridheight = 1;

			GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
			gridBagConstraints12.anchor = GridBagConstraints.WEST;
			gridBagConstraints12.insets = new Insets(5, 0, 5, 5);
			gridBagConstraints12.gridx = 1;
			gridBagConstraints12.gridy = 0;
			gridBagConstraints12.gridheight = 1;

			GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
			gridBagConstraints13.anchor = GridBagConstraints.EAST;
			gridBagConstraints13.insets = new Insets(5, 2, 5, 0);
			gridBagConstraints13.gridx = 2;
			gridBagConstraints13.gridy = 0;
			gridBagConstraints13.gridheight = 1;

			GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
			gridBagConstraints14.anchor = GridBagConstraints.WEST;
			gridBagConstraints14.insets = new Insets(5, 2, 5, 0);
			gridBagConstraints14.gridx = 3;
			gridBagConstraints14.gridy = 0;
			gridBagConstraints14.gridheight = 1;

			GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
			gridBagConstraints15.anchor = GridBagConstraints.WEST;
			gridBagConstraints15.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints15.gridx = 4;
			gridBagConstraints15.gridy = 0;
			gridBagConstraints15.gridheight = 1;

			lbName = new JLabel("Nazwa serwisu:"); //$NON-NLS-1$
			txtName = new JTextField();
			
			lbWMS = new JLabel("URL:"); //$NON-NLS-1$
			cmbWMS = new JComboBox();
			cmbWMS.getEditor().getEditorComponent().addKeyListener(new KeyListener() {

				public void keyTyped(KeyEvent e) {
				}

				public void keyReleased(KeyEvent e) {
				}

				// Enter loads the trimmed editor text and records it, so the focus loss that may
				// follow does not load it again.
				public void keyPressed(KeyEvent e) {
					int key = e.getKeyCode();
					if(key == KeyEvent.VK_ENTER) {
						loadLayers(LayerDialog.this, cmbWMS.getEditor().getItem().toString().trim(), null);
						lastWMSAddress = cmbWMS.getEditor().getItem().toString().trim();
					}
				}});
			cmbWMS.getEditor().getEditorComponent().addFocusListener(new FocusListener() {

				public void focusLost(FocusEvent e) {
					// Compares trimmed text but passes the untrimmed text to loadLayers.
					if (!lastWMSAddress.equals(cmbWMS.getEditor().getItem().toString().trim())) {
						loadLayers(LayerDialog.this, cmbWMS.getEditor().getItem().toString(), null);
						lastWMSAddress = cmbWMS.getEditor().getItem().toString().trim();
					}
				}

				public void focusGained(FocusEvent e) {
				}});
			
			wmsComboActionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Index -1 means the text matches no list entry, which Enter and focus loss
					// handle; only picks from the list start a load here.
					if (cmbWMS.getSelectedIndex() != -1) {
						loadLayers(LayerDialog.this, cmbWMS.getSelectedItem().toString().trim(), null);
					}
				}
			};
			cmbWMS.addActionListener(wmsComboActionListener);
			btConnect = new JButton("Połącz"); //$NON-NLS-1$
			btConnect.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Connect reloads every time, whether or not the URL changed.
					loadLayers(LayerDialog.this, cmbWMS.getEditor().getItem().toString(), null);
				}
			});

			lbVersion = new JLabel("Wersja:"); //$NON-NLS-1$
			cmbVersion = new JComboBox();
			cmbVersion.addItem("1.1.1");
			cmbVersion.addItem("1.3.0");
			cmbVersion.setSelectedIndex(0);

			lbFormat = new JLabel("Format:"); //$NON-NLS-1$
			cmbFormat = new JComboBox();
			// A fixed prototype keeps the combo's width steady as its list of formats changes.
			cmbFormat.setPrototypeDisplayValue("XXXXXXXXXXXX");
			
			JPanel pnLimits = new JPanel(new GridBagLayout());
			
			lbFromLimit = new JLabel("Wyświetlaj od:"); //$NON-NLS-1$
			txtFromLimit = new JTextField(8);
			// Minimum equals preferred, so GridBagLayout cannot collapse the 8-column fields when
			// space is short.
			txtFromLimit.setMinimumSize(txtFromLimit.getPreferredSize());

			lbToLimit = new JLabel("do:"); //$NON-NLS-1$
			txtToLimit = new JTextField(8);
			txtToLimit.setMinimumSize(txtToLimit.getPreferredSize());

			GridBagLayout gbl_pnFields = new GridBagLayout();
			gbl_pnFields.columnWeights = new double[] {0.0, 1.0, 1.0};
			pnFields = new JPanel(gbl_pnFields);
			pnFields.add(lbName, gridBagConstraints1);
			pnFields.add(txtName, gridBagConstraints2);

			pnFields.add(lbVersion, gridBagConstraints5);
			pnFields.add(cmbVersion, gridBagConstraints6);

			pnFields.add(lbWMS, gridBagConstraints3);
			pnFields.add(cmbWMS, gridBagConstraints4);
			pnFields.add(btConnect, gridBagConstraints7);
			
			pnFields.add(new JSeparator(), gridBagConstraints8);

			pnFields.add(lbFormat, gridBagConstraints9);
			pnFields.add(cmbFormat, gridBagConstraints10);

			lbMetersLimit = new JLabel("m");
			pnLimits.add(lbFromLimit, gridBagConstraints11);
			pnLimits.add(txtFromLimit, gridBagConstraints12);

			pnLimits.add(lbToLimit, gridBagConstraints13);

			pnLimits.add(txtToLimit, gridBagConstraints14);

			pnLimits.add(lbMetersLimit, gridBagConstraints15);

			pnFields.add(pnLimits, gridBagConstraintsLimits);
		}
		return pnFields;
	}

	/**
	 * Clears the name, limits, formats and table, and replaces the URL list with predefinedURLs in
	 * their given order. cmbVersion, editMode and currentWMSName are left as they are.
	 */
	public void reset(String[] predefinedURLs) {
		txtName.setText("");
		txtFromLimit.setText("");
		txtToLimit.setText("");
		formats.clear();
		cmbWMS.removeAllItems();
		cmbFormat.removeAllItems();
		if (predefinedURLs != null) {
			for (int i = 0; i < predefinedURLs.length; i++) {
				cmbWMS.insertItemAt(predefinedURLs[i], i);
			}
		}
        LayerTableModel  tm = (LayerTableModel) tblLayers.getModel();
        tm.setRowCount(0);
	}
	
	public void setWMSName(String name) {
		txtName.setText(name);
	}

	public void setLimits(WMSDef wms) {
		// The limits are written as plain integers, so 0 shows as "0", which OK parses back as no
		// bound.
		txtFromLimit.setText("" + wms.zoomFrom);
		txtToLimit.setText("" + wms.zoomTo);
	}
	
	public void setWMSUrl(String url) {
		// The combo listener is detached so this programmatic selection does not start loadLayers;
		// addItem does not check whether the URL is already in the list.
		cmbWMS.removeActionListener(wmsComboActionListener);
		cmbWMS.addItem(url);
		cmbWMS.setSelectedItem(url);
		cmbWMS.addActionListener(wmsComboActionListener);
	}

    /**
     * Callers pass TrayIcon.MessageType.ERROR.ordinal(), which is 0, the same value as
     * JOptionPane.ERROR_MESSAGE.
     */
    private void showMessageDialog(Window window, String message, String title, int type) {
        JOptionPane.showMessageDialog(window, message, title, type);
    }

}
