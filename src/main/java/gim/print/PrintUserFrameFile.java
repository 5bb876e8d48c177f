/*
 * Reads a frame definition file, from a File or a URL, as windows-1250 text and turns it into
 * named PrintUserFrame objects. parse() resets the frame collections and passes each trimmed line
 * to parseLine. parseLine matches the line's prefix against LineType and uses Parser to build
 * elements of the frame opened by the latest bracket line. closeCurrentFrame stores a finished
 * frame both in a name map and in an ordered list, while a frame with a line that fails to parse
 * is dropped and its error text collected for getErrorMessage. The getters and setFormatAttributes
 * read only those collections, so they see frames only after parse() has run.
 */
package gim.print;

import gim.graph.Description;
import gim.graph.Hatch;
import gim.graph.InsertPoint;
import gim.graph.Parser;
import gim.graph.PrintUserFrame;
import gim.graph.Symbol;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.Holder;

/**
 * Klasa obsługująca plik definicji ramek.
 * 
 * Format pliku:
 * 
 * Komentarz jest dowolną linią zaczynającą się znakiem ;
 * 
 * Definicja ramki zaczyna się od nawiasu kwadratowego z nazwą ramki.
 * Kolejne linie zaczynające się od LINEWIDTH, VIEWSIZE, VIEWORIENTATION,
 * INSPOINT, SCALE, DESCRIPTION, SELSYMBOL, SYMBOL lub HATCH definiują
 * elementy bieżącej ramki.
 */

public class PrintUserFrameFile
{
    /**
     * Public keyword prefixes with the same text as the matching LineType values; parseLine itself
     * matches lines through LineType.
     */
    public static final String LINE_WIDTH_START = "LINEWIDTH";
    public static final String VIEW_SIZE_START = "VIEWSIZE";
    public static final String VIEW_ORIENTATION_START = "VIEWORIENTATION";
    public static final String INSERT_POINT_START = "INSPOINT";
    public static final String SCALE_START = "SCALE";
    public static final String COMMENT_START = ";";

    /**
     * Accumulates the text of every parse, read and close error; parse() clears the frames but not
     * this text, so it grows across calls.
     */
    private String errorMessages = "";
    
    
    private static final Logger log = Logger.getLogger(PrintUserFrameFile.class.getPackage().getName());

    /**
     * Each constructor sets one source; parse() reads from file when it is non-null, otherwise
     * from url.
     */
    URL url = null;
    File file = null;
    /**
     * Opened by parse() and closed in its finally block.
     */
    InputStreamReader isr;
    BufferedReader reader;
    private Parser parser = new Parser();
    /**
     * Name lookup used by getFrame and getFrameNames; a later frame with the same name replaces an
     * earlier one here, while framesList keeps both in file order.
     */
    private Map<String, PrintUserFrame> frames = new HashMap<String, PrintUserFrame>();
    private List<PrintUserFrame> framesList = new ArrayList<PrintUserFrame>();
    /**
     * Frame filled by the lines after the latest bracket header; null before the first header and
     * after a parse error, which makes closeCurrentFrame skip it.
     */
    private PrintUserFrame currentFrame = null;

    private enum LineType
    {
        /**
         * Prefix tested against the start of a trimmed line. COMMENT and FRAME have no case in the
         * switch of parseLine, so comment lines are ignored and a '[' header is handled before the
         * switch.
         */
        COMMENT(";"), LINEWIDTH("LINEWIDTH"), VIEWSIZE("VIEWSIZE"), INSPOINT("INSPOINT"), SCALE(
                "SCALE"), DESCRIPTION("DESCRIPTION"), SELECTEDSYMBOL(
                "SELSYMBOL"), SYMBOL("SYMBOL"), HATCH("HATCH"), FRAME("["), VIEWORIENTATION(
                "VIEWORIENTATION");
        private String value;

        LineType(String lineStart)
        {
            value = lineStart;
        }

