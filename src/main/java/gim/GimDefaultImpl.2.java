package gim;

import gim.adapter.GeometryList;
import gim.core.Boundary;
import gim.core.Layer;
import gim.dynamic.JobScheduler;
import gim.graph.BaseGraphicsDef;
import gim.graph.CurveExt2D;
import gim.graph.GraphicsItem;
import gim.graph.PointExt3D;
import gim.meta.GiDocument;
import gim.meta.MainMetaInfo;
import gim.raster.Source;
import gim.raster.SourceWMS;
import gim.util.JavaToCError;
import gim.util.LineDescription;
import gim.wms.WMSDef;
import gim.wms.WMSLayerSimple;
import gim.wms.WMSProvider;
import gim.wms.dialog.LayerDescription;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.ws.Holder;

/**
 * Every operation reports through a JavaToCError: null means success, code 11 means the memory
 * check refused the call, and code 1 covers every other failure. Failures are logged at CONFIG
 * level and never thrown to the caller.
 */
public class GimDefaultImpl implements GimCommonInterface {
    private static final Logger log = Logger.getLogger(GimDefaultImpl.class.getPackage().getName());

    protected GiDocument giDocument;
    protected BaseGraphicsDef graphicsDef;

    /**
     * The cleaner does nothing, so this manager can only report memory pressure. The inserts below
     * turn that report into error 11 instead of freeing anything.
     */
    public JobScheduler.MemoryManager memoryManager = new JobScheduler.MemoryManager(new JobScheduler.IMemoryCleaner() {
                @Override
                public void clearMemory() {//nothing to do
                }
            }, 0.1, 0.1, false);

