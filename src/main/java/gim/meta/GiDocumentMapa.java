package gim.meta;

import gim.MapaAccess;
import gim.MessageNotifier;
import gim.dynamic.DefaultDynamicMap;
import gim.dynamic.IDynamicMap;
import gim.graph.GraphicsItem;
import gim.graph.SymbolFile;
import gim.graph.SymbolParsed;
import gim.print.IAppPrintoutControl;
import gim.tools.SelectionTerminatedNotification;
import gim.util.GraphicsTransactionMapa;

import java.io.Serializable;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.ws.Holder;

/**
 * Class representing back map file.
 */
public class GiDocumentMapa extends GiDocument implements Serializable
{
    /**
     * The cast in every delegating method assumes graphicsTransaction is a
     * GraphicsTransactionMapa; any other type fails with ClassCastException.
     */
    private static final Logger log = Logger.getLogger( GiDocumentMapa.class.getPackage().getName() );

    private static final long serialVersionUID = -6069695889474623489L;

    public GiDocumentMapa(String absoluteLocation, String userName)
    {
        super(absoluteLocation, userName);
    }

    /**
     * Removes one identifier from graphical objects which have given identifier.
     * @param linkId
     * @param identifier
     * @param counter
     * @throws Exception
     */
    public boolean deleteIdentifier(int linkId, String identifier, Integer counter) throws Exception
    {
        // The document is marked modified before the delete runs, so it stays marked even when the
        // delete returns false or throws.
        setModified(true);
        return ((GraphicsTransactionMapa)graphicsTransaction).deleteIdentifier(linkId, identifier, counter);
    }

    public boolean deleteLink(int linkId) throws Exception
    {
        setModified(true);
        return ((GraphicsTransactionMapa)graphicsTransaction).deleteLink(linkId);
    }

    public boolean deleteObject(int linkId, Long mapObjectId, MainMetaInfo.GiType objectType) throws Exception
    {
        setModified(true);
        return ((GraphicsTransactionMapa)graphicsTransaction).deleteObject(linkId, mapObjectId, objectType);
    }

    /**
     * Finds graphical objects, which belong one link.
     * @param linkId
     * @return Array of found graphical objects.
     */
    public GraphicsItem[] find(int linkId, boolean bOnlyGeneratedItems)
    {
        // Lookups only read through the transaction and leave the modified flag untouched.
        return ((GraphicsTransactionMapa)graphicsTransaction).findByLink(linkId, bOnlyGeneratedItems);
    }

    /**
     * Finds graphical objects which have given identifier and the same object identifier
     * @param linkId
     * @param identifier
     * @param counter
     * @param onlyInform - if true, then graphical object meta info only is returned.
     * @return Array of found graphical objects.
     */
    public GraphicsItem[] find(int linkId, String identifier, Integer counter, boolean onlyInform, boolean bOnlyGeneratedItems)
    {
        return ((GraphicsTransactionMapa)graphicsTransaction).find(linkId, identifier, counter, onlyInform, bOnlyGeneratedItems);
    }

    /**
     * Finds graphical objects which have given identifier and the same object identifier
     * @param linkId
     * @param mapObjectId
     * @param mapObjectAddId
     * @param segment
     * @param objectType - see MainMetaInfo.GiType
     * @param onlyInform - if true, then graphical object meta info only is returned.
     * @return Array of found graphical objects.
     */
    public GraphicsItem[] find(
        int linkId,
        Long mapObjectId,
        Long mapObjectAddId,
        Integer segment,
        MainMetaInfo.GiType objectType,
        boolean onlyInform,
        boolean bOnlyGeneratedItems)
    {
        return ((GraphicsTransactionMapa)graphicsTransaction).find(
                        linkId,
                        mapObjectId,
                        mapObjectAddId,
                        segment,
                        objectType,
                        onlyInform,
                        bOnlyGeneratedItems);
    }

    @Override
    public SelectionTerminatedNotification.OutputAction getToolOutputActionMode()
    {
        // Selection tools on this document report their result as a message.
        return SelectionTerminatedNotification.OutputAction.MESSAGE;
    }

    @Override
    public void requestRepaint()
    {
        MessageNotifier messageNotifier = MessageNotifier.getInstance();
        // The repaint request goes through the notifier singleton, with the REQUEST_REPAINT value
        // as the third argument.
        messageNotifier.translateMsgParams( null, 0L, IAppPrintoutControl.NotifyType.REQUEST_REPAINT.getValue(), MessageNotifier.PRINTOUT_CONTROL_COMMUNICATION );
    }

    @Override
    public void requestActivateMainWnd()
    {
        MessageNotifier messageNotifier = MessageNotifier.getInstance();
        // This call passes only null and zero arguments to the same notifier method used for
        // repaint.
        messageNotifier.translateMsgParams( null, 0L, 0L, 0 );
    }

    @Override
    public SymbolParsed getSymbolDefinitionFromApp(String linkName)
    {
        // The holder starts with an empty SymbolFile, and loadSymbolDef may replace its value or
        // set it to null.
        Holder<SymbolFile> symbolFileDef = new Holder<SymbolFile>();
        symbolFileDef.value = new SymbolFile("");
        MapaAccess mapaAccess = MapaAccess.getInstance();
        mapaAccess.loadSymbolDef( linkName, symbolFileDef );
        // Returns null when the file, its symbol map or the entry for linkName is missing; the
        // same name loads the file and keys the lookup.
        Map< String, SymbolParsed > symbolMap;
        if (symbolFileDef.value != null )
        {
            symbolMap = symbolFileDef.value.getSymbolsMap();
            if ( symbolMap != null )
            {
                return symbolMap.get( linkName );
            }
        }
        return null;
    }

    @Override
    public void clearSelfReference()
    {
        // Releasing the self reference is left to the transaction's clearDocument.
        graphicsTransaction.clearDocument();
    }

    @Override
    public IDynamicMap createDynamicFetcher()
    {
        return new DefaultDynamicMap();
    }
}
