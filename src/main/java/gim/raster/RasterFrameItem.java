/*
 * Places a raster image on a print frame at an offset from its insertion point, with every printed
 * coordinate multiplied by the scale passed to draw. draw records that scale in printScale, builds
 * the four corners of the frame, and rotates them when there is an angle and a rotation point. It
 * stores the corners as an Area and paints only when the Area's bounds meet the current view
 * boundary. Painting goes through chunkyDraw for rasters drawn by the application, or otherwise
 * draws the loaded image flipped vertically. getBoundary and getPreciseBoundary depend on what the
 * last draw set.
 */
package gim.raster;

import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.core.Layer;
import gim.graph.InsertAngle;
import gim.graph.InsertPoint;
import gim.meta.MainMetaInfo;
import gim.tools.IPrintItem;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.logging.Logger;

public class RasterFrameItem extends RasterItem implements IPrintItem{
	
	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(RasterFrameItem.class.getPackage().getName());
	
	/**
	 * Set by createPreciseArea, and null until that method is called with non-null points.
	 */
	private Area preciseBoundary;
	
	private double offsetX;
	private double offsetY;
	
	private InsertPoint justification;
	
	/**
	 * Zero until the first draw, so getBoundary called before that returns a zero-size boundary at
	 * x, y.
	 */
	public double printScale;
	
	public RasterFrameItem(long handent, MainMetaInfo metaInfo, String objectName, int hierarchy,
			int color, int lineWidth, double x, double y, double pointSizeInX, double pointSizeInY,
			double angle, int width, int height,
			String filePath, int transparentColor, int flag, boolean isAppDrawingRaster, double offsetX, double offsetY, int justification) {
		super(handent, metaInfo, objectName, "", hierarchy, color, lineWidth, x, y, pointSizeInX,
				pointSizeInY, angle, width, height, filePath, transparentColor, flag, isAppDrawingRaster);
		// Each frame item gets a fresh Layer of its own.
		this.layer = new Layer();
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.justification = InsertPoint.getInsertPoint(justification);
	}
	
	/**
	 * The given image is used as is and not loaded from filePath; create passes null and then
	 * loads the image unless the application draws the raster.
	 */
	public static RasterFrameItem createShallowCopy(long handent, MainMetaInfo metaInfo,
			String objectName, int hierarchy, int color, int lineWidth, double x, double y,
			double pointSizeInX, double pointSizeInY, double angle, int width, int height,
			String filePath, int transparentColor, int flag, Image image, boolean isAppDrawingRaster, double offsetX, double offsetY, int justification) {
		RasterFrameItem item = new RasterFrameItem(handent, metaInfo, objectName, hierarchy, color, lineWidth, x, y,
				pointSizeInX, pointSizeInY, angle, width, height, filePath, transparentColor, flag, isAppDrawingRaster, offsetX, offsetY, justification);
		item.image = image;
		return item;
	}
	
	/**
	 * Corners run from the offset point along the y edge, across, and back, in print units. For
	 * example, with x 100, offsetX 10, scale 2, pointSizeInX 0.5, width 400 and getScale 1, x runs
	 * from 120 to 520. Rotation is about the given point by the item's angle; the fifth element
	 * stays null and is not read by createPreciseArea.
	 */
	private Point2D.Double[] createPreciseBoundary(Point2D.Double rotationPoint, double scale) {
		Point2D.Double[] points = new Point2D.Double[5];
		points[0] = new Point2D.Double(x +  offsetX * scale  , y + offsetY * scale);
		points[1] = new Point2D.Double(x +  offsetX * scale, y + (offsetY + pointSizeInY * height / getScale()) * scale);
		points[2] = new Point2D.Double(x + (offsetX + pointSizeInX * width / getScale()) * scale,
				y + (offsetY + pointSizeInY * height / getScale()) * scale);
		points[3] = new Point2D.Double(x + (offsetX + pointSizeInX * width / getScale()) * scale, y + offsetY  * scale);		

		if (this.angle != 0.0 && rotationPoint != null) {
			AffineTransform afNew = new AffineTransform();
			afNew.rotate(this.angle, rotationPoint.x, rotationPoint.y);
			afNew.transform(points[0], points[0]);
			afNew.transform(points[1], points[1]);
			afNew.transform(points[2], points[2]);
			afNew.transform(points[3], points[3]);
		}
		
		return points;
	}
	
	@Override
	public Boundary getBoundary() {
		return new Boundary(x + offsetX * printScale, y + offsetY * printScale, 
				x + (offsetX + pointSizeInX * width / getScale()) * printScale,
				y + (offsetY + pointSizeInY * height / getScale()) * printScale );
	}
	
	/**
	 * Replaces the stored Area only for non-null points; with null it returns the previous Area,
	 * which may be null.
	 */
	public Area createPreciseArea(Point2D.Double[] points) {
		if (points != null) {
			Path2D.Double path = new Path2D.Double();
			path.moveTo(points[0].x, points[0].y);
			path.lineTo(points[1].x, points[1].y);
			path.lineTo(points[2].x, points[2].y);
			path.lineTo(points[3].x, points[3].y);
			path.closePath();		

			preciseBoundary = new Area(path);
		}
		
		return preciseBoundary;
	}
	
