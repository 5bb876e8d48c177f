/*
 * Configures a map printout in a Swing dialog. The user picks scale, paper format, orientation,
 * print area, sheet offset, user frame, printer and colour mode, and the dialog pushes these into
 * a PrintoutControl, which draws the sheet on the map and is handed to the PrinterJob. The
 * constructor restores the static lastState only for a plain call, builds every panel lazily
 * through initialize, then creates the control and reinitializes it. Most edits go through
 * reInitializePrintoutControl, changeSheetSize, changeViewSize, rescalePrintoutControl or
 * changeSheetOrientation, and then updateToPrintoutControlParameters copies the control's sizes
 * back into the fields. The state shared by all handlers is choosenBoundary, choosenFormat,
 * choosenOrientation, scale, userLock and isPrintoutControlSet, and handlers test
 * isPrintoutControlSet before touching printoutControl. closeDialog stores lastState, lastPosition
 * and lastDevice in static fields for the next dialog.
 */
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
import gim.GimDefaultImpl;
import gim.JavaToCBridge;
import gim.meta.GiDocument;
import gim.printer.PrinterUtils;
import gim.util.GraphicsTransaction;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.logging.Level;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import gim.exception.NoPrinterInSystemException;
import gim.swing.components.GimEditFocusListener;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import gim.core.FlaggedBoundary;
import gim.graph.PointExt2D;
import java.awt.print.Paper;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.OrientationRequested;
import gim.dynamic.JobScheduler;
import gim.raster.ResourceConsumer;
import gim.raster.mappedimage.MappedFileBuffer;
import gim.tools.Toolkit;
import java.awt.print.Book;
import java.util.Enumeration;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import sun.print.SunAlternateMedia;
import gim.tools.PrintoutControl.Format;
import gim.tools.PrintoutControl.Format.Orientation;
import javax.swing.SwingConstants;
import gim.swing.components.FixedListRenderer;
import gim.tools.DescriptionControlListener;
import java.util.EnumSet;
import gim.MapaAccess;
import gim.graph.SymbolParsed;
import gim.tools.IPrintItem;
import java.io.IOException;
import gim.tools.PrintSettingsEvent;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.awt.print.PrinterException;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.attribute.standard.MediaTray;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

/**
 * The dialog passes itself as `this` to new PrintoutControl and to Format.matchesSize, so the
 * overridden getters below (scale, corner, shift, margins, orientation, frame items) are the
 * values those calls read. ViewChangedListener is registered with the document at the end of the
 * constructor and removed in closeDialog.
 */
