package gim;

import gim.adapter.GeometryList;
import gim.adapter.MapEventAdapter;
import gim.adapter.MapObjectBag;
import gim.core.Layer;
import gim.dynamic.JobScheduler;
import gim.graph.GlyphFactory;
import gim.graph.GraphicsItem;
import gim.graph.PointExt2D;
import gim.graph.PrintUserFrame;
import gim.meta.DocumentManager;
import gim.meta.GiDocument;
import gim.meta.MainMetaInfo;
import gim.print.FrameVariablesResolver;
import gim.print.IAppPrintoutControl;
import gim.print.StringProperty;
import gim.raster.RasterDrawParam;
import gim.raster.RasterItem;
import gim.tools.BufferControl;
import gim.tools.PrintoutControl;
import gim.tools.SelectionWindowListener;
import gim.util.JavaToCError;
import gim.util.TagStackControlGIM;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.Holder;

/**
 * Most methods report failure through a JavaToCError and log at CONFIG level instead of throwing.
 */
public class GimDefaultImpl implements GimCommonInterface {

	/**
	 * Shared by all instances; getFrameAttributeValuePairs passes it to the frame resolver.
	 */
	public static IAppPrintoutControl application;

	private static final Logger log = Logger.getLogger(GimDefaultImpl.class.getPackage().getName());

	/**
	 * The cleaner given here does nothing.
	 */
	public JobScheduler.MemoryManager memoryManager = new JobScheduler.MemoryManager(new JobScheduler.IMemoryCleaner() {

		@Override
		public void clearMemory() {
		}
	}, 0.1, 0.1, false);

	protected GiDocument giDocument;

	protected DocumentManager documentManager;

	public JavaToCError insertOrUpdateFontStyle(String fontStyleName, String font, int style) {

    	JavaToCError error = new JavaToCError();
    	
        try {
        	if ( giDocument != null){
        		giDocument.insertOrUpdateFontStyle( fontStyleName, font, style );
        	} else {
        		String errorMsg = "B\u0142\u0105d wstawiania definicji stylu tekstu";
        		error = new JavaToCError( 1, errorMsg, "", new Throwable() );
        		log.log(Level.CONFIG, errorMsg);
        	}
        }
        catch( Exception e ){
        	
    		String errorMsg = "B\u0142\u0105d wstawiania definicji stylu tekstu";
    		error = new JavaToCError( 1, errorMsg, e.getMessage(), e );
    		log.log(Level.CONFIG, errorMsg, e);
    		
        }

        return error;
    	
    }
    
    /**
     * These lookups need an open document and throw NullPointerException without one.
     */
    public boolean fontStyleExists( String fontStyleName ){
    	return giDocument.mapObjectBag.getGlyphFactory( fontStyleName ) != null;
    }
    
    public GlyphFactory loadFontStyle( String fontStyleName ) {
    	return giDocument.mapObjectBag.getGlyphFactory( fontStyleName );
    }
    
	/**
	 * With onlyPredefined set, only the factory named "DEFAULT" is returned; otherwise all
	 * factories are returned in order.
	 */
	public List<GlyphFactory> getFontStyleNamesArray(boolean onlyPredefined) {
		
		List<GlyphFactory> list = new ArrayList<GlyphFactory>();
		int size = giDocument.mapObjectBag.getGlyphFactories().size();
		for(int i = 0; i < size; ++i){
			GlyphFactory item = giDocument.mapObjectBag.getGlyphFactories().get(i);
			if(onlyPredefined == false || (item.getName().equals("DEFAULT") && onlyPredefined == true))
				list.add(item);
		}
		return list;
	}

