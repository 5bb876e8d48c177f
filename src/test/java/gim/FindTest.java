/*
 * Exercises the bridge's lookup calls against a document built in each test from two layers,
 * closed-square edges and point symbols, each insert handing back its handent through a Holder.
 * The first test tags items with host keys through meta and checks that find, isObjectOnMap,
 * getEntity and filterItemHandents return the expected handents, with code 3 for keys or handents
 * that match nothing. The second test inserts untagged items and checks the rectangle and polygon
 * queries, layer and type filtering, the outline hull and the map boundary. Results are compared
 * as handent sets, so the order in which the bridge returns items never matters.
 */
package gim;

import static gim.BridgeFixture.code;
import static gim.BridgeFixture.points;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import gim.core.Boundary;
import gim.core.Layer;
import gim.graph.GraphicsItem;
import gim.graph.PointExt2D;
import gim.graph.PointExt3D;
import gim.meta.ExtendedMetaInfo;
import gim.meta.MainMetaInfo;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.xml.ws.Holder;

import org.junit.Test;

/** Finding by the host's keys, spatial queries and outline. */
public class FindTest {

    /** Host keys: link, object id, additional id 1, segment 0, type OBJECT, identifier, counter. */
    static ExtendedMetaInfo meta(int link, long objectId, String identifier, int counter) {
        // The other numeric keys are fixed, so items made through this helper differ only in link,
        // object id, identifier and counter, which are the keys the lookups below tell apart.
        return new ExtendedMetaInfo(link, objectId, 1, 0, MainMetaInfo.GiType.OBJECT.getValue(), 0, 0, identifier, counter, 0);
    }

    static void layer(JavaToCBridge b, String name) {
        // A null result means success, so a failed layer insert stops the test before any item is
        // placed on that layer.
        assertNull(b.insertOrUpdateLayer(name, "", 0xFF0000, 1, "CONTINUOUS", 0, 1));
    }

    /** A closed square of edges from (x,y) with the given side. */
    static long square(JavaToCBridge b, MainMetaInfo meta, String layer, double x, double y, double side) {
        // The Holder receives the handent the bridge assigns, and that value is what the helper
        // returns.
        Holder<Long> h = new Holder<Long>(0L);
        // Five points, the last repeating the first, close the outline; for example x=100, y=100,
        // side=200 gives corners (100,100), (300,100), (300,300) and (100,300), which
        // spatialQueriesAndOutline expects back from the hull.
        PointExt3D[] pts = points(x, y, x + side, y, x + side, y + side, x, y + side, x, y);
        assertNull(b.insertOrUpdateEdge(meta, layer, "", 1, 0x0000FF, "CONTINUOUS", 1, 1, pts, h, false, false, 0.0, 0, null));
        return h.value;
    }

    static long symbol(JavaToCBridge b, MainMetaInfo meta, String layer, double x, double y) {
        Holder<Long> h = new Holder<Long>(0L);
        // The insert must report no error, and the new handent is read back from the Holder.
        assertNull(b.insertOrUpdateSymbol(meta, layer, "", 1, 0x00FF00, "KWADRAT", 1, 1, 0, x, y, 0.0, h, null));
        return h.value;
    }

    private static HashSet<Long> handents(GraphicsItem[] items) {
        // A set ignores order and duplicates, so assertions compare only which handents came back.
        HashSet<Long> set = new HashSet<Long>();
        for (GraphicsItem item : items) {
            set.add(item.handent);
        }
        return set;
    }

    private static HashSet<Long> set(Long... handents) {
        return new HashSet<Long>(Arrays.asList(handents));
    }

    @Test
    public void findsAndIdentifiesByHostKeys() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        layer(b, "L1");
        layer(b, "L2");
        long edge = square(b, meta(7, 42, "ID1", 1), "L1", 100, 100, 200);
        long sym = symbol(b, meta(7, 43, "ID2", 2), "L2", 500, 500);
        long other = symbol(b, meta(8, 44, "ID3", 1), "L2", 600, 600);

        Holder<GraphicsItem[]> found = new Holder<GraphicsItem[]>();
        assertEquals(0, code(b.find(7, "ID1", 1, found)));
        assertEquals(set(edge), handents(found.value));
        // ID2 exists only with counter 2, so asking for counter 1 succeeds with code 0 and an
        // empty array rather than an error code.
        assertEquals(0, code(b.find(7, "ID2", 1, found)));
        assertEquals(0, found.value.length);
        // Link 7, object id 42, additional id 1 and segment 0 match the edge's keys; the same keys
        // with type DESCRIPTION match nothing, because the helper made every item with type
        // OBJECT.
        assertEquals(0, code(b.find(7, 42L, 1L, 0, MainMetaInfo.GiType.OBJECT, found)));
        assertEquals(set(edge), handents(found.value));
        assertEquals(0, code(b.find(7, 42L, 1L, 0, MainMetaInfo.GiType.DESCRIPTION, found)));
        assertEquals(0, found.value.length);
        // Asking by link alone returns both items with link 7 and leaves out the symbol with link
        // 8.
        assertEquals(0, code(b.find(found, 7)));
        assertEquals(set(edge, sym), handents(found.value));
        // Here the object id is passed as text, and "43" picks the symbol made with object id 43.
        assertEquals(set(sym), handents(b.find(7, "43")));
        Holder<Object> one = new Holder<Object>();
        // Finding by handent fills a generic Holder with the item; an unknown handent gives code 3
        // and leaves the Holder null.
        assertEquals(0, code(b.find(other, one)));
        assertEquals(other, ((GraphicsItem) one.value).handent);
        assertEquals(3, code(b.find(99999L, one)));
        assertNull(one.value);