    public JavaToCError insertOrUpdateEdge(MainMetaInfo metaInfo,
            String layerName, String objectName, int hPrec, int startVisib,
            String lineName, double scale, double lineWidth, PointExt3D[] verticesExt3D,
            Shape shape, Holder<Long> handent, boolean isSpline, boolean is3D,
            Double h, int flags, GeometryList geometrySet) {
        JavaToCError toRet = null;
        String msg;
        // The memory check runs only for direct document edits. Calls that collect into a
        // geometrySet skip it.
        if (geometrySet == null && memoryManager.doRefreshIfNeeded()) {
            msg = "Błąd środowiska graficznego. Brak pamięci.";
            toRet = new JavaToCError(11, msg, "", new Throwable());
            log.log(java.util.logging.Level.CONFIG, msg);
            return toRet;
        }

        try {
            if (giDocument != null) {
                CurveExt2D shapeToSet = null;
                // The shape replaces the curve only when no vertex array is given. If vertices are
                // given, even one of them, the shape is ignored.
                if (verticesExt3D == null && shape != null) {
                    shapeToSet = new CurveExt2D(new Path2D.Double(shape));
                }

                // A line needs at least two vertices, or else a shape. A null or one-element array
                // passes only when a shape was passed too.
                if (verticesExt3D == null || verticesExt3D.length <= 1) {
                    if (shape == null) {
                        msg = "Wymagane co najmniej dwa wierzchołki dla elementu liniowego";
                        toRet = new JavaToCError(1, msg, "", new Throwable());
                        log.log(java.util.logging.Level.CONFIG, msg);
                        return toRet;
                    }
                }

                Layer layer = giDocument.mapObjectBag.layers.get(layerName);
                if (layer == null) {
                    msg = "Brak warstwy: " + layerName;
                    toRet = new JavaToCError(1, msg, "", new Throwable());
                    log.log(java.util.logging.Level.CONFIG, msg);
                    return toRet;
                }

                GraphicsItem.Edge edgeOld = null;
                GraphicsItem.Edge element = null;
                if (isSpline) {
                    // A non-null, non-zero handent means update of that item; null or 0 means
                    // insert under a newly allocated handent. The same rule is checked again at
                    // line 153, so both places must agree.
                    if (handent.value != null && handent.value != 0) {
                        // If findHandent returns null for an unknown handent, isOfType throws, and
                        // the catch below reports only the generic error.
                        GraphicsItem old = giDocument.findHandent(handent.value, false);
                        if (!old.isOfType(GraphicsItem.Type.EDGE_SPLINE.getValue())) {
                            msg = "Element rysunkowy o handencie: " + handent.value + " nie jest typu EdgeSpline";
                            toRet = new JavaToCError(1, msg, "", new Throwable());
                            log.log(java.util.logging.Level.CONFIG, msg);
                            return toRet;
                        }
                        // On update, edgeOld is the existing item and element is its replacement.
                        // On insert, element stays null and edgeOld is the new item.
                        edgeOld = (GraphicsItem.Edge) old;
                        element = new GraphicsItem.EdgeSpline(giDocument, handent.value, metaInfo,
                                objectName, giDocument.mapObjectBag.layers.get(layerName),
                                verticesExt3D, h, hPrec, startVisib,
                                lineName, lineWidth, scale, flags);
                    } else {
                        edgeOld = GraphicsItem.EdgeSpline.create(giDocument,
                                giDocument.mapObjectBag.getGraphicsDef().getHandent(), metaInfo,
                                objectName, layerName, hPrec, startVisib,
                                lineName, lineWidth, scale, verticesExt3D, h, flags);
                    }
                } else if (is3D) {
                    if (handent.value != null && handent.value != 0) {
                        GraphicsItem old = giDocument.findHandent(handent.value, false);
                        if (!old.isOfType(GraphicsItem.Type.EDGE_3D.getValue())) {
                            msg = "Element rysunkowy o handencie: " + handent.value + " nie jest typu Edge3D";
                            toRet = new JavaToCError(1, msg, "", new Throwable());
                            log.log(java.util.logging.Level.CONFIG, msg);
                            return toRet;
                        }
                        edgeOld = (GraphicsItem.Edge) old;
                        element = new GraphicsItem.Edge3D(giDocument, handent.value, metaInfo, objectName,
                                giDocument.mapObjectBag.layers.get(layerName),
                                hPrec, startVisib,
                                GraphicsItem.Edge.getLineDef(giDocument, lineName), lineWidth, scale,
                                verticesExt3D, flags);
                    } else {
                        edgeOld = GraphicsItem.Edge3D.create(giDocument,
                                giDocument.mapObjectBag.getGraphicsDef().getHandent(), metaInfo, objectName,
                                layerName, hPrec, startVisib,
                                lineName, lineWidth, scale, verticesExt3D, flags);
                    }
                } else {
                    if (handent.value != null && handent.value != 0) {
                        GraphicsItem old = giDocument.findHandent(handent.value, false);
                        if (!old.isOfType(GraphicsItem.Type.EDGE_2D.getValue())) {
                            msg = "Element rysunkowy o handencie: " + handent.value + " nie jest typu Edge2D";
                            toRet = new JavaToCError(1, msg, "", new Throwable());
                            log.log(java.util.logging.Level.CONFIG, msg);
                            return toRet;
                        }
                        edgeOld = (GraphicsItem.Edge) old;
                        element = new GraphicsItem.Edge2D(handent.value, metaInfo, objectName,
                                giDocument.mapObjectBag.layers.get(layerName),
                                hPrec, startVisib,
                                GraphicsItem.Edge.getLineDef(giDocument, lineName), lineWidth, scale,
                                verticesExt3D, h, flags);
                    } else {
                        edgeOld = GraphicsItem.Edge2D.create(giDocument,
                                giDocument.mapObjectBag.getGraphicsDef().getHandent(), metaInfo,
                                objectName, layerName, hPrec, startVisib,
                                lineName, lineWidth, scale, verticesExt3D, h, flags);
                    }
                }

                // Only the create branches can leave edgeOld null here, because an update always
                // casts a found item.
                if (edgeOld == null) {
                    msg = "Błąd podczas wstawiania elementu liniowego, brak wzorca: " + lineName;
                    toRet = new JavaToCError(1, msg, "", new Throwable());
                    log.log(java.util.logging.Level.CONFIG, msg);
                    return toRet;
                }

                // On update the new shape goes onto the replacement, on insert onto the created
                // item. Only direct inserts write the new handent back; with a geometrySet the
                // caller's handent is left as it was.
                if (handent.value != null && handent.value != 0) {
                    //update
                    if (shapeToSet != null) {
                        element.curve = shapeToSet;
                        element.calculateBoundary();
                    }
                    if (geometrySet == null) {
                        giDocument.update(edgeOld, element);
                    } else {
                        geometrySet.add(element);
                    }
                } else {// insert
                    if (shapeToSet != null) {
                        edgeOld.curve = shapeToSet;
                        edgeOld.calculateBoundary();
                    }
                    if (geometrySet == null) {
                        handent.value = giDocument.insert(edgeOld);
                    } else {
                        geometrySet.add(edgeOld);
                    }
                }
            } else {
                msg = "Błąd podczas wstawiania elementu liniowego, brak otwartego dokumentu";
                toRet = new JavaToCError(1, msg, "", new Throwable());
                log.log(java.util.logging.Level.CONFIG, msg);
                return toRet;
            }
        } catch (Exception ex) {
            msg = "Błąd podczas wstawiania elementu liniowego";
            toRet = new JavaToCError(1, msg, ex.getMessage(), ex);
            log.log(java.util.logging.Level.CONFIG, msg, ex);
            return toRet;
        }
        // Reaching this point means success, and toRet is still null.
        return toRet;
    }

