package gim;

import gim.adapter.GeometryList;
import gim.core.Boundary;
import gim.core.Layer;
import gim.core.TagStackControl;
import gim.dynamic.JobScheduler;
import gim.graph.AreaExt2D;
import gim.graph.BaseGraphicsDef;
import gim.graph.GraphicsItem;
import gim.graph.PointExt2D;
import gim.graph.PointExt3D;
import gim.meta.DocumentManager;
import gim.meta.GiDocument;
import gim.meta.MainMetaInfo;
import gim.print.IAppPrintoutControl;
import gim.print.PrintoutDialog;
import gim.raster.RasterItem;
import gim.tools.DescriptionControlListener;
import gim.tools.DescriptionVisibility;
import gim.tools.EmptyControl;
import gim.tools.ItemTransformControl;
import gim.util.JavaToCError;
import gim.wms.dialog.WMSDialog;
import java.lang.reflect.Field;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.Holder;

public class GimDefaultImpl implements GimCommonInterface {

	private static GimDefaultImpl gimDefaultImpl = null;
	
	public static IAppPrintoutControl application;

	private static final Logger log = 
		Logger.getLogger(GimDefaultImpl.class.getPackage().getName());

	public static final int PROPERTY_BACKGROUND_COLOR = 1;
	public static final int PROPERTY_ANTIALIASING = 2;
	public static final int PROPERTY_PAD_FIT_TO_TEXT = 3;
	public static final int PROPERTY_STOP_SORT = 4;
	public static final int PROPERTY_SHOW_LINE_WIDTH = 5;
	public static final int PROPERTY_CURSOR_SELECTION_SIZE = 6;
	public static final int PROPERTY_HANDLE_COLOR = 7;
	public static final int PROPERTY_HANDLE_MODE_MASK = 8;
	public static final int PROPERTY_HANDLE_PICTO_BASE_SIZE = 9;
	public static final int PROPERTY_HANDLE_PIXEL_WIDTH = 10;
	public static final int PROPERTY_HANDLE_CURSOR_SIZE = 11;
	public static final int PROPERTY_HIGHLIGHT_COLOR = 12;	
	public static final int PROPERTY_HIGHLIGHT_THICKNESS = 13;	
	public static final int PROPERTY_GHOST_COLOR = 14;
	public static final int PROPERTY_FETCHER_ON = 15;
	public static final int PROPERTY_OBJECTS_STATUS_TO_AUTOGENERATION = 16;
	public static final int RASTER_QUALITY_DRAWING = 17;
	public static final int DRAW_OUTLINE_GLYPH = 18;
	public static final int PROPERTY_ORTO_ON = 19;
	public static final int PROPERTY_FONT_RATIO = 20;
	public static final int PROPERTY_FONT_HEIGHT = 21;
	public static final int PROPERTY_IS_PAD_ENABLED = 22;

	public JobScheduler.MemoryManager memoryManager = 
		new JobScheduler.MemoryManager(
						new JobScheduler.IMemoryCleaner()
						{
							@Override
							public void clearMemory()
							{}
						},
						0.1, 0.1, false);

	/**
	 * The values are distinct powers of two, so the flags can be combined into one bit mask with
	 * |.
	 */
	public enum PDFPrintFlags
	{
		IS_COLOR(1), 
		DRAW_CROSSES(2), 
		AUTO_MOVE_DESC(4);
		
		private int value;
		
		PDFPrintFlags(int value)
		{
			this.value = value;
		}
		
		public int getValue() 
		{
			return value;
		}
	};
	
	protected PrintoutDialog printDialog = null;
	
	static {
		// Uses reflection to replace the static messageRB bundle of the JDK print dialog class
		// with the serviceui_pl bundle. Any failure, such as a missing class or field or denied
		// access, is logged at CONFIG and class loading goes on.
		try
		{
			log.fine("Przygotowanie sun.print.ServiceDialog");
			Class<?> cl = Class.forName("sun.print.ServiceDialog");
			if (cl != null)
			{
				Field field = cl.getDeclaredField("messageRB");
				if (field != null)
				{
					field.setAccessible(true);
					// For a static field Field.set ignores its first argument, so passing the
					// Class object works.
					field.set(cl, ResourceBundle.getBundle("sun.print.resources.serviceui_pl"));
				}
			}
		}
		catch (Exception e)
		{
			log.log(Level.CONFIG, "Błąd polonizacji właściwości drukarki", e);
		}
	}

