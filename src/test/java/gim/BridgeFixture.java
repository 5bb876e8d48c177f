package gim;

import java.io.File;

import gim.meta.GraphicsBaseHeader;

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
     * the repaint notification (10, REQUEST_REPAINT 11) says it is done, the next call gives it.
     */
    public static byte[] render(JavaToCBridge bridge) throws InterruptedException {
        bridge.repaint();
        Host.clearNotifications();
        bridge.getImageAsByteArray();
        for (int i = 0; i < 200 && !repaintRequested(); i++) {
            Thread.sleep(50);
        }
        return bridge.getImageAsByteArray();
    }

    private static boolean repaintRequested() {
        for (Host.Notification n : Host.notifications()) {
            if (n.issuingTool == 10 && n.cHandent == 11) {
                return true;
            }
        }
        return false;
    }
}
