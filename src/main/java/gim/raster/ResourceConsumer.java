package gim.raster;

import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.core.FlaggedBoundary;
import gim.raster.mappedimage.MappedImageFactory;
import gim.tools.ViewChangedListener;
import gim.wms.WMSBoundingBox;
import gim.wms.WMSDef;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.Holder;

/**
 * Klasa, która na podstawie aktualnego boundary aktualizuje na żywo rastry WMS rysowane na mapie.
 * Korzysta z wewnętrznej kolejki źródeł WMS, obsługiwanej przez osobny wątek.
 */
public class ResourceConsumer implements ViewChangedListener {
	private static final Logger log = Logger.getLogger(ResourceConsumer.class.getPackage().getName());

	// kontener na rastrowe tła przeznaczone do druku
	public List<RasterItem> tempRasters = new ArrayList<>();

	/** flaga ozn. czy producent zakończył zadania, czy nie */
	private boolean isQueueEmpty = false;
	/** aktualny boundary - niewybejtowane współrzędne min, max w metrach */
	private Boundary boundary = null;
	/** kolejka źródeł WMS do pobrania */
	private Queue<Source> wmsSources = new LinkedList<>();
	/** aktualny thread pobierający obrazy z serwera */
	private ImageProducer imageProducer = null;

	/**
	 * Collects the definitions of the document's WMS sources, skipping any source that is not a
	 * SourceWMS.
	 */
	public Collection<WMSDef> getSources() {
		List<WMSDef> list = new ArrayList<>();
		Collection<Source> collection = GimDefaultImpl.getInstance().getDocument().mapObjectBag.wmsSources;
		for (Source source : collection) {
			if (source instanceof SourceWMS) {
				list.add(((SourceWMS) source).getWMSDef());
			}
		}
		return list;
	}

	/**
	 * Background thread that drains the source queue once for the screen. Its wms filter is set
	 * when the thread is created and dropped by setWMSes when a refill asks for other sources.
	 */
	private class ImageProducer extends Thread {
		private WMSDef wms;
		
		public ImageProducer(WMSDef wms) {
			this.wms = wms;
		}

		@Override
		public void run() {
			try {
				// Start and finish are announced only when there is queued work.
				if (wmsSources.size() > 0) {
					GimDefaultImpl.application.notifyWMSFetcherStarted();
					try {
						generateItems(MapObjectBag.RenderMode.Screen);
					} finally {
						GimDefaultImpl.application.notifyWMSFetcherFinished();
					}
				}
			}
			catch (Exception e) {
				log.log(Level.WARNING, "B\u0142\u0105d pobierania danych z WMS-a", e);
			}
		}
	}
	
	private void produceImage(Source source, Boundary boundary, int width, int height) {
		source.produce(boundary, width, height);
	}

	/**
	 * Polls the queue until it is empty. In Screen mode the boundary and size are re-read before
	 * each source, so a view change during the loop applies to later sources. In other modes,
	 * width and height stay 0 and the last set boundary is used.
	 */
	public void generateItems(MapObjectBag.RenderMode mode) {
		do {
			int width = 0;
			int height = 0;
			if (mode == MapObjectBag.RenderMode.Screen) {
				setBoundary(GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem.getBoundary());
				width = GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem.getWidth();
				height = GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem.getHeight();
			}

			SourceWMS source = (SourceWMS) getWmsSource();
			// A polled source whose definition differs from the producer's non-null wms is removed
			// from the queue without being produced.
			if (source != null && (imageProducer.wms == null || source.getWMSDef().equals(imageProducer.wms))) {
				produceImage(source, boundary, width, height);
			}
		} while (!isDrained());
	}

	/**
	 * Under the lock of setWMSes: an empty queue marks the producer finished, so a queue refilled
	 * from then on gets a new producer instead of one that is about to end.
	 */
	private synchronized boolean isDrained() {
		isQueueEmpty = wmsSources.isEmpty();
		return isQueueEmpty;
	}

	/**
	 * Synchronized with setWMSes so a poll never sees a half-refilled queue. Returns null when the
	 * queue is empty.
	 */
	public synchronized Source getWmsSource() {
		return wmsSources.poll();
	}

	/**
	 * Replaces the queue contents. A producer that is still draining the queue picks up the new
	 * entries; its wms filter is dropped unless it equals wms, so it fetches what either refresh
	 * asked for.
	 */
	public synchronized void setWMSes(List<Source> wmsSources, WMSDef wms) {
		this.wmsSources.clear();
		for (int i = 0; i < wmsSources.size(); i++) {
			this.wmsSources.add(wmsSources.get(i));
		}
		
		if (imageProducer == null || !imageProducer.isAlive() || isQueueEmpty) {
			isQueueEmpty = false;
			imageProducer = new ImageProducer(wms);
			imageProducer.start();
		} else if (wms == null || !wms.equals(imageProducer.wms)) {
			imageProducer.wms = null;
		}
	}

