package gim.wms;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.wms.WmsServer;

/** J40: the layers of a WMS server as WMSProvider reads them from GetCapabilities. */
public class WMSProviderTest {

    private WmsServer server;

    @Before
    public void startServer() throws Exception {
        server = new WmsServer(0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void readsLayersOfCapabilities130() throws Exception {
        List<String> formats = new ArrayList<String>();
        List<WMSLayerSimple> layers = WMSProvider.getLayers(server.getUrl(), "EPSG:2180", formats, "1.3.0");
        assertEquals(Arrays.asList("image/png", "image/jpeg"), formats);
        assertEquals(3, layers.size());
        WMSLayerSimple roads = layers.get(1);
        assertEquals("drogi", roads.name);
        assertEquals("WMS stand-in\\Drogi", roads.title);
        assertEquals("drogi,rzeki", roads.queryableLayers);
        assertEquals("text/html", roads.wmsFeatureInfoFormat);
        assertEquals(server.getUrl() + "?", roads.wmsMapURL);
        assertEquals(4096, roads.maxWidth);
        // 1.3.0 gives the box of EPSG:2180 northing first
        assertEquals(300000, roads.boundary.xMin, 0);
        assertEquals(200000, roads.boundary.yMin, 0);
        assertEquals(700000, roads.boundary.xMax, 0);
        assertEquals(600000, roads.boundary.yMax, 0);
        // no layer offers another system
        assertEquals(0, WMSProvider.getLayers(server.getUrl(), "EPSG:4326", formats, "1.3.0").size());
    }
}
