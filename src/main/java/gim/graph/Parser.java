package gim.graph;

import java.awt.Dimension;
import java.util.logging.Logger;

/**
 * The parser.
 * 
 * 
 */
public class Parser {
	public static final String EQUALS = "=";
	public static final char DELIMITER = ',';
	public static final char DOUBLE_QUOTA = '"';

	/** Ostatnio sparsowane pole */
	public String lastParsedField;
	/** Ostatnio sparsowana wartość */
	public String lastParsedValue;

	private static final Logger log = Logger.getLogger(Parser.class.getPackage().getName());

	/**
	 * Zwraca wartość numeryczną bez zadanego prefiksu.
	 * 
	 * @param desc
	 *            pole do konwersji
	 * @param toRemove
	 *            prefiks do usunięcia
	 */
	public int getNumber(String desc, String toRemove) throws NumberFormatException {
		log.finest("Parser getNumber() początek dane wejściowe desc = '" + desc + "' toRemove = '" + toRemove + "'");

		// toRemove is a regular expression and only its first match is removed, so
		// getNumber("P12", "P") gives 12.
		String value = desc.replaceFirst(toRemove, "");

		log.finest("Parser getNumber() koniec dane wyjściowe value = '" + value + "'");

		return getInteger(value, 0);
	}

	/**
	 * Usuwa cudzysłowia na zewnątrz.
	 * 
	 * @param value
	 *            pole do konwersji
	 * @return nowa wartość
	 */
	public static String getStringWithoutDoubleQuotes(String value) {
		log.finest("Parser getStringWithoutDoubleQuotes() początek dane wejściowe value = '" + value + "'");

		int indexStart = value.indexOf(DOUBLE_QUOTA);
		int indexEnd = value.lastIndexOf(DOUBLE_QUOTA);

		String valueResult = value;

		// Quotes are stripped only when there are at least two, and text outside the first and
		// last quote is dropped, so a"12"b gives 12; a single quote leaves the value unchanged.
		if (indexEnd > indexStart && indexStart != -1) {
			valueResult = value.substring(indexStart + 1, indexEnd);
		}

		log.finest("Parser getStringWithoutDoubleQuotes() koniec dane wyjściowe valueResult = '" + valueResult + "'");

		return valueResult;
	}

	/**
	 * Zwraca etykietę z linii wydzielonej na etykietę i daną.
	 * 
	 * @param line
	 *            linia do konwersji
	 */
	public String getLabelLine(String line) {
		log.finest("Parser getLabelLine() początek dane wejściowe line = '" + line + "'");

		// The line is split at the first "=", so the data part may itself contain "="; with no "="
		// the label is empty.
		int equalsPosition = line.indexOf(EQUALS);
		String result;

		if (equalsPosition != -1) {
			result = line.substring(0, equalsPosition);
		} else {
			result = "";
		}

		log.finest("Parser getLabelLine() koniec dane wyjściowe result = '" + result + "'");

		return result;
	}

	/**
	 * Zwraca daną z linii wydzielonej na etykietę i daną.
	 * 
	 * @param line
	 *            linia do konwersji
	 */
	public String getDataLine(String line) {
		log.finest("Parser getDataLine() początek dane wejściowe line = '" + line + "'");

		int equalsPosition = line.indexOf(EQUALS);
		String result;

		// With no "=" the data is empty, so the numeric parsers return their default.
		if (equalsPosition != -1) {
			result = line.substring(equalsPosition + 1, line.length());
		} else {
			result = "";
		}

		log.finest("Parser getDataLine() koniec dane wyjściowe result = '" + result + "'");

		return result;
	}

	/**
	 * Zwraca grubość linii.
	 * 
	 * @param line
	 *            linia do przetworzenia
	 */
	public double parseLineWidth(String line) throws NumberFormatException {
		log.finest("Parser parseLineWidth() początek dane wejściowe line = '" + line + "'");

		String value = getDataLine(line);

		// The field and value are recorded before conversion, so they still describe the input
		// when NumberFormatException is thrown.
		this.lastParsedValue = value;
		this.lastParsedField = "grubość linii";

		double result = getDouble(value, 0);

		log.finest("Parser parseLineWidth() koniec dane wyjściowe result = '" + result + "'");

		return result;
	}

	/**
	 * Zwraca wielkość widoku.
	 * 
	 * @param line
	 *            linia do przetworzenia
	 */
	public Dimension parseViewSize(String line) throws NumberFormatException {
		log.finest("Parser parseViewSize() początek dane wejściowe line = '" + line + "'");

		Dimension size = new Dimension();
		String value = getDataLine(line);

		this.lastParsedValue = value;
		this.lastParsedField = "wielkość widoku";

		final IniTokenizer tokenizer = new IniTokenizer(value, DELIMITER);

		// The first token is the height and the second the width, so "300,200" gives height 300
		// and width 200; a missing token leaves 0.
		if (tokenizer.hasMoreTokens()) {
			size.height = getInteger(tokenizer.nextToken(), 0);
		}
		if (tokenizer.hasMoreTokens()) {
			size.width = getInteger(tokenizer.nextToken(), 0);
		}

		log.finest("Parser parseViewSize() koniec dane wyjściowe result = '" + size + "'");

		return size;
	}

	/**
	 * Zwraca punkt wstawienia.
	 * 
	 * @param line
	 *            linia do przetworzenia
	 */
	public int parseInsertPoint(String line) throws NumberFormatException {
		log.finest("Parser parseInsertPoint() początek dane wejściowe line = '" + line + "'");

		String value = getDataLine(line);

		this.lastParsedValue = value;
		this.lastParsedField = "punkt wstawienia";

		int result = getInteger(value, 0);

		log.finest("Parser parseInsertPoint() koniec dane wyjściowe result = '" + result + "'");

		return result;
	}