	public void viewChanged(FlaggedBoundary newBoundary, FlaggedBoundary oldBoundary) {
		GimDefaultImpl.getInstance().getDocument().refreshWMSes(null);
	}

	public Boundary getBoundary() {
		return boundary;
	}

	public void setBoundary(Boundary boundary) {
		this.boundary = boundary;
	}

	/**
	 * Metoda, która zapisuje na dysku rastry w postaci png i zapisuje je w bazie obiektów jako tymczasowe. Potem są
	 * użyte do druku i wykasowane wraz z końcem druku.
	 */
	public void insertPrintTempRasters() {
		// Saem rastry na dysk z obrazkami i zapisujem w bazie jako tymczasowe
		Collections.sort(GimDefaultImpl.getInstance().getDocument().mapObjectBag.wmsSources);
		// The list was just sorted with compareTo, so rasters are inserted from the highest
		// hierarchy down. Sources without a raster compare equal to everything. Every entry is
		// cast to SourceWMS.
		List<Source> wmses = GimDefaultImpl.getInstance().getDocument().mapObjectBag.wmsSources;
		for (int i = 0; i < wmses.size(); i++) {
			RasterItem raster = ((SourceWMS) wmses.get(i)).getRaster();
			if (raster != null) {
				raster.saveToDisk();
				// The insert call writes the new record id into gen, which starts at 0.
				Holder<Long> gen = new Holder<>();
				gen.value = 0L;
				GimDefaultImpl.getInstance().insertOrUpdateRaster(raster.getMetaInfo(), raster.hierarchy, raster.color == null ? 0 : raster.color.getRGB(), raster.lineWidth,
						raster.layer.name, raster.x, raster.y, raster.pointSizeInX, raster.pointSizeInY, raster.angle,
						raster.width, raster.height, raster.getFilePath(), raster.transparentColor, raster.flag, gen, true, null);

				// Teraz tworzymy sterczynkę i wrzucamy do kontenera
				Holder<RasterItem> rasterTemp = new Holder<RasterItem>();
				// The raster is reloaded by that id, then given the image from the saved file and
				// the boundary of the screen raster.
				GimDefaultImpl.getInstance().find(gen.value.longValue(), rasterTemp);
				if (rasterTemp.value != null) {
					rasterTemp.value.setImage(rasterTemp.value.loadImage(raster.getFilePath()));
					rasterTemp.value.setBoundary(raster.getBoundary());
					tempRasters.add(rasterTemp.value);
				}
			}
		}
	}

	public boolean isEmpty() {
		return (tempRasters == null || tempRasters.isEmpty());
	}

	/**
	 * Deletes each temporary file and its record, then empties the list.
	 */
	public void deletePrintTempRasters() {
		for (int i = 0; i < tempRasters.size(); i++) {
			RasterItem ras = tempRasters.get(i);
			File file = new File(ras.getFilePath());
			if (file.exists())
				file.delete();

			GimDefaultImpl.getInstance().deleteHandent(ras.handent);
		}
		tempRasters.clear();
		System.gc();
	}

	/**
	 * <p>
	 * The enum TailStoreMode
	 * </p>
	 * Describues the way the tail images are composed.
	 * 
	 */
	public enum TailStoreMode {
		// store each tail image separately
		CHUNK,
		// store a row of tail images as one image
		ROW,
		// store one large image at the end
		WHOLE
	}

	/**
	 * <p>
	 * <b>Description:</b><br/>
	 * Add tail image as RasterItem. RasterItem is only used for internal use and it is not added to document
	 * mapObjectBag collections.
	 * </p>
	 * 
	 * @param tailImage - image to add as RasterItem
	 * @param tailBoundary - boundary of the image provided
	 */
	private void addTempRaster(Image tailImage, Boundary tailBoundary) {
		// Tail rasters go into the document's WMS drawer list, the same list that is cleared
		// before printing. They use the "$%_WMS" layer.
		RasterItem rasterItem = new RasterItem(tailBoundary, GimDefaultImpl.getInstance().getDocument().mapObjectBag.layers.get("$%_WMS"), tailImage,
				false);
		GimDefaultImpl.getInstance().getDocument().getWmsDrawer().tempRasters.add(rasterItem);
	}