	protected GiDocument giDocument;
	protected DocumentManager documentManager;
	protected BaseGraphicsDef graphicsDef;

	private WMSDialog wmsDialog = null;
	
	public GimDefaultImpl() 
	{		
		// Each construction overwrites the shared instance, so getInstance returns the most
		// recently created object, or null before the first one.
		gimDefaultImpl = this;
	}

	public static GimDefaultImpl getInstance() {
		return gimDefaultImpl;
	}
	
	@Override
	public BaseGraphicsDef getGraphicsDef() {
		// Needs an open document, because giDocument is dereferenced without a check.
		return giDocument.mapObjectBag.getGraphicsDef();
	}

	public JavaToCError rotate(Long[] handents, PointExt2D transBasePoint, double angle, 
			Holder handentsCopies, 
			boolean doCreateCopies, 
			boolean doCopyMetaInfo) {		
		
		GraphicsItem item, cloned;
		JavaToCError error = null;
		String errorMsg;
		try
		{
			// A base point counts as missing when it is null or either coordinate equals
			// Double.MIN_VALUE. It may be missing only when every item is a text or symbol, or
			// every item is a raster.
			if ((transBasePoint == null
					|| transBasePoint.x == Double.MIN_VALUE || transBasePoint.y == Double.MIN_VALUE) &&
					!containsOnlyTextsAndSymbols(handents) &&
					!isRaster(handents))
			{
				errorMsg = "Błąd narzędzia do obracania, " +
						"dla obiektów innych niż Symbol, Tekst, " +
						"Raster trzeba przekazać punkt odniesienia";
				error = new JavaToCError(1, 
						errorMsg, "", new Throwable());
				log.log(Level.CONFIG, errorMsg);
				return error;
			}
			
			if (doCreateCopies)
			{
				// Copies are reported by position: entry i of handentsCopies.value holds the
				// handent of the copy of handents[i].
				handentsCopies.value = new Long[handents.length];
			}
			for(int i=0;i<handents.length;i++) {

				item = giDocument.findHandent(handents[i], false);
				if (!doCreateCopies)
				{
					// Cloning with the same handent and calling update replaces the original in
					// place instead of adding an item.
					cloned = item.clone(giDocument, item.handent);
					cloned.rotate(giDocument, transBasePoint, angle);
					giDocument.update(item, cloned);
				}
				else
				{
					// A copy gets a fresh handent from the graphics definition and is inserted as
					// a new item; without doCopyMetaInfo it carries no meta info.
					cloned = item.clone(
						giDocument, 
						giDocument.mapObjectBag.getGraphicsDef().getHandent());
					if (cloned != null)
					{
						if (!doCopyMetaInfo)
							cloned.setMetaInfo(null);
						cloned.rotate(giDocument, transBasePoint, angle);
						giDocument.insert(cloned);
					}
					((Long[])handentsCopies.value)[i] = cloned.handent;
				}
			}
		} catch (Exception e) {
			// Any exception ends the loop with error code 1, and items handled before it keep
			// their changes. A null return means success.
			errorMsg = "Błąd narzędzia do obracania";
			error = new JavaToCError(1, 
					errorMsg, e.getMessage(), e);
			log.log(Level.CONFIG, errorMsg, e);
		}
		return error;
	}

