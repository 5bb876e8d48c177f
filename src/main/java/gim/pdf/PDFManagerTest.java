/*
 * Drives PDFManagerImpl end to end to write sample PDF files, then opens each one with the
 * desktop's default viewer. Each test calls the manager in the order it needs: getInstance,
 * createDocument, newPage, frames, then closeDocument. Frame positions and sizes are given in
 * millimetres, while drawing inside an image frame is in points. Only testTextAndImage runs from
 * main.
 */
package gim.pdf;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;

public class PDFManagerTest {

	public PDFManagerTest() {

		super();
	}

	private void testDocument() throws Throwable {

		String filename;
		PDFManager pdfManager;
		Rectangle2D textRectangle;

		filename = "testDocument.pdf";
		textRectangle = new Rectangle2D.Double(20d, 50d, 100d, 150d);

		pdfManager = PDFManagerImpl.getInstance();
		pdfManager.createDocument(filename);

		// newPage must come before any frame, because it opens the document and sets up the
		// flipped top-left coordinate space; 210 x 297 mm becomes 595 x 841 points after int
		// truncation.
		pdfManager.newPage(210d, 297d);

		// Since y grows downward, the frame's corner sits 20 mm from the left and 50 mm from the
		// top of the page.
		pdfManager.drawTextFrame("Zażółcić Gęślą Jaźń oooo....", textRectangle, Color.LIGHT_GRAY, 0.1);

		// The file is complete only after closeDocument, so it must come before the viewer opens
		// it.
		pdfManager.closeDocument();

		Desktop.getDesktop().open(new File(filename));
	}

	private void testImage() throws Throwable {

		String filename;
		PDFManager pdfManager;

		filename = "testImage.pdf";

		pdfManager = PDFManagerImpl.getInstance();
		pdfManager.createDocument(filename);

		// Negative sizes select the default page size, 210 x 297 mm.
		pdfManager.newPage(-1d, -1d);

		// 100 x 150 mm becomes about 283.5 x 425.2 points, which getWidth and getHeight then
		// return.
		PDFManager.ImageFrame imageFrame = pdfManager.getImageFrame(100d, 150d);

		// --
		// Przykładowe rysowanie
		// --
		imageFrame.getGraphics2D().setColor(Color.MAGENTA);
		// Graphics2D units are points, so this rectangle covers only about 35 x 53 mm of the 100 x
		// 150 mm frame.
		imageFrame.getGraphics2D().drawRect(0, 0, 100, 150);

		// drawImageFrame disposes the frame's Graphics2D before placing it, so all drawing must be
		// finished before this call.
		pdfManager.drawImageFrame(imageFrame, new Point2D.Double(5d, 10d), Color.CYAN, 0.1d);

		pdfManager.closeDocument();

		Desktop.getDesktop().open(new File(filename));
	}