    public JavaToCError getTextBox(long handent,
    		String fontStyleName,
    		String content,
    		int alignment,
    		double height,
    		double angle,
    		PointExt2D [] insertPoints,
    		Holder<PointExt2D[]> outPoints
    	) {

    	// Success is returned as null here, while some other methods return a default
    	// JavaToCError; callers must accept both.
    	JavaToCError error = null;
    	// The four-slot array is set before any check, so callers always get an array, but its
    	// slots stay null on every error path.
    	outPoints.value = new PointExt2D[4];
        try {
        	// A single space is measured as the letter A, so the outline is not empty and the box
        	// gets a height.
        	if ( content.equals(" ") )
        		content = "A";
        	if ( giDocument != null){
        		GraphicsItem item = null; 
        		
        		if (handent != 0){
        			item = giDocument.findHandent(handent, false);
        		}
        		else {
	        		// One insert point makes linear text at that point with the given angle; two
	        		// or more make curved text along the points. An empty array throws and ends in
	        		// the generic error below.
	        		if (insertPoints.length < 2)
		        		item = GraphicsItem.Text.Linear.create(
		        				giDocument,
		        				0, 
		        				null, 
		        				"", 0, 0, 
		        				"", 
		        				fontStyleName, 
		        				content, 
		        				alignment, 
		        				height, 
		        				insertPoints[0].x, 
		        				insertPoints[0].y, 
		        				angle );
	        		else
	        			item = GraphicsItem.Text.Curved.create(
		        				giDocument,
		        				0, 
		        				null, 
		        				"", 0, 0, 
		        				"", 
		        				fontStyleName, 
		        				content, 
		        				alignment, 
		        				height, 
		        				insertPoints );
        		}        			
        		if (item.isOfType( GraphicsItem.Type.TEXT.getValue()))	{
        			
        			GraphicsItem.Text text = ((GraphicsItem.Text) item);
                   
            		Shape shape;

            		// Linear text takes the first four vertices of its outline as the box; curved
            		// text uses the axis-aligned bounds of its outline, which always yields a
            		// four-corner path.
            		if (insertPoints.length < 2)
            			shape = text.glyph.visualOutline;
            		else
            			shape = new Area( text.glyph.visualOutline.getBounds2D() );

            		
            		PathIterator it = shape.getPathIterator(null);
            		double [] points = new double[6];
            		int counter;
            		int type = PathIterator.SEG_MOVETO;
            		// the starting point goes to the last slot, the following corners fill the slots before it
            		for (counter = 0;
            				! it.isDone() && (counter < 4);
            				counter++) {
            			type = it.currentSegment(points);
            			if ((type == PathIterator.SEG_MOVETO && counter == 0) || type == PathIterator.SEG_LINETO)
            				outPoints.value[counter - 1 < 0 ? 3 : counter - 1] = new PointExt2D(points[0], points[1], (byte)0);  	    				
            			it.next();
            		}
            		
	    			// Only an empty path counts as failure; a partial box is returned as success.
	    			if (counter == 0) {
	    				String errorMsg = "B\u0142\u0105d pobierania TextBox-a, nie mo\u017cna wyznaczy\u0107 konturu tekstu.";
	    				error = new JavaToCError( 1, errorMsg, "", new Throwable() );
	            		log.log(Level.CONFIG, errorMsg);
	    			}
        		}        			
	    		else {
	    			String errorMsg = "B\u0142\u0105d pobierania TextBox-a, element o tym handencie nie jest tekstem.";
					error = new JavaToCError( 1, errorMsg, "", new Throwable() );
	        		log.log(Level.CONFIG, errorMsg);
	    		}
        	} else {
        		String errorMsg = "B\u0142\u0105d pobierania TextBox-a, brak otwartego dokumentu.";
        		error = new JavaToCError( 1, errorMsg, "", new Throwable() );
        		log.log(Level.CONFIG, errorMsg);
        	}
        }
        catch( Exception e ){
        	
    		String errorMsg = "B\u0142\u0105d pobierania TextBox-a.";
    		error = new JavaToCError( 1, errorMsg, e.getMessage(), e );
    		log.log(Level.CONFIG, errorMsg, e);
    		
        }

        return error;
    }

    public JavaToCError updateEntity(
    		long handent,
    		int hierarchy,
    		int color,
    		float lineWidth,
    		String layerName
		) {
    	
    	JavaToCError error = new JavaToCError();
    	
    	try {
    		
    		if (giDocument == null) {
    			
        		String errorMsg = "B\u0142\u0105d podczas aktualizacji wpisu, brak otwartego dokumentu";
    			error = new JavaToCError( 1, errorMsg, "", new Throwable() );
    			log.log(Level.CONFIG, errorMsg);
    			return error;
    			
    		}
    		
	    	// The layer is looked up by the exact name given, with no case change.
	    	Layer layer = giDocument.mapObjectBag.layers.get(layerName); 

			if (layer != null) {
			
		    	giDocument.updateEntity( 
		    			handent, 
		    			hierarchy, 
		    			color, 
		    			lineWidth, 
		    			layer 
	    			);
		    	
	    	}
	    	else {
	    		
	    		String errorMsg = "Brak warstwy: " + layerName;
	    		error = new JavaToCError( 1, errorMsg, "", new Throwable() );
	    		log.log(Level.CONFIG, errorMsg);

	    	}
    		
    	}    		
        catch( Exception e ){
        	
    		String errorMsg = "B\u0142\u0105d aktualizacji elementu rysunkowego";
    		error = new JavaToCError( 1, errorMsg, e.getMessage(), e );
    		log.log(Level.CONFIG, errorMsg, e);
    		
        }

    	return error;
    	
    }
    
