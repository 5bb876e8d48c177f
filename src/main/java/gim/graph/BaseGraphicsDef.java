/*
 * Holds the drawing definitions (symbols, line types and hatch patterns) that are read once from
 * the first URL of each list given to the constructor. It also keeps custom definitions, added at
 * run time, which every lookup checks before the defaults. Symbol lookups fall back further to a
 * per-symbol .sdf file in the Symbols directory under the run directory, and any symbol found
 * there is cached in the default map. The class also hands out increasing handle numbers to
 * concurrent callers through getHandent.
 */
package gim.graph;

import gim.GimDefaultImpl;
import gim.exception.NoSymbolFound;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.Holder;

public class BaseGraphicsDef {

    /**
     * Logger named after the package, so it shares configuration with the other classes in
     * gim.graph.
     */
    final static private Logger log = Logger.getLogger(BaseGraphicsDef.class.getPackage().getName());
    public static final String DEFAULT_LINE_DEF_FILENAME = "Lines.def";
    public static final String DEFAULT_HATCH_DEF_FILENAME = "gi.pat";
    /**
     * Symbole byle definiowane od razu a wczytane w razie potrzeby.
     */
    protected Map<String, SymbolParsed> symbols = new HashMap<String, SymbolParsed>();
    /**
     * Filled by the line parser in the constructor, which always leaves a "CONTINUOUS" entry in
     * it.
     */
    protected Map<String, LineParsed> lines = new HashMap<String, LineParsed>();
    protected Map<String, HatchDef> hatches = new HashMap<String, HatchDef>();
    /**
     * Public, static and mutable, and read by each constructor call. Changing it before
     * construction changes which symbol must resolve for construction to succeed.
     */
    public static String defaultSymbolName = "POINT";
    private SymbolParsed defaultSymbol;
    /**
     * Next handle to give out; the constructor sets it to 1 and getHandent advances it.
     */
    private long handent;
    /**
     * Symbole dodawane z zewnatrz, sprawdzane przed domyslnymi
     */
    private Map<String, SymbolParsed> customSymbols = new HashMap<String, SymbolParsed>();
    /**
     * addCustomLine stores keys upper-cased, but setCustomLines swaps in a whole map whose keys
     * are kept as the caller built them.
     */
    private Map<String, LineParsed> customLines = new HashMap<String, LineParsed>();
    private Map<String, HatchDef> customHatches = new HashMap<String, HatchDef>();
    /**
     * Kept so that getSymbolStructureFromDefaultSymbols can parse the first symbol resource again
     * on demand.
     */
    List<URL> symbolsURL;

    /**
     * Only element 0 of each list is read, and a null first element skips that kind. symbolsURL
     * and linesURL must be non-null, since size() is called on them, while hatchesURL may be null.
     * A symbol parse failure propagates at once. I/O failures for lines and hatches and a missing
     * default symbol are logged, and the steps after them still run. The first such exception is
     * thrown at the end, so no instance is returned.
     */
    public BaseGraphicsDef(final List<URL> symbolsURL,
            final List<URL> linesURL, final List<URL> hatchesURL) throws Exception {
        this.symbolsURL = symbolsURL;
        Exception exception = null;
        if (symbolsURL.size() > 0 && symbolsURL.get(0) != null) {
            SymbolFile symbolFile = new SymbolFile(symbolsURL.get(0));
            symbolFile.parse(null);
            symbols = symbolFile.getSymbolsMap();
        }
        if (linesURL.size() > 0 && linesURL.get(0) != null) {
            try {
                BufferedInputStream isl = new BufferedInputStream(linesURL.get(0).openStream());
                // Symbols are loaded above, before this point, because the line parser is handed
                // the symbol map and would otherwise see an empty one.
                LineParser lp = new LineParser(isl);
                // przekazuje do parsera informacje na temat Symboli z pliku z symbolami, aby byc w stanie zlozyc definicje symbolu
                // na sobie+linia
                lp.addLibrary(symbols);
                lp.parse();
                lines = lp.getLinesMap();// wczytuje definicje ciagle z pliku
            } catch (IOException e) {
                // Only the first failure is kept for the rethrow at the end; later ones are just
                // logged.
                if (exception == null) {
                    exception = e;
                }
                log.warning("Błąd czytania zasobu: " + linesURL.get(0));
            }
        }
        // musi istniec linia ciagla
        if (lines.get("CONTINUOUS") == null) {
            lines.put("CONTINUOUS", new LineParsed("CONTINUOUS", ""));
        }
        if (hatchesURL != null && hatchesURL.size() > 0 && hatchesURL.get(0) != null) {
            try {
                BufferedInputStream is = new BufferedInputStream(hatchesURL.get(0).openStream());
                HatchDefParser hatchFile = new HatchDefParser(is);
                hatchFile.parse();
                hatches = hatchFile.getHatchesMap();
            } catch (IOException e) {
                if (exception == null) {
                    exception = e;
                }
                log.warning("Błąd czytania zasobu: " + hatchesURL.get(0));
            }
        }
        try {
            // Goes through getSymbolDef, so the default symbol may come from the loaded map or
            // from a .sdf file in the Symbols directory (custom symbols are still empty here).
            setDefaultSymbolDef(defaultSymbolName);
        } catch (NoSymbolFound e) {
            if (exception == null) {
                exception = e;
            }
            log.warning("Błąd, brak definicji symbolu: " + defaultSymbolName);
        }
        if (exception != null) {
            throw exception;
        }
        // Reached only when nothing failed, so the handles of a built instance start at 1.
        setFirstAvailableHandent(1);
    }

