/*
 * Models a text label of a map item whose shown text is built from a format template. One parser
 * line is split into fields in a fixed order. Callers pass variable values through
 * setFormatVariables, and getPredefinedValue replaces each variable name in the template with its
 * value, trying the fixed names longest first and then the spans that run from a start marker to
 * "_k_". The value field keeps only a manual text that differs from that result, so getValue and
 * toXMLElement fall back to the template text otherwise. For printing, the shape given to setShape
 * supplies the bounds and is used for intersection tests.
 */
package gim.graph;

import gim.core.Boundary;
import gim.tools.IPrintItem;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Description extends InsertedGeometricObject implements IPrintItem {
	public static final String TAG_NAME = "description";
	public static final String TAG_ATTRIBUTE_NAME = "name";
	public static final String TAG_ATTRIBUTE_PREDEFINED_VALUE = "predefined-value";
	public static final String TAG_ATTRIBUTE_VALUE = "value";
	private static final Logger log = Logger.getLogger(Description.class
			.getPackage().getName());

	/**
	 * Label prefix passed to Parser.getNumber to read this item's number from the label part of
	 * the line.
	 */
	public static final String LINE_NAME_START = "DESCRIPTION";

	private boolean visible;
	private VerticalJustification verticalJustification;
	private HorizontalJustification horizontalJustification;
	private String fontName;

	public static final String VARIABLE_START_FROM_KRG = "_krg";
	public static final String VARIABLE_START_FROM_OBJ = "_obj";
	public static final String VARIABLE_INSIDE_SECTION = "section";
	public static final String VARIABLE_START_FROM_X = "_x";
	public static final String VARIABLE_START_FROM_Y = "_y";
	public static final String VARIABLE_START_FROM_KRZYZ = "_krzyz";
	/**
	 * Start markers for variable spans: a span runs from one of these to the next "_k_", and the
	 * whole span, markers included, is used as the variable name and map key.
	 */
	public static final String VARIABLE_START_FROM_KRGATR = "_krgatr_";
	public static final String VARIABLE_START_FROM_ATR = "_atr_";

	public static final String VARIABLE_SCALE = "_scale";
	public static final String VARIABLE_DATE = "_date";
	public static final String VARIABLE_TIME = "_time";
	public static final String VARIABLE_USER_N = "_user.n";
	public static final String VARIABLE_USER_D = "_user.d";
	public static final String VARIABLE_USER = "_user";
	public static final String VARIABLE_ARKUSZEWIDENCYJNY_N = "_arkuszewidencyjny.n";
	public static final String VARIABLE_ARKUSZEWIDENCYJNY_D = "_arkuszewidencyjny.d";
	public static final String VARIABLE_ARKUSZEWIDENCYJNY = "_arkuszewidencyjny";
	public static final String VARIABLE_OBREB_N = "_obreb.n";
	public static final String VARIABLE_OBREB_D = "_obreb.d";
	public static final String VARIABLE_OBREB = "_obreb";
	public static final String VARIABLE_GMINA_N = "_gmina.n";
	public static final String VARIABLE_GMINA_D = "_gmina.d";
	public static final String VARIABLE_GMINA = "_gmina";
	public static final String VARIABLE_POWIAT_N = "_powiat.n";
	public static final String VARIABLE_POWIAT_D = "_powiat.d";
	public static final String VARIABLE_POWIAT = "_powiat";
	public static final String VARIABLE_WOJEWODZTWO_N = "_wojewodztwo.n";
	public static final String VARIABLE_WOJEWODZTWO_D = "_wojewodztwo.d";
	public static final String VARIABLE_WOJEWODZTWO = "_wojewodztwo";

	public static final String VARIABLE_XLD = "_xld";
	public static final String VARIABLE_YLD = "_yld";
	public static final String VARIABLE_XLG = "_xlg";
	public static final String VARIABLE_YLG = "_ylg";
	public static final String VARIABLE_XPD = "_xpd";
	public static final String VARIABLE_YPD = "_ypd";
	public static final String VARIABLE_XPG = "_xpg";
	public static final String VARIABLE_YPG = "_ypg";

	public static final String VARIABLE_KRZYZXLD = "_krzyzxld";
	public static final String VARIABLE_KRZYZYLD = "_krzyzyld";
	public static final String VARIABLE_KRZYZXPG = "_krzyzxpg";
	public static final String VARIABLE_KRZYZYPG = "_krzyzypg";

	public static final String VARIABLE_KERG = "_kerg";
	public static final String VARIABLE_KERGSECTION250 = "_krgsection250";
	public static final String VARIABLE_KERGSECTION500 = "_krgsection500";
	public static final String VARIABLE_KERGSECTION1000 = "_krgsection1000";
	public static final String VARIABLE_KERGSECTION2000 = "_krgsection2000";
	public static final String VARIABLE_KERGSECTION5000 = "_krgsection5000";
	public static final String VARIABLE_KERGSECTION10000 = "_krgsection10000";
	public static final String VARIABLE_KERGSECTION = "_krgsection";

	public static final String VARIABLE_SECTION250 = "_section250";
	public static final String VARIABLE_SECTION500 = "_section500";
	public static final String VARIABLE_SECTION1000 = "_section1000";
	public static final String VARIABLE_SECTION2000 = "_section2000";
	public static final String VARIABLE_SECTION5000 = "_section5000";
	public static final String VARIABLE_SECTION10000 = "_section10000";
	public static final String VARIABLE_SECTION = "_section";

	public static final String VARIABLE_LSECTION250 = "_lsection250";
	public static final String VARIABLE_LSECTION500 = "_lsection500";
	public static final String VARIABLE_LSECTION1000 = "_lsection1000";
	public static final String VARIABLE_LSECTION2000 = "_lsection2000";
	public static final String VARIABLE_LSECTION5000 = "_lsection5000";
	public static final String VARIABLE_LSECTION10000 = "_lsection10000";
	public static final String VARIABLE_LSECTION = "_lsection";

	public static final String VARIABLE_RSECTION250 = "_rsection250";
	public static final String VARIABLE_RSECTION500 = "_rsection500";
	public static final String VARIABLE_RSECTION1000 = "_rsection1000";
	public static final String VARIABLE_RSECTION2000 = "_rsection2000";
	public static final String VARIABLE_RSECTION5000 = "_rsection5000";
	public static final String VARIABLE_RSECTION10000 = "_rsection10000";
	public static final String VARIABLE_RSECTION = "_rsection";
	
	public static final String VARIABLE_TSECTION250 = "_tsection250";
	public static final String VARIABLE_TSECTION500 = "_tsection500";
	public static final String VARIABLE_TSECTION1000 = "_tsection1000";
	public static final String VARIABLE_TSECTION2000 = "_tsection2000";
	public static final String VARIABLE_TSECTION5000 = "_tsection5000";
	public static final String VARIABLE_TSECTION10000 = "_tsection10000";
	public static final String VARIABLE_TSECTION = "_tsection";
	
	public static final String VARIABLE_BSECTION250 = "_bsection250";
	public static final String VARIABLE_BSECTION500 = "_bsection500";
	public static final String VARIABLE_BSECTION1000 = "_bsection1000";
	public static final String VARIABLE_BSECTION2000 = "_bsection2000";
	public static final String VARIABLE_BSECTION5000 = "_bsection5000";
	public static final String VARIABLE_BSECTION10000 = "_bsection10000";
	public static final String VARIABLE_BSECTION = "_bsection";

	public static final String VARIABLE_OBJARKUSZEWIDENCYJNY_N = "_objarkuszewidencyjny.n";
	public static final String VARIABLE_OBJARKUSZEWIDENCYJNY_D = "_objarkuszewidencyjny.d";
	public static final String VARIABLE_OBJARKUSZEWIDENCYJNY = "_objarkuszewidencyjny";
	public static final String VARIABLE_OBJOBREB_N = "_objobreb.n";
	public static final String VARIABLE_OBJOBREB_D = "_objobreb.d";
	public static final String VARIABLE_OBJOBREB = "_objobreb";
	public static final String VARIABLE_OBJGMINA_N = "_objgmina.n";
	public static final String VARIABLE_OBJGMINA_D = "_objgmina.d";
	public static final String VARIABLE_OBJGMINA = "_objgmina";
	public static final String VARIABLE_OBJPOWIAT_N = "_objpowiat.n";
	public static final String VARIABLE_OBJPOWIAT_D = "_objpowiat.d";
	public static final String VARIABLE_OBJPOWIAT = "_objpowiat";
	public static final String VARIABLE_OBJWOJEWODZTWO_N = "_objwojewodztwo.n";
	public static final String VARIABLE_OBJWOJEWODZTWO_D = "_objwojewodztwo.d";
	public static final String VARIABLE_OBJWOJEWODZTWO = "_objwojewodztwo";

	/**
	 * Fixed variable names looked up in the format; the static block below reorders them by
	 * length, so the order written here is not the search order.
	 */
	private static final String[] formatAttributes = new String[] {
			VARIABLE_SCALE, VARIABLE_DATE, VARIABLE_TIME, VARIABLE_USER_N,
			VARIABLE_USER_D, VARIABLE_USER, VARIABLE_ARKUSZEWIDENCYJNY_N,
			VARIABLE_ARKUSZEWIDENCYJNY_D, VARIABLE_ARKUSZEWIDENCYJNY,
			VARIABLE_OBREB_N, VARIABLE_OBREB_D, VARIABLE_OBREB, VARIABLE_GMINA_N,
			VARIABLE_GMINA_D, VARIABLE_GMINA, VARIABLE_POWIAT_N,
			VARIABLE_POWIAT_D, VARIABLE_POWIAT, VARIABLE_WOJEWODZTWO_N,
			VARIABLE_WOJEWODZTWO_D, VARIABLE_WOJEWODZTWO, VARIABLE_XLD,
			VARIABLE_YLD, VARIABLE_XLG, VARIABLE_YLG, VARIABLE_XPD, VARIABLE_YPD,
			VARIABLE_XPG, VARIABLE_YPG, VARIABLE_KRZYZXLD, VARIABLE_KRZYZYLD,
			VARIABLE_KRZYZXPG, VARIABLE_KRZYZYPG, VARIABLE_KERG,
			VARIABLE_KERGSECTION250, VARIABLE_KERGSECTION500,
			VARIABLE_KERGSECTION1000, VARIABLE_KERGSECTION2000,
			VARIABLE_KERGSECTION5000, VARIABLE_KERGSECTION10000,
			VARIABLE_KERGSECTION,

			VARIABLE_SECTION250, VARIABLE_SECTION500, VARIABLE_SECTION1000,
			VARIABLE_SECTION2000, VARIABLE_SECTION5000, VARIABLE_SECTION10000,
			VARIABLE_SECTION,

			VARIABLE_LSECTION250, VARIABLE_LSECTION500, VARIABLE_LSECTION1000,
			VARIABLE_LSECTION2000, VARIABLE_LSECTION5000,
			VARIABLE_LSECTION10000, VARIABLE_LSECTION,

			VARIABLE_RSECTION250, VARIABLE_RSECTION500, VARIABLE_RSECTION1000,
			VARIABLE_RSECTION2000, VARIABLE_RSECTION5000,
			VARIABLE_RSECTION10000, VARIABLE_RSECTION,

			VARIABLE_TSECTION250, VARIABLE_TSECTION500, VARIABLE_TSECTION1000,
			VARIABLE_TSECTION2000, VARIABLE_TSECTION5000,
			VARIABLE_TSECTION10000, VARIABLE_TSECTION,
			
			VARIABLE_BSECTION250, VARIABLE_BSECTION500, VARIABLE_BSECTION1000,
			VARIABLE_BSECTION2000, VARIABLE_BSECTION5000,
			VARIABLE_BSECTION10000, VARIABLE_BSECTION,

			VARIABLE_OBJARKUSZEWIDENCYJNY_N, VARIABLE_OBJARKUSZEWIDENCYJNY_D,
			VARIABLE_OBJARKUSZEWIDENCYJNY, VARIABLE_OBJOBREB_N,
			VARIABLE_OBJOBREB_D, VARIABLE_OBJOBREB, VARIABLE_OBJGMINA_N,
			VARIABLE_OBJGMINA_D, VARIABLE_OBJGMINA, VARIABLE_OBJPOWIAT_N,
			VARIABLE_OBJPOWIAT_D, VARIABLE_OBJPOWIAT, VARIABLE_OBJWOJEWODZTWO_N,
			VARIABLE_OBJWOJEWODZTWO_D, VARIABLE_OBJWOJEWODZTWO };

	static {
		// sortowanie malejąco długość kolejnych fragmentów tekstu
		Arrays.sort(formatAttributes, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				// Descending length, so a name is tried before any shorter name it contains, e.g.
				// "_krgsection250" (14 chars) before "_krgsection" (11). Arrays.sort on objects is
				// stable, so names of equal length keep their order from the array above.
				return o2.length() - o1.length();
			}
		});
	}

	/**
	 * Paired by index with formatAttributesEnd; getChangableFormatVariables scans the format once
	 * per pair.
	 */
	private final String[] formatAttributesStart = new String[] {
			VARIABLE_START_FROM_KRGATR, VARIABLE_START_FROM_ATR };

	private final String[] formatAttributesEnd = new String[] { "_k_", "_k_" };

	/**
	 * Text height, read from the line or the full constructor; it is stored and returned here and
	 * not used in any calculation in this class.
	 */
	private double height;
	/**
	 * Starts empty, so the template scans find nothing until a format is set.
	 */
	private String format = "";

	/**
	 * Manual override of the label text, or null when the label shows the template result;
	 * setValue and getValue keep it null whenever it equals getPredefinedValue().
	 */
	private String value;

	/**
	 * Variable name to replacement text, filled by setFormatVariables; getPredefinedValue skips
	 * names whose value is null and leaves them in the text as written.
	 */
	Map<String, String> attributesMap = new LinkedHashMap<String, String>();

	/**
	 * Set from outside through setShape; getBoundary needs it to be set, and intersects answers
	 * false while it is null.
	 */
	private Shape shape;

	/**
	 * Reads the tokens in this fixed order: name, visibility, vertical and horizontal
	 * justification, font, offsetX, offsetY, insert point, insert angle, height, layer, color,
	 * format, value, hierarchy. Parsing stops at the first missing token, so any later fields keep
	 * their defaults.
	 */
	public Description(Parser parentParser, String line) {
		log.finest("Description konstruktor wejście, dane wejściowe: " + line);

		attributesMap.clear();
		Parser parser = new Parser();
		String desc = parser.getLabelLine(line);
		setNumber(parser.getNumber(desc, LINE_NAME_START));

		IniTokenizer tokenizer = new IniTokenizer(parser.getDataLine(line));

		if (tokenizer.hasMoreTokens()) {
			String v = tokenizer.nextToken();
			// Before each field is parsed, the raw token and a field label are stored on the
			// parent parser, so the parent can tell which field was being read if parsing fails.
			parentParser.lastParsedValue = v;
			parentParser.lastParsedField = "nazwa opisu";
			log.finest("Description.name=" + v);
			setName(Parser.getStringWithoutDoubleQuotes(v));

		}

		if (tokenizer.hasMoreTokens()) {
			String v = tokenizer.nextToken();
			parentParser.lastParsedValue = v;
			parentParser.lastParsedField = "widoczność opisu";
			log.finest("Description.visible=" + v);
			// Only the exact token "0" hides the label. This token is not trimmed, so " 0" or an
			// empty token both make it visible.
			setVisible((v.equals("0") ? false : true));

		}

		if (tokenizer.hasMoreTokens()) {
			String v = tokenizer.nextToken();
			parentParser.lastParsedValue = v;
			parentParser.lastParsedField = "poprzeczne justowanie opisu";
			log.finest("Description.verticalJustification=" + v);
			verticalJustification = VerticalJustification.parse(v);
		}

		if (tokenizer.hasMoreTokens()) {
			String v = tokenizer.nextToken();
			parentParser.lastParsedValue = v;
			parentParser.lastParsedField = "poziome justowanie opisu";
			log.finest("Description.horizontalJustification=" + v);
			horizontalJustification = HorizontalJustification.parse(v);
		}

		if (tokenizer.hasMoreTokens()) {
			String v = tokenizer.nextToken();
			parentParser.lastParsedValue = v;
			parentParser.lastParsedField = "czcionka opisu";
			log.finest("Description.fontName=" + v);
			setFontName(Parser.getStringWithoutDoubleQuotes(v));
		}

		if (tokenizer.hasMoreTokens()) {
			// From here on tokens are trimmed before they are parsed, and numbers that cannot be
			// read fall back to 0.
			String v = tokenizer.nextToken().trim();
			parentParser.lastParsedValue = v;
			parentParser.lastParsedField = "offsetX opisu";
			log.finest("Description.offsetX=" + v);
			setOffsetX(Parser.getDouble(v, 0));
		}

		if (tokenizer.hasMoreTokens()) {
			String v = tokenizer.nextToken().trim();
			parentParser.lastParsedValue = v;
			parentParser.lastParsedField = "offsetY opisu";
			log.finest("Description.offsetY=" + v);
			setOffsetY(Parser.getDouble(v, 0));
		}

		if (tokenizer.hasMoreTokens()) {
			String v = tokenizer.nextToken().trim();
			parentParser.lastParsedValue = v;
			parentParser.lastParsedField = "punkt wstawienia opisu";
			log.finest("Description.insertPoint=" + v);
			setInsertPoint(InsertPoint.parse(v,
					InsertPoint.CallingComponent.DESCRIPTION));
		}

		if (tokenizer.hasMoreTokens()) {
			String v = tokenizer.nextToken().trim();
			parentParser.lastParsedValue = v;
			parentParser.lastParsedField = "kąt wstawienia opisu";
			log.finest("Description.insertAngle=" + v);
			setInsertAngle(InsertAngle.parse(v));
		}

		if (tokenizer.hasMoreTokens()) {
			String v = tokenizer.nextToken().trim();
			parentParser.lastParsedValue = v;
			parentParser.lastParsedField = "wysokość opisu";
			log.finest("Description.height=" + v);
			setHeight(Parser.getDouble(v, 0));
		}

		if (tokenizer.hasMoreTokens()) {
			String v = tokenizer.nextToken().trim();
			parentParser.lastParsedValue = v;
			parentParser.lastParsedField = "warstwa opisu";
			log.finest("Description.layer=" + v);
			setLayer(Parser.getStringWithoutDoubleQuotes(v));
		}

		if (tokenizer.hasMoreTokens()) {
			String v = tokenizer.nextToken().trim();
			parentParser.lastParsedValue = v;
			parentParser.lastParsedField = "kolor opisu";
			log.finest("Description.color=" + v);
			setColor(Parser.getInteger(v, 0));
		}

		if (tokenizer.hasMoreTokens()) {
			String v = tokenizer.nextToken().trim();
			parentParser.lastParsedValue = v;
			parentParser.lastParsedField = "format opisu";
			log.finest("Description.format=" + v);
			setFormat(Parser.getStringWithoutDoubleQuotes(v));
		}

		// The value token is read and then thrown away, so a parsed label always starts with no
		// override. This step has to run after the format is set, because setValue compares
		// against the template result.
		if (tokenizer.hasMoreTokens()) {
			String v = tokenizer.nextToken();
			v = null;
			log.finest("Description.value=" + v);
			setValue(null);
		}

		if (tokenizer.hasMoreTokens()) {
			String v = tokenizer.nextToken().trim();
			parentParser.lastParsedValue = v;
			parentParser.lastParsedField = "hierarchia opisu";
			log.finest("Description.hierarchy=" + v);
			setHierarchy(Parser.getDouble(v, 0));
		}

		log.finest("Description konstruktor koniec");
	}

	/**
	 * Sets every field directly. Unlike setValue, the value is stored without being compared to
	 * the template result; the first getValue call clears it if the two are equal.
	 */
	public Description(int number, String name, int color, int scale,
			String layer, double hierarchy, double offsetX, double offsetY,
			InsertAngle insertAngle, boolean visible,
			VerticalJustification verticalJustification,
			HorizontalJustification horizontalJustification, String fontName,
			InsertPoint insertPoint, double height, String format, String value) {

		super(number, name, color, scale, layer, hierarchy, offsetX, offsetY,
				insertAngle, insertPoint);

		this.visible = visible;
		this.verticalJustification = verticalJustification;
		this.horizontalJustification = horizontalJustification;
		this.fontName = fontName;
		this.height = height;
		this.format = format;
		this.value = value;

		attributesMap.clear();
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public HorizontalJustification getHorizontalJustification() {
		return horizontalJustification;
	}

	public VerticalJustification getVerticalJustification() {
		return verticalJustification;
	}

	/**
	 * Returns the override if there is one, otherwise the template result. As a side effect it
	 * clears a stored override that now equals the template result, e.g. after setFormatVariables
	 * supplies values that make the template produce the same text.
	 */
	public String getValue() {
		String preDefinedValue = getPredefinedValue();
		if (value == null || value.compareTo(preDefinedValue) == 0) {
			value = null;
			return preDefinedValue;
		} else {
			return value;
		}
	}

	/**
	 * Storing the current template text, or null, leaves no override, so later changes to the
	 * variables go on updating the shown text.
	 */
	public void setValue(String value) {
		String preDefinedValue = getPredefinedValue();		
		if (value == null || value.compareTo(preDefinedValue) == 0) {
			this.value = null;
		} else {
			this.value = value;
		}
	}

	@Override
	public String toString() {
		return "Description [fontName=" + fontName + ", format=" + format
				+ ", height=" + height + ", horizontalJustification="
				+ horizontalJustification + ", insPoint=" + getInsertPoint()
				+ ", value=" + value + ", verticalJustification="
				+ verticalJustification + ", visible=" + visible
				+ ", getInsertAngle()=" + getInsertAngle() + ", getOffsetX()="
				+ getOffsetX() + ", getOffsetY()=" + getOffsetY()
				+ ", getColor()=" + getColor() + ", getHierarchy()="
				+ getHierarchy() + ", getLayer()=" + getLayer() + ", getName()="
				+ getName() + ", getNumber()=" + getNumber() + "]";
	}

	/**
	 * Returns the fixed names found in the format, longest first, followed by the marker spans.
	 * Example: for the format "_section250 / _scale", "_section250" is found and stripped from the
	 * working copy, so the shorter "_section" is not also reported, and the result is
	 * ["_section250", "_scale"].
	 */
	public List<String> getFormatVariables() {
		log.finest("getFormatVariables()");
		String formatTemp = format;
		List<String> variables = new ArrayList<String>();
		for (int i = 0; i < formatAttributes.length; i++) {
			int index = formatTemp.indexOf(formatAttributes[i]);
			if (index != -1) {
				variables.add(formatAttributes[i]);
				// Removing a matched name stops shorter names contained in it from being counted
				// again on later passes of the loop.
				formatTemp = formatTemp.replaceAll(formatAttributes[i], "");
			}
		}
		// Marker spans are taken from the full format, not from the stripped copy.
		variables.addAll(getChangableFormatVariables());
		log.finest("getFormatVariables()->variables.size()="
				+ variables.size());
		return variables;
	}

	/**
	 * Merges the given values into the existing map, replacing values for keys already present,
	 * then rebuilds it with the longest keys first.
	 */
	public void setFormatVariables(Map<String, String> variables) {
		log.finest("setFormatVariables(attributes.size()="
				+ variables.size() + ")");
		for (Iterator<String> it = variables.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			attributesMap.put(key, variables.get(key));
		}
		attributesMap = sortKeys(attributesMap);
		log.finest("setFormatVariables()->void");
	}

	/**
	 * Plain substring test, so "_section" is reported as present in a format that only contains
	 * "_section250".
	 */
	public boolean isInFormat(String variable) {
		return format.indexOf(variable) != -1;
	}

	/**
	 * Metoda sortuje klucze mapy malejąco długości kolejnych fragmentów tekstu
	 */
	public Map<String, String> sortKeys(Map<String, String> map) {
		// The keys are copied into a list, sorted, and then reinserted into a new LinkedHashMap,
		// because a LinkedHashMap keeps insertion order and cannot be sorted in place.
		Map<String, String> resultMap = new LinkedHashMap<String, String>();
		ArrayList<String> keys = new ArrayList<String>(map.keySet());
		// Collections.sort is stable, so keys of equal length keep their previous relative order.
		Collections.sort(keys, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o2.length() - o1.length();
			}
		});
		for (Iterator<String> iteratorKeys = keys.iterator(); iteratorKeys
				.hasNext();) {
			String key = iteratorKeys.next();
			resultMap.put(key, map.get(key));
		}
		return resultMap;
	}

	/**
	 * Metoda zwracająca zmienne, które są zawsze zmienne i określone przez
	 * fragmenty tekstu oznaczone specyficznym napisem np. _krgatr_
	 */
	private List<String> getChangableFormatVariables() {
		log.finest("Description getChangableFormatAttributes() początek");
		List<String> variables = new ArrayList<String>();

		String formatTemp = format;

		// Both marker kinds are scanned over the same unmodified format. Spans of the "_krgatr_"
		// kind come first in the result, then spans of the "_atr_" kind.
		variables.addAll(getChangableTexts(formatTemp,
				formatAttributesStart[0], formatAttributesEnd[0]));

		variables.addAll(getChangableTexts(formatTemp,
				formatAttributesStart[1], formatAttributesEnd[1]));

		log.finest("Description getChangableFormatAttributes() koniec ilość elementów wyjściowych = "
				+ variables.size());
		return variables;
	}

	/**
	 * Zwraca listę tekstów nazw atrybutów jeśli wyszukuje je pomiędzy tekstem
	 * pierwszym, a drugim wejściowym.
	 */
	private List<String> getChangableTexts(String formatTemp,
			String textStart, String textEnd) {
		log.finest("Description metoda getChangableTexts() początek parametry wejściowe: format = '"
				+ formatTemp
				+ "' "
				+ "textStart = '"
				+ textStart
				+ "' "
				+ "textEnd = '" + textEnd + "'");

		List<String> attributes = new ArrayList<String>();

		int indexStart = 0;
		int indexEnd = 0;

		// Each pass finds the next start marker in the remaining text and cuts off everything up
		// to and including the matching end marker. Example: "_atr_a_k_ x _atr_b_k_" yields
		// "_atr_a_k_" on the first pass, then "_atr_b_k_" on the second, and the third pass finds
		// no start and ends the loop.
		while (indexStart != -1) {

			indexStart = formatTemp.indexOf(textStart);

			if (indexStart != -1) {
				// The end marker is searched for in the text that begins at the start marker, so
				// indexEnd is relative to indexStart and the span ends at indexStart + indexEnd +
				// textEnd.length().
				indexEnd = formatTemp.substring(indexStart).indexOf(textEnd);
				// If a start marker has no end marker after it, the remaining text is emptied, so
				// the next search returns -1 and the loop stops without adding a partial span.
				if (indexEnd != -1) {

					attributes.add(formatTemp.substring(indexStart, indexStart
							+ indexEnd + textEnd.length()));

					formatTemp = formatTemp.substring(indexStart + indexEnd
							+ textEnd.length());

				} else
					formatTemp = "";
			}
		}
		log.finest("Description metoda getChangableTexts() koniec ilość elementów wyjściowych: "
				+ attributes.size());
		return attributes;
	}

	/**
	 * Builds the label text by literal replacement. Example: format "1:_scale" with attributesMap
	 * {"_scale" -> "500"} gives "1:500". Fixed names are replaced longest first, so a value stored
	 * for "_section" does not overwrite part of "_section250".
	 */
	public String getPredefinedValue() {
		
		log.finest("Description metoda getPredefinedValue() start wartość początkowa = "+format);
		String valueTemp = format;
		for (int i = 0; i < formatAttributes.length; i++) {
			int index = valueTemp.indexOf(formatAttributes[i]);

			// A name that has no value in the map is left in the text unchanged, so unresolved
			// variables stay visible in the output.
			if (index != -1 && attributesMap.get(formatAttributes[i]) != null) {
				valueTemp = valueTemp.replace(formatAttributes[i],
						attributesMap.get(formatAttributes[i]));

			}
		}

		// Marker spans are taken from the original format and searched for in the partly replaced
		// text, so a span is only replaced if the fixed-name pass left it intact.
		List<String> changeableVariables = getChangableFormatVariables();
		for (Iterator<String> it = changeableVariables.iterator(); it.hasNext();) {
			String v = it.next();
			int index = valueTemp.indexOf(v);
			
			if (index != -1 && attributesMap.get(v)!=null) {
				valueTemp = valueTemp.replace(v, attributesMap.get(v));
			}

		}
		log.finest("Description metoda getPredefinedValue() koniec wartość wyjściowa = "+valueTemp);
		return valueTemp;
	}

	/**
	 * Returns null when there is no text. Otherwise it writes the name, the template result and
	 * the shown text, which is the override if there is one and the template result if not.
	 */
	public Element toXMLElement(Document document) {
		Element element = null;
		// This call can clear a stale override, so the value read again below reflects that.
		if (getValue() != null) {
			element = document.createElement(TAG_NAME);
			element.setAttribute(TAG_ATTRIBUTE_NAME, getName());
			element.setAttribute(TAG_ATTRIBUTE_PREDEFINED_VALUE,
					getPredefinedValue());

			String value = getValue();

			element.setAttribute(TAG_ATTRIBUTE_VALUE, value);
		}
		return element;
	}

	@Override
	public Boundary getBoundary() {
		// Needs setShape to have been called first; the bounds come from the shape's Rectangle2D.
		return new Boundary(shape.getBounds2D());
	}

	@Override
	public InsertAngle getInsertAngleOfItem() {
		return this.getInsertAngle();
	}

	@Override
	public double getLineWidth() {
		// Text labels report no stroke width.
		return 0.0;
	}

	public void setShape(Shape shape) {
		this.shape = shape;
	}

	@Override
	public boolean intersects(Boundary tagBoundary) {
		// With no shape set, the label is treated as hitting nothing.
		return this.shape != null ? this.shape.intersects(tagBoundary
				.getRectangle2D()) : false;
	}

	@Override
	public void setBoundary(Boundary itemBoundary) {
		// Zmiana granic nie powoduje zmian rozmiarów liniowych
	}

	@Override
	public void setMoveVector(Point2D.Double moveVector) {
		this.setOffsetY(moveVector.x);
		this.setOffsetX(moveVector.y);
	}

	@Override
	public double getPrintHierarchy() {
		// Print order is the same as the hierarchy value parsed from the line or passed to the
		// constructor.
		return this.getHierarchy();
	}
}