	/**
	 * Returns null when found. Code 3 means not found, and an item without meta info also counts
	 * as not found; code 1 means no open document.
	 */
	public JavaToCError isObjectOnMap(long handent, boolean bOnlyGeneratedItems) {
		JavaToCError error = null;
		try {
			if (giDocument != null) {
				GraphicsItem item = giDocument.findHandent(handent, bOnlyGeneratedItems);
				if (item == null || item.getMetaInfo() == null) {
					String errorMsg = "Nie znaleziono elementu o identyfikatorze: " + handent;
					error = new JavaToCError(3, errorMsg, "", new Throwable());
					log.log(Level.CONFIG, errorMsg);
				}
			} else {
				String errorMsg = "Nie znaleziono elementu o identyfikatorze: " + handent
						+ ", brak otwartego dokumentu";
				error = new JavaToCError(1, errorMsg, "", new Throwable());
				log.log(Level.CONFIG, errorMsg);
			}
		} catch (Exception e) {

			String errorMsg = "B\u0142\u0105d szukania obiektu na mapie";
			error = new JavaToCError(1, errorMsg, e.getMessage(), e);
			log.log(Level.CONFIG, errorMsg, e);

		}
		return error;
	}
    
    /**
     * When there is no document or an exception occurs, the caller gets an empty array, not null.
     */
    @Override
    public GraphicsItem [] find(
    		int link,
    		String objectId) {

    	GraphicsItem [] items = new GraphicsItem[0];
    	
        try {
        	if ( giDocument != null){
        		items = giDocument.findObject( link, objectId );
        	} else {
        		String errorMsg = "Nie znaleziono obiektu o identyfikatorze: " + objectId + ", linkId: " + link + ", brak otwartego dokumentu";
        		log.log(Level.CONFIG, errorMsg);
        	}
        }
        catch( Exception e ){
        	
    		String errorMsg = "B\u0142\u0105d szukania obiektu na mapie" + " linkId: " + link + ", objectId: " + objectId;
    		log.log(Level.CONFIG, errorMsg, e);
    		
        }
        
    	return items;
    	
    }
    
	/**
	 * Code 3 means not found and code 1 means no document; result.value is cleared to null on
	 * both.
	 */
	public JavaToCError find(long handent, Holder result) {

		JavaToCError error = new JavaToCError();

		try {
			if (giDocument != null) {
				GraphicsItem item = giDocument.findHandent(handent, false);
				if (item != null)
					result.value = item;
				else {
					result.value = null;
					String errorMsg = "Nie znaleziono elementu o identyfikatorze: " + handent;
					error = new JavaToCError(3, errorMsg, "", new Throwable());
					log.log(Level.CONFIG, errorMsg);
				}
			} else {
				result.value = null;
				String errorMsg = "Nie znaleziono elementu o identyfikatorze: " + handent
						+ ", brak otwartego dokumentu";
				error = new JavaToCError(1, errorMsg, "", new Throwable());
				log.log(Level.CONFIG, errorMsg);
			}
		} catch (Exception e) {

			String errorMsg = "B\u0142\u0105d szukania obiektu na mapie - find";
			error = new JavaToCError(1, errorMsg, e.getMessage(), e);
			log.log(Level.CONFIG, errorMsg, e);

		}

		return error;

	}

