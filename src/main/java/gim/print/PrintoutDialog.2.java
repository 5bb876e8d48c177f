package gim.print;

import gim.GimDefaultImpl;
import gim.JavaToCBridge;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.meta.GiDocument;
import gim.printer.PrinterProperties;
import gim.printer.PrinterUtils;
import gim.tools.DrawableSelection;
import gim.tools.PrintData;
import gim.tools.PrintSettingsListener;
import gim.tools.PrintoutControl;
import gim.tools.SelectionTerminatedNotification;
import gim.tools.ViewChangedListener;
import gim.util.GraphicsTransaction;
import gim.util.PrintRasterProperty;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.xml.ws.Holder;

/**
 * Okno dialogowe wyboru parametrów drukowania mapy
 *
 */
public class PrintoutDialog extends BaseDialog implements PrintSettingsListener,
        WindowFocusListener, PrintData, ViewChangedListener {

    public static GraphicsConfiguration lastDevice = null;
    private static final Logger log = Logger.getLogger(PrintoutDialog.class.getPackage().getName());
    List<PrinterProperties> printers = null;
    private JComboBox frameList_1;
    private JComboBox clauseComboBox_1;
    private JRadioButton scale1to250Button_1;
    private JRadioButton scale1to500Button_1;
    private JRadioButton scale1to1000Button_1;
    private JRadioButton scale1to2000Button_1;
    private JRadioButton scale1to5000Button_1;
    private JRadioButton scale1to10000Button_1;
    private JRadioButton rbScaleToCustomButton_1;
    private JTextField txtCustomScale_1;
    private JTextField widthText_1;
    private JTextField heightText_1;
    private static ImageIcon orientationImageVer = null;
    private static ImageIcon orientationImageHor = null;
    private static ImageIcon orientationImageAng = null;
    private JRadioButton orientationHorizontalButton_1;
    private JRadioButton orientationVerticalButton_1;
    private int cmbAlignmentIdx = -1;
    private JRadioButton printMonoButton_1;
    private JRadioButton printColorButton_1;
    private JRadioButton customColorButton_1;
    private JComboBox cmbCustomColorConfiguration_1;
    private JButton btCustomizeColors_1;
    public PrintoutControl printoutControl = null;
    public DrawableSelection drawableTool = null;
    private Set<Long> noClippedHandents;
    private Boundary markedObjectsBoundary = null;
    private Boundary selectedAreaBoundary = null;
    private Area selectedArea = null;
    private JComboBox cmbPrinter_1;
    private FormatComboBox cmbFormats_1;
    private Boundary choosenBoundary = null;
    private Holder<PrintoutControl.Format> choosenFormat = new Holder<>(PrintoutControl.Format.A4);
    private Holder<PrintoutControl.Format.Orientation> choosenOrientation = new Holder<>(PrintoutControl.Format.Orientation.VER);
    public double scale = 0.5;
    public double originalScale;
    private String frameClauseName = null;
    private boolean moveTextAuto = false;
    private IAppPrintoutControl mapView = null;

    public String waterMark = null;
    public MapObjectBag.RenderMode renderMode = MapObjectBag.RenderMode.PrintMono;
    private JTextField widthViewSizeField_1;
    private JTextField heightViewSizeField_1;
    private JTextField txtPositionY_2;
    private JTextField txtPositionX_2;
    private Double fixedAngle = null;
    private boolean wasAngleFixed = false;
    private double currentAngle = 0.0;

    public enum UserLock {

        NONE,
        ORIENTATION,
        FORMAT,
        SCALE
    }
    private UserLock userLock = UserLock.SCALE;

    private static State lastState = null;
    private PrintUserFrameManager printUserFrameManager = null;
    private PrintUserConfiguration userConfiguration = null;
    private boolean isCurrentFrameOrientationEditable = true;
    private SelectionTerminatedNotification.OutputAction outputAction;
    private boolean isViewAreaFixedByApp;
    private boolean isViewSizeFixedByFrame = false;
    private PrintRasterProperty rasterProperty;
    private boolean isFrameFixed;
    private Long referenceObject;
    private String framesFileLocation = null;
    private boolean isChooseObjectIdEnabled = true;
    private boolean doUpdateFrameVariables;
    private boolean isDuringConstruction = true;

    private JCheckBox cbBlockMapRange;
    private JRadioButton rbPositionCenterPrintout;
    private JRadioButton rbAnyPositionPrintout;
    private JRadioButton rbLeftDownPositionPrintout;
    private JTextField txtAngleZero;
    private JComboBox cmbAlignment_1;

    public PrintoutDialog(Window parent, IAppPrintoutControl mapView, DrawableSelection drawableTool,
            Set<Long> noClippedHandents, Long referenceObject, Area selectedArea,
            Boundary markedObjectsBoundary, int scale, Double alfa,
            PrintUserConfiguration userConfiguration, SelectionTerminatedNotification.OutputAction outputAction,
            String fixedUserFrame, boolean isViewAreaFixedByApp, PrintRasterProperty printRasterProperty, String framesFileLocation) throws Exception {
        // The device is kept in a static field, so the next dialog opens on the same screen.
        super(parent, getLastGraphicsConfiguration());
        lastDevice = getLastGraphicsConfiguration();
        GiDocument doc = GimDefaultImpl.getInstance().getDocument();
        String frameName = null;
        if (lastState != null) {
            // Mono is used only when neither normal nor custom colour was chosen last time. Custom
            // colour counts as PrintColor.
            renderMode = (!lastState.printColorNormal && !lastState.printColorCustom) ? MapObjectBag.RenderMode.PrintMono : MapObjectBag.RenderMode.PrintColor;
            moveTextAuto = lastState.moveTextAuto;
            // The last dialog state is restored only when the caller passes no area, no marked
            // objects, no non-empty no-clip set and no fixed frame. Otherwise the caller's input
            // decides the range. The render mode and moveTextAuto above are restored in every
            // case.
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
                    currentAngle = lastState.angle;
                }
                wasAngleFixed = lastState.wasAngleFixed;
            }
        }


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
        // The scale argument is a scale denominator, stored in thousands. For example, 500 becomes
        // 0.5 and 2000 becomes 2.0. A value of 0 falls back to 0.5, which is 1:500.
        this.scale = (scale != 0) ? (scale / 1000.0) : 0.5;
        this.waterMark = mapView.getWatermark();

        this.mapView = mapView;

        this.selectedArea = selectedArea;
        this.markedObjectsBoundary = markedObjectsBoundary;

        if (selectedArea != null) {
            if (alfa != null) {
                // Rotating by -alfa brings the area into the sheet's own axes, so getBounds2D
                // gives the box along the rotated sheet. The same alfa then becomes the fixed
                // sheet angle.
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
            GraphicsTransaction graphicsTransaction = GimDefaultImpl.getInstance().getDocument().getGraphicsTransaction();
            // The no-clip objects are measured with the same -alfa rotation, so their box is in
            // the same frame as the selected area box before the two are aggregated. A missing
            // graphics transaction leaves selectedAreaBoundary as it was.
            Boundary noClippedItemsBoundary = (graphicsTransaction != null) ? graphicsTransaction.getBoundaryForHandents(noClippedHandents, -(alfa == null ? 0 : alfa)) : null;
            if (selectedAreaBoundary != null) {
                if (noClippedItemsBoundary != null) {
                    selectedAreaBoundary.aggregate(noClippedItemsBoundary);
                }
            } else {
                selectedAreaBoundary = noClippedItemsBoundary;
            }
        }

        // The rotation is recorded after aggregation, so it applies to the combined box.
        if (alfa != null && selectedAreaBoundary != null) {
            selectedAreaBoundary.setRotated(alfa);
        }

        // Only the field is cleared. The checks further down still read the constructor parameter,
        // so they see the area the caller passed.
        if (!isViewAreaFixedByApp) {
            this.selectedArea = null;
        }
        // Copies are made so that later changes to choosenBoundary do not alter
        // selectedAreaBoundary or the caller's markedObjectsBoundary. The selected area takes
        // priority over the marked objects. If neither is given, the value stays null.
        choosenBoundary = (selectedAreaBoundary != null ? new Boundary(selectedAreaBoundary.xMin, selectedAreaBoundary.yMin, selectedAreaBoundary.xMax, selectedAreaBoundary.yMax)
                : (markedObjectsBoundary != null ? new Boundary(markedObjectsBoundary.xMin, markedObjectsBoundary.yMin, markedObjectsBoundary.xMax, markedObjectsBoundary.yMax)
                : choosenBoundary));
        // The whole coordinate system range is the default only on the first opening. With a saved
        // state, the range is rebuilt from plainViewBoundary further down.
        if (lastState == null && choosenBoundary == null) {

            choosenBoundary = doc.mapObjectBag.coordinateSystem.getBoundary();
            cmbAlignmentIdx = -1;
        }
        // initialize() creates the components, so no widget may be touched before this call.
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
                // The restored view keeps last time's width and height but is re-centred on the
                // current screen range. userLock is FORMAT while the saved page size is applied.
                this.choosenBoundary = new Boundary(boundaryOfScreen.getCenter(), lastState.plainViewBoundary.getXdist(), lastState.plainViewBoundary.getYdist());
                userLock = UserLock.FORMAT;
                widthText_1.setText("" + lastState.pageWidth);
                heightText_1.setText("" + lastState.pageHeight);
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

            if (clauseComboBox_1.getItemCount() > 0) {
                if (lastState.frameClauseName != null) {
                    clauseComboBox_1.setSelectedItem(lastState.frameClauseName);
                    // frameSelected() is called between the two selections, and the clause is
                    // selected again afterwards so the saved clause stays chosen.
                    frameSelected();
                    clauseComboBox_1.setSelectedItem(lastState.frameClauseName);
                }
            }

            rbScaleToCustomButton_1.setSelected(false);
            txtCustomScale_1.setText("");

            calculateLockedViewSize();

            // Exact double comparison works here because each preset is the int denominator
            // divided by 1000.0, which gives exactly 0.25, 0.5, 1, 2, 5 or 10. Any other value
            // goes to the custom field as the denominator, so 0.75 is shown as "750".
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
                // The view size equals the boundary extent divided by the scale. For example, an
                // extent of 400 at scale 0.5 shows 800.
                widthViewSizeField_1.setText("" + (int) (choosenBoundary.getXdist() / this.scale));
                heightViewSizeField_1.setText("" + (int) (choosenBoundary.getYdist() / this.scale));
            }


            for (int i = 0; i < printers.size(); i++) {
                PrinterProperties props = printers.get(i);
                if (props.name.equals(lastState.printer)) {
                    cmbPrinter_1.setSelectedItem(lastState.printer);
                }
            }

            choosenFormat.value = lastState.format;



            if (choosenFormat.value != PrintoutControl.Format.AX) {
                // This needs a selected printer, because the index is used directly. Formats are
                // matched by comparing mediaName with the media's string form.
                PrinterProperties props = printers.get(cmbPrinter_1.getSelectedIndex());
                Collection<MediaSizeName> medias = props.getSupportedPaperFormats().values();

                for (Media media : medias) {
                    if (choosenFormat.value.mediaName.equals(media.toString())) {
                        Dimension dim = props.getDimension(media.toString().toUpperCase());
                        PrintoutControl.Format format = null;
                        // When the printer has no dimension cached for this media yet,
                        // PrinterUtils loads the dimension and margins into props before it is
                        // read again.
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
                // AX is the user-defined format taken from the width and height fields.
                setUserFormat();
            }
            choosenOrientation.value = lastState.orientation;

            if (choosenOrientation.value == PrintoutControl.Format.Orientation.HOR) {
                orientationHorizontalButton_1.setSelected(true);
            } else {
                orientationVerticalButton_1.setSelected(true);
            }
            rbAnyPositionPrintout.setSelected(lastState.moveAny);
            rbPositionCenterPrintout.setSelected(lastState.moveCenter);
            rbLeftDownPositionPrintout.setSelected(lastState.moveLeftBottom);

            txtPositionY_2.setEditable(rbLeftDownPositionPrintout.isSelected());
            txtPositionX_2.setEditable(rbLeftDownPositionPrintout.isSelected());
            txtPositionY_2.setText("" + lastState.leftBottomX);
            txtPositionX_2.setText("" + lastState.leftBottomY);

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
            initializePrintoutControl();
        }

        if (selectedArea != null && alfa != null) {
            txtAngleZero.setText(getFormattedAngle(alfa));
            txtAngleZero.setEditable(isSheetRotationEditable());
        }

        // This is recorded after the saved state is restored, so it holds the scale the dialog
        // actually opened with.
        originalScale = this.scale;

        showCurrentAngle(currentAngle);




        // The control is rebuilt once with the final scale, format, orientation and range.
        // Orientation is locked when the current frame does not allow changing it.
        reInitializePrintoutControl(this.scale, choosenFormat, choosenOrientation, choosenBoundary, true, false, userLock, !isCurrentFrameOrientationEditable);
        updateToPrintoutControlParameters();

        this.outputAction = outputAction;
        doc.mapEventAdapter.addViewChangedListener(this);

        this.isFrameFixed = (fixedUserFrame != null && fixedUserFrame.length() > 0);

        if (isFrameFixed) {
            frameList_1.setEnabled(false);
            frameName = fixedUserFrame;

        }

        // A fixed frame overrides the frame name restored from the last state. frameSelected()
        // runs for each list item whose text matches.
        if (frameName != null) {
            for (int i = 0; i < frameList_1.getItemCount(); i++) {
                IdentifiableObject item = (IdentifiableObject) frameList_1.getItemAt(i);
                if (item.getText().equals(frameName)) {
                    frameList_1.setSelectedItem(item);
                    frameSelected();
                }
            }



        }

        // When the application fixes the area, alignment is pinned to "Obszar". The option to fit
        // to the paper format is removed and the view size fields are made read-only, so the range
        // cannot change.
        if (selectedArea != null && isViewAreaFixedByApp) {
            cmbAlignment_1.setEnabled(false);
            cmbAlignment_1.setSelectedItem("Obszar");
            cbBlockMapRange.setEnabled(false);
            cbBlockMapRange.setSelected(true);
            widthViewSizeField_1.setEditable(false);
            heightViewSizeField_1.setEditable(false);
            cmbAlignment_1.removeItem("Dopasuj do formatu papieru");
        }

        addWindowFocusListener(new WindowAdapter() {

            @Override
            public void windowGainedFocus(WindowEvent e) {
                // Frame variables are refreshed each time the dialog regains focus.
                updateFrameVariables(false);
            }
        });


        // domyślny zakres widoku nie może przekraczać 800 x 500
        if (lastState == null && !isViewAreaFixedByApp && !isViewSizeFixedByFrame) {
            // The limit applies only on the first opening and only when neither the application
            // nor a frame fixes the size. For example, 1200 x 400 becomes 800 x 400, and the
            // boundary and control are then rebuilt. A fixed frame is re-applied to the new range.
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
        // These flags are switched only at the end, so anything that checks them during setup sees
        // construction still in progress and skips frame variable updates.
        doUpdateFrameVariables = true;
        isDuringConstruction = false;
        if (lastState != null && lastState.moveTextAuto) {
            moveTextAuto = lastState.moveTextAuto;
        }

        // The SCALE lock set at declaration, or FORMAT when a view is restored, lasts only through
        // construction. After that the user changes nothing locked.
        userLock = UserLock.NONE;
    }

    private void initialize() throws Exception {
        // The icons are static but are loaded again for every dialog.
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
        // The location is saved before pack() and restored afterwards, so resizing does not move
        // the dialog.
        Point loc = getLocation();
        pack();
        setLocation(loc);
    }

    /**
     * Returns true when any item equals the given text. The item's equals is called, so items must
     * not be null.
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


        // A null orientation falls back to the orientation currently chosen.
        if (pageOrientation == null) {
            pageOrientation = choosenOrientation.value;
        }
        // Together with Math.floor this cuts off the fraction, so 210.9 is shown as "210".
        NumberFormat formatter = new DecimalFormat("#0");

        try {
            // The vertical extent fills the height field and the horizontal extent fills the width
            // field, both for the given orientation.
            String ver = formatter.format(Math.floor(formatIn.value.getVer(pageOrientation)));
            heightText_1.setText(ver);
            String hor = formatter.format(Math.floor(formatIn.value.getHor(pageOrientation)));
            widthText_1.setText(hor);
        } catch (Exception e) {
            // On failure the error is logged at CONFIG and the fields keep whatever text they
            // already had.
            log.log(Level.CONFIG, "Błąd ustawiania pól z rozmiarem papieru", e);
        }


    }
}
