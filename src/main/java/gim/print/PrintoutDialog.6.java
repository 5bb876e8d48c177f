package gim.print;

import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.printer.PrinterProperties;
import gim.printer.PrinterUtils;
import gim.swing.components.GimEditFocusListener;
import gim.tools.PrintData;
import gim.tools.PrintSettingsListener;
import gim.tools.PrintoutControl;
import gim.tools.ViewChangedListener;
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
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.xml.ws.Holder;

/**
 * Print settings dialog. The scale is held as a multiplier where 1.0 stands for 1:1000, so the
 * scale denominator is scale * 1000.
 */
public class PrintoutDialog extends BaseDialog implements PrintSettingsListener,
        WindowFocusListener, PrintData, ViewChangedListener {

    private static final Logger log = Logger.getLogger(PrintoutDialog.class.getPackage().getName());

    /**
     * List of the printers
     */
    List<PrinterProperties> printers = null;

    private JButton btAdjustScaleToPaper_1;

    private JPanel scalePanel = null;

    private JTable attributesTable_1;

    private JRadioButton scale1to250Button_1;

    private JRadioButton scale1to500Button_1;

    private JRadioButton scale1to1000Button_1;

    private JRadioButton scale1to2000Button_1;

    private JRadioButton scale1to5000Button_1;

    private JRadioButton scale1to10000Button_1;

    /**
     * A <code>ButtonGroup</code> of the scale radio buttons. Used for the
     * mutually exclusive selection.
     */
    private ButtonGroup scaleGroup = null;

    private JRadioButton rbScaleToCustomButton_1;

    /** Text field holding the denominator of the custom scale. */
    private JTextField txtCustomScale_1;

    /** An {@link ActionListener} for the scale-changed event. */
    private ActionListener scaleChanged;

    public PrintoutControl printoutControl = null;

    private JComboBox cmbPrinter_1;

    private FormatComboBox cmbFormats_1;

    /** The chosen printout boundary. */
    private Boundary choosenBoundary = null;

    /** The paper format. A4 is used as the default. */
    private Holder<PrintoutControl.Format> choosenFormat = new Holder<PrintoutControl.Format>(PrintoutControl.Format.A4);

    /** The orientation of the paper. */
    private Holder<PrintoutControl.Format.Orientation> choosenOrientation = new Holder<PrintoutControl.Format.Orientation>(
            PrintoutControl.Format.Orientation.VER);

    /** The current scale value for the printout boundary. */
    public double scale = 0.5;

    private IAppPrintoutControl mapView = null;

    /**
     * A text field with the Y shift of the map inside the paper format.
     */
    private JTextField txtPositionY_2;

    /**
     * The manager of the user frames shown in the attributes table.
     */
    private PrintUserFrameManager printUserFrameManager = null;

    /** A flag indicating whether the <code>printoutControl</code> is set. */
    private boolean isPrintoutControlSet;

    private JPanel pnCustomScaleAndAdjust;

    /**
     * This method initializes scalePanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getScaleRadioButtonsPanel() {
        // The panel is built only once. Later calls return the same panel, and the radio selection
        // is not re-synced with a changed scale.
        if (scalePanel == null) {
            // One shared listener for all scale radios and the custom radio. It applies the scale
            // of the clicked control, then refreshes the frame table.
            scaleChanged = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    final JComponent radio = (JComponent) e.getSource();
                    scaleChanged(radio);
                    updateFrameTable();
                }
            };

            scalePanel = new JPanel();
            scalePanel
                    .setBorder(new CompoundBorder(new TitledBorder(null,
                            "Skala",
                            TitledBorder.LEFT,
                            TitledBorder.TOP), new EmptyBorder(0, 0, 0, 0)));
            scalePanel.setLayout(new GridBagLayout());
            scaleGroup = new ButtonGroup();

            // 1:250

            GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            // The negative top inset pulls the radio row up against the titled border.
            gridBagConstraints1.insets = new Insets(-3, 0, 0, 0);
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = 0;
            gridBagConstraints1.weightx = 1.0D;
            scale1to250Button_1 = new JRadioButton("1:250");
            scaleGroup.add(scale1to250Button_1);
            scalePanel.add(scale1to250Button_1, gridBagConstraints1);
            // Exact double comparison is used. Only the six preset values select a preset button;
            // any other value falls through to the custom radio below.
            scale1to250Button_1.setSelected(scale == 0.25);
            scale1to250Button_1.addActionListener(scaleChanged);
            // The action command is the visible label, for example "1:250".
            scale1to250Button_1.setActionCommand(scale1to250Button_1.getText());

            // 1:500

            GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
            gridBagConstraints2.insets = new Insets(-3, 0, 0, 0);
            gridBagConstraints2.anchor = GridBagConstraints.WEST;
            gridBagConstraints2.gridx = 1;
            gridBagConstraints2.gridy = 0;
            gridBagConstraints2.weightx = 1.0D;
            scale1to500Button_1 = new JRadioButton("1:500");
            scaleGroup.add(scale1to500Button_1);
            scalePanel.add(scale1to500Button_1, gridBagConstraints2);
            scale1to500Button_1.setSelected(scale == 0.5);
            scale1to500Button_1.addActionListener(scaleChanged);
            scale1to500Button_1.setActionCommand(scale1to500Button_1.getText());

            // 1:1000

            GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
            gridBagConstraints3.insets = new Insets(-3, 0, 0, 0);
            gridBagConstraints3.anchor = GridBagConstraints.WEST;
            gridBagConstraints3.gridx = 2;
            gridBagConstraints3.gridy = 0;
            gridBagConstraints3.weightx = 1.0D;
            scale1to1000Button_1 = new JRadioButton("1:1000");
            scaleGroup.add(scale1to1000Button_1);
            scalePanel.add(scale1to1000Button_1, gridBagConstraints3);
            scale1to1000Button_1.setSelected(scale == 1);
            scale1to1000Button_1.addActionListener(scaleChanged);
            scale1to1000Button_1.setActionCommand(scale1to1000Button_1.getText());

            // 1:2000

            GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
            gridBagConstraints4.insets = new Insets(-3, 0, 0, 0);
            gridBagConstraints4.anchor = GridBagConstraints.WEST;
            gridBagConstraints4.gridx = 3;
            gridBagConstraints4.gridy = 0;
            gridBagConstraints4.weightx = 1.0D;
            scale1to2000Button_1 = new JRadioButton("1:2000");
            scaleGroup.add(scale1to2000Button_1);
            scalePanel.add(scale1to2000Button_1, gridBagConstraints4);
            scale1to2000Button_1.setSelected(scale == 2);
            scale1to2000Button_1.addActionListener(scaleChanged);
            scale1to2000Button_1.setActionCommand(scale1to2000Button_1.getText());

            // 1:5000

            GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
            gridBagConstraints5
                    .insets = new Insets(-3, 0, 0, 0);
            gridBagConstraints5.anchor = GridBagConstraints.WEST;
            gridBagConstraints5.gridx = 4;
            gridBagConstraints5.gridy = 0;
            gridBagConstraints5.weightx = 1.0D;
            scale1to5000Button_1 = new JRadioButton("1:5000");
            scaleGroup.add(scale1to5000Button_1);
            scalePanel.add(scale1to5000Button_1, gridBagConstraints5);
            scale1to5000Button_1.setSelected(scale == 5);
            scale1to5000Button_1.addActionListener(scaleChanged);
            scale1to5000Button_1.setActionCommand(scale1to5000Button_1.getText());

            // 1:10000

            GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
            gridBagConstraints6
                    .insets = new Insets(-3, 0, 0, 0);
            gridBagConstraints6.anchor = GridBagConstraints.WEST;
            gridBagConstraints6.gridx = 5;
            gridBagConstraints6.gridy = 0;
            gridBagConstraints6.weightx = 1.0D;
            scale1to10000Button_1 = new JRadioButton("1:10000");
            scaleGroup.add(scale1to10000Button_1);
            scalePanel.add(scale1to10000Button_1, gridBagConstraints6);
            scale1to10000Button_1.setSelected(scale == 10.0);
            scale1to10000Button_1.addActionListener(scaleChanged);
            scale1to10000Button_1.setActionCommand(scale1to10000Button_1.getText());

            // custom scale and adjustment button
            pnCustomScaleAndAdjust = new JPanel(new GridBagLayout());
            // 1:
            txtCustomScale_1 = new JTextField(5);

            GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
            gridBagConstraints7.anchor = GridBagConstraints.WEST;
            //field only
            gridBagConstraints7.gridx = 1;
            gridBagConstraints7.gridy = 0;
            gridBagConstraints7.weightx = 1D;
            pnCustomScaleAndAdjust.add(txtCustomScale_1, gridBagConstraints7);

            // radio only
            GridBagConstraints gridBagConstraints6a = new GridBagConstraints();
            gridBagConstraints6a.anchor = GridBagConstraints.WEST;
            gridBagConstraints6a.gridx = 0;
            gridBagConstraints6a.gridy = 0;
            gridBagConstraints6a.weightx = 1D;

            rbScaleToCustomButton_1 = new JRadioButton("1:");
            scaleGroup.add(rbScaleToCustomButton_1);
            pnCustomScaleAndAdjust.add(rbScaleToCustomButton_1, gridBagConstraints6a);
            // Custom is selected exactly when no preset matched. This keeps one button of the
            // group selected on the first build.
            rbScaleToCustomButton_1.setSelected(scale != 0.25
                    && scale != 0.5
                    && scale != 1.0
                    && scale != 2.0
                    && scale != 5.0
                    && scale != 10.0);

            txtCustomScale_1.setEditable(rbScaleToCustomButton_1.isSelected());
            if (rbScaleToCustomButton_1.isSelected()) {
                // Shows the denominator, for example scale 0.75 gives "750". The int cast drops
                // any fraction, so 0.7505 also shows "750".
                txtCustomScale_1.setText("" + (int) (scale * 1000D));
            }

            rbScaleToCustomButton_1.addActionListener(scaleChanged);
            txtCustomScale_1.addFocusListener(new GimEditFocusListener() {
                public void focusLost(FocusEvent e) {
                    // Only reacts while the custom radio is selected, so leaving the field during
                    // a preset scale changes nothing.
                    if (scaleGroup.isSelected(rbScaleToCustomButton_1.getModel())) {
                        // Taken before validateInteger runs, so the comparison below is against
                        // the scale in force before the edit.
                        int lastScale = (int) (printoutControl.getScale() * 1000D);
                        validateInteger(e.getSource(), lastScale, new Integer(500), false, true);
                        // The scale is reapplied only when the text differs from the previous
                        // denominator. Text that is not an integer throws NumberFormatException
                        // here.
                        if (lastScale != new Integer(((JTextField) e.getSource())
                                .getText()).intValue()) {
                            scaleChanged(rbScaleToCustomButton_1);
                            updateFrameTable();
                        }
                    }
                }
            });
            txtCustomScale_1.addKeyListener(new KeyListener() {
                public void keyTyped(KeyEvent e) {
                }

                public void keyReleased(KeyEvent e) {
                }

                public void keyPressed(KeyEvent e) {
                    final int key = e.getKeyCode();
                    // Enter commits the custom value the same way focus loss does. Other keys are
                    // ignored.
                    if (scaleGroup.isSelected(rbScaleToCustomButton_1.getModel())
                            && key == KeyEvent.VK_ENTER) {
                        int lastScale = (int) (printoutControl.getScale() * 1000D);
                        validateInteger(e.getSource(), lastScale, new Integer(500), false, true);
                        if (lastScale != new Integer(((JTextField) e.getSource())
                                .getText()).intValue()) {
                            scaleChanged(rbScaleToCustomButton_1);
                            lastScale = new Integer(
                                    ((JTextField) e.getSource()).getText()).intValue();
                            updateFrameTable();
                        }
                    }
                }
            });

            // adjust scale to paper button

            btAdjustScaleToPaper_1 = new JButton("Dopasuj do papieru");
            GridBagConstraints gridBagConstraints5a = new GridBagConstraints();
            gridBagConstraints5a.anchor = GridBagConstraints.WEST;
            gridBagConstraints5a.gridx = 2;
            gridBagConstraints5a.gridy = 0;
            gridBagConstraints5a.weightx = 1.0D;
            gridBagConstraints5a.insets = new Insets(0, 4, 0, 0);
            pnCustomScaleAndAdjust.add(btAdjustScaleToPaper_1, gridBagConstraints5a);
            btAdjustScaleToPaper_1.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    adjustCustomScale();
                    updateFrameTable();
                }
            });
            GridBagConstraints gbc_pnCustomScaleAndAdjust = new GridBagConstraints();
            gbc_pnCustomScaleAndAdjust.anchor = GridBagConstraints.WEST;
            gbc_pnCustomScaleAndAdjust.gridx = 0;
            gbc_pnCustomScaleAndAdjust.gridy = 1;
            // The custom row spans all six preset columns.
            gbc_pnCustomScaleAndAdjust.gridwidth = 6;
            gbc_pnCustomScaleAndAdjust.weightx = 1.0D;
            scalePanel.add(pnCustomScaleAndAdjust, gbc_pnCustomScaleAndAdjust);
        }
        return scalePanel;
    }

    /**
     * Commits the custom text field without a UI event. It follows the same compare-then-apply
     * rule as the focus and Enter handlers.
     */
    private void adjustToManualScale() {
        int lastScale = (int) (printoutControl.getScale() * 1000D);
        validateInteger(txtCustomScale_1, lastScale, new Integer(500), false, true);
        if (lastScale != new Integer(txtCustomScale_1.getText()).intValue()) {
            scaleChanged(rbScaleToCustomButton_1);
            updateFrameTable();
        }
    }

    private void adjustCustomScale() {
        // Does nothing until a printout control has been set.
        if (isPrintoutControlSet) {
            final PrintoutControl.Justify corner = getCorner();
            try {
                // Without a corner, the shifts are not read and both are passed as 0.
                final int x = corner != null ? getPaperXShiftFromControl() : 0;
                final int y = corner != null ? getPaperYShiftFromControl() : 0;
                // Kept so that rescalePrintoutControl gets both the old and the new value after
                // the field has already been overwritten.
                final double oldScale = scale;
                Double newScale = printoutControl.getNewScale(corner, x, y,
                        oldScale);
                // A null result means no fitting scale was found. In that case the scale stays
                // unchanged and only a message is shown.
                if (newScale != null) {
                    scale = newScale;
                    rescalePrintoutControl(oldScale, newScale);
                    // The radio and the text are changed between deactivate and activate. The
                    // repaint runs before the listeners come back.
                    deactivateCustomScaleListeners();

                    rbScaleToCustomButton_1.setSelected(true);
                    txtCustomScale_1.setEditable(rbScaleToCustomButton_1.isSelected());
                    // The fitted scale is shown as a denominator, truncated, for example 1.2345
                    // gives "1234".
                    txtCustomScale_1.setText("" + (int) (newScale * 1000D));
                    updateFrameVariables(true);
                    mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);
                    activateCustomScaleListeners();

                    // The boundary is read after rescaling, so it reflects the new scale.
                    choosenBoundary = printoutControl.getRotatedViewBoundary();
                    setCurrentOrientationInRadio(choosenOrientation.value);
                } else {
                    JOptionPane.showMessageDialog(this.getParent(),
                            "Dopasowanie niemo\u017cliwe.");
                }
            } catch (final NumberFormatException e1) {
                log.log(Level.WARNING,
                        "B\u0142\u0119dne dane odsuni\u0119cia: X:"
                        + txtPositionY_2.getText() + " Y:"
                        + txtPositionY_2.getText(), e1);
            }
        }
    }

    /**
     * Maps a scale control to its scale multiplier. For the custom scale the
     * value is read from the text field, which falls back to the current scale
     * when it is empty or zero.
     * @param component the scale control
     * @return the scale for printout boundary, or 0 for an unknown component
     */
    private double controlToScale(final JComponent component) {
        // An unknown component returns 0 and makes the custom field read-only.
        double result = 0;
        boolean isCustomScaleDisabled = true;
        if (component == scale1to250Button_1) {
            result = 0.25;
        } else if (component == scale1to500Button_1) {
            result = 0.5;
        } else if (component == scale1to1000Button_1) {
            result = 1;
        } else if (component == scale1to2000Button_1) {
            result = 2;
        } else if (component == scale1to5000Button_1) {
            result = 5;
        } else if (component == scale1to10000Button_1) {
            result = 10;
        } else if (component == rbScaleToCustomButton_1 ||
                component == txtCustomScale_1) {
            // An empty field or "0" is replaced by the current scale, so the result is never 0
            // from those two inputs. For example, with scale 2.0 the field becomes "2000".
            if (txtCustomScale_1.getText().length() == 0
                    || txtCustomScale_1.getText().equals("0")) {
                txtCustomScale_1.setText("" + (int) (scale * 1000D));
            }
            // Converts the denominator back to a multiplier, for example "2500" gives 2.5.
            // Non-numeric text throws NumberFormatException.
            result = new Double(txtCustomScale_1.getText()).doubleValue() / 1000.0;
            isCustomScaleDisabled = false;
        }
        // The custom field is editable only while the custom scale is the chosen control.
        txtCustomScale_1.setEditable(!isCustomScaleDisabled);
        return result;
    }

    /**
     * Method to set the scale and update the printouts.
     * @param newScale the new scale
     */
    private void selectScale(final double newScale) {
        GimDefaultImpl.getInstance().getDocument();
        // The frame manager receives the new scale before the field is updated, so the table
        // refresh right after runs against the manager's new value.
        printUserFrameManager.setScale(newScale);
        updateFrameTable();
        scale = newScale;
        // Runs after the field is assigned, ahead of the full map repaint.
        calculateLockedViewSize();
        mapView.repaint(MapObjectBag.PaintAction.Mode.Renew);
    }

    private void updateFrameTable() {
        // Notifies only when the table holds the frame attributes model. Any other model is left
        // alone.
        if (attributesTable_1.getModel() instanceof PrintUserFrameManager.PrintFrameAttributesTableModel) {
            ((PrintUserFrameManager.PrintFrameAttributesTableModel) attributesTable_1.getModel())
                    .tableDataChangedNotify();
        }
    }

    /**
     * Sets the format for the paper.
     * @param format the paper format
     */
    private void setFormatTo(final PrintoutControl.Format format) {
        boolean wasFound = false;
        Dimension dim;
        // Requires a selected printer. Index -1 from an empty selection fails on the list lookup.
        final PrinterProperties props = printers.get(cmbPrinter_1.getSelectedIndex());
        final Collection<MediaSizeName> medias = props.getSupportedPaperFormats()
                .values();
        for (final Media media : medias) {
            // Matches on the exact media name string.
            if (!format.mediaName.equals(media.toString())) {
                continue;
            }
            // Dimensions are cached under the upper-cased media name.
            dim = (Dimension) props.getDimensions().get(media.toString().toUpperCase());
            // load the dimension when it is not cached yet
            if (dim == null) {
                // On a cache miss, the dimensions and margins are loaded into the printer
                // properties, then read again by the same key.
                PrinterUtils.loadDimensionAndMargins(media, props);
                dim = props.getDimension(media.toString().toUpperCase());
            }
            final PrintoutControl.Format formatInDb = new PrintoutControl.Format(dim.width, dim.height,
                    media.toString(), media.toString());
            FormatModel formatModel = new FormatModel(media.toString(), media,
                    formatInDb);
            cmbFormats_1.setSelectedItem(formatModel);
            // The passed format is stored, not the Format built from the printer dimensions.
            choosenFormat.value = format;
            wasFound = true;
            break;
        }
        // When the selected printer does not support the format, a user format is used and the
        // chosen format is marked AX.
        if (!wasFound) {
            setUserFormat();
            choosenFormat.value = PrintoutControl.Format.AX;
        }
    }
}
