/*
 * Abstract base for a map image source identified by its name: equality and hashing go by the name
 * regardless of letter case, while subclasses supply image production for a boundary and pixel
 * size, the client cancel flags, the on state, the bounds and the GetMap URL.
 */
package gim.raster;

import gim.core.Boundary;
import gim.wms.WMSBoundingBox;

import java.net.URL;
import java.util.Locale;

public abstract class Source implements Comparable<Source> {
    /**
     * Two sources are equal when their names match with equalsIgnoreCase, so duplicates in a
     * collection are found by name alone.
     */
    @Override
    public boolean equals(Object source) {
        boolean result = false;
        if (getName().equalsIgnoreCase(((Source) source).getName())) {
            result = true;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Folds the name to root-locale upper and then lower case, so names that differ only in
        // letter case get the same hash.
        return getName().toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
    }

    public abstract void setName(String name);

    public abstract String getName();

    public abstract void produce(Boundary boundary, int width, int height);

    public abstract void invalidateClient();

    public abstract void validateClient();

    public abstract boolean isOn();

    public abstract Boundary getBoundary();

    public abstract URL getMapURL(URL baseURL, WMSBoundingBox boundingBox, int currentWidth, int currentHeight, int DPI) throws Exception;

    public abstract Boundary getMathBoundary();

}
