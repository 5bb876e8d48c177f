/*
 * Reads a binary symbol library, given as a path, a File or a URL, and turns each symbol record
 * into a SymbolParsed holding drawable shapes. parse calls initStream to load the whole source
 * into memory, reads a fixed header, then loops over records. Each record's name, boundaries, line
 * elements, hatches and texts go into the shared lists lineElements, hatches and texts, which are
 * cleared per record and reused. createHatches, createLines, createTexts and createShape then
 * build the symbol, which is stored in a list and in a map keyed by upper-case name. Numbers are
 * little-endian, and strings are fixed-width Windows-1250 fields.
 */
package gim.graph;

import gim.Const;
import gim.core.Boundary;
import gim.tools.Toolkit;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

/**
 * The record-level fields and the three element lists describe only the record parse is reading,
 * so after parse returns they hold the last record read.
 */
public class SymbolFile {

	/**
	 * Static cache shared by every SymbolFile, keyed by font name, "_" and the AWT style int, e.g.
	 * "Serif_3" for bold italic (BOLD 1 | ITALIC 2).
	 */
	private static Map<String, GlyphFactory> glyphFactories = new HashMap<String, GlyphFactory>();

	/**
	 * Raw colour codes that getColor maps to Const.LAYER_COLOR (-1) and Const.BACKGROUND_COLOR
	 * (-2) instead of decoding them as RGB.
	 */
	public static final int COLOR_LAYER = -1;

	public static final int COLOR_BACKGROUND = -2;

	private int sizeOfStructure;

	private String name;

	/**
	 * Read as a sign-extended 32-bit value, so a record with the top bit set gives a negative
	 * number, which setPixelSize turns into true.
	 */
	private long maximalSize;

	/**
	 * The four boundaries are stored in hundredths; setOrginalBoundary divides them by 100, so 250
	 * becomes 2.5.
	 */
	private int topBoundary;

	private int bottomBoundary;

	private int leftBoundary;

	private int rightBoundary;

	/**
	 * Counts as read from the record; parse uses them as loop bounds for the elements that follow.
	 */
	private int numberOfLineElements;

	private int numberOfHatches;

	private int numberOfTexts;

	/**
	 * One coordinate pair. In the file each pair is stored Y first, then X, and parse swaps them
	 * into this object.
	 */
	public class Vertex implements Serializable {

		private double x;

		private double y;

		public Vertex() {
		}

		public Vertex(double x, double y) {
			this.x = x;
			this.y = y;
		}

		public double getX() {
			return x;
		}

		public void setX(double x) {
			this.x = x;
		}

		public double getY() {
			return y;
		}

		public void setY(double y) {
			this.y = y;
		}

		@Override
		public String toString() {
			return "Vertex [x=" + x + ", y=" + y + "]";
		}

	}

	/**
	 * One text item of a record: content and font name are fixed-width strings, height is already
	 * divided by 100, and style is a bit set read by createTexts.
	 */
	public class Text implements Serializable {

		private int sizeOfStructure;

		private String content;

		private String fontName;

		private Color color;

		private Vertex position;

		private float height;

		private float angle;

		private byte justification;

		private byte style;

		private long id;

		public Text() {
		}

		public Text(long id) {
			this.id = id;
		}

		public int getSizeOfStructure() {
			return sizeOfStructure;
		}

