/*
 * Drives each interactive tool from start to finish. A test builds a one-layer document, activates
 * a tool through the bridge with a target pointer, replays mouse input at pixel positions, then
 * waits for the host notification carrying the tool's code and checks its payload and the
 * document. Map points are turned into pixels by sampling the view's own conversion, so the tests
 * do not depend on the view's scale or origin. Activation returns code 0. Deactivate returns 0
 * while the tool is still on, and 1 once the tool has removed itself after reporting or has
 * already been deactivated.
 */
package gim;

import static gim.BridgeFixture.entity;
import static gim.BridgeFixture.notified;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gim.core.GraphicsItemStore;
import gim.core.Layer;
import gim.graph.GraphicsItem;
import gim.graph.PointExt2D;
import gim.graph.PointExt3D;
import gim.tools.HandleControl;
import gim.tools.SelectionTerminatedNotification;
import gim.util.JavaToCError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.xml.ws.Holder;

import org.junit.Test;

import stubs.host.Host;

/**
 * The interactive tools, pushed through the bridge, fed by the bridge's mouse methods,
 * reporting through translateMsgParams (kept by the host stand-in).
 */
public class InteractiveToolsTest {

    /**
     * This type mask is passed to every selection tool in these tests.
     */
    private static final int ALL = GraphicsItem.Type.ALL_APPTYPES.getValue();

    /**
     * The bridge and both handents are set by setUpMap, which each test calls first, so they
     * always refer to that test's fresh document.
     */
    private JavaToCBridge b;
    private long edge;
    private long symbol;

    /** Fresh document: layer L with an edge (100,100)-(500,100) and a KWADRAT symbol at (700,500). */
    private void setUpMap() throws Exception {
        b = BridgeFixture.bridge();
        assertNull(b.insertOrUpdateLayer("L", "", 0xff0000, 1, "CONTINUOUS", 0, Layer.State.LAYER_ON.getValue()));
        Holder<Long> h = new Holder<Long>();
        assertNull(b.insertOrUpdateEdge(null, "L", "e", 0, 0xff0000, "CONTINUOUS", 1, 1,
                new PointExt3D[] {new PointExt3D(100, 100, 0, (byte) 0), new PointExt3D(500, 100, 0, (byte) 0)},
                h, false, false, 0.0, 0, null));
        edge = h.value;
        h = new Holder<Long>();
        assertNull(b.insertOrUpdateSymbol(null, "L", "s", 0, 0xff0000, "KWADRAT", 1, 1, 0, 700, 500, 0.0, h, null));
        symbol = h.value;
        // Clearing after the inserts makes later checks see only notifications from the tool under
        // test.
        Host.clearNotifications();
    }

    /** The pixel over map point (x, y), from the view's own screen-to-map conversion. */
    private int[] pixel(double x, double y) {
        // Errors written into e are not checked; the map points under pixels (0,0) and (100,100)
        // serve as two samples of the conversion.
        Holder<JavaToCError> e = new Holder<JavaToCError>();
        PointExt2D o = b.getPoint(0, 0, e);
        PointExt2D u = b.getPoint(100, 100, e);
        // The code interpolates each axis linearly between the two samples; for example, if (0,0)
        // maps to (0,750) and (100,100) maps to (250,500), map point (500,100) gives (500*100/250,
        // (100-750)*100/(500-750)) = (200, 260). Rounding to a whole pixel shifts the point
        // slightly, which is why assertions compare against map(px) rather than the requested map
        // point.
        return new int[] {(int) Math.round((x - o.x) * 100 / (u.x - o.x)), (int) Math.round((y - o.y) * 100 / (u.y - o.y))};
    }

    private PointExt2D map(int[] px) {
        // This is the inverse of pixel: the exact map point under a pixel, used as the expected
        // value for the points that tools report.
        return b.getPoint(px[0], px[1], new Holder<JavaToCError>());
    }

