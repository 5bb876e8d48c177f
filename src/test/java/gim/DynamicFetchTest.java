package gim;

import static gim.BridgeFixture.notified;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gim.adapter.GeometryList;
import gim.core.FlaggedBoundary;
import gim.dynamic.JobScheduler;
import gim.dynamic.MapObjectLayerCookie;
import gim.dynamic.ObjectLayer;
import gim.dynamic.ObjectLayerCookie;
import gim.graph.GraphicsItem;
import gim.meta.ExtendedMetaInfo;
import gim.print.IAppPrintoutControl.NotifyType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.ws.Holder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import stubs.host.Host;

/** The dynamic fetcher asks the host's database for the objects of the view. */
public class DynamicFetchTest {

    /** Covers tearDown too, which switches the fetcher off: a hang there ends the test, not the run. */
    @Rule
    public final Timeout timeout = Timeout.seconds(30);

    private static final int LINK = 7;

    /**
     * The host's database: one symbol per object layer (filter = identifier, on layer "G" + filter)
     * at the middle of each box a JobFetch asks for, or at (100,100) when one identifier is asked.
     */
    private static final class Db implements Host.Fetcher {
        final JavaToCBridge bridge;
        final List<FlaggedBoundary> boxes = Collections.synchronizedList(new ArrayList<FlaggedBoundary>());
        final List<String> identifiers = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch go = new CountDownLatch(1);

        Db(JavaToCBridge bridge) {
            this.bridge = bridge;
        }

        public void fetchObjects(Object[] jobs, List<Object> out) {
            try {
                go.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            for (Object o : jobs) {
                JobScheduler.JobFetch job = (JobScheduler.JobFetch) o;
                for (ObjectLayerCookie c : job.layerBoundary.getCookies()) {
                    MapObjectLayerCookie cookie = (MapObjectLayerCookie) c;
                    for (FlaggedBoundary b : job.layerBoundary.getBoundaries()) {
                        boxes.add(b);
                        put(cookie.linkId, cookie.filter, (b.xMin + b.xMax) / 2, (b.yMin + b.yMax) / 2, out);
                    }
                }
            }
        }

        public void fetchIdentifier(int sectionId, String identifier, List<Object> out) {
            identifiers.add(sectionId + "/" + identifier);
            put(sectionId, identifier, 100, 100, out);
        }

        void put(int linkId, String identifier, double x, double y, List<Object> out) {
            bridge.insertOrUpdateSymbol(new ExtendedMetaInfo(linkId, 1, 0, 0, 1, 0, 0, identifier, 0, 0), "G" + identifier,
                    "obj", 1, 0, "POINT", 1, 1, 0, x, y, null, new Holder<Long>(0L), (GeometryList) (Object) out);
        }
    }

    private JavaToCBridge bridge;

    @After
    public void tearDown() {
        Host.fetcher = null;
        if (bridge != null) {
            bridge.setProperty(GimDefaultImpl.PROPERTY_FETCHER_ON, 0);
            bridge.activateDynamicFetcher(false);
        }
    }

    /** Starts the fetcher with one object layer per filter (group id per filter) and fetches the view. */
    private Db start(String... filters) throws Exception {
        bridge = BridgeFixture.bridge();
        for (int i = 0; i < filters.length; i++) {
            String f = filters[i];
            bridge.insertOrUpdateLayer("G" + f, "", 0xff0000, 1, "CONTINUOUS", 5000, 1);
            bridge.insertOrUpdateLayer("T" + f, "", 0xff0000, 1, "CONTINUOUS", 5000, 1);
            assertNull(bridge.insertObjectLayer("O" + f, "code", "G" + f, "T" + f, (short) (i + 1), f, LINK));
        }
        Db db = new Db(bridge);
        Host.fetcher = db;
        bridge.activateDynamicFetcher(true);
        assertNull(bridge.setProperty(GimDefaultImpl.PROPERTY_FETCHER_ON, 1));
        bridge.setViewToBoundary(0, 0, 1000, 750);
        Host.clearNotifications();
        db.go.countDown();
        return db;
    }

    private GraphicsItem.Symbol[] find(String identifier) {
        Holder<GraphicsItem[]> h = new Holder<GraphicsItem[]>();
        bridge.find(LINK, identifier, null, h);
        List<GraphicsItem.Symbol> l = new ArrayList<GraphicsItem.Symbol>();
        for (GraphicsItem i : h.value) {
            l.add((GraphicsItem.Symbol) i);
        }
        return l.toArray(new GraphicsItem.Symbol[0]);
    }

