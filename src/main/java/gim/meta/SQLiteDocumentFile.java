/*
 * Implements IDocumentFile on top of one DbManager per file, cached in dbManagers under the
 * absolute location. Every operation first creates and caches a manager when none exists for the
 * path. load, save and saveDocumentUserName leave that manager open for later calls, while
 * loadDocumentHeader and getLastScreenShot close and remove it in a finally block, and
 * getDocumentUserName closes it only when it opened it itself. closeDocument disposes and drops
 * the cached manager; save-as moves the cached entry from the old path to the new one.
 */
package gim.meta;

import gim.db.exception.SavingSQLiteException;
import gim.db.schema.DbManager;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * This class manages files of SQLite database type
 */
public class SQLiteDocumentFile implements IDocumentFile
{
    /**
     * Keys are compared as plain strings, so two different spellings of the same file path get
     * separate managers.
     */
    Map<String, DbManager> dbManagers = new HashMap<String, DbManager>();

    public SQLiteDocumentFile()
    {

    }

    @Override
    public void closeDocument( String absolutLocation ) throws Exception
    {
        // A path with no cached manager makes this a no-op, so repeated calls or unknown paths do
        // not fail.
        DbManager dbManager = dbManagers.get( absolutLocation );
        if ( dbManager != null )
        {
            dbManager.dispose();
            dbManagers.remove( absolutLocation );
        }
    }

    @Override
    public String getDocumentUserName( String absolutLocation ) throws Exception
    {
        // Remembers whether a manager was already open, so the finally block closes only a manager
        // this call created and leaves one opened by load in place.
        boolean isAlreadyOnList = false;
        if ( dbManagers.get( absolutLocation ) == null )
        {
            DbManager dbManager = new DbManager( absolutLocation );
            dbManagers.put( absolutLocation, dbManager );
        }
        else
        {
            isAlreadyOnList = true;
        }
        String user;
        try
        {
            user = dbManagers.get( absolutLocation ).getUserName();
        }
        finally
        {
            if ( !isAlreadyOnList )
                closeDocument( absolutLocation );
        }
        return user;
    }

    @Override
    public void load(GiDocument giDocument, String userName) throws Exception
    {
        if ( dbManagers.get( giDocument.getAbsoluteLocation() ) == null )
        {
            DbManager dbManager = new DbManager( giDocument.getAbsoluteLocation() );
            dbManagers.put( giDocument.getAbsoluteLocation(), dbManager );
        }

        // Fills the given document from the database, then writes userName to the same file
        // through the manager that is now cached.
        dbManagers.get( giDocument.getAbsoluteLocation() ).getCompleteDocument( giDocument );
        saveDocumentUserName( giDocument.getAbsoluteLocation(), userName );
    }

    @Override
    public GraphicsBaseHeader loadDocumentHeader( String absolutLocation ) throws Exception
    {
        if ( dbManagers.get( absolutLocation ) == null )
        {
            DbManager dbManager = new DbManager( absolutLocation );
            dbManagers.put( absolutLocation, dbManager );
        }
        GraphicsBaseHeader header;
        try
        {
            // Header and link list come from two calls on the same manager; the finally block then
            // closes it whether or not this call was the one that opened it.
            header = dbManagers.get( absolutLocation ).getHeader();
            header.linkArr = dbManagers.get( absolutLocation ).getLinks();
        }
        finally
        {
            closeDocument( absolutLocation );
        }
        return header;
    }

    @Override
    public BufferedImage getLastScreenShot( String absolutLocation ) throws Exception
    {
        if ( dbManagers.get( absolutLocation ) == null )
        {
            DbManager dbManager = new DbManager( absolutLocation );
            dbManagers.put( absolutLocation, dbManager );
        }
        BufferedImage screenShot;
        try
        {
            screenShot = dbManagers.get( absolutLocation ).getLastScreenShot();
        }
        finally
        {
            closeDocument( absolutLocation );
        }

        return screenShot;
    }

    /**
     *
     * @param document  If saveAsLocation is empty, then save is maken in document.absoluteLocation
     * @param saveAsLocation
     * @throws Exception
     */
    @Override
    public void save( GiDocument document, String saveAsLocation ) throws Exception
    {
        // A non-empty saveAsLocation means save-as; null or an empty string saves to the
        // document's current location.
        if ( saveAsLocation != null && saveAsLocation.length() > 0 )
        {
            String originalLocation = document.getAbsoluteLocation();

            DbManager dbManager = new DbManager( saveAsLocation );

            String oldFileLocation = document.getAbsoluteLocation();
            try
            {
                // The document's location is switched before writing and set back if a
                // SavingSQLiteException is thrown, so a failed save-as leaves the document
                // pointing at its old file.
                document.setAbsoluteLocation( saveAsLocation );
                dbManager.saveCompleteDocument( document );
            }
            catch ( SavingSQLiteException e )
            {
                document.setAbsoluteLocation( oldFileLocation );
                throw e;
            }

            // After a successful save-as the new manager is connected and cached under the new
            // path, and the manager for the old path is disposed and removed.
            dbManager.connect( false );

            dbManagers.put( saveAsLocation, dbManager );
            DbManager dbMan = dbManagers.get( originalLocation );
            if ( dbMan != null )
            {
                dbMan.dispose();
                dbManagers.remove( originalLocation );
            }
        }
        else
        {
            // Plain save reuses the cached manager or creates one, which stays cached afterwards.
            if ( dbManagers.get( document.getAbsoluteLocation() ) == null )
            {
                DbManager dbManager = new DbManager( document.getAbsoluteLocation() );
                dbManagers.put( document.getAbsoluteLocation(), dbManager );
            }
            dbManagers.get( document.getAbsoluteLocation() ).saveCompleteDocument( document );
        }
    }

    @Override
    public void saveDocumentUserName( String absolutLocation, String userName ) throws Exception
    {
        if ( dbManagers.get( absolutLocation ) == null )
        {
            DbManager dbManager = new DbManager( absolutLocation );
            dbManagers.put( absolutLocation, dbManager );
        }
        dbManagers.get( absolutLocation ).saveUserName( userName );
    }

}