	/**
	 * <p>
	 * <b>Description:</b><br/>
	 * Get images for WMSes for printing at the given scale.
	 * This also check the maximum size allowed by WMS servers.
	 * The map can be split into separate tiles if needed.
	 * </p>
	 * 
	 * @param wmsSources - collection to check
	 * @param printBoundary - printing boundary
	 * @param scale - printing scale
	 * @param DPI - printing resolution
	 * @param tailMode - the way the tail images are composed
	 * @throws Exception 
	 */
	public void generateImagesForPrint(List<Source> wmsSources, Boundary printBoundary, double scale, int DPI, TailStoreMode tailMode) throws Exception {
		// size of tile at which WMS server error in requests
		int maxWidthPx = Integer.MAX_VALUE;
		int maxHeightPx = Integer.MAX_VALUE;
		// get image bounds of WMS servers
		GimDefaultImpl.application.notifyWMSFetcherStarted();
		// Takes the smallest limit over all switched-on printable sources, so one tile size fits
		// every server. A missing limit is probed once with a 16384 upper bound and stored in the
		// WMSDef, so later prints skip the probe. If no server reports a limit, the maxima stay
		// Integer.MAX_VALUE and the whole print is a single tile.
		for (int i = 0; i < wmsSources.size(); i++) {
			SourceWMS wmsSource = (SourceWMS)wmsSources.get(i);
			if (wmsSource.isOn()) {
				WMSDef wmsDef = wmsSource.getWMSDef();
				if (wmsDef.printable) {
					if (wmsDef.maxWidth == 0 || wmsDef.maxHeight == 0) {
						int size = wmsSource.getClient().getMaxSize(wmsSource, new WMSBoundingBox(wmsDef.coordinateSystem, printBoundary.xMin, printBoundary.yMin, printBoundary.xMax, printBoundary.yMax), 16384);
						if (size != 0) {
							wmsDef.maxWidth = size;
							wmsDef.maxHeight = size;
						}
					}
					if (wmsDef.maxWidth > 0 && wmsDef.maxHeight > 0) {
						maxWidthPx = Math.min(maxWidthPx, wmsDef.maxWidth);
						maxHeightPx = Math.min(maxHeightPx, wmsDef.maxHeight);
					}
				}
			}
		}
		GimDefaultImpl.application.notifyWMSFetcherFinished();

		// transform max/min bounds to screen coordinates
		
		double DotsPerMM = DPI / 25.4;
		// Distance over scale is taken as millimetres on paper and multiplied by dots per mm.
		// Example: getXdist 500000, scale 1000 and DPI 254 give 10 dots per mm and a width of
		// 5000.
		int width = (int)Math.round(printBoundary.getXdist() / scale * DotsPerMM);
		int height = (int)Math.round(printBoundary.getYdist() / scale * DotsPerMM);
		
		// clear previous tail images
		
		GimDefaultImpl.getInstance().getDocument().getWmsDrawer().tempRasters.clear();

		// get the list of tails
		int horTailCount = width / maxWidthPx;
		// Full tiles plus a remainder. Example: width 5000 with maxWidthPx 2048 gives 2 full tiles
		// and a rest of 904 px.
		int horTailRestPx = width - horTailCount * maxWidthPx;
		int verTailCount = height / maxHeightPx;
		int verTailRestPx = height - verTailCount * maxHeightPx;
		// screen scale
		double horScale = printBoundary.getXdist() / width;
		double verScale = printBoundary.getYdist() / height;
		Graphics2D tailImageG2d = null;
		BufferedImage tailImage = null;
		// Both loops run to the count inclusive. The last index takes the remainder and is skipped
		// when that is 0. Rows are taken from the top, so Y runs down from yMax while X runs up
		// from xMin.
		for (int verIdx = 0; verIdx <= verTailCount; verIdx++) {
			int tailHeightPx = (verIdx != verTailCount ? maxHeightPx : verTailRestPx);
			if (tailHeightPx == 0) continue;
			// get Y range of geographical boundary
			int yTailMinPx = verIdx * maxHeightPx;
			int yTailMaxPx = yTailMinPx + tailHeightPx;
			double yTailMaxMeter = printBoundary.yMax - yTailMinPx * verScale;
			double yTailMinMeter = yTailMaxMeter - tailHeightPx * verScale;
			for (int horIdx = 0; horIdx <= horTailCount; horIdx++) {
				int tailWidthPx = (horIdx != horTailCount ? maxWidthPx : horTailRestPx);
				if (tailWidthPx == 0) continue;
				// get X range of geographical boundary
				int xTailMinPx = horIdx * maxWidthPx;
				int xTailMaxPx = xTailMinPx + tailWidthPx;
				double xTailMinMeter = printBoundary.xMin + xTailMinPx * horScale;
				double xTailMaxMeter = xTailMinMeter + tailWidthPx * horScale;
				for (int i = 0; i < wmsSources.size(); i++) {
					SourceWMS wmsSource = (SourceWMS)wmsSources.get(i);
					if (wmsSource.isOn()) {
						WMSDef wmsDef = wmsSource.getWMSDef();
						// Sources whose limit is still 0 after probing are left out of the print.
						if (wmsDef.printable && wmsDef.maxWidth > 0 && wmsDef.maxHeight > 0) {
							// get tile geographical bounds
							WMSBoundingBox box = new WMSBoundingBox(wmsDef.coordinateSystem, xTailMinMeter, yTailMinMeter, xTailMaxMeter, yTailMaxMeter);
							GimDefaultImpl.application.notifyWMSFetcherStarted();
							Image tempImage2 = wmsSource.getClient().getMapImage(wmsDef.imageFormat, box, wmsSource, tailWidthPx, tailHeightPx, DPI);
							GimDefaultImpl.application.notifyWMSFetcherFinished();
							if (tempImage2 != null) {
								// The tile image is created only when the first image for it
								// arrives, so a tile or row with no images adds no raster. It
								// starts white, and each later source is drawn over the earlier
								// ones in list order.
								if (tailImageG2d == null) {
									int tailImageWidth = 0;
									int tailImageHeight = 0;
									switch (tailMode) {
									case CHUNK:
										// only one image
										tailImageWidth = tailWidthPx;
										tailImageHeight = tailHeightPx;
										break;
									case ROW:
										// hold all columns
										tailImageWidth = width;
										tailImageHeight = tailHeightPx;
										break;
									case WHOLE:
										// hold entire screen size
										tailImageWidth = width;
										tailImageHeight = height;
										break;
									}
									// create tail image
									tailImage = MappedImageFactory.createCompatibleMappedImage(tailImageWidth, tailImageHeight, BufferedImage.TYPE_3BYTE_BGR);
									// get graphics
									tailImageG2d = tailImage.createGraphics();
									tailImageG2d.setColor(Color.WHITE);
									tailImageG2d.fillRect(0, 0, tailImage.getWidth(), tailImage.getHeight());
								}
								// draw into tail image according to type
								switch (tailMode) {
								case CHUNK:
									tailImageG2d.drawImage(tempImage2, 0, 0, null);
									break;
								case ROW:
									// ROW places each tile at its x offset within the full-width
									// row. WHOLE places it at its x and y offset on the page.
									tailImageG2d.drawImage(tempImage2, xTailMinPx, 0, xTailMaxPx, tailHeightPx, 0, 0, tailWidthPx, tailHeightPx, null);
									break;
								case WHOLE:
									tailImageG2d.drawImage(tempImage2, xTailMinPx, yTailMinPx, xTailMaxPx, yTailMaxPx, 0, 0, tailWidthPx, tailHeightPx, null);
									break;
								}
								// Drops the reference to the fetched image before the next
								// request.
								tempImage2 = null;
							}
						}
					}
				}
				// check if all WMSes loaded for the tile and make RasterItem
				if (tailMode == TailStoreMode.CHUNK && tailImageG2d != null) {
					// In CHUNK mode each tile becomes its own raster with the tile's bounds.
					tailImageG2d.dispose();
					tailImageG2d = null;
					if (tailImage != null) {
						addTempRaster(tailImage, new Boundary(xTailMinMeter, yTailMinMeter, xTailMaxMeter, yTailMaxMeter));
						tailImage = null;
					}
				}
			}
			// check if we have to store a ROW of images
			if (tailMode == TailStoreMode.ROW) {
				// In ROW mode the stored row spans the full print width.
				if (tailImageG2d != null) {
					tailImageG2d.dispose();
				}
				tailImageG2d = null;
				if (tailImage != null) {
					addTempRaster(tailImage, new Boundary(printBoundary.xMin, yTailMinMeter, printBoundary.xMax, yTailMaxMeter));
					tailImage = null;
				}
			}
		}
		// WHOLE stores one raster for the whole print boundary after all tiles are drawn.
		if (tailMode == TailStoreMode.WHOLE && tailImageG2d != null) {
			tailImageG2d.dispose();
			tailImageG2d = null;
			if (tailImage != null) {
				addTempRaster(tailImage, printBoundary);
				tailImage = null;
			}
		}
	}
}
