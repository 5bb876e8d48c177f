package gim.print;

import gim.GimDefaultImpl;
import gim.MapaAccess;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.swing.components.GimEditFocusListener;
import gim.tools.PrintData;
import gim.tools.PrintSettingsListener;
import gim.tools.PrintoutControl;
import gim.tools.Toolkit;
import gim.tools.ViewChangedListener;
import gim.util.ActiveColorsMap;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowFocusListener;
import java.util.HashMap;
import java.util.Map;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * <p>
 * <b>PrintoutDialog </b>. Dialog wydruku ze sterowaniem podstawowymi
 * parametrami wydruku.
 * </p>
 * <p>
 * <b>Pakiet: </b> gim.print
 * </p>
 */
public class PrintoutDialog
    extends BaseDialog
    implements PrintSettingsListener, WindowFocusListener, PrintData,
    ViewChangedListener
{

/** Panel opcji kolorystycznych */
  private JPanel printModePanel = null;

/** Panel ustawień zasięgu mapy */
  private JPanel pnRangePartPanel = null;

/** Panel wyboru klauzuli */
  private JPanel clausePanel = null;

/** Etykieta wyboru klauzuli */
  private JLabel clauseLabel_1;

/** Lista rozwijalna wyboru klauzul */
  private JComboBox clauseComboBox_1;

/** Przycisk wyboru wydruku monochromatycznego*/  
  private JRadioButton printMonoButton_1;

/** Przycisk wyboru wydruku kolorowego*/  
  private JRadioButton printColorButton_1;

/** Przycisk wyboru wydruku użytkownika */  
  private JRadioButton customColorButton_1;

/** Model danych listy kolorów użytkownika */
  private DefaultComboBoxModel modelOfComboColorConf = null;

/** Komponent listy wyboru kolorów użytkownika */
  private JComboBox cmbCustomColorConfiguration_1;

/** Przycisk dialogu edycji kolorów użytkownika */
  private JButton btCustomizeColors_1;

/** Listener reagujący na wybór koloru użytkownika*/
  private ActionListener customColorChangeListener = null;

/** Kontroler wydruku */  
  public PrintoutControl printoutControl = null;
  /**
   * Updated after every accepted size change from the control's rotated view boundary, so it
   * always follows the size last sent to changeViewSize.
   */
  private Boundary choosenBoundary = null;
  
/** Widok */  
  private IAppPrintoutControl mapView = null;

/** Tryb renderowania */
  public MapObjectBag.RenderMode renderMode = MapObjectBag.RenderMode.PrintMono;

/** Pole ustawienia szerokosci obszaru wydruku */  
  private JTextField widthViewSizeField_1;

/** Pole ustawienia wysokosci obszaru wydruku */  
  private JTextField heightViewSizeField_1;
  /**
   * Holds the Enter-key listener registered on each editable size field, keyed by that field, so
   * the listener can be found again later.
   */
  Map<Component,KeyListener> keyListenersMap = new HashMap<Component,KeyListener>();

/** Etykieta opisu zasięgu mapy bez ramki*/
  private JLabel lbMapRange_1;

/** Etykieta opisu zasięgu mapy z ramką*/
  private JLabel lbMapRangeWithFrame_1;

/** Editbox na szerokość mapy z ramką */  
  private JTextField txtMapRangeWithFrameWidth_1;

/** Editbox na wysokość mapy z ramką */  
  private JTextField txtMapRangeWithFrameHeight_1;
  
  /**
   * Labels are kept as fields because the panel is built once and keeps its components.
   */
  private JLabel heightLabel;
  private JLabel widthLabel;
  private JLabel heightLabelMM;
  private JLabel widthLabelMM;
  private JLabel heightLabelFrame;
  private JLabel widthLabelFrame;
  private JLabel heightLabelFrameMM;
  private JLabel widthLabelFrameMM;

//*****************************************************************************

/**
 * getRangePartPanel. Zwraca panel parametrów zasięgu obszaru wydruku.
 * 
 * @return panel parametrów zasięgu obszaru wydruku
 */
  private JPanel getRangePartPanel()
  {
    // The panel is built lazily on first call; later calls return the same instance with the same
    // fields and listeners.
    if (pnRangePartPanel == null)
    {

      pnRangePartPanel = new JPanel(new GridBagLayout());
      lbMapRange_1 = new JLabel("Zasięg mapy:");
      lbMapRangeWithFrame_1 = new JLabel("Zasięg mapy z opisem pozaramkowym:");

      txtMapRangeWithFrameWidth_1 = new JTextField(5);
      // The frame-inclusive size fields only display values and are never typed into, so they get
      // no key or focus listeners.
      txtMapRangeWithFrameWidth_1.setEditable(false);
      txtMapRangeWithFrameHeight_1 = new JTextField(5);
      txtMapRangeWithFrameHeight_1.setEditable(false);

      // 0,0 mapy bez ramki
      GridBagConstraints lbMapRangeConstraints = new GridBagConstraints();
      // Only this column takes extra width; with the EAST anchor the label stays next to the size
      // columns.
      lbMapRangeConstraints.weightx = 1.0d;
      lbMapRangeConstraints.anchor = GridBagConstraints.EAST;
      lbMapRangeConstraints.insets = new Insets(0,0,0,5);
      lbMapRangeConstraints.gridx = 0;
      lbMapRangeConstraints.gridy = 0;
      // Spans rows 0 and 1 so one label covers both the height and the width row.
      lbMapRangeConstraints.gridheight = 2;
      pnRangePartPanel.add(lbMapRange_1,lbMapRangeConstraints);

      // 1,0 "Wysokość" bez ramki
      GridBagConstraints gbc_heightLabel = new GridBagConstraints();
      gbc_heightLabel.gridx = 1;
      gbc_heightLabel.gridy = 0;
      gbc_heightLabel.anchor = GridBagConstraints.EAST;
      gbc_heightLabel.insets = new Insets(0, 5, 0, 0);
      heightLabel = new JLabel("Wysokość:");
      pnRangePartPanel.add(heightLabel, gbc_heightLabel);

      // 2,0 wysokosc edytowalne bez ramki
      heightViewSizeField_1 = new JTextField(5);
      GridBagConstraints gbc_heightViewSizeField = new GridBagConstraints();
      gbc_heightViewSizeField.anchor = GridBagConstraints.WEST;
      gbc_heightViewSizeField.insets = new Insets(0, 2, 0, 2);
      gbc_heightViewSizeField.gridx = 2;
      gbc_heightViewSizeField.gridy = 0;
      pnRangePartPanel.add(heightViewSizeField_1, gbc_heightViewSizeField);

      // Applies a new height when Enter is pressed; keyReleased and keyTyped are left empty.
      KeyListener keyHeight = new KeyListener()
      {
        public void keyTyped(KeyEvent e)
        {
        } // keyTyped

        public void keyReleased(KeyEvent e)
        {
        } // keyReleased

        public void keyPressed(KeyEvent e)
        {
          int key = e.getKeyCode();
          if (key == KeyEvent.VK_ENTER)
          {
            // Index 1 of the control's view size is the height and index 0 is the width; the same
            // indexing is used by all four size listeners.
            long[] viewSize = printoutControl.getViewSize();
            validateInteger(e.getSource(), (int)viewSize[1], null, false, true);
            // The new size is sent only when the typed value differs from the control's current
            // height after the long-to-int cast, so Enter on an unchanged value does nothing.
            if( (int)viewSize[1] != new Integer( ((JTextField)e.getSource()).getText() ).intValue() ){
				      changeViewSize(getMapWidthFromControl(), getMapHeightFromControl());
				      // The boundary is read after changeViewSize so it reflects the size just
				      // applied.
				      choosenBoundary = printoutControl.getRotatedViewBoundary();
            }
          }
        } // keyPressed
      }; // keyHeight
      heightViewSizeField_1.addKeyListener(keyHeight);
      keyListenersMap.put(heightViewSizeField_1, keyHeight);
      // Leaving the field applies the value the same way as Enter, so an edit takes effect even
      // without pressing Enter.
      heightViewSizeField_1.addFocusListener(new GimEditFocusListener()
      {
        public void focusLost(FocusEvent e)
        {
          long[] viewSize = printoutControl.getViewSize();
          validateInteger(e.getSource(), (int)viewSize[1], null, false, true);
          if( (int)viewSize[1] != new Integer( ((JTextField)e.getSource()).getText() ).intValue() ){
				      // Frame variables are updated before the resize, so changeViewSize works
				      // with the current frame settings.
				      updateFrameVariables(false);
				      changeViewSize(getMapWidthFromControl(), getMapHeightFromControl());
				      choosenBoundary = printoutControl.getRotatedViewBoundary();
          }
        } // focusLost
      });


      // 1,1 "Szerokość" bez ramki
      GridBagConstraints gbc_widthLabel = new GridBagConstraints();
      gbc_widthLabel.gridx = 1;
      gbc_widthLabel.gridy = 1;
      gbc_widthLabel.anchor = GridBagConstraints.EAST;
      gbc_widthLabel.insets = new Insets(0, 5, 0, 0);
      widthLabel = new JLabel("Szerokość:");
      pnRangePartPanel.add(widthLabel, gbc_widthLabel);

      // 3,0 etykieta mm bez ramki
      GridBagConstraints gbc_heightLabelMM = new GridBagConstraints();
      gbc_heightLabelMM.gridx = 3;
      gbc_heightLabelMM.gridy = 0;
      gbc_heightLabelMM.anchor = GridBagConstraints.WEST;
      heightLabelMM = new JLabel("mm");
      pnRangePartPanel.add(heightLabelMM, gbc_heightLabelMM);

      // 2,1 szerokosc edytowalne bez ramki
      widthViewSizeField_1 = new JTextField(5);
      GridBagConstraints gbc_widthViewSizeField = new GridBagConstraints();
      gbc_widthViewSizeField.anchor = GridBagConstraints.WEST;
      gbc_widthViewSizeField.insets = new Insets(0, 2, 0, 2);
      gbc_widthViewSizeField.gridx = 2;
      gbc_widthViewSizeField.gridy = 1;
      pnRangePartPanel.add(widthViewSizeField_1, gbc_widthViewSizeField);

      // Same flow as the height field, but it compares against index 0 of the view size.
      KeyListener keyWidth = new KeyListener()
      {
        public void keyTyped(KeyEvent e)
        {
        } // keyTyped

        public void keyReleased(KeyEvent e)
        {
        } // keyReleased

        public void keyPressed(KeyEvent e)
        {
          int key = e.getKeyCode();
          if (key == KeyEvent.VK_ENTER)
          {
            long[] viewSize = printoutControl.getViewSize();
            validateInteger(e.getSource(), (int)viewSize[0], null, false, true);
            if( (int)viewSize[0] != new Integer( ((JTextField)e.getSource()).getText() ).intValue() ){
				      // As in the focus handlers, frame variables are updated before the resize.
				      updateFrameVariables(false);
				      changeViewSize(getMapWidthFromControl(), getMapHeightFromControl());
				      choosenBoundary = printoutControl.getRotatedViewBoundary();
            }
          }
        } // keyPressed
      }; // keyWidth
      widthViewSizeField_1.addKeyListener(keyWidth);
      keyListenersMap.put(widthViewSizeField_1, keyWidth);
      widthViewSizeField_1.addFocusListener(new GimEditFocusListener()
      {
        public void focusLost(FocusEvent e)
        {
          long[] viewSize = printoutControl.getViewSize();
          validateInteger(e.getSource(), (int)viewSize[0], null, false, true);
          if( (int)viewSize[0] != new Integer( ((JTextField)e.getSource()).getText() ).intValue() ){
  				  updateFrameVariables(false);
  				  changeViewSize(getMapWidthFromControl(), getMapHeightFromControl());
  				  choosenBoundary = printoutControl.getRotatedViewBoundary();
          }
        } // focusLost

      });

      // 3,1 etykieta mm bez ramki
      GridBagConstraints gbc_widthLabelMM = new GridBagConstraints();
      gbc_widthLabelMM.gridx = 3;
      gbc_widthLabelMM.gridy = 1;
      gbc_widthLabelMM.anchor = GridBagConstraints.WEST;
      widthLabelMM = new JLabel("mm");
      pnRangePartPanel.add(widthLabelMM, gbc_widthLabelMM);

      // 0,2 mapy z ramką
      GridBagConstraints lbMapRangeWithFrameConstraints = new GridBagConstraints();
      lbMapRangeWithFrameConstraints.anchor = GridBagConstraints.EAST;
      lbMapRangeWithFrameConstraints.insets = new Insets(5,0,0,5);
      lbMapRangeWithFrameConstraints.gridx = 0;
      lbMapRangeWithFrameConstraints.gridy = 2;
      // Spans rows 2 and 3 so it covers both frame-inclusive size rows.
      lbMapRangeWithFrameConstraints.gridheight = 2;
      pnRangePartPanel.add(lbMapRangeWithFrame_1,lbMapRangeWithFrameConstraints);

      // 1,2 "Wysokość" z ramką
      GridBagConstraints gbc_heightLabelFrame = new GridBagConstraints();
      gbc_heightLabelFrame.gridx = 1;
      gbc_heightLabelFrame.gridy = 2;
      gbc_heightLabelFrame.anchor = GridBagConstraints.EAST;
      gbc_heightLabelFrame.insets = new Insets(5, 5, 0, 0);
      heightLabelFrame = new JLabel("Wysokość:");
      pnRangePartPanel.add(heightLabelFrame, gbc_heightLabelFrame);

      // 1,3 "Szerokość" z ramką
      GridBagConstraints gbc_widthLabelFrame = new GridBagConstraints();
      gbc_widthLabelFrame.gridx = 1;
      gbc_widthLabelFrame.gridy = 3;
      gbc_widthLabelFrame.anchor = GridBagConstraints.EAST;
      gbc_widthLabelFrame.insets = new Insets(0, 5, 0, 0);
      widthLabelFrame = new JLabel("Szerokość:");
      pnRangePartPanel.add(widthLabelFrame, gbc_widthLabelFrame);

      // 2,2 wysokosc z ramką nieedytowalne
      GridBagConstraints txtMapRangeWithFrameHeightConstraints = new GridBagConstraints();
      txtMapRangeWithFrameHeightConstraints.anchor = GridBagConstraints.WEST;
      txtMapRangeWithFrameHeightConstraints.insets = new Insets(5, 2, 0, 2);
      txtMapRangeWithFrameHeightConstraints.gridx = 2;
      txtMapRangeWithFrameHeightConstraints.gridy = 2;
      txtMapRangeWithFrameHeightConstraints.gridheight = 1;
      pnRangePartPanel.add(txtMapRangeWithFrameHeight_1,txtMapRangeWithFrameHeightConstraints);

      // 2,3 szerokosc z ramką nieedytowalne
      GridBagConstraints txtMapRangeWithFrameWidthConstraints = new GridBagConstraints();
      txtMapRangeWithFrameWidthConstraints.anchor = GridBagConstraints.WEST;
      txtMapRangeWithFrameWidthConstraints.insets = new Insets(0, 2, 0, 2);
      txtMapRangeWithFrameWidthConstraints.gridx = 2;
      txtMapRangeWithFrameWidthConstraints.gridy = 3;
      txtMapRangeWithFrameWidthConstraints.gridheight = 1;
      pnRangePartPanel.add(txtMapRangeWithFrameWidth_1,txtMapRangeWithFrameWidthConstraints);

      // 3,2 etykieta mm z ramką
      GridBagConstraints gbc_heightLabelFrameMM = new GridBagConstraints();
      gbc_heightLabelFrameMM.insets = new Insets(5, 0, 0, 0);
      gbc_heightLabelFrameMM.gridx = 3;
      gbc_heightLabelFrameMM.gridy = 2;
      gbc_heightLabelFrameMM.anchor = GridBagConstraints.WEST;
      heightLabelFrameMM = new JLabel("mm");
      pnRangePartPanel.add(heightLabelFrameMM, gbc_heightLabelFrameMM);

      // 3,3 etykieta mm z ramką
      GridBagConstraints gbc_widthLabelFrameMM = new GridBagConstraints();
      gbc_widthLabelFrameMM.gridx = 3;
      gbc_widthLabelFrameMM.gridy = 3;
      gbc_widthLabelFrameMM.anchor = GridBagConstraints.WEST;
      widthLabelFrameMM = new JLabel("mm");
      pnRangePartPanel.add(widthLabelFrameMM, gbc_widthLabelFrameMM);

    } // if

    return pnRangePartPanel;
  } // getRangePartPanel

//*****************************************************************************
  
/**
 * showDialogPageTooSmall. Wyświetla komunikat, że wielkość papieru
 * nie może być mniejsza od obszaru wydruku.
 * 
 * @param field pole, którego dotyczy komunikat
 */
	protected void showDialogPageTooSmall(JTextField field) {
    // The message is shown relative to this dialog's parent, not the dialog itself.
    JOptionPane.showMessageDialog(this.getParent(), 
        "wielkość papieru nie może być mniejsza od obszaru wydruku", 
        "Błąd", JOptionPane.WARNING_MESSAGE);
	}


//*****************************************************************************
  
/**
 * getClausePanel. Zwraca panel parametrów ustawienia klauzuli.
 * 
 * @return panel ustawienia klauzuli
 */
  private JPanel getClausePanel()
  {
    if (clausePanel == null)
    {
      clausePanel = new JPanel();
      clausePanel.setLayout(new GridBagLayout());

      GridBagConstraints clauseLabelConstraints = new GridBagConstraints();
      clauseLabelConstraints.insets = new Insets(5, 5, 5, 5);
      clauseLabelConstraints.anchor = GridBagConstraints.CENTER;
      clauseLabelConstraints.gridx = 0;
      clauseLabelConstraints.gridy = 0;
      clauseLabel_1 = new JLabel("Klauzula");
      clausePanel.add(clauseLabel_1, clauseLabelConstraints);

      clauseComboBox_1 = new JComboBox();
      // The listener is given this dialog, so clause changes are handled outside this class.
      clauseComboBox_1.addActionListener(new ComboClauseListener(this));
      GridBagConstraints clauseComboConstraints = new GridBagConstraints();
      clauseComboConstraints.insets = new Insets(5, 5, 5, 5);
      clauseComboConstraints.anchor = GridBagConstraints.CENTER;
      clauseComboConstraints.fill = GridBagConstraints.HORIZONTAL;
      clauseComboConstraints.gridx = 1;
      clauseComboConstraints.gridy = 0;
      clauseComboConstraints.weightx = 1.0;
      clausePanel.add(clauseComboBox_1, clauseComboConstraints);

    } // if

    return clausePanel;
  } // getClausePanel

//*****************************************************************************

/**
 * symbolNotFound. Wyświetlanie monitu braku symbolu.
 */
  private void symbolNotFound()
  {

    // The warning is shown relative to this dialog's parent, not the dialog itself.
    JOptionPane.showMessageDialog(this.getParent(),
        "Brak symbolu w pliku importu.",
        "Ostrzeżenie", JOptionPane.WARNING_MESSAGE);

  } // symbolNotFound

//*****************************************************************************

/**
 * getPrintModePanel. Zwraca panel trybu wydruku.
 * 
 * @return panel wyboru trybu wydruku
 */
  private JPanel getPrintModePanel()
  {

    if (printModePanel == null)
    {
      // akcja wywolywana po zmianie typu wydruku
      ActionListener printModeChanged = new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
            JRadioButton printModeButton = (JRadioButton) e.getSource();
            if( printModeButton == printMonoButton_1 ){
              renderMode = MapObjectBag.RenderMode.PrintMono;
              // Without a defined color customization the custom controls are not on the panel, so
              // nothing is disabled or deactivated.
              if (mapView.isColorCustomizationDefined())
              {
                btCustomizeColors_1.setEnabled(false);
                cmbCustomColorConfiguration_1.setEnabled(false);
                // deaktywacja kolorow uzytkownika
                GimDefaultImpl.getInstance().getDocument().mapObjectBag.deactivateCustomPrintColors();
              } // if
            } else if( printModeButton == printColorButton_1 ){
              renderMode = MapObjectBag.RenderMode.PrintColor;
              if (mapView.isColorCustomizationDefined())
              {
                btCustomizeColors_1.setEnabled(false);
                cmbCustomColorConfiguration_1.setEnabled(false);
                // deaktywacja kolorow uzytkownika
                GimDefaultImpl.getInstance().getDocument().mapObjectBag.deactivateCustomPrintColors();
              } // if
            } else if( printModeButton == customColorButton_1 ){
              // If no customization is defined this branch changes nothing, not even the render
              // mode.
              if (mapView.isColorCustomizationDefined())
              {
                // The list is refreshed before it is enabled, so the user sees the current stored
                // configurations.
                refreshColorMappingCombo();
                // Custom colors print in PrintColor mode; the custom look comes from activating
                // the user color mapping, not from a separate render mode.
                renderMode = MapObjectBag.RenderMode.PrintColor;
                btCustomizeColors_1.setEnabled(true);
                cmbCustomColorConfiguration_1.setEnabled(true);
                // aktywacja kolorow uzytkownika
                GimDefaultImpl.getInstance().getDocument().mapObjectBag.activateCustomPrintColors();
              } // if
            } // else
        } // actionPerformed

      };

      // budowanie panelu
      printModePanel = new JPanel();
      printModePanel.setBorder(new CompoundBorder(new TitledBorder(null,
          "Typ wydruku", TitledBorder.LEFT,
          TitledBorder.TOP), new EmptyBorder(0, 0, 0, 0)));
      printModePanel.setLayout(new GridBagLayout());

      // Grupa przyciskow wyboru typu wydruku
      ButtonGroup sourceGroup = new ButtonGroup();

      // Wydruk monochromatyczny
      GridBagConstraints monoConstraints = new GridBagConstraints();
      // Negative top insets tighten the vertical spacing between the radio buttons.
      monoConstraints.insets = new Insets(-2, 0, 0, 0);
      monoConstraints.anchor = GridBagConstraints.WEST;
      monoConstraints.gridx = 0;
      monoConstraints.gridy = 0;
      monoConstraints.weightx = 1;
      printMonoButton_1 = new JRadioButton("czarno-biały");
      sourceGroup.add(printMonoButton_1);
      printModePanel.add(printMonoButton_1, monoConstraints);
      // The initial selection follows renderMode; the custom button is never preselected because
      // renderMode only holds PrintMono or PrintColor here.
      printMonoButton_1
          .setSelected(renderMode == MapObjectBag.RenderMode.PrintMono);
      printMonoButton_1.addActionListener(printModeChanged);

      // Przycisk wydruku kolorowego
      GridBagConstraints colorConstraints = new GridBagConstraints();
      colorConstraints.insets = new Insets(-3, 0, 0, 0);
      colorConstraints.anchor = GridBagConstraints.WEST;
      colorConstraints.gridx = 0;
      colorConstraints.gridy = 1;
      colorConstraints.weightx = 1;
      printColorButton_1 = new JRadioButton("kolorowy");
      sourceGroup.add(printColorButton_1);
      printModePanel.add(printColorButton_1, colorConstraints);
      printColorButton_1
          .setSelected(renderMode == MapObjectBag.RenderMode.PrintColor);
      printColorButton_1.addActionListener(printModeChanged);

      // Przycisk wydruku zdefiniowanego przez użytkownika
      GridBagConstraints customColorConstraints = new GridBagConstraints();
      customColorConstraints.insets = new Insets(-3, 0, 0, 0);
      customColorConstraints.anchor = GridBagConstraints.WEST;
      customColorConstraints.gridx = 0;
      customColorConstraints.gridy = 2;
      customColorConstraints.weightx = 1;
      customColorButton_1 = new JRadioButton("użytkownika");
      sourceGroup.add(customColorButton_1);
      printModePanel.add(customColorButton_1, customColorConstraints);
      customColorButton_1.addActionListener(printModeChanged);

      // Combo do wyboru zdefiniowanego ukladu kolorow
      GridBagConstraints comboConstraints = new GridBagConstraints();
      comboConstraints.insets = new Insets(0, 3, 0, 5);
      comboConstraints.fill = GridBagConstraints.HORIZONTAL;
      comboConstraints.anchor = GridBagConstraints.WEST;
      comboConstraints.gridx = 0;
      comboConstraints.gridy = 3;
      comboConstraints.weightx = 1;
      comboConstraints.gridwidth = 2;
      modelOfComboColorConf = new DefaultComboBoxModel();
      cmbCustomColorConfiguration_1 = new JComboBox(modelOfComboColorConf);
      // Up to 15 configurations are shown before the list scrolls.
      cmbCustomColorConfiguration_1.setMaximumRowCount(15);
      // Starts disabled and is enabled only when the custom print type is chosen.
      cmbCustomColorConfiguration_1.setEnabled(false);
      printModePanel.add(cmbCustomColorConfiguration_1, comboConstraints);
      customColorChangeListener = new ActionListener()
      {
        // Akcja wywolywana po wybraniu innej opcji zmiany kolorystyki z listy
        public void actionPerformed(ActionEvent e)
        {
          // No selection, for example right after the color dialog commits, leaves the current
          // mapping untouched.
          if(cmbCustomColorConfiguration_1.getSelectedIndex() != -1)
          {
            ActiveColorsMap colorMapping = new ActiveColorsMap();
            CustomColorsModel model = (CustomColorsModel) cmbCustomColorConfiguration_1.getSelectedItem();
            // Fills the new mapping from the stored configuration identified by its name and type.
            MapaAccess.getInstance().getColorMappingArr(model.configName, model.type, colorMapping);
            // The active flag is carried over from the current mapping, so picking another
            // configuration does not switch custom colors on or off.
            boolean isActive = GimDefaultImpl.getInstance().getDocument().mapObjectBag.colorMapping.isActive;
            colorMapping.isActive = isActive;

            // The whole mapping object is replaced, not edited in place.
            GimDefaultImpl.getInstance().getDocument().mapObjectBag.colorMapping = colorMapping;
          }
        }
      };
      cmbCustomColorConfiguration_1.addActionListener(customColorChangeListener);

      // Button do wywolania dialogu definiowania ukladu kolorow
      GridBagConstraints buttonConstraints = new GridBagConstraints();
      buttonConstraints.anchor = GridBagConstraints.WEST;
      buttonConstraints.gridx = 2;
      buttonConstraints.gridy = 3;
      buttonConstraints.fill = GridBagConstraints.HORIZONTAL;
      btCustomizeColors_1 = new JButton("...");
      
      btCustomizeColors_1.setMargin(new Insets(1, 4, 1, 3));
      printModePanel.add(btCustomizeColors_1, buttonConstraints);
      // Starts disabled and is enabled only together with the custom print type.
      btCustomizeColors_1.setEnabled(false);
      btCustomizeColors_1.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // This dialog is hidden while the color editor is open; this handler does not show it
          // again.
          setVisible(false);
          // The editor receives the current mapping in decoded form, as a map from integer keys to
          // integer values.
          Map<Integer, Integer> decoded = Toolkit.decodeColors(GimDefaultImpl
              .getInstance().getDocument().mapObjectBag.colorMapping);
          boolean wasComited = mapView.showCustomPrintColorsDialog(decoded);
          if (wasComited)
          {
            // After a commit the edited colors may no longer match any listed configuration, so
            // the selection is cleared; with index -1 the list listener leaves the mapping
            // untouched.
            cmbCustomColorConfiguration_1.setSelectedIndex(-1);
          }
          // Runs whether or not the edit was committed, so the list matches the stored
          // configurations.
          refreshColorMappingCombo();
        } // actionPerformed
      }); // btCustomizeColors_1
      
      
      // The custom controls are always created so the listeners can reference them; without a
      // defined customization they are only removed from the panel.
      if( mapView.isColorCustomizationDefined() == false )
      {
        printModePanel.remove(customColorButton_1);
        printModePanel.remove(btCustomizeColors_1);
        printModePanel.remove(cmbCustomColorConfiguration_1);
      }
    } // if

    return printModePanel;
  } // getPrintModePanel

//*****************************************************************************
  
}
