/*
 * Keeps graphics items in two maps keyed by their handent value: a current map that receives new
 * items, and a stable map they are promoted into. storeCurrent copies all current entries into
 * stable and empties current, and a stable entry with the same key is overwritten. Presence checks
 * look at both maps, but delItem removes only from current. The boundary helpers fold each item's
 * getBoundary over a collection or the stable map and return null instead of an extreme result.
 */
package gim.core;

import gim.graph.GraphicsItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// graphics item collection

public class GraphicsItemStore
{
    // there are two kinds of stores
    // for stable objects and for current objects
    //
    private Map<Long, GraphicsItem> stableItems = null;
    private Map<Long, GraphicsItem> currentItems = null;
    
    // C-tor
    public GraphicsItemStore()
    {
    	super();
    
        // Plain HashMaps with no synchronization; iteration order is undefined.
        this.stableItems = new HashMap<Long, GraphicsItem>();
        this.currentItems = new HashMap<Long, GraphicsItem>();
    }
    
    //-------------------------------------------------------------------------
    // clearing
    //-------------------------------------------------------------------------
    public void clearStable()
    {
        stableItems.clear();
    }

    public void clearCurrent()
    {
        currentItems.clear();
    }

    public void clear()
    {
        clearCurrent();
        clearStable();
    }
    
    public void storeCurrent()
    {
        stableItems.putAll(currentItems);
        clearCurrent();
    }

    //-------------------------------------------------------------------------
    // adding
    //-------------------------------------------------------------------------
    
    public void addItem(GraphicsItem graphicsItem)
    {
    	// A key already in current is replaced; the same key can also sit in stable until
    	// storeCurrent merges it.
    	this.currentItems.put(new Long(graphicsItem.handent), graphicsItem);
    }

    public void addAll(List<GraphicsItem> items)
    {
        for(GraphicsItem graphicsItem : items)
            this.currentItems.put(new Long(graphicsItem.handent), graphicsItem);
    }

    public void delItem(Long key)
    {
    	// Removes only from current, so a stable entry with this key remains and containsItem can
    	// still return true.
    	this.currentItems.remove(key);
    }

    public boolean containsItem(Long key)
    {
    	return this.currentItems.containsKey(key) || this.stableItems.containsKey(key);
    }

    //-------------------------------------------------------------------------
    // getting info
    //-------------------------------------------------------------------------

    public Collection<GraphicsItem> currentValues()
    {
    	// The map's live values view, so later adds and clears show through it.
    	return this.currentItems.values();
    }

    public Collection<GraphicsItem> stableValues()
    {
    	return this.stableItems.values();
    }

    public boolean isEmpty()
    {
        return this.currentItems.isEmpty() && this.stableItems.isEmpty();
    }

    //-------------------------------------------------------------------------
    // get boundary for collection
    //-------------------------------------------------------------------------
    public static Boundary getGraphicItemsBoundary(Collection<GraphicsItem> itemsIn)
    {
        // Starts from Boolean-free Boundary.extreme() and aggregates each item's boundary; when
        // isNotExtreme reports the result still extreme, null is returned, so callers must handle
        // null.
        Boundary boundary = Boundary.extreme();

        Iterator<GraphicsItem> iterator = itemsIn.iterator();
        while(iterator.hasNext())
        {
             GraphicsItem item = iterator.next();
             boundary.aggregate(item.getBoundary());
        }

        if(!boundary.isNotExtreme()) boundary = null;

        return boundary;
    }

    //-------------------------------------------------------------------------
    // returns the boundary of all stable graphic objects
    //-------------------------------------------------------------------------
    public Boundary getStableAggregatedBoundary()
    {
        // The same fold as getGraphicItemsBoundary, over the stable map only.
        Boundary boundary = Boundary.extreme();

        Collection<GraphicsItem> items = this.stableValues();

        Iterator<GraphicsItem> iterator = items.iterator();
        while(iterator.hasNext())
        {
             GraphicsItem item = iterator.next();
             boundary.aggregate(item.getBoundary());
        }

        if(!boundary.isNotExtreme()) boundary = null;
        return boundary;
    }
    
    public boolean stableContainsItem(Long key)
    {
    	// Uses get != null, so a key mapped to null counts as absent here, unlike containsItem.
    	return this.stableItems.get(key) != null;
    }

    public void delItemFromStable(long key)
    {
   		// Long keys compare by value, so this boxed key matches entries stored via new Long or
   		// autoboxing.
   		this.stableItems.remove(Long.valueOf(key));
    }
    
    public void addItemToStable(GraphicsItem newItem)
    {
   		this.stableItems.put(newItem.handent, newItem);
    }

}
