package gim.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PDFManagerImpl implements PDFManager {

	/** Ilość punktów w milimetrze. */
	private static final double MM_2_PT = 2.834645669291339;

	/** Wewnętrzny dokument pdf. */
	private Document document = null;

	/** Wewnętrzny zapisywacz pdf. */
	private PdfWriter writer = null;

	/** Strumień wyjściowy dokumentu. */
	private FileOutputStream outputStream = null;

	/** Wewnętrzna wartstwa PDF. */
	private PdfContentByte contentByte = null;

	/**
	 * Defaults are stored by key. The getters cast each value, so putDefault with a wrong type
	 * fails there with a ClassCastException.
	 */
	private Map<String, Object> properties = null;

	/**
	 * Konstruktor prywatny.
	 */
	private PDFManagerImpl() {

		properties = new HashMap<String, Object>();

		// --
		// Prostokąt o wymiarach kartki A4: 210 mm x 297 mm
		// --
		properties.put("pdf.default.font-family", "Arial");
		properties.put("pdf.default.font-filename", "C:\\Windows\\Fonts\\arial.ttf");
		properties.put("pdf.default.font-size", Integer.valueOf(10));
		properties.put("pdf.default.font-bold", Boolean.FALSE);
		properties.put("pdf.default.font-italic", Boolean.FALSE);
		properties.put("pdf.default.font-underline", Boolean.FALSE);
		properties.put("pdf.default.font-color", Color.BLACK);
		properties.put("pdf.default.frame-color", Color.BLACK);
		properties.put("pdf.default.frame-width", Double.valueOf(0.25d));
		properties.put("pdf.default.page-size", new Dimension(210, 297));
	}

	/**
	 * Statyczna metoda pobrania instancji obiektu.
	 *
	 * @return instancja obiektu
	 * @throws Throwable
	 */
	public static PDFManager getInstance() throws Throwable {
		// A new, separate instance is returned on every call.
		PDFManager result = new PDFManagerImpl();

		return result;
	}

	@Override
	public void createDocument(String filename) throws Exception {

		// --
		// Utworzenie nowego dokumentu PDF
		// --
		this.outputStream = new FileOutputStream(filename);
		this.document = new Document();
		this.writer = PdfWriter.getInstance(this.document, this.outputStream);
	}

	@Override
	public void closeDocument() {

		// If newPage was never called the document is not open, and only the output stream is closed.
		if ((this.document != null) && (this.document.isOpen())) {
			this.document.close();
		} else if (this.outputStream != null) {
			try {
				this.outputStream.close();
			} catch (IOException e) {
				// nothing more can be done here
			}
		}
	}

	@Override
	public void newPage(double width, double height) {

		int widthPt;
		int heightPt;
		Rectangle pageSize;

		// --
		// Ustawienia domyślne
		// --
		if (width < 0d) {
			width = ((Dimension2D) this.properties.get("pdf.default.page-size")).getWidth();
		}
		if (height < 0d) {
			height = ((Dimension2D) this.properties.get("pdf.default.page-size")).getHeight();
		}

		heightPt = (int) mm2pt(height);
		widthPt = (int) mm2pt(width);

		// Both sizes are cut to whole points by the int casts. The A4 default of 210 x 297 mm
		// gives 595.27 x 841.89 pt, which becomes 595 x 841.
		pageSize = new Rectangle(widthPt, heightPt);
		// Without createDocument there is no document, and the call does nothing.
		if (this.document != null) {
			// The page size is set before open() or newPage(), because it applies to the page
			// started next.
			this.document.setPageSize(pageSize);

			if (!this.document.isOpen()) {
				this.document.open();
			} else {
				this.document.newPage();
			}

			initializeContentByte(heightPt);
		}
	}

	/**
	 * The writer's direct content starts a fresh stream on each new page, so the flip must be
	 * applied again for every page.
	 */
	private void initializeContentByte(int pageHeight) {

		AffineTransform at;

		// --
		// Pobieranie warstwy PDF do rysowania bezpośrednio w przestrzeni strony
		// --
		this.contentByte = this.writer.getDirectContent();

		// --
		// Ustawienie przekształcenia - punkt współrzędnych (0, 0) przesunięty w lewy
		// górny róg strony
		// --
		at = new AffineTransform();
		at.translate(0, pageHeight);
		at.scale(1, -1);

		// After this, y grows downward from the top edge: y' = pageHeight - y. For example, 10 mm
		// becomes 28.35 pt, drawn at 841 - 28.35 on a default page.
		this.contentByte.transform(at);
	}

	/**
	 * Przygotowanie szablonu. </br>
	 * PDFManager traktuje współrzędne jak na rysunku:
	 *
	 * <pre>
	 *
	 *  x-> |
	 * y  _____________               ___________
	 * |                              |          |
	 * v                              |          |
	 *                                |          |
	 *                                |__________|
	 *
	 * </pre>
	 *
	 * Natomiast PdfContentByte:
	 *
	 * <pre>
	 *           ___________          |
	 * ^        |          |          V  y
	 * |        |          |             ____________|
	 * |        |          |             |
	 * |        |__________|             |
	 *  x <-                                                     |
	 *
	 * </pre>
	 *
	 * @param height wysokość szablonu
	 */
	@Override
	public ImageFrame getImageFrame(double width, double height) {

		float widthPt = (float) mm2pt(width);
		float heightPt = (float) mm2pt(height);
		PdfTemplate template = this.contentByte.createTemplate(widthPt, heightPt);

		template.getPdfDocument().setMargins(0, 0, 0, 0);
		prepareCoordinateSpace(template, heightPt);
		ImageFrame result = new ImageFrameImpl(template, widthPt, heightPt);

		return result;
	}

	@Override
	public void drawImageFrame(ImageFrame imageFrame, Point2D location, Color frameColor, double frameWidth) {

		float xPt;
		float yPt;
		double frameWidthPt;

		xPt = (float) mm2pt(location.getX());
		yPt = (float) mm2pt(location.getY());

		// A negative width or a null colour takes the stored default. A width of 0 draws no
		// border.
		if (frameWidth < 0d) {
			frameWidth = ((Double) this.properties.get("pdf.default.frame-width")).doubleValue();
		}
		frameWidthPt = mm2pt(frameWidth);
		if (frameColor == null) {
			frameColor = (Color) this.properties.get("pdf.default.frame-color");
		}

		// Disposing ends Graphics2D drawing on the template. getGraphics2D creates a context even
		// if nothing was drawn, so nothing may be drawn into the frame after this call.
		imageFrame.getGraphics2D().dispose();

		PdfTemplate template = ((ImageFrameImpl) imageFrame).getTemplate();
		// rysowanie ramki
		drawFrameBorder(template, new Rectangle2D.Double(frameWidthPt / 2d, frameWidthPt / 2d, imageFrame.getWidth() - frameWidthPt,
				imageFrame.getHeight() - frameWidthPt), frameColor, frameWidthPt);

		// Location is in millimetres from the page's top-left corner, using the flipped page
		// space.
		this.contentByte.addTemplate(template, xPt, yPt);
	}

	@Override
	public void drawTextFrame(String htmlText, Rectangle2D rectangle, Color frameColor, double frameWidth) throws Exception {

		float xPt;
		float yPt;
		float widthPt;
		float heightPt;
		double frameWidthPt;

		xPt = (float) mm2pt(rectangle.getX());
		yPt = (float) mm2pt(rectangle.getY());
		widthPt = (float) mm2pt(rectangle.getWidth());
		heightPt = (float) mm2pt(rectangle.getHeight());

		if (frameWidth < 0d) {
			frameWidth = ((Double) this.properties.get("pdf.default.frame-width")).doubleValue();
		}
		frameWidthPt = mm2pt(frameWidth);

		if (frameColor == null) {
			frameColor = (Color) this.properties.get("pdf.default.frame-color");
		}

		PdfTemplate template = this.contentByte.createTemplate(widthPt, heightPt);
		// The flip must come before anything is drawn into the template, since it only affects
		// drawing that follows.
		prepareCoordinateSpace(template, heightPt);
		PdfPTable table = new PdfPTable(1);
		table.setTotalWidth(widthPt);
		List<PdfPCell> paragraphCells = getParagraphs(htmlText);
		for (int index = 0; index < paragraphCells.size(); index++) {
			table.addCell(paragraphCells.get(index));
		}

		// End row -1 means all rows. Rows are written from y = heightPt toward smaller y in the
		// template's space. This needs setTotalWidth to have been called.
		table.writeSelectedRows(0, -1, 0, heightPt, template);
		// The border is inset by half the line width because a stroke is centred on its path. For
		// 0.25 mm (0.709 pt) the rectangle starts at 0.354 pt.
		drawFrameBorder(template, new Rectangle2D.Double(frameWidthPt / 2d, frameWidthPt / 2d, widthPt - frameWidthPt,
				heightPt - frameWidthPt), frameColor, frameWidthPt);

		this.contentByte.addTemplate(template, xPt, yPt);
	}

	@Override
	public void putDefault(String key, Object value) {
		this.properties.put(key, value);
	}

	@Override
	public void setDefaults(Map<String, Object> defaultValues) {
		this.properties.putAll(defaultValues);
	}

	private void prepareCoordinateSpace(PdfTemplate template, float spaceHeight) {

		AffineTransform at;

		at = new AffineTransform();
		at.translate(0, spaceHeight);
		at.scale(1, -1);

		template.transform(at);
	}

	/**
	 * Pobiera akapity a następnie je tłumaczy na obiekty PdfPCell.
	 *
	 * @param htmlText tekst
	 * @return lista obiektów PdfPCell
	 * @throws Exception rzucony wyjątek
	 */
	private List<PdfPCell> getParagraphs(String htmlText) throws Exception {

		List<PdfPCell> result;
		String fontFamilyName;
		String fontFilename;
		int fontSize;
		Color color;
		boolean bold;
		boolean italic;
		boolean underline;
		BaseFont baseFont;

		result = new ArrayList<PdfPCell>();

		fontFamilyName = (String) this.properties.get("pdf.default.font-family");
		fontFilename = (String) this.properties.get("pdf.default.font-filename");
		// A missing or null font-size entry fails when it is unboxed.
		fontSize = (Integer) this.properties.get("pdf.default.font-size");
		color = (Color) this.properties.get("pdf.default.font-color");
		bold = ((Boolean) this.properties.get("pdf.default.font-bold")).booleanValue();
		italic = ((Boolean) this.properties.get("pdf.default.font-italic")).booleanValue();
		underline = ((Boolean) this.properties.get("pdf.default.font-underline")).booleanValue();
		// The font is loaded on every text frame. IDENTITY_H with embedding allows Unicode text
		// such as Polish letters.
		baseFont = BaseFont.createFont(fontFilename, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);

		HTMLParser htmlParser = new HTMLParser(baseFont, fontSize, color, bold, italic, underline);
		List<Paragraph> paragraphs = htmlParser.process(htmlText);
		for (int paraIndex = 0; paraIndex < paragraphs.size(); paraIndex++) {
			Paragraph paragraph = paragraphs.get(paraIndex);
			PdfPCell cell = new PdfPCell(paragraph);

			// --
			// Wyłączenie obramowania komórek
			// --
			cell.setBorder(Rectangle.NO_BORDER);
			// --
			// Wyrównanie komórki zgodne z wyrównaniem akapitu
			// --
			cell.setHorizontalAlignment(paragraph.getAlignment());

			result.add(cell);
		}

		return result;
	}

	/**
	 * Rysuje ramkę w zadanym prostokącie.
	 *
	 * @param cb        warstwa
	 * @param rectangle prostokąt
	 * @param frameColor kolor
	 * @param frameWidth szerokość linii
	 */
	private void drawFrameBorder(PdfContentByte cb, Rectangle2D rectangle, Color frameColor, double frameWidth) {

		// A width of zero or less draws nothing. Saving and restoring state keeps stroke colour
		// and width from leaking into later drawing.
		if (frameWidth > 0d) {
			cb.saveState();

			cb.setColorStroke(frameColor);
			cb.setLineWidth((float) frameWidth);
			cb.rectangle((float) rectangle.getX(), (float) rectangle.getY(), (float) rectangle.getWidth(), (float) rectangle.getHeight());
			cb.stroke();

			cb.restoreState();
		}
	}

	private double mm2pt(double mm) {

		double result;

		// 72 pt per inch / 25.4 mm per inch, so 10 mm gives 28.35 pt.
		result = MM_2_PT * mm;

		return result;
	}

	/**
	 * Wewnętrzna klasa implementująca. Reprezentuje nową ramkę obrazu.
	 */
	private static class ImageFrameImpl implements ImageFrame {

		/**
		 * Szablon z kontekstem PDF Graphics2D.
		 */
		private PdfTemplate template;
		/** Szerokość w punktach. */
		private double width;
		/** Wysokość w punktach. */
		private double height;
		/** Kontekst graficzny PDF Graphics2D. */
		private Graphics2D g2d;

		/**
		 * Konstruktor.
		 *
		 * @param template szablon
		 * @param width    szerokość w punktach
		 * @param height   wysokosc w punktach
		 */
		public ImageFrameImpl(PdfTemplate template, double width, double height) {

			// The context is created lazily, so a frame gets at most one Graphics2D.
			this.g2d = null;

			this.template = template;
			this.width = width;
			this.height = height;
		}

		/**
		 * Pobiera kontekst graficzny.
		 *
		 * @return kontekst graficzny
		 */
		@Override
		public Graphics2D getGraphics2D() {

			if (this.g2d == null) {
				// utworzenie kontekstu przy pierwszym użyciu
				g2d = this.template.createGraphics((float) this.width, (float) this.height);
			}

			return this.g2d;
		}

		/**
		 * Pobiera szerokość ramki w punktach.
		 *
		 * @return szerokość
		 */
		@Override
		public double getWidth() {
			return this.width;
		}

		/**
		 * Pobiera wysokość ramki w punktach.
		 *
		 * @return wysokość
		 */
		@Override
		public double getHeight() {
			return this.height;
		}

		/**
		 * Pobiera szablon.
		 *
		 * @return szablon
		 */
		protected PdfTemplate getTemplate() {
			return this.template;
		}

		@Override
		public String toString() {
			return this.getClass().getSimpleName() + "[width=" + this.width + ", height=" + this.height + "]";
		}
	}
}
