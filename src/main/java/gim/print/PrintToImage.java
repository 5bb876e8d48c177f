/*
 * Renders one page into a raster image sized from millimetres and DPI, and writes it as PNG or JPG
 * on close. The expected order is init, then getGraphics2D and getPageFormat for drawing, then
 * close, which writes the file, removes mapped temp files and releases the graphics.
 */
package gim.print;

import gim.raster.mappedimage.MappedFileBuffer;
import gim.raster.mappedimage.MappedImageFactory;
import gim.tools.PrintoutControl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Klasa obsługująca drukowanie do obrazu
 * 
 */
public class PrintToImage implements FilePrinter {
	private BufferedImage image;
	private Graphics2D imageG2D;//do umieszczenia obrazu
	private String outputFilePath;
	private String format;

	public PrintToImage(PrintoutControl.PrintFileFormat format) {
		// Maps the enum to ImageIO format names; any other format leaves format null.
		switch (format) {
		case PNG:
			this.format = "png";
			break;
		case JPG:
			this.format = "jpg";
			break;
		default:
			this.format = null;
		}
	}

	@Override
	public void init(String outputFilePath, double mmWidth, double mmHeight, int DPI) throws Throwable {
		this.outputFilePath = outputFilePath;
		// Pixels per millimetre. For example, at 300 DPI a 210 mm width gives 210 × 300 / 25.4 ≈
		// 2480.3, rounded to 2480 pixels.
		double dotsPerMM = (double) DPI / 25.4;

		image = MappedImageFactory.createCompatibleMappedImage((int) Math.round(mmWidth * dotsPerMM), (int) Math.round(mmHeight * dotsPerMM), BufferedImage.TYPE_3BYTE_BGR);
		// Drops any graphics from an earlier image, so the next getGraphics2D creates one on this
		// image and clears it.
		dispose();
	}

	private void dispose() {
		if (imageG2D != null) {
			imageG2D.dispose();
			imageG2D = null;
		}
	}

	@Override
    public Graphics2D getGraphics2D() {
		// Created lazily and filled white only on creation, so repeated calls return the same
		// graphics without erasing drawing.
		if (imageG2D == null && image != null) {
			imageG2D = image.createGraphics();
			imageG2D.setColor(Color.WHITE);
			imageG2D.fillRect(0, 0, image.getWidth(), image.getHeight());
		}
		return imageG2D;
	}

	@Override
	public PageFormat getPageFormat() {
		PageFormat pageFormat = null;
		if (image != null) {
            pageFormat = new PageFormat();
			Paper p = new Paper();
			// The paper is measured in image pixels, with the whole image as the imageable area.
			p.setSize(image.getWidth(), image.getHeight());
			p.setImageableArea(0.0, 0.0, image.getWidth(), image.getHeight());
			pageFormat.setPaper(p);
			pageFormat.setOrientation(PageFormat.PORTRAIT);
		}
		return pageFormat;
	}

	@Override
	public void close() throws IOException {
		// Nothing is written without an image and a non-empty path. Temp files are deleted only
		// after a write attempt.
		try {
			if (image != null && outputFilePath != null && !outputFilePath.isEmpty()) {
				File outputfile = new File(outputFilePath);
				try {
					ImageIO.write(image, format, outputfile);
				} finally {
					MappedFileBuffer.deleteTempFiles();
				}
			}
		} finally {
			dispose();
		}
	}
}
