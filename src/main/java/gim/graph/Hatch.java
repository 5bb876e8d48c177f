/*
 * Holds a hatch definition: a number, a name, a line width, a color, a scale, a layer and a
 * hierarchy. Only lineWidth is a field of this class; the rest are set through inherited setters.
 * One constructor parses a text line with Parser and IniTokenizer, and the other takes the values
 * directly.
 */
package gim.graph;

import java.util.logging.Logger;

public class Hatch extends BaseGeometricObject {

    private static final Logger log = Logger.getLogger( Hatch.class.getPackage().getName() );

    /**
     * Prefix passed to Parser.getNumber to read the number from the line's label part.
     */
    public static final String LINE_NAME_START = "HATCH";
    private double lineWidth;

    /**
     * Reads six tokens in fixed order: name, line width, color, scale, layer and hierarchy.
     * Missing trailing tokens leave those fields unset, extra tokens are ignored, and exceptions
     * from the conversions reach the caller.
     */
    public Hatch(Parser parentParser, String line)
            throws Exception {
        log.finest("Hatch konstruktor wejście, dane wejściowe: " + line);
        // A new Parser splits the line; parentParser only records progress.
        Parser parser = new Parser();

        String desc = parser.getLabelLine(line);
        setNumber(parser.getNumber(desc, LINE_NAME_START));
        IniTokenizer tokenizer = new IniTokenizer(parser.getDataLine(line));
        if (tokenizer.hasMoreTokens()) {
            // The name token is not trimmed, unlike the other five.
            String v = tokenizer.nextToken();
            // lastParsedField and lastParsedValue are written before each conversion, so if one
            // throws they name the field and the raw token that failed.
            parentParser.lastParsedField = "nazwa wypełnienia";
            parentParser.lastParsedValue = v;
            log.finest("Hatch.name=" + v);
            setName(Parser.getStringWithoutDoubleQuotes(v));
        }
        if (tokenizer.hasMoreTokens()) {
            String v = tokenizer.nextToken().trim();
            parentParser.lastParsedField = "grubość linii wypełnienia";
            parentParser.lastParsedValue = v;
            log.finest("Hatch.lineWidth=" + v);
            setLineWidth(Parser.getDouble(v, 0.0));
        }
        if (tokenizer.hasMoreTokens()) {
            String v = tokenizer.nextToken().trim();
            parentParser.lastParsedField = "kolor wypełnienia";
            parentParser.lastParsedValue = v;
            log.finest("Hatch.color=" + v);
            setColor(Parser.getInteger(v, 0));
        }
        if (tokenizer.hasMoreTokens()) {
            String v = tokenizer.nextToken().trim();
            parentParser.lastParsedField = "skala wypełnienia";
            parentParser.lastParsedValue = v;
            log.finest("Hatch.scale=" + v);
            setScale(Parser.getDouble(v, 0.0));
        }
        if (tokenizer.hasMoreTokens()) {
            String v = tokenizer.nextToken().trim();
            parentParser.lastParsedField = "warstwa wypełnienia";
            parentParser.lastParsedValue = v;
            log.finest("Hatch.layer=" + v);
            setLayer(Parser.getStringWithoutDoubleQuotes(v));
        }
        if (tokenizer.hasMoreTokens()) {
            String v = tokenizer.nextToken().trim();
            parentParser.lastParsedField = "hierarchia wypełnienia";
            parentParser.lastParsedValue = v;
            log.finest("Hatch.hierarchy=" + v);
            setHierarchy(Parser.getDouble(v, 0.0));
        }
        log.finest("Hatch konstruktor wyjście");
    }

    /**
     * Builds a hatch without parsing; the shared values go to the superclass constructor.
     */
    public Hatch(int number, String name, double lineWidth, int color, int scale, String layer, double hierarchy) {
        super(number, name, color, scale, layer, hierarchy);
        this.lineWidth = lineWidth;
    }

    public double getLineWidth() {
        return this.lineWidth;
    }

    public void setLineWidth(double lineWidth) {
        this.lineWidth = lineWidth;
    }

    @Override
    public String toString() {
        return "Hatch [lineWidth=" + this.lineWidth + ", getColor()="
                + this.getColor() + ", getHierarchy()=" + this.getHierarchy() + ", getLayer()="
                + this.getLayer() + ", getName()=" + this.getName() + ", getScale()=" + this.getScale()
                + " , getNumber()=" + this.getNumber() + "]";
    }
}
