/*
 * Edits the document's list of WMS services in a table and writes the edited list back through the
 * facade. On construction and on each makeVisible call, the services are fetched from the facade
 * and sorted. They are then put both into the table model and into the oldWMSes snapshot. The
 * buttons reorder, add, modify (through LayerDialog) and delete services, or import and export
 * them through a configuration, and any table change enables Apply. Apply and OK run commit, which
 * compares the table with the snapshot to decide whether to notify the application, rewrites the
 * facade's services in table order and takes a new snapshot; Cancel closes without writing.
 */
package gim.wms.dialog;

import gim.Const;
import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.print.BaseDialog;
import gim.print.IAppPrintoutControl;
import gim.print.MapaAppPrintoutControl;
import gim.raster.SourceWMS;
import gim.util.JavaToCError;
import gim.util.LineDescription;
import gim.wms.WMSDef;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.xml.ws.Holder;

public class WMSDialog extends BaseDialog
{
	private static final Logger log = Logger.getLogger(WMSDialog.class.getPackage().getName());
	private static final long serialVersionUID = -8522404780080805068L;

	/**
	 * Direction of a one-step row move, used by moveRow and the arrow buttons.
	 */
	public enum MoveDirection
	{
		UP, DOWN;

		/*
		   * Wylicza nowe pozycje zaznaczonych elementów po przesunięciu ich
		   * o jedną pozycję w podanym kierunku.
		   */
		public int[] getNewPositions(MoveDirection direction, int[] allSelected,
				int size)
		{
			// Selected indices are expected in ascending order. UP walks from the top and lowers
			// an index by one only if the slot above is not taken by the previous, already shifted
			// index or by the top edge; DOWN mirrors this from the bottom, with size as the edge.
			// Example: UP with {0, 2, 3} keeps 0, turns 2 into 1 and 3 into 2, giving {0, 1, 2}.
			// DOWN with {2, 3, 4} and size 5 leaves all three unchanged, since 4 is already the
			// last slot.
			int[] shiftedList = new int[allSelected.length];
			if (direction == UP)
			{
				int index = -1;
				for (int i = 0; i < allSelected.length; i++)
				{
					if (allSelected[i] > index + 1)
						shiftedList[i] = allSelected[i] - 1;
					else
						shiftedList[i] = allSelected[i];
					index = shiftedList[i];
				}
			} else if (direction == DOWN)
			{
				int index = size;
				for (int i = allSelected.length - 1; i >= 0; i--)
				{
					if (allSelected[i] < index - 1)
						shiftedList[i] = allSelected[i] + 1;
					else
						shiftedList[i] = allSelected[i];
					index = shiftedList[i];
				}
			}
			return shiftedList;
		}
	}

	/**
	 * Source of the loaded WMS list and target of commit; it also gives access to the document.
	 */
	private GimDefaultImpl facade = null;
	private JPanel dialogContentPane = null;
	private JTable tblWMS = null;
	private JPanel pnButtonsLeft = null;
	private JButton btUp = null;
	private JButton btDown = null;
	private JButton btConfig = null;
	private JButton btAdd = null;
	private JButton btChange = null;
	private JButton btDelete = null;
	private JPanel pnButtonsRight = null;
	private JButton btApply = null;
	private JButton btOk = null;
	private JButton btCancel = null;
	/**
	 * Layer editor used by Add and Modify; getLayerDialog replaces it with a new instance on every
	 * call.
	 */
	private LayerDialog dlgLayer = null;
	/**
	 * URL choices handed to the layer editor each time it is reset.
	 */
	private String[] predefinedURLs = null;
	/**
	 * Snapshot of the services as last loaded from the document or committed. Its WMSDef objects
	 * are separate from the table rows, so in-place row edits such as hierarchy swaps do not alter
	 * it.
	 */
	private List<WMSDef> oldWMSes;
	/**
	 * Map-side control used for the configuration dialog, for loading and saving configuration
	 * lines and for the close notification; it also decides whether the Configuration button is
	 * shown.
	 */
	private IAppPrintoutControl mapView;

	// constructor
	public WMSDialog(GimDefaultImpl facade, String[] predefinedURLs)
	{
		// The fields are set before initialize because initialize reads them: building the left
		// buttons asks mapView whether configuration is enabled, and loading calls
		// facade.getWMSArray.
		super(null, 0);
		oldWMSes = new ArrayList<WMSDef>();
		this.predefinedURLs = predefinedURLs;
		this.facade = facade;
		mapView = new MapaAppPrintoutControl(facade);
		initialize();
	}

