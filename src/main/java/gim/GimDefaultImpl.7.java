package gim;

import gim.adapter.GeometryList;
import gim.adapter.MapObjectBag;
import gim.core.FlaggedBoundary;
import gim.core.Layer;
import gim.db.exception.LoadingSQLiteException;
import gim.db.exception.SavingSQLiteException;
import gim.dynamic.JobScheduler;
import gim.exception.CantReadFileException;
import gim.exception.CantWriteFileException;
import gim.exception.InvalidPolyFace3D;
import gim.graph.BaseGraphicsDef;
import gim.graph.GraphicsItem;
import gim.graph.PointExt2D;
import gim.graph.PointExt3D;
import gim.meta.DocumentManager;
import gim.meta.GiDocument;
import gim.meta.GiGraphicsBaseLink;
import gim.meta.GraphicsBaseHeader;
import gim.meta.MainMetaInfo;
import gim.util.JavaToCError;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.Holder;

/**
 * Every operation except moveZoomPosition reports failures through a returned JavaToCError instead
 * of throwing. Code 1 is a general failure, 3 a missing item and 11 low memory. getSreenWindow,
 * updateMetaData and insertOrUpdatePolyFace3D return null on success, while the other methods
 * return a new JavaToCError, so callers must accept both.
 */
public class GimDefaultImpl implements GimCommonInterface {
    /**
     * Every failure in this class is logged at CONFIG, which java.util.logging hides under its
     * default INFO level. The returned JavaToCError is the main report.
     */
    private static final Logger log = Logger.getLogger(GimDefaultImpl.class.getPackage().getName());
    /**
     * parametry pamieci GIM
     * memoryManager - kontroluje czy maszynie dostepne sa zasoby pamieci aby swobodnie pracowac
     */
    public JobScheduler.MemoryManager memoryManager = new JobScheduler.MemoryManager(
            new JobScheduler.IMemoryCleaner() {

                @Override
                public void clearMemory() {
                }
            }, 0.1, 0.1, false);
    /**
     * obecnie otwarty dokument
     */
    protected GiDocument giDocument;
    protected DocumentManager documentManager;
    /**
     * monolityczna definicja graficzna, zawiera predefiniowane elementy graficzne jak symbole, szrafy, linetypy
     */
    protected BaseGraphicsDef graphicsDef;

