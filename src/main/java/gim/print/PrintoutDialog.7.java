package gim.print;
import gim.core.Boundary;
import gim.printer.PrinterProperties;
import gim.printer.PrinterUtils;
import gim.swing.components.GimEditFocusListener;
import gim.swing.components.SortedComboBoxModel;
import gim.tools.PrintData;
import gim.tools.PrintSettingsListener;
import gim.tools.PrintoutControl;
import gim.tools.PrintoutControl.Format;
import gim.tools.PrintoutControl.Format.Orientation;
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
import java.util.List;
import javax.print.attribute.standard.Media;
import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.xml.ws.Holder;

/**
 * Dialog drukowania.
 * 
 */
public class PrintoutDialog extends BaseDialog implements PrintSettingsListener, WindowFocusListener, PrintData, ViewChangedListener {
  /**
   * Interface locks. The dialog starts with SCALE; a format change sets FORMAT during the resize
   * and then NONE.
   */
  public enum UserLock  { NONE, ORIENTATION, FORMAT, SCALE }
  
  /** Dostępne drukarki. */
  List<PrinterProperties> printers = null;
  
  /** Panel formatu. */
  private JPanel formatPanel = null;
  /** Duże pole tekstowe dla szerokości formatu użytkownika. */
  private JTextField widthText_1;
  /** Duże pole tekstowe dla wysokości formatu użytkownika. */
  private JTextField heightText_1;
  /** Ikona orientacji pionowej. */
  private static ImageIcon orientationImageVer = null;
  /** Ikona orientacji poziomej. */
  private static ImageIcon orientationImageHor = null;
  /** Przycisk do wyboru formatu poziomego. */
  private JRadioButton orientationHorizontalButton_1;
  /** Przycisk do wyboru formatu pionowego. */
  private JRadioButton orientationVerticalButton_1;
  /** Etykieta z ikoną i wartością kąta .*/
  private JLabel orientationLabel_1;
  /** Obiekt kontrolki drukowania.*/
  public PrintoutControl printoutControl = null;
  /** Combo zawierające listę zainstalowanych w systemie drukarek.*/
  private JComboBox cmbPrinter_1;
  /** Model do comba formatów. */
  private SortedComboBoxModel modelOfComboFormats = null;
  /** Combo z predefiniowanymi wymiarami papieru na wydruk. */
  private FormatComboBox cmbFormats_1;
  /** Przycisk dopasowania wydruku do papieru. */
  private JButton btAdjustFormat_1;
  /** Obszar drukowania. */
  private Boundary choosenBoundary = null;
  /** Format dokumentu. */
  private Holder<Format> choosenFormat = new Holder<PrintoutControl.Format>(Format.A4);
  /** Orientacja dokumentu. */
  private Holder<Format.Orientation> choosenOrientation = new Holder<>(Orientation.VER); 
  /** Kąt drukowanego dokumentu.*/
  private Double fixedAngle = null;
  /** Aktywne blokady interfejsu dialogu drukowania. */
  private UserLock userLock = UserLock.SCALE;
  /** Czy kontrolka drukowania jest ustawiona. */
  private boolean isPrintoutControlSet;
  /**
   * Flaga wyłączająca obsługę zmiany wyboru na liście rozmiarów wydruku.
   */
  private boolean doNotUpdateFormatsCombo = false;
  
  /**
   * Format combo that reports every selection back to its dialog.
   */
  private static class FormatComboBox extends JComboBox {
    private static final long serialVersionUID = -5870804570035189494L;
    /** Dialog zawierający listę formatów. */
    private PrintoutDialog dialog;
    public FormatComboBox(PrintoutDialog dialog, ComboBoxModel modelOfFormats) {
      super(modelOfFormats);
      this.dialog = dialog;
    }
    
    /**
     * Every selection, including programmatic ones from adjustFormat, also notifies the owning
     * dialog after the combo has updated.
     */
    @Override
    public void setSelectedItem(Object anObject) {
      super.setSelectedItem(anObject);
      dialog.formatChanged();
    }
  }
  
