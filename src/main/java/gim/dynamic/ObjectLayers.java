/*
 * Keeps a registry of object layers, indexed by name and grouped by group id, where each group
 * also holds flagged boundaries. The add methods validate a new layer and, on success, clear the
 * group's document layers and boxes before registering it through put. update regroups a layer
 * whose id changes, and remove unregisters it and re-marks its basic layers. refreshItems deletes
 * an item and asks the scheduler to refetch it when a stored box meets its boundary.
 */
package gim.dynamic;

import gim.GimDefaultImpl;
import gim.core.Boundary;
import gim.core.FlaggedBoundary;
import gim.core.Layer;
import gim.core.Layers;
import gim.graph.GraphicsItem;
import gim.meta.GiDocumentMapa;
import gim.util.JavaToCError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ObjectLayers {
    
    private static final Logger log = Logger.getLogger(ObjectLayers.class.getPackage().getName());
    
    /**
     * Holds the object layers that share one group id, plus the flagged boundaries recorded for
     * that group; the lists are returned live, so update and remove edit them directly.
     */
    public class ObjectLayersGroup {
        private List<ObjectLayer> items = null;
        private List<FlaggedBoundary> boxes = null;
        private short groupId = 0;
        public ObjectLayersGroup(short groupId) {
            this.groupId = groupId;
            items = new ArrayList<ObjectLayer>();
            boxes = new ArrayList<FlaggedBoundary>();
        }
        public short getId() { return groupId; }
        public void addObjectLayer(ObjectLayer objectLayer) {
            items.add(objectLayer);
        }
        public void addBoundaries(FlaggedBoundary[] boundaries) {
            for (FlaggedBoundary flaggedBoundary : boundaries) {
                boxes.add(flaggedBoundary);
            }
        }
        public Collection<ObjectLayer> getObjectLayers() {
            return items;
        }
        public Collection<FlaggedBoundary> getBoundaries() { 
            return boxes;
        }
        /**
         * Returns true as soon as any member has a geometry or text layer that is both switched on
         * and active at the given scale; an empty group gives false.
         */
        public boolean isActive(long scale) {
            Iterator<ObjectLayer> objectLayersIterator = getObjectLayers().iterator();
            while (objectLayersIterator.hasNext()) {
                ObjectLayer objectLayer = objectLayersIterator.next();
                if ((objectLayer.geomLayer!=null && objectLayer.geomLayer.isOn() && objectLayer.geomLayer.isActive(scale)) ||
                    (objectLayer.textLayer!=null && objectLayer.textLayer.isOn() && objectLayer.textLayer.isActive(scale)))
                {
                    return true;
                }
            }
            return false;
        }
        /**
         * Checks only the first member; add rejects a layer whose zoom-zero flag differs from this
         * value, and an empty group gives false.
         */
        public boolean isZoomZero() {
            return (items.size()>0 && items.get(0).isZoomZero());
        }
        public void clearBoxes() {
            boxes.clear();
        }
    }
    
    /**
     * One entry per name; putting an existing name replaces the entry here.
     */
    private Map<String, ObjectLayer> mapObjectLayersByName = new HashMap<String, ObjectLayer>();
    private Map<Short, ObjectLayersGroup> mapObjectLayersGroupsById = new HashMap<Short, ObjectLayersGroup>();
    
    public synchronized void put(ObjectLayer objectLayer) {
    	mapObjectLayersByName.put(objectLayer.name, objectLayer);
    	Short groupId = new Short(objectLayer.groupId);
    	// A missing group is created on first use; the layer is appended without checking whether
    	// the group already lists it.
    	ObjectLayersGroup objectLayersGroup = mapObjectLayersGroupsById.get(groupId);
    	if (objectLayersGroup==null) {
    		objectLayersGroup = new ObjectLayersGroup(groupId);
            mapObjectLayersGroupsById.put(groupId, objectLayersGroup);
    	}
    	objectLayersGroup.addObjectLayer(objectLayer);
    }

    public ObjectLayer get(String name) {
    	return mapObjectLayersByName.get(name);
    }
    
    /**
     * Does a linear scan over all registered layers, comparing cookie keys case-insensitively, and
     * returns the first match or null. For example, "Roads-3" matches a layer whose cookie key is
     * "roads-3".
     */
    public ObjectLayer getLayerByCookieKey(String filter) {
        Iterator<ObjectLayer> iterator = mapObjectLayersByName.values().iterator();
        while (iterator.hasNext()) {
            ObjectLayer val = iterator.next();
            if (val.cookie.getKey().equalsIgnoreCase(filter))
                return val;
        }
        return null;
    }
    
    /**
     * Does nothing for an unknown name. The old group is read before ObjectLayer.update overwrites
     * groupId. Only when the id changes is the layer taken out of that group, the group dropped if
     * it is now empty, and put called to enter it under its new id; with an unchanged id the layer
     * stays where it is.
     */
    public synchronized void update(String name, String codeName, String geomLayer, String textLayer, short groupId, ObjectLayerCookie obj) {
        ObjectLayer val = mapObjectLayersByName.get(name);
        if (val!=null) {
            ObjectLayersGroup oldGroup = mapObjectLayersGroupsById.get(val.groupId);
            val.update(codeName, geomLayer, textLayer, groupId, obj);
            if (oldGroup!=null && oldGroup.getId()!=val.groupId) {
                oldGroup.getObjectLayers().remove(val);
                if (oldGroup.getObjectLayers().size()==0)
                    mapObjectLayersGroupsById.remove(oldGroup.getId());
                put(val);
            }
        }
    }
    
    public boolean isEmpty() {
    	return mapObjectLayersByName.size()==0;
    }
    
    public int size() {
    	return mapObjectLayersByName.size();
    }
    
    public Collection<ObjectLayer> getLayers() {
    	return mapObjectLayersByName.values();
    }
    
    public List<ObjectLayer> getLayersList() {
    	return new ArrayList<ObjectLayer>(mapObjectLayersByName.values());
    }
       
    public Collection<ObjectLayersGroup> getObjectLayersGroups() {
        return mapObjectLayersGroupsById.values();
    }
    
    public Map<Short, ObjectLayersGroup> getObjectLayersGroupsMap() {
    	return mapObjectLayersGroupsById;
    }

    /**
     * Removes the name entry, then scans the groups for the first member with that name, handles
     * only that one and returns.
     */
    public synchronized void remove(String name) {
        mapObjectLayersByName.remove(name);
        Iterator<ObjectLayersGroup> objectLayersGroupIterator = mapObjectLayersGroupsById.values().iterator();
        while (objectLayersGroupIterator.hasNext()) {
            ObjectLayersGroup objectLayersGroup = objectLayersGroupIterator.next();
            Iterator<ObjectLayer> objectLayersIterator = objectLayersGroup.getObjectLayers().iterator();
            while (objectLayersIterator.hasNext()) {
                ObjectLayer objectLayer = objectLayersIterator.next();
                if (objectLayer.name.equals(name)) {
                    // Sized to the non-null basic layers: geometry alone gives one name, both give
                    // two, and none skips clearing.
                    int sizeOfArrayToRemove = 0;
                    if (objectLayer.geomLayer!=null)
                    	sizeOfArrayToRemove++;
                    if (objectLayer.textLayer!=null)
                    	sizeOfArrayToRemove++;
                    if (sizeOfArrayToRemove>0) {
                    	String[] layersToRemove = new String[sizeOfArrayToRemove];
                    	int index = 0;
                        if (objectLayer.geomLayer!=null)
                        	layersToRemove[index++] = objectLayer.geomLayer.name;
                        if (objectLayer.textLayer!=null)
                        	layersToRemove[index++] = objectLayer.textLayer.name;
                        GimDefaultImpl.getInstance().getDocument().clearLayers(layersToRemove);
                    }
                    objectLayersGroup.getObjectLayers().remove(objectLayer);
                    // Marks the basic layers generated again, undoing what ObjectLayer.update set
                    // when the layer was registered.
                    if (objectLayer.geomLayer!=null)
                        objectLayer.geomLayer.setGenerated(true);
                    if (objectLayer.textLayer!=null)
                        objectLayer.textLayer.setGenerated(true);
                    ObjectLayersGroup olg = mapObjectLayersGroupsById.get(objectLayersGroup.groupId);
                    if (olg!=null && olg.getObjectLayers().size()==0) {
                        mapObjectLayersGroupsById.remove(olg.groupId);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Registers a layer whose cookie is built from a text filter and a link id. Returns null on
     * success; otherwise it logs the message at CONFIG level and returns a JavaToCError carrying
     * it. Checks run in order: the name must be unused, the cookie key unused, the geometry and
     * text layers (when both exist) must agree on zoom zero, and an existing group must have the
     * same zoom-zero flag as the new layer. For example, a geometry layer at zoom zero with a text
     * layer not at zoom zero fails the third check.
     */
    public JavaToCError add(String name, String codeName, String geomLayer, String textLayer, short groupId, String filter, int linkId) {
        JavaToCError err = null;
        ObjectLayer objLayer = get(name);
    	if (objLayer==null) {
			ObjectLayerCookie cookie = new MapObjectLayerCookie(filter, linkId);
			ObjectLayer objLayerByFilter = getLayerByCookieKey(cookie.getKey()); // szukamy po filtrze
			if (objLayerByFilter==null) {
				// The constructor marks the basic layers not generated; a refused add puts back what they were.
				boolean[] generated = wasGenerated(geomLayer, textLayer);
				objLayer = 	new ObjectLayer(name, codeName, geomLayer, textLayer, groupId, cookie);
				if (objLayer.geomLayer==null || objLayer.textLayer==null || objLayer.geomLayer.isZoomZero()==objLayer.textLayer.isZoomZero()) {
		        	ObjectLayersGroup objectLayersGroup = getObjectLayersGroupsMap().get(groupId);
		        	// A new layer with neither basic layer counts as not zoom zero, so it fits
		        	// only a new group or one whose first member is not zoom zero.
		        	if (objectLayersGroup==null || objectLayersGroup.isZoomZero()==objLayer.isZoomZero()) {
		        		// Before the new member joins an existing group, the document layers of
		        		// the current members are cleared and the group's boundaries emptied.
		        		if (objectLayersGroup!=null) {
			        		String[] layers = ObjectLayers.getAllBasicLayerNames(objectLayersGroup.getObjectLayers());
			        		GimDefaultImpl.getInstance().getDocument().clearLayers(layers);
			        		objectLayersGroup.clearBoxes();
		        		}
		                put(objLayer);
		        	} else {
		        		String errorMsg = "Wszystkie warstwy obiektowe w grupie muszą posiadać zoom równy zero lub różny od zera";
			  			err = new JavaToCError(1, errorMsg, "", new Throwable());
		        		restoreGenerated(objLayer, generated);
		        		log.log(Level.CONFIG, errorMsg);
		        	}
				}
				else {
					String errorMsg = "Wszystkie warstwy podstawowe muszą posiadać zoom równy zero lub różny od zera";
		  			err = new JavaToCError(1, errorMsg, "", new Throwable());
					restoreGenerated(objLayer, generated);
					log.log(Level.CONFIG, errorMsg);
				}
			} else {
				// No layer was built on this branch, so there are no generated flags to put back.
				String errorMsg = "Filtr '" + filter + "' już jest przypisane do warstwy: " + objLayerByFilter.name;
	  			err = new JavaToCError(1, errorMsg, "", new Throwable());
				log.log(Level.CONFIG, errorMsg);
			}
    	} else {
			String errorMsg = "Warstwa: " + name + " już istnieje";
  			err = new JavaToCError(1, errorMsg, "", new Throwable());
			log.log(Level.CONFIG, errorMsg);
    	}
		return err;
    }
    
    /**
     * Same checks and outcome as the other add, but the cookie comes from a numeric filter and a
     * geometry type, and duplicate detection uses that cookie's key.
     */
    public JavaToCError add(String name, String codeName, String geomLayer, String textLayer, short groupId, int filter, byte geomType) {
        JavaToCError err = null;
        ObjectLayer objLayer = get(name);
    	if (objLayer==null) {
			ObjectLayerCookie cookie = new INetObjectLayerCookie(filter, geomType);
			ObjectLayer objLayerByCookie = getLayerByCookieKey(cookie.getKey()); // szukamy po cookie
			if (objLayerByCookie==null) {
				// The constructor marks the basic layers not generated; a refused add puts back what they were.
				boolean[] generated = wasGenerated(geomLayer, textLayer);
				objLayer = new ObjectLayer(name, codeName, geomLayer, textLayer, groupId, cookie);
				if (objLayer.geomLayer==null || objLayer.textLayer==null || objLayer.geomLayer.isZoomZero()==objLayer.textLayer.isZoomZero()) {
		        	ObjectLayersGroup objectLayersGroup = getObjectLayersGroupsMap().get(groupId);
		        	if (objectLayersGroup==null || objectLayersGroup.isZoomZero()==objLayer.isZoomZero()) {
		        		if (objectLayersGroup!=null) {
		        			String[] layers = ObjectLayers.getAllBasicLayerNames(objectLayersGroup.getObjectLayers());
			        		GimDefaultImpl.getInstance().getDocument().clearLayers(layers);
			        		objectLayersGroup.clearBoxes();
		        		}
		                put(objLayer);
		        	} else {
		        		String errorMsg = "Wszystkie warstwy obiektowe w grupie muszą posiadać zoom równy zero lub różny od zera";
			  			err = new JavaToCError(1, errorMsg, "", new Throwable());
		        		restoreGenerated(objLayer, generated);
		        		log.log(Level.CONFIG, errorMsg);
		        	}
				}
				else {
					String errorMsg = "Wszystkie warstwy podstawowe muszą posiadać zoom równy zero lub różny od zera";
		  			err = new JavaToCError(1, errorMsg, "", new Throwable());
					restoreGenerated(objLayer, generated);
					log.log(Level.CONFIG, errorMsg);
				}
			} else {
				String errorMsg = "Filtr '" + filter + "' już jest przypisane do warstwy: " + objLayerByCookie.name;
	  			err = new JavaToCError(1, errorMsg, "", new Throwable());
				log.log(Level.CONFIG, errorMsg);
			}
    	} else {
			String errorMsg = "Warstwa: " + name + " już istnieje";
  			err = new JavaToCError(1, errorMsg, "", new Throwable());
			log.log(Level.CONFIG, errorMsg);
    	}
		return err;
    }
    
	/**
	 * Does nothing when no group has the given id. Otherwise any items found with this link id and
	 * identifier are deleted from the document. Unless doDelete is set, the first stored box that
	 * intersects the boundary, when the document has a scheduler, queues a refresh job for the
	 * same item and ends the method. With no intersecting box, or no scheduler, no refresh is
	 * scheduled.
	 */
	public void refreshItems(int linkId, String id, short groupId, Boundary boundary, boolean doDelete) throws Exception {
		ObjectLayersGroup objectLayersGroup = mapObjectLayersGroupsById.get(groupId);
		if (objectLayersGroup!=null) {
			GiDocumentMapa giDocumentMapa = (GiDocumentMapa)GimDefaultImpl.getInstance().getDocument();
			GraphicsItem[] graphicsItems = giDocumentMapa.find(linkId, id, null, false, false);
			if (graphicsItems!=null && graphicsItems.length>0) {
				giDocumentMapa.deleteIdentifier(linkId, id, null);
			}
			if (!doDelete) {
				for (FlaggedBoundary flaggedBoundary : objectLayersGroup.boxes) {
					if (flaggedBoundary.intersects(boundary)) {
						JobScheduler jobScheduler = giDocumentMapa.getFetcher();
						if (jobScheduler!=null) {
							jobScheduler.refreshJob(linkId, id);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Captures the generated flags of the named layers before ObjectLayer's constructor clears
	 * them, with index 0 for geometry and 1 for text. A name with no layer yields true, which
	 * restoreGenerated never reads because it skips null layers.
	 */
	private static boolean[] wasGenerated(String geomLayer, String textLayer) {
		Layers layers = GimDefaultImpl.getInstance().getDocument().mapObjectBag.layers;
		Layer geom = layers.get(geomLayer), text = layers.get(textLayer);
		return new boolean[] { geom == null || geom.isGenerated(), text == null || text.isGenerated() };
	}

	private static void restoreGenerated(ObjectLayer objLayer, boolean[] generated) {
		if (objLayer.geomLayer!=null)
			objLayer.geomLayer.setGenerated(generated[0]);
		if (objLayer.textLayer!=null)
			objLayer.textLayer.setGenerated(generated[1]);
	}

	/**
	 * Collects the geometry and then the text layer name of each object layer, skipping nulls. For
	 * example, one member with both layers and one with only geometry gives three names; an empty
	 * collection gives an empty array.
	 */
	public static String[] getAllBasicLayerNames(Collection<ObjectLayer> objLayers) {
		List<String> list = new ArrayList<String>();
		for (ObjectLayer objLayer : objLayers) {
	        if (objLayer.geomLayer != null)
	            list.add(objLayer.geomLayer.name);
	        if (objLayer.textLayer != null)
	            list.add(objLayer.textLayer.name);
	    }
		String[] arr = new String[list.size()];
        arr = list.toArray(arr);
        return arr;
	}
    
}