		public void setSizeOfStructure(int sizeOfStructure) {
			this.sizeOfStructure = sizeOfStructure;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getFontName() {
			return fontName;
		}

		public void setFontName(String fontName) {
			this.fontName = fontName;
		}

		public Color getColor() {
			return color;
		}

		public void setColor(Color color) {
			this.color = color;
		}

		public Vertex getPosition() {
			return position;
		}

		public void setPosition(Vertex position) {
			this.position = position;
		}

		public float getHeight() {
			return height;
		}

		public void setHeight(float height) {
			this.height = height;
		}

		public float getAngle() {
			return angle;
		}

		public void setAngle(float angle) {
			this.angle = angle;
		}

		public byte getJustification() {
			return justification;
		}

		public void setJustification(byte justification) {
			this.justification = justification;
		}

		public byte getStyle() {
			return style;
		}

		public void setStyle(byte style) {
			this.style = style;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		@Override
		public String toString() {
			return "Text [angle=" + angle + ", color=" + color + ", content=" + content + ", fontName=" + fontName
					+ ", height=" + height + ", justification=" + justification + ", position=" + position
					+ ", sizeOfStructure=" + sizeOfStructure + ", style=" + style + "]";
		}

	}

	/**
	 * A filled area made of one or more rings of vertices; createHatches joins all rings of one
	 * hatch into a single AreaExt2D.
	 */
	public class HatchParsed implements Serializable {

		public class Ring implements Serializable {

			/**
			 * Count as read from the file; unlike line elements, ring vertices are not
			 * de-duplicated, so this always matches the vertex list after parsing.
			 */
			private int numberOfVertices;

			private List<Vertex> vertices = new ArrayList<Vertex>();

			private long id;

			public Ring() {
			}

			public Ring(long id) {
				this.id = id;
			}

			public List<Vertex> getVertices() {
				return vertices;
			}

			public int getNumberOfVertices() {
				return numberOfVertices;
			}

			public void setNumberOfVertices(int numberOfVertices) {
				this.numberOfVertices = numberOfVertices;
			}

			public void addVertex(Vertex vertex) {
				vertices.add(vertex);
			}

			public long getId() {
				return id;
			}

			public void setId(long id) {
				this.id = id;
			}

			@Override
			public String toString() {
				return "Ring [numberOfVertices=" + numberOfVertices + "]";
			}

		}

		private int sizeOfStructure;

		private Color color;

		private int numberOfRings;

		private List<Ring> rings = new ArrayList<Ring>();

		private long id;

		public HatchParsed() {
		}

		public HatchParsed(long id) {
			this.id = id;
		}

		public List<Ring> getRings() {
			return rings;
		}

		public int getSizeOfStructure() {
			return sizeOfStructure;
		}

		public void setSizeOfStructure(int sizeOfStructure) {
			this.sizeOfStructure = sizeOfStructure;
		}

		public Color getColor() {
			return color;
		}

		public void setColor(Color color) {
			this.color = color;
		}

		public int getNumberOfRings() {
			return numberOfRings;
		}

		public void setNumberOfRings(int numberOfRings) {
			this.numberOfRings = numberOfRings;
		}

		public void addRing(Ring ring) {
			rings.add(ring);
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		@Override
		public String toString() {
			return "HatchParsed [color=" + color + ", numberOfRings=" + numberOfRings + ", sizeOfStructure="
					+ sizeOfStructure + "]";
		}

	}

	public class LineElement implements Serializable {

		private int sizeOfStructure;

		private Color color;

		/**
		 * Raw width in hundredths; a stored -1 is replaced by Short.MIN_VALUE during parsing, and
		 * createLines and createShape test for that marker.
		 */
		private int lineWidth;

		/**
		 * Set twice by parse: first to the count in the file, then to the number of vertices kept
		 * after consecutive repeats were dropped.
		 */
		private int numberOfVertex;

		private List<Vertex> vertices = new ArrayList<Vertex>();

		private long id;

		public LineElement() {
		}

		public LineElement(long id) {
			this.id = id;
		}

		public int getSizeOfStructure() {
			return sizeOfStructure;
		}

		public List<Vertex> getVertices() {
			return vertices;
		}

		public void setSizeOfStructure(int sizeOfStructure) {
			this.sizeOfStructure = sizeOfStructure;
		}

		public Color getColor() {
			return color;
		}

		public void setColor(Color color) {
			this.color = color;
		}

		public int getLineWidth() {
			return lineWidth;
		}

		public void setLineWidth(int lineWidth) {
			this.lineWidth = lineWidth;
		}

		public int getNumberOfVertex() {
			return numberOfVertex;
		}

		public void setNumberOfVertex(int numberOfVertex) {
			this.numberOfVertex = numberOfVertex;
		}

		public void addVertex(Vertex vertex) {
			vertices.add(vertex);
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		@Override
		public String toString() {
			return "LineElement [color=" + color + ", lineWidth=" + lineWidth + ", numberOfVertex=" + numberOfVertex
					+ ", sizeOfStructure=" + sizeOfStructure + ", vertices=" + vertices + "]";
		}

	}

	/**
	 * Reused for every record: parse clears them at the start of each one, so they never mix
	 * elements of two symbols.
	 */
	private List<LineElement> lineElements = new ArrayList<LineElement>();

	private List<HatchParsed> hatches = new ArrayList<HatchParsed>();

	private List<Text> texts = new ArrayList<Text>();

	/**
	 * Divisor for the raw text height: a stored 350 becomes 3.5.
	 */
	private static final float RATIO_CM_TO_MM = 100.0f;

	/**
	 * Byte widths of the fields in the file layout; each reader below consumes exactly the width
	 * it is given.
	 */
	private static final int HEADER_LENGTH = 32;

	private static final int VERSION_LENGTH = 8;

	private static final int SHORT_LENGTH = 2;

	private static final int INT_LENGTH = 4;

	private static final int FLOAT_LENGTH = 4;

	private static final int DOUBLE_LENGTH = 8;

	private static final int SYMBOL_NAME_LENGTH = 32;

	private static final int TEXT_LENGTH = 128;

	private static final int FONT_NAME_LENGTH = 32;

	public void addText(Text text) {
		texts.add(text);
	}

	public List<LineElement> getLineElements() {
		return lineElements;
	}

	public List<HatchParsed> getHatches() {
		return hatches;
	}

	public List<Text> getTexts() {
		return texts;
	}

	public void addLineElement(LineElement element) {
		lineElements.add(element);
	}

	public void addHatch(HatchParsed hatch) {
		hatches.add(hatch);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Only the name is trimmed, so it must be set before this is called.
	 */
	public void trimAllStringFields() {
		name = name.trim();
	}

	public long getMaximalSize() {
		return maximalSize;
	}

	public void setMaximalSize(long maximalSize) {
		this.maximalSize = maximalSize;
	}

	public int getTopBoundary() {
		return topBoundary;
	}

	public void setTopBoundary(int topBoundary) {
		this.topBoundary = topBoundary;
	}

	public int getBottomBoundary() {
		return bottomBoundary;
	}

	public void setBottomBoundary(int bottomBoundary) {
		this.bottomBoundary = bottomBoundary;
	}

	public int getLeftBoundary() {
		return leftBoundary;
	}

	public void setLeftBoundary(int leftBoundary) {
		this.leftBoundary = leftBoundary;
	}

	public int getRightBoundary() {
		return rightBoundary;
	}

	public void setRightBoundary(int rightBoundary) {
		this.rightBoundary = rightBoundary;
	}

	public int getNumberOfLineElements() {
		return numberOfLineElements;
	}

	public void setNumberOfLineElements(int numberOfLineElements) {
		this.numberOfLineElements = numberOfLineElements;
	}

	public int getNumberOfHatches() {
		return numberOfHatches;
	}

	public void setNumberOfHatches(int numberOfHatches) {
		this.numberOfHatches = numberOfHatches;
	}

	public int getNumberOfTexts() {
		return numberOfTexts;
	}

	public void setNumberOfTexts(int numberOfTexts) {
		this.numberOfTexts = numberOfTexts;
	}

	public int getSizeOfStructure() {
		return sizeOfStructure;
	}

	public void setSizeOfStructure(int sizeOfStructure) {
		this.sizeOfStructure = sizeOfStructure;
	}

	/**
	 * Converts the hundredths into the Boundary argument order left, bottom, right, top; e.g. left
	 * -150 and top 400 become -1.5 and 4.0.
	 */
	public void setOrginalBoundary(SymbolParsed symbol) {
		symbol.boundary = new Boundary(leftBoundary / 100.0, bottomBoundary / 100.0, rightBoundary
				/ 100.0, topBoundary / 100.0);
	}

	public void setPixelSize(SymbolParsed symbol) {
		symbol.setPixelSize(maximalSize < 0);
	}

	/**
	 * Builds one path per line element, open unless its last vertex equals its first. For
	 * (0,0),(1,0),(1,1),(0,0) the last step draws back to the start and closes the path. Because
	 * parsing drops consecutive repeats, closing needs at least three stored vertices. An element
	 * with no vertices still adds a shape with an empty path.
	 */
	public void createLines(SymbolParsed symbol) {
		List<LineElement> lineElements = getLineElements();
		Iterator<LineElement> iterElem = lineElements.iterator();

		while (iterElem.hasNext()) {

			LineElement elem = iterElem.next();
			List<Vertex> vertices = elem.getVertices();
			Iterator<Vertex> iterVertex = vertices.iterator();
			Path2D.Double path = new Path2D.Double();
			boolean firstTime = true;
			double firstX = Double.NaN;
			double firstY = Double.NaN;

			// hasNext is read one step ahead so the loop knows when it holds the last vertex,
			// which is the only one that may close the path.
			boolean hasNext = iterVertex.hasNext();
			while (hasNext) {

				Vertex vertex = iterVertex.next();
				hasNext = iterVertex.hasNext();

				if (firstTime) {
					firstTime = false;
					firstX = vertex.getX();
					firstY = vertex.getY();

					path.moveTo(vertex.getX(), vertex.getY());

				} else if (!hasNext && firstX == vertex.getX() && firstY == vertex.getY()) {
					path.lineTo(firstX, firstY);
					path.closePath();
				} else {

					path.lineTo(vertex.getX(), vertex.getY());
				}
			}
			// The conditional mixes int and double, so the Short.MIN_VALUE marker arrives as
			// -32768.0, while a real width such as 25 becomes 0.25.
			symbol.shapes.add(new SymbolParsed.SymbolShape(elem.getColor(),
					elem.lineWidth == Short.MIN_VALUE ? elem.lineWidth : elem.lineWidth / 100.0,
					new CurveExt2D(path), SymbolParsed.SymbolShape.KindOfElement.LINE, null, 0.0, 0.0, 0.0, 0.0));
		}
	}

	/**
	 * Style bit 0 gives bold and bit 1 adds italic, so a style byte of 3 yields BOLD | ITALIC; bit
	 * 2 changes nothing here. The glyph is built at the origin in black, and the text's real
	 * colour, angle, height and position are passed to SymbolShape beside it.
	 */
	public void createTexts(SymbolParsed symbol) {
		List<Text> texts = getTexts();

		Iterator<Text> iterText = texts.iterator();

		while (iterText.hasNext()) {
			Text text = iterText.next();
			Vertex textPosition = text.getPosition();

			String textContent = text.getContent();
			Color color = text.getColor();
			int style = Font.PLAIN;
			if ((text.getStyle() & 0x01) == 0x01) {
				style = Font.BOLD;
			}
			if ((text.getStyle() & 0x02) == 0x02) {
				style |= Font.ITALIC;
			}
			if ((text.getStyle() & 0x04) == 0x04) {
				// linia pod napisem
			}
			String fontName = text.getFontName();
			// Factories are created once per font name and style pair and then reused from the
			// static cache for every later text and symbol.
			GlyphFactory glyphFactory = glyphFactories.get(fontName + "_" + style);
			if (glyphFactory == null) {
				glyphFactory = new GlyphFactory(fontName, style);
				glyphFactories.put(fontName + "_" + style, glyphFactory);
			}
			GlyphVectorExt2D glyph = glyphFactory.createGlyph(textContent, 0.0, 0.0,
					text.getHeight(), 0.0, text.getJustification(), 0,
					Double.MIN_VALUE, Double.MIN_VALUE, Color.BLACK, null);
			symbol.shapes.add(new SymbolParsed.SymbolShape(color, 0.0, null,
					SymbolParsed.SymbolShape.KindOfElement.TEXT, glyph, text.getAngle(), text.getHeight(),
					textPosition.getX(), textPosition.getY()));
		}

	}

	/**
	 * Joins all rings of a hatch into one point list, one AreaExt2D per hatch. Each ring is closed
	 * by adding its first point object again, so a ring of 3 vertices adds 4 points. A ring with
	 * no vertices adds nothing, and a hatch with no rings gives an area with an empty array.
	 */
	public void createHatches(SymbolParsed symbol) {
		List<HatchParsed> hatches = getHatches();

		Iterator<HatchParsed> iterHatch = hatches.iterator();

		while (iterHatch.hasNext()) {

			List<PointExt2D> points = new ArrayList<PointExt2D>();
			HatchParsed hatch = iterHatch.next();
			List<HatchParsed.Ring> rings = hatch.getRings();
			Iterator<HatchParsed.Ring> iterRing = rings.iterator();

			while (iterRing.hasNext()) {

				PointExt2D first = null;
				HatchParsed.Ring ring = iterRing.next();
				List<Vertex> vertices = ring.getVertices();
				Iterator<Vertex> iterVertex = vertices.iterator();
				boolean firstTime = true;

				while (iterVertex.hasNext()) {

					Vertex vertex = iterVertex.next();
					if (firstTime) {
						firstTime = false;

						first = new PointExt2D(vertex.getX(), vertex.getY(), (byte) 1);
						points.add(first);
					} else {
						points.add(new PointExt2D(vertex.getX(), vertex.getY(), (byte) 1));
					}

				}
				// domknięcie pierścienia pierwszym punktem
				if (!firstTime) {
					points.add(first);
				}
			}

			// The array is pre-sized to the list, so toArray fills it in place.
			PointExt2D[] pointsArray = new PointExt2D[points.size()];
			pointsArray = points.toArray(pointsArray);
			symbol.shapes.add(new SymbolParsed.SymbolShape(hatch.getColor(), 0.0, new AreaExt2D(
					pointsArray), SymbolParsed.SymbolShape.KindOfElement.HATCH, null, 0.0, 0.0,
					0.0, 0.0));

		}
	}

	private static final Logger log = Logger.getLogger(SymbolFile.class.getPackage().getName());

	private String fileAbsoluteName;

	private String header = "";

	private String version = "";

	private List<SymbolParsed> symbols = new ArrayList<SymbolParsed>();

	private Map<String, SymbolParsed> symbolsMap = new HashMap<String, SymbolParsed>();

	private InputStream inputStream;

	/**
	 * The source given to a constructor. initStream handles a ZipInputStream, File, String path or
	 * URL; any other value, including the null left by the id constructor, leaves inputStream
	 * null, so parse returns false.
	 */
	private Object initailObject;

	/**
	 * Record sizes read from the header; they are only reported by toString.
	 */
	private int sizeWithSymbol;

	private int sizeWithLineElement;

	private int sizeWithHatch;

	private int sizeWithText;

	private long id;

	/**
	 * Set when a record's name matches the searched one; the loop stops after that record, and
	 * parse uses the flag for its result.
	 */
	private boolean stopInNextIteration = false;

	public SymbolFile(String filename) {
		this.initailObject = filename;

	}

	public SymbolFile(File file) {
		this.initailObject = file;

	}

	public SymbolFile(URL url) {
		this.initailObject = url;
	}

	public SymbolFile(long id) {
		this.id = id;
	}

	/**
	 * Loads the whole source into a byte array and exposes it as a ByteArrayInputStream, except a
	 * ZipInputStream, which is only wrapped. Errors are logged at CONFIG and swallowed, so the
	 * caller learns of failure only by inputStream still being null.
	 */
	private void initStream() {
		log.finest("SymbolFile initStream() początek");
		try {
			if (initailObject instanceof ZipInputStream) {
				inputStream = new BufferedInputStream((ZipInputStream) initailObject);
			} else if (initailObject instanceof File || initailObject instanceof String || initailObject instanceof URL) {
				int contentLength = -1;
				InputStream input = null;
				if (initailObject instanceof URL) {
					URLConnection connection = ((URL) initailObject).openConnection();
					contentLength = connection.getContentLength();
					input = new BufferedInputStream(connection.getInputStream());
				} else {
					File file = null;
					if (initailObject instanceof File) {
						file = (File) initailObject;
					} else {
						file = new File((String) initailObject);
					}
					// The file length is cast to int to size the single buffer.
					contentLength = (int) file.length();
					input = new FileInputStream(file);
				}

				if (input != null) {
					byte[] data = new byte[contentLength];
					int offset = 0;
					// read may return fewer bytes than asked, so the loop keeps reading until the
					// buffer is full or the stream ends (-1).
					for (int bytesRead = 0; offset < contentLength; offset += bytesRead) {
						bytesRead = input.read(data, offset, data.length - offset);
						if (bytesRead == -1) {
							break;
						}
					}
					input.close();
					// A short read, e.g. 800 of 1000 bytes, throws an IOException that the catch
					// below logs, leaving inputStream null.
					if (offset != contentLength) {
						throw new IOException("odczytano " + offset + " bajtów; oczekiwano " + contentLength
								+ " bajtów");
					} else {
						inputStream = new ByteArrayInputStream(data);
					}
				}

			}
		} catch (FileNotFoundException e) {
			log.log(Level.CONFIG, "Nie znaleziono pliku: " + fileAbsoluteName, e);
		} catch (IOException e) {
			log.log(Level.CONFIG, "Błąd odczytu", e);
		}
		log.finest("SymbolFile initStream() koniec");
	}

	/**
	 * Resets all state, then reads either every record (searchedSymbol null) or records up to and
	 * including the first whose name matches ignoring case. With records A, ABC and D,
	 * parse("abc") stops after ABC, leaves A and ABC in the symbols list and returns true. If no
	 * record matches, every record is still read, but the result is false.
	 */
	public boolean parse(String searchedSymbol) {
		log.finest("SymbolFile parse() początek");
		symbols.clear();
		symbolsMap.clear();
		stopInNextIteration = false;
		inputStream = null;

		initStream();
		if (inputStream == null) {
			log.finest("SymbolFile parse() koniec");
			return false;
		}

		try {
			// Header layout: 8-byte version, 32-byte header text, then four 2-byte sizes.
			version = getString(inputStream, VERSION_LENGTH);
			header = getString(inputStream, HEADER_LENGTH);
			sizeWithSymbol = getShort(inputStream, SHORT_LENGTH);
			sizeWithLineElement = getShort(inputStream, SHORT_LENGTH);
			sizeWithHatch = getShort(inputStream, SHORT_LENGTH);
			sizeWithText = getShort(inputStream, SHORT_LENGTH);

			// For the in-memory stream, available() is the exact number of bytes left, so the loop
			// runs until the data is consumed or the searched symbol has been read.
			while (inputStream.available() > 0 && !stopInNextIteration) {

				lineElements.clear();
				hatches.clear();
				texts.clear();

				setName(getString(inputStream, SYMBOL_NAME_LENGTH).trim());

				// The match is checked right after the name, but the rest of the record is still
				// read and built before the loop ends.
				if (searchedSymbol != null && searchedSymbol.equalsIgnoreCase(getName())) {
					stopInNextIteration = true;
				}

				setMaximalSize(getUnsignedInt(inputStream, INT_LENGTH));
				setTopBoundary(getInt(inputStream, INT_LENGTH));
				setBottomBoundary(getInt(inputStream, INT_LENGTH));
				setLeftBoundary(getInt(inputStream, INT_LENGTH));
				setRightBoundary(getInt(inputStream, INT_LENGTH));
				setNumberOfLineElements(getShort(inputStream, SHORT_LENGTH));

				for (int i = 0; i < getNumberOfLineElements(); i++) {
					LineElement lineElement = new LineElement();
					lineElement.setColor(getColor(inputStream));
					int lineWidth = getShort(inputStream, SHORT_LENGTH);
					// A stored -1, meaning no own width, becomes the Short.MIN_VALUE marker so it
					// cannot be confused with a real width.
					lineElement.setLineWidth(lineWidth == -1 ? Short.MIN_VALUE : lineWidth);
					lineElement.setNumberOfVertex(getShort(inputStream, SHORT_LENGTH));

					// kolejne powtórzone wierzchołki są pomijane
					Vertex last = null;
					for (int j = 0; j < lineElement.getNumberOfVertex(); j++) {
						SymbolFile.Vertex vertex = new Vertex();
						vertex.setY(getDouble(inputStream, DOUBLE_LENGTH));
						vertex.setX(getDouble(inputStream, DOUBLE_LENGTH));
						// Each vertex is compared with the previous one read, so (1,1),(1,1),(2,2)
						// keeps two vertices.
						if (last == null || vertex.x != last.x || vertex.y != last.y) {
							lineElement.addVertex(vertex);
						}
						last = vertex;
					}
					lineElement.setNumberOfVertex(lineElement.getVertices().size());
					addLineElement(lineElement);
				}

				setNumberOfHatches(getShort(inputStream, SHORT_LENGTH));

				for (int i = 0; i < getNumberOfHatches(); i++) {
					HatchParsed hatch = new HatchParsed();
					hatch.setColor(getColor(inputStream));
					hatch.setNumberOfRings(getShort(inputStream, SHORT_LENGTH));

					for (int j = 0; j < hatch.getNumberOfRings(); j++) {
						HatchParsed.Ring ring = hatch.new Ring();
						ring.setNumberOfVertices(getShort(inputStream, SHORT_LENGTH));

						for (int k = 0; k < ring.getNumberOfVertices(); k++) {
							SymbolFile.Vertex vertex = new Vertex();
							vertex.setY(getDouble(inputStream, DOUBLE_LENGTH));
							vertex.setX(getDouble(inputStream, DOUBLE_LENGTH));
							ring.addVertex(vertex);
						}
						hatch.addRing(ring);
					}
					addHatch(hatch);
				}

				setNumberOfTexts(getShort(inputStream, SHORT_LENGTH));

				for (int i = 0; i < getNumberOfTexts(); i++) {
					Text text = new Text();
					text.setContent(getString(inputStream, TEXT_LENGTH));
					text.setFontName(getString(inputStream, FONT_NAME_LENGTH));
					text.setColor(getColor(inputStream));
					double y = getDouble(inputStream, DOUBLE_LENGTH);
					double x = getDouble(inputStream, DOUBLE_LENGTH);
					text.setPosition(new Vertex(x, y));
					// Read unsigned, so the raw range 0..65535 gives heights 0.0..655.35.
					text.setHeight(getUnsignedShort(inputStream, SHORT_LENGTH) / RATIO_CM_TO_MM);
					text.setAngle(getFloat(inputStream, FLOAT_LENGTH));
					// Justification and style are single bytes; read() returns -1 at end of
					// stream, which the cast keeps as -1.
					text.setJustification((byte) inputStream.read());
					text.setStyle((byte) inputStream.read());
					addText(text);
				}

				// Hatches are added first, then lines, then texts, so the shapes list keeps that
				// order.
				SymbolParsed symbol = new SymbolParsed(getName());
				createHatches(symbol);
				createLines(symbol);
				createTexts(symbol);
				setOrginalBoundary(symbol);
				setPixelSize(symbol);
				symbols.add(symbol);
				// The map is keyed by upper-case name, so a later record with the same name
				// replaces the earlier map entry while the list keeps both.
				symbolsMap.put(getName().toUpperCase(), symbol);
				createShape(symbol);
			}
			inputStream.close();
		} catch (IOException e) {
			log.log(Level.CONFIG, "Błąd czytania pliku", e);
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				log.log(Level.CONFIG, "Błąd zamknięcia pliku", e);
			}
		}
		log.finest("SymbolFile parse() koniec");
		// True when every record was requested or the searched one was found.
		return searchedSymbol == null || searchedSymbol != null && stopInNextIteration;
	}

	/**
	 * Builds the symbol's combined outline. Each line segment becomes a box as wide as the line,
	 * in hundredths (a width of -1, taken from the layer, gives no width here), and each hatch
	 * ring becomes a closed path. Line elements with fewer than two
	 * vertices add nothing.
	 */
	private void createShape(SymbolParsed symbol) {
		List<LineElement> lineElements = getLineElements();
		Iterator<LineElement> iterElem = lineElements.iterator();
		Path2D.Double globalPath = new Path2D.Double();

		while (iterElem.hasNext()) {

			LineElement elem = iterElem.next();
			List<Vertex> vertices = elem.getVertices();
			Iterator<Vertex> iterVertex = vertices.iterator();

			boolean firstTime = true;
			double lastX = 0.0;
			double lastY = 0.0;
			while (iterVertex.hasNext()) {
				Vertex vertex = iterVertex.next();
				if (firstTime) {
					firstTime = false;
					lastX = vertex.getX();
					lastY = vertex.getY();

				} else {
					// Each segment becomes a box between the previous and current vertex; a width
					// of 50 gives a box 0.5 wide.
					Path2D.Double path = VectorExt2D.getBox(new Point2D.Double(lastX, lastY), new Point2D.Double(
							vertex.getX(), vertex.getY()), elem.lineWidth == Short.MIN_VALUE ? 0.0 : elem.lineWidth / 100.0);
					lastX = vertex.getX();
					lastY = vertex.getY();
					// Appending with connect false keeps every box and ring a separate subpath of
					// the outline.
					globalPath.append(path, false);
				}
			}

		}
		List<HatchParsed> hatches = getHatches();

		Iterator<HatchParsed> iterHatch = hatches.iterator();

		while (iterHatch.hasNext()) {

			HatchParsed hatch = iterHatch.next();
			List<HatchParsed.Ring> rings = hatch.getRings();
			Iterator<HatchParsed.Ring> iterRing = rings.iterator();

			while (iterRing.hasNext()) {

				HatchParsed.Ring ring = iterRing.next();
				List<Vertex> vertices = ring.getVertices();
				Iterator<Vertex> iterVertex = vertices.iterator();
				Path2D.Double path = new Path2D.Double();
				boolean firstTime = true;
				while (iterVertex.hasNext()) {

					Vertex vertex = iterVertex.next();
					if (firstTime) {
						firstTime = false;
						path.moveTo(vertex.getX(), vertex.getY());
					} else {
						path.lineTo(vertex.getX(), vertex.getY());
					}

				}
				if (!firstTime) {
					path.closePath();

				}
				// An empty ring appends an empty path and adds nothing to the outline.
				globalPath.append(path, false);
			}

		}
		symbol.setShape(globalPath);
	}

	/**
	 * Reads bufferLength bytes and decodes a little-endian float from the first four; the same
	 * pattern is used by every reader below.
	 */
	private float getFloat(InputStream inputStream, int bufferLength) throws IOException {
		log.finest("getFloat(inputStream=" + inputStream + ", bufferLength=" + bufferLength + ")");
		byte[] buffer = new byte[bufferLength];

		inputStream.read(buffer, 0, bufferLength);
		float result = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat();
		log.finest("SymbolFile getFloat() koniec dane wyjściowe result: '" + result + "'");
		return result;
	}

	private double getDouble(InputStream inputStream, int bufferLength) throws IOException {
		log.finest("getDouble(inputStream=" + inputStream + ", bufferLength=" + bufferLength + ")");
		byte[] buffer = new byte[bufferLength];

		inputStream.read(buffer, 0, bufferLength);
		double result = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getDouble();
		log.finest("SymbolFile getDouble() koniec dane wyjściowe result: '" + result + "'");
		return result;
	}

	/**
	 * Sign-extended: bytes 34 12 give 4660, and FF FF give -1, which is how a -1 line width
	 * arrives.
	 */
	private int getShort(InputStream inputStream, int bufferLength) throws IOException {
		log.finest("getShort(inputStream=" + inputStream + ", bufferLength=" + bufferLength + ")");
		byte[] buffer = new byte[bufferLength];

		inputStream.read(buffer, 0, bufferLength);
		int result = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort();
		log.finest("SymbolFile getShort() koniec dane wyjściowe result: '" + result + "'");
		return result;
	}

	private int getInt(InputStream inputStream, int bufferLength) throws IOException {
		log.finest("getInt(inputStream=" + inputStream + ", bufferLength=" + bufferLength + ")");
		byte[] buffer = new byte[bufferLength];

		inputStream.read(buffer, 0, bufferLength);
		int result = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
		log.finest("SymbolFile getInt() koniec dane wyjściowe result: '" + result + "'");
		return result;
	}

	/**
	 * The getInt result is widened to long with its sign kept, so FF FF FF FF gives -1 rather than
	 * 4294967295.
	 */
	private long getUnsignedInt(InputStream inputStream, int bufferLength) throws IOException {
		log.finest("getUnsignedInt(inputStream=" + inputStream + ", bufferLength=" + bufferLength + ")");
		byte[] buffer = new byte[bufferLength];

		inputStream.read(buffer, 0, bufferLength);
		long result = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
		log.finest("SymbolFile getUnsignedInt() koniec dane wyjściowe result: '" + result + "'");
		return result;
	}

	/**
	 * Codes -1 and -2 map to the layer and background constants; any other value goes through
	 * Toolkit.reverseColor and Color(int), which ignores the top byte and gives an opaque colour.
	 */
	private Color getColor(InputStream inputStream) throws IOException {
		log.finest("getColor(inputStream=" + inputStream + ")");
		Color result;
		byte[] buffer;
		buffer = new byte[4];
		inputStream.read(buffer, 0, 4);
		int value = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
		if (value == COLOR_BACKGROUND) {
			result = Const.BACKGROUND_COLOR;
		} else if (value == COLOR_LAYER) {
			result = Const.LAYER_COLOR;
		} else {
			result = new Color(Toolkit.reverseColor(value));
		}
		log.finest("SymbolFile getColor() koniec dane wyjściowe result: '" + result + "'");
		return result;
	}

	/**
	 * Masking with 0xFFFF keeps the raw bits as a positive int, so FF FF gives 65535.
	 */
	private int getUnsignedShort(InputStream inputStream, int bufferLength) throws IOException {
		log.finest("getUnsignedShort(inputStream=" + inputStream + ", bufferLength=" + bufferLength + ")");
		byte[] buffer;
		short value;
		int retNum;
		buffer = new byte[bufferLength];
		inputStream.read(buffer, 0, bufferLength);
		value = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort();
		retNum = value & 0xFFFF;
		log.finest("SymbolFile getUnsignedShort() koniec dane wyjściowe result: '" + retNum + "'");
		return retNum;
	}

	/**
	 * Reads a fixed-width field, blanks everything from the first zero byte on, decodes it as
	 * Windows-1250 and trims; "AB", a zero byte, then "xyz" yields "AB".
	 */
	private String getString(InputStream inputStream, int bufferLength) throws IOException {
		log.finest("getString(inputStream=" + inputStream + ", bufferLength=" + bufferLength + ")");
		byte[] bytes = new byte[bufferLength];
		inputStream.read(bytes, 0, bufferLength);
		setSpacesInZeroPosition(bytes);
		String result = new String(bytes, "Windows-1250").trim();
		log.finest("SymbolFile getString() koniec dane wyjściowe result: '" + result + "'");
		return result;
	}

	/**
	 * Once a zero byte is seen, every later byte becomes a space, non-zero ones included, so trim
	 * removes the whole tail.
	 */
	private void setSpacesInZeroPosition(byte[] bytes) {
		boolean wasZero = false;
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == 0) {
				wasZero = true;
			}
			if (wasZero) {
				bytes[i] = (byte) 0x20;
			}
		}
	}

	/**
	 * Returns the live list, which the next parse call clears.
	 */
	public List<SymbolParsed> getSymbols() {
		return symbols;
	}

	public Map<String, SymbolParsed> getSymbolsMap() {
		return symbolsMap;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "SymbolFile [version=" + version + ", header=" + header + ", sizeWithText=" + sizeWithText
				+ ", sizeWithSymbol=" + sizeWithSymbol + ", sizeWithLineElement=" + sizeWithLineElement
				+ ", sizeWithHatch=" + sizeWithHatch + "]";
	}

}
