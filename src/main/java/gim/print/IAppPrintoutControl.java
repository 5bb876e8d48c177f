package gim.print;

import gim.adapter.MapObjectBag;
import gim.core.FlaggedBoundary;
import gim.graph.GraphicsItem;
import gim.graph.PointExt2D;
import gim.graph.SymbolParsed;
import gim.util.LineDescription;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Interfejs komunikacji z aplikacją. Definiuje stałe oraz kontrakt funkcyjny.
 */

public interface IAppPrintoutControl {
    /**
     * Each constant carries a fixed number from 1 to 14, independent of its ordinal, which starts
     * at 0.
     */
    public static enum NotifyType {
        ROTATE_AVAILABLE(1),
        ROTATE_STARTED(2), MOVE_VIEW_AVAILABLE(3), MOVE_VIEW_STARTED(4),
        MOVE_SHEET_AVAILABLE(5), MOVE_SHEET_STARTED(6), STRETCH_AVAILABLE(7),
        STRETCH_STARTED(8), NO_ACTION_ACTIVE(9), SHEET_SHOW_START(10),
        REQUEST_REPAINT(11), PRINTOUT_TOOL_CLOSED(12), PRINT_START(13),
	PRINT_END(14);
        private int v;

        private NotifyType(int v) {
            this.v = v;
        }

        /**
         * Use this number rather than ordinal(), so reordering constants keeps the values.
         */
        public int getValue() {
            return v;
        }
    }

    /**
     * Wywoływane przy sygnalizowaniu przez wydruk rysowania się.
     * @param mode MapObjectBag.PaintAction.Mode
     */
    public void repaint(MapObjectBag.PaintAction.Mode mode);

    public void setViewToBoundary(FlaggedBoundary boundary, boolean useMargin);

    public void setPrintoutDialogToNull();

    public void notifyApp(NotifyType type);

    public String getWatermark();

    /**
     * Funkcja dla pomocy.
     * @param frameArea PointExt2D[] Fizyczne współrzędne punktów ramki.
     * @param scale integer
     * @return String[]
     */
    public String[] getMapEmblemArrFromArea(PointExt2D[] frameArea,
                                            int scale);

    /**
     * Funkcja dla pomocy.
     * @param area PointExt2D[] : współrzędne fizyczne obszaru
     * @param scale int : skala z jaką ma być obliczane
     * @param direction int : kierunek: 0 - góra, 1 - prawo, 2 - dół, 3 - lewo
     * @return String szukany obszar
     */
    public String getSectionNeighbour(PointExt2D[] area, int scale,
                                      int direction);

    /**
     * Funkcja dla pomocy
     * Pobiera informacje o systematyce w obszarze.
     * @param area PointExt2D[]
     * @param systematicsType int
     * 2- województwo
     * 3- powiat
     * 4- gmina
     * 5- obręb
     * 6- arkusz ewidencyjny
     * @return StringProperty[] : nazwy i opisy jednostek systematyki w obszarze
     */
    public StringProperty[] getSystematicsLevel(PointExt2D[] area,
                                                int systematicsType);

    /**
     * Receives the whole variable name: "_user", "_user.n" or "_user.d".
     */
    public String getUserLoginInfo(String type);

    public URI getBaseURI();

    /**
     * iScale uses the codes 1, 2, 4, 8, 16, 32 for scales 1:250 to 1:10000.
     */
    public String[] getMapEmblemArrFromCurrentKERG(int iScale);

    public String getCurrentKERG();

    /**
     * Receives the whole variable name, including the "_krgatr_" prefix and "_k_" suffix.
     */
    public String getAttributeForCurrentKERG(String attr); // attr: _krgatr_nnn_k_

    /**
     * objId is the object's Long id as a decimal string.
     */
    public String getAttributeForObject(String attr,
                                        String objId); // attr: _atr_nnn_k_

    public void selectObjectId();

    public SymbolParsed getSymbolForFrame(String frameName);

    public boolean isPrintingDefined();

    public boolean isColorCustomizationDefined();

    public boolean showCustomPrintColorsDialog(Map<Integer, Integer> colorsForUnknown);

    public int showWMSConfigDialog();

    public void loadWMSConfig(List<LineDescription> clinkList);

    public void saveWMSConfig(List<LineDescription> clinkList);

    public void notifyWMSClosed();

    public boolean isPrintingByApp();

    public boolean createFont(String resPath);

    public boolean isWMSConfigEnabled();

    public boolean isSelectingObjectEnabled();

    public boolean isMapaApp();

    /**
     * When true, the resolver keeps the local frames file after parsing instead of deleting it.
     */
    public boolean isInetApp();

    public void notifyWMSFetcherFinished();

    public void notifyWMSFetcherStarted();

    public void notifyWMSListChanged();

    public boolean isObjectIdEquals(GraphicsItem objectIdStatus,
                                    GraphicsItem graphicsItem);

    public void getFreeTextAttributes(String userId,Map<String, String> freeTextReplace);

    public void storeFreeTextAttributes(String userId,List<StringProperty> freeTexts);
}
