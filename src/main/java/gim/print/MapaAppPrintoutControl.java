/*
 * Implements the printout control for the Mapa application, mostly by forwarding each query or
 * command to the instance returned by MapaAccess.getInstance(). Results come back through
 * out-parameters: lists filled by MapaAccess are copied into arrays, and text is appended to a
 * StringBuilder wrapped in a Holder and then read back as a String. Application notifications go
 * through MessageNotifier, and any exception there is printed and swallowed. The bridge given at
 * construction supplies the document and holds the print dialog reference. Capability queries
 * return fixed constants.
 */
package gim.print;

import gim.GimDefaultImpl;
import gim.MapaAccess;
import gim.MessageNotifier;
import gim.adapter.MapObjectBag;
import gim.core.FlaggedBoundary;
import gim.graph.BaseGraphicsDef;
import gim.graph.GraphicsItem;
import gim.graph.PointExt2D;
import gim.graph.SymbolFile;
import gim.graph.SymbolParsed;
import gim.meta.GiDocument;
import gim.tools.Toolkit;
import gim.util.JavaToCError;
import gim.util.LineDescription;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.ws.Holder;

public class MapaAppPrintoutControl implements IAppPrintoutControl {
	/**
	 * Logger named after the package; the only use in this class is reporting a symbol that the
	 * application failed to load.
	 */
	private static final Logger log = Logger.getLogger(MapaAppPrintoutControl.class.getPackage().getName());

	/**
	 * Gives access to the open document and to the print dialog reference; set once in the
	 * constructor.
	 */
	private GimDefaultImpl bridge = null;

	public MapaAppPrintoutControl(GimDefaultImpl bridge) {
		this.bridge = bridge;
	}

	/**
	 * Zwraca lokalizację załadowanego pliku JAR.
	 * 
	 * @return - URI lokalizacji załadowanego pliku JAR
	 */
	@Override
	public URI getBaseURI() {
		// Wrapping the path in a File makes toURI produce an absolute file: URI.
		String loadedLibFullPath = Toolkit.getLoadedJarLocation();
		return new File(loadedLibFullPath).toURI();
	}

	/**
	 * Pobiera listę labeli(emblematów) dla zadanego obszaru
	 * 
	 * @param selectedArea
	 *            - obszar
	 * @param scale
	 *            - skala
	 * @return lista emblematów
	 */
	@Override
	public String[] getMapEmblemArrFromArea(PointExt2D[] selectedArea, int scale) {
		// MapaAccess fills this list in place. The list is then copied into an array of exactly
		// its size, so no emblems yields an empty array, never null.
		List<String> emblems = new ArrayList<>();
		MapaAccess.getInstance().getMapEmblemArrFromArea(selectedArea, scale, emblems);
		String[] arrayEmblems = new String[emblems.size()];
		emblems.toArray(arrayEmblems);
		return arrayEmblems;
	}

	/**
	 * Pobiera listę labeli(emblematów) dla bieżącej KERG w zadanej skali
	 * 
	 * @param scale
	 *            skala
	 * @return lista emblematów
	 */
	@Override
	public String[] getMapEmblemArrFromCurrentKERG(int scale) {
		// Same out-parameter pattern as getMapEmblemArrFromArea, but for the current KERG at the
		// given scale.
		List<String> resultEmblems = new ArrayList<>();
		MapaAccess.getInstance().getMapEmblemArrFromCurrentKERG(scale, resultEmblems);
		String[] arr = new String[resultEmblems.size()];
		resultEmblems.toArray(arr);
		return arr;
	}

	/**
	 * Pobiera bieżącą KERG
	 * 
	 * @return bieżąca KERG
	 */
	@Override
	public String getCurrentKERG() {
		// The Holder starts with an empty StringBuilder so MapaAccess has something to append to;
		// if it appends nothing, the result is an empty string.
		Holder<StringBuilder> kerg = new Holder<>();
		kerg.value = new StringBuilder();
		MapaAccess.getInstance().getCurrentKERG(kerg);
		return kerg.value.toString();
	}

	/**
	 * Pobiera atrybut dla bieżącej KERG
	 * 
	 * @return wartość atrybutu bieżącej KERG
	 */
	@Override
	public String getAttributeForCurrentKERG(String field) {
		// The attribute name is passed on unchanged; an unknown field just leaves the builder
		// empty.
		Holder<StringBuilder> kergAttr = new Holder<>();
		kergAttr.value = new StringBuilder();
		MapaAccess.getInstance().getAttributeForCurrentKERG(field, kergAttr);
		return kergAttr.value.toString();

	}

