package gim.meta;

import java.awt.image.BufferedImage;

/**
 * Storage contract for documents. All methods except load and save name the document by its
 * absolute location.
 */
public interface IDocumentFile
{
    /**
     * Load file by file location
     * @param document  And out document which has been readed
     * @param userName
     * @throws Exception
     */
    public void load( GiDocument document, String userName ) throws Exception;

    /**
     * Save file
     * @param document
     * @param saveAsLocation    If this parameter is not empty, then called 'save as' command.
     *                          If name is empty, then replaces oryginal file.
     * @throws Exception
     */
    public void save( GiDocument document, String saveAsLocation ) throws Exception;

    /**
     * This method reads all main parameters from single maps
     * @param absolutLocation
     * @return
     * @throws Exception
     */
    public GraphicsBaseHeader loadDocumentHeader( String absolutLocation ) throws Exception;

    /**
     * Gets name of user, which is currently edits document or last user which edited document.
     * @param absolutLocation
     * @return
     * @throws Exception
     */
    public String getDocumentUserName( String absolutLocation ) throws Exception;

    /**
     * Saves name of user
     * @param absolutLocation
     * @param userName
     * @throws Exception
     */
    public void saveDocumentUserName( String absolutLocation, String userName ) throws Exception;

    /**
     * Method closes all data base connections and releases all other resources.
     * @param absolutLocation
     * @throws Exception
     */
    public void closeDocument( String absolutLocation ) throws Exception;

    /**
     * Returns the last screenshot stored with the document at the given location.
     */
    BufferedImage getLastScreenShot( String absolutLocation ) throws Exception;
}
