package gim;
import gim.core.Boundary;
import gim.dynamic.JobScheduler;
import gim.dynamic.ObjectLayer;
import gim.graph.AreaExt2D;
import gim.graph.BaseGraphicsDef;
import gim.graph.HatchDef;
import gim.graph.LineParsed;
import gim.graph.PointExt2D;
import gim.graph.SymbolFile;
import gim.meta.GIMEInfo;
import gim.meta.GiDocument;
import gim.print.FilePrinter;
import gim.print.PrintToImage;
import gim.print.PrintToPDF;
import gim.print.PrintoutDialog;
import gim.print.StringProperty;
import gim.raster.SourceWMS;
import gim.tools.PrintoutControl;
import gim.tools.Toolkit;
import gim.util.ActiveColorsMap;
import gim.util.JavaToCError;
import gim.util.PrintRasterProperty;
import gim.wms.FeatureInfo;
import gim.wms.WMSDef;
import gim.wms.WMSProvider;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.Holder;

public class GimDefaultImpl implements GimCommonInterface {
    private static final Logger log = Logger.getLogger(GimDefaultImpl.class.getPackage().getName());
    public JobScheduler.MemoryManager memoryManager = new JobScheduler.MemoryManager(new JobScheduler.IMemoryCleaner() {
        @Override
        public void clearMemory() {}
    }, 0.1, 0.1, false);

    protected PrintoutDialog printDialog = null;
    protected GiDocument giDocument = null;
    protected BaseGraphicsDef graphicsDef = null;

    /**
     * Returns null on success and a JavaToCError otherwise. flags is a bit mask of PDFPrintFlags
     * values, and fileFormat must equal a PrintFileFormat value.
     */
    public JavaToCError printToFile(int fileFormat, String outputFilePath, int dpi, PointExt2D[] viewAreaArr,
                                    double scale, double angle, long flags, List<Long> sheetHandentsList,
                                    String waterMark, String framesFilePath, String frameName, PrintRasterProperty rasterProperty,
                                    List<StringProperty> pairsNameValue) {
        JavaToCError error = null;

        try
        {
            if (giDocument != null) {
                Area area = new AreaExt2D(viewAreaArr);
                Set<Long> sheetHandentsSet = null;
                if (sheetHandentsList != null) {
                    // A null sheet list stays null and is passed on as a null set. Otherwise the
                    // list is copied into a set, which drops duplicate handles.
                    sheetHandentsSet = new HashSet<Long>(sheetHandentsList);
                }

                // With AUTO_MOVE_DESC set, glyphs are moved temporarily to fit the sheets covering
                // the view area before printing. The move must stay paired with
                // resetMoveGlyphAutoTemp under the same flag test.
                if ((flags & PDFPrintFlags.AUTO_MOVE_DESC.getValue()) > 0) {
                    Boundary aggregatedBoundary = new Boundary(area.getBounds2D());
                    PrintoutControl.moveGlyphAutoTemp(PrintoutControl.calculateSheet(sheetHandentsSet,
                            aggregatedBoundary), area, viewAreaArr);
                }

                FilePrinter filePrinter = null;

                if (fileFormat == PrintoutControl.PrintFileFormat.PDF.getValue()) {
                    filePrinter = new PrintToPDF();
                } else if (fileFormat == PrintoutControl.PrintFileFormat.PNG.getValue()) {
                    filePrinter = new PrintToImage(PrintoutControl.PrintFileFormat.PNG);
                } else if (fileFormat == PrintoutControl.PrintFileFormat.JPG.getValue()) {
                    filePrinter = new PrintToImage(PrintoutControl.PrintFileFormat.JPG);
                }

                if (filePrinter != null) {
                    // Each flag is tested with a bitwise AND. For example, flags 5 (0x1 | 0x4)
                    // prints in colour without crosses and with auto-move.
                    PrintoutControl.printToFile(filePrinter, outputFilePath, dpi, giDocument.mapObjectBag, viewAreaArr,
                            scale, angle, (flags & PDFPrintFlags.IS_COLOR.getValue()) > 0, (flags & PDFPrintFlags.DRAW_CROSSES.getValue()) > 0,
                            sheetHandentsSet, waterMark, framesFilePath, frameName, rasterProperty,pairsNameValue);

                    // Undoes the temporary glyph move made before printing, so later prints and
                    // the document see the original positions.
                    if ((flags & PDFPrintFlags.AUTO_MOVE_DESC.getValue()) > 0) {
                        PrintoutControl.resetMoveGlyphAutoTemp();
                    }
                } else {
                    // The codes listed in this message must match the PrintFileFormat values
                    // tested above.
                    String errorMsg = "Nieznany format( " + fileFormat + " ) pliku wyjściowego. Obsługiwane formaty: PDF(1), PNG(2), JPG(3)";

                    error = new JavaToCError(1,errorMsg,"",new Throwable());
                    log.log(Level.CONFIG,errorMsg);
                }
            }
            else
            {
                String errorMsg = "Brak otwartego dokumentu";
                error = new JavaToCError(1,errorMsg,"",new Throwable());
                log.log(Level.CONFIG,errorMsg);
            }
        }
        catch (Throwable e)
        {
            String errorMsg = "Błąd tworzenia pliku w lokalizacji: "+outputFilePath;
            error = new JavaToCError(1,errorMsg,e.getMessage(),e);
            log.log(Level.CONFIG,errorMsg,e);
        }
        return error;
    }

