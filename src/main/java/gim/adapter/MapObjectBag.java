/*
 * Holds every drawable object of the map and turns it into screen or print images. The list
 * `geometryArrayList` is guarded by its own read/write locks and, in places, by its monitor.
 * `paint` is the screen entry point. It picks `asyncPaint` or `syncPaint`, and both read the
 * static `PaintAction` mode to decide whether `renderObjects` redraws every object and whether the
 * back image is rebuilt with the selection and tool marks on top. The search methods fill the
 * current set of `graphicsItemStore`, which `drawSelected` later highlights. The static `getColor`
 * and `getLineWidth` helpers read the document singleton, not this instance.
 */
package gim.adapter;

import gim.Const;
import gim.GimCommonInterface;
import gim.GimDefaultImpl;
import gim.core.Boundary;
import gim.core.CoordinateTransform;
import gim.core.GraphicsItemStore;
import gim.core.Layer;
import gim.core.Layers;
import gim.core.TagStackControl;
import gim.graph.AreaExt2D;
import gim.graph.BaseGraphicsDef;
import gim.graph.CurveExt2D;
import gim.graph.DefaultStroke;
import gim.graph.GlyphFactory;
import gim.graph.GlyphVectorExt2D;
import gim.graph.GraphicsItem;
import gim.graph.LineParsed;
import gim.graph.VectorExt2D;
import gim.meta.GraphicsBaseHeader;
import gim.raster.RasterComposite;
import gim.raster.RasterItem;
import gim.raster.Source;
import gim.raster.SourceWMS;
import gim.tools.DescriptionControlListener.GlyphInfo;
import gim.tools.DescriptionVisibility;
import gim.tools.DrawableSelection;
import gim.tools.PrintoutControl;
import gim.tools.SelectionControlListener;
import gim.tools.Toolkit;
import gim.util.ActiveColorsMap;
import gim.util.JavaToCError;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.Holder;

/**
 * Kontener przechowujący obiekty aplikacyjne
 * edytorowe: tagStackControl
 * graficzne: geometryArrayList, graphicsItemStore
 * pomocnicze: changedDescriptionsMap
 */
public class MapObjectBag implements Serializable {

	/**
	 * Returns the interface passed to the constructor.
	 */
	public GimCommonInterface getCommonInterface() {
		return gimCommonInterface;
	}

	/**
	 * Czy rysować przekształcone zsymbolizowane ikony
	 * (rozwiązanie nie udokumentowane)
	 */
	public boolean drawOutlineGlyphs = false;

	public Color ghostColor = Color.GREEN;

	/**
	 * Given in pixels: `getHighlightStroke` divides it by `coordinateSystem.ratioXY` to get map
	 * units.
	 */
	public float highlightThickness = 2.0f;
	/**
	 * Alpha out of 255, read only once when `highlightColor` below is built, so changing it later
	 * does not change `highlightColor`.
	 */
	public int highlightAlpha = 100;
	public Color highlightColor = new Color(Color.BLUE.getRed(), Color.BLUE.getGreen(), Color.BLUE.getBlue(), highlightAlpha);
	/**
	 * Narzędzia interakcji z mapą
	 */
	private TagStackControl tagStackControl;

	/**
	 * Print colour substitution table, consulted by `getColor` only in PrintColor mode when it is
	 * non-empty and its `isActive` flag is set through `activateCustomPrintColors`.
	 */
	public ActiveColorsMap colorMapping = new ActiveColorsMap();

	private GimCommonInterface gimCommonInterface;
	/**
	 * Magazyn zaznaczonych obiektów
	 */
	public GraphicsItemStore graphicsItemStore;

	/**
	 * A line definition with this name is drawn with a plain `DefaultStroke` instead of the stroke
	 * the definition builds.
	 */
	private static final String LINE_CONTINUOUS = "CONTINUOUS";
	/**
	 * On screen, description pads are drawn only while the visible extent in metres is below this
	 * value; printouts ignore it.
	 */
	private static final int GLYPH_DEFAULT_ZOOM = 300;
	private static final int TEXT_OR_SYMBOL_MIN_DIMENSION = 2;
	private static final int SYMBOL_DEFAULT_ZOOM = 300;
	/**
	 * Drawing failures of single objects are logged here at CONFIG level and never stop the
	 * rendering loop.
	 */
	private static final Logger log = Logger.getLogger(MapObjectBag.class.getPackage().getName());

	/**
	 * Lista obiektów aplikacyjnych
	 */
	public GeometryList geometryArrayList = new GeometryList();

	/**
	 * Lista źródeł WMS
	 */
	public List<Source> wmsSources = null;

	/**
	 * Lista obiektów rastrowych
	 */
	public List<RasterItem> rasterList = null;

	/**
	 * Aktualizowany opis
	 * (<identyfikator opisu, opis)
	 */
	public HashMap<String, GlyphInfo> changedDescriptionsMap = null;

	/**
	 * Lista rodzin czcionek zdefiniowanych w systemie
	 */
	private Map<String, GlyphFactory> glyphFactories = new HashMap<String, GlyphFactory>();

	/**
	 * Parametry transformacji układu odwzorowania mapy względem obrazu
	 */
	public CoordinateTransform coordinateSystem = null;

	/**
	 * Lista warstw mapy
	 */
	public Layers layers = null;

	/**
	 * Lista wzorców grafiki mapy (typów linii, hatchów oraz symboli)
	 */
	private BaseGraphicsDef graphicsDef = null;
	/**
	 * Skala wielkości opisów i symboli (w dziesiątych)
	 */
	public int fontRatio = 10;
	/**
	 * Used by `renderGlyph` for texts on the default layer. With a non-zero value the text scale
	 * is `fontHeight * onePixelSize`, so the text keeps a fixed screen size: 5 with 0.2 m per
	 * pixel gives scale 1.0.
	 */
	public int fontHeight = 5;

	/**
	 * Flaga rysowania podkładek opisów
	 */
	public boolean isPadEnabled = true;
	/**
	 * Ustawienia renderingu graficznego
	 */
	public RenderingHints renderingHints;
	/**
	 * When true, `renderObjects` draws the list in its current order even if it reports itself
	 * unordered.
	 */
	public boolean stopSort;
	/**
	 * Passed to `getLineWidth`. While false, positive line widths on screen collapse to 0, the
	 * thinnest stroke.
	 */
	public boolean isLineWidthPainted;
	/**
	 * The shared quality hint set, filled in the static initializer. `isNiceRenderingHints`
	 * compares by identity, so assign these constants rather than copies.
	 */
	public static final RenderingHints renderingHintsNice = new RenderingHints(null);
	/**
	 * The shared speed hint set, assigned in the static initializer and used by every new instance
	 * until `setNiceRenderingHints(true)`.
	 */
	public static final RenderingHints renderingHintsUgly;
	public int symbolMarkSize;
	public Color handleColor = new Color(0XFF6600);
	public int handleModeMask = 0;
	public int handlePcitoBaseSize = 10;
	/**
	 * Handle stroke width in pixels, converted to map units by `getHandleWidth`.
	 */
	public int handlePixelWidth = 1;
	public int handleCursorHalfSize = 15;
	public boolean isOrtoOn = false;
	public boolean rasterQualityDrawing = false;
	/**
	 * Rysowanie asynchroniczne w osobnym wątku
	 */
	public boolean isPaintAsync = true;

	/**
	 * While true, neither paint path re-renders objects. Because this test comes before `doRenew`,
	 * a pending Renew is not consumed and takes effect once printing ends.
	 */
	private boolean isPrinting = false;
	/**
	 * Nominal outline width of text glyphs, run through `getLineWidth` in `renderGlyph` like any
	 * item width.
	 */
	private double textLineWidth = 0.18;

	/**
	 * Watek renderujacy
	 */
	private RenderingThread renderingThread = null;

	/**
	 * Kontrola trybu odświeżania bufora rysowania mapy
	 */
	public static class PaintAction {
		/**
		 * `setMode` ranks modes by ordinal, not by `value`. Renew (ordinal 0) outranks Dragg (1),
		 * which outranks Plain (2).
		 */
		public enum Mode {
			Renew(4),
			Dragg(2),
			Plain(1);

			private int value;

			Mode(int value) {
				this.value = value;
			}
		}

		// paintMode jest stanem automatu, dlatego metody są synchronizowane
		public static Mode paintMode = Mode.Plain;