    public JavaToCError insertOrUpdateSymbol(MainMetaInfo metaInfo,
            String layerName, String objectName, int hPrec, int startVisib,
            String symbolName, double sx, double sy, double angle,
            double x, double y, Double h, Holder<Long> handent,
            GeometryList geometrySet) {
        JavaToCError toRet = null;
        String msg;
        if (geometrySet == null && memoryManager.doRefreshIfNeeded()) {
            msg = "Błąd środowiska graficznego. Brak pamięci.";
            toRet = new JavaToCError(11, msg, "", new Throwable());
            log.log(java.util.logging.Level.CONFIG, msg);
            return toRet;
        }

        try {
            if (giDocument != null) {
                // The symbol's existence is not enforced here. A missing symbol on insert shows up
                // as a null from Symbol.create at line 223.
                if (symbolExists(symbolName) == 1) {
                    graphicsDef.getSymbolDef(symbolName);
                }

                Layer layer = giDocument.mapObjectBag.layers.get(layerName);
                if (layer == null) {
                    msg = "Brak warstwy: " + layerName;
                    toRet = new JavaToCError(1, msg, "", new Throwable());
                    log.log(java.util.logging.Level.CONFIG, msg);
                    return toRet;
                }
                // Same insert/update rule as for edges: null or 0 inserts under a fresh handent,
                // any other value updates.
                if (handent.value == null || handent.value == 0) {
                    long newHandent = giDocument.mapObjectBag.getGraphicsDef().getHandent();
                    GraphicsItem.Symbol symbol = GraphicsItem.Symbol.create(giDocument, newHandent,
                            metaInfo, objectName, layerName, hPrec, startVisib,
                            symbolName, x, y, h, angle, sx, sy);

                    if (symbol == null) {
                        msg = "Błąd podczas wstawiania symbolu, brak symbolu: " + symbolName;
                        toRet = new JavaToCError(1, msg, "", new Throwable());
                        log.log(java.util.logging.Level.CONFIG, msg);
                        return toRet;
                    }

                    if (geometrySet == null) {
                        handent.value = giDocument.insert(symbol);
                    } else {
                        geometrySet.add(symbol);
                    }
                } else {
                    GraphicsItem oldItem = giDocument.findHandent(handent.value, false);
                    // An update must keep the item's type; a handent of another kind of item is
                    // refused, not converted.
                    if (oldItem.isOfType(GraphicsItem.Type.SYMBOL.getValue())) {
                        GraphicsItem.Symbol oldSymbol = (GraphicsItem.Symbol) oldItem;
                        GraphicsItem.Symbol newSymbol = new GraphicsItem.Symbol(giDocument.mapObjectBag,
                                handent.value, metaInfo,
                                objectName, giDocument.mapObjectBag.layers.get(layerName),
                                hPrec, startVisib, null, GraphicsItem.Symbol.getSymbolDef(giDocument, symbolName),
                                x, y, h, angle, sx, sy);
                        if (geometrySet == null) {
                            giDocument.update(oldSymbol, newSymbol);
                        } else {
                            geometrySet.add(newSymbol);
                        }
                    } else {
                        msg = "Element rysunkowy o handencie: " + handent.value + " nie jest typu Symbol";
                        toRet = new JavaToCError(1, msg, "", new Throwable());
                        log.log(java.util.logging.Level.CONFIG, msg);
                        return toRet;
                    }
                }
            } else {
                msg = "Błąd podczas wstawiania symbolu, brak otwartego dokumentu";
                toRet = new JavaToCError(1, msg, "", new Throwable());
                log.log(java.util.logging.Level.CONFIG, msg);
                return toRet;
            }
        } catch (Exception ex) {
            msg = "Błąd podczas wstawiania symbolu";
            toRet = new JavaToCError(1, msg, ex.getMessage(), ex);
            log.log(java.util.logging.Level.CONFIG, msg, ex);
            return toRet;
        }
        return toRet;
    }