    public void setGiDocument(GiDocument giDocument)
    {
        this.giDocument = giDocument;
    }

    /**
     * Replaces the mapping with a new empty ActiveColorsMap. Unlike setCustomPrintColorMapping,
     * this does not carry over the old map's isActive flag.
     */
    public void clearCustomPrintColors()
    {
        try
        {
            if (giDocument != null) {
                giDocument.mapObjectBag.colorMapping = new ActiveColorsMap();
            }
            else
            {
                String errorMsg = "Brak otwartego dokumentu";
                log.log(Level.CONFIG,errorMsg);
            }
        }catch(Exception e)
        {
            String errorMsg = "Błąd resetowania słownika kolorow";
            log.log(Level.CONFIG,errorMsg,e);
        }
    }

    public void setCustomPrintColorMapping(Map<Integer,Integer> colorsMapping) {
        try
        {
            if (giDocument != null) {
                // Reads isActive from the current map before replacing it. Swapping in a new
                // mapping then keeps the activation state unchanged.
                giDocument.mapObjectBag.colorMapping.clear();

                boolean isActive = giDocument.mapObjectBag.colorMapping.isActive;
                giDocument.mapObjectBag.colorMapping = new ActiveColorsMap(Toolkit.decodeColors(colorsMapping));
                giDocument.mapObjectBag.colorMapping.isActive = isActive;
            }
            else
            {
                String errorMsg = "Brak otwartego dokumentu";
                log.log(Level.CONFIG,errorMsg);
            }
        }catch(Exception e)
        {
            String errorMsg = "Błąd definiowania słownika kolorow";
            log.log(Level.CONFIG,errorMsg,e);
        }
    }


    /**
     * Single-bit values, so callers combine them with OR into the flags argument of printToFile.
     */
    public enum PDFPrintFlags {
        IS_COLOR(0x1), DRAW_CROSSES(0x2), AUTO_MOVE_DESC(0x4);
        private int value;