	public JavaToCError scale(Long[] handents, PointExt2D transBasePoint, 
			double angle, double scaleX, double scaleY, 
			Holder handentsCopies, boolean doCreateCopies, boolean doCopyMetaInfo) {
		JavaToCError error = null;
		GraphicsItem item, cloned;
		String errorMsg;
		try
		{
			// Same base point rule as in rotate.
			if ((transBasePoint == null
					|| transBasePoint.x == Double.MIN_VALUE || transBasePoint.y == Double.MIN_VALUE) &&
					!containsOnlyTextsAndSymbols(handents) &&
					!isRaster(handents))
			{
				errorMsg = "Błąd narzędzia do skalowania, " +
						"dla obiektów innych niż Symbol, Tekst, Raster " +
						"trzeba przekazać punkt odniesienia";
				error = new JavaToCError(1, 
						errorMsg, "", new Throwable());
				log.log(Level.CONFIG, errorMsg);
				return error;
			}
			
			if (doCreateCopies)
			{
				handentsCopies.value = new Long[handents.length];
			}
			for(int i=0;i<handents.length;i++) {

				item = giDocument.findHandent(handents[i], false);
				if (!doCreateCopies)
				{
					cloned = item.clone(giDocument, item.handent);
					// Same -angle, scale, +angle sequence as in the copy branch below.
					if (angle != 0)
						cloned.rotate(giDocument, transBasePoint, -angle);
					cloned.scale(giDocument, transBasePoint, scaleX, scaleY);
					if (angle != 0)
						cloned.rotate(giDocument, transBasePoint, angle);
					giDocument.update(item, cloned);
				}
				else
				{
					cloned = item.clone(
						giDocument, 
						giDocument.mapObjectBag.getGraphicsDef().getHandent());
					if (cloned != null)
					{
						if (!doCopyMetaInfo)
							cloned.setMetaInfo(null);
						// Rotating by -angle, scaling along the axes and rotating back by angle
						// scales along axes turned by angle. Swapping the steps would scale along
						// the unturned axes. With angle 0 both rotations are skipped.
						if (angle != 0)
							cloned.rotate(giDocument, transBasePoint, -angle);
						cloned.scale(giDocument, transBasePoint, scaleX, scaleY);
						if (angle != 0)
							cloned.rotate(giDocument, transBasePoint, angle);
						giDocument.insert(cloned);
					}
					((Long[])handentsCopies.value)[i] = cloned.handent;
				}
			}
		} catch (Exception e) {
			errorMsg = "Błąd narzędzia do transformacji";
			error = new JavaToCError(1, 
					errorMsg, e.getMessage(), e);
			log.log(Level.CONFIG, errorMsg, e);
		}
		return error;
	}
	
	/**
	 * True only if every handent resolves to a RasterItem; an empty array gives true.
	 */
	private boolean isRaster(Long[] handents)
	{
		GraphicsItem item;
		Holder<Integer> holderOfType = new Holder<Integer>();
		boolean result = true;
		
		for(int i=0;i<handents.length;i++)
		{
			item = giDocument.getEntity(handents[i], holderOfType);
			result = (item instanceof RasterItem);
			if (!result)
				return false;
		}
		return result;		
	}
	
	/**
	 * Puts an EmptyControl on the tag stack; deactivateEmptyTool removes it again by its class.
	 */
	public void activateEmptyTool()
	{
		TagStackControl tagStack = giDocument.mapEventAdapter.getTagControl();
		EmptyControl control = new EmptyControl(tagStack);
		tagStack.set(control);
	}
	
	public void deactivateEmptyTool()
	{
		giDocument.getTagStackControl()
			.remove(gim.tools.EmptyControl.class);
	}
	
