/*
 * Turns one SYMBOL or SELSYMBOL record into an inserted map object, and a second constructor
 * builds the same object from known values. The parsing constructor reads the record number from
 * the label part of the line. It then reads the data fields in the fixed order listed below,
 * reading each field only while tokens remain. A boundary is set later from outside; it drives
 * intersection tests and the rectangle returned by getRectBoundary. The IPrintItem methods expose
 * the insert angle and hierarchy, and only the name is written out as an XML element.
 */
package gim.graph;

import gim.core.Boundary;
import gim.tools.IPrintItem;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//SYMBOL  
//  <etykieta symbolu> 
//  <zmienna nazwa symbolu> 
//  <grubość linii symbolu> 
//  <ścieżka do symbolu> 
//  <zmienna kolor symbolu> 
//  <zmienna skala> 
//  <zmienna offX>  
//  <zmienna offY> 
//  <punkt wstawienia> 
//  <zmienna warstwa> 
//  <kąt wstawienia> 
//  <zmienna hierarchia> 
//  <zmienna ruchomość symbolu> 

//SELSYMBOL  
//  <etykieta symbolu> 
//  <zmienna nazwa symbolu> 
//  <grubość linii symbolu> 
//  <ścieżka do symbolu> 
//  <zmienna kolor symbolu> 
//  <zmienna skala> 
//  <zmienna offX>  
//  <zmienna offY> 
//  <punkt wstawienia> 
//  <zmienna warstwa> 
//  <kąt wstawienia> 
//  <zmienna hierarchia> 
//  <zmienna ruchomość symbolu> 

public class Symbol extends InsertedGeometricObject implements IPrintItem {
	private static final Logger log = Logger.getLogger(Symbol.class.getPackage().getName());
	/**
	 * Parser that owns this record; the parsing constructor writes the current field label and raw
	 * text into its lastParsedField and lastParsedValue.
	 */
	private Parser parentParser;

	// tag + przestrzeń + wartość w " "
	public static final String TAG_NAME = "symbol";
	public static final String TAG_ATTRIBUTE_NAME = "name";

	// etykieta wyliczenia
	public static final String LINE_NAME_START_SELECTED = "SELSYMBOL";
	public static final String LINE_NAME_START = "SYMBOL";

	/**
	 * Chooses the label prefix the record number is read after: SELSYMBOL when true, SYMBOL when
	 * false.
	 */
	private boolean isSelSymbol;
	private double lineWidth;
	private String path;
	/**
	 * Stays true unless a moveability token is parsed whose integer value is not 1; the value
	 * constructor never changes it.
	 */
	private boolean isMoveable = true;
	/**
	 * Neither constructor fills this; it stays null until setBoundary is called, and intersects
	 * answers false while it is null.
	 */
	private Boundary boundary; 

