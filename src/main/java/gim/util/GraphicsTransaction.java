package gim.util;

import gim.GimDefaultImpl;
import gim.adapter.GeometryList;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.graph.GraphicsItem;
import gim.meta.GiDocument;
import gim.meta.MainMetaInfo;
import gim.raster.RasterDrawParam;
import gim.raster.RasterItem;
import gim.tools.DescriptionControlListener;
import gim.tools.DescriptionVisibility;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import javax.xml.ws.Holder;

/**
 * Class that creates a graphics transaction and provides
 * graphics and vectorial objects-related methods<br>
 */
public class GraphicsTransaction implements Serializable
{
    private static final long serialVersionUID = -308534380287211824L;

    protected GiDocument document;
    /**
     * Map that stores the graphic items with their
     * unique <code>handent</code> as key
     */
    protected HashMap<Long, GraphicsItem> handentMap = null;

    /**
     * Map that stores the graphic items linked to each object through
     * keys
     */
    protected HashMap<Integer, Map<String, Map<Long, GraphicsItem>>> objectMap = null;

    /**
     * Map used to store the generated elements that was added
     * to the map during a transaction
     */
    protected HashMap<Long, GraphicsItem> insertedList = null;

    /**
     * Map used to store the existing elements that was removed
     * from the map during a transaction
     */
    protected HashMap<Long, GraphicsItem> deletedList = null;

    /**
     * Indicates a commit transaction
     */
    private boolean isAutoCommit = true;

    /**
     * Constructor of the class
     *
     * @param xmlDocument The vectorial map document
     */
    public GraphicsTransaction(GiDocument xmlDocument)
    {
      document = xmlDocument;

      handentMap = new HashMap<Long, GraphicsItem>();
      objectMap = new HashMap<Integer, Map<String, Map<Long, GraphicsItem>>>();
      insertedList = new HashMap<Long, GraphicsItem>();
      deletedList = new HashMap<Long, GraphicsItem>();

    }

    /**
     * Gets a graphic item from its <code>handent</code>
     *
     * @param handent
     *            <code>handent</code> of the graphic item to get
     * @param bOnlyGeneratedItems
     *            true if the graphic item to get
     *            belongs to a generated layer
     * @return The graphic item associated to the passed <code>handent</code>
     *         or <code>null</code> if no graphic item is associated to the
     *         passed <code>handent</code>
     */
    public GraphicsItem find(long handent, boolean bOnlyGeneratedItems)
    {
        GraphicsItem item = handentMap.get(handent);

        // A text may have an override in changedDescriptionsMap. The override item is returned
        // instead of the stored one.
        if (item!=null && item.isOfType(GraphicsItem.Type.TEXT.getValue()))
        {
        	DescriptionControlListener.GlyphInfo info = this.document.mapObjectBag.changedDescriptionsMap.get(DescriptionVisibility.getKey(item, ((GraphicsItem.Text)item).text));
			if (info != null) {
				item = info.item;
			}
        }
        // The generated-layer filter is applied to the returned item, which may be the override.
        if ( item == null || (bOnlyGeneratedItems && !item.layer.isGenerated()) )
          return null;

        return item;
    }

    /**
     * Gets graphic items belonging to a map object from
     * the <code>linkId</code> and <code>objectId</code> objects data.
     *
     * @param linkId
     *            <code>linkId</code> of the object to search
     * @param objectId
     *            <code>objectId</code> of the object to search
     *
     * @return An array of graphic items belonging to the passed object,
     *         empty if no graphic item belongs to the passed object
     */
    public GraphicsItem[] find(int linkId, String objectId)
    {
      List<GraphicsItem> result = new ArrayList<GraphicsItem>();
      // A null objectId gives an empty array. The array is always a new copy.
      if (objectId != null)
      {
        Map<Long, GraphicsItem> handentsMap = getObject(linkId, objectId);
        if (handentsMap != null && handentsMap.size() > 0)
        {
          List<GraphicsItem> handents = new ArrayList<GraphicsItem>(handentsMap.values());
          result.addAll(handents);

        }
      }
      GraphicsItem[] t = new GraphicsItem[result.size()];
      result.toArray(t);
      return t;

    }

