/*
 * Maps map coordinates in meters, with Y growing upward, onto a width-by-height pixel raster with
 * Y growing downward. It does this by keeping this AffineTransform equal to scale ratioXY with a
 * flipped Y axis and offsets that send minCurX to pixel column 0 and maxCurY to row 0.
 * calcInitTransform fits and records a first rectangle, and later pans, zooms and resizes move the
 * current window (minCur/maxCur) and rebuild the matrix from it. Callers draw into off-screen
 * images: the temp image is promoted to the object and back images by renewObjectAndBackImages,
 * which also snapshots the window and matrix, and getCurrImage reprojects that back image into the
 * current view. The fitting formulas divide width-1 and height-1 by window spans, so setSize has
 * to come first.
 */
package gim.core;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CoordinateTransform extends AffineTransform
{
    /**
     * Logger named after the package; the only use here reports a failed inverse transform.
     */
    private static final Logger log = Logger.getLogger(CoordinateTransform.class.getPackage().getName());

    /**
     * Set by calcInitTransform; until then setInitTransform does nothing and createGraphics2D fits
     * a default window of 0..width by 0..height.
     */
    public boolean isInited;
    
    // current dimensions of window
    public int coorXdist;
    public int coorYdist;

    // for dragging
    public int dragXfrom;
    public int dragYfrom;
    public int dragXprev;
    public int dragYprev;

    /**
     * Off-screen rasters, each reallocated by getImage whenever its size differs from width by
     * height; backImageBoundary and backImageTransform describe the window and matrix in force
     * when the back image was last renewed, and stay null until renewObjectAndBackImages runs.
     */
    private BufferedImage backImage = null;
    private BufferedImage objectImage = null;
    private BufferedImage tempImage = null;
    private Boundary backImageBoundary = null;
    private AffineTransform backImageTransform = null;

    public double ratioXY;        // pixel/meter

    /**
     * Pixel offsets of the matrix, recomputed as -ratioXY*minCurX and ratioXY*maxCurY after each
     * window change so the window's top-left corner lands on pixel (0, 0).
     */
    private double transX;
    private double transY;

    private double minCurX;        // current up-left corner and down-right corner of window
    private double maxCurX;
    private double minCurY;
    private double maxCurY;
    private double minOrgX;        // initial values of window
    private double maxOrgX;
    private double minOrgY;
    private double maxOrgY;

    /**
     * Raster size in pixels; fitting uses width-1 and height-1 so the window spans pixel indices 0
     * through width-1 and 0 through height-1.
     */
    private int width;
    private int height;

    // oldBoundary is used to calculate difference
    private FlaggedBoundary oldBoundary;

    // normalDisanceRange used to calculate xform range
    // allows to move within this range without need to recalculate
    // xform
    private static final double normalDisanceRange = 2000d;

    // zoom speed
    public static final double zoomSpeed = 0.2d;
	
    // zoom limit
    private static final double zoomLimit = 0.05d;			// up to 5cm
	
    // colors
    public Color backgroundColor;
    public Color inverseColor;

    // central point
    private Point2D.Double ptNormal = null;
    
	
    // C-tor
    public CoordinateTransform()
    {
    	// The matrix starts as identity; ratioXY and the offsets only describe it once a calc
    	// method calls setTransform.
    	super();

        isInited = false;
    
        coorXdist = 0;
        coorYdist = 0;

        dragXfrom = 0;
        dragYfrom = 0;

        transX = 0;
        transY = 0;

        ratioXY = 1;

        backgroundColor = Color.WHITE;
        inverseColor = Color.BLACK;
    }

    //-------------------------------------------------------------------------
    // public methods
    //-------------------------------------------------------------------------
	
    synchronized public FlaggedBoundary getBoundary()
    {
    	// A fresh FlaggedBoundary with flag0, so callers may resize or merge it without touching
    	// the window fields.
    	return new FlaggedBoundary(minCurX, minCurY, maxCurX, maxCurY);
    }

    public FlaggedBoundary getInitialBoundary()
    {
    	// The rectangle passed to the last calcInitTransform, not the padded window actually
    	// shown.
    	return new FlaggedBoundary(minOrgX, minOrgY, maxOrgX, maxOrgY);
    }
    
    //-------------------------------------------------------------------------
    // inverse transform of screen coordinates
    //-------------------------------------------------------------------------
	
    public double[] calcCoorsXY(double[] inCoorsXY)
    {
        // Stays null for null or one-element input.
        double [] outCoorsXY = null;

        if (inCoorsXY != null && inCoorsXY.length > 1)
        {
            // The output keeps the input length but only length/2 complete (x, y) pairs are
            // converted; with an odd length the last slot stays 0.
            outCoorsXY = new double[inCoorsXY.length];
            try {
                        inverseTransform(inCoorsXY, 0, outCoorsXY, 0, outCoorsXY.length/2);
            } catch(NoninvertibleTransformException nite) {
                        // On a singular matrix the zero-filled array is still returned, so callers
                        // get (0, 0) points rather than null.
                        log.log(Level.CONFIG, "B\u0142\u0105d podczas przekszta\u0142cenia odwrotnego", nite);
            }
        }

        return outCoorsXY;
    }
        
    //-------------------------------------------------------------------------
    // transform
    //-------------------------------------------------------------------------
	
    public void calcTransform(double minX, double maxX, double minY, double maxY)
    {
        // Spans of the requested rectangle in meters; when both are at most zoomLimit the call
        // does nothing and the previous window and matrix stay.
        double dX = maxX - minX;
        double dY = maxY - minY;						// wielkość wyświetlanego pola w metrach
	
        // trzeba przeliczyć, jeśli pole jest większe dla X lub Y niż zoomLimit
        if (dX > zoomLimit || dY > zoomLimit)
        {
                // Pixels per meter each axis would need; the smaller wins so the whole rectangle
                // fits, and the other axis is padded equally on both sides. Example: width 101,
                // height 51, rectangle 0..10 by 0..10 gives pX 10 and pY 5, so ratio 5, X padded
                // by (100/5 - 10)/2 = 5 to -5..15, Y kept at 0..10, transX 25, transY 50.
                double pX = (double)(width - 1) / dX;
                double pY = (double)(height - 1) / dY;

                // A zero ratio arises when width or height is 1; the fallback uses scale 1 with no
                // offsets and leaves the window fields as they were.
                if (pX != 0 && pY != 0)
                {
                    if (pX < pY)
                    {
                        // dopasowanie pionowe bo bardziej ograniczajace
                        ratioXY = pX;

                        minCurX = minX;
                        maxCurX = maxX;
                        // Half of the unused height, in meters, is added below and above so the
                        // rectangle stays vertically centred.
                        minCurY = minY - (((double)(height - 1) / pX - dY) / 2d);	// nowe wartości g/d
                        maxCurY = maxY + (((double)(height - 1) / pX - dY) / 2d);	// nowe wartości g/d
                    }
                    else
                    {
                        // skalowanie poziome 
                        ratioXY = pY;

                        minCurX = minX - (((double)(width - 1 ) / pY - dX) / 2d);	// z zachowaniem x
                        maxCurX = maxX + (((double)(width - 1 ) / pY - dX) / 2d);	// z zachowaniem x
                        minCurY = minY;
                        maxCurY = maxY;
                    }

                    // With these offsets screen x = ratio*(x - minCurX) and screen y =
                    // ratio*(maxCurY - y).
                    transX = (-1) * ratioXY * minCurX;
                    transY = 		ratioXY * maxCurY;
                }
                else
                {
                    ratioXY = 1;
                    transX = 0;
                    transY = 0;
                }

                // ... i przekształć
                setTransform(ratioXY, 0, 0, -ratioXY, transX, transY); 
        }
    }
	
    //-------------------------------------------------------------------------
    // transform init
    //-------------------------------------------------------------------------

    public void calcInitTransform(double minX, double maxX, double minY, double maxY)
    {
    	// Stores the unpadded rectangle for setInitTransform and getInitialBoundary; clearing
    	// oldBoundary makes FlaggedBoundary.computeDifference against getOldBoundary return the
    	// whole new window.
    	isInited = true;

        minOrgX = minX;
        maxOrgX = maxX;
        minOrgY = minY;
        maxOrgY = maxY;

    	// remove old boundary
        oldBoundary = null;
        
    	// calculate transformation
        calcTransform(minX, maxX, minY, maxY);
    }
    
    public void setInitTransform()
    {
        // Refits the recorded initial rectangle to the current raster size; ignored before
        // calcInitTransform.
        if (isInited)
            calcTransform(minOrgX, maxOrgX, minOrgY, maxOrgY);
    }

    //-------------------------------------------------------------------------
    // translation
    //-------------------------------------------------------------------------

    synchronized public void calcMoveTransform(double dX, double dY)
    {
        // przeliczenie przesunięcia z ekranowego na współrzędne mapy
        double[] coors = calcCoorsXY(new double[]{dX, dY, 0, 0});
        // Inverse-transforming (dX, dY) and (0, 0) and subtracting yields -dX/ratio and +dY/ratio,
        // which with the flipped Y axis moves the window against the drag so content follows the
        // cursor. Example: ratio 5 and a drag of (10, 0) give -2, so both X bounds drop by 2
        // meters.
        dX = coors[2] - coors[0];
        dY = coors[3] - coors[1];

        minCurX += dX;
        maxCurX += dX;
        minCurY += dY;
        maxCurY += dY;

        transX = (-1) * ratioXY * minCurX;
        transY = 		ratioXY * maxCurY;
    
        // Scale is unchanged; only the offsets move.
        setTransform(ratioXY, 0, 0, -ratioXY, transX, transY);
    }

    //-------------------------------------------------------------------------
    // zoom
    //-------------------------------------------------------------------------
	
    public void calcRawZoomTransform(double step, double pX, double pY)
    {
        // Saved so a zoom-in that falls below zoomLimit can be undone.
        double minCurXsav = minCurX;
        double maxCurXsav = maxCurX;
        double minCurYsav = minCurY;
        double maxCurYsav = maxCurY;
        double ratioXYsav = ratioXY;
            
        // oblicz nowy bound rectangle
        Boundary boundary = getBoundary();
        // pX and pY are map coordinates here; the rectangle after resizeByAtPoint becomes the new
        // window.
        boundary.resizeByAtPoint(zoomSpeed, step, pX, pY);

        minCurX = boundary.xMin;
        maxCurX = boundary.xMax;
        minCurY = boundary.yMin;
        maxCurY = boundary.yMax;
	
        double dX = maxCurX - minCurX;
        double dY = maxCurY - minCurY;

        double pX2 = (double)(width - 1) / dX;
        double pY2 = (double)(height - 1) / dY;
    
        // Unlike calcTransform, the larger ratio is taken, so the window is cropped on one axis
        // rather than padded.
        ratioXY = pX2 > pY2 ? pX2 : pY2;
    
        // Only a negative step is checked: if either span ends below zoomLimit, every saved value
        // is restored and the old matrix is set again.
        if (step < 0)
            if (dX < zoomLimit || dY < zoomLimit)
            {
    	        minCurX = minCurXsav;
                maxCurX = maxCurXsav;
                minCurY = minCurYsav;
                maxCurY = maxCurYsav;
                ratioXY = ratioXYsav;
            }
    
        transX = (-1) * ratioXY * minCurX;
        transY = 		ratioXY * maxCurY;

        setTransform(ratioXY, 0, 0, -ratioXY, transX, transY); 
    }

    /*************************************************************************/	
	
    synchronized public void calcZoomTransform(double step, double pX, double pY)
    {
        // przelicz x, y ekranowy na default
	double[] coors = calcCoorsXY(new double[]{pX, pY});
	// The screen point is turned into map coordinates first, because calcRawZoomTransform resizes
	// around a map point.
	calcRawZoomTransform(step, coors[0], coors[1]);
    }
	
    //-------------------------------------------------------------------------
    // on resize, aspect ratio constant
    //-------------------------------------------------------------------------
    synchronized public void calcSizeTransform()
    {
        // Keeps ratio and the top-left corner (minCurX, maxCurY) fixed and grows or shrinks the
        // window to the raster size set by setSize. Example: ratio 5 and width going from 101 to
        // 151 give 150/5 - 20 = 10, so maxCurX rises by 10 meters.
        maxCurX += ((double)(width - 1) / ratioXY - (maxCurX - minCurX));
        minCurY -= ((double)(height -1) / ratioXY - (maxCurY - minCurY));
        transX = (-1) * ratioXY * minCurX;
        transY = 		ratioXY * maxCurY;
    
        setTransform(ratioXY, 0, 0, -ratioXY, transX, transY);
    }
	
    //-------------------------------------------------------------------------
    // getters
    //-------------------------------------------------------------------------
    public double getXdist()
    {
        return maxCurX - minCurX;
    }
	
    public double getYdist()
    {
        return maxCurY - minCurY;
    }
	
    /**
     * The shorter window side, rounded to whole meters.
     */
    public long getMetersVisible()
    {
        return Math.round(Math.min(getXdist(), getYdist()));
    }
    
    public Point2D.Double getNormalPoint()
    {
    	Point2D.Double ptCentral = new Point2D.Double((minCurX + maxCurX)/2d, (minCurY + maxCurY)/2d);
    	
    	// The cached point changes only when the window centre drifts more than normalDisanceRange
    	// from it, so small pans keep the same reference point; a centre 1500 units away keeps it,
    	// 2500 away replaces it.
    	if (ptNormal == null)
    		ptNormal = ptCentral;
    	else
    		if (Math.sqrt(Math.pow(ptCentral.x - ptNormal.x, 2) + Math.pow(ptCentral.y - ptNormal.y, 2)) > normalDisanceRange)
    			ptNormal = ptCentral;
    	
    	return ptNormal;
    }

    /**
     * Draws srcImage at the origin into dstImage, reallocating dstImage first if its size is
     * wrong; with a null source the destination is returned untouched, possibly null.
     */
    private BufferedImage copyImages(BufferedImage srcImage, BufferedImage dstImage)
    {
        if (srcImage != null)
        {
            dstImage = getImage(dstImage);
            Graphics2D g2d = dstImage.createGraphics();
            g2d.drawImage(srcImage, 0, 0, null);
            g2d.dispose();
        }
        return dstImage;
    }

    private BufferedImage getImage(BufferedImage image)
    {
        // Reuses the given image only when it matches the current width and height; otherwise a
        // new TYPE_3BYTE_BGR image replaces it and the old content is dropped.
        return image != null && image.getWidth() == width && image.getHeight() == height ? image :
               new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
    }

    /**
     * Returns null for a null image; the caller owns the returned Graphics2D and must dispose it.
     */
    private Graphics2D createGraphics2D(BufferedImage image, RenderingHints renderingHints, AffineTransform imageTransform, boolean clearImage)
    {
        Graphics2D g2d = null;

        if (image != null)
	    {
            // Create a graphics2D and adjust its transform
            g2d = image.createGraphics();
            g2d.setBackground(backgroundColor);
            g2d.setRenderingHints(renderingHints);

            // Clearing happens before setTransform so the rectangle is in pixel coordinates and
            // covers the whole image.
            if (clearImage)
                g2d.clearRect(0, 0, image.getWidth(), image.getHeight());

            // Fits a default window when none exists; this updates this object itself, which
            // getTempG2D passes in as imageTransform.
            if (!isInited)
            {
                calcInitTransform(0, width, 0, height);
                isInited = true;
            }

            g2d.setTransform(imageTransform);
	    }

	    return g2d;
    }

    /**
     * The temp image is cleared on every call and drawn with the live transform.
     */
    synchronized public Graphics2D getTempG2D(RenderingHints renderingHints)
    {
        tempImage = getImage(tempImage);
        return createGraphics2D(tempImage, renderingHints, this, true);
    }

    synchronized public Graphics2D getBackG2D(RenderingHints renderingHints, boolean clearImage)
    {
        backImage = getImage(backImage);
        // After the first renewObjectAndBackImages the back image is drawn with the snapshot
        // matrix, so new strokes line up with pixels already in it even after pans or zooms.
        return createGraphics2D(backImage, renderingHints, backImageTransform == null ? this : backImageTransform, clearImage);
    }

    private void copyTempToObject()
    {
        objectImage = copyImages(tempImage, objectImage);
    }

    synchronized public void copyObjectToBack()
    {
        backImage = copyImages(objectImage, backImage);
    }

    /**
     * Overwrites the object image with the back image, the reverse of copyObjectToBack.
     */
    public void copyBackToObject()
    {
        objectImage = copyImages(backImage, objectImage);
    }

    synchronized public void renewObjectAndBackImages()
    {
        // Order matters: temp reaches back only through object, and the boundary and matrix
        // snapshots come afterwards so they describe the back image just written; the matrix is
        // copied so later pans leave the snapshot alone.
        copyTempToObject();
        copyObjectToBack();
        backImageBoundary = getBoundary();
        backImageTransform = new AffineTransform(this);
    }

    public BufferedImage getBackImage()
    {
        return backImage;
    }

    public BufferedImage getTempImage()
    {
        return tempImage;
    }

    /**
     * Rebuilds the visible picture from the back image for the current window; returns null
     * without a back image, without a snapshot, or when the two windows do not overlap.
     */
    synchronized public BufferedImage getCurrImage()
    {
        BufferedImage dstImage = null;

        BufferedImage srcImage = getBackImage();

        if (srcImage != null && backImageBoundary != null)
        {
            // Determine if we have an intersection between backImageBoundary and currBoundary
            Boundary currBoundary = getBoundary();
            Boundary intersect = backImageBoundary.getIntersection(currBoundary);

            if (intersect != null)
            {
                // Scale intersect points
                double pixelsPerMeter = Math.min((objectImage.getWidth(null)-1) / backImageBoundary.getXdist(), (objectImage.getHeight(null)-1) / backImageBoundary.getYdist());
                // Source rectangle in back-image pixels: X is measured from the snapshot xMin and
                // Y from its yMax, since rows grow downward. Example: snapshot 0..20 by 0..10 on a
                // 201 by 101 image gives 10 pixels per meter, and an intersection 5..20 by 0..10
                // maps to source x 50..200, y 0..100.
                double xSrcMin = pixelsPerMeter * (intersect.xMin - backImageBoundary.xMin);
                double xSrcMax = pixelsPerMeter * (intersect.xMax - backImageBoundary.xMin);
                double ySrcMin = pixelsPerMeter * (backImageBoundary.yMax - intersect.yMax);
                double ySrcMax = pixelsPerMeter * (backImageBoundary.yMax - intersect.yMin);

                // Transform a rectangle bounding the intersection
                double srcPts[] = new double[] {intersect.xMin, intersect.yMax, intersect.xMax, intersect.yMin};
                double dstPts[] = new double[4];
                // Top-left and bottom-right corners of the intersection in current screen pixels;
                // drawImage scales the source rectangle into them, which covers zoom as well as
                // pan.
                transform(srcPts, 0, dstPts, 0, 2);

                // Draw this portion using the static transform; clear it first, to handle lines drawn round the edges and into the interior
                dstImage = getImage(dstImage);
                Graphics2D g2d = dstImage.createGraphics();
                g2d.setBackground(backgroundColor);
                g2d.clearRect(0, 0, dstImage.getWidth(), dstImage.getHeight());
                g2d.drawImage(srcImage, (int)Math.round(dstPts[0]), (int)Math.round(dstPts[1]), (int)Math.round(dstPts[2]), (int)Math.round(dstPts[3]),
                              (int)Math.round(xSrcMin), (int)Math.round(ySrcMin), (int)Math.round(xSrcMax), (int)Math.round(ySrcMax), null);
                g2d.dispose();
            }
        }

        return dstImage;
    }
	
    public int getWidth()
    {
        return width;
    }
	
    public void setWidth(int width) {
        this.width = width;
    }
	
    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Only records the size; nothing is refitted until calcSizeTransform, calcTransform or
     * setInitTransform runs.
     */
    synchronized public void setSize(int w, int h)
    {
        width = w;
        height = h;
    }
	
    //-------------------------------------------------------------------------
    // previously saved boundary
    //-------------------------------------------------------------------------
	
    public FlaggedBoundary getOldBoundary()
    {
    	return oldBoundary;
    }
	
    public void saveOldBoundary()
    {
    	// Snapshot of the current window for a later difference against the new one.
    	oldBoundary = getBoundary();
    }
    
    //-------------------------------------------------------------------------
    // colors
    //-------------------------------------------------------------------------

    public Color getBackgroundColor()
    {
        return backgroundColor;
    }
	
    public Color getInverseColor()
    {
        return inverseColor;
    }
	
    public void setBackgroundColor(int backgroundColor)
    {
        this.backgroundColor = new Color(backgroundColor);
        // new Color(int) uses only the low 24 RGB bits, so the bitwise complement inverts each
        // channel: 0xFFFFFF gives black.
        inverseColor = new Color(~backgroundColor);
    }
    
    //-------------------------------------------------------------------------
    // size of one pixel in meters
    //-------------------------------------------------------------------------

    public double getOnePixelSize()
    {
            // Meters per pixel; ratio 5 gives 0.2.
            return 1d / ratioXY;
    }
}
