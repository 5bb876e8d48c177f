package gim;
import gim.adapter.MapObjectBag;
import gim.core.Layer;
import gim.core.Layers;
import gim.dynamic.JobScheduler;
import gim.graph.GraphicsItem;
import gim.graph.SymbolParsed;
import gim.meta.GiDocument;
import gim.raster.Source;
import gim.raster.SourceWMS;
import gim.tools.HullControl;
import gim.tools.Toolkit;
import gim.util.EntityProperty;
import gim.util.EntityPropertyExtended;
import gim.util.JavaToCError;
import gim.util.LineDescription;
import gim.wms.WMSDef;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.Holder;

/**
 * Bridges integer-coded property ids, layer and WMS states, and list queries onto the open
 * GiDocument. Most methods report failure through a returned JavaToCError or a Holder instead of
 * throwing; setProperty and getProperty do not catch exceptions.
 */
public class GimDefaultImpl implements GimCommonInterface{

	private static final Logger log = Logger.getLogger(GimDefaultImpl.class
			.getPackage().getName());

	protected GiDocument giDocument;

	
	@Override
	public JavaToCError setProperty(int propertyName, int newValue) {
		JavaToCError err = null;
		switch(propertyName){
		
		case 1:
				giDocument.setBackgroundColor(newValue);
				// Only some cases switch the paint mode to Renew. The others change fields without
				// forcing a full repaint mode.
				MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
				break;
		case 2:
				giDocument.mapObjectBag.setNiceRenderingHints(newValue!=0);
				MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
				break;
		case 4:
				// The value is inverted: nonzero stops sorting. This matches getProperty(4), which
				// reports stopSort.
				if(newValue!=0){
					disableSort();	
				}else{
					enableSort();
				}
				break;
		case 5:
				if(newValue!=0){
					enableLineWidth();	
				}else{
					disableLineWidth();
				}
				MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
				break;
		case 6:
			// Rejected values return an error and leave the current setting as it was.
			if(newValue<=0){
				err = new JavaToCError(1, "Wielkość połowy kursora musi być większa od zera", "Wielkość połowy kursora musi być większa od zera", new Throwable());
			}else{
				setCursorSelectionSize(newValue);
			}
			break;
		case 7:
			giDocument.mapObjectBag.handleColor = new Color(newValue);
			break;
		case 8:
			giDocument.mapObjectBag.handleModeMask = newValue;
			break;
		case 9:
			if(newValue<=0){
				err = new JavaToCError(1, "Piktogram uchwytu musi być większy od zera", "Piktogram uchwytu musi być większy od zera", new Throwable());
			}else{
				giDocument.mapObjectBag.handlePcitoBaseSize = newValue;
			}
			break;
		case 10:
			if(newValue<=0){
				err = new JavaToCError(1, "Grugość linii piktogramu uchwytu musi być większy od zera", "Grugość linii piktogramu uchwytu musi być większy od zera", new Throwable());
			}else{
				giDocument.mapObjectBag.handlePixelWidth = newValue;
			}
			break;
		case 11:
			if(newValue<=0){
				err = new JavaToCError(1, "Wielkość połowy kursora uchwytu musi być większa od zera", "Wielkość połowy kursora uchwytu musi być większa od zera", new Throwable());
			}else{
				giDocument.mapObjectBag.handleCursorHalfSize = newValue;
			}
			break;
		case 12:
			// Color(int, true) keeps the alpha byte, so a translucent highlight round-trips
			// through getProperty(12) unchanged.
			giDocument.mapObjectBag.highlightColor = new Color(newValue, true);
			break;
		case 13:
			if(newValue<=0){
				err = new JavaToCError(1, "Grubość linii podświetleń musi być większa od zera", "Grubość linii podświetleń musi być większa od zera", new Throwable());
			}else{
				giDocument.mapObjectBag.highlightThickness = newValue;
			}
			break;
		case 14:
			giDocument.mapObjectBag.ghostColor = new Color(newValue);
			break;
		case 15:
				// Turning the fetcher off cancels pending jobs and blocks until its thread ends. A
				// null fetcher skips that step.
				giDocument.isDynamicFetcherOn = newValue!=0;
				if(!giDocument.isDynamicFetcherOn){
					JobScheduler sc = getDocument().getFetcher();
					if(sc!=null){
						sc.cancelAllJobsAndThreads();
						sc.waitForThread();
					}
				}
				break;
		case 16:
			giDocument.objectsAutoGenerationStatus = newValue;
			break;
		case 17:
			giDocument.mapObjectBag.rasterQualityDrawing = (newValue!=0);
			break;
		case 18:
			giDocument.mapObjectBag.drawOutlineGlyphs = (newValue!=0);
			break;
		case 19:
			giDocument.mapObjectBag.isOrtoOn = (newValue!=0);
			break;
		case 20:
			giDocument.mapObjectBag.fontRatio  = newValue;
			break;
		case 21:
			giDocument.mapObjectBag.fontHeight = newValue;
			break;
		case 22:
			giDocument.mapObjectBag.isPadEnabled = (newValue!=0);
			break;
		}
		return err;
	}