	// String line = '('SYMBOL'...'
	public Symbol(Parser parentParser, String line, boolean isSelSymbol) throws Exception {
		// The parent parser only records progress: its lastParsedField and lastParsedValue are set
		// before each conversion, so if a conversion throws, the parent still holds the label and
		// raw text of the field that failed.
		this.parentParser = parentParser;
		log.finest("Symbol konstruktor wejście, dane wejściowe: '" + line + "' isSelSymbol: '" + isSelSymbol + "'");
		this.isSelSymbol = isSelSymbol;
		String v;
		double vdouble;
		int vint;

		Parser parser = new Parser();
		// String desc = '(SYMBOL 403'
		String desc = parser.getLabelLine(line);
		// SYMBOL
		setNumber(parser.getNumber(desc, isSelSymbol ? LINE_NAME_START_SELECTED : LINE_NAME_START));

		// String data = '"poduszeczkaS 1" 0.07 "libs/kwZ/poduszeczka.ptg" 7 20 0.00 0.00 0 010  1 1.00 0 1'
		IniTokenizer tokenizer = new IniTokenizer(parser.getDataLine(line));
		// Each field takes one token in the order of the layout above the class. A line that ends
		// early leaves every later property unchanged. Quoted tokens have their surrounding double
		// quotes stripped.
		if (tokenizer.hasMoreTokens()) {
			parentParser.lastParsedField = "nazwa symbolu";
			v = Parser.getStringWithoutDoubleQuotes(tokenizer.nextToken());
			parentParser.lastParsedValue = v;
			log.finest("Symbol.name=" + v);
			setName(v);
		}
		if (tokenizer.hasMoreTokens()) {
			v = tokenizer.nextToken().trim();
			parentParser.lastParsedField = "grubość linii symbolu";
			parentParser.lastParsedValue = v;
			vdouble = Parser.getDouble(v, .00);
			log.finest("Symbol.lineWidth=" + vdouble);
			setLineWidth(vdouble);
		}
		if (tokenizer.hasMoreTokens()) {
			parentParser.lastParsedField = "ścieżka do symbolu";				
			v = Parser.getStringWithoutDoubleQuotes(tokenizer.nextToken());
			parentParser.lastParsedValue = v;
			log.finest("Symbol.path=" + v);
			setPath(v);
		}
		if (tokenizer.hasMoreTokens()) {
			v = tokenizer.nextToken().trim();
			parentParser.lastParsedField = "kolor symbolu";
			parentParser.lastParsedValue = v;
			vint = Parser.getInteger(v, 0);
			log.finest("Symbol.color=" + vint);
			setColor(vint);
		}
		if (tokenizer.hasMoreTokens()) {
			v = tokenizer.nextToken().trim();
			parentParser.lastParsedField = "skala symbolu";
			parentParser.lastParsedValue = v;
			vdouble = Parser.getDouble(v, 0);
			log.finest("Symbol.scale=" + vdouble);
			setScale(vdouble);
		}
		if (tokenizer.hasMoreTokens()) {
			v = tokenizer.nextToken().trim();
			parentParser.lastParsedField = "offsetX symbolu";
			parentParser.lastParsedValue = v;
			vdouble = Parser.getDouble(v, 0);
			log.finest("Symbol.offsetX=" + vdouble);
			setOffsetX(vdouble);
		}
		if (tokenizer.hasMoreTokens()) {
			v = tokenizer.nextToken().trim();
			parentParser.lastParsedField = "offsetY symbolu";
			parentParser.lastParsedValue = v;
			vdouble = Parser.getDouble(v, 0);
			log.finest("Symbol.offsetY=" + vdouble);
			setOffsetY(vdouble);
		}
		if (tokenizer.hasMoreTokens()) {
			v = tokenizer.nextToken();
			parentParser.lastParsedField = "punkt wstawienia symbolu";
			parentParser.lastParsedValue = v;
			// The insert point token goes to InsertPoint.parse untrimmed and marked as coming from
			// a symbol; the insert angle below is likewise passed untrimmed.
			setInsertPoint(InsertPoint.parse(v, InsertPoint.CallingComponent.SYMBOL));
		}
		if (tokenizer.hasMoreTokens()) {
			v = Parser.getStringWithoutDoubleQuotes(tokenizer.nextToken());
			parentParser.lastParsedField = "warstwa symbolu";
			parentParser.lastParsedValue = v;
			log.finest("Symbol.layer=" + v);
			setLayer(v);
		}
		if (tokenizer.hasMoreTokens()) {
			v = tokenizer.nextToken();
			parentParser.lastParsedField = "kąt wstawienia symbolu";
			parentParser.lastParsedValue = v;
			setInsertAngle(InsertAngle.parse(v));
		}
		if (tokenizer.hasMoreTokens()) {
			v = tokenizer.nextToken().trim();
			parentParser.lastParsedField = "hierarchia symbolu";
			parentParser.lastParsedValue = v;
			vdouble = Parser.getDouble(v, 0);
			log.finest("Symbol.hierarchy=" + vdouble);
			setHierarchy(vdouble);
		}
		if (tokenizer.hasMoreTokens()) {
			v = tokenizer.nextToken().trim();
			parentParser.lastParsedField = "możliwość poruszania symbolem";
			parentParser.lastParsedValue = v;
			// Unlike the other numeric fields, this one passes 1 as the second argument to
			// Parser.getInteger, and setMoveable then keeps the symbol movable only for the value
			// 1.
			vint = Parser.getInteger(v, 1);
			log.finest("Symbol.isMoveable=" + vint);
			setMoveable(vint);
		}
		log.finest("Symbol konstruktor wyjście");
	}

