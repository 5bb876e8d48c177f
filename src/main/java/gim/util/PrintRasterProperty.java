package gim.util;

import gim.meta.GiDocument;

/**
 * The raster the host gives for a printout (JavaToCBridge.activatePrintoutDialog, printToFile):
 * its file, the offset of its lower left corner, its size in pixels, the size of a pixel in metres
 * in X and Y, its justification (0 left, 1 centre, 2 right) and whether the host draws it itself.
 * PrintoutControl places it in the print frame from these values.
 */
public class PrintRasterProperty {

	public String rasterFileLocation;

	public double rasterX;

	public double rasterY;

	public int rasterWidth;

	public int rasterHeight;

	public double pointSizeInX;

	public double pointSizeInY;

	public int rasterJustification;

	public boolean isAppDrawingRaster;

	/**
	 * @param giDocument the document being printed; the raster's values do not depend on it
	 */
	public PrintRasterProperty(GiDocument giDocument, String rasterFileLocation, double rasterX, double rasterY,
			int rasterWidth, int rasterHeight, double pointSizeInX, double pointSizeInY, int rasterJustification,
			boolean isAppDrawingRaster) {
		this.rasterFileLocation = rasterFileLocation;
		this.rasterX = rasterX;
		this.rasterY = rasterY;
		this.rasterWidth = rasterWidth;
		this.rasterHeight = rasterHeight;
		this.pointSizeInX = pointSizeInX;
		this.pointSizeInY = pointSizeInY;
		this.rasterJustification = rasterJustification;
		this.isAppDrawingRaster = isAppDrawingRaster;
	}
}