	@Override
	public int getProperty(int propertyName) {
		switch(propertyName){
		case 1:
			return giDocument.getBackgroundColor();
		case 2:
			return giDocument.mapObjectBag.isNiceRenderingHints()?1:0;
		case 3:
			// Id 3 is read-only and always answers Integer.MAX_VALUE, the same value returned for
			// any unknown id.
			return Integer.MAX_VALUE;
		case 4:
			return giDocument.mapObjectBag.stopSort?1:0;
			
		case 5:
			return giDocument.mapObjectBag.isLineWidthPainted?1:0;
		case 6:
			return getCursorSelectionSize();
		case 7:
			return giDocument.mapObjectBag.handleColor.getRGB();
		case 8:
			return giDocument.mapObjectBag.handleModeMask;
		case 9:
			return giDocument.mapObjectBag.handlePcitoBaseSize;
		case 10:
			return giDocument.mapObjectBag.handlePixelWidth;
		case 11:
			return giDocument.mapObjectBag.handleCursorHalfSize;
		case 12:
			return giDocument.mapObjectBag.highlightColor.getRGB();
		case 13:
			// Truncates a fractional thickness toward zero.
			return (int) giDocument.mapObjectBag.highlightThickness;
		case 14:
			return giDocument.mapObjectBag.ghostColor.getRGB();
		case 15:
			return giDocument.isDynamicFetcherOn?1:0;
		case 16:
			return giDocument.objectsAutoGenerationStatus;
		case 17:
			return giDocument.mapObjectBag.rasterQualityDrawing?1:0;
		case 18:
			return giDocument.mapObjectBag.drawOutlineGlyphs?1:0;
		case 19:
			return giDocument.mapObjectBag.isOrtoOn?1:0;
		case 20:
			return giDocument.mapObjectBag.fontRatio;
		case 21:
			return giDocument.mapObjectBag.fontHeight;
		case 22:
			return giDocument.mapObjectBag.isPadEnabled?1:0;
		}
		return Integer.MAX_VALUE;
	}
	
	@Override
	public void disableSort() {
		giDocument.mapObjectBag.stopSort = true;
	}

	@Override
	public void enableSort() {
		giDocument.mapObjectBag.stopSort = false;
	}

	@Override
	public void disableLineWidth() {
		giDocument.mapObjectBag.isLineWidthPainted = false;
	}

	@Override
	public void enableLineWidth() {
		giDocument.mapObjectBag.isLineWidthPainted = true;
	}
	
	@Override
	public void setCursorSelectionSize(int value) {
		giDocument.getTagStackControl().cursorSelectionHalfSize = value;
	}

	@Override
	public int getCursorSelectionSize() {
		return giDocument.getTagStackControl().cursorSelectionHalfSize;
	}

	@Override
	public void setSRS(String srs) {
		giDocument.setSRS(srs);
	}
	