public class PrintoutDialog extends BaseDialog implements PrintSettingsListener,
WindowFocusListener, PrintData, ViewChangedListener {

    /**
     * A combo for paper formats that calls dialog.formatChanged after every setSelectedItem,
     * including selections made in code and through setSelectedIndex. This keeps the orientation
     * radios locked whenever the last (user) format is selected and unlocked when another one is.
     */
    private static class FormatComboBox extends JComboBox {

        private static final long serialVersionUID = -5870804570035189494L;

        private PrintoutDialog dialog;

        public FormatComboBox(PrintoutDialog dialog, ComboBoxModel modelOfComboBox) {

            super(modelOfComboBox);
            this.dialog = dialog;
        }

        @Override
        public void setSelectedItem(Object anObject) {

            // The super call runs first so that formatChanged, through isUserFormat, already sees
            // the new selected index.
            super.setSelectedItem(anObject);
            dialog.formatChanged();
        }
    }

    private static final long serialVersionUID = 169588305710743520L;
    /**
     * Static so that the screen configuration of the last dialog survives between instances.
     * getLastGraphicsConfiguration searches the current screen configurations for it, and
     * closeDialog updates it.
     */
    public static GraphicsConfiguration lastDevice = null;
    /**
     * Saved in closeDialog and applied by useLastPosition only when the remembered device still
     * matches.
     */
    private static Point lastPosition = null;

    /**
     * These three attributes come from the printer properties dialog. They are cleared when
     * another printer is chosen, and at print time each non-null one replaces its kind in the
     * attribute set sent to the job.
     */
    private Chromaticity chromacity = null;
    private Copies copies = null;
    private PrintQuality quality = null;

    JButton btGC = new JButton("GC");
    DecimalFormat twoDForm = new DecimalFormat("#.##");

    /**
     * Margins of one paper format, stored for a portrait sheet in the same units as the sheet
     * sizes they are added to in getSheetSizeWithShiftProposal. The orientation-aware
     * getMarginX(format, orientation) methods of the dialog rotate them for landscape.
     */
    public static class FormatMargins {

        /**
         * The only constructor assigns all four fields, so these initial values never reach a
         * caller.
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

    /**
     * Set by selectPrinterJob or launchPrinterProperties to a job bound to the chosen
     * PrintService; the print button gives it either a Book or the control as Printable.
     */
    PrinterJob printerJob = null;
    /**
     * Carries attributes between the properties dialog and printing. It is reset to null when
     * another printer is chosen and recreated on demand by the print and properties buttons.
     */
    PrintRequestAttributeSet currentPrinterAset = null;
    /**
     * Set to true before the printer list is read and back to false if reading throws, so it
     * reflects the last load attempt of any instance.
     */
    public static boolean arePrintersLoaded = false;
    /**
     * Set by the choose-object button just before the dialog hides itself; nothing in this class
     * clears it.
     */
    public static boolean wasClosedByChooseObject = false;
    private String errorParsingFrames = null; // blad parsowania plikow z ramkami
    private static final Logger log = Logger
            .getLogger(PrintoutDialog.class.getPackage().getName());
    /**
     * The list order matches the items of cmbPrinter_1, so a combo index is used directly as a
     * list index in several methods.
     */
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
    /**
     * Kept in a field so deactivateCustomScaleListeners and activateCustomScaleListeners can
     * detach it from the custom-scale controls and attach it again.
     */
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

    /**
     * These captions are the same literal strings compared in activateRangeCombo,
     * reInitializePrintoutControl, isAlignmentMarking and the constructor, so any change here must
     * be made there as well.
     */
    public static final String alignmentMarking = "Obszar";
    public static final String alignmentSelection = "Zaznaczone obiekty";
    public static final String alignmentView = "Bieżący widok";
    public static final String alignmentToPaper = "Dopasuj do formatu papieru";
    public static final String alignmentLastState = "Poprzedni wydruk";
    public static final String chooseRangeLabel = "<Wybór zasięgu...>";

    /**
     * Passed to setSelectedIndex in activateRangeCombo; -1 leaves the range combo with no
     * selection, so no range choice is applied when the dialog opens.
     */
    private int cmbAlignmentIdx = -1;

    private JRadioButton printMonoButton_1;
    private JRadioButton printColorButton_1;
    private JRadioButton customColorButton_1;

    private DefaultComboBoxModel modelOfComboColorConf = null;
    private JComboBox cmbCustomColorConfiguration_1;
    private JButton btCustomizeColors_1;
    /**
     * Rebuilt from MapaAccess each time refreshColorMappingCombo runs; its items are the same
     * objects added to the custom colour combo.
     */
    private List<CustomColorsModel> colorConfigs = new ArrayList<>();
    private ActionListener customColorChangeListener = null;

    /**
     * Created by initializePrintoutControl. Until then isPrintoutControlSet is false and most
     * handlers skip their work.
     */
    public PrintoutControl printoutControl = null;
    public DrawableSelection drawableTool = null;

    /**
     * Handles whose boundary the constructor merges into the selected area; the set is also
     * returned by getNoClippedHandents.
     */
    private Set<Long> noClippedHandents;

    private Boundary markedObjectsBoundary = null; // prostokat z zaznaczonych
    // obiektow
    private Boundary selectedAreaBoundary = null; // zaznaczony obszar drukowania
    /**
     * Kept only when the application fixes the view area; otherwise the constructor clears it,
     * which also keeps the "Obszar" item out of the range combo and makes getSelectedArea return
     * null.
     */
    private Area selectedArea = null;

    private JComboBox cmbPrinter_1;

    private SortedComboBoxModel modelOfComboFormats = null;
    private FormatComboBox cmbFormats_1;
    private JButton btAdjustFormat_1;

    /**
     * The current print area in map coordinates. After most edits it is read back from
     * printoutControl.getRotatedViewBoundary, so it follows the control.
     */
    private Boundary choosenBoundary = null; // Obszar drukowania
    /**
     * The sheet boundary computed once in initializePrintoutControl when still null; area,
     * marked-object and current-view choices in the range combo reset it to null.
     */
    private Boundary outerBoundary = null;

    /**
     * Held in a Holder so that methods such as reInitializePrintoutControl, updateFixedFormat and
     * adjustFormat read and replace the same format object.
     */
    private Holder<PrintoutControl.Format> choosenFormat = new Holder<>(
            PrintoutControl.Format.A4);

    private Holder<PrintoutControl.Format.Orientation> choosenOrientation = new Holder<>(
            PrintoutControl.Format.Orientation.VER);

    /**
     * Map units per millimetre of sheet, i.e. the scale denominator divided by 1000: 0.5 is 1:500
     * and 2 is 1:2000. Sheet sizes are multiplied by it to get map extents and map extents are
     * divided by it to get sheet sizes.
     */
    public double scale = 0.5;
    public double baseScale = 0.5;
    /**
     * Taken at the end of the constructor, after any previous state is applied; the print button
     * warns when the selected scale differs from it.
     */
    public double originalScale;
    private String frameClauseName = null; // nazwa klauzuli (skojarzonej z ramka)
    // przekazana jako ustawienie
    // tematyki - domyslnie null
    private boolean moveTextAuto = false;
    private IAppPrintoutControl mapView = null;

    public String waterMark = null;

    /**
     * Filled by loadAsetFromDialog from the current attribute set and compared by
     * getPrintingBounds before printing. Declining the scale warning sets it back to null.
     */
    public PageFormat pageFormat = null;
    public MapObjectBag.RenderMode renderMode = MapObjectBag.RenderMode.PrintMono;
    private JPanel moveDescriptionPanel = null;
    private JCheckBox moveDescriptionCheckButton_1;
    private JTextField widthViewSizeField_1;
    private JTextField heightViewSizeField_1;
    private JPanel viewSizePanel = null;
    /**
     * Remembers the key listener of each view-size field so enableListeners can attach it again
     * after disableListeners removed it.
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
    /**
     * The zero angle in radians, or null when none is set. It is written by showCurrentAngle and
     * setZeroAngle and stored in lastState as zeroAngle.
     */
    private Double fixedAngle = null;
    /**
     * Feeds isSheetRotationEditable and is restored from lastState by the constructor, restore and
     * the previous-printout range choice.
     */
    private boolean wasAngleFixed = false;
    /**
     * The sheet angle in radians, shown in grads by getFormattedAngle.
     */
    private double currentAngle = 0.0;

    /**
     * Turned off while orientation radios are set in code, so the orientation listener does not
     * turn the sheet during those changes.
     */
    private boolean areListenersActive = true;

    /**
     * True when the selected frame dictates a scale. reInitializePrintoutControl then forces that
     * scale and disables the other scale controls, and requestScale does nothing.
     */
    private boolean lockScale = false;
    /**
     * The view size, in sheet units, the area is held to when a frame or the application fixes it;
     * derived by calculateLockedViewSize and used by modifyBoundaryToLockedSize.
     */
    private Dimension lockedViewSize = null;

    /**
     * Flaga blokowania zapetlenia zmian wywolywanych
     * przez uzytkownika.
     *
     */
    public static enum UserLock {
        /**
         * Marks which setting the user last changed. FORMAT makes reInitializePrintoutControl keep
         * the paper size typed in the fields instead of letting adjustFormatForPrintout choose
         * one.
         */
        NONE, ORIENTATION, FORMAT, SCALE
    }

    /**
     * Starts as SCALE while the constructor runs and is set to NONE at its end; handlers set it
     * briefly and release it.
     */
    private UserLock userLock = UserLock.SCALE;

    /**
     * Typ przechowujacy wszystkie elementy ustawien wydruku.
     *
     */
    public static class State {

        /**
         * A snapshot written by storeLastState when the dialog closes and read by the constructor,
         * restore and the "Poprzedni wydruk" range choice. scale uses the dialog's encoding, so
         * 0.5 stands for 1:500.
         */
        public double scale = 0.0;
        public PrintoutControl.Format.Orientation orientation = null;
        public PrintoutControl.Format format = null;
        public IdentifiableObject frameName = null;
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
        /**
         * Filled from txtPositionY_2, the field that holds the X offset, and leftBottomY from
         * txtPositionX_2, which holds the Y offset.
         */
        public int leftBottomX;
        public int leftBottomY;
        public int customScale;
        public boolean isCustomScaleChosen;
        public int viewWidth;
        public int viewHeight;
        public int pageWidth;
        public int pageHeight;
        /**
         * The zero angle in radians or null, copied from fixedAngle.
         */
        public Double zeroAngle;
        public boolean wasAngleFixed;
    }

    /**
     * Shared by all dialog instances; null until the first close and cleared again by
     * resetLastState.
     */
    private static State lastState = null;
    double lastDx = 0.0;
    double lastDy = 0.0;
    private PrintUserFrameManager printUserFrameManager = null;
    private PrintUserConfiguration userConfiguration = null;
    /**
     * The fixed view size taken from the selected frame; 0 x 0 means the frame fixes none.
     */
    private Dimension currentFrameViewSize = new Dimension();
    private PrintoutControl.Format.Orientation currentFrameViewOrientation = null;

    /**
     * Flaga okresla czy orientacja ramki uzytkownika moze byc zmieniana.
     */
    private boolean isCurrentFrameOrientationEditable = true;
    /**
     * Static service chosen by selectPrinterJob or launchPrinterProperties and bound to
     * printerJob.
     */
    private static PrintService printService = null;

    private SelectionTerminatedNotification.OutputAction outputAction;
    private ButtonGroup orientationGroup;
    private GridBagConstraints gridBagConstraints1Orientation;
    private GridBagConstraints gridBagConstraints2Orientation;
    private GridBagConstraints gridBagConstraints3Orientation;
    private GridBagConstraints gridBagConstraints4Orientation;
    private PrintUserFrame selUserFrame;

	/**
	 * Set once by setPrintoutControlIsSet right after the control is created, and never cleared.
	 */
	private boolean isPrintoutControlSet;

	/**
	 * When true the area cannot be moved, resized or rotated from the dialog, and
	 * updateLockedRange keeps the range lock checked and disabled.
	 */
	private boolean isViewAreaFixedByApp;

	private boolean isViewSizeFixedByFrame = false;

	/**
	 * The scale denominator a frame dictates, e.g. 500, or -1 when the frame leaves scale free;
	 * divided by 1000 wherever a scale value is needed.
	 */
	private int selectedFrameScale = -1;

	/**
	 * The view size a frame fixes, copied from currentFrameViewSize in frameSelected when both
	 * sides are positive.
	 */
	private Dimension frameLockedViewSize = null;

	private PrintRasterProperty rasterProperty;

	/**
	 * True when the caller names a fixed frame; the frame list is then disabled and restore leaves
	 * the frame selection alone.
	 */
	private boolean isFrameFixed;

	/**
	 * When the caller gives one, the choose-object button is disabled from the start.
	 */
	private Long referenceObject;

	private String framesFileLocation = null;

	private boolean isChooseObjectIdEnabled = true;

	/**
	 * False during construction so forceScale does not push frame variables to the frame manager
	 * before the dialog is complete.
	 */
	private boolean doUpdateFrameVariables;

	/**
	 * Blocks the range combo listener until the constructor finishes, including the removeItem
	 * call the constructor makes.
	 */
	private boolean isDuringConstruction = true;

	/**
	 * Raised by selectPrinter while it refills the format model, so the format listener ignores
	 * the events this produces.
	 */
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

    /**
     * scale is a denominator such as 500, and 0 means 1:500. alfa is an angle in radians used to
     * unrotate selectedArea. Previous settings are applied only when none of selectedArea,
     * markedObjectsBoundary, noClippedHandents and fixedUserFrame is given. When no printer can be
     * read, NoPrinterInSystemException propagates from getDialogContentPane.
     */
    public PrintoutDialog(Window parent, IAppPrintoutControl mapView, DrawableSelection drawableTool,
            Set<Long> noClippedHandents, Long referenceObject, Area selectedArea,
            Boundary markedObjectsBoundary, int scale, Double alfa,
            PrintUserConfiguration userConfiguration, SelectionTerminatedNotification.OutputAction outputAction,
            String fixedUserFrame, boolean isViewAreaFixedByApp, PrintRasterProperty printRasterProperty, String framesFileLocation) throws Exception {
        // The super call places the dialog on the screen configuration remembered from the last
        // dialog, or on a default configuration when that one is gone.
        super(parent, getLastGraphicsConfiguration());
        lastDevice = getLastGraphicsConfiguration();
        GiDocument doc = GimDefaultImpl.getInstance().getDocument();
        String frameName = null;
        if (lastState != null) {
            // Mono only when the last print used neither normal nor custom colour; custom colour
            // prints in colour mode.
            renderMode = (!lastState.printColorNormal && !lastState.printColorCustom) ? MapObjectBag.RenderMode.PrintMono : MapObjectBag.RenderMode.PrintColor;
            moveTextAuto = lastState.moveTextAuto;
            // The previous frame, format, orientation and angle are taken only for a plain call
            // with no area, no marked objects, no handles and no fixed frame.
            if ((selectedArea == null && markedObjectsBoundary == null && (noClippedHandents == null || noClippedHandents.isEmpty()) && (fixedUserFrame == null || fixedUserFrame.length() == 0))) {
                if (lastState.frameName != null && lastState.frameName.getText().length() > 0) {
                    frameName = lastState.frameName.getText();

                    if (lastState.frameClauseName != null && lastState.frameClauseName.length() > 0) {
                        frameClauseName = lastState.frameClauseName;
                    }
                }
                choosenOrientation.value = lastState.orientation;
                choosenFormat.value = lastState.format;

                if (lastState.plainViewBoundary != null) {
                    // The angle is restored only when a view boundary was stored with it.
                    currentAngle = lastState.angle;
                }
                wasAngleFixed = lastState.wasAngleFixed;
            }
        }


        // Kept false until the end of construction so forceScale does not update frame variables
        // while controls are still being built.
        doUpdateFrameVariables = false;
        if (referenceObject != null) {
            isChooseObjectIdEnabled = false;
        }

        this.rasterProperty = printRasterProperty;
        this.isViewAreaFixedByApp = isViewAreaFixedByApp;
        this.framesFileLocation = framesFileLocation;
        this.userConfiguration = userConfiguration;
        this.printoutControl = null;
        this.noClippedHandents = noClippedHandents;
        this.referenceObject = referenceObject;
        this.drawableTool = drawableTool;
        // For example 2000 gives 2.0, the value of the 1:2000 radio; 0 falls back to 0.5.
        this.scale = (scale != 0) ? (scale / 1000.0) : 0.5;
        this.waterMark = mapView.getWatermark();

        this.mapView = mapView;

        this.selectedArea = selectedArea;
        this.markedObjectsBoundary = markedObjectsBoundary;

        if (selectedArea != null) {
            if (alfa != null) {
                // The area is rotated by -alfa so that its bounding box is axis-aligned in the
                // sheet's own frame; fixedAngle and currentAngle take alfa.
                AffineTransform rotate = AffineTransform.getRotateInstance(-alfa);
                Area transformedArea = selectedArea.createTransformedArea(rotate);
                Boundary transformedBoundary = new Boundary(transformedArea.getBounds2D());
                selectedAreaBoundary = transformedBoundary;
                fixedAngle = alfa;
                currentAngle = fixedAngle;
            } else {
                selectedAreaBoundary = new Boundary(selectedArea.getBounds2D());

            }
        } else {
            selectedAreaBoundary = null;
        }

        if (noClippedHandents != null && !noClippedHandents.isEmpty()) {
            // The boundary of the handles, computed with the same unrotation angle, is merged into
            // the area or becomes the area when none was selected. With no graphics transaction
            // the area is left as it was.
            GraphicsTransaction graphicsTransaction = GimDefaultImpl.getInstance().getDocument().getGraphicsTransaction();
            Boundary noClippedItemsBoundary = (graphicsTransaction != null) ? graphicsTransaction.getBoundaryForHandents(noClippedHandents, -(alfa == null ? 0 : alfa)) : null;
            if (selectedAreaBoundary != null) {
                if (noClippedItemsBoundary != null) {
                    selectedAreaBoundary.aggregate(noClippedItemsBoundary);
                }
            } else {
                selectedAreaBoundary = noClippedItemsBoundary;
            }
        }

        if (alfa != null && selectedAreaBoundary != null) {
            // Records alfa on the boundary after any merge, so the merged box carries the same
            // angle.
            selectedAreaBoundary.setRotated(alfa);
        }

        if (!isViewAreaFixedByApp) {
            // Clearing the field here also keeps the "Obszar" item out of the range combo, which
            // initialize builds below.
            this.selectedArea = null;
        }
        // New Boundary copies are made so later edits of choosenBoundary do not change
        // selectedAreaBoundary or markedObjectsBoundary. A selected area takes precedence over
        // marked objects.
        choosenBoundary = (selectedAreaBoundary != null ? new Boundary(selectedAreaBoundary.xMin, selectedAreaBoundary.yMin, selectedAreaBoundary.xMax, selectedAreaBoundary.yMax)
                : (markedObjectsBoundary != null ? new Boundary(markedObjectsBoundary.xMin, markedObjectsBoundary.yMin, markedObjectsBoundary.xMax, markedObjectsBoundary.yMax)
                : choosenBoundary));
        if (lastState == null && choosenBoundary == null) {

            // On the first dialog with no area at all, the whole current screen extent becomes the
            // print area.
            choosenBoundary = doc.mapObjectBag.coordinateSystem.getBoundary();
            cmbAlignmentIdx = -1;
        }
        // initialize builds every panel and loads printers; fields such as frameList_1,
        // widthText_1 and txtAngleZero exist only after this call.
        initialize();

        if (lastState != null && selectedArea == null && markedObjectsBoundary == null && (noClippedHandents == null || noClippedHandents.isEmpty()) && (fixedUserFrame == null || fixedUserFrame.length() == 0)) {
            if (lastState.zeroAngle == null) {
                txtAngleZero.setText("");
            } else {
                txtAngleZero.setText(getFormattedAngle(lastState.zeroAngle));
            }
            fixedAngle = lastState.zeroAngle;

            if (lastState.plainViewBoundary != null) {
                Boundary boundaryOfScreen = doc.mapObjectBag.coordinateSystem.getBoundary();
                // Keeps the stored view size but centres it on the current screen, so the previous
                // print area follows the map's current position.
                this.choosenBoundary = new Boundary(boundaryOfScreen.getCenter(), lastState.plainViewBoundary.getXdist(), lastState.plainViewBoundary.getYdist());
                // The FORMAT lock makes reInitializePrintoutControl keep the stored page size
                // written into the paper fields below instead of picking a format.
                userLock = UserLock.FORMAT;
                widthText_1.setText("" + lastState.pageWidth);
                heightText_1.setText("" + lastState.pageHeight);
                // The control is created here, after the paper fields hold the stored size, so the
                // sheet starts with the previous page size.
                initializePrintoutControl();
            }
            if (!isFrameFixed) {
                if (frameList_1.getItemCount() > 0) {
                    if (lastState.frameName != null) {
                        frameList_1.setSelectedItem(lastState.frameName);
                        frameSelected();
                    }
                }
            }

            // frameSelected clears and refills the clause combo, so the clause is selected once
            // before it and once more after it.
            if (clauseComboBox_1.getItemCount() > 0) {
                if (lastState.frameClauseName != null) {
                    clauseComboBox_1.setSelectedItem(lastState.frameClauseName);
                    frameSelected();
                    clauseComboBox_1.setSelectedItem(lastState.frameClauseName);
                }
            }

            // Scale radios are matched by exact double equality. Any other value goes into the
            // custom field as a denominator, e.g. 0.75 shows 750, and the custom radio is selected
            // only if it was chosen last time.
            rbScaleToCustomButton_1.setSelected(false);
            txtCustomScale_1.setText("");

            calculateLockedViewSize();

            if (this.scale == 0.25) {
                scale1to250Button_1.setSelected(true);
            } else if (this.scale == 0.5) {
                scale1to500Button_1.setSelected(true);
            } else if (this.scale == 1) {
                scale1to1000Button_1.setSelected(true);
            } else if (this.scale == 2) {
                scale1to2000Button_1.setSelected(true);
            } else if (this.scale == 5) {
                scale1to5000Button_1.setSelected(true);
            } else if (this.scale == 10) {
                scale1to10000Button_1.setSelected(true);
            } else {
                txtCustomScale_1.setText("" + (int) (this.scale * 1000));
                if (lastState.isCustomScaleChosen) {
                    rbScaleToCustomButton_1.setSelected(true);
                }
            }
            txtCustomScale_1.setEditable(rbScaleToCustomButton_1.isSelected());
            if (lastState.plainViewBoundary != null) {
                // The view-size fields show the boundary divided by the scale; a 150-unit wide
                // area at 0.5 shows 300.
                widthViewSizeField_1.setText("" + (int) (choosenBoundary.getXdist() / this.scale));
                heightViewSizeField_1.setText("" + (int) (choosenBoundary.getYdist() / this.scale));
            }


            // The stored printer name is matched against the loaded printers; if it is gone the
            // default printer stays selected.
            for (int i = 0; i < printers.size(); i++) {
                PrinterProperties props = printers.get(i);
                if (props.name.equals(lastState.printer)) {
                    cmbPrinter_1.setSelectedItem(lastState.printer);
                }
            }

            choosenFormat.value = lastState.format;



            // A stored standard format is looked up among the selected printer's media. Its size
            // is loaded when not yet cached, and selecting it in the combo triggers the format
            // listener.
            if (choosenFormat.value != PrintoutControl.Format.AX) {
                PrinterProperties props = printers.get(cmbPrinter_1.getSelectedIndex());
                Collection<MediaSizeName> medias = props.getSupportedPaperFormats().values();

                for (Media media : medias) {
                    if (choosenFormat.value.mediaName.equals(media.toString())) {
                        Dimension dim = props.getDimension(media.toString().toUpperCase());
                        PrintoutControl.Format format = null;
                        if (dim == null) {
                            PrinterUtils.loadDimensionAndMargins(media, props);
                            dim = props.getDimension(media.toString().toUpperCase());
                            format = new PrintoutControl.Format(dim.width, dim.height, media.toString(), media.toString());
                        } else {
                            format = new PrintoutControl.Format(dim.width, dim.height, media.toString(), media.toString());
                        }
                        cmbFormats_1.setSelectedItem(new FormatModel(media.toString(), media, format));
                        break;
                    }
                }
            } else {//ax format
                // AX, the user format, is the last combo item.
                setUserFormat();
            }
            choosenOrientation.value = lastState.orientation;

            if (choosenOrientation.value == PrintoutControl.Format.Orientation.HOR) {
                orientationHorizontalButton_1.setSelected(true);
            } else {
                orientationVerticalButton_1.setSelected(true);
            }
            // Position radios and offsets are restored; txtPositionY_2 holds the X offset and
            // txtPositionX_2 the Y offset.
            rbAnyPositionPrintout.setSelected(lastState.moveAny);
            rbPositionCenterPrintout.setSelected(lastState.moveCenter);
            rbLeftDownPositionPrintout.setSelected(lastState.moveLeftBottom);

            txtPositionY_2.setEditable(rbLeftDownPositionPrintout.isSelected());
            txtPositionX_2.setEditable(rbLeftDownPositionPrintout.isSelected());
            txtPositionY_2.setText("" + lastState.leftBottomX);
            txtPositionX_2.setText("" + lastState.leftBottomY);

            // Custom colours: the configuration list is reloaded, the stored configuration name is
            // selected again, and the stored colour map is put back on the document.
            if (lastState.printColorCustom) {
                customColorButton_1.setSelected(true);
                btCustomizeColors_1.setEnabled(true);
                refreshColorMappingCombo();
                cmbCustomColorConfiguration_1.setEnabled(true);
                if (lastState.printColorMapping != null) {
                    for (int i = 0; i < cmbCustomColorConfiguration_1.getItemCount(); i++) {
                        if (((CustomColorsModel) cmbCustomColorConfiguration_1.getItemAt(i)).configName.equals(lastState.printColorMapping)) {
                            cmbCustomColorConfiguration_1.setSelectedIndex(i);
                            break;
                        }
                    }
                }
                if (lastState.printColorMappingMap != null) {
                    GimDefaultImpl.getInstance().getDocument().mapObjectBag.colorMapping = lastState.printColorMappingMap;
                }
            } else {
                if (lastState.printColorNormal) {
                    printColorButton_1.setSelected(true);
                } else {
                    printMonoButton_1.setSelected(true);
                }
            }
            updateLockedRange();
        } else {
            // Without a usable previous state the control is created from the computed boundary.
            initializePrintoutControl();
        }

        if (selectedArea != null && alfa != null) {
            // An angle given with an area is shown in grads; whether the field can be edited
            // follows isSheetRotationEditable.
            txtAngleZero.setText(getFormattedAngle(alfa));
            txtAngleZero.setEditable(isSheetRotationEditable());
        }

        // Taken after the previous state is applied, so the print warning compares with the scale
        // the dialog opened with.
        originalScale = this.scale;

        showCurrentAngle(currentAngle);




        // A second reinitialization after every control holds its restored value, so the control
        // recomputes the sheet with all of them.
        reInitializePrintoutControl(this.scale, choosenFormat, choosenOrientation, choosenBoundary, true, false, userLock, !isCurrentFrameOrientationEditable);
        updateToPrintoutControlParameters();

        this.outputAction = outputAction;
        doc.mapEventAdapter.addViewChangedListener(this);

        this.isFrameFixed = (fixedUserFrame != null && fixedUserFrame.length() > 0);

        if (isFrameFixed) {
            frameList_1.setEnabled(false);
            frameName = fixedUserFrame;

        }

        // Selects the frame whose text equals the name; each match calls frameSelected.
        if (frameName != null) {
            for (int i = 0; i < frameList_1.getItemCount(); i++) {
                IdentifiableObject item = (IdentifiableObject) frameList_1.getItemAt(i);
                if (item.getText().equals(frameName)) {
                    frameList_1.setSelectedItem(item);
                    frameSelected();
                }
            }



        }

        // When the application fixes the area, the range combo is pinned to "Obszar", the range
        // lock is forced on and disabled, the view-size fields are made read-only, and the
        // fit-to-paper item is removed.
        if (selectedArea != null && isViewAreaFixedByApp) {
            cmbAlignment_1.setEnabled(false);
            cmbAlignment_1.setSelectedItem("Obszar");
            cbBlockMapRange.setEnabled(false);
            cbBlockMapRange.setSelected(true);
            widthViewSizeField_1.setEditable(false);
            heightViewSizeField_1.setEditable(false);
            cmbAlignment_1.removeItem("Dopasuj do formatu papieru");
        }

        // Each time the dialog regains focus the frame variables are refreshed from the current
        // view points.
        addWindowFocusListener(new WindowAdapter() {

            @Override
            public void windowGainedFocus(WindowEvent e) {
                updateFrameVariables(false);
            }
        });


        // domyślny zakres widoku nie może przekraczać 800 x 500
        if (lastState == null && !isViewAreaFixedByApp && !isViewSizeFixedByFrame) {
            // Example: a 1000 x 400 map-unit area at scale 0.5 gives 2000 x 800 sheet units, which
            // is capped to 800 x 500 and turned back into a 400 x 250 map-unit area around the
            // same centre.
            Dimension dimension = getDimensionForBoundary(choosenBoundary);
            boolean doModifyBoundary = false;
            if (dimension.width > 800) {
                dimension.width = 800;
                doModifyBoundary = true;
            }
            if (dimension.height > 500) {
                dimension.height = 500;
                doModifyBoundary = true;
            }


            if (doModifyBoundary) {
                choosenBoundary = modifyBoundaryToDimension(dimension, choosenBoundary);
                reInitializePrintoutControl(this.scale, choosenFormat, choosenOrientation, choosenBoundary, true, false, userLock, !isCurrentFrameOrientationEditable);
                if (fixedUserFrame != null && fixedUserFrame.length() > 0) {
                    frameSelected();
                }
            }

        }
        // Construction is finished; from here frame variables may be updated and the range combo
        // listener reacts.
        doUpdateFrameVariables = true;
        isDuringConstruction = false;
        if (lastState != null && lastState.moveTextAuto) {
            moveTextAuto = lastState.moveTextAuto;
        }

        // Releases the SCALE lock held during construction.
        userLock = UserLock.NONE;
    }

    /**
     * Loads the orientation icons, builds the content pane (which loads printers and may throw),
     * then creates the frame manager and packs. getPrintUserFrameManager must run after
     * setContentPane because it fills frameList_1, which the content pane creates.
     */
    private void initialize() throws Exception {
        orientationImageVer = new ImageIcon(JavaToCBridge.class.getResource("res/images/ver.png"));
        orientationImageHor = new ImageIcon(JavaToCBridge.class.getResource("res/images/hor.png"));
        orientationImageAng = new ImageIcon(JavaToCBridge.class.getResource("res/images/ang.png"));
        setSize(800, 600);
        setResizable(false);
        setTitle("Konfiguracja wydruku mapy");

        setContentPane(getDialogContentPane());

        printUserFrameManager = getPrintUserFrameManager();
        addWindowFocusListener(this);
        setName("Konfiguracja wydruku mapy");
        // pack may move the window, so the location is read before and set back after.
        Point loc = getLocation();
        pack();
        setLocation(loc);
    }

    /**
     * Linear search of the range combo items by equals; true when any item matches.
     */
    private boolean isOnAlignmentComboBox(String item) {
        boolean outcome = false;
        boolean foundOnList = false;
        for (int i = 0; i < cmbAlignment_1.getItemCount(); i++) {
            if (cmbAlignment_1.getItemAt(i).equals(item)) {
                foundOnList = true;
            }
        }
        outcome = foundOnList;
        return outcome;
    }

    /**
     * Metoda odświeżająca pola wysokości i szerokości formatu papieru dla podanej orientacji
     */
    private void updateFixedFormat(PrintoutControl.Format.Orientation pageOrientation, Holder<PrintoutControl.Format> formatIn) {


        // A null orientation means the current one.
        if (pageOrientation == null) {
            pageOrientation = choosenOrientation.value;
        }
        // Sizes are floored and printed without decimals, e.g. 210.9 shows 210.
        NumberFormat formatter = new DecimalFormat("#0");

        // A format that cannot report its size is logged and the fields keep their previous text.
        try {
            String ver = formatter.format(Math.floor(formatIn.value.getVer(pageOrientation)));
            heightText_1.setText(ver);
            String hor = formatter.format(Math.floor(formatIn.value.getHor(pageOrientation)));
            widthText_1.setText(hor);
        } catch (Exception e) {
            log.log(Level.CONFIG, "Błąd ustawiania pól z rozmiarem papieru", e);
        }


    }

    /**
     * 
     * Tworzy przy pierwszym wywołaniu główny panel okna i wczytuje drukarki z systemu.
     * 
     */

    private JPanel getDialogContentPane() throws Exception {
        // Column 0 stacks, from row 0 to row 7, the frame list, printer, scale, format, print
        // area, offset, orientation and mode panels and the buttons; column 1 holds the frame
        // attributes over rows 0 to 6 and the choose-object panel in row 7. The panel is assigned
        // before any panel is added, so a later call skips the build.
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
            gridBagConstraints7.gridheight = 7;
            GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
            
            
            gridBagConstraints8.fill = GridBagConstraints.BOTH;
            gridBagConstraints8.anchor = GridBagConstraints.CENTER;
            gridBagConstraints8.gridx = 1;
            gridBagConstraints8.gridy = 7;

            dialogContentPane = new JPanel();

            GridBagLayout gridBagLayout = new GridBagLayout();
            gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
            gridBagLayout.columnWeights = new double[] { 0.0, 0.0 };

            dialogContentPane.setLayout(gridBagLayout);

            dialogContentPane.add(getUserFramePanel(), gridBagConstraints0);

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

            // Printers are read only when the map view defines printing. A failure is logged and
            // leaves printers null, which leads to the exception below.
            if (mapView.isPrintingDefined()) {
                try {
                    arePrintersLoaded = true;
                    printers = PrinterUtils.getPrintersInSystem();
                } catch (Exception e) {
                    arePrintersLoaded = false;
                    log.log(Level.CONFIG, "Nie można pobrać drukarek z systemu", e);
                }
            }

            // A missing or empty printer list aborts the build with NoPrinterInSystemException.
            // dialogContentPane is already assigned at this point, so a later call skips the build
            // and returns the panel as it stands.
            if (printers == null || printers.size() == 0) {
                throw new NoPrinterInSystemException("Brak drukarek w systemie.");
            }

            dialogContentPane.add(getPrinterPanel(), gridBagConstraints);

            // Wypełnienie listy dostępnych drukarek
            int defaultPrinterIndex = 0;
            // The printer marked as system default is preselected; when none is marked, the first
            // one is.
            for (int i = 0; i < printers.size(); i++) {
                PrinterProperties prop = printers.get(i);
                cmbPrinter_1.addItem(prop.name);
                if (prop.isDefault) {
                    defaultPrinterIndex = i;
                }
            }

            cmbPrinter_1.setSelectedIndex(defaultPrinterIndex);
            // The orientation panel is built before selectPrinter, because selecting a format
            // calls formatChanged, which uses the orientation radios and label.
            dialogContentPane.add(getOrientationPrintModePanel(), gridBagConstraints45);

            // doNotReinitialize is true here because the printout control does not exist yet.
            selectPrinter(defaultPrinterIndex, true);
            selectPrinterJob();

            // Choosing another printer drops the attributes taken from the previous printer's
            // properties dialog, refills the formats, reinitializes the control and repaints the
            // map.
            cmbPrinter_1.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    int index = cmbPrinter_1.getSelectedIndex();
                    if (index != -1) {
                        currentPrinterAset = null;
                        chromacity = null;
                        copies = null;
                        quality = null;
                        selectPrinter(index, false);
                        mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);
                    }
                }
            });
            if (!arePrintersLoaded) {
                dialogContentPane.remove(this.pnPrinterPanel);
                dialogContentPane.validate();
            }

            dialogContentPane.add(getButtonsPanel(), gridBagConstraints6);

            dialogContentPane.add(getFrameAttributesPanel(), gridBagConstraints7);
            dialogContentPane.add(getChooseObjectPanel(), gridBagConstraints8);
            // The attributes column starts hidden; frameSelected and the show/hide button make it
            // visible.
            getFrameAttributesPanel().setVisible(false);

        }
        return dialogContentPane;
    }

    /**
     * Three exclusive offset modes: any position, centred, or bottom-left with typed offsets. Only
     * bottom-left makes getCorner non-null and the offset fields editable.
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
            // Creates the centre radio on the first call; the later calls return the same
            // instance.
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

            ActionListener actionMoveModeChange = new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {

                    txtPositionY_2.setEditable(rbLeftDownPositionPrintout.isSelected());
                    txtPositionX_2.setEditable(rbLeftDownPositionPrintout.isSelected());

                    // Choosing any position leaves the sheet where it is; centre and bottom-left
                    // move it at once.
                    if (e.getSource() == rbLeftDownPositionPrintout || e.getSource() == rbPositionCenterPrintout) {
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

                    // A non-integer or empty X offset is replaced with the left margin of the
                    // current format; negative values are accepted.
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

            // The field read as the X shift goes in row 0 and the Y shift field in row 1, each
            // beside its label.
            pnPositionPanel.add(txtPositionY_2, gridBagConstraints021);
            pnPositionPanel.add(txtPositionX_2, gridBagConstraints031);
            txtPositionX_2.addFocusListener(new GimEditFocusListener() {

                @Override
                public void focusLost(FocusEvent e) {

                    if (!isPrintoutControlSet)
                        return;

                    // A non-integer or empty Y offset is replaced with the bottom margin of the
                    // current format.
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

            rbAnyPositionPrintout.addActionListener(actionMoveModeChange);
            rbPositionCenterPrintout.addActionListener(actionMoveModeChange);
            rbLeftDownPositionPrintout.addActionListener(actionMoveModeChange);

            // Any position is the default, so both offset fields start read-only.
            rbAnyPositionPrintout.setSelected(true);

            txtPositionY_2.setEditable(false);
            txtPositionX_2.setEditable(false);

        }
        return pnPositionPanel;
    }
	private void selectPrinter(int index, boolean doNotReinitialize){
		// Refills the format combo with the printer's media and keeps the current media when the
		// printer offers it. Otherwise the shared AX format takes the old width and height, or,
		// when nothing was selected, the first of ISO A4, A3, A2, A1 and A0 that the printer
		// offers is chosen. The control is reinitialized unless doNotReinitialize is set.
		if((mapView.isPrintingDefined()) && (index > -1) && (index < printers.size())){
			
			// Printer settings are loaded on first use, when the printer has no cached dimensions.
			if(printers.get(index).getDimensionsSize() == 0) {
				PrinterUtils.loadPrinterSettings(printers.get(index));
			}

			PrinterProperties prop = printers.get(index);
			FormatModel defaultFormat = null;
			FormatModel currentFormat = null;
			if(cmbFormats_1.getSelectedIndex() != -1)
				currentFormat = (FormatModel)cmbFormats_1.getSelectedItem();
			Collection<MediaSizeName> medias = prop.getSupportedPaperFormats().values();
			modelOfComboFormats.removeAllElements();
			
			int currIndex = 0;
			boolean wasSet = false;
			// Suppresses the format listener while the model is rebuilt.
			doNotUpdateFormatsCombo = true;
			for(Media item: medias){
				Dimension dim = prop.getDimensions().get(item.toString().toUpperCase());
				PrintoutControl.Format format = null;
				// Sizes not loaded yet get INVALID_SIZE and are loaded only when that format is
				// chosen.
				if(dim == null){
					format = new PrintoutControl.Format(PrintoutControl.Format.INVALID_SIZE, PrintoutControl.Format.INVALID_SIZE, item.toString(), item.toString());
				} else{
					format = new PrintoutControl.Format(dim.width, dim.height, item.toString(), item.toString());
				}
				if(currIndex == 0){
					defaultFormat = new FormatModel(item.toString(), item, format);
				}				
				boolean isTheSame = (currentFormat != null && currentFormat.media != null && 
						currentFormat.media.toString().equals(item.toString()));
				// The size of the kept format is loaded now so the selection carries real
				// dimensions.
				if(isTheSame && 
						format.hor == PrintoutControl.Format.INVALID_SIZE && format.ver == PrintoutControl.Format.INVALID_SIZE){
					PrinterUtils.loadDimensionAndMargins(item, prop);
					dim = prop.getDimensions().get(item.toString().toUpperCase());
					format = new PrintoutControl.Format(dim.width, dim.height, item.toString(), item.toString());
				}
				modelOfComboFormats.addElement(new FormatModel(item.toString(), item, format));
				if(isTheSame){
					FormatModel model = new FormatModel(item.toString(), item, format);
					cmbFormats_1.setSelectedItem(model);
					currentFormat = model;
					choosenFormat.value = format;
					wasSet = true;
				}
				currIndex++;
			}
			// AX is added after the media; isUserFormat and setUserFormat treat the last combo
			// item as the user format.
			modelOfComboFormats.addElement(new FormatModel("AX", null, PrintoutControl.Format.AX));
						
			doNotUpdateFormatsCombo = false;
			
			if(!wasSet){
				choosenFormat.value = PrintoutControl.Format.AX;
				if(currentFormat != null){				
					// This writes into PrintoutControl.Format.AX itself, so the user format
					// everywhere takes the old width and height.
					choosenFormat.value.hor = currentFormat.format.hor;
					choosenFormat.value.ver = currentFormat.format.ver;
					setUserFormat();
				}
				else{
					if(prop.getSupportedPaperFormats().get("ISO-A4") != null){
						// The selection works through FormatModel equality, and the format is then
						// read back from the item the combo actually holds.
						cmbFormats_1.setSelectedItem(new FormatModel("ISO-A4", prop.getSupportedPaperFormats().get("ISO-A4"), null));
					}
					else if(prop.getSupportedPaperFormats().get("ISO-A3") != null){
						cmbFormats_1.setSelectedItem(new FormatModel("ISO-A3", prop.getSupportedPaperFormats().get("ISO-A3"), null));
					}
					else if(prop.getSupportedPaperFormats().get("ISO-A2") != null){
						cmbFormats_1.setSelectedItem(new FormatModel("ISO-A2", prop.getSupportedPaperFormats().get("ISO-A2"), null));
					}
					else if(prop.getSupportedPaperFormats().get("ISO-A1") != null){
						cmbFormats_1.setSelectedItem(new FormatModel("ISO-A1", prop.getSupportedPaperFormats().get("ISO-A1"), null));
					}
					else if(prop.getSupportedPaperFormats().get("ISO-A0") != null)
						cmbFormats_1.setSelectedItem(new FormatModel("ISO-A0", prop.getSupportedPaperFormats().get("ISO-A0"), null));
					if(cmbFormats_1.getSelectedIndex() != -1)
						choosenFormat.value = ((FormatModel)cmbFormats_1.getSelectedItem()).format;
				}
			}
			else{
				if(currentFormat != null)
					cmbFormats_1.setSelectedItem(currentFormat);
					

			}
			
			if(!doNotReinitialize){
				reInitializePrintoutControl(scale,
						choosenFormat, choosenOrientation, choosenBoundary, true,
						false, userLock, !isCurrentFrameOrientationEditable);
			}
		}
		
	}
	private JPanel getButtonsPanel() {
		if (buttonsPanel == null) {
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.anchor = GridBagConstraints.EAST;
			
			gridBagConstraints1.insets = new Insets(3, 0, 7, 4);
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = 0;
			
			
			
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.insets = new Insets(3, 0, 7, 4);
			gridBagConstraints2.anchor = GridBagConstraints.EAST;
			gridBagConstraints2.gridx = 1;
			gridBagConstraints2.gridy = 0;
			

			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.insets = new Insets(3, 0, 7, 4);
			gridBagConstraints3.anchor = GridBagConstraints.EAST;
			gridBagConstraints3.gridx = 2;
			gridBagConstraints3.gridy = 0;
			
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.insets = new Insets(3, 0, 7, 0);
			gridBagConstraints4.anchor = GridBagConstraints.EAST;
			gridBagConstraints4.gridx = 3;
			gridBagConstraints4.gridy = 0;
			

			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.insets = new Insets(3, 0, 7, 0);
			gridBagConstraints5.anchor = GridBagConstraints.EAST;
			gridBagConstraints5.gridx = 4;
			gridBagConstraints5.gridy = 0;
			

			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.insets = new Insets(3, 0, 7, 0);
			gridBagConstraints6.anchor = GridBagConstraints.EAST;
			gridBagConstraints6.gridx = 5;
			gridBagConstraints6.gridy = 0;			
			
			buttonsPanel = new JPanel();
			GridBagLayout gbl_buttonsPanel = new GridBagLayout();
			gbl_buttonsPanel.columnWeights = new double[] {0.0, 0.0, 0.0, 0.0};
			buttonsPanel.setLayout(gbl_buttonsPanel);
			buttonsPanel.add(getShowSheetButton(), gridBagConstraints1);
			buttonsPanel.add(getPrintButton(), gridBagConstraints2);
			buttonsPanel.add(getHideButton(), gridBagConstraints3);

			buttonsPanel.add(getCancelButton(), gridBagConstraints4);
			
		}
		
		return buttonsPanel;
	}

	private JButton getTestButton(){
		btGC.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				GimDefaultImpl.getInstance().activateMoveItemsTool(new Long[]{111243L}, 
						new PointExt2D(Double.MIN_VALUE, Double.MIN_VALUE, (byte)0), true, 0L);
			}
		});
		return btGC;
	}
	
	/**
	 * Makes the control the only entry of the tag control and tells the application the sheet is
	 * shown. The map repaints plainly when the sheet lies inside the current screen extent and
	 * with a renew otherwise.
	 */
	private void HookUpPrintoutControl(PrintoutControl printControl){
		
		if(printControl != null){
			
			GiDocument doc = GimDefaultImpl.getInstance().getDocument();
			
			doc.mapEventAdapter.getTagControl().removeAll();
			doc.mapEventAdapter.getTagControl().set(printControl);

			mapView.notifyApp(IAppPrintoutControl.NotifyType.SHEET_SHOW_START);
			
			FlaggedBoundary sheetBoundary = printControl.getSheetBoundary();
			if(doc.mapObjectBag.coordinateSystem.getBoundary().contains(sheetBoundary))
				mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);			
			else
				mapView.repaint(MapObjectBag.PaintAction.Mode.Renew);
		}
	}
	private JButton getShowSheetButton() {
		if (showSheetButton == null) {
			showSheetButton = new JButton();
			showSheetButton.setText("Poka\u017c");
			showSheetButton.addActionListener(new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Shows the sheet, moves glyphs first when automatic moving is on, then zooms
					// the map to the sheet; show is disabled and print enabled.
					if(isPrintoutControlSet){
						if(moveTextAuto)
							printoutControl.moveGlyphsAuto();
						
						printoutControl.setVisible(true);
						showSheetButton.setEnabled(false);
						printButton.setEnabled(true);
						FlaggedBoundary sheetBoundary = printoutControl.getSheetBoundary();
						mapView.repaint(MapObjectBag.PaintAction.Mode.Renew);
						mapView.setViewToBoundary(sheetBoundary, true);						
					}
				}
			});
			normalizeButtonSize(showSheetButton);
		}
		return showSheetButton;
	}
	
	private void setPrintoutControlIsSet(){
		isPrintoutControlSet = true;
	}
	

	
	
	private IAppPrintoutControl getMapPanel() {
		return mapView;
	}


	public MediaSizeName getMediaSizeName() {
		
		// The chosen format's media name, upper-cased, is looked up among the printer's media; a
		// name the printer lacks falls back to ISO-A4.
		PrinterProperties props = printers.get(cmbPrinter_1.getSelectedIndex());
		Media media = (Media)props.getSupportedPaperFormats().get(choosenFormat.value.mediaName.toUpperCase());
		if(media == null)
			media = (Media)props.getSupportedPaperFormats().get("ISO-A4");
		return (MediaSizeName)media;		
	}
	

	public PageFormat getPageFormatJava(PrintRequestAttributeSet format){	
		// Builds a PageFormat from the attribute set. The imageable area and paper size come from
		// MediaPrintableArea and MediaSize, converted from inches to points by 72; with neither,
		// the AX user size in millimetres is used.
		PrinterJob prnJob = PrinterJob.getPrinterJob();
		PageFormat pf = prnJob.defaultPage();
		
		Paper pap = pf.getPaper();
		
		MediaSizeName media = (MediaSizeName)format.get(MediaSizeName.class);
		MediaSize ms = MediaSize.getMediaSizeForName(media);
		MediaPrintableArea mediaarea = null;
		if(media != null)
			mediaarea = (MediaPrintableArea)format.get(MediaPrintableArea.class);
		if(mediaarea != null){
			// Example: a 8.27 inch wide area gives 8.27 x 72 = 595.44 points.
			pap.setImageableArea(mediaarea.getX(MediaPrintableArea.INCH) * 72,
					mediaarea.getY(MediaPrintableArea.INCH) * 72,
					mediaarea.getWidth(MediaPrintableArea.INCH) * 72,
					mediaarea.getHeight(MediaPrintableArea.INCH) * 72);
		}
		
		if(ms != null)
			pap.setSize(ms.getX(MediaSize.INCH) * 72, ms.getY(MediaSize.INCH) * 72);
		
		OrientationRequested orientation = (OrientationRequested)format.get(OrientationRequested.class);
		//no media size and no printable area: the paper takes the size of the AX format
		if(mediaarea == null && ms == null){
			// 72/25.4 is about 2.835 points per millimetre, so 210 mm gives about 595 points.
			double MM2PT = 1/25.4 * 72;			

			
			
			// With rotated printing the AX width and height are swapped.
			int height = isPrintout90Rotated() ? PrintoutControl.Format.AX.getHor() : PrintoutControl.Format.AX.getVer();
			int width = isPrintout90Rotated() ? PrintoutControl.Format.AX.getVer() : PrintoutControl.Format.AX.getHor();
			pap.setImageableArea(0, 0, width*MM2PT, height*MM2PT);
			pap.setSize(width*MM2PT, height*MM2PT);

			
		}
		pf.setPaper(pap);
		
		
		// The requested orientation is copied onto the PageFormat; without one the default page's
		// orientation stays.
		if(orientation != null){
			if(orientation.getValue() == OrientationRequested.LANDSCAPE.getValue()){
				pf.setOrientation(PageFormat.LANDSCAPE);
			} 
			else if(orientation.getValue() == OrientationRequested.REVERSE_LANDSCAPE.getValue()){
				pf.setOrientation(PageFormat.REVERSE_LANDSCAPE);
			}
			else if(orientation.getValue() == OrientationRequested.PORTRAIT.getValue()){
				pf.setOrientation(PageFormat.PORTRAIT);
			}
			else if(orientation.getValue() == OrientationRequested.REVERSE_PORTRAIT.getValue()){
				pf.setOrientation(PageFormat.PORTRAIT);	
			}
		}
			
		return pf;
	}

	/**
	 * Initializes the print button.
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getPrintButton() {
		if (printButton == null) {
			printButton = new JButton();
			printButton.setText("Drukuj");
			// Printing runs in order: warn if the scale differs from the starting one, fill the
			// attribute set from the dialog, bind the job, check the sheet fits the page, attach
			// the control, prefetch view data and WMS images, then print. The outer finally always
			// resets the document's printing flag and clears the temporary rasters and files.
			printButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					GiDocument doc = gim.GimDefaultImpl.getInstance().getDocument();
					try {
						boolean isInterrupted = false;
						doc.mapObjectBag.setPrinting(true);

						// Both tests are needed. getSelectedSacle gives 1<<15 for any custom scale
						// and decodeScale gives 0 for one, so two custom scales always differ in
						// code; the second test drops the warning when the scale value has not
						// changed since opening.
						if (getSelectedSacle() != decodeScale(PrintoutDialog.this.originalScale)
								&& PrintoutDialog.this.originalScale != PrintoutDialog.this.scale) {

							int answer = JOptionPane.showConfirmDialog(PrintoutDialog.this.getParent(),
									"Wybrana skala wydruku jest inna niż skala bazowa prowadzenia zasobu.\n" +
											"Wydruk może być niezgodny z instrukcją!\n\n" +
											"Kontunuować drukowanie?",
									"Drukowanie",
									JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
							if (answer == JOptionPane.NO_OPTION) {
								isInterrupted = true;
							}
						}

						if (!isInterrupted) {
							if (currentPrinterAset == null)
								currentPrinterAset = new HashPrintRequestAttributeSet();

							// Adds media, printable area and orientation to the set and derives
							// pageFormat from it.
							loadAsetFromDialog();

							boolean wasStarted = false;
							String msg = "";
							try {

								selectPrinterJob();
								PageFormat printerFormat = null;

								int option = JOptionPane.OK_OPTION;
								printerFormat = getPageFormatJava(currentPrinterAset);
								// A false result brings up the "does not fit" question; otherwise
								// option stays OK_OPTION.
								if (!printoutControl.getPrintingBounds(printerFormat, pageFormat)) {
									getMapPanel().repaint(MapObjectBag.PaintAction.Mode.Plain);
									option = JOptionPane.showConfirmDialog(PrintoutDialog.this
											.getParent(),
											"Wydruk nie mieści się na stronie.\n"
													+ "Możesz przerwać drukowanie i dopasować obszar wydruku lub zmienić format.\n"
											+ "Rozmiary obszaru wydruku nie mogą być większe niż rozmiary prostokąta.\n\n"
											+ "Czy mimo to wydrukować mapę?",
											"Drukowanie", JOptionPane.YES_NO_OPTION,
											JOptionPane.WARNING_MESSAGE);
								}

								// JOptionPane.OK_OPTION and YES_OPTION are both 0, so this branch
								// runs when no question was asked or the user answered yes.
								if (option == JOptionPane.YES_OPTION) {

									// For the user format the page goes in a Book so the custom
									// paper size reaches the job; standard formats rely on the
									// attribute set instead.
									if (isUserFormat()) {
										Book book = new Book();
										book.append(printoutControl, printerFormat);
										printerJob.setPageable(book);
									} else {
										printerJob.setPrintable(printoutControl);
									}

									mapView.
										notifyApp(IAppPrintoutControl.NotifyType.PRINT_START);
									wasStarted = true;

									JobScheduler jobScheduler = gim.GimDefaultImpl
											.getInstance().getDocument().
												getFetcher();
									// The view's data is prepared and WMS images are rendered at
									// 300 dpi before printing, and waitForThread blocks until the
									// fetch is done so the print sees it.
									if (jobScheduler != null && printoutControl != null) {
										jobScheduler.preparePrintoutJobs(
											printoutControl.getViewBoundary());

										gim.GimDefaultImpl.getInstance().getDocument()
												.getWmsDrawer().generateImagesForPrint(gim.GimDefaultImpl
														.getInstance().getDocument().mapObjectBag.wmsSources,
														printoutControl.getViewBoundary(), getScale(), 300,
														ResourceConsumer.TailStoreMode.CHUNK);

										jobScheduler.waitForThread();
									}

									// The user format sends only tray, colour, copies and quality,
									// because the page comes from the Book; standard formats
									// replace those three attributes inside the full set.
									if (isUserFormat()) {
										PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();

										SunAlternateMedia sunMedia = (SunAlternateMedia) currentPrinterAset
												.get(SunAlternateMedia.class);
										if (sunMedia != null)
											aset.add(sunMedia);

										if (chromacity != null)
											aset.add(chromacity);

										if (copies != null)
											aset.add(copies);

										if (quality != null) {
											aset.add(quality);
										}

										printerJob.print(aset);
									} else {
										currentPrinterAset.remove(Chromaticity.class);
										if (chromacity != null)
											currentPrinterAset.add(chromacity);

										currentPrinterAset.remove(Copies.class);
										if (copies != null)
											currentPrinterAset.add(copies);

										currentPrinterAset.remove(PrintQuality.class);
										if (quality != null)
											currentPrinterAset.add(quality);

										printerJob.print(currentPrinterAset);
									}
									msg = "Koniec wydruku.";

									// powrót do oryginalnego widoku
									mapView.setViewToBoundary(gim.GimDefaultImpl.getInstance().getDocument().
											mapObjectBag.coordinateSystem.getBoundary(), true);
									// After printing the map returns to the screen extent and
									// repaints with a renew.
									MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
									mapView.repaint(MapObjectBag.PaintAction.Mode.Renew);
								}
							} catch (OutOfMemoryError e1) {
								msg = "Błąd wydruku.\nZa mało pamięci."
										+ (e1.getMessage() != null ? "\n" + e1.getMessage() : "");
								log.log(Level.CONFIG, "Błąd drukowania", e1);
							} catch (Throwable e1) {
								msg = "Błąd wydruku.\n"
										+ (e1.getMessage() != null ? e1.getMessage() : "");
								log.log(Level.CONFIG, "Błąd drukowania", e1);

							} finally {
								// PRINT_END is sent only if PRINT_START was sent.
								if (wasStarted)
									mapView.notifyApp(
											IAppPrintoutControl.NotifyType.PRINT_END);

								if (msg.length() > 0) {
									Toolkit.createScreenCenteredDialog(PrintoutDialog.this, msg,
											JOptionPane.INFORMATION_MESSAGE, -1);
								}

								// Temporary print rasters are deleted here only when the
								// application drives printing; the outer finally clears the raster
								// list and temp files in every case.
								if (mapView.isPrintingByApp())
									GimDefaultImpl.getInstance().getDocument()
										.getWmsDrawer().deletePrintTempRasters();
							}
						} else {
							// Declining the scale warning discards the page format.
							pageFormat = null;
						}
					} finally {
						doc.mapObjectBag.setPrinting(false);
						GimDefaultImpl.getInstance().getDocument().getWmsDrawer().tempRasters.clear();
						MappedFileBuffer.deleteTempFiles();
					}
				}
			});

			normalizeButtonSize(printButton);
			// Enabled only once the control exists.
			printButton.setEnabled(isPrintoutControlSet);
		}
		return printButton;
	}

	/**
	 * Initializes the hide button.
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getHideButton() {
		if (hideButton == null) {
			hideButton = new JButton();
			hideButton.setText("Ukryj");
			hideButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Hides without closing, so the dialog and its control stay set up for the
					// next show.
					setVisible(false);
					GimDefaultImpl.getInstance().getDocument().requestActivateMainWnd();
				}
			});

			normalizeButtonSize(hideButton);
		}
		return hideButton;
	}

	/**
	 * Initializes the close button.
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText("Zamknij");
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					closeDialog();
				}
			});
			normalizeButtonSize(cancelButton);
		}
		return cancelButton;
	}

    private boolean isAttributesPanelWithData = false; // czy panel atrybutow ma dane do wyswietlenia
    private boolean isAttributesPanelVisible = false; // czy panel atrybutow jest wyswietlony

	/**
	 * Initializes the user frame panel.
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getUserFramePanel() {
		if (framePanel == null) {
			framePanel = new JPanel();
			framePanel.setBorder(new CompoundBorder(new TitledBorder(null, "Ramki", TitledBorder.LEFT,
					TitledBorder.TOP), new EmptyBorder(0, 0, 0, 0)));
			framePanel.setLayout(new GridBagLayout());

			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.insets = new Insets(-2, 3, 0, 3);
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = 0;
			gridBagConstraints1.weightx = 1.0;
			gridBagConstraints1.fill = GridBagConstraints.BOTH;

			frameList_1 = new JComboBox();
			frameList_1.setMaximumRowCount(15);
			// On a new frame the frame is loaded, then its free-text descriptions get the values
			// the map view keeps for that frame name.
			frameList_1.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					frameSelected();
					PrintUserFrame currentFrame = printUserFrameManager.getSelectedUserFrame();

					if (currentFrame != null) {
						Map<String, String> outputAttributeValueMap = new HashMap<String, String>();
						PrintoutDialog.this.mapView.getFreeTextAttributes(currentFrame.getName(),
								outputAttributeValueMap);

						currentFrame.setValuesForUnformatedDescriptions(outputAttributeValueMap);
					}
				}
			});
			framePanel.add(frameList_1, gridBagConstraints1);
		}
		return framePanel;
	}

	private void activateRangeCombo() {
		// Adds only the range items that apply (area, marked objects, current view, fit to paper,
		// previous printout) and one listener that recomputes the print area for the chosen item.
		ActionListener sourceChanged = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// Ignored during construction, e.g. for the removeItem call the constructor makes.
				if (!isDuringConstruction) {

					GiDocument doc = gim.GimDefaultImpl.getInstance().getDocument();

					JComboBox sourceCombo = (JComboBox) e.getSource();

					if (sourceCombo.getSelectedIndex() != -1 && sourceCombo.getSelectedItem().equals("Obszar")) {
						// Area and marked-object choices copy their boundary, drop outerBoundary
						// and release the user lock before reinitializing; the control may move
						// its view only when no view size is locked.
						PrintoutDialog.this.choosenBoundary = new Boundary(selectedAreaBoundary.xMin,
								selectedAreaBoundary.yMin, selectedAreaBoundary.xMax, selectedAreaBoundary.yMax);
						PrintoutDialog.this.outerBoundary = null;
						PrintoutDialog.this.userLock = UserLock.NONE;
						reInitializePrintoutControl(scale, choosenFormat, choosenOrientation, choosenBoundary, true,
								lockedViewSize == null, userLock, !isCurrentFrameOrientationEditable);

					} else if (sourceCombo.getSelectedIndex() != -1
							&& sourceCombo.getSelectedItem().equals("Zaznaczone obiekty")) {
						PrintoutDialog.this.choosenBoundary = new Boundary(markedObjectsBoundary.xMin,
								markedObjectsBoundary.yMin, markedObjectsBoundary.xMax, markedObjectsBoundary.yMax);
						PrintoutDialog.this.outerBoundary = null;
						PrintoutDialog.this.userLock = UserLock.NONE;
						reInitializePrintoutControl(scale, choosenFormat, choosenOrientation, choosenBoundary, true,
								lockedViewSize == null, userLock, !isCurrentFrameOrientationEditable);

					} else if (sourceCombo.getSelectedIndex() != -1
							&& sourceCombo.getSelectedItem().equals("Bieżący widok")) {
						// The current view clears the zero angle first, so the screen extent is
						// taken unrotated.
						txtAngleZero.setText("");
						setZeroAngle();

						PrintoutDialog.this.choosenBoundary = doc.mapObjectBag.coordinateSystem.getBoundary();
						PrintoutDialog.this.outerBoundary = null;
						PrintoutDialog.this.userLock = UserLock.NONE;
						reInitializePrintoutControl(scale, choosenFormat, choosenOrientation, choosenBoundary, true,
								lockedViewSize == null, userLock, !isCurrentFrameOrientationEditable);

					} else if (sourceCombo.getSelectedIndex() != -1
							&& sourceCombo.getSelectedItem().equals("Dopasuj do formatu papieru")) {

						if (isPrintoutControlSet) {

							// Fit to paper asks the control to fit the view into the sheet, from
							// the bottom-left corner with the typed offsets or freely when no
							// corner is set; a failure shows a message and a non-number offset is
							// logged.
							PrintoutControl.Justify corner = getCorner();
							try {

								int x = corner != null ? getPaperXShiftFromControl() : 0;
								int y = corner != null ? getPaperYShiftFromControl() : 0;

								boolean isSuccess = printoutControl.fitViewToSheet(corner, x, y);

								if (isSuccess) {
									updateToPrintoutControlParameters();

									PrintoutDialog.this.choosenBoundary = PrintoutDialog.this.printoutControl
											.getRotatedViewBoundary();
									setCurrentOrientationInRadio(choosenOrientation.value);
									updateFrameVariablesAndTable();
									PrintoutDialog.this.mapView
											.repaint(MapObjectBag.PaintAction.Mode.Plain);
								} else {
									JOptionPane.showMessageDialog(PrintoutDialog.this.getParent(),
											"Dopasowanie niemożliwe.");
								}
							} catch (NumberFormatException e1) {
								log.log(Level.WARNING, "Błędne dane odsunięcia: X:"
										+ PrintoutDialog.this.txtPositionY_2.getText() + " Y:"
										+ PrintoutDialog.this.txtPositionX_2.getText(), e1);
							}
						}
					} else if (sourceCombo.getSelectedIndex() != -1
							&& sourceCombo.getSelectedItem().equals("Poprzedni wydruk") && lastState != null && isPrintoutControlSet) {
						// Previous printout restores angle, scale, view and sheet boundaries from
						// lastState, chooses a format for them and zooms the map to the sheet.
						currentAngle = lastState.angle;
						wasAngleFixed = lastState.wasAngleFixed;
						fixedAngle = lastState.zeroAngle;

						requestScale(lastState.scale);

						// skala wpisana ręcznie
						if (PrintoutDialog.this.txtCustomScale_1.getText().length() > 0
								&& PrintoutDialog.this.txtCustomScale_1.isEditable())
							adjustToManualScale();

						printoutControl.initViewArea(lastState.plainViewBoundary);
						printoutControl.setSheetArea(lastState.plainSheetBoundary);

						choosenBoundary = printoutControl.getRotatedViewBoundary();
						adjustFormatForPrintout(null);
						PrintoutDialog.this.mapView.setViewToBoundary(printoutControl.getSheetBoundary(), true);
						updateFrameVariablesAndTable();
						PrintoutDialog.this.mapView.repaint(MapObjectBag.PaintAction.Mode.Renew);
					}
				}
			}
		};

		if (selectedArea != null)
			cmbAlignment_1.addItem("Obszar");

		if (markedObjectsBoundary != null)
			cmbAlignment_1.addItem("Zaznaczone obiekty");

		if (mapView != null)
			cmbAlignment_1.addItem("Bieżący widok");

		cmbAlignment_1.addItem("Dopasuj do formatu papieru");

		if (lastState != null)
			cmbAlignment_1.addItem("Poprzedni wydruk");

		// With -1 nothing is selected; the listener is added afterwards so this selection runs no
		// range logic.
		cmbAlignment_1.setSelectedIndex(cmbAlignmentIdx);

		cmbAlignment_1.addActionListener(sourceChanged);
	}

	private void scaleChanged(JComponent component) {
		// Reads the scale from the control, rescales the sheet from the old scale, sets the SCALE
		// lock and refreshes the locked size and frame variables. An unchanged scale does nothing.
		double newScale = controlToScale(component);
		if (newScale != scale) {
			double oldScale = scale;
			scale = newScale;
			rescalePrintoutControl(oldScale, newScale);
			userLock = UserLock.SCALE;
			calculateLockedViewSize();

			updateFrameVariables(true);
			mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);
		}
	}

	private void requestScale(double lastScale) {
		// Selects the radio for a stored scale through forceScale and then runs scaleChanged for
		// whichever radio is selected. Example: 2.0 becomes 2000 and selects the 1:2000 radio.
		// Nothing happens while a frame locks the scale.
		if (lastScale != scale && !lockScale) {
			forceScale((int) (lastScale * 1000), false);
			Enumeration<AbstractButton> buttons = scaleGroup.getElements();
			AbstractButton b;
			while (buttons.hasMoreElements()) {
				if ((b = buttons.nextElement()).isSelected()) {
					scaleChanged(b);
					updateToPrintoutControlParameters();
					break;
				}
			}
		}
	}

    /**
     * This method initializes scalePanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getScaleRadioButtonsPanel() {
        if (scalePanel == null) {
            // Shared by every scale radio and the custom radio; updateFrameTable runs after the
            // scale change so the table shows the new values.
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
            gridBagConstraints1.insets = new Insets(-3, 0, 0, 0);
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = 0;
            gridBagConstraints1.weightx = 1.0D;
            scale1to250Button_1 = new JRadioButton("1:250");
            scaleGroup.add(scale1to250Button_1);
            scalePanel.add(scale1to250Button_1, gridBagConstraints1);
            // Each radio starts selected when scale equals its value exactly.
            scale1to250Button_1.setSelected(scale == 0.25);
            scale1to250Button_1.addActionListener(scaleChanged);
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
            // The custom radio is preselected for any other value, and the field then shows the
            // denominator.
            rbScaleToCustomButton_1.setSelected(scale != 0.25
                    && scale != 0.5
                    && scale != 1.0
                    && scale != 2.0
                    && scale != 5.0
                    && scale != 10.0);

            txtCustomScale_1.setEditable(rbScaleToCustomButton_1.isSelected());
            if (rbScaleToCustomButton_1.isSelected()) {
                txtCustomScale_1.setText("" + (int) (scale * 1000D));
            }

            rbScaleToCustomButton_1.addActionListener(scaleChanged);
            txtCustomScale_1.addFocusListener(new GimEditFocusListener() {
                public void focusLost(FocusEvent e) {
                    // Only with the custom radio on. An empty or non-integer entry is replaced by
                    // the control's current denominator, so nothing changes; a different number
                    // changes the scale. Example: "12a" with the control at 0.5 becomes "500".
                    if (scaleGroup.isSelected(rbScaleToCustomButton_1.getModel())) {
                        int lastScale = (int) (printoutControl.getScale() * 1000D);
                        validateInteger(e.getSource(), lastScale, new Integer(500), false, true);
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
                    // Enter in the field does the same as leaving it.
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
                    // Fits the scale to the paper and refreshes the attributes table.
                    adjustCustomScale();
                    updateFrameTable();
                }
            });
            GridBagConstraints gbc_pnCustomScaleAndAdjust = new GridBagConstraints();
            gbc_pnCustomScaleAndAdjust.anchor = GridBagConstraints.WEST;
            gbc_pnCustomScaleAndAdjust.gridx = 0;
            gbc_pnCustomScaleAndAdjust.gridy = 1;
            gbc_pnCustomScaleAndAdjust.gridwidth = 6;
            gbc_pnCustomScaleAndAdjust.weightx = 1.0D;
            scalePanel.add(pnCustomScaleAndAdjust, gbc_pnCustomScaleAndAdjust);
        }
        return scalePanel;
    }

    private void adjustToManualScale() {
        // Applies a typed custom scale the same way as leaving the field: invalid text reverts to
        // the control's denominator, a different number changes the scale.
        int lastScale = (int) (printoutControl.getScale() * 1000D);
        validateInteger(txtCustomScale_1, lastScale, new Integer(500), false, true);
        if (lastScale != new Integer(txtCustomScale_1.getText()).intValue()) {
            scaleChanged(rbScaleToCustomButton_1);
            updateFrameTable();
        }
    }

    private void adjustCustomScale() {
        // Asks the control for the scale that fits the view to the sheet, from the bottom-left
        // corner with offsets or freely. On success the custom radio is selected and shows the new
        // denominator while the scale listener is detached, and the chosen boundary is read back
        // from the control.
        if (isPrintoutControlSet) {
            final PrintoutControl.Justify corner = getCorner();
            try {
                final int x = corner != null ? getPaperXShiftFromControl() : 0;
                final int y = corner != null ? getPaperYShiftFromControl() : 0;
                final double oldScale = scale;
                Double newScale = printoutControl.getNewScale(corner, x, y,
                        oldScale);
                if (newScale != null) {
                    scale = newScale;
                    rescalePrintoutControl(oldScale, newScale);
                    deactivateCustomScaleListeners();

                    rbScaleToCustomButton_1.setSelected(true);
                    txtCustomScale_1.setEditable(rbScaleToCustomButton_1.isSelected());
                    txtCustomScale_1.setText("" + (int) (newScale * 1000D));
                    updateFrameVariables(true);
                    mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);
                    activateCustomScaleListeners();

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
                        + txtPositionX_2.getText(), e1);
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
        // Example: the custom field holding "750" gives 0.75. Text that is not a number throws
        // NumberFormatException from the parse.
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
            if (txtCustomScale_1.getText().length() == 0
                    || txtCustomScale_1.getText().equals("0")) {
                txtCustomScale_1.setText("" + (int) (scale * 1000D));
            }
            result = new Double(txtCustomScale_1.getText()).doubleValue() / 1000.0;
            isCustomScaleDisabled = false;
        }
        // After any call the custom field is editable only when a custom control was passed.
        txtCustomScale_1.setEditable(!isCustomScaleDisabled);
        return result;
    }

    /**
     * Method to set the scale and update the printouts.
     * @param newScale the new scale
     */
    private void selectScale(final double newScale) {
        // Pushes the scale to the frame manager and its table first, then stores it, recomputes
        // the locked size and repaints.
        GimDefaultImpl.getInstance().getDocument();
        printUserFrameManager.setScale(newScale);
        updateFrameTable();
        scale = newScale;
        calculateLockedViewSize();
        mapView.repaint(MapObjectBag.PaintAction.Mode.Renew);
    }

    /**
     * Only the frame manager's table model is notified; the empty DefaultTableModel set at startup
     * is left alone.
     */
    private void updateFrameTable() {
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
        // Selects the combo entry for the format's media, loading its size when not cached. A
        // format the printer lacks becomes AX; a found one is stored as passed, not as the rebuilt
        // copy.
        boolean wasFound = false;
        Dimension dim;
        final PrinterProperties props = printers.get(cmbPrinter_1.getSelectedIndex());
        final Collection<MediaSizeName> medias = props.getSupportedPaperFormats()
                .values();
        for (final Media media : medias) {
            if (!format.mediaName.equals(media.toString())) {
                continue;
            }
            dim = props.getDimensions().get(media.toString().toUpperCase());
            // load the dimension when it is not cached yet
            if (dim == null) {
                PrinterUtils.loadDimensionAndMargins(media, props);
                dim = props.getDimension(media.toString().toUpperCase());
            }
            final PrintoutControl.Format formatInDb = new PrintoutControl.Format(dim.width, dim.height,
                    media.toString(), media.toString());
            FormatModel formatModel = new FormatModel(media.toString(), media,
                    formatInDb);
            cmbFormats_1.setSelectedItem(formatModel);
            choosenFormat.value = format;
            wasFound = true;
            break;
        }
        if (!wasFound) {
            setUserFormat();
            choosenFormat.value = PrintoutControl.Format.AX;
        }
    }
  
  /**
   * This method initializes panel
   *
   * @return JPanel
   */
  private JPanel getFormatRadioButtonsPanel() {
    // The format panel holds the format combo, editable paper height and width in the same units
    // as the sheet, and a button that chooses the paper for the print area.
    if (formatPanel == null) {
      GridBagConstraints gridBagConstraints61;
      GridBagConstraints gridBagConstraints8;
      GridBagConstraints gridBagConstraints1;

      // Reacts to format combo changes. It loads the size of a format not yet measured, stores the
      // format, and when it changed re-centres the area on any locked size, writes the paper
      // fields unless AX is chosen, and resizes the sheet under a temporary FORMAT lock.
      ActionListener formatChanged = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          if (doNotUpdateFormatsCombo)
            return;
          Format activeFormat = choosenFormat.value;
          if (cmbFormats_1.getSelectedIndex() != -1) {
            Media selected = ((FormatModel)cmbFormats_1.getSelectedItem()).media;
            if (((FormatModel)cmbFormats_1.getSelectedItem()).format != Format.AX) {
              FormatModel model = (FormatModel)cmbFormats_1.getSelectedItem();
              // Both sides INVALID_SIZE means the size was never loaded for this printer.
              if (model.format.hor == Format.INVALID_SIZE && model.format.ver == Format.INVALID_SIZE) {
                PrinterProperties prop = printers.get(cmbPrinter_1.getSelectedIndex());
                PrinterUtils.loadDimensionAndMargins(selected, prop);
                Dimension dim = prop.getDimensions().get(selected.toString().toUpperCase());
                model.format.hor = dim.width;
                model.format.ver = dim.height;
              }
              choosenFormat.value = model.format;
            } else {
              choosenFormat.value = Format.AX;
            }
          }
          
          // Compared by identity, so reselecting the same item changes nothing.
          if (activeFormat != choosenFormat.value) {
            modifyBoundaryToLockedSize(choosenBoundary.getCenter(), choosenBoundary);
            // Dla ostatniej pozycji listy nie ustawia się stałego formatu
            if (cmbFormats_1.getSelectedIndex() != cmbFormats_1.getItemCount() - 1)
              updateFixedFormat(null, choosenFormat);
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
          // Leaving the height field: invalid input reverts to the control's current sheet height.
          // A different value turns the format into AX with the typed width and height, resizes
          // the sheet and selects the AX item.
          long[] lastValues = printoutControl.getSheetSize();
          validateInteger(e.getSource(), (int)lastValues[1], null, false, true);
          if ((int)lastValues[1] != new Integer(((JTextField)e.getSource()).getText()).intValue()) {
            // setUserSize takes width first, then height.
            PrintoutControl.Format.AX.setUserSize(new Integer(widthText_1.getText()), new Integer(heightText_1.getText()));
            choosenFormat.value = PrintoutControl.Format.AX;
            changeSheetSize(getPaperWidthFromControl(), getPaperHeightFromControl());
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
            // Enter in the height field does the same as leaving it, selecting AX first.
            long[] lastValues = printoutControl.getSheetSize();
            validateInteger(e.getSource(), (int)lastValues[1], null, false, true);
            if ((int)lastValues[1] != new Integer(heightText_1.getText()).intValue()) {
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
          // Leaving the width field works like the height field but compares with the control's
          // sheet width.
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
      gridBagConstraints61.insets = new Insets(-11, 3, 2, 5);
      subFormat.add(btAdjustFormat_1, gridBagConstraints61);
      btAdjustFormat_1.addActionListener(new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
          // Chooses the paper for the current print area and reads the chosen boundary back.
          if (isPrintoutControlSet) {
            adjustFormatForPrintout(null);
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

  protected void adjustFormat(long width, long height, boolean isOrientationModifiable) {
    // Walks Format.values() in order, skipping AX and formats the printer lacks, and takes the
    // first that matchesSize in portrait, then in landscape. With a fixed orientation only the
    // current one is tried. If nothing fits, AX is sized to width x height.
    PrinterProperties props = getPrinterProperties();
    Holder<Format> formatOut = new Holder<>();
    formatOut.value = Format.AX;
    Holder<Orientation> orientationOut = new Holder<>();
    orientationOut.value = Orientation.VER;
    for (Format format : Format.values()) {
      if (format == Format.AX)
        continue;
      if (props.getSupportedPaperFormats().get(format.mediaName.toUpperCase()) == null)
        continue;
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
    
    // Only ISO A0 to A4 are mapped to combo items; another matching format leaves the combo as it
    // was.
    if (formatOut.value != Format.AX) {
      Media media;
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
      // With a free orientation AX.setUserSize returns the orientation it chose, which becomes
      // current; otherwise AX.setUserFormat is used and the orientation stays.
      if (isOrientationModifiable)
        choosenOrientation.value = Format.AX.setUserSize((int)width, (int)height);
      else
        Format.AX.setUserFormat((int)width, (int)height);
      setPageSize(""+Format.AX.getHor(choosenOrientation.value), ""+Format.AX.getVer(choosenOrientation.value));
      setUserFormat();
    }
    choosenFormat.value = formatOut.value;
  }

  /**
   * Pobieranie kąta w gradianach do wyświetlenia na interfejsie.
   * @param alfa - kąt w radianach.
   * @return - kąt w oszczędnym formacie gradianów.
   */
  private String getFormattedAngle(Double alfa) {
    // Converts radians to grads counted the other way round: 2π − alfa is wrapped into [0, 2π),
    // multiplied by 200/π and rounded, and 400 shows as 0. Example: π/2 gives 3π/2, i.e. 300; 0
    // gives 0.
    if (alfa != null) {
      double outAngle = (2*Math.PI - alfa);
      if (2*Math.PI <= outAngle)
        outAngle -= 2*Math.PI;
      else if (0 > outAngle)
        outAngle += 2*Math.PI;
      outAngle *= (200/Math.PI);
      long gradAngle = Math.round(outAngle);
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
    // Computes (400 − grads) · π/200 modulo 2π, the inverse of getFormattedAngle: 300 grads gives
    // π/2. Input above 400 stays negative because % keeps the sign.
    if (gradAngle != null) {
      Double angle = (400-gradAngle) * (Math.PI / 200);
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
    // Sets the orientation radio and icon from choosenOrientation and shows the angle in grads on
    // the icon. It also writes the angle into the zero-angle field and stores it as fixedAngle, so
    // null clears both.
    if (choosenOrientation.value == Orientation.HOR) {
      orientationHorizontalButton_1.setSelected(true);
      orientationLabel_1.setIcon(orientationImageHor);
    } else {
      orientationVerticalButton_1.setSelected(true);
      orientationLabel_1.setIcon(orientationImageVer);
    }
    boolean isSelected = alfa != null;
    if (isSelected) {
      orientationLabel_1.setHorizontalTextPosition(SwingConstants.CENTER);
      orientationLabel_1.setVerticalTextPosition(SwingConstants.CENTER);
      orientationLabel_1.setText("" + getFormattedAngle(alfa) + "g");
    } else {
      orientationLabel_1.setText("");
    }
    txtAngleZero.setText(getFormattedAngle(alfa));
    fixedAngle = alfa;
  }
	  
	  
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
			// Starts from moveTextAuto, which may come from lastState.
			this.moveDescriptionCheckButton_1 = new JCheckBox("Dosuń opisy");
			this.moveDescriptionCheckButton_1.setSelected(moveTextAuto);			
			this.moveDescriptionCheckButton_1.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Unchecking moves automatically moved descriptions back; checking prefetches
					// the view's data, waits for it, then moves glyphs.
					boolean isChecked = ((JCheckBox) e.getSource()).isSelected() ;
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
							jobScheduler.preparePrintoutJobs(printoutControl.getViewBoundary());
							// moveGlyphsAuto wymagane asynchronicznie wykonania pobrania danych w jobScheduler
							jobScheduler.waitForThread();
						}
						printoutControl.moveGlyphsAuto();
					}
					mapView.repaint(MapObjectBag.PaintAction.Mode.Renew);
				}
			});
			moveDescriptionPanel.add(moveDescriptionCheckButton_1,gridBagConstraints1);
			// Disabled until a frame with clauses or attributes is selected;
			// updateAttributesButtonState manages it later.
			btnShowHideTable = new JButton(">>");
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
			// Read by isPrintout90Rotated; when set, getPageFormatJava swaps the AX width and
			// height.
			this.rotatePrintout90CheckButton_1 = new JCheckBox("Wydruk obrócony o 100g");			
			printingRotatedPanel.add(rotatePrintout90CheckButton_1,gridBagConstraints1);
		}
		return this.printingRotatedPanel;
	}

	private JPanel getOrientationRadioButtonsPanel() {
		if (orientationPanel == null) {
			ActionListener orientationChanged = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Ignored while listeners are off; otherwise the clicked radio's orientation
					// is applied only if it differs from the current one.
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
			gbl_orientationPanel.columnWeights = new double[]{0.0, 1.0, 0.0};
			orientationPanel.setLayout(gbl_orientationPanel);
			orientationGroup = new ButtonGroup();
			gridBagConstraints1Orientation = new GridBagConstraints();
			gridBagConstraints1Orientation.gridwidth = 2;
			gridBagConstraints1Orientation.insets = new Insets(-5,0,0,5);
			gridBagConstraints1Orientation.anchor = GridBagConstraints.WEST;
			gridBagConstraints1Orientation.gridx = 0;
			gridBagConstraints1Orientation.gridy = 0;
			gridBagConstraints1Orientation.weightx = 1.0;
			orientationHorizontalButton_1 = new JRadioButton("pozioma");			
			orientationHorizontalButton_1.addActionListener(orientationChanged);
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
			gridBagConstraints4Orientation.gridheight = 4;
			orientationImage = orientationImageVer;
			orientationLabel_1 = new JLabel(orientationImage);
			orientationPanel.add(orientationLabel_1, gridBagConstraints4Orientation);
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

	protected void setOrientationAndInitialize(PrintoutControl.Format.Orientation orientationIn) {
		// Updates icon, label and paper fields, and turns the sheet around the chosen corner and
		// offsets only when the orientation really changed.
		orientationLabel_1.setIcon(orientationIn == PrintoutControl.Format.Orientation.VER ? orientationImageVer : orientationImageHor);
		orientationLabel_1.setText( getFormattedAngle(currentAngle) + "g");
		boolean isOrientationChanged = (choosenOrientation.value != orientationIn);
		choosenOrientation.value = orientationIn;
		updateFixedFormat(choosenOrientation.value, choosenFormat);
		// initialize jesli zmiana orientacji
		if(isPrintoutControlSet && isOrientationChanged) {
			PrintoutControl.Justify corner = getCorner();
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
		// The attribute table starts with an empty two-column model; frameSelected replaces it
		// with the frame manager's model.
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
		// Built only when object selection is enabled. The button refreshes frame variables, hides
		// the dialog and lets the map view pick an object.
		if (pnChooseObjectPanel == null) {
			this.pnChooseObjectPanel = new JPanel(new GridBagLayout());
			if( mapView.isSelectingObjectEnabled() ) {
				btChooseObject_1 = new JButton("Wskaż obiekt>");
				btChooseObject_1.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {			
						wasClosedByChooseObject = true;
						mapView.selectObjectId();
						updateFrameVariables(false);
						setVisible(false);
						GimDefaultImpl.getInstance().getDocument().requestActivateMainWnd();
					}
				});
				btChooseObject_1.setEnabled(isChooseObjectIdEnabled);
				GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		        gridBagConstraints1.insets = new Insets(5,5,5,5);
		        gridBagConstraints1.anchor = GridBagConstraints.EAST;
		        gridBagConstraints1.gridx = 0;
		        gridBagConstraints1.gridy = 0;
		        gridBagConstraints1.weightx = 1.0;
		        gridBagConstraints1.weighty = 1.0;
				pnChooseObjectPanel.add(btChooseObject_1,gridBagConstraints1);
				pnChooseObjectPanel.setVisible(false);
			}
		}
		return pnChooseObjectPanel;
	} // end getChooseObjectPanel()
	
	private JPanel getViewSizePanel() {
		// Holds the range lock, the range combo and the size fields; activateRangeCombo fills the
		// combo after it exists.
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
			// Toggling the lock updates which range controls are editable and repaints.
			cbBlockMapRange.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateLockedRange();
					mapView.repaint(MapObjectBag.PaintAction.Mode.Renew);
				}
			});
				cmbAlignment_1 = new JComboBox();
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
			activateRangeCombo();
		}
		return viewSizePanel;
	}