    public GraphicsItem findEntity(long handent) {
      GraphicsItem item = handentMap.get(handent);

      // Same lookup as find, but without the generated-layer filter.
      if (item!=null && item.isOfType(GraphicsItem.Type.TEXT.getValue())) {
        DescriptionControlListener.GlyphInfo info = this.document.mapObjectBag.changedDescriptionsMap.get(DescriptionVisibility.getKey(item, ((GraphicsItem.Text)item).text));
        if (info != null) {
          item = info.item;
        }
      }
      return item;
    }

    public GraphicsItem getEntity(long handent, Holder<Integer> type) {
      GraphicsItem item = findEntity(handent);

      // type must be non-null. It is set to 0 when the handent is unknown or the class matches
      // none of the checks.
      if((item != null)){
    	
        if (item instanceof GraphicsItem.Edge) {
          type.value = 2; // edge
        }
        else if (item instanceof GraphicsItem.PatternHatch) {
          type.value = 3; // pattern hatch
        }
        else if (item instanceof GraphicsItem.SolidHatch) {
          type.value = 7; // solid hatch
        }
        else if (item instanceof GraphicsItem.Symbol) {
          type.value = 1; // symbol
        }
        else if (item instanceof GraphicsItem.Text) {
          type.value = 4; // text
        }
        else if (item instanceof RasterItem) {
          type.value = 6; // raster
        }
        else if (item instanceof GraphicsItem.PolyFace3D) {
          type.value = 5; // 3D polyface
        }
        else
          type.value = 0; // undefined
      }
      else
        type.value = 0; // undefined

      return item;
    }

    public GraphicsItem updateMetaData(MainMetaInfo metaInfo, long handent)
    {
      // The document is marked modified even when no item has this handent.
      document.setModified( true );

      GraphicsItem item = findEntity(handent);
      if (item != null)
      {
        if (item.getMetaInfo() != null)
        {
          // The old linkId and objectId are read before the meta info is replaced, so updateMaps
          // can move the item out of its old group.
          String oldObjectId = item.getMetaInfo().getObjectId();
          int oldLinkId = item.getMetaInfo().getLinkId();
          item.setMetaInfo(metaInfo);
          updateMaps(item, oldLinkId, oldObjectId);
        } else
        {
            item.setMetaInfo(metaInfo);
            updateMaps(item, 0, null);
        }
      }

      return item;
    }

    public Map<Long, GraphicsItem> getObject(int linkId, String objectId)
    {
      Map<String, Map<Long, GraphicsItem>> objs = objectMap.get(linkId);
      if (objs != null) {
        return objs.get(objectId);
      }
      return null;
    }

    private void updateMaps(GraphicsItem item, int oldLinkId, String oldObjectId)
    {
      // objectMap groups items as linkId, then objectId, then handent. The old group is searched
      // under the old linkId.
      if (item.getMetaInfo() != null) {
        if (item.getMetaInfo().getObjectId() != null) {
          if ((!item.getMetaInfo().getObjectId().equals(oldObjectId) || item.getMetaInfo().getLinkId() != oldLinkId) && oldObjectId != null) {
            removeFromObjectsMap(oldLinkId, oldObjectId, item.handent);
          }
          Map<Long, GraphicsItem> map = getObject(item.getMetaInfo().getLinkId(), item.getMetaInfo().getObjectId());
          if (map != null) {
            // An item already in its group is not put in again.
            if (!map.containsKey(item.handent)) map.put(item.handent, item);
          }
          else {
            Map<String, Map<Long, GraphicsItem>> objectIdMap = objectMap.get(item.getMetaInfo().getLinkId());
            if (objectIdMap == null) objectIdMap = new HashMap<String, Map<Long, GraphicsItem>>();
            Map<Long, GraphicsItem> itemsByHandent = objectIdMap.get(item.handent);
            if (itemsByHandent == null) itemsByHandent = new HashMap<Long, GraphicsItem>();
            itemsByHandent.put(item.handent, item);
            objectIdMap.put(item.getMetaInfo().getObjectId(), itemsByHandent);
            objectMap.put(item.getMetaInfo().getLinkId(), objectIdMap);
          }
        }
        else {
            // When the objectId is now null, the item only leaves its old group.
            if (oldObjectId != null)
                removeFromObjectsMap(oldLinkId, oldObjectId, item.handent);
        }
      }
    }

