/*
 * Turns a comma-separated line-pattern definition into a list of dash and gap lengths plus a list
 * of shapes, and then into a java.awt Stroke for drawing. parse splits the content after its first
 * comma into items: plain numbers become dashes, gaps or dots, and bracketed items become shapes
 * taken from symbols in libraryShapes. createStroke then builds either a dashed DefaultStroke from
 * the dash list or a ShapeStroke from the shapes. getStroke stores the last stroke it built in
 * static fields that all instances share. setLibraryShapes must be called before parse so that
 * bracketed items can be resolved.
 */
package gim.graph;

import gim.GimDefaultImpl;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LineParsed implements Serializable {

    private Long id;
    // kontrolka
    private static boolean USE_COMPLEX_ONLY = false;
    /**
     * Largest gap, in pixels, that may still be drawn as a plain dashed stroke when
     * USE_COMPLEX_ONLY is on. It is compared with the result of getMaxGapLength.
     */
    private static final int MAX_GAP_LEN_4BASICSTORKE = 3;
    
    private static final Logger log
            = Logger.getLogger(LineParsed.class.getPackage().getName());
    // promień punktu
    public static float POINT_RADIUS = 0.1f;
    public static float LINE_WIDTH = 0.1f;
    /**
     * Set to true by the first bracketed item that addShape meets. parse never clears it, so it
     * stays true for this instance after later parses.
     */
    private boolean isComplex = false;
    // nazwa linii
    private String nameLine;
    // to co znajduje się po prawej stronie znaku równości
    private String contentLine;
    // wzór kresek i przerw
    private List<Float> dashOriginal = new ArrayList<Float>();
    // kształty makr - sub rule
    private List<Shape> shapes = new ArrayList<Shape>();
    // biblioteka makr (mapa dla jednego elementu mapy)
    Map<String, SymbolParsed> libraryShapes = new HashMap<String, SymbolParsed>();
    
    private String name;
    private String description;

    /**
     * Length of one repeat of the pattern in pattern units: the sum of dashes and gaps plus, after
     * parse, the moved half of the first dash. Symbol shapes are placed at the current value but
     * do not add to it.
     */
    private double totalWidth;
    /**
     * Greatest absolute bounding-box height among all shapes, found in parse. createStroke
     * compares it with one pixel to decide whether a complex line is drawn solid.
     */
    private double lineHeight;
    
    /**
     * Items kept by the last parse, in order, with the trailing "0" item left out.
     */
    private String[] elements;

    // pamięć ostatnio utworzonego obrysu (wspólna dla wszystkich linii)
    private static LineParsed lastLineParsed = null;
    /**
     * The NaN start values never equal any argument, so the first getStroke call always builds a
     * new stroke.
     */
    private static double lastLineWidth = Double.NaN;
    private static float lastScale = Float.NaN;
    private static double lastOnePixelWidth = Double.NaN;
    private static boolean lastIsScreenMode = true;
    private static Stroke lastStroke = null;

    public LineParsed() {
    }

    public LineParsed(String nameLine, Map<String, SymbolParsed> libraryShapes) {
        this.nameLine = nameLine;
        this.libraryShapes = libraryShapes;
        // Skips the first character and takes the text up to the first comma as the name, and the
        // rest as the description. For example, "*abc,desc" gives name "abc" and description
        // "desc".
        setName(this.nameLine.substring(1, nameLine.indexOf(',')));
        setDescription(this.nameLine.substring(nameLine.indexOf(',') + 1, nameLine.length()));
    }

    public LineParsed(String name, String[] elements) {
        setName(name);
        this.elements = elements;
        // The leading "A" token is there because parse skips everything before the first comma.
        // For example, {"2","-1"} gives "A,2,-1".
        contentLine = "A,";
        for (int i = 0; i < elements.length; ++i) {
            contentLine += elements[i];
            if (i < elements.length - 1) {
                contentLine += ",";
            }
        }
    }

    public LineParsed(String name, String line) {
        this.name = name;
        contentLine = line;
    }

    /**
     * Ustawia biblioteki makr
     *
     * @param libraryShapes
     */
    public void setLibraryShapes(Map<String, SymbolParsed> libraryShapes) {
        this.libraryShapes = libraryShapes;
    }

    public LineParsed parse() {
        return parse(contentLine);
    }
    // prepare parsed shapes trace

    public LineParsed parse(String contentLine) {
        // split and add shape
        this.contentLine = contentLine;
        shapes.clear();
        dashOriginal.clear();
        int commaIndexStart, commaIndexEnd;
        // index comma
        commaIndexStart = contentLine.indexOf(',');
        commaIndexEnd = 0;
        // szerokość linii
        totalWidth = 0.0d;
        double segmentLen = 0d;
        List<String> itemsInLine = new ArrayList<String>();
        while ((commaIndexEnd != -1) && (commaIndexEnd < contentLine.length())) {
            if (contentLine.charAt(commaIndexStart + 1) != '[') {
                commaIndexEnd = contentLine.indexOf(',', commaIndexStart + 1);
            } else {
                commaIndexEnd = contentLine.indexOf(']', commaIndexStart + 1) + 1;
            }

            String item;
            if (commaIndexEnd == -1) {
                // cała dłógość
                item = contentLine.substring(commaIndexStart + 1, contentLine.length());
            } else {
                item = contentLine.substring(commaIndexStart + 1, commaIndexEnd);
                commaIndexStart = commaIndexEnd;
            }
            // exclude last value '0'
            if ((commaIndexEnd != -1) || ((commaIndexEnd == -1) && !item.equals("0"))) {
                itemsInLine.add(item);
                // first representation (skip simple line)
                if (shapes.size() == 0) {
                    // addShape returns a nonzero length only for the first positive dash added
                    // while no shape exists yet. That is the half of the dash that parse moves to
                    // the end of the pattern.
                    segmentLen = addShape(item);
                } else {
                    addShape(item);
                }
            }
        }
        // wyliczenie wysokości linii
        lineHeight = 0d;
        for (int idx = 0; idx < shapes.size(); ++idx) {
            Shape shape = shapes.get(idx);
            double shapeHeight = Math.abs(shape.getBounds2D().getHeight());
            if (shapeHeight > lineHeight) {
                lineHeight = shapeHeight;
            }
        }
        //
        if (segmentLen > 0) {
            // pierwszy odcinek podzielono na pół - druga połowa trafia na koniec wzoru
            if (isComplex || (USE_COMPLEX_ONLY)) {
                dashOriginal.add(dashOriginal.get(0));
                Path2D.Double shape = new Path2D.Double();
                shape.moveTo(totalWidth, 0);
                totalWidth += segmentLen;
                shape.lineTo(totalWidth, 0);
                shapes.add(shape);
            } else {
                dashOriginal.set(0, dashOriginal.get(0) * 2);
                totalWidth += segmentLen;
            }
        }
        if (elements == null || elements.length == 0) {
            elements = new String[itemsInLine.size()];
        }

        // List.toArray reuses the array when it is large enough and sets the slot after the last
        // item to null. An array given to the constructor that is longer than the parsed items
        // therefore ends with null.
        elements = itemsInLine.toArray(elements);
        return this;
    }
    
    /**
     * Adds the shapes and dash entries for one item and moves totalWidth forward. A zero gives a
     * dot of POINT_RADIUS with a zero dash entry and no advance. A negative value gives a gap,
     * except that values between -1e-6 and 0 are ignored. A positive value gives a horizontal
     * segment. Text that is not a number is logged at CONFIG and skipped.
     */
    private double addShape(String item) {
        double segmentLen = 0d;
        float value = 0;
        if (item.startsWith("[")) { // line from symbol
            isComplex = true;
            SubLineAttributes subLine = new SubLineAttributes(item);
            subLine.parse();

            // A symbol name not found in libraryShapes adds nothing. Symbol shapes never add dash
            // entries, and TEXT elements are dropped.
            SymbolParsed symbol = libraryShapes.get(subLine.getSymbolName());
            if (symbol != null) {
                List<SymbolParsed.SymbolShape> symbolShapes = symbol.getShapes();
                for (int j = 0; j < symbolShapes.size(); ++j) {
                    if (symbolShapes.get(j).kindOfShape == SymbolParsed.SymbolShape.KindOfElement.LINE) {
                        Path2D.Double path = ((CurveExt2D) symbolShapes.get(j).shape).getGp();
                        shapes.add(transform(path, subLine, totalWidth));
                    } else if (symbolShapes.get(j).kindOfShape == SymbolParsed.SymbolShape.KindOfElement.HATCH) {
                        shapes.add(new Area(transform(symbolShapes.get(j).shape, subLine, totalWidth)));
                    } else // TEXT
                    {
                    }
                }
            }
        } else {
            try {
                value = Float.parseFloat(item);
                if (value == 0f) {
                    CircleExt2D shape = new CircleExt2D((float) totalWidth, 0f, POINT_RADIUS);
                    shapes.add(shape);
                    dashOriginal.add(0f);
                } else if (value < 0) {
                    if (value < -1e-6) {
                        totalWidth -= value;
                        dashOriginal.add(-value);
                    }
                } else {
                    if (shapes.isEmpty()) {
                        // Only the first dash that arrives while the shape list is empty is
                        // halved. Its length is returned so that parse can put the other half at
                        // the end of the pattern.
                        segmentLen = value = value / 2;
                    }
                    Path2D.Double shape = new Path2D.Double();
                    // first step
                    shape.moveTo(totalWidth, 0);
                    // last step
                    totalWidth += value;
                    shape.lineTo(totalWidth, 0);
                    dashOriginal.add(value);
                    // done
                    shapes.add(shape);
                }
            } catch (NumberFormatException nfe) {
                log.log(Level.CONFIG, item + " nie jest liczbą", nfe);
            }
        }
        return segmentLen;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameLine() {
        return nameLine;
    }

    public void setNameLine(String nameLine) {
        this.nameLine = nameLine;
    }

    public String getContentLine() {
        return contentLine;
    }

    public void setContentLine(String contentLine) {
        this.contentLine = contentLine;
    }

    /**
     * Treats the entries at odd indices as gaps. It returns the widest scaled gap that is at least
     * one pixel wide, converted to whole pixels. For example, gaps 2 and 0.5 with scale 1 and
     * onePixelWidth 0.25 give 2/0.25 = 8. It always returns 0 when not in screen mode.
     */
    private int getMaxGapLength(float scale, double onePixelWidth, boolean isScreenMode) {
        float[] dashPatternArray = new float[dashOriginal.size()];
        float maxGapLen = 0;
        
        for (int i = 0; i < dashPatternArray.length; ++i) {
            // process only gaps
            if (i % 2 == 1) {
                if (isScreenMode) {
                    float dash = dashOriginal.get(i) * scale;
                    if (dash >= onePixelWidth) {
                        if (maxGapLen < dash) maxGapLen = dash;
                    }
                }
            }
        }
        return (int)(maxGapLen/onePixelWidth);
    }

    /**
     * Keeps a line at least 0.6 pixel wide when the antialiasing property equals 1, and at least
     * one full pixel otherwise. For example, lineWidth 0.2 with onePixelWidth 0.5 gives 0.3 with
     * antialiasing and 0.5 without it.
     */
    public static double getLineWidth4Box(double lineWidth, double onePixelWidth) {
        double distance;
        // właściwość 2 równa 1: minimalna szerokość to 0.6 piksela
        if (GimDefaultImpl.getInstance().getProperty(GimDefaultImpl.PROPERTY_ANTIALIASING) == 1) {
            distance = (lineWidth < onePixelWidth*0.6)
                       ? onePixelWidth*0.6
                       : lineWidth;
        } else {
            distance = ((lineWidth < onePixelWidth))
                       ? onePixelWidth
                       : lineWidth;
        }
        return distance;
    }
    
    public static Path2D.Double getBox4Pattern(Point2D.Double ptSta,
                                               Point2D.Double ptEnd,
                                               double lineWidth,
                                               double onePixelWidth) {
        // The box extends half of the adjusted width on each side of the segment from ptSta to
        // ptEnd.
        return VectorExt2D.getBox(ptSta, ptEnd, getLineWidth4Box(lineWidth, onePixelWidth)/2);
    }

    /**
     * A cache with a single entry, shared by every instance. It matches on this object and all
     * four arguments together. Drawing two lines one after the other builds a new stroke each
     * time. If the same instance is parsed again, the same arguments still return the stroke built
     * before the new parse.
     */
    public Stroke getStroke(double lineWidth, float scale,
                            double onePixelWidth, boolean isScreenMode) {
        Stroke resultStroke;
        // reuse of the last created stroke
        if (this.equals(lastLineParsed) &&
                 lastLineWidth == lineWidth &&
                       lastScale == scale &&
              lastOnePixelWidth == onePixelWidth &&
              lastIsScreenMode == isScreenMode) {
            resultStroke = lastStroke;
        } else { // different
            lastLineParsed = this;
            lastLineWidth = lineWidth;
            lastScale = scale;
            lastOnePixelWidth = onePixelWidth;
            lastIsScreenMode = isScreenMode;
        
            lastStroke = createStroke(lineWidth, scale,
                                      onePixelWidth, isScreenMode);
            
            resultStroke = lastStroke;
        }
        return resultStroke;
    }

    public Stroke createStroke(double lineWidth, float scale,
                               double onePixelWidth, boolean isScreenMode) {
        int maxGapLen = 0;

        // Gap lengths are measured only for simple lines. For complex lines maxGapLen stays 0 and
        // has no effect.
        if (!isComplex) {
            maxGapLen = getMaxGapLength(scale, onePixelWidth, isScreenMode);
        }
        Stroke stroke;
        // wymagane stosowanie pattern
        if ((((USE_COMPLEX_ONLY) && (maxGapLen > MAX_GAP_LEN_4BASICSTORKE)) ||
             (isComplex)) && shapes != null && shapes.size() > 0) {
            boolean useContinoues = false;
            if (isScreenMode) {
                if (isComplex) {
                    // On screen, a complex pattern whose scaled height is under one pixel is drawn
                    // as a plain solid line.
                    if ((lineHeight * scale) < onePixelWidth) {
                        useContinoues = true;
                    }
                } else if (maxGapLen == 0) {
                    useContinoues = true;
                }
            }
            if (useContinoues) {
                // linia ciągła
                stroke = new DefaultStroke((float)lineWidth);
            } else {
                boolean connectToEndsOfLine = true;
                List<Shape> shapesModified = new ArrayList<Shape>();
                for (int i = 0; i < shapes.size(); i++) {
                    Shape shape = shapes.get(i);
                    if (shape != null) {
                        if (shape instanceof Path2D.Double) {
                            Shape strokedShape = shape;
                            if (scale != 1.0f) { // for screen scale
                                AffineTransform scaleTrans = AffineTransform.getScaleInstance(scale, scale);
                                strokedShape = scaleTrans.createTransformedShape(shape);
                            }
                            // Scaled Path2D segments, including symbol lines from transform, are
                            // turned into filled outlines. Their width comes from
                            // getLineWidth4Box.
                            DefaultStroke shapeStroke = new DefaultStroke((float)getLineWidth4Box(lineWidth, onePixelWidth));
                            shapesModified.add(shapeStroke.createStrokedShape(strokedShape));
                        } else if (shape instanceof CircleExt2D) {
                            // promień co najmniej onePixelWidth/1.2
                            shapesModified.add(new CircleExt2D(
                                    ((CircleExt2D) shape).cx * scale,
                                    0,
                                    (float)( ((lineWidth/2) < (onePixelWidth/1.2)) ? (onePixelWidth/1.2) : (lineWidth/2) )));
                        } else if (scale != 1.0f) {
                            shapesModified.add(new Area(AffineTransform.getScaleInstance(scale, scale).createTransformedShape(shape)));
                        } else {
                            shapesModified.add(shape);
                        }
                    }
                }
                // ShapeStroke repeats the changed shapes every totalWidth*scale units.
                stroke = new ShapeStroke(shapesModified, totalWidth * scale, lineWidth, connectToEndsOfLine, onePixelWidth);
            }
        } else {
            // Builds the dash array for the stroke, treating entries at odd indices as gaps. On
            // screen, a gap narrower than one pixel is added to the entry before it, and the dash
            // that follows is added there as well. Each such merge counts once in negCount and
            // leaves two unused slots at the end of the array.
            int negCount = 0;
            float[] dashPatternArray = new float[dashOriginal.size()];
            int lastIdx = -1;
            boolean skipGap = false;
            for (int i = 0; i < dashPatternArray.length; ++i) {
                float dash = dashOriginal.get(i) * scale;
                if (dash != 0) {
                    if (i % 2 == 1) { // gap
                        if (isScreenMode) {
                            // pointless for printer mode
                            skipGap = dash < onePixelWidth;
                            // A thin gap is kept as its own entry only when it is the last entry
                            // of the pattern and at least two entries have already been written.
                            if (skipGap && ((lastIdx <= 1) || (i != dashPatternArray.length - 1))) {
                                dashPatternArray[lastIdx] += dash;
                                ++negCount;
                            } else {
                                dashPatternArray[++lastIdx] = dash;
                            }
                        } else { // skipGap is always false
                            if (skipGap) {
                                dashPatternArray[lastIdx] += dash;
                            } else {
                                dashPatternArray[++lastIdx] = dash;
                            }
                        }
                    } else {
                        // po pominiętej przerwie kreska dołączana jest do poprzedniej
                        if (skipGap) {
                            dashPatternArray[lastIdx] += dash;
                        } else {
                            dashPatternArray[++lastIdx] = dash;
                        }
                    }
                } else { // dash == 0 then draw dot
                    // A zero entry is a dot. It becomes a dash as long as the line width, or one
                    // pixel wide when the width is zero, and it stops any merge in progress.
                    skipGap = false;
                    double dotLen = 0d;
                    // gdy lineWidth == 0, dotLen = onePixelWidth
                    if (lineWidth != 0) {
                        dotLen = lineWidth;
                    } else {
                        dotLen = onePixelWidth;
                    }
                    dashPatternArray[++lastIdx] = (float)dotLen;
                }
            }
            // An odd number of written entries ends the pattern with a dash. That dash touches the
            // first dash when the pattern repeats, so it is added to the first dash. For example,
            // [4,2,1] becomes [5,2].
            if ((lastIdx > 1) && (lastIdx % 2 == 0)) {
                // join this last dash to first dash
                dashPatternArray[0] += dashPatternArray[lastIdx];
                --lastIdx;
                dashPatternArray = Arrays.copyOf(dashPatternArray, dashPatternArray.length - 1);
            }
            if (negCount == 0) {
                stroke = new DefaultStroke((float) lineWidth, dashPatternArray);
            } else {
                // if all trace in gap is small size
                if (negCount * 2 >= dashPatternArray.length - 1) {
                    stroke = new DefaultStroke((float) lineWidth);
                } else {
                    // array for Gap processed pattern
                    float[] corrPatternArray = new float[dashPatternArray.length - (negCount * 2)];
                    // after skip small dash
                    for (int j = 0; j < corrPatternArray.length; ++j) {
                        corrPatternArray[j] = dashPatternArray[j];
                    }
                    stroke = new DefaultStroke((float) lineWidth, corrPatternArray);
                }
            }
        }
        return stroke;
    }

    /**
     * Scales every path point by the sub-line scale. It then moves x by the sub-line x plus the
     * current position in the pattern, and y by the sub-line y. For example, with scale 2, x 1, y
     * 0 and position 5, the point (1,0.5) goes to (8,1).
     */
    private Shape transform(Shape shape, SubLineAttributes subLine, double currentXPosition) {
        double scale = subLine.getScale();
        double moveX = subLine.getX() + currentXPosition;
        double moveY = subLine.getY();

        Path2D.Double result = new Path2D.Double();
        PathIterator it = shape.getPathIterator(null);
        Point2D.Double point = null;
        double[] points = new double[6];
        int type = 0;
        while (!it.isDone()) {
            type = it.currentSegment(points);
            point = new Point2D.Double(points[0] * scale + moveX,
                    points[1] * scale + moveY);
            // Quadratic and cubic segments have their further points transformed the same way,
            // and SEG_CLOSE closes the subpath.
            if (type == PathIterator.SEG_MOVETO) {
                result.moveTo(point.x, point.y);
            } else if (type == PathIterator.SEG_LINETO) {
                result.lineTo(point.x, point.y);
            } else if (type == PathIterator.SEG_QUADTO) {
                result.quadTo(point.x, point.y,
                        points[2] * scale + moveX, points[3] * scale + moveY);
            } else if (type == PathIterator.SEG_CUBICTO) {
                result.curveTo(point.x, point.y,
                        points[2] * scale + moveX, points[3] * scale + moveY,
                        points[4] * scale + moveX, points[5] * scale + moveY);
            } else if (type == PathIterator.SEG_CLOSE) {
                result.closePath();
            }
            it.next();
        }
        return result;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String[] getElements() {
        return elements;
    }

    public boolean isComplex() {
        return isComplex;
    }
}