	/**
	 * Pobiera sąsiedni arkusz dla zadanego obszaru, skali i kierunku
	 * 
	 * @param selectedArea
	 *            - obszar
	 * @param scale
	 *            - skala
	 * @param direction
	 *            - kierunek
	 * @return sąsiedni arkusz w zadanym kierunku
	 */
	@Override
	public String getSectionNeighbour(PointExt2D[] selectedArea, int scale, int direction) {
		// The direction value is forwarded as given; this class does not interpret it.
		Holder<StringBuilder> attrs = new Holder<>();
		attrs.value = new StringBuilder();
		MapaAccess.getInstance().getSectionNeighbour(selectedArea, scale, direction, attrs);
		return attrs.value.toString();

	}

	/**
	 * Pobiera systematyki zadanego poziomu dla zadanego obszaru
	 * 
	 * @param selectedArea
	 *            - obszar
	 * @param systematicsLevel
	 *            - poziom systematyki
	 * @return systematyki
	 */
	@Override
	public StringProperty[] getSystematicsLevel(PointExt2D[] selectedArea, int systematicsLevel) {
		// Systematics arrive as StringProperty items in a list and are returned as an array of the
		// same length and order.
		List<StringProperty> systematics = new ArrayList<>();
		MapaAccess.getInstance().getSystematicsLevel(selectedArea, systematicsLevel, systematics);
		StringProperty[] arrSys = new StringProperty[systematics.size()];
		systematics.toArray(arrSys);
		return arrSys;
	}

	/**
	 * U¿ywamy aby uzyskaæ dane u¿ytkownika
	 * 
	 * @param whichInfo
	 *            - co chcemy uzyskaæ o u¿ytkowniku
	 * @return wartoœæ informacji
	 */
	@Override
	public String getUserLoginInfo(String whichInfo) {
		// The whichInfo key decides which user detail MapaAccess writes into the builder.
		Holder<StringBuilder> attrs = new Holder<>();
		attrs.value = new StringBuilder();
		MapaAccess.getInstance().getUserLoginInfo(whichInfo, attrs);
		return attrs.value.toString();
	}

	/**
	 * Pobiera znak wodny
	 * 
	 * @return znak wodny
	 */
	@Override
	public String getWatermark() {
		Holder<StringBuilder> watermark = new Holder<>();
		watermark.value = new StringBuilder();
		MapaAccess.getInstance().getWaterMark(watermark);
		return watermark.value.toString();
	}

	@Override
	public String getAttributeForObject(String attrName, String objectId) {
		// Looks up one attribute of one object by its id, using the same Holder and StringBuilder
		// pattern.
		Holder<StringBuilder> value = new Holder<>();
		value.value = new StringBuilder();
		MapaAccess.getInstance().getAttributeForObject(attrName, objectId, value);
		return value.value.toString();
	}

	@Override
	public void repaint(MapObjectBag.PaintAction.Mode mode) {
		// The mode is stored statically on PaintAction before the repaint request is sent, so the
		// repaint triggered by the notification sees the new mode.
		MapObjectBag.PaintAction.setMode(mode);
		notifyApp(NotifyType.REQUEST_REPAINT);
	}

	/**
	 * Uzyte po zamknieciu GUI z opcjami drukowania z poziomu MAPY. Do wyzerowania referencji do {@code StaticPrintoutDialog}
	 */
	@Override
	public void setPrintoutDialogToNull() {
		// The application is told the tool closed before the bridge forgets the dialog, so the
		// notification goes out while the reference still exists.
		notifyApp(NotifyType.PRINTOUT_TOOL_CLOSED);
		bridge.setPrintDialog(null);
	}

	@Override
	public void setViewToBoundary(FlaggedBoundary sheetBoundary, boolean showBorder) {
		// The view is moved through the document's map event adapter, then a repaint is requested
		// so the new view becomes visible.
		GiDocument document = GimDefaultImpl.getInstance().getDocument();
		document.mapEventAdapter.setViewToBoundary(sheetBoundary, showBorder);
		notifyApp(NotifyType.REQUEST_REPAINT);
	}