    /**
     * Metoda sluzy do sczytania definicji pojedynczego symbolu. Uzywana przy
     * pelnym imporcie symboli, gdzie wymagana jest definicji symbolu znajdujaca
     * sie w jednym miejscu.
     *
     * @param name Nazwa symbolu
     */
    public SymbolFile getSymbolStructureFromDefaultSymbols(final String name) throws NoSymbolFound {
        // Stays null when no symbol URL was given; otherwise a fresh SymbolFile is parsed only for
        // the named symbol, separate from the maps held here.
        SymbolFile sf = null;
        if (symbolsURL.size() > 0 && symbolsURL.get(0) != null) {
            try {
                sf = new SymbolFile(symbolsURL.get(0));
                boolean wasFound = sf.parse(name);
                if (!wasFound) {
                    throw new NoSymbolFound("Nie znaleziono definicji symbolu: " + name + ", w domyślnym zasobie");
                }
            } catch (Exception e) {
                log.log(Level.CONFIG, "Błąd czytania zasobu: " + symbolsURL.get(0), e);
            }
        }
        return sf;
    }

    public void setDefaultSymbolDef(final String symbolName) throws NoSymbolFound {
        SymbolParsed symbol = getSymbolDef(symbolName);
        if (symbol != null) {
            defaultSymbol = symbol;
        } else {
            throw new NoSymbolFound("Błąd ustawiania symbolu dla punktu. Nie znaleziono definicji symbolu: " + symbolName);
        }
    }

    /**
     * customLines is read with the id upper-cased, as addCustomLine stores its keys. Default lines
     * are tried as given, then upper-cased.
     */
    public LineParsed getLineDef(final Object id) {
        // Any object works, since only its toString() is used. For "dashed" the order is custom
        // "DASHED", then default "dashed", then default "DASHED".
        final String lineId = id.toString();
        LineParsed lineFound = customLines.get(lineId.toUpperCase());
        if (lineFound == null) {
            lineFound = lines.get(lineId);
        }
        if (lineFound == null) {
            lineFound = lines.get(lineId.toUpperCase());
        }
        return lineFound;
    }

    /**
     * The id is cast to String, so any other type throws ClassCastException. Every tier is read
     * with the upper-cased name: custom, then default, then the Symbols directory.
     */
    public SymbolParsed getSymbolDef(final Object id) {
        SymbolParsed symbolFound = customSymbols.get(((String) id).toUpperCase());
        if (symbolFound == null) {
            symbolFound = symbols.get(((String) id).toUpperCase());
            if (symbolFound == null) {
                symbolFound = getSymbolFromDirectory(((String) id).toUpperCase(), null);
                if (symbolFound != null) {
                    // A directory hit is cached so later lookups skip the file read. A miss is not
                    // cached, so every failing lookup checks the directory again.
                    symbols.put(((String) id).toUpperCase(), symbolFound);
                }
            }
        }
        return symbolFound;
    }

    /**
     * Zwraca status danego symbolu.
     *
     * @return 0 - symbol nie ma definicji, 1 - symbol zdefiniowany w pliku(tj.
     * w pamięci nie istnieje, ale istnieje np. plik sdf definiujący symbol), 2
     * - symbol został zdefiniowany i znajduje się w pamięci
     */
    public int getSymbolDefState(final Object id) {
        int symbolState = 0;
        SymbolParsed symbolFound = customSymbols.get(((String) id).toUpperCase());
        if (symbolFound == null) {
            symbolFound = symbols.get(((String) id).toUpperCase());
            if (symbolFound == null) {
                // Unlike getSymbolDef, a directory hit is not cached here, so repeated calls keep
                // returning 1 and reparse the file each time.
                symbolFound = getSymbolFromDirectory(((String) id).toUpperCase(), null);
                if (symbolFound != null) {
                    symbolState = 1;
                }
            } else {
                symbolState = 2;
            }
        } else {
            symbolState = 2;
        }
        return symbolState;
    }