		/**
		 * Test-and-clear: returns true once for a pending Renew and resets the mode to Plain, so
		 * the next call returns false until Renew is requested again.
		 */
		public static synchronized boolean doRenew() {
			boolean result = paintMode == Mode.Renew;
			if (result) paintMode = Mode.Plain;
			return result;
		}

		/**
		 * Same test-and-clear as `doRenew`, for a pending Dragg; a pending Renew is left untouched
		 * and this returns false.
		 */
		public static synchronized boolean doDragg() {
			boolean result = paintMode == Mode.Dragg;
			if (result) paintMode = Mode.Plain;
			return result;
		}

		/**
		 * Only a higher-priority mode replaces the current one. With Dragg pending,
		 * `setMode(Renew)` stores Renew (1 > 0), while `setMode(Plain)` changes nothing (1 > 2 is
		 * false), so a request is never downgraded.
		 */
		public static synchronized void setMode(Mode newMode) {
			if (paintMode.ordinal() > newMode.ordinal())
				paintMode = newMode;
		}
	}

	/**
	 * RenderMode
	 */
	public enum RenderMode {Screen, PrintColor, PrintMono}

	/**
	 * Konstruktor
	 * @param tagStackControl
	 */
	public MapObjectBag(TagStackControl tagStackControl, GimCommonInterface gimCommonInterface) {
		this.tagStackControl = tagStackControl;
		this.gimCommonInterface = gimCommonInterface;
		// New bags start with the fast, non-antialiased hints.
		renderingHints = renderingHintsUgly;
		stopSort = false;
		isLineWidthPainted = false;
		geometryArrayList = new GeometryList();
		changedDescriptionsMap = new HashMap<String, GlyphInfo>();
		// Registered under "DEFAULT" in upper case because every lookup upper-cases the name;
		// `getDefaultGlyphFactory` relies on this key.
		GlyphFactory glyphFactory = new GlyphFactory("Arial", 0, "DEFAULT");
		glyphFactories.put("DEFAULT", glyphFactory);
		coordinateSystem = new CoordinateTransform();
		layers = new Layers();
		graphicsItemStore = new GraphicsItemStore();
		// Must be non-null: `renderWMS` synchronizes on this list on every render.
		wmsSources = new ArrayList<Source>();

	}

