/*
 * Prints one page to a PDF file. init creates the document and a page of the given millimetre size
 * and gets an image frame; callers draw on the frame's graphics; close draws the frame onto the
 * page at the origin and closes the document.
 */
package gim.print;

import gim.pdf.PDFManager;
import gim.pdf.PDFManagerImpl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;

/**
 * Klasa obsługująca drukowanie do PDF.
 * 
 * <p>
 * Klasa ł±czy ze sob± otwarcie dokumentu z wydrukowaniem samej ramki w
 * dokumencie oraz zamkniêciem dokumentu.
 */
public class PrintToPDF implements FilePrinter {
	private PDFManager pdfManager;
	private PDFManager.ImageFrame frame;

	@Override
	public void init(String outputFilePath, double mmWidth, double mmHeight, int DPI) throws Throwable {
		pdfManager = PDFManagerImpl.getInstance();
		pdfManager.createDocument(outputFilePath);
		pdfManager.newPage(mmWidth, mmHeight);
		frame = pdfManager.getImageFrame(mmWidth, mmHeight);
	}

	@Override
	public Graphics2D getGraphics2D() {
		// Null before init, because the frame does not exist yet.
		return frame != null ? frame.getGraphics2D() : null;
	}

	@Override
	public PageFormat getPageFormat() {
		PageFormat pageFormat = null;
		if (frame != null) {
			pageFormat = new PageFormat();
			Paper p = new Paper();
			p.setSize(frame.getWidth(), frame.getHeight());
			p.setImageableArea(0.0, 0.0, frame.getWidth(), frame.getHeight());
			pageFormat.setPaper(p);
			pageFormat.setOrientation(PageFormat.PORTRAIT);
		}
		return pageFormat;
	}

	@Override
	public void close() {
		// Does nothing if init was never called; otherwise the frame is drawn before the document
		// is closed, since drawing after closing would have no document to go into.
		if (pdfManager != null) {
			pdfManager.drawImageFrame(frame, new Point2D.Double(0, 0), Color.WHITE, 0);
			pdfManager.closeDocument();
		}
	}
}
