package gim.print;

import gim.GimDefaultImpl;
import gim.graph.PrintUserFrame;
import gim.graph.SymbolParsed;
import gim.meta.GiDocument;
import gim.tools.IPrintItem;
import gim.tools.PrintoutControl;
import gim.util.PrintRasterProperty;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Map;
import javax.xml.ws.Holder;

public class PrintoutDialog extends BaseDialog
        implements gim.tools.PrintSettingsListener, java.awt.event.WindowFocusListener, gim.tools.PrintData, gim.tools.ViewChangedListener
{
    /**
     * Static, so the value is shared by all dialog instances and kept after this one closes.
     */
    public static java.awt.GraphicsConfiguration lastDevice = null;

    private static java.awt.Point lastPosition = null;

    private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger(PrintoutDialog.class.getPackage().getName());
    private javax.swing.JLabel clauseLabel_1;
    private javax.swing.JComboBox clauseComboBox_1;
    private javax.swing.JButton showSheetButton = null;
    private javax.swing.JButton printButton = null;
    private javax.swing.JPanel framePanel = null;
    private javax.swing.JPanel scalePanel = null;
    private javax.swing.JPanel formatPanel = null;
    private javax.swing.JPanel orientationPanel = null;
    private javax.swing.JPanel attributesPanel = null;
    private javax.swing.JPanel pnChooseObjectPanel = null;
    private javax.swing.JButton btChooseObject_1;

    private javax.swing.table.DefaultTableModel dataModel = null;


    private javax.swing.JComboBox frameList_1;
    private javax.swing.JTable attributesTable_1;

    public PrintoutControl printoutControl = null;

    private gim.core.Boundary selectedAreaBoundary = null;
    private gim.core.Boundary choosenBoundary = null;
    /**
     * The defaults are A4, vertical orientation and a scale of 0.5, which decodeScale treats as
     * 1:500.
     */
    private Holder<PrintoutControl.Format> choosenFormat = new Holder<PrintoutControl.Format>(PrintoutControl.Format.A4);
    private Holder<PrintoutControl.Format.Orientation> choosenOrientation = new Holder<PrintoutControl.Format.Orientation>(PrintoutControl.Format.Orientation.VER);
    public double scale = 0.5;
    private String frameClauseName = null;
    private IAppPrintoutControl mapView = null;

    public String waterMark = null;

    public java.awt.print.PageFormat pageFormat = null;

    private javax.swing.JCheckBox moveDescriptionCheckButton_1;

    public enum UserLock
    {
        NONE,
        ORIENTATION,
        FORMAT,
        SCALE
    }

    ;
    /**
     * The starting value is SCALE. frameSelected switches it to NONE when a frame fixes the
     * orientation.
     */
    private UserLock userLock = UserLock.SCALE;

    private PrintUserFrameManager printUserFrameManager = null;

    private java.awt.Dimension currentFrameViewSize = new java.awt.Dimension();
    private PrintoutControl.Format.Orientation currentFrameViewOrientation = null;
    private boolean isCurrentFrameOrientationEditable = true;
    private PrintUserFrame selUserFrame;
    private boolean isPrintoutControlSet;
    private boolean isViewAreaFixedByApp;

    private boolean isViewSizeFixedByFrame = false;
    private int selectedFrameScale = -1;
    private java.awt.Dimension frameLockedViewSize = null;
    private PrintRasterProperty rasterProperty;
    private boolean isChooseObjectIdEnabled = true;
    private boolean doUpdateFrameVariables;
    private javax.swing.JCheckBox cbBlockMapRange;

    // czy wybrana ramka ma dane do pokazania w panelu atrybutów
    private boolean isAttributesPanelWithData = false;
    private boolean isAttributesPanelVisible = false;

    /**
     * Created lazily. Only the first call reads the parse errors and fills the frame list for the
     * application's current scale; later calls do not refresh it.
     */
    public PrintUserFrameManager getPrintUserFrameManager() throws IOException
    {
        if (printUserFrameManager == null)
        {
            printUserFrameManager = new PrintUserFrameManager(mapView, this);
            errorParsingFrames = printUserFrameManager.getErrors();
            frameList_1.setModel(printUserFrameManager.getFramesList(gim.GimDefaultImpl.getInstance().getScale()));
        }
        return printUserFrameManager;
    }

    public void frameSelected()
    {
        try
        {
            printUserFrameManager.saveConfiguration();

            // All per-frame state is reset first, so a frame without fixed values does not inherit
            // the scale, size or orientation of the one selected before it.
            if (isPrintoutControlSet)
            {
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
                // An item with id 0 means no frame. The manager is not queried for it, and the
                // else branch below clears its selection with null arguments.
                if (selectedFrame.getId() != 0)
                {
                    updateFrameVariables(false);
                    empty = printUserFrameManager.getFrame(selectedFrame.getText()).isEmpty();
                }
                if ((selectedFrame.getId() != 0) && !empty)
                {
                    clauseComboBox_1.removeAllItems();
                    // This local dataModel shadows the field of the same name, so the field is not
                    // changed here.
                    javax.swing.table.TableModel dataModel =
                            printUserFrameManager.selectCurrentFrame(selectedFrame.getText(), (javax.swing.DefaultComboBoxModel) clauseComboBox_1.getModel(), scale);
                    // Every edit in the attributes table repaints the map in Plain mode, so edited
                    // values show in the preview at once.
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

                    int height = (int) (framePanel.getPreferredSize().getHeight() +
                            scalePanel.getPreferredSize().getHeight() +
                            formatPanel.getPreferredSize().getHeight() +
                            orientationPanel.getPreferredSize().getHeight());
                    java.awt.Dimension dimension = new java.awt.Dimension(600, height);
                    attributesPanel.setMaximumSize(dimension);
                    attributesPanel.setMinimumSize(dimension);
                    attributesPanel.setPreferredSize(dimension);

                    // The panel is shown only with at least two clauses or at least one table row.
                    // A single clause alone does not count as data.
                    isAttributesPanelWithData = clauseComboBox_1.getItemCount() > 1 || (dataModel != null && dataModel.getRowCount() > 0);
                    attributesPanel.setVisible(isAttributesPanelWithData);
                    pnChooseObjectPanel.setVisible(isAttributesPanelWithData);
                    isAttributesPanelVisible = true;
                    // The location is captured and restored around pack, so resizing the dialog
                    // leaves it where it was.
                    java.awt.Point loc = getLocation();
                    pack();
                    setLocation(loc);


                    // jeśli są zdefiniowane parametry stałe, to je wprowadzamy od razu
                    selUserFrame = printUserFrameManager.getSelectedUserFrame();

                    if (selUserFrame != null)
                    {

                        // *** skala ramki ***
                        selectedFrameScale = selUserFrame.getScale();

                        // A frame scale of -1 means the frame does not fix a scale.
                        lockScale = selectedFrameScale != -1;

                        // *** zakres mapy **
                        currentFrameViewSize = selUserFrame.getViewSize();

                        // *** orientacja ***
                        currentFrameViewOrientation = selUserFrame.getViewOrientation();
                        if (currentFrameViewOrientation != null)
                        {
                            // An orientation fixed by the frame turns off the user lock and makes
                            // the orientation radios read-only further down. It also clears the
                            // angle field.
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
                            java.util.List<IPrintItem> list = printUserFrameManager.getAllSelectedSymbols(selUserFrame);

                            // dopisuję ew. raster
                            if (printoutControl.getRaster() != null)
                            {
                                // The raster is appended to the list returned by the manager, so
                                // it is drawn together with the frame items.
                                list.add(printoutControl.getRaster());
                            }

                            printoutControl.setFrameItems(list);
                        }

                        boolean hasObjectAttrs = printUserFrameManager.hasObjectAttributes();
                        // The choose-object button is changed only when the map view allows
                        // selecting objects; otherwise its state is left as it was.
                        if (mapView.isSelectingObjectEnabled())
                        {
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


                // A frame size locks the view only when both sides are above zero. The earlier
                // branch treats any non-zero side as fixed, but this line decides the final value,
                // so a size of 300 x 0 is not a lock.
                isViewSizeFixedByFrame = currentFrameViewSize.height > 0 && currentFrameViewSize.width > 0;
                if (isViewSizeFixedByFrame)
                {
                    frameLockedViewSize = new java.awt.Dimension(currentFrameViewSize.width, currentFrameViewSize.height);
                }

                // sprawdza i nadaje wartość pola lockedViewSize
                calculateLockedViewSize();

                // With a frame-fixed orientation, the frame's orientation replaces the user's
                // choice before reinitialising.
                choosenOrientation.value = isCurrentFrameOrientationEditable ? choosenOrientation.value : currentFrameViewOrientation;
                // The scale field holds the scale denominator divided by 1000, so a frame fixed at
                // 1:2000 is passed as 2000 / 1000d = 2.0. Without a frame scale (-1) the dialog's
                // current scale is used.
                reInitializePrintoutControl(selectedFrameScale == -1 ? scale : selectedFrameScale / 1000d,
                        choosenFormat, choosenOrientation, choosenBoundary, true, true,
                        userLock, !isCurrentFrameOrientationEditable);
            }

            updateAttributesButtonState();
        }
        catch (Exception ex)
        {
            // Errors are logged at CONFIG and swallowed, so a failure part way can leave the
            // dialog half updated.
            log.log(java.util.logging.Level.CONFIG, "Błąd wyboru ramki", ex);
        }
    }

    private void updateLockedRange()
    {
        // Width, height and alignment are editable only when no area from the application, no
        // frame size and no range block is in force.
        boolean bEnableViewSize = (isViewAreaFixedByApp == false && isViewSizeFixedByFrame == false &&
                cbBlockMapRange.isSelected() == false);

        widthViewSizeField_1.setEditable(bEnableViewSize);
        heightViewSizeField_1.setEditable(bEnableViewSize);
        cmbAlignment_1.setEnabled(bEnableViewSize);

        // The angle ignores the frame size lock; only the application area or the range block stop
        // editing it.
        txtAngleZero.setEditable(isViewAreaFixedByApp == false && cbBlockMapRange.isSelected() == false);

        cbBlockMapRange.setEnabled(isViewAreaFixedByApp == false);
        // An area fixed by the application forces the range block on and disables its checkbox.
        if (isViewAreaFixedByApp && cbBlockMapRange.isSelected() == false)
        {
            cbBlockMapRange.setSelected(true);
        }
    }

    /**
     * Sets lockedViewSize. An area imposed by the application outranks the frame size; the frame
     * size wins only when it fits inside that area.
     */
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
            // Area size in view units is the map distance divided by the effective scale,
            // truncated to int. For example, Xdist 250 at 1:500 (scale 0.5) gives a width of 500.
            int heightOfFixedBoundary = (int) (selectedAreaBoundary.getYdist() /
                    (selectedFrameScale == -1 ? scale : selectedFrameScale / 1000.0));

            // Here a frame-fixed size is dropped only when a side is strictly larger than the
            // area, so equal sizes keep the frame lock. When it fits, lockedViewSize is not
            // assigned in this branch.
            if (isViewSizeFixedByFrame)
            {
                // jeśli jest stały rozmiar mapy (ramki), to sprawdzamy, czy zmieści się on w obszarze
                if (frameLockedViewSize.width > widthOfFixedBoundary || frameLockedViewSize.height > heightOfFixedBoundary)
                {
                    // nie zmieścił się
                    isViewSizeFixedByFrame = false;
                    lockedViewSize = new java.awt.Dimension(widthOfFixedBoundary, heightOfFixedBoundary);
                }
            }
            else
            {
                // Without a frame lock, the frame size is used only when it is strictly smaller
                // than the area on both sides. A tie, or no frame size at all, leaves the area
                // size.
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
        int width = (int) (boundary.getXdist() / (selectedFrameScale == -1 ? scale : selectedFrameScale / 1000.0));
        int height = (int) (boundary.getYdist() / (selectedFrameScale == -1 ? scale : selectedFrameScale / 1000.0));
        return new java.awt.Dimension(width, height);
    }

    /**
     * Radio buttons are enabled or disabled only when disableOther is set; a parameter of -1
     * re-enables all of them. A scale without a preset button selects the custom button and writes
     * the number into its field.
     */
    private void forceScale(int selectedFrameScale, boolean disableOther)
    {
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

        // This tests the field this.selectedFrameScale, not the parameter that shadows it, so
        // selectScale runs whenever the selected frame has a fixed scale.
        if (this.selectedFrameScale != -1)
        {
            selectScale(controlToScale(selectetdRadioButton));
        }

        if (doUpdateFrameVariables)
        {
            // The view points come from the printout control when one is set. Otherwise they are
            // the corners of choosenBoundary in the order (xMin,yMin), (xMin,yMax), (xMax,yMax),
            // (xMax,yMin).
            printUserFrameManager.updateSelectedFrameVariables(true,
                    isPrintoutControlSet ? printoutControl.getViewPoints() :
                    new java.awt.geom.Point2D.Double[]{new java.awt.geom.Point2D.Double(choosenBoundary.xMin, choosenBoundary.yMin),
                            new java.awt.geom.Point2D.Double(choosenBoundary.xMin, choosenBoundary.yMax),
                            new java.awt.geom.Point2D.Double(choosenBoundary.xMax, choosenBoundary.yMax),
                            new java.awt.geom.Point2D.Double(choosenBoundary.xMax, choosenBoundary.yMin),}
                    , false);
        }
    }

    /**
     * Returns a one-bit code per preset: 1:250 is 1, up to 1:10000 is 32. Any other selection
     * gives 1 << 15 = 32768.
     */
    public int getSelectedSacle()
    {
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

    /**
     * Maps a scale value to the same codes as getSelectedSacle. The comparison is exact, so 0.25
     * gives 1 but 0.3 gives 0. This method never returns the custom code 32768.
     */
    private int decodeScale(double scale)
    {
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
        // Each point takes y as its first coordinate and x as its second. The corners run
        // (yMin,xMin), (yMax,xMin), (yMax,xMax), (yMin,xMax). The cross points are always null.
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
        try
        {
            boolean isValid = true;
            GiDocument doc = GimDefaultImpl.getInstance().getDocument();
            // Closing is refused while in map mode unless a PrintoutControl is on top of the tag
            // stack. In that case only a warning is shown and nothing is stored.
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
                // Both values are static, so the next dialog instance can open on the same device
                // and at the same position.
                lastPosition = getLocation();

                // 3. przełącza powrót do mapy
                doc.requestActivateMainWnd();

                // 4. zapamiętuje informacje po zamknięciu dialogu
                storeLastState();

                // 5. zapisuje konfigurację
                printUserFrameManager.saveConfiguration();

                // 6. dekonstruuje stos kontrolek
                doc.mapEventAdapter.getTagControl().removeAll();
                // The font ratio is set back to 10 when printing ends.
                doc.mapObjectBag.fontRatio = 10;
                if (isPrintoutControlSet && printoutControl.descriptionVisibility != null)
                {
                    // Descriptions edited during printing, of the four listed kinds, are moved
                    // back to their original places.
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

                // The raster draw data is deleted only when the application draws the raster. This
                // condition calls getRaster without a null check.
                if (rasterProperty != null && printoutControl != null &&
                        printoutControl.getRaster().isAppDrawingRaster)
                {
                    gim.raster.RasterDrawParam.delete(0L);
                }

                mapView.setPrintoutDialogToNull();
                // Removing the listener stops the closed dialog from receiving view changes.
                doc.mapEventAdapter.removeViewChangedListener(PrintoutDialog.this);
                super.closeDialog();
                // The main window is activated a second time after super.closeDialog.
                doc.requestActivateMainWnd();
            }
        }
        catch (Throwable e)
        {
            // Throwable is caught and logged at CONFIG, so a failure part way through leaves the
            // dialog open.
            log.log(java.util.logging.Level.CONFIG, "Błąd zamykania dialogu drukowania", e);
        }
    }


    @Override
    public void windowGainedFocus(java.awt.event.WindowEvent e)
    {
        // Show Sheet and Print are enabled in opposite states: Print only while a PrintoutControl
        // is on the tag control, Show Sheet only while it is not.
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
        double xSize = xMax - xMin;
        double ySize = yMax - yMin;
        // The fields show the size in view units, rounded. For example, 250 / 0.5 gives 500.
        // choosenBoundary is changed in place only when doModifyBoundary is set.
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
        // True only when the selected alignment item equals "Obszar".
        return cmbAlignment_1.getSelectedIndex() != -1 && cmbAlignment_1.getSelectedItem().equals("Obszar");
    }

    private javax.swing.JTextField widthViewSizeField_1;
    private javax.swing.JTextField heightViewSizeField_1;
    private String errorParsingFrames = null;
    private boolean lockScale = false;
    private java.awt.Dimension lockedViewSize = null;
    private javax.swing.JButton btAdjustScaleToPaper_1;
    private javax.swing.JComboBox cmbAlignment_1;
    private javax.swing.JTextField txtAngleZero;

    private javax.swing.JRadioButton scale1to250Button_1;
    private javax.swing.JRadioButton scale1to500Button_1;
    private javax.swing.JRadioButton scale1to1000Button_1;
    private javax.swing.JRadioButton scale1to2000Button_1;
    private javax.swing.JRadioButton scale1to5000Button_1;
    private javax.swing.JRadioButton scale1to10000Button_1;
    private javax.swing.JRadioButton rbScaleToCustomButton_1;
    private javax.swing.JTextField txtCustomScale_1;
}
