package gim;

import gim.graph.BaseGraphicsDef;
import gim.graph.GraphicsItem;
import gim.meta.GiDocument;

/**
 * Gives access to the graphics definition and the document, and finds items by type and name.
 */
public interface GimCommonInterface {
    
    public BaseGraphicsDef getGraphicsDef();
    
    public GiDocument getDocument();
    
    public GraphicsItem[] find(int type, String name);
    
}