    public JavaToCError closeCurrentDocument() {
        JavaToCError error = new JavaToCError();
        try {
            if (giDocument == null)
                throw new Exception("Brak bieżącego dokumentu");
            // The temporary document gets an empty location, a fresh header and a null coordinate
            // system, so giDocument stays non-null after closing. The next line copies the old
            // coordinate system into it.
            GiDocument tempDoc = documentManager.createDocument("", new Holder<>(new GraphicsBaseHeader()), "", null, graphicsDef);
            tempDoc.mapObjectBag.coordinateSystem = giDocument.mapObjectBag.coordinateSystem;
            // This is computed before the old document is closed and replaced, because afterwards
            // only the temporary document's graphics definition can be reached. It is true when
            // the symbol map holds a symbol with the default symbol's name.
            boolean defaultSymbolFromDefaults = giDocument.getGraphicsDef().getSymbols().get(giDocument.getGraphicsDef().getDefaultSymbol().getName()) != null;
            // na czas zamkniecia wylaczamy wsystkie dodatki dziajace na dokumencie
            // ukladaniem zadan
            if (giDocument.getFetcher() != null) {
                // Background jobs are cancelled and the fetcher is unsubscribed before the
                // document is closed, so view changes no longer reach it.
                giDocument.getFetcher().cancelAllJobsAndThreads();
                giDocument.mapEventAdapter.removeViewChangedListener(giDocument.getFetcher());
            }
            // zamian dokumentu
            documentManager.closeDocument(giDocument);
            giDocument.clearSelfReference();
            giDocument.mapEventAdapter.removeViewChangedListener(giDocument.getWmsDrawer());
            giDocument.mapObjectBag.dispose();
            giDocument = tempDoc;
            // The condition uses the value taken from the old document, but the default symbol is
            // set on the temporary document's graphics definition.
            if (!defaultSymbolFromDefaults)
            // jesli z customowym symbolem to przestawiamy na zwykly
                giDocument.getGraphicsDef().setDefaultSymbolDef(BaseGraphicsDef.defaultSymbolName);
            // GC  
            System.gc();
            // przerysowanie 
            MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
            giDocument.requestRepaint();
            // reset modulu nawigacji mapy (obsluga zoom)
            giDocument.mapEventAdapter.boundaryNavi.reset();
        } catch (Exception e) { e.printStackTrace();
            String errorMsg = "Nie można zamknąć dokumentu";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * This needs an open document even though the user name is read from the file at
     * absolutLocation. On failure the holder is left unchanged.
     */
    public JavaToCError getDocumentUserName(String absolutLocation, Holder<String> userNameHolder) {
        JavaToCError error = new JavaToCError();
        if (giDocument == null) {
            String errorMsg = "Brak otwartego dokumentu";
            error = new JavaToCError(1, errorMsg, "", new Throwable());
            log.log(Level.CONFIG, errorMsg);
        } else {
            try {
                userNameHolder.value = documentManager.getUser(absolutLocation);
            } catch (Exception e) {
                String errorMsg = "Błąd pobierania nazwy użytkownika z pliku: " + absolutLocation;
                error = new JavaToCError(1, errorMsg, e.getMessage(), e);
                log.log(Level.CONFIG, errorMsg, e);
            }
        }
        return error;
    }

    public JavaToCError getEntity(long handent, Holder<GraphicsItem> item, Holder<Integer> type) {
        JavaToCError error = new JavaToCError();
        if (giDocument != null) {
            try {
                // pobranie obiektu po identyfikatorze
                item.value = giDocument.getEntity(handent, type);
                if (item.value == null) {
                    String errorMsg = "Brak elementu rysunkowego: " + handent;
                    error = new JavaToCError(1, errorMsg, "", new Throwable());
                    log.log(Level.CONFIG, errorMsg);
                }
            } catch (Exception e) {
                // bez reakcji, zwracamy wyjatek nie znaleziono
                String errorMsg = "Brak elementu rysunkowego: " + handent;
                // Any exception is reported as a missing item, and the cause is not kept in the
                // returned error.
                error = new JavaToCError(1, errorMsg, "", new Throwable());
                log.log(Level.CONFIG, errorMsg);
            }
        } else {
            String errorMsg = "Błąd podczas pobierania elementu rysunkowego: " + handent + ", brak otwartego dokumentu";
            error = new JavaToCError(1, errorMsg, "", new Throwable());
            log.log(Level.CONFIG, errorMsg);
        }
        return error;
    }

    public int getCurNoGiObjectsOnMap() {
        if (giDocument != null) {
            return giDocument.countObjects();
        } else {
            return 0;
        }
    }

    /**
     * This works without an open document. The exception is not passed to the log.
     */
    public JavaToCError loadDocumentHeader(String absolutLocation, Holder<GraphicsBaseHeader> headerHolder) {
        JavaToCError error = new JavaToCError();
        try {
            headerHolder.value = documentManager.getHeader(absolutLocation);
        } catch (Exception e) {
            String errorMsg = "Błąd ładowania nagłówka dokumentu: " + absolutLocation;
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg);
        }
        return error;
    }

    public JavaToCError newDocument(String absolutLocation, Holder<GraphicsBaseHeader> header, String userName, String srs) {
        JavaToCError error = new JavaToCError();
        try {
            // This assumes a current document. With giDocument null this line throws, and the call
            // returns code 1 with the open-error message.
            giDocument.mapObjectBag.dispose();
            
            // na czas zamkniecia wylaczamy wsystkie dodatki dziajace na dokumencie
            // ukladaniem zadan
            if (giDocument.getFetcher() != null) {
                giDocument.mapEventAdapter.removeViewChangedListener(giDocument.getFetcher());
            }
            giDocument.mapEventAdapter.removeViewChangedListener(giDocument.getWmsDrawer());


            // The createDocument call below reads the coordinate system from the old document
            // before giDocument is reassigned, so the new document keeps it even though the old
            // bag was disposed above.
            giDocument.clearSelfReference();
            // tworzenie dokumentu
            giDocument = documentManager.createDocument(absolutLocation, header, userName, giDocument.mapObjectBag.coordinateSystem, graphicsDef);
            // The new document starts with no custom symbols, custom lines or custom hatches.
            giDocument.clearCustomSymbols();
            giDocument.getGraphicsDef().clearCustomLines();
            giDocument.getGraphicsDef().clearCustomHatches();
            
            // The SRS is set after creation, because createDocument takes only the coordinate
            // system.
            giDocument.setSRS(srs);
            // przerysowanie
            MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
            giDocument.requestRepaint();
        } catch (Exception e) {
            String errorMsg = "Błąd otwarcia dokumentu";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    public JavaToCError saveDocument(String absolutLocation, GraphicsBaseHeader header, GiGraphicsBaseLink[] links, String copyFileName) {
        JavaToCError error = new JavaToCError();
        // A document must be open and, when it has a location, that location must match
        // absolutLocation ignoring case. A document with a null location accepts any path.
        if (giDocument == null) {
            String errorMsg = "Brak otwartego dokumentu";
            error = new JavaToCError(1, errorMsg, "", new Throwable());
            log.log(Level.CONFIG, errorMsg);
        } else if (giDocument.getAbsoluteLocation() != null && !giDocument.getAbsoluteLocation().equalsIgnoreCase(absolutLocation)) {
            String errorMsg = "Bieżący otwarty dokument to: " + giDocument.getAbsoluteLocation() + ", a nie :" + absolutLocation;
            error = new JavaToCError(1, errorMsg, "", new Throwable());
            log.log(Level.CONFIG, errorMsg);
        } else {
            // The document first saves itself with the header and links, and only then does
            // documentManager save it with copyFileName.
            try {
                // zapisanie dokumentu
                giDocument.save(header, links);
                documentManager.save(giDocument, copyFileName);
            } catch (SavingSQLiteException e) {
                e.release();
                String errorMsg = "Błąd zapisu pliku: " + absolutLocation;
                error = new JavaToCError(1, errorMsg, e.getMessage(), e);
                log.log(Level.CONFIG, errorMsg, e);
            } catch (Throwable e) {
                // Errors as well as exceptions end here, so saving never throws to the caller.
                String errorMsg = "Błąd zapisu pliku: " + absolutLocation;
                error = new JavaToCError(1, errorMsg, e.getMessage(), e);
                log.log(Level.CONFIG, errorMsg, e);
            }
        }
        return error;
    }

    public JavaToCError loadDocument(String absolutLocation, Holder<Object> giDocumentOut, String userName) {
        JavaToCError error = new JavaToCError();
        // The CantReadFileException and CantWriteFileException catches must stay above the
        // IOException and Exception catches. Java rejects a catch that an earlier one already
        // covers.
        try {
            giDocument.mapObjectBag.dispose();
            // na czas otwierania wylaczamy wsystkie dodatki dziajace na dokumencie
            // ukladaniem zadan
            if (giDocument.getFetcher() != null) {
                giDocument.mapEventAdapter.removeViewChangedListener(giDocument.getFetcher());
            }
            giDocument.mapEventAdapter.removeViewChangedListener(giDocument.getWmsDrawer());

            // The old document is kept so that clearSelfReference runs only after
            // documentManager.loadDocument has returned. If loading throws, giDocument is not
            // reassigned.
            GiDocument lastDoc = giDocument;
            // ladowanie dokumentu
            GiDocument tempDoc = documentManager.loadDocument(absolutLocation, userName, graphicsDef);
            lastDoc.clearSelfReference();
            giDocument = tempDoc;
            giDocument.clearCustomSymbols();
            giDocument.setCustomSymbols();
            // zwracanie wynikow ladowania
            giDocumentOut.value = giDocument;
            MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
            // wymuszenie przerysowania
            giDocument.requestRepaint();
        } catch (CantReadFileException e) {
            String errorMsg = "Błąd otwarcia pliku do odczytu: " + absolutLocation;
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        } catch (CantWriteFileException e) {
            String errorMsg = "Błąd otwarcia pliku do edycji: " + absolutLocation;
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        } catch (IOException e) {
            String errorMsg = "Błąd otwarcia pliku: " + absolutLocation;
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        } catch (ClassNotFoundException e) {
            String errorMsg = "Nie znaleziono klasy dokumentu";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        } catch (LoadingSQLiteException e) {
            e.release();
            String errorMsg = "Błąd otwarcia: " + absolutLocation;
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        } catch (Exception e) {
            String errorMsg = "Błąd otwarcia: " + absolutLocation;
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    public PointExt2D getPoint(int xMouse, int yMouse, Holder<JavaToCError> error) {
        error.value = new JavaToCError();
        PointExt2D p = null;
        try {
            // Screen coordinates from the mouse are converted to map coordinates. On failure the
            // method returns null and sets the error holder.
            double[] coors = giDocument.mapObjectBag.coordinateSystem.calcCoorsXY(new double[]{xMouse, yMouse});
            p = new PointExt2D(coors[0], coors[1], (byte) 0);
        } catch (Exception e) {
            String errorMsg = "Błąd podczas pobierania punktu";
            error.value = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return p;
    }

    public JavaToCError setViewToBoundary(double xLeft, double yBottom, double xRight, double yTop) {
        JavaToCError error = new JavaToCError();
        try {
            giDocument.mapEventAdapter.setViewToBoundary(new FlaggedBoundary(xLeft, yBottom, xRight, yTop), true);
            // przerysowanie
            MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
            if (giDocument != null) {
                giDocument.requestRepaint();
            }
        } catch (Exception e) {
            String errorMsg = "Błąd podczas zmiany widoku";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * Zmiana pozycji zoomowania na mapie.
     * @param step krok zmiany pozycji
     */
    public void moveZoomPosition(int step) {
        // This operation has no catch, so with no document, or on any failure in navigation, the
        // exception reaches the caller. It only sets Renew mode and does not request a repaint.
        FlaggedBoundary boundary = giDocument.mapEventAdapter.boundaryNavi.movePosition(step);
        if (boundary != null) {
            giDocument.mapEventAdapter.setViewToBoundary(boundary, false);
            MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
        } else {
            log.log(Level.CONFIG, "Błąd nawigacji, nie znaleziono widoku!");
        }

    }

    public JavaToCError getSreenWindow(Holder<FlaggedBoundary> holderBoundary) {
        JavaToCError error = null;
        try {
            giDocument.mapEventAdapter.getScreenWindow(holderBoundary);
        } catch (Exception e) {
            String errorMsg = "Błąd podczas pobierania obszru widoku";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * A missing item gives code 3 and is not logged. A missing document gives code 1, also
     * unlogged. Exceptions give code 1.
     */
    public JavaToCError updateMetaData(MainMetaInfo metaInfo, long handent) {
        JavaToCError error = null;
        try {
            if (giDocument != null) {
                if (giDocument.updateMetaData(metaInfo, handent) == null) {
                    // nie znaleziono elementu
                    error = new JavaToCError(3, "Nie znaleziono elementu o identyfikatorze: " + handent, "", new Throwable());
                }
            } else {
                String errorMsg = "Brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
            }
        } catch (Exception e) {
            String errorMsg = "Błąd aktualizacji meta informacji";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    /**
     * A missing item gives code 3. Other failures and a missing document give code 1.
     */
    public JavaToCError deleteHandent(long handent) {
        JavaToCError error = new JavaToCError();
        if (giDocument != null) {
            try {
                boolean isFound = giDocument.deleteHandent(handent);
                if (!isFound) {
                    // nie znaleziono elementu
                    error = new JavaToCError(3, "Nie znaleziono elementu handencie: " + handent, "", new Throwable());
                }
            } catch (Exception e) {
                String errorMsg = "Błąd usuwania handentu: " + handent;
                error = new JavaToCError(1, errorMsg, e.getMessage(), e);
                log.log(Level.CONFIG, errorMsg, e);
            }
        } else {
            String errorMsg = "Brak otwartego dokumentu";
            error = new JavaToCError(1, errorMsg, "", new Throwable());
        }
        return error;
    }

    public JavaToCError openTransaction() {
        JavaToCError error = new JavaToCError();
        try {
            if (giDocument != null) {
                // Only one transaction can be open at a time. A second open is reported as an
                // error, and the existing transaction is left as it is.
                if (giDocument.isTransactionOpened()) {
                    error = new JavaToCError(1, "Próba ponownego otwarcia transakcji", "", new Throwable());
                } else {
                    giDocument.openTransaction();
                }

            } else {
                String errorMsg = "Brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
            }
        } catch (Exception e) {
            String errorMsg = "Błąd otwarcia transakcji";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    public JavaToCError rollback() {
        JavaToCError error = new JavaToCError();
        try {
            if (giDocument != null) {
                // Commit and rollback both require an open transaction and report code 1 without
                // one.
                if (!giDocument.isTransactionOpened()) {
                    error = new JavaToCError(1, "Brak otwartej transakcji", "", new Throwable());
                } else {
                    giDocument.rollback();
                }
            } else {
                String errorMsg = "Brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
            }
        } catch (Exception e) {
            String errorMsg = "Błąd rollback";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    public JavaToCError commit() {
        JavaToCError error = new JavaToCError();
        try {
            if (giDocument != null) {
                if (!giDocument.isTransactionOpened()) {
                    error = new JavaToCError(1, "Brak otwartej transakcji", "", new Throwable());
                } else {
                    giDocument.commit();
                }
            } else {
                String errorMsg = "Brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
            }
        } catch (Exception e) {
            String errorMsg = "Błąd commit";
            error = new JavaToCError(1, errorMsg, e.getMessage(), e);
            log.log(Level.CONFIG, errorMsg, e);
        }
        return error;
    }

    public JavaToCError insertOrUpdatePolyFace3D(MainMetaInfo metaInfo, int hierarchy,
            int color, int hatchColor, double lineWidth,
            String layerName, int type, boolean edgeVisible, boolean hatchVisible,
            PointExt3D[] points, Integer[] indexes, Holder<Long> generatedId,
            GeometryList graphicsItems) {
        // obsluga bledow
        JavaToCError error = null;
        // The memory check runs only for direct inserts. With a graphicsItems list the ||
        // short-circuits, so doRefreshIfNeeded is never called. When it returns true, nothing is
        // inserted and the call returns code 11.
        if (graphicsItems != null || !memoryManager.doRefreshIfNeeded()) {
            if (giDocument != null) {
                try {
                    Layer layer = giDocument.mapObjectBag.layers.get(layerName);
                    if (layer != null) {
                        // Both arrays are checked only once the layer is found. Indexes are
                        // checked before points, so when both are missing the message names the
                        // indexes.
                        if (indexes == null || indexes.length == 0) {
                            throw new InvalidPolyFace3D("Błędna polipowierzchnia. Brak indeksów do wierzchołków.");
                        }
                        if (points == null || points.length == 0) {
                            throw new InvalidPolyFace3D("Błędna polipowierzchnia. Brak wierzchołków.");
                        }
                        // A null or zero id means a new item. Any other value is the handent of an
                        // existing item to replace.
                        if (generatedId.value == null || generatedId.value == 0) {
                            // nowy obiekt, brak podanego handentu, wstawiamy zamiast tego tutaj
                            long handent = giDocument.mapObjectBag.getGraphicsDef().getHandent();
                            GraphicsItem.PolyFace3D face = GraphicsItem.PolyFace3D.create(giDocument, handent,
                                    metaInfo, "", layerName, hierarchy, color, hatchColor, lineWidth, type, edgeVisible, hatchVisible,
                                    points, indexes);

                            face.handent = handent;
                            // In batch mode the face is only collected and generatedId is left
                            // unchanged, so the new handent can be read only from the item itself.
                            if (graphicsItems == null) {
                                // wstawiamy bezposrednio
                                generatedId.value = giDocument.insert(face);
                            } else {
                                graphicsItems.add(face);
                            }
                        } else {
                            // pobranie istniejacego obiektu o podanym handencie
                            GraphicsItem item = giDocument.findHandent(generatedId.value, false);
                            // If no item has this handent, item is null and this call throws,
                            // which ends in the general catch with code 1.
                            if (item.isOfType(GraphicsItem.Type.POLYFACE3D.getValue())) {
                                // uaktualniamy istniejace
                                GraphicsItem.PolyFace3D oldFace = (GraphicsItem.PolyFace3D) item;
                                // The replacement keeps the same handent and receives the Layer
                                // object, whereas create above takes the layer name.
                                GraphicsItem.PolyFace3D newFace = new GraphicsItem.PolyFace3D(giDocument, generatedId.value,
                                        metaInfo, "", giDocument.mapObjectBag.layers.get(layerName), hierarchy, color, hatchColor,
                                        lineWidth, type, edgeVisible, hatchVisible, points, indexes);
                                if (graphicsItems == null) {
                                    // uaktualniamy bezposrednio
                                    giDocument.update(oldFace, newFace);
                                } else {
                                    graphicsItems.add(newFace);
                                }
                            } else {
                                String errorMsg = "Element rysunkowy o handencie: " + generatedId.value + " nie jest typu PolyFace3D";
                                error = new JavaToCError(1, errorMsg, "", new Throwable());
                                log.log(Level.CONFIG, errorMsg);
                            }
                        }
                    } else {
                        String errorMsg = "Brak warstwy: " + layerName;
                        error = new JavaToCError(1, errorMsg, "", new Throwable());
                        log.log(Level.CONFIG, errorMsg);
                    }

                } catch (InvalidPolyFace3D e) {
                    String errorMsg = "Błędna polipowierzchnia";
                    error = new JavaToCError(1, errorMsg, e.getMessage(), e);
                    log.log(Level.CONFIG, errorMsg, e);
                } catch (Exception e) {
                    String errorMsg = "Błąd podczas wstawiania polipowierzchni";
                    error = new JavaToCError(1, errorMsg, e.getMessage(), e);
                    log.log(Level.CONFIG, errorMsg, e);
                }
            } else {
                String errorMsg = "Błąd podczas wstawiania polipowierzchni, brak otwartego dokumentu";
                error = new JavaToCError(1, errorMsg, "", new Throwable());
                log.log(Level.CONFIG, errorMsg);
            }
        } else {
            String errorMsg = "Błąd środowiska graficznego. Brak pamięci.";
            error = new JavaToCError(11, errorMsg, "", new Throwable());
            log.log(Level.CONFIG, errorMsg);
        }

        return error;
    }

}
