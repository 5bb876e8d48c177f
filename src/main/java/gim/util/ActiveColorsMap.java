package gim.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Extension of HashMap class in order to define another attribute telling
 * whether the given color mapping is active.
 */
public class ActiveColorsMap extends HashMap<Integer, Integer> {

    /**
     * Indicates whether this color mapping is active.
     */
    public boolean isActive = false;

    /**
     * Empty constructor .
     */
    public ActiveColorsMap() {
    }

    /**
     * Builds the Map with all defined colors.
     *
     * @param colorsMapping map holds the defined colors.
     */
    public ActiveColorsMap( Map<Integer, Integer> colorsMapping ) {
        // copying all color mappings
        for ( Integer key : colorsMapping.keySet() ) {
            // Entries are copied, so later changes to colorsMapping are not seen here. isActive
            // stays false.
            put( key, colorsMapping.get( key ) );
        }
    }
}