    /**
     * The holder is cleared first, so on any failure the caller sees null. It receives the parsed
     * file only when the symbol was found. All exceptions are caught and logged at CONFIG level,
     * and null is returned.
     */
    public SymbolParsed getSymbolFromDirectory(final String symbolName, final Holder<SymbolFile> symbolFileDef) {
        // czytaj plik z definicja symbolu z katalogu Symbols
        SymbolParsed symbol = null;
        if (symbolFileDef != null) {
            symbolFileDef.value = null;
        }
        try {
            String runDir = GimDefaultImpl.getInstance().getRunDir();
            if (runDir != null) {
                // runDir is joined without a separator, so it must end with one. For example,
                // runDir "/opt/gim/" and "POINT" give the file /opt/gim/Symbols/POINT.sdf.
                File dirWithSymbols = new File(runDir + "Symbols");
                if (dirWithSymbols.exists() && dirWithSymbols.isDirectory()) {//symbols istnieje
                    File fileDef = new File(runDir + "Symbols" + "/" + symbolName + "." + "sdf");
                    if (fileDef.exists() && fileDef.isFile()) {
                        SymbolFile parsedFile = new SymbolFile(fileDef);
                        if (parsedFile.parse(symbolName)) {
                            // pobierz z wczytanego
                            symbol = parsedFile.getSymbolsMap().get(symbolName.toUpperCase());
                            if (symbolFileDef != null) {
                                symbolFileDef.value = parsedFile;
                            }
                        } else {
                            // A new Throwable is logged only to record the stack of the caller.
                            log.log(Level.CONFIG, "W pliku: " + symbolName + ".def nie znaleziono definicji tego symbolu", new Throwable());
                        }
                    } else {
                        log.log(Level.CONFIG, "Brak pliku z definicją symbolu: " + symbolName, new Throwable());
                    }
                } else {
                    log.log(Level.CONFIG, "Brak katalogu z definicją symboli", new Throwable());
                }
            }
        } catch (Exception e) {
            log.log(Level.CONFIG, "Błąd parsowania pliku dla symbolu: " + symbolName, e);
        }
        return symbol;
    }

    /**
     * Collects the base names of files whose extension equals "sdf", ignoring case. Names keep
     * their case, so "point.sdf" yields "point". Files without a dot are ignored.
     */
    private Set<String> getSymbolsFileNamesDef() {
        Set<String> list = new HashSet<String>();
        String runDir = GimDefaultImpl.getInstance().getRunDir();
        if (runDir != null) {
            File dirWithSymbols = new File(runDir + "Symbols");
            if (dirWithSymbols.exists() && dirWithSymbols.isDirectory()) {
                for (final File file : dirWithSymbols.listFiles()) {
                    String fileName = file.getName();
                    int dotIndex = fileName.lastIndexOf('.');
                    String symbolName = fileName;
                    if (dotIndex != -1) {//jest dot
                        if (fileName.substring(dotIndex + 1, fileName.length()).equalsIgnoreCase("sdf")) {
                            symbolName = fileName.substring(0, dotIndex);
                            list.add(symbolName);
                        }
                    }
                }
            }
        }
        return list;
    }

    public HatchDef getHatchDef(final Object id) {
        final String hatchId = id.toString();
        // Four tries: custom exact, custom upper-cased, default exact, default upper-cased. The
        // exact tries match keys from maps given through setCustomHatches or from the hatch parser
        // as they were stored.
        HatchDef hatchFound = customHatches.get(hatchId);
        if (hatchFound == null) {
            hatchFound = customHatches.get(hatchId.toUpperCase());
        }
        if (hatchFound == null) {
            hatchFound = hatches.get(hatchId);
        }
        if (hatchFound == null) {
            hatchFound = hatches.get(hatchId.toUpperCase());
        }
        return hatchFound;
    }

    /**
     * Zwraca mape linia string:opis
     *
     * @return mapa linii string string
     */
    public Map<String, String> getLinesMap() {
        Map<String, String> result = new HashMap<String, String>();
        Collection<LineParsed> values = lines.values();
        Iterator<LineParsed> iter = values.iterator();
        while (iter.hasNext()) {
            LineParsed line = iter.next();
            // Keys are upper-cased names. Custom lines are added after the defaults, so a custom
            // line whose upper-cased name matches a default line replaces its description.
            result.put(line.getName().toUpperCase(), line.getDescription());
        }
        Collection<LineParsed> valuesCustom = customLines.values();
        Iterator<LineParsed> iterCustom = valuesCustom.iterator();
        while (iterCustom.hasNext()) {
            LineParsed line = iterCustom.next();
            result.put(line.getName().toUpperCase(), line.getDescription());
        }
        return result;
    }

