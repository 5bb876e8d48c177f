package gim.meta;

import gim.Const;
import gim.GimDefaultImpl;
import gim.adapter.GeometryList;
import gim.adapter.MapEventAdapter;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.core.GraphicsItemStore;
import gim.core.Layer;
import gim.core.TagStackControl;
import gim.dynamic.IDynamicMap;
import gim.dynamic.JobScheduler;
import gim.dynamic.ObjectLayers;
import gim.exception.NoSymbolFound;
import gim.graph.BaseGraphicsDef;
import gim.graph.GlyphFactory;
import gim.graph.GraphicsItem;
import gim.graph.HatchDef;
import gim.graph.LineParsed;
import gim.graph.SymbolFile;
import gim.graph.SymbolParsed;
import gim.raster.ResourceConsumer;
import gim.raster.Source;
import gim.raster.SourceWMS;
import gim.tools.SelectionTerminatedNotification;
import gim.util.GraphicsTransaction;
import gim.wms.WMSDef;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import javax.xml.ws.Holder;

/**
 * The map document: its own state (location, user, header, SRS, modified flag, custom styles, WMS
 * sources, object layers) and the environment it works in, handed over by the document manager
 * through setGimEnviroment. Item edits go through the graphics transaction, so they can be rolled
 * back.
 */
public abstract class GiDocument implements Serializable
{
    private static final long serialVersionUID = 2315403376325861370L;

    /**
     * Version of the document format written by this engine.
     */
    public static final int Version = 1;

    public MapObjectBag mapObjectBag;
    public MapEventAdapter mapEventAdapter;
    protected GraphicsTransaction graphicsTransaction;
    private transient TagStackControl tagStackControl;
    private transient BaseGraphicsDef graphicsDef;
    private transient ResourceConsumer wmsDrawer;
    private transient JobScheduler fetcher;
    private transient ObjectLayers objectLayers = new ObjectLayers();

    public GraphicsBaseHeader header;
    public String userName;
    /**
     * Custom symbol structures stored with the document, keyed by upper-cased name.
     */
    public Map<String, SymbolFile> customSymbolsStructure = new HashMap<String, SymbolFile>();
    public boolean isDynamicFetcherOn;
    public int objectsAutoGenerationStatus;

    private String absoluteLocation;
    private boolean isModified;
    private int version = Version;
    private String srs = "";
    private long primitivesCount;
    /**
     * Extent of all items, computed on demand; null until then, after every change and while no
     * item has a boundary.
     */
    private Boundary mapBoundary;

    public GiDocument(String absoluteLocation, String userName)
    {
        this.absoluteLocation = absoluteLocation;
        this.userName = userName;
    }

    public void setGimEnviroment(GraphicsTransaction graphicsTransaction, TagStackControl tagStackControl, MapEventAdapter mapEventAdapter,
            MapObjectBag mapObjectBag, BaseGraphicsDef graphicsDef, ResourceConsumer wmsDrawer, GimDefaultImpl bridge)
    {
        this.graphicsTransaction = graphicsTransaction;
        this.tagStackControl = tagStackControl;
        this.mapEventAdapter = mapEventAdapter;
        this.mapObjectBag = mapObjectBag;
        this.graphicsDef = graphicsDef;
        this.wmsDrawer = wmsDrawer;
    }

    /**
     * How selection tools report their result.
     */
    public abstract SelectionTerminatedNotification.OutputAction getToolOutputActionMode();

    /**
     * Asks the host to draw the map again.
     */
    public abstract void requestRepaint();

    /**
     * Gives the focus back to the host's main window (dialogs call it when they hide).
     */
    public abstract void requestActivateMainWnd();

    /**
     * Definition of a symbol that no definition file holds, asked of the application; null when
     * there is none.
     */
    public abstract SymbolParsed getSymbolDefinitionFromApp(String name);

    /**
     * Breaks the transaction's reference back to this document, so a closed document can go.
     */
    public abstract void clearSelfReference();

    /**
     * Source of the objects fetched on the fly by the dynamic fetcher.
     */
    public abstract IDynamicMap createDynamicFetcher();

    public String getAbsoluteLocation()
    {
        return absoluteLocation;
    }