        public String getValue()
        {
            return value;
        }
    };

    /**
     * Dodaje bieżącą ramkę do listy wszystkich ramek.
     */
    private void closeCurrentFrame()
    {
        // Null after a failed frame, so that frame never reaches the map or the list.
        if (currentFrame != null)
        {
            frames.put(currentFrame.getName(), currentFrame);
            framesList.add(currentFrame);
        }
    }

    /**
     * Dodaje nową bieżącą ramkę
     */
    private void openNewFrame()
    {
        currentFrame = new PrintUserFrame();
    }

    /**
     * Interpretuje linie czytanego pliku oddzielnię dla każdego typu linii
     * przygotowując definicję ramki Parsing używa przekazanego obiektu klasy
     * Parser do zdekomponowania linii na elementy definicji
     * 
     * Uwagi : Ramka musi mieć nazwę.
     * 
     * @param line
     *            pojedyncza linia pliku
     */
    private void parseLine(String line, int lineCounter,
            Holder<Boolean> frameIsValid) throws NumberFormatException
    {
    	log.finest("PrintUserFrameFile parseLine() początek dane wejściowe line = '" + line + "'");
        // Every type is tested rather than stopping at the first match, and the try sits inside
        // the loop, so a failure only ends the handling of that one type for this line.
        for (LineType lineType : LineType.values())
        {
            try
            {
                if (line.startsWith(lineType.getValue()))
                {
                    // A header always re-enables storing, even after a failed frame; the previous
                    // frame is stored first so its lines are kept.
                    if (lineType == LineType.FRAME)
                    {
                        frameIsValid.value = true;

                        // clean-up previous frame
                        closeCurrentFrame();
                        // start a new one
                        openNewFrame();
                        // If the name cannot be parsed, the catch below nulls the new frame and
                        // clears the flag, so its body lines are ignored until the next header.
                        currentFrame.setName(parser.parseFrameName(line));

                    }
                    switch (lineType)
                    {
                    case LINEWIDTH:
                        // Each value is parsed even when the flag is false, so lines of a skipped
                        // frame or before the first header still add parse errors but change no
                        // frame.
                        double d = parser.parseLineWidth(line);
                        if (frameIsValid.value)
                            currentFrame.setLineWidth(d);
                        break;
                    case VIEWSIZE:
                        Dimension dim = parser.parseViewSize(line);
                        if (frameIsValid.value)
                            currentFrame.setViewSize(dim);
                        break;
                    case VIEWORIENTATION:
                        String s = parser.parseViewOrientation(line);
                        if (frameIsValid.value)
                            currentFrame.setViewOrientation(s);
                        break;
                    case INSPOINT:
                        int i = parser.parseInsertPoint(line);
                        if (frameIsValid.value)
                            currentFrame.setAllowedInsPoint(i);
                        break;
                    case SCALE:
                        int i1 = parser.parseScale(line);
                        if (frameIsValid.value)
                            currentFrame.setScale(i1);
                        break;
                    case DESCRIPTION:
                        // A description is registered twice: in the description list that
                        // setFormatAttributes walks and in the general item list.
                        Description desc = parser.parseDescription(line);
                        if (frameIsValid.value)
                        {
                            currentFrame.addDescription(desc);
                            InsertPoint ip = desc.getInsertPoint();
                            // An insert point tied to the cross position marks the whole frame as
                            // depending on the cross.
                            if (ip == InsertPoint.RIGHT_TOP_CROSS || ip == InsertPoint.LEFT_BOTTOM_CROSS)
                            	currentFrame.isCrossDependant=true;
                            currentFrame.addItem(desc);
                        }
                        break;
                    case SELECTEDSYMBOL:
                        // Selected symbols go only to the selected-item list, which the manager
                        // offers as clause choices, not to the general item list.
                        Symbol sym = parser.parseSelectedSymbol(line);
                        if (frameIsValid.value)
                        {
                            currentFrame.addSelectedItem(sym);
                            InsertPoint ip = sym.getInsertPoint();
                            if (ip == InsertPoint.RIGHT_TOP_CROSS || ip == InsertPoint.LEFT_BOTTOM_CROSS)
                            	currentFrame.isCrossDependant=true;
                        }
                        break;
                    case SYMBOL:
                        Symbol sym1 = parser.parseSymbol(line);
                        if (frameIsValid.value)
                        {
                            currentFrame.addItem(sym1);
                            InsertPoint ip = sym1.getInsertPoint();
                            if (ip == InsertPoint.RIGHT_TOP_CROSS || ip == InsertPoint.LEFT_BOTTOM_CROSS)
                            	currentFrame.isCrossDependant=true;
                        }
                        break;
                    case HATCH:
                        Hatch h = parser.parseHatch(line);
                        if (frameIsValid.value)
                        {
                            currentFrame.addHatch(h);
                            /* Zakreskowanie o nazwie "Arkusz" uzależnia
                             * ramkę od położenia krzyża */
                            if (h.getName().equalsIgnoreCase("Arkusz"))
                            	currentFrame.isCrossDependant=true;
                        }
                        break;
                    }
                }
            } catch (Exception e)
            {
                // The separator is added only when earlier messages exist and a frame is being
                // dropped; an error before the first header appends just a newline, the exception
                // message and ', linia: ' with the line number.
                if (!errorMessages.isEmpty() && currentFrame != null)
                {
                    errorMessages += "\n---\n";
                }
                if (currentFrame != null)
                {
                    errorMessages += "Pominięto ramkę '" +
                            currentFrame.getName() + "'";
                }
                errorMessages += "\n" + e.getMessage() + ", linia: " +
                        lineCounter;
                // Clearing both the flag and the frame discards everything read so far for this
                // frame and ignores its remaining lines until the next header.
                frameIsValid.value = false;
                currentFrame = null;
            }
        }

        log.finest(
                "PrintUserFrameFile parseLine() koniec");
    }