    private List<WMSDef> parseWMSConfig(List<LineDescription> wmsStyle) {
        return WMSDef.loadData(wmsStyle);
    }

    /**
     * Applies the parsed definitions in order and stops at the first failure. Definitions applied
     * before it stay in the document. An empty list returns null.
     */
    public JavaToCError insertOrUpdateWMS(List<LineDescription> wmsStyle) {
        JavaToCError toRet = null;
        List<WMSDef> parsedWMSList = parseWMSConfig(wmsStyle);
        for (WMSDef tmp : parsedWMSList) {
            toRet = insertOrUpdateWMS(tmp);
            if (toRet != null) {
                break;
            }
        }
        return toRet;
    }

    /**
     * Turns one WMS layer on or off inside every source whose name equals name exactly. The layer
     * is matched against title ignoring case. Turning on never adds a second copy; turning off
     * removes matching active entries.
     */
    public void setWMSLayerStatus(boolean is, String name, String title) {
        // Requires an open document; getDocument() is used without a check.
        List<Source> sources = getDocument().mapObjectBag.wmsSources;
        for (int i = 0; i < sources.size(); i++) {
            Source item = sources.get(i);
            if (item.getName().equals(name)) {
                if (item instanceof SourceWMS) {
                    WMSDef wms = ((SourceWMS) item).getWMSDef();
                    List<LayerDescription> active = wms.activeLayers;
                    List<LayerDescription> all = wms.allLayers;

                    // If several layers in allLayers match title, the last one wins.
                    int indexToAdd = -1;
                    boolean doNothing = false;
                    for (int j = 0; j < all.size(); j++) {
                        LayerDescription layerFromList = all.get(j);
                        String layerName = layerFromList.getName();
                        if (title.equalsIgnoreCase(layerName)) {
                            indexToAdd = j;
                        }
                        for (int k = 0; k < active.size(); k++) {
                            LayerDescription layerFromList2 = active.get(k);
                            String layerName2 = layerFromList2.getName();
                            // An active entry counts only if it matches both the current allLayers
                            // entry and title. So for a title that is already active, doNothing is
                            // set whatever is says.
                            if (layerName2.equalsIgnoreCase(layerName) && title.equalsIgnoreCase(layerName2)) {
                                doNothing = true;
                                if (!is) {
                                    // Breaking right after the removal stops the inner loop before
                                    // the shifted index is used.
                                    active.remove(k);
                                    break;
                                }
                            }
                        }
                    }

                    //dodaj tylko wtedy gdy nie ma go, a mamy ustawic ze ma byc
                    if (!doNothing && is && indexToAdd >= 0) {
                        // Adds the shared LayerDescription object from allLayers, not a copy made
                        // here.
                        active.add(all.get(indexToAdd));
                    }
                }
            }
        }
    }

    public JavaToCError insertOrUpdateWMS(WMSDef wmsDef) {
        JavaToCError toRet = null;
        String msg;
        try {
            // Unlike the edge and symbol methods, a missing document is returned here without a
            // log entry.
            if (giDocument != null) {
                giDocument.insertOrUpdateWMS(wmsDef);
            } else {
                msg = "Brak otwartego dokumentu";
                toRet = new JavaToCError(1, msg, "", new Throwable());
            }
        } catch (Exception ex) {
            msg = "Błąd wstawiania WMS-a";
            toRet = new JavaToCError(1, msg, ex.getMessage(), ex);
            log.log(java.util.logging.Level.CONFIG, msg, ex);
        }
        return toRet;
    }

