package gim.meta;

import gim.core.CoordinateTransform;
import gim.graph.BaseGraphicsDef;

import java.awt.image.BufferedImage;

import javax.xml.ws.Holder;

/**
 * Base manager that forwards every call to documentFile with the location unchanged; a subclass
 * must assign documentFile before any method is used.
 */
public class DocumentManager
{
    protected IDocumentFile documentFile;
    
    public GraphicsBaseHeader getHeader(String absolutLocation) throws Exception
    {
        return documentFile.loadDocumentHeader( absolutLocation );
    }
    
    public String getUser(String absolutLocation) throws Exception
    {
        return documentFile.getDocumentUserName( absolutLocation );
    }
    
    public BufferedImage getLastScreenShot(String absolutLocation) throws Exception
    {
        return documentFile.getLastScreenShot( absolutLocation );
    }

    /**
     * Save the document 
     * 
     * @param giDocument the document to store.
     * @param copyFileName the name of the copy if the copy should be saved or null.
     * 
     * @throws Exception 
     */
    public void save(GiDocument giDocument, String copyFileName) throws Exception
    {
        documentFile.save( giDocument, copyFileName );
    }
    
    public GiDocument createDocument(String absolutLocation,Holder<GraphicsBaseHeader> header,String userName,CoordinateTransform coordinateSystem,BaseGraphicsDef graphicsDef) throws Exception
    {
        return null;
    }
    
    public GiDocument loadDocument(String absolutLocation,String userName,BaseGraphicsDef graphicsDef) throws Exception
    {
        return null;
    }
    /**
     * Close the document 
     * 
     * @param giDocument the document to close.
     * @throws Exception 
     */
    public void closeDocument(GiDocument giDocument) throws Exception
    {
        // The document is closed by its absolute location, so giDocument must not be null.
        documentFile.closeDocument( giDocument.getAbsoluteLocation() );
    }
}
