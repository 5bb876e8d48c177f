package gim.raster;

import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.core.Layer;
import gim.core.Layers;
import gim.graph.AreaExt2D;
import gim.graph.GraphicsItem;
import gim.graph.PointExt2D;
import gim.meta.GiDocument;
import gim.meta.MainMetaInfo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;

/**
 * Klasa obiektu rastrowego
 *
 */
public class RasterItem extends GraphicsItem {

    /** 
     * Logger przeznaczony do debug'owania
     */
    private static final Logger log = Logger.getLogger(RasterItem.class.getPackage().getName()); 

	/** Aktualny stan licznika wygenerowanych plikow tymczasowych */
	private int counter=0;

    /**
     * Enumerator -- Flagi znajdujace sie w parametrze (flags), opisujace format pliku z rasterem.
     */
    public enum Flag {
    	/** 
    	 * Nie ma takiej flagi
    	 */
    	INVALID   (0), 
		/** 
		 * Jesli tylko ta flaga jest ustawiona, rastry beda sie wyswietlac 
		 */
		RF_VISIBLE(0x001),
		/** 
		 * Ustawienie transparentnosci rastra (oraz koloru transparentnego w polu trans_col) 
		 */
		RF_TRANSPARENT(0x002),
		/** 
		 * Maska orientacji obrazu. 
		 * zeby sprawdzic, czy raster ma ustawiona jakas orientacje, mozna 
		 * uzyc wyrazenia (flags & RF_ORIENT_MASK).
		 * Zeby ustawic jakas orientacje, trzeba wyzerowac pole RF_ORIENT_MASK 
		 * i ustawic jedna z ponizszych wartosci, tzn. przez: 
		 * flags = (flags & (~RF_ORIENT_MASK)) | RF_ORIENT_xxx 
		 */
		RF_ORIENT_MASK(0xF00), 
		/** 
		 * Left/top of layout left/top of width
		 */
		RF_ORIENT_LTOP_CLEFT(0x100),
		/** 
		 * Left/top of layout right/top of width
		 */
		RF_ORIENT_LTOP_CRIGHT(0x200),
		/** 
		 * Left/top of layout right/bottom of width
		 */
		RF_ORIENT_LBOTTOM_CRIGHT(0x300),
		/** 
		 * Left/top of layout left/bottom of width
		 */
		RF_ORIENT_LBOTTOM_CLEFT(0x400),
		/** 
		 * Left/top of layout left/top of height
		 */
		RF_ORIENT_LLEFT_CTOP(0x500),
		/** 
		 * Left/top of layout right/top of height
		 */
		RF_ORIENT_LRIGHT_CTOP(0x600),
		/** 
		 * Left/top of layout right/bottom of height
		 */
		RF_ORIENT_LRIGHT_CBOTTOM(0x700),
		/** 
		 * Left/top of layout left/bottom of height
		 */
		RF_ORIENT_LLEFT_CBOTTOM(0x800);
		
		/**
		 * Wartosc flagi
		 */
        private final int value;

        /**
        * Kostruktor klasy typu
        * @param value Wartosc typu
        */
        private Flag(int value) {
            this.value = value;
        }

        /**
        * Zwraca wartosc okreslajaca flage
        * @return Wartosc opisujaca typ
        */
        public int getValue(){
            return value;
        }
    }

	/** Obraz rastra */
	public Image image;
	/**
	 * Sciezka do pliku z obrazem rastra
	 */
	protected String filePath;
	/** Współrzędna X punktu wypadowego obrazu rastrowego */
	public double x;
	/** Współrzędna Y punktu wypadowego obrazu rastrowego */
	public double y;
	/** Punktowy rozmiar obrazu w osi X */
	public double pointSizeInX;
	/** Punktowy rozmiar obrazu w osi Y */
	public double pointSizeInY;
	/** Kąt orientacji rastra */
	public double angle;
	/** Rzeczywistara szerokość oryginalnego obrazu */
	public int width;
	/** Rzeczywistara wysokość oryginalnego obrazu */
	public int height;
	/** Kolor wybrany jako kolor dla tła rastra */
	public int transparentColor;
	/** Flagi rastra */
	public int flag;
	/** Grubość linii konturu */
	public int lineWidth;

	/** Zmienna decydująca, czy raster jest rysowany przez aplikację zamiast z obrazu */
    public boolean isAppDrawingRaster;

	/**
	 * Konstruktor klasy rastra
	 * W odróżnieniu od bazowego konstruktora, ten jako parametry przyjmuje tylko 
	 * warstwę zdefiniowaną tekstowo
	 * @param handent
	 * @param metaInfo
	 * @param objectName
	 * @param layerName
	 * @param hierarchy
	 * @param color
	 * @param lineWidth
	 * @param x
	 * @param y
	 * @param pointSizeInX
	 * @param pointSizeInY
	 * @param angle
	 * @param width
	 * @param height
	 * @param filePath
	 * @param transparentColor
	 * @param flag
	 * @param isAppDrawingRaster
	 */
	public RasterItem(long handent, MainMetaInfo metaInfo, String objectName, String layerName, int hierarchy, 
	          int color, int lineWidth, double x, double y, double pointSizeInX, double pointSizeInY, double angle, 
	          int width, int height, String filePath, int transparentColor, int flag, boolean isAppDrawingRaster) {
		set(handent, metaInfo, objectName, layerName, hierarchy, color, lineWidth, x, y, pointSizeInX, pointSizeInY,
				angle, width, height, filePath, transparentColor, flag, isAppDrawingRaster);
	}
	
