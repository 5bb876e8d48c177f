/*
 * Builds and opens map documents, attaching each new GiDocumentMapa to a fresh set of helper
 * objects and to the shared JavaToCBridge. createDocument and loadDocument build the same object
 * graph. One EventListenerList is shared by the tag stack and the event adapter, a MapObjectBag is
 * bound to the bridge, a ResourceConsumer listens for view changes, and a transaction object is
 * created; all of them go to the document in one setGimEnviroment call. Storage goes through an
 * SQLite-backed document file, which the inherited header, user, screenshot, save and close
 * methods also use.
 */
package gim.meta;

import gim.JavaToCBridge;
import gim.adapter.MapEventAdapter;
import gim.adapter.MapObjectBag;
import gim.core.CoordinateTransform;
import gim.graph.BaseGraphicsDef;
import gim.raster.ResourceConsumer;
import gim.util.GraphicsTransactionMapa;
import gim.util.TagStackControlGIM;

import java.io.File;
import java.io.Serializable;

import javax.swing.event.EventListenerList;
import javax.xml.ws.Holder;

/**
 * Add a reference to the GiDocument holder (JavaToCBridge).
 */
public class DocumentManagerMapa extends DocumentManager implements Serializable
{
    private static final long serialVersionUID = 480292168449681444L;
    private JavaToCBridge bridge;
    
    public DocumentManagerMapa(JavaToCBridge bridge)
    {
        this.bridge = bridge;
        this.documentFile = new SQLiteDocumentFile();
    }
    
    /**
     * @see gim.meta.DocumentManager#createDocument(java.lang.String, javax.xml.ws.Holder, java.lang.String, gim.core.CoordinateTransform,
     * gim.graph.BaseGraphicsDef)
     */
    @Override
    public GiDocumentMapa createDocument(String absolutLocation,Holder<GraphicsBaseHeader> header,String userName,CoordinateTransform coordinateSystem,BaseGraphicsDef graphicsDef) throws Exception
    {
        // Delete the file if it exits.
        if( absolutLocation != null && !absolutLocation.equals("") )
        {
            File file = new File( absolutLocation );
            // A new document starts from an empty location. The result of the delete is not
            // checked, and a null or empty path skips this step.
            file.delete();
        }

        GiDocumentMapa giDocument = new GiDocumentMapa(absolutLocation, userName);
        // The tag stack and the event adapter get the same listener list, so both work on one set
        // of listeners.
        EventListenerList listenerList = new EventListenerList();
        TagStackControlGIM tagStack = new TagStackControlGIM(listenerList);
        MapObjectBag mapObjectBag = new MapObjectBag(tagStack,bridge);
        MapEventAdapter addinView = new MapEventAdapter(giDocument,listenerList);
        ResourceConsumer wmsDrawer = new ResourceConsumer();
        addinView.addViewChangedListener(wmsDrawer);

        mapObjectBag.setGraphicsDef(graphicsDef);
        GraphicsTransactionMapa transActions = new GraphicsTransactionMapa(giDocument);
        // Pass all objects to the GI document.
        giDocument.setGimEnviroment(transActions, tagStack, addinView,mapObjectBag, graphicsDef, wmsDrawer, bridge);
        
        // The caller's holder receives a new header stamped with the current file version. The
        // document keeps the same instance, so a change made through either reference is seen by
        // both.
        header.value = new GraphicsBaseHeader();
        header.value.fileVer = GiDocument.Version;
        giDocument.header = header.value;
        giDocument.userName = userName;
        // Set the given coordinate system to the new map.
        if( coordinateSystem != null )
        {
            // A null argument leaves the bag's coordinate system as it is.
            giDocument.mapObjectBag.coordinateSystem = coordinateSystem;
        }
        // Unlike loadDocument, this method does not register the new document with the bridge.
        return giDocument;
    }
    
    @Override
    public GiDocumentMapa loadDocument(String absolutLocation,String userName,BaseGraphicsDef graphicsDef) throws Exception
    {
        GiDocumentMapa giDocument = new GiDocumentMapa(absolutLocation, userName);
        EventListenerList listenerList = new EventListenerList();
        TagStackControlGIM tagStack = new TagStackControlGIM(listenerList);
        MapObjectBag mapObjectBag = new MapObjectBag(tagStack,bridge);
        MapEventAdapter addinView = new MapEventAdapter(giDocument,listenerList);
        ResourceConsumer wmsDrawer = new ResourceConsumer();
        addinView.addViewChangedListener(wmsDrawer);

        mapObjectBag.setGraphicsDef(graphicsDef);
        GraphicsTransactionMapa transActions = new GraphicsTransactionMapa(giDocument);
        // Pass all objects to the GI document.
        giDocument.setGimEnviroment(transActions, tagStack, addinView,mapObjectBag, graphicsDef, wmsDrawer, bridge);
        
        // The bridge is switched before loading, so bridge.getDocument() returns the new document
        // while the file loads. The previous document is kept so its coordinate system can be
        // copied and so it can be restored on failure.
        GiDocument lastDoc = bridge.getDocument();
        bridge.setGiDocument(giDocument);
        // Set the current coordinate system to the loaded map object bag.
        giDocument.mapObjectBag.coordinateSystem = lastDoc.mapObjectBag.coordinateSystem;
        try
        {
            // Load the document.
            documentFile.load( giDocument,userName );
            // exit if everthing was OK.
            return giDocument;
        }
        catch (Exception e)
        {
            // Undo any changes on error.
            bridge.setGiDocument(lastDoc);
            // The bridge points at the previous document again before the original exception
            // reaches the caller.
            throw e;
        }
    }

}