	public JavaToCError activateScaleItemsTool(Long[] handents, 
            PointExt2D referencePoint,
            double angle,
            double unitVectorLength,
            int type,
            boolean isModificationEnabled,
            long scalePointer,
            boolean isTransformByReferencePoint)
	{
		JavaToCError error = null;
		GraphicsItem[] graphicsItems;
		String errorMsg;
		GraphicsItem item;
		DescriptionControlListener.GlyphInfo itemTemp;

		try
		{
			// Since && binds tighter than ||, this fails in two cases. One is a by-reference-point
			// transform whose point is null or has a Double.MIN_VALUE coordinate. The other is a
			// transform without a reference point while the selection holds anything other than
			// texts and symbols.
			if ((referencePoint == null
						|| referencePoint.x == Double.MIN_VALUE 
						|| referencePoint.y == Double.MIN_VALUE) &&
						isTransformByReferencePoint ||
				!isTransformByReferencePoint && 
				!containsOnlyTextsAndSymbols(handents))
			{
				errorMsg = "Błąd skalowania, dla obiektów innych niż Symbol i Tekst trzeba przekazać punkt odniesienia";
				error = new JavaToCError(1, 
						errorMsg, "", new Throwable());
				log.log(Level.CONFIG, errorMsg);
				return error;
			}
			
			graphicsItems = new GraphicsItem[handents.length];
			for(int i=0;i<handents.length;i++) 
			{
				item = giDocument.findHandent(handents[i], false);
				// If a changed description is recorded for this text, the tool works on that
				// entry's item instead of the document item.
				if (item.isOfType(GraphicsItem.Type.TEXT.getValue()))
				{
					itemTemp = giDocument.mapObjectBag.changedDescriptionsMap.
							get(DescriptionVisibility.getKey(item, 
									((GraphicsItem.Text)item).text));
					if (itemTemp != null)
					{
						item = itemTemp.item;
					}
				}
				
				if (item != null)
				{
					graphicsItems[i] = item;
				}
			}
				
			giDocument.mapEventAdapter.getTagControl().set(
					new ItemTransformControl(giDocument,
											 ItemTransformControl.TransformType.SCALE,
											 ItemTransformControl.ScaleType.valueOf(type),
											 unitVectorLength,
											 graphicsItems,
											 referencePoint,
											 angle,
											 isModificationEnabled,
											 false,
											 isTransformByReferencePoint,
											 scalePointer));
		}
		catch (Exception e) 
		{
			errorMsg = "Błąd narzędzia do skalowania";
			error = new JavaToCError(1, 
					errorMsg, e.getMessage(), e);
			log.log(Level.CONFIG, errorMsg);
		}
		return error;
	}
	
	public JavaToCError activateRotateItemsTool(Long[] handents, 
            PointExt2D referencePoint,
            boolean isModificationEnabled,
            long anglePointer,
            boolean isTransformByReferencePoint)
    {
		JavaToCError error = null;
		GraphicsItem[] graphicsItems;
		String errorMsg;
		GraphicsItem item;
		DescriptionControlListener.GlyphInfo itemTemp;

		try 
		{
			// Same rule as the scale tool: a reference point is needed when
			// isTransformByReferencePoint is set, and without one only texts and symbols may be
			// selected.
			if ((referencePoint == null
						|| referencePoint.x == Double.MIN_VALUE 
						|| referencePoint.y == Double.MIN_VALUE) &&
				 isTransformByReferencePoint ||
				 !isTransformByReferencePoint && 
				 !containsOnlyTextsAndSymbols(handents)) 
			{
				errorMsg = "Błąd obrotu, dla obiektów innych niż Symbol i Tekst trzeba przekazać punkt odniesienia";
				error = new JavaToCError(1, 
						errorMsg, "", new Throwable());
				log.log(Level.CONFIG, errorMsg);
				return error;
			}
			
			graphicsItems = new GraphicsItem[handents.length];
			for(int i=0;i<handents.length;i++) 
			{
				item = giDocument.findHandent(handents[i], false);
				if (item.isOfType(GraphicsItem.Type.TEXT.getValue()))
				{
					itemTemp = giDocument.mapObjectBag.changedDescriptionsMap.
							get(DescriptionVisibility.getKey(item, 
									((GraphicsItem.Text)item).text));
					if (itemTemp != null)
					{
						item = itemTemp.item;
					}
				}
				
				if (item != null)
				{
					graphicsItems[i] = item;
				}
			}
				
			giDocument.mapEventAdapter.getTagControl().set(
					new ItemTransformControl(giDocument,
											 ItemTransformControl.TransformType.ROTATE,
											 graphicsItems,
											 referencePoint,											 
											 isModificationEnabled,
											 false,
											 isTransformByReferencePoint,
											 anglePointer));
		}
		catch (Exception e) 
		{
			errorMsg = "Błąd narzędzia do przesuwania";
			error = new JavaToCError(1, 
					errorMsg, e.getMessage(), e);
			log.log(Level.CONFIG, errorMsg);
		}
		return error;
    }
	