	static {

		// Runs once per class load; the nice set turns on antialiasing and quality interpolation
		// for every key that the ugly set turns toward speed.
		renderingHintsNice.put(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		renderingHintsNice.put(
				RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		renderingHintsNice.put(
				RenderingHints.KEY_DITHERING,
				RenderingHints.VALUE_DITHER_ENABLE);
		renderingHintsNice.put(
				RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		renderingHintsNice.put(
				RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		renderingHintsNice.put(
				RenderingHints.KEY_COLOR_RENDERING,
				RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		renderingHintsNice.put(
				RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_PURE);
		renderingHintsNice.put(
				RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		renderingHintsNice.put(
				RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		// Created here rather than at its declaration because the static final field is assigned
		// in this block.
		renderingHintsUgly = new RenderingHints(null);
		renderingHintsUgly.put(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_OFF);
		renderingHintsUgly.put(
				RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_SPEED);
		renderingHintsUgly.put(
				RenderingHints.KEY_DITHERING,
				RenderingHints.VALUE_DITHER_DISABLE);
		renderingHintsUgly.put(
				RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		renderingHintsUgly.put(
				RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
		renderingHintsUgly.put(
				RenderingHints.KEY_COLOR_RENDERING,
				RenderingHints.VALUE_COLOR_RENDER_SPEED);
		renderingHintsUgly.put(
				RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_PURE);
		renderingHintsUgly.put(
				RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		renderingHintsUgly.put(
				RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
	}

	/**
	 * Szuka obiektów spełniających warunki zawierające się wewnątrz izolowanego obszaru pracy
	 * @param tagShape izolowany obszar pracy
	 * @param layers obbiekty należą do warstw
	 * @param typeMask i posiadają parametr
	 * @param foundItems Jako kolekcja obiektów odnalezionych
	 * @return zawsze true
	 */
	public boolean findItems(Shape tagShape, Layers layers, int typeMask, Collection<GraphicsItem> foundItems) {
		// Passing null for `foundItems` puts the matches into the current set of
		// `graphicsItemStore` instead.
		return findItems(tagShape, layers, typeMask, foundItems, false);
	}

	/**
	 * Szuka obiektów widocznych
	 * @param tagShape izolowany obszar pracy
	 * @param layers obbiekty należą do warstw
	 * @param typeMask i posiadają parametr
	 * @param foundItems Jako kolekcja obiektów odnalezionych
	 * @return zawsze true
	 */
	public boolean findOnlyVisibleItems(Shape tagShape, Layers layers, int typeMask, Collection<GraphicsItem> foundItems) {
		// Same search, restricted to items that `matchesCriteria` treats as visible.
		return findItems(tagShape, layers, typeMask, foundItems, true);
	}

	/**
	 * Szuka obiektów spełniających warunki zawierające się wewnątrz izolowanego obszaru pracy
	 * @param tagShape izolowany obszar pracy
	 * @param layers obbiekty należą do warstw
	 * @param typeMask i posiadają parametr
	 * @param foundItems Jako kolekcja obiektów odnalezionych
	 * @param doFindOnlyVisible tylko obiekty widoczne
	 * @return zawsze true
	 */
	private boolean findItems(Shape tagShape, Layers layers, int typeMask, Collection<GraphicsItem> foundItems, boolean doFindOnlyVisible) {

		// With a null `tagShape` both stay null and are passed to `matchesCriteria` as they are.
		AreaExt2D tagArea = null;
		Boundary tagBoundary = null;

		if (tagShape != null) {
			tagArea = new AreaExt2D(tagShape);
			tagBoundary = new Boundary(tagArea.getBounds2D());
		}

		// The store's current set is emptied even when results go to `foundItems`, so a search
		// always drops the previous highlight set.
		graphicsItemStore.clearCurrent();

		if (geometryArrayList != null && geometryArrayList.size() > 0) {
			GraphicsItem gItem = null;
			// Guards the list with its monitor, unlike `findMarkedShapes`, which also takes the
			// read lock.
			synchronized (geometryArrayList) {
				// Walks from the last index down, the same direction `renderObjects` draws in.
				for (int idxObj = geometryArrayList.size() - 1; idxObj >= 0; idxObj--) {

					gItem = geometryArrayList.get(idxObj);

					// In map mode, a text whose description was edited is tested in its current
					// form. `getCurrentTextEntity` returns null for a hidden description, so such
					// text never matches.
					if (GimDefaultImpl.getInstance().isMapa() && gItem.isOfType(GraphicsItem.Type.TEXT.getValue())
							&& changedDescriptionsMap.get(DescriptionVisibility.getKey(gItem, ((GraphicsItem.Text) gItem).text)) != null) {
						gItem = getCurrentTextEntity((GraphicsItem.Text) gItem);
					}
					if (gItem != null) {

						boolean isFound = gItem.matchesCriteria(tagArea, tagBoundary, layers, typeMask, doFindOnlyVisible);

						if (isFound) {
							// Callers' collections may receive duplicates. The store path skips
							// items whose `handent` is already stored.
							if (foundItems != null)
								foundItems.add(gItem);
							else {
								if (!graphicsItemStore.containsItem(gItem.handent))
									graphicsItemStore.addItem(gItem);
							}
						}
					}
				}
			}
		}
		// No failure is reported: the result is true whether or not anything was found.
		return true;
	}

	/**
	 * Szuka elementów oznaczonych w zaznaczonym obszarze
	 *
	 * @param tagShape izolowany obszar pracy
	 * @return informacja, czy nic nie zaznaczono, oraz ostatnia znaleziona linia przecięcia
	 */
	public FindMarkedShapesReturn findMarkedShapes(Shape tagShape) {

		// Because the scan runs downward, this ends up holding the crossing line of the
		// lowest-index hatch or edge that the shape crosses.
		Line2D.Double resLine = null;

		if (tagShape != null) {
			AreaExt2D tagArea = new AreaExt2D(tagShape);
			// An empty or null selection shape still clears the current set, so the result then
			// reports `isEmpty` true with a null line.
			if (!tagArea.isEmpty()) {
				graphicsItemStore.clearCurrent();

				Boundary tagBoundary = new Boundary(tagArea.getBounds2D());

				if (geometryArrayList != null && geometryArrayList.size() > 0) {
					// Holds the read lock for the whole scan and also synchronizes each `get`, so
					// a concurrent `deleteObjects`, which needs the write lock, waits.
					Lock lock = geometryArrayList.getReadLock();
					try {
						lock.lock();
						Object gItem = null;
						for (int idxObj = geometryArrayList.size() - 1; idxObj >= 0; idxObj--) {
							synchronized (geometryArrayList) {
								gItem = geometryArrayList.get(idxObj);
							}
							// Hatches and edges are selected only if `getCrossingLine` returns a
							// line through their outline; symbols are selected if their insertion
							// point lies inside the shape; other item types are ignored.
							if (gItem instanceof GraphicsItem.SolidHatch) {
								GraphicsItem.SolidHatch hatch = (GraphicsItem.SolidHatch) gItem;
								if (hatch.getBoundary().intersects(tagBoundary)) {
									Line2D.Double crossLine = tagArea.getCrossingLine(hatch.area);
									if (crossLine != null) {
										graphicsItemStore.addItem(hatch);
										resLine = crossLine;
									}
								}
							} else if (gItem instanceof GraphicsItem.Edge) {
								GraphicsItem.Edge edge = (GraphicsItem.Edge) gItem;
								if (edge.curve != null && edge.getBoundary().intersects(tagBoundary)) {
									Line2D.Double crossLine = tagArea.getCrossingLine(edge.curve);
									if (crossLine != null) {
										graphicsItemStore.addItem(edge);
										resLine = crossLine;
									}
								}
							} else if (gItem instanceof GraphicsItem.Symbol) {
								GraphicsItem.Symbol symbol = (GraphicsItem.Symbol) gItem;
								if (tagArea.contains(symbol.x, symbol.y)) {
									graphicsItemStore.addItem(symbol);
								}
							}
						}
					} finally {
						lock.unlock();
					}
				}
			} else graphicsItemStore.clearCurrent();
		} else graphicsItemStore.clearCurrent();

		FindMarkedShapesReturn result = new FindMarkedShapesReturn();
		// Emptiness is judged from the store itself, so it stays correct when no branch added
		// anything.
		result.isEmpty = graphicsItemStore.currentValues().size() == 0;
		result.line = resLine;
		return result;
	}

	/**
	 * Result pair of `findMarkedShapes`: whether the selection is empty and the last crossing line
	 * found.
	 */
	public static class FindMarkedShapesReturn {
		public boolean isEmpty = true;
		public Line2D.Double line = null;
	}

	/**
	 * Rysuje domyślny znacznik okienka selekcji
	 * @param g2D Graphics2D używany do zapisu
	 */
	public void drawMark(Graphics2D g2D) {
		// Draws only when a `DrawableSelection` tool is on the tag stack. The 0.9 pixel stroke is
		// divided by `ratioXY` to map units, and 12 is the miter limit.
		if (tagStackControl.get(DrawableSelection.class) != null) {
			Stroke defaultStroke = new BasicStroke((float) (0.9f / coordinateSystem.ratioXY), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 12.0f);
			g2D.setStroke(defaultStroke);
			// Saved so that transparency set by a tool's `draw` does not carry over into later
			// drawing on the same graphics.
			AlphaComposite savedAC = (AlphaComposite) g2D.getComposite();

			/*
			 * Rysowanie wszystkich narzędzi typu DrawableSelection
			 */
			Object[] tools = tagStackControl.getAllListenerTags();
			// Every `DrawableSelection` on the stack draws, not just the one returned by the `get`
			// test above.
			for (int i = 0; i < tools.length; i++) {
				if (tools[i] instanceof DrawableSelection)
					((DrawableSelection) tools[i]).draw(g2D);
			}

			g2D.setComposite(savedAC);
		}
	}

	/**
	 * Usuwa z listy obiekty leżące poza wskazanym obszarem lub na nieaktywnych warstwach
	 * @param deleteBoundary granica obszaru zachowywanych obiektów
	 */
	public void deleteObjects(Boundary deleteBoundary) {
		// Keeps only items that are on a layer active at the boundary's visible extent and that
		// overlap the boundary.
		if (geometryArrayList != null) {
			Lock lock = geometryArrayList.getWriteLock();
			// Takes the write lock and the list monitor, so neither readers using the lock nor
			// loops using `synchronized` see a half-pruned list.
			lock.lock();
			try {
			synchronized (geometryArrayList) {
				if (geometryArrayList.size() > 0) {
					long metersVisible = deleteBoundary.getMetersVisible();
					// Iterates downward so that `remove(idxObj)` shifts only entries that were
					// already checked.
					for (int idxObj = geometryArrayList.size() - 1; idxObj >= 0; idxObj--) {
						GraphicsItem gItem = geometryArrayList.get(idxObj);
						if (gItem instanceof GraphicsItem.Symbol) {
							// A symbol is tested by its group boundary when it has one, otherwise
							// by whether its insertion point lies inside the boundary.
							if ((!gItem.layer.isActive(metersVisible)) || ((gItem.getGroupBoundary() != null) ? (!gItem.getGroupBoundary().intersects(deleteBoundary)) : (!deleteBoundary.contains(((GraphicsItem.Symbol) gItem).x, ((GraphicsItem.Symbol) gItem).y)))) {
								geometryArrayList.remove(idxObj);
							}
						} else if ((!gItem.layer.isActive(metersVisible)) || (!gItem.getBoundary().intersects(deleteBoundary))) {
							geometryArrayList.remove(idxObj);
						}
					}
				}
			}
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * On screen an item counts as full size when its larger side exceeds 2 pixels: 0.5 m with 0.2
	 * m per pixel is 2.5 pixels, so it is full size. Print modes always draw full size.
	 */
	private boolean isItemFullSize(Boundary itemBoundary, RenderMode renderMode, double onePixelSize) {
		boolean isFullSize = (renderMode == RenderMode.Screen && (Math.max(itemBoundary.getXdist(), itemBoundary.getYdist()) / onePixelSize) > 2.0) || renderMode != RenderMode.Screen;
		return isFullSize;
	}

	/**
	 * Stands in for an item too small to draw: a one-pixel horizontal dash at its centre, skipped
	 * when the boundary has no extent at all.
	 */
	private void drawGeneralized(Graphics2D g2D, Boundary itemBoundary, Color itemColor, double onePixelSize) {
		if (itemBoundary.getXdist() > 0.0 || itemBoundary.getYdist() > 0.0) {
			g2D.setColor(itemColor);
			g2D.setStroke(new DefaultStroke((float) onePixelSize));
			Point2D.Double ptCenter = itemBoundary.getCenter();
			Path2D.Double path = new Path2D.Double();
			path.moveTo(ptCenter.x - onePixelSize / 2.0, ptCenter.y);
			path.lineTo(ptCenter.x + onePixelSize / 2.0, ptCenter.y);
			g2D.draw(path);
		}
	}

	/**
	 * Rysuje obiekty obiekty źródłowe
	 * @param g2D Graphics2D z którego rysowane są obiekty
	 * @param paintBoundary
	 * @param pixelInMeters
	 * @param runRendering
	 * @param sheetHandents
	 * @param sheetArea
	 * @param printScale
	 * @param drawCrosses - rysowanie krzyży
	 * @param drawOnlySheetHandents
	 */
	public void renderObjects(Graphics2D g2D, Boundary paintBoundary, double pixelInMeters, RenderMode renderMode, AtomicBoolean runRendering, Set<Long> sheetHandents, Area viewArea, Area sheetArea, double printScale, boolean drawCrosses, boolean drawOnlySheetHandents) {

		// Rendering entry for both screen and print. It draws WMS rasters first, then walks the
		// object list from its last index to index 0. On print, or with `drawOnlySheetHandents`, a
		// second pass redraws the items whose `handent` is in `sheetHandents`, clipped to
		// `sheetArea`.
		boolean isScreenMode = renderMode == RenderMode.Screen;
		// The sign is dropped so that `onePixelSize`, the map size of one pixel, is positive: 5
		// pixels per metre gives 0.2.
		pixelInMeters = Math.abs(pixelInMeters);
		double onePixelSize = 1.0 / pixelInMeters;
		// Width 0 gives the thinnest line the device can draw, used for solid fills.
		DefaultStroke defaultStroke = new DefaultStroke(0.0f);
		long zoomExtent = paintBoundary.getMetersVisible();

		// Drawn before the vector objects so that they cover the rasters.
		renderWMS(g2D, paintBoundary, renderMode);

		if (geometryArrayList != null && geometryArrayList.size() > 0) {
			// Sorting happens under the write lock and before the read lock below is taken, so
			// readers never see the list while it is being reordered.
			if (!geometryArrayList.isOrdered() && !stopSort) {
				Lock lock = geometryArrayList.getWriteLock();
				try {
					lock.lock();
					geometryArrayList.sort();
				} finally {
					lock.unlock();
				}
			}
			GraphicsItem gItem = null;
			Lock lock = geometryArrayList.getReadLock();
			try {
				lock.lock();

				// Collects sheet items diverted from the first pass, with their pads, for the
				// second pass.
				GeometryList handentsArrayList = new GeometryList();

				// Two passes when printing or when `drawOnlySheetHandents` is set; otherwise one.
				// With one pass, items diverted into `handentsArrayList` are not drawn at all.
				for (int idxRun = 0; idxRun < (renderMode != RenderMode.Screen ? 2 : (drawOnlySheetHandents ? 2 : 1)); idxRun++) {

					GeometryList objectsArrayList = null;

					if (idxRun == 0) {//normalne obiekty
						objectsArrayList = geometryArrayList;
						// The first pass is clipped to the printed view when one is given.
						if (viewArea != null)
							g2D.setClip(viewArea);
					} else {//obiekty w arkuszu i krzyze
						// Registration crosses are drawn only in the second pass and only for a
						// known view area; their line is 0.18 scaled by the print scale.
						if (drawCrosses && viewArea != null) {

							Path2D.Double crosses = new Path2D.Double();
							Point2D.Double upperCross = new Point2D.Double();
							Point2D.Double lowerCross = new Point2D.Double();
							Rectangle2D viewBounds = viewArea.getBounds2D();
							Point2D.Double topRight = new Point2D.Double(viewBounds.getMaxX(), viewBounds.getMaxY());
							Point2D.Double btmLeft = new Point2D.Double(viewBounds.getMinX(), viewBounds.getMinY());
							PrintoutControl.createCrosses(viewArea, topRight, btmLeft, printScale, crosses, upperCross, lowerCross);
							PrintoutControl.drawCrosses(g2D, viewArea, crosses, (float) (0.18 * printScale), renderMode);
						}

						handentsArrayList.sort();

						objectsArrayList = handentsArrayList;
						if (sheetArea != null)
							g2D.setClip(sheetArea);
					}

					for (int idxObj = objectsArrayList.size() - 1; idxObj >= 0; idxObj--) {
						// Another thread can clear this flag to abandon rendering between two
						// items.
						if (!runRendering.get()) break;

						try {

							gItem = objectsArrayList.get(idxObj);

							// In the first pass, sheet items are moved to the second list instead
							// of being drawn. Inserting at index 0 while walking downward keeps
							// their original relative order.
							if (sheetHandents != null && idxRun == 0 && sheetHandents.contains(gItem.handent)) {//dodajemy w kolejności zachowującej przedział handent'ów
								handentsArrayList.add(0, gItem);
								GraphicsItem.Pad pad = gItem.getPad();
								if (pad != null)
									handentsArrayList.add(pad);
							} else if (gItem.layer.isOn() && gItem.color.getRGB() != Const.INVISIBLE_COLOR.getRGB()) {

								/*
								 * Wypełnienia obszarów
								 */

								if (gItem instanceof GraphicsItem.SolidHatch || gItem instanceof GraphicsItem.PatternHatch) {

									/* ToDo napisz funkcję testującą przecinanie wielokąta */
									if (gItem.getBoundary().intersects(paintBoundary)) {//paintBoundary zawiera obszar niewidoczny

										// Resolves layer colour, background and print-mode
										// substitutions through the static `getColor`.
										Color color = getColor(gItem.color, gItem.layer, renderMode);
										if (gItem.isOfType(GraphicsItem.Type.PATTERN_HATCH.getValue())) {

											GraphicsItem.PatternHatch hatch = (GraphicsItem.PatternHatch) gItem;
											GraphicsItem.PatternHatch pHatch = hatch;
											float strokeWidth = getLineWidth(hatch.lineWidth, hatch.layer, isLineWidthPainted, renderMode != RenderMode.Screen, pixelInMeters);
											boolean doNormalize = true;
											Point2D.Double ptNormal = null;
											// A valid `indexForPatternShift` anchors the pattern
											// at that hatch vertex and turns normalization off;
											// otherwise the pattern is anchored at the coordinate
											// system's normal point.
											if (pHatch.indexForPatternShift > -1 && hatch.points != null && pHatch.indexForPatternShift < hatch.points.length) {
												ptNormal = hatch.points[pHatch.indexForPatternShift];
												doNormalize = false;
											} else {
												ptNormal = coordinateSystem.getNormalPoint();
											}
											pHatch.hatchDef.draw(g2D, hatch.area, hatch.getBoundary(), paintBoundary, color, pHatch.angle, pHatch.scale, strokeWidth, onePixelSize, ptNormal, doNormalize);
										} else {
											/*
											 * Solid hatche
											 */
											GraphicsItem.SolidHatch hatch = (GraphicsItem.SolidHatch) gItem;
											g2D.setStroke(defaultStroke);
											g2D.setColor(color);

											Composite c = null;
											// Transparency is a percentage: 30 gives alpha (100 -
											// 30) / 100 = 0.7. The previous composite is restored
											// right after the fill.
											if (hatch.getTransparency() != 0) {
												c = g2D.getComposite();
												g2D.setComposite((AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (100 - hatch.getTransparency()) / 100f)));
											}
											g2D.fill(hatch.area);
											if (c != null)
												g2D.setComposite(c);
										}
									}

									/*
									 * Linie
									 */
								} else if (gItem instanceof GraphicsItem.Edge) {

									GraphicsItem.Edge edge = (GraphicsItem.Edge) gItem;
									// Edges without geometry, or outside the painted boundary, are
									// skipped.
									if (edge.curve != null && edge.getBoundary().intersects(paintBoundary)) {//paintBoundary zawiera obszar niewidoczny 

										Stroke stroke = null;

										// On print, the width is multiplied by `pixelInMeters`
										// because the edge is stroked after the transform is reset
										// to device units below.
										float strokeWidth = (float) ((isScreenMode ? 1.0 : pixelInMeters) * getLineWidth(edge.lineWidth, edge.layer, isLineWidthPainted, !isScreenMode, pixelInMeters));

										boolean useExtDraw = false;

										LineParsed lineDef = edge.findLineDef();

										// Non-continuous definitions supply their own stroke.
										// Simple dashed ones go through `drawEx`, which centres
										// the dash pattern on each straight segment.
										if (lineDef != null && (!lineDef.getName().equals(LINE_CONTINUOUS))) {
											stroke = lineDef.getStroke(strokeWidth, (float) ((isScreenMode ? 1.0 : pixelInMeters) * edge.scale), isScreenMode ? onePixelSize : 1.0, isScreenMode);
											useExtDraw = (!lineDef.isComplex()) && (((DefaultStroke) stroke).getDashArray() != null);
										} else
											stroke = new DefaultStroke(strokeWidth);

										Color color = getColor(edge.color, edge.layer, renderMode);

										g2D.setStroke(stroke);
										g2D.setColor(color);
										// An edge entirely inside the boundary is drawn as stored;
										// otherwise it is clipped to the boundary first.
										Shape shape = paintBoundary.contains(edge.getBoundary()) ? edge.curve : CurveExt2D.getClippedShape(edge.curve, paintBoundary);
										AffineTransform savedAT = null;
										// On print the shape is moved into device coordinates and
										// an identity transform is set, so stroke width and dashes
										// are in device units; the saved transform is restored
										// after drawing.
										if (!isScreenMode) {
											savedAT = g2D.getTransform();
											shape = savedAT.createTransformedShape(shape);
											g2D.setTransform(new AffineTransform());
										}
										if (!useExtDraw)
											g2D.draw(shape);
										else
											drawEx(g2D, shape);
										if (!isScreenMode)
											g2D.setTransform(savedAT);
									}

									/*
									 * Symbole
									 */
								} else if (gItem instanceof GraphicsItem.Symbol) {
									try {

										GraphicsItem.Symbol symbol = (GraphicsItem.Symbol) gItem;

										// A symbol is drawn only if it overlaps the boundary and
										// has a symbol definition.
										if (symbol.getBoundary().intersects(paintBoundary) && symbol.getSymbolDef(this) != null) {//paintBoundary zawiera obszar niewidoczny                                            
											Boundary symbolBoundary = symbol.getBoundary();
											// Pixel-size symbols are never reduced to a dot,
											// because their size does not shrink with the zoom.
											if (!isItemFullSize(symbolBoundary, renderMode, onePixelSize) && !symbol.getSymbolDef(this).isPixelSize()) {
												drawGeneralized(g2D, symbolBoundary, getColor(symbol.color, symbol.layer, renderMode), onePixelSize);
											} else {
												// `fontRatio` is in tenths: 15 scales symbols by
												// 1.5, and 10 leaves them unchanged.
												double scaleSymbol = (fontRatio != 10) ? (double) fontRatio / 10.0 : 1.0;
												if (symbol.getSymbolDef(this) != null) {
													symbol.getSymbolDef(this).draw(g2D, symbol.x, symbol.y, symbol.angle, symbol.scaleX * scaleSymbol, symbol.scaleY * scaleSymbol, symbol.layer, symbol.color, pixelInMeters, isLineWidthPainted, renderMode);
												} else
													g2D.draw(symbol.getDefaultGeometry());
											}
										}

									} catch (NullPointerException npe) { //wyjątek
										log.log(Level.CONFIG, "Nie można narysować symbolu: " + gItem.getObjectId() + "]", npe);
									}
									/*
									 * Podkłady opisów
									 */
								} else if (gItem instanceof GraphicsItem.Pad && isPadEnabled) {

									GraphicsItem.Pad pad = (GraphicsItem.Pad) gItem;

									// Pads need the global pad property, their layer on, and, on
									// screen, a visible extent below `GLYPH_DEFAULT_ZOOM`.
									if (GimDefaultImpl.getInstance().getProperty(GimDefaultImpl.PROPERTY_IS_PAD_ENABLED) != 0 && pad.layer.isOn() && ((renderMode == RenderMode.Screen && zoomExtent < GLYPH_DEFAULT_ZOOM) || (renderMode != RenderMode.Screen))) {//globalna kontrola widoczności opisów

										GraphicsItem.Text text = null;
										Holder<GraphicsItem> textHolder = new Holder<GraphicsItem>();
										// The pad's text is looked up by handle; a geo-info code
										// of 0 means it was found.
										JavaToCError error = GimDefaultImpl.getInstance().find(pad.text.handent, textHolder);

										if (error.getGeoInfoCode() == 0) {
											text = (GraphicsItem.Text) textHolder.value;
										}

										// If the lookup failed the key is null, no edited entry is
										// found, and the pad's own glyph is used.
										String key = text != null ? DescriptionVisibility.getKey(text, text.text) : null;
										GlyphVectorExt2D glyphVector = null;
										GlyphInfo glyphInfo = changedDescriptionsMap.get(key);

										// An edited description draws the pad around its current
										// glyph, and a hidden one draws no pad.
										if (glyphInfo != null) {
											if (!glyphInfo.editedKind.contains(GlyphInfo.EditedKind.HIDDEN))
												glyphVector = glyphInfo.item.glyph;
										} else {
											glyphVector = pad.getGlyphVector();
										}

										if (glyphVector != null)
											glyphVector.drawPad(g2D, getColor(pad.color, pad.layer, renderMode));
									}

									/*
									 * Opisy
									 */
								} else if (gItem instanceof GraphicsItem.Text) {

									GraphicsItem.Text textElement = (GraphicsItem.Text) gItem;
									// Texts on the default layer are never generalized; other
									// texts smaller than 2 screen pixels become a dot.
									if (!textElement.layer.isDefault() && !isItemFullSize(textElement.getBoundary(), renderMode, onePixelSize)) {
										drawGeneralized(g2D, textElement.getBoundary(), getColor(textElement.color, textElement.layer, renderMode), onePixelSize);
									} else if (GimDefaultImpl.getInstance().isInet()) {
										if (gItem.getBoundary().intersects(paintBoundary)) {//paintBoundary zawiera obszar niewidoczny
											// Texts with meta information and an edited entry are
											// skipped here, because the loop after the list draws
											// their edited form.
											if (textElement.getMetaInfo() == null || changedDescriptionsMap.get(DescriptionVisibility.getKey(textElement, textElement.text)) == null)
												renderGlyph(g2D, paintBoundary, onePixelSize, gItem.layer.isDefault(), textElement.glyph, textElement.height, getColor(textElement.color, textElement.layer, renderMode), gItem.layer, renderMode, zoomExtent);
										}
									} else if (GimDefaultImpl.getInstance().isMapa()) {
										// In map mode each text is replaced by its current
										// version, or skipped when it is hidden.
										GraphicsItem.Text curTextElement = getCurrentTextEntity(textElement);

										if (curTextElement != null && curTextElement.getBoundary().intersects(paintBoundary)) {
											renderGlyph(g2D, paintBoundary, onePixelSize, curTextElement.layer.isDefault(), curTextElement.glyph, curTextElement.height, getColor(curTextElement.color, curTextElement.layer, renderMode), curTextElement.layer, renderMode, zoomExtent);
										}
									}
								} else if (gItem instanceof RasterItem) {
									// Raster items in the object list draw themselves with the
									// painted boundary and mode.
									RasterItem rasterItem = (RasterItem) gItem;
									rasterItem.draw(g2D, paintBoundary, renderMode);
								} else if (gItem instanceof GraphicsItem.PolyFace3D) {
									if (gItem.getBoundary().intersects(paintBoundary)) {
										GraphicsItem.PolyFace3D poly = (GraphicsItem.PolyFace3D) gItem;
										g2D.setStroke(new DefaultStroke(getLineWidth(poly.lineWidth, poly.layer, isLineWidthPainted, renderMode != RenderMode.Screen, pixelInMeters)));
										g2D.setColor(getColor(poly.hatchColor, poly.layer, renderMode));
										poly.fill(g2D);
										g2D.setColor(getColor(poly.color, poly.layer, renderMode));
										poly.draw(g2D);
									}
								}
							}
						} catch (Throwable npe) { //wyjątek
							log.log(Level.CONFIG, "Nie można narysować obiektu o ID: " + gItem.getObjectId() + "]", npe);
						}
					}
				}
			} catch (Throwable e) {
				log.log(Level.CONFIG, "Błąd rysowania", e);
			} finally {
				// Released in `finally` so that a failure cannot leave writers such as
				// `deleteObjects` blocked.
				lock.unlock();
			}
		}
        /*
         * Rysowanie opisów zmienionych
         */
		if (GimDefaultImpl.getInstance().isInet() && changedDescriptionsMap != null) {
			Iterator<String> iterator = changedDescriptionsMap.keySet().iterator();
			String glyphKey;
			GlyphInfo glyphInfo;
			while (iterator.hasNext()) {
				glyphKey = iterator.next();
				glyphInfo = changedDescriptionsMap.get(glyphKey);
				if (glyphInfo != null && glyphInfo.item.layer.isOn() && !glyphInfo.editedKind.contains(GlyphInfo.EditedKind.HIDDEN)) {
					GlyphVectorExt2D glyph = glyphInfo.item.glyph;
					renderGlyph(g2D, paintBoundary, onePixelSize, false, glyph, glyph.height, getColor(glyph.color, glyph.layer, renderMode), glyph.layer, renderMode, zoomExtent);
				}
			}
		}
	}

	/**
	 * Zwraca aktualną wersję tekstu
	 */
	public GraphicsItem.Text getCurrentTextEntity(GraphicsItem.Text text) {
		// Returns the text itself when it has no edited entry, the edited item when the entry is
		// not hidden, and null when it is hidden.
		GraphicsItem.Text outText = text;
		String glyphKey = DescriptionVisibility.getKey(text, text.text);
		GlyphInfo glyphInfo = changedDescriptionsMap.get(glyphKey);
		if (glyphInfo != null) {// opis do wymiany
			if (!glyphInfo.editedKind.contains(GlyphInfo.EditedKind.HIDDEN)) {
				outText = glyphInfo.item;
			} else outText = null;//opis oznaczony do usunięcia
		}
		return outText;
	}

	/**
	 * On screen, sources are sorted and each is drawn when its WMS definition accepts the visible
	 * extent; every element is cast to `SourceWMS`. In print modes, the rasters prepared in the
	 * document's WMS drawer are drawn instead.
	 */
	private void renderWMS(Graphics2D g2d, Boundary currBoundary, RenderMode renderMode) {
		synchronized (wmsSources) {
			if (renderMode != RenderMode.PrintColor && renderMode != RenderMode.PrintMono) {
				Collections.sort(wmsSources);
				long zoomExtent = currBoundary.getMetersVisible();
				for (int i = 0; i < wmsSources.size(); i++) {
					SourceWMS s = (SourceWMS) wmsSources.get(i);
					if (s.getWMSDef().isDistanceValid(zoomExtent)) {
						RasterItem raster = s.getRaster();
						if (raster != null)
							raster.draw(g2d, currBoundary, renderMode);
					}
				}
			} else {
				List<RasterItem> rasters = GimDefaultImpl.getInstance().getDocument().getWmsDrawer().tempRasters;
				for (int i = 0; i < rasters.size(); i++) {
					RasterItem rasterItem = rasters.get(i);
					rasterItem.draw(g2d, currBoundary, renderMode);
				}
			}
		}
	}

	/**
	 * Rysuje obiekty rasterowe
	 * @param g2d
	 * @param rastersList
	 * @param currentBoundary
	 * @param renderMode
	 */

	public void renderRasters(Graphics2D g2d, List<RasterItem> rastersList, Boundary currentBoundary, RenderMode renderMode) {

		// Rasters are blended with `RasterComposite` under the bag's current hints; the previous
		// composite is restored at the end.
		Composite acAlpha = new RasterComposite();
		Composite acSaved = g2d.getComposite();

		g2d.setComposite(acAlpha);
		g2d.setRenderingHints(getRenderingHints());

		synchronized (rastersList) {
			// Sorted under the list's monitor so that the drawing order follows the raster order.
			Collections.sort(rastersList);
		}

		log.fine("rastersList.size()=" + rastersList.size());

		for (int index = 0; rastersList != null && index < rastersList.size(); index++) {
			RasterItem rasterItem = rastersList.get(index);
			Boundary boundary;

			// Rasters without a boundary, or outside the current boundary, are skipped.
			if ((boundary = rasterItem.getBoundary()) != null && currentBoundary.intersects(boundary)) {
				// The boundary values are truncated to int and used as the image's position and
				// size.
				g2d.drawImage(rasterItem.getImage(), (int) rasterItem.getBoundary().xMin, (int) rasterItem.getBoundary().yMin, (int) rasterItem.getBoundary().getXdist(), (int) rasterItem.getBoundary().getYdist(), null);
			}
		}

		// After a print render antialiasing is left off on this graphics.
		if (renderMode != RenderMode.Screen)
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

		g2d.setComposite(acSaved);
	}


	/**
	 * Wyczyszczenie bufora obiektów
	 */
	public void clear() {
		// Empties only the object list; `clearMap` also clears edited descriptions and the
		// selection.
		geometryArrayList.clear();
	}

	/**
	 * Rysowanie na ekranie zaznaczonych obiektów
	 */
	private void drawSelected(Graphics2D g2D) {
		// Stable selections are always highlighted. The current set is added only when the
		// selection tool reports that it is highlighting objects.
		if (graphicsItemStore != null && !graphicsItemStore.isEmpty()) {

			BasicStroke stroke = getHighlightStroke();
			SelectionControlListener tool = tagStackControl.get();
			int count = tool != null && tool.isHighlightingObjects() ? 2 : 1;
			Iterator<GraphicsItem> iterator;
			for (int idx = 0; idx < count; idx++) {
				iterator = (idx == 0) ? graphicsItemStore.stableValues().iterator() : graphicsItemStore.currentValues().iterator();
				while (iterator.hasNext()) {
					GraphicsItem graphicsItem = iterator.next();
					if (graphicsItem != null)
						graphicsItem.drawMarked(g2D, stroke, null, highlightColor, null, coordinateSystem.ratioXY);
				}
			}
		}
	}

	/**
	 * Rysuje glify
	 * @param g2D
	 * @param currBoundary
	 * @param onePixelSize
	 * @param codeDefault
	 * @param glyph
	 * @param textHeight
	 * @param color
	 * @param glyphLayer
	 * @param renderMode
	 * @param zoomExtent
	 */
	private void renderGlyph(Graphics2D g2D, Boundary currBoundary, double onePixelSize, boolean codeDefault, GlyphVectorExt2D glyph, double textHeight, Color color, Layer glyphLayer, RenderMode renderMode, long zoomExtent) {
        /*
         * Zastąpić sprawdzaniem zoom ( Math.max(itemBoundary.getXdist(),  itemBoundary.getYdist()) / onePixelSize )
         */
		if (glyph != null && glyph.glyphVector != null) {
			// The pixel size is inverted back into `pixelInMeters` for `getLineWidth`, and the
			// width is divided by the glyph's own ratio.
			float strokeWidth = getLineWidth(textLineWidth, glyphLayer, isLineWidthPainted, renderMode != RenderMode.Screen, 1.0 / onePixelSize);
			g2D.setStroke(new DefaultStroke((float) (strokeWidth / glyph.ratio)));

			// Default-layer texts get a fixed screen size from `fontHeight`. Other texts are drawn
			// as stored at `fontRatio` 10, or scaled by `fontRatio / 10` otherwise.
			if (codeDefault && fontHeight != 0) {
				double scaleXY = fontHeight * onePixelSize;
				glyph.draw(g2D, color, scaleXY, scaleXY, renderMode);
			} else
			{
				if (fontRatio == 10)
					glyph.draw(g2D, color, renderMode);
				else {
					double scaleXY = (double) fontRatio / 10.0;
					glyph.draw(g2D, color, scaleXY, scaleXY, renderMode);
				}
			}
		}
	}

	/**
	 * Rysuje zdefiniowane kształty (linie ciągłe, przerywane, złożone, ...)
	 * @param g2d
	 * @param area
	 */
	private void drawEx(Graphics2D g2d, Shape area) {
		// Draws each straight segment separately with its dash pattern centred, so both ends look
		// alike. Curve segments are collected and drawn once at the end with the current stroke.
		PathIterator pi = area.getPathIterator(null);
		double coords[] = new double[6];
		Path2D curveGeometry = new Path2D.Double();
		boolean initialized = false;
		double startX = 0.0, startY = 0.0;
		double prevX = 0.0, prevY = 0.0;
		boolean prevCurve = false;
		Point2D.Double ptMove = new Point2D.Double(Double.NaN, Double.NaN);
		Point2D.Double ptLine = new Point2D.Double(Double.NaN, Double.NaN);

		// The caller uses this method only when the stroke is a `DefaultStroke` with a dash array,
		// so the cast and the array hold.
		DefaultStroke savedStroke = (DefaultStroke) g2d.getStroke();
		float dashArray[] = savedStroke.getDashArray();
		double dashFirst = 0;
		double dashLength = 0.0;
		// Example: dashes {4, 2} give a pattern period `dashLength` of 6 and a first dash
		// `dashFirst` of 4.
		if (dashArray != null && dashArray.length > 0) {
			for (float dashItem : dashArray)
				dashLength += dashItem;
			dashFirst = dashArray[0];
		}

		VectorExt2D vector = new VectorExt2D();
		int type;

		while (!pi.isDone()) {
			type = pi.currentSegment(coords);
			switch (type) {
				case PathIterator.SEG_MOVETO:
					prevCurve = false;
					prevX = coords[0];
					prevY = coords[1];
					startX = prevX;
					startY = prevY;
					initialized = true;
					break;
				case PathIterator.SEG_LINETO:
					prevCurve = false;
					double currX = coords[0];
					double currY = coords[1];
					ptMove.setLocation(prevX, prevY);
					ptLine.setLocation(currX, currY);
					prevX = currX;
					prevY = currY;
					break;
				case PathIterator.SEG_CUBICTO:
					// A new curve run starts with a move to the last point; consecutive curves
					// continue the same run.
					if (!prevCurve) curveGeometry.moveTo(prevX, prevY);
					curveGeometry.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
					prevCurve = true;
					prevX = coords[4];
					prevY = coords[5];
					break;
				case PathIterator.SEG_QUADTO:
					if (!prevCurve) curveGeometry.moveTo(prevX, prevY);
					curveGeometry.quadTo(coords[0], coords[1], coords[2], coords[3]);
					prevCurve = true;
					prevX = coords[2];
					prevY = coords[3];
					break;
				case PathIterator.SEG_CLOSE:
					ptMove.setLocation(prevX, prevY);
					// Closing draws back to the MOVETO of the current sub-path, since
					// startX/startY are set at every MOVETO.
					ptLine.setLocation(startX, startY);
					break;
			}

			pi.next();

			// Only line and close segments produce a straight segment to draw.
			if (type != PathIterator.SEG_LINETO && type != PathIterator.SEG_CLOSE) continue;

			vector.setValue(ptMove, ptLine);
			double vectorLength = vector.getLength();
			// Zero-length segments are not drawn.
			if (vectorLength > 0 && dashLength > 0.0) {
				Path2D alternateGeometry = new Path2D.Double();
				double space = vectorLength % dashLength;
				// With {4, 2} and a 23-unit segment, the leftover 5 exceeds 4. The dashed middle
				// runs from 0.5 to 18.5, exactly three periods, and both ends are drawn solid, so
				// each end shows 4.5 units of line.
				if (space > dashFirst) {
					vector.setToNormalized();
					Point2D.Double ptMoveShift = vector.getScaled((space - dashFirst) / 2.0).getMovedPoint(ptMove);
					Point2D.Double ptLineShift = vector.getScaled(-(space + dashFirst) / 2.0).getMovedPoint(ptLine);
					alternateGeometry.moveTo(ptMoveShift.x, ptMoveShift.y);
					alternateGeometry.lineTo(ptLineShift.x, ptLineShift.y);
					g2d.draw(alternateGeometry);
					alternateGeometry.reset();
					alternateGeometry.moveTo(ptMove.x, ptMove.y);
					alternateGeometry.lineTo(ptMoveShift.x, ptMoveShift.y);
					alternateGeometry.moveTo(ptLineShift.x, ptLineShift.y);
					alternateGeometry.lineTo(ptLine.x, ptLine.y);
					g2d.setStroke(new DefaultStroke(savedStroke.getLineWidth()));

				} else {
					alternateGeometry.moveTo(ptMove.x, ptMove.y);
					alternateGeometry.lineTo(ptLine.x, ptLine.y);
					// With {4, 2} and a 20-unit segment, the leftover 2 gives a phase of (4 - 2) /
					// 2 = 1. The dashes are then 3, 4, 4, 3 with gaps of 2, which is symmetric.
					g2d.setStroke(new DefaultStroke(savedStroke.getLineWidth(), dashArray, (float) ((dashFirst - space) / 2.0)));
				}
				g2d.draw(alternateGeometry);
				alternateGeometry.reset();
				// Restores the dashed stroke after the solid ends or the shifted-phase stroke.
				g2d.setStroke(savedStroke);
			}
		}

		g2d.draw(curveGeometry);
	}

	/**
	 * Tworzy bufor zawierający obiekty wektorowe
	 */
	public void createBackImage() {
		// Copies the rendered object image into the back buffer, then draws the selection
		// highlights and the tool marks on top.
		coordinateSystem.copyObjectToBack();
		Graphics2D backG2D = coordinateSystem.getBackG2D(renderingHints, false);
		drawSelected(backG2D);
		drawMark(backG2D);
		backG2D.dispose();
	}

	/**
	 * Tworzenie bufora przez watek + dodawanie zaznaczenia i obramowania
	 * @return image
	 */
	private BufferedImage asyncPaint() {
		// The Dragg check is consumed first: during a drag the back image is not rebuilt.
		if (!PaintAction.doDragg())
			createBackImage();
		BufferedImage image = coordinateSystem.getCurrImage();

		if (!isPrinting() && PaintAction.doRenew()) {
			// The new thread is given the previous one. The image returned is the one that existed
			// before this render.
			renderingThread = new RenderingThread(this, renderingThread);
			renderingThread.start();
		}
		return image;
	}

	/**
	 * Tworzenie bufora + dodawanie zaznaczenia i obramowania
	 * @return image
	 */
	private BufferedImage syncPaint() {
		// Renders on the calling thread into the temporary buffer, then renews the object and back
		// images before the selection is added.
		if (!isPrinting() && PaintAction.doRenew()) {
			Graphics2D tempG2D = coordinateSystem.getTempG2D(renderingHints);
			renderObjects(tempG2D, coordinateSystem.getBoundary(), coordinateSystem.ratioXY, RenderMode.Screen, new AtomicBoolean(true), null, null, null, Double.NaN, false, false);
			tempG2D.dispose();
			coordinateSystem.renewObjectAndBackImages();
		}
		if (!PaintAction.doDragg())
			createBackImage();

		return coordinateSystem.getBackImage();
	}

	/**
	 * Sterowanie tworzeniem bufora
	 * @return image
	 */
	public BufferedImage paint() {
		// A zero-sized view yields null and touches no `PaintAction` state.
		if (coordinateSystem.getWidth() > 0 && coordinateSystem.getHeight() > 0) {
			return isPaintAsync ? asyncPaint() : syncPaint();
		} else
			return null;
	}

	public RenderingHints getRenderingHints() {
		return renderingHints;
	}

	public boolean isNiceRenderingHints() {
		return renderingHints == renderingHintsNice;
	}

	/**
	 * Requests a full re-render so that the new hints take effect on the next paint.
	 */
	public void setNiceRenderingHints(boolean isNiceRendering) {
		if (isNiceRendering) {
			renderingHints = renderingHintsNice;
		} else {
			renderingHints = renderingHintsUgly;
		}
		PaintAction.setMode(PaintAction.Mode.Renew);
	}

	public void setGraphicsDef(BaseGraphicsDef graphicsDef) {
		this.graphicsDef = graphicsDef;
	}

	public BaseGraphicsDef getGraphicsDef() {
		return graphicsDef;
	}

	/**
	 * `doRenew` here only clears a pending Renew back to Plain and does not request a new render.
	 */
	public void clearMap() {
		changedDescriptionsMap.clear();
		geometryArrayList.clear();
		graphicsItemStore.clear();
		PaintAction.doRenew();
	}

	public boolean glyphFactoryExists(String fontStyleName) {
		// Names are matched case-insensitively through upper-casing, so "arial" and "ARIAL" are
		// the same key.
		return glyphFactories.get(fontStyleName.toUpperCase()) != null;
	}

	public GlyphFactory getGlyphFactory(String fontStyleName) {
		return glyphFactories.get(fontStyleName.toUpperCase());
	}

	public List<GlyphFactory> getGlyphFactories() {
		// Returns a new list, so changes to it do not affect the registered factories.
		List<GlyphFactory> factories = new ArrayList<GlyphFactory>();
		Collection<GlyphFactory> factoriesList = glyphFactories.values();
		Iterator<GlyphFactory> iterator = factoriesList.iterator();
		while (iterator.hasNext()) {
			factories.add(iterator.next());
		}
		return factories;
	}

	public void setGlyphFactories(List<GlyphFactory> glyphFactories) {
		// Keyed by upper-cased factory name; a later factory with the same name replaces an
		// earlier one.
		for (int i = 0; i < glyphFactories.size(); i++)
			this.glyphFactories.put(glyphFactories.get(i).getName().toUpperCase(), glyphFactories.get(i));
	}

	public void addOrUpdateFontStyle(String fontStyleName, String font, int style) {
		// A new factory keeps the given spelling of its name but is stored under the upper-cased
		// key; an existing one is updated in place.
		GlyphFactory factory = glyphFactories.get(fontStyleName.toUpperCase());
		if (factory == null)
			glyphFactories.put(fontStyleName.toUpperCase(), new GlyphFactory(font, style, fontStyleName));
		else {
			factory.setStyle(style);
			factory.setFontName(font);
		}
	}

	private void removeGlyphFactory(String fontStyleName) {
		glyphFactories.remove(fontStyleName.toUpperCase());
	}

	public GlyphFactory getDefaultGlyphFactory() {
		return getGlyphFactory("DEFAULT");
	}

	public static float getLineWidth(double itemLineWidth, Layer layer, boolean isLineWidth, boolean isPrintout, double pixelInMeters) {
		// Example: a ByLayer width on a layer of 0.35 becomes 0.35. Without a layer it falls back
		// to 0.18.
		double lineWidth = (itemLineWidth == Const.BYLAYER_LINEWIDTH) ? ((layer != null) ? layer.width : 0.18) : itemLineWidth;
		if (!isPrintout) {
			if (lineWidth > 0.0) {
				if (!isLineWidth) {
					lineWidth = 0.0;
				} else {
					GraphicsBaseHeader header = GimDefaultImpl.getInstance().getDocument().header;
					// The document scale is divided by 1000: scale 500 gives 0.5, so a 0.35 width
					// becomes 0.175. Without a header the factor is 0.5.
					double scale = header != null ? GimDefaultImpl.getInstance().getScale() / 1000.0 : 0.5;
					lineWidth = scale * lineWidth;
				}
			} else {
				// Negative widths are pixel-based on screen: -0.5 at 5 pixels per metre becomes
				// 0.5 × 100 / 5 = 10. Zero stays zero.
				if (lineWidth != 0.0)
					lineWidth = -lineWidth * 100.0 / pixelInMeters;
			}
		} else {
			GraphicsBaseHeader header = GimDefaultImpl.getInstance().getDocument().header;
			double scale = header != null ? GimDefaultImpl.getInstance().getScale() / 1000.0 : 0.5;
			if (lineWidth > 0.0) {
				lineWidth *= scale;
			} else {
				// On print a negative width becomes -width × 100 × scale: -0.5 at scale 0.5 gives
				// 25.
				if (lineWidth != 0.0)
					lineWidth = -lineWidth * 100.0 * scale;

			}
		}
		return (float) lineWidth;
	}

	/**
	 * Zwraca wybrany kolor
	 * @param itemColor
	 * @param layer
	 * @param renderMode
	 * @return
	 */
	public static Color getColor(Color itemColor, Layer layer, RenderMode renderMode) {

		// Reads the singleton document's bag, not `this`. The inverse colour is the result when
		// `itemColor` is null or a layer colour is missing.
		Color retColor = GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem.getInverseColor();

		if (itemColor != null)
			if (itemColor.getRGB() == Const.LAYER_COLOR.getRGB()) {// kolor warstwy
				if (layer != null && layer.color != null)
					retColor = layer.color;
			} else
				retColor = itemColor;

		if (renderMode == RenderMode.Screen) {
			// On screen, the background marker becomes the actual background colour. A colour
			// equal to a non-white background is inverted so that it stays visible.
			if (retColor.getRGB() == Const.BACKGROUND_COLOR.getRGB()) {
				retColor = GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem.getBackgroundColor();
			} else
				if (retColor.getRGB() == GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem.getBackgroundColor().getRGB() && retColor.getRGB() != Color.WHITE.getRGB()) {
					// `~` flips the alpha bits too, but `new Color(int)` ignores them: 0xFF112233
					// gives opaque 0xEEDDCC.
					retColor = new Color(~(retColor.getRGB()));
				}
		} else
		if (renderMode == RenderMode.PrintColor) {
			if (retColor.getRGB() == Const.BACKGROUND_COLOR.getRGB())
				retColor = Color.WHITE;

			ActiveColorsMap colors = GimDefaultImpl.getInstance().getDocument().mapObjectBag.colorMapping;
			if (colors.size() > 0 && colors.isActive) {
				// The lookup and the result both pass through `Toolkit.reverseColor`, with the
				// alpha bits masked off before the lookup.
				Integer appliedColor = colors.get(Toolkit.reverseColor(retColor.getRGB() & 0x00FFFFFF));
				if (appliedColor != null)
					retColor = new Color(Toolkit.reverseColor(appliedColor).intValue());
			}

		} else {
			// Monochrome print: background and white map to white, and every other colour maps to
			// black.
			if (retColor.getRGB() == Const.BACKGROUND_COLOR.getRGB() || retColor.getRGB() == Color.WHITE.getRGB())
				retColor = Color.WHITE;
			else
				retColor = Color.BLACK;
		}
		return retColor;
	}

	public Color getToolColor() {
		Color backgroundColor = coordinateSystem.getBackgroundColor();
		// Weighted brightness 0.3 R + 0.59 G + 0.11 B. Below 135 the tool colour is white: black
		// gives 0, mid grey 128 gives 128, both white; pure white gives 255, black.
		return ((int) (backgroundColor.getRed() * .3 + backgroundColor.getGreen() * .59 + backgroundColor.getBlue() * .11)) < 135 ? Color.WHITE : Color.BLACK;
	}

	public float getHandleWidth() {
		// Converts the pixel width into map units of the current view.
		return (float) (handlePixelWidth * coordinateSystem.getOnePixelSize());
	}

	public TagStackControl getTagStackControl() {
		return tagStackControl;
	}

	public BasicStroke getHighlightStroke() {
		// Keeps the highlight a constant `highlightThickness` pixels at any zoom; returns null
		// without a coordinate system.
		return (coordinateSystem != null) ? new BasicStroke((float) (highlightThickness / coordinateSystem.ratioXY), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND) : null;
	}

	public BasicStroke getThinStroke(float ratio) {
		// One pixel divided by `ratio`: a ratio of 2 gives a half-pixel line in map units.
		return (coordinateSystem != null) ? new BasicStroke((float) (1.0 / (coordinateSystem.ratioXY * ratio)), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND) : null;
	}

	public void dispose() {
	}

	public boolean isPrinting() {
		return isPrinting;
	}

	public void setPrinting(boolean isPrinting) {
		this.isPrinting = isPrinting;
	}

	public void activateCustomPrintColors() {
		setCustomPrintColors(true);
	}

	public void deactivateCustomPrintColors() {
		setCustomPrintColors(false);
	}

	private void setCustomPrintColors(boolean flag) {
		// Read by `getColor` in PrintColor mode.
		colorMapping.isActive = flag;
	}

	public boolean isAnyRasterWithinArea(Area area) {
		// Uses a bounding-box test first and the exact area test only when the boxes overlap. Only
		// raster items on active layers count, and the scan stops at the first hit.
		boolean isRasterFound = false;
		if (geometryArrayList != null && geometryArrayList.size() > 0 && area != null) {
			Boundary areaBoundary = new Boundary(area.getBounds2D());
			GraphicsItem item = null;
			Lock lock = geometryArrayList.getReadLock();
			lock.lock();
			for (int idxObj = geometryArrayList.size() - 1; idxObj >= 0 && !isRasterFound; idxObj--) {
				item = geometryArrayList.get(idxObj);
				if ((item instanceof RasterItem) && item.isLayerActive()) {
					Boundary itemBoundary = item.getBoundary();
					if (itemBoundary != null) {
						if (itemBoundary.intersects(areaBoundary))
							isRasterFound = itemBoundary.intersects(area);
					}
				}
			}
			lock.unlock();
		}
		return isRasterFound;
	}

	public boolean isAnyTransparentRasterWithinArea(Area area) {
		// Same scan as `isAnyRasterWithinArea`, but a hit also needs the `RF_TRANSPARENT` bit set
		// in the raster's flag.
		boolean isRasterFound = false;
		if (geometryArrayList != null && geometryArrayList.size() > 0 && area != null) {
			Boundary areaBoundary = new Boundary(area.getBounds2D());
			GraphicsItem item = null;
			Lock lock = geometryArrayList.getReadLock();
			lock.lock();
			for (int idxObj = geometryArrayList.size() - 1; idxObj >= 0 && !isRasterFound; idxObj--) {
				item = geometryArrayList.get(idxObj);
				if ((item instanceof RasterItem) && item.isLayerActive()) {

					Boundary itemBoundary = item.getBoundary();
					if (itemBoundary != null) {
						if (itemBoundary.intersects(areaBoundary)) {
							isRasterFound = itemBoundary.intersects(area) && (((RasterItem) item).flag & RasterItem.Flag.RF_TRANSPARENT.getValue()) != 0;
						}
					}
				}
			}
			lock.unlock();
		}
		return isRasterFound;
	}

}
