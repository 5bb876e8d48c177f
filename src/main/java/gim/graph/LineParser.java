/*
 * Reads line-type definitions from a text file decoded as Windows-1250 and keeps them in a map
 * keyed by upper-cased line name. The constructors only store the source, and the stream is opened
 * when parse runs. parse clears the map, seeds it with a CONTINUOUS entry, then pairs each line
 * starting with "*" with the next line, which that header's LineParsed parses. The symbol map
 * filled by addLibrary is handed to each header as it is built, so libraries should be added
 * before parse.
 */
package gim.graph;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The line parser. Gim files parser.
 * 
 * 
 */
public class LineParser {
	private final static Logger log = Logger.getLogger(LineParser.class.getPackage().getName());

	private BufferedReader reader;
	private BufferedInputStream inputStream;
	/**
	 * Holds a path String, a File or an InputStream, and initStream picks how to open it by
	 * checking the type.
	 */
	private Object initialObject;
	private Map<String, LineParsed> lines = new HashMap<String, LineParsed>();
	private Map<String, SymbolParsed> symbols = new HashMap<String, SymbolParsed>();

	/**
	 * Tworzy obiekt parser linii.
	 * 
	 * @param fileName
	 *            nazwa pliku do parsowania
	 */
	public LineParser(String fileName) {
		this.initialObject = fileName;
	}

	/**
	 * Tworzy obiekt parser linii.
	 * 
	 */
	public LineParser(File file) {
		this.initialObject = file;
	}

	/**
	 * Tworzy obiekt parser linii.
	 * 
	 */
	public LineParser(InputStream inputStream) {
		this.initialObject = inputStream;
	}

	/**
	 * Wykonuje inicjalizację strumieni wejścia - wyjścia.
	 */
	private void initStream() {
		log.finest("LineParser initStream() początek");

		try {
			if (this.initialObject instanceof InputStream) {
				this.inputStream = new BufferedInputStream((InputStream)this.initialObject);
			} else if (this.initialObject instanceof File) {
				this.inputStream = new BufferedInputStream(new FileInputStream((File)this.initialObject));
			} else if (this.initialObject instanceof String) {
				this.inputStream = new BufferedInputStream(new FileInputStream((String)this.initialObject));
			}
			this.reader = new BufferedReader(new InputStreamReader(this.inputStream, "Windows-1250"));
		} catch (FileNotFoundException e) {
			log.log(Level.CONFIG, "Nie znaleziono pliku", e);
		} catch (UnsupportedEncodingException uee) {
			log.log(Level.CONFIG, "Nie znaleziono pliku", uee);
		}

		log.finest("LineParser initStream() koniec");
	}

	/**
	 * Wykonuje parsowanie pliku.
	 */
	public void parse() {
		log.finest("LineParser parse() początek");

		String lineText;
		LineParsed lineParsed = null;

		// Clearing first and then adding CONTINUOUS lets parse run again from a fresh state; a
		// file entry named CONTINUOUS is put later and so replaces the predefined one.
		this.lines.clear();
		addPredefinedContinous();

		initStream();

		try {
			while ((lineText = this.reader.readLine()) != null) {
				// A "*" line starts an entry and the next line that does not start with "*"
				// completes it. Body lines with no pending header are skipped, and a second header
				// before a body replaces the first.
				if (lineText.startsWith("*")) {
					lineParsed = new LineParsed(lineText, this.symbols);
				} else if (lineParsed != null) {
					this.lines.put(lineParsed.getName().toUpperCase(), lineParsed.parse(lineText));
					lineParsed = null;
				}
			}
		} catch (IOException e) {
			log.log(Level.CONFIG, "Błąd czytania pliku", e);
		} finally {
			// Closing the reader also closes the underlying stream, including an InputStream given
			// by the caller.
			try {
				this.reader.close();
			} catch (IOException e) {
				log.log(Level.CONFIG, "Błąd zamknięcia pliku", e);
			}
		}
		log.finest("LineParser parse() koniec");
	}

	/**
	 * Dodaje do wpisów linii wpis dla linii ciągłej oznaczonej jako "CONTINUOUS".
	 * 
	 */
	private void addPredefinedContinous() {
		LineParsed continous = new LineParsed();
		continous.setName("CONTINUOUS");
		continous.setDescription("CONTINUOUS");
		this.lines.put("CONTINUOUS", continous);
	}

	/**
	 * Zwraca linię o zadanej nazwie.
	 * 
	 * @param lineName
	 *            nazwa linii
	 */
	public LineParsed getLine(String lineName) {
		// Upper-casing the key makes lookups case-insensitive, so "dashed" finds "DASHED"; an
		// unknown name gives null.
		return this.lines.get(lineName.toUpperCase());
	}

	/**
	 * Zwraca listę linii.
	 * 
	 */
	public List<LineParsed> getAllLines() {
		// Returns a new list on each call, in the HashMap's unspecified order.
		return new ArrayList<LineParsed>(this.lines.values());
	}

	/**
	 * Dodaje informacje o symbolach dla parsera linii.
	 * 
	 * @param library
	 *            biblioteka symboli
	 */
	public void addLibrary(Map<String, SymbolParsed> library) {
		// Symbols with the same key replace earlier ones.
		this.symbols.putAll(library);
	}

	/**
	 * Zwraca linie.
	 */
	public Map<String, LineParsed> getLinesMap() {
		// Returns the live map, so changes made by callers show up in later lookups.
		return this.lines;
	}
}
