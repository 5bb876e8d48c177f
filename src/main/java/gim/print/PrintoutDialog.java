package gim.print;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.graph.PrintUserFrame;
import gim.printer.PrinterProperties;
import gim.swing.components.SortedComboBoxModel;
import gim.tools.DrawableSelection;
import gim.tools.PrintData;
import gim.tools.PrintSettingsListener;
import gim.tools.PrintoutControl;
import gim.tools.SelectionTerminatedNotification;
import gim.tools.ViewChangedListener;
import gim.util.ActiveColorsMap;
import gim.util.PrintRasterProperty;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.WindowFocusListener;
import java.awt.geom.Area;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.PrintQuality;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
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
import javax.swing.table.DefaultTableModel;
import javax.xml.ws.Holder;

/**
 * Print settings dialog. It implements the print-settings, window-focus, print-data and
 * view-change interfaces itself, so one instance can be passed straight to each of those sources.
 */
public class PrintoutDialog extends BaseDialog implements PrintSettingsListener,
WindowFocusListener, PrintData, ViewChangedListener {

    /**
     * Combo box that calls back into its dialog on every selection change, not just on user
     * clicks.
     */
    private static class FormatComboBox extends JComboBox {

        /**
         * Fixed serial version so serialized instances stay compatible; changing it makes earlier
         * serialized forms fail to load.
         */
        private static final long serialVersionUID = -5870804570035189494L;

        /**
         * Dereferenced on every setSelectedItem call, so it must be set before any selection is
         * made.
         */
        private PrintoutDialog dialog;

        public FormatComboBox(PrintoutDialog dialog, ComboBoxModel modelOfComboBox) {

            super(modelOfComboBox);
            this.dialog = dialog;
        }

        @Override
        public void setSelectedItem(Object anObject) {

            // The selection is stored first so that formatChanged already sees the new item.
            super.setSelectedItem(anObject);
            // Also runs for programmatic selections, so code that sets the item several times
            // re-runs formatChanged each time.
            dialog.formatChanged();
        }
    }

    private static final long serialVersionUID = 169588305710743520L;
    /**
     * Static, so it is shared by every dialog instance in the JVM and outlives a closed dialog.
     */
    public static GraphicsConfiguration lastDevice = null;
    private static Point lastPosition = null;

    private Chromaticity chromacity = null;
    private Copies copies = null;
    private PrintQuality quality = null;

    JButton btGC = new JButton("GC");
    /**
     * At most two fraction digits, trailing zeros dropped, default locale separator: 2.50 gives
     * "2.5", 3.0 gives "3", 1.006 gives "1.01". DecimalFormat is not thread-safe, so keep it to
     * one thread.
     */
    DecimalFormat twoDForm = new DecimalFormat("#.##");

    /**
     * Mutable holder for four margins; getters return the values last set.
     */
    public static class FormatMargins {

        /**
         * The only constructor assigns all four fields, so these initial values are always
         * replaced before a getter can see them.
         */
        private int marginLeft = 3;
        private int marginRight = 9;
        private int marginTop = 10;
        private int marginBottom = 60;

        public FormatMargins(int marginLeft, int marginRight, int marginTop,
                int marginBottom) {

            this.marginLeft = marginLeft;
            this.marginRight = marginRight;
            this.marginTop = marginTop;
            this.marginBottom = marginBottom;
        }

        public int getMarginLeft() {

            return marginLeft;
        }

        public int getMarginRight() {

            return marginRight;
        }

        public int getMarginTop() {

            return marginTop;
        }

        public int getMarginBottom() {

            return marginBottom;
        }

        public void setMarginLeft(int marginLeft) {

            this.marginLeft = marginLeft;
        }

        public void setMarginRight(int marginRight) {

            this.marginRight = marginRight;
        }

        public void setMarginTop(int marginTop) {

            this.marginTop = marginTop;
        }

        public void setMarginBottom(int marginBottom) {

            this.marginBottom = marginBottom;
        }
    }

    PrinterJob printerJob = null;
    PrintRequestAttributeSet currentPrinterAset = null;
    public static boolean arePrintersLoaded = false;
    public static boolean wasClosedByChooseObject = false;
    private String errorParsingFrames = null; // blad parsowania plikow z ramkami
    /**
     * Named after the package, so every class logging under that name shares this logger's level
     * and handlers.
     */
    private static final Logger log = Logger
            .getLogger(PrintoutDialog.class.getPackage().getName());
    List<PrinterProperties> printers = null;

    private static final String TEXT_PRINTOUT_TITLE = "Drukowanie";
    private static final int MAX_WIDTH_AT_FIRST_START = 800;
    private static final int MAX_HEIGHT_AT_FIRST_START = 500;
    private static final String TEXT_FORMAT_TOO_BIG = "Nie można zmniejszyć formatu strony."
            + "\nDla wybranej skali obszar wydruku nie mieści się na stronie."
            + "\nJeżeli chcesz zmniejszyć format - zmniejsz obszar wydruku.";
    private static final String TEXT_VIEW_SIZE_TOO_BIG = "Nie można powiększyć rozmiaru obszaru wydruku."
            + "\nWymagane powiększenie formatu strony.";
    public static final int WMS_PRINT_DPI = 300;

    private JPanel dialogContentPane = null;
    private JPanel buttonsPanel = null;
    private JButton showSheetButton = null;
    private JButton printButton = null;
    private JButton hideButton = null;
    private JButton cancelButton = null;
    private JButton pdfButton = null;

    // ustawienia drukowania (poszczególne zestawy)

    private JPanel framePanel = null;
    private JPanel scalePanel = null;
    private JPanel formatPanel = null;
    private JPanel orientationPrintModePanel = null;
    private JPanel orientationPanel = null;
    private JPanel printingRotatedPanel = null;
    private JPanel printModePanel = null;
    private JPanel pnRangePartPanel = null;
    private JPanel attributesPanel = null;
    private JPanel clausePanel = null;
    private JPanel pnChooseObjectPanel = null;
    private JButton btChooseObject_1;

    // definicje poszczególnych elementów

    private DefaultTableModel dataModel = null;
    private JComboBox frameList_1;
    private JTable attributesTable_1;
    private JLabel clauseLabel_1;
    private JComboBox clauseComboBox_1;
    private JRadioButton scale1to250Button_1;
    private JRadioButton scale1to500Button_1;
    private JRadioButton scale1to1000Button_1;
    private JRadioButton scale1to2000Button_1;
    private JRadioButton scale1to5000Button_1;
    private JRadioButton scale1to10000Button_1;
    private ButtonGroup scaleGroup = null;
    private JRadioButton rbScaleToCustomButton_1;
    private JTextField txtCustomScale_1;
    private JButton btAdjustScaleToPaper_1;
    private ActionListener scaleChanged;

    private JTextField widthText_1;
    private JTextField heightText_1;

    private static ImageIcon orientationImageVer = null;
    private static ImageIcon orientationImageHor = null;
    private static ImageIcon orientationImageAng = null;
    private JRadioButton orientationHorizontalButton_1;
    private JRadioButton orientationVerticalButton_1;
    private JCheckBox rotatePrintout90CheckButton_1;
    private ImageIcon orientationImage = null;
    private JLabel orientationLabel_1;

    public static final String alignmentMarking = "Obszar";
    public static final String alignmentSelection = "Zaznaczone obiekty";
    public static final String alignmentView = "Bieżący widok";
    public static final String alignmentToPaper = "Dopasuj do formatu papieru";
    public static final String alignmentLastState = "Poprzedni wydruk";
    public static final String chooseRangeLabel = "<Wybór zasięgu...>";

    /**
     * Starts at -1 and keeps that value until an index is assigned.
     */
    private int cmbAlignmentIdx = -1;

    private JRadioButton printMonoButton_1;
    private JRadioButton printColorButton_1;
    private JRadioButton customColorButton_1;

    private DefaultComboBoxModel modelOfComboColorConf = null;
    private JComboBox cmbCustomColorConfiguration_1;
    private JButton btCustomizeColors_1;
    private List<CustomColorsModel> colorConfigs = new ArrayList<>();
    private ActionListener customColorChangeListener = null;

    public PrintoutControl printoutControl = null;
    public DrawableSelection drawableTool = null;

    private Set<Long> noClippedHandents;

    private Boundary markedObjectsBoundary = null; // prostokat z zaznaczonych
    // obiektow
    private Boundary selectedAreaBoundary = null; // zaznaczony obszar drukowania
    private Area selectedArea = null;

    private JComboBox cmbPrinter_1;

    private SortedComboBoxModel modelOfComboFormats = null;
    private FormatComboBox cmbFormats_1;
    private JButton btAdjustFormat_1;

    private Boundary choosenBoundary = null; // Obszar drukowania
    private Boundary outerBoundary = null;

    /**
     * A Holder gives a mutable reference that can be handed on and updated in place. It starts at
     * A4.
     */
    private Holder<PrintoutControl.Format> choosenFormat = new Holder<>(
            PrintoutControl.Format.A4);

    /**
     * Starts in vertical orientation.
     */
    private Holder<PrintoutControl.Format.Orientation> choosenOrientation = new Holder<>(
            PrintoutControl.Format.Orientation.VER);

    public double scale = 0.5;
    public double baseScale = 0.5;
    public double originalScale;
    private String frameClauseName = null; // nazwa klauzuli (skojarzonej z ramka)
    // przekazana jako ustawienie
    // tematyki - domyslnie null
    private boolean moveTextAuto = false;
    private IAppPrintoutControl mapView = null;

    public String waterMark = null;

    public PageFormat pageFormat = null;
    public MapObjectBag.RenderMode renderMode = MapObjectBag.RenderMode.PrintMono;
    private JPanel moveDescriptionPanel = null;
    private JCheckBox moveDescriptionCheckButton_1;
    private JTextField widthViewSizeField_1;
    private JTextField heightViewSizeField_1;
    private JPanel viewSizePanel = null;
    /**
     * One listener per component. Putting a second listener for the same component replaces the
     * first in the map.
     */
    Map<Component, KeyListener> keyListenersMap = new HashMap<>();
    Map<Component, FocusListener> focusListenersMap = new HashMap<>();
    private JLabel lbMapRange_1;
    private JLabel lbMapRangeWithFrame_1;
    private JTextField txtMapRangeWithFrameWidth_1;
    private JTextField txtMapRangeWithFrameHeight_1;
    private JPanel pnPositionPanel = null;
    private JLabel lbPositionX_1;
    private JLabel lbPositionY_1;
    private JTextField txtPositionY_2;
    private JTextField txtPositionX_2;
    private Double fixedAngle = null;
    private boolean wasAngleFixed = false;
    private double currentAngle = 0.0;

    /**
     * Starts true, so listeners are active as soon as the dialog exists.
     */
    private boolean areListenersActive = true;

    private boolean lockScale = false;
    private Dimension lockedViewSize = null;

    /**
     * Flaga blokowania zapetlenia zmian wywolywanych
     * przez uzytkownika.
     *
     */
    public static enum UserLock {
        NONE, ORIENTATION, FORMAT, SCALE
    }

    /**
     * The lock starts on SCALE, not NONE.
     */
    private UserLock userLock = UserLock.SCALE;

    /**
     * Typ przechowujacy wszystkie elementy ustawien wydruku.
     *
     */
    public static class State {

        public double scale = 0.0;
        public PrintoutControl.Format.Orientation orientation = null;
        public PrintoutControl.Format format = null;
        public IdentifiableObject frameName = null;
        /**
         * Boundary fields start null and stay null until assigned.
         */
        public Boundary plainViewBoundary = null; // prostokatny obszar widoku
        public Boundary plainSheetBoundary = null; // prostokatny, minimalny
        // obszar wydruku
        public Boundary outerBoundary = null; // prostokatny, minimalny obszar
        // wydruku, uwzgledniajacy
        // marginesy (oarz roboczy)
        public boolean printColorNormal;
        public boolean printColorCustom;
        public String printColorMapping;
        public ActiveColorsMap printColorMappingMap;
        public boolean moveTextAuto;
        public double angle = 0.0;
        public String frameClauseName;
        public int viewKindIndex;
        public String printer;
        public boolean moveAny;
        public boolean moveCenter;
        public boolean moveLeftBottom;
        public int leftBottomX;
        public int leftBottomY;
        /**
         * Both the custom scale value and the flag that picks it are stored, so a restore can
         * recover the typed value even when another scale was chosen.
         */
        public int customScale;
        public boolean isCustomScaleChosen;
        public int viewWidth;
        public int viewHeight;
        public int pageWidth;
        public int pageHeight;
        /**
         * Boxed so that null can be told apart from an angle of 0.0.
         */
        public Double zeroAngle;
        public boolean wasAngleFixed;
    }

    /**
     * Static, so the last saved state is shared across dialog instances and survives closing one;
     * null until first assigned.
     */
    private static State lastState = null;
    double lastDx = 0.0;
    double lastDy = 0.0;
    private PrintUserFrameManager printUserFrameManager = null;
    private PrintUserConfiguration userConfiguration = null;
    private Dimension currentFrameViewSize = new Dimension();
    private PrintoutControl.Format.Orientation currentFrameViewOrientation = null;

    /**
     * Flaga okresla czy orientacja ramki uzytkownika moze byc zmieniana.
     */
    private boolean isCurrentFrameOrientationEditable = true;
    /**
     * Static, so the chosen print service is shared by all instances of the dialog.
     */
    private static PrintService printService = null;

    private SelectionTerminatedNotification.OutputAction outputAction;
    private ButtonGroup orientationGroup;
    private GridBagConstraints gridBagConstraints1Orientation;
    private GridBagConstraints gridBagConstraints2Orientation;
    private GridBagConstraints gridBagConstraints3Orientation;
    private GridBagConstraints gridBagConstraints4Orientation;
    private PrintUserFrame selUserFrame;

	private boolean isPrintoutControlSet;

	private boolean isViewAreaFixedByApp;

	private boolean isViewSizeFixedByFrame = false;

	/**
	 * Starts at -1 and keeps that value until a frame scale is assigned.
	 */
	private int selectedFrameScale = -1;

	private Dimension frameLockedViewSize = null;

	private PrintRasterProperty rasterProperty;

	private boolean isFrameFixed;

	private Long referenceObject;

	private String framesFileLocation = null;

	private boolean isChooseObjectIdEnabled = true;

	private boolean doUpdateFrameVariables;

	/**
	 * Starts true. Listeners can check it so that component setup is not mistaken for user edits.
	 */
	private boolean isDuringConstruction = true;

	private boolean doNotUpdateFormatsCombo = false;
    private JPanel pnPrinterPanel;
    private JCheckBox cbBlockMapRange;
    private JRadioButton rbPositionCenterPrintout;
    private JRadioButton rbAnyPositionPrintout;
    private JRadioButton rbLeftDownPositionPrintout;
    private JTextField txtAngleZero;
    private JLabel lbAngle;
    private JButton btnPrinterProperties;
    private JPanel pnCustomScaleAndAdjust;
    private JPanel subFormat;
    private JLabel heightLabel_1;
    private JLabel heightLabelMM_1;
    private JLabel widthLabel_1;
    private JLabel widthLabelMM_1;
    private JLabel heightLabel;
    private JLabel widthLabel;
    private JLabel heightLabelMM;
    private JLabel widthLabelMM;
    private JLabel heightLabelFrame;
    private JLabel widthLabelFrame;
    private JLabel heightLabelFrameMM;
    private JLabel widthLabelFrameMM;
    private JLabel xMM;
    private JLabel yMM;
    private JScrollPane scrollPane;
    private JComboBox cmbAlignment_1;
    private JButton btnShowHideTable;

}