        PDFPrintFlags(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
    /**
     * Returns the state code from getSymbolDefState, not a yes/no answer.
     */
    public int symbolExists(String symbolName) {
        return graphicsDef.getSymbolDefState(symbolName);
    }

    public boolean lineExists(String lineName) {
        return graphicsDef.getLineDef(lineName) != null;
    }

    public boolean hatchPatternExists(String hatchPatternName) {
        return graphicsDef.getHatchDef(hatchPatternName) != null;
    }

    public void clearSelection() {
        giDocument.mapObjectBag.graphicsItemStore.clear();
    }

    public long getNextHandent() {
        return giDocument.mapObjectBag.getGraphicsDef().getHandent();
    }

    public PrintoutDialog getPrintDialog() {
        return printDialog;
    }

    public void setPrintDialog(PrintoutDialog printDialog) {
        this.printDialog = printDialog;
    }

    /**
     * Reports false whenever the dialog or its printout control has not been set up yet.
     */
    public boolean isPrintingActive() {
        if (printDialog != null) {
            if (printDialog.printoutControl != null) {
                return printDialog.printoutControl.isActive(getDocument().getTagStackControl());
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public GIMEInfo getGIMEInfo() {
        return GiDocument.getGIMEInfo();
    }

    /**
     * Refuses the insert with error code 11 when doRefreshIfNeeded returns true. Code 11 keeps
     * this case apart from the generic code 1 used for other failures.
     */
    public JavaToCError insertCustomSymbol(SymbolFile symbolStrucure, boolean forceIfDefaultExists) {
        JavaToCError error = null;
        // The memory check runs before the try block, so it applies even when no document is open.
        if (!memoryManager.doRefreshIfNeeded()) {
            try {
                if (giDocument != null) {
                    giDocument.insertOrUpdateCustomSymbol(symbolStrucure, forceIfDefaultExists);
                } else {
                    String errorMsg = "Brak otwartego dokumentu";
                    error = new JavaToCError(1, errorMsg, "", new Throwable());
                }
            } catch (Throwable e) {
                String errorMsg = "Błąd wstawiania symbolu użytkownika";
                error = new JavaToCError(1, errorMsg, e.getMessage(), e);
                log.log(Level.CONFIG, errorMsg, e);
            }
        } else {
            String errorMsg = "Błąd środowiska graficznego. Brak pamięci.";
            error = new JavaToCError(11, errorMsg, "", new Throwable());
            log.log(Level.CONFIG, errorMsg);
        }
        return error;
    }

    public JavaToCError restoreSymbolDef(String name) {
        JavaToCError error = null;
        try {
            if (giDocument != null) {
                giDocument.restoreSymbolDef(name);
            } else {
                String errorMsg = "Brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
            }
        } catch (Exception e) {
            String errorMsg = "Błąd przywracania domyślnej definicji symbolu";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }

        return error;
    }

    /**
     * A false result from insertCustomLine means a line with this name already exists. It is
     * reported as an error rather than overwritten.
     */
    public JavaToCError insertCustomLine(LineParsed line) {
        JavaToCError error = null;
        if (!memoryManager.doRefreshIfNeeded()) {
            try {
                if (giDocument != null) {
                    boolean result = giDocument.insertCustomLine(line);
                    if (!result) {
                        String errorMsg = "Linia o nazwie: " + line.getName() + " już istnieje";
                        error = new JavaToCError(1, errorMsg, "", new Throwable());
                    }
                } else {
                    String errorMsg = "Brak otwartego dokumentu";
                    error = new JavaToCError(1, errorMsg, "", new Throwable());
                }
            } catch (Exception e) {
                String errorMsg = "Błąd wstawiania linii użytkownika";
                error = new JavaToCError(1, errorMsg, e.getMessage(), e);
                log.log(Level.CONFIG, errorMsg, e);
            }
        } else {
            String errorMsg = "Błąd środowiska graficznego. Brak pamięci.";
            error = new JavaToCError(11, errorMsg, "", new Throwable());
            log.log(Level.CONFIG, errorMsg);
        }
        return error;
    }

    /**
     * Input line angles are expected in radians and are stored in degrees; for example, π/2
     * becomes 90. A name clash is reported like in insertCustomLine.
     */
    public JavaToCError insertCustomHatch(HatchDef hatch) {
        JavaToCError error = null;
        if (!memoryManager.doRefreshIfNeeded()) {
            try {
                if (giDocument != null) {

                    //normalize lines and convert their angles to degrees
                    for (int i = 0; i < hatch.lines.size(); i++) {
                        hatch.normalizeLine(hatch.lines.get(i));
                        hatch.lines.get(i).radAngle = hatch.lines.get(i).radAngle * 180.0 / Math.PI;
                    }
                    boolean result = giDocument.insertCustomHatch(hatch);
                    if (!result) {
                        String errorMsg = "Wypełneinie o nazwie: " + hatch.getName() + " już istnieje";
                        error = new JavaToCError(1, errorMsg, "", new Throwable());
                    }
                } else {
                    String errorMsg = "Brak otwartego dokumentu";
                    error = new JavaToCError(1, errorMsg, "", new Throwable());
                }
            } catch (Exception e) {
                String errorMsg = "Błąd wstawiania wypełnienia użytkownika";
                error = new JavaToCError(1, errorMsg, e.getMessage(), e);
                log.log(Level.CONFIG, errorMsg, e);
            }
        } else {
            String errorMsg = "Błąd środowiska graficznego. Brak pamięci.";
            error = new JavaToCError(11, errorMsg, "", new Throwable());
            log.log(Level.CONFIG, errorMsg);
        }
        return error;
    }

    public JavaToCError loadEdge(String name, Holder<LineParsed> lineDef) {
        JavaToCError error = null;
        try {
            lineDef.value = graphicsDef.getLineDef(name);
            if (lineDef.value == null) {
                String errorMsg = "Brak linii: " + name;
                error = new JavaToCError(1, errorMsg, "", new Throwable());
            }
        } catch (Exception e) {
            String errorMsg = "Błąd pobierania definicji linii: " + name;
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    public JavaToCError loadHatch(String name, Holder<HatchDef> hatchDef) {
        JavaToCError error = null;
        try {
            // Works on a copy, so the stored definition keeps its angles in degrees while the
            // caller gets radians.
            HatchDef originalHatch = graphicsDef.getHatchDef(name);
            hatchDef.value = new HatchDef(originalHatch);

            //convert line angles of the copy back to radians
            for (int i = 0; i < hatchDef.value.lines.size(); i++) {
                hatchDef.value.lines.get(i).radAngle = hatchDef.value.lines.get(i).radAngle * Math.PI / 180.0;
            }

            if (hatchDef.value == null) {
                String errorMsg = "Brak wypełnienia: " + name;
                error = new JavaToCError(1, errorMsg, "", new Throwable());
            }
        } catch (Exception e) {
            String errorMsg = "Błąd pobierania definicji wypełnienia: " + name;
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * Lookup order is custom symbols, then the symbol directory, then the default symbols; the
     * first hit wins. Custom and default lookups use the upper-cased name, so they ignore case.
     * The directory lookup gets the name as given.
     */
    public JavaToCError loadSymbol(String name, Holder<SymbolFile> symbolDef) {
        JavaToCError error = null;
        try {
            symbolDef.value = giDocument.customSymbolsStructure.get(name.toUpperCase());

            if (symbolDef.value == null) {
                giDocument.mapObjectBag.getGraphicsDef().getSymbolFromDirectory(name, symbolDef);
            }

            // The default structure is built only if the name is present in the default symbol
            // table.
            if (symbolDef.value == null && giDocument.mapObjectBag.getGraphicsDef().getSymbols().get(name.toUpperCase()) != null) {
                symbolDef.value = giDocument.mapObjectBag.getGraphicsDef().getSymbolStructureFromDefaultSymbols(name.toUpperCase());
            }

            if (symbolDef.value == null) {
                String errorMsg = "Brak symbolu: " + name;
                error = new JavaToCError(1, errorMsg, "", new Throwable());
            }
        } catch (Exception e) {
            String errorMsg = "Błąd pobierania definicji symbolu : " + name;
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }


    /**
     * Inserts with force set to true, so an existing definition of that name is replaced. The
     * insert must come before setDefaultSymbol so the name is already known when it becomes the
     * default.
     */
    public JavaToCError setPointSymbolDef(SymbolFile symbolDef) {
        JavaToCError error = null;
        try {
            if (giDocument != null) {
                giDocument.insertOrUpdateCustomSymbol(symbolDef, true);
                giDocument.setDefaultSymbol(symbolDef.getName());
            } else {
                String errorMsg = "Brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
            }
        } catch (Exception e) {
            String errorMsg = "Błąd ustawiania definicji domyślnego symbolu na :" + symbolDef.getName();
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * Delegates to loadSymbol with the current default symbol's name, so the same lookup order
     * applies. Any error from loadSymbol is returned unchanged.
     */
    public JavaToCError getPointSymbolDef(Holder<SymbolFile> symbolDef) {
        JavaToCError error = null;
        try {
            if (giDocument != null) {
                error = loadSymbol(giDocument.mapObjectBag.getGraphicsDef().getDefaultSymbol().getName(), symbolDef);
            } else {
                String errorMsg = "Brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
            }
        } catch (Exception e) {
            String errorMsg = "Błąd pobierania definicji domyślnego symbolu";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * A referenceObjectId of 0 means no reference object. The dialog is then shown again without
     * selecting a frame.
     */
    public JavaToCError restorePrintoutDialog(Long referenceObjectId) {
        JavaToCError error = null;
        try {
            if (giDocument != null) {
                if (printDialog != null) {

                    if (referenceObjectId != 0) {
                        printDialog.setReferenceObject(referenceObjectId);
                        printDialog.frameSelected();
                    }
                    printDialog.setVisible(true);
                } else {
                    String errorMsg = "Błąd wydruku, PrintoutDialog jeszcze nie został zainicjalizowany";
                    error = new JavaToCError(1, errorMsg, "", new Throwable());
                    log.log(Level.CONFIG, errorMsg);
                }
            } else {
                String errorMsg = "Błąd wydruku, brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
                log.log(Level.CONFIG, errorMsg);
            }
        } catch (Exception e) {
            String errorMsg = "Błąd narzędzia do drukowania";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);

            log.log(Level.CONFIG, errorMsg);
        }
        return error;
    }

    /**
     * Only logs problems and returns nothing, so callers cannot tell whether the reset took place.
     */
    public void resetPrintoutState() {
        try {
            if (giDocument != null) {
                if (printDialog != null) {
                    printDialog.resetLastState();
                } else {
                    String errorMsg = "Błąd, PrintoutDialog jeszcze nie został zainicjalizowany";
                    log.log(Level.CONFIG, errorMsg);
                }
            } else {
                String errorMsg = "Błąd, brak otwartego dokumentu";
                log.log(Level.CONFIG, errorMsg);
            }
        } catch (Exception e) {
            String errorMsg = "Błąd resetu ustawień drukowania";

            log.log(Level.CONFIG, errorMsg);
        }
    }

    /**
     * The holder always receives a list, even on failure, and it keeps the results gathered so
     * far. A null or empty wmsName queries every WMS source.
     */
    public JavaToCError getFeatureInfo(String wmsName, String format, double xOnMap, double yOnMap, Holder<List<FeatureInfo>> holder) {
        JavaToCError error = null;
        try {
            List<FeatureInfo> infos = new ArrayList<>();
            holder.value = infos;
            if (giDocument != null) {
                for (int i = 0; i < giDocument.mapObjectBag.wmsSources.size(); i++) {
                    // Every entry in wmsSources must be a SourceWMS. Any other type fails the
                    // cast, which the outer catch reports as error code 1.
                    WMSDef wms = ((SourceWMS) giDocument.mapObjectBag.wmsSources.get(i)).getWMSDef();
                    if (wmsName != null && wmsName.length() > 0 && !wmsName.equals(wms.name)) {
                        continue;
                    }

                    // A failure on one source does not stop the loop, so results from the other
                    // sources are still added. Only the last failure is kept, with error code 3.
                    try {
                        FeatureInfo info = WMSProvider.getFeatureInfo(wms, giDocument.mapObjectBag.coordinateSystem, format, xOnMap, yOnMap);
                        infos.add(info);
                    } catch (Exception e) {
                        String errorMsg = "Błąd pobrania feature info, wms: '" + wms.name + "' format: '" + format + "'";
                        error = new JavaToCError(3, errorMsg, "", e);
                        log.log(Level.CONFIG, errorMsg, e);
                    }
                }
            } else {
                String errorMsg = "Błąd pobrania feature info, brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
                log.log(Level.CONFIG, errorMsg);
            }

        } catch (Exception e) {
            String errorMsg = "Błąd pobrania feature info";
            error = new JavaToCError(1, errorMsg, "", e);
            log.log(Level.CONFIG, errorMsg);
        }
        return error;
    }

    public void activateDynamicFetcher(boolean setActive) {
        try {
            if (giDocument != null) {
                giDocument.activateDynamicFetcher(setActive);
            } else {
                String errorMsg = "Brak otwartego dokumentu";
                log.log(Level.CONFIG, errorMsg);
            }
        } catch (Exception e) {
            String errorMsg = "Błąd inicjalizacji dynamicznego pobierania";
            log.log(Level.CONFIG, errorMsg, e);
        }
    }

    /**
     * There is no try block here, so exceptions from add reach the caller. A JavaToCError returned
     * by add is passed through unchanged.
     */
    public JavaToCError insertObjectLayer(String name, String codeName, String geomLayer, String textLayer, short groupId, String filter, int linkId) {
        JavaToCError error = null;
        if (giDocument != null) {
            error = giDocument.getObjectLayers().add(name, codeName, geomLayer, textLayer, groupId, filter, linkId);
        } else {
            String errorMsg = "Błąd, brak otwartego dokumentu";
            error = new JavaToCError(1, errorMsg, "", new Throwable());
            log.log(Level.CONFIG, errorMsg);
        }
        return error;
    }

    public JavaToCError getDynamicFetcherSetUp(Holder<List<ObjectLayer>> setUpHolder) {
        JavaToCError error = null;
        try {
            if (giDocument != null) {
                setUpHolder.value = giDocument.getObjectLayers().getLayersList();
            } else {
                String errorMsg = "Błąd, brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
                log.log(Level.CONFIG, errorMsg);
            }
        } catch (Exception e) {
            String errorMsg = "Błąd pobrania setupu dla dynamicznego dociągania";
            error = new JavaToCError(1, errorMsg, "", e);
            log.log(Level.CONFIG, errorMsg);
        }
        return error;
    }

    public JavaToCError deleteObjectLayer(String name) {
        JavaToCError error = null;
        try {
            if (giDocument != null) {
                giDocument.getObjectLayers().remove(name);
            } else {
                String errorMsg = "Błąd, brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
                log.log(Level.CONFIG, errorMsg);
            }
        } catch (Exception e) {
            String errorMsg = "Błąd usuwania object layer";
            error = new JavaToCError(1, errorMsg, "", e);
            log.log(Level.CONFIG, errorMsg);
        }
        return error;
    }
}