  /**
   * This method initializes panel
   *
   * @return JPanel
   */
  private JPanel getFormatRadioButtonsPanel() {
    if (formatPanel == null) {
      GridBagConstraints gridBagConstraints61;
      GridBagConstraints gridBagConstraints8;
      GridBagConstraints gridBagConstraints1;

      // Reacts to the user picking a paper format. Nothing further happens unless the chosen
      // format actually differs from the one active before.
      ActionListener formatChanged = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Lets code repopulate or select combo items without triggering a sheet resize.
          if (doNotUpdateFormatsCombo)
            return;
          Format activeFormat = choosenFormat.value;
          // With no selection (-1) the chosen format stays as it was, so the change check below
          // sees no change.
          if (cmbFormats_1.getSelectedIndex() != -1) {
            Media selected = ((FormatModel)cmbFormats_1.getSelectedItem()).media;
            if (((FormatModel)cmbFormats_1.getSelectedItem()).format != Format.AX) {
              FormatModel model = (FormatModel)cmbFormats_1.getSelectedItem();
              // Sizes unknown on both axes are loaded once from the printer's media data and
              // stored on the format, so later selections reuse them.
              if (model.format.hor == Format.INVALID_SIZE && model.format.ver == Format.INVALID_SIZE) {
                // Assumes the printer combo lists printers in the same order as the printers list.
                PrinterProperties prop = printers.get(cmbPrinter_1.getSelectedIndex());
                PrinterUtils.loadDimensionAndMargins(selected, prop);
                Dimension dim = (Dimension) prop.getDimensions().get(selected.toString().toUpperCase());
                model.format.hor = dim.width;
                model.format.ver = dim.height;
              }
              choosenFormat.value = model.format;
            } else {
              choosenFormat.value = Format.AX;
            }
          }
          
          if (activeFormat != choosenFormat.value) {
            // choosenBoundary must already be set by the time the format changes.
            modifyBoundaryToLockedSize(choosenBoundary.getCenter(), choosenBoundary);
            // Dla ostatniej pozycji listy nie ustawia się stałego formatu
            if (cmbFormats_1.getSelectedIndex() != cmbFormats_1.getItemCount() - 1)
              updateFixedFormat(null, choosenFormat);
            // While the sheet is resized the lock reads FORMAT, so callbacks triggered by
            // changeSheetSize can tell the change came from the format list.
            userLock  = UserLock.FORMAT;
            if (isPrintoutControlSet) {
              changeSheetSize(choosenFormat.value.getHor(choosenOrientation.value), choosenFormat.value.getVer(choosenOrientation.value));
            }
            // Zdjęcie blokady dialogu
            userLock = UserLock.NONE;
          }
        }
      };
      formatPanel = new JPanel();
      formatPanel.setBorder(new CompoundBorder(new TitledBorder(null, "Format papieru", TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(0, 0, 0, 0)));
      formatPanel.setLayout(new GridBagLayout());
      modelOfComboFormats = new SortedComboBoxModel();
      cmbFormats_1 = new FormatComboBox(this, modelOfComboFormats);
      cmbFormats_1.setMaximumRowCount(15);
      gridBagConstraints1 = new GridBagConstraints();
      gridBagConstraints1.gridx = 0;
      gridBagConstraints1.gridy = 0;
      gridBagConstraints1.weightx = 1.0D;
      gridBagConstraints1.gridwidth = 5;
      gridBagConstraints1.fill = GridBagConstraints.BOTH;
      gridBagConstraints1.insets = new Insets(5, 5, 5, 5);
      cmbFormats_1.addActionListener(formatChanged);
      
      // Panel podformatu
      subFormat = new JPanel(new GridBagLayout());
      GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
      gridBagConstraints6.anchor = GridBagConstraints.WEST;
      gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints6.gridx = 0;
      gridBagConstraints6.gridy = 0;
      gridBagConstraints6.weightx = 1.0D;
      gridBagConstraints6.gridwidth = 1;
      gridBagConstraints6.gridheight = 2;
      gridBagConstraints6.insets = new Insets(0, 3, 5, 5);
      subFormat.add(cmbFormats_1, gridBagConstraints6);
      
      // Etykieta opisująca wysokość formatu
      GridBagConstraints gbc_heightLabel_1 = new GridBagConstraints();
      gbc_heightLabel_1.gridx = 1;
      gbc_heightLabel_1.gridy = 0;
      gbc_heightLabel_1.anchor = GridBagConstraints.EAST;
      gbc_heightLabel_1.insets = new Insets(0, 5, 0, 0);
      heightLabel_1 = new JLabel("Wysokość:");
      subFormat.add(heightLabel_1, gbc_heightLabel_1);

      // Pole dla wysokości formatu
      gridBagConstraints8 = new GridBagConstraints();
      gridBagConstraints8.anchor = GridBagConstraints.WEST;
      gridBagConstraints8.gridx = 2;
      gridBagConstraints8.gridy = 0;
      gridBagConstraints8.gridwidth = 1;
      gridBagConstraints8.insets = new Insets(0, 2, 0, 2);
      heightText_1 = new JTextField(5);
      heightText_1.addFocusListener(new GimEditFocusListener() {
        @Override
        public void focusLost(FocusEvent e) {
          // getSheetSize returns width at index 0 and height at index 1.
          long[] lastValues = printoutControl.getSheetSize();
          validateInteger(e.getSource(), (int)lastValues[1], null, false, true);
          // An unchanged value does nothing, so leaving the field without editing keeps the
          // current format.
          if ((int)lastValues[1] != new Integer(((JTextField)e.getSource()).getText()).intValue()) {
            // Both fields are read, so editing one side keeps the other side as currently typed.
            PrintoutControl.Format.AX.setUserSize(new Integer(widthText_1.getText()), new Integer(heightText_1.getText()));
            choosenFormat.value = PrintoutControl.Format.AX;
            changeSheetSize(getPaperWidthFromControl(), getPaperHeightFromControl());
            // The view boundary is refreshed after the resize so later format changes start from
            // the new sheet.
            choosenBoundary  = printoutControl.getRotatedViewBoundary();
            setUserFormat();
          }
        }
      });
      heightText_1.addKeyListener(new KeyListener() {
        @Override
        public void keyTyped(KeyEvent e) { }
        @Override
        public void keyReleased(KeyEvent e) { }
        @Override
        public void keyPressed(KeyEvent e) {
          int key = e.getKeyCode();
          if (key == KeyEvent.VK_ENTER) {
            long[] lastValues = printoutControl.getSheetSize();
            validateInteger(e.getSource(), (int)lastValues[1], null, false, true);
            if ((int)lastValues[1] != new Integer(heightText_1.getText()).intValue()) {
              // On Enter, setUserFormat runs before the resize; on focus loss it runs after.
              setUserFormat();
              PrintoutControl.Format.AX.setUserSize(new Integer(widthText_1.getText()), new Integer(heightText_1.getText()));
              choosenFormat.value = PrintoutControl.Format.AX;
              changeSheetSize(getPaperWidthFromControl(), getPaperHeightFromControl());
              choosenBoundary  = printoutControl.getRotatedViewBoundary();
            }
          }
        }
      });
      subFormat.add(heightText_1, gridBagConstraints8);
      
      // Pole dla szerokości formatu
      GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
      gridBagConstraints10.anchor = GridBagConstraints.WEST;
      gridBagConstraints10.gridx = 2;
      gridBagConstraints10.gridy = 1;
      gridBagConstraints10.gridwidth = 1;
      gridBagConstraints10.insets = new Insets(0, 2, 0, 2);
      widthText_1 = new JTextField(5);
      widthText_1.addFocusListener(new GimEditFocusListener() {
        @Override
        public void focusLost(FocusEvent e) {
          long[] lastValues = printoutControl.getSheetSize();
          validateInteger(e.getSource(), (int)lastValues[0], null, false, true);
          if ((int)lastValues[0] != new Integer(((JTextField)e.getSource()).getText()).intValue()) {
            PrintoutControl.Format.AX.setUserSize(new Integer(widthText_1.getText()), new Integer(heightText_1.getText()));
            choosenFormat.value = PrintoutControl.Format.AX;
            changeSheetSize(getPaperWidthFromControl(), getPaperHeightFromControl());
            choosenBoundary  = printoutControl.getRotatedViewBoundary();
            setUserFormat();
          }
        }
      });
      widthText_1.addKeyListener(new KeyListener() {
        @Override
        public void keyTyped(KeyEvent e) { }
        @Override
        public void keyReleased(KeyEvent e) { }
        @Override
        public void keyPressed(KeyEvent e) {
          int key = e.getKeyCode();
          if (key == KeyEvent.VK_ENTER) {
            long[] lastValues = printoutControl.getSheetSize();
            validateInteger(e.getSource(), (int)lastValues[0], null, false, true);
            if ((int)lastValues[0] != new Integer(((JTextField)e.getSource()).getText()).intValue()) {
              setUserFormat();
              PrintoutControl.Format.AX.setUserSize(new Integer(widthText_1.getText()), new Integer(heightText_1.getText()));
              choosenFormat.value = PrintoutControl.Format.AX;
            changeSheetSize(getPaperWidthFromControl(), getPaperHeightFromControl());
              choosenBoundary  = printoutControl.getRotatedViewBoundary();
            }
          }
        }
      });
      subFormat.add(widthText_1, gridBagConstraints10);
      // Przycisk dopasowania do papieru
      btAdjustFormat_1 = new JButton("Dopasuj do obszaru wydruku");
      gridBagConstraints61 = new GridBagConstraints();
      gridBagConstraints61.anchor = GridBagConstraints.WEST;
      gridBagConstraints61.gridx = 0;
      gridBagConstraints61.gridy = 2;
      gridBagConstraints61.weightx = 1.0D;
      gridBagConstraints61.gridwidth = 1;
      gridBagConstraints61.gridheight = 1;
      // The negative top inset pulls the button up toward the combo, which spans rows 0 and 1.
      gridBagConstraints61.insets = new Insets(-11, 3, 2, 5);
      subFormat.add(btAdjustFormat_1, gridBagConstraints61);
      btAdjustFormat_1.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
          // Without a printout control there is nothing to fit, so the button does nothing.
          if (isPrintoutControlSet) {
            adjustFormatForPrintout(null);
            // Boundary and radio buttons are re-read because adjusting may change both size and
            // orientation.
            choosenBoundary  = printoutControl.getRotatedViewBoundary();
            setCurrentOrientationInRadio(choosenOrientation.value);
          }
        }
      });
      
      // Etykieta opisująca jednostki szerokości formatu
      GridBagConstraints gbc_widthLabelMM_1 = new GridBagConstraints();
      gbc_widthLabelMM_1.gridx = 3;
      gbc_widthLabelMM_1.gridy = 1;
      gbc_widthLabelMM_1.anchor = GridBagConstraints.WEST;
      widthLabelMM_1 = new JLabel("mm");
      subFormat.add(widthLabelMM_1, gbc_widthLabelMM_1);
      
      // Etykieta opisująca jednostki wysokości formatu
      GridBagConstraints gbc_heightLabelMM_1 = new GridBagConstraints();
      gbc_heightLabelMM_1.gridx = 3;
      gbc_heightLabelMM_1.gridy = 0;
      gbc_heightLabelMM_1.anchor = GridBagConstraints.WEST;
      heightLabelMM_1 = new JLabel("mm");
      subFormat.add(heightLabelMM_1, gbc_heightLabelMM_1);

      // Etykieta opisująca szerokość formatu
      GridBagConstraints gbc_widthLabel_1 = new GridBagConstraints();
      gbc_widthLabel_1.gridx = 1;
      gbc_widthLabel_1.gridy = 1;
      gbc_widthLabel_1.anchor = GridBagConstraints.EAST;
      gbc_widthLabel_1.insets = new Insets(0, 5, 0, 0);
      widthLabel_1 = new JLabel("Szerokość:");
      subFormat.add(widthLabel_1, gbc_widthLabel_1);

      GridBagConstraints gbc_subFormat = new GridBagConstraints();
      gbc_subFormat.insets = new Insets(-3, 0, 0, 0);
      gbc_subFormat.fill = GridBagConstraints.BOTH;
      gbc_subFormat.gridx = 0;
      gbc_subFormat.gridy = 0;
      gbc_subFormat.weightx = 1.0;
      gbc_subFormat.gridheight = 1;
      formatPanel.add(subFormat, gbc_subFormat);
    }
    return formatPanel;
  }

  /**
   * Looks for the first printer-supported standard format that fits width by height, selects it in
   * the combo and fixes it. If none fits, it falls back to the user format AX, sized width by
   * height, in vertical orientation.
   */
  protected void adjustFormat(long width, long height, boolean isOrientationModifiable) {
    PrinterProperties props = getPrinterProperties();
    Holder<Format> formatOut = new Holder<>();
    formatOut.value = Format.AX;
    Holder<Orientation> orientationOut = new Holder<>();
    orientationOut.value = Orientation.VER;
    // Formats are tried in declaration order, and for each format vertical is tried before
    // horizontal, so the first match wins.
    for (Format format : Format.values()) {
      if (format == Format.AX)
        continue;
      // Formats the chosen printer has no paper for are skipped; the lookup key is the upper-cased
      // media name.
      if (props.getSupportedPaperFormats().get(format.mediaName.toUpperCase()) == null)
        continue;
      // When the orientation may not change, only the orientation already chosen is tested.
      if (((!isOrientationModifiable && choosenOrientation.value == Orientation.VER) ||
          isOrientationModifiable) && format.matchesSize(getCorner(), width, height, format, Orientation.VER, this)) {
        formatOut.value = format;
        orientationOut.value = Orientation.VER;
        break;
      } else if (((!isOrientationModifiable && choosenOrientation.value == Orientation.HOR) ||
          isOrientationModifiable) && format.matchesSize(getCorner(), width, height, format, Orientation.HOR, this)) {
        formatOut.value = format;
        orientationOut.value = Orientation.HOR;
        break;
      }
    }
    
    if (formatOut.value != Format.AX) {
      Media media;
      // Only A0 to A4 are mapped to combo entries. A match on any other format selects nothing in
      // the combo but is still fixed below.
      if (formatOut.value.equals(Format.A0)) {
        media = (Media) props.getSupportedPaperFormats().get("ISO-A0");
        if (media != null)
          cmbFormats_1.setSelectedItem(new FormatModel("ISO-A0", media, Format.A0));
      } else if (formatOut.value.equals(Format.A1)) {
        media  = (Media) props.getSupportedPaperFormats().get("ISO-A1");
        if (media != null)
          cmbFormats_1.setSelectedItem(new FormatModel("ISO-A1", media, Format.A1));
      } else if (formatOut.value.equals(Format.A2)) {
        media = (Media) props.getSupportedPaperFormats().get("ISO-A2");
        if (media != null)
          cmbFormats_1.setSelectedItem(new FormatModel("ISO-A2", media, Format.A2));
      } else if (formatOut.value.equals(Format.A3)) {
        media = (Media) props.getSupportedPaperFormats().get("ISO-A3");
        if (media != null)
          cmbFormats_1.setSelectedItem(new FormatModel("ISO-A3", media, Format.A3));
      } else if (formatOut.value.equals(Format.A4)) {
        media = (Media) props.getSupportedPaperFormats().get("ISO-A4");
        if (media != null)
          cmbFormats_1.setSelectedItem(new FormatModel("ISO-A4", media, Format.A4));
      } else if (formatOut.value == Format.AX)
        setUserFormat();
      updateFixedFormat(orientationOut.value, formatOut);
      setCurrentOrientationInRadio(orientationOut.value);
    } else {
      // Here setUserSize returns the orientation that becomes the chosen one; with a locked
      // orientation the current one is kept.
      if (isOrientationModifiable)
        choosenOrientation.value = Format.AX.setUserSize((int)width, (int)height);
      else
        Format.AX.setUserFormat((int)width, (int)height);
      setPageSize(""+Format.AX.getHor(choosenOrientation.value), ""+Format.AX.getVer(choosenOrientation.value));
      setUserFormat();
    }
    // This is set last, so it overrides whatever the combo's selection listeners assigned while
    // the item was being selected above.
    choosenFormat.value = formatOut.value;
  }
  /** Panel podformatu - szerokości i wysokości. */
  private JPanel subFormat;
  /** Pole tekstowe dla kąta obrotu w gradianach. */
  private JTextField txtAngleZero;
  /** Etykieta opisująca wysokość formatu. */
  private JLabel heightLabel_1;
  /** Etykieta opisująca jednostki wysokości formatu. */
  private JLabel heightLabelMM_1;
  /** Etykieta opisująca szerokość formatu. */
  private JLabel widthLabel_1;
  /** Etykieta opisująca jednostki szerokości formatu. */
  private JLabel widthLabelMM_1;

  /**
   * Pobieranie kąta w gradianach do wyświetlenia na interfejsie.
   * @param alfa - kąt w radianach.
   * @return - kąt w oszczędnym formacie gradianów.
   */
  private String getFormattedAngle(Double alfa) {
    // Turns radians into whole grads measured the other way round and normalized to [0, 400).
    // Examples: pi/2 gives 300, 0 gives 0. A null angle gives an empty string.
    if (alfa != null) {
      double outAngle = (2*Math.PI - alfa);
      if (2*Math.PI <= outAngle)
        outAngle -= 2*Math.PI;
      else if (0 > outAngle)
        outAngle += 2*Math.PI;
      outAngle *= (200/Math.PI);
      long gradAngle = Math.round(outAngle);
      // Rounding just below a full turn yields 400, which is shown as 0. For example, 0.0001 rad
      // gives 399.99 and is shown as 0.
      return "" + (gradAngle == 400 ? 0 : gradAngle);
    }
    return "";
  }
  
  /**
   * Pobranie kąta w radianach.
   * @param gradAngle - kąt w gradianach.
   * @return - kąt w radianach.
   */
  private Double getFormattedRadianAngle(Double gradAngle) {
    // Inverse of getFormattedAngle. Examples: 300g gives pi/2, and 0g gives 2*pi, which reduces to
    // 0.
    if (gradAngle != null) {
      Double angle = (400-gradAngle) * (Math.PI / 200);
      // Java's % keeps the dividend's sign, so inputs above 400 grads give negative radians; 500g
      // gives -pi/2. A null input returns null.
      return angle % (2*Math.PI);
    }
    return null;
  }
  
  /**
   * Pokaż bieżący kąt mapy.
   * @param alfa - kąt mapy.
   */
  @Override
  public void showCurrentAngle(Double alfa) {
    // The radio button and icon follow the chosen orientation, not the angle passed in.
    if (choosenOrientation.value == Orientation.HOR) {
      orientationHorizontalButton_1.setSelected(true);
      orientationLabel_1.setIcon(orientationImageHor);
    } else {
      orientationVerticalButton_1.setSelected(true);
      orientationLabel_1.setIcon(orientationImageVer);
    }
    boolean isSelected = alfa != null;
    if (isSelected) {
      // Centering puts the grads text over the orientation icon.
      orientationLabel_1.setHorizontalTextPosition(SwingConstants.CENTER);
      orientationLabel_1.setVerticalTextPosition(SwingConstants.CENTER);
      orientationLabel_1.setText("" + getFormattedAngle(alfa) + "g");
    } else {
      orientationLabel_1.setText("");
    }
    // A null angle clears both the label text and the angle field.
    txtAngleZero.setText(getFormattedAngle(alfa));
    // The raw radian value is kept, not the rounded grads shown.
    fixedAngle = alfa;
  }

}
