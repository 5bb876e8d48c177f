package gim;

import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;

import gim.adapter.MapObjectBag;
import gim.core.FlaggedBoundary;
import gim.graph.GraphicsItem;
import gim.graph.PointExt3D;
import gim.meta.GraphicsBaseHeader;
import gim.util.JavaToCError;

import javax.xml.ws.Holder;

import stubs.host.Host;

/**
 * Test helper: does the host's part once per JVM (stand-in library loaded, bridge constructed and
 * initialized on the shipped run folder, view sized) and gives each test a fresh empty document.
 */
public final class BridgeFixture {
    public static final int WIDTH = 400;
    public static final int HEIGHT = 300;
    private static JavaToCBridge bridge;

    private BridgeFixture() {
    }

    /** The started bridge, with a new empty document and no notifications kept. */
    public static synchronized JavaToCBridge bridge() throws Exception {
        if (bridge == null) {
            String lib = new File(System.getProperty("gim.host.lib", "target/libgimhost.so")).getAbsolutePath();
            MapaAccess.getInstance().setDllLocation(lib);
            MapaAccess.getInstance().loadDll();
            MessageNotifier.getInstance().setDllLocation(lib);
            MessageNotifier.getInstance().loadDll();
            bridge = new JavaToCBridge();
            if (bridge.initialize(new File("run").getAbsolutePath()) != null) {
                throw new IllegalStateException("initialize failed");
            }
            bridge.componentResized(WIDTH, HEIGHT);
        }
        File doc = File.createTempFile("gim", ".db");
        bridge.newDocument(doc.getAbsolutePath(), new Holder<GraphicsBaseHeader>(), "test", "EPSG:2180");
        bridge.getImageAsByteArray(); // the new document's first paint sets the default view
        bridge.setViewToBoundary(0, 0, 1000, 750);
        Host.clearNotifications();
        return bridge;
    }

    /**
     * The view rendered anew, as the host gets it: the first call starts the background render,
     * the next call, once that render has ended, gives it.
     */
    public static byte[] render(JavaToCBridge bridge) throws Exception {
        bridge.repaint();
        return awaitRender(bridge);
    }

    /** With a render pending: starts it, waits (bounded) for its end and gives the image. */
    public static byte[] awaitRender(JavaToCBridge bridge) throws Exception {
        bridge.getImageAsByteArray();
        Field thread = MapObjectBag.class.getDeclaredField("renderingThread");
        thread.setAccessible(true);
        Thread rendering = (Thread) thread.get(bridge.getDocument().mapObjectBag);
        if (rendering != null) {
            rendering.join(10000);
        }
        return bridge.getImageAsByteArray();
    }

    /** Whether the host has received a notification with the code (issuingTool). */
    public static boolean notified(int tool) {
        for (Host.Notification n : Host.notifications()) {
            if (n.issuingTool == tool) {
                return true;
            }
        }
        return false;
    }

    /** Whether the host has received a notification with the code (issuingTool) and handent. */
    public static boolean notified(int tool, long handent) {
        for (Host.Notification n : Host.notifications()) {
            if (n.issuingTool == tool && n.cHandent == handent) {
                return true;
            }
        }
        return false;
    }

    /** The code of a returned error, null counting as 0. */
    public static int code(JavaToCError e) {
        return e == null ? 0 : e.getGeoInfoCode();
    }

    /** Pixel (x, y) of the host's 3-byte BGR image as 0xRRGGBB. */
    public static int rgb(byte[] bgr, int x, int y) {
        int i = (y * WIDTH + x) * 3;
        return (bgr[i + 2] & 0xFF) << 16 | (bgr[i + 1] & 0xFF) << 8 | bgr[i] & 0xFF;
    }

    /** The view's map window. */
    public static FlaggedBoundary view(JavaToCBridge bridge) {
        Holder<FlaggedBoundary> h = new Holder<FlaggedBoundary>();
        assertNull(bridge.getSreenWindow(h));
        return h.value;
    }

    /** A left click as the host sends it: move, press, release. */
    public static void click(JavaToCBridge bridge, int x, int y) {
        bridge.mouseMoved(x, y);
        bridge.mousePressed(true, false, false, x, y);
        bridge.mouseReleased(true, false, x, y);
    }

    /** The item of the handent, or null when there is none. */
    public static GraphicsItem entity(JavaToCBridge bridge, long handent) {
        Holder<GraphicsItem> item = new Holder<GraphicsItem>();
        bridge.getEntity(handent, item, new Holder<Integer>());
        return item.value;
    }

    /** Points (x, y, 0) from the coordinates x0, y0, x1, y1, ... */
    public static PointExt3D[] points(double... xy) {
        PointExt3D[] p = new PointExt3D[xy.length / 2];
        for (int i = 0; i < p.length; i++) {
            p[i] = new PointExt3D(xy[2 * i], xy[2 * i + 1], 0, (byte) 0);
        }
        return p;
    }

    interface HostCall {
        void run() throws Exception;
    }

    /** What the host stand-in logged (on stderr) while call ran. */
    public static String hostLog(HostCall call) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            call.run();
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }
}