	@Override
	public JavaToCError updateStatus(String layerName, int mask, int status) {
		JavaToCError err = null;
		try {
			if (giDocument != null) {
				Layer layer = giDocument.mapObjectBag.layers.get(layerName);
				if (layer != null) {
						 int statusBefore = layer.state;
						 layer.setStatus(mask, status);
						 // Compares the full previous state with status, not only the bits under
						 // mask.
						 if(statusBefore!=status){
							 giDocument.setModified(true);
							 giDocument.invalidateBoundary();
						 }
					// Repaint is requested even when the state did not change.
					MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
					giDocument.requestRepaint();
				} else {
					String msg = "Brak warstwy: " + layerName;
					err = new JavaToCError(1, msg, "", new Throwable());
					log.log(Level.CONFIG, msg);
				}
			} else {
				String msg = "Brak otwartego dokumentu";
				err = new JavaToCError(1, msg, "", new Throwable());
				log.log(Level.CONFIG, msg);
			}
		} catch (Exception ex) {
			String msg = "Błąd podczas zmiany stanu dla warstwy: " + layerName;
			err = new JavaToCError(1, msg, ex.getMessage(), ex);
			log.log(Level.CONFIG, msg, ex);
		}
		return err;
	}
	
	@Override
	public JavaToCError updateWMSStatus(String wmsName, int mask, int status) {
		JavaToCError err = null;
		try {
			if (giDocument != null) {
				WMSDef wmsDef = null;
				List<Source> sources = getDocument().mapObjectBag.wmsSources;
				for(int i=0; i< sources.size(); i++){
					Source source = sources.get(i);
					// The loop has no break, so when several sources share the name, the last one
					// wins. A matching source that is not a SourceWMS throws ClassCastException,
					// which is returned as an error.
					if(source.getName().equals(wmsName)){
						wmsDef = ((SourceWMS)source).getWMSDef();
					}
				}
				if (wmsDef != null) {
						 WMSDef.State statusBefore = wmsDef.status;
						 wmsDef.setStatus(mask, status);
						 // Compares the whole previous state with the requested status, regardless
						 // of mask. A call that changes only masked bits can therefore still mark
						 // the document modified.
						 if(statusBefore.getValue()!=status){
							 giDocument.setModified(true);
							 giDocument.invalidateBoundary();
						 }
					 // Refreshes the WMS even when its status did not change.
					 getDocument().refreshWMSes(wmsDef);
					MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
					giDocument.requestRepaint();
				} else {
					String msg = "Brak WMS-a: " + wmsName;
					err = new JavaToCError(1, msg, "", new Throwable());
					log.log(Level.CONFIG, msg);
				}
			} else {
				String msg = "Brak otwartego dokumentu";
				err = new JavaToCError(1, msg, "", new Throwable());
				log.log(Level.CONFIG, msg);
			}
		} catch (Exception ex) {
			String msg = "Błąd podczas zmiany stanu dla WMS-a: " + wmsName;
			err = new JavaToCError(1, msg, ex.getMessage(), ex);
			log.log(Level.CONFIG, msg, ex);
		}
		return err;
	}

	@Override
	public JavaToCError getLayerNamesArray(boolean onlyLayersOn,boolean onlyLayersWithEntities,int filteredTypes,Holder resultHolder) {
		JavaToCError err = null;
		try {
			if (giDocument != null) {
				// Collects names in a set, so a layer holding many matching items is listed once.
				// The resulting list has no defined order.
				Set<LineDescription> result = new HashSet<>();
				Layers layersSourth = giDocument.mapObjectBag.layers;
				Layers layers = null;
				// With onlyLayersOn, a temporary Layers holds only the layers that are on, and the
				// search runs over that subset.
				if(onlyLayersOn){
					layers = new Layers();
					Collection<Layer> layersDataCol = layersSourth.values;
					Iterator<Layer> iterator = layersDataCol.iterator();
					while(iterator.hasNext()){
						Layer layer = iterator.next();
						if(layer.isOn()){
							layers.add(layer);
						}
					}
				}else{
					layers = layersSourth;
				}
				if(onlyLayersWithEntities){
					List<GraphicsItem> outGeoList = new ArrayList<>();
					giDocument.mapObjectBag.findItems(null,layers,filteredTypes, outGeoList); 
					for(int i=0; i<outGeoList.size(); i++){
						GraphicsItem gi = outGeoList.get(i);
						Layer layer = gi.layer;
						if(!layer.name.startsWith("$%_")){
							result.add(new LineDescription(layer.name,layer.description));
						}
					}
				}else{
					Collection<Layer> layersDataCol = layers.values;
					Iterator<Layer> iterator = layersDataCol.iterator();
					while(iterator.hasNext()){
						Layer layer = iterator.next();
						// layers whose names start with "$%_" are skipped
						if(!layer.name.startsWith("$%_")){
							result.add(new LineDescription(layer.name,layer.description));
						}
					}
				}
				List<LineDescription> resultList = new ArrayList<LineDescription>(result);
				resultHolder.value = resultList;
			} else {
				String msg = "Brak otwartego dokumentu";
				err = new JavaToCError(1, msg, "", new Throwable());
				log.log(Level.CONFIG, msg);
			}
		} catch (Exception ex) {
			String msg = "Błąd podczas pobierania warstw";
			err = new JavaToCError(1, msg, ex.getMessage(), ex);
			log.log(Level.CONFIG, msg, ex);
		}
		return err;
	}
	