    private GraphicsItem.Symbol[] awaitItems(String identifier) throws InterruptedException {
        for (int i = 0; i < 200 && find(identifier).length == 0; i++) {
            Thread.sleep(25);
        }
        return find(identifier);
    }

    @Test
    public void fetcherAsksHostForViewAndPutsItsItemsOnMap() throws Exception {
        Db db = start("F");
        assertEquals(1, bridge.insertObjectLayer("O2", "code", "GF", "TF", (short) 1, "F", LINK).getGeoInfoCode());

        GraphicsItem.Symbol[] items = awaitItems("F");
        assertEquals(1, items.length);
        for (int i = 0; i < 200 && !notified(MessageNotifier.PRINTOUT_CONTROL_COMMUNICATION, NotifyType.REQUEST_REPAINT.getValue()); i++) {
            Thread.sleep(25);
        }
        assertTrue(notified(MessageNotifier.PRINTOUT_CONTROL_COMMUNICATION, NotifyType.REQUEST_REPAINT.getValue()));
        // One box: the view grown by 11% on each side, so the item lands at its middle.
        FlaggedBoundary box = db.boxes.get(0);
        assertEquals(1, db.boxes.size());
        assertTrue(box.xMin < 0 && box.yMin < 0 && box.xMax > 1000 && box.yMax > 750);
        assertEquals("GF", items[0].layer.name);
        assertEquals((box.xMin + box.xMax) / 2, items[0].x, 1e-6);

        Holder<List<ObjectLayer>> setUp = new Holder<List<ObjectLayer>>();
        assertNull(bridge.getDynamicFetcherSetUp(setUp));
        assertEquals(1, setUp.value.size());
        assertEquals("TF", setUp.value.get(0).textLayer.name);

        // Deleting the object layer takes its items off the map.
        assertNull(bridge.deleteObjectLayer("OF"));
        assertEquals(0, find("F").length);
        assertNull(bridge.getDynamicFetcherSetUp(setUp));
        assertEquals(0, setUp.value.size());
    }

    /** The fetcher switched off right after a pan, before its job is taken, returns. */
    @Test
    public void switchingFetcherOffRightAfterPanReturns() throws Exception {
        start("P");
        assertEquals(1, awaitItems("P").length);
        JobScheduler fetcher = bridge.getDocument().getFetcher();
        for (int i = 1; i <= 20; i++) {
            // The dispatcher waits for this lock, so the fetcher mostly goes off before it takes the pan's job.
            synchronized (fetcher) {
                bridge.setViewToBoundary(2000 * i, 0, 2000 * i + 1000, 750);
            }
            assertNull(bridge.setProperty(GimDefaultImpl.PROPERTY_FETCHER_ON, 0));
            assertNull(bridge.setProperty(GimDefaultImpl.PROPERTY_FETCHER_ON, 1));
        }
    }

    @Test
    public void refreshAndDeleteFetchedItems() throws Exception {
        Db db = start("A", "B");
        assertEquals(1, awaitItems("A").length);
        assertEquals(1, awaitItems("B").length);

        // Refresh: the old items go, the host's items for the identifier come, synchronously.
        assertNull(bridge.refreshDynamicObjItems(LINK, "A", (short) 1, 0, 0, 10, 10, false));
        assertEquals(Collections.singletonList(LINK + "/A"), db.identifiers);
        GraphicsItem.Symbol[] a = find("A");
        assertEquals(1, a.length);
        assertEquals(100, a[0].x, 1e-6);
        // With delete the items go and the host is not asked.
        assertNull(bridge.refreshDynamicObjItems(LINK, "A", (short) 1, 0, 0, 10, 10, true));
        assertEquals(1, db.identifiers.size());
        assertEquals(0, find("A").length);

        assertNull(bridge.refreshDynamicObjItems(LINK, "A", (short) 1, 0, 0, 10, 10, false));
        assertEquals(1, find("A").length);
        // Deleting by group takes the group's items and fetched boxes: a refresh no longer asks.
        assertNull(bridge.deleteItemsFromObjectLayers((short) 1));
        assertEquals(0, find("A").length);
        assertEquals(1, find("B").length);
        assertNull(bridge.refreshDynamicObjItems(LINK, "A", (short) 1, 0, 0, 10, 10, false));
        assertEquals(2, db.identifiers.size());
        assertNull(bridge.deleteItemsFromObjectLayers());
        assertEquals(0, find("B").length);
    }
}
