/*
 * Keeps the document's drawable items in a list that remembers whether it is sorted. add and
 * addAll clear the sorted flag and invalidate the document's boundary, and sort() sets the flag
 * again after ordering the items. The mutating methods are synchronized on the list itself. A
 * separate fair read/write lock pair is handed out through getReadLock and getWriteLock for
 * callers to coordinate with.
 */
package gim.adapter;

import gim.GimDefaultImpl;
import gim.core.Layer;
import gim.graph.GraphicsItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class GeometryList extends ArrayList<GraphicsItem> {
    /**
     * True only after sort(). add, addAll and setUnordered clear it. remove(int) leaves it as is,
     * since removing an item keeps the others in order.
     */
    private boolean isOrdered = false;
    private final Lock readLock;
    private final Lock writeLock;

    public GeometryList() {
        // A fair lock grants access roughly in arrival order, so a stream of readers cannot hold
        // back a waiting writer forever.
        ReentrantReadWriteLock synchronizer = new ReentrantReadWriteLock(true);
        readLock = synchronizer.readLock();
        writeLock = synchronizer.writeLock();
    }

    public GeometryList(List<GraphicsItem> geometryArrayList) {
        // Copies through add, so each element invalidates the document boundary. The document must
        // therefore be reachable through GimDefaultImpl whenever a non-empty list is passed.
        this();
        for (GraphicsItem graphicsItem : geometryArrayList) {
            this.add(graphicsItem);
        }
    }

    @Override
    public synchronized boolean add(GraphicsItem graphicsItem) {
        isOrdered = false;
        GimDefaultImpl.getInstance().getDocument().invalidateBoundary();
        return super.add(graphicsItem);
    }

    @Override
    public synchronized boolean addAll(Collection<? extends GraphicsItem> list) {
        isOrdered = false;
        GimDefaultImpl.getInstance().getDocument().invalidateBoundary();
        return super.addAll(list);
    }

    public boolean isOrdered() {
        return isOrdered;
    }

    public synchronized void setUnordered() {
        isOrdered = false;
    }

    public synchronized void sort() {
        // Relies on the natural ordering of GraphicsItem.
        Collections.sort(this);
        isOrdered = true;
    }

    /**
     * Returns a new list in this list's order. Items whose layer is null are skipped.
     */
    public synchronized List<GraphicsItem> getGeneratedItems() {
        List<GraphicsItem> generatedList = new ArrayList<GraphicsItem>();
        for (int i = 0; i < this.size(); i++) {
            GraphicsItem item = this.get(i);
            Layer layer = item.layer;
            if (layer != null && layer.isGenerated()) {// marked as a generated item
                generatedList.add(item); // then add it to the list
            }
        }
        return generatedList;
    }

    @Override
    public synchronized GraphicsItem remove(int index) {
        // Invalidates the boundary first, then removes the item.
        GimDefaultImpl.getInstance().getDocument().invalidateBoundary();
        return super.remove(index);
    }

    public Lock getReadLock() {
        return readLock;
    }

    public Lock getWriteLock() {
        return writeLock;
    }
}