    public PrintUserFrameFile(File file)
    {
        this.file = file;
    }

    public PrintUserFrameFile(URL url)
    {
        this.url = url;
    }

    public List<PrintUserFrame> getFramesList(int scale)
    {
        // Frames with scale -1 fit every scale and others only their own: for scale 500, frames
        // with 500 or -1 are returned and one with 1000 is skipped. The result is a new list in
        // file order.
        List<PrintUserFrame> result = new ArrayList();
        for (PrintUserFrame frame : framesList)
        {
            if ((frame.getScale() != -1) && (frame.getScale() != scale)) continue;
            result.add(frame);
        }
        return result;
    }

    /**
     * Looks up the map, so for a duplicated name the last frame in the file is returned; null when
     * the name is absent.
     */
    public PrintUserFrame getFrame(String name)
    {
        return frames.get(name);
    }

    /**
     * Zwraca tablicę identyfikatorów ramek zdefiniowanych w pliku ramek.
     * 
     * @return Tablica stringow nazw ramek.
     */
    public String[] getFrameNames()
    {
    	log.finest("PrintUserFrameFile getFrameNames() początek");
    	// Names come from the map, so each distinct name appears once, in HashMap iteration order
    	// rather than file order.
    	String[] res = new String[frames.size()];
        Collection<PrintUserFrame> collection = frames.values();
        Iterator<PrintUserFrame> iter = collection.iterator();
        int counter = 0;
        while (iter.hasNext())
        {
            res[counter++] = iter.next().getName();
        }
        log.finest("PrintUserFrameFile getFrameNames() " +
            "koniec dane wyjściowe array = '" + res + "'");
        return res;
    }

