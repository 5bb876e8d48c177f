package gim.print;

import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.dynamic.JobScheduler;
import gim.swing.components.FixedListRenderer;
import gim.swing.components.GimEditFocusListener;
import gim.tools.DescriptionControlListener;
import gim.tools.PrintData;
import gim.tools.PrintSettingsListener;
import gim.tools.PrintoutControl;
import gim.tools.ViewChangedListener;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowFocusListener;
import java.util.EnumSet;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.xml.ws.Holder;

public class PrintoutDialog extends BaseDialog 
							implements PrintSettingsListener, WindowFocusListener, PrintData, ViewChangedListener {
	
	/**
	 * This is set when the dialog hides itself to let the user choose an object on the map.
	 */
	public static boolean wasClosedByChooseObject = false;
	public PrintoutControl printoutControl = null;

	  private JPanel orientationPrintModePanel = null;
	  private JPanel orientationPanel = null;
	  private JPanel moveDescriptionPanel = null;
	  private JPanel printingRotatedPanel = null;
	  private JPanel attributesPanel = null;
	  private JPanel pnChooseObjectPanel = null;
	  private JPanel viewSizePanel = null;	  
	  private JButton btChooseObject_1;
	  private DefaultTableModel dataModel = null;
	  private JTable attributesTable_1;
      private static ImageIcon orientationImageVer = null;
      private static ImageIcon orientationImageHor = null;
	  private JRadioButton orientationHorizontalButton_1;
	  private JRadioButton orientationVerticalButton_1;
	  private JCheckBox rotatePrintout90CheckButton_1;
	  private ImageIcon orientationImage = null;
	  private JLabel orientationLabel_1;
	  /**
	   * These are holders rather than plain values, so a callee that receives one, such as
	   * updateFixedFormat, can replace the value in place. The defaults are A4 and vertical.
	   */
	  private Holder<PrintoutControl.Format> choosenFormat = new Holder<PrintoutControl.Format>(PrintoutControl.Format.A4);
	  private Holder<PrintoutControl.Format.Orientation> choosenOrientation = new Holder<PrintoutControl.Format.Orientation>(PrintoutControl.Format.Orientation.VER);
	  private boolean moveTextAuto = false;
	  private IAppPrintoutControl mapView = null;
	  private JCheckBox moveDescriptionCheckButton_1;	 
	  private double currentAngle = 0;
	  private boolean areListenersActive = true;
	  private ButtonGroup orientationGroup;
	  private GridBagConstraints gridBagConstraints1Orientation;
	  private GridBagConstraints gridBagConstraints2Orientation ;
	  private GridBagConstraints gridBagConstraints3Orientation ;
	  private GridBagConstraints gridBagConstraints4Orientation ;
	  private boolean isPrintoutControlSet;
	  private boolean isChooseObjectIdEnabled = true;
	  private JCheckBox cbBlockMapRange;
	  private JScrollPane scrollPane;	  
	  private JComboBox cmbAlignment_1;
	  private JButton btnShowHideTable;
	  
	  
	/**
	 * The panel is built lazily on first call. The orientation buttons occupy the left column over
	 * three rows, with the print mode panel beside them. The rotation checkbox and the description
	 * controls sit in row 4.
	 */
	private JPanel getOrientationPrintModePanel() {
		if (this.orientationPrintModePanel == null) {
			this.orientationPrintModePanel = new JPanel();
			this.orientationPrintModePanel.setLayout(new GridBagLayout());
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = 0;
			gridBagConstraints1.gridwidth = 1;
			gridBagConstraints1.gridheight = 3;
			gridBagConstraints1.weighty = 1.0;
			gridBagConstraints1.ipadx = 40;
			gridBagConstraints1.ipady = 10;

			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.fill = GridBagConstraints.BOTH;
			gridBagConstraints2.gridx = 1;
			gridBagConstraints2.gridy = 0;
			gridBagConstraints2.gridwidth = 1;
			gridBagConstraints2.gridheight = 3;
			gridBagConstraints2.weightx = 1.0;
			gridBagConstraints2.weighty = 1.;			

			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.fill = GridBagConstraints.BOTH;
			gridBagConstraints3.gridx = 1;
			gridBagConstraints3.gridy = 4;
			gridBagConstraints3.gridwidth = 1;
			gridBagConstraints3.weightx = 0.5;
			gridBagConstraints3.weighty = 1.0;
			
			GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
			gridBagConstraints10.gridwidth = 1;
			gridBagConstraints10.anchor = GridBagConstraints.WEST;
			gridBagConstraints10.gridx = 0;
			gridBagConstraints10.gridy = 4;

			this.orientationPrintModePanel.add(getOrientationRadioButtonsPanel(), gridBagConstraints1);
			this.orientationPrintModePanel.add(getPrintingRotated(), gridBagConstraints10);
			this.orientationPrintModePanel.add(getPrintModePanel(), gridBagConstraints2);
			this.orientationPrintModePanel.add(getMoveDescription(), gridBagConstraints3);
		}
		return this.orientationPrintModePanel;
	} 

	private JPanel getMoveDescription() {
		if (this.moveDescriptionPanel == null) {
			this.moveDescriptionPanel = new JPanel( new GridBagLayout() );
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.insets = new Insets(0,0,5,0);
			gridBagConstraints1.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints1.anchor = GridBagConstraints.WEST;
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = 0;
			gridBagConstraints1.weightx = 1.0;
			this.moveDescriptionCheckButton_1 = new JCheckBox("Dosuń opisy");
			this.moveDescriptionCheckButton_1.setSelected(moveTextAuto);			
			this.moveDescriptionCheckButton_1.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					boolean isChecked = ((JCheckBox) e.getSource()).isSelected() ;
					// Unchecking returns only the descriptions that were auto-moved while printing
					// to their original places. Manual edits of the same mode are left where they
					// are.
					if( ! isChecked ) {
						if( isPrintoutControlSet && printoutControl.descriptionVisibility != null ) {
							printoutControl.descriptionVisibility.moveDescriptionToOrginal(
									DescriptionControlListener.GlyphInfo.EditedMode.EDITED_IN_PRINTING
									,EnumSet.of(DescriptionControlListener.GlyphInfo.EditedKind.AUTO_MOVE));
						}
					}
					else {
						// pobierz asynchronicznie dane do moveGlyphs w PrintController
						JobScheduler jobScheduler = GimDefaultImpl.getInstance().getDocument().getFetcher();
						if( jobScheduler != null && printoutControl != null) {
							// The fetch for the current view boundary runs asynchronously, and
							// waitForThread blocks this event handler until it finishes.
							// moveGlyphsAuto needs that data, so it must stay after the wait.
							jobScheduler.preparePrintoutJobs(printoutControl.getViewBoundary());
							// moveGlyphsAuto wymagane asynchronicznie wykonania pobrania danych w jobScheduler
							jobScheduler.waitForThread();
						}
						printoutControl.moveGlyphsAuto();
					}
					// Both branches move descriptions, so the map is redrawn with Renew either
					// way.
					mapView.repaint(MapObjectBag.PaintAction.Mode.Renew);
				}
			});
			moveDescriptionPanel.add(moveDescriptionCheckButton_1,gridBagConstraints1);
			btnShowHideTable = new JButton(">>");
			// The button starts disabled.
			btnShowHideTable.setEnabled(false);
			btnShowHideTable.setMargin(new Insets(1,4,1,3));
			GridBagConstraints gbc_btnShowHideTable = new GridBagConstraints();
			gbc_btnShowHideTable.insets = new Insets(0,0,0,5);
			gbc_btnShowHideTable.anchor = GridBagConstraints.EAST;
			gbc_btnShowHideTable.gridx = 1;
			gbc_btnShowHideTable.gridy = 0;
			moveDescriptionPanel.add(btnShowHideTable, gbc_btnShowHideTable);
			// Pokaz/schowaj panel atrybutów
			btnShowHideTable.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					togglAttributesButton();
				}
			});			
		}
		return this.moveDescriptionPanel;
	} // end getMoveDescription

	private JPanel getPrintingRotated() {
		if (this.printingRotatedPanel == null) {
			this.printingRotatedPanel = new JPanel( new GridBagLayout() );
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.insets = new Insets(0,0,5,0);
			gridBagConstraints1.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = 0;
			gridBagConstraints1.weightx = 1.0;
			// The angle is in grads: 100g is a quarter turn, matching the 90 in the field name.
			// The same "g" suffix is used for currentAngle.
			this.rotatePrintout90CheckButton_1 = new JCheckBox("Wydruk obrócony o 100g");			
			printingRotatedPanel.add(rotatePrintout90CheckButton_1,gridBagConstraints1);
		}
		return this.printingRotatedPanel;
	}

	private JPanel getOrientationRadioButtonsPanel() {
		if (orientationPanel == null) {
			ActionListener orientationChanged = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Events are ignored while listeners are switched off, so programmatic
					// selection of a radio button does not trigger reinitialization. A click on
					// the already active orientation is ignored too.
					if( areListenersActive() ) {
						JRadioButton orientationButton = (JRadioButton)e.getSource();
						PrintoutControl.Format.Orientation activeOrientation = choosenOrientation.value;
						PrintoutControl.Format.Orientation orientation = (orientationButton == orientationHorizontalButton_1) ? 
															PrintoutControl.Format.Orientation.HOR : PrintoutControl.Format.Orientation.VER;
						if(activeOrientation != orientation) {
							setOrientationAndInitialize(orientation);
						}
					}
				}
			};
			
			this.orientationPanel = new JPanel();
			orientationPanel.setBorder(new CompoundBorder(
					new TitledBorder(null, "Orientacja", TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(0,0,0,0)));
			GridBagLayout gbl_orientationPanel = new GridBagLayout();
			// Only the middle column takes extra width, which keeps the image column at its own
			// size on the right.
			gbl_orientationPanel.columnWeights = new double[]{0.0, 1.0, 0.0};
			orientationPanel.setLayout(gbl_orientationPanel);
			orientationGroup = new ButtonGroup();
			gridBagConstraints1Orientation = new GridBagConstraints();
			gridBagConstraints1Orientation.gridwidth = 2;
			// Negative top insets pull the radio buttons closer to the titled border and to each
			// other.
			gridBagConstraints1Orientation.insets = new Insets(-5,0,0,5);
			gridBagConstraints1Orientation.anchor = GridBagConstraints.WEST;
			gridBagConstraints1Orientation.gridx = 0;
			gridBagConstraints1Orientation.gridy = 0;
			gridBagConstraints1Orientation.weightx = 1.0;
			orientationHorizontalButton_1 = new JRadioButton("pozioma");			
			orientationHorizontalButton_1.addActionListener(orientationChanged);
			// The initial selection follows choosenOrientation, and the ButtonGroup keeps exactly
			// one of the two buttons selected.
			orientationHorizontalButton_1.setSelected( choosenOrientation.value == PrintoutControl.Format.Orientation.HOR);
			orientationGroup.add(orientationHorizontalButton_1);
			orientationPanel.add(orientationHorizontalButton_1, gridBagConstraints1Orientation);
			gridBagConstraints2Orientation = new GridBagConstraints();
			gridBagConstraints2Orientation.gridwidth = 2;
			gridBagConstraints2Orientation.insets = new Insets(-3,0,0,5);
			gridBagConstraints2Orientation.anchor = GridBagConstraints.WEST;
			gridBagConstraints2Orientation.gridx = 0;
			gridBagConstraints2Orientation.gridy = 1;
			gridBagConstraints2Orientation.weightx = 1.0;
			orientationVerticalButton_1 = new JRadioButton("pionowa");
			orientationVerticalButton_1.addActionListener(orientationChanged);
			orientationVerticalButton_1.setSelected(choosenOrientation.value == PrintoutControl.Format.Orientation.VER);
			orientationGroup.add(orientationVerticalButton_1);
			orientationPanel.add(orientationVerticalButton_1, gridBagConstraints2Orientation);
			gridBagConstraints3Orientation = new GridBagConstraints();
			gridBagConstraints3Orientation.anchor = GridBagConstraints.WEST;
			gridBagConstraints3Orientation.gridx = 0;
			gridBagConstraints3Orientation.gridy = 2;
			gridBagConstraints3Orientation.weightx = 1.0;
			gridBagConstraints4Orientation = new GridBagConstraints();
			gridBagConstraints4Orientation.insets = new Insets(-10,0,0,0);
			gridBagConstraints4Orientation.anchor = GridBagConstraints.EAST;
			gridBagConstraints4Orientation.gridx = 2;
			gridBagConstraints4Orientation.gridy = 0;
			// The image spans all four rows: both radio buttons, the angle label and the angle
			// field.
			gridBagConstraints4Orientation.gridheight = 4;
			// The label always starts with the vertical icon, in line with the VER default. Only
			// setOrientationAndInitialize swaps it later.
			orientationImage = orientationImageVer;
			orientationLabel_1 = new JLabel(orientationImage);
			orientationPanel.add(orientationLabel_1, gridBagConstraints4Orientation);
			// Preferred, minimum and maximum sizes are equal, so the label stays 78x75 whatever
			// icon or angle text it shows.
			orientationLabel_1.setPreferredSize(new Dimension(78, 75));
			orientationLabel_1.setMinimumSize(new Dimension(78, 75));
			orientationLabel_1.setMaximumSize(new Dimension(78, 75));
					GridBagConstraints gbc_lbAngle = new GridBagConstraints();
					gbc_lbAngle.insets = new Insets(0, 3, 0, 0);
					gbc_lbAngle.anchor = GridBagConstraints.EAST;
					gbc_lbAngle.gridx = 0;
					gbc_lbAngle.gridy = 2;
				orientationPanel.add(getLbAngle(), gbc_lbAngle);			
					GridBagConstraints gbc_txtAngle = new GridBagConstraints();
					gbc_txtAngle.fill = GridBagConstraints.HORIZONTAL;
					gbc_txtAngle.insets = new Insets(0, 3, 0, 0);
					gbc_txtAngle.anchor = GridBagConstraints.WEST;
					gbc_txtAngle.gridx = 0;
					gbc_txtAngle.gridy = 3;
				final JTextField angleComponent = getTxtAngle();
				orientationPanel.add(angleComponent, gbc_txtAngle);
				angleComponent.addFocusListener(new GimEditFocusListener() {
					public void focusLost(FocusEvent e) {
						// nie sa wymagane parametry 
						validateInteger(e.getSource(), null, null, true, false);
						setZeroAngle();
					}
					public void focusGained(FocusEvent e) { }
				});			
				// Enter runs the same validation and angle reset as losing focus, so both ways of
				// committing the value behave alike.
				angleComponent.addKeyListener(new KeyListener() {
					public void keyTyped(KeyEvent e) { }
					public void keyReleased(KeyEvent e) { }
					public void keyPressed(KeyEvent e) {
						int key = e.getKeyCode();
						if( key == KeyEvent.VK_ENTER) {
							validateInteger(e.getSource(), null, null, true, false);
							setZeroAngle();;	
						}
					}
				});
		}
		return this.orientationPanel;
	} // end getOrientationRadioButtonsPanel()

	/**
	 * The icon and the angle text are always refreshed. The sheet is reoriented only when a
	 * printout control is attached and the orientation really changed, so a repeated call with the
	 * same value is cheap.
	 */
	protected void setOrientationAndInitialize(PrintoutControl.Format.Orientation orientationIn) {
		orientationLabel_1.setIcon(orientationIn == PrintoutControl.Format.Orientation.VER ? orientationImageVer : orientationImageHor);
		orientationLabel_1.setText( getFormattedAngle(currentAngle) + "g");
		// The comparison must run before choosenOrientation is overwritten on the next line, or it
		// would always be false and the sheet would never be reoriented.
		boolean isOrientationChanged = (choosenOrientation.value != orientationIn);
		choosenOrientation.value = orientationIn;
		updateFixedFormat(choosenOrientation.value, choosenFormat);
		// initialize jesli zmiana orientacji
		if(isPrintoutControlSet && isOrientationChanged) {
			PrintoutControl.Justify corner = getCorner();
			// Shifts are read from the controls only when a corner is chosen. Without a corner the
			// sheet is reoriented with zero offsets.
			int x = (corner != null) ? getPaperXShiftFromControl() : 0;
			int y = (corner != null) ? getPaperYShiftFromControl() : 0; 
			printoutControl.changeSheetOrientation(corner,x, y);
			mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);	
		} 
	}

	/**
	 * This method initializes attributesPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */    
	private JPanel getFrameAttributesPanel() {
		if (attributesPanel == null) {
			attributesPanel = new JPanel();
			attributesPanel.setBorder(new CompoundBorder(
					new TitledBorder(null, "Opisy pozaramkowe", TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(0,0,0,0)));
			attributesPanel.setLayout(new GridBagLayout());  
				GridBagConstraints gbc_scrollPane = new GridBagConstraints();
				gbc_scrollPane.fill = GridBagConstraints.BOTH;
				gbc_scrollPane.anchor = GridBagConstraints.CENTER;
				gbc_scrollPane.gridx = 0;
				gbc_scrollPane.gridy = 0;
				gbc_scrollPane.weightx = 1.0;
				gbc_scrollPane.weighty = 1.0;				
				// The table starts with two columns and no rows.
				dataModel = new DefaultTableModel (new Object[] {"Nazwa", "Wartość"}, 0);
				attributesTable_1 = new JTable(dataModel);						
			scrollPane = new JScrollPane(attributesTable_1);
			attributesPanel.add(scrollPane, gbc_scrollPane);			
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.fill = GridBagConstraints.BOTH;
			gridBagConstraints2.anchor = GridBagConstraints.CENTER;
			gridBagConstraints2.gridx = 0;
			gridBagConstraints2.weightx = 1.0;
			gridBagConstraints2.gridy = 1;
			// A zero weight lets the attribute table's scroll pane take all the extra height.
			gridBagConstraints2.weighty = 0.0;
			attributesPanel.add(getClausePanel(), gridBagConstraints2);				
		}
		return attributesPanel;
	}

	/**
	 * This method initializes pnChooseObjectPanel	
	 * 	
	 * @return java.awt.Component	
	 */
	private java.awt.Component getChooseObjectPanel() {
		if (pnChooseObjectPanel == null) {
			this.pnChooseObjectPanel = new JPanel(new GridBagLayout());
			// This reads mapView, so mapView must be set before the panel is first built. When
			// object selection is disabled, the panel stays empty.
			if( mapView.isSelectingObjectEnabled() ) {
				btChooseObject_1 = new JButton("Wskaż obiekt>");
				btChooseObject_1.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {			
						// The static flag is set before the dialog is hidden, so it is already
						// true when hiding takes effect. Being static, it is shared by every
						// instance of the dialog.
						wasClosedByChooseObject = true;
						mapView.selectObjectId();
						// The frame variables are stored before setVisible(false) hides the dialog
						// while the user picks an object on the map.
						updateFrameVariables(false);
						setVisible(false);
						GimDefaultImpl.getInstance().getDocument().requestActivateMainWnd();
					}
				});
				// The enabled state is taken from isChooseObjectIdEnabled only once, when the
				// button is built.
				btChooseObject_1.setEnabled(isChooseObjectIdEnabled);
				GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		        gridBagConstraints1.insets = new Insets(5,5,5,5);
		        gridBagConstraints1.anchor = GridBagConstraints.EAST;
		        gridBagConstraints1.gridx = 0;
		        gridBagConstraints1.gridy = 0;
		        gridBagConstraints1.weightx = 1.0;
		        gridBagConstraints1.weighty = 1.0;
				pnChooseObjectPanel.add(btChooseObject_1,gridBagConstraints1);
				// The panel starts hidden even when the button exists.
				pnChooseObjectPanel.setVisible(false);
			}
		}
		return pnChooseObjectPanel;
	} // end getChooseObjectPanel()
	
	private JPanel getViewSizePanel() {
		if (viewSizePanel == null) {
			viewSizePanel = new JPanel();
			viewSizePanel.setBorder(new CompoundBorder(
					new TitledBorder(null, "Obszar wydruku", TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(0,0,0,0)));
			GridBagLayout gbl_viewSizePanel = new GridBagLayout();
			gbl_viewSizePanel.rowWeights = new double[]{0.0, 0.0};
			gbl_viewSizePanel.columnWeights = new double[]{0.0, 1.0};
			viewSizePanel.setLayout(gbl_viewSizePanel);
				GridBagConstraints gbc_cbBlockMapRange = new GridBagConstraints();
				gbc_cbBlockMapRange.insets = new Insets(-2,0,5,0);
				gbc_cbBlockMapRange.anchor = GridBagConstraints.EAST;
				gbc_cbBlockMapRange.gridx = 0;
				gbc_cbBlockMapRange.gridy = 0;
			viewSizePanel.add(getCbBlockMapRange(), gbc_cbBlockMapRange);
			// cbBlockMapRange is used directly here, so it must be non-null once
			// getCbBlockMapRange() has returned.
			cbBlockMapRange.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateLockedRange();
					mapView.repaint(MapObjectBag.PaintAction.Mode.Renew);
				}
			});
				cmbAlignment_1 = new JComboBox();
				// The renderer shows a fixed placeholder text in the combo.
				cmbAlignment_1.setRenderer(new FixedListRenderer("<Wybór zasięgu...>"));
				GridBagConstraints gbc_cmbAlignment = new GridBagConstraints();
				gbc_cmbAlignment.fill = GridBagConstraints.BOTH;
				gbc_cmbAlignment.weightx = 1.0;
				gbc_cmbAlignment.insets = new Insets(-2,0,5,3);
				gbc_cmbAlignment.gridx = 1;
				gbc_cmbAlignment.gridy = 0;			
			viewSizePanel.add(cmbAlignment_1, gbc_cmbAlignment);		
				GridBagConstraints gbc_pnRangePartPanel = new GridBagConstraints();
				gbc_pnRangePartPanel.gridwidth = 2;
				gbc_pnRangePartPanel.insets = new Insets(-3,0,0,3);
				gbc_pnRangePartPanel.weightx = 1.0;
				gbc_pnRangePartPanel.fill = GridBagConstraints.BOTH;
				gbc_pnRangePartPanel.gridx = 0;
				gbc_pnRangePartPanel.gridy = 1;
			viewSizePanel.add(getRangePartPanel(),gbc_pnRangePartPanel );								
			// This is called only after the combo and the range part panel are in place.
			activateRangeCombo();
		}
		return viewSizePanel;
	} // end getViewSizePanel
	
} // end PrintoutDialog