	/**
	 * True only if every handent resolves to a Symbol or Text. An empty array gives true, so an
	 * empty selection never needs a base point.
	 */
	private boolean containsOnlyTextsAndSymbols(Long[] handents)
	{
		GraphicsItem item;
		Holder<Integer> holderOfType = new Holder<Integer>();
		boolean result = true;
		
		for(int i=0;i<handents.length;i++) 
		{
			item = giDocument.getEntity(handents[i], holderOfType);
			result = (item instanceof GraphicsItem.Symbol ||
					item instanceof GraphicsItem.Text);
			if (!result)
				return false;
		}
		return result;
	}
	
	public long insertOrUpdateSolidHatch(MainMetaInfo metaInfo,
            String layerName, String objectName, int hierarchy,
            int color, double lineWidth, AreaExt2D area, Double height,
            int transparency, long handent) {
         JavaToCError error;
         Holder<Long> generatedId = new Holder<Long>();
         generatedId.value = handent;
         // Scale and angle are passed as 1e30 and the pattern as empty, so the solid-hatch branch
         // runs and ignores both values. A handent of 0 inserts a new hatch; any other value
         // replaces that hatch.
         error = insertOrUpdateHatch(metaInfo, layerName, objectName, hierarchy, 
        		 	color, 1e30, lineWidth, 1e30, "", null, generatedId,
                   height, -1, null); 
         if (error == null) {
        	 Holder<GraphicsItem> item = new Holder<GraphicsItem>();
        	 JavaToCError errorFind = find(generatedId.value.longValue(), item);
        	 // Transparency, area and boundary are set directly on the stored item after the
        	 // write. The boundary is rebuilt from the area's bounding box so that it matches the
        	 // new shape.
        	 if (errorFind.getGeoInfoCode() == 0) {
        		 if (!(item.value instanceof GraphicsItem.SolidHatch))
        			 return 0;
        		 GraphicsItem.SolidHatch hatch = (GraphicsItem.SolidHatch)item.value;
        		 hatch.setTransparency(transparency);
        		 hatch.area = area;
        		 hatch.setBoundary(new Boundary(area.getBounds2D()));
        	 }
        	 // Returns the hatch handent, or 0 when the write failed or the found item is not a
        	 // SolidHatch.
        	 return generatedId.value;
         }
         return 0;
	}