//*****************************************************************************

/**
 * getRangePartPanel. Zwraca panel parametrów zasięgu obszaru wydruku.
 * 
 * @return panel parametrów zasięgu obszaru wydruku
 */
  private JPanel getRangePartPanel()
  {
    // Editable map range fields in rows 0 and 1 and read-only range-with-frame fields in rows 2
    // and 3, all filled by updateToPrintoutControlParameters.
    if (pnRangePartPanel == null)
    {

      pnRangePartPanel = new JPanel(new GridBagLayout());
      lbMapRange_1 = new JLabel("Zasięg mapy:");
      lbMapRangeWithFrame_1 = new JLabel("Zasięg mapy z opisem pozaramkowym:");

      txtMapRangeWithFrameWidth_1 = new JTextField(5);
      txtMapRangeWithFrameWidth_1.setEditable(false);
      txtMapRangeWithFrameHeight_1 = new JTextField(5);
      txtMapRangeWithFrameHeight_1.setEditable(false);

      // 0,0 mapy bez ramki
      GridBagConstraints lbMapRangeConstraints = new GridBagConstraints();
      lbMapRangeConstraints.weightx = 1.0d;
      lbMapRangeConstraints.anchor = GridBagConstraints.EAST;
      lbMapRangeConstraints.insets = new Insets(0,0,0,5);
      lbMapRangeConstraints.gridx = 0;
      lbMapRangeConstraints.gridy = 0;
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
            // Enter: invalid input reverts to the control's current view height; a changed height
            // resizes the view and reads the boundary back.
            long[] viewSize = printoutControl.getViewSize();
            validateInteger(e.getSource(), (int)viewSize[1], null, false, true);
            if( (int)viewSize[1] != new Integer( ((JTextField)e.getSource()).getText() ).intValue() ){
				      changeViewSize(getMapWidthFromControl(), getMapHeightFromControl());
				      choosenBoundary = printoutControl.getRotatedViewBoundary();
            }
          }
        } // keyPressed
      }; // keyHeight
      heightViewSizeField_1.addKeyListener(keyHeight);
      // Saved so enableListeners can attach it again.
      keyListenersMap.put(heightViewSizeField_1, keyHeight);
      heightViewSizeField_1.addFocusListener(new GimEditFocusListener()
      {
        public void focusLost(FocusEvent e)
        {
          // Leaving the field also refreshes the frame variables before resizing.
          long[] viewSize = printoutControl.getViewSize();
          validateInteger(e.getSource(), (int)viewSize[1], null, false, true);
          if( (int)viewSize[1] != new Integer( ((JTextField)e.getSource()).getText() ).intValue() ){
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
            // Width works like height but compares with the control's view width.
            long[] viewSize = printoutControl.getViewSize();
            validateInteger(e.getSource(), (int)viewSize[0], null, false, true);
            if( (int)viewSize[0] != new Integer( ((JTextField)e.getSource()).getText() ).intValue() ){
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
      // Each clause choice refreshes the frame items of the control.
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

    // Shown by ComboClauseListener when the frame manager cannot set the chosen clause.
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
        // Mono and colour disable the custom controls and deactivate custom colours. Custom
        // reloads the configuration list, prints in colour and activates them. The custom branches
        // act only when colour customization is defined.
        public void actionPerformed(ActionEvent e)
        {
            JRadioButton printModeButton = (JRadioButton) e.getSource();
            if( printModeButton == printMonoButton_1 ){
              renderMode = MapObjectBag.RenderMode.PrintMono;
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
              if (mapView.isColorCustomizationDefined())
              {
                refreshColorMappingCombo();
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
      monoConstraints.insets = new Insets(-2, 0, 0, 0);
      monoConstraints.anchor = GridBagConstraints.WEST;
      monoConstraints.gridx = 0;
      monoConstraints.gridy = 0;
      monoConstraints.weightx = 1;
      printMonoButton_1 = new JRadioButton("czarno-biały");
      sourceGroup.add(printMonoButton_1);
      printModePanel.add(printMonoButton_1, monoConstraints);
      // Radios start from renderMode, which the constructor may take from lastState.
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
      cmbCustomColorConfiguration_1.setMaximumRowCount(15);
      cmbCustomColorConfiguration_1.setEnabled(false);
      printModePanel.add(cmbCustomColorConfiguration_1, comboConstraints);
      customColorChangeListener = new ActionListener()
      {
        // Akcja wywolywana po wybraniu innej opcji zmiany kolorystyki z listy
        public void actionPerformed(ActionEvent e)
        {
          // Loads the chosen configuration's mapping and keeps the active flag of the mapping it
          // replaces.
          if(cmbCustomColorConfiguration_1.getSelectedIndex() != -1)
          {
            ActiveColorsMap colorMapping = new ActiveColorsMap();
            CustomColorsModel model = (CustomColorsModel) cmbCustomColorConfiguration_1.getSelectedItem();
            MapaAccess.getInstance().getColorMappingArr(model.configName, model.type, colorMapping);
            boolean isActive = GimDefaultImpl.getInstance().getDocument().mapObjectBag.colorMapping.isActive;
            colorMapping.isActive = isActive;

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
      btCustomizeColors_1.setEnabled(false);
      btCustomizeColors_1.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Hides this dialog while the colour dialog runs; a committed edit clears the combo
          // selection, and the list is reloaded either way.
          setVisible(false);
          Map<Integer, Integer> decoded = Toolkit.decodeColors(GimDefaultImpl
              .getInstance().getDocument().mapObjectBag.colorMapping);
          boolean wasComited = mapView.showCustomPrintColorsDialog(decoded);
          if (wasComited)
          {
            cmbCustomColorConfiguration_1.setSelectedIndex(-1);
          }
          refreshColorMappingCombo();
        } // actionPerformed
      }); // btCustomizeColors_1
      
      
      // Without colour customization the custom controls are removed from the panel, though they
      // still exist as objects.
      if( mapView.isColorCustomizationDefined() == false )
      {
        printModePanel.remove(customColorButton_1);
        printModePanel.remove(btCustomizeColors_1);
        printModePanel.remove(cmbCustomColorConfiguration_1);
      }
    } // if

    return printModePanel;
  }

    ;

    public PrintUserFrameManager getPrintUserFrameManager() throws IOException
    {
        // Created once; parsing errors are kept and the frame list model comes from the manager
        // for the application's scale.
        if (printUserFrameManager == null)
        {
            printUserFrameManager = new PrintUserFrameManager(mapView, this);
            errorParsingFrames = printUserFrameManager.getErrors();
            frameList_1.setModel(printUserFrameManager.getFramesList(gim.GimDefaultImpl.getInstance().getScale()));
        }
        return printUserFrameManager;
    }

    /**
     * Resets every frame-derived lock (frame scale, locked size, orientation lock, attributes
     * panel). For a non-empty frame it loads clauses and the attribute table, sizes the attributes
     * column and applies the frame's scale, view size and orientation. It then recomputes the
     * locked size and reinitializes with the frame scale when there is one; exceptions are logged.
     */
    public void frameSelected()
    {
        try
        {
            // The current configuration is saved before the new frame replaces it.
            printUserFrameManager.saveConfiguration();

            if (isPrintoutControlSet)
            {
                // Frame items of the previous frame are dropped from the control first.
                printoutControl.setFrameItems(null);
            }
            selectedFrameScale = -1;
            lockScale = false;
            lockedViewSize = null;
            currentFrameViewSize = new java.awt.Dimension(0,0);
            currentFrameViewOrientation = null;
            isViewSizeFixedByFrame = false;
            frameLockedViewSize = null;
            isAttributesPanelWithData = false;
            isAttributesPanelVisible = false;

            if (attributesPanel != null)
            {
                IdentifiableObject selectedFrame = (IdentifiableObject) frameList_1.getSelectedItem();
                boolean empty = false;
                // An item with id 0 is treated as no frame, so no variables are read for it.
                if (selectedFrame.getId() != 0)
                {
                    updateFrameVariables(false);
                    empty = printUserFrameManager.getFrame(selectedFrame.getText()).isEmpty();
                }
                if ((selectedFrame.getId() != 0) && !empty)
                {
                    clauseComboBox_1.removeAllItems();
                    javax.swing.table.TableModel dataModel =
                            printUserFrameManager.selectCurrentFrame(selectedFrame.getText(), (javax.swing.DefaultComboBoxModel) clauseComboBox_1.getModel(), scale);
                    dataModel.addTableModelListener(new javax.swing.event.TableModelListener()
                    {
                        @Override
                        public void tableChanged(javax.swing.event.TableModelEvent e)
                        {
                            mapView.repaint(gim.adapter.MapObjectBag.PaintAction.Mode.Plain);
                        }
                    });
                    attributesTable_1.setModel(dataModel);
                    if (clauseComboBox_1.getItemCount() > 0)
                    {
                        boolean enabled = clauseComboBox_1.getItemCount() > 0;
                        clauseComboBox_1.setEnabled(enabled);
                        clauseLabel_1.setEnabled(enabled);
                        if (clauseComboBox_1.getItemCount() > 0 && frameClauseName != null)
                        {
                            clauseComboBox_1.setSelectedItem(frameClauseName);
                        }
                    }
                    else
                    {
                        clauseComboBox_1.removeAllItems();
                        clauseComboBox_1.setEnabled(false);
                        clauseLabel_1.setEnabled(false);
                    }

                    // The attributes column is 600 wide and as high as the frame, scale, format
                    // and orientation panels together.
                    int height = (int) (framePanel.getPreferredSize().getHeight() +
                            scalePanel.getPreferredSize().getHeight() +
                            formatPanel.getPreferredSize().getHeight() +
                            orientationPanel.getPreferredSize().getHeight());
                    java.awt.Dimension dimension = new java.awt.Dimension(600, height);
                    attributesPanel.setMaximumSize(dimension);
                    attributesPanel.setMinimumSize(dimension);
                    attributesPanel.setPreferredSize(dimension);

                    // The column has data when there are at least two clauses or any attribute
                    // row.
                    isAttributesPanelWithData = clauseComboBox_1.getItemCount() > 1 || (dataModel != null && dataModel.getRowCount() > 0);
                    attributesPanel.setVisible(isAttributesPanelWithData);
                    pnChooseObjectPanel.setVisible(isAttributesPanelWithData);
                    isAttributesPanelVisible = true;
                    java.awt.Point loc = getLocation();
                    pack();
                    setLocation(loc);


                    // jeśli są zdefiniowane parametry stałe, to je wprowadzamy od razu
                    selUserFrame = printUserFrameManager.getSelectedUserFrame();

                    if (selUserFrame != null)
                    {

                        // *** skala ramki ***
                        selectedFrameScale = selUserFrame.getScale();

                        // A frame scale of -1 leaves the scale free.
                        lockScale = selectedFrameScale != -1;

                        // *** zakres mapy **
                        currentFrameViewSize = selUserFrame.getViewSize();

                        // *** orientacja ***
                        currentFrameViewOrientation = selUserFrame.getViewOrientation();
                        if (currentFrameViewOrientation != null)
                        {
                            // A frame orientation is applied at once and the radios are then
                            // locked.
                            setOrientationAndInitialize(currentFrameViewOrientation);

                            // skoro ustawiono orientację, to z blokadą
                            userLock = UserLock.NONE;
                            isCurrentFrameOrientationEditable = false;

                            txtAngleZero.setText("");
                        }
                        else
                        {
                            isCurrentFrameOrientationEditable = true;
                        }

                        // ustawiamy ewentualny stały rozmiar mapy
                        if (currentFrameViewSize.width == 0 && currentFrameViewSize.height == 0)
                        {
                            isViewSizeFixedByFrame = false;
                        }
                        else
                        {
                            isViewSizeFixedByFrame = true;
                        }

                        // wyznaczamy obiekty, które będą rysowane w ramce
                        if (isPrintoutControlSet)
                        {
                            // The control draws the frame's symbols plus the raster when there is
                            // one.
                            java.util.List<IPrintItem> list = printUserFrameManager.getAllSelectedSymbols(selUserFrame);

                            // dopisuję ew. raster
                            if (printoutControl.getRaster() != null)
                            {
                                list.add(printoutControl.getRaster());
                            }

                            printoutControl.setFrameItems(list);
                        }

                        boolean hasObjectAttrs = printUserFrameManager.hasObjectAttributes();
                        if (mapView.isSelectingObjectEnabled())
                        {
                            // The choose-object button is enabled only when the frame has object
                            // attributes and no reference object was given.
                            if (hasObjectAttrs && isChooseObjectIdEnabled)
                            {
                                btChooseObject_1.setEnabled(true);
                            }
                            else
                            {
                                btChooseObject_1.setEnabled(false);
                            }
                        }
                    }
                    else
                    {
                        isViewSizeFixedByFrame = false;
                        isCurrentFrameOrientationEditable = true;
                    }
                }
                else
                {
                    isViewSizeFixedByFrame = false;
                    isCurrentFrameOrientationEditable = true;
                    printUserFrameManager.selectCurrentFrame(null, null, scale);
                    attributesPanel.setVisible(false);
                    pnChooseObjectPanel.setVisible(false);
                    java.awt.Point loc = getLocation();
                    pack();
                    setLocation(loc);
                }

                updateOrientationRadios(isCurrentFrameOrientationEditable);
                if (isCurrentFrameOrientationEditable)
                {
                    setCurrentOrientationInRadio(currentFrameViewOrientation);
                }
                updateLockedRange();


                // Recomputed after the frame block: the size is fixed only when both sides are
                // positive, so 0 x 300 fixes nothing.
                isViewSizeFixedByFrame = currentFrameViewSize.height > 0 && currentFrameViewSize.width > 0;
                if (isViewSizeFixedByFrame)
                {
                    frameLockedViewSize = new java.awt.Dimension(currentFrameViewSize.width, currentFrameViewSize.height);
                }

                // sprawdza i nadaje wartość pola lockedViewSize
                calculateLockedViewSize();

                // The frame orientation wins when orientation is not editable.
                choosenOrientation.value = isCurrentFrameOrientationEditable ? choosenOrientation.value : currentFrameViewOrientation;
                // A frame scale of 500 is passed as 0.5.
                reInitializePrintoutControl(selectedFrameScale == -1 ? scale : selectedFrameScale / 1000d,
                        choosenFormat, choosenOrientation, choosenBoundary, true, true,
                        userLock, !isCurrentFrameOrientationEditable);
            }

            updateAttributesButtonState();
        }
        catch (Exception ex)
        {
            log.log(java.util.logging.Level.CONFIG, "Błąd wyboru ramki", ex);
        }
    }

    private void updateLockedRange()
    {
        // The size fields and the range combo are editable only when neither the application nor
        // the frame fixes the size and the lock is off. The angle field ignores the frame, and an
        // application-fixed area forces the lock on and disables it.
        boolean bEnableViewSize = (isViewAreaFixedByApp == false && isViewSizeFixedByFrame == false &&
                cbBlockMapRange.isSelected() == false);

        widthViewSizeField_1.setEditable(bEnableViewSize);
        heightViewSizeField_1.setEditable(bEnableViewSize);
        cmbAlignment_1.setEnabled(bEnableViewSize);

        txtAngleZero.setEditable(isViewAreaFixedByApp == false && cbBlockMapRange.isSelected() == false);

        cbBlockMapRange.setEnabled(isViewAreaFixedByApp == false);
        if (isViewAreaFixedByApp && cbBlockMapRange.isSelected() == false)
        {
            cbBlockMapRange.setSelected(true);
        }
    }

    private void calculateLockedViewSize()
    {
        // sprawdza i nadaje wartość pola lockedViewSize
        if (isViewAreaFixedByApp && selectedAreaBoundary != null)
        {
            // obszar narzucony przez aplikację ma wiekszy wpływ niż wymiar ramki
            // sprawdzamy stosunek szerokość samej ramki do zaznaczonego obszaru
            // jeśli ramka zmiesci się w obszarze, to wygrywa ramka
            // w przeciwnym wypadku wygrywa obszar
            // 1. wyznaczamy szerokość i wysokość zaznaczonego obszaru (narzuconego)
            int widthOfFixedBoundary = (int) (selectedAreaBoundary.getXdist() /
                    (selectedFrameScale == -1 ? scale : selectedFrameScale / 1000.0));
            // Example: an area 100 x 60 map units at scale 0.5 gives 200 x 120 sheet units.
            int heightOfFixedBoundary = (int) (selectedAreaBoundary.getYdist() /
                    (selectedFrameScale == -1 ? scale : selectedFrameScale / 1000.0));

            // Here a frame-fixed size is dropped only when a side is strictly larger than the
            // area, so equal sizes keep the frame lock. When it fits, the frame size becomes
            // lockedViewSize.
            if (isViewSizeFixedByFrame)
            {
                // jeśli jest stały rozmiar mapy (ramki), to sprawdzamy, czy zmieści się on w obszarze
                if (frameLockedViewSize.width > widthOfFixedBoundary || frameLockedViewSize.height > heightOfFixedBoundary)
                {
                    // nie zmieścił się
                    isViewSizeFixedByFrame = false;
                    lockedViewSize = new java.awt.Dimension(widthOfFixedBoundary, heightOfFixedBoundary);
                }
                else
                {
                    lockedViewSize = frameLockedViewSize;
                }
            }
            else
            {
                if (frameLockedViewSize == null)
                {
                    // rozmiar mapy nie był narzucony, tylko zostanie wykorzystany rozmiar obszaru
                    lockedViewSize = new java.awt.Dimension(
                            widthOfFixedBoundary,
                            heightOfFixedBoundary);
                }
                else if (frameLockedViewSize.width < widthOfFixedBoundary && frameLockedViewSize.height < heightOfFixedBoundary)
                {
                    // ramka zmieściła się w zaznaczonym obszarze, więc narzucamy jej rozmiar jako stały
                    isViewSizeFixedByFrame = true;
                    lockedViewSize = frameLockedViewSize;
                }
                else
                {
                    // ramka jest zbyt duża, więc wykorzystany zostanie narzucony obszar
                    lockedViewSize = new java.awt.Dimension(
                            widthOfFixedBoundary,
                            heightOfFixedBoundary);
                }
            }
        }
        else
        {
            // zaznaczony obszar nie ma algorytmicznego znaczenia, więc sprawdzamy, czy rozmiar jest narzucony przez ramkę
            lockedViewSize = frameLockedViewSize;
        }
    }

    private java.awt.Dimension getDimensionForBoundary(gim.core.Boundary boundary)
    {
        // Map extent divided by the frame scale or the dialog scale and truncated: 250.7 x 100 at
        // 0.5 gives 501 x 200.
        int width = (int) (boundary.getXdist() / (selectedFrameScale == -1 ? scale : selectedFrameScale / 1000.0));
        int height = (int) (boundary.getYdist() / (selectedFrameScale == -1 ? scale : selectedFrameScale / 1000.0));
        return new java.awt.Dimension(width, height);
    }

    private void forceScale(int selectedFrameScale, boolean disableOther)
    {
        // With disableOther the scale controls are enabled only when no frame scale (-1) is
        // forced.
        if (disableOther)
        {
            scale1to250Button_1.setEnabled(selectedFrameScale == -1);
            scale1to500Button_1.setEnabled(selectedFrameScale == -1);
            scale1to1000Button_1.setEnabled(selectedFrameScale == -1);
            scale1to2000Button_1.setEnabled(selectedFrameScale == -1);
            scale1to5000Button_1.setEnabled(selectedFrameScale == -1);
            scale1to10000Button_1.setEnabled(selectedFrameScale == -1);
            rbScaleToCustomButton_1.setEnabled(selectedFrameScale == -1);
            txtCustomScale_1.setEnabled(selectedFrameScale == -1);
            btAdjustScaleToPaper_1.setEnabled(selectedFrameScale == -1);
        }

        javax.swing.JRadioButton selectetdRadioButton = null;
        // A known denominator selects its radio; any other value except -1 selects the custom
        // radio and writes the value into the field, e.g. 750.
        if (selectedFrameScale == 250)
        {
            selectetdRadioButton = scale1to250Button_1;
        }
        else if (selectedFrameScale == 500)
        {
            selectetdRadioButton = scale1to500Button_1;
        }
        else if (selectedFrameScale == 1000)
        {
            selectetdRadioButton = scale1to1000Button_1;
        }
        else if (selectedFrameScale == 2000)
        {
            selectetdRadioButton = scale1to2000Button_1;
        }
        else if (selectedFrameScale == 5000)
        {
            selectetdRadioButton = scale1to5000Button_1;
        }
        else if (selectedFrameScale == 10000)
        {
            selectetdRadioButton = scale1to10000Button_1;
        }
        else if (selectedFrameScale != -1)
        {
            selectetdRadioButton = rbScaleToCustomButton_1;
            txtCustomScale_1.setText("" + selectedFrameScale);
        }

        if (selectetdRadioButton != null)
        {
            selectetdRadioButton.setEnabled(true);
            selectetdRadioButton.setSelected(true);
        }

        // The field selectedFrameScale, not the parameter, decides whether the scale itself
        // changes.
        if (this.selectedFrameScale != -1)
        {
            selectScale(controlToScale(selectetdRadioButton));
        }

        // Frame variables are pushed only after construction, from the control's view points or
        // the corners of choosenBoundary.
        if (doUpdateFrameVariables)
        {
            printUserFrameManager.updateSelectedFrameVariables(true,
                    isPrintoutControlSet ? printoutControl.getViewPoints() :
                    new java.awt.geom.Point2D.Double[]{new java.awt.geom.Point2D.Double(choosenBoundary.xMin, choosenBoundary.yMin),
                            new java.awt.geom.Point2D.Double(choosenBoundary.xMin, choosenBoundary.yMax),
                            new java.awt.geom.Point2D.Double(choosenBoundary.xMax, choosenBoundary.yMax),
                            new java.awt.geom.Point2D.Double(choosenBoundary.xMax, choosenBoundary.yMin),}
                    , false);
        }
    }

    public int getSelectedSacle()
    {
        // Codes for the preset radios are 1, 2, 4, 8, 16 and 32 from 1:250 to 1:10000; any other
        // choice gives 1 << 15, i.e. 32768.
        int result = 0;
        if (scale1to250Button_1.isSelected())
        {
            result = 1;
        }
        else if (scale1to500Button_1.isSelected())
        {
            result = 2;
        }
        else if (scale1to1000Button_1.isSelected())
        {
            result = 4;
        }
        else if (scale1to2000Button_1.isSelected())
        {
            result = 8;
        }
        else if (scale1to5000Button_1.isSelected())
        {
            result = 16;
        }
        else if (scale1to10000Button_1.isSelected())
        {
            result = 32;
        }
        else
        {
            result = 1 << 15;
        }
        return result;
    }

    private int decodeScale(double scale)
    {
        // Gives the same codes as getSelectedSacle for a scale value, by exact comparison, and 0
        // for any other value.
        int result = 0;
        if (scale == 1d / 4d)
        {
            result = 1;
        }
        else if (scale == 1d / 2d)
        {
            result = 2;
        }
        else if (scale == 1d)
        {
            result = 4;
        }
        else if (scale == 2d)
        {
            result = 8;
        }
        else if (scale == 5d)
        {
            result = 16;
        }
        else if (scale == 10d)
        {
            result = 32;
        }
        return result;
    }

    @Override
    public PrintUserFrame getSelectedUserFrame()
    {
        return printUserFrameManager.getSelectedUserFrame();
    }

    @Override
    public Map<String, SymbolParsed> getSelectedFrameSymbolsParsed()
    {
        return printUserFrameManager.getSelectedFrameSymbolsParsed();
    }

    @Override
    public java.util.List<IPrintItem> getAllSelectedItems(PrintUserFrame frame)
    {
        return printUserFrameManager.getAllSelectedSymbols(frame);
    }

    public gim.tools.PrintSettingsEvent getPrintSettingsEvent(gim.core.Boundary boundary)
    {
        java.awt.geom.Point2D leftBottomCross = null;
        java.awt.geom.Point2D rightTopCross = null;
        // Corners are built as (y, x) pairs, starting from the minimum corner; both crosses are
        // passed as null.
        java.awt.geom.Point2D boundsPoints[] = {
                new java.awt.geom.Point2D.Double(boundary.yMin, boundary.xMin),
                new java.awt.geom.Point2D.Double(boundary.yMax, boundary.xMin),
                new java.awt.geom.Point2D.Double(boundary.yMax, boundary.xMax),
                new java.awt.geom.Point2D.Double(boundary.yMin, boundary.xMax)
        };

        return new gim.tools.PrintSettingsEvent(this, boundsPoints, null, leftBottomCross, rightTopCross);
    }

    @Override
    public void printSettingsChanged(gim.tools.PrintSettingsEvent printSettingsEvent, boolean doUpdate)
    {
        // Frame variables take the new settings before the table is told to refresh.
        printUserFrameManager.setPrintSettings(printSettingsEvent, doUpdate);
        updateFrameTable();
    }

    @Override
    public int showDialog(boolean modal)
    {
        return super.showDialog(modal);
    }

    @Override
    public void closeDialog()
    {
        // Refused when the application is map-based and the top of the tag stack is not a
        // PrintoutControl. Otherwise it stores frame texts, position, last state and
        // configuration, clears the tag control, moves all edited descriptions back, unregisters
        // and closes. Any throwable is logged.
        try
        {
            boolean isValid = true;
            GiDocument doc = GimDefaultImpl.getInstance().getDocument();
            if (GimDefaultImpl.getInstance().isMapa() && !(doc.getTagStackControl().get() instanceof PrintoutControl))
            {
                javax.swing.JOptionPane.showMessageDialog(this, "Wymaga zamknięcia wcześniej uruchomionego nakładkowo polecenia.", "Ostrzeżenie", javax.swing.JOptionPane.WARNING_MESSAGE);
                isValid = false;
            }
            if (isValid)
            {
                // 1. zapamiętuje atrybuty tekstowe wybranej ramki
                PrintUserFrame currentFrame = printUserFrameManager.getSelectedUserFrame();
                if (currentFrame != null)
                {
                    java.util.List<StringProperty> descValues = currentFrame.getValuesOfUnformatedDescriptions();
                    mapView.storeFreeTextAttributes(currentFrame.getName(), descValues);
                }
                // 2. zapamiętuje ostatnią pozycję
                lastDevice = getGraphicsConfiguration();
                lastPosition = getLocation();

                // 3. przełącza powrót do mapy
                doc.requestActivateMainWnd();

                // 4. zapamiętuje informacje po zamknięciu dialogu
                storeLastState();

                // 5. zapisuje konfigurację
                printUserFrameManager.saveConfiguration();

                // 6. dekonstruuje stos kontrolek
                doc.mapEventAdapter.getTagControl().removeAll();
                doc.mapObjectBag.fontRatio = 10;
                if (isPrintoutControlSet && printoutControl.descriptionVisibility != null)
                {
                    printoutControl.descriptionVisibility.moveDescriptionToOrginal(
                            (gim.tools.DescriptionControlListener.GlyphInfo.EditedMode.EDITED_IN_PRINTING),
                            EnumSet.of(
                                    gim.tools.DescriptionControlListener.GlyphInfo.EditedKind.AUTO_MOVE,
                                    gim.tools.DescriptionControlListener.GlyphInfo.EditedKind.CLONED_BY_USER,
                                    gim.tools.DescriptionControlListener.GlyphInfo.EditedKind.HIDDEN,
                                    gim.tools.DescriptionControlListener.GlyphInfo.EditedKind.NONE
                            ));
                }
                mapView.repaint(gim.adapter.MapObjectBag.PaintAction.Mode.Renew);

                // The application's raster is deleted only when a raster property was given and
                // the control's raster is drawn by the application.
                if (rasterProperty != null && printoutControl != null &&
                        printoutControl.getRaster().isAppDrawingRaster)
                {
                    gim.raster.RasterDrawParam.delete(0L);
                }

                mapView.setPrintoutDialogToNull();
                doc.mapEventAdapter.removeViewChangedListener(PrintoutDialog.this);
                super.closeDialog();
                doc.requestActivateMainWnd();
            }
        }
        catch (Throwable e)
        {
            log.log(java.util.logging.Level.CONFIG, "Błąd zamykania dialogu drukowania", e);
        }
    }


    @Override
    public void windowGainedFocus(java.awt.event.WindowEvent e)
    {
        // While the sheet is visible, show is enabled only when no PrintoutControl sits in the tag
        // control and print only when one does.
        if (printoutControl.isVisible())
        {
            GiDocument doc = GimDefaultImpl.getInstance().getDocument();
            boolean b = doc.mapEventAdapter.getTagControl().get(PrintoutControl.class) instanceof PrintoutControl;
            showSheetButton.setEnabled(!b);
            printButton.setEnabled(b);
        }
    }

    @Override
    public void windowLostFocus(java.awt.event.WindowEvent e)
    {
    }

    public void setDescriptionVisibility(boolean flag)
    {
        // A call before the panel is built does nothing.
        if (moveDescriptionCheckButton_1 != null)
            moveDescriptionCheckButton_1.setSelected(flag);
    }

    @Override
    public boolean getDescriptionVisibility()
    {
        boolean result = false;
        if (moveDescriptionCheckButton_1 != null)
        {
            result = moveDescriptionCheckButton_1.isSelected();
        }
        return result;
    }

    @Override
    public void updateTextViewTextFields(double xMin, double xMax, double yMin, double yMax, double scale, boolean doModifyBoundary)
    {
        // Extents are divided by scale and rounded; 150 map units at 0.5 shows 300. With
        // doModifyBoundary the chosen boundary takes the new extents in place.
        double xSize = xMax - xMin;
        double ySize = yMax - yMin;
        widthViewSizeField_1.setText(Long.toString(Math.round(xSize / scale)));
        heightViewSizeField_1.setText(Long.toString(Math.round(ySize / scale)));
        if (doModifyBoundary)
        {
            choosenBoundary.xMin = xMin;
            choosenBoundary.xMax = xMax;
            choosenBoundary.yMin = yMin;
            choosenBoundary.yMax = yMax;
        }
    }

    @Override
    public java.awt.print.PageFormat getPageFormat()
    {
        return pageFormat;
    }

    @Override
    public double getScale()
    {
        return scale;
    }

    @Override
    public void setScale(double scale)
    {
        this.scale = scale;
    }

    @Override
    public String getWaterMark()
    {
        return waterMark;
    }

    @Override
    public boolean isAlignmentMarking()
    {
        // True only when the range combo shows the area choice.
        return cmbAlignment_1.getSelectedIndex() != -1 && cmbAlignment_1.getSelectedItem().equals("Obszar");
    }

	//getters block
	@Override
	public DrawableSelection getDrawableTool() {
		return drawableTool;
	}

	@Override
	public MapObjectBag.RenderMode getRenderMode() {
		return renderMode;
	}

	public PrintUserConfiguration getPrintUserConfiguration() {
		return userConfiguration;
	}

	//methods - setters block
	private void setPageSize(String widthIn, String heightIn) {
		widthText_1.setText(widthIn);
		heightText_1.setText(heightIn);

	}

	@Override
	public void setPageSizeToViewSize() {
		String wv = widthViewSizeField_1.getText();
		String hv = heightViewSizeField_1.getText();
		String wp = widthText_1.getText();
		String hp = heightText_1.getText();
		int resultW = 0, resultH = 0;

		int wViewInt = new Integer(wv);
		int hViewInt = new Integer(hv);

		int wPageInt = new Integer(wp);
		int hPageInt = new Integer(hp);
		if (wPageInt < wViewInt)
			resultW = wViewInt;
		else
			resultW = wPageInt;
		if (hPageInt < hViewInt)
			resultH = hViewInt;
		else
			resultH = hPageInt;
	}

	@Override
	public void viewChanged(FlaggedBoundary newBoundary, FlaggedBoundary oldBoundary) {
	}

	public void initBoundaries(FlaggedBoundary graphicsToolBoundary, Boundary markedObjectsBoundary,
			FlaggedBoundary currentBoundary) {
		// Replaces the area and marked-object boundaries; choosenBoundary and the range combo are
		// not updated here.
		this.markedObjectsBoundary = markedObjectsBoundary;
		selectedAreaBoundary = graphicsToolBoundary;
	}

	@Override
	public PrintoutControl.Format.Orientation getOrientation() {
		return choosenOrientation.value;
	}

	//recalculates the view boundary according to the chosen alignment and refreshes the printout control
	public boolean reInitializePrintoutControl(double scale, Holder<PrintoutControl.Format> formatInOut,
			Holder<PrintoutControl.Format.Orientation> orientationInOut, Boundary boundary, boolean forceScale,
			boolean canModifyBoundary, UserLock userLock, boolean doNotModifyOrientation) {
		// Forces the frame scale or releases the scale controls, replaces the boundary by the
		// range choice and fits it to any locked size, then shows its size. With a control it
		// moves the view when allowed, either chooses a format or applies the typed paper size
		// under a FORMAT lock, and syncs the radios; frame settings are updated last.
		boolean result = true;
		try {
			GiDocument doc = GimDefaultImpl.getInstance().getDocument();
			if (lockScale)
				forceScale((int) (scale * 1000.), true);
			else
				forceScale(-1, true);

			Point2D.Double center = boundary.getCenter();
			// The range combo choice overrides the boundary passed in.
			if (cmbAlignment_1.getSelectedIndex() != -1 && cmbAlignment_1.getSelectedItem().equals("Obszar")) {
				boundary = new Boundary(selectedAreaBoundary.xMin, selectedAreaBoundary.yMin, selectedAreaBoundary.xMax,
						selectedAreaBoundary.yMax);
				center = selectedAreaBoundary.getCenter();
			} else if (cmbAlignment_1.getSelectedIndex() != -1
					&& cmbAlignment_1.getSelectedItem().equals("Zaznaczone obiekty")) {
				boundary = new Boundary(markedObjectsBoundary.xMin, markedObjectsBoundary.yMin,
						markedObjectsBoundary.xMax, markedObjectsBoundary.yMax);
				center = markedObjectsBoundary.getCenter();
			} else if (cmbAlignment_1.getSelectedIndex() != -1
					&& cmbAlignment_1.getSelectedItem().equals("Bie\u017c\u0105cy widok")) {
				boundary = doc.mapObjectBag.coordinateSystem.getBoundary();
				center = boundary.getCenter();
			}

			// Only a frame or application lock resizes the boundary around its centre.
			if (isViewSizeFixedByFrame || isViewAreaFixedByApp)
				modifyBoundaryToLockedSize(center, boundary);

			updateTextViewTextFields(boundary.xMin, boundary.xMax, boundary.yMin, boundary.yMax, scale, false);

			PrintoutControl.Format formatIn = formatInOut.value;
			PrintoutControl.Format.Orientation orientationIn = orientationInOut.value;
			if (formatIn != formatInOut.value)
				setFormatTo(formatInOut.value);
			if (orientationIn != orientationInOut.value)
				setCurrentOrientationInRadio(orientationInOut.value);

			if (isPrintoutControlSet) {
				if (canModifyBoundary) {
					changeView(boundary);
					printoutControl.refreshCrosses();
				}
				// Under a FORMAT lock the paper fields are parsed as they stand.
				if (userLock != UserLock.FORMAT)
					adjustFormatForPrintout(userLock);
				else
					changeSheetSize(new Integer(widthText_1.getText()).intValue(),
							new Integer(heightText_1.getText()).intValue());
				setCurrentOrientationInRadio(choosenOrientation.value);
			}

			PrintSettingsEvent printSettingsEvent = isPrintoutControlSet ? printoutControl.getPrintSettingsEvent()
					: getPrintSettingsEvent(boundary);
			printSettingsChanged(printSettingsEvent, true);

			if (isPrintoutControlSet && result)
				mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);
		} catch (Exception e) {
			log.log(Level.CONFIG, "B\u0142\u0105d rysowania printoutControl", e);
		}
		// Runs after the try even when it failed, so choosenBoundary follows the control.
		choosenBoundary = printoutControl.getRotatedViewBoundary();
		mapView.repaint(MapObjectBag.PaintAction.Mode.Renew);
		return result;
	}

	//resizes the boundary around the center to the locked view size
	private void modifyBoundaryToLockedSize(Point2D.Double center, Boundary boundary) {
		// Example: a locked size of 400 x 300 at scale 0.5 gives a 200 x 150 map-unit box around
		// the centre. Nothing changes unless a frame or the application fixes the size.
		if (lockedViewSize == null)
			calculateLockedViewSize();
		if (isViewSizeFixedByFrame || isViewAreaFixedByApp) {
			double dx = lockedViewSize.width / 2. * scale;
			double dy = lockedViewSize.height / 2. * scale;
			boundary.xMin = center.x - dx;
			boundary.yMin = center.y - dy;
			boundary.xMax = center.x + dx;
			boundary.yMax = center.y + dy;
		}
	}

	//calculate outer boundary (sizes in real meters on map)
	//according to format Boundary and scale
	private Boundary calculateOuterBoundary(PrintoutControl.Format format, Boundary boundary,
			PrintoutControl.Format.Orientation orticalOrientaion, double scale) {
		// A 200 x 300 paper at scale 0.5 gives a 100 x 150 map-unit box centred on the boundary.
		Point2D.Double center = boundary.getCenter();
		double dx = format.getHor(orticalOrientaion) / 2. * scale;
		double dy = format.getVer(orticalOrientaion) / 2. * scale;
		Boundary outerBoundary = new Boundary(center.x - dx, center.y - dy, center.x + dx, center.y + dy);
		return outerBoundary;
	}

	private void setOrientation(PrintoutControl.Format.Orientation orientation) {
		// The radios are set with listeners off, so the sheet is not turned.
		choosenOrientation.value = orientation;
		setAreListenersActive(false);

		orientationVerticalButton_1.setSelected(orientation == PrintoutControl.Format.Orientation.VER);
		orientationHorizontalButton_1.setSelected(orientation == PrintoutControl.Format.Orientation.HOR);

		setAreListenersActive(true);
	}

	/**
	 * Modifies the boundary so that its dimension(in meters) is the same as size(in pixels)
	 * @param size
	 * @param boundary
	 * @return
	 */
	private Boundary modifyBoundaryToDimension(Dimension size, Boundary boundary) {
		Point2D.Double center = boundary.getCenter();
		// Example: 800 x 500 at scale 0.5 gives 400 x 250 map units around the same centre. The
		// boundary is changed in place and also returned.
		double dx = size.width / 2. * scale;
		double dy = size.height / 2. * scale;
		boundary.xMin = center.x - dx;
		boundary.yMin = center.y - dy;
		boundary.xMax = center.x + dx;
		boundary.yMax = center.y + dy;
		return boundary;
	}

	@Override
	public PrintoutControl.Format getChoosenFormat() {
		return choosenFormat.value;
	}

	public boolean isCurrentFrameViewOrientationEditable() {
		return isCurrentFrameOrientationEditable;
	}

	//events block
	public void restore() {
		// Reapplies lastState: frame and clause, scale radio, printer, format, orientation with
		// listeners off, description moving and angle, then reinitializes without moving the view.
		// A scale matching no preset changes only the scale value, not the radios.
		if (lastState != null) {
			if (!isFrameFixed && frameList_1.getItemCount() > 0 && lastState.frameName != null) {
				frameList_1.setSelectedItem(lastState.frameName);
				frameSelected();
			}

			if (clauseComboBox_1.getItemCount() > 0 && lastState.frameClauseName != null) {
				clauseComboBox_1.setSelectedItem(lastState.frameClauseName);
				frameSelected();
				clauseComboBox_1.setSelectedItem(lastState.frameClauseName);

			}

			userLock = UserLock.NONE;

			// region ustawienie skali do wydruku
			scale = lastState.scale;
			calculateLockedViewSize();

			if (scale == 0.25)
				scale1to250Button_1.setSelected(true);
			else if (scale == 0.5)
				scale1to500Button_1.setSelected(true);
			else if (scale == 1.)
				scale1to1000Button_1.setSelected(true);
			else if (scale == 2.)
				scale1to2000Button_1.setSelected(true);
			else if (scale == 5.)
				scale1to5000Button_1.setSelected(true);
			else if (scale == 10.)
				scale1to10000Button_1.setSelected(true);
			// endregion

			for (int i = 0; i < printers.size(); i++) {
				PrinterProperties props = printers.get(i);
				if (props.name.equals(lastState.printer))
					cmbPrinter_1.setSelectedItem(lastState.printer);
			}
			choosenFormat.value = lastState.format;

			Media media = null;
			if (choosenFormat.value != PrintoutControl.Format.AX) {

				PrinterProperties props = printers.get(cmbPrinter_1.getSelectedIndex());
				Collection<MediaSizeName> medias = props.getSupportedPaperFormats().values();
				for (Iterator iterator = medias.iterator(); iterator.hasNext();) {
					Media candidate = (Media) iterator.next();

					if (choosenFormat.value.mediaName.equals(candidate.toString())) {
						media = candidate;
						break;
					}
				}

				if (media != null) {
					Dimension dim = props.getDimensions().get(media.toString().toUpperCase());
					if (dim == null) {
						PrinterUtils.loadDimensionAndMargins(media, props);
						dim = props.getDimension(media.toString().toUpperCase());
					}

					PrintoutControl.Format format = new PrintoutControl.Format(dim.width, dim.height, media.toString(),
							media.toString());
					cmbFormats_1.setSelectedItem(new FormatModel(media.toString(), media, format));
				}
			} else
				setUserFormat();
			choosenOrientation.value = lastState.orientation;
			if (choosenOrientation.value == PrintoutControl.Format.Orientation.HOR) {
				setAreListenersActive(false);
				orientationHorizontalButton_1.setSelected(true);
				setAreListenersActive(true);
			} else {
				setAreListenersActive(false);
				orientationVerticalButton_1.setSelected(true);
				setAreListenersActive(true);
			}

			// region ustawienie parametru moveTextAuto
			if (lastState.moveTextAuto) {
				moveDescriptionCheckButton_1.setSelected(true);
			} else
				moveDescriptionCheckButton_1.setSelected(false);
			// endregion

			currentAngle = lastState.angle;
			wasAngleFixed = lastState.wasAngleFixed;
			showCurrentAngle(currentAngle);

			reInitializePrintoutControl(scale, choosenFormat, choosenOrientation, choosenBoundary, false, false,
					userLock, !isCurrentFrameOrientationEditable);
		}
	}

	public void storeLastState() {
		// Orientation is read from the radios, boundaries from the control and the remaining
		// choices from the controls. Field texts are parsed with new Integer, so text that is not
		// a number throws NumberFormatException.
		if (lastState == null)
			lastState = new State();
		lastState.scale = scale;

		lastState.orientation = orientationHorizontalButton_1.isSelected() ? PrintoutControl.Format.Orientation.HOR
				: orientationVerticalButton_1.isSelected() ? PrintoutControl.Format.Orientation.VER
				: choosenOrientation.value;

		lastState.format = choosenFormat.value;
		double[] coords = printoutControl.getViewCoords();
		lastState.plainViewBoundary = new Boundary(coords[0], coords[1], coords[2], coords[3]);

		lastState.plainSheetBoundary = new Boundary(printoutControl.getPlainSheetBoundary());

		lastState.viewWidth = new Integer(widthViewSizeField_1.getText());
		lastState.viewHeight = new Integer(heightViewSizeField_1.getText());
		lastState.pageWidth = new Integer(widthText_1.getText());
		lastState.pageHeight = new Integer(heightText_1.getText());

		lastState.outerBoundary = isPrintoutControlSet ? printoutControl.getPlainSheetBoundary() : null;
		lastState.angle = currentAngle;
		lastState.wasAngleFixed = wasAngleFixed;
		lastState.zeroAngle = fixedAngle;

		if (frameList_1.getSelectedIndex() != -1)
			lastState.frameName = (IdentifiableObject) frameList_1.getSelectedItem();
		else
			lastState.frameName = null;

		lastState.viewKindIndex = cmbAlignment_1.getSelectedIndex();

		// The else belongs to the inner if; while the attributes panel is hidden the previous
		// clause name stays.
		if (attributesPanel.isVisible())
			if (clauseComboBox_1.getSelectedIndex() != -1)
				lastState.frameClauseName = (String) clauseComboBox_1.getSelectedItem();
			else
				lastState.frameClauseName = null;

		lastState.printColorNormal = printColorButton_1.isSelected();
		lastState.printColorCustom = customColorButton_1 != null ? customColorButton_1.isSelected() : false;
		// Colour mapping is stored only when custom colour is selected; otherwise the old mapping
		// stays in the state.
		if (customColorButton_1 != null && customColorButton_1.isSelected()) {
			lastState.printColorMapping = (cmbCustomColorConfiguration_1.getSelectedIndex() != -1) ?

					//set name of mapping
					((CustomColorsModel) cmbCustomColorConfiguration_1.getSelectedItem()).configName
					//if not set this to null - that will show, that there was no selected mapping
					: null;

			//set mapping

			lastState.printColorMappingMap = GimDefaultImpl.getInstance().getDocument().mapObjectBag.colorMapping;
		}

		lastState.moveTextAuto = moveDescriptionCheckButton_1.isSelected();

		lastState.printer = (String) cmbPrinter_1.getSelectedItem();

		lastState.moveAny = rbAnyPositionPrintout.isSelected();
		lastState.moveCenter = rbPositionCenterPrintout.isSelected();
		lastState.moveLeftBottom = rbLeftDownPositionPrintout.isSelected();
		// An empty offset field is stored as 0.
		lastState.leftBottomX = new Integer(txtPositionY_2.getText().length() == 0 ? "0" : txtPositionY_2.getText());
		lastState.leftBottomY = new Integer(txtPositionX_2.getText().length() == 0 ? "0" : txtPositionX_2.getText());

		// An empty custom field stores the current scale as a denominator, e.g. 0.5 becomes 500.
		lastState.customScale = new Integer(txtCustomScale_1.getText().length() == 0 ? "" + (int) (scale * 1000) : txtCustomScale_1.getText());
		lastState.isCustomScaleChosen = rbScaleToCustomButton_1.isSelected();
	}

	public static State getLastState() {
		return lastState;
	}

	@Override
	public PrintRasterProperty getRasterProperty() {
		return rasterProperty;
	}

	public void setRasterProperty(PrintRasterProperty rasterProperty) {
		this.rasterProperty = rasterProperty;
	}

	@Override
	public Area getSelectedArea() {
		return selectedArea;
	}

	@Override
	public boolean isSheetRotationAllowed() {
		// isAngleFixed is true when the angle field is read-only.
		return !isAngleFixed() && !cbBlockMapRange.isSelected();
	}

	public boolean isSheetRotationEditable() {
		return wasAngleFixed && !cbBlockMapRange.isSelected();
	}

	@Override
	public boolean isViewResizeAllowed() {
		return !isViewSizeFixedByFrame && !isViewAreaFixedByApp && !cbBlockMapRange.isSelected();
	}

	@Override
	public boolean isViewMoveAllowed() {
		return !isViewAreaFixedByApp && !cbBlockMapRange.isSelected();
	}

	@Override
	public boolean isViewUnrestricted() {
		return rbAnyPositionPrintout.isSelected();
	}

	@Override
	public boolean isPrintout90Rotated() {
		return rotatePrintout90CheckButton_1.isSelected();
	}

	public Long getReferenceObject() {
		return referenceObject;
	}

	public String getFramesFileLocation() {
		return framesFileLocation;
	}

	public void setReferenceObject(Long referenceObject) {
		this.referenceObject = referenceObject;
	}

	@Override
	public void updateFrameVariables(boolean updateOnlyLocalVariables) {
		// Sends the control's view points or the four corners of choosenBoundary in the order
		// min-min, min-max, max-max, max-min; the parameter is not read.
		printUserFrameManager.updateSelectedFrameVariables(true,
				isPrintoutControlSet ? printoutControl.getViewPoints() : new Point2D.Double[] {

						new Point2D.Double(choosenBoundary.xMin, choosenBoundary.yMin),
						new Point2D.Double(choosenBoundary.xMin, choosenBoundary.yMax),
						new Point2D.Double(choosenBoundary.xMax, choosenBoundary.yMax),
						new Point2D.Double(choosenBoundary.xMax, choosenBoundary.yMin) }

				, false);
	}

	public void setDoUpdateDatabaseVariables(boolean doUpdateFrameVariables) {
		this.doUpdateFrameVariables = doUpdateFrameVariables;
	}

	public void resetLastState() {
		lastState = null;
	}

	@Override
	public void setPageFormat(PageFormat pf) {
		this.pageFormat = pf;
	}

	private JPanel getPrinterPanel() {
		if (pnPrinterPanel == null) {
			pnPrinterPanel = new JPanel();
			pnPrinterPanel.setBorder(new CompoundBorder(new TitledBorder(null,
					"Drukarka", TitledBorder.LEFT, TitledBorder.TOP),
					new EmptyBorder(0, 0, 0, 0)));
			GridBagLayout gbl_pnPrinterPanel = new GridBagLayout();
			pnPrinterPanel.setLayout(gbl_pnPrinterPanel);

			cmbPrinter_1 = new JComboBox();
			cmbPrinter_1.setMaximumRowCount(15);
			GridBagConstraints gbc_cmbPrinter = new GridBagConstraints();
			gbc_cmbPrinter.insets = new Insets(-2, 3, 0, 5);
			gbc_cmbPrinter.weightx = 1.0;
			gbc_cmbPrinter.fill = GridBagConstraints.HORIZONTAL;
			gbc_cmbPrinter.gridx = 0;
			gbc_cmbPrinter.gridy = 0;
			pnPrinterPanel.add(cmbPrinter_1, gbc_cmbPrinter);

			GridBagConstraints gbc_btnPrinterProperties = new GridBagConstraints();
			gbc_btnPrinterProperties.insets = new Insets(-2, 0, 0, 3);
			gbc_btnPrinterProperties.gridx = 1;
			gbc_btnPrinterProperties.gridy = 0;
			pnPrinterPanel
					.add(getBtnPrinterProperties(), gbc_btnPrinterProperties);
			// Fills the attribute set from the dialog and opens the system dialog, then takes
			// orientation, colour, copies and quality from what was confirmed; paper size and tray
			// are handled in launchPrinterProperties.
			btnPrinterProperties.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (currentPrinterAset == null) {
						currentPrinterAset = new HashPrintRequestAttributeSet();
					}
					loadAsetFromDialog();
					boolean isOk = launchPrinterProperties();
					if (isOk) {
						if (currentPrinterAset.containsKey(Media.class)) {
							// TODO handle special media types - tray?
						}
						if (currentPrinterAset
								.containsKey(OrientationRequested.class)) {
							OrientationRequested orientation = (OrientationRequested) currentPrinterAset
									.get(OrientationRequested.class);
							setCurrentOrientationInRadio(orientation);
						}
						if (currentPrinterAset.containsKey(Chromaticity.class)) {
							chromacity = (Chromaticity) currentPrinterAset
									.get(Chromaticity.class);
						}
						if (currentPrinterAset.containsKey(Copies.class)) {
							copies = (Copies) currentPrinterAset.get(Copies.class);
						}
						if (currentPrinterAset.containsKey(PrintQuality.class)) {
							quality = (PrintQuality) currentPrinterAset
									.get(PrintQuality.class);
						}
					}
				}
			});
		}
		return pnPrinterPanel;
	}

	@Override
	public double getMarginLeft(PrintoutControl.Format format,
			PrintoutControl.Format.Orientation orientation) {
		// In landscape the portrait margins turn: left takes bottom, right takes top, top takes
		// left and bottom takes right.
		return orientation == PrintoutControl.Format.Orientation.VER ? getFormatMargin(format).getMarginLeft()
				: getFormatMargin(format).getMarginBottom();
	}

	@Override
	public double getMarginRight(PrintoutControl.Format format,
			PrintoutControl.Format.Orientation orientation) {
		return orientation == PrintoutControl.Format.Orientation.VER ? getFormatMargin(format).getMarginRight()
				: getFormatMargin(format).getMarginTop();
	}

	@Override
	public double getMarginTop(PrintoutControl.Format format,
			PrintoutControl.Format.Orientation orientation) {
		return orientation == PrintoutControl.Format.Orientation.VER ? getFormatMargin(format).getMarginTop()
				: getFormatMargin(format).getMarginLeft();
	}

	@Override
	public double getMarginBottom(PrintoutControl.Format format,
			PrintoutControl.Format.Orientation orientation) {
		return orientation == PrintoutControl.Format.Orientation.VER ? getFormatMargin(format).getMarginBottom()
				: getFormatMargin(format).getMarginRight();
	}

	public int getMarginBottom() {
		// Margins of the selected format, or of A4 when the last (user) item or nothing is
		// selected. The three following getters work the same way.
		PrinterProperties props = getPrinterProperties();
		if (cmbFormats_1.getSelectedIndex() != cmbFormats_1.getItemCount() - 1
				&& cmbFormats_1.getSelectedIndex() != -1) {
			FormatModel model = (FormatModel) cmbFormats_1.getSelectedItem();
			FormatMargins margins = props.getMarginsPerPaperFormats().get(
					model.name.toUpperCase());
			return margins.marginBottom;
		} else {
			FormatMargins margins = props.getMarginsPerPaperFormats().get(
					PrintoutControl.Format.A4.mediaName.toUpperCase());
			return margins.marginBottom;
		}
	}

	public int getMarginTop() {
		PrinterProperties props = getPrinterProperties();
		if (cmbFormats_1.getSelectedIndex() != cmbFormats_1.getItemCount() - 1
				&& cmbFormats_1.getSelectedIndex() != -1) {
			FormatModel model = (FormatModel) cmbFormats_1.getSelectedItem();
			FormatMargins margins = props.getMarginsPerPaperFormats().get(
					model.name.toUpperCase());
			return margins.marginTop;
		} else {
			FormatMargins margins = props.getMarginsPerPaperFormats().get(
					PrintoutControl.Format.A4.mediaName.toUpperCase());
			return margins.marginTop;
		}

	}

	public int getMarginLeft() {
		PrinterProperties props = getPrinterProperties();
		if (cmbFormats_1.getSelectedIndex() != cmbFormats_1.getItemCount() - 1
				&& cmbFormats_1.getSelectedIndex() != -1) {
			FormatModel model = (FormatModel) cmbFormats_1.getSelectedItem();
			FormatMargins margins = props.getMarginsPerPaperFormats().get(
					model.name.toUpperCase());
			return margins.marginLeft;
		} else {
			FormatMargins margins = props.getMarginsPerPaperFormats().get(
					PrintoutControl.Format.A4.mediaName.toUpperCase());
			return margins.marginLeft;
		}

	}

	public int getMarginRight() {
		PrinterProperties props = getPrinterProperties();
		if (cmbFormats_1.getSelectedIndex() != cmbFormats_1.getItemCount() - 1
				&& cmbFormats_1.getSelectedIndex() != -1) {
			FormatModel model = (FormatModel) cmbFormats_1.getSelectedItem();
			FormatMargins margins = props.getMarginsPerPaperFormats().get(
					model.name.toUpperCase());
			return margins.marginRight;
		} else {
			FormatMargins margins = props.getMarginsPerPaperFormats().get(
					PrintoutControl.Format.A4.mediaName.toUpperCase());
			return margins.marginRight;
		}

	}

	@Override
	public FormatMargins getFormatMargin(PrintoutControl.Format format) {
		FormatMargins margins;
		PrinterProperties props = getPrinterProperties();
		// AX is given the A4 margins.
		if (!format.formatName.equals(PrintoutControl.Format.AX.formatName)) {
			margins = props.getMarginsPerPaperFormats().get(
					format.mediaName.toUpperCase());
			return margins;
		} else {
			return props.getMarginsPerPaperFormats().get(
					PrintoutControl.Format.A4.mediaName.toUpperCase());
		}

	}

	public PrinterProperties getPrinterProperties() {
		// Finds the printer by the selected name; null when none matches.
		PrinterProperties prop = null;
		for (int i = 0; i < printers.size(); i++) {
			if (printers.get(i).name.equals(cmbPrinter_1.getSelectedItem())) {
				prop = printers.get(i);
				break;
			}
		}
		return prop;
	}

	public String getFramesErrors() {
		return errorParsingFrames;
	}



	@Override
	public double getCurrentAngle() {
		return currentAngle;
	}

	@Override
	public void setCurrentAngle(double angel) {
		currentAngle = angel;
	}

	private void loadColorMappingMap(List<CustomColorsModel> configs) {
		// Configuration names and types come as two parallel lists, matched by index.
		List<String> colorMapConfigArr = new ArrayList<String>();
		List<Integer> configTypeArr = new ArrayList<Integer>();
		MapaAccess.getInstance().getColorMappingConfigArr(colorMapConfigArr,
				configTypeArr);
		for (int i = 0; i < colorMapConfigArr.size(); i++) {
			CustomColorsModel model = new CustomColorsModel();
			model.configName = colorMapConfigArr.get(i);
			model.type = configTypeArr.get(i);
			Map<Integer, Integer> colorMapping = new HashMap<Integer, Integer>();
			MapaAccess.getInstance().getColorMappingArr(model.configName,
					model.type, colorMapping);
			model.mapping = colorMapping;
			configs.add(model);
		}

	}

	private void refreshColorMappingCombo() {
		// Reloads the configurations and keeps the previous selection when an equal one is still
		// listed, otherwise leaves none selected.
		CustomColorsModel currentModel = null;
		if (cmbCustomColorConfiguration_1.getSelectedIndex() != -1) {
			currentModel = (CustomColorsModel) cmbCustomColorConfiguration_1
					.getSelectedItem();
		}
		boolean wasOnList = false;
		colorConfigs.clear();
		cmbCustomColorConfiguration_1.removeAllItems();
		loadColorMappingMap(colorConfigs);
		// The listener is detached while items are added, because adding to an empty combo model
		// selects the first item, which would switch the colour mapping.
		cmbCustomColorConfiguration_1
				.removeActionListener(customColorChangeListener);
		for (int i = 0; i < colorConfigs.size(); i++) {
			cmbCustomColorConfiguration_1.addItem(colorConfigs.get(i));
			if (currentModel != null && colorConfigs.get(i).equals(currentModel))
				wasOnList = true;
		}
		cmbCustomColorConfiguration_1.addActionListener(customColorChangeListener);
		if (wasOnList)
			modelOfComboColorConf.setSelectedItem(currentModel);
		else
			cmbCustomColorConfiguration_1.setSelectedIndex(-1);
	}

	private void loadAsetFromDialog() {
		// Adds the media unless the set already holds a media that is not a size (such as a tray),
		// a printable area covering the whole media from 0,0, and the orientation, then derives
		// pageFormat.
		MediaSizeName mediaSizeName = getMediaSizeName();
		if (mediaSizeName != null) {
			Media mediaUsed = (Media) currentPrinterAset.get(Media.class);
			if (mediaUsed == null || mediaUsed instanceof MediaSizeName) // to
																			// leave
																			// tray
				currentPrinterAset.add(mediaSizeName);
			MediaSize mediaSize = MediaSize.getMediaSizeForName(mediaSizeName);
			currentPrinterAset.add(new MediaPrintableArea(0, 0, mediaSize
					.getX(MediaPrintableArea.INCH), mediaSize
					.getY(MediaPrintableArea.INCH), MediaPrintableArea.INCH));
		}
		currentPrinterAset.add(choosenOrientation.value == PrintoutControl.Format.Orientation.HOR ? OrientationRequested.LANDSCAPE
				: OrientationRequested.PORTRAIT);
		pageFormat = getPageFormatJava(currentPrinterAset);
	}

	private void selectPrinterJob() {
		// Binds a new job to the service whose name equals the selected printer; a failure shows a
		// message and logs it.
		PrintService[] services = PrinterJob.lookupPrintServices();
		if (services.length > 0) {
			String selectedPrinter = (String) cmbPrinter_1.getSelectedItem();
			for (int i=0; i<services.length; i++)
				if (selectedPrinter.equals(services[i].getName())) {
					printerJob = PrinterJob.getPrinterJob();
					printService = services[i];
					//printer changed
					try {
						printerJob.setPrintService(printService);
					} catch (PrinterException e) {
						JOptionPane
						.showMessageDialog(getParent(),
								"Błąd wyboru drukarki. "
										+ e.getMessage());
						log.log(Level.CONFIG, "Błąd drukowania", e);
						return;
					}
					break;
				}
		}
	}

	private boolean launchPrinterProperties() {
		// Opens the system print dialog at this dialog's position with a copy of the current
		// attributes. On confirm a chosen tray is wrapped as SunAlternateMedia, a chosen paper
		// size is selected in the combo, and all chosen attributes are merged. Returns whether the
		// dialog was confirmed.
		PrintService[] services = PrinterJob.lookupPrintServices();
		boolean selectionVisible = false;
		if (services.length > 0) {
			PrintService service;
			try {
				printerJob = PrinterJob.getPrinterJob();
				if (arePrintersLoaded && cmbPrinter_1 != null && cmbPrinter_1.getSelectedIndex() != -1) {
					String selectedPrinter = (String) cmbPrinter_1.getSelectedItem();
					for (int i=0; i<services.length; i++)
						if (selectedPrinter.equals(services[i].getName())) {
							printService = services[i];
							break;
						}
				} else {
					//default printer
					printService = PrintServiceLookup.lookupDefaultPrintService();
				}

				printerJob.setPrintService(printService);
				PrintRequestAttributeSet printerAset = new HashPrintRequestAttributeSet(
						this.currentPrinterAset);
				service = ServiceUI.printDialog(getGraphicsConfiguration(),
						this.getX(), this.getY(), new PrintService[] { printService },
						printService, null, printerAset);

				if (service != null) {
					Media mediaNow = (Media) printerAset.get(Media.class);
					// a chosen tray is passed on as SunAlternateMedia
					currentPrinterAset.remove(SunAlternateMedia.class);
					if (mediaNow instanceof MediaTray) {
						SunAlternateMedia sunMedia = new SunAlternateMedia(
								mediaNow);
						printerAset.add(sunMedia);
					}

					if (mediaNow != null && mediaNow instanceof MediaSizeName) {
						setCurrentMediaInCombo(mediaNow);
					}
					currentPrinterAset.addAll(printerAset);
				}
			} catch (Throwable pe) {
				JOptionPane.showMessageDialog(getParent(),
						"Błąd wydruku. " + pe.getMessage());
				log.log(Level.CONFIG, "Błąd drukowania", pe);
				return false;
			}
			selectionVisible = (service != null);
		}
		return selectionVisible;
	}

	private void setCurrentOrientationInRadio(PrintoutControl.Format.Orientation orientation) {
		// Maps the format orientation to a printing orientation; null stays null.
		setCurrentOrientationInRadio(orientation == PrintoutControl.Format.Orientation.HOR ? OrientationRequested.LANDSCAPE
				: orientation == PrintoutControl.Format.Orientation.VER ? OrientationRequested.PORTRAIT
						: null);
	}

	private void setCurrentOrientationInRadio(OrientationRequested orientation) {
		// doClick fires the orientation listener, so a changed orientation also turns the sheet.
		// The icon is set in every case, landscape for null.
		if (orientation == OrientationRequested.LANDSCAPE)
			orientationHorizontalButton_1.doClick();
		if (orientation == OrientationRequested.PORTRAIT)
			orientationVerticalButton_1.doClick();
		orientationLabel_1.setIcon(orientation == OrientationRequested.PORTRAIT ? orientationImageVer
				: orientationImageHor);
	}

	private void setCurrentMediaInCombo(Media mediaUsed) {
		// Selects the combo entry whose media name equals the given one, loading its size when not
		// cached.
		PrinterProperties props = printers.get(cmbPrinter_1.getSelectedIndex());
		Collection<MediaSizeName> medias = props.getSupportedPaperFormats()
				.values();
		for (Media media : medias) {
			if (mediaUsed.toString().equals(media.toString())) {
				Dimension dim = props.getDimensions().get(
						media.toString().toUpperCase());
				if (dim == null) {
					PrinterUtils.loadDimensionAndMargins(media, props);
					dim = props.getDimension(media.toString().toUpperCase());
				}
				PrintoutControl.Format formatInDb = new PrintoutControl.Format(dim.width, dim.height,
						media.toString(), media.toString());
				cmbFormats_1.setSelectedItem(new FormatModel(media.toString(), media, formatInDb));
			}
		}
	}

	

	/**
	 * Sets the fixed reference angle from the zero-angle field (or clears it
	 * when the field is empty or "0") and repaints the map.
	 */
	private void setZeroAngle() {
		if (txtAngleZero.getText().length() != 0 && !txtAngleZero.getText().equals("0")) {
			// Example: "100" grads becomes (400 − 100) · π/200 = 3π/2 radians and is shown again
			// as 100.
			double grads = new Double(txtAngleZero.getText());
			fixedAngle = getFormattedRadianAngle(grads);
			String gradsFormatted = getFormattedAngle(fixedAngle);
			txtAngleZero.setText(gradsFormatted); //format
			currentAngle = fixedAngle;
			showCurrentAngle(fixedAngle);
		} else {
			fixedAngle = null;
			currentAngle = 0.0;
			showCurrentAngle(currentAngle);
		}	
		mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);
	}

	private void changeSheetPosition() {
		// Moves the sheet to the bottom-left corner with offsets, or centres it when no corner is
		// set.
		if (isPrintoutControlSet) {
			PrintoutControl.Justify corner = getCorner();
			//only when the exact corner selected
			int x = corner != null ? getPaperXShiftFromControl() : 0;
			int y = corner != null ? getPaperYShiftFromControl() : 0;
			printoutControl.changeSheetPosition(corner, x, y);
			mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);
		}
	}

	private void rescalePrintoutControl(double oldScale, double newScale) {
		// Refits the sheet from the old to the new scale; on success the fields follow the
		// control, otherwise a message is shown.
		if (isPrintoutControlSet) {
			PrintoutControl.Justify corner = getCorner();
			int x = corner != null ? getPaperXShiftFromControl() : 0;
			int y = corner != null ? getPaperYShiftFromControl() : 0;
			boolean isSuccess = printoutControl.fitSheetToScale(corner, x, y,
				oldScale, newScale);
			if (isSuccess) {
				updateToPrintoutControlParameters();
				mapView.repaint(MapObjectBag.PaintAction.Mode.Renew);
			} else
				JOptionPane.showMessageDialog(getParent(),
						"Dopasowanie niemożliwe.");
		}	
	}



	private void updateFrameVariablesAndTable() {
		// Pushes the control's settings to the frame manager, then its variables, then refreshes
		// the table.
		PrintSettingsEvent printSettingsEvent = isPrintoutControlSet ? printoutControl
				.getPrintSettingsEvent() : getPrintSettingsEvent(choosenBoundary);
		printSettingsChanged(printSettingsEvent, false);
		updateFrameVariables(false);
		updateFrameTable();
	}



	/**
	 * Change sheet size and update parameters in the PrintoutControl
	 */
	private void changeSheetSize(long width, long height) {
			// Uses printoutControl directly, so the control must already exist.
			PrintoutControl.Justify corner = getCorner();
			int x = corner != null ? getPaperXShiftFromControl() : 0;
			int y = corner != null ? getPaperYShiftFromControl() : 0;
			printoutControl.changeSheetSize(corner, x, y, width, height);
			updateFrameVariablesAndTable();
			mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);
	}

	private void changeView(Boundary boundary) {
			// Sets the control's view to the boundary and copies the new sizes back into the
			// fields.
			printoutControl.initViewArea(boundary);
			updateToPrintoutControlParameters();
			mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);
	}

	private void changeViewSize(long width, long height) {
			// Resizes the view with the corner and offsets, then refreshes frame variables and the
			// fields.
			PrintoutControl.Justify corner = getCorner();
			int x = corner != null ? getPaperXShiftFromControl() : 0;
			int y = corner != null ? getPaperYShiftFromControl() : 0;
			printoutControl.changeViewSize(corner, x, y, width,
					height);
			updateFrameVariablesAndTable();
			updateToPrintoutControlParameters();
			mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);
	}

	private long[] getSheetSizeWithShiftProposal() {
		// The minimal sheet for the view plus margins: 180 x 250 with margins 3 + 9 and 10 + 60
		// gives 192 x 320. A pair of zero margins adds nothing.
		int xShift = getPaperXShiftFromControl();
		int yShift = getPaperYShiftFromControl();
		long[] fullViewSize = printoutControl.getMinimalSheetSize(getCorner(), xShift, yShift);
		int mb = getMarginBottom();
		int mt = getMarginTop();
		int ml = getMarginLeft();
		int mr = getMarginRight();
		if (mb > 0 || mt > 0) {
			fullViewSize[1] = fullViewSize[1] + mb + mt;
		}
		if (ml > 0 || mr > 0) {
			fullViewSize[0] = fullViewSize[0] + ml + mr;
		}
		return fullViewSize;
	}

    // Ustawia format papieru dla wydruku; jesli format nie jest zablokowany,
    // automatycznie jest ustawiany format i orientacja papieru takie by ramka
    // wydruku byla jak najbardziej wypelniona.
    private void adjustFormatForPrintout(UserLock lock) {
        // A null lock counts as unlocked; the sheet is always resized to the chosen format in the
        // chosen orientation.
        if (lock == null || lock != UserLock.FORMAT) {
            long[] sheetSizeProposal = getSheetSizeWithShiftProposal();
            adjustFormat(sheetSizeProposal[0], sheetSizeProposal[1], isCurrentFrameOrientationEditable);
        }
        changeSheetSize(choosenFormat.value.getHor(choosenOrientation.value),
                choosenFormat.value.getVer(choosenOrientation.value));
    }

    @Override
    public PrintoutControl.Justify getCorner() {
        // Only bottom-left gives a corner; centre and any position give null.
        return rbLeftDownPositionPrintout.isSelected() ? PrintoutControl.Justify.BottomLeft : null;
    }

    @Override
    public int[] getShift() {
        PrintoutControl.Justify corner = getCorner();
        int x = 0, y = 0;
        try {
            // Offsets that are not numbers are logged and give 0.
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
        // The X offset is read from txtPositionY_2, which sits in the X row.
        return Integer.parseInt(txtPositionY_2.getText());
    }

    private int getPaperYShiftFromControl() throws NumberFormatException {
        // The Y offset is read from txtPositionX_2, which sits in the Y row.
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
        // Listeners are attached again from the maps; a field with no entry gets none.
        KeyListener key = keyListenersMap.get(component);
        if (key != null) component.addKeyListener(key);
        FocusListener focus = focusListenersMap.get(component);
        if (focus != null) component.addFocusListener(focus);
    }

    // aktualizuje pola rozmiarow widoku oraz wydruku wartosciami z printoutControl
    @Override
    public void updateToPrintoutControlParameters() {
        // Listeners are detached around the writes and attached again afterwards.
        long[] viewSizes = printoutControl.getViewSize();
        disableListeners(widthViewSizeField_1);
        disableListeners(heightViewSizeField_1);
        widthViewSizeField_1.setText("" + viewSizes[0]);
        heightViewSizeField_1.setText("" + viewSizes[1]);
        enableListeners(widthViewSizeField_1);
        enableListeners(heightViewSizeField_1);

        long[] printSizes = printoutControl.getPrintoutSize();
        txtMapRangeWithFrameWidth_1.setText("" + printSizes[0]);
        txtMapRangeWithFrameHeight_1.setText("" + printSizes[1]);
    }

    private boolean matchesInteger(boolean isPositive, String value) {
        // Positive mode accepts digits only; otherwise a leading minus is allowed.
        if (isPositive) return value.matches("[0-9]+");
        else return value.matches("^[-]?[0-9]+");
    }

    // waliduje czy wartosc w polu tekstowym textField jest liczba calkowita
    // jesli nie wstawia w jej miejsce wartosc valueWhenNotMatched jesli ta jest rozna od null
    // lub wartosc defaultValue jesli ta jest rozna od null. w przeciwnym wypadku
    // pozostawia puste pole jesli enableEmptyValue jest true, lub wstawia wartosc 0
    private void validateInteger(Object textField, Integer valueWhenNotMatched,
                                 Integer defaultValue, boolean enableEmptyValue, boolean isPositive) {
        // Example: "abc" with valueWhenNotMatched 500 becomes "500"; an empty field with
        // enableEmptyValue true stays empty.
        JTextField field = (JTextField) textField;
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
        if (isPositive) return value.matches("[0-9]+(\\.[0-9]+)?");
        else return value.matches("^[-]?[0-9]+(\\.[0-9]+)?");
    }

    // tworzy dla aktualnych opcji nowy printoutControl
    private void initializePrintoutControl() {
        // outerBoundary is computed only the first time. The control is created and marked set,
        // reinitialized without moving the view, given the frame's symbols plus any raster, hooked
        // into the map, and its sizes copied to the fields.
        boolean isNewOuterBoundary = (outerBoundary == null);
        if (isNewOuterBoundary) { // jesli jeszcze nie obliczono outerBoundary
            outerBoundary = calculateOuterBoundary(choosenFormat.value, choosenBoundary, choosenOrientation.value, scale);
        }
        printoutControl = new PrintoutControl(outerBoundary, choosenBoundary, this, outputAction, mapView);
        setPrintoutControlIsSet();
        reInitializePrintoutControl(scale, choosenFormat,
                choosenOrientation, choosenBoundary, false,
                false, userLock, !isCurrentFrameOrientationEditable);

        // ustawiamy elementy ramki wydruku
        if (selUserFrame != null) {
            List<IPrintItem> list = printUserFrameManager.getAllSelectedSymbols(selUserFrame);
            if (printoutControl.getRaster() != null) list.add(printoutControl.getRaster());
            printoutControl.setFrameItems(list);
        } else {
            List<IPrintItem> list = new ArrayList<IPrintItem>();
            if (printoutControl.getRaster() != null) list.add(printoutControl.getRaster());
            printoutControl.setFrameItems(list);
        }
        HookUpPrintoutControl(printoutControl);
        // ustawiamy automatycznie wartosci widocznego obszaru
        updateToPrintoutControlParameters();
    }

    private void togglAttributesButton() {
        // Flips the attributes column and the button caption between >> and <<.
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
        // With data, the column follows the visible flag; without data it is hidden and the button
        // disabled.
        if (isAttributesPanelWithData && isAttributesPanelVisible) {
            btnShowHideTable.setText("<<");
            btnShowHideTable.setEnabled(true);
            setAttributePanelVisibility(true);
        } else if (isAttributesPanelWithData && !isAttributesPanelVisible) {
            btnShowHideTable.setText(">>");
            btnShowHideTable.setEnabled(true);
            setAttributePanelVisibility(false);
        } else if (!isAttributesPanelWithData) {
            btnShowHideTable.setEnabled(false);
            btnShowHideTable.setText(">>");
            setAttributePanelVisibility(false);
        }
    }

    private void setAttributePanelVisibility(boolean setVisible) {
        // Sizes the column like frameSelected does, sets its visibility and repacks at the same
        // location.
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
        // True when the last combo item, the user format, is selected.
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
        // After activateCustomScaleListeners has run once, the custom text field also carries
        // scaleChanged as an action listener, so Enter there fires it too.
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
        // The angle counts as fixed whenever its field is read-only.
        return !txtAngleZero.isEditable();
    }

    // ustawia okno na ostatnio zapamietanej pozycji, jesli istnieje i dotyczy tego samego
    // urzadzenia graficznego; w przeciwnym wypadku na pozycji 0,0
    public void useLastPosition() {
        // Restores the position only on the same screen configuration; otherwise the dialog goes
        // to 0,0.
        if (lastPosition != null && lastDevice != null && getLastGraphicsConfiguration().equals(lastDevice)) {
            setLocation(lastPosition);
        } else {
            setLocation(new Point(0, 0));
        }
    }

    // zwraca ostatnie urzadzenie graficzne na ktorym wyswietlono dialog
    public static GraphicsConfiguration getLastGraphicsConfiguration() {
        // gciLast ends as the default configuration of the last screen device and is returned when
        // nothing matches; with no screens the result is null.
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
                gci = gc[i];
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
        // Listeners are off while the vertical radio is set, so the sheet is not turned; the
        // radios are then disabled.
        if (isUserFormat()) {

            choosenFormat.value = PrintoutControl.Format.AX;
            choosenOrientation.value = PrintoutControl.Format.Orientation.VER;
            setAreListenersActive(false);
            orientationVerticalButton_1.setSelected(true);
            orientationLabel_1.setIcon(choosenOrientation.value == PrintoutControl.Format.Orientation.VER ?
                    orientationImageVer : orientationImageHor);
            updateOrientationRadios(false);
            setAreListenersActive(true);

        } else {
            updateOrientationRadios(true);
        }
    }

    /**
     * Choosing a clause tells the frame manager, warns when its symbol is missing and refreshes
     * the control's frame items; clearing the selection restores the frame's own items plus any
     * raster.
     */
    private static class ComboClauseListener implements ActionListener {
        PrintoutDialog dialog;

        public ComboClauseListener(PrintoutDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            JComboBox cb = (JComboBox) e.getSource();
            List<IPrintItem> list = null;
            if (cb.getSelectedIndex() != -1) {
                String clauseName = (String) cb.getSelectedItem();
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
                    list = dialog.selUserFrame.getItems();
                    if (dialog.printoutControl.getRaster() != null)
                        list.add(dialog.printoutControl.getRaster());
                    dialog.printoutControl.setFrameItems(list);
                }
            }
            dialog.mapView.repaint(MapObjectBag.PaintAction.Mode.Plain);
        }
    }

}
