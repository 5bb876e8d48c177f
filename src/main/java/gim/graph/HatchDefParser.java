/*
 * Reads hatch-pattern text in the Windows-1250 encoding and fills a static name-to-definition map
 * that every parser instance shares. Each line starting with "*" begins a new HatchDef, and the
 * data lines after it are appended to that definition through parseNextLine. parse must run before
 * getHatchDef or getHatchesMap return anything, and each run replaces the results of the previous
 * one.
 */
package gim.graph;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HatchDefParser {
	private static final Logger log = Logger.getLogger(HatchDefParser.class
			.getPackage().getName());

	private BufferedInputStream inputStream;

	private BufferedReader reader;

	/**
	 * Keys are upper-cased names, so lookups ignore case.
	 */
	private static Map<String, HatchDef> hatchDefs = new HashMap<String, HatchDef>();

	public HatchDefParser(BufferedInputStream inputStream) {
		this.inputStream = inputStream;
	}
	
	public static HatchDef getHatchDef(String name) {
		HatchDef hatchDef = null;
		// "SOLID" always gives null here, even though parse stores an entry under that key.
		if (name != null && !name.toUpperCase().equals("SOLID")) {
			hatchDef = hatchDefs.get(name.toUpperCase());
		}
		return hatchDef;
	}

	private void initStream() {
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream,
					"Windows-1250"));
		} catch (UnsupportedEncodingException uee) {
			log.log(Level.CONFIG, "Błędne kodowanie", uee);
		}
	}

	public void parse() {
		// Old definitions are dropped first; the SOLID placeholder has no line elements.
		hatchDefs.clear();
		hatchDefs.put("SOLID", new HatchDef("SOLID", "SOLID"));
		initStream();
		String lineText;
		HatchDef hatch = null;
		try {
			while ((lineText = reader.readLine()) != null) {
				// Blank lines, ";" comment lines and a "*SOLID" header are all skipped, so the
				// SOLID placeholder is never replaced.
				if (lineText.trim().isEmpty() || lineText.startsWith(";") || lineText.startsWith("*SOLID")) {
					continue;
				}
				if (lineText.startsWith("*")) {	
					hatch = new HatchDef(lineText);
					hatchDefs.put(hatch.getName().toUpperCase(), hatch);
				} else {
					// Data lines that come before the first "*" header have no definition to join
					// and are ignored.
					if (hatch != null) {
						hatch.parseNextLine(lineText);
					}
				}
			}
		} catch (IOException e) {
			log.log(Level.CONFIG, "Błąd czytania pliku", e);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				log.log(Level.CONFIG, "Błąd zamknięcia pliku", e);
			}
		}
	}
	
	public Map<String, HatchDef> getHatchesMap() {
		return hatchDefs;
	}
}