	public JavaToCError insertOrUpdateHatch(MainMetaInfo metaInfo,
			String layerName, String objectName, int hierarchy, int color,
			double scale, double lineWidth, double angle, String pattern,
			PointExt3D[] points, Holder<Long> generatedId, Double height, 
			int indexForPatternShift, GeometryList graphicsItems) {
		
		Layer layer;
		GraphicsItem.SolidHatch hatch = null;
		GraphicsItem item;
		GraphicsItem.SolidHatch newHatch = null;
		
		JavaToCError error = null;
		String errorMsg;

		// The memory check runs only when writing straight to the document, since with a
		// GeometryList hatches are just collected. When doRefreshIfNeeded returns true the call
		// ends with code 11.
		if (graphicsItems == null && memoryManager.doRefreshIfNeeded())
		{//nie było pamięci
			errorMsg = "Błąd środowiska graficznego. Brak pamięci.";
			error = new JavaToCError(11, 
					errorMsg, "", new Throwable());
			log.log(Level.CONFIG, errorMsg);
			return error;
		}
		
		if (giDocument != null)
		{
			try
			{
				layer = giDocument.mapObjectBag.layers.get(layerName);
				if (layer != null)
				{
					// A non-null, non-zero generatedId means update. The existing item must be a
					// pattern or solid hatch, and the replacement keeps its handent.
					if (generatedId.value != null && generatedId.value != 0)
					{
						item = giDocument.findHandent(generatedId.value, false);
						if (item.isOfType(GraphicsItem.Type.PATTERN_HATCH.getValue()))
						{
							// PatternHatch is assignable to the SolidHatch variable, so both kinds
							// share hatch and newHatch.
							hatch = (GraphicsItem.PatternHatch)item;							
							newHatch = new GraphicsItem.PatternHatch(
									generatedId.value, metaInfo, objectName,
									giDocument.mapObjectBag.layers.get(layerName),
									hierarchy, color, 
										GraphicsItem.PatternHatch.getHatchDef(
												giDocument, pattern), 
										lineWidth, scale, angle, 
										points, height, indexForPatternShift);
						}
						else if (item.isOfType
								(GraphicsItem.Type.SOLID_HATCH.getValue()))
						{
							hatch = (GraphicsItem.SolidHatch) item;
							
							newHatch = new GraphicsItem.SolidHatch(
									generatedId.value, metaInfo, objectName, 
									giDocument.mapObjectBag.layers.get(layerName),
									hierarchy, 
									color, lineWidth, points, height);
						}
						else
						{
							errorMsg = "Element rysunkowy o handencie: " + generatedId.value + " nie jest typu Hatch";
							error = new JavaToCError(1, 
									errorMsg, "", new Throwable());
							log.log(Level.CONFIG, errorMsg);
							return error;
						}
					}
					else
					{
						// A non-empty pattern name selects a pattern hatch; otherwise a solid
						// hatch is created.
						if (pattern != null && pattern.length() > 0)
						{
							hatch = GraphicsItem.PatternHatch.create(
								giDocument, 
								giDocument.mapObjectBag.getGraphicsDef().getHandent(),
								metaInfo, objectName, layerName, 
								hierarchy, color, pattern, lineWidth, scale, points, height, angle, indexForPatternShift);
						}
						else
						{
							hatch = GraphicsItem.SolidHatch.create(
									giDocument, 
									giDocument.mapObjectBag.getGraphicsDef().getHandent(),
									metaInfo, objectName, layerName, hierarchy, 
									color, 
									lineWidth, points, height);
						}
						if (hatch == null)
						{
							errorMsg = "Błąd podczas wstawiania wypełnienia typu: " + pattern;
							error = new JavaToCError(1, 
									errorMsg, "", new Throwable());
							log.log(Level.CONFIG, errorMsg);
						}						
					}
					if (generatedId.value != null && generatedId.value != 0)
					{//zamiana
						// With a GeometryList the replacement goes into the list and the document
						// is left as it is.
						if (graphicsItems == null)
							giDocument.update(hatch, newHatch);
						else
							graphicsItems.add(newHatch);
							
					}
					else
					{//dodawanie
						// Only a direct insert writes the new handent back into generatedId;
						// adding to a GeometryList leaves it unchanged.
						if (graphicsItems == null)
							generatedId.value = giDocument.insert(hatch);
						else
							graphicsItems.add(hatch);
					}
				}
				else
				{
					// An unknown layer name ends with code 1 and changes nothing.
					errorMsg = "Brak warstwy: " + layerName;
					error = new JavaToCError(1, 
							errorMsg, "", new Throwable());
					log.log(Level.CONFIG, errorMsg);
				}
			} 
			catch (Exception e) 
			{
				errorMsg = "Błąd podczas wstawiania wypełnienia";
				error = new JavaToCError(1, 
						errorMsg, e.getMessage(), e);
				log.log(Level.CONFIG, errorMsg, e);
			}
		}
		else
		{
			errorMsg = "Błąd podczas wstawiania wypełnienia, brak otwartego dokumentu";
			error = new JavaToCError(1, errorMsg, "", new Throwable());
			log.log(Level.CONFIG, errorMsg);
		}
		return error;
	}

	public JavaToCError insertOrUpdateEdge(MainMetaInfo metaInfo, String layerName, String objectName, int hierarchy,
			  int color, String lineName, double scale, double lineWidth, PointExt3D[] points, 
			  Holder<Long> generatedId, boolean isSpline, boolean is3D, Double height, int flags, GeometryList graphicsItems)
	{
		// Delegates, passing null for the argument that follows points.
		return insertOrUpdateEdge(metaInfo, layerName, objectName, hierarchy, color, lineName, scale, lineWidth, 
				points, null, generatedId, isSpline, is3D, height, flags, graphicsItems);
	}
}