    /**
     * Zwraca mape symboli domyslnie zdefiniowanych. nazwa : SymbolParsed
     */
    public Map<String, SymbolParsed> getSymbols() {
        // Returns the live map, so symbols cached by getSymbolDef appear in it, and changes made
        // to it affect later lookups.
        return symbols;
    }

    /**
     * zwraca mape hatch nazwa:opis
     */
    public Map<String, String> getHatchesMap() {
        Map<String, String> result = new HashMap<String, String>();
        Collection<HatchDef> values = hatches.values();
        Iterator<HatchDef> iter = values.iterator();
        while (iter.hasNext()) {
            HatchDef hatch = iter.next();
            // Names are not upper-cased here, so a custom hatch replaces a default description
            // only on an exact name match.
            result.put(hatch.getName(), hatch.getDescription());
        }
        Collection<HatchDef> valuesCustom = customHatches.values();
        Iterator<HatchDef> iterCustom = valuesCustom.iterator();
        while (iterCustom.hasNext()) {
            HatchDef hatch = iterCustom.next();
            result.put(hatch.getName(), hatch.getDescription());
        }
        return result;
    }

    /**
     * Zwraca liste nazw symboli: domyślne, z plików i własne.
     */
    public Set<String> getSymbolsList() {
        Set<String> result = new HashSet<String>();
        Collection<SymbolParsed> values = symbols.values();
        Iterator<SymbolParsed> iter = values.iterator();
        while (iter.hasNext()) {
            SymbolParsed symbol = iter.next();
            result.add(symbol.getName());
        }
        //pobiera symbole zewnętrze, ale tylko listę nazw plików, czyli ich wykryte nazwy symboli
        Set<String> symbolsFromFiles = getSymbolsFileNamesDef();
        // The set removes only exact duplicates, so a file "point.sdf" and a loaded "POINT" give
        // two entries.
        result.addAll(symbolsFromFiles);
        Collection<SymbolParsed> valuesCustom = customSymbols.values();
        Iterator<SymbolParsed> iterCustom = valuesCustom.iterator();
        while (iterCustom.hasNext()) {
            SymbolParsed symbol = iterCustom.next();
            result.add(symbol.getName());
        }
        return result;
    }

    public void setFirstAvailableHandent(final long value) {
        handent = value;
    }

    /**
     * Synchronized so concurrent callers each get a distinct value. The post-increment returns the
     * current value and then advances it, so after setFirstAvailableHandent(1) the calls return 1,
     * 2, 3 and so on.
     */
    public synchronized long getHandent() {
        return handent++;
    }

    public SymbolParsed getDefaultSymbol() {
        return defaultSymbol;
    }

    public void clearCustomSymbols() {
        customSymbols.clear();
    }

    public void clearCustomLines() {
        customLines.clear();
    }

    public void clearCustomHatches() {
        customHatches.clear();
    }

    public void addCustomSymbol(final SymbolParsed symbol) {
        // Keyed by upper-cased name, so a later symbol with the same name in any case replaces the
        // earlier one.
        customSymbols.put(symbol.getName().toUpperCase(), symbol);
    }

    public void addCustomLine(final LineParsed lineParsed) {
        customLines.put(lineParsed.getName().toUpperCase(), lineParsed);
    }

    public void addCustomHatch(final HatchDef hatch) {
        customHatches.put(hatch.getName().toUpperCase(), hatch);
    }

    public SymbolParsed getCustomSymbol(final String name) {
        // Case-insensitive, matching the upper-cased keys written by addCustomSymbol.
        return customSymbols.get(name.toUpperCase());
    }

    public SymbolParsed removeCustomSymbol(final String name) {
        return customSymbols.remove(name.toUpperCase());
    }

    public Map<String, LineParsed> getCustomLines() {
        // Returns the live map; entries put into it directly are found by getLineDef only under
        // upper-cased keys.
        return customLines;
    }

    public Map<String, HatchDef> getCustomHatches() {
        return customHatches;
    }

    public void setCustomLines(final Map<String, LineParsed> customLines) {
        // Replaces the map outright, so entries added before are dropped, and keys that are not
        // upper-case become unreachable through getLineDef.
        this.customLines = customLines;
    }

    public void setCustomHatches(final Map<String, HatchDef> customHatches) {
        this.customHatches = customHatches;
    }

    public boolean isLineInDefault(final String name) {
        // Checks only the default map, under the upper-cased name; custom lines and exact-case
        // keys are not consulted.
        return (lines.get(name.toUpperCase())) != null;
    }

    public boolean isHatchInDefault(final String name) {
        return (hatches.get(name.toUpperCase())) != null;
    }
}
