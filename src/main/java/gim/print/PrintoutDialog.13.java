package gim.print;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.graph.PrintUserFrame;
import gim.tools.IPrintItem;
import gim.tools.PrintData;
import gim.tools.PrintSettingsListener;
import gim.tools.PrintoutControl;
import gim.tools.SelectionTerminatedNotification;
import gim.tools.ViewChangedListener;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.xml.ws.Holder;

/***************************************
 * Dialog z opcjami i wygladem wydruku
 ***************************************/

public class PrintoutDialog extends BaseDialog implements PrintSettingsListener,
        WindowFocusListener, PrintData, ViewChangedListener {
    /**
     * Shared by all dialogs so that a new dialog can reopen on the screen last used.
     */
    public static GraphicsConfiguration lastDevice = null;
    private static Point lastPosition = null;
    private static final Logger log = Logger.getLogger(PrintoutDialog.class.getPackage().getName());
    private JPanel framePanel = null;
    private JPanel scalePanel = null;
    private JPanel formatPanel = null;
    private JPanel orientationPanel = null;
    private JPanel attributesPanel = null;
    private JPanel pnChooseObjectPanel = null;
    private JRadioButton rbScaleToCustomButton_1;
    private JTextField txtCustomScale_1;
    private ActionListener scaleChanged;
    private JTextField widthText_1;
    private JTextField heightText_1;
    private static ImageIcon orientationImageVer = null;
    private static ImageIcon orientationImageHor = null;
    private JRadioButton orientationHorizontalButton_1;
    private JRadioButton orientationVerticalButton_1;
    private JLabel orientationLabel_1;
    public PrintoutControl printoutControl = null;
    private Set<Long> noClippedHandents;
    private FormatComboBox cmbFormats_1;
    private Boundary choosenBoundary = null;
    private Boundary outerBoundary = null;
    /**
     * Holder objects let reInitializePrintoutControl receive these values by reference.
     */
    private Holder<PrintoutControl.Format> choosenFormat = new Holder<PrintoutControl.Format>(PrintoutControl.Format.A4);
    private Holder<PrintoutControl.Format.Orientation> choosenOrientation = new Holder<PrintoutControl.Format.Orientation>(PrintoutControl.Format.Orientation.VER);

    public double scale = 0.5;
    private IAppPrintoutControl mapView = null;

    private JTextField widthViewSizeField_1;

    private JTextField heightViewSizeField_1;
    /**
     * Holds the listeners that enableListeners reattaches after disableListeners has removed them.
     */
    Map<Component, KeyListener> keyListenersMap = new HashMap<Component, KeyListener>();    // tymczasowe mapy ktore pozwalaja na szybkie odpinanie listenerow
    Map<Component, FocusListener> focusListenersMap = new HashMap<Component, FocusListener>();   // oraz ich podpinanie do konkretnego komponentu

    private JTextField txtMapRangeWithFrameWidth_1;

    private JTextField txtMapRangeWithFrameHeight_1;

    private JTextField txtPositionY_2;

    private JTextField txtPositionX_2;
    private boolean areListenersActive = true;

    public static enum UserLock {NONE, ORIENTATION, FORMAT, SCALE}

    ;
    /**
     * Starts with the scale locked.
     */
    private UserLock userLock = UserLock.SCALE; // aktualna blokada kontrolki uzytkownika
    private PrintUserFrameManager printUserFrameManager = null;
    private boolean isCurrentFrameOrientationEditable = true;
    private SelectionTerminatedNotification.OutputAction outputAction;
    private PrintUserFrame selUserFrame;
    private boolean isPrintoutControlSet;
    private JCheckBox cbBlockMapRange;
    private JRadioButton rbPositionCenterPrintout;
    private JRadioButton rbLeftDownPositionPrintout;
    private JTextField txtAngleZero;
    private JLabel lbAngle;
    private JButton btnPrinterProperties;
    private JButton btnShowHideTable;

    private boolean isAttributesPanelWithData = false; // czy panel atrybutow ma dane do wyswietlenia
    private boolean isAttributesPanelVisible = false; // czy panel atrybutow jest wyswietlony

    // Ustawia format papieru dla wydruku; jesli format nie jest zablokowany,
    // automatycznie jest ustawiany format i orientacja papieru takie by ramka
    // wydruku byla jak najbardziej wypelniona.
    private void adjustFormatForPrintout(UserLock lock) {
        // A null lock counts as unlocked. Only a FORMAT lock keeps the current format and
        // orientation, but the sheet size is always reapplied from them.
        if (lock == null || lock != UserLock.FORMAT) {
            long[] sheetSizeProposal = getSheetSizeWithShiftProposal();
            adjustFormat(sheetSizeProposal[0], sheetSizeProposal[1], isCurrentFrameOrientationEditable);
        }
        changeSheetSize(choosenFormat.value.getHor(choosenOrientation.value),
                choosenFormat.value.getVer(choosenOrientation.value));
    }

    @Override
    public PrintoutControl.Justify getCorner() {
        // Returns null when the bottom-left option is off, which stands for centered placement.
        return rbLeftDownPositionPrintout.isSelected() ? PrintoutControl.Justify.BottomLeft : null;
    }

    @Override
    public int[] getShift() {
        // A null corner means centered placement, so the shift is always {0, 0} in that case.
        PrintoutControl.Justify corner = getCorner();
        int x = 0, y = 0;
        // If the first parse throws, y is never read and both stay 0. If only the second throws, x
        // keeps its parsed value and y stays 0.
        try {
            x = corner != null ? getPaperXShiftFromControl() : 0;
            y = corner != null ? getPaperYShiftFromControl() : 0;
        } catch (NumberFormatException e) {
            log.log(Level.WARNING, "Odsunięcie nie jest liczbą!", e);
        }
        return new int[]{x, y};
    }

    private int getPaperWidthFromControl() throws NumberFormatException {
        return Integer.parseInt(widthText_1.getText());
    }

    private int getPaperHeightFromControl() throws NumberFormatException {
        return Integer.parseInt(heightText_1.getText());
    }

    private int getMapWidthFromControl() throws NumberFormatException {
        return Integer.parseInt(widthViewSizeField_1.getText());
    }

    private int getMapHeightFromControl() throws NumberFormatException {
        return Integer.parseInt(heightViewSizeField_1.getText());
    }

    private int getPaperXShiftFromControl() throws NumberFormatException {
        return Integer.parseInt(txtPositionY_2.getText());
    }

    private int getPaperYShiftFromControl() throws NumberFormatException {
        return Integer.parseInt(txtPositionX_2.getText());
    }

    private void disableListeners(Component component) {
        // usuwa jedyny podpiety listener klawiatury i fokusu
        KeyListener[] arrKey = component.getKeyListeners();
        if (arrKey.length == 1) {
            component.removeKeyListener(arrKey[0]);
        }
        FocusListener[] arrFocus = component.getFocusListeners();
        if (arrFocus.length == 1) {
            component.removeFocusListener(arrFocus[0]);
        }

    }

    private void enableListeners(Component component) {
        KeyListener key = keyListenersMap.get(component);
        if (key != null) component.addKeyListener(key);
        FocusListener focus = focusListenersMap.get(component);
        if (focus != null) component.addFocusListener(focus);
    }

    // aktualizuje pola rozmiarow widoku oraz wydruku wartosciami z printoutControl
    @Override
    public void updateToPrintoutControlParameters() {
        long[] viewSizes = printoutControl.getViewSize();
        // disableListeners removes a listener only when exactly one is attached, and
        // enableListeners re-adds only what keyListenersMap and focusListenersMap hold for that
        // component.
        disableListeners(widthViewSizeField_1);
        disableListeners(heightViewSizeField_1);
        widthViewSizeField_1.setText("" + viewSizes[0]);
        heightViewSizeField_1.setText("" + viewSizes[1]);
        enableListeners(widthViewSizeField_1);
        enableListeners(heightViewSizeField_1);

        // The print size fields are written without detaching their listeners.
        long[] printSizes = printoutControl.getPrintoutSize();
        txtMapRangeWithFrameWidth_1.setText("" + printSizes[0]);
        txtMapRangeWithFrameHeight_1.setText("" + printSizes[1]);
    }

    private boolean matchesInteger(boolean isPositive, String value) {
        // matches() checks the whole string, so the anchors add nothing. A positive value allows
        // no sign, so "-3" is rejected. The digit count is unlimited, so "99999999999" passes here
        // but Integer.parseInt in the getters throws NumberFormatException on it.
        if (isPositive) return value.matches("[0-9]+");
        else return value.matches("^[-]?[0-9]+");
    }

    // waliduje czy wartosc w polu tekstowym textField jest liczba calkowita
    // jesli nie wstawia w jej miejsce wartosc valueWhenNotMatched jesli ta jest rozna od null
    // lub wartosc defaultValue jesli ta jest rozna od null. w przeciwnym wypadku
    // pozostawia puste pole jesli enableEmptyValue jest true, lub wstawia wartosc 0
    private void validateInteger(Object textField, Integer valueWhenNotMatched,
                                 Integer defaultValue, boolean enableEmptyValue, boolean isPositive) {
        JTextField field = (JTextField) textField;
        // Empty text is left untouched only when enableEmptyValue is true; otherwise empty or
        // non-matching text is replaced. For example, "12a" with valueWhenNotMatched null and
        // defaultValue 5 becomes "5", and with both null and enableEmptyValue false it becomes
        // "0".
        if (((enableEmptyValue == false && field.getText().length() == 0) ||
                field.getText().length() != 0) && !matchesInteger(isPositive, field.getText())) {
            if (valueWhenNotMatched != null) field.setText("" + valueWhenNotMatched);
            else if (defaultValue != null) field.setText("" + defaultValue);
            else if (enableEmptyValue) field.setText("");
            else field.setText("0");
        }
    }

    // waliduje czy wartosc w polu tekstowym textField jest liczba double
    // jesli nie wstawia w jej miejsce wartosc valueWhenNotMatched jesli ta jest rozna od null
    // lub wartosc defaultValue jesli ta jest rozna od null. w przeciwnym wypadku
    // pozostawia puste pole jesli enableEmptyValue jest true, lub wstawia wartosc 0
    private void validateDouble(Object textField, Double valueWhenNotMatched,
                                Double defaultValue, boolean enableEmptyValue, boolean isPositive) {
        JTextField field = (JTextField) textField;
        if (((enableEmptyValue == false && field.getText().length() == 0) ||
                field.getText().length() != 0) && !matchesDouble(isPositive, field.getText())) {
            if (valueWhenNotMatched != null) field.setText("" + valueWhenNotMatched);
            else if (defaultValue != null) field.setText("" + defaultValue);
            else if (enableEmptyValue) field.setText("");
            else field.setText("0");
        }
    }

    private boolean matchesDouble(boolean isPositive, String value) {
        // A fractional part needs digits on both sides of the dot: "1.5" matches, while "1." and
        // ".5" do not.
        if (isPositive) return value.matches("[0-9]+(\\.[0-9]+)?");
        else return value.matches("^[-]?[0-9]+(\\.[0-9]+)?");
    }

    // tworzy dla aktualnych opcji nowy printoutControl
    private void initializePrintoutControl() {
        // outerBoundary is computed only on the first call; later calls reuse it even if the
        // format, orientation or scale has changed since.
        boolean isNewOuterBoundary = (outerBoundary == null);
        if (isNewOuterBoundary) { // jesli jeszcze nie obliczono outerBoundary
            outerBoundary = calculateOuterBoundary(choosenFormat.value, choosenBoundary, choosenOrientation.value, scale);
        }
        printoutControl = new PrintoutControl(outerBoundary, choosenBoundary, this, outputAction, mapView);
        // The set flag is raised before the frame items are assigned, and ComboClauseListener
        // reads this flag before it touches printoutControl.
        setPrintoutControlIsSet();
        reInitializePrintoutControl(scale, choosenFormat,
                choosenOrientation, choosenBoundary, false,
                false, userLock, !isCurrentFrameOrientationEditable);

        // ustawiamy elementy ramki wydruku
        if (selUserFrame != null) {
            // The raster is appended to the list the manager returns, so the raster is always the
            // last frame item.
            List<IPrintItem> list = printUserFrameManager.getAllSelectedSymbols(selUserFrame);
            if (printoutControl.getRaster() != null) list.add(printoutControl.getRaster());
            printoutControl.setFrameItems(list);
        } else {
            List<IPrintItem> list = new ArrayList<IPrintItem>();
            if (printoutControl.getRaster() != null) list.add(printoutControl.getRaster());
            printoutControl.setFrameItems(list);
        }
        // The control is hooked up first, and only then are its sizes copied into the fields.
        HookUpPrintoutControl(printoutControl);
        // ustawiamy automatycznie wartosci widocznego obszaru
        updateToPrintoutControlParameters();
    }

    private void togglAttributesButton() {
        // "<<" marks the panel as shown and ">>" as hidden.
        if (isAttributesPanelVisible) {
            btnShowHideTable.setText(">>");
            setAttributePanelVisibility(false);
            isAttributesPanelVisible = false;
        } else {
            btnShowHideTable.setText("<<");
            setAttributePanelVisibility(true);
            isAttributesPanelVisible = true;
        }
    }

    private void updateAttributesButtonState() {
        if (isAttributesPanelWithData && isAttributesPanelVisible) {
            btnShowHideTable.setText("<<");
            btnShowHideTable.setEnabled(true);
            setAttributePanelVisibility(true);
        } else if (isAttributesPanelWithData && !isAttributesPanelVisible) {
            btnShowHideTable.setText(">>");
            btnShowHideTable.setEnabled(true);
            setAttributePanelVisibility(false);
        } else if (!isAttributesPanelWithData) {
            // Without data, the panel is hidden but isAttributesPanelVisible keeps its value, so
            // the panel returns in its previous state once data arrives.
            btnShowHideTable.setEnabled(false);
            btnShowHideTable.setText(">>");
            setAttributePanelVisibility(false);
        }
    }

    private void setAttributePanelVisibility(boolean setVisible) {
        // The panel height equals the sum of the four option panels' preferred heights, and the
        // width is fixed at 600.
        int height = (int) (framePanel.getPreferredSize().getHeight() +
                scalePanel.getPreferredSize().getHeight() +
                formatPanel.getPreferredSize().getHeight() +
                orientationPanel.getPreferredSize().getHeight());
        Dimension dimension = new Dimension(600, height);
        attributesPanel.setMaximumSize(dimension);
        attributesPanel.setMinimumSize(dimension);
        attributesPanel.setPreferredSize(dimension);
        attributesPanel.setVisible(setVisible);
        pnChooseObjectPanel.setVisible(setVisible);
        // pack() may move the dialog, so the location is saved before it and restored after it.
        Point loc = this.getLocation();
        pack();
        this.setLocation(loc);
    }

    // wlacza lub wylacza przyciski orientacji
    private void updateOrientationRadios(boolean isEnabled) {
        orientationHorizontalButton_1.setEnabled(isEnabled);
        orientationVerticalButton_1.setEnabled(isEnabled);
    }

    /**
     * Czy aktualnie zaznaczonym formatem jest format "uzytkownika"
     */
    private boolean isUserFormat() {
        // The user format is always the last combo entry. With an empty combo both sides are -1
        // when nothing is selected, so this returns true.
        return (cmbFormats_1.getSelectedIndex() == cmbFormats_1.getItemCount() - 1);
    }

    private void setUserFormat() {
        cmbFormats_1.setSelectedIndex(cmbFormats_1.getItemCount() - 1);
    }

    /**
     * Czy listenery sa aktywne
     */
    private boolean areListenersActive() {
        return areListenersActive;
    }

    /**
     * Wlacza/wylacza dzialanie listenerow
     */
    private void setAreListenersActive(boolean areListenersActive) {
        this.areListenersActive = areListenersActive;
    }

    /**
     * Wylacza listenery przycisku i pola tekstowego skali uzytkownika
     */
    private void deactivateCustomScaleListeners() {
        rbScaleToCustomButton_1.removeActionListener(scaleChanged);
        txtCustomScale_1.removeActionListener(scaleChanged);
    }

    /**
     * Wlacza listenery przycisku i pola tekstowego skali uzytkownika
     */
    private void activateCustomScaleListeners() {
        rbScaleToCustomButton_1.addActionListener(scaleChanged);
        txtCustomScale_1.addActionListener(scaleChanged);
    }

    @Override
    public void viewSizeChanged() {
    }

    private JCheckBox getCbBlockMapRange() {
        if (cbBlockMapRange == null) {
            cbBlockMapRange = new JCheckBox("Blokuj zasięg mapy");
        }
        return cbBlockMapRange;
    }

    private JRadioButton getRbCenterPrintout() {
        if (rbPositionCenterPrintout == null) {
            rbPositionCenterPrintout = new JRadioButton("Centralne");
        }
        return rbPositionCenterPrintout;
    }

    private JTextField getTxtAngle() {
        if (txtAngleZero == null) {
            txtAngleZero = new JTextField();
            txtAngleZero.setColumns(5);
        }
        return txtAngleZero;
    }

    private JLabel getLbAngle() {
        if (lbAngle == null) {
            lbAngle = new JLabel("Kąt skręcenia:");
        }
        return lbAngle;
    }

    private JButton getBtnPrinterProperties() {
        if (btnPrinterProperties == null) {
            btnPrinterProperties = new JButton("Właściwości...");
        }
        return btnPrinterProperties;
    }

    @Override
    public Set<Long> getNoClippedHandents() {
        return noClippedHandents;
    }

    public boolean isAngleFixed() {
        // A non-editable angle field means the angle is fixed. The field must already exist, so
        // getTxtAngle has to have run first.
        return !txtAngleZero.isEditable();
    }

    // ustawia okno na ostatnio zapamietanej pozycji, jesli istnieje i dotyczy tego samego
    // urzadzenia graficznego; w przeciwnym wypadku na pozycji 0,0
    public void useLastPosition() {
        // The stored position is reused only on the same screen configuration; otherwise the
        // dialog goes to 0,0.
        if (lastPosition != null && lastDevice != null && getLastGraphicsConfiguration().equals(lastDevice)) {
            setLocation(lastPosition);
        } else {
            setLocation(new Point(0, 0));
        }
    }

    // zwraca ostatnie urzadzenie graficzne na ktorym wyswietlono dialog
    public static GraphicsConfiguration getLastGraphicsConfiguration() {
        // Returns null when there are no screen devices. Otherwise it returns the stored
        // configuration if found, or else the default configuration of the last device.
        GraphicsEnvironment ge;
        GraphicsDevice gs[];
        GraphicsConfiguration gci = null;
        GraphicsConfiguration gciLast = null;
        ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // pobieramy liste urzadzen ekranowych
        gs = ge.getScreenDevices();
        // szukamy ostatnio uzywanej konfiguracji
        for (int j = 0; j < gs.length; j++) {
            GraphicsDevice gd = gs[j];
            GraphicsConfiguration[] gc = gd.getConfigurations();
            for (int i = 0; i < gc.length; i++) {
                gciLast = gs[j].getDefaultConfiguration();
                gci = gciLast;
                if (lastDevice != null && gci.equals(lastDevice)) {
                    return gci;
                }
            }
        }
        // jesli nie znaleziono ostatnio uzywanego zwracamy domyslne jakies
        return gciLast;
    }

    // metoda jest wywolywana po zmianie formatu. przy zmianie na format uzytkownika
    // blokuje kontrolki orientacji i ustawia format AX z orientacja pionowa
    public void formatChanged() {
        if (isUserFormat()) {

            choosenFormat.value = PrintoutControl.Format.AX;
            choosenOrientation.value = PrintoutControl.Format.Orientation.VER;
            // The flag is cleared only for the programmatic selection of the vertical button and
            // restored right after it.
            setAreListenersActive(false);
            orientationVerticalButton_1.setSelected(true);
            orientationLabel_1.setIcon(choosenOrientation.value == PrintoutControl.Format.Orientation.VER ?
                    orientationImageVer : orientationImageHor);
            // In the user format the orientation stays fixed at vertical until a non-user format
            // re-enables the radios.
            updateOrientationRadios(false);
            setAreListenersActive(true);

        } else {
            updateOrientationRadios(true);
        }
    }

    private static class FormatComboBox extends JComboBox {
        private static final long serialVersionUID = -5870804570035189494L;
        private PrintoutDialog dialog;

        public FormatComboBox(PrintoutDialog dialog, ComboBoxModel modelOfComboBox) {
            super(modelOfComboBox);
            this.dialog = dialog;
        }

        @Override
        public void setSelectedItem(Object anObject) {
            // Every selection goes through formatChanged, including programmatic ones, because
            // JComboBox.setSelectedIndex also routes through setSelectedItem, as setUserFormat
            // does.
            super.setSelectedItem(anObject);
            dialog.formatChanged();
        }
    }

    private static class ComboClauseListener implements ActionListener {
        PrintoutDialog dialog;

        public ComboClauseListener(PrintoutDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            JComboBox cb = (JComboBox) e.getSource();
            List<IPrintItem> list = null;
            // Index -1 means no clause is selected. In that case all items of selUserFrame are
            // used, and selUserFrame must then be non-null.
            if (cb.getSelectedIndex() != -1) {
                String clauseName = (String) cb.getSelectedItem();
                // A clause whose symbol is not found is still applied below.
                if (!dialog.printUserFrameManager.setSelectedClause(clauseName)) {
                    dialog.symbolNotFound();
                }
                // przypisujemy aktualnemu kontrolerowi zaznaczone symbole
                if (dialog.isPrintoutControlSet) {
                    list = dialog.printUserFrameManager.getAllSelectedSymbols(dialog.selUserFrame);
                    if (dialog.printoutControl.getRaster() != null)
                        list.add(dialog.printoutControl.getRaster());
                    dialog.printoutControl.setFrameItems(list);
                }
            } else {
                if (dialog.isPrintoutControlSet) {
                    // The raster is appended to the list returned by getItems.
                    list = dialog.selUserFrame.getItems();
                    if (dialog.printoutControl.getRaster() != null)
                        list.add(dialog.printoutControl.getRaster());
                    dialog.printoutControl.setFrameItems(list);
                }
            }
            // The repaint runs even when no printout control has been set yet.
            dialog.mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);
        }
    }
}
