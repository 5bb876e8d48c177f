package gim;
import gim.graph.GlyphFactory;
import gim.graph.GraphicsItem;
import gim.graph.PointExt2D;
import gim.meta.GiDocument;
import gim.meta.MainMetaInfo;
import gim.raster.RasterItem;
import gim.util.JavaToCError;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.Holder;

/**
 * Default implementation of the text and filtering calls. Each public method reports failure
 * through a returned JavaToCError instead of throwing, and returns null on success.
 */
public class GimDefaultImpl implements GimCommonInterface
{

    private final static Logger log = Logger.getLogger(GimDefaultImpl.class.getPackage().getName());

    protected GiDocument giDocument;

    /**
     * Builds a text item from the given parameters and fills only the holders that are not null.
     * Holders passed as null are skipped, and a missing document is reported as an error.
     */
    public JavaToCError getTextElements(
        Holder<List<Point2D.Double[]>> linesHolder,
        Holder<List<Point2D.Double[]>> padsHolder,
        Holder<GlyphFactory.PartInfo[]> partHolder,
        String layerName, int hierarchy, int color, String fontStyleName, String content, int alignment, double height,
        PointExt2D[] pointsArr, double angle, double rX, double rY, int padHierarchy,
        boolean bIsReferenced, boolean bIsPadded)
    {
        JavaToCError error = null;
        try
        {
            if( giDocument != null )
            {
                Holder<GraphicsItem.Text> text = new Holder<>();
                // updatedHandent 0 sends createText down its create path. newText is null, so no
                // second item is initialised. Only the item placed in the text holder is read.
                error = createText(null, layerName, hierarchy, color, fontStyleName, content, alignment, height,
                    pointsArr, angle, rX, rY, padHierarchy, bIsReferenced, bIsPadded, 0, text, null);
                if (text.value != null)
                {
                    if (linesHolder != null)
                    {
                        linesHolder.value = getLinesInText(text.value);
                    }
                    if (padsHolder != null)
                    {
                        padsHolder.value = getPadsInText(text.value);
                    }
                    if (partHolder != null)
                    {
                        partHolder.value = getTextParts(text.value);
                    }
                }
            }
            else
            {
                String errorMsg = "Brak otwartego dokumentu";
                // Every error here uses code 1. The new Throwable supplies a stack trace for the
                // place where the error was raised.
                error = new JavaToCError(1, errorMsg, "", new Throwable());
                log.log(Level.CONFIG, errorMsg);
            }
        }
        catch( Exception e )
        {
            String errorMsg = "Błąd podczas pobierania elementów tekstu";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * Fills text with either the existing item (update) or a newly created one (create). In update
     * mode it also fills newText with a separate item that carries the same handent and the new
     * parameters. Exceptions are left to the caller.
     */
    protected JavaToCError createText(MainMetaInfo metaInfo, String layerName, int hierarchy, int color,
                                      String fontStyleName, String content, int alignment, double height, PointExt2D[] pointsArr, double angle, double rX, double rY,
                                      int padHierarchy, boolean bIsReferenced, boolean bIsPadded, long updatedHandent,
                                      Holder<GraphicsItem.Text> text, Holder<GraphicsItem.Text> newText)
        throws Exception
    {
        JavaToCError error = null;
        GraphicsItem.Text newTextInGeneral = null;
        GraphicsItem.Text textInGeneral = null;

        // Fewer than two points gives linear text anchored at pointsArr[0], so the array must hold
        // at least one point. An empty array fails at pointsArr[0]. Two or more points give curved
        // text.
        if( pointsArr.length < 2 )//->Linear
        {
            if( bIsReferenced )
            {
                if( bIsPadded )
                {
                    // -1 stands for no pad and is passed on unchanged on the create path.
                    long padHandent = -1;
                    // A non-zero updatedHandent means update: the existing item is looked up, and
                    // its pad handent is reused so the rebuilt text keeps the same pad.
                    if (updatedHandent != 0)
                    {
                        GraphicsItem item = giDocument.findHandent(updatedHandent, false);
                        // In the padded branches, a found item that is not text leaves both
                        // results null.
                        if (item.isOfType(GraphicsItem.Type.TEXT.getValue()))
                        {
                            GraphicsItem.Text textToCheck = (GraphicsItem.Text) item;
                            if (textToCheck.getPad() != null)
                                padHandent = textToCheck.getPad().handent;
                            newTextInGeneral = new GraphicsItem.Text.Linear.Referenced.Padded(giDocument, updatedHandent,
                                metaInfo, giDocument.mapObjectBag.layers.get(layerName),
                                hierarchy, color, "", fontStyleName, content,
                                alignment, height, pointsArr[ 0 ].x, pointsArr[ 0 ].y,
                                angle, rX, rY, padHierarchy, padHandent);
                            textInGeneral = textToCheck;
                        }
                    }
                    else
                    {
                        // The create path takes its handent from the graphics definition rather
                        // than from updatedHandent.
                        textInGeneral = GraphicsItem.Text.Linear.Referenced.Padded.create(giDocument,
                            giDocument.mapObjectBag.getGraphicsDef().getHandent(), metaInfo, layerName,
                            hierarchy, color, "", fontStyleName, content,
                            alignment, height, pointsArr[ 0 ].x, pointsArr[ 0 ].y,
                            angle, rX, rY, padHierarchy, padHandent );
                    }
                }
                else
                {
                    if (updatedHandent != 0)
                    {
                        GraphicsItem item = giDocument.findHandent(updatedHandent, false);
                        GraphicsItem.Text textRef = (GraphicsItem.Text) item;
                        newTextInGeneral = new GraphicsItem.Text.Linear.Referenced(updatedHandent, metaInfo,
                            giDocument.mapObjectBag.layers.get(layerName),
                            hierarchy, color, "", fontStyleName, content,
                            alignment, height, pointsArr[ 0 ].x, pointsArr[ 0 ].y,
                            angle, rX, rY );
                        textInGeneral = textRef;
                    }
                    else
                        textInGeneral = GraphicsItem.Text.Linear.Referenced.create(giDocument,
                            giDocument.mapObjectBag.getGraphicsDef().getHandent(), metaInfo, layerName,
                            hierarchy, color, "", fontStyleName, content,
                            alignment, height, pointsArr[ 0 ].x, pointsArr[ 0 ].y,
                            angle, rX, rY );
                }
            }
            else//Nie Referenced
            {
                if( bIsPadded )
                {
                    long padHandent = -1;
                    if (updatedHandent != 0)
                    {
                        GraphicsItem item = giDocument.findHandent(updatedHandent, false);
                        if (item.isOfType(GraphicsItem.Type.TEXT.getValue()))
                        {
                            GraphicsItem.Text textToCheck = (GraphicsItem.Text) item;
                            if (textToCheck.getPad() != null)
                                padHandent = textToCheck.getPad().handent;
                            GraphicsItem.Text textPadded = textToCheck;
                            newTextInGeneral = new GraphicsItem.Text.Linear.Padded(giDocument, updatedHandent,
                                metaInfo, giDocument.mapObjectBag.layers.get(layerName),
                                hierarchy, color, "", fontStyleName, content,
                                alignment, height, pointsArr[ 0 ].x, pointsArr[ 0 ].y,
                                angle, padHierarchy);
                            textInGeneral = textPadded;
                        }

                    }
                    else
                        textInGeneral = GraphicsItem.Text.Linear.Padded.create(giDocument,
                            giDocument.mapObjectBag.getGraphicsDef().getHandent(), metaInfo, layerName,
                            hierarchy, color, "", fontStyleName, content,
                            alignment, height, pointsArr[ 0 ].x, pointsArr[ 0 ].y,
                            angle, padHierarchy, padHandent);
                }
                else//nie padded
                {
                    if (updatedHandent != 0)
                    {
                        GraphicsItem item = giDocument.findHandent(updatedHandent, false);
                        GraphicsItem.Text textPadded = (GraphicsItem.Text) item;
                        newTextInGeneral = new GraphicsItem.Text.Linear(updatedHandent, metaInfo,
                            giDocument.mapObjectBag.layers.get(layerName),
                            hierarchy, color, "", fontStyleName, content,
                            alignment, height, pointsArr[ 0 ].x, pointsArr[ 0 ].y, angle );
                        textInGeneral = textPadded;
                    }
                    else
                        textInGeneral = GraphicsItem.Text.Linear.create(giDocument,
                            giDocument.mapObjectBag.getGraphicsDef().getHandent(), metaInfo, layerName,
                            hierarchy, color, "", fontStyleName, content,
                            alignment, height, pointsArr[ 0 ].x, pointsArr[ 0 ].y, angle );
                }
            }//else !Referenced
        }
        else
        {
            //->Curved
            if( !bIsReferenced )
            {
                if( bIsPadded )
                {
                    long padHandent = -1;
                    if (updatedHandent != 0)
                    {
                        GraphicsItem item = giDocument.findHandent(updatedHandent, false);
                        if (item.isOfType(GraphicsItem.Type.TEXT.getValue()))
                        {
                            GraphicsItem.Text textToCheck = (GraphicsItem.Text) item;
                            if (textToCheck.getPad() != null)
                                padHandent = textToCheck.getPad().handent;
                            textInGeneral = textToCheck;
                            newTextInGeneral = new GraphicsItem.Text.Curved.Padded(giDocument, updatedHandent,
                                metaInfo, giDocument.mapObjectBag.layers.get(layerName),
                                hierarchy, color, "", fontStyleName, content,
                                alignment, height, pointsArr, padHierarchy, padHandent);
                        }
                    }
                    else
                        textInGeneral = GraphicsItem.Text.Curved.Padded.create(giDocument,
                            giDocument.mapObjectBag.getGraphicsDef().getHandent(), metaInfo, layerName,
                            hierarchy, color, "", fontStyleName, content,
                            alignment, height, pointsArr, padHierarchy, padHandent);
                }
                else//nie Padded
                {
                    if (updatedHandent != 0)
                    {
                        GraphicsItem item = giDocument.findHandent(updatedHandent, false);
                        GraphicsItem.Text textCurved = (GraphicsItem.Text) item;
                        newTextInGeneral = new GraphicsItem.Text.Curved(updatedHandent, metaInfo,
                            giDocument.mapObjectBag.layers.get(layerName),
                            hierarchy, color, "", fontStyleName, content,
                            alignment, height, pointsArr );
                        textInGeneral = textCurved;
                    }
                    else
                        textInGeneral = GraphicsItem.Text.Curved.create(giDocument,
                            giDocument.mapObjectBag.getGraphicsDef().getHandent(), metaInfo, layerName,
                            hierarchy, color, "", fontStyleName, content,
                            alignment, height, pointsArr );
                }
            }//if nie referenced
        }//else punkt 2 i więcej

        // In update mode this is the existing item, not the rebuilt one.
        if (text != null)
        {
            text.value = textInGeneral;
        }

        // the new text is initialized according to its concrete kind
        if( newText != null )
        {
            newText.value = newTextInGeneral;
            if (newText.value != null)
            {
                // The rebuilt item is initialised with its own pad handent, or -1 when it has no
                // pad. Linear text also gets back its own rX/rY.
                if (newText.value instanceof GraphicsItem.Text.Curved)
                {
                    ((GraphicsItem.Text.Curved) newText.value).initialize(giDocument,
                        newText.value.getPad() != null ? newText.value.getPad().handent : -1);
                }
                else if (newText.value instanceof GraphicsItem.Text.Linear)
                {
                    GraphicsItem.Text.Linear l = (GraphicsItem.Text.Linear) newText.value;
                    l.initialize(giDocument, l.getRx(), l.getRy(),
                        l.getPad() != null ? l.getPad().handent : -1);
                }
                // With no metaInfo passed in, the rebuilt item inherits the metadata of the item
                // it replaces, so an update does not drop it.
                if (newText.value.getMetaInfo() == null)
                {
                    newText.value.setMetaInfo(textInGeneral != null ? textInGeneral.getMetaInfo() : null);
                }

            }
        }

        return error;
    }

    /**
     * Reads lines, pads and parts of an existing item. When every holder is null, nothing is
     * looked up and null is returned even for an unknown handent.
     */
    public JavaToCError getTextElements(long handent,
                                        Holder<List<Point2D.Double[]>> linesHolder,
                                        Holder<List<Point2D.Double[]>> padsHolder,
                                        Holder<GlyphFactory.PartInfo[]> partHolder)
    {
        JavaToCError error = null;
        try
        {
            if (giDocument != null)
            {
                if (linesHolder != null || padsHolder != null || partHolder != null)
                {
                    GraphicsItem item = giDocument.findHandent(handent, false);
                    if (item != null)
                    {
                        // An item that is not text leaves the holders untouched and produces no
                        // error.
                        if (linesHolder != null && item.isOfType(GraphicsItem.Type.TEXT.getValue()))
                        {
                            linesHolder.value = getLinesInText((GraphicsItem.Text) item);
                        }
                        if (padsHolder != null && item.isOfType(GraphicsItem.Type.TEXT.getValue()))
                        {
                            padsHolder.value = getPadsInText((GraphicsItem.Text) item);
                        }
                        if (partHolder != null && item.isOfType(GraphicsItem.Type.TEXT.getValue()))
                        {
                            partHolder.value = getTextParts((GraphicsItem.Text) item);
                        }
                    }
                    else
                    {
                        String errorMsg = "Nie znaleziono elementu o handencie: " + handent;
                        error = new JavaToCError(1, errorMsg, "", new Throwable());
                        log.log(Level.CONFIG, errorMsg);
                    }
                }
            }
            else
            {
                String errorMsg = "Brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
                log.log(Level.CONFIG, errorMsg);
            }
        }
        catch( Exception e )
        {
            String errorMsg = "Błąd podczas pobierania elementów tekstu";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * Returns the glyph's line segments in document coordinates. When the glyph has a third
     * reference point, the first entry holds the three transformed reference points. Every later
     * entry is a two-point segment.
     */
    private List<Point2D.Double[]> getLinesInText(GraphicsItem.Text text) throws Exception
    {
        AffineTransform glyphTransform = new AffineTransform();

        // AffineTransform applies the last call first: scale, then rotate, then translate. The
        // negative y scale flips the glyph's y axis. Example: origin (10,5), angle 0, ratio 2 maps
        // glyph point (1,1) to (2,-2), then to (12,3).
        glyphTransform.translate(text.glyph.xOrg, text.glyph.yOrg);
        glyphTransform.rotate(text.glyph.angle);
        glyphTransform.scale(text.glyph.ratio, -text.glyph.ratio);

        List<Point2D.Double[]> result = new ArrayList<>();

        // Only the third entry is tested for null, and entries 0 to 2 are then read.
        if (text.glyph.reference != null && text.glyph.reference.length > 0 &&
            text.glyph.reference[ 2 ] != null)
        {
            Point2D.Double[] reference = new Point2D.Double[ 3 ];
            for (int i = 0; i < 3; i++)
            {
                reference[ i ] = new Point2D.Double(text.glyph.reference[ i ].x, text.glyph.reference[ i ].y);
                glyphTransform.transform(reference[ i ], reference[ i ]);
            }
            result.add(reference);
        }
        if (text.glyph.fractions != null)
        {
            Path2D.Double fractions = text.glyph.fractions;
            PathIterator pi = fractions.getPathIterator(null);
            float[] coords = new float[ 6 ];
            // Index 0 holds the start set by MOVETO, and index 1 holds the end set by LINETO.
            // Curve and close segments are ignored.
            Point2D.Double[] currentPoints = new Point2D.Double[ 2 ];
            Point2D.Double lastPoint = null;
            while (!pi.isDone())
            {
                switch (pi.currentSegment(coords))
                {
                case PathIterator.SEG_MOVETO:
                    currentPoints[ 0 ] = new Point2D.Double(coords[ 0 ], coords[ 1 ]);
                    glyphTransform.transform(currentPoints[ 0 ], currentPoints[ 0 ]);
                    break;
                case PathIterator.SEG_LINETO:
                    lastPoint = new Point2D.Double(coords[ 0 ], coords[ 1 ]);
                    currentPoints[ 1 ] = lastPoint;
                    glyphTransform.transform(currentPoints[ 1 ], currentPoints[ 1 ]);
                    result.add(currentPoints);
                    // The array just added is held by the result, so a fresh one is needed.
                    // Reusing it would overwrite the stored segment.
                    currentPoints = new Point2D.Double[ 2 ];
                    break;
                }
                pi.next();
            }
        }
        return result;
    }

    /**
     * Returns one point array per closed subpath of the pad outline. Text without a pad yields an
     * empty list.
     */
    private List<Point2D.Double[]> getPadsInText(GraphicsItem.Text text) throws Exception
    {
        List<Point2D.Double[]> result = new ArrayList<>();

        if ((text instanceof GraphicsItem.Text.Linear.Padded ||
            text instanceof GraphicsItem.Text.Linear.Referenced.Padded ||
            text instanceof GraphicsItem.Text.Curved.Padded))
        {
            // Outline points are taken as stored. Unlike getLinesInText, no glyph transform is
            // applied here.
            Shape pad = text.glyph.visualOutline;

            PathIterator pi = pad.getPathIterator(null);
            float[] coords = new float[ 6 ];
            List<Point2D.Double> currentPoints = new ArrayList<>();
            Point2D.Double firstPoint = null;
            while (!pi.isDone())
            {
                switch (pi.currentSegment(coords))
                {
                case PathIterator.SEG_MOVETO:
                    // Only the first MOVETO of a subpath starts the polygon. Later MOVETOs before
                    // a close are ignored.
                    if (firstPoint == null)
                    {
                        firstPoint = new Point2D.Double(coords[ 0 ], coords[ 1 ]);
                        currentPoints.add(firstPoint);
                    }
                    break;
                case PathIterator.SEG_LINETO:
                    Point2D.Double point = new Point2D.Double(coords[ 0 ], coords[ 1 ]);
                    currentPoints.add(point);
                    break;
                // A polygon is emitted only on SEG_CLOSE, so a trailing subpath that is never
                // closed is dropped. The closing point is not repeated in the array.
                case PathIterator.SEG_CLOSE:
                    if (firstPoint != null)
                    {
                        Point2D.Double[] points = new Point2D.Double[ currentPoints.size() ];
                        points = currentPoints.toArray(points);
                        result.add(points);
                        currentPoints = new ArrayList<>();
                        firstPoint = null;
                    }
                    break;
                }
                pi.next();
            }
        }
        return result;
    }

    /**
     * Splits the glyph into parts using the factory registered for the item's font style and its
     * alignment.
     */
    private GlyphFactory.PartInfo[] getTextParts(GraphicsItem.Text textItem)
    {
        GlyphFactory factory = giDocument.mapObjectBag.getGlyphFactory(textItem.fontStyleName);
        return factory.getGlyphParts(textItem.glyph, textItem.alignment);
    }

    /**
     * Collects the handents of items that match every non-null criterion. A null argument means
     * that criterion is not checked.
     */
    public JavaToCError filterItemHandents(Integer type, Integer hierarchy, Integer color, Double lineWidth,
                                           String layerName, Holder<java.util.List<Long>> listHolder)
    {
        JavaToCError error = null;
        // The list is reset before the try, so callers always get a list. After an exception it
        // may hold the matches found so far. listHolder must not be null.
        listHolder.value = new ArrayList<>();
        // An empty layer name is treated as no layer filter.
        if (layerName != null && layerName.length() == 0) layerName = null;

        try
        {
            if( giDocument != null )
            {
                List<GraphicsItem> items = giDocument.mapObjectBag.geometryArrayList;
                for(int i = 0; i < items.size(); i++ )
                {
                    if (doPassFilter(items.get(i), type, hierarchy, color, lineWidth, layerName))
                    {
                        listHolder.value.add(items.get(i).handent);
                    }
                }
            }
            else
            {
                String errorMsg = "Brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
                log.log(Level.CONFIG, errorMsg);
            }
        }
        catch (Exception e)
        {
            String errorMsg = "Błąd podczas filtrowania elementów";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    private boolean doPassFilter(GraphicsItem graphicsItem, Integer type,
                                 Integer hierarchy, Integer color, Double lineWidth, String layerName)
    {
        if(type != null && !graphicsItem.isOfType(type)) return false;
        if(hierarchy != null && graphicsItem.hierarchy != hierarchy) return false;
        // The requested colour has its alpha fixed first, because getRGB compares alpha as well as
        // RGB.
        if(color != null && GraphicsItem.fixAlphaWithColor(color).getRGB() != graphicsItem.color.getRGB())
            return false;

        // Widths are compared for exact equality. Item types not listed below pass the width test
        // whatever the requested width.
        if(lineWidth != null)
        {
            if (graphicsItem instanceof GraphicsItem.PatternHatch)
            {
                GraphicsItem.PatternHatch h = (GraphicsItem.PatternHatch) graphicsItem;
                if (h.lineWidth != lineWidth) return false;
            }
            else if (graphicsItem instanceof GraphicsItem.SolidHatch)
            {
                GraphicsItem.SolidHatch h = (GraphicsItem.SolidHatch) graphicsItem;
                if (h.lineWidth != lineWidth) return false;
            }
            else if (graphicsItem instanceof GraphicsItem.Edge)
            {
                GraphicsItem.Edge e = (GraphicsItem.Edge) graphicsItem;
                if (e.lineWidth != lineWidth) return false;
            }
            else if (graphicsItem instanceof GraphicsItem.PolyFace3D)
            {
                GraphicsItem.PolyFace3D p = (GraphicsItem.PolyFace3D) graphicsItem;
                if (p.lineWidth != lineWidth) return false;
            }
            else if (graphicsItem instanceof RasterItem)
            {
                RasterItem r = (RasterItem) graphicsItem;
                // Raster width is an integer, and intValue truncates the request. Example: 2.7
                // becomes 2, so a raster of width 2 matches.
                if (r.lineWidth != lineWidth.intValue()) return false;
            }
        }

        // Layer names must match exactly, including case.
        if(layerName != null && !graphicsItem.layer.name.equals(layerName)) return false;

        return true;
    }
}
