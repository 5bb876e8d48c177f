/*
 * Exercises the view, its history and the zoom tools as the host drives them through the bridge.
 * lastZoomStack reads the notifications recorded by the stub Host, so tests clear them before an
 * action whose notification, or lack of one, they check. Views are read back with view() and
 * converted through getPoint, and zoom calls return an error code of 0 or 1 depending on which
 * zoom tool is active.
 */
package gim;

import static gim.BridgeFixture.click;
import static gim.BridgeFixture.code;
import static gim.BridgeFixture.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gim.core.FlaggedBoundary;
import gim.graph.PointExt2D;
import gim.util.JavaToCError;

import javax.xml.ws.Holder;

import org.junit.Test;

import stubs.host.Host;

/** View and view history, zoom tools, as the host drives them through the bridge. */
public class ViewTest {

    /** The last view-history notification (5): {history size, position}, or null. */
    private static long[] lastZoomStack() {
        // Only the last history notification is kept; its cTargetObjectPtr field holds the history
        // size and cHandent the position.
        long[] last = null;
        for (Host.Notification n : Host.notifications()) {
            if (n.issuingTool == MessageNotifier.CHANGED_ZOOMSTACKORPOSITION_MSG) {
                last = new long[] {n.cTargetObjectPtr, n.cHandent};
            }
        }
        return last;
    }

    @Test
    public void setsViewConvertsPointsAndStepsThroughHistory() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        FlaggedBoundary first = view(b);
        // Only the y range is asserted exactly, and for x only its centre, 300.
        assertEquals(0, code(b.setViewToBoundary(100, 100, 500, 400)));
        FlaggedBoundary view = view(b);
        assertEquals(100, view.yMin, 1e-6);
        assertEquals(400, view.yMax, 1e-6);
        assertEquals(300, (view.xMin + view.xMax) / 2, 1e-6);
        long[] stack = lastZoomStack();
        assertNotNull(stack);

        Holder<JavaToCError> err = new Holder<JavaToCError>();
        // Screen y grows downward while map y grows upward, so pixel (0,0) maps to (xMin, yMax)
        // and the bottom right pixel to (xMax, yMin).
        PointExt2D topLeft = b.getPoint(0, 0, err);
        assertEquals(0, code(err.value));
        assertEquals(view.xMin, topLeft.x, 1e-6);
        assertEquals(view.yMax, topLeft.y, 1e-6);
        PointExt2D bottomRight = b.getPoint(BridgeFixture.WIDTH - 1, BridgeFixture.HEIGHT - 1, err);
        assertEquals(view.xMax, bottomRight.x, 1e-6);
        assertEquals(view.yMin, bottomRight.y, 1e-6);

        Host.clearNotifications();
        // One step back restores the first view, keeps the history size and lowers the position by
        // one.
        b.moveZoomPosition(-1);
        assertEquals(first.xMin, view(b).xMin, 1e-6);
        assertEquals(first.yMax, view(b).yMax, 1e-6);
        assertEquals(stack[0], lastZoomStack()[0]);
        assertEquals(stack[1] - 1, lastZoomStack()[1]);
        // Stepping forward returns to the set view and its position.
        b.moveZoomPosition(1);
        assertEquals(view.xMin, view(b).xMin, 1e-6);
        assertEquals(stack[1], lastZoomStack()[1]);
        // at the newest view a step forward changes nothing and sends nothing
        Host.clearNotifications();
        b.moveZoomPosition(1);
        assertEquals(view.xMin, view(b).xMin, 1e-6);
        assertNull(lastZoomStack());
    }

    @Test
    public void zoomWindowAndZoomInOutTools() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        Holder<JavaToCError> err = new Holder<JavaToCError>();
        // Corners are taken before the tool acts, so they are map points of the starting view.
        PointExt2D corner1 = b.getPoint(100, 75, err);
        PointExt2D corner2 = b.getPoint(300, 225, err);

        // the zoom window: first click, rubber band, second click
        assertNull(b.activateZoomWindowTool(null));
        click(b, 100, 75);
        click(b, 300, 225);
        FlaggedBoundary view = view(b);
        assertEquals((corner1.x + corner2.x) / 2, (view.xMin + view.xMax) / 2, 1e-6);
        assertEquals((corner1.y + corner2.y) / 2, (view.yMin + view.yMax) / 2, 1e-6);
        // The width is checked with a tolerance of 2 map units.
        assertEquals(corner2.x - corner1.x, view.xMax - view.xMin, 2);
        assertNotNull(lastZoomStack());
        assertNull(b.deactivateZoomWindowTool());

        int cx = (int) ((view.xMin + view.xMax) / 2);
        int cy = (int) ((view.yMin + view.yMax) / 2);
        double width = view.xMax - view.xMin;
        // no zoom-in tool on the stack: zoomIn refuses and the view stays
        assertEquals(1, code(b.zoomIn(cx, cy)));
        assertEquals(width, view(b).xMax - view(b).xMin, 1e-9);

        assertNull(b.activateZoomInTool());
        assertEquals(0, code(b.zoomIn(cx, cy)));
        // A zoom-in step shrinks the width to 0.8 of its value.
        assertEquals(width * 0.8, view(b).xMax - view(b).xMin, width * 0.01);
        // zoomOut is refused while only the zoom-in tool is active.
        assertEquals(1, code(b.zoomOut(cx, cy)));
        width = view(b).xMax - view(b).xMin;
        // A click with the zoom-in tool active zooms in.
        click(b, 200, 150);
        assertTrue(view(b).xMax - view(b).xMin < width);
        assertNull(b.deactivateZoomInTool());

        assertNull(b.activateZoomOutTool());
        width = view(b).xMax - view(b).xMin;
        assertEquals(0, code(b.zoomOut(cx, cy)));
        // A zoom-out step widens the view to 1.2 of its width.
        assertEquals(width * 1.2, view(b).xMax - view(b).xMin, width * 0.01);
        // refused: the zoom-in tool has been taken off, and the zoom-out tool does not count
        assertEquals(1, code(b.zoomIn(cx, cy)));
        width = view(b).xMax - view(b).xMin;
        click(b, 200, 150);
        assertTrue(view(b).xMax - view(b).xMin > width);
        assertNull(b.deactivateZoomOutTool());
        // With the zoom-out tool taken off, zoomOut is refused again.
        assertEquals(1, code(b.zoomOut(cx, cy)));
    }
}
