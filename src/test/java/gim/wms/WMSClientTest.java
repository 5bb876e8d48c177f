package gim.wms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import gim.core.Boundary;
import gim.raster.SourceWMS;
import gim.wms.dialog.LayerDescription;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.wms.WmsServer;

/** J39: WMSClient fetches the GetMap image of a box, as SourceWMS asks for it. */
public class WMSClientTest {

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

    private BufferedImage getMap(String version, WMSBoundingBox box) throws Exception {
        List<LayerDescription> active = new ArrayList<LayerDescription>(Arrays.asList(
                new LayerDescription("rzeki", "Rzeki", true, false, 1)));
        WMSDef def = new WMSDef("stand-in", WmsServer.CRS, version, server.getUrl() + "?", server.getUrl() + "?",
                "text/plain", "drogi,rzeki", "image/png", server.getUrl(), WMSDef.State.WMS_ON, 0, active,
                active, new ArrayList<LayerDescription>(), new Boundary(0, 0, 1e6, 1e6), 0, 0, 0, 0, false);
        SourceWMS source = new SourceWMS(null, def);
        return (BufferedImage) source.getClient().getMapImage(def.imageFormat, box, source, 200, 100, 0);
    }

    @Test
    public void getsImageOfRequestedBox() throws Exception {
        // the left half is inside the rivers' box (400000..800000 x 150000..500000), the right half outside
        BufferedImage inside = getMap("1.1.1", new WMSBoundingBox(WmsServer.CRS, 700000, 300000, 900000, 400000));
        assertEquals(200, inside.getWidth());
        assertEquals(100, inside.getHeight());
        assertNotEquals(0, inside.getRGB(55, 55) >>> 24);
        assertEquals(0, inside.getRGB(155, 55) >>> 24);
        // the same box asked in 1.3.0 (axes swapped on both sides) gives the same picture
        BufferedImage same = getMap("1.3.0", new WMSBoundingBox(WmsServer.CRS, 700000, 300000, 900000, 400000));
        assertEquals(inside.getRGB(55, 55), same.getRGB(55, 55));
        assertEquals(0, same.getRGB(155, 55) >>> 24);
        BufferedImage other = getMap("1.1.1", new WMSBoundingBox(WmsServer.CRS, 0, 0, 100000, 50000));
        assertEquals(0, other.getRGB(55, 55) >>> 24);
    }
}