	private void testTextAndImage() throws Throwable {

		String filename;
		PDFManager pdfManager;

		filename = "testTextAndImage.pdf";

		pdfManager = PDFManagerImpl.getInstance();
		pdfManager.createDocument(filename);

		pdfManager.newPage(-1d, -1d);

		PDFManager.ImageFrame imageFrame = pdfManager.getImageFrame(100d, 150d);

		drawImage(imageFrame.getGraphics2D(), imageFrame.getWidth(), imageFrame.getHeight());

		pdfManager.drawImageFrame(imageFrame, new Point2D.Double(15d, 15d), Color.CYAN, 0.2d);

		// --
		// TEKST
		// --
		Rectangle2D textRectangle = new Rectangle2D.Double(20d, 50d, 80d, 100d);
		pdfManager.drawTextFrame("Zażółcić Gęślą Jaźń oooo....", textRectangle, Color.LIGHT_GRAY, 0.1);

		// A second newPage starts a new page and sets up the flipped transform again for that
		// page's height.
		pdfManager.newPage(-1d, -1d);

		imageFrame = pdfManager.getImageFrame(100d, 30d);

		drawImage(imageFrame.getGraphics2D(), imageFrame.getWidth(), imageFrame.getHeight());

		// A null colour and a negative width select the defaults: black, and 0.25 mm (about 0.71
		// pt).
		pdfManager.drawImageFrame(imageFrame, new Point2D.Double(15d, 15d), null, -1);

		// --
		// Tekst
		// --
		textRectangle = new Rectangle2D.Double(100d, 100d, 80d, 76d);
		// putDefault changes shared state, so every later drawTextFrame on this manager uses this
		// font colour.
		pdfManager.putDefault("pdf.default.font-color", Color.pink.darker());
		pdfManager.drawTextFrame(
				"<html><i><b>Litwo!</b> Ojczyzno moja! ty jesteś jak zdrowie.<br/>Ile cię trzeba cenić, ten tylko się dowie,"
						+ "<br/>Kto cię stracił. Dziś piękność twą w całej ozdobie<br/>Widzę i opisuję, bo tęsknię po tobie."
						+ "<p><u>Panno Święta</u>, co jasnej bronisz Częstochowy<br/>I w Ostrej świecisz Bramie! Ty, co gród zamkowy"
						+ "<br/>Nowogródzki ochraniasz z jego wiernym ludem!<br/>Jak mnie dziecko do zdrowia powróciłaś cudem"
						+ "<br/>(Gdy od płaczącej matki pod Twoją opiekę<br/>Ofiarowany, martwą podniosłem powiekę"
						+ "<br/>I zaraz mogłem pieszo do Twych świątyń progu<br/>Iść za wrócone życie podziękować Bogu),"
						+ "<br/>Tak nas powrócisz cudem na Ojczyzny łono.<br/>Tymczasem przenoś moją duszę utęsknioną"
						+ "<br/>Do tych pagórków leśnych, do tych łąk zielonych,"
						+ "<br/>Szeroko nad błękitnym Niemnem rozciągnionych;<br/>Do tych pól malowanych zbożem rozmaitem,"
						+ "<br/>Wyzłacanych pszenicą, posrebrzanych żytem;<br/>Gdzie bursztynowy świerzop, gryka jak śnieg biała,"
						+ "<br/>Gdzie panieńskim rumieńcem dzięcielina pała,<br/>A wszystko przepasane, jakby wstęgą, miedzą"
						+ "<br/>Zieloną, na niej z rzadka ciche grusze siedzą.<br/></p></i></html>",
				textRectangle, Color.LIGHT_GRAY, 0.1);

		pdfManager.closeDocument();

		Desktop.getDesktop().open(new File(filename));
	}

	/**
	 * Rysuje na graficznym obrazie.
	 *
	 * @param g2d    kontekst graficzny
	 * @param width  szerokość
	 * @param height wysokość
	 */
	private void drawImage(Graphics2D g2d, double width, double height) {

		// --
		// Przykładowe rysowanie
		// --
		g2d.setColor(Color.BLUE.darker());
		g2d.drawOval(20, 30, 100, 50);
		g2d.setColor(Color.MAGENTA);
		g2d.drawRect(0, 0, 100, 150);
		g2d.setColor(Color.GREEN.darker());
		g2d.setFont(new Font("monospaced", Font.BOLD, 8));
		// The y argument is the text baseline, so 10 keeps the 8-point text just below the frame's
		// top edge.
		g2d.drawString("monospaced-bold-8", 0, 10);
		g2d.setColor(Color.CYAN.darker());
		g2d.setFont(new Font("serif", Font.ITALIC, 48));
		g2d.drawString("serif-italic-48", 15, 30);
		Polygon polygon = new Polygon(new int[] { 5, 5, 50 }, new int[] { 20, 120, 120 }, 3);
		g2d.setColor(Color.ORANGE);
		g2d.drawPolygon(polygon);
	}

	private void testFonts() {
	}

	/**
	 * Only Exception is caught here; an Error still leaves main through its throws clause.
	 */
	public static void main(String[] args) throws Throwable {

		try
		{
			PDFManagerTest pdfManagerTest;

			pdfManagerTest = new PDFManagerTest();
			pdfManagerTest.testTextAndImage();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
}