	public JavaToCError getPropertyForLayer(String layerName, int filteredTypes ,Holder resultHolder){
		JavaToCError err = null;
		try {
			if (giDocument != null) {
				Layers layers = null;
				// A null or empty name means every layer. An unknown name returns an error and
				// leaves the holder untouched.
				if(layerName!=null && layerName.length()>0){
					Layer layerBag = giDocument.mapObjectBag.layers.get(layerName);
					if(layerBag!=null){
						layers = new Layers();
						layers.add(layerBag);
					}else{
						String msg = "Brak warstwy: "+layerName;
						err = new JavaToCError(1, msg, "", new Throwable());
						log.log(Level.CONFIG, msg);
						return err;
					}
				}else{
					// no layer name given: use all layers
					layers = giDocument.mapObjectBag.layers;
				}
				Set<EntityProperty> preResultNormal = null;
				Set<EntityPropertyExtended> preResultExtended = null;
				
				// ALL_APPTYPES selects the extended result, which also carries the item type. Any
				// other filter yields plain EntityProperty entries.
				if(filteredTypes==GraphicsItem.Type.ALL_APPTYPES.getValue()){
					resultHolder.value = new ArrayList<EntityPropertyExtended>();
					preResultExtended = new HashSet<>();
				}else{
					// The holder gets an empty list of the matching type before the scan. If the
					// scan throws, the caller sees that empty list alongside the returned error.
					resultHolder.value = new ArrayList<EntityProperty>();
					preResultNormal = new HashSet<>();
				}
				List<GraphicsItem> outGeoList = new ArrayList<>();
				giDocument.mapObjectBag.findOnlyVisibleItems(null,layers,filteredTypes,outGeoList);
				for(int o=0; o<outGeoList.size(); o++){
					GraphicsItem gi = outGeoList.get(o);
					if(filteredTypes==GraphicsItem.Type.ALL_APPTYPES.getValue()){
						// Symbol names are filled only for symbol items and are null otherwise.
						// Both the item's own color and its screen-resolved color are recorded.
						preResultExtended.add(new EntityPropertyExtended(gi.color.getRGB(),MapObjectBag.getColor(gi.color, gi.layer, MapObjectBag.RenderMode.Screen).getRGB(), gi.isOfType(GraphicsItem.Type.SYMBOL.getValue())?((GraphicsItem.Symbol)gi).getSymbolDef(giDocument.mapObjectBag).getName():null,gi.layer.name,Toolkit.getType(gi)));
					}else{
						preResultNormal.add(new EntityProperty(gi.color.getRGB(),MapObjectBag.getColor(gi.color, gi.layer, MapObjectBag.RenderMode.Screen).getRGB(), gi.isOfType(GraphicsItem.Type.SYMBOL.getValue())?((GraphicsItem.Symbol)gi).getSymbolDef(giDocument.mapObjectBag).getName():null,gi.layer.name));
					}
				}
				
				if(filteredTypes==GraphicsItem.Type.ALL_APPTYPES.getValue()){
					resultHolder.value = new ArrayList<EntityPropertyExtended>(preResultExtended);
				}else{
					resultHolder.value = new ArrayList<EntityProperty>(preResultNormal);
				}

				
			} else {
				String msg = "Brak otwartego dokumentu";
				err = new JavaToCError(1, msg, "", new Throwable());
				log.log(Level.CONFIG, msg);
			}
		} catch (Exception ex) {
			String msg = "Błąd podczas pobierania property warstw/y";
			err = new JavaToCError(1, msg, ex.getMessage(), ex);
			log.log(Level.CONFIG, msg, ex);
		}
		return err;
	}

