package gim;

import static gim.BridgeFixture.notified;
import static gim.BridgeFixture.rgb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gim.core.Boundary;
import gim.graph.PointExt3D;
import gim.raster.Source;
import gim.raster.SourceWMS;
import gim.util.JavaToCError;
import gim.util.LineDescription;
import gim.wms.FeatureInfo;
import gim.wms.WMSDef;
import gim.wms.dialog.LayerDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javax.xml.ws.Holder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.host.Host;
import stubs.wms.WmsServer;

/** WMS layers in the document, the layers of a server, feature info; against the stand-in server. */
public class WmsJobsTest {

    /** A view whose left half lies in the rivers' box (x 400000..800000, y 150000..500000). */
    private static final double[] VIEW = {700000, 300000, 900000, 450000};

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

    /** The host's configuration lines of its n-th WMS, switched on, with one layer. */
    private static List<LineDescription> config(int n, String name, String url, String version, String format,
            String layer, String flags) {
        return Arrays.asList(new LineDescription("WMS" + n, name), new LineDescription("Active" + n, "1"),
                new LineDescription("URL" + n, url), new LineDescription("Version" + n, version),
                new LineDescription("Format" + n, format), new LineDescription("Layers_Item" + n + "_1", layer),
                new LineDescription("Layers_Flags" + n + "_1", flags));
    }

    /** The bridge with the stand-in's WMS in its document (rivers visible and queryable) and the view on VIEW. */
    private JavaToCBridge bridgeWithWms(String version) throws Exception {
        JavaToCBridge bridge = BridgeFixture.bridge();
        assertNull(bridge.insertOrUpdateWMS(config(1, "stand-in", server.getUrl(), version, "image/png", "rzeki", "3")));
        awaitFetch();
        bridge.setViewToBoundary(VIEW[0], VIEW[1], VIEW[2], VIEW[3]);
        awaitFetch();
        return bridge;
    }

    /** Waits (bounded) for the WMS fetcher's "finished" notification (13), then forgets the notifications. */
    private static void awaitFetch() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (notified(MessageNotifier.WMS_FETCHER_FINISHED_COMMUNICATION, 0)) {
                Host.clearNotifications();
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no WMS fetch finished: " + Host.notifications());
    }

    /**
     * The map as the host gets it once the WMS images are in: the repaint re-applies the view, so
     * the WMSes are fetched anew; only after that fetch is the image rendered.
     */
    private static byte[] show(JavaToCBridge bridge) throws Exception {
        Host.clearNotifications();
        bridge.repaint();
        awaitFetch();
        return BridgeFixture.awaitRender(bridge);
    }

    /** The rivers' fill (translucent blue over white). */
    private static boolean blue(int rgb) {
        return (rgb & 0xff) > (rgb >> 16 & 0xff) + 20;
    }

    private static boolean red(int rgb) {
        return (rgb >> 16 & 0xff) > 200 && (rgb & 0xff) < 80;
    }

