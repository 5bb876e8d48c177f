/*
 * Exposes the map engine to a calling application through one facade over the currently open
 * GiDocument. Most public methods check for an open document and delegate to the document, its
 * MapObjectBag, the tag stack of interactive tools or the DocumentManager. They turn failures into
 * JavaToCError values logged at CONFIG instead of throwing. Item insert and update methods share
 * one scheme: a null or zero handent in the holder means insert under a fresh handent, otherwise
 * the stored item is type-checked and replaced through update. A non-null GeometryList instead
 * collects the new items for addGraphicsItems, and giDocument is the state every method shares.
 */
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
import gim.graph.CurveExt2D;
import gim.raster.Source;
import gim.raster.SourceWMS;
import gim.util.LineDescription;
import gim.wms.WMSDef;
import gim.wms.WMSLayerSimple;
import gim.wms.WMSProvider;
import gim.wms.dialog.LayerDescription;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;
import gim.adapter.MapObjectBag;
import gim.core.Layers;
import gim.graph.SymbolParsed;
import gim.tools.HullControl;
import gim.tools.Toolkit;
import gim.util.EntityProperty;
import gim.util.EntityPropertyExtended;
import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import gim.graph.GlyphFactory;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import gim.dynamic.ObjectLayer;
import gim.graph.HatchDef;
import gim.graph.LineParsed;
import gim.graph.SymbolFile;
import gim.meta.GIMEInfo;
import gim.print.FilePrinter;
import gim.print.PrintToImage;
import gim.print.PrintToPDF;
import gim.print.StringProperty;
import gim.tools.PrintoutControl;
import gim.util.ActiveColorsMap;
import gim.util.PrintRasterProperty;
import gim.wms.FeatureInfo;
import java.awt.geom.Area;
import java.util.Map;
import gim.core.FlaggedBoundary;
import gim.dynamic.ObjectLayers;
import gim.tools.SelectionItemsListener;
import gim.tools.SelectionTerminatedListener;
import gim.tools.SelectionTerminatedNotification;
import gim.tools.ZoomInControl;
import gim.tools.ZoomOutControl;
import gim.util.TagStackControlGIM;
import gim.util.Tools;
import java.awt.geom.Rectangle2D;
import gim.db.exception.LoadingSQLiteException;
import gim.db.exception.SavingSQLiteException;
import gim.exception.CantReadFileException;
import gim.exception.CantWriteFileException;
import gim.exception.InvalidPolyFace3D;
import gim.meta.GiGraphicsBaseLink;
import gim.meta.GraphicsBaseHeader;
import java.io.IOException;
import gim.adapter.MapEventAdapter;
import gim.graph.PrintUserFrame;
import gim.print.FrameVariablesResolver;
import gim.raster.RasterDrawParam;
import gim.tools.BufferControl;
import gim.tools.SelectionWindowListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.concurrent.locks.Lock;

public class GimDefaultImpl implements GimCommonInterface {

	/**
	 * Set by every constructor call, so getInstance returns the most recently constructed
	 * instance, or null before the first one; nothing else in this class assigns it.
	 */
	private static GimDefaultImpl gimDefaultImpl = null;
	
	/**
	 * Passed unchanged to the FrameVariablesResolver built in getFrameAttributeValuePairs; this
	 * class never assigns it, so it holds whatever the host stored there, possibly null.
	 */
	public static IAppPrintoutControl application;

	/**
	 * One logger named after the package; the error paths below log at CONFIG, so failures show up
	 * only when that level is enabled for this logger name.
	 */
	private static final Logger log = 
		Logger.getLogger(GimDefaultImpl.class.getPackage().getName());

	/**
	 * Numeric keys for setProperty and getProperty, used directly as switch labels, so each value
	 * must stay distinct; RASTER_QUALITY_DRAWING and DRAW_OUTLINE_GLYPH are ordinary keys despite
	 * lacking the PROPERTY_ prefix, and PROPERTY_PAD_FIT_TO_TEXT has no setter case and reads back
	 * as Integer.MAX_VALUE.
	 */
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

	/**
	 * Memory guard for the insert methods: they call doRefreshIfNeeded before building items and
	 * treat true as lack of memory, answering with error code 11 (code 1 in insertOrUpdateRaster).
	 * Where a GeometryList parameter is non-null the check is skipped. The cleaner handed in here
	 * does nothing.
	 */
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
	 * Bit flags for printToFile's flags argument; each is tested as (flags & value) > 0, so values
	 * must stay distinct powers of two. Example: flags 5 = IS_COLOR | AUTO_MOVE_DESC prints in
	 * colour and moves descriptions temporarily, without crosses.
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
	
	/**
	 * Print dialog registered through setPrintDialog; it stays null until then, and
	 * restorePrintoutDialog, resetPrintoutState and isPrintingActive each test for null before
	 * using it.
	 */
	protected PrintoutDialog printDialog = null;
	
