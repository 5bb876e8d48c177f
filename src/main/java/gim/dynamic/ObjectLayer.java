/*
 * Binds a named object layer to a geometry layer and a text layer, both looked up by name in the
 * document's map object bag, plus a group id and a cookie. The constructor goes through update,
 * which marks each layer it finds as not generated; a name with no match leaves that field null.
 */
package gim.dynamic;

import gim.GimDefaultImpl;
import gim.core.Layer;
import gim.core.Layers;

public class ObjectLayer {
    public String name;
    public String codeName;
    public Layer geomLayer;
    public Layer textLayer;
    public short groupId;
    public ObjectLayerCookie cookie;
    public ObjectLayer(String name, String codeName, String geomLayer, String textLayer, short groupId, ObjectLayerCookie obj) {
        this.name = name;
        update(codeName, geomLayer, textLayer, groupId, obj);
    }
    public void update(String codeName, String geomLayer, String textLayer, short groupId, ObjectLayerCookie obj) {
        Layers layers = GimDefaultImpl.getInstance().getDocument().mapObjectBag.layers;
        this.geomLayer = layers.get(geomLayer);
        if (this.geomLayer!=null)
            this.geomLayer.setGenerated(false);
        this.textLayer = layers.get(textLayer);
        if (this.textLayer!=null)
            this.textLayer.setGenerated(false);
        this.codeName = codeName;
        this.groupId = groupId;
        this.cookie = obj;
    }
    /**
     * True if either attached layer reports zoom zero; false when both are null.
     */
    public boolean isZoomZero() {
        return (geomLayer!=null && geomLayer.isZoomZero()) ||
               (textLayer!=null && textLayer.isZoomZero());
    }
}
