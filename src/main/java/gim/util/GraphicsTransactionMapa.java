package gim.util;

import gim.graph.GraphicsItem;
import gim.meta.ExtendedMetaInfo;
import gim.meta.GiDocumentMapa;
import gim.meta.MainMetaInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Graphics transaction of the Mapa host: finds and deletes items by the host's keys held in their
 * ExtendedMetaInfo (link id, identifier and counter, object id, additional id, segment, type). A
 * null key matches any value. Deletes go through the transaction.
 */
public class GraphicsTransactionMapa extends GraphicsTransaction
{
    private static final long serialVersionUID = -5418227016032946017L;

    public GraphicsTransactionMapa(GiDocumentMapa document)
    {
        super(document);
    }

    /**
     * Items of the link.
     */
    public GraphicsItem[] findByLink(int linkId, boolean bOnlyGeneratedItems)
    {
        return find(linkId, null, null, null, null, null, null, false, bOnlyGeneratedItems);
    }

    /**
     * Items of the link with the identifier and counter.
     * @param onlyInform the caller only asks whether there are such items, so the search stops at the first one
     */
    public GraphicsItem[] find(int linkId, String identifier, Integer counter, boolean onlyInform, boolean bOnlyGeneratedItems)
    {
        return find(linkId, null, identifier, counter, null, null, null, onlyInform, bOnlyGeneratedItems);
    }

    /**
     * Items of the object of the link with the additional id, segment and type.
     * @param onlyInform the caller only asks whether there are such items, so the search stops at the first one
     */
    public GraphicsItem[] find(int linkId, Long mapObjectId, Long mapObjectAddId, Integer segment, MainMetaInfo.GiType objectType,
            boolean onlyInform, boolean bOnlyGeneratedItems)
    {
        return find(linkId, mapObjectId, null, null, mapObjectAddId, segment, objectType, onlyInform, bOnlyGeneratedItems);
    }

    /**
     * @return false when the link has no item
     */
    public boolean deleteLink(int linkId) throws Exception
    {
        return delete(findByLink(linkId, false));
    }

    public boolean deleteIdentifier(int linkId, String identifier, Integer counter) throws Exception
    {
        return delete(find(linkId, identifier, counter, false, false));
    }

    public boolean deleteObject(int linkId, Long mapObjectId, MainMetaInfo.GiType objectType) throws Exception
    {
        return delete(find(linkId, mapObjectId, null, null, objectType, false, false));
    }

    private boolean delete(GraphicsItem[] items) throws Exception
    {
        boolean isFound = false;
        for (GraphicsItem item : items)
            isFound |= delete(item.handent);
        return isFound;
    }

    /**
     * Walks the object groups of the link (only the object's group when mapObjectId is given) and
     * takes the items, as find(handent) gives them, whose meta info matches.
     */
    private GraphicsItem[] find(int linkId, Long mapObjectId, String identifier, Integer counter, Long addId, Integer segment,
            MainMetaInfo.GiType type, boolean onlyInform, boolean bOnlyGeneratedItems)
    {
        List<GraphicsItem> result = new ArrayList<GraphicsItem>();
        Map<String, Map<Long, GraphicsItem>> objects = objectMap.get(linkId);
        if (objects != null)
        {
            Collection<Map<Long, GraphicsItem>> groups = mapObjectId == null ? objects.values()
                    : Collections.singleton(objects.get(mapObjectId.toString()));
            for (Map<Long, GraphicsItem> group : groups)
            {
                if (group == null)
                    continue;
                for (Long handent : group.keySet())
                {
                    GraphicsItem item = find(handent, bOnlyGeneratedItems);
                    if (item != null && matches(item.getMetaInfo(), identifier, counter, addId, segment, type))
                    {
                        result.add(item);
                        if (onlyInform)
                            return new GraphicsItem[] { item };
                    }
                }
            }
        }
        return result.toArray(new GraphicsItem[result.size()]);
    }

    private static boolean matches(MainMetaInfo metaInfo, String identifier, Integer counter, Long addId, Integer segment, MainMetaInfo.GiType type)
    {
        if (identifier == null && counter == null && addId == null && segment == null && type == null)
            return true;
        if (!(metaInfo instanceof ExtendedMetaInfo))
            return false;
        ExtendedMetaInfo info = (ExtendedMetaInfo) metaInfo;
        return (identifier == null || identifier.equals(info.getIdentifier()))
                && (counter == null || counter.equals(info.getCounter()))
                && (addId == null || addId.equals(info.getAddId()))
                && (segment == null || segment.equals(info.getSegNumber()))
                && (type == null || type == info.getType());
    }
}