	/**
	 * Zwraca skalę.
	 * 
	 * @param line
	 *            linia do przetworzenia
	 * @throws NumberFormatException
	 */
	public int parseScale(String line) throws NumberFormatException {
		log.finest("Parser parseScale() początek dane wejściowe line = '" + line + "'");

		String value = getDataLine(line);

		this.lastParsedValue = value;
		this.lastParsedField = "skala";

		int result = getInteger(value, 0);

		log.finest("Parser parseScale() koniec dane wyjściowe result = '" + result + "'");

		return result;
	}

	/**
	 * Tworzy obiekt opisu.
	 * 
	 * @param line
	 *            linia do przetworzenia
	 */
	public Description parseDescription(String line) {
		log.finest("Parser parseDescription() początek dane wejściowe line = '" + line + "'");

		Description desc = new Description(this, line);

		log.finest("Parser parseDescription() koniec dane wyjściowe desc = '" + desc + "'");

		return desc;
	}

	/**
	 * Tworzy zaznaczony symbol.
	 * 
	 * @param line
	 *            linia do przetworzenia
	 * @throws Exception
	 */
	public Symbol parseSelectedSymbol(String line) throws Exception {
		log.finest("Parser parseSelectedSymbol() początek dane wejściowe line = '" + line + "'");

		// Differs from parseSymbol only by passing true.
		Symbol symbol = new Symbol(this, line, true);

		log.finest("Parser parseSelectedSymbol() koniec dane wyjściowe symbol = '" + symbol + "'");

		return symbol;
	}

	/**
	 * Tworzy obiekt symbol.
	 * 
	 * @param line
	 *            linia do przetworzenia
	 * @throws Exception
	 */
	public Symbol parseSymbol(String line) throws Exception {
		log.finest("Parser parseSymbol() początek dane wejściowe line = '" + line + "'");

		Symbol symbol = new Symbol(this, line, false);

		log.finest("Parser parseSymbol() koniec dane wyjściowe symbol = '" + symbol + "'");

		return symbol;
	}

	/**
	 * Tworzy obiekt opisu <i>Hatch</i>.
	 * 
	 * @param line
	 *            linia do przetworzenia
	 * @throws Exception
	 */
	public Hatch parseHatch(String line) throws Exception {
		log.finest("Parser parseHatch() początek dane wejściowe line = '" + line + "'");

		Hatch hatch = new Hatch(this, line);

		log.finest("Parser parseHatch() koniec dane wyjściowe hatch = '" + hatch + "'");

		return hatch;
	}

	/**
	 * Zwraca nazwę klatki.
	 * 
	 * @param line
	 *            linia do przetworzenia
	 */
	public String parseFrameName(String line) {
		log.finest("Parser parseFrameName() początek dane wejściowe line = '" + line + "'");

		String result;

		if (line.length() > 0) {
			// The name lies between the first "[" and the last "]", so "[A]" gives A; with no "["
			// start is -1 and "A]" also gives A.
			int start = line.indexOf("[");
			int end = line.lastIndexOf("]");

			if (end > start) {
				result = line.substring(start + 1, end);
			} else {
				result = "";
			}
		} else {
			result = "";
		}

		log.finest("Parser parseFrameName() koniec dane wyjściowe result = '" + result + "'");

		return result;
	}

	/**
	 * Parsuje wartość double.
	 * 
	 * @param value
	 *            pole do konwersji
	 * @param defaultValue
	 *            domyślna wartość do zwrócenia dla pustego pola
	 * @return sparsowana wartość lub <i>defaultValue</i>
	 * @throws NumberFormatException
	 */
	public static double getDouble(String value, double defaultValue) throws NumberFormatException {
		log.finest("Parser getDouble() początek dane wejściowe value = '" + value + "', defaultValue = '"
				+ defaultValue + "'");

		double result;

		// Only an empty string gets the default; blank text such as " " is not empty and fails
		// conversion.
		if (value.length() > 0) {
			try {
				result = new Double(Parser.getStringWithoutDoubleQuotes(value));
			} catch (Throwable t) {
				throw new NumberFormatException(value + " nie jest liczbą");
			}
		} else {
			result = defaultValue;
		}

		log.finest("Parser getDouble() koniec dane wyjściowe result = '" + result + "'");

		return result;
	}

	/**
	 * Parsuje wartość integer.
	 * 
	 * @param value
	 *            pole do konwersji
	 * @param defaultValue
	 *            domyślna wartość do zwrócenia dla pustego pola
	 * @return sparsowana wartość lub <i>defaultValue</i>
	 * @throws NumberFormatException
	 */
	public static int getInteger(String value, int defaultValue) throws NumberFormatException {
		log.finest("Parser getInteger() początek dane wejściowe value = '" + value + "', defaultValue = '"
				+ defaultValue + "'");

		int result;

		if (value.length() > 0) {
			try {
				// Quotes are removed first, so "\"7\"" gives 7, while "1.5" is not an integer and
				// fails.
				result = new Integer(Parser.getStringWithoutDoubleQuotes(value));
			} catch (Throwable t) {
				throw new NumberFormatException(value + " nie jest liczbą całkowitą");
			}
		} else {
			result = defaultValue;
		}

		log.finest("Parser getInteger() koniec dane wyjściowe result = '" + result + "'");

		return result;
	}

	/** Zwraca orientację widoku */
	public String parseViewOrientation(String line) {
		// The orientation is upper-cased, and with no "=" it is an empty string.
		String result = getDataLine(line).toUpperCase();
		this.lastParsedValue = result;
		this.lastParsedField = "orientacja widoku";
		return result;
	}
}