	public JavaToCError insertOrUpdateText(MainMetaInfo metaInfo, String layerName, int hierarchy, int color,
			String fontStyleName, String content, int alignment, double height, PointExt2D[] pointsArr, double angle,
			double rX, double rY,

			int padHierarchy, boolean bIsReferenced, boolean bIsPadded,

			Holder<Long> generatedId, GeometryList graphicsItems) {

		JavaToCError error = null;

		// The memory check applies only to direct inserts; batching into graphicsItems skips it.
		if ((graphicsItems == null) && (memoryManager.doRefreshIfNeeded())) {
			String errorMsg = "B\u0142\u0105d \u015brodowiska graficznego. Brak pami\u0119ci.";
			error = new JavaToCError(11, errorMsg, "", new Throwable());
			log.log(Level.CONFIG, errorMsg);
		} else {
			// read before createText(), so an update targets the existing handent
			long updatedHandent = generatedId.value;

			if (giDocument != null) {

				try {

					Layer layer = giDocument.mapObjectBag.layers.get(layerName);

					if (layer == null) {

						String errorMsg = "Brak warstwy: " + layerName;
						error = new JavaToCError(1, errorMsg, "", new Throwable());
						log.log(Level.CONFIG, errorMsg);

						return error;

					}

					GraphicsItem.Text textInGeneral = null;
					GraphicsItem.Text newTextInGeneral = null;

					Holder<GraphicsItem.Text> textHolder = new Holder<GraphicsItem.Text>();
					Holder<GraphicsItem.Text> newTextHolder = new Holder<GraphicsItem.Text>();

					error = createText(metaInfo, layerName, hierarchy, color, fontStyleName, content, alignment, height,
							pointsArr, angle, rX, rY, padHierarchy, bIsReferenced, bIsPadded,
							updatedHandent, textHolder, newTextHolder);

					textInGeneral = textHolder.value;
					newTextInGeneral = newTextHolder.value;

					// If createText left textHolder empty, this throws and lands in the catch
					// below. An error returned by createText is kept only if nothing later
					// replaces it.
					if (giDocument.mapObjectBag.glyphFactoryExists(textInGeneral.fontStyleName)) {

						// A null or zero id means insert; any other value is the handent of the
						// text being updated.
						if ((generatedId.value == null) || (generatedId.value == 0)) {

							if (graphicsItems == null) {
								generatedId.value = giDocument.insertText(textInGeneral);
							} else {
								// In batch mode the text and its pad are queued and generatedId is
								// left unchanged.
								graphicsItems.add(textInGeneral);
								if (textInGeneral.getPad() != null) {
									graphicsItems.add(textInGeneral.getPad());
								}
							}

						}
						else {

							// Same class means an in-place update; a changed class, such as linear
							// versus curved, deletes the old handent and inserts the new text. The
							// delete happens even when batching into graphicsItems.
							if (newTextInGeneral.getClass() == textInGeneral.getClass()) {

								if (graphicsItems == null) {
									giDocument.update(textInGeneral, newTextInGeneral);
								} else {
									graphicsItems.add(newTextInGeneral);
									if (newTextInGeneral.getPad() != null) {
										graphicsItems.add(newTextInGeneral.getPad());
									}
								}

							} else {

								// delete and insert
								giDocument.deleteHandent(generatedId.value);

								// insert
								if (graphicsItems == null) {
									giDocument.insertText(newTextInGeneral);
								} else {
									graphicsItems.add(newTextInGeneral);
									if (newTextInGeneral.getPad() != null) {
										graphicsItems.add(newTextInGeneral.getPad());
									}
								}

							}

						}

						// Runs on every path that found the font style, batched or not.
						MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);

					} else {

						String errorMsg = "Brak stylu tekstu: '" + textInGeneral.fontStyleName
								+ "'!";
						error = new JavaToCError(1, errorMsg, "", new Throwable());
						log.log(Level.CONFIG, errorMsg);

					}

				} catch (Exception e) {

					String errorMsg = "B\u0142\u0105d podczas wstawiania tekstu";
					error = new JavaToCError(1, errorMsg, e.getMessage(), e);
					log.log(Level.CONFIG, errorMsg, e);

				}

			} else {

				String errorMsg = "B\u0142\u0105d podczas wstawiania tekstu, brak otwartego dokumentu";
				error = new JavaToCError(1, errorMsg, "", new Throwable());
				log.log(Level.CONFIG, errorMsg);

			}

		}

