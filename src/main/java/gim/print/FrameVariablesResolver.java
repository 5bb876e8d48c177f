/*
 * Turns the placeholder variables of printout frames into display text and loads the file that
 * defines those frames. initializePrintUserFrameFile turns a location into a URL, parses it with
 * PrintUserFrameFile, keeps any parse error and deletes a local copy; getFrame and getErrors then
 * read that stored state. getValuesForFrameVariables sorts names into two groups. Local names
 * (coordinates, crosses, scale, date, time) go to getFrameVariable, which reads the last
 * PrintSettingsEvent. All other names go to resolveVariable, which asks the IAppPrintoutControl
 * about the area passed in. setPrintSettings must come before local coordinate variables are
 * resolved, or they resolve to empty text.
 */
package gim.print;

import gim.graph.PointExt2D;
import gim.graph.PrintUserFrame;
import gim.tools.PrintSettingsEvent;
import gim.tools.Toolkit;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FrameVariablesResolver {

    /**
     * Application callback that answers every map, systematics, user and attribute query; most
     * methods dereference it without a null check.
     */
    protected IAppPrintoutControl mapView = null;

    /**
     * File name appended to the scheme-specific part when no location is given.
     */
    public static final String DEFAULT_FILENAME = "UserFrame.ini";
    //sufiksy zmiennych systematyki: opis i nazwa
    private static final String DESCRIPTION_SUFFIX = ".d";
    /**
     * A variable ending in DESCRIPTION_SUFFIX selects descriptions, and one ending in this suffix
     * selects keys; with neither, descriptions are used and keys fill in for empty ones.
     */
    private static final String NAME_SUFFIX = ".n";
    /**
     * Number pattern passed to Toolkit.formatDouble for every coordinate and cross value, so each
     * one is formatted the same way.
     */
    private static final String DEC_FORMAT = "#0.00";
    protected PrintUserFrameFile printUserFrameFile = null;
    /**
     * Last settings set through setPrintSettings; null means no frame area or crosses are known
     * yet.
     */
    private PrintSettingsEvent lastPrintSettingsEvent =  null;
    /**
     * Stays null until a parse reports a non-empty error. A later clean parse resets it to null.
     */
    private String errorParsingFrames =  null;

    private static final Logger log = Logger.getLogger(FrameVariablesResolver.class.
                                                       getPackage().getName());

    /**
     * Keeps the reference as given; the same control object serves all later lookups.
     */
    public FrameVariablesResolver(IAppPrintoutControl mapView) {
        this.mapView = mapView;
    }

    /**
     * Replaces the previous event; getSelectedArea and getInsertedFrameVariable read it on every
     * call, and passing null returns them to their defaults.
     */
    public void setPrintSettings(PrintSettingsEvent e) {
        this.lastPrintSettingsEvent = e;
    }

    /**
     * Loads the frame definitions, records the parse error in errorParsingFrames, and for a
     * non-internet application deletes the local file after reading it.
     */
    public void initializePrintUserFrameFile(String framesFileLocation) throws IOException {
        log.finest("initializePrintUserFrameFile()");
        //ustawiam separatory w framesFileLocation
        if (framesFileLocation != null) {
            // Backslashes become slashes and spaces become %20, so a Windows path such as C:\my
            // maps\f.ini can be parsed as a URI.
            framesFileLocation = framesFileLocation.replace('\\','/');
            framesFileLocation = framesFileLocation.replaceAll(" ","%20");
        }

        URI baseURI = null;
        // A null or empty location leaves baseURI null, so nothing is loaded and only a
        // finest-level message is logged.
        if (framesFileLocation != null && framesFileLocation.length() !=0) {
           try {
               // A drive-letter path has no usable scheme, so it is given a file scheme; e.g.
               // C:/maps/f.ini becomes file:/C:/maps/f.ini.
               if (framesFileLocation.matches("[A-Za-z]:/.*")) {
                   baseURI=new URI("file:/" + framesFileLocation);
               }
               else {
                   baseURI=new URI(framesFileLocation);
               }
           }
           catch (URISyntaxException use) {
               // When the text is not a valid URI, the platform converts it as a file path
               // instead.
               baseURI=new File(framesFileLocation).toURI();
           }
        }

        if (baseURI == null) {
            log.finest(
                "Nie można odnaleźć pliku z definicjami ramek");
        }
        else {
            URL url = null;
            try {
                // Rebuilds the URI with the host dropped and the scheme-specific part used as the
                // path; that part comes back decoded, and this URI constructor quotes illegal
                // characters again.
                URI uri= new URI(
                    baseURI.getScheme(),
                    baseURI.getUserInfo(),
                    null,
                    baseURI.getPort(),
                    framesFileLocation==null ?
                        baseURI.getSchemeSpecificPart()+DEFAULT_FILENAME : baseURI.getSchemeSpecificPart(),
                    baseURI.getQuery(),
                    baseURI.getFragment());
                url = uri.toURL();
                log.warning("URL: " + url.toString());


            } catch (Exception e) {
                log.log(Level.WARNING, "Błąd podczas inicializacji pliku z definicją ramek", e);
            }
            // A URL is only null here when rebuilding the URI threw, in which case the else branch
            // just logs.
            if (url != null) {
                log.warning("Szukam definicji ramek w następującej lokalizacji: '" + url.toString() + "'");
                this.printUserFrameFile = new PrintUserFrameFile(url);
                this.printUserFrameFile.parse();
                String error = this.printUserFrameFile.getErrorMessage();
                // getErrorMessage must return non-null; an empty message marks a clean parse and
                // clears any earlier error.
                if (error.length() != 0) {
                    this.errorParsingFrames = error;
                }
                else {
                    this.errorParsingFrames = null;
                }

                // Deletion only happens for an explicit location and only when the application is
                // not an internet one.
                if (framesFileLocation != null && framesFileLocation.length() > 0) {
                    if (!mapView.isInetApp()) {
                        //plik lokalny jest usuwany po wczytaniu
                        File fileToDelete="file".equals(url.getProtocol()) ?
                            new File(URI.create("file:" + url.getPath())) : new File(framesFileLocation);
                        fileToDelete.delete();
                    }
                }
            }
            else {
                // framesFileLocation cannot be null in this branch, so this message shows the
                // given location.
                if (framesFileLocation == null) {
                    log.warning("Nie znaleziono pliku z definicją ramek '" + DEFAULT_FILENAME + "' " +
                                "na serwerze.");
                }
                else {
                    log.warning("Nie znaleziono pliku z definicją ramek '" + framesFileLocation + "' " +
                                "na serwerze.");
                }
            }
        }
        log.finest("initializePrintUserFrameFile()");
    }

    /**
     * Na podstawie podanych zmiennych zwraca ich wartości.
     * @param variables List - zmienne, dla których mają zostać pobrane wartości.
     * @param cropValues boolean - czy wartość ma zostać obcięta do 1000 znaków
     * @param choosenArea Point2D.Double[] - współrzędne fizyczne obrysu dla systematyki jednostek
     * @param scale double - skala, jaka zostanie uwzględniona przy wydruku
     * @param referenceObject  Long - Id obiektu, względem którego mają zostać ustalone atrybuty. Zmienna postaci _atr_nnn_k_ będzie
     * rozwiązana względem tego obiektu. Jeśli parametr nie zostanie podany, to _atr_nnn_k_ nie zostanie rozwiązane.
     * @param onlyLocalVariables boolean - czy pobierać tylko zmienne lokalne
     * @return Map
     */
    public Map<String, String> getValuesForFrameVariables(List<String> variables,
                                                          boolean cropValues,
                                                          Point2D.Double[] choosenArea,
                                                          double scale,
                                                          Long referenceObject,
                                                          boolean onlyLocalVariables) {
        // Each name becomes a key in the result; a duplicate name is resolved again and overwrites
        // the earlier entry.
        Map<String, String> result = new HashMap<String, String>();
        for (int i = 0; i < variables.size(); i++) {
            String var = variables.get(i);
            //są zmienne, które mają być pobierane lokalnie
            if (var.startsWith("_x")
                || var.startsWith("_y")
                || var.startsWith("_krzyz")
                || var.startsWith("_scale")
                || var.startsWith("_date")
                || var.startsWith("_time")
                ) {
                // Local variables are resolved even when onlyLocalVariables is set, and their
                // values are never cropped.
                String value = this.getFrameVariable(var, scale);
                result.put(var, value);
            }
            else {
                // Non-local names are left out of the map entirely when only local variables are
                // requested.
                if (!onlyLocalVariables) {
                    String value= this.resolveVariable(var, choosenArea, scale, referenceObject);
                    // Cropping keeps the first 1000 characters; a shorter value is stored
                    // unchanged.
                    result.put(var, cropValues && value.length()>1000?value.substring(0,1000):value);
                }
            }

        }
        return result;
    }

    /**
     * Implementuje ustalenie wartości zmiennych oraz konwersję na łańcuch.
     * @param variable String - nazwa zmiennej do konwersji
     * @param coords Point2D.Double[]
     * @param scale double
     * @param referenceObject Long
     * @return String
     */
    private String resolveVariable(String variable, Point2D.Double[] coords,
        double scale, Long referenceObject) {
        String value = "";
        try {
            // The outline is copied into PointExt2D points with a zero third argument; a null
            // coords array throws here and ends in the catch with an empty result.
            PointExt2D[] pbag = new PointExt2D[coords.length];
            for (int i = 0; i < coords.length; i++) {
                pbag[i] = new PointExt2D(coords[i].x, coords[i].y, (byte) 0);
            }
            // Scale is turned into a denominator, e.g. 0.5 gives 500, then mapped to a code; a
            // name ending in a denominator overrides the scale passed in.
            int iScale = (int) (scale * 1000.0);
            // Suffix checks cannot confuse the denominators: "_section10000" does not end with
            // "1000" or "500", so only the "10000" test matches and gives 32.
            if (variable.endsWith("250")) {
                iScale = 1;
            }
            else if (variable.endsWith("500")) {
                iScale = 2;
            }
            else if (variable.endsWith("1000")) {
                iScale = 4;
            }
            else if (variable.endsWith("2000")) {
                iScale = 8;
            }
            else if (variable.endsWith("5000")) {
                iScale = 16;
            }
            else if (variable.endsWith("10000")) {
                iScale = 32;
            }
            else {
                // A denominator not in the list, e.g. 750 from scale 0.75, falls back to code 2,
                // the same as 1:500.
                switch (iScale) {
                case 250:
                    iScale = 1;
                    break;
                case 500:
                    iScale = 2;
                    break;
                case 1000:
                    iScale = 4;
                    break;
                case 2000:
                    iScale = 8;
                    break;
                case 5000:
                    iScale = 16;
                    break;
                case 10000:
                    iScale = 32;
                    break;
                default:
                    iScale = 2;
                }
            }

            //obsłużone sekcje


            if (variable.startsWith("_lsection") || variable.startsWith("_rsection")
                || variable.startsWith("_tsection") || variable.startsWith("_bsection")) {
                // Direction codes follow the interface contract: left 3, right 1, top 0, bottom 2;
                // the final 3 is not reached because the outer test already requires one of the
                // four prefixes.
                value = this.mapView.getSectionNeighbour(pbag, iScale,
                    variable.startsWith("_lsection") ? 3 : variable.startsWith("_rsection") ? 1 :
                    variable.startsWith("_tsection") ? 0 : variable.startsWith("_bsection") ? 2 :
                    3);
            }
            else if (variable.startsWith("_section")) {
                // Emblems in the area are joined with ", "; an empty array leaves the value as "".
                String[] arr = this.mapView.getMapEmblemArrFromArea(pbag, iScale);
                if (arr.length>0) {
                   value = Toolkit.concate(arr,", ", true);
                }
            }
            else if (variable.startsWith("_krgsection")) {
                // Same joining as above, but the emblems come from the current KERG instead of the
                // outline.
                String[] arr = this.mapView.getMapEmblemArrFromCurrentKERG(iScale);
                if (arr.length>0) {
                   value = Toolkit.concate(arr,", ", true);
                }
            }
            else if (variable.equals("_kerg")) {
                // Only the exact name is handled here; other _kerg... names reach this chain's
                // later tests and may match none, leaving "".
                value = this.mapView.getCurrentKERG();
            }
            else if (variable.startsWith("_krgatr_") && variable.endsWith("_k_")) {
                //0000000001111111111222222222333
                //0123456789012345678901234567890
                //_krgatr_nnn_k
                value = this.mapView.getAttributeForCurrentKERG(variable);
            }
            else if (variable.equals("_user" + NAME_SUFFIX)) {
                // The three _user forms pass the full name through, so the application decides
                // between login, name and description.
                value = this.mapView.getUserLoginInfo(variable);
            }
            else if (variable.equals("_user" + DESCRIPTION_SUFFIX)) {
                value = this.mapView.getUserLoginInfo(variable);
            }
            else if (variable.equals("_user")) {
                value = this.mapView.getUserLoginInfo(variable);
            }
            else if (variable.startsWith("_obj")  || (variable.startsWith("_atr_") && variable.endsWith("_k_"))) {
                // Without a reference object the value stays "", as the Javadoc above describes.
                if (referenceObject != null) {
                    value= this.mapView.getAttributeForObject(variable, referenceObject + "");
                }
            }

            else if (variable.startsWith("_arkuszewidencyjny")
                     || variable.startsWith("_obreb")
                     || variable.startsWith("_gmina")
                     || variable.startsWith("_powiat")
                     || variable.startsWith("_wojewodztwo")) {
                // Type codes match the interface list (2 voivodeship up to 6 record sheet); the
                // trailing 1 is not reached because one of the five prefixes already matched.
                int sysType = variable.startsWith("_arkuszewidencyjny") ? 6 :
                              variable.startsWith("_obreb") ? 5 :
                              variable.startsWith("_gmina") ? 4 :
                              variable.startsWith("_powiat") ? 3 :
                              variable.startsWith("_wojewodztwo") ? 2 :
                              1;

                StringProperty[] props = this.mapView.getSystematicsLevel(pbag, sysType);
                // Name variables list only keys, e.g. keys A and B give "A, B".
                if (variable.endsWith(NAME_SUFFIX)) {
                    int c = props.length;
                    String[] values = new String[c];
                    for (int i = 0; i < c; i++) {
                        values[i] = props[i].key;
                    }
                    if (props.length > 0) {
                        value = Toolkit.concate(values, ", ", true);
                    }
                }
                else if (variable.endsWith(DESCRIPTION_SUFFIX)) {
                    // Description variables use the value, or the key when the value is empty; a
                    // null value would throw and end in the catch.
                    int c = props.length;
                    String[] values = new String[c];
                    for (int i = 0; i < c; i++) {
                        values[i] = props[i].value.length() == 0 ? props[i].key : props[i].value;
                    }
                    if (props.length > 0) {
                        value = Toolkit.concate(values, ", ", true);
                    }
                }
                else {
                    // Without a suffix the key replaces a null or empty value, so this branch also
                    // copes with null values.
                    int c = props.length;
                    String[] values = new String[c];
                    for (int i = 0; i < c; i++) {
                        values[i] = (props[i].value == null || props[i].value.length() == 0) ? props[i].key : props[i].value;
                    }
                    if (props.length > 0) {
                        value = Toolkit.concate(values, ", ", true);
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, including errors from the application, is logged at CONFIG without the
            // stack trace, and the value built so far (usually "") is returned.
            log.log(Level.CONFIG, "Błąd przetwarzania parametru: " + variable);
        }
        return value;
    }

    /**
     * Pobieranie wybranego w menu obszaru.
     * @return PointExt2D[]
     */
    private PointExt2D[] getSelectedArea() {
        // With no settings event the area is one default point, so callbacks still receive a
        // non-empty array.
        PointExt2D[] bounds = new PointExt2D[] {
                              new PointExt2D()};

        // Each frame-area point is copied with s set to 1; getFrameArea is read again for every
        // access.
        if (this.lastPrintSettingsEvent != null) {
            bounds = new PointExt2D[this.lastPrintSettingsEvent.getFrameArea().length];
            for (int i = 0; i < this.lastPrintSettingsEvent.getFrameArea().length; i++) {
                bounds[i] = new PointExt2D();
                bounds[i].x = this.lastPrintSettingsEvent.getFrameArea()[i].getX();
                bounds[i].y = this.lastPrintSettingsEvent.getFrameArea()[i].getY();
                bounds[i].s = 1;
            }
        }
        return bounds;
    }

    /**
     * Pobieranie wybranego systemu ewidencyjnego
     * @return String
     */
    private String getSystematicsVariable(String variableName) {
        // Level stays 0 when no known prefix matches, and 0 is passed to the application as is.
        log.finest("getSystematicsVariable(variableName=" + variableName + ")");

        String result = null;
        StringProperty[] systematics = null;
        String[] values;
        int systematicsLevel = 0;
        //pobieranie wybranej systematyki
        //typ systematyki
        if (variableName.startsWith("_wojewodztwo")) {
            systematicsLevel = 2;
        }
        else if (variableName.startsWith("_powiat")) {
            systematicsLevel = 3;
        }
        else if (variableName.startsWith("_gmina")) {
            systematicsLevel = 4;
        }
        else if (variableName.startsWith("_obreb")) {
            systematicsLevel = 5;
        }
        else if (variableName.startsWith("_arkuszewidencyjny")) {
            systematicsLevel = 6;
        }
       log.fine("getSystematicsLevel(systematicsLevel=" +
                    systematicsLevel + ")");
       // The area comes from the last settings event, not from a caller-supplied outline as in
       // resolveVariable.
       systematics = this.mapView.getSystematicsLevel(this.getSelectedArea(),
            systematicsLevel);
      // Null or empty systematics give a null result, not an empty string.
      if (systematics != null && systematics.length > 0) {
           values = new String[systematics.length];
           for (int i = 0; i < values.length; i++) {
              if (variableName.endsWith(NAME_SUFFIX)) {
                   values[i] = systematics[i].key;
               }
               else if (variableName.endsWith(DESCRIPTION_SUFFIX)) {
                   // Unlike resolveVariable, the description form returns the raw value here, even
                   // when it is empty.
                   values[i] = systematics[i].value;
               }
               else {
                   // The value must be non-null here; an empty value is replaced by the key.
                   if (systematics[i].value.equals("")) {
                       values[i] = systematics[i].key;
                   }
                   else {
                       values[i] = systematics[i].value;
                   }
              }
           }
            // Uses the two-argument concate overload, whereas resolveVariable passes an extra true
            // flag.
            result = Toolkit.concate(values, ", ");
        }
       log.finest("getSystematicsVariable()->" + result);

        return result;
    }

    /**
     * Pobieranie współrzędnych wstawionych przez użytkownika
     * @return String
     */
    private String getInsertedFrameVariable(String variableName) {
        String value = "";
        // Without a settings event every name gives ""; a name that matches no branch also gives
        // "".
        if (this.lastPrintSettingsEvent != null) {
            // Cross coordinates are formatted only when the cross exists and the coordinate is not
            // NaN, otherwise "" is returned.
            if (variableName.equals("_krzyzxld") && this.lastPrintSettingsEvent.getLeftBottomCross() != null
                     && !Double.isNaN(this.lastPrintSettingsEvent.getLeftBottomCross().
                                                                  getX())) {
                value = Toolkit.formatDouble(DEC_FORMAT,
                                               this.lastPrintSettingsEvent.getLeftBottomCross().getX());
            }
            else if (variableName.equals("_krzyzyld") && this.lastPrintSettingsEvent.getLeftBottomCross() != null &&
                     !Double.isNaN(this.lastPrintSettingsEvent.getLeftBottomCross().getY())) {
                value = Toolkit.formatDouble(DEC_FORMAT,
                                               this.lastPrintSettingsEvent.getLeftBottomCross().getY());
            }
            else if (variableName.equals("_krzyzxpg") && this.lastPrintSettingsEvent.getRightTopCross() != null &&
                     !Double.isNaN(this.lastPrintSettingsEvent.getRightTopCross().getX())) {
                value = Toolkit.formatDouble(DEC_FORMAT,
                                               this.lastPrintSettingsEvent.getRightTopCross().getX());
            }
            else if (variableName.equals("_krzyzypg") && this.lastPrintSettingsEvent.getRightTopCross() != null &&
                     !Double.isNaN(this.lastPrintSettingsEvent.getRightTopCross().getY())) {
                value = Toolkit.formatDouble(DEC_FORMAT,this.lastPrintSettingsEvent.getRightTopCross().getY());
            }
            else if (variableName.equals("_xld")){
                // Frame corners are read by fixed index: the ld names use 0, lg uses 1, pg uses 2
                // and pd uses 3, so the frame area must hold at least four points.
                value = Toolkit.formatDouble(DEC_FORMAT,this.lastPrintSettingsEvent.getFrameArea()[0].getX());
            }
            else if (variableName.equals("_yld")){
                value = Toolkit.formatDouble(DEC_FORMAT,this.lastPrintSettingsEvent.getFrameArea()[0].getY());
            }
            else if (variableName.equals("_xlg")){
                value = Toolkit.formatDouble(DEC_FORMAT,this.lastPrintSettingsEvent.getFrameArea()[1].getX());
            }
            else if (variableName.equals("_ylg")){
                value = Toolkit.formatDouble(DEC_FORMAT,this.lastPrintSettingsEvent.getFrameArea()[1].getY());
            }
            else if (variableName.equals("_xpd")){
                value = Toolkit.formatDouble(DEC_FORMAT,this.lastPrintSettingsEvent.getFrameArea()[3].getX());
            }
            else if (variableName.equals("_ypd")){
                value = Toolkit.formatDouble(DEC_FORMAT,this.lastPrintSettingsEvent.getFrameArea()[3].getY());
            }
            else if (variableName.equals("_xpg")){
                value = Toolkit.formatDouble(DEC_FORMAT,this.lastPrintSettingsEvent.getFrameArea()[2].getX());
            }
            else if (variableName.equals("_ypg")){
                value = Toolkit.formatDouble(DEC_FORMAT,this.lastPrintSettingsEvent.getFrameArea()[2].getY());
            }
        }
        return value;
    }

    /**
     * Retrieves kerg variables
     * @param variableName String
     * @return String
     */
    private String getFrameKERGVariable(String variableName) {
        // Returns the same fixed text whatever name is passed.
        String value ="<KERG nie ustalony>";
        return value;
    }

    /**
     * Pobieranie złożonych zmiennych objektowych.
     * @param variableName String
     * @return String
     */
    private String getFrameSelectedObjectVariable(String variableName) {
        // Returns the same fixed text whatever name is passed; no object lookup happens here.
        String value = "<brak wybranego obiektu>";
        return value;
    }

    /**
     * Zwraca posortowany napis arkuszy ewidencyjnych
     * @param sections String
     * @return String[]
     */
    private String[] sortSections(String sections) {
        String[] result = null;
        if (sections != null) {
            // Splits on single spaces only; e.g. "B2 A1 A10" becomes [A1, A10, B2] in natural
            // String order. Null input gives null, and an empty string gives an empty array.
            StringTokenizer tokens = new StringTokenizer(sections,
                                                           " ",
                                                           false);
            List<String> list=new ArrayList<String>();
            while (tokens.hasMoreTokens()) {
                list.add(tokens.nextToken());
            }
            Collections.sort(list);
            result = list.toArray(new String[]{});
        }
        return result;
    }

    /**
     * Sortuje tablicę napisów arkuszy.
     * @param sections String[]
     * @return String[]
     */
    private String[] sortSections(String[] sections) {
        String[] result = null;
        if (sections != null) {
            // Elements are copied into a new list, so the caller's array is left unsorted.
            List<String> list=new ArrayList<String>();
            for (int i=0; i<sections.length; i++) {
                list.add(sections[i]);
            }
            Collections.sort(list);
            result = list.toArray(new String[]{});
        }
        return result;
    }

    /**
     * Retrieves systematic properties
     * @param variableName String
     * @param scale double
     * @return String
     */
    private String getFrameSectionObjectVariable(String variableName, double scale) {
        String value = "";
        //Ustalanie parametrów dla funkcji
        int iScale = this.decodeScale(scale);
        iScale = this.getScaleInVariable(variableName, iScale);
        int direction = this.getDirection(variableName);

        String[] sections = null;
        // Direction -1 (no l/r/t/b prefix, e.g. "_section") lists emblems inside the area; other
        // codes ask for one neighbour string, which is then split on spaces.
        if (direction == -1) {
            sections = this.mapView.getMapEmblemArrFromArea(this.
                getSelectedArea(), iScale);
            sections = this.sortSections(sections);
        }
        else {
            String lneSections = this.mapView.getSectionNeighbour(this.
                getSelectedArea(), iScale, direction);
            sections = this.sortSections(lneSections);
        }

        // Null sections leave the value ""; an empty array is passed to concate.
        if (sections != null) {
            value = Toolkit.concate(sections, ", ");
        }
        return value;
    }

    /**
     * Sets direction for sections
     * @param variableName String
     * @return int
     */
    private int getDirection(String variableName) {
        // Only the first two characters decide; e.g. "_tsection" gives 0, and "_section" matches
        // no prefix and gives -1.
        int result = -1;
        if (variableName.startsWith("_l")) {
            result = 3;
        }
        else if (variableName.startsWith("_r")) {
            result = 1;
        }
        else if (variableName.startsWith("_t")) {
            result = 0;
        }
        else if (variableName.startsWith("_b")) {
            result = 2;
        }
        return result;
    }

    /**
     * Converts scale from 1000 to 1
     * @param scale double
     * @return int
     */
    private int decodeScale(double scale) {
        // Exact double comparison: only the six listed scales map to codes, and e.g. 0.75 gives 0,
        // unlike the fallback of 2 in resolveVariable.
        int result = 0;
        if (scale == 0.25) {
            result = 1;
        }
        else if (scale == 0.5) {
            result = 2;
        }
        else if (scale == 1.0) {
            result = 4;
        }
        else if (scale == 2.0) {
            result = 8;
        }
        else if (scale == 5.0) {
            result = 16;
        }
        else if (scale == 10.0) {
            result = 32;
        }
        return result;
    }

    /**
     * Retrieves scale from variable
     * @param variableName String
     * @param iScale int
     * @return int
     */
    private int getScaleInVariable(String variableName, int iScale) {
        // The denominator may appear anywhere in the name, and longer numbers are tested first,
        // because "10000" contains "1000" and "5000" contains "500".
        if (variableName.indexOf("10000") != -1) {
            iScale = 32;
        }
        else if (variableName.indexOf("5000") != -1) {
            iScale = 16;
        }
        else if (variableName.indexOf("2000") != -1) {
            iScale = 8;
        }
        else if (variableName.indexOf("1000") != -1) {
            iScale = 4;
        }
        else if (variableName.indexOf("500") != -1) {
            iScale = 2;
        }
        else if (variableName.indexOf("250") != -1) {
            iScale = 1;
        }

        return iScale;
    }

    /**
     * Retrieves variable's value
     * @param variableName String
     * @param scale double
     * @return String
     */
    private String getFrameVariable(String variableName, double scale) {
        String value = null;
        // Order matters: "_krzyz..." starts with "_kr" but not "_krg", so cross names pass this
        // test and reach the coordinate branch at the end.
        if (variableName.equals("_kerg") || (variableName.startsWith("_krg"))) {
            value = this.getFrameKERGVariable(variableName);
        }
        else if (variableName.startsWith("_obj") || variableName.startsWith("_atr_")) {
            value = this.getFrameSelectedObjectVariable(variableName);
        }
        else if (variableName.indexOf("section") != -1) {
            value = this.getFrameSectionObjectVariable(variableName, scale);
        }
        else if (variableName.equals("_scale")) {
            // The denominator is truncated, e.g. 0.5 gives "1:500" and 0.0025 gives "1:2".
            value = "1:" + (int) (scale * 1000);
        }
        else if (variableName.equals("_date")
                 || variableName.equals("_time")) {
            // Date and time come from the current clock at resolution time, not from the settings
            // event.
            Calendar calendar = GregorianCalendar.getInstance();
            Date date = calendar.getTime();
            if (variableName.equals("_date")) {
                value = Toolkit.formatDate(date, "dd-MM-yyyy");
            }
            else {
                value = Toolkit.formatDate(date, "HH:mm:ss");
            }
        }
        else if (variableName.startsWith("_user")) {
            value = this.mapView.getUserLoginInfo(variableName);
        }
        else if (variableName.startsWith("_arkuszewidencyjny")) {
            value = this.getSystematicsVariable(variableName);

        }
        else if (variableName.startsWith("_obreb")) {
            value = this.getSystematicsVariable(variableName);
        }
        else if (variableName.startsWith("_gmina")) {
            value = this.getSystematicsVariable(variableName);
        }
        else if (variableName.startsWith("_powiat")) {
            value = this.getSystematicsVariable(variableName);
        }
        else if (variableName.startsWith("_wojewodztwo")) {
            value = this.getSystematicsVariable(variableName);
        }
        else if (variableName.startsWith("_x") || variableName.startsWith("_y")
                 || variableName.startsWith("_krzyz")) {

            // Coordinate and cross names are handled by getInsertedFrameVariable, which returns ""
            // for unknown or unset ones.
            value = this.getInsertedFrameVariable(variableName);

        }
        else {
            // Any other name gives this fixed marker instead of null.
            value = "<nic>";
        }
        return value;
    }

    /**
     * Gets frame by it's name
     * @param layoutName String - layout name
     * @return PrintUserFrame - frame from the parsed frames file
     */
    public PrintUserFrame getFrame(String layoutName) {
        // Needs a frame file loaded by initializePrintUserFrameFile; until a URL has been built,
        // printUserFrameFile is null.
        return this.printUserFrameFile.getFrame(layoutName);
    }


    public String getErrors() {
        // Null means no parse has run or the last one reported no error.
        return this.errorParsingFrames;
    }

}
