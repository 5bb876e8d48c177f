/*
 * Identifies a map object layer by filter and link id; for example, filter "roads" with linkId 3
 * gives the key "roads-3".
 */
package gim.dynamic;

public class MapObjectLayerCookie extends ObjectLayerCookie {
    public String filter = "";
    public int    linkId = 0;
    
    public MapObjectLayerCookie(String filter, int linkId) {
        this.filter = filter;
        this.linkId = linkId;
    }
    
    @Override
    public String getKey() {
        return filter + "-" + linkId;
    }
}