	/**
	 * Ustawia pola obiektu rastra
	 * @param handent
	 * @param metaInfo
	 * @param objectName
	 * @param layerName
	 * @param hierarchy
	 * @param color
	 * @param lineWidth
	 * @param x
	 * @param y
	 * @param pointSizeInX
	 * @param pointSizeInY
	 * @param angle
	 * @param width
	 * @param height
	 * @param filePath
	 * @param transparentColor
	 * @param flag
	 * @param isAppDrawingRaster
	 */
	protected void set(long handent, MainMetaInfo metaInfo, String objectName, String layerName, int hierarchy, 
			int color, int lineWidth, double x, double y, double pointSizeInX, double pointSizeInY, double angle, 
			int width, int height, String filePath, int transparentColor, int flag, boolean isAppDrawingRaster) {
	    // The layer is resolved by name in the current document, and the boundary is passed as
	    // null. createShallowCopy sets it right after construction.
	    super.set(handent, metaInfo, objectName, GimDefaultImpl.getInstance().getDocument().mapObjectBag.layers.get(layerName), hierarchy, color, null);
	    this.lineWidth = lineWidth;
		this.x = x;
		this.y = y;
		this.pointSizeInX = pointSizeInX;
		this.pointSizeInY = pointSizeInY;
		this.angle=angle;
		this.width = width;
		this.height = height;
		this.filePath = filePath;
		this.transparentColor = transparentColor;
		this.flag = flag;
        this.isAppDrawingRaster = isAppDrawingRaster;
	}

	/**
	 * Metoda tworzaca i zwraca obiekt rastra
	 * @param handent
	 * @param metaInfo
	 * @param objectName
	 * @param layerName
	 * @param hierarchy
	 * @param color
	 * @param lineWidth
	 * @param x
	 * @param y
	 * @param pointSizeInX
	 * @param pointSizeInY
	 * @param angle
	 * @param width
	 * @param height
	 * @param filePath
	 * @param transparentColor
	 * @param flag
	 * @param image
	 * @param isAppDrawingRaster
	 * @return Zwraca utworzony obiekt rastrowy
	 */
	public static RasterItem createShallowCopy(long handent, MainMetaInfo metaInfo, String objectName, String layerName, 
	          int hierarchy, int color, int lineWidth, double x, double y, double pointSizeInX, double pointSizeInY, 
	          double  angle, int width, int height, String filePath, int transparentColor, int flag, 
	          Image image, boolean isAppDrawingRaster){
		RasterItem item = new RasterItem(handent, metaInfo, objectName, layerName, hierarchy, color, lineWidth, 
				x, y, pointSizeInX, pointSizeInY, angle, width, height, filePath, transparentColor, flag, 
				isAppDrawingRaster);
		// The boundary depends on the fields set by the constructor, so it must be computed after
		// them.
		item.setBoundary(item.createBoundary()); // createBoundary zwraca obiekt Boundary
		item.image = image;
		return item;
	}

    /**
     * Metoda aktualizująca
     * @param handent
     * @param metaInfo
     * @param objectName
     * @param layerName
     * @param hierarchy
     * @param color
     * @param lineWidth
     * @param x
     * @param y
     * @param pointSizeInX
     * @param pointSizeInY
     * @param angle
     * @param width
     * @param height
     * @param filePath
     * @param transparentColor
     * @param flag
     * @param isAppDrawingRaster
     */
    public void update(long handent, MainMetaInfo metaInfo, String objectName, String layerName, int hierarchy, 
            int color, int lineWidth, double x, double y, double pointSizeInX, double pointSizeInY, double angle, int width, 
            int height, String filePath, int transparentColor, int flag, boolean isAppDrawingRaster){
        set(handent, metaInfo, objectName, layerName, hierarchy, color, lineWidth, x, y, pointSizeInX, pointSizeInY, angle, 
                width, height, filePath, transparentColor, flag, isAppDrawingRaster);
        // Unlike create, the path is not checked for null or empty before loading here.
        if (!isAppDrawingRaster)
            image = loadImage(filePath);
    }
	
	/**
	 * Metoda tworzaca obiekt rastra z podanymi parametrami
	 * @param handent
	 * @param metaInfo
	 * @param objectName
	 * @param layerName
	 * @param hierarchy
	 * @param color
	 * @param lineWidth
	 * @param x
	 * @param y
	 * @param pointSizeInX
	 * @param pointSizeInY
	 * @param angle
	 * @param width
	 * @param height
	 * @param filePath
	 * @param transparentColor
	 * @param flag
	 * @param isAppDrawingRaster
	 * @return Zwraca utworzony obiekt rastrowy
	 */
	public static RasterItem create(long handent, MainMetaInfo metaInfo, String objectName, String layerName, 
	          int hierarchy, int color, int lineWidth, double x, double y, double pointSizeInX, double pointSizeInY, 
	          double angle, int width, int height, String filePath, int transparentColor, int flag, 
	          boolean isAppDrawingRaster){
		RasterItem item = createShallowCopy(handent, metaInfo, objectName, layerName, hierarchy, color, lineWidth, x, y, 
		        pointSizeInX, pointSizeInY, angle, width, height, filePath, transparentColor, flag, null, isAppDrawingRaster);
		// Application-drawn rasters never load a file. A null or empty path leaves image null.
		if (!item.isAppDrawingRaster)
			if (filePath != null && filePath.length() > 0){
				item.image = item.loadImage(filePath);
			}
		return item;
	}

	/**
	 * Konstruktor rastra
	 * @param boundary Obwiednia rastra
	 * @param layer Warstwa, na której leży raster
	 * @param image Obiekt rastra
	 */
    public RasterItem(Boundary boundary, Layer layer, Image image, boolean isAppDrawingRaster) {
		setBoundary(boundary);
		this.layer=layer;
        this.image = image;
        // This constructor sets only the visible flag, so there is no transparency and no
        // orientation. The point fields stay 0.
        flag=Flag.RF_VISIBLE.getValue();
        this.isAppDrawingRaster = isAppDrawingRaster;
    }

	/**
	 * Konstruktor obiektu rastrowego
	 *
	 * @param boundary Obwiednia
	 * @param image Obiekt obrazu
	 */
    public RasterItem(Boundary boundary, Image image, boolean isAppDrawingRaster) {
        this(boundary, null, image, isAppDrawingRaster);
    }