    private void removeFromObjectsMap(int linkId, String oldObjectId, long handent)
    {
      Map<Long, GraphicsItem> map = getObject(linkId, oldObjectId);
      if (map != null) {
        map.remove(handent);
        // An emptied group is removed, so getObject returns null rather than an empty map. The
        // linkId entry stays.
        if (map.size() == 0) objectMap.get(linkId).remove(oldObjectId);
      }
    }

    /**
     * Opens a transaction in modality <i>"non auto commit"</i>
     * <p>
     * To confirm the made modifications, you have to call the
     * method <i>commit</i>.<br>
     * To discard the made modification, you have to call the
     * method <i>rollback</i>.<br>
     *
     */
    public void openTransaction()
    {
        // There is no nesting. Opening again keeps the same lists and the changes recorded so far.
        isAutoCommit = false;
    }

    /**
     * Deletes the element that has the passed <code>handent</code>
     * from the vectorial map
     *
     * @param handent
     *            <code>handent</code> of the graphic item to delete
     * @return <code>true</code> is the item has been deleted,
     *  or <code>false</code> if the element does not exist
     * @throws Exception
     */
    public boolean delete(long handent) throws Exception
    {
        document.setModified(true);	
        boolean isFound=false;

        GraphicsItem item = handentMap.get(handent);
        if ( item != null ){
        	
          boolean isPrinting = GimDefaultImpl.getInstance().isPrintingActive();
          // While printing, a text is hidden through a HIDDEN override instead of being removed.
          // It stays in the geometry list and is not tracked for rollback.
          if (isPrinting && item.isOfType(GraphicsItem.Type.TEXT.getValue())) {
                GraphicsItem.Text text = (GraphicsItem.Text)item;
                String key = DescriptionVisibility.getKey(item, text.text);
                DescriptionControlListener.GlyphInfo info = this.document.mapObjectBag.changedDescriptionsMap.get(key);
                GraphicsItem.Text textOut = null;
                // With no earlier override, the text is cloned so the override owns its own item.
                // Otherwise the existing override item is reused.
                if (info == null) {
                    textOut = (GraphicsItem.Text)text.clone(GimDefaultImpl.getInstance().getDocument(), text.handent);
                }
                else {
                    textOut = info.item;
                }
                // HIDDEN is added to any kinds already recorded, and AUTO_MOVE is always removed.
                EnumSet<DescriptionControlListener.GlyphInfo.EditedKind> set = EnumSet.of(DescriptionControlListener.GlyphInfo.EditedKind.HIDDEN);
                if (info != null) {
                    set.addAll(info.editedKind.clone());
                }
                set.remove(DescriptionControlListener.GlyphInfo.EditedKind.AUTO_MOVE);
                this.document.mapObjectBag.changedDescriptionsMap.put(key, new DescriptionControlListener.GlyphInfo(key, textOut, DescriptionControlListener.GlyphInfo.EditedMode.EDITED_IN_PRINTING, set));
                isFound=(textOut!=null);
            
                MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew );
          }
          else {

            removeFromArrayList(handent);
            isFound = true;

            MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew );

            if (item instanceof RasterItem)
            {
              RasterItem raster = (RasterItem)item;
              if (raster.isAppDrawingRaster) RasterDrawParam.delete(handent);
            }
            GraphicsItem.Pad pad = item.getPad();
            if (pad!=null) {
              // The pad goes through delete as well, so it is tracked in the transaction lists in
              // the same way.
              delete(pad.handent);
            }

            if (!isAutoCommit)
            {
               // Deleting an item inserted in the same transaction only forgets the insert, so
               // rollback will not restore it. Otherwise only the first deletion is recorded, so
               // rollback restores the item as it was.
               boolean isFoundOnInserted = isOnInsertedList(handent);
               if (isFoundOnInserted)
               {
                   removeFromInsertedList(handent);
               }
               else if(!isOnDeletedList(handent) && item != null)
               {
            	   addToDeletedList( item );
            	   
               }
            }
          }
        }
        
        return isFound;
    }

    /**
     * Inserts a new element in the vectorial map
     * from a graphic item.
     *
     * @param item
     *            Graphic item that represents  the element to add
     *
     * @return The <code>handent</code> of the added record
     * @throws Exception
     */
    public long insert(GraphicsItem item) throws Exception
    {
      document.setModified(true);

      MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew );

      boolean isPrinting = GimDefaultImpl.getInstance().isPrintingActive();
      if (isPrinting && item.isOfType(GraphicsItem.Type.TEXT.getValue()))
      {
        GraphicsItem.Text text = (GraphicsItem.Text)item;
        String key = DescriptionVisibility.getKey(item, text.text);
        DescriptionControlListener.GlyphInfo info = this.document.mapObjectBag.changedDescriptionsMap.get(key);
        // While printing, a new text is also stored as an override marked CLONED_BY_USER and
        // IN_ORIGINAL. HIDDEN is removed, so a text hidden earlier under the same key shows again.
        // The item is still added to the geometry list below.
        GraphicsItem.Text textOut = (GraphicsItem.Text)text.clone(GimDefaultImpl.getInstance().getDocument(), text.handent);
        EnumSet<DescriptionControlListener.GlyphInfo.EditedKind> set = EnumSet.of(DescriptionControlListener.GlyphInfo.EditedKind.CLONED_BY_USER, DescriptionControlListener.GlyphInfo.EditedKind.IN_ORIGINAL);
        if (info != null) set.addAll(info.editedKind.clone());
        set.remove(DescriptionControlListener.GlyphInfo.EditedKind.AUTO_MOVE);
        set.remove(DescriptionControlListener.GlyphInfo.EditedKind.HIDDEN);
        this.document.mapObjectBag.changedDescriptionsMap.put(key, new DescriptionControlListener.GlyphInfo(key, textOut, DescriptionControlListener.GlyphInfo.EditedMode.EDITED_IN_PRINTING, set));
      }

      GeometryList list = GimDefaultImpl.getInstance().getDocument().mapObjectBag.geometryArrayList;
      Lock lock = list.getWriteLock();
      lock.lock();
      try {
        list.add(item);
      } finally {
        lock.unlock();
      }
      addToFinderData(item);
    	
      GraphicsItem.Pad pad = item.getPad();
      // The pad goes through insert as well, so it is recorded in the inserted list too.
      if (pad!=null) insert(pad);

      if (item.isOfType(GraphicsItem.Type.RASTER.getValue()))
      {
        RasterItem raster = (RasterItem)item;
        if (raster.isAppDrawingRaster) RasterDrawParam.insertRaster(raster.handent, raster.getFilePath());
      }
      // Only transactional inserts are recorded. rollback removes them unless they also have a
      // deleted entry.
      if (!isAutoCommit) {
           addToInsertedList(item);
      }
      return item.handent;

    }

    /**
     * Updates a element in the vectorial map
     *
     * @param item
     *            Graphic item without modifications
     * @param newItem
     *            Graphic item with modifications
     * @throws Exception
     */
    public void update(GraphicsItem item, GraphicsItem newItem) throws Exception
    {
      document.setModified(true);

      // The item's geometry may change, so the cached boundary and the ordering of the geometry
      // list can no longer be relied on.
      document.invalidateBoundary();
      document.mapObjectBag.geometryArrayList.setUnordered();

      MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew );

      long handent = getHandent(item);
    	
      //  The pad is always updated
      GraphicsItem.Pad oldPad = item.getPad();
      if (oldPad!=null)
      {
        // The pad is updated with a clone of its own state, so its geometry stays the same. Inside
        // a transaction this also records the pad in both lists, like the item.
        GraphicsItem.Pad newPad = (GraphicsItem.Pad)oldPad.clone(document, oldPad.handent);
        update(oldPad, newPad);
      }

      // A handent of 0 skips the item itself, but the pad above has already been updated.
      if(handent != 0)
      {
        boolean isPrinting = GimDefaultImpl.getInstance().isPrintingActive();
        // While printing, a text change goes only into changedDescriptionsMap as an override keyed
        // by DescriptionVisibility.getKey. The stored item stays unchanged and nothing is recorded
        // for rollback.
        if (isPrinting && item.isOfType(GraphicsItem.Type.TEXT.getValue()))
        {
          GraphicsItem.Text text = (GraphicsItem.Text)item;
          String key = DescriptionVisibility.getKey(item, text.text);
          DescriptionControlListener.GlyphInfo info = this.document.mapObjectBag.changedDescriptionsMap.get(key);
          GraphicsItem.Text textOut = null;
          textOut = (GraphicsItem.Text)newItem.clone(GimDefaultImpl.getInstance().getDocument(), text.handent);

          // The override keeps the kinds of any earlier override, adds NONE and always drops
          // AUTO_MOVE.
          EnumSet<DescriptionControlListener.GlyphInfo.EditedKind> set = EnumSet.of(DescriptionControlListener.GlyphInfo.EditedKind.NONE);

          if (info != null) set.addAll(info.editedKind.clone());
          set.remove(DescriptionControlListener.GlyphInfo.EditedKind.AUTO_MOVE);

          this.document.mapObjectBag.changedDescriptionsMap.put(key, new DescriptionControlListener.GlyphInfo(key, textOut, DescriptionControlListener.GlyphInfo.EditedMode.EDITED_IN_PRINTING, set));  
        }
        else if (isAutoCommit)
        {
          // In auto-commit mode the change is applied in place and no copy is kept, so it cannot
          // be undone.
          item.update(newItem);
          item.reInit(document);
        }
        else
        {          // save the element in the deleted elements list
          // Only the first update in a transaction saves a clone of the old state. Later updates
          // keep that clone, so rollback returns to the state at transaction start. rollback pairs
          // the clone with the live item by handent.
          if (!isOnDeletedList(handent) && !isOnInsertedList(handent))
          {
            GraphicsItem cloned = item.clone(document, handent);
            addToDeletedList(cloned);
          }
          // save the element in the inserted elements list
          if (!isOnInsertedList(handent))
          {
            addToInsertedList(item);
          }

          item.update(newItem);
          item.reInit(document);
        }
      }
    }

    /**
     * Confirms the modifications made during the transaction.
     * <p>It can be performed only if the transaction
     * has been opened in modality "non auto commit"</p>
     *
     *
     */
    public void commit()
    {
        // Changes were already applied to the live items, so commit only forgets the undo data.
        insertedList.clear();
        deletedList.clear();

        isAutoCommit = true;
    }

    /**
     * Discards the modifications made during the transaction.
     * <p>
     * It can be performed only if the transaction
     * has been opened in modality "non auto commit"
     * </p>
     * @throws Exception
     */
    public void rollback() throws Exception
    {
      MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew );

      List<GraphicsItem> inserted = new ArrayList<GraphicsItem>(insertedList.values());
      List<GraphicsItem> deleted = new ArrayList<GraphicsItem>(deletedList.values());

      for (int i=0; i < inserted.size(); i++)
      {
        // find element in deleted elements
        int d;
        // Empty-bodied search: d stops at the deleted entry with the same handent, or equals
        // deleted.size() when there is none.
        for (d=0; d<deleted.size() && inserted.get(i).handent != deleted.get(d).handent; d++);

        // An item only in the inserted list was created during the transaction, so rollback takes
        // it out of the geometry list and the finder maps.
        if (d == deleted.size())
        {
          // the element doesn't exist in deleted elements
          long insertedElemHandent = getHandent(inserted.get(i));
          removeFromArrayList(insertedElemHandent);
          if (inserted.get(i) instanceof RasterItem && ((RasterItem)inserted.get(i)).isAppDrawingRaster)
          {
            RasterDrawParam.delete(insertedElemHandent);
          }
        }
        else
        {
          // the element exists inserted and deleted, update it
          if (!inserted.get(i).isOfType(GraphicsItem.Type.PAD.getValue())){
            inserted.get(i).update(deleted.get(d));
            inserted.get(i).reInit(document);
          }
          // Dropping the matched entry keeps the restore loop below from adding this item to the
          // geometry list a second time.
          deleted.remove(d);
        }
      }
      insertedList.clear();

      // What is left are items deleted during the transaction. addToArrayList replaces any item
      // with the same handent, so no duplicates are created.
      for (int i=0; i < deleted.size(); i++)
      {
        // restore element
       GraphicsItem item = deleted.get(i);
        addToArrayList( item );
        // delete unregistered the drawing parameters of app-drawn rasters, so they are registered
        // again with the restored item.
        if (item.isOfType(GraphicsItem.Type.RASTER.getValue()) && ((RasterItem)item).isAppDrawingRaster)
        {
          RasterDrawParam.insertRaster(item.handent, ((RasterItem)item).getFilePath());
        }
      }

      deletedList.clear();

      isAutoCommit = true;
    }

    /**
     * Determines if there is an opened transaction.
     *
     * @return <code>true</code> if there is an opened transation
     *         or <code>false</code> if there is none
     */
    public boolean isTransactionOpened()
    {
      return !isAutoCommit;
    }

    public void addToFinderData(GeometryList list)
    {
      for (int i=0; i < list.size(); i++)
      {
        GraphicsItem item = list.get(i);
        addToFinderData(item);
      }
    }

  	
    protected void addToFinderData(GraphicsItem item)
    {
      handentMap.put(getHandent(item), item);
      updateMaps(item, 0, null);
    }

    public Long removeFromFinderData(GraphicsItem item)
    {
      Long handent = getHandent(item);
      handentMap.remove(handent);
      if (item.getMetaInfo() != null)
      {
        removeFromObjectsMap(item.getMetaInfo().getLinkId(), item.getMetaInfo().getObjectId(), handent);
      }
      return handent;
    }

  	/**
   * Removes a graphic element that has the passed <code>handent</code>
   *
   * @param handent
   *
   * @return The removed graphic item
   */
  private GraphicsItem removeFromArrayList(long handent)
  {
    GraphicsItem graphicsItem =null;

    // The write lock keeps the rendering thread, which draws under the read lock, off the list
    // while it changes.
    Lock lock = GimDefaultImpl.getInstance().getDocument().mapObjectBag.geometryArrayList.getWriteLock();
    lock.lock();
    try {
    int index = findOnArrayList(handent);
    // An unknown handent returns null and leaves the finder data unchanged.
    if (index != -1)
    {
    	graphicsItem = GimDefaultImpl.getInstance().getDocument().mapObjectBag.geometryArrayList.remove(index);
    	removeFromFinderData(graphicsItem);
    }
    } finally {
      lock.unlock();
    }
    
    return graphicsItem;
    
  }

  /**
   * Adds a graphic item to the geometry list, replacing the item
   * with the same <code>handent</code> if there is one.
   * @param item Graphic item to add
   */
  private void addToArrayList(GraphicsItem item)
  {
  	  long handent = getHandent( item );
      Lock lock = GimDefaultImpl.getInstance().getDocument().mapObjectBag.geometryArrayList.getWriteLock();
      lock.lock();
      try {
      // An existing item with the same handent is replaced, so the handent appears only once in
      // the list. The write lock is reentrant, so removeFromArrayList takes it again here.
      removeFromArrayList(handent);
      GimDefaultImpl.getInstance().getDocument().mapObjectBag.geometryArrayList.add(item);
      addToFinderData(item);
      } finally {
        lock.unlock();
      }
  }

  private int findOnArrayList(long handent)
  {

    int result = -1;

    GraphicsItem item = handentMap.get(handent);
    // An unknown handent returns -1 without scanning the list.
    if (item != null && GimDefaultImpl.getInstance().getDocument().mapObjectBag.geometryArrayList.size() > 0)
    {
      int diffFromStart = Math.abs(GimDefaultImpl.getInstance().getDocument().mapObjectBag.geometryArrayList.get(0).hierarchy - item.hierarchy);
      int diffFromEnd = Math.abs(GimDefaultImpl.getInstance().getDocument().mapObjectBag.geometryArrayList.get(GimDefaultImpl.getInstance().getDocument().mapObjectBag.geometryArrayList.size() - 1).hierarchy - item.hierarchy);
      int size = GimDefaultImpl.getInstance().getDocument().mapObjectBag.geometryArrayList.size();
      // The scan starts from the end whose hierarchy is closer to the item's. For example, first
      // 0, last 100 and item 90 give diffFromStart 90 and diffFromEnd 10, so the scan runs
      // backwards. Either direction finds the same index; only the cost differs.
      if (diffFromEnd < diffFromStart)
      {
        for (int i=size - 1; i>=0; i--)
        {
          if (GimDefaultImpl.getInstance().getDocument().mapObjectBag.geometryArrayList.get(i).handent == (handent))
          {
            result = i;
            break;
          }

        }
      }
      else
      {
        for (int i=0; i < size; i++)
        {
          if (GimDefaultImpl.getInstance().getDocument().mapObjectBag.geometryArrayList.get(i).handent == (handent))
          {
            result = i;
            break;
          }

        }
      }
    }
    return result;

  }



    /**
     * Determines if there is an element with a certain handent
     * in the list of the inserted elements array
     * during the transaction
     *
     * @param handent
     *
     * @return true if the element has been added during the transaction
     */
    private boolean isOnInsertedList(long handent)
    {
        return (getFromInsertedList(handent)!= null);
    }

    /**
     * Searches the element with a certain handent
     * in the list of the inserted elements array
     * during the transaction
     *
     * @param handent
     * @return The searched element
     */
    private GraphicsItem getFromInsertedList(long handent)
    {
        return insertedList.get(handent);
    }

    /**
     * Removes an element from the inserted elements list
     * during the transaction
     *
     * @param handenty
     *
     * @return The removed element
     */
    private GraphicsItem removeFromInsertedList(long handenty)
    {
        return insertedList.remove(handenty);
    }

    /**
     * Adds an element in the inserted elements list
     * during the transactions
     *
     * @param item
     *            Element that will be added
     */
    private void addToInsertedList(GraphicsItem item)
    {

        insertedList.put(getHandent(item), item);
    }

    /**
     * Determines if there is an element with a certain handent
     * in the list of the deleted elements array during the transaction
     *
     * @param handent
     *
     * @return true if the element has been deleted during the transaction
     */
    private boolean isOnDeletedList(long handent)
    {
        return (getFromDeletedList(handent)!= null);
    }

    /**
     * Searches the element with a certain handent
     * in the list of the deleted elements array during the transaction
     *
     * @param handenty
     * @return The searched element
     */
    private GraphicsItem getFromDeletedList(long handenty)
    {
        return deletedList.get(handenty);
    }

    /**
     * Adds an element in the deleted elements list
     * during the transaction
     *
     * @param item
     *            Element that will be added
     */
    private void addToDeletedList(GraphicsItem item)
    {
        deletedList.put(getHandent(item), item);
    }

    /**
     * Retrieves the <code>handent</code> from a graphic item
     *
     * @param item
     *            Graphic item
     *
     * @return The <code>handent</code> of the graphic item
     */
    private long getHandent(GraphicsItem item)
    {
        return item.handent;
    }
    
    public List<GraphicsItem> getGeometryArrayList()
    {
      return GimDefaultImpl.getInstance().getDocument().mapObjectBag.geometryArrayList;
    }

    public int countObjects()
    {
      GeometryList list = document.mapObjectBag.geometryArrayList;
      Set<String> objectsGenerated = new HashSet<String>();

      // Counts distinct objectIds among generated-layer items that have meta info. A null objectId
      // counts as one entry.
      for (int i=0; i< list.size(); i++)
      {
        GraphicsItem item = list.get(i);
        if (item.layer.isGenerated())
        {
          MainMetaInfo info = item.getMetaInfo();
          if (info!=null)
            objectsGenerated.add(info.getObjectId());
        }
      }

      return objectsGenerated.size();

    }

  public MapObjectBag getMapObjectBag()
  {
    return GimDefaultImpl.getInstance().getDocument().mapObjectBag;
  }

  public void reCreateMaps(GeometryList geometryArrayList)
  {
    if (handentMap !=null) handentMap.clear();
    if (objectMap !=null) objectMap.clear();
    // Pending undo data is discarded, and the transaction mode is left unchanged.
    insertedList.clear();
    deletedList.clear();

    for (int i=0; i< geometryArrayList.size(); i++)
    {
      GraphicsItem item = geometryArrayList.get(i);
      addToFinderData(item);
    }

  }

  public Boundary getBoundaryForHandents(Set<Long> handents, double angle)
  {
    Boundary boundary = Boundary.extreme();
    if (handents !=null)
    {
      Iterator<Long> iterator = handents.iterator();
      while (iterator.hasNext())
      {
        Long handent = iterator.next();
        GraphicsItem item = handentMap.get(handent);
        if (item !=null)
        {
          // With an angle of 0 the stored boundary is used directly. Otherwise a clone is rotated
          // about the origin (0,0), so the stored item is not changed.
          if (angle ==0 ) boundary.aggregate(item.getBoundary() );
          else
          {
            try
            {
              GraphicsItem clone = item.clone(document, item.handent);
              clone.rotate(document, new Point2D.Double(0,0), angle);
              boundary.aggregate(clone.getBoundary() );
            }
            catch (Exception e)
            {
              // An item whose clone or rotation fails is skipped, and the other items still count.
              e.printStackTrace();
            }

          }

        }
      }
    }

    // Returns null when nothing was aggregated: a null or empty set, or no handent found.
    return boundary.isNotExtreme() ? boundary : null;

  }

  public void clearDocument()
  {
      document = null;
  }

}