	@Override
	public void notifyApp(NotifyType type) {
		// The notification type's numeric value is the message parameter, and the channel is
		// always the printout control one. A failure is only printed, so callers never see it.
		try {
			MessageNotifier notifier = MessageNotifier.getInstance();
			notifier.translateMsgParams(null, 0, type.getValue(), MessageNotifier.PRINTOUT_CONTROL_COMMUNICATION);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void notifyWMSClosed() {
		// The WMS notifications send a zero parameter; only the communication kind tells them
		// apart.
		try {
			MessageNotifier notifier = MessageNotifier.getInstance();
			notifier.translateMsgParams(null, 0, 0, MessageNotifier.WMS_DIALOG_COMMUNICATION);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void notifyWMSFetcherStarted() {
		try {
			MessageNotifier notifier = MessageNotifier.getInstance();
			notifier.translateMsgParams(null, 0, 0, MessageNotifier.WMS_FETCHER_STARTED_COMMUNICATION);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void notifyWMSFetcherFinished() {
		try {
			MessageNotifier notifier = MessageNotifier.getInstance();
			notifier.translateMsgParams(null, 0, 0, MessageNotifier.WMS_FETCHER_FINISHED_COMMUNICATION);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void notifyWMSListChanged() {
		try {
			MessageNotifier notifier = MessageNotifier.getInstance();
			notifier.translateMsgParams(null, 0, 0, MessageNotifier.WMS_LIST_CHANGED);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void selectObjectId() {
		MapaAccess.getInstance().selectObjectId();
	}

	@Override
	public SymbolParsed getSymbolForFrame(String symbolName) {
		// Looks in the document's graphics definitions first. On a miss, it asks the application
		// for the definition, inserts it into the document and looks it up again. If the load
		// reports an error, this is logged and null is returned.
		BaseGraphicsDef g = bridge.getDocument().mapObjectBag.getGraphicsDef();
		SymbolParsed symbol = g.getSymbolDef(symbolName);
		if (symbol == null) {
			Holder<SymbolFile> symbolStrucure = new Holder<>();
			// The holder is preset with an empty SymbolFile so loadSymbolDef receives a non-null
			// value.
			symbolStrucure.value = new SymbolFile("");
			JavaToCError e = MapaAccess.getInstance().loadSymbolDef(symbolName, symbolStrucure);
			if (e != null)
				log.config("B\u0142\u0105d pobrania symbolu: '" + symbolName + "' z aplikacji");
			else {
				bridge.getDocument().insertOrUpdateCustomSymbol(symbolStrucure.value, true);
				// The second lookup's result is returned as it is.
				symbol = g.getSymbolDef(symbolName);
			}
		}
		return symbol;
	}

	@Override
	public boolean isPrintingDefined() {
		// Capability flags for Mapa are constants: printing, colour customization, WMS
		// configuration and object selection are enabled, and printing is done by the application.
		return true;
	}

	@Override
	public boolean isColorCustomizationDefined() {
		return true;
	}

	@Override
	public boolean showCustomPrintColorsDialog(Map<Integer, Integer> outputMap) {
		// The map is handed to the application dialog, and its boolean answer is returned
		// unchanged.
		return MapaAccess.getInstance().showCustomPrintColorsDialog(outputMap);
	}

	@Override
	public void loadWMSConfig(List<LineDescription> wmsesOut) {
		// wmsesOut is an out-parameter filled by the application.
		MapaAccess.getInstance().loadWMSConfig(wmsesOut);
	}

	@Override
	public void saveWMSConfig(List<LineDescription> wmses) {
		MapaAccess.getInstance().saveWMSConfig(wmses);
	}

	@Override
	public int showWMSConfigDialog() {
		return MapaAccess.getInstance().showWMSConfigDialog();
	}

	@Override
	public boolean isPrintingByApp() {
		return true;
	}

	@Override
	public boolean createFont(String systemFemplateFontName) {
		return MapaAccess.getInstance().createFont(systemFemplateFontName);
	}

	@Override
	public boolean isWMSConfigEnabled() {
		return true;
	}

	@Override
	public boolean isSelectingObjectEnabled() {
		return true;
	}

	@Override
	public boolean isInetApp() {
		// Always false, together with isMapaApp always true, marks this as the Mapa variant.
		return false;
	}

	@Override
	public boolean isMapaApp() {
		return true;
	}

	/**
	 * Metoda porównuje dwa obiekty GraphicsItem po ich ObjectId.
	 * @param item1
	 * @param item2
	 * @return {@code true} jesli ObjectId sa sobie równe
	 */
	@Override
	public boolean isObjectIdEquals(GraphicsItem item1, GraphicsItem item2) {
		// Both meta infos must be non-null, otherwise the result is false. For example, two items
		// without meta info are not equal.
		return (item1.getMetaInfo() != null && item2.getMetaInfo() != null) && item1.getMetaInfo().getObjectId().equals(item2.getMetaInfo().getObjectId());
	}

	@Override
	public void getFreeTextAttributes(String frameName, Map<String, String> attributeValueMap) {
		// attributeValueMap is an out-parameter filled by the application for the named frame.
		MapaAccess.getInstance().getFreeTextAttributes(frameName, attributeValueMap);
	}

	@Override
	public void storeFreeTextAttributes(String frameName, List<StringProperty> attributeValueList) {
		MapaAccess.getInstance().storeFreeTextAttributes(frameName, attributeValueList);
	}
}
