package gim.print;

import gim.adapter.MapObjectBag;
import gim.exception.NoPrinterInSystemException;
import gim.printer.PrinterProperties;
import gim.printer.PrinterUtils;
import gim.swing.components.GimEditFocusListener;
import gim.tools.PrintData;
import gim.tools.PrintSettingsListener;
import gim.tools.ViewChangedListener;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowFocusListener;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.PrintQuality;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Printout settings dialog. Its content pane is built lazily on first request, and the
 * printer-dependent parts are filled from the printers found in the system.
 */
public class PrintoutDialog extends BaseDialog implements PrintSettingsListener, WindowFocusListener, PrintData,
        ViewChangedListener {

    /**
     * These cached print attributes are cleared to null whenever the user picks another printer in
     * the combo box.
     */
    private Chromaticity chromacity = null;
    private Copies copies = null;
    private PrintQuality quality = null;

    PrintRequestAttributeSet currentPrinterAset = null;

    /**
     * Static, so every dialog instance shares it. It holds the outcome of the last load attempt:
     * false when that attempt threw.
     */
    public static boolean arePrintersLoaded = false;

    private static final Logger log = Logger.getLogger(PrintoutDialog.class.getPackage().getName());

    List<PrinterProperties> printers = null;

    private JPanel dialogContentPane = null;

    private JComboBox cmbPrinter_1;

    private IAppPrintoutControl mapView = null;

    private JLabel lbPositionX_1;
    private JLabel lbPositionY_1;
    private JTextField txtPositionY_2;
    private JTextField txtPositionX_2;

    private JPanel pnPrinterPanel;
    private JRadioButton rbPositionCenterPrintout;
    private JRadioButton rbAnyPositionPrintout;
    private JRadioButton rbLeftDownPositionPrintout;
    private JLabel xMM;
    private JLabel yMM;

    /**
     * 
     * Tworzy przy pierwszym wywołaniu główny panel okna i wczytuje drukarki z systemu.
     * 
     */

    private JPanel getDialogContentPane() throws Exception {
        if (dialogContentPane == null) {
            GridBagConstraints gridBagConstraints0 = new GridBagConstraints();
            gridBagConstraints0.insets = new Insets(0, 0, 0, 5);
            gridBagConstraints0.fill = GridBagConstraints.BOTH;
            gridBagConstraints0.gridx = 0;
            gridBagConstraints0.gridy = 0;
            gridBagConstraints0.weightx = 1.0;
            GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            gridBagConstraints1.fill = GridBagConstraints.BOTH;
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = 1;
            gridBagConstraints1.weightx = 1.0;
            GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
            gridBagConstraints2.insets = new Insets(0, 0, 0, 5);
            gridBagConstraints2.fill = GridBagConstraints.BOTH;
            gridBagConstraints2.gridx = 0;
            gridBagConstraints2.gridy = 2;
            gridBagConstraints2.weightx = 1.0;
            GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
            gridBagConstraints3.insets = new Insets(0, 0, 0, 5);
            gridBagConstraints3.fill = GridBagConstraints.BOTH;
            gridBagConstraints3.gridx = 0;
            gridBagConstraints3.gridy = 3;
            gridBagConstraints3.weightx = 1.0;
            GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
            gridBagConstraints4.insets = new Insets(0, 0, 0, 5);
            gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints4.gridx = 0;
            gridBagConstraints4.gridy = 4;
            gridBagConstraints4.weightx = 1.0;
            GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
            gridBagConstraints5.anchor = GridBagConstraints.EAST;
            gridBagConstraints5.gridx = 0;
            gridBagConstraints5.gridy = 4;
            gridBagConstraints5.weightx = 0.5;

            GridBagConstraints gridBagConstraints41 = new GridBagConstraints();
            gridBagConstraints41.fill = GridBagConstraints.BOTH;
            gridBagConstraints41.insets = new Insets(0, 0, 0, 5);
            gridBagConstraints41.gridx = 0;
            gridBagConstraints41.gridy = 5;
            gridBagConstraints41.weightx = 1.0;

            GridBagConstraints gridBagConstraints45 = new GridBagConstraints();
            gridBagConstraints45.insets = new Insets(0, 0, 5, 5);
            gridBagConstraints45.fill = GridBagConstraints.BOTH;
            gridBagConstraints45.gridx = 0;
            gridBagConstraints45.gridy = 6;
            gridBagConstraints45.weightx = 1.0;

            GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
            gridBagConstraints6.gridx = 0;
            gridBagConstraints6.gridy = 7;
            gridBagConstraints6.weightx = 1.0;

            GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
            gridBagConstraints7.insets = new java.awt.Insets(0, 0, 5, 0);
            gridBagConstraints7.anchor = GridBagConstraints.NORTH;
            gridBagConstraints7.fill = GridBagConstraints.BOTH;
            gridBagConstraints7.gridx = 1;
            gridBagConstraints7.gridy = 0;
            // The frame attributes panel spans rows 0 to 6 in column 1, beside the left column.
            // The object chooser sits under it in row 7.
            gridBagConstraints7.gridheight = 7;
            GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
            
            
            gridBagConstraints8.fill = GridBagConstraints.BOTH;
            gridBagConstraints8.anchor = GridBagConstraints.CENTER;
            gridBagConstraints8.gridx = 1;
            gridBagConstraints8.gridy = 7;

            dialogContentPane = new JPanel();

            GridBagLayout gridBagLayout = new GridBagLayout();
            // All row weights are zero, so no row receives extra vertical space.
            gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
            gridBagLayout.columnWeights = new double[] { 0.0, 0.0 };

            dialogContentPane.setLayout(gridBagLayout);

            dialogContentPane.add(getUserFramePanel(), gridBagConstraints0);

            // The printer panel goes in row 1. Left column rows: 0 user frame, 1 printer, 2 scale,
            // 3 format, 4 view size, 5 offset, 6 orientation, 7 buttons.
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
            gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 1;

            

            dialogContentPane.add(getScaleRadioButtonsPanel(), gridBagConstraints2);
            dialogContentPane.add(getFormatRadioButtonsPanel(), gridBagConstraints3);
            dialogContentPane.add(getViewSizePanel(), gridBagConstraints4);

            dialogContentPane.add(getMovePositionPanel(), gridBagConstraints41);

            // Printers are queried only when the map view reports printing as defined. The flag is
            // raised before the call so that a failing call can lower it again in the catch block.
            if (mapView.isPrintingDefined()) {
                try {
                    arePrintersLoaded = true;
                    printers = PrinterUtils.getPrintersInSystem();
                } catch (Exception e) {
                    arePrintersLoaded = false;
                    log.log(Level.CONFIG, "Nie można pobrać drukarek z systemu", e);
                }
            }

            // An empty printer list aborts the build with NoPrinterInSystemException.
            // dialogContentPane is already assigned at this point, so a later call skips the build
            // and returns the panel as it stands.
            if (printers.size() == 0) {
                throw new NoPrinterInSystemException("Brak drukarek w systemie.");
            }

            dialogContentPane.add(getPrinterPanel(), gridBagConstraints);

            // Wypełnienie listy dostępnych drukarek
            int defaultPrinterIndex = 0;
            for (int i = 0; i < printers.size(); i++) {
                PrinterProperties prop = printers.get(i);
                cmbPrinter_1.addItem(prop.name);
                if (prop.isDefault) {
                    defaultPrinterIndex = i;
                }
            }

            // The selection is set before the action listener is attached below. This initial
            // selection therefore does not clear the cached attributes or repaint;
            // selectPrinter(..., true) applies it instead.
            cmbPrinter_1.setSelectedIndex(defaultPrinterIndex);
            dialogContentPane.add(getOrientationPrintModePanel(), gridBagConstraints45);

            selectPrinter(defaultPrinterIndex, true);
            selectPrinterJob();

            cmbPrinter_1.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    int index = cmbPrinter_1.getSelectedIndex();
                    if (index != -1) {
                        // Cached attributes are cleared before selectPrinter so values from the
                        // previous printer are not carried over. Index -1 means nothing is
                        // selected and is ignored.
                        currentPrinterAset = null;
                        chromacity = null;
                        copies = null;
                        quality = null;
                        selectPrinter(index, false);
                        mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);
                    }
                }
            });
            // The printer panel is added unconditionally and then removed when loading failed.
            // validate() lays out the remaining components again.
            if (!arePrintersLoaded) {
                dialogContentPane.remove(this.pnPrinterPanel);
                dialogContentPane.validate();
            }

            dialogContentPane.add(getButtonsPanel(), gridBagConstraints6);

            dialogContentPane.add(getFrameAttributesPanel(), gridBagConstraints7);
            dialogContentPane.add(getChooseObjectPanel(), gridBagConstraints8);
            // The panel is added so it takes its cell in column 1, but it starts hidden.
            getFrameAttributesPanel().setVisible(false);

        }
        return dialogContentPane;
    }

    private JPanel pnPositionPanel = null;

    /**
     * Builds the printout offset panel once. The three mode radio buttons span rows 0 and 1 in
     * columns 0 to 2. The X and Y labels, fields and "mm" units fill columns 3, 4 and 5.
     */
    private JPanel getMovePositionPanel() {
        if (pnPositionPanel == null) {

            pnPositionPanel = new JPanel();
            pnPositionPanel.setBorder(new CompoundBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"),
                    "Odsuni\u0119cie wydruku", TitledBorder.LEFT,
                    TitledBorder.TOP, null, new Color(0, 0, 0)), new EmptyBorder(0, 0, 0, 0)));

            GridBagLayout gbl_pnPositionPanel = new GridBagLayout();
            gbl_pnPositionPanel.columnWeights = new double[] { 0, 0, 0, 0 };
            pnPositionPanel.setLayout(gbl_pnPositionPanel);

            GridBagConstraints gridBagConstraints711 = new GridBagConstraints();
            gridBagConstraints711.gridx = 3;
            gridBagConstraints711.gridy = 0;
            gridBagConstraints711.anchor = GridBagConstraints.EAST;
            gridBagConstraints711.insets = new Insets(-6, 3, 0, 2);

            lbPositionX_1 = new JLabel("X:");

            pnPositionPanel.add(lbPositionX_1, gridBagConstraints711);

            GridBagConstraints gbc_rbCenterPrintout = new GridBagConstraints();
            gbc_rbCenterPrintout.insets = new Insets(-6, 0, 0, 0);
            gbc_rbCenterPrintout.fill = GridBagConstraints.HORIZONTAL;
            gbc_rbCenterPrintout.weightx = 1.0;
            gbc_rbCenterPrintout.gridheight = 2;
            gbc_rbCenterPrintout.gridx = 1;
            gbc_rbCenterPrintout.gridy = 0;
            // This call creates rbPositionCenterPrintout, which is added on the next line.
            getRbCenterPrintout();
            pnPositionPanel.add(rbPositionCenterPrintout, gbc_rbCenterPrintout);

            rbAnyPositionPrintout = new JRadioButton("Dowolne");

            GridBagConstraints gbc_rbAnyPosiotion = new GridBagConstraints();
            gbc_rbAnyPosiotion.insets = new Insets(-6, 0, 0, 0);
            gbc_rbAnyPosiotion.anchor = GridBagConstraints.WEST;
            gbc_rbAnyPosiotion.weightx = 1.0;
            gbc_rbAnyPosiotion.gridheight = 2;
            gbc_rbAnyPosiotion.gridx = 0;
            gbc_rbAnyPosiotion.gridy = 0;
            getRbCenterPrintout();
            pnPositionPanel.add(rbAnyPositionPrintout, gbc_rbAnyPosiotion);

            rbLeftDownPositionPrintout = new JRadioButton("Lewy dolny");
            GridBagConstraints gbc_rbLeftDown = new GridBagConstraints();
            gbc_rbLeftDown.insets = new Insets(-6, 0, 0, 0);
            gbc_rbLeftDown.anchor = GridBagConstraints.EAST;
            gbc_rbLeftDown.gridheight = 2;
            gbc_rbLeftDown.gridx = 2;
            gbc_rbLeftDown.gridy = 0;
            getRbCenterPrintout();
            pnPositionPanel.add(rbLeftDownPositionPrintout, gbc_rbLeftDown);

            ButtonGroup moveGroup = new ButtonGroup();
            moveGroup.add(rbAnyPositionPrintout);
            moveGroup.add(rbPositionCenterPrintout);
            moveGroup.add(rbLeftDownPositionPrintout);

            // The offset fields are editable only in "Lewy dolny" mode. Switching to that mode or
            // to centre mode recomputes the sheet position, while "Dowolne" only locks the fields.
            ActionListener actionMoveModeChange = new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {

                    // The text fields are created further down. This is safe only because the
                    // listener is attached to the buttons after both fields exist.
                    txtPositionY_2.setEditable(rbLeftDownPositionPrintout.isSelected());
                    txtPositionX_2.setEditable(rbLeftDownPositionPrintout.isSelected());

                    if (e.getSource() == rbLeftDownPositionPrintout || e.getSource() == rbPositionCenterPrintout) {
                        // Position changes are ignored until isPrintoutControlSet is true.
                        if (isPrintoutControlSet)
                            changeSheetPosition();
                    }
                }
            };

            GridBagConstraints gridBagConstraints712 = new GridBagConstraints();
            gridBagConstraints712.gridx = 3;
            gridBagConstraints712.gridy = 1;
            gridBagConstraints712.anchor = GridBagConstraints.EAST;
            gridBagConstraints712.insets = new Insets(0, 0, 0, 2);

            lbPositionY_1 = new JLabel("Y:");

            pnPositionPanel.add(lbPositionY_1, gridBagConstraints712);

            GridBagConstraints gridBagConstraints021 = new GridBagConstraints();
            gridBagConstraints021.anchor = GridBagConstraints.WEST;
            gridBagConstraints021.insets = new java.awt.Insets(-6, 0, 0, 2);
            gridBagConstraints021.gridx = 4;
            gridBagConstraints021.gridy = 0;
            gridBagConstraints021.gridheight = 1;
            GridBagConstraints gridBagConstraints031 = new GridBagConstraints();
            gridBagConstraints031.anchor = GridBagConstraints.WEST;
            gridBagConstraints031.insets = new java.awt.Insets(0, 0, 0, 2);
            gridBagConstraints031.gridx = 4;
            gridBagConstraints031.gridy = 1;
            gridBagConstraints031.gridheight = 1;

            txtPositionY_2 = new JTextField(5);
            txtPositionY_2.setText("0");
            txtPositionY_2.addFocusListener(new GimEditFocusListener() {

                @Override
                public void focusLost(FocusEvent e) {

                    if (!isPrintoutControlSet)
                        return;

                    // The entered number is validated before the sheet position is recomputed from
                    // it.
                    validateInteger(e.getSource(), getMarginLeft(), getMarginLeft(), false, false);

                    changeSheetPosition();

                }
            });
            txtPositionY_2.addKeyListener(new KeyListener() {

                @Override
                public void keyTyped(KeyEvent e) {
                }

                @Override
                public void keyReleased(KeyEvent e) {
                }

                @Override
                public void keyPressed(KeyEvent e) {
                    int key = e.getKeyCode();

                    // Pressing Enter runs the same validation and update as leaving the field.
                    if (key == KeyEvent.VK_ENTER) {
                        if (!isPrintoutControlSet)
                            return;

                        validateInteger(e.getSource(), getMarginLeft(), getMarginLeft(), false, false);

                        changeSheetPosition();
                    }
                }

            });
            txtPositionX_2 = new JTextField(5);
            txtPositionX_2.setText("0");

            // The X field goes in row 0 and the Y field in row 1, each beside its label.
            pnPositionPanel.add(txtPositionX_2, gridBagConstraints021);
            pnPositionPanel.add(txtPositionY_2, gridBagConstraints031);
            txtPositionX_2.addFocusListener(new GimEditFocusListener() {

                @Override
                public void focusLost(FocusEvent e) {

                    if (!isPrintoutControlSet)
                        return;

                    validateInteger(e.getSource(), getMarginBottom(), getMarginBottom(), false, false);

                    changeSheetPosition();

                }
            });
            txtPositionX_2.addKeyListener(new KeyListener() {

                @Override
                public void keyTyped(KeyEvent e) {
                }

                @Override
                public void keyReleased(KeyEvent e) {
                }

                @Override
                public void keyPressed(KeyEvent e) {
                    int key = e.getKeyCode();

                    if (key == KeyEvent.VK_ENTER) {
                        if (!isPrintoutControlSet)
                            return;

                        validateInteger(e.getSource(), getMarginBottom(), getMarginBottom(), false, false);

                        changeSheetPosition();
                    }
                }
            });

            GridBagConstraints gbc_xMM = new GridBagConstraints();
            gbc_xMM.insets = new Insets(-6, 0, 0, 2);
            gbc_xMM.gridx = 5;
            gbc_xMM.gridy = 0;
            gbc_xMM.anchor = GridBagConstraints.EAST;
            xMM = new JLabel("mm");
            pnPositionPanel.add(xMM, gbc_xMM);

            GridBagConstraints gbc_yMM = new GridBagConstraints();
            gbc_yMM.insets = new Insets(0, 0, 0, 2);
            gbc_yMM.gridx = 5;
            gbc_yMM.gridy = 1;
            gbc_yMM.anchor = GridBagConstraints.EAST;
            yMM = new JLabel("mm");
            pnPositionPanel.add(yMM, gbc_yMM);

            // Listeners are attached only now, after the fields they toggle have been created.
            rbAnyPositionPrintout.addActionListener(actionMoveModeChange);
            rbPositionCenterPrintout.addActionListener(actionMoveModeChange);
            rbLeftDownPositionPrintout.addActionListener(actionMoveModeChange);

            // setSelected does not fire ActionEvent, so actionMoveModeChange does not run here.
            // The two lines below lock the fields to match "Dowolne" mode.
            rbAnyPositionPrintout.setSelected(true);

            txtPositionY_2.setEditable(false);
            txtPositionX_2.setEditable(false);

        }
        return pnPositionPanel;
    }

    /**
     * This flag gates every offset handler above. It is false by default, so no sheet position is
     * recomputed until it is set to true.
     */
    private boolean isPrintoutControlSet;



}