	/**
	 * Builds a symbol from known values: scale arrives as an int, the moveable flag keeps its
	 * default true, and no boundary or parent parser is set.
	 */
	public Symbol(int number, String name, int color, int scale, String layer, double hierarchy, double offsetX, double offsetY,
			InsertAngle insertAngle, double lineWidth, String path, InsertPoint insertPoint, boolean isSelSymbol) {
		super(number, name, color, scale, layer, hierarchy, offsetX, offsetY, insertAngle, insertPoint);
		this.lineWidth = lineWidth;
		this.path = path;
		this.isSelSymbol = isSelSymbol;
	}

	@Override
	public double getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(double lineWidth) {
		this.lineWidth = lineWidth;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isSelSymbol() {
		return isSelSymbol;
	}

	public void setSelSymbol(boolean isSelSymbol) {
		this.isSelSymbol = isSelSymbol;
	}

	public boolean isMoveable() {
		return isMoveable;
	}

	/**
	 * Any value other than exactly 1, such as 0 or 2, makes the symbol fixed.
	 */
	public void setMoveable(int v) {
		isMoveable = v == 1;
	}

	@Override
	public String toString() {
		return "Symbol [lineWidth=" + lineWidth + ", path=" + path + ", scale=" + getScale() + ", insPoint=" + getInsertPoint()
				+ ", getInsertAngle()=" + getInsertAngle() + ", getOffsetX()=" + getOffsetX() + ", getOffsetY()=" + getOffsetY()
				+ ", getColor()=" + getColor() + ", getHierarchy()=" + getHierarchy() + ", getLayer()=" + getLayer() + ", getName()="
				+ getName() + ", getNumber()=" + getNumber() + "]";
	}

	/**
	 * Returns null instead of an element when the name is null or empty, so callers must check the
	 * result before appending it; otherwise the element carries only the name attribute.
	 */
	public Element toXMLElement(Document document) {
		Element element = null;
		if (getName() != null && !getName().equals("")) {
			element = document.createElement(TAG_NAME);
			element.setAttribute(TAG_ATTRIBUTE_NAME, getName());
		}
		return element;
	}

	/**
	 * Delegates to the boundary assigned with setBoundary and answers false when none has been set
	 * yet.
	 */
	@Override
	public boolean intersects(Boundary tagBoundary) {
		return boundary != null ? boundary.intersects(tagBoundary) : false;
	}

	@Override
	public void setMoveVector(Point2D.Double moveVector) {
		setOffsetY(moveVector.x);
		setOffsetX(moveVector.y);
	}
	/**
	 * Needs a boundary to have been set, because unlike intersects there is no null check here.
	 */
	public Shape getRectBoundary() {
		return boundary.getRectangle2D();
	}

	@Override
	public Boundary getBoundary() {
		return boundary;
	}

	@Override
	public void setBoundary(Boundary boundary) {
		this.boundary = boundary;
	}

	/**
	 * This method and getPrintHierarchy pass the inherited insert angle and hierarchy through
	 * under the names IPrintItem declares.
	 */
	@Override
	public InsertAngle getInsertAngleOfItem() {
		return getInsertAngle();
	}

	@Override
	public double getPrintHierarchy() {
		return getHierarchy();
	}
}
