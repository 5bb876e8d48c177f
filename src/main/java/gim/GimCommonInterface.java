/*
 * Declares what a graphics component offers: its graphics definition and document, item lookup by
 * type and name, integer-keyed properties, paired switches for sorting and line width, layer and
 * WMS status updates, and queries that hand results back through Holder out-parameters.
 */
package gim;

import gim.graph.BaseGraphicsDef;
import gim.graph.GraphicsItem;
import gim.meta.GiDocument;
import gim.util.JavaToCError;
import java.awt.geom.Point2D;
import java.util.List;
import javax.xml.ws.Holder;

public interface GimCommonInterface {
    
    public BaseGraphicsDef getGraphicsDef();
    
    public GiDocument getDocument();
    
    public GraphicsItem[] find(int type, String name);
    
    public JavaToCError setProperty(int propertyName, int newValue);
    
    public int getProperty(int propertyName);
    
    public void disableSort();
    
    public void enableSort();
    
    public void disableLineWidth();
    
    public void enableLineWidth();
    
    public void setCursorSelectionSize(int value);
    
    public int getCursorSelectionSize();
    
    public void setSRS(String srs);
    
    public JavaToCError updateStatus(String layerName, int mask, int status);
    
    public JavaToCError updateWMSStatus(String wmsName, int mask, int status);
    
    /**
     * The names come back in resultHolder; the return value carries only a JavaToCError status,
     * and the raw Holder leaves the result untyped.
     */
    public JavaToCError getLayerNamesArray(boolean onlyLayersOn, boolean onlyLayersWithEntities, int filteredTypes, Holder resultHolder);
    
    public void getAllItemsColors(Holder<List<Integer>> vector);
    
    /**
     * Nothing is returned; callers read the points from resultPoints.value after the call.
     */
    public void getHullPoints(double minx, double miny, String[] layers, double precision, Holder<Point2D.Double[]> resultPoints);
    
    public boolean isPrinting();
    
}