    public JavaToCError removeWMS(String name) {
        JavaToCError toRet = null;
        String msg;
        try {
            if (giDocument != null) {
                giDocument.removeWMS(name);
            } else {
                msg = "Brak otwartego dokumentu";
                toRet = new JavaToCError(1, msg, "", new Throwable());
            }
        } catch (Exception ex) {
            msg = "Błąd usuwania WMS-a";
            toRet = new JavaToCError(1, msg, ex.getMessage(), ex);
            log.log(java.util.logging.Level.CONFIG, msg, ex);
        }
        return toRet;
    }

    public JavaToCError getWMSArray(Holder<List<WMSDef>> holderWMSArr) {
        JavaToCError toRet = null;
        // The caller always gets a list back. It stays empty when no document is open or
        // getWMSList throws.
        holderWMSArr.value = new ArrayList<>();
        String msg;
        try {
            if (giDocument != null) {
                holderWMSArr.value = giDocument.getWMSList();
            } else {
                msg = "Brak otwartego dokumentu";
                toRet = new JavaToCError(1, msg, "", new Throwable());
            }
        } catch (Exception ex) {
            msg = "Błąd pobierania WMS-ów";
            toRet = new JavaToCError(1, msg, ex.getMessage(), ex);
            log.log(java.util.logging.Level.CONFIG, msg, ex);
        }
        return toRet;
    }

    /**
     * Static: it queries the service directly and needs no open document. getLayers fills
     * formats.value through the list passed in.
     */
    public static JavaToCError getWMSAvailableLayers(String url,
            String srs, Holder<List<LayerDescription>> layers,
            Holder<List<String>> formats, String wmsVersion) {

        JavaToCError toRet = null;
        // The holders are reset before the request, so a failed call never leaves stale results
        // from a previous one. A failure part-way through the loop can still leave the layers read
        // so far.
        formats.value = new ArrayList<>();
        layers.value = new ArrayList<>();
        try {
            List<WMSLayerSimple> availableLayers = WMSProvider.getLayers(url, srs, formats.value, wmsVersion);
            for (int i = 0; i < availableLayers.size(); i++) {
                // Positions are numbered from 1 in service order; the third layer returned gets 3.
                layers.value.add(new LayerDescription(availableLayers.get(i).name,
                        availableLayers.get(i).title, availableLayers.get(i).wmsMapURL,
                        availableLayers.get(i).wmsFeatureInfoURL, availableLayers.get(i).wmsFeatureInfoFormat,
                        availableLayers.get(i).queryableLayers, availableLayers.get(i).imageFormat, false, false,
                        availableLayers.get(i).boundary, availableLayers.get(i).maxWidth,
                        availableLayers.get(i).maxHeight, i + 1));
            }
        } catch (Exception ex) {
            String msg = "Błędny adres serwisu WMS";
            toRet = new JavaToCError(1, msg, ex.getMessage(), ex);
            log.log(java.util.logging.Level.CONFIG, msg, ex);
        }
        return toRet;
    }

    public static JavaToCError getWMSLayerBoundary(String url,
            String srs, String title, Holder<Boundary> boundary, String wmsVersion) {
        JavaToCError toRet = null;
        // Stays null when no layer name equals title exactly. If several match, the last match
        // wins.
        boundary.value = null;
        // The formats reported by the service are collected only because getLayers needs a list,
        // and are then dropped.
        List<String> formats = new ArrayList<>();
        try {
            List<WMSLayerSimple> availableLayers = WMSProvider.getLayers(url, srs, formats, wmsVersion);
            for (int i = 0; i < availableLayers.size(); i++) {
                if (availableLayers.get(i).name.equals(title)) {
                    boundary.value = availableLayers.get(i).boundary;
                }
            }
        } catch (Exception ex) {
            String msg = "Błąd pobierania informacji o warstwie WMS";
            toRet = new JavaToCError(1, msg, ex.getMessage(), ex);
            log.log(java.util.logging.Level.CONFIG, msg, ex);
        }
        return toRet;
    }

    /**
     * This and the colour accessors below require an open document; giDocument is used without a
     * null check.
     */
    public String getSrs() {
        return giDocument.getSRS();
    }

    @Override
    public GiDocument getDocument() {
        return giDocument;
    }

    public void setBackgroudColor(int color) {
        giDocument.setBackgroundColor(color);
    }

    public int getBackgroudColor() {
        return giDocument.getBackgroundColor();
    }

}