        // A null result means the object is on the map; ID3 exists only under link 8, and no item
        // has object id 45, so both of those checks give code 3.
        assertNull(b.isObjectOnMap(7, "ID2", 2, false));
        assertEquals(3, code(b.isObjectOnMap(7, "ID3", 1, false)));
        assertNull(b.isObjectOnMap(8, 44L, MainMetaInfo.GiType.OBJECT.getValue(), false));
        assertEquals(3, code(b.isObjectOnMap(8, 45L, MainMetaInfo.GiType.OBJECT.getValue(), false)));
        assertNull(b.isObjectOnMap(edge, false));
        assertEquals(3, code(b.isObjectOnMap(99999L, false)));

        Holder<GraphicsItem> item = new Holder<GraphicsItem>();
        Holder<Integer> type = new Holder<Integer>();
        // The reported type is 1 for the symbol and 2 for the edge, and an unknown handent gives a
        // nonzero code.
        assertEquals(0, code(b.getEntity(sym, item, type)));
        assertEquals(sym, item.value.handent);
        assertEquals(1, (int) type.value);
        assertEquals(0, code(b.getEntity(edge, item, type)));
        assertEquals(2, (int) type.value);
        assertNotEquals(0, code(b.getEntity(99999L, item, type)));

        Holder<List<Long>> list = new Holder<List<Long>>();
        // Null criteria are not applied, so only the layer name picks here, and the result is both
        // symbols on L2.
        assertNull(b.filterItemHandents(null, null, null, null, "L2", list));
        assertEquals(set(sym, other), new HashSet<Long>(list.value));
        // Only the type is given, and the square comes back as an EDGE_2D item.
        assertNull(b.filterItemHandents(GraphicsItem.Type.EDGE_2D.getValue(), null, null, null, null, list));
        assertEquals(set(edge), new HashSet<Long>(list.value));
        // Only the green symbols match the colour, and the empty layer name does not exclude them,
        // although both lie on L2.
        assertNull(b.filterItemHandents(null, null, 0x00FF00, null, "", list));
        assertEquals(set(sym, other), new HashSet<Long>(list.value));

        // The edge, sym and other make three items on the map.
        assertEquals(3, b.getCurNoGiObjectsOnMap());
    }

    @Test
    public void spatialQueriesAndOutline() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        layer(b, "L1");
        layer(b, "L2");
        // A null meta inserts items without host keys; the spatial queries below do not use those
        // keys.
        long edge = square(b, null, "L1", 100, 100, 200);
        long sym = symbol(b, null, "L2", 500, 500);
        Layer[] l2 = {b.getLayer("L2")};

        Holder<GraphicsItem[]> found = new Holder<GraphicsItem[]>();
        // The rectangle (50,50)-(350,350) encloses the square spanning 100..300 but not the symbol
        // at (500,500); with no layers and type -1 nothing else narrows the result.
        assertNull(b.getHandentsInRectangle(50, 50, 350, 350, null, -1, found));
        assertEquals(set(edge), handents(found.value));
        // Over the whole map, it is the layer list that drops the edge on L1.
        assertNull(b.getHandentsInRectangle(0, 0, 1000, 1000, l2, -1, found));
        assertEquals(set(sym), handents(found.value));
        // Over the whole map, it is the type that drops the symbol.
        assertNull(b.getHandentsInRectangle(0, 0, 1000, 1000, null, GraphicsItem.Type.EDGE_2D.getValue(), found));
        assertEquals(set(edge), handents(found.value));

        // The symbol at (500,500) has x+y=1000, below the hypotenuse's 1100, so it lies inside the
        // triangle; the square's far corner (300,300) is outside it.
        PointExt2D[] triangle = {new PointExt2D(400, 400, (byte) 0), new PointExt2D(700, 400, (byte) 0),
            new PointExt2D(400, 700, (byte) 0)};
        assertNull(b.getHandentsInPolygon(triangle, null, -1, found));
        assertEquals(set(sym), handents(found.value));

        Holder<Point2D.Double[]> hull = new Holder<Point2D.Double[]>();
        // The hull over layer L1 yields the square's four corners; collecting them into a set
        // makes their order irrelevant.
        b.getHullPoints(200, 200, new String[] {"L1"}, 1, hull);
        HashSet<Point2D.Double> corners = new HashSet<Point2D.Double>(Arrays.asList(hull.value));
        assertEquals(new HashSet<Point2D.Double>(Arrays.asList(new Point2D.Double(100, 100), new Point2D.Double(300, 100),
            new Point2D.Double(300, 300), new Point2D.Double(100, 300))), corners);

        // The lower corner must equal the square's corner exactly, while the upper corner is only
        // checked to within 2 of the symbol's point (500,500).
        Boundary map = b.getMapBoundary();
        assertArrayEquals(new double[] {100, 100}, new double[] {map.xMin, map.yMin}, 1e-9);
        assertEquals(500, map.xMax, 2);
        assertEquals(500, map.yMax, 2);
    }
}