	/**
	 * Builds the content pane first, because tblWMS and the buttons exist only after that and the
	 * listeners below are attached to them; it then centers the dialog and clears and loads the
	 * table.
	 */
	private void initialize()
	{
		setMinimumSize(new Dimension(640, 400));
		setTitle("Menad\u017cer serwis\u00f3w WMS");
		this.getContentPane().add(getDialogContentPane());
		pack();
		// The table sits in a scroll pane, so its parent is the viewport. A left click on the
		// empty area below the rows clears the selection, and the selection listener then disables
		// the row buttons.
		tblWMS.getParent().addMouseListener(new MouseListener()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
			}

			@Override
			public void mouseEntered(MouseEvent e)
			{
			}

			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (SwingUtilities.isLeftMouseButton(e))
				{
					tblWMS.clearSelection();
				}
			}
		});
		tblWMS.getSelectionModel().addListSelectionListener(
				new ListSelectionListener()
				{
					@Override
					public void valueChanged(ListSelectionEvent e)
					{
						// Pobranie zaznaczonego indeksu
						ListSelectionModel lsm = (ListSelectionModel) e.getSource();
						// With no selection, getMinSelectionIndex returns -1, which updateButtons
						// treats as nothing selected.
						int index = lsm.getMinSelectionIndex();
						updateButtons(index);
					}
				});
		tblWMS.getModel().addTableModelListener(new TableModelListener()
		{
			@Override
			public void tableChanged(TableModelEvent e)
			{
				// Any model change, whether a reorder, add, delete or replacement of the data,
				// marks the dialog as having unapplied edits.
				btApply.setEnabled(true);
			}
		});
		this.setName("Menad\u017cer serwis\u00f3w WMS");
		center();
		reset();
		loadWMSesFromDocument();
		// Up and Down are disabled when nothing was loaded; otherwise the position of the selected
		// row decides.
		if (oldWMSes.size() == 0)
		{
			this.btUp.setEnabled(false);
			this.btDown.setEnabled(false);
		} else if (this.tblWMS.getSelectedRow() == 0)
		{
			this.btUp.setEnabled(false);
		} else if (this.tblWMS.getSelectedRow() == oldWMSes.size() - 1)
		{
			this.btDown.setEnabled(false);
		}
		if (this.tblWMS.getSelectedRow() != -1)
		{
			this.btChange.setEnabled(true);
		} else
		{
			this.btChange.setEnabled(false);
		}
		// The model listener enables Apply for every change, and the rows inserted while loading
		// may have triggered it, so Apply is switched off last and the dialog opens with nothing
		// pending; Delete and Modify wait for a selection.
		this.btApply.setEnabled(false);
		this.btDelete.setEnabled(false);
		this.btChange.setEnabled(false);
	}

	/*
	 * Ustawia dostępność przycisków po zmianie zaznaczenia na liście.
	 * (Wyłącza "Usuń", "Modyfikuj", "Do góry", "W dół", gdy nic nie jest zaznaczone)
	 */
	protected void updateButtons(int index)
	{
		// Example with three rows: index 0 enables only Down, index 2 only Up, and index 1 both.
		// With one row both arrows stay off, and index -1 disables Up, Down, Delete and Modify.
		int rowCount = tblWMS.getRowCount();
		btDelete.setEnabled(true);
		btChange.setEnabled(true);
		if (index == -1)
		{
			btUp.setEnabled(false);
			btDown.setEnabled(false);
			btDelete.setEnabled(false);
			btChange.setEnabled(false);
		} else
		{
			if (rowCount == 0 || rowCount == 1)
			{
				btUp.setEnabled(false);
				btDown.setEnabled(false);
			} else
			{
				if (rowCount > 0 && index == 0)
				{
					btUp.setEnabled(false);
					btDown.setEnabled(true);
				}
				else if (rowCount > 0 && index == rowCount - 1)
				{
					btUp.setEnabled(true);
					btDown.setEnabled(false);
				} else
				{
					btUp.setEnabled(true);
					btDown.setEnabled(true);

				}
			}
		}
	}

	/**
	 * Empties both the table and the snapshot so the following load does not append to old rows.
	 */
	private void reset()
	{
		WMSTableModel tm = (WMSTableModel) tblWMS.getModel();
		tm.removeAll();
		oldWMSes.clear();
	}

	private void loadWMSesFromDocument()
	{
		// The facade fills the holder's value; a null error or a getGeoInfoCode of 0 counts as
		// success.
		Holder<List<WMSDef>> holderWMSArr = new Holder<List<WMSDef>>();
		JavaToCError error = facade.getWMSArray(holderWMSArr);
		if (error == null || error.getGeoInfoCode() == 0)
		{
			// Sort services
			Collections.sort(holderWMSArr.value);
			WMSTableModel tm = (WMSTableModel) tblWMS.getModel();
			for (int i = 0; i < holderWMSArr.value.size(); i++)
			{
				WMSDef wms = holderWMSArr.value.get(i);

				// Each service is copied twice, once as the editable table row and once for the
				// snapshot, so assigning fields of a table row does not change what commit
				// compares against.
				tm.insertRow(new WMSDef(wms.name, wms.coordinateSystem,
						wms.wmsVersion, wms.wmsMapURL, wms.wmsFeatureInfoURL,
						wms.wmsFeatureInfoFormat, wms.allQueryableLayers,
						wms.imageFormat, wms.url, wms.status, wms.hierarchy,
						wms.activeLayers, wms.allLayers, wms.activeQueryableLayers,
						wms.boundary, wms.maxWidth, wms.maxHeight, wms.zoomFrom, wms.zoomTo,
						wms.printable));
				oldWMSes.add(new WMSDef(wms.name, wms.coordinateSystem,
						wms.wmsVersion, wms.wmsMapURL, wms.wmsFeatureInfoURL,
						wms.wmsFeatureInfoFormat, wms.allQueryableLayers,
						wms.imageFormat, wms.url, wms.status, wms.hierarchy,
						wms.activeLayers, wms.allLayers, wms.activeQueryableLayers,
						wms.boundary, wms.maxWidth, wms.maxHeight, wms.zoomFrom, wms.zoomTo,
						wms.printable));
			}
		} else
		{
			// On failure the table stays empty after reset. The message type passed is the ordinal
			// of TrayIcon's ERROR, which is 0, the same value as JOptionPane.ERROR_MESSAGE.
			JOptionPane.showMessageDialog(this, error.getError(), "Komunikat",
					TrayIcon.MessageType.ERROR.ordinal());
		}
	}

	/**
	 * Creates a fresh LayerDialog on each call and returns the field. If the constructor throws,
	 * an error is shown and the field keeps whatever instance it held before.
	 */
	private JDialog getLayerDialog()
	{
		try
		{
			dlgLayer = new LayerDialog(this, facade);
		} catch (IntrospectionException e)
		{
			JOptionPane.showMessageDialog(this, "B\u0142\u0105d tworzenia tablicy",
					"Komunikat", TrayIcon.MessageType.ERROR.ordinal());
		}
		return dlgLayer;
	}

	/**
	 * Places the dialog in the middle of the screen using its current size, so it is called after
	 * pack.
	 */
	private void center()
	{
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = toolkit.getScreenSize();
		this.setLocation(
				(screenSize.width - this.getSize().width) / 2,
				(screenSize.height - this.getSize().height) / 2);
	}

	/**
	 * Built once. The table in a scroll pane fills the center, and the button row below holds the
	 * move and edit buttons on the left and Apply, OK and Cancel on the right.
	 */
	private JPanel getDialogContentPane()
	{
		if (dialogContentPane == null)
		{
			dialogContentPane = new JPanel(new BorderLayout());
			JScrollPane pnScrolPane = new JScrollPane();
			pnScrolPane.setViewportView(getTable());
			dialogContentPane.add(pnScrolPane, BorderLayout.CENTER);
			JPanel pnButtons = new JPanel(new BorderLayout());
			pnButtons.add(getButtonsLeft(), BorderLayout.WEST);
			pnButtons.add(getButtonsRight(), BorderLayout.EAST);
			dialogContentPane.add(pnButtons, BorderLayout.SOUTH);
		}
		return dialogContentPane;
	}

	/**
	 * Zmienia kolejność wierszy
	 *
	 * @param direction
	 *            kierunek zmiany
	 * @param index
	 *            pozycja
	 */
	private void moveRow(MoveDirection direction, int index)
	{
		// Swaps the row at index with its neighbour above (UP) or below (DOWN) and also swaps
		// their hierarchy values, so hierarchy keeps matching the row order. A move out of the
		// first or last position, or any move with fewer than two rows, returns without change.
		// Example: UP at index 2 removes row 2 and reinserts it at 1, so rows 1 and 2 trade places
		// and hierarchy numbers.
		WMSTableModel tm = (WMSTableModel) tblWMS.getModel();
		int way = 0;
		if (direction == MoveDirection.UP)
		{
			if (index <= 0 || tm.getRowCount() <= 1)
				return;
			way = -1;
		} else if (direction == MoveDirection.DOWN)
		{
			if (index >= tm.getRowCount() - 1 || tm.getRowCount() <= 1)
				return;
			way = 1;
		}
		// The rows are rearranged directly in the vector returned by getData, so
		// fireTableDataChanged is needed for the table to show the new order.
		Vector<WMSDef> wmses = tm.getData();
		WMSDef wmsBefore = wmses.get(index + way);
		WMSDef wmsAfter = wmses.remove(index);
		wmses.insertElementAt(wmsAfter, index + way);
		int tempHierarchy = wmsBefore.hierarchy;
		wmsBefore.hierarchy = wmsAfter.hierarchy;
		wmsAfter.hierarchy = tempHierarchy;
		tm.fireTableDataChanged();
		// Keeping the moved row selected lets the user press the same arrow again, and the
		// selection listener updates the arrows for the new position.
		tblWMS.setRowSelectionInterval(index + way, index + way);
		btApply.setEnabled(true);
	}

	/**
	 * Built once; creates the move, Configuration, Add, Modify and Delete buttons and wires their
	 * handlers.
	 */
	private Component getButtonsLeft()
	{
		if (pnButtonsLeft == null)
		{
			FlowLayout flowLayout = new FlowLayout();
			pnButtonsLeft = new JPanel(flowLayout);
			btDown = new JButton("v");
			btDown.setMargin(new Insets(1, 13, 1, 12));
			btUp = new JButton("^");
			btUp.setMargin(new Insets(1, 11, 1, 10));
			btUp.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					int indexSelected = tblWMS.getSelectedRow();
					moveRow(MoveDirection.UP, indexSelected);
				}
			});
			btDown.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					int indexSelected = tblWMS.getSelectedRow();
					moveRow(MoveDirection.DOWN, indexSelected);
				}
			});
			btChange = new JButton("Modyfikuj...");
			btChange.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The editor is recreated and reset each time. With a selected row it is put
					// into edit mode and filled with that row's service; currentWMSIndex is set to
					// the selected row, or to -1 when none is selected.
					int sel = tblWMS.getSelectedRow();
					getLayerDialog();
					dlgLayer.reset(predefinedURLs);
					if (sel != -1)
					{
						dlgLayer.editMode = true;
						WMSTableModel tm = (WMSTableModel) tblWMS.getModel();
						dlgLayer.loadLayers(WMSDialog.this, null,
								tm.getRow(sel));
					}
					dlgLayer.currentWMSIndex = sel;
					dlgLayer.setVisible(true);
				}
			});
			btAdd = new JButton("Dodaj...");
			btAdd.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Add opens the same editor without edit mode and without loading a service,
					// but the selected row is still passed as currentWMSIndex.
					int sel = tblWMS.getSelectedRow();
					getLayerDialog();
					dlgLayer.reset(predefinedURLs);
					dlgLayer.currentWMSIndex = sel;
					dlgLayer.setVisible(true);
				}
			});
			btConfig = new JButton("Konfiguracja...");
			btConfig.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The configuration dialog's return code picks the action. LOADED merges the
					// services read from the configuration into the table or replaces the table
					// with them, SAVE writes the current table out, and any other code does
					// nothing.
					int code = mapView.showWMSConfigDialog();
					if (Const.DialogReturnCode.get(code) == Const.DialogReturnCode.LOADED)
					{
						boolean doOverrideConfigs = false;
						boolean doClearConfigs = false;
						// The question about removing the current services is asked only when the
						// table has rows. With an empty table, the loaded services go through the
						// merge path with an empty current list.
						if (tblWMS.getRowCount() > 0)
						{
							int answer = JOptionPane.showConfirmDialog(
									getParent(),
									"Czy usun\u0105\u0107 bie\u017c\u0105ce serwisy WMS?", "Aktualizacja konfiguracji WMS",
									JOptionPane.YES_NO_OPTION,
									JOptionPane.WARNING_MESSAGE);
							if (answer == JOptionPane.YES_OPTION)
								doClearConfigs = true;
							else
								doClearConfigs = false;

						}
						setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						List<LineDescription> wmsConfig = new ArrayList<LineDescription>();
						mapView.loadWMSConfig(wmsConfig);
						List<WMSDef> wmsesStructFromConfig = WMSDef.loadData(wmsConfig);
						// Without clearing, the merge depends on haveSameWMSNamesWithDifURLs. If
						// it reports a match, the user chooses between overriding and keeping the
						// existing entries; otherwise addAndMerge combines the two lists.
						if (!doClearConfigs)
						{
							List<WMSDef> wmsesStructCurrent = ((WMSTableModel) tblWMS.getModel()).getData();
							boolean isFoundTheSame = WMSDef.haveSameWMSNamesWithDifURLs(wmsesStructCurrent, wmsesStructFromConfig);

							if (isFoundTheSame)
							{
								int answerOverride = JOptionPane.showConfirmDialog(
										getParent(),
										"Czy nadpisa\u0107 WMS-y o tych samych nazwach?", "Aktualizacja konfiguracji WMS",
										JOptionPane.YES_NO_OPTION,
										JOptionPane.WARNING_MESSAGE);
								if (answerOverride == JOptionPane.YES_OPTION)
									doOverrideConfigs = true;
								else
									doOverrideConfigs = false;
								if (doOverrideConfigs)
								{
									List<WMSDef> defs = WMSDef.overrideExistingAndMerge(wmsesStructCurrent, wmsesStructFromConfig);
									((WMSTableModel) tblWMS.getModel()).setData(defs);
									tblWMS.repaint();
								} else
								{
									List<WMSDef> defs = WMSDef.leaveExistingAndMerge(wmsesStructCurrent, wmsesStructFromConfig);
									((WMSTableModel) tblWMS.getModel()).setData(defs);
									tblWMS.repaint();
								}
							} else
							{
								List<WMSDef> defs = WMSDef.addAndMerge(wmsesStructCurrent, wmsesStructFromConfig);
								((WMSTableModel) tblWMS.getModel()).setData(defs);
								tblWMS.repaint();
							}
						} else
						{
							((WMSTableModel) tblWMS.getModel()).setData(wmsesStructFromConfig);
							tblWMS.repaint();
						}
						// Restores the cursor that was switched to waiting before the
						// configuration was read.
						setCursor(Cursor.getDefaultCursor());
					} else if (Const.DialogReturnCode.get(code) == Const.DialogReturnCode.SAVE)
					{
						// SAVE turns the current table rows into configuration lines and hands
						// them to mapView without committing them to the document.
						List<LineDescription> wmsConfig = WMSDef.wmsConfigToList(((WMSTableModel) tblWMS.getModel()).getData());
						mapView.saveWMSConfig(wmsConfig);
					}
				}
			});
			btDelete = new JButton("Usu\u0144");
			btDelete.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// After removal, the same index is reselected when rows remain below it,
					// otherwise the last row. Examples: deleting row 1 of 4 selects the row that
					// moved up into position 1, and deleting row 3 of 4 selects the new last row,
					// 2.
					int sel = tblWMS.getSelectedRow();
					if (sel != -1)
					{
						WMSTableModel tm = (WMSTableModel) tblWMS.getModel();
						tm.remove(sel);
						if (tblWMS.getRowCount()-1 > sel)
							tblWMS.getSelectionModel().setSelectionInterval(sel, sel);
						else
							tblWMS.getSelectionModel().setSelectionInterval(tblWMS.getRowCount() - 1, tblWMS.getRowCount() - 1);

						btApply.setEnabled(true);
						// Hierarchy is renumbered 0 to n-1 so that it equals each row's position
						// after the gap closes.
						for (int i = 0; i < tm.getRowCount(); i++)
						{
							WMSDef def = tm.getRow(i);
							def.hierarchy = i;
						}
					}
				}
			});
			pnButtonsLeft.add(btUp);
			pnButtonsLeft.add(btDown);
			// The Configuration button is added and sized only when mapView enables WMS
			// configuration, though it is created and wired either way.
			if (mapView.isWMSConfigEnabled())
			{
				pnButtonsLeft.add(btConfig);
			}

			pnButtonsLeft.add(btAdd);
			pnButtonsLeft.add(btChange);
			pnButtonsLeft.add(btDelete);
			if (mapView.isWMSConfigEnabled())
			{
				normalizeButtonSize(btConfig);
			}
			normalizeButtonSize(btAdd);
			normalizeButtonSize(btChange);
			normalizeButtonSize(btDelete);
		}
		return pnButtonsLeft;
	}

	/**
	 * Built once. Apply commits and stays disabled until the next table change, and OK commits and
	 * closes. Cancel closes without commit, so the edits stay only in the table until makeVisible
	 * reloads it.
	 */
	private Component getButtonsRight()
	{
		if (pnButtonsRight == null)
		{
			FlowLayout flowLayout = new FlowLayout();
			pnButtonsRight = new JPanel(flowLayout);
			btApply = new JButton("Zastosuj");
			normalizeButtonSize(btApply);
			btOk = new JButton("OK");
			btApply.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					commit();
					btApply.setEnabled(false);
				}
			});
			btOk.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					commit();
					closeDialog();
				}
			});
			normalizeButtonSize(btOk);
			btCancel = new JButton("Anuluj");
			btCancel.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					closeDialog();
				}
			});
			normalizeButtonSize(btCancel);
			pnButtonsRight.add(btApply);
			pnButtonsRight.add(btOk);
			pnButtonsRight.add(btCancel);
		}
		return pnButtonsRight;
	}

	@Override
	protected void closeDialog()
	{
		// mapView is notified before the dialog closes, and main window activation is requested
		// both before and after the base class closes the dialog.
		mapView.notifyWMSClosed();
		facade.getDocument().requestActivateMainWnd();
		super.closeDialog();
		facade.getDocument().requestActivateMainWnd();
	}

	/**
	 * Writes the table to the document. isChanged only decides whether the application is
	 * notified, because the services are rewritten either way.
	 */
	private void commit()
	{
		WMSTableModel tm = (WMSTableModel) tblWMS.getModel();
		boolean isChanged = false;
		// Compares position by position: a different name at the same index, or fewer rows than
		// the snapshot, marks a rename, reorder or deletion. Example: snapshot A,B with table B,A
		// flags a change at index 0.
		for (int i = 0; i < oldWMSes.size(); i++)
		{
			if (tblWMS.getRowCount() > i)
			{
				if (!tm.getRow(i).name.equals(oldWMSes.get(i).name))
					isChanged = true;
			} else
				isChanged = true;
		}
		// Each snapshot name missing from the table is removed from the facade here, and a name
		// still present with a different status counts as a change.
		for (int i = 0; i < oldWMSes.size(); i++)
		{
			int j;
			for (j = 0; j < tblWMS.getRowCount(); j++)
			{
				if (tm.getRow(j).name.equals(oldWMSes.get(i).name))
					break;
			}
			if (j == tblWMS.getRowCount())
			{
				facade.removeWMS(oldWMSes.get(i).name);
				isChanged = true;
			} else
			{
				for (j = 0; j < tblWMS.getRowCount(); j++)
				{
					if (tm.getRow(j).name.equals(oldWMSes.get(i).name)
							&& tm.getRow(j).status != oldWMSes.get(i).status)
						isChanged = true;
				}
			}
		}
		// Sprawdzenie, czy źródła serwisów nie różnią się od tych w dokumencie.
		for (int i = 0; i < tblWMS.getRowCount(); i++)
		{
			WMSDef wms = tm.getRow(i);
			// Added rows and changed sources are caught here. While nothing else has changed, each
			// row is turned into a SourceWMS and looked up in the document's wmsSources. This runs
			// before the removal and insertion passes below, and a row whose source cannot be
			// built is only logged and does not count as a change.
			if (!isChanged)
			{
				SourceWMS source = null;
				try
				{
					source = new SourceWMS(GimDefaultImpl.getInstance().getDocument(), wms);
					MapObjectBag bag = GimDefaultImpl.getInstance().getDocument().mapObjectBag;
					if (!bag.wmsSources.contains(source))
						isChanged = true;
				} catch (Exception e)
				{
					log.log(Level.CONFIG, "B\u0142\u0119dny adres URL dla " + wms.name, e);
				}
			}
		}
		// Every current name is removed first and each row is then inserted, so all table services
		// are written anew in table order.
		for (int i = 0; i < tblWMS.getRowCount(); i++)
		{
			WMSDef wms = tm.getRow(i);
			facade.removeWMS(wms.name);
		}
		for (int i = 0; i < tblWMS.getRowCount(); i++)
		{
			WMSDef wms = tm.getRow(i);
			facade.insertOrUpdateWMS(wms);
		}
		// After the document refreshes its WMS list, the application is told about the change only
		// when isChanged was set.
		facade.getDocument().refreshWMSes(null);
		if (isChanged)
			GimDefaultImpl.application.notifyWMSListChanged();
		// The new snapshot is copied from the table with the WMSDef copy constructor, so the next
		// commit compares against what was just written.
		oldWMSes.clear();
		for (int i = 0; i < tblWMS.getRowCount(); i++)
			oldWMSes.add(new WMSDef(tm.getRow(i)));
	}

	/**
	 * Created once with an empty model in single-selection mode; the first two columns get a
	 * minimal preferred width and the third gets 550.
	 */
	public Component getTable()
	{
		if (tblWMS == null)
		{
			tblWMS = new JTable(new WMSTableModel(new Vector<WMSDef>()));
			tblWMS.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			TableColumn columnWithCheck0 = tblWMS.getColumnModel().getColumn(0);
			columnWithCheck0.setPreferredWidth(1);
			TableColumn columnWithCheck1 = tblWMS.getColumnModel().getColumn(1);
			columnWithCheck1.setPreferredWidth(1);
			TableColumn columnWithText = tblWMS.getColumnModel().getColumn(2);
			columnWithText.setPreferredWidth(550);
		}
		return tblWMS;
	}

	public void addWMS(WMSDef wms)
	{
		WMSTableModel tm = (WMSTableModel) tblWMS.getModel();
		// The new service gets the row count before insertion as its hierarchy number; with 3 rows
		// it gets 3 and becomes the last row.
		wms.hierarchy = tm.getRowCount();
		tm.insertRow(wms);
		btApply.setEnabled(true);
	}

	/**
	 * Finds rows by the old name, so a service renamed in the editor is still found. Every row
	 * with that name is replaced, and Apply is enabled only when one matched.
	 */
	public void update(WMSDef wms, String oldName)
	{
		WMSTableModel tm = (WMSTableModel) tblWMS.getModel();
		for (int i = 0; i < tblWMS.getRowCount(); i++)
		{
			WMSDef wmsInTbl = tm.getRow(i);
			if (wmsInTbl.name.equals(oldName))
			{
				tm.updateRow(wms, i);
				btApply.setEnabled(true);
			}
		}
	}

	public Vector<WMSDef> getWMSes()
	{
		WMSTableModel tm = (WMSTableModel) tblWMS.getModel();
		return tm.getData();
	}

	/**
	 * Each call reloads the services from the document whatever the visibility argument, which
	 * discards table edits that were not applied. If any rows exist, the first is selected and
	 * Modify is enabled.
	 */
	public void makeVisible(boolean visibility)
	{
		setVisible(visibility);
		reset();
		loadWMSesFromDocument();
		btApply.setEnabled(false);
		WMSTableModel model = (WMSTableModel) tblWMS.getModel();
		if (model.getRowCount() > 0)
		{
			tblWMS.changeSelection(0, 0, false, false);
			btChange.setEnabled(true);
		}
	}

	/* Sprawdzenie czy istnieje serwis o podanej nazwie */
	public boolean existsWMSName(String searchedWMS)
	{
		// Exact, case-sensitive name comparison over all rows; an empty table gives false.
		WMSTableModel tm = (WMSTableModel) tblWMS.getModel();
		for (int i = 0; i < tblWMS.getRowCount(); i++)
		{
			if (tm.getData().get(i).name.equals(searchedWMS))
				return true;
		}
		return false;
	}

	public WMSTableModel getTableModel()
	{
		return (WMSTableModel) tblWMS.getModel();
	}

	public void enabledChangeButton()
	{
		// Enables Modify regardless of the current selection.
		btChange.setEnabled(true);
	}

}