    /** A left click as the host sends it: move, press, release. */
    private void click(int[] px) {
        // The click is sent through the shared fixture as move, press and release at the pixel.
        BridgeFixture.click(b, px[0], px[1]);
    }

    /** A left press and release with no pointer move before them. */
    private void pressWithoutMove(int[] px) {
        // No move event precedes the press, so the tool must take its point from the press and
        // release alone; the three PressWithoutMove tests check that this gives the same result as
        // a full click.
        b.mousePressed(true, false, false, px[0], px[1]);
        b.mouseReleased(true, false, px[0], px[1]);
    }

    /** The last notification with the given code, waiting a bounded time for it. */
    private static Host.Notification notification(int code) throws InterruptedException {
        // The loop polls up to 100 times with 20 ms pauses, about two seconds in all, and scans
        // newest first so the latest report with the code wins; it returns null if none arrives in
        // time.
        for (int i = 0; i < 100; i++) {
            List<Host.Notification> all = Host.notifications();
            for (int j = all.size() - 1; j >= 0; j--) {
                if (all.get(j).issuingTool == code) {
                    return all.get(j);
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static List<Long> handents(Object itemList) {
        List<Long> out = new ArrayList<Long>();
        // Each element of the payload list is cast to GraphicsItem, so any other element type
        // fails the test with a ClassCastException.
        for (Object o : (List<?>) itemList) {
            out.add(((GraphicsItem) o).handent);
        }
        return out;
    }

    private GraphicsItemStore store() {
        // This is the selection store the tests inspect to see which items a tool has selected.
        return b.getDocument().mapObjectBag.graphicsItemStore;
    }

    @Test
    public void pickPointSnapsToLineEndAndRemovesItself() throws Exception {
        setUpMap();
        // The LINE_END handle mode makes the picked point snap to the nearest line end.
        b.setProperty(GimDefaultImpl.PROPERTY_HANDLE_MODE_MASK, HandleControl.Mode.LINE_END.value);
        Holder<Integer> toolId = new Holder<Integer>();
        assertEquals(0, b.activatePickSelectionGIMTool(Double.MIN_VALUE, Double.MIN_VALUE, 77L, 0, toolId).getGeoInfoCode());
        // The pick tool is reported with id 1.
        assertEquals(Integer.valueOf(1), toolId.value);
        // The map point (505,95) lies a few units off the edge's end (500,100), so with snapping
        // on the report must be exactly (500,100).
        int[] near = pixel(505, 95);
        click(near);
        Host.Notification n = notification(MessageNotifier.GETPOINT_TOOL);
        assertNotNull(n);
        assertEquals(77L, n.cTargetObjectPtr);
        assertEquals(500, ((CPointObject) n.o).x, 1e-9);
        assertEquals(100, ((CPointObject) n.o).y, 1e-9);
        // the tool has removed itself
        assertEquals(1, b.deactivatePickSelectionGIMTool().getGeoInfoCode());

        // the full form, with snapping off: the raw point under the cursor; deactivate removes it
        b.setProperty(GimDefaultImpl.PROPERTY_HANDLE_MODE_MASK, 0);
        Host.clearNotifications();
        assertEquals(0, b.activatePickSelectionGIMTool(Double.MIN_VALUE, Double.MIN_VALUE, 78L, 0L, false, null, null,
                SelectionTerminatedNotification.OutputAction.MESSAGE, 0, Double.MIN_VALUE, toolId).getGeoInfoCode());
        click(near);
        n = notification(MessageNotifier.GETPOINT_TOOL);
        assertEquals(78L, n.cTargetObjectPtr);
        // With snapping off, the reported point is the raw map point under the clicked pixel
        // rather than the line end.
        assertEquals(map(near).x, ((CPointObject) n.o).x, 1e-9);
        // The tool has not reported yet, so this deactivate still finds it and returns 0, and the
        // next click produces no notification.
        assertEquals(0, b.activatePickSelectionGIMTool(Double.MIN_VALUE, Double.MIN_VALUE, 79L, 0, toolId).getGeoInfoCode());
        assertEquals(0, b.deactivatePickSelectionGIMTool().getGeoInfoCode());
        Host.clearNotifications();
        click(near);
        assertFalse(notified(MessageNotifier.GETPOINT_TOOL));
    }

    @Test
    public void pickOneObjectReportsItsHandent() throws Exception {
        setUpMap();
        Holder<Integer> toolId = new Holder<Integer>();
        Layer[] layers = {b.getLayer("L")};
        // The call passes target 91 and handent pointer 1234, and the tool is reported with id 3.
        assertEquals(0, b.activatePrimitiveSelectionGIMTool(91L, 1234L, 0, toolId, true, layers, ALL).getGeoInfoCode());
        assertEquals(Integer.valueOf(3), toolId.value);
        // The map point (300,100) lies on the middle of the edge from (100,100) to (500,100).
        click(pixel(300, 100));
        Host.Notification n = notification(MessageNotifier.PRIMITIVE_SELECTION_TOOL);
        assertNotNull(n);
        assertEquals(91L, n.cTargetObjectPtr);
        // The container pairs the pointer given at activation with the handent that was picked,
        // and the picked edge also becomes selected in the store.
        PickSelectionControl.Container c = (PickSelectionControl.Container) n.o;
        assertEquals(1234L, c.handentPointer);
        assertEquals(edge, c.handentValue);
        assertTrue(store().stableContainsItem(edge));
        assertEquals(1, b.deactivatePrimitiveSelectionGIMTool().getGeoInfoCode());

        // nothing under the cursor: handent 0
        Host.clearNotifications();
        b.activatePrimitiveSelectionGIMTool(92L, 1234L, 0, toolId, false, layers, ALL);
        click(pixel(300, 600));
        // The map point (300,600) is far from both the edge at y=100 and the symbol at (700,500).
        assertEquals(0L, ((PickSelectionControl.Container) notification(MessageNotifier.PRIMITIVE_SELECTION_TOOL).o).handentValue);
    }

    @Test
    public void selectObjectsWithRectangleCirclePolygonRay() throws Exception {
        setUpMap();
        Holder<Integer> toolId = new Holder<Integer>();
        Layer[] layers = {b.getLayer("L")};
        PointExt2D none = new PointExt2D(Double.MIN_VALUE, Double.MIN_VALUE, (byte) 0);

        // 1 rectangle around the edge only
        assertEquals(0, b.activatePrimitivesSelectionGIMTool(toolId, true, 1, none, 41L, layers, ALL).getGeoInfoCode());
        // The multi-selection tool is reported with id 4, and its first two clicks give opposite
        // corners of the rectangle.
        assertEquals(Integer.valueOf(4), toolId.value);
        click(pixel(50, 50));
        // The corners (50,50) and (550,300) enclose the edge at y=100 between x=100 and x=500, but
        // not the symbol at (700,500).
        click(pixel(550, 300));
        Host.Notification n = notification(MessageNotifier.HANDENTS_SELECTION_TOOL);
        assertNotNull(n);
        // The message is a list holding the selected items at index 0 and the target pointer from
        // activation at index 1.
        List<?> msg = (List<?>) n.o;
        assertEquals(41L, msg.get(1));
        assertEquals(Arrays.asList(edge), handents(msg.get(0)));
        assertTrue(store().stableContainsItem(edge));
        assertFalse(store().stableContainsItem(symbol));

        // 2 circle around the symbol
        b.clearSelection();
        Host.clearNotifications();
        b.activatePrimitivesSelectionGIMTool(toolId, true, 2, none, 42L, layers, ALL);
        // The first click at the symbol gives the centre and the second, 100 units away, gives the
        // rim; the edge's nearest end (500,100) lies about 450 units from that centre.
        click(pixel(700, 500));
        click(pixel(800, 500));
        msg = (List<?>) notification(MessageNotifier.HANDENTS_SELECTION_TOOL).o;
        assertEquals(42L, msg.get(1));
        assertEquals(Arrays.asList(symbol), handents(msg.get(0)));
        assertTrue(store().stableContainsItem(symbol));

        // 3 polygon over both, closed with the right button
        b.clearSelection();
        Host.clearNotifications();
        b.activatePrimitivesSelectionGIMTool(toolId, true, 3, none, 43L, layers, ALL);
        click(pixel(50, 50));
        click(pixel(900, 50));
        click(pixel(900, 700));
        int[] last = pixel(50, 700);
        click(last);
        // A right press at the last vertex closes the polygon, which spans (50,50)-(900,700) and
        // so covers both items.
        b.mousePressed(false, false, true, last[0], last[1]);
        msg = (List<?>) notification(MessageNotifier.HANDENTS_SELECTION_TOOL).o;
        assertEquals(43L, msg.get(1));
        assertEquals(new HashSet<Long>(Arrays.asList(edge, symbol)), new HashSet<Long>(handents(msg.get(0))));

        // 4 ray: everything under the clicked point
        b.clearSelection();
        Host.clearNotifications();
        b.activatePrimitivesSelectionGIMTool(toolId, false, 4, new PointExt2D(0, 0, (byte) 0), 44L, layers, ALL);
        // A click on the edge selects it alone, since the symbol is nowhere under that point.
        click(pixel(300, 100));
        msg = (List<?>) notification(MessageNotifier.HANDENTS_SELECTION_TOOL).o;
        assertEquals(Arrays.asList(edge), handents(msg.get(0)));
        assertEquals(44L, msg.get(1));

        // a tool that reported nothing yet is taken off by its deactivate call, once
        b.activatePrimitivesSelectionGIMTool(toolId, true, 1, none, 45L, layers, ALL);
        // The first deactivate finds the tool that has not reported and returns 0; the second
        // finds nothing and returns 1.
        assertEquals(0, b.deactivatePrimitivesSelectionGIMTool().getGeoInfoCode());
        assertEquals(1, b.deactivatePrimitivesSelectionGIMTool().getGeoInfoCode());
    }

    @Test
    public void drawRectangleAndCircle() throws Exception {
        setUpMap();
        Holder<Integer> toolId = new Holder<Integer>();
        assertEquals(0, b.activateRectangleSelectionGIMTool(200, 200, 51L, 0L, toolId, false).getGeoInfoCode());
        // The rectangle tool is reported with id 2, and a single click reports the clicked map
        // point as the corner.
        assertEquals(Integer.valueOf(2), toolId.value);
        int[] corner = pixel(600, 400);
        click(corner);
        Host.Notification n = notification(MessageNotifier.RECTANGLE_SELECTION_TOOL);
        assertNotNull(n);
        assertEquals(51L, n.cTargetObjectPtr);
        assertEquals(map(corner).x, ((CPointObject) n.o).x, 1e-9);
        assertEquals(map(corner).y, ((CPointObject) n.o).y, 1e-9);
        assertEquals(1, b.deactivateRectangleSelectionGIMTool().getGeoInfoCode());

        // Target 52 and handent 53 come back in the notification as cTargetObjectPtr and cHandent.
        assertEquals(0, b.activateCircleSelectionGIMTool(Double.MIN_VALUE, Double.MIN_VALUE, 52L, 53L, false).getGeoInfoCode());
        int[] center = pixel(300, 300);
        int[] rim = pixel(400, 300);
        click(center);
        click(rim);
        n = notification(MessageNotifier.CIRCLE_GEOMETRY_SELECTION_TOOL);
        assertNotNull(n);
        assertEquals(52L, n.cTargetObjectPtr);
        assertEquals(53L, n.cHandent);
        // The payload list holds the centre as a Double[] of x and y at index 0, and the radius at
        // index 1, which is the distance between the two clicked map points, about 100 here.
        List<?> circle = (List<?>) n.o;
        Double[] c = (Double[]) circle.get(0);
        assertEquals(map(center).x, c[0], 1e-9);
        assertEquals(map(center).y, c[1], 1e-9);
        assertEquals(map(center).distance(map(rim)), (Double) circle.get(1), 1e-9);
        assertEquals(1, b.deactivateCircleSelectionGIMTool().getGeoInfoCode());
    }

    @Test
    public void moveRotateScaleItems() throws Exception {
        setUpMap();
        // move the edge, modifying the document
        assertNull(b.activateMoveItemsTool(new Long[] {edge}, new PointExt2D(100, 100, (byte) 0), true, 61L));
        int[] to = pixel(300, 400);
        click(to);
        Host.Notification n = notification(MessageNotifier.MOVE_VECTOR_TOOL);
        assertNotNull(n);
        assertEquals(61L, n.cTargetObjectPtr);
        PointExt2D v = (PointExt2D) n.o;
        assertEquals(map(to).x - 100, v.x, 1e-9);
        assertEquals(map(to).y - 100, v.y, 1e-9);
        // The edge's boundary shifts by the reported vector, so its xMin moves from 100 to 100 +
        // v.x.
        assertEquals(100 + v.x, entity(b, edge).getBoundary().xMin, 1e-6);
        assertEquals(100 + v.y, entity(b, edge).getBoundary().yMin, 1e-6);

        // rotate the symbol about its own point, without modifying
        assertNull(b.activateRotateItemsTool(new Long[] {symbol}, null, false, 62L, false));
        int[] above = pixel(700, 700);
        click(above);
        n = notification(MessageNotifier.ROTATE_TOOL);
        assertNotNull(n);
        assertEquals(62L, n.cTargetObjectPtr);
        PointExt2D a = map(above);
        // The angle is atan2 from (700,500) to the clicked point; a click straight above at
        // (700,700) gives about π/2.
        assertEquals(Math.atan2(a.y - 500, a.x - 700), (Double) n.o, 1e-9);
        // The flag was false, so the symbol's stored angle stays 0.
        assertEquals(0, ((GraphicsItem.Symbol) entity(b, symbol)).angle, 0);

        // scale the symbol twice from a reference point, modifying
        assertNull(b.activateScaleItemsTool(new Long[] {symbol}, new PointExt2D(500, 500, (byte) 0), 0, 100, 0, true, 63L, true));
        int[] far = pixel(700, 500);
        click(far);
        n = notification(MessageNotifier.SCALE_TOOL);
        assertNotNull(n);
        // The scale is the clicked point's distance from (500,500) divided by 100; clicking near
        // (700,500) gives about 2.
        double s = map(far).distance(500, 500) / 100;
        assertEquals(s, (Double) n.o, 1e-9);
        GraphicsItem.Symbol scaled = (GraphicsItem.Symbol) entity(b, symbol);
        assertEquals(s, scaled.scaleX, 1e-9);
        // The symbol, 200 units from the reference, moves to 500 + 200*s, about 900, and its
        // scaleX becomes s.
        assertEquals(500 + 200 * s, scaled.x, 1e-6);

        // a line is rotated only about a given reference point; a deactivated tool reports nothing
        assertEquals(1, b.activateRotateItemsTool(new Long[] {edge}, null, true, 64L, false).getGeoInfoCode());
        assertNull(b.activateMoveItemsTool(new Long[] {edge}, new PointExt2D(0, 0, (byte) 0), true, 65L));
        // The move tool activated just above is taken off, so the click below leaves the edge
        // where the first move put it.
        assertNull(b.deactivateTransformItemsTool());
        Host.clearNotifications();
        click(to);
        assertFalse(notified(MessageNotifier.MOVE_VECTOR_TOOL));
        assertEquals(100 + v.x, entity(b, edge).getBoundary().xMin, 1e-6);
    }

    @Test
    public void rectanglePressWithoutMoveTakesTheClickAsCorner() throws Exception {
        setUpMap();
        assertEquals(0, b.activateRectangleSelectionGIMTool(200, 200, 54L, 0L, new Holder<Integer>(), false).getGeoInfoCode());
        int[] corner = pixel(600, 400);
        // The press and release alone fix the rectangle's corner at the pressed pixel.
        pressWithoutMove(corner);
        Host.Notification n = notification(MessageNotifier.RECTANGLE_SELECTION_TOOL);
        assertNotNull(n);
        assertEquals(map(corner).x, ((CPointObject) n.o).x, 1e-9);
        assertEquals(map(corner).y, ((CPointObject) n.o).y, 1e-9);
    }

    @Test
    public void circlePressWithoutMoveTakesTheClickAsCentre() throws Exception {
        setUpMap();
        assertEquals(0, b.activateCircleSelectionGIMTool(Double.MIN_VALUE, Double.MIN_VALUE, 55L, 56L, false).getGeoInfoCode());
        int[] center = pixel(300, 300);
        // The press alone gives the centre, and the following click gives the rim.
        pressWithoutMove(center);
        click(pixel(400, 300));
        Host.Notification n = notification(MessageNotifier.CIRCLE_GEOMETRY_SELECTION_TOOL);
        assertNotNull(n);
        Double[] c = (Double[]) ((List<?>) n.o).get(0);
        assertEquals(map(center).x, c[0], 1e-9);
        assertEquals(map(center).y, c[1], 1e-9);
    }

    @Test
    public void movePressWithoutMoveAppliesAndReportsTheVector() throws Exception {
        setUpMap();
        assertNull(b.activateMoveItemsTool(new Long[] {edge}, new PointExt2D(100, 100, (byte) 0), true, 66L));
        int[] to = pixel(300, 400);
        // The vector is applied to the edge and reported just as after a full click.
        pressWithoutMove(to);
        Host.Notification n = notification(MessageNotifier.MOVE_VECTOR_TOOL);
        assertNotNull(n);
        PointExt2D v = (PointExt2D) n.o;
        assertEquals(map(to).x - 100, v.x, 1e-9);
        assertEquals(map(to).y - 100, v.y, 1e-9);
        assertEquals(100 + v.x, entity(b, edge).getBoundary().xMin, 1e-6);
        assertEquals(100 + v.y, entity(b, edge).getBoundary().yMin, 1e-6);
    }

    @Test
    public void emptyToolStopsPanningAndClearSelectionEmptiesIt() throws Exception {
        setUpMap();
        // The map point under pixel (0,0) is recorded before any drag.
        PointExt2D before = map(new int[] {0, 0});
        b.activateEmptyTool();
        // While the empty tool is active, a 50-pixel left drag leaves the view unchanged.
        b.mousePressed(true, false, false, 100, 100);
        b.mouseDragged(true, false, 150, 100);
        b.mouseReleased(true, false, 150, 100);
        assertEquals(before.x, map(new int[] {0, 0}).x, 1e-9);
        b.deactivateEmptyTool();
        // After the empty tool is deactivated, the same drag pans the view, so the map x under
        // pixel (0,0) becomes smaller.
        b.mousePressed(true, false, false, 100, 100);
        b.mouseDragged(true, false, 150, 100);
        b.mouseReleased(true, false, 150, 100);
        assertTrue(map(new int[] {0, 0}).x < before.x);

        // Here the layer list is null; the click on the edge still selects it, and clearSelection
        // then empties the store.
        b.activatePrimitiveSelectionGIMTool(91L, 0L, 0, new Holder<Integer>(), false, null, ALL);
        click(pixel(300, 100));
        assertTrue(store().stableContainsItem(edge));
        b.clearSelection();
        assertTrue(store().isEmpty());
    }
}