	public static RasterFrameItem create(long handent, MainMetaInfo metaInfo, String objectName, int hierarchy,
			int color, int lineWidth, double x, double y, double pointSizeInX, double pointSizeInY,
			double angle, int width, int height, String filePath, int transparentColor, int flag, boolean isAppDrawingRaster, double offsetX, double offsetY, int justification) {
		RasterFrameItem item = createShallowCopy(handent, metaInfo, objectName, hierarchy, color, lineWidth, x, y,
				pointSizeInX, pointSizeInY, angle, width, height, filePath, transparentColor, flag, null, isAppDrawingRaster, offsetX, offsetY, justification);
		
		if (!item.isAppDrawingRaster) {
			item.image = item.loadImage(filePath);
		}
		
		return item;
	}
	
	public void draw(Graphics2D g2D, Boundary currBoundary, MapObjectBag.RenderMode renderMode, Point2D.Double rotationPoint, Double angleIn, double scale) {
				
		// A non-null angle overwrites the item's angle for later calls too.
		if(angleIn != null){
			angle = angleIn;
		}
		this.printScale = scale;
		
		if ((image != null || isAppDrawingRaster) && flag != Flag.INVALID.getValue()) {
			Point2D.Double[] pointsOfRaster = this.createPreciseBoundary(rotationPoint, scale);
			this.createPreciseArea(pointsOfRaster);
			
			
			Boundary boundary = this.getPreciseBoundary();
			
			// A null intersection means the frame lies outside the view, and nothing is drawn.
			Boundary bdry = boundary.getIntersection(currBoundary);
						
			if(bdry != null) {
				double xSrcMin = 0;
				// Source maxima are inclusive last pixel indices; drawImage adds one back to cover
				// the full image, while chunkyDraw receives them as they are.
				double xSrcMax = (image == null ? width : image.getWidth(null)) - 1;
				double ySrcMin = 0;
				double ySrcMax = (image == null ? height : image.getHeight(null)) - 1;
				
				Point2D.Double pointsOfRaster1 = new Point2D.Double(x +  offsetX * scale, y + offsetY * scale);
				Point2D.Double pointsOfRaster2 = new Point2D.Double(x + (offsetX + pointSizeInX * width / getScale()  )* scale,
						y + (offsetY + pointSizeInY * height / getScale()) * scale);
				
				if (isAppDrawingRaster) {
					chunkyDraw(g2D, renderMode, (int)Math.round(xSrcMin), (int)Math.round(ySrcMin),
							(int)Math.round(xSrcMax), (int)Math.round(ySrcMax), pointsOfRaster1.x, pointsOfRaster1.y,
							pointsOfRaster2.x, pointsOfRaster2.y, true);
				}
				else {
					// Destination y coordinates are swapped so the image is drawn flipped vertically
					g2D.drawImage(image, (int)Math.round(pointsOfRaster1.x), (int)Math.round(pointsOfRaster2.y),
							(int)Math.round(pointsOfRaster2.x), (int)Math.round(pointsOfRaster1.y), (int)Math.round(xSrcMin),
							(int)Math.round(ySrcMin), (int)Math.round(xSrcMax) + 1, (int)Math.round(ySrcMax) + 1, null);

				}
			}
		}
	}

	@Override
	public InsertAngle getInsertAngleOfItem() {
		return InsertAngle.BOTTOM_FRAME;
	}

	@Override
	public InsertPoint getInsertPoint() {
		return this.justification;
	}

	@Override
	public double getLineWidth() {
		return 0.0;
	}

	@Override
	public String getName() {
		return this.filePath;
	}

	@Override
	public double getOffsetX() {
		return this.offsetY;
	}

	@Override
	public double getOffsetY() {
		return this.offsetX;
	}

	/**
	 * The global scale divided by 1000; raster extents are divided by this value and then
	 * multiplied by the print scale.
	 */
	@Override
	public double getScale() {
		return GimDefaultImpl.getInstance().getScale() / 1000.0;
	}

	@Override
	public boolean intersects(Boundary tagBoundary) {		
		return this.getBoundary().intersects(tagBoundary);
	}

	/**
	 * The boundary set here uses the raw offsets and extents with no scale factor, unlike
	 * getBoundary.
	 */
	@Override
	public void setMoveVector(java.awt.geom.Point2D.Double vector) {
		this.offsetX = vector.x;
		this.offsetY = vector.y;
		this.setBoundary(new Boundary(x + offsetX, y + offsetY, x + offsetX + pointSizeInX * width,
				y + offsetY + pointSizeInY * height));
	}
	
	/**
	 * Requires an Area stored by createPreciseArea, as draw does, because preciseBoundary is null
	 * before that.
	 */
	public Boundary getPreciseBoundary() {
		return new Boundary(preciseBoundary.getBounds2D());
	}

	@Override
	public double getPrintHierarchy() {
		return this.hierarchy;
	}

}