    /**
     * Interpretuje linie pliku oddzielnię dla każdego typu linii przygotowując
     * definicję ramki Parsing używa przekazanego obiektu klasy Parser do
     * zdekomponowania linii na elementy definicji. Dodaje kolejne ramki do listy
     * ramek, zaś błędne ramki są pomijane.
     */
    public void parse() throws IOException
    {
    	log.finest("PrintUserFrameFile parse() początek");
        /* Czyta plik w docelowym kodowaniu */
    	if (file != null)
        {
          // Both sources are decoded as windows-1250.
          isr = new InputStreamReader(new FileInputStream(file), Charset.forName("windows-1250"));
          reader = new BufferedReader(isr);
        }
        else if (url != null) 
        {
          InputStream is = url.openStream();
          isr = new InputStreamReader(is, Charset.forName("windows-1250"));
          reader = new BufferedReader(isr);
        }

        // Frames from an earlier call are dropped so each call rebuilds them from the source.
        frames.clear();
        framesList.clear();
        currentFrame = null;

        try
        {
            String line = null;
            int lineCounter = 0;
            // The Holder lets parseLine change the validity flag across calls; it starts false so
            // lines before the first header are never stored.
            Holder<Boolean> frameIsValid = new Holder(Boolean.FALSE);

            while ((line = reader.readLine()) != null)
            {
                lineCounter++;
                // Trimming allows indented keywords and headers; the counter is 1-based and only
                // used in error messages.
                parseLine(line.trim(), lineCounter, frameIsValid);
            }
            // The last frame has no following header to close it, so it is stored here.
            closeCurrentFrame();
        } catch (IOException e)
        {
            log.log(Level.CONFIG,
                "Błąd czytania pliku: " +
                (file != null ? file.getAbsolutePath() :
                    (url != null ? url.getFile() : "")), e);
            // The message is recorded before rethrowing so getErrorMessage also reports the read
            // failure.
            errorMessages = errorMessages + 
                (errorMessages.isEmpty() ? "" : "\n") +
                "Błąd czytania pliku" + ": " +
                (file != null ? file.getAbsolutePath() :
                    (url != null ? url.getFile() : ""));
            throw e;
        } finally
        {
            try
            {
                // Runs on success and on failure, closing both the buffered reader and the
                // underlying stream reader.
                reader.close();
                if (isr != null)
                    isr.close();
            } catch (IOException e)
            {
                log.log(Level.CONFIG,
                    "Błąd zamknięcia pliku: " +
                    (file != null ? file.getAbsolutePath() :
                        (url != null ? url.getFile() : "")), e);
                errorMessages = errorMessages + 
                    (errorMessages.isEmpty() ? "" : "\n") +
                    "Błąd zamknięcia pliku" + ": " +
                    (file != null ? file.getAbsolutePath() :
                        (url != null ? url.getFile() : ""));
                throw e;
            }
        }
        log.finest(
                "PrintUserFrameFile parse() koniec");
    }

    /**
     * Przekazuje mapę wartości zmiennych do wszystkich opisów wszystkich
     * ramek.
     */
    public void setFormatAttributes(Map<String, String> variables)
    {
        // -- for each frame in the list of frames

        // -- for each description in the frame

        // -- set substitution variables in the description

        Iterator<PrintUserFrame> iteratorFrame = framesList.iterator();
        // Every description of every frame in framesList receives the same map, including frames
        // whose name was overwritten in the map by a later duplicate.
        while (iteratorFrame.hasNext())
        {
            PrintUserFrame frame = iteratorFrame.next();

            Iterator<Description> iteratorDesc = frame.getDescriptions()
                    .iterator();
            while (iteratorDesc.hasNext())
            {
                Description desc = iteratorDesc.next();
                desc.setFormatVariables(variables);
            }
        }
    }

    /**
     * Zwraca komunikaty o błędach.
     * @return komunikaty o błędach
     */
    public String getErrorMessage()
    {
		// Empty when no parse or read error has occurred since this object was created.
		return errorMessages;
	}
}
