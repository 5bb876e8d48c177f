package gim.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper class to manage layers, keyed by upper-cased layer name.
 * 
 */
public class Layers implements Serializable {

    private static final long serialVersionUID = -3945540769927107411L;

    /**
     * Live view of the layers held in the map.
     */
    public transient Collection<Layer> values;

    /**
     * Main data implementation, retrieved by upper-cased {@link Layer#name} key.
     */
    private Map<String, Layer> map = new HashMap<String, Layer>();

    /**
     * Predefined layer
     */
    private Layer defaultLayer;

    /**
     * Currently selected layer.
     */
    private Layer currentLayer;

    /**
     * Null entries are skipped, and of two layers whose names match ignoring case, the later one
     * wins.
     */
    public Layers(Collection<Layer> mlayers) {
        // This runs first so the map, the values view and the default layer exist before add is
        // called.
        this();
        if (mlayers != null) {
            Iterator<Layer> it = mlayers.iterator();
            while (it.hasNext()) {
                add(it.next());
            }
        }
    }

    public Layers(Layer[] mlayers) {
        this();
        if (mlayers != null)
            for (int i = 0; i < mlayers.length; i++) {
                add(mlayers[i]);
            }
    }

    /**
     * No elements added, only a fresh default layer which is also current.
     */
    public Layers() {
        // This is a live view of the map, so it shows layers added later.
        this.values = map.values();
        // The default layer is kept outside the map: get("0") and contains("0") find nothing
        // unless a layer named "0" is added.
        defaultLayer = new Layer();
        currentLayer = defaultLayer;
    }

    public void add(Layer layer) {
        if (layer != null) {
            // Keys come from the default-locale toUpperCase. A layer with the same upper-cased
            // name replaces the earlier one.
            map.put(layer.name.toUpperCase(), layer);
        }
    }

    public boolean contains(String id) {
        // The id must not be null, because it is upper-cased before lookup.
        return map.containsKey(id.toUpperCase());
    }

    /**
     * Return to default if not found
     * @param id
     */
    public void setCurrent(String id) {
        Layer l = map.get(id.toUpperCase());
        // An unknown id falls back to the default layer instead of leaving the old current layer.
        currentLayer = l != null ? l : defaultLayer;
    }

    /**
     * Direct get
     * @param id
     * @return layer or null if not found
     */
    public Layer get(String id) {
        return map.get(id.toUpperCase());
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public Layer getDefaultLayer() {
        return defaultLayer;
    }

    public Layer getCurrentLayer() {
        return currentLayer;
    }

    public int size() {
        return map.size();
    }

    /**
     * Unlike setDefault(String), this accepts any layer, even one not held in the map.
     */
    public void setDefaultLayer(Layer defaultLayer) {
        this.defaultLayer = defaultLayer;
    }

    public void setCurrentLayer(Layer currentLayer) {
        this.currentLayer = currentLayer;
    }

    /**
     * Set new default layer, skip setting if not found.
     * 
     * @param layerName
     */
    public void setDefault(String layerName) {
        Layer l = map.get(layerName.toUpperCase());
        // An unknown name keeps the previous default.
        defaultLayer = l != null ? l : defaultLayer;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.values = map.values();
    }

}