    /** Whether column x holds a red pixel in rows from..to. */
    private static boolean redInColumn(byte[] image, int x, int from, int to) {
        for (int y = from; y <= to; y++) {
            if (red(rgb(image, x, y))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void keepsWmsInDocumentAndShowsItsImageUnderItems() throws Exception {
        JavaToCBridge bridge = bridgeWithWms("1.3.0");
        Holder<List<WMSDef>> wmses = new Holder<List<WMSDef>>();
        assertNull(bridge.getWMSArray(wmses));
        assertEquals(1, wmses.value.size());
        WMSDef wms = wmses.value.get(0);
        assertEquals(WMSDef.State.WMS_ON, wms.status);
        assertEquals(3, wms.allLayers.size());
        assertEquals(Arrays.asList("rzeki"), wms.getActiveLayersNames());

        // a red line across the middle of the view, drawn over the server's image
        assertNull(bridge.insertOrUpdateLayer("L1", "warstwa", 0xFF0000, 1, "CONTINUOUS", 0, 1));
        PointExt3D[] line = {new PointExt3D(VIEW[0], 375000, 0, (byte) 0), new PointExt3D(VIEW[2], 375000, 0, (byte) 0)};
        assertNull(bridge.insertOrUpdateEdge(null, "L1", "linia", 0, 0xFF0000, "CONTINUOUS", 1, 1, line,
                new Holder<Long>(0L), false, false, 0.0, 0, null));
        byte[] image = show(bridge);
        assertTrue(blue(rgb(image, 110, 45)));
        assertFalse(blue(rgb(image, 310, 45)));
        assertTrue(redInColumn(image, 110, 145, 155));

        // turning the layer on again adds no second copy; off removes it, and the refreshed image has no rivers
        bridge.setWMSLayerStatus(true, "stand-in", "RZEKI");
        assertEquals(1, wms.activeLayers.size());
        bridge.setWMSLayerStatus(false, "stand-in", "rzeki");
        assertTrue(wms.activeLayers.isEmpty());
        assertNull(bridge.updateWMSStatus("stand-in", 1, 1));
        awaitFetch();
        assertFalse(blue(rgb(show(bridge), 110, 45)));

        // the WMS switched off shows nothing, though its layer is on again
        bridge.setWMSLayerStatus(true, "stand-in", "rzeki");
        assertEquals(Arrays.asList("rzeki"), wms.getActiveLayersNames());
        assertNull(bridge.updateWMSStatus("stand-in", 1, 0));
        assertEquals(WMSDef.State.WMS_OFF, wms.status);
        awaitFetch();
        assertEquals(0xFFFFFF, rgb(show(bridge), 110, 45));
        assertEquals(1, bridge.updateWMSStatus("inny", 1, 1).getGeoInfoCode());

        // removal ignores case
        assertNull(bridge.removeWMS("STAND-IN"));
        assertNull(bridge.getWMSArray(wmses));
        assertTrue(wmses.value.isEmpty());

        // a server whose capabilities give no layers (a version not read) is kept by its name, with none
        assertNull(bridge.insertOrUpdateWMS(config(1, "stary", server.getUrl(), "1.0.0", "image/png", "rzeki", "3")));
        awaitFetch();
        assertNull(bridge.getWMSArray(wmses));
        assertEquals("stary", wmses.value.get(0).name);
        assertTrue(wmses.value.get(0).allLayers.isEmpty());
    }

    /** A refresh while the image thread still runs fetches the sources it asks for. */
    @Test
    public void insertingTwoWmsesFetchesBoth() throws Exception {
        JavaToCBridge bridge = BridgeFixture.bridge();
        WmsServer second = new WmsServer(0);
        second.start();
        try {
            List<LineDescription> both = new ArrayList<LineDescription>(
                    config(1, "pierwszy", server.getUrl(), "1.1.1", "image/png", "drogi", "1"));
            both.addAll(config(2, "drugi", second.getUrl(), "1.3.0", "image/jpeg", "granice", "1"));
            assertNull(bridge.insertOrUpdateWMS(both));
            awaitFetch();
        } finally {
            second.stop();
        }
        assertEquals(2, bridge.getDocument().mapObjectBag.wmsSources.size());
        for (Source source : bridge.getDocument().mapObjectBag.wmsSources) {
            assertNotNull(source.getName(), ((SourceWMS) source).getRaster());
        }
    }

    @Test
    public void queriesLayersOfServerWithoutDocument() throws Exception {
        Holder<List<LayerDescription>> layers = new Holder<List<LayerDescription>>();
        Holder<List<String>> formats = new Holder<List<String>>();
        assertNull(JavaToCBridge.getWMSAvailableLayers(server.getUrl(), WmsServer.CRS, layers, formats, "1.1.1"));
        assertEquals(Arrays.asList("image/png", "image/jpeg"), formats.value);
        assertEquals(3, layers.value.size());
        LayerDescription rivers = layers.value.get(2);
        assertEquals("rzeki", rivers.getName());
        assertEquals("WMS stand-in\\Rzeki", rivers.getDescription());
        assertEquals(3, rivers.index);
        assertEquals("drogi,rzeki", rivers.allQueryableLayers);
        assertEquals(server.getUrl() + "?", rivers.wmsMapURL);
        // 1.1.1 gives x first
        assertEquals(400000, rivers.getBoundary().xMin, 0);
        assertEquals(500000, rivers.getBoundary().yMax, 0);
        // no layer in another system
        assertNull(JavaToCBridge.getWMSAvailableLayers(server.getUrl(), "EPSG:4326", layers, formats, "1.1.1"));
        assertTrue(layers.value.isEmpty());
        // no WMS at the address: an error and empty lists
        String wrong = "http://127.0.0.1:" + server.getPort() + "/inny";
        JavaToCError error = JavaToCBridge.getWMSAvailableLayers(wrong, WmsServer.CRS, layers, formats, "1.1.1");
        assertEquals("Błędny adres serwisu WMS", error.getError());
        assertTrue(layers.value.isEmpty() && formats.value.isEmpty());

        // the box of one layer; 1.3.0 gives EPSG:2180 northing first
        Holder<Boundary> box = new Holder<Boundary>();
        assertNull(JavaToCBridge.getWMSLayerBoundary(server.getUrl(), WmsServer.CRS, "drogi", box, "1.3.0"));
        assertEquals(300000, box.value.xMin, 0);
        assertEquals(200000, box.value.yMin, 0);
        assertEquals(700000, box.value.xMax, 0);
        assertEquals(600000, box.value.yMax, 0);
        assertNull(JavaToCBridge.getWMSLayerBoundary(server.getUrl(), WmsServer.CRS, "Drogi", box, "1.3.0"));
        assertNull(box.value);
        assertEquals(1, JavaToCBridge.getWMSLayerBoundary(wrong, WmsServer.CRS, "drogi", box, "1.3.0").getGeoInfoCode());
    }

    /** The map point the server read from the query ("x=... y=..." on the first line). */
    private static double[] point(FeatureInfo info) throws Exception {
        Scanner s = new Scanner(new String(info.getInfo(), "UTF-8").replace("x=", "").replace("y=", "")).useLocale(Locale.ROOT);
        return new double[] {s.nextDouble(), s.nextDouble()};
    }

    @Test
    public void getsFeatureInfoAtMapPoint() throws Exception {
        JavaToCBridge bridge = bridgeWithWms("1.1.1");
        Holder<List<FeatureInfo>> infos = new Holder<List<FeatureInfo>>();
        assertNull(bridge.getFeatureInfo("", "text/plain", 750000, 400000, infos));
        assertEquals(1, infos.value.size());
        FeatureInfo info = infos.value.get(0);
        assertEquals("stand-in", info.getWmsName());
        assertTrue(new String(info.getInfo(), "UTF-8").contains("rzeki: Rzeki"));
        // the server got the pixel of the point in the view's box (one pixel is ~500 m)
        double[] p = point(info);
        assertEquals(750000, p[0], 600);
        assertEquals(400000, p[1], 600);
        // the WMS by name, in its own format when none is given
        assertNull(bridge.getFeatureInfo("stand-in", null, 850000, 400000, infos));
        assertEquals("text/html", infos.value.get(0).getFormat());

        // a second WMS whose server is gone: its failure is kept (code 3), the other's answer too
        WmsServer gone = new WmsServer(0);
        String goneUrl = gone.getUrl() + "?";
        gone.start();
        gone.stop();
        Holder<List<WMSDef>> wmses = new Holder<List<WMSDef>>();
        assertNull(bridge.getWMSArray(wmses));
        List<LayerDescription> rivers = wmses.value.get(0).activeQueryableLayers;
        assertNull(bridge.insertOrUpdateWMS(new WMSDef("gone", WmsServer.CRS, "1.1.1", goneUrl, goneUrl, "text/plain",
                "rzeki", "image/png", goneUrl, WMSDef.State.WMS_OFF, 1, rivers, rivers, rivers,
                new Boundary(0, 0, 1e6, 1e6), 0, 0, 0, 0, false)));
        JavaToCError error = bridge.getFeatureInfo("", "text/plain", 750000, 400000, infos);
        assertEquals(3, error.getGeoInfoCode());
        assertEquals(1, infos.value.size());
        assertEquals("stand-in", infos.value.get(0).getWmsName());
    }
}