		return error;

	}

	public JavaToCError insertOrUpdateRaster(MainMetaInfo metaInfo, int hierarchy, int color, int lineWidth,

			String layerName,

			// Position
			double x, double y, double pointSizeInX, double pointSizeInY, double angle,

			// Raster
			int width, int height, String path, int transparentColor, int flag,

			Holder<Long> generatedId, boolean isAppDrawingRaster, GeometryList graphicsItems) {

		JavaToCError error = null;

		// As with text, only direct inserts check memory first.
		if ((graphicsItems == null) && (memoryManager.doRefreshIfNeeded())) {
			String errorMsg = "TOO_LOW_MEMORY_TO_CREATE_OBJECTS";
			error = new JavaToCError(1, errorMsg, "", new Throwable());
			log.log(Level.CONFIG, errorMsg);
		}
		else {
			if (giDocument != null) {
	
				try {
	
					Layer layer = giDocument.mapObjectBag.layers.get(layerName);

					if (layer == null) {
						String errorMsg = "Brak warstwy: " + layerName;
						error = new JavaToCError(1, errorMsg, "", new Throwable());
						log.log(Level.CONFIG, errorMsg);
						return error;
					}
	
					// A null or zero id means insert; any other value is the handent of the raster
					// being updated.
					if ((generatedId.value == null) || (generatedId.value == 0)) {
						long handent = giDocument.mapObjectBag.getGraphicsDef().getHandent();

						RasterItem raster = RasterItem.create(handent,

								metaInfo,

								"", layerName,

								hierarchy, color, lineWidth,

								// Position
								x, y, pointSizeInX, pointSizeInY, angle,

								// Raster
								width, height, path, transparentColor, flag,

								isAppDrawingRaster);
						raster.handent = giDocument.mapObjectBag.getGraphicsDef().getHandent();
	
						if (graphicsItems == null) {
							generatedId.value = giDocument.insert(raster);
						}
						else {
							graphicsItems.add(raster);
							if (isAppDrawingRaster == true) {
								RasterDrawParam.insertRaster( generatedId.value, path );
							}
						}
					} else {
						RasterItem newRaster = null;
	
						// A missing handent gives null here, so the type check throws and the
						// generic raster error is returned.
						GraphicsItem raster = giDocument.findHandent(generatedId.value, false);
	
						if (raster.isOfType(GraphicsItem.Type.RASTER.getValue())) {

							// The new raster keeps the old handent, so the update replaces the
							// item in place.
							newRaster = new RasterItem(generatedId.value,

									metaInfo,

									"", layerName,

									hierarchy, color, lineWidth,

									// Position
									x, y, pointSizeInX, pointSizeInY, angle,

									// Raster
									width, height, path, transparentColor, flag,

									isAppDrawingRaster);

							if (graphicsItems == null) {
								giDocument.update(raster, newRaster);
							}
							else {
								graphicsItems.add(newRaster);
							}

						} else {
							String errorMsg = "Element rysunkowy o handencie: "
									+ generatedId.value + " nie jest typu RasterItem";
							error = new JavaToCError(1, errorMsg, "", new Throwable());
							log.log(Level.CONFIG, errorMsg);
						}
					}
	
				} catch (Exception e) {
	
					String errorMsg = "B\u0142\u0105d podczas wstawiania rastra";
					error = new JavaToCError(1, errorMsg, e.getMessage(), e);
					log.log(Level.CONFIG, errorMsg, e);
	
				}
	
			} else {
	
				String errorMsg = "B\u0142\u0105d \u015brodowiska graficznego. Brak pami\u0119ci.";
				error = new JavaToCError(11, errorMsg, "", new Throwable());
				log.log(Level.CONFIG, errorMsg);
	
			}
			
		}

		return error;

	}
    
    public int getScale(){
    	Holder<Integer> foundScale = new Holder<Integer>();
    	JavaToCError error = getMapScale( foundScale );
    	if( error == null ){
    		return foundScale.value;
    	}
    	// Any non-null error from getMapScale gives 1000.
    	return 1000;
    }

    public String getRunDir(){
    	return null;
    }
	
	public Layer getLayer( String layerName ){
		// The name is upper-cased here, unlike the other layer lookups, which use the name exactly
		// as given.
		return giDocument.mapObjectBag.layers.get( layerName.toUpperCase() );
	}
    
    public boolean isMapa(){
    	return false; 
    }

    public boolean isInet(){
    	return false;
    }
    
    public boolean isControlKeyPressed(){

    	// Both flags are false in this class, so the result is false unless a subclass overrides
    	// them.
    	if( isMapa() ){
    		return MapaAccess.getInstance().getAsyncKeyState( KeyEvent.VK_CONTROL );
    	}
    	else if( isInet() ){
    		return MapEventAdapter.KeyEventRecorder.getInstance().isCtrlKeyPressed();
    	}
    	
    	return false;
    	
    }

	public byte[] getLastDocumentScreenShot(String fileAbsoluteLocation, Holder width, Holder height) {
		
		byte[] bytes = null;
		
		try {
			
			BufferedImage image = documentManager.getLastScreenShot(fileAbsoluteLocation);

			if(image != null) {
				
				width.value = image.getWidth();
				height.value = image.getHeight();
				// getData() returns the raster's backing array, not a copy. Images not backed by
				// bytes throw ClassCastException; width and height may already be set when that
				// happens, and null is returned.
				bytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
				
			} else {
				
				width.value = 0;
				height.value = 0;
				
			}
			
		} catch(Exception e) {
			
    		String errorMsg = "B\u0142\u0105d pobrania ostatniego zrzutu ekranu";
    		log.log(Level.CONFIG, errorMsg, e);
    		
		}
		
		return bytes;
		
	}
	
	public JavaToCError activateZoomWindowTool(SelectionWindowListener listener) {

		JavaToCError error = null;

		if (giDocument != null) {
			try {
				error = ((TagStackControlGIM) giDocument.getTagStackControl()).activateZoomWindowTool(listener);
			} catch (Exception e) {
				String errorMsg = "B\u0142\u0105d uruchamiania narz\u0119dzia zoom okno";
				error = new JavaToCError(1, errorMsg, e.getMessage(), e);
				log.log(Level.CONFIG, errorMsg, e);
			}
		} else {
			String errorMsg = "B\u0142\u0105d uruchamiania narz\u0119dzia zoom okno, brak otwartego dokumentu";
			error = new JavaToCError(1, errorMsg, "", new Throwable());
			log.log(Level.CONFIG, errorMsg);
		}

		return error;

	}

	public JavaToCError deactivateZoomWindowTool() {

		JavaToCError error = null;

		if (giDocument != null) {
			try {
				error = ((TagStackControlGIM) giDocument.getTagStackControl()).deactivateZoomWindowTool();
			} catch (Exception e) {
				String errorMsg = "B\u0142\u0105d uruchamiania narz\u0119dzia zoom okno";
				error = new JavaToCError(1, errorMsg, e.getMessage(), e);
				log.log(Level.CONFIG, errorMsg, e);
			}
		} else {
			String errorMsg = "B\u0142\u0105d uruchamiania narz\u0119dzia zoom okno, brak otwartego dokumentu";
			error = new JavaToCError(1, errorMsg, "", new Throwable());
			log.log(Level.CONFIG, errorMsg);
		}

		return error;

	}

	/**
	 * Needs an open document.
	 */
	public void deactivateBufferTool() {
		giDocument.getTagStackControl().remove(BufferControl.class);
	}

	
	public void addGraphicsItems( GeometryList graphicsItems ){
		GeometryList geometryArrayList = giDocument.mapObjectBag.geometryArrayList;
		Lock lock = geometryArrayList.getWriteLock();
		try {
			// Only the list append is guarded by the write lock; the finder data is updated after
			// the lock is released.
			lock.lock();
			geometryArrayList.addAll( graphicsItems );
		}
		finally {
			lock.unlock();
		}
		
		giDocument.getGraphicsTransaction().addToFinderData( graphicsItems );
		
	}

	public JavaToCError getFrameAttributeValuePairs(String framesFilePath, String frameName, double scale,
			Long referenceObject, Point2D.Double[] viewAreaArr, List<StringProperty> pairsNameValue) {

		JavaToCError error = null;

		FrameVariablesResolver frameVariablesResolver = new FrameVariablesResolver(application);

		try {
			frameVariablesResolver.initializePrintUserFrameFile(framesFilePath);
			PrintUserFrame frame = frameVariablesResolver.getFrame(frameName);
			// Results are written into pairsNameValue. The returned error is null on every path,
			// and an IOException is only printed.
			PrintoutControl.getFrameAttributeValuePairs(frameVariablesResolver, frame, scale, referenceObject,
					viewAreaArr, pairsNameValue);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return error;

	}
	
} // GimDefaultImpl