	static {
		// Static initializer: by reflection it points the private messageRB field of the
		// JDK-internal sun.print.ServiceDialog at the serviceui_pl resource bundle, so the system
		// print dialog uses Polish texts. Any failure (class absent, field renamed, access denied)
		// lands in the catch, is logged at CONFIG and otherwise ignored, so loading this class
		// never fails because of it.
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
					field.set(cl, ResourceBundle.getBundle("sun.print.resources.serviceui_pl"));
				}
			}
		}
		catch (Exception e)
		{
			log.log(Level.CONFIG, "Błąd polonizacji właściwości drukarki", e);
		}
	}

	/**
	 * The open document, or null when none is open; most methods test it first, while the simple
	 * getters and tool toggles dereference it directly and throw without one.
	 */
	protected GiDocument giDocument;
	/**
	 * Neither field is assigned in this class; documentManager serves the create, load, close,
	 * save, header and screenshot calls, and graphicsDef backs the symbol, line and hatch lookups
	 * and is handed to each newly created or loaded document.
	 */
	protected DocumentManager documentManager;
	protected BaseGraphicsDef graphicsDef;

	/**
	 * Created by activateWMSDialog and replaced on each call; showWMSDialog does nothing while it
	 * is null.
	 */
	private WMSDialog wmsDialog = null;
	
	/**
	 * Registers this object as the shared instance; giDocument stays null until setGiDocument or a
	 * lifecycle method fills it.
	 */
	public GimDefaultImpl() 
	{		
		gimDefaultImpl = this;
	}

	public static GimDefaultImpl getInstance() {
		return gimDefaultImpl;
	}
	
	@Override
	public BaseGraphicsDef getGraphicsDef() {
		// Reads through the document's bag rather than the graphicsDef field, so it throws when no
		// document is open.
		return giDocument.mapObjectBag.getGraphicsDef();
	}

	/**
	 * Rotates each handent by angle around transBasePoint, either replacing the item in place or,
	 * with doCreateCopies, inserting rotated clones whose new handents go into handentsCopies at
	 * the same index. Returns null on success; an exception stops the loop with error 1, and items
	 * handled before it stay rotated or copied.
	 */
	public JavaToCError rotate(Long[] handents, PointExt2D transBasePoint, double angle, 
			Holder handentsCopies, 
			boolean doCreateCopies, 
			boolean doCopyMetaInfo) {		
		
		GraphicsItem item, cloned;
		JavaToCError error = null;
		String errorMsg;
		try
		{
			// A reference point is needed unless all handents are texts and symbols or all are
			// rasters; a null point or a coordinate equal to Double.MIN_VALUE counts as missing.
			// Example: [text, edge] with no point fails both checks and returns the error, while
			// [text, symbol] passes with the point unset.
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
			
			// The output array is sized to the input so copy i corresponds to handents[i].
			if (doCreateCopies)
			{
				handentsCopies.value = new Long[handents.length];
			}
			for(int i=0;i<handents.length;i++) {

				item = giDocument.findHandent(handents[i], false);
				if (!doCreateCopies)
				{
					// In-place path: the clone keeps the original handent, is rotated, and update
					// swaps it in for the original, which is not rotated directly.
					cloned = item.clone(giDocument, item.handent);
					cloned.rotate(giDocument, transBasePoint, angle);
					giDocument.update(item, cloned);
				}
				else
				{
					// Copy path: the clone takes a fresh handent from the graphics definition,
					// drops its metadata unless doCopyMetaInfo is set, and is inserted as a new
					// item.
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
			errorMsg = "Błąd narzędzia do obracania";
			error = new JavaToCError(1, 
					errorMsg, e.getMessage(), e);
			log.log(Level.CONFIG, errorMsg, e);
		}
		return error;
	}

	/**
	 * Scales items about transBasePoint along axes turned by angle: the clone is rotated by
	 * -angle, scaled by scaleX and scaleY on the plain axes, then rotated back by angle. Example:
	 * angle π/4 with scaleX 2 and scaleY 1 stretches the item twice along the 45° diagonal only.
	 * Copies, in-place replacement, the reference-point rule and error handling follow rotate.
	 */
	public JavaToCError scale(Long[] handents, PointExt2D transBasePoint, 
			double angle, double scaleX, double scaleY, 
			Holder handentsCopies, boolean doCreateCopies, boolean doCopyMetaInfo) {
		JavaToCError error = null;
		GraphicsItem item, cloned;
		String errorMsg;
		try
		{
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
					// Both rotations are skipped for angle 0, leaving a plain axis-aligned scale.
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
	 * True when every handent resolves to a RasterItem; it returns at the first other item, and an
	 * empty array yields true. The type holder only satisfies getEntity's signature and is not
	 * read.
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
	 * Pushes a fresh EmptyControl onto the tag stack taken from the event adapter;
	 * deactivateEmptyTool removes controls of that class again.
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
	
	/**
	 * Starts the interactive scale tool on the given items; the ItemTransformControl set on the
	 * tag stack does the work, with the scale kind from ScaleType.valueOf(type) and the result
	 * written through scalePointer. Returns null once the control is installed, not when scaling
	 * ends.
	 */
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
			// Rejects two cases: transforming by reference point without a usable point (null or a
			// Double.MIN_VALUE coordinate), and transforming without one when any item is not a
			// text or symbol. Since && binds tighter than ||, isTransformByReferencePoint false
			// with [symbol, edge] fails, while true with a valid point accepts any items.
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
				// A text listed in changedDescriptionsMap under its description key is swapped for
				// the GlyphInfo item recorded there, so the tool works on that recorded object
				// instead.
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
				
				// Slots whose lookup gave null stay null in the array handed to the control.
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
	
	/**
	 * Rotation counterpart of activateScaleItemsTool with the same validation and text
	 * substitution; the control writes the chosen angle through anglePointer.
	 */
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
	 * True when every handent resolves to a Symbol or Text; it stops at the first other item, and
	 * an empty array yields true, which lets rotate, scale and the transform tools accept an empty
	 * selection without a reference point.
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
	
	/**
	 * Inserts or updates a solid hatch and then sets transparency and exact area directly on the
	 * stored object. It calls insertOrUpdateHatch with an empty pattern and no vertices, so a new
	 * item goes through SolidHatch.create. It then looks the result up with find and overwrites
	 * area and boundary (the bounds of area). Returns the handent, or 0 when insertion fails or
	 * the handent holds another kind of item.
	 */
	public long insertOrUpdateSolidHatch(MainMetaInfo metaInfo,
            String layerName, String objectName, int hierarchy,
            int color, double lineWidth, AreaExt2D area, Double height,
            int transparency, long handent) {
         JavaToCError error;
         Holder<Long> generatedId = new Holder<Long>();
         generatedId.value = handent;
         error = insertOrUpdateHatch(metaInfo, layerName, objectName, hierarchy, 
        		 	color, 1e30, lineWidth, 1e30, "", null, generatedId,
                   height, -1, null); 
         if (error == null) {
        	 Holder<GraphicsItem> item = new Holder<GraphicsItem>();
        	 // find signals success with a result code of 0; any other code skips the extra
        	 // settings, but the handent is still returned.
        	 JavaToCError errorFind = find(generatedId.value.longValue(), item);
        	 if (errorFind.getGeoInfoCode() == 0) {
        		 if (!(item.value instanceof GraphicsItem.SolidHatch))
        			 return 0;
        		 GraphicsItem.SolidHatch hatch = (GraphicsItem.SolidHatch)item.value;
        		 hatch.setTransparency(transparency);
        		 hatch.area = area;
        		 hatch.setBoundary(new Boundary(area.getBounds2D()));
        	 }
        	 return generatedId.value;
         }
         return 0;
	}

	/**
	 * Inserts a hatch, replaces a stored one, or with graphicsItems only builds it into that list.
	 * A null or 0 generatedId means insert: a non-empty pattern makes a PatternHatch, otherwise a
	 * SolidHatch. A non-zero id means update, and the stored item's kind, not the pattern
	 * argument, decides which class replaces it. Returns null on success; a missing layer, wrong
	 * item kind or failed creation give error 1.
	 */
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

		// The memory check runs only when the item goes straight into the document; code 11 marks
		// this refusal.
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
					if (generatedId.value != null && generatedId.value != 0)
					{
						item = giDocument.findHandent(generatedId.value, false);
						if (item.isOfType(GraphicsItem.Type.PATTERN_HATCH.getValue()))
						{
							// The assignment shows PatternHatch is a SolidHatch subtype; the
							// replacement keeps the same handent and takes its definition from the
							// pattern name.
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
						if (pattern != null && pattern.length() > 0)
						{
							// New items take a fresh handent; create returning null is reported
							// below as error 1 naming the pattern.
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
							return error;
						}						
					}
					// On update the stored hatch is swapped for newHatch, or newHatch is only
					// added to the list. On insert the document assigns generatedId; when
					// collecting, generatedId keeps its null or 0 and the handent lives only on
					// the hatch object.
					if (generatedId.value != null && generatedId.value != 0)
					{//zamiana
						if (graphicsItems == null)
							giDocument.update(hatch, newHatch);
						else
							graphicsItems.add(newHatch);
							
					}
					else
					{//dodawanie
						if (graphicsItems == null)
							generatedId.value = giDocument.insert(hatch);
						else
							graphicsItems.add(hatch);
					}
				}
				else
				{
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

	/**
	 * Vertex-only overload: forwards everything with a null shape.
	 */
	public JavaToCError insertOrUpdateEdge(MainMetaInfo metaInfo, String layerName, String objectName, int hierarchy,
			  int color, String lineName, double scale, double lineWidth, PointExt3D[] points, 
			  Holder<Long> generatedId, boolean isSpline, boolean is3D, Double height, int flags, GeometryList graphicsItems)
	{
		return insertOrUpdateEdge(metaInfo, layerName, objectName, hierarchy, color, lineName, scale, lineWidth, 
				points, null, generatedId, isSpline, is3D, height, flags, graphicsItems);
	}

    /**
     * Inserts or replaces a line item of one of three kinds: spline when isSpline, else 3D when
     * is3D, else 2D. shape is used only when verticesExt3D is null; it becomes the item's curve
     * after construction and the boundary is recomputed. With a non-zero handent the stored item
     * must already be of the chosen kind. Returns null on success, code 11 for memory and 1 for
     * other errors.
     */
    public JavaToCError insertOrUpdateEdge(MainMetaInfo metaInfo,
            String layerName, String objectName, int hPrec, int startVisib,
            String lineName, double scale, double lineWidth, PointExt3D[] verticesExt3D,
            Shape shape, Holder<Long> handent, boolean isSpline, boolean is3D,
            Double h, int flags, GeometryList geometrySet) {
        JavaToCError toRet = null;
        String msg;
        if (geometrySet == null && memoryManager.doRefreshIfNeeded()) {
            msg = "Błąd środowiska graficznego. Brak pamięci.";
            toRet = new JavaToCError(11, msg, "", new Throwable());
            log.log(java.util.logging.Level.CONFIG, msg);
            return toRet;
        }

        try {
            if (giDocument != null) {
                CurveExt2D shapeToSet = null;
                if (verticesExt3D == null && shape != null) {
                    shapeToSet = new CurveExt2D(new Path2D.Double(shape));
                }

                // Fewer than two vertices is accepted only together with a shape: null vertices
                // plus a rectangle shape passes, one vertex with no shape fails.
                if (verticesExt3D == null || verticesExt3D.length <= 1) {
                    if (shape == null) {
                        msg = "Wymagane co najmniej dwa wierzchołki dla elementu liniowego";
                        toRet = new JavaToCError(1, msg, "", new Throwable());
                        log.log(java.util.logging.Level.CONFIG, msg);
                        return toRet;
                    }
                }

                Layer layer = giDocument.mapObjectBag.layers.get(layerName);
                if (layer == null) {
                    msg = "Brak warstwy: " + layerName;
                    toRet = new JavaToCError(1, msg, "", new Throwable());
                    log.log(java.util.logging.Level.CONFIG, msg);
                    return toRet;
                }

                // edgeOld holds the freshly created edge on insert, but the stored edge on update,
                // where element is its replacement under the same handent.
                GraphicsItem.Edge edgeOld = null;
                GraphicsItem.Edge element = null;
                if (isSpline) {
                    if (handent.value != null && handent.value != 0) {
                        GraphicsItem old = giDocument.findHandent(handent.value, false);
                        if (!old.isOfType(GraphicsItem.Type.EDGE_SPLINE.getValue())) {
                            msg = "Element rysunkowy o handencie: " + handent.value + " nie jest typu EdgeSpline";
                            toRet = new JavaToCError(1, msg, "", new Throwable());
                            log.log(java.util.logging.Level.CONFIG, msg);
                            return toRet;
                        }
                        edgeOld = (GraphicsItem.Edge) old;
                        element = new GraphicsItem.EdgeSpline(giDocument, handent.value, metaInfo,
                                objectName, giDocument.mapObjectBag.layers.get(layerName),
                                verticesExt3D, h, hPrec, startVisib,
                                lineName, lineWidth, scale, flags);
                    } else {
                        edgeOld = GraphicsItem.EdgeSpline.create(giDocument,
                                giDocument.mapObjectBag.getGraphicsDef().getHandent(), metaInfo,
                                objectName, layerName, hPrec, startVisib,
                                lineName, lineWidth, scale, verticesExt3D, h, flags);
                    }
                } else if (is3D) {
                    if (handent.value != null && handent.value != 0) {
                        GraphicsItem old = giDocument.findHandent(handent.value, false);
                        if (!old.isOfType(GraphicsItem.Type.EDGE_3D.getValue())) {
                            msg = "Element rysunkowy o handencie: " + handent.value + " nie jest typu Edge3D";
                            toRet = new JavaToCError(1, msg, "", new Throwable());
                            log.log(java.util.logging.Level.CONFIG, msg);
                            return toRet;
                        }
                        edgeOld = (GraphicsItem.Edge) old;
                        element = new GraphicsItem.Edge3D(giDocument, handent.value, metaInfo, objectName,
                                giDocument.mapObjectBag.layers.get(layerName),
                                hPrec, startVisib,
                                GraphicsItem.Edge.getLineDef(giDocument, lineName), lineWidth, scale,
                                verticesExt3D, flags);
                    } else {
                        edgeOld = GraphicsItem.Edge3D.create(giDocument,
                                giDocument.mapObjectBag.getGraphicsDef().getHandent(), metaInfo, objectName,
                                layerName, hPrec, startVisib,
                                lineName, lineWidth, scale, verticesExt3D, flags);
                    }
                } else {
                    if (handent.value != null && handent.value != 0) {
                        GraphicsItem old = giDocument.findHandent(handent.value, false);
                        if (!old.isOfType(GraphicsItem.Type.EDGE_2D.getValue())) {
                            msg = "Element rysunkowy o handencie: " + handent.value + " nie jest typu Edge2D";
                            toRet = new JavaToCError(1, msg, "", new Throwable());
                            log.log(java.util.logging.Level.CONFIG, msg);
                            return toRet;
                        }
                        edgeOld = (GraphicsItem.Edge) old;
                        element = new GraphicsItem.Edge2D(handent.value, metaInfo, objectName,
                                giDocument.mapObjectBag.layers.get(layerName),
                                hPrec, startVisib,
                                GraphicsItem.Edge.getLineDef(giDocument, lineName), lineWidth, scale,
                                verticesExt3D, h, flags);
                    } else {
                        edgeOld = GraphicsItem.Edge2D.create(giDocument,
                                giDocument.mapObjectBag.getGraphicsDef().getHandent(), metaInfo,
                                objectName, layerName, hPrec, startVisib,
                                lineName, lineWidth, scale, verticesExt3D, h, flags);
                    }
                }

                // Only the create calls can leave edgeOld null, which is reported as an unknown
                // line pattern.
                if (edgeOld == null) {
                    msg = "Błąd podczas wstawiania elementu liniowego, brak wzorca: " + lineName;
                    toRet = new JavaToCError(1, msg, "", new Throwable());
                    log.log(java.util.logging.Level.CONFIG, msg);
                    return toRet;
                }

                if (handent.value != null && handent.value != 0) {
                    //update
                    if (shapeToSet != null) {
                        element.curve = shapeToSet;
                        element.calculateBoundary();
                    }
                    if (geometrySet == null) {
                        giDocument.update(edgeOld, element);
                    } else {
                        geometrySet.add(element);
                    }
                } else {// insert
                    if (shapeToSet != null) {
                        edgeOld.curve = shapeToSet;
                        edgeOld.calculateBoundary();
                    }
                    if (geometrySet == null) {
                        handent.value = giDocument.insert(edgeOld);
                    } else {
                        geometrySet.add(edgeOld);
                    }
                }
            } else {
                msg = "Błąd podczas wstawiania elementu liniowego, brak otwartego dokumentu";
                toRet = new JavaToCError(1, msg, "", new Throwable());
                log.log(java.util.logging.Level.CONFIG, msg);
                return toRet;
            }
        } catch (Exception ex) {
            msg = "Błąd podczas wstawiania elementu liniowego";
            toRet = new JavaToCError(1, msg, ex.getMessage(), ex);
            log.log(java.util.logging.Level.CONFIG, msg, ex);
            return toRet;
        }
        return toRet;
    }

    /**
     * Inserts or replaces a symbol at (x, y) with scales sx and sy and rotation angle; the update
     * branch rebuilds a Symbol under the same handent and requires the stored item to be a symbol.
     * Symbol.create returning null is reported as a missing symbol. With geometrySet the item is
     * only collected and handent is not filled in on insert.
     */
    public JavaToCError insertOrUpdateSymbol(MainMetaInfo metaInfo,
            String layerName, String objectName, int hPrec, int startVisib,
            String symbolName, double sx, double sy, double angle,
            double x, double y, Double h, Holder<Long> handent,
            GeometryList geometrySet) {
        JavaToCError toRet = null;
        String msg;
        if (geometrySet == null && memoryManager.doRefreshIfNeeded()) {
            msg = "Błąd środowiska graficznego. Brak pamięci.";
            toRet = new JavaToCError(11, msg, "", new Throwable());
            log.log(java.util.logging.Level.CONFIG, msg);
            return toRet;
        }

        try {
            if (giDocument != null) {
                if (symbolExists(symbolName) == 1) {
                    graphicsDef.getSymbolDef(symbolName);
                }

                Layer layer = giDocument.mapObjectBag.layers.get(layerName);
                if (layer == null) {
                    msg = "Brak warstwy: " + layerName;
                    toRet = new JavaToCError(1, msg, "", new Throwable());
                    log.log(java.util.logging.Level.CONFIG, msg);
                    return toRet;
                }
                if (handent.value == null || handent.value == 0) {
                    long newHandent = giDocument.mapObjectBag.getGraphicsDef().getHandent();
                    GraphicsItem.Symbol symbol = GraphicsItem.Symbol.create(giDocument, newHandent,
                            metaInfo, objectName, layerName, hPrec, startVisib,
                            symbolName, x, y, h, angle, sx, sy);

                    if (symbol == null) {
                        msg = "Błąd podczas wstawiania symbolu, brak symbolu: " + symbolName;
                        toRet = new JavaToCError(1, msg, "", new Throwable());
                        log.log(java.util.logging.Level.CONFIG, msg);
                        return toRet;
                    }

                    if (geometrySet == null) {
                        handent.value = giDocument.insert(symbol);
                    } else {
                        geometrySet.add(symbol);
                    }
                } else {
                    GraphicsItem oldItem = giDocument.findHandent(handent.value, false);
                    if (oldItem.isOfType(GraphicsItem.Type.SYMBOL.getValue())) {
                        GraphicsItem.Symbol oldSymbol = (GraphicsItem.Symbol) oldItem;
                        GraphicsItem.Symbol newSymbol = new GraphicsItem.Symbol(giDocument.mapObjectBag,
                                handent.value, metaInfo,
                                objectName, giDocument.mapObjectBag.layers.get(layerName),
                                hPrec, startVisib, null, GraphicsItem.Symbol.getSymbolDef(giDocument, symbolName),
                                x, y, h, angle, sx, sy);
                        if (geometrySet == null) {
                            giDocument.update(oldSymbol, newSymbol);
                        } else {
                            geometrySet.add(newSymbol);
                        }
                    } else {
                        msg = "Element rysunkowy o handencie: " + handent.value + " nie jest typu Symbol";
                        toRet = new JavaToCError(1, msg, "", new Throwable());
                        log.log(java.util.logging.Level.CONFIG, msg);
                        return toRet;
                    }
                }
            } else {
                msg = "Błąd podczas wstawiania symbolu, brak otwartego dokumentu";
                toRet = new JavaToCError(1, msg, "", new Throwable());
                log.log(java.util.logging.Level.CONFIG, msg);
                return toRet;
            }
        } catch (Exception ex) {
            msg = "Błąd podczas wstawiania symbolu";
            toRet = new JavaToCError(1, msg, ex.getMessage(), ex);
            log.log(java.util.logging.Level.CONFIG, msg, ex);
            return toRet;
        }
        return toRet;
    }

    /**
     * Parsing of the style lines is left entirely to WMSDef.loadData.
     */
    private List<WMSDef> parseWMSConfig(List<LineDescription> wmsStyle) {
        return WMSDef.loadData(wmsStyle);
    }

    /**
     * Applies each parsed definition in order and stops at the first failure; definitions applied
     * before it stay in the document, and an empty list returns null.
     */
    public JavaToCError insertOrUpdateWMS(List<LineDescription> wmsStyle) {
        JavaToCError toRet = null;
        List<WMSDef> parsedWMSList = parseWMSConfig(wmsStyle);
        for (WMSDef tmp : parsedWMSList) {
            toRet = insertOrUpdateWMS(tmp);
            if (toRet != null) {
                break;
            }
        }
        return toRet;
    }

    /**
     * Turns one layer of the named WMS source on or off in its active list. title is compared,
     * ignoring case, with layer names in allLayers; the last match becomes the candidate to add.
     * If that layer is already active it is removed when is is false and left alone otherwise; if
     * inactive and is is true, the allLayers entry is appended. Example: allLayers [roads,
     * rivers], active [], title "ROADS", is true appends roads.
     */
    public void setWMSLayerStatus(boolean is, String name, String title) {
        List<Source> sources = getDocument().mapObjectBag.wmsSources;
        for (int i = 0; i < sources.size(); i++) {
            Source item = sources.get(i);
            if (item.getName().equals(name)) {
                if (item instanceof SourceWMS) {
                    WMSDef wms = ((SourceWMS) item).getWMSDef();
                    List<LayerDescription> active = wms.activeLayers;
                    List<LayerDescription> all = wms.allLayers;

                    int indexToAdd = -1;
                    boolean doNothing = false;
                    for (int j = 0; j < all.size(); j++) {
                        LayerDescription layerFromList = all.get(j);
                        String layerName = layerFromList.getName();
                        if (title.equalsIgnoreCase(layerName)) {
                            indexToAdd = j;
                        }
                        for (int k = 0; k < active.size(); k++) {
                            LayerDescription layerFromList2 = active.get(k);
                            String layerName2 = layerFromList2.getName();
                            if (layerName2.equalsIgnoreCase(layerName) && title.equalsIgnoreCase(layerName2)) {
                                doNothing = true;
                                if (!is) {
                                    active.remove(k);
                                    // Removing at k shifts later entries, so the scan of the
                                    // active list stops there.
                                    break;
                                }
                            }
                        }
                    }

                    //dodaj tylko wtedy gdy nie ma go, a mamy ustawic ze ma byc
                    if (!doNothing && is && indexToAdd >= 0) {
                        active.add(all.get(indexToAdd));
                    }
                }
            }
        }
    }

    /**
     * A missing document gives error 1 without a log entry; other failures are logged.
     */
    public JavaToCError insertOrUpdateWMS(WMSDef wmsDef) {
        JavaToCError toRet = null;
        String msg;
        try {
            if (giDocument != null) {
                giDocument.insertOrUpdateWMS(wmsDef);
            } else {
                msg = "Brak otwartego dokumentu";
                toRet = new JavaToCError(1, msg, "", new Throwable());
            }
        } catch (Exception ex) {
            msg = "Błąd wstawiania WMS-a";
            toRet = new JavaToCError(1, msg, ex.getMessage(), ex);
            log.log(java.util.logging.Level.CONFIG, msg, ex);
        }
        return toRet;
    }

    public JavaToCError removeWMS(String name) {
        JavaToCError toRet = null;
        String msg;
        try {
            if (giDocument != null) {
                giDocument.removeWMS(name);
            } else {
                msg = "Brak otwartego dokumentu";
                toRet = new JavaToCError(1, msg, "", new Throwable());
            }
        } catch (Exception ex) {
            msg = "Błąd usuwania WMS-a";
            toRet = new JavaToCError(1, msg, ex.getMessage(), ex);
            log.log(java.util.logging.Level.CONFIG, msg, ex);
        }
        return toRet;
    }

    /**
     * The holder starts as an empty list so the no-document and failure paths still leave a list;
     * on success it receives the document's own list.
     */
    public JavaToCError getWMSArray(Holder<List<WMSDef>> holderWMSArr) {
        JavaToCError toRet = null;
        holderWMSArr.value = new ArrayList<>();
        String msg;
        try {
            if (giDocument != null) {
                holderWMSArr.value = giDocument.getWMSList();
            } else {
                msg = "Brak otwartego dokumentu";
                toRet = new JavaToCError(1, msg, "", new Throwable());
            }
        } catch (Exception ex) {
            msg = "Błąd pobierania WMS-ów";
            toRet = new JavaToCError(1, msg, ex.getMessage(), ex);
            log.log(java.util.logging.Level.CONFIG, msg, ex);
        }
        return toRet;
    }

    /**
     * Static: asks the WMS server at url for its layers in srs, collecting the offered image
     * formats into formats.value. Each layer becomes a LayerDescription with both flags false and
     * a 1-based position, so the third layer gets 3. On failure the holders keep whatever was
     * added before it.
     */
    public static JavaToCError getWMSAvailableLayers(String url,
            String srs, Holder<List<LayerDescription>> layers,
            Holder<List<String>> formats, String wmsVersion) {

        JavaToCError toRet = null;
        formats.value = new ArrayList<>();
        layers.value = new ArrayList<>();
        try {
            List<WMSLayerSimple> availableLayers = WMSProvider.getLayers(url, srs, formats.value, wmsVersion);
            for (int i = 0; i < availableLayers.size(); i++) {
                layers.value.add(new LayerDescription(availableLayers.get(i).name,
                        availableLayers.get(i).title, availableLayers.get(i).wmsMapURL,
                        availableLayers.get(i).wmsFeatureInfoURL, availableLayers.get(i).wmsFeatureInfoFormat,
                        availableLayers.get(i).queryableLayers, availableLayers.get(i).imageFormat, false, false,
                        availableLayers.get(i).boundary, availableLayers.get(i).maxWidth,
                        availableLayers.get(i).maxHeight, i + 1));
            }
        } catch (Exception ex) {
            String msg = "Błędny adres serwisu WMS";
            toRet = new JavaToCError(1, msg, ex.getMessage(), ex);
            log.log(java.util.logging.Level.CONFIG, msg, ex);
        }
        return toRet;
    }

    /**
     * Looks for the layer whose name equals title exactly; the last match wins, and no match
     * leaves the boundary null while still returning null as the error.
     */
    public static JavaToCError getWMSLayerBoundary(String url,
            String srs, String title, Holder<Boundary> boundary, String wmsVersion) {
        JavaToCError toRet = null;
        boundary.value = null;
        List<String> formats = new ArrayList<>();
        try {
            List<WMSLayerSimple> availableLayers = WMSProvider.getLayers(url, srs, formats, wmsVersion);
            for (int i = 0; i < availableLayers.size(); i++) {
                if (availableLayers.get(i).name.equals(title)) {
                    boundary.value = availableLayers.get(i).boundary;
                }
            }
        } catch (Exception ex) {
            String msg = "Błąd pobierania informacji o warstwie WMS";
            toRet = new JavaToCError(1, msg, ex.getMessage(), ex);
            log.log(java.util.logging.Level.CONFIG, msg, ex);
        }
        return toRet;
    }

    public String getSrs() {
        return giDocument.getSRS();
    }

    @Override
    public GiDocument getDocument() {
        return giDocument;
    }

    /**
     * Both colour accessors pass straight through to the document without a null check.
     */
    public void setBackgroudColor(int color) {
        giDocument.setBackgroundColor(color);
    }

    public int getBackgroudColor() {
        return giDocument.getBackgroundColor();
    }

	
	/**
	 * Applies one numeric property to the open document. Boolean properties treat any non-zero
	 * value as true; the cursor, handle and highlight-thickness sizes reject 0 or less with error
	 * 1 and keep the old value. Background, antialiasing and line-width changes also switch
	 * painting to Renew mode. Unknown keys, including PROPERTY_PAD_FIT_TO_TEXT, do nothing and
	 * return null.
	 */
	@Override
	public JavaToCError setProperty(int propertyName, int newValue) {
		JavaToCError err = null;
		switch(propertyName){
		
		case PROPERTY_BACKGROUND_COLOR:
				giDocument.setBackgroundColor(newValue);
				MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
				break;
		case PROPERTY_ANTIALIASING:
				giDocument.mapObjectBag.setNiceRenderingHints(newValue!=0);
				MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
				break;
		case PROPERTY_STOP_SORT:
				if(newValue!=0){
					disableSort();	
				}else{
					enableSort();
				}
				break;
		case PROPERTY_SHOW_LINE_WIDTH:
				if(newValue!=0){
					enableLineWidth();	
				}else{
					disableLineWidth();
				}
				MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
				break;
		case PROPERTY_CURSOR_SELECTION_SIZE:
			if(newValue<=0){
				err = new JavaToCError(1, "Wielkość połowy kursora musi być większa od zera", "Wielkość połowy kursora musi być większa od zera", new Throwable());
			}else{
				setCursorSelectionSize(newValue);
			}
			break;
		case PROPERTY_HANDLE_COLOR:
			// new Color(int) ignores the top byte, so handle and ghost colours are opaque, while
			// the highlight colour uses new Color(int, true) and keeps the alpha: 0x80FF0000 gives
			// half-transparent red highlighting but opaque red handles.
			giDocument.mapObjectBag.handleColor = new Color(newValue);
			break;
		case PROPERTY_HANDLE_MODE_MASK:
			giDocument.mapObjectBag.handleModeMask = newValue;
			break;
		case PROPERTY_HANDLE_PICTO_BASE_SIZE:
			if(newValue<=0){
				err = new JavaToCError(1, "Piktogram uchwytu musi być większy od zera", "Piktogram uchwytu musi być większy od zera", new Throwable());
			}else{
				giDocument.mapObjectBag.handlePcitoBaseSize = newValue;
			}
			break;
		case PROPERTY_HANDLE_PIXEL_WIDTH:
			if(newValue<=0){
				err = new JavaToCError(1, "Grugość linii piktogramu uchwytu musi być większy od zera", "Grugość linii piktogramu uchwytu musi być większy od zera", new Throwable());
			}else{
				giDocument.mapObjectBag.handlePixelWidth = newValue;
			}
			break;
		case PROPERTY_HANDLE_CURSOR_SIZE:
			if(newValue<=0){
				err = new JavaToCError(1, "Wielkość połowy kursora uchwytu musi być większa od zera", "Wielkość połowy kursora uchwytu musi być większa od zera", new Throwable());
			}else{
				giDocument.mapObjectBag.handleCursorHalfSize = newValue;
			}
			break;
		case PROPERTY_HIGHLIGHT_COLOR:
			giDocument.mapObjectBag.highlightColor = new Color(newValue, true);
			break;
		case PROPERTY_HIGHLIGHT_THICKNESS:
			if(newValue<=0){
				err = new JavaToCError(1, "Grubość linii podświetleń musi być większa od zera", "Grubość linii podświetleń musi być większa od zera", new Throwable());
			}else{
				giDocument.mapObjectBag.highlightThickness = newValue;
			}
			break;
		case PROPERTY_GHOST_COLOR:
			giDocument.mapObjectBag.ghostColor = new Color(newValue);
			break;
		// Switching the fetcher off cancels its jobs and blocks until its thread finishes;
		// switching it on only sets the flag here.
		case PROPERTY_FETCHER_ON:
				giDocument.isDynamicFetcherOn = newValue!=0;
				if(!giDocument.isDynamicFetcherOn){
					JobScheduler sc = getDocument().getFetcher();
					if(sc!=null){
						sc.cancelAllJobsAndThreads();
						sc.waitForThread();
					}
				}
				break;
		case PROPERTY_OBJECTS_STATUS_TO_AUTOGENERATION:
			giDocument.objectsAutoGenerationStatus = newValue;
			break;
		case RASTER_QUALITY_DRAWING:
			giDocument.mapObjectBag.rasterQualityDrawing = (newValue!=0);
			break;
		case DRAW_OUTLINE_GLYPH:
			giDocument.mapObjectBag.drawOutlineGlyphs = (newValue!=0);
			break;
		case PROPERTY_ORTO_ON:
			giDocument.mapObjectBag.isOrtoOn = (newValue!=0);
			break;
		case PROPERTY_FONT_RATIO:
			giDocument.mapObjectBag.fontRatio  = newValue;
			break;
		case PROPERTY_FONT_HEIGHT:
			giDocument.mapObjectBag.fontHeight = newValue;
			break;
		case PROPERTY_IS_PAD_ENABLED:
			giDocument.mapObjectBag.isPadEnabled = (newValue!=0);
			break;
		}
		return err;
	}

	/**
	 * Reads back the values setProperty writes. Colours come back as getRGB ARGB values, so a
	 * handle colour set to 0x00FF0000 reads as 0xFFFF0000. The highlight thickness is cast to int.
	 * Integer.MAX_VALUE answers both PROPERTY_PAD_FIT_TO_TEXT and unknown keys, so callers cannot
	 * tell them apart.
	 */
	@Override
	public int getProperty(int propertyName) {
		switch(propertyName){
		case PROPERTY_BACKGROUND_COLOR:
			return giDocument.getBackgroundColor();
		case PROPERTY_ANTIALIASING:
			return giDocument.mapObjectBag.isNiceRenderingHints()?1:0;
		case PROPERTY_PAD_FIT_TO_TEXT:
			return Integer.MAX_VALUE;
		case PROPERTY_STOP_SORT:
			return giDocument.mapObjectBag.stopSort?1:0;
			
		case PROPERTY_SHOW_LINE_WIDTH:
			return giDocument.mapObjectBag.isLineWidthPainted?1:0;
		case PROPERTY_CURSOR_SELECTION_SIZE:
			return getCursorSelectionSize();
		case PROPERTY_HANDLE_COLOR:
			return giDocument.mapObjectBag.handleColor.getRGB();
		case PROPERTY_HANDLE_MODE_MASK:
			return giDocument.mapObjectBag.handleModeMask;
		case PROPERTY_HANDLE_PICTO_BASE_SIZE:
			return giDocument.mapObjectBag.handlePcitoBaseSize;
		case PROPERTY_HANDLE_PIXEL_WIDTH:
			return giDocument.mapObjectBag.handlePixelWidth;
		case PROPERTY_HANDLE_CURSOR_SIZE:
			return giDocument.mapObjectBag.handleCursorHalfSize;
		case PROPERTY_HIGHLIGHT_COLOR:
			return giDocument.mapObjectBag.highlightColor.getRGB();
		case PROPERTY_HIGHLIGHT_THICKNESS:
			return (int) giDocument.mapObjectBag.highlightThickness;
		case PROPERTY_GHOST_COLOR:
			return giDocument.mapObjectBag.ghostColor.getRGB();
		case PROPERTY_FETCHER_ON:
			return giDocument.isDynamicFetcherOn?1:0;
		case PROPERTY_OBJECTS_STATUS_TO_AUTOGENERATION:
			return giDocument.objectsAutoGenerationStatus;
		case RASTER_QUALITY_DRAWING:
			return giDocument.mapObjectBag.rasterQualityDrawing?1:0;
		case DRAW_OUTLINE_GLYPH:
			return giDocument.mapObjectBag.drawOutlineGlyphs?1:0;
		case PROPERTY_ORTO_ON:
			return giDocument.mapObjectBag.isOrtoOn?1:0;
		case PROPERTY_FONT_RATIO:
			return giDocument.mapObjectBag.fontRatio;
		case PROPERTY_FONT_HEIGHT:
			return giDocument.mapObjectBag.fontHeight;
		case PROPERTY_IS_PAD_ENABLED:
			return giDocument.mapObjectBag.isPadEnabled?1:0;
		}
		return Integer.MAX_VALUE;
	}
	
	/**
	 * These four toggles only write flags on the map object bag and request no repaint;
	 * setProperty adds Renew mode itself for the line-width case.
	 */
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
	
	/**
	 * Unlike setProperty, this setter accepts any value, including zero or negative ones.
	 */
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
	
	/**
	 * Applies mask and status to the named layer. The document is marked modified and its boundary
	 * invalidated only when the raw status argument differs from the layer's whole previous state;
	 * painting switches to Renew and a repaint is requested either way.
	 */
	@Override
	public JavaToCError updateStatus(String layerName, int mask, int status) {
		JavaToCError err = null;
		try {
			if (giDocument != null) {
				Layer layer = giDocument.mapObjectBag.layers.get(layerName);
				if (layer != null) {
						 int statusBefore = layer.state;
						 layer.setStatus(mask, status);
						 if(statusBefore!=status){
							 giDocument.setModified(true);
							 giDocument.invalidateBoundary();
						 }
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
	
	/**
	 * WMS counterpart of updateStatus: the last source with that name wins and is cast to
	 * SourceWMS, so a non-WMS source of that name ends in the generic error. After the status
	 * change the document refreshes that WMS and repaints.
	 */
	@Override
	public JavaToCError updateWMSStatus(String wmsName, int mask, int status) {
		JavaToCError err = null;
		try {
			if (giDocument != null) {
				WMSDef wmsDef = null;
				List<Source> sources = getDocument().mapObjectBag.wmsSources;
				for(int i=0; i< sources.size(); i++){
					Source source = sources.get(i);
					if(source.getName().equals(wmsName)){
						wmsDef = ((SourceWMS)source).getWMSDef();
					}
				}
				if (wmsDef != null) {
						 WMSDef.State statusBefore = wmsDef.status;
						 wmsDef.setStatus(mask, status);
						 if(statusBefore.getValue()!=status){
							 giDocument.setModified(true);
							 giDocument.invalidateBoundary();
						 }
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

	/**
	 * Lists distinct layer name and description pairs, skipping internal layers. onlyLayersOn
	 * keeps layers that are on; onlyLayersWithEntities then lists only layers owning items that
	 * match the filteredTypes mask, reading the layer from each found item. The HashSet removes
	 * duplicates, so the result order is not defined.
	 */
	@Override
	public JavaToCError getLayerNamesArray(boolean onlyLayersOn,boolean onlyLayersWithEntities,int filteredTypes,Holder resultHolder) {
		JavaToCError err = null;
		try {
			if (giDocument != null) {
				Set<LineDescription> result = new HashSet<>();
				Layers layersSourth = giDocument.mapObjectBag.layers;
				Layers layers = null;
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
					// findItems reads an empty layer set as all layers; no layer on finds nothing.
					if (!layers.values.isEmpty())
						giDocument.mapObjectBag.findItems(null,layers,filteredTypes, outGeoList); 
					// Each found item contributes its layer, so a layer is offered once per
					// matching item and the set keeps one copy.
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
	
	/**
	 * Collects distinct colour, symbol and layer combinations of the visible items in one layer,
	 * or in all layers when the name is empty. Each entry holds the item's own colour, the colour
	 * it gets on screen given its layer, the symbol name for symbols and the layer name;
	 * ALL_APPTYPES switches to extended entries that add the item type. An unknown layer returns
	 * error 1.
	 */
	public JavaToCError getPropertyForLayer(String layerName, int filteredTypes ,Holder resultHolder){
		JavaToCError err = null;
		try {
			if (giDocument != null) {
				Layers layers = null;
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
				
				if(filteredTypes==GraphicsItem.Type.ALL_APPTYPES.getValue()){
					// The holder gets an empty list first, so it is not null if the search below
					// throws.
					resultHolder.value = new ArrayList<EntityPropertyExtended>();
					preResultExtended = new HashSet<>();
				}else{
					resultHolder.value = new ArrayList<EntityProperty>();
					preResultNormal = new HashSet<>();
				}
				List<GraphicsItem> outGeoList = new ArrayList<>();
				giDocument.mapObjectBag.findOnlyVisibleItems(null,layers,filteredTypes,outGeoList);
				for(int o=0; o<outGeoList.size(); o++){
					GraphicsItem gi = outGeoList.get(o);
					if(filteredTypes==GraphicsItem.Type.ALL_APPTYPES.getValue()){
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

	/**
	 * Gathers the distinct screen colours used on the map: each item's resolved colour, the hatch
	 * colour of 3D polyfaces and the shape colours of symbols. The finally block publishes what
	 * was gathered even after an error or with no document, in which case the list is empty or
	 * partial.
	 */
	@Override
	public void getAllItemsColors(Holder<List<Integer>> vector) {
		Set<Integer> colors = new HashSet<Integer>();
		try {
			if (giDocument != null) {
					boolean wasDefault = false;
					for(int j=0; j< giDocument.mapObjectBag.geometryArrayList.size(); j++){
						GraphicsItem item = giDocument.mapObjectBag.geometryArrayList.get(j);
						colors.add(MapObjectBag.getColor(item.color, item.layer, MapObjectBag.RenderMode.Screen).getRGB());
						if(item.isOfType(GraphicsItem.Type.POLYFACE3D.getValue())){
							GraphicsItem.PolyFace3D pFace3D = (GraphicsItem.PolyFace3D)item;
							colors.add(MapObjectBag.getColor(pFace3D.hatchColor, item.layer, MapObjectBag.RenderMode.Screen).getRGB());
						}else if(item.isOfType(GraphicsItem.Type.SYMBOL.getValue())){
							GraphicsItem.Symbol symbol = (GraphicsItem.Symbol) item;
							if(symbol.getLocalSymbolDef()!=null){
								for (int i1 = 0; i1 < symbol.getLocalSymbolDef().getShapes().size();i1++) {
									SymbolParsed.SymbolShape sItem = symbol.getLocalSymbolDef().getShapes().get(i1);
									colors.add(MapObjectBag.getColor(symbol.getLocalSymbolDef().getColor(item.color, sItem), item.layer, MapObjectBag.RenderMode.Screen).getRGB());
								}
							}else{
								// the shared symbol definition is scanned only once
								if (!wasDefault) {
									wasDefault = true;
									for (int i1 = 0; i1 < symbol.getSymbolDef(giDocument.mapObjectBag).getShapes().size();i1++) {
										SymbolParsed.SymbolShape sItem = symbol.getSymbolDef(giDocument.mapObjectBag).getShapes().get(i1);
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
			vector.value = new ArrayList<>(colors);
		}
	}
	
	/**
	 * Computes a hull around the items of the named layers through HullControl, passing minx, miny
	 * and precision on. Unknown names are skipped and a null array means no layers; errors are
	 * only logged and leave resultPoints unchanged.
	 */
	@Override
	public void getHullPoints(double minx, double miny, String[] layers,double precision, Holder<Point2D.Double[]> resultPoints) {

		try {
			List<Layer> realLayers = new ArrayList<>();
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
	
	/**
	 * False when no document is open or the query fails; failures are only logged.
	 */
	@Override
	public boolean isPrinting() {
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

    /**
     * Measures a text that is never inserted: createText builds it with handent 0 and no metadata,
     * then its decoration lines, pad outlines and glyph parts fill whichever holders are non-null.
     * A referenced text with two or more points produces no object, so the holders stay untouched
     * and null is returned.
     */
    public JavaToCError getTextElements(
        Holder<List<Point2D.Double[]>> linesHolder,
        Holder<List<Point2D.Double[]>> padsHolder,
        Holder<GlyphFactory.PartInfo[]> partHolder,
        String layerName, int hierarchy, int color, String fontStyleName, String content, int alignment, double height,
        PointExt2D[] pointsArr, double angle, double rX, double rY, int padHierarchy,
        boolean bIsReferenced, boolean bIsPadded)
    {
        JavaToCError error = null;
        try
        {
            if( giDocument != null )
            {
                Holder<GraphicsItem.Text> text = new Holder<>();
                error = createText(null, layerName, hierarchy, color, fontStyleName, content, alignment, height,
                    pointsArr, angle, rX, rY, padHierarchy, bIsReferenced, bIsPadded, 0, text, null);
                if (text.value != null)
                {
                    if (linesHolder != null)
                    {
                        linesHolder.value = getLinesInText(text.value);
                    }
                    if (padsHolder != null)
                    {
                        padsHolder.value = getPadsInText(text.value);
                    }
                    if (partHolder != null)
                    {
                        partHolder.value = getTextParts(text.value);
                    }
                }
            }
            else
            {
                String errorMsg = "Brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
                log.log(Level.CONFIG, errorMsg);
            }
        }
        catch( Exception e )
        {
            String errorMsg = "Błąd podczas pobierania elementów tekstu";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * Builds text items without touching the document. Fewer than two points give a linear text
     * (referenced or not, padded or not); two or more give a curved one, of which only
     * non-referenced kinds are built. With updatedHandent 0, text receives a new item from the
     * matching create; otherwise text receives the stored item and newText an initialised
     * replacement under the same handent. Failures propagate as exceptions; the returned value is
     * always null.
     */
    protected JavaToCError createText(MainMetaInfo metaInfo, String layerName, int hierarchy, int color,
                                      String fontStyleName, String content, int alignment, double height, PointExt2D[] pointsArr, double angle, double rX, double rY,
                                      int padHierarchy, boolean bIsReferenced, boolean bIsPadded, long updatedHandent,
                                      Holder<GraphicsItem.Text> text, Holder<GraphicsItem.Text> newText)
        throws Exception
    {
        JavaToCError error = null;
        GraphicsItem.Text newTextInGeneral = null;
        GraphicsItem.Text textInGeneral = null;

        if( pointsArr.length < 2 )//->Linear
        {
            if( bIsReferenced )
            {
                if( bIsPadded )
                {
                    // Padded replacements reuse the stored pad's handent so the pad keeps its
                    // identity; -1 means no pad yet. If the stored item is not a text, both
                    // results stay null.
                    long padHandent = -1;
                    if (updatedHandent != 0)
                    {
                        GraphicsItem item = giDocument.findHandent(updatedHandent, false);
                        if (item.isOfType(GraphicsItem.Type.TEXT.getValue()))
                        {
                            GraphicsItem.Text textToCheck = (GraphicsItem.Text) item;
                            if (textToCheck.getPad() != null)
                                padHandent = textToCheck.getPad().handent;
                            newTextInGeneral = new GraphicsItem.Text.Linear.Referenced.Padded(giDocument, updatedHandent,
                                metaInfo, giDocument.mapObjectBag.layers.get(layerName),
                                hierarchy, color, "", fontStyleName, content,
                                alignment, height, pointsArr[ 0 ].x, pointsArr[ 0 ].y,
                                angle, rX, rY, padHierarchy, padHandent);
                            textInGeneral = textToCheck;
                        }
                    }
                    else
                    {
                        textInGeneral = GraphicsItem.Text.Linear.Referenced.Padded.create(giDocument,
                            giDocument.mapObjectBag.getGraphicsDef().getHandent(), metaInfo, layerName,
                            hierarchy, color, "", fontStyleName, content,
                            alignment, height, pointsArr[ 0 ].x, pointsArr[ 0 ].y,
                            angle, rX, rY, padHierarchy, padHandent );
                    }
                }
                else
                {
                    // Non-padded update branches need the stored item to be a text; the cast
                    // throws otherwise.
                    if (updatedHandent != 0)
                    {
                        GraphicsItem item = giDocument.findHandent(updatedHandent, false);
                        GraphicsItem.Text textRef = (GraphicsItem.Text) item;
                        newTextInGeneral = new GraphicsItem.Text.Linear.Referenced(updatedHandent, metaInfo,
                            giDocument.mapObjectBag.layers.get(layerName),
                            hierarchy, color, "", fontStyleName, content,
                            alignment, height, pointsArr[ 0 ].x, pointsArr[ 0 ].y,
                            angle, rX, rY );
                        textInGeneral = textRef;
                    }
                    else
                        textInGeneral = GraphicsItem.Text.Linear.Referenced.create(giDocument,
                            giDocument.mapObjectBag.getGraphicsDef().getHandent(), metaInfo, layerName,
                            hierarchy, color, "", fontStyleName, content,
                            alignment, height, pointsArr[ 0 ].x, pointsArr[ 0 ].y,
                            angle, rX, rY );
                }
            }
            else//Nie Referenced
            {
                if( bIsPadded )
                {
                    long padHandent = -1;
                    if (updatedHandent != 0)
                    {
                        GraphicsItem item = giDocument.findHandent(updatedHandent, false);
                        if (item.isOfType(GraphicsItem.Type.TEXT.getValue()))
                        {
                            GraphicsItem.Text textToCheck = (GraphicsItem.Text) item;
                            if (textToCheck.getPad() != null)
                                padHandent = textToCheck.getPad().handent;
                            GraphicsItem.Text textPadded = textToCheck;
                            newTextInGeneral = new GraphicsItem.Text.Linear.Padded(giDocument, updatedHandent,
                                metaInfo, giDocument.mapObjectBag.layers.get(layerName),
                                hierarchy, color, "", fontStyleName, content,
                                alignment, height, pointsArr[ 0 ].x, pointsArr[ 0 ].y,
                                angle, padHierarchy);
                            textInGeneral = textPadded;
                        }

                    }
                    else
                        textInGeneral = GraphicsItem.Text.Linear.Padded.create(giDocument,
                            giDocument.mapObjectBag.getGraphicsDef().getHandent(), metaInfo, layerName,
                            hierarchy, color, "", fontStyleName, content,
                            alignment, height, pointsArr[ 0 ].x, pointsArr[ 0 ].y,
                            angle, padHierarchy, padHandent);
                }
                else//nie padded
                {
                    if (updatedHandent != 0)
                    {
                        GraphicsItem item = giDocument.findHandent(updatedHandent, false);
                        GraphicsItem.Text textPadded = (GraphicsItem.Text) item;
                        newTextInGeneral = new GraphicsItem.Text.Linear(updatedHandent, metaInfo,
                            giDocument.mapObjectBag.layers.get(layerName),
                            hierarchy, color, "", fontStyleName, content,
                            alignment, height, pointsArr[ 0 ].x, pointsArr[ 0 ].y, angle );
                        textInGeneral = textPadded;
                    }
                    else
                        textInGeneral = GraphicsItem.Text.Linear.create(giDocument,
                            giDocument.mapObjectBag.getGraphicsDef().getHandent(), metaInfo, layerName,
                            hierarchy, color, "", fontStyleName, content,
                            alignment, height, pointsArr[ 0 ].x, pointsArr[ 0 ].y, angle );
                }
            }//else !Referenced
        }
        else
        {
            //->Curved
            if( !bIsReferenced )
            {
                if( bIsPadded )
                {
                    long padHandent = -1;
                    if (updatedHandent != 0)
                    {
                        GraphicsItem item = giDocument.findHandent(updatedHandent, false);
                        if (item.isOfType(GraphicsItem.Type.TEXT.getValue()))
                        {
                            GraphicsItem.Text textToCheck = (GraphicsItem.Text) item;
                            if (textToCheck.getPad() != null)
                                padHandent = textToCheck.getPad().handent;
                            textInGeneral = textToCheck;
                            newTextInGeneral = new GraphicsItem.Text.Curved.Padded(giDocument, updatedHandent,
                                metaInfo, giDocument.mapObjectBag.layers.get(layerName),
                                hierarchy, color, "", fontStyleName, content,
                                alignment, height, pointsArr, padHierarchy, padHandent);
                        }
                    }
                    else
                        textInGeneral = GraphicsItem.Text.Curved.Padded.create(giDocument,
                            giDocument.mapObjectBag.getGraphicsDef().getHandent(), metaInfo, layerName,
                            hierarchy, color, "", fontStyleName, content,
                            alignment, height, pointsArr, padHierarchy, padHandent);
                }
                else//nie Padded
                {
                    if (updatedHandent != 0)
                    {
                        GraphicsItem item = giDocument.findHandent(updatedHandent, false);
                        GraphicsItem.Text textCurved = (GraphicsItem.Text) item;
                        newTextInGeneral = new GraphicsItem.Text.Curved(updatedHandent, metaInfo,
                            giDocument.mapObjectBag.layers.get(layerName),
                            hierarchy, color, "", fontStyleName, content,
                            alignment, height, pointsArr );
                        textInGeneral = textCurved;
                    }
                    else
                        textInGeneral = GraphicsItem.Text.Curved.create(giDocument,
                            giDocument.mapObjectBag.getGraphicsDef().getHandent(), metaInfo, layerName,
                            hierarchy, color, "", fontStyleName, content,
                            alignment, height, pointsArr );
                }
            }//if nie referenced
        }//else punkt 2 i więcej

        if (text != null)
        {
            text.value = textInGeneral;
        }

        // the new text is initialized according to its concrete kind
        if( newText != null )
        {
            newText.value = newTextInGeneral;
            if (newText.value != null)
            {
                if (newText.value instanceof GraphicsItem.Text.Curved)
                {
                    ((GraphicsItem.Text.Curved) newText.value).initialize(giDocument,
                        newText.value.getPad() != null ? newText.value.getPad().handent : -1);
                }
                else if (newText.value instanceof GraphicsItem.Text.Linear)
                {
                    GraphicsItem.Text.Linear l = (GraphicsItem.Text.Linear) newText.value;
                    l.initialize(giDocument, l.getRx(), l.getRy(),
                        l.getPad() != null ? l.getPad().handent : -1);
                }
                // A replacement built without metadata inherits it from the stored text.
                if (newText.value.getMetaInfo() == null)
                {
                    newText.value.setMetaInfo(textInGeneral != null ? textInGeneral.getMetaInfo() : null);
                }

            }
        }

        return error;
    }

    /**
     * Reads lines, pads and parts of a stored text. Nothing is looked up when all holders are
     * null; a found item that is not a text leaves the holders as they were and still returns
     * null, while a null lookup result gives error 1.
     */
    public JavaToCError getTextElements(long handent,
                                        Holder<List<Point2D.Double[]>> linesHolder,
                                        Holder<List<Point2D.Double[]>> padsHolder,
                                        Holder<GlyphFactory.PartInfo[]> partHolder)
    {
        JavaToCError error = null;
        try
        {
            if (giDocument != null)
            {
                if (linesHolder != null || padsHolder != null || partHolder != null)
                {
                    GraphicsItem item = giDocument.findHandent(handent, false);
                    if (item != null)
                    {
                        if (linesHolder != null && item.isOfType(GraphicsItem.Type.TEXT.getValue()))
                        {
                            linesHolder.value = getLinesInText((GraphicsItem.Text) item);
                        }
                        if (padsHolder != null && item.isOfType(GraphicsItem.Type.TEXT.getValue()))
                        {
                            padsHolder.value = getPadsInText((GraphicsItem.Text) item);
                        }
                        if (partHolder != null && item.isOfType(GraphicsItem.Type.TEXT.getValue()))
                        {
                            partHolder.value = getTextParts((GraphicsItem.Text) item);
                        }
                    }
                    else
                    {
                        String errorMsg = "Nie znaleziono elementu o handencie: " + handent;
                        error = new JavaToCError(1, errorMsg, "", new Throwable());
                        log.log(Level.CONFIG, errorMsg);
                    }
                }
            }
            else
            {
                String errorMsg = "Brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
                log.log(Level.CONFIG, errorMsg);
            }
        }
        catch( Exception e )
        {
            String errorMsg = "Błąd podczas pobierania elementów tekstu";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * Returns the text's decoration lines in map coordinates. The transform applies right to left:
     * scale by ratio with y mirrored, rotate by angle, then move to the origin. Example: ratio 2,
     * angle 0, origin (100, 50) sends glyph point (1, 1) to (2, -2) and then to (102, 48). The
     * optional three-point reference comes first, then one two-point array per line segment of the
     * fractions path.
     */
    private List<Point2D.Double[]> getLinesInText(GraphicsItem.Text text) throws Exception
    {
        AffineTransform glyphTransform = new AffineTransform();

        glyphTransform.translate(text.glyph.xOrg, text.glyph.yOrg);
        glyphTransform.rotate(text.glyph.angle);
        glyphTransform.scale(text.glyph.ratio, -text.glyph.ratio);

        List<Point2D.Double[]> result = new ArrayList<>();

        // The reference triple is used only when its third point exists; its three points go out
        // together as one array.
        if (text.glyph.reference != null && text.glyph.reference.length > 0 &&
            text.glyph.reference[ 2 ] != null)
        {
            Point2D.Double[] reference = new Point2D.Double[ 3 ];
            for (int i = 0; i < 3; i++)
            {
                reference[ i ] = new Point2D.Double(text.glyph.reference[ i ].x, text.glyph.reference[ i ].y);
                glyphTransform.transform(reference[ i ], reference[ i ]);
            }
            result.add(reference);
        }
        if (text.glyph.fractions != null)
        {
            Path2D.Double fractions = text.glyph.fractions;
            PathIterator pi = fractions.getPathIterator(null);
            float[] coords = new float[ 6 ];
            Point2D.Double[] currentPoints = new Point2D.Double[ 2 ];
            Point2D.Double lastPoint = null;
            // Each MOVETO starts a pair and each LINETO completes it; curve and close segments are
            // skipped, and a LINETO with no preceding MOVETO yields a pair whose first point is
            // null.
            while (!pi.isDone())
            {
                switch (pi.currentSegment(coords))
                {
                case PathIterator.SEG_MOVETO:
                    currentPoints[ 0 ] = new Point2D.Double(coords[ 0 ], coords[ 1 ]);
                    glyphTransform.transform(currentPoints[ 0 ], currentPoints[ 0 ]);
                    break;
                case PathIterator.SEG_LINETO:
                    lastPoint = new Point2D.Double(coords[ 0 ], coords[ 1 ]);
                    currentPoints[ 1 ] = lastPoint;
                    glyphTransform.transform(currentPoints[ 1 ], currentPoints[ 1 ]);
                    result.add(currentPoints);
                    currentPoints = new Point2D.Double[ 2 ];
                    break;
                }
                pi.next();
            }
        }
        return result;
    }

    /**
     * Returns the pad outline of a padded text as one point array per closed subpath, taken from
     * visualOutline without the glyph transform used for lines. A subpath begins at its first
     * MOVETO, collects LINETO points and is emitted on SEG_CLOSE; further MOVETOs inside it and
     * curve segments are ignored, and points after the last close are dropped. Texts without a pad
     * give an empty list.
     */
    private List<Point2D.Double[]> getPadsInText(GraphicsItem.Text text) throws Exception
    {
        List<Point2D.Double[]> result = new ArrayList<>();

        if ((text instanceof GraphicsItem.Text.Linear.Padded ||
            text instanceof GraphicsItem.Text.Linear.Referenced.Padded ||
            text instanceof GraphicsItem.Text.Curved.Padded))
        {
            Shape pad = text.glyph.visualOutline;

            PathIterator pi = pad.getPathIterator(null);
            float[] coords = new float[ 6 ];
            List<Point2D.Double> currentPoints = new ArrayList<>();
            Point2D.Double firstPoint = null;
            while (!pi.isDone())
            {
                switch (pi.currentSegment(coords))
                {
                case PathIterator.SEG_MOVETO:
                    if (firstPoint == null)
                    {
                        firstPoint = new Point2D.Double(coords[ 0 ], coords[ 1 ]);
                        currentPoints.add(firstPoint);
                    }
                    break;
                case PathIterator.SEG_LINETO:
                    Point2D.Double point = new Point2D.Double(coords[ 0 ], coords[ 1 ]);
                    currentPoints.add(point);
                    break;
                case PathIterator.SEG_CLOSE:
                    if (firstPoint != null)
                    {
                        Point2D.Double[] points = new Point2D.Double[ currentPoints.size() ];
                        points = currentPoints.toArray(points);
                        result.add(points);
                        currentPoints = new ArrayList<>();
                        firstPoint = null;
                    }
                    break;
                }
                pi.next();
            }
        }
        return result;
    }

    /**
     * Parts come from the glyph factory of the text's font style, split according to the text's
     * alignment.
     */
    private GlyphFactory.PartInfo[] getTextParts(GraphicsItem.Text textItem)
    {
        GlyphFactory factory = giDocument.mapObjectBag.getGlyphFactory(textItem.fontStyleName);
        return factory.getGlyphParts(textItem.glyph, textItem.alignment);
    }

    /**
     * Returns handents of all items passing doPassFilter, in geometry list order. A null argument
     * disables that criterion, and an empty layer name is treated like null.
     */
    public JavaToCError filterItemHandents(Integer type, Integer hierarchy, Integer color, Double lineWidth,
                                           String layerName, Holder<java.util.List<Long>> listHolder)
    {
        JavaToCError error = null;
        listHolder.value = new ArrayList<>();
        if (layerName != null && layerName.length() == 0) layerName = null;

        try
        {
            if( giDocument != null )
            {
                List<GraphicsItem> items = giDocument.mapObjectBag.geometryArrayList;
                for(int i = 0; i < items.size(); i++ )
                {
                    if (doPassFilter(items.get(i), type, hierarchy, color, lineWidth, layerName))
                    {
                        listHolder.value.add(items.get(i).handent);
                    }
                }
            }
            else
            {
                String errorMsg = "Brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
                log.log(Level.CONFIG, errorMsg);
            }
        }
        catch (Exception e)
        {
            String errorMsg = "Błąd podczas filtrowania elementów";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * Applies each non-null criterion in turn. Colours compare as getRGB values after the
     * requested int is turned into a Color by GraphicsItem's helper. Widths of hatches, edges and
     * polyfaces are compared with != and no tolerance, while a raster compares against the
     * truncated int, so 2.7 matches a raster width of 2. Items of other kinds, such as texts and
     * symbols, pass the width criterion. Layer names compare case-sensitively.
     */
    private boolean doPassFilter(GraphicsItem graphicsItem, Integer type,
                                 Integer hierarchy, Integer color, Double lineWidth, String layerName)
    {
        if(type != null && !graphicsItem.isOfType(type)) return false;
        if(hierarchy != null && graphicsItem.hierarchy != hierarchy) return false;
        if(color != null && GraphicsItem.fixAlphaWithColor(color).getRGB() != graphicsItem.color.getRGB())
            return false;

        if(lineWidth != null)
        {
            if (graphicsItem instanceof GraphicsItem.PatternHatch)
            {
                GraphicsItem.PatternHatch h = (GraphicsItem.PatternHatch) graphicsItem;
                if (h.lineWidth != lineWidth) return false;
            }
            else if (graphicsItem instanceof GraphicsItem.SolidHatch)
            {
                GraphicsItem.SolidHatch h = (GraphicsItem.SolidHatch) graphicsItem;
                if (h.lineWidth != lineWidth) return false;
            }
            else if (graphicsItem instanceof GraphicsItem.Edge)
            {
                GraphicsItem.Edge e = (GraphicsItem.Edge) graphicsItem;
                if (e.lineWidth != lineWidth) return false;
            }
            else if (graphicsItem instanceof GraphicsItem.PolyFace3D)
            {
                GraphicsItem.PolyFace3D p = (GraphicsItem.PolyFace3D) graphicsItem;
                if (p.lineWidth != lineWidth) return false;
            }
            else if (graphicsItem instanceof RasterItem)
            {
                RasterItem r = (RasterItem) graphicsItem;
                if (r.lineWidth != lineWidth.intValue()) return false;
            }
        }

        if(layerName != null && !graphicsItem.layer.name.equals(layerName)) return false;

        return true;
    }

    /**
     * Prints the view area to a PDF, PNG or JPG file chosen by fileFormat; other values return
     * error 1 without printing. sheetHandentsList becomes a set, a null list staying null. Any
     * Throwable becomes error 1.
     */
    public JavaToCError printToFile(int fileFormat, String outputFilePath, int dpi, PointExt2D[] viewAreaArr,
                                    double scale, double angle, long flags, List<Long> sheetHandentsList,
                                    String waterMark, String framesFilePath, String frameName, PrintRasterProperty rasterProperty,
                                    List<StringProperty> pairsNameValue) {
        JavaToCError error = null;
        boolean glyphsMoved = false;

        try
        {
            if (giDocument != null) {
                Area area = new AreaExt2D(viewAreaArr);
                Set<Long> sheetHandentsSet = null;
                if (sheetHandentsList != null) {
                    sheetHandentsSet = new HashSet<Long>(sheetHandentsList);
                }

                // With AUTO_MOVE_DESC set, glyphs are moved temporarily to fit the sheets covering
                // the view area before printing. The finally block undoes the move, so later prints
                // and the document see the original positions whether the print worked or not.
                if ((flags & PDFPrintFlags.AUTO_MOVE_DESC.getValue()) > 0) {
                    Boundary aggregatedBoundary = new Boundary(area.getBounds2D());
                    PrintoutControl.moveGlyphAutoTemp(PrintoutControl.calculateSheet(sheetHandentsSet,
                            aggregatedBoundary), area, viewAreaArr);
                    glyphsMoved = true;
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
                    // The remaining flag bits are decoded here: IS_COLOR selects colour output and
                    // DRAW_CROSSES the crosses.
                    PrintoutControl.printToFile(filePrinter, outputFilePath, dpi, giDocument.mapObjectBag, viewAreaArr,
                            scale, angle, (flags & PDFPrintFlags.IS_COLOR.getValue()) > 0, (flags & PDFPrintFlags.DRAW_CROSSES.getValue()) > 0,
                            sheetHandentsSet, waterMark, framesFilePath, frameName, rasterProperty,pairsNameValue);
                } else {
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
            // A failed print must not leave the printing flag set: it stops the map's rendering.
            giDocument.mapObjectBag.setPrinting(false);
        }
        finally
        {
            if (glyphsMoved)
                PrintoutControl.resetMoveGlyphAutoTemp();
        }
        return error;
    }

    /**
     * Attaches a document without any of the listener or disposal steps the lifecycle methods
     * perform.
     */
    public void setGiDocument(GiDocument giDocument)
    {
        this.giDocument = giDocument;
    }

    /**
     * Replaces the mapping with a new empty ActiveColorsMap, so isActive takes that class's
     * default instead of the previous setting.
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

    /**
     * Installs a new mapping decoded by Toolkit.decodeColors and copies the previous map's
     * isActive flag onto it, so the content changes but not whether the mapping is applied.
     */
    public void setCustomPrintColorMapping(Map<Integer,Integer> colorsMapping) {
        try
        {
            if (giDocument != null) {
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
     * Returns the raw state from the graphicsDef field; insertOrUpdateSymbol acts on state 1.
     */
    public int symbolExists(String symbolName) {
        return graphicsDef.getSymbolDefState(symbolName);
    }

    /**
     * lineExists and hatchPatternExists ask the same graphicsDef field and test for a non-null
     * definition.
     */
    public boolean lineExists(String lineName) {
        return graphicsDef.getLineDef(lineName) != null;
    }

    public boolean hatchPatternExists(String hatchPatternName) {
        return graphicsDef.getHatchDef(hatchPatternName) != null;
    }

    public void clearSelection() {
        giDocument.mapObjectBag.graphicsItemStore.clear();
    }

    /**
     * Hands out a handent from the same source the insert methods use for new items.
     */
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
     * True only while a print dialog with a printout control exists and that control reports
     * itself active on the current tag stack.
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
     * Adds or replaces a user symbol after the memory check, passing forceIfDefaultExists on; any
     * Throwable becomes error 1 and lack of memory error 11.
     */
    public JavaToCError insertCustomSymbol(SymbolFile symbolStrucure, boolean forceIfDefaultExists) {
        JavaToCError error = null;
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
     * A false result from the document means a line with that name already exists and is reported
     * as error 1.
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
     * Converts each pattern line's radAngle from radians to degrees on the caller's object, then
     * normalises lines that have parts, before handing the definition to the document. Example:
     * π/2 becomes 90. loadHatch converts a copy back, so stored definitions hold degrees while
     * callers exchange radians. The conversion stays on the caller's object even when insertion is
     * refused as a duplicate.
     */
    public JavaToCError insertCustomHatch(HatchDef hatch) {
        JavaToCError error = null;
        if (!memoryManager.doRefreshIfNeeded()) {
            try {
                if (giDocument != null) {

                    //normalize lines and convert their angles to degrees
                    for (int i = 0; i < hatch.lines.size(); i++) {
                        hatch.lines.get(i).radAngle = hatch.lines.get(i).radAngle * 180.0 / Math.PI;
                        if (!hatch.lines.get(i).parts.isEmpty())
                            hatch.normalizeLine(hatch.lines.get(i));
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

    /**
     * Returns the stored definition itself; error 1 when no line has that name.
     */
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

    /**
     * Works on a copy, so turning angles back into radians leaves the stored degrees alone: a
     * stored 90 reaches the caller as about 1.5708.
     */
    public JavaToCError loadHatch(String name, Holder<HatchDef> hatchDef) {
        JavaToCError error = null;
        try {
            HatchDef originalHatch = graphicsDef.getHatchDef(name);
            hatchDef.value = originalHatch == null ? null : new HatchDef(originalHatch);

            //convert line angles of the copy back to radians
            for (int i = 0; hatchDef.value != null && i < hatchDef.value.lines.size(); i++) {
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
     * Looks the name up in three places in order: the document's custom symbols keyed in upper
     * case, then the symbol directory, which fills the holder itself, then the default symbols
     * when the upper-case name is registered there. A miss everywhere gives error 1; with no
     * document the dereference throws and also ends as error 1.
     */
    public JavaToCError loadSymbol(String name, Holder<SymbolFile> symbolDef) {
        JavaToCError error = null;
        try {
            symbolDef.value = giDocument.customSymbolsStructure.get(name.toUpperCase());

            if (symbolDef.value == null) {
                giDocument.mapObjectBag.getGraphicsDef().getSymbolFromDirectory(name, symbolDef);
            }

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
     * Stores the definition as a custom symbol, overriding any default of that name, and then
     * makes it the default point symbol.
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
     * Resolves the current default symbol's name through loadSymbol, so the same lookup order
     * applies.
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
     * Shows the registered print dialog; an id other than 0 first makes that object the reference
     * and selects its frame. A null id fails when unboxed and is reported as error 1.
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
     * Queries feature info at a map point from every WMS source, or only the one named wmsName
     * when that is non-empty; each source is cast to SourceWMS. A failing source sets code 3 and
     * the loop goes on, so the returned error reflects the last failure while results of the
     * others stay in the holder.
     */
    public JavaToCError getFeatureInfo(String wmsName, String format, double xOnMap, double yOnMap, Holder<List<FeatureInfo>> holder) {
        JavaToCError error = null;
        try {
            List<FeatureInfo> infos = new ArrayList<>();
            holder.value = infos;
            if (giDocument != null) {
                for (int i = 0; i < giDocument.mapObjectBag.wmsSources.size(); i++) {
                    WMSDef wms = ((SourceWMS) giDocument.mapObjectBag.wmsSources.get(i)).getWMSDef();
                    if (wmsName != null && wmsName.length() > 0 && !wmsName.equals(wms.name)) {
                        continue;
                    }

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

    /**
     * Failures are only logged; the caller gets no result either way.
     */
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
     * Returns ObjectLayers.add's own result; unlike its neighbours it has no try block, so
     * exceptions reach the caller.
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

  
  /**
   * Usunięcie ze wszystkich warstw dociąganych obiektów graficznych
   * 
   * @return JavaToCError
   */
  public JavaToCError deleteItemsFromObjectLayers()
  {
    JavaToCError error = null;
    
    try
    {
      if (giDocument != null)
      {
        // Clears the boxes of every object-layer group, then calls clearLayers with null, whereas
        // the group overload passes that group's basic layer names.
        Collection<ObjectLayers.ObjectLayersGroup> groups = giDocument.getObjectLayers().getObjectLayersGroupsMap().values();
        if (groups != null)
          for (ObjectLayers.ObjectLayersGroup group : groups)
            group.clearBoxes();
        giDocument.clearLayers(null);
      }
      else
      {
        String errorMsg = "Błąd, brak otwartego dokumentu";
        error = new JavaToCError(1, errorMsg, "", new Throwable());
        log.log(Level.CONFIG, errorMsg);
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd usuwania dociąganych obiektów!";
      error = new JavaToCError(1, errorMsg, "", e);
      log.log(Level.CONFIG, errorMsg, e);
    }
    
    return error;
  }

  /**
   * Usunięcie z warstw wskazanej grupy dociąganych obiektów graficznych
   * 
   * @param layerObjectGroupId IN id grupy warstw obiektowych
   * @return JavaToCError
   */
  public JavaToCError deleteItemsFromObjectLayers(short layerObjectGroupId)
  {
    JavaToCError error = null;
    
    try
    {
      if (giDocument != null)
      {
        ObjectLayers.ObjectLayersGroup group = giDocument.getObjectLayers().getObjectLayersGroupsMap().get(layerObjectGroupId);
        // An unknown group id does nothing and returns null.
        if (group != null)
        {
          String[] layers = ObjectLayers.getAllBasicLayerNames(group.getObjectLayers());
          giDocument.clearLayers(layers);
          group.clearBoxes();
        }
      }
      else
      {
        String errorMsg = "Błąd, brak otwartego dokumentu";
        error = new JavaToCError(1, errorMsg, "", new Throwable());
        log.log(Level.CONFIG, errorMsg);
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd usuwania dociąganych obiektów";
      error = new JavaToCError(1, errorMsg, "", e);
      log.log(Level.CONFIG, errorMsg);
    }

    return error;
  }

  /**
   * Przemalowanie mapy w bieżącym oknie widoku
   * 
   * @return JavaToCError
   */
  public JavaToCError repaint()
  {
    JavaToCError error = null;
    
    Holder<FlaggedBoundary> boundary = new Holder<FlaggedBoundary>();
    try
    {
      if (giDocument != null)
      {
        // Re-applies the current screen window to itself, then forces a full repaint in Renew
        // mode.
        giDocument.mapEventAdapter.getScreenWindow(boundary);
        giDocument.mapEventAdapter.setViewToBoundary(boundary.value, false);
    
        MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
        
        if (giDocument != null)
          giDocument.requestRepaint();
      }
      else
      {
        String errorMsg = "Błąd, brak otwartego dokumentu";
        error = new JavaToCError(1, errorMsg, "", new Throwable());
        log.log(Level.CONFIG, errorMsg);
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd przemalowania mapy";
      error = new JavaToCError(1, errorMsg, "", e);
      log.log(Level.CONFIG, errorMsg);
    }
    
    return error;
  }

  /**
   * Ustawienie skali mapy.
   * 
   * @param scale IN skala mapy
   * @return JavaToCError
   */
  public JavaToCError setMapScale(int scale)
  {
    JavaToCError error = null;

    try
    {
      if (giDocument != null)
      {
        // The scale lives in the document header; getMapScale reads it back and getScale falls
        // back to 1000 when it cannot.
        if (giDocument.header != null)
          giDocument.header.scale = scale;
        else
        {
          String errorMsg = "Błąd, brak nagłówka dla dokumentu";
          error = new JavaToCError(1, errorMsg, "", new Throwable());
          log.log(Level.CONFIG, errorMsg);
        }
      }
      else
      {
        String errorMsg = "Błąd, brak otwartego dokumentu";
        error = new JavaToCError(1, errorMsg, "", new Throwable());
        log.log(Level.CONFIG, errorMsg);
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd ustawiania skali mapy";
      error = new JavaToCError(1, errorMsg, "", e);
      log.log(Level.CONFIG, errorMsg);
    }

    return error;
  }

  /**
   * Pobranie skali mapy.
   * 
   * @param foundScale OUT skala mapy
   * @return JavaToCError
   */
  public JavaToCError getMapScale(Holder<Integer> foundScale)
  {
    JavaToCError error = null;

    try
    {
      if (giDocument != null)
      {
        if (giDocument.header != null)
          foundScale.value = giDocument.header.scale;
        else
        {
          String errorMsg = "Błąd, brak nagłówka dla dokumentu";
          error = new JavaToCError(1, errorMsg, "", new Throwable());
          log.log(Level.CONFIG, errorMsg);
        }
      }
      else
      {
        String errorMsg = "Błąd, brak otwartego dokumentu";
        error = new JavaToCError(1, errorMsg, "", new Throwable());
        log.log(Level.CONFIG, errorMsg);
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd pobrania skali mapy";
      error = new JavaToCError(1, errorMsg, "", e);
      log.log(Level.CONFIG, errorMsg);
    }

    return error;
  }

  /**
   * Ustawienie flagi modyfikacji dokumentu
   * 
   * @param isModified IN
   */
  public void setIsModified(boolean isModified)
  {
    try
    {
      if (giDocument != null)
        giDocument.setModified(isModified);
      else
      {
        String errorMsg = "Błąd, brak otwartego dokumentu";
        log.log(Level.CONFIG, errorMsg);
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd ustawiania flagi modyfikacji dokumentu";
      log.log(Level.CONFIG, errorMsg);
    }
  }

  /**
   * Pobranie handentów obiektów graficznych w wielokącie
   * 
   * @param points IN wielokąt
   * @param layers IN warstwy
   * @param typeMask IN maska typów obiektów
   * @param items OUT handenty
   * @return JavaToCError
   */
  public JavaToCError getHandentsInPolygon(PointExt2D[] points, Layer[] layers, int typeMask, Holder<GraphicsItem[]> items)
  {
    JavaToCError error = null;
    
    try
    {
      // Builds a closed polygon from three or more points, adding an edge back to the first point,
      // and uses it as a non-zero-winding Area for findItems; with fewer points the shape stays
      // null. Despite the name, the holder receives the GraphicsItem objects themselves, with
      // layers converted by Tools.layersArrayToMap.
      Shape shape = null;
      int tagSize = points.length;
      if (tagSize > 2)
      {
        Path2D.Double gp = new Path2D.Double(Path2D.WIND_NON_ZERO);
        Point2D.Double ptNext = points[0];
        gp.moveTo(ptNext.x, ptNext.y);
        for (int tagIdx = 1; tagIdx < points.length; tagIdx++)
        {
          ptNext = points[tagIdx];
          gp.lineTo(ptNext.x, ptNext.y);
        }
        gp.lineTo(points[0].x, points[0].y);
        gp.closePath();
        shape = new Area(gp);
      }
      
      List<GraphicsItem> foundItems = new ArrayList<GraphicsItem>();

      giDocument.mapObjectBag.findItems(shape, Tools.layersArrayToMap(layers), typeMask, foundItems);
      
      GraphicsItem[] array = new GraphicsItem[foundItems.size()];
      
      foundItems.toArray(array);

      items.value = array;
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd pobierania handentów z prostokąta";
      error = new JavaToCError(1, errorMsg, e.getMessage(), e);
      log.log(Level.CONFIG, errorMsg);
    }
    
    return error;  
  }

  /**
   * Pobranie handentów obiektów graficznych w prostokącie
   * 
   * @param leftX IN lewa koordynata X
   * @param bottomY IN dolna koordynata Y
   * @param rightX IN prawa koordynata X
   * @param topY IN górna koordynata Y
   * @param layers IN warstwy
   * @param typeMask IN maska typów obiektów
   * @param items OUT handenty
   * @return JavaToCError
   */
  public JavaToCError getHandentsInRectangle(double leftX, double bottomY,
    double rightX, double topY, Layer[] layers, int typeMask,
    Holder<GraphicsItem[]> items)
  {
    JavaToCError error = null;

    try
    {
      // Rectangle2D takes width and height, so leftX must not exceed rightX and bottomY must not
      // exceed topY: left 10 and right 5 give width -5 and an empty rectangle.
      Rectangle2D.Double rect = null;
      // Double.MIN_VALUE oznacza nieustawioną współrzędną
      if (leftX != Double.MIN_VALUE && rightX != Double.MIN_VALUE &&
          bottomY != Double.MIN_VALUE && topY != Double.MIN_VALUE)
        rect = new Rectangle2D.Double(leftX, bottomY, rightX - leftX, topY - bottomY);
      
      List<GraphicsItem> foundItems = new ArrayList<GraphicsItem>();

      giDocument.mapObjectBag.findItems(rect, Tools.layersArrayToMap(layers), typeMask, foundItems);
      
      GraphicsItem[] array = new GraphicsItem[foundItems.size()];
      
      foundItems.toArray(array);

      items.value = array;
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd pobierania handentów z prostokąta";
      error = new JavaToCError(1, errorMsg, e.getMessage(), e);
      log.log(Level.CONFIG, errorMsg);
    }

    return error;
  }

  /**
   * Deaktywacja narzędzia do wyboru handentu.
   * 
   * @return JavaToCError
   */
  public JavaToCError deactivatePickSelectionGIMTool()
  {
    // This and the other selection-tool wrappers cast the tag stack to TagStackControlGIM and
    // return its result; another stack type throws ClassCastException to the caller.
    return ((TagStackControlGIM)giDocument.getTagStackControl()).deactivatePickSelectionGIMTool();
  }

  /**
   * Dezaktywacja narzędzia do selekcji prymitywów wchodzących w skład handentu
   * 
   * @return JavaToCError
   */
  public JavaToCError deactivatePrimitiveSelectionGIMTool()
  {
    return ((TagStackControlGIM)giDocument.getTagStackControl()).deactivatePrimitiveSelectionGIMTool();
  }

  /**
   * Dezaktywacja narzędzia selekcji prostokątem
   * 
   * @return JavaToCError
   */
  public JavaToCError deactivateRectangleSelectionGIMTool()
  {
    return ((TagStackControlGIM)giDocument.getTagStackControl()).deactivateRectangleSelectionGIMTool();
  }

  /**
   * Dezaktywacja narzędzia selekcji kołem
   * 
   * @return JavaToCError
   */
  public JavaToCError deactivateCircleSelectionGIMTool()
  {
    return ((TagStackControlGIM)giDocument.getTagStackControl()).deactivateCircleSelectionGIMTool();
  }

  /**
   * Dezaktywacja narzędzia do grupowej selekcji prymitywów
   * 
   * @return JavaToCError
   */
  public JavaToCError deactivatePrimitivesSelectionGIMTool()
  {
    return ((TagStackControlGIM)giDocument.getTagStackControl()).deactivatePrimitivesSelectionGIMTool();
  }

  /**
   * Przesunięcie lub skopiowanie handentów o wektor
   * 
   * @param handents IN tablica handentów
   * @param moveVector IN wektor przesunięcia
   * @param handentsCopies OUT skopiowane handenty
   * @param doCreateCopies IN czy tworzyć kopie (true), czy przesunąć (false) handenty
   * @param doCopyMetaInfo IN czy kopiować metainformacje do kopii
   * @return JavaToCError
   */
  public JavaToCError translate(Long[] handents, PointExt2D moveVector,
      Holder handentsCopies, boolean doCreateCopies,
      boolean doCopyMetaInfo)
  {
    // Moves items by moveVector, in place or as inserted copies, following the same
    // clone-then-update or clone-then-insert pattern as rotate; no reference point is needed.
    JavaToCError error = null;
    
    try
    {
      GraphicsItem item;
      if (doCreateCopies)
        handentsCopies.value = new Long[handents.length];
      for(int i = 0; i < handents.length; i++)
      {
        item = giDocument.findHandent(handents[i], false);
        if (!doCreateCopies)
        {
          GraphicsItem cloned = item.clone(giDocument, item.handent);
          cloned.translate(giDocument, moveVector);

          giDocument.update(item, cloned);
        }
        else
        {
          GraphicsItem cloned = item.clone(giDocument, giDocument.mapObjectBag.getGraphicsDef().getHandent());
          if (cloned != null)
          {
            if (!doCopyMetaInfo)
              cloned.setMetaInfo(null);

            cloned.translate(giDocument, moveVector);
            
            giDocument.insert(cloned);
          }
          ((Long[])handentsCopies.value)[i] = cloned.handent;
        }
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd narzędzia do translacji";
      error = new JavaToCError(1, errorMsg, e.getMessage(), e);
      log.log(Level.CONFIG, errorMsg, e);
    }

    return error;
  }

  /**
   * Aktywacja trybu przesuwania podanych obiektów
   * 
   * @param handents IN tablica handentów
   * @param referencePoint IN punkt zaczepienia
   * @param isModificationEnabled IN czy modyfikować prymitywy obiektów
   * @param moveVectorPointer IN wskaźnik do ewentualnego zapisania wektora przesunięcia obiektu
   * @return JavaToCError
   */
  public JavaToCError activateMoveItemsTool(Long[] handents, PointExt2D referencePoint,
    boolean isModificationEnabled, long moveVectorPointer)
  {
    JavaToCError error = null;

    try
    {
      // Unlike the scale and rotate tools, no reference point is validated here before the control
      // is installed.
      GraphicsItem[] graphicsItems = new GraphicsItem[handents.length];
      GraphicsItem item;
      for(int i = 0; i < handents.length; i++)
      {
        item = giDocument.findHandent(handents[i], false);
           //dla zmienionego opisu szukamy w changedDescriptionsMap oryginalnego obiektu sprzed zmiany
        if(item != null && item.isOfType(GraphicsItem.Type.TEXT.getValue()))
        {
          DescriptionControlListener.GlyphInfo itemTemp = giDocument.mapObjectBag.changedDescriptionsMap.get(DescriptionVisibility.getKey(item, ((GraphicsItem.Text)item).text));
          if(itemTemp != null)
           item = itemTemp.item; //ustawiamy oryginalny obiekt
        }

        if (item != null)
          graphicsItems[i] = item;
      }
      
      giDocument.mapEventAdapter.getTagControl().set(
        new ItemTransformControl(giDocument, ItemTransformControl.TransformType.MOVE, graphicsItems, 
          referencePoint, isModificationEnabled, false, false, moveVectorPointer));
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd narzędzia do przesuwania";
      error = new JavaToCError(1, errorMsg, e.getMessage(), e);
      log.log(Level.CONFIG, errorMsg);
    }
  
    return error;
  }

  /**
   * Dezaktywacja edycji handentów.
   * 
   * @return JavaToCError
   */
  public JavaToCError deactivateTransformItemsTool()
  {
    JavaToCError error = null;

    try
    {
      // Removes the transform control whether move, scale or rotate installed it.
      giDocument.mapEventAdapter.getTagControl().remove(ItemTransformControl.class);
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd narzędzia do edycji";
      error = new JavaToCError(1, errorMsg, e.getMessage(), e);
      log.log(Level.CONFIG, errorMsg);
    }
    
    return error;
  }

  /**
   * Utworzenie okna WMS
   * 
   * @param predefinedURLs IN predefiniowane adresy usług WMS
   * @return JavaToCError
   */
  public JavaToCError activateWMSDialog(String[] predefinedURLs)
  {
    JavaToCError error = null;
    
    try
    {
      if (giDocument != null)
      {
        // Creates a new dialog on each call; the previous one is only dropped from the field, not
        // closed here.
        wmsDialog = new WMSDialog(this, predefinedURLs);
      }
      else
      {
        String errorMsg = "Błąd okna WMS, brak otwartego dokumentu";
        error = new JavaToCError(1, errorMsg, "", new Throwable());
        log.log(Level.CONFIG, errorMsg);
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd okna WMS";
      error = new JavaToCError(1, errorMsg, e.getMessage(), e);
      log.log(Level.CONFIG, errorMsg);
    }

    return error;
  }

  /**
   * Pokazanie utworzonego okna WMS jako niemodalnego
   */
  public void showWMSDialog()
  {
    if (wmsDialog != null)
    {
      // The dialog is made visible first and then switched to non-modal.
      wmsDialog.makeVisible(true);
      wmsDialog.setModal(false);
    }
  }

  /**
   * Aktywacja narzędzia do grupowej selekcji prymitywów
   * 
   * @param toolId IN identyfikator narzędzia
   * @param doHighlightObjects IN czy kolorować obiekty
   * @param selectionShape IN kształt selekcji
   * @param inputPoint IN punkt wejściowy
   * @param handentsList IN wskaźnik na listę handentów
   * @param layers IN warstwy
   * @param typeMask IN maska typów
   * @param outputAction IN 
   * @param outputData IN 
   * @param selectionItemsListener IN
   * @param selectionTerminatedListener IN
   * @return JavaToCError
   */
  protected JavaToCError activatePrimitivesSelectionGIMTool(Holder<Integer> toolId,
    boolean doHighlightObjects, int selectionShape, PointExt2D inputPoint,
    long handentsList, Layer[] layers, int typeMask,
    SelectionTerminatedNotification.OutputAction outputAction, SelectionTerminatedNotification.OutputData outputData,
    SelectionItemsListener selectionItemsListener,
    SelectionTerminatedListener selectionTerminatedListener)
  {
    return ((TagStackControlGIM)giDocument.getTagStackControl()).activatePrimitivesSelectionGIMTool(
      toolId, doHighlightObjects, selectionShape, inputPoint, handentsList, 
      layers, typeMask, outputAction, outputData, selectionItemsListener, selectionTerminatedListener);
  }

  /**
   * Aktywacja narzędzia do pojedynczej selekcji obiektu
   * 
   * @param x IN współrzędna X punktu zaczepienia
   * @param y IN współrzędna Y punktu zaczepienia
   * @param cPointer IN
   * @param handent IN
   * @param doHighLight IN
   * @param layers IN warstwy
   * @param listener IN
   * @param outputAction IN
   * @param typeMask IN
   * @param baseLength IN
   * @param toolId OUT identyfikator narzędzia
   * 
   * @return JavaToCError
   */
  public JavaToCError activatePickSelectionGIMTool(double x, double y,
    long cPointer, long handent, boolean doHighLight, Layer[] layers,
    SelectionTerminatedListener listener, SelectionTerminatedNotification.OutputAction outputAction,
    int typeMask, double baseLength, Holder<Integer> toolId)
  {
    // Arguments reach the tag stack in a different order: typeMask and outputAction go before
    // listener.
    return ((TagStackControlGIM)giDocument.getTagStackControl()).activatePickSelectionGIMTool(x, y, 
      cPointer, handent, doHighLight, layers, typeMask, outputAction, listener, baseLength, toolId);
  }

  /**
   * Aktywacja narzędzia do wyboru prymitywów grupy handentów
   * 
   * @param outputAction IN sposób powiadomienia o wyniku zakończenia selekcji
   * @param cPointer IN
   * @param handent IN
   * @param baseLength IN długość odcinka bazowego
   * @param toolId OUT identyfikator narzędzia
   * @param doHighlight IN czy kolorować obiekty
   * @param layers IN warstwy
   * @param typeMask IN maska typów
   * @param listener IN obiekt powiadamiany o wybranych obiektach
   * @return JavaToCError
   */
  public JavaToCError activatePrimitiveSelectionGIMTool(
    SelectionTerminatedNotification.OutputAction outputAction, long cPointer, long handent, double baseLength,
    Holder<Integer> toolId, boolean doHighlight, Layer[] layers, int typeMask, SelectionItemsListener listener)
  {
    return ((TagStackControlGIM)giDocument.getTagStackControl()).activatePrimitiveSelectionGIMTool(
      outputAction, cPointer, handent, baseLength, toolId, doHighlight, layers, typeMask, listener);
  }

  /**
   * Aktywacja narzędzia prostokąta
   * 
   * @param x IN współrzędna X punktu zaczepienia
   * @param y IN współrzędna Y punktu zaczepienia
   * @param cPointer IN wskaźnik na komponent narzędzia prostokąta
   * @param javaBridge IN referencja na most pomiędzy GIM a Javą
   * @param toolId OUT zwracany identyfikator narzędzia
   * @param doHighlightObjects IN czy kolorować obiekty z selekcji
   * @return JavaToCError
   */
  public JavaToCError activateRectangleSelectionGIMTool(double x, double y,
    long cPointer, long javaBridge, Holder<Integer> toolId, boolean doHighlightObjects)
  {
    return ((TagStackControlGIM)giDocument.getTagStackControl()).activateRectangleSelectionGIMTool(x, y, cPointer,
      javaBridge, toolId, doHighlightObjects);
  }

  /**
   * Aktywacja narzędzia koła
   * 
   * @param x IN współrzędna X punktu zaczepienia
   * @param y IN współrzędna Y punktu zaczepienia
   * @param cCenterPointer IN wskaźnik na środek obszaru
   * @param cRadius IN wskaźnik na promień obszaru
   * @param doHighlightObjects IN czy kolorować obiekty z selekcji
   * @return JavaToCError
   */
  public JavaToCError activateCircleSelectionGIMTool(double x, double y,
    long cCenterPointer, long cRadius, boolean doHighlightObjects)
  {
    return ((TagStackControlGIM)giDocument.getTagStackControl()).activateCircleSelectionGIMTool(x, y, cCenterPointer, cRadius,
      doHighlightObjects);
  }

  /**
   * Utworzenie lub aktualizacja warstwy
   * 
   * @param name
   * @param desc
   * @param color
   * @param lineWidth
   * @param lineName
   * @param zoomTo
   * @param status
   * @return JavaToCError
   */
  public JavaToCError insertOrUpdateLayer(String name, String desc,
    int color, double lineWidth, String lineName, int zoomTo, int status)
  {
    JavaToCError error = null;

    try
    {
      if (giDocument != null)
      {
        // The layer's state before the update decides whether the document becomes modified; a
        // newly created layer has no previous state and is not flagged here. The repaint after the
        // try runs even when creation failed.
        Layer layer = giDocument.mapObjectBag.layers.get(name);

        int statusBefore = -1;
        if (layer != null)
          statusBefore = layer.state;

        giDocument.insertOrUpdateLayer(name, desc, color, lineWidth, lineName, zoomTo, status);
        // zmiana stanu istniejącej warstwy modyfikuje dokument
        if (layer != null && statusBefore != status)
        {
          giDocument.setModified(true);
          giDocument.invalidateBoundary();
        }
      }
      else
      {
        String errorMsg = "Błąd tworzenia warstwy, brak otwartego dokumentu";
        error = new JavaToCError(1, errorMsg, "", new Throwable());
        log.log(Level.CONFIG, errorMsg);
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd tworzenia warstwy: " + name +
        " giDocument.mapObjectBag: " + (giDocument.mapObjectBag != null ? "" + giDocument.mapObjectBag : "NULL") +
        " layers: " + (giDocument.mapObjectBag != null && giDocument.mapObjectBag.layers != null ? "" + giDocument.mapObjectBag.layers : "NULL");
      error = new JavaToCError(1, errorMsg, e.getMessage(), new Throwable());
      log.log(Level.CONFIG, errorMsg);
    }

    MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
    
    if (giDocument != null)
      giDocument.requestRepaint();

    return error;
  }

  /**
   * 
   * @return Boundary
   */
  public Boundary getMapBoundary()
  {
    return giDocument.getMapBoundary();
  }

  /**
   * Przybliżenie zoom-in
   * 
   * @param x IN współrzędna X
   * @param y IN współrzędna Y
   * @return JavaToCError
   */
  public JavaToCError zoomIn(int x, int y)
  {
    JavaToCError error = null;

    try
    {
      // The zoom is applied only while the zoom-in tool is in the tag stack. Otherwise an
      // exception turns into error code 1 and the view is left unchanged. The zoom-in tool is a
      // ZoomOutControl, whose click zooms in (activateZoomInTool).
      if (!giDocument.getTagStackControl().hasInStack(ZoomOutControl.class))
        throw new Exception("Narzędzie zoom in jest nieaktywne");

      giDocument.mapObjectBag.coordinateSystem.calcRawZoomTransform(-1.0, x, y);
      MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd narzędzia zoom in";
      error = new JavaToCError(1, errorMsg, e.getMessage(), e);
      log.log(Level.CONFIG, errorMsg);
    }

    return error;
  }

  /**
   * Oddalenie zoom-out
   * 
   * @param x IN współrzędna X
   * @param y IN współrzędna Y
   * @return JavaToCError
   */
  public JavaToCError zoomOut(int x, int y)
  {
    JavaToCError error = null;

    try
    {
      // Mirror of zoomIn: needs a ZoomInControl on the stack and passes 1.0 instead of -1.0 to the
      // zoom transform.
      if (!giDocument.getTagStackControl().hasInStack(ZoomInControl.class))
        throw new Exception("Narzędzie zoom out jest nieaktywne");

      giDocument.mapObjectBag.coordinateSystem.calcRawZoomTransform(1.0, x, y);
      MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd narzędzia zoom out";
      error = new JavaToCError(1, errorMsg, e.getMessage(), e);
      log.log(Level.CONFIG, errorMsg);
    }

    return error;
  }

  /**
   * Pobranie warstwy o podanej nazwie
   * 
   * @param layerName warstwa
   * @param layerHolder informacje o warstwie
   * @return czy doszło do błędu
   */
  public JavaToCError loadLayerData(String layerName, Holder<Layer> layerHolder)
  {
    JavaToCError error = null;
    
    try
    {
      // The name is upper-cased before lookup, unlike the insert methods, which use the name as
      // given; a miss returns code 3.
      Layer layer = giDocument.mapObjectBag.layers.get(layerName.toUpperCase());
      if (layer == null)
      {
        String errorMsg = "Nie znaleziono warstwy: " + layerName;
        error = new JavaToCError(3, errorMsg, "", new Throwable());
        log.log(Level.CONFIG, errorMsg);
      }
      else
      {
        layerHolder.value = layer;
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd pobierania warstwy: " + layerName;
      error = new JavaToCError(1, errorMsg, e.getMessage(), e);
      log.log(Level.CONFIG, errorMsg);
    }

    return error;
  }

  /**
   * Informacja, czy bieżący dokument MD został zmodyfikowany.
   * 
   * @return true, jeżeli dokument został zmodyfikowany, w przeciwnym razie false
   */
  public boolean isCurrentDocumentModified()
  {
    boolean result = false;

    if (giDocument != null)
    {
      result = giDocument.isDocumentModified();
    }

    return result;
  }

  /**
   * Ścieżka do bieżącego dokumentu MD.
   * 
   * @param holderName ścieżka do bieżącego dokumentu MD
   * @return kod błędu
   */
  public JavaToCError getCurrentDocumentName(Holder<String> holderName)
  {
    JavaToCError error = null;
    try
    {
      if (giDocument != null)
        holderName.value = giDocument.getAbsoluteLocation();
      else
      {
        String errorMsg = "Brak otwartego dokumentu";
        error = new JavaToCError(1, errorMsg, "", new Throwable());
      }
    }
    catch (Exception e)
    {
      String errorMsg = "Błąd pobierania ścieżki do aktualnego dokumentu";
      error = new JavaToCError(1, errorMsg, e.getMessage(), e);
      log.log(Level.CONFIG, errorMsg, e);
    }

    return error;
  }

    /**
     * Closes the current document by swapping in an empty one rather than leaving giDocument null.
     * Steps: build the replacement sharing the old coordinate system, note whether the default
     * symbol is a stock one, stop the fetcher, close, detach listeners and dispose the old bag,
     * swap, restore the stock default symbol when it was custom, then repaint and reset zoom
     * navigation. Returns a default JavaToCError on success.
     */
    public JavaToCError closeCurrentDocument() {
        JavaToCError error = new JavaToCError();
        try {
            if (giDocument == null)
                throw new Exception("Brak bieżącego dokumentu");
            GiDocument tempDoc = documentManager.createDocument("", new Holder<>(new GraphicsBaseHeader()), "", null, graphicsDef);
            tempDoc.mapObjectBag.coordinateSystem = giDocument.mapObjectBag.coordinateSystem;
            // Must be read from the old document before it is closed and disposed.
            boolean defaultSymbolFromDefaults = giDocument.getGraphicsDef().getSymbols().get(giDocument.getGraphicsDef().getDefaultSymbol().getName()) != null;
            // na czas zamkniecia wylaczamy wsystkie dodatki dziajace na dokumencie
            // ukladaniem zadan
            if (giDocument.getFetcher() != null) {
                giDocument.getFetcher().cancelAllJobsAndThreads();
                giDocument.mapEventAdapter.removeViewChangedListener(giDocument.getFetcher());
            }
            // zamian dokumentu
            documentManager.closeDocument(giDocument);
            giDocument.clearSelfReference();
            giDocument.mapEventAdapter.removeViewChangedListener(giDocument.getWmsDrawer());
            giDocument.mapObjectBag.dispose();
            giDocument = tempDoc;
            if (!defaultSymbolFromDefaults)
            // jesli z customowym symbolem to przestawiamy na zwykly
                giDocument.getGraphicsDef().setDefaultSymbolDef(BaseGraphicsDef.defaultSymbolName);
            // GC  
            System.gc();
            // przerysowanie 
            MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
            giDocument.requestRepaint();
            // reset modulu nawigacji mapy (obsluga zoom)
            giDocument.mapEventAdapter.boundaryNavi.reset();
        } catch (Exception e) { e.printStackTrace();
            String errorMsg = "Nie można zamknąć dokumentu";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * Requires an open document although the user name is read from the file at absolutLocation.
     */
    public JavaToCError getDocumentUserName(String absolutLocation, Holder<String> userNameHolder) {
        JavaToCError error = new JavaToCError();
        if (giDocument == null) {
            String errorMsg = "Brak otwartego dokumentu";
            error = new JavaToCError(1, errorMsg, "", new Throwable());
            log.log(Level.CONFIG, errorMsg);
        } else {
            try {
                userNameHolder.value = documentManager.getUser(absolutLocation);
            } catch (Exception e) {
                String errorMsg = "Błąd pobierania nazwy użytkownika z pliku: " + absolutLocation;
                error = new JavaToCError(1, errorMsg, e.getMessage(), e);
                log.log(Level.CONFIG, errorMsg, e);
            }
        }
        return error;
    }

    /**
     * Any exception is reported the same way as a missing item, without its cause.
     */
    public JavaToCError getEntity(long handent, Holder<GraphicsItem> item, Holder<Integer> type) {
        JavaToCError error = new JavaToCError();
        if (giDocument != null) {
            try {
                // pobranie obiektu po identyfikatorze
                item.value = giDocument.getEntity(handent, type);
                if (item.value == null) {
                    String errorMsg = "Brak elementu rysunkowego: " + handent;
                    error = new JavaToCError(1, errorMsg, "", new Throwable());
                    log.log(Level.CONFIG, errorMsg);
                }
            } catch (Exception e) {
                // bez reakcji, zwracamy wyjatek nie znaleziono
                String errorMsg = "Brak elementu rysunkowego: " + handent;
                error = new JavaToCError(1, errorMsg, "", new Throwable());
                log.log(Level.CONFIG, errorMsg);
            }
        } else {
            String errorMsg = "Błąd podczas pobierania elementu rysunkowego: " + handent + ", brak otwartego dokumentu";
            error = new JavaToCError(1, errorMsg, "", new Throwable());
            log.log(Level.CONFIG, errorMsg);
        }
        return error;
    }

    public int getCurNoGiObjectsOnMap() {
        if (giDocument != null) {
            return giDocument.countObjects();
        } else {
            return 0;
        }
    }

    /**
     * Reads the header of a file without needing an open document.
     */
    public JavaToCError loadDocumentHeader(String absolutLocation, Holder<GraphicsBaseHeader> headerHolder) {
        JavaToCError error = new JavaToCError();
        try {
            headerHolder.value = documentManager.getHeader(absolutLocation);
        } catch (Exception e) {
            String errorMsg = "Błąd ładowania nagłówka dokumentu: " + absolutLocation;
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg);
        }
        return error;
    }

    /**
     * Starts a new document in place of the current one: the old bag is disposed and its view
     * listeners removed first, the new document reuses the old coordinate system, and custom
     * symbols, lines and hatches are cleared before the SRS is set. Unlike closeCurrentDocument
     * the fetcher's jobs are not cancelled, only its listener removed.
     */
    public JavaToCError newDocument(String absolutLocation, Holder<GraphicsBaseHeader> header, String userName, String srs) {
        JavaToCError error = new JavaToCError();
        try {
            giDocument.mapObjectBag.dispose();
            
            // na czas zamkniecia wylaczamy wsystkie dodatki dziajace na dokumencie
            // ukladaniem zadan
            if (giDocument.getFetcher() != null) {
                giDocument.mapEventAdapter.removeViewChangedListener(giDocument.getFetcher());
            }
            giDocument.mapEventAdapter.removeViewChangedListener(giDocument.getWmsDrawer());


            giDocument.clearSelfReference();
            // tworzenie dokumentu
            giDocument = documentManager.createDocument(absolutLocation, header, userName, giDocument.mapObjectBag.coordinateSystem, graphicsDef);
            giDocument.clearCustomSymbols();
            giDocument.getGraphicsDef().clearCustomLines();
            giDocument.getGraphicsDef().clearCustomHatches();
            
            giDocument.setSRS(srs);
            // przerysowanie
            MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
            giDocument.requestRepaint();
        } catch (Exception e) {
            String errorMsg = "Błąd otwarcia dokumentu";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * Saves only the open document: its location must match absolutLocation ignoring case, unless
     * it has none yet. The document writes header and links, the manager then writes the file and
     * optional copy, and the modified flag is cleared only after both succeed. A
     * SavingSQLiteException is released before being reported.
     */
    public JavaToCError saveDocument(String absolutLocation, GraphicsBaseHeader header, GiGraphicsBaseLink[] links, String copyFileName) {
        JavaToCError error = new JavaToCError();
        if (giDocument == null) {
            String errorMsg = "Brak otwartego dokumentu";
            error = new JavaToCError(1, errorMsg, "", new Throwable());
            log.log(Level.CONFIG, errorMsg);
        } else if (giDocument.getAbsoluteLocation() != null && !giDocument.getAbsoluteLocation().equalsIgnoreCase(absolutLocation)) {
            String errorMsg = "Bieżący otwarty dokument to: " + giDocument.getAbsoluteLocation() + ", a nie :" + absolutLocation;
            error = new JavaToCError(1, errorMsg, "", new Throwable());
            log.log(Level.CONFIG, errorMsg);
        } else {
            try {
                // zapisanie dokumentu
                giDocument.save(header, links);
                documentManager.save(giDocument, copyFileName);
                giDocument.setModified(false);
            } catch (SavingSQLiteException e) {
                e.release();
                String errorMsg = "Błąd zapisu pliku: " + absolutLocation;
                error = new JavaToCError(1, errorMsg, e.getMessage(), e);
                log.log(Level.CONFIG, errorMsg, e);
            } catch (Throwable e) {
                String errorMsg = "Błąd zapisu pliku: " + absolutLocation;
                error = new JavaToCError(1, errorMsg, e.getMessage(), e);
                log.log(Level.CONFIG, errorMsg, e);
            }
        }
        return error;
    }

    /**
     * Loads a file as the new current document. The old bag is disposed and its listeners removed
     * before loading, and giDocument is switched only after the manager returns the loaded
     * document; custom symbols are then cleared and set again on it and it is handed back through
     * giDocumentOut. Each exception kind gets its own message, all with code 1.
     */
    public JavaToCError loadDocument(String absolutLocation, Holder<Object> giDocumentOut, String userName) {
        JavaToCError error = new JavaToCError();
        try {
            giDocument.mapObjectBag.dispose();
            // na czas otwierania wylaczamy wsystkie dodatki dziajace na dokumencie
            // ukladaniem zadan
            if (giDocument.getFetcher() != null) {
                giDocument.mapEventAdapter.removeViewChangedListener(giDocument.getFetcher());
            }
            giDocument.mapEventAdapter.removeViewChangedListener(giDocument.getWmsDrawer());

            GiDocument lastDoc = giDocument;
            // ladowanie dokumentu
            GiDocument tempDoc = documentManager.loadDocument(absolutLocation, userName, graphicsDef);
            lastDoc.clearSelfReference();
            giDocument = tempDoc;
            giDocument.clearCustomSymbols();
            giDocument.setCustomSymbols();
            // zwracanie wynikow ladowania
            giDocumentOut.value = giDocument;
            MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
            // wymuszenie przerysowania
            giDocument.requestRepaint();
        } catch (CantReadFileException e) {
            String errorMsg = "Błąd otwarcia pliku do odczytu: " + absolutLocation;
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        } catch (CantWriteFileException e) {
            String errorMsg = "Błąd otwarcia pliku do edycji: " + absolutLocation;
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        } catch (IOException e) {
            String errorMsg = "Błąd otwarcia pliku: " + absolutLocation;
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        } catch (ClassNotFoundException e) {
            String errorMsg = "Nie znaleziono klasy dokumentu";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        } catch (LoadingSQLiteException e) {
            e.release();
            String errorMsg = "Błąd otwarcia: " + absolutLocation;
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        } catch (Exception e) {
            String errorMsg = "Błąd otwarcia: " + absolutLocation;
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * Converts screen pixel coordinates to map coordinates; error.value holds a default error on
     * success, and the point is null when conversion fails.
     */
    public PointExt2D getPoint(int xMouse, int yMouse, Holder<JavaToCError> error) {
        error.value = new JavaToCError();
        PointExt2D p = null;
        try {
            double[] coors = giDocument.mapObjectBag.coordinateSystem.calcCoorsXY(new double[]{xMouse, yMouse});
            p = new PointExt2D(coors[0], coors[1], (byte) 0);
        } catch (Exception e) {
            String errorMsg = "Błąd podczas pobierania punktu";
            error.value = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return p;
    }

    public JavaToCError setViewToBoundary(double xLeft, double yBottom, double xRight, double yTop) {
        JavaToCError error = new JavaToCError();
        try {
            giDocument.mapEventAdapter.setViewToBoundary(new FlaggedBoundary(xLeft, yBottom, xRight, yTop), true);
            // przerysowanie
            MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
            if (giDocument != null) {
                giDocument.requestRepaint();
            }
        } catch (Exception e) {
            String errorMsg = "Błąd podczas zmiany widoku";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * Zmiana pozycji zoomowania na mapie.
     * @param step krok zmiany pozycji
     */
    public void moveZoomPosition(int step) {
        // Steps through the navigation history by step; when no view exists at that position only
        // a log entry is written.
        FlaggedBoundary boundary = giDocument.mapEventAdapter.boundaryNavi.movePosition(step);
        if (boundary != null) {
            giDocument.mapEventAdapter.setViewToBoundary(boundary, false);
            MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
        } else {
            log.log(Level.CONFIG, "Błąd nawigacji, nie znaleziono widoku!");
        }

    }

    public JavaToCError getSreenWindow(Holder<FlaggedBoundary> holderBoundary) {
        JavaToCError error = null;
        try {
            giDocument.mapEventAdapter.getScreenWindow(holderBoundary);
        } catch (Exception e) {
            String errorMsg = "Błąd podczas pobierania obszru widoku";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * A null result from the document means no item has that handent, reported as code 3.
     */
    public JavaToCError updateMetaData(MainMetaInfo metaInfo, long handent) {
        JavaToCError error = null;
        try {
            if (giDocument != null) {
                if (giDocument.updateMetaData(metaInfo, handent) == null) {
                    // nie znaleziono elementu
                    error = new JavaToCError(3, "Nie znaleziono elementu o identyfikatorze: " + handent, "", new Throwable());
                }
            } else {
                String errorMsg = "Brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
            }
        } catch (Exception e) {
            String errorMsg = "Błąd aktualizacji meta informacji";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * A false result means no item had that handent, reported as code 3.
     */
    public JavaToCError deleteHandent(long handent) {
        JavaToCError error = new JavaToCError();
        if (giDocument != null) {
            try {
                boolean isFound = giDocument.deleteHandent(handent);
                if (!isFound) {
                    // nie znaleziono elementu
                    error = new JavaToCError(3, "Nie znaleziono elementu handencie: " + handent, "", new Throwable());
                }
            } catch (Exception e) {
                String errorMsg = "Błąd usuwania handentu: " + handent;
                error = new JavaToCError(1, errorMsg, e.getMessage(), e);
                log.log(Level.CONFIG, errorMsg, e);
            }
        } else {
            String errorMsg = "Brak otwartego dokumentu";
            error = new JavaToCError(1, errorMsg, "", new Throwable());
        }
        return error;
    }

    /**
     * Only one transaction may be open: a second openTransaction, or rollback and commit without
     * one, returns error 1.
     */
    public JavaToCError openTransaction() {
        JavaToCError error = new JavaToCError();
        try {
            if (giDocument != null) {
                if (giDocument.isTransactionOpened()) {
                    error = new JavaToCError(1, "Próba ponownego otwarcia transakcji", "", new Throwable());
                } else {
                    giDocument.openTransaction();
                }

            } else {
                String errorMsg = "Brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
            }
        } catch (Exception e) {
            String errorMsg = "Błąd otwarcia transakcji";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    public JavaToCError rollback() {
        JavaToCError error = new JavaToCError();
        try {
            if (giDocument != null) {
                if (!giDocument.isTransactionOpened()) {
                    error = new JavaToCError(1, "Brak otwartej transakcji", "", new Throwable());
                } else {
                    giDocument.rollback();
                }
            } else {
                String errorMsg = "Brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
            }
        } catch (Exception e) {
            String errorMsg = "Błąd rollback";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    public JavaToCError commit() {
        JavaToCError error = new JavaToCError();
        try {
            if (giDocument != null) {
                if (!giDocument.isTransactionOpened()) {
                    error = new JavaToCError(1, "Brak otwartej transakcji", "", new Throwable());
                } else {
                    giDocument.commit();
                }
            } else {
                String errorMsg = "Brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
            }
        } catch (Exception e) {
            String errorMsg = "Błąd commit";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * Inserts or replaces a 3D polyface. An empty index or vertex array raises InvalidPolyFace3D
     * with its own message; new faces take a fresh handent, and updates require the stored item to
     * be a polyface.
     */
    public JavaToCError insertOrUpdatePolyFace3D(MainMetaInfo metaInfo, int hierarchy,
            int color, int hatchColor, double lineWidth,
            String layerName, int type, boolean edgeVisible, boolean hatchVisible,
            PointExt3D[] points, Integer[] indexes, Holder<Long> generatedId,
            GeometryList graphicsItems) {
        // obsluga bledow
        JavaToCError error = null;
        // The other methods' memory guard written the other way round: proceed when collecting or
        // when memory suffices.
        if (graphicsItems != null || !memoryManager.doRefreshIfNeeded()) {
            if (giDocument != null) {
                try {
                    Layer layer = giDocument.mapObjectBag.layers.get(layerName);
                    if (layer != null) {
                        if (indexes == null || indexes.length == 0) {
                            throw new InvalidPolyFace3D("Błędna polipowierzchnia. Brak indeksów do wierzchołków.");
                        }
                        if (points == null || points.length == 0) {
                            throw new InvalidPolyFace3D("Błędna polipowierzchnia. Brak wierzchołków.");
                        }
                        if (generatedId.value == null || generatedId.value == 0) {
                            // nowy obiekt, brak podanego handentu, wstawiamy zamiast tego tutaj
                            long handent = giDocument.mapObjectBag.getGraphicsDef().getHandent();
                            GraphicsItem.PolyFace3D face = GraphicsItem.PolyFace3D.create(giDocument, handent,
                                    metaInfo, "", layerName, hierarchy, color, hatchColor, lineWidth, type, edgeVisible, hatchVisible,
                                    points, indexes);

                            face.handent = handent;
                            if (graphicsItems == null) {
                                // wstawiamy bezposrednio
                                generatedId.value = giDocument.insert(face);
                            } else {
                                graphicsItems.add(face);
                            }
                        } else {
                            // pobranie istniejacego obiektu o podanym handencie
                            GraphicsItem item = giDocument.findHandent(generatedId.value, false);
                            if (item.isOfType(GraphicsItem.Type.POLYFACE3D.getValue())) {
                                // uaktualniamy istniejace
                                GraphicsItem.PolyFace3D oldFace = (GraphicsItem.PolyFace3D) item;
                                GraphicsItem.PolyFace3D newFace = new GraphicsItem.PolyFace3D(giDocument, generatedId.value,
                                        metaInfo, "", giDocument.mapObjectBag.layers.get(layerName), hierarchy, color, hatchColor,
                                        lineWidth, type, edgeVisible, hatchVisible, points, indexes);
                                if (graphicsItems == null) {
                                    // uaktualniamy bezposrednio
                                    giDocument.update(oldFace, newFace);
                                } else {
                                    graphicsItems.add(newFace);
                                }
                            } else {
                                String errorMsg = "Element rysunkowy o handencie: " + generatedId.value + " nie jest typu PolyFace3D";
                                error = new JavaToCError(1, errorMsg, "", new Throwable());
                                log.log(Level.CONFIG, errorMsg);
                            }
                        }
                    } else {
                        String errorMsg = "Brak warstwy: " + layerName;
                        error = new JavaToCError(1, errorMsg, "", new Throwable());
                        log.log(Level.CONFIG, errorMsg);
                    }

                } catch (InvalidPolyFace3D e) {
                    String errorMsg = "Błędna polipowierzchnia";
                    error = new JavaToCError(1, errorMsg, e.getMessage(), e);
                    log.log(Level.CONFIG, errorMsg, e);
                } catch (Exception e) {
                    String errorMsg = "Błąd podczas wstawiania polipowierzchni";
                    error = new JavaToCError(1, errorMsg, e.getMessage(), e);
                    log.log(Level.CONFIG, errorMsg, e);
                }
            } else {
                String errorMsg = "Błąd podczas wstawiania polipowierzchni, brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
                log.log(Level.CONFIG, errorMsg);
            }
        } else {
            String errorMsg = "Błąd środowiska graficznego. Brak pamięci.";
            error = new JavaToCError(11, errorMsg, "", new Throwable());
            log.log(Level.CONFIG, errorMsg);
        }

        return error;
    }

	/**
	 * Returns a default JavaToCError on success; the no-document and failure cases share one
	 * message.
	 */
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
     * Both look up the glyph factory of the style; a null result means the style is unknown.
     */
    public boolean fontStyleExists( String fontStyleName ){
    	return giDocument.mapObjectBag.getGlyphFactory( fontStyleName ) != null;
    }
    
    public GlyphFactory loadFontStyle( String fontStyleName ) {
    	return giDocument.mapObjectBag.getGlyphFactory( fontStyleName );
    }
    
	/**
	 * Returns the glyph factories themselves; with onlyPredefined only the one named DEFAULT
	 * qualifies, otherwise all of them.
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

    /**
     * Returns the four corners of a text's box in outPoints, which starts as four nulls. With
     * handent 0 a temporary text that is never inserted is built from insertPoints: linear for
     * fewer than two points, curved otherwise. Fewer than two insert points take the glyph
     * outline; two or more take its bounding box, also for stored texts. Content of a single space
     * is measured as "A".
     */
    public JavaToCError getTextBox(long handent,
    		String fontStyleName,
    		String content,
    		int alignment,
    		double height,
    		double angle,
    		PointExt2D [] insertPoints,
    		Holder<PointExt2D[]> outPoints
    	) {

    	JavaToCError error = null;
    	outPoints.value = new PointExt2D[4];
        try {
        	if ( content.equals(" ") )
        		content = "A";
        	if ( giDocument != null){
        		GraphicsItem item = null; 
        		
        		if (handent != 0){
        			item = giDocument.findHandent(handent, false);
        		}
        		else {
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
            			// Example: for a box path MOVETO p0, LINETO p1, p2, p3 the result is [p1,
            			// p2, p3, p0]; segments of other kinds leave their slot null.
            			type = it.currentSegment(points);
            			if ((type == PathIterator.SEG_MOVETO && counter == 0) || type == PathIterator.SEG_LINETO)
            				outPoints.value[counter - 1 < 0 ? 3 : counter - 1] = new PointExt2D(points[0], points[1], (byte)0);  	    				
            			it.next();
            		}
            		
	    			// counter stays 0 only when the outline path is empty.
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

    /**
     * Changes hierarchy, colour, width and layer of a stored item; the layer must exist, and
     * success returns a default JavaToCError.
     */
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
	 * An item without metadata counts as absent and gives code 3 like a missing one;
	 * bOnlyGeneratedItems is passed to findHandent.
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
     * Catches its own failures and returns an empty array when no document is open or the search
     * fails.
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
	 * result.value is cleared when nothing is found or no document is open; success returns a
	 * default JavaToCError and a miss code 3.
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

	/**
	 * Inserts or replaces a text, delegating construction to createText. The style checked is that
	 * of the text in textHolder: the new one on insert, the stored one on update. When the
	 * replacement's class equals the stored text's, update swaps them; otherwise the stored
	 * handent is deleted and the replacement inserted, and the delete also happens when
	 * collecting. Collected texts bring their pad along. Referenced curved texts produce no object
	 * and end as error 1.
	 */
	public JavaToCError insertOrUpdateText(MainMetaInfo metaInfo, String layerName, int hierarchy, int color,
			String fontStyleName, String content, int alignment, double height, PointExt2D[] pointsArr, double angle,
			double rX, double rY,

			int padHierarchy, boolean bIsReferenced, boolean bIsPadded,

			Holder<Long> generatedId, GeometryList graphicsItems) {

		JavaToCError error = null;

		if ((graphicsItems == null) && (memoryManager.doRefreshIfNeeded())) {
			String errorMsg = "B\u0142\u0105d \u015brodowiska graficznego. Brak pami\u0119ci.";
			error = new JavaToCError(11, errorMsg, "", new Throwable());
			log.log(Level.CONFIG, errorMsg);
		} else {
			// read before createText(), so an update targets the existing handent; null means insert
			long updatedHandent = generatedId.value != null ? generatedId.value : 0;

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

					if (giDocument.mapObjectBag.glyphFactoryExists(textInGeneral.fontStyleName)) {

						if ((generatedId.value == null) || (generatedId.value == 0)) {

							if (graphicsItems == null) {
								generatedId.value = giDocument.insertText(textInGeneral);
							} else {
								graphicsItems.add(textInGeneral);
								if (textInGeneral.getPad() != null) {
									graphicsItems.add(textInGeneral.getPad());
								}
							}

						}
						else {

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

	/**
	 * Inserts or replaces a raster image placed at (x, y) with the given pixel sizes and angle.
	 * The memory refusal here uses code 1 and a fixed message. When collecting an app-drawn
	 * raster, its handent and path are also registered with RasterDrawParam; the direct insert
	 * path does not do that here.
	 */
	public JavaToCError insertOrUpdateRaster(MainMetaInfo metaInfo, int hierarchy, int color, int lineWidth,

			String layerName,

			// Position
			double x, double y, double pointSizeInX, double pointSizeInY, double angle,

			// Raster
			int width, int height, String path, int transparentColor, int flag,

			Holder<Long> generatedId, boolean isAppDrawingRaster, GeometryList graphicsItems) {

		JavaToCError error = null;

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
								RasterDrawParam.insertRaster( raster.handent, path );
							}
						}
					} else {
						RasterItem newRaster = null;
	
						GraphicsItem raster = giDocument.findHandent(generatedId.value, false);
	
						if (raster.isOfType(GraphicsItem.Type.RASTER.getValue())) {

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
	
				String errorMsg = "B\u0142\u0105d podczas wstawiania rastra, brak otwartego dokumentu";
				error = new JavaToCError(1, errorMsg, "", new Throwable());
				log.log(Level.CONFIG, errorMsg);
	
			}
			
		}

		return error;

	}
    
    /**
     * Falls back to 1000 whenever getMapScale reports an error, for instance when the document has
     * no header.
     */
    public int getScale(){
    	Holder<Integer> foundScale = new Holder<Integer>();
    	JavaToCError error = getMapScale( foundScale );
    	if( error == null ){
    		return foundScale.value;
    	}
    	return 1000;
    }

    public String getRunDir(){
    	return null;
    }
	
	public Layer getLayer( String layerName ){
		return giDocument.mapObjectBag.layers.get( layerName.toUpperCase() );
	}
    
    public boolean isMapa(){
    	return false; 
    }

    public boolean isInet(){
    	return false;
    }
    
    /**
     * In this class isMapa and isInet return false, so this returns false unless a subclass
     * overrides them.
     */
    public boolean isControlKeyPressed(){

    	if( isMapa() ){
    		return MapaAccess.getInstance().getAsyncKeyState( KeyEvent.VK_CONTROL );
    	}
    	else if( isInet() ){
    		return MapEventAdapter.KeyEventRecorder.getInstance().isCtrlKeyPressed();
    	}
    	
    	return false;
    	
    }

	/**
	 * Returns the last stored screenshot's raw pixel bytes, the raster's own backing array, and
	 * its size through width and height. The cast needs a byte-based image; a 100×50
	 * TYPE_3BYTE_BGR image gives 15000 bytes. No screenshot gives null with sizes 0; a failure is
	 * logged, returns null and leaves the sizes untouched.
	 */
	public byte[] getLastDocumentScreenShot(String fileAbsoluteLocation, Holder width, Holder height) {
		
		byte[] bytes = null;
		
		try {
			
			BufferedImage image = documentManager.getLastScreenShot(fileAbsoluteLocation);

			if(image != null) {
				
				width.value = image.getWidth();
				height.value = image.getHeight();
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
	
	/**
	 * Both zoom-window wrappers return the tag stack's own error or wrap an exception as error 1,
	 * and share one set of messages.
	 */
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
	 * Zoom-in and zoom-out tools, needed by zoomIn/zoomOut. Need an open document.
	 */
	public JavaToCError activateZoomInTool() {
		return ((TagStackControlGIM) giDocument.getTagStackControl()).activateZoomInTool();
	}

	public JavaToCError deactivateZoomInTool() {
		return ((TagStackControlGIM) giDocument.getTagStackControl()).deactivateZoomInTool();
	}

	public JavaToCError activateZoomOutTool() {
		return ((TagStackControlGIM) giDocument.getTagStackControl()).activateZoomOutTool();
	}

	public JavaToCError deactivateZoomOutTool() {
		return ((TagStackControlGIM) giDocument.getTagStackControl()).deactivateZoomOutTool();
	}

	/**
	 * Removes any BufferControl from the tag stack; needs an open document.
	 */
	public void deactivateBufferTool() {
		giDocument.getTagStackControl().remove(BufferControl.class);
	}

	
	/**
	 * Final step for items collected through a GeometryList: they are appended to the map's
	 * geometry list under its write lock, then registered with the current transaction's finder
	 * data after the lock is released.
	 */
	public void addGraphicsItems( GeometryList graphicsItems ){
		GeometryList geometryArrayList = giDocument.mapObjectBag.geometryArrayList;
		Lock lock = geometryArrayList.getWriteLock();
		try {
			lock.lock();
			geometryArrayList.addAll( graphicsItems );
		}
		finally {
			lock.unlock();
		}
		
		giDocument.getGraphicsTransaction().addToFinderData( graphicsItems );
		
	}

	/**
	 * Reads the frame file, picks frameName and fills pairsNameValue with that frame's attribute
	 * values for the given scale, reference object and view. Only an IOException becomes error 1;
	 * other exceptions reach the caller.
	 */
	public JavaToCError getFrameAttributeValuePairs(String framesFilePath, String frameName, double scale,
			Long referenceObject, Point2D.Double[] viewAreaArr, List<StringProperty> pairsNameValue) {

		JavaToCError error = null;

		FrameVariablesResolver frameVariablesResolver = new FrameVariablesResolver(application);

		try {
			frameVariablesResolver.initializePrintUserFrameFile(framesFilePath);
			PrintUserFrame frame = frameVariablesResolver.getFrame(frameName);
			// Results are written into pairsNameValue. The returned error is null on success,
			// and an IOException is returned as an error.
			PrintoutControl.getFrameAttributeValuePairs(frameVariablesResolver, frame, scale, referenceObject,
					viewAreaArr, pairsNameValue);
		} catch (IOException e) {
			e.printStackTrace();
			String errorMsg = "B\u0142\u0105d odczytu pliku ramek: " + framesFilePath;
			error = new JavaToCError(1, errorMsg, e.getMessage(), e);
			log.log(Level.CONFIG, errorMsg, e);
		}

		return error;

	}
}