	@Override
	public void getAllItemsColors(Holder<List<Integer>> vector) {
		Set<Integer> colors = new HashSet<Integer>();
		try {
			if (giDocument != null) {
					boolean wasDefault = false;
					for(int j=0; j< giDocument.mapObjectBag.geometryArrayList.size(); j++){
						GraphicsItem item = giDocument.mapObjectBag.geometryArrayList.get(j);
						// Colors pass through MapObjectBag.getColor with the item's layer in
						// Screen mode, so the result reflects layer-dependent rendering rather
						// than only raw item colors.
						colors.add(MapObjectBag.getColor(item.color, item.layer, MapObjectBag.RenderMode.Screen).getRGB());
						if(item.isOfType(GraphicsItem.Type.POLYFACE3D.getValue())){
							GraphicsItem.PolyFace3D pFace3D = (GraphicsItem.PolyFace3D)item;
							colors.add(MapObjectBag.getColor(pFace3D.hatchColor, item.layer, MapObjectBag.RenderMode.Screen).getRGB());
						}else if(item.isOfType(GraphicsItem.Type.SYMBOL.getValue())){
							GraphicsItem.Symbol symbol = (GraphicsItem.Symbol) item;
							// A symbol with a local definition has every shape color collected,
							// each time such a symbol appears.
							if(symbol.getLocalSymbolDef()!=null){
								for (int i1 = 0; i1 < symbol.getLocalSymbolDef().getShapes().size();i1++) {
									SymbolParsed.SymbolShape sItem = (SymbolParsed.SymbolShape) symbol.getLocalSymbolDef().getShapes().get(i1);
									colors.add(MapObjectBag.getColor(symbol.getLocalSymbolDef().getColor(item.color, sItem), item.layer, MapObjectBag.RenderMode.Screen).getRGB());
								}
							}else{
								// the shared symbol definition is scanned only once
								if (!wasDefault) {
									wasDefault = true;
									for (int i1 = 0; i1 < symbol.getSymbolDef(giDocument.mapObjectBag).getShapes().size();i1++) {
										SymbolParsed.SymbolShape sItem = (SymbolParsed.SymbolShape) symbol.getSymbolDef(giDocument.mapObjectBag).getShapes().get(i1);
										colors.add(MapObjectBag.getColor(symbol.getSymbolDef(giDocument.mapObjectBag).getColor(item.color, sItem), item.layer, MapObjectBag.RenderMode.Screen).getRGB());
									}
								}
							}
						}
					}
			} else {
				String msg = "Brak otwartego dokumentu";
				log.log(Level.CONFIG, msg);
			}
		} catch (Exception ex) {
			String msg = "Błąd podczas pobierania kolorów z mapy";
			log.log(Level.CONFIG, msg, ex);
		}finally{
			// Runs even with no document or after an exception, so the caller always gets a list:
			// empty, or holding the colors gathered before the failure.
			vector.value = new ArrayList<>(colors);
		}
	}
	
	@Override
	public void getHullPoints(double minx, double miny, String[] layers,double precision, Holder<Point2D.Double[]> resultPoints) {

		try {
			List<Layer> realLayers = new ArrayList<>();
			// Names with no matching layer are skipped without error. A null array leads to a hull
			// over an empty layer set.
			if(layers != null) {
				for(int i=0; i< layers.length; i++) {
					Layer layer = giDocument.mapObjectBag.layers.get(layers[i]);
					if(layer != null) {
						realLayers.add(layer);
					}
				}
			}
			
			Layer tab[] = new Layer[realLayers.size()];
			HullControl hullControl = new HullControl(minx, miny, giDocument.mapObjectBag, realLayers.toArray(tab),precision);
			resultPoints.value = hullControl.findHull();
		}catch (Exception ex) {
			String msg = "Błąd podczas pobierania obwiedni";
			log.log(Level.CONFIG, msg, ex);
		}
	}
	
	@Override
	public boolean isPrinting() {
		// Reports false when no document is open or the query fails.
		boolean result = false;
		try {
			if (giDocument != null) {
				result = giDocument.mapObjectBag.isPrinting();
			} else {
				String msg = "Brak otwartego dokumentu";
				log.log(Level.CONFIG, msg);
			}
		} catch (Exception ex) {
			String msg = "Błąd podczas pobierania statusu isPrinting";
			log.log(Level.CONFIG, msg, ex);
		}
		return result;
	}
}