    public void setAbsoluteLocation(String absoluteLocation)
    {
        this.absoluteLocation = absoluteLocation;
    }

    public void setModified(boolean isModified)
    {
        this.isModified = isModified;
    }

    public boolean isDocumentModified()
    {
        return isModified;
    }

    public GraphicsBaseHeader getHeader()
    {
        return header;
    }

    public void setHeader(GraphicsBaseHeader header)
    {
        this.header = header;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * Format version of the file the document was read from.
     */
    public void setVersion(int version)
    {
        this.version = version;
    }

    public String getSRS()
    {
        return srs;
    }

    public void setSRS(String srs)
    {
        this.srs = srs;
    }

    /**
     * The background colour is that of the view.
     */
    public int getBackgroundColor()
    {
        return mapObjectBag.coordinateSystem.getBackgroundColor().getRGB();
    }

    public void setBackgroundColor(int color)
    {
        mapObjectBag.coordinateSystem.setBackgroundColor(color);
    }

    /**
     * Number of generated items the file held, used as the progress maximum while reading.
     */
    public long getPrimitivesCount()
    {
        return primitivesCount;
    }

    public void setPrimitivesCount(long primitivesCount)
    {
        this.primitivesCount = primitivesCount;
    }

    /**
     * The boundary of the view.
     */
    public Boundary getCurrentBoundary()
    {
        return mapObjectBag.coordinateSystem.getBoundary();
    }

    /**
     * The extent of all items on the map, or null when no item has a boundary.
     */
    public Boundary getMapBoundary()
    {
        Boundary boundary = mapBoundary;
        if (boundary == null)
        {
            Lock lock = mapObjectBag.geometryArrayList.getReadLock();
            lock.lock();
            try
            {
                boundary = GraphicsItemStore.getGraphicItemsBoundary(mapObjectBag.geometryArrayList);
            }
            finally
            {
                lock.unlock();
            }
            mapBoundary = boundary;
        }
        return boundary;
    }

    public void invalidateBoundary()
    {
        mapBoundary = null;
    }

    /**
     * Number of distinct objects among the generated items.
     */
    public int countObjects()
    {
        return graphicsTransaction.countObjects();
    }

    public static GIMEInfo getGIMEInfo()
    {
        // The release is the Implementation-Version of the jar's manifest; null when it has none.
        return new GIMEInfo("GIM", Version, GiDocument.class.getPackage().getImplementationVersion(), System.getProperty("java.version"));
    }

    public BaseGraphicsDef getGraphicsDef()
    {
        return graphicsDef;
    }

    public GraphicsTransaction getGraphicsTransaction()
    {
        return graphicsTransaction;
    }

    public TagStackControl getTagStackControl()
    {
        return tagStackControl;
    }

    public ResourceConsumer getWmsDrawer()
    {
        return wmsDrawer;
    }

    /**
     * The dynamic fetcher, or null while it is not active.
     */
    public JobScheduler getFetcher()
    {
        return fetcher;
    }

    public ObjectLayers getObjectLayers()
    {
        return objectLayers;
    }

    public void setObjectLayers(ObjectLayers objectLayers)
    {
        this.objectLayers = objectLayers;
    }

    /**
     * Creates the fetcher and lets it follow the view, or cancels its jobs and drops it.
     */
    public void activateDynamicFetcher(boolean setActive)
    {
        if (setActive && fetcher == null)
        {
            fetcher = new JobScheduler(createDynamicFetcher());
            mapEventAdapter.addViewChangedListener(fetcher);
        }
        else if (!setActive && fetcher != null)
        {
            fetcher.cancelAllJobsAndThreads();
            mapEventAdapter.removeViewChangedListener(fetcher);
            fetcher = null;
        }
    }

    /**
     * @return the handent of the inserted item
     */
    public long insert(GraphicsItem item) throws Exception
    {
        return graphicsTransaction.insert(item);
    }

    /**
     * Inserts a text together with its pad.
     */
    public long insertText(GraphicsItem.Text text) throws Exception
    {
        return graphicsTransaction.insert(text);
    }

    /**
     * Replaces the state of item with that of newItem; item keeps its handent.
     */
    public void update(GraphicsItem item, GraphicsItem newItem) throws Exception
    {
        graphicsTransaction.update(item, newItem);
    }

    /**
     * Gives the item another hierarchy, colour, line width and layer.
     */
    public void updateEntity(long handent, int hierarchy, int color, float lineWidth, Layer layer) throws Exception
    {
        GraphicsItem item = graphicsTransaction.find(handent, false);
        GraphicsItem newItem = item.clone(this, handent);
        newItem.hierarchy = hierarchy;
        newItem.color = GraphicsItem.fixAlphaWithColor(color);
        newItem.setLineWidth(lineWidth);
        newItem.layer = layer;
        update(item, newItem);
    }

    /**
     * @return the item, or null when no item has the handent
     */
    public GraphicsItem updateMetaData(MainMetaInfo metaInfo, long handent)
    {
        return graphicsTransaction.updateMetaData(metaInfo, handent);
    }

    /**
     * @return false when no item has the handent
     */
    public boolean deleteHandent(long handent) throws Exception
    {
        return graphicsTransaction.delete(handent);
    }

    public GraphicsItem findHandent(long handent, boolean bOnlyGeneratedItems)
    {
        return graphicsTransaction.find(handent, bOnlyGeneratedItems);
    }

    public GraphicsItem[] findObject(int linkId, String objectId)
    {
        return graphicsTransaction.find(linkId, objectId);
    }

    public GraphicsItem getEntity(long handent, Holder<Integer> type)
    {
        return graphicsTransaction.getEntity(handent, type);
    }

    public void insertOrUpdateLayer(String name, String description, int color, double lineWidth, String lineName, int zoomTo, int status)
    {
        LineParsed lineDef = graphicsDef.getLineDef(lineName);
        Layer layer = mapObjectBag.layers.get(name);
        if (layer == null)
            mapObjectBag.layers.add(new Layer(name, description, color, lineWidth, lineDef, zoomTo, status));
        else
            layer.update(name, description, color, lineWidth, lineDef, zoomTo, status);
    }

    /**
     * Takes off the map, outside any transaction, the items on the given layers; with null, the
     * items of all layers that are not generated (those the dynamic fetcher fills).
     */
    public void clearLayers(String[] layerNames)
    {
        Set<String> names = new HashSet<String>();
        if (layerNames != null)
            for (String name : layerNames)
                names.add(name.toUpperCase());
        GeometryList list = mapObjectBag.geometryArrayList;
        Lock lock = list.getWriteLock();
        lock.lock();
        try
        {
            for (int i = list.size() - 1; i >= 0; i--)
            {
                GraphicsItem item = list.get(i);
                if (item.layer != null && (layerNames == null ? !item.layer.isGenerated() : names.contains(item.layer.name.toUpperCase())))
                {
                    list.remove(i);
                    graphicsTransaction.removeFromFinderData(item);
                }
            }
        }
        finally
        {
            lock.unlock();
        }
        MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
    }

    /**
     * Stores the symbol with the document and makes it a custom definition. Without force, a
     * symbol of that name among the defaults is kept and nothing is stored.
     */
    public void insertOrUpdateCustomSymbol(SymbolFile symbolFile, boolean forceIfDefaultExists)
    {
        String name = symbolFile.getName().toUpperCase();
        if (forceIfDefaultExists || graphicsDef.getSymbols().get(name) == null)
        {
            customSymbolsStructure.put(name, symbolFile);
            graphicsDef.addCustomSymbol(createSymbolDef(symbolFile));
            setModified(true);
        }
    }

    /**
     * Drops the custom definition of the symbol, so its default one applies again.
     */
    public void restoreSymbolDef(String name)
    {
        customSymbolsStructure.remove(name.toUpperCase());
        graphicsDef.removeCustomSymbol(name);
        setModified(true);
    }

    /**
     * Takes the custom symbols out of the (shared) graphics definition; the document keeps them.
     */
    public void clearCustomSymbols()
    {
        graphicsDef.clearCustomSymbols();
    }

    /**
     * Makes the document's custom symbols custom definitions of the graphics definition.
     */
    public void setCustomSymbols()
    {
        for (SymbolFile symbolFile : customSymbolsStructure.values())
            graphicsDef.addCustomSymbol(createSymbolDef(symbolFile));
    }

    /**
     * Builds the definition from the structure, in the order SymbolFile.parse does.
     */
    private static SymbolParsed createSymbolDef(SymbolFile symbolFile)
    {
        SymbolParsed symbol = new SymbolParsed(symbolFile.getName());
        symbolFile.createHatches(symbol);
        symbolFile.createLines(symbol);
        symbolFile.createTexts(symbol);
        symbolFile.setOrginalBoundary(symbol);
        symbolFile.setPixelSize(symbol);
        return symbol;
    }

    /**
     * @return false when a default line has that name
     */
    public boolean insertCustomLine(LineParsed line)
    {
        if (graphicsDef.isLineInDefault(line.getName()))
            return false;
        line.setLibraryShapes(graphicsDef.getSymbols());
        line.parse();
        graphicsDef.addCustomLine(line);
        setModified(true);
        return true;
    }

    /**
     * @return false when a default hatch has that name
     */
    public boolean insertCustomHatch(HatchDef hatch)
    {
        if (graphicsDef.isHatchInDefault(hatch.getName()))
            return false;
        graphicsDef.addCustomHatch(hatch);
        setModified(true);
        return true;
    }

    public String getDefaultSymbol()
    {
        return graphicsDef.getDefaultSymbol().getName();
    }

    public void setDefaultSymbol(String name) throws NoSymbolFound
    {
        graphicsDef.setDefaultSymbolDef(name);
    }

    public void insertOrUpdateFontStyle(String fontStyleName, String font, int style)
    {
        mapObjectBag.addOrUpdateFontStyle(fontStyleName, font, style);
        setModified(true);
    }

    public void setFonts(List<GlyphFactory> fonts)
    {
        mapObjectBag.setGlyphFactories(fonts);
    }

    /**
     * Adds the WMS source, or replaces the one of the same name, and fetches its image. Its images
     * go on the special WMS layer, made here when missing.
     */
    public void insertOrUpdateWMS(WMSDef wmsDef) throws MalformedURLException
    {
        if (mapObjectBag.layers.get(Const.WMS_LAYER_NAME) == null)
            mapObjectBag.layers.add(new Layer(Const.WMS_LAYER_NAME));
        SourceWMS source = new SourceWMS(this, wmsDef);
        synchronized (mapObjectBag.wmsSources)
        {
            mapObjectBag.wmsSources.remove(source);
            mapObjectBag.wmsSources.add(source);
        }
        setModified(true);
        refreshWMSes(wmsDef);
    }

    public void removeWMS(String name)
    {
        synchronized (mapObjectBag.wmsSources)
        {
            for (Iterator<Source> iterator = mapObjectBag.wmsSources.iterator(); iterator.hasNext();)
                if (iterator.next().getName().equalsIgnoreCase(name))
                    iterator.remove();
        }
        setModified(true);
        MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
    }

    public List<WMSDef> getWMSList()
    {
        List<WMSDef> list = new ArrayList<WMSDef>();
        synchronized (mapObjectBag.wmsSources)
        {
            for (Source source : mapObjectBag.wmsSources)
                list.add(((SourceWMS) source).getWMSDef());
        }
        return list;
    }

    /**
     * Fetches the images of the WMS sources for the view: only that of wmsDef, or all with null.
     */
    public void refreshWMSes(WMSDef wmsDef)
    {
        wmsDrawer.setWMSes(mapObjectBag.wmsSources, wmsDef);
    }

    public void openTransaction()
    {
        graphicsTransaction.openTransaction();
    }

    public void commit()
    {
        graphicsTransaction.commit();
    }

    public void rollback() throws Exception
    {
        graphicsTransaction.rollback();
    }

    public boolean isTransactionOpened()
    {
        return graphicsTransaction.isTransactionOpened();
    }

    /**
     * Takes the header and links the document manager then writes.
     */
    public void save(GraphicsBaseHeader header, GiGraphicsBaseLink[] links)
    {
        header.setLinks(Arrays.asList(links));
        this.header = header;
    }
}