	/**
	 * Generuje nowy obraz na podstawie pixeli pliku PNG.
	 * 
	 * @param filePath
	 *            Sciezka do pliku PNG z obrazem.
	 * @return BufferedImage generowany na podstawie pixeli pliku PNG.
	 */
	private BufferedImage loadPNG(String filePath) {
		BufferedImage bufferedImage = null;
		Image tmpImage = null;
		try {
			tmpImage = ImageIO.read(new File(filePath));
		} catch (Exception e) {
			e.printStackTrace();
		}

		bufferedImage = new BufferedImage(tmpImage.getWidth(null), tmpImage
				.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);

		// Draw the image on to the buffered image
		Graphics2D g2d = bufferedImage.createGraphics();
		g2d.drawImage(tmpImage, null, null);
		g2d.dispose();

		return (bufferedImage);
	}

	/**
	 * Generuje nowy obraz na podstawie pixeli pliku wejściowego.
	 * 
	 * @param fileName
	 *            Sciezka do pliku z obrazem.
	 * @return BufferedImage generowany na podstawie pixeli pliku wejściowego.
	 */
	public BufferedImage loadImage(String fileName) {
		BufferedImage bufferedImage = null;
		try {
			// Any failure is only printed, and the result may then be null. The conversion to
			// 3-byte BGR drops any alpha channel.
			BufferedImage tmpImage = JAI.create("FileLoad", fileName).getAsBufferedImage();
			bufferedImage = new BufferedImage(tmpImage.getWidth(), tmpImage
					.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
	 	     Graphics2D g2d = bufferedImage.createGraphics();
			 g2d.drawImage(tmpImage, null, null);
			 g2d.dispose();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (bufferedImage);
	}


	/**
	 * Metoda zmieniajaca warstwe
	 * @param layer Nowa warstwa
	 */
	public void setLayer(Layer layer) {
		this.layer=layer;
	}
	
	/**
	 * Metoda zwracajaca warstwe
	 * @return Warstwa
	 */
	public Layer getLayer() {
		return layer;
	}

	/**
	 * Metoda zwracajaca obiekt obrazu
	 * @return Obiekt gotowego obrazu
	 */
	public Image getImage(){
		return image;
	}
	
	/**
	 * Metoda ustawiajaca obraz
	 * @param image Obraz
	 */
	public void setImage(Image image){
		this.image=image;
	}
	
	/**
	 * Metoda zwracająca hierarchię
	 * @return Hierarchia
	 */
	public int getHierarchy() {
		return hierarchy;
	}

	/**
	 * This returns a Toolkit image built from a filtered producer, not a BufferedImage, so it must
	 * not be cast back.
	 */
	private Image makeColorTransparent(BufferedImage im, final int color) {
		ImageFilter filter = new RGBImageFilter() {
		
			// the color we are looking for... Alpha bits are set to opaque
			public int markerRGB = color | 0xFF000000;
		
			@Override
			public int filterRGB(int x, int y, int rgb) {
				// Alpha is forced opaque on both sides, so only RGB is compared. A matching pixel
				// keeps its RGB but gets alpha 0.
				if ((rgb | 0xFF000000) == markerRGB) {
					// Mark the alpha bits as zero - transparent
					return 0x00FFFFFF & rgb;
				} else {
					// nothing to do
					return rgb;
				}
			}
		};
		
		ImageProducer ip = new FilteredImageSource(im.getSource(), filter);
		return Toolkit.getDefaultToolkit().createImage(ip);
	}

    private int getQualityRatio(double srcSizeInDots, double dstSizeInMeters, MapObjectBag.RenderMode renderMode){
        final int minDPI = 250;
        int qualityRatio = 1;
        // The ratio stays 1 on screen, for an empty source, for a missing path and for any file
        // whose path does not end in ".wmf" (compared case-insensitively).
        if (renderMode != MapObjectBag.RenderMode.Screen)
            if (srcSizeInDots > 0.0)
                if (filePath != null){
                    int pathLen = filePath.length();
                    if (pathLen > 4 && filePath.substring(pathLen - 4,pathLen).toLowerCase().equals(".wmf")){
                        double scale = GimDefaultImpl.getInstance().getScale() / 1000.0;
                        // This is the resolution the source would have on output. If it falls
                        // below minDPI, each source pixel is expanded by a whole factor. For
                        // example, 100 DPI gives ceil(250 / 100) = 3.
                        double thisDPI = (srcSizeInDots / dstSizeInMeters) * scale * 25.4;
                        if (thisDPI < minDPI)
                            qualityRatio = (int)Math.ceil(minDPI / thisDPI);
                    }
                }
        return qualityRatio;    
    }
    
    /**
     * This draws the source rectangle in tiles no larger than maxSideSize, each upsampled by the
     * quality ratio. Source bounds are inclusive pixel indices.
     */
    public void chunkyDraw(Graphics2D g2D, MapObjectBag.RenderMode renderMode,
                           int xSrcImgMin, int ySrcImgMin, int xSrcImgMax, int ySrcImgMax,
                           double xDstDevMin, double yDstDevMin, double xDstDevMax, double yDstDevMax,
                           boolean isAppDrawing){
        // The tile side is capped at 3000 px on screen and 1024 px for other render modes.
        final int maxSideSize = (renderMode == MapObjectBag.RenderMode.Screen) ? 3000 : 1024;
        final double multiplier = 1000000.0;
        final double precision = 1.0E-6;
        AffineTransform savedAt = g2D.getTransform();
        int horSrcImageSize = xSrcImgMax - xSrcImgMin + 1;
        int horQualityRatio = getQualityRatio(horSrcImageSize, xDstDevMax - xDstDevMin, renderMode);
        // This is integer division, so the tile side shrinks with the quality ratio. For example,
        // 1024 / 3 gives 341, and 341 source pixels scaled by 3 give 1023, so a scaled tile never
        // exceeds maxSideSize.
        int horMaxTailSize = Math.round(maxSideSize / horQualityRatio);
        // This counts whole tiles plus a remainder. For example, 1000 source pixels with tiles of
        // 341 give 2 full tiles and a rest of 318. The loops below run count + 1 times, and the
        // last pass takes the rest.
        int horTailCount = horSrcImageSize / horMaxTailSize;
        int horDstTailRest = horSrcImageSize - horTailCount * horMaxTailSize;
        int verSrcImageSize = ySrcImgMax - ySrcImgMin + 1;
        int verQualityRatio = getQualityRatio(verSrcImageSize, yDstDevMax - yDstDevMin, renderMode);
        int verMaxTailSize = Math.round(maxSideSize / verQualityRatio);
        int verTailCount = verSrcImageSize / verMaxTailSize;
        int verDstTailRest = verSrcImageSize - verTailCount * verMaxTailSize;
        double verScale = (yDstDevMax - yDstDevMin) / verSrcImageSize;
        double horScale = (xDstDevMax - xDstDevMin) / horSrcImageSize;

        // Obraz jest rysowany kafelkami o boku nie wiekszym niz maxSideSize
        for (int verIdx = 0; verIdx <= verTailCount; verIdx++){
            int tailHeight = (verIdx != verTailCount) ? verMaxTailSize : verDstTailRest;
            // If the source size is an exact multiple of the tile size, the rest is 0 and this
            // last pass draws nothing.
            if (tailHeight != 0){
                // Tiles are laid from the top of the destination downward, so yDstTailMax is below
                // yDstTailMin. The resulting negative height in drawImage flips rows so that
                // source row 0 lands at yDstDevMax.
                double yDstTailMin = yDstDevMax - verIdx * verMaxTailSize * verScale;
                double yDstTailMax = yDstTailMin - tailHeight * verScale;
                int ySrcTailMin = ySrcImgMin + verIdx * verMaxTailSize;
                int ySrcTailMax = ySrcTailMin + tailHeight - 1;
                int scaledTailHeight = tailHeight * verQualityRatio;

                for (int horIdx = 0; horIdx <= horTailCount; horIdx++){
                    int tailWidth = (horIdx != horTailCount) ? horMaxTailSize : horDstTailRest;
                    if (tailWidth != 0){
                        double xDstTailMin = xDstDevMin + horIdx * horMaxTailSize * horScale;
                        double xDstTailMax = xDstTailMin + tailWidth * horScale;
                        int xSrcTailMin = xSrcImgMin + horIdx * horMaxTailSize;
                        int xSrcTailMax = xSrcTailMin + tailWidth - 1;
                        int scaledTailWidth = tailWidth * horQualityRatio;
                        BufferedImage tailImage = null;
                        if (isAppDrawing){
                            // The row width is padded up to the next multiple of 4 and always
                            // grows by 1 to 4 pixels. For example, 10 becomes 12 and 12 becomes
                            // 16. Only the first scaledTailWidth columns are filled and later read
                            // back.
                            tailImage = new BufferedImage(scaledTailWidth + 4 - scaledTailWidth % 4, scaledTailHeight,
                                                          BufferedImage.TYPE_3BYTE_BGR);
                            WritableRaster tailRaster = tailImage.getRaster();
                            byte[] tailBytes = ((DataBufferByte)tailRaster.getDataBuffer()).getData();
                            // The transparent colour is passed as -1 here, because transparency
                            // for tiles is applied afterwards by makeColorTransparent.
                            RasterDrawParam rasterDrawParam = new RasterDrawParam(handent,
                                MapObjectBag.getColor(color, layer, renderMode).getRGB(), -1,
                                xSrcTailMin, ySrcTailMin, xSrcTailMax - xSrcTailMin + 1, ySrcTailMax - ySrcTailMin + 1,
                                0, 0, scaledTailWidth, scaledTailHeight, angle, Flag.RF_ORIENT_MASK.getValue() & flag);
                            // The row stride is derived from the buffer rather than the width. For
                            // a padded width of 12 in 3-byte BGR that is 36 bytes per row, so the
                            // padding columns are skipped row by row.
                            RasterDrawParam.draw(
                                scaledTailWidth, scaledTailHeight, tailBytes.length/scaledTailHeight, tailBytes, rasterDrawParam);
                        }else{
                            tailImage = new BufferedImage(scaledTailWidth, scaledTailHeight, BufferedImage.TYPE_INT_RGB);
                            Graphics2D tailImageG2d = tailImage.createGraphics();
                            tailImageG2d.drawImage(image, 
                                                   0, 0, scaledTailWidth, scaledTailHeight,
                                                   xSrcTailMin, ySrcTailMin, xSrcTailMax + 1, ySrcTailMax + 1,
                                                   (ImageObserver)null);
                            tailImageG2d.dispose();
                        }
                        Image tailTransImage = null;
                        // Transparency is applied per tile after the tile is rendered, using the
                        // colour mapped for the render mode.
                        if ((flag & Flag.RF_TRANSPARENT.getValue()) != 0){
                            int c = MapObjectBag.getColor(new Color(transparentColor, true), layer, renderMode).getRGB();
                            tailTransImage = makeColorTransparent(tailImage, c);
                        }else
                            tailTransImage = tailImage;
		                // Each tile's transform starts from the saved one, so translations do not
		                // accumulate across tiles.
		                AffineTransform imageAt = new AffineTransform(savedAt);
                        imageAt.translate(xDstTailMin, yDstTailMin);
                        // Drawing through a 1/multiplier scale lets the integer drawImage
                        // coordinates carry map coordinates at 1e-6 resolution. For example, a
                        // tile 0.0123 units wide is drawn as 12300 units.
                        imageAt.scale(1.0 / multiplier, 1.0 / multiplier);
                        g2D.setTransform(imageAt);
                        g2D.drawImage(tailTransImage, 
                                      0, 0, (int)Math.round((xDstTailMax - xDstTailMin) * multiplier),
                                      (int)Math.round((yDstTailMax - yDstTailMin) * multiplier),
                                      0, 0, scaledTailWidth, scaledTailHeight, (ImageObserver)null);
                    }
                }
            }
        }
        // The caller's transform is restored only after all tiles are drawn.
        g2D.setTransform(savedAt);
    }
            
	/**
	 * This draws the whole source rectangle as one intermediate image. Source bounds are inclusive
	 * pixel indices.
	 */
	public void straightDraw(Graphics2D g2D, MapObjectBag.RenderMode renderMode, 
	                        int xSrcImgMin, int ySrcImgMin, int xSrcImgMax, int ySrcImgMax,
	                        double xDstDevMin, double yDstDevMin, double xDstDevMax, double yDstDevMax,
	                        boolean isAppDrawing){
	    final double multiplier = 100.0;
        final double precision = 1.0E-2;
	    BufferedImage tailImage = null;
        AffineTransform savedAt = g2D.getTransform();
        int horSrcImageSize = xSrcImgMax - xSrcImgMin + 1;
        int horQualityRatio = getQualityRatio(horSrcImageSize, xDstDevMax - xDstDevMin, renderMode);
        int horTailSize = Math.round(horSrcImageSize / horQualityRatio);
        int verSrcImageSize = ySrcImgMax - ySrcImgMin + 1;
        int verQualityRatio = getQualityRatio(verSrcImageSize, yDstDevMax - yDstDevMin, renderMode);
        // The single tile shrinks by the quality ratio instead of growing as in chunkyDraw. For
        // example, 1000 px with a ratio of 3 gives 333.
        int verTailSize = Math.round(verSrcImageSize / verQualityRatio);
        if (isAppDrawing){
            // The same multiple-of-4 row padding as in chunkyDraw applies, and the stride below is
            // likewise taken from the buffer length.
            tailImage = new BufferedImage(horTailSize + 4 - horTailSize % 4, verTailSize, BufferedImage.TYPE_3BYTE_BGR);
            WritableRaster tailRaster = tailImage.getRaster();
            byte[] tailBytes = ((DataBufferByte)tailRaster.getDataBuffer()).getData();
            RasterDrawParam rasterDrawParam = new RasterDrawParam(handent,
                MapObjectBag.getColor(color, layer, renderMode).getRGB(), -1,
                xSrcImgMin, ySrcImgMin, xSrcImgMax - xSrcImgMin + 1, ySrcImgMax - ySrcImgMin + 1,
                0, 0, horTailSize, verTailSize, angle, Flag.RF_ORIENT_MASK.getValue() & flag);
            RasterDrawParam.draw(horTailSize, verTailSize, tailBytes.length/verTailSize, tailBytes, rasterDrawParam);
        }else{
            tailImage = new BufferedImage(horTailSize, verTailSize, BufferedImage.TYPE_INT_RGB);
            Graphics2D tailImageG2d = tailImage.createGraphics();
            tailImageG2d.drawImage(image, 0, 0, horTailSize, verTailSize, xSrcImgMin, ySrcImgMin, xSrcImgMax, ySrcImgMax, (ImageObserver)null);
            tailImageG2d.dispose();
        }
        Image tailTransImage = null;
        if ((flag & Flag.RF_TRANSPARENT.getValue()) != 0){
            int c = MapObjectBag.getColor(new Color(transparentColor, true), layer, renderMode).getRGB();
            tailTransImage = makeColorTransparent(tailImage, c);
        }else
            tailTransImage = tailImage;
        AffineTransform imageAt = new AffineTransform(savedAt);
        imageAt.translate(xDstDevMin, yDstDevMax);
        // Here the vertical flip is made by the negative y scale rather than by a negative height,
        // and a multiplier of 100 gives 0.01 unit resolution.
        imageAt.scale(1.0 / multiplier, -1.0 / multiplier);
        g2D.setTransform(imageAt);
        g2D.drawImage(tailTransImage, 0, 0, (int)Math.round((xDstDevMax - xDstDevMin) * multiplier), (int)Math.round((yDstDevMax - yDstDevMin) * multiplier),  0, 0, horTailSize, verTailSize, (ImageObserver)null);
        g2D.setTransform(savedAt);
    }
	
    /**
     * Metoda rysująca raster
     * @param g2D Kontekst graficzny
     * @param currBoundary Obwiednia aktualnie rysowanego obszaru
     * @param renderMode Tryb wyświetlania (tryb wydruku lub ekranu)
     */
	public void draw(Graphics2D g2D, Boundary currBoundary, MapObjectBag.RenderMode renderMode) {

		// Nothing is drawn without either a loaded image or application drawing, or when the
		// visible flag is off. Nothing is drawn either when the raster is outside currBoundary.
		if ((image != null || isAppDrawingRaster) && (flag & Flag.RF_VISIBLE.getValue()) != 0) {
		    Boundary intersect = this.getBoundary().getIntersection(currBoundary);
		    if (intersect != null)
		    {
	            int imgWidth=0, imgHeight=0;
	            double horPxPerMeter=0.0, verPxPerMeter=0.0;
	            // For the four rotated orientations the image's width and height are swapped
	            // against the map axes. When no image exists, the declared width and height are
	            // used instead.
	            if (isRotated()){
	        		imgHeight=(image==null)?width:image.getWidth(null);
                    imgWidth=(image==null)?height:image.getHeight(null);
	            }else{
                    imgWidth=(image==null)?width:image.getWidth(null);
                    imgHeight=(image==null)?height:image.getHeight(null);
	            }                
                horPxPerMeter = imgWidth / getBoundary().getXdist();
                verPxPerMeter = imgHeight / getBoundary().getYdist();
	            // Source pixels are counted from the left and top of the boundary. For example, a
	            // 10 m wide boundary over 1000 px gives 100 px/m, so an intersection starting at
	            // 2.5 m maps to column 250. The max indices are clamped to the last pixel.
	            int xSrcMin = (int)Math.round(horPxPerMeter * (intersect.xMin - getBoundary().xMin));
	            int xSrcMax = Math.min((int)Math.round(horPxPerMeter * (intersect.xMax - getBoundary().xMin)), imgWidth - 1);
	            int ySrcMin = (int)Math.round(verPxPerMeter * (getBoundary().yMax - intersect.yMax));
	            int ySrcMax = Math.min((int)Math.round(verPxPerMeter * (getBoundary().yMax - intersect.yMin)), imgHeight - 1);
	            if (isAppDrawingRaster){
	                if (renderMode != MapObjectBag.RenderMode.Screen){
	                    chunkyDraw(g2D, renderMode,    
	                               xSrcMin, ySrcMin, xSrcMax, ySrcMax,
	                               intersect.xMin, intersect.yMin, intersect.xMax, intersect.yMax, 
	                               true);
	                }else{
	                    // The top-left (xMin, yMax) and bottom-right (xMax, yMin) corners of the
	                    // visible part are mapped to device pixels with the current transform.
	                    double[] srcPts = {intersect.xMin, intersect.yMax, intersect.xMax, intersect.yMin};
	                    double[] dstPts = new double[4];
	                    g2D.getTransform().transform(srcPts, 0, dstPts, 0, 2);
	                    RasterDrawParam rasterDrawParam = new RasterDrawParam(handent,
	                        MapObjectBag.getColor(color, layer, renderMode).getRGB(),
	                        (flag & Flag.RF_TRANSPARENT.getValue()) != 0
	                            ? MapObjectBag.getColor(new Color(transparentColor, true), layer, renderMode).getRGB() & 0xFFFFFF
	                            : -1,
	                        xSrcMin, ySrcMin, xSrcMax - xSrcMin + 1, ySrcMax - ySrcMin + 1,
	                        (int)Math.round(dstPts[0]), (int)Math.round(dstPts[1]), (int)Math.round(dstPts[2] - dstPts[0]), (int)Math.round(dstPts[3] - dstPts[1]),
	                        angle, Flag.RF_ORIENT_MASK.getValue() & flag);
                        // On screen the raster is drawn directly into the coordinate system's
                        // shared temporary image, in device pixels, instead of through g2D.
                        WritableRaster raster = GimDefaultImpl.getInstance().getDocument().mapObjectBag.coordinateSystem.getTempImage().getRaster();
                        byte[] bytes = ((DataBufferByte)raster.getDataBuffer()).getData();
                        RasterDrawParam.draw(raster.getWidth(), raster.getHeight(), bytes.length/raster.getHeight(), bytes, rasterDrawParam);
	                }
	            }else{
                    if (renderMode != MapObjectBag.RenderMode.Screen){
                        final double multiplier = 1000000.0;
                        final double precision = 1.0E-6;
                        AffineTransform savedAt = g2D.getTransform();
                        AffineTransform imageAt = new AffineTransform(savedAt);
                        imageAt.translate(intersect.xMin, intersect.yMax);
                        imageAt.scale(1.0 / multiplier, 1.0 / multiplier);
                        g2D.setTransform(imageAt);
                        g2D.drawImage(image, 
                                      0, 0, (int)Math.round((intersect.xMax - intersect.xMin) * multiplier),
                                      (int)Math.round((intersect.yMin - intersect.yMax) * multiplier),
                                      xSrcMin, ySrcMin, xSrcMax + 1, ySrcMax + 1, (ImageObserver)null);
                        g2D.setTransform(savedAt);
	                }else{
	                    double[] srcPts = {intersect.xMin, intersect.yMax, intersect.xMax, intersect.yMin};
	                    double[] dstPts = new double[4];
	                    g2D.getTransform().transform(srcPts, 0, dstPts, 0, 2);

                        AffineTransform saved = g2D.getTransform();
	                    // Coordinates are already in device pixels, so an identity transform is
	                    // used. The saved transform is restored right after.
	                    g2D.setTransform(new AffineTransform());
	                    g2D.drawImage(
	                        image, 
	                        (int)Math.round(dstPts[0]), (int)Math.round(dstPts[1]), 
	                        (int)Math.round(dstPts[2]) - 1, (int)Math.round(dstPts[3]) - 1, xSrcMin, ySrcMin, xSrcMax + 1, ySrcMax + 1, (ImageObserver)null);
	                     g2D.setTransform(saved);
                    }
	            }
		    }
		}
	}

    /**
     * Metoda sluzaca do uzyskania tekstowego opisu rastra
     * @return Tekstowy opis rastra
     */
	@Override
	public String toString() {
	    StringBuilder result = new StringBuilder();
	    result.append(getClass().getSimpleName());
	    result.append("[boundary=");
	    result.append(getBoundary());
	    result.append(", layer=");
	    result.append(layer);
	    result.append(",image=");
        result.append(image);
	    result.append(']');
	    return result.toString();
	}

    /**
     * Rysuje zaznaczony obiekt
     * @param g2D Kontekst graficzny Java
     * @param thinStroke Cienka linia konturówki
     * @param thickStroke Gruba linia konturówki
     * @param thinColor Kolor cienkiej linii
     * @param thickColor Kolor grubej lini
     * @param ratio Współczynnik zmniejszania
     */
	@Override
	public void drawMarked(Graphics2D g2D, BasicStroke thinStroke, BasicStroke thickStroke,
			Color thinColor, Color thickColor, double ratio)  {
		if (thickStroke != null){
			g2D.setStroke(thickStroke);
			g2D.setColor(thickColor);
			g2D.draw(getBoundary().getPath2D());
		}
		if (thinStroke != null){
			g2D.setStroke(thinStroke);
			g2D.setColor(thinColor);	
			g2D.draw(getBoundary().getPath2D());
		}
	}
	
    /**
    * Metoda sprawdzająca czy typ i położenie obiektu nie wykluczają go z przeszukiwania
    * @param tagArea
    * @param tagBoundary Kształt zaznaczanego obszaru
    * @param layers Warstwy
    * @param typeMask Maska typu
    * @param onlyVisible Obiekty widoczne
    * @return <b>true</b> - jesli obiekty spelniaja kryteria; <b>false</b> - jesli nie
    */
   @Override
   public boolean matchesCriteria(Shape tagArea, Boundary tagBoundary, Layers layers, int typeMask, boolean onlyVisible) {
        boolean result = false;
        // The layer check applies even when onlyVisible is false. tagArea must be an AreaExt2D
        // when given.
        if (  isOfType(typeMask) 
        	&& (!onlyVisible || ((flag & Flag.RF_VISIBLE.getValue()) != 0 && isLayerActive() && isInLayers(layers)))
        	&& isInLayers(layers)
        	&& (tagBoundary == null || getBoundary().intersects(tagBoundary))
            && (tagArea == null || ((AreaExt2D)tagArea).intersects(new AreaExt2D(getBoundary().getPath2D())))
           )
             result = true;
        return result;
    }

   /**
    * Metoda sprawdzająca czy parametr type pasuje do aktualnej wartośći typu obiektu
    * @param checkedType Wartość typu do sprawdzenia
    * @return <b>true</b> parametr i typ obiektu są spójne; <b>false</b> w przeciwnym przypadku
    */
   @Override
   public boolean isOfType(int checkedType){
       // The type is matched as a bit mask, so any mask containing the raster bit matches.
       return (Type.RASTER.getValue() & checkedType) != 0;
   }

	/**
	 * Metoda zwracajaca sciezke do pliku
	 * @return Sciezka do pliku
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * Metoda ustawiajaca nowa sciezke do pliku
	 * @param filePath Nowa sciezka
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

   /**
    * Rotuje element rastra
    * @param document Dokument
    * @param transBasePoint Punkt bazowy przemieszczenia
    * @param angleIn Kąt obrotu
    * @throws java.lang.Exception
    */
   @Override
   public void rotate(GiDocument document, Point2D.Double transBasePoint, double angleIn) throws Exception{
       super.rotate(document, transBasePoint, angleIn);
       double angleOut = 0.0;
       // Double.MIN_VALUE marks "no angle". In that case angleOut stays 0, so the insertion point
       // is not turned.
       if (angleIn != Double.MIN_VALUE){
           angle += angleIn;
           angleOut = angleIn;
       }
       Point2D.Double orgPoint = new Point2D.Double(x, y);
       // The insertion point is turned only when a real base point is given. Otherwise x and y are
       // kept and only the angle changes.
       if (   transBasePoint != null
           && transBasePoint.x != Double.MIN_VALUE
           && transBasePoint.y != Double.MIN_VALUE
          ){
           AffineTransform rotateTransform = AffineTransform.getRotateInstance(angleOut, transBasePoint.x, transBasePoint.y);
           rotateTransform.transform(orgPoint, orgPoint);
           x = orgPoint.x;
           y = orgPoint.y;
       }
       // The boundary is rebuilt from the insertion point, point sizes and orientation after every
       // change.
       setBoundary(createBoundary());
   }
   
   /**
    * Przesundaje punkt wypadowy obiektu
    * @param document Dokument
    * @param moveVectorIn Wektor przemieszczenia
    * @throws java.lang.Exception
    */
   @Override
   public void translate(GiDocument document, Point2D.Double moveVectorIn) throws Exception{
       super.translate(document, moveVectorIn);
       if (   moveVectorIn != null
           && moveVectorIn.x != Double.MIN_VALUE
           && moveVectorIn.y != Double.MIN_VALUE
          ){ // translacja punktu bazowego
               x += moveVectorIn.x;
               y += moveVectorIn.y;
       }
       setBoundary(createBoundary());
   }

   /**
    * Skaluje rastrowy obiekt
    * @param document Dokument
    * @param transBasePoint Punkt bazowy przesuniecia
    * @param scaleXIn Skala osi X wydruku
    * @param scaleYIn Skala osi Y wydruku
    * @throws java.lang.Exception
    */
   @Override
   public void scale(GiDocument document, Point2D.Double transBasePoint, double scaleXIn, double scaleYIn) throws Exception{
       // Only the point sizes change, so scaling keeps the insertion point fixed and ignores
       // transBasePoint.
       pointSizeInX *= scaleXIn;
       pointSizeInY *= scaleYIn;
       setBoundary(createBoundary());
   }

   /**
    * Klonuje obiekt graficzny
    * @param document Dokument
    * @param cloneHandent Handent klonowanego obiektu
    * @return Sklonowany obiekt
    * @throws java.lang.Exception
    */
   @Override
   public GraphicsItem clone(GiDocument document, long cloneHandent) throws Exception {
       // The clone receives the same image reference, not a copy. Its layer is looked up again by
       // name, so layer must not be null.
       RasterItem raster = createShallowCopy(cloneHandent, cloneMetaInfo(), objectName, layer.name, hierarchy, 
            color.getRGB(), lineWidth, x, y, pointSizeInX, pointSizeInY, angle, width, height, filePath, 
            transparentColor, flag, image, isAppDrawingRaster);
       return raster;
   }

   /**
    * Metoda inicjująca obiekt
    * @param document Dokument
    * @throws java.lang.Exception
    */
    @Override
	public void reInit (GiDocument document) throws Exception {
        setBoundary(createBoundary());
    }

    /**
     * Update this object with a new one
     * @param sourceItem obiekt, z ktorego kopiowane sa dane
     * @throws java.lang.Exception
     */
    @Override
    public void update(GraphicsItem sourceItem) throws Exception {
        if (sourceItem.isOfType(Type.RASTER.getValue())){
            RasterItem raster = (RasterItem)sourceItem;
            // The item keeps its own handent. The image is not copied, and sources that are not
            // rasters leave this item unchanged.
            super.set(handent, raster.metaInfo, raster.objectName, 
                    raster.layer, raster.hierarchy, 
                    raster.color.getRGB(), raster.getBoundary());
            this.lineWidth = raster.lineWidth;
    		this.x = raster.x;
    		this.y = raster.y;
    		this.pointSizeInX = raster.pointSizeInX;
    		this.pointSizeInY = raster.pointSizeInY;
    		this.angle=raster.angle;
    		this.width = raster.width;
    		this.height = raster.height;
    		this.filePath = raster.filePath;
    		this.transparentColor = raster.transparentColor;
    		this.flag = raster.flag;
            this.isAppDrawingRaster = raster.isAppDrawingRaster;
        }
    }
    
    /**
     * The four corners are mapped to device pixels and drawn under an identity transform, so the
     * stroke width is in device pixels.
     */
    public void drawOutline(Graphics2D g2D, Boundary boundary){
        double[] srcPts = 
            {boundary.xMin, boundary.yMax, 
             boundary.xMin, boundary.yMin, 
             boundary.xMax, boundary.yMin,
             boundary.xMax, boundary.yMax};
        double[] dstPts = new double[8];
        g2D.getTransform().transform(srcPts, 0, dstPts, 0, 4);
        AffineTransform saved = g2D.getTransform();
        g2D.setTransform(new AffineTransform());
        Shape shape = new AreaExt2D(
            new PointExt2D[] {
                new PointExt2D(dstPts[0], dstPts[1], (byte) 0), 
                new PointExt2D(dstPts[2], dstPts[3], (byte) 0), 
                new PointExt2D(dstPts[4], dstPts[5], (byte) 0), 
                new PointExt2D(dstPts[6], dstPts[7], (byte) 0), 
                new PointExt2D(dstPts[0], dstPts[1], (byte) 0)});
        g2D.draw(shape);
        g2D.setTransform(saved);
    }
    
    /**
     * boundaryOut is left untouched when the vector is null or holds the Double.MIN_VALUE
     * sentinel.
     */
    public void translateOutline(GiDocument document, Point2D.Double moveVectorIn, Boundary boundaryOut){
        if (   moveVectorIn != null
            && moveVectorIn.x != Double.MIN_VALUE
            && moveVectorIn.y != Double.MIN_VALUE
           ){
            Boundary b = getBoundary();
            boundaryOut.xMin = b.xMin + moveVectorIn.x;
            boundaryOut.yMin = b.yMin + moveVectorIn.y;
            boundaryOut.xMax = b.xMax + moveVectorIn.x;
            boundaryOut.yMax = b.yMax + moveVectorIn.y;
        }
    }

    public void scaleOutline(GiDocument document, Point2D.Double transBasePoint, double scaleXIn, double scaleYIn, Boundary boundaryOut) throws Exception{
        // The outline is anchored at the insertion point and uses width and height with the
        // rotated swap that createBoundary applies.
        boolean isRotated = isRotated();
        boundaryOut.xMin = x;
        boundaryOut.yMin = y;
        boundaryOut.xMax = x + ( isRotated ? pointSizeInY * scaleYIn * height : pointSizeInX * scaleXIn * width);
        boundaryOut.yMax = y + (!isRotated ? pointSizeInY * scaleYIn * height : pointSizeInX * scaleXIn * width);
    }
    
   	/**
	 * Metoda zapisujaca raster do pliku tymczasowego
	 */
	public void saveToDisk(){
		// The counter is incremented before use, so the first file ends in 1. Its number is
		// concatenated after the hash, so a hash of 12345 gives "123451.png". This requires image
		// to be a non-null BufferedImage, since the cast below depends on it.
		filePath=System.getProperty("java.io.tmpdir")+"/"+image.hashCode()+ ++counter +".png";
		log.warning(filePath);
		File file = new File(filePath);
        try{
            ImageIO.write((BufferedImage)image, "PNG", file);
        }catch(IOException e){
            // On a write failure filePath still points at the unwritten file.
            log.log(Level.WARNING, "Nie można zapisać pliku: " + filePath, e);
        }
	}

	/**
	 * Metoda usuwajaca plik wskazany przez filePath, jesli sciezka jest ustawiona
	 */
	public void deleteFromDisk() {
		if (filePath != null && filePath.length() > 0){
			File file = new File(filePath);
			// The result of delete is ignored, so a missing file is not reported.
			file.delete();
		}
	}

    /**
     * Rotated orientations swap the extents. For example, with point sizes of 0.1, width 200 and
     * height 100, the boundary is 20 × 10 when unrotated and 10 × 20 when rotated.
     */
    private Boundary createBoundary() {
        boolean isRotated = isRotated();
        return new Boundary(x, y, 
                            x + ( isRotated ? pointSizeInY * height : pointSizeInX * width),
                            y + (!isRotated ? pointSizeInY * height : pointSizeInX * width));
    }

    /**
     * Only orientations 0x500–0x800 count as rotated. No orientation, and 0x100–0x400, do not.
     */
    private boolean isRotated(){
        int orientationFlag = Flag.RF_ORIENT_MASK.getValue() & flag;
        return orientationFlag == Flag.RF_ORIENT_LLEFT_CTOP.getValue() ||
               orientationFlag == Flag.RF_ORIENT_LRIGHT_CTOP.getValue() ||
               orientationFlag == Flag.RF_ORIENT_LRIGHT_CBOTTOM.getValue() ||
               orientationFlag == Flag.RF_ORIENT_LLEFT_CBOTTOM.getValue() ? 
               true : false;
    }
}
