package gim;

import gim.core.Boundary;
import gim.core.GraphicsItemStore;
import gim.core.Layer;
import gim.exception.NoPrinterInSystemException;
import gim.graph.AreaExt2D;
import gim.graph.BaseGraphicsDef;
import gim.graph.GraphicsItem;
import gim.graph.PointExt2D;
import gim.meta.DocumentManagerMapa;
import gim.meta.ExtendedMetaInfo;
import gim.meta.GiDocumentMapa;
import gim.meta.GraphicsBaseHeader;
import gim.meta.MainMetaInfo;
import gim.print.MapaAppPrintoutControl;
import gim.print.MapaPrintUserConfiguration;
import gim.print.PrintoutDialog;
import gim.tools.SelectionTerminatedNotification;
import gim.tools.Toolkit;
import gim.util.JavaToCError;
import gim.util.LineDescription;
import gim.util.PrintRasterProperty;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.xml.ws.Holder;

public class JavaToCBridge extends GimDefaultImpl implements Serializable{
	private static final Logger log = Logger.getLogger(JavaToCBridge.class.getPackage().getName());	
	/**
	 * Static, so all instances share one directory, and the last successful normalisation in
	 * initialize wins.
	 */
	private static String runDir = null;
	
	static class BridgeUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			// Uncaught exceptions are only logged at CONFIG, together with the stack trace.
			// Nothing is rethrown.
			log.log(Level.CONFIG, "Błąd aplikacji. " + e.getMessage(), e);
		}
	}	

	/**
	 * Konstruktor
	 * @throws UnsupportedLookAndFeelException 
	 * @throws java.lang.IllegalAccessException 
	 * @throws java.lang.InstantiationException 
	 * @throws java.lang.ClassNotFoundException 
	 */
	public JavaToCBridge() throws MalformedURLException, ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException{
		super();
		// The Windows look and feel is only supported on Windows, so elsewhere the constructor
		// fails with UnsupportedLookAndFeelException or ClassNotFoundException before application
		// is set.
		UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		// These keys are global to UIManager, so every JOptionPane in this JVM shows these button
		// labels, including the messages below.
		UIManager.put("OptionPane.cancelButtonText", "Anuluj");
		UIManager.put("OptionPane.noButtonText", "Nie");
		UIManager.put("OptionPane.okButtonText", "OK");
		UIManager.put("OptionPane.yesButtonText", "Tak");		
		
		// giDocument stays unset until initialize succeeds, so the mouse, size and drawing methods
		// must not be called before then.
		application = new MapaAppPrintoutControl(this);
	}
	
	/**
	 * Inicjalizacja
	 */
	public JavaToCError initialize(String path){
		// Returns null on success and an error with code 1 on any failure. If a later step fails,
		// runDir may already hold the new directory while graphicsDef and giDocument keep their
		// earlier values.
		JavaToCError error = null; 
		try{
			// A null or empty path falls back to the jar's own location.
			final String jarDir = path != null && path.length()>0 ? path : Toolkit.getLoadedJarLocation();
			// Adds a separator only when one is missing, so "C:\app" becomes "C:\app/" and
			// "C:\app\" stays as is. The "file:" URLs below rely on this trailing separator.
			runDir = jarDir.endsWith("\\") || jarDir.endsWith("/") ? jarDir : jarDir + "/";	
			log.config(runDir + "log.txt");
			Toolkit.configureLoggerAsFileOutput(Level.CONFIG	, runDir + "/log.txt" );
			
			List<URL> symbolsURL = new ArrayList<URL>();
			URL url = new URL("file:" + runDir + "Symbols.def");
			symbolsURL.add( url );
			
			List<URL> linesURL = new ArrayList<URL>();
			linesURL.add( new URL("file:" + runDir + "Lines.def") );
			
			List<URL> hatchURL = new ArrayList<URL>();				
			hatchURL.add( new URL("file:" + runDir + "gi.pat") );

			// graphicsDef must exist before createDocument, which receives it. Symbols, lines and
			// hatches are each read from one file in runDir.
			graphicsDef = new BaseGraphicsDef(symbolsURL, linesURL, hatchURL);
		
			documentManager = new DocumentManagerMapa(this);
			giDocument = documentManager.createDocument("", new Holder<GraphicsBaseHeader>(new GraphicsBaseHeader()), "", null, graphicsDef);


		}
		catch(Exception e){
			String errorMsg = "Błąd inicjalizacji środowiska";
			error = new JavaToCError(1, errorMsg, "", e);
			log.log(Level.CONFIG, errorMsg, e);
		}
		return error;
	}
	@Override
	public String getRunDir(){
		return runDir;
	}

	/**
	 * 
	 * @return szerokosc ekranu w punktach
	 */
	public int getWidth(){
		return giDocument.mapObjectBag.coordinateSystem.getWidth();
	}

	public void mouseClicked(int clickCount, int x, int y){
		giDocument.mapEventAdapter.mouseClicked(clickCount, x, y);
	}

	/**
	 * 	 
	 * @param leftButton czy nacisnięty lewy przycisk myszy
	 * @param middleButton czy pnaciśnięty środkowy przycisk myszy
	 * @param x, y x i y dla komponentu mapy
	 */
	public void mouseDragged(boolean leftButton, boolean middleButton, int x, int y){
		giDocument.mapEventAdapter.mouseDragged(leftButton, middleButton, x, y);

	}

	/**
	 * @param x, y x i y dla komponentu mapy w którym przesuneliśmy myszkę
	 */
	public void mouseEntered(int x, int y){
		giDocument.mapEventAdapter.mouseEntered(x, y);
	}

	/**
	 * @param x, y x i y dla komponentu mapy w którym przesuneliśmy myszkę
	 */
	public void mouseExited(int x, int y){
		giDocument.mapEventAdapter.mouseExited(x, y);
	}
	
	/**
	 * @param x, y x i y dla komponentu mapy w którym przesuneliśmy myszkę
	 */  
	public void mouseMoved(int x, int y){
		giDocument.mapEventAdapter.mouseMoved(x, y);
	}	
	
	/**
	 * @param leftButton czy naciśnięty lewy przycisk myszy
	 * @param middleButton czy naciśnięty środkowy przycisk myszy
	 * @param x, y x i y dla komponentu mapy w którym wciśnęliśmy myszkę
	 */
	public void mousePressed(boolean leftButton, boolean middleButton, boolean rightButton, int xIn, int yIn){
		giDocument.mapEventAdapter.mousePressed(leftButton, middleButton, rightButton, xIn, yIn);
	}	
	
	public void mouseReleased(boolean leftButton, boolean middleButton, int xIn, int yIn){
		giDocument.mapEventAdapter.mouseReleased(leftButton, middleButton, xIn, yIn);
	}
	
	/**
	 * @param leftButton czy naciśnięty lewy przycisk myszy
	 * @param wheelRotation ile przewinięcia kółka 
	 */	
	public void mouseWheelMoved(boolean leftButton, int wheelRotation, int x, int y){
		giDocument.mapEventAdapter.mouseWheelMoved(leftButton, wheelRotation, x, y);
	}

	/**
	 * Metoda wywołuje rysowanie, jeśli nie ma nic do rysowania zwróci null
	 * @return zwraca narysowaną mapę lub null jeśli nie ma co rysować
	 */
	public byte[] getImageAsByteArray(){
		// Stays null both when paint returns no image and when drawing throws.
		byte[] bytes = null; 
		try{
			if(!giDocument.mapObjectBag.coordinateSystem.isInited){
				// współrzędne nie zostały zainicjalizowane - przyjmowana jest domyślna transformacja
				giDocument.mapObjectBag.coordinateSystem.calcInitTransform(0.0, 1000.0, 0.0, 1000.0);
			}
			BufferedImage image = giDocument.mapObjectBag.paint();
			if(image != null){
				// getData hands back the raster's own backing array, so the caller gets the pixels
				// of the image paint returned, in that image's byte layout. An image not backed by
				// bytes fails the cast, is caught below, and yields null.
				bytes = ((DataBufferByte)(image.getRaster().getDataBuffer())).getData();
			}
		}catch(Exception e){
			e.printStackTrace();
			log.log(Level.CONFIG, "Błąd rysowania!", e);
		}
		return bytes;    
	}
	
	@Override
	public BaseGraphicsDef getGraphicsDef(){
		return graphicsDef;
	}
	
	/**
	 * Czy istnieje podana warstwa
	 * @param layerName nazwa warstwy
	 * @return true, jeśli warstwa istnieje
	 */
	public boolean layerExists(String layerName){
		// The key is the upper-cased name, so lookup ignores the caller's case. A null name throws
		// here.
		return giDocument.mapObjectBag.layers.get(layerName.toUpperCase()) != null;
	}
	
	/**
	 * The array is sized to every layer, and i advances for hidden layers too, so each layer whose
	 * name starts with "$%_" leaves a null slot at its position. Callers must skip nulls, and the
	 * array length counts hidden layers.
	 */
	public LineDescription[]  getAllLayers(){
		Collection<Layer> layers =  giDocument.mapObjectBag.layers.values;
		LineDescription[] layersArr = new LineDescription[layers.size()]; 
		int i=0;
		for(Iterator<Layer> iterator = layers.iterator(); iterator.hasNext();){
			Layer layer = iterator.next(); 
			if(layer.name.startsWith("$%_") == false){
				layersArr[i] = new LineDescription(layer.name, layer.description);
			}
			i++;
		}
		return layersArr;
	}
	
	public void componentResized(int width, int height){
		giDocument.mapEventAdapter.componentResized(width, height); 
	}
	
	
	/**
	 * 
	 * @return wysokość ekranu w punktach
	 */
	public int getHeight(){
		return giDocument.mapObjectBag.coordinateSystem.getHeight();
	}
	
	/**
	 * x and y are written only while a drag is in progress. Otherwise the holders keep their
	 * previous values and false is returned.
	 */
	public boolean getFirstDraggPoint(Holder<Integer> x, Holder<Integer> y){
		if(giDocument.mapEventAdapter.isDragging()){
			x.value = giDocument.mapObjectBag.coordinateSystem.dragXfrom;
			y.value = giDocument.mapObjectBag.coordinateSystem.dragYfrom;
			return true;
		}
		return false;
	}
	
	/**
	 * Entries follow the map's iteration order, and each pairs a line name with its map value.
	 */
	public LineDescription[] getLinesArray(){
		Map<String, String> map = giDocument.mapObjectBag.getGraphicsDef().getLinesMap(); 
		LineDescription[] descs = new LineDescription[map.size()];
		Set<String> keys = map.keySet();
		Iterator<String> iter = keys.iterator();
		String name;
		int counter = 0;
		while(iter.hasNext()){
			name = iter.next();
			descs[counter++] = new LineDescription(name, map.get(name));
		}
		return descs;
	} 
	
	/**
	 * Same layout as getLinesArray, taken from the hatch map.
	 */
	public LineDescription[] getHatchesArray(){
		Map<String, String> map = giDocument.mapObjectBag.getGraphicsDef().getHatchesMap(); 
		LineDescription[] descs = new LineDescription[map.size()];
		Set<String> keys = map.keySet();
		Iterator<String> iter = keys.iterator();
		String name;
		int counter = 0;
		while(iter.hasNext()){
			name = iter.next();
			descs[counter++] = new LineDescription(name, map.get(name));
		}
		return descs;
	}
	
	/**
	 * Symbols carry no separate description, so the name fills both fields.
	 */
	public LineDescription[] getSymbolsArray(){
		Set<String> list = giDocument.mapObjectBag.getGraphicsDef().getSymbolsList();
		LineDescription[] descs = new LineDescription[list.size()]; 
		
		String name;
		int counter = 0;
		Iterator<String> iterator = list.iterator();
		while(iterator.hasNext()){		
			name = iterator.next();
			descs[counter++] = new LineDescription(name, name);
		}
		return descs;
	}

	/**
	 * Metoda sprawdza czy podany obiekt istnieje na mapie
	 * @param linkId
	 * @param identifier
	 * @param counter
	 * @param bOnlyGeneratedItems
	 * @return JavaToCError z komnikatem (jeśli nie znaleziono obiektu komunikat zawiera go w trzecim parametrze
	 */
	public JavaToCError isObjectOnMap(int linkId, String identifier, Integer counter, boolean bOnlyGeneratedItems){
		JavaToCError error = null;
		try{
			if(giDocument!=null){
				GraphicsItem[] items = ((GiDocumentMapa)giDocument).find(linkId, identifier, counter, true, bOnlyGeneratedItems);
				if(items.length == 0){
					String errorMsg = "Nie znaleziono żadnego handentu dla podanych kryteriów: " + linkId +  ", " + identifier + ", " + counter;
					error = new JavaToCError(3, errorMsg, "", new Throwable());
					log.log(Level.FINE, errorMsg);
				}

			}else{
				String errorMsg = "Nie znaleziono żadnego handentu dla podanych kryteriów: " + linkId +  ", "+ identifier + ", " + counter + ", brak otwartego dokumentu";
				error = new JavaToCError(1, errorMsg, "", new Throwable());
				log.log(Level.FINE, errorMsg);

			}
		}catch(Exception e){
			String errorMsg = "Błąd szukania obiektu na mapie - link identifier counter";
			error = new JavaToCError(1, errorMsg, e.getMessage(), e);
			log.log(Level.CONFIG, errorMsg, e);
		}
		return error;
	}
	
	/**
	 * Metoda zwraca obiekty dla podanego identyfikatora lub link aktualaego dokumentu
	 * @param linkId index dokumentu
	 * @param identifier identyfikator
	 * @param counter licznik równoległych identyfikatorów
	 * @return
	 */
	public JavaToCError find(int linkId, String identifier, Integer counter, Holder<GraphicsItem[]> result){
		JavaToCError error = new JavaToCError();
		try{
			if(giDocument!=null){
				result.value = ((GiDocumentMapa)giDocument).find(linkId, identifier, counter, false, false);
			}else{
				String errorMsg = "Nie znaleziono żadnego handentu dla podanych kryteriów: " + linkId +  ", "+ identifier + ", " + counter + ", brak otwartego dokumentu";
				error = new JavaToCError(1, errorMsg, "", new Throwable());
				log.log(Level.FINE, errorMsg);

			}
		}catch(Exception e){
			String errorMsg = "Błąd szukania obiektu na mapie - find - link identifier counter";
			error = new JavaToCError(1, errorMsg, e.getMessage(), e);
			log.log(Level.CONFIG, errorMsg, e);
		}
		return error;
	}

	/**
	 * Metoda sprawdza czy podany obiekt istnieje na mapie
	 * @param linkId
	 * @param objectId
	 * @param typeIn typ obiektu MainMetaInfo typ obiektu MainMetaInfo.GiType.POINT - punkt, MainMetaInfo.GiType.LINE - linia, MainMetaInfo.GiType.AREA powierzchnia  
	 * @return JavaToCError z komunikatem (jeśli nie znaleziono obiektu komunikat zawiera go w trzecim parametrze
	 */
	public JavaToCError isObjectOnMap(int linkId, Long objectId, int typeIn, boolean bOnlyGeneratedItems){
		// Converted outside the try, so anything fromInt throws reaches the caller instead of
		// becoming an error object.
		MainMetaInfo.GiType type = MainMetaInfo.GiType.fromInt(typeIn);
		JavaToCError error = null;
		try{
			if(giDocument!=null){
				GraphicsItem[] items = ((GiDocumentMapa)giDocument).find(linkId, objectId, null, null, type, true, bOnlyGeneratedItems);
				if(items.length == 0){
				String errorMsg = "Nie znaleziono żadnego handentu dla podanych kryteriów: " + linkId +  ", " + objectId + ", " + type;
				error = new JavaToCError(3, errorMsg, "", null);
				log.log(Level.FINE, errorMsg);
				}

			}else{
				String errorMsg = "Nie znaleziono żadnego handentu dla podanych kryteriów: " + linkId +  ", "+ objectId + ", " + type + ", brak otwartego dokumentu";
				error = new JavaToCError(1, errorMsg, "", new Throwable());
				log.log(Level.FINE, errorMsg);

			}
		}catch(Exception e){
			String errorMsg = "Błąd szukania obiektu na mapie - link objectId";
			error = new JavaToCError(1, errorMsg, e.getMessage(), e);
			log.log(Level.CONFIG, errorMsg, e);
		}
		return error;
	}

	/**
	 * Metoda zwraca obiekty dla podanego linku lub link aktualaego dokumentu
	 * @param linkId index dokumentu
	 * @return
	 */
	public JavaToCError find(Holder<GraphicsItem[]> result, int linkId){
		JavaToCError error = new JavaToCError();
		try{
			if(giDocument!=null){
				result.value = ((GiDocumentMapa)giDocument).find(linkId, false);
			}else{
				String errorMsg = "Nie znaleziono żadnego handentu dla podanych kryteriów: linkId = " + linkId + ", brak otwartego dokumentu";
				error = new JavaToCError(1, errorMsg, "", new Throwable());
				log.log(Level.FINE, errorMsg);

			}
		}catch(Exception e){
			String errorMsg = "Błąd szukania obiektu na mapie: linkId = " + linkId;
			error = new JavaToCError(1, errorMsg, e.getMessage(), e);
			log.log(Level.CONFIG, errorMsg, e);
		}
		return error;
	}

	
	/**
	 * Metoda usuwa obiekty dla podanego linku
	 * @param linkId
	 * @return JavaToCError z komunikatem, jeśli nie znaleziono linku
	 */	
	public JavaToCError deleteLink(int linkId){
		JavaToCError error = new JavaToCError();
		try{
			if(giDocument!=null){
				boolean isFound = ((GiDocumentMapa)giDocument).deleteLink(linkId);
				if(!isFound){
					error = new JavaToCError(1, "Nie znaleziono linka", "", new Throwable());
				}
			}else{
				String errorMsg = "Brak otwartego dokumentu";
				error = new JavaToCError(1, errorMsg, "", new Throwable());
			}
		}catch(Exception e){
			String errorMsg = "Błąd usuwania linku";
			error = new JavaToCError(1, errorMsg, e.getMessage(), e);
			log.log(Level.CONFIG, errorMsg, e);
		}
		return error;	
	}
	
	/**
	 * Metoda usuwa obiekty dla podanego link and identifer
	 * @param linkId
	 * @param identifier
	 * @return JavaToCError z komunikatem, jeśli nie znaleziono obiektu
	 */	
	public JavaToCError deleteIdentifier(int linkId, String identifier, Integer counter){
		JavaToCError error = new JavaToCError();
		try{
			if(giDocument!=null){
				boolean isFound = ((GiDocumentMapa)giDocument).deleteIdentifier(linkId, identifier, counter);
				if(!isFound){
					error = new JavaToCError(1, "Nie znaleziono identifiera", "", new Throwable());
				}
			}else{
				String errorMsg = "Brak otwartego dokumentu";
				error = new JavaToCError(1, errorMsg, "", new Throwable());
			}
		}catch(Exception e){
			String errorMsg = "Błąd usuwania identifiera";
			error = new JavaToCError(1, errorMsg, e.getMessage(), e);
			log.log(Level.CONFIG, errorMsg, e);
		}
		return error;	
	}
	
	/**
	 * Metoda usuwa obiekty dla podanego link and objectId
	 * @param linkId
	 * @param objectId
	 * @param type typ usuwanych obiektow
	 * @return JavaToCError z komunikatem, jeśli nie znaleziono obiektu
	 */	
	public JavaToCError deleteObject(int linkId, Long objectId, MainMetaInfo.GiType type){
		JavaToCError error = new JavaToCError();;
		try{
			if(giDocument!=null){
				boolean isFound = ((GiDocumentMapa)giDocument).deleteObject(linkId, objectId, type);
				if(!isFound){
					error = new JavaToCError(1, "Nie znaleziono obiektu", "", new Throwable());
				}
			}else{
				String errorMsg = "Brak otwartego dokumentu";
				error = new JavaToCError(1, errorMsg, "", new Throwable());
			}
		}catch(Exception e){
			String errorMsg = "Błąd usuwania obiektu";
			error = new JavaToCError(1, errorMsg, e.getMessage(), e);
			log.log(Level.CONFIG, errorMsg, e);
		}
		return error;	
	}

	/**
	 * Metoda uaktualnia metadane dla podanego handenta
	 * @param handent
	 * @param linkId
	 * @param objectId
	 * @param addId
	 * @param segNumber
	 * @param type
	 * @param cfgId
	 * @param identifier
	 * @param counter
	 * @param flags
	 */
	public JavaToCError updateMetaData(long handent, int linkId, long objectId, long addId, int segNumber, int type, long cfgId, String identifier, int counter,	long flags){
		// The constructor takes handent in sixth place, after type, so the arguments are reordered
		// here. Keep this order if either signature changes.
		ExtendedMetaInfo metaInfo = new ExtendedMetaInfo(linkId, objectId, addId, segNumber, type, handent, cfgId, identifier, counter, flags);
		return updateMetaData(metaInfo, handent);
	}

	/**
	 * Metoda odświeza dynamiczne obiekty
	 * @param linkId Id linka, dla którego mają być odświeżone dynamiczne obiekty
	 * @param leftBottomX współrzędna lewego dolnego rogu (strona świata)
	 * @param leftBottomY współrzędna lewego dolnego rogu (strona świata)
	 * @param rightTopX współrzędna prawego górnego rogu (strona świata)
	 * @param rightTopY współrzędna prawego górnego rogu (strona świata)
	 */
	public JavaToCError refreshDynamicObjItems(int linkId, String identifier, short groupId, double leftBottomX, double leftBottomY, double rightTopX, double rightTopY, boolean doDelete){
		JavaToCError error = null;
		try{
			if(giDocument != null){
					// The boundary is given by its left-bottom and right-top corners in world
					// coordinates.
					giDocument.getObjectLayers().refreshItems(linkId, identifier, groupId, new Boundary(leftBottomX, leftBottomY, rightTopX, rightTopY), doDelete);
			}else{
				String errorMsg = "Błąd, brak otwartego dokumentu";
				error = new JavaToCError(1, errorMsg, "", new Throwable());
				log.log(Level.CONFIG, errorMsg);
			}
		}catch(Exception e){
			String errorMsg = "Błąd odświeżania object layer";
			error = new JavaToCError(1, errorMsg, "", e);
			log.log(Level.CONFIG, errorMsg);
		}
		return error;
	}

	/**
	 * 
	 * Metoda wywołuje okienko do drukowania mapy.
	 * @param selectedPoints Punkty kontrolne wybranego obszaru wydruku.
	 * @param noClippedHandents Lista handentów, które nie mogą być przycinane.
	 * @param viewAreaHandents Lista handentów wyznaczających obszar widoczny w momencie wywołania raportu.
	 * @param angle Kąt nachylenia mapy w stopniach.
	 * @param referenceObjectId ID obiektu referencyjnego.
	 * @param framesFileLocation Ścieżka dostępu do pliku z definicjami ramek.
	 * @param fixedUserFrame Użytkownik może wybrać tylko ramke o tej nazwie.
	 * @param isViewAreaFixedByApp czy obszar widoku jest ustalony przez aplikację.
	 * @param rasterFileLocation Ścieżka do rastra.
     * @param rasterX Wspolrzedna X lewego dolnego rogu rysowanego rastra.
     * @param rasterY Wspolrzedna Y lewego dolnego rogu rysowanego rastra.
	 * @param rasterWidth rastra
	 * @param rasterHeight rastra
     * @param pointSizeInX pixelsSizeInX Wielkosc piksela w metrach na ekranie w kierunku X (szerokosci) dla rysowanego obrazu.
	 * @param pointSizeInY pixelsSizeInY Wielkosc piksela w metrach na ekranie w kierunku Y (wysokosci) dla rysowanego obrazu.
	 * @param rasterJustification = 0,1,2 ExtendedRectangle.LEFT, ExtendedRectangle.CENTER, ExtendedRectangle.RIGHT
	 * @param isAppDrawingRaster Czy program ma sam narysowac raster.
	 */
	public JavaToCError activatePrintoutDialog(PointExt2D[] selectedPoints, Long[] noClippedHandents, Long[] viewAreaHandents, Double angle, Long referenceObjectId, String framesFileLocation, String fixedUserFrame, boolean isViewAreaFixedByApp, String rasterFileLocation, double rasterX, double rasterY, int rasterWidth, int rasterHeight, double pointSizeInX, double pointSizeInY, int rasterJustification, boolean isAppDrawingRaster){
		JavaToCError error = null;
		try{
			if(giDocument!=null){				
				PrintRasterProperty printRasterProperty = null;
				// The raster property is built only for a non-empty path. Otherwise the dialog
				// receives null.
				if(rasterFileLocation != null && rasterFileLocation.length() > 0){
					printRasterProperty = new PrintRasterProperty(giDocument, rasterFileLocation, rasterX, rasterY, rasterWidth, rasterHeight, pointSizeInX, pointSizeInY, rasterJustification, isAppDrawingRaster);
				}
				AreaExt2D selectedArea = null;
				// Null or empty input leaves selectedArea null.
				if(selectedPoints != null && selectedPoints.length > 0)
					selectedArea = new AreaExt2D(selectedPoints);
				Set<Long> noClippedHandentsSet = null;
                // A null array gives a null set, and an empty array gives an empty set, so the
                // dialog can tell "not given" from "none".
                if(noClippedHandents != null){
                	noClippedHandentsSet = new HashSet<Long>();
	                for(int i=0; i<noClippedHandents.length; i++){
	                	noClippedHandentsSet.add(noClippedHandents[i]);
	                }
                }
                List<GraphicsItem> itemList = null;
				// Handents with no item are dropped without notice. A null array leaves itemList
				// null, while an empty array gives an empty list.
				if(viewAreaHandents != null){
					itemList = new ArrayList<GraphicsItem>();
					for(int i=0; i<viewAreaHandents.length; i++){
						GraphicsItem item = giDocument.findHandent(viewAreaHandents[i], false);
						if(item != null)
							itemList.add(item);
					}
				}
				Boundary markedObjectsBoundary = GraphicsItemStore.getGraphicItemsBoundary(itemList);
				// An existing printDialog is shown again as it is. The selection, handents, angle,
				// raster and frame arguments of this call only reach a newly built dialog.
				if(printDialog == null){
					printDialog = new PrintoutDialog(null, new MapaAppPrintoutControl(this),  			
							null,
							noClippedHandentsSet, 
							referenceObjectId, 
							selectedArea, 
							markedObjectsBoundary, 
							getInstance().getScale(), 
							angle, 
							new MapaPrintUserConfiguration(), 
							SelectionTerminatedNotification.OutputAction.MESSAGE, 
							fixedUserFrame, isViewAreaFixedByApp,
							printRasterProperty,
							framesFileLocation
							);
					printDialog.updateFrameVariables(false);
					printDialog.useLastPosition();
				}
				printDialog.setVisible(true);
				// Frame definition problems are reported after the dialog has been shown, with the
				// dialog as the message's parent.
				String frameErrors = printDialog.getFramesErrors();
				if(frameErrors != null)
					JOptionPane.showMessageDialog(printDialog, frameErrors);
			}else{
				String errorMsg = "Błąd wydruku, brak otwartego dokumentu";
				error = new JavaToCError(1, errorMsg, "", new Throwable());
				log.log(Level.CONFIG, errorMsg);
			}
		}catch(NoPrinterInSystemException e0){
			JOptionPane.showMessageDialog(null, e0.getMessage());
			error = new JavaToCError(1, e0.getMessage(), e0.getMessage(), e0);
			log.log(Level.CONFIG, e0.getMessage(), e0);
		}catch(IOException e1){
			String errorMsg = "Brak pliku z definicjami ramek";
			error = new JavaToCError(1, errorMsg, e1.getMessage(), e1);
			log.log(Level.CONFIG, errorMsg, e1);
		}
		catch(Exception e2){
			String errorMsg = "Błąd narzędzia do drukowania";
			error = new JavaToCError(1, errorMsg, e2.getMessage(), e2);
			log.log(Level.CONFIG, errorMsg, e2);
		}
		return error;
	}	

	/**
	 * Metoda zwraca obiekty dla podanego handenta lub link aktualaego dokumentu
	 * @param linkId index dokumentu
	 * @param objectId identyfikator obiektu
	 * @param addId additional identifier
	 * @param segment segment id (0-n)
	 * @param type typ obiektu MainMetaInfo.GiType typ obiektu MainMetaInfo.GiType.POINT - punkt, MainMetaInfo.GiType.LINE - linia, MainMetaInfo.GiType.AREA powierzchnia  
	 * @return
	 */
	public JavaToCError find(int linkId, Long objectId, Long addId, Integer segment, MainMetaInfo.GiType type, Holder<GraphicsItem[]> result){
		JavaToCError error = new JavaToCError();
		try{
			if(giDocument!=null){
				result.value = ((GiDocumentMapa)giDocument).find(linkId, objectId, addId, segment, type, false, false);
			}else{
				String errorMsg = "Nie znaleziono żadnego handentu dla podanych kryteriów: " + linkId +  ", "+ objectId + ", "+ addId + ", "+ segment + ", "+ type + ", brak otwartego dokumentu";
				error = new JavaToCError(1, errorMsg, "", new Throwable());
				log.log(Level.FINE, errorMsg);

			}
		}catch(Exception e){
			String errorMsg = "Błąd szukania obiektu na mapie: " + linkId +  ", "+ objectId + ", "+ addId + ", "+ segment + ", "+ type;
			error = new JavaToCError(1, errorMsg, e.getMessage(), e);
			log.log(Level.CONFIG, errorMsg, e);
		}
		return error;
	}
	
	/**
	 * 
	 * Ta metoda rozpoczyna uruchomienie narzędzia do dokonywania wyboru punktu oraz
	 * ciągniecie linii.
	 * Obsługa jest ograniczona tylko do koordynatów zdarzeń "mouseClicked" oraz
	 * "mouseReleased" przy wciśnietym lewym przycisku myszy
	 * @param x koordynat poziomy myszy
	 * @param y koordynat pionowy myszy
     * @param cPointer wskaźnik do wywołującego okna Javy
     * @param baseLength wielkość symbolu w metrach definiująca odległość zbliżenia
	 * @return JavaToCError
	 */
	public JavaToCError activatePickSelectionGIMTool(double x, double y, long cPointer, double baseLength, Holder<Integer> toolId){
		// Only x, y, cPointer, baseLength and toolId come from the caller. The other arguments are
		// fixed, and the result is reported as a message.
		return super.activatePickSelectionGIMTool(x, y, cPointer, 0L, false, null, null, SelectionTerminatedNotification.OutputAction.MESSAGE, 0, baseLength, toolId);
	}
	
	/**
     * Ta metoda rozpoczyna uruchomienie narzędzia do dokonywania wyboru prymitywu.
	 * @param cPointer wskaźnik do wywołującego okna Javy
	 * @param handent obiekt do oznaczony (highlight)
     * @param baseLength wielkość symbolu w metrach definiująca odległość zbliżenia
     * @param doHighlight czy ma być podświetlenie obiektów
 	 * @return JavaToCError
 	 */
	public JavaToCError activatePrimitiveSelectionGIMTool(long cPointer, long handent, double baseLength, Holder<Integer> toolId, boolean doHighlight, Layer[] layers, int typeMask){
		// The output action is fixed to MESSAGE and the last argument to null.
		return super.activatePrimitiveSelectionGIMTool(SelectionTerminatedNotification.OutputAction.MESSAGE, cPointer, handent, baseLength, toolId, doHighlight, layers, typeMask, null);
	}

	/**
	 * 
	 * Ta metoda rozpoczyna uruchomienie narzędzia do wyboru prymitywów na mapie.
	 * @param toolId
	 * @param doHighlightObjects
	 * @param selectionShape
	 * @param inputPoint
	 * @param handentsList
	 * @param layers warstwy, z których ma być dokonany wybór
	 * @param typeMask maska typów prymitywów
	 * 
	 * @return JavaToCError
	 */
	public JavaToCError activatePrimitivesSelectionGIMTool(Holder<Integer> toolId, boolean doHighlightObjects, int selectionShape, PointExt2D inputPoint, long handentsList, Layer[] layers, int typeMask ){
		// Results are always delivered as a message carrying handents.
		return super.activatePrimitivesSelectionGIMTool(toolId, doHighlightObjects, selectionShape, inputPoint, handentsList, layers, typeMask, SelectionTerminatedNotification.OutputAction.MESSAGE, SelectionTerminatedNotification.OutputData.HANDENTS, null, null);
	}
	
    /**
     * Metoda sprawdza czy podany obiekt znajduje się na mapie.
     * @param handent
     * @param bOnlyGeneratedItems
     * @return JavaToCError z komnikatem (jeśli nie znaleziono obiektu, komunikat zawiera go w trzecim parametrze)
     */		
	@Override
	public JavaToCError isObjectOnMap(long handent, boolean bOnlyGeneratedItems){
		return super.isObjectOnMap(handent, bOnlyGeneratedItems);
	}
	
    /**
     * Metoda uaktualniająca informacje związane z handentem.
     * @param metaInfo - obiekt, w którym zawarte są informacje o handencie.
     * @param handent
     * @return JavaToCError
     */	
	@Override
	public JavaToCError updateMetaData(MainMetaInfo metaInfo, long handent){
		return super.updateMetaData(metaInfo, handent);
	}	
	
	/**
	 * Metoda zwraca obiekty dla podanego handenta lub link aktualaego dokumentu
	 * @param handent handent
     * @param result wynikowa lista grafik
	 * @return
	 */
	@Override
	public JavaToCError find(long handent, Holder result){
		return super.find(handent, result);
	}
	
	@Override
	public boolean isMapa(){
		// This bridge always reports itself as the map variant.
		return true;
	}
	
}
