/*
 * Exercises drawing and mouse handling through the BridgeFixture bridge: items are placed at map
 * points found by converting screen pixels with getPoint, the view is rendered to an RGB byte
 * array, and pixels are compared with the empty background. Mouse press, drag and release events
 * pan the view, and a wheel event zooms it, checked by comparing the view boundary before and
 * after against the map points under the pointer.
 */
package gim;

import static gim.BridgeFixture.notified;
import static gim.BridgeFixture.points;
import static gim.BridgeFixture.rgb;
import static gim.BridgeFixture.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gim.core.FlaggedBoundary;
import gim.graph.PointExt2D;
import gim.util.JavaToCError;

import javax.xml.ws.Holder;

import org.junit.Test;

import stubs.host.Host;

/** The rendered view shows inserted items; the mouse pans and zooms the view. */
public class RenderAndMouseTest {

    /**
     * Converts a screen pixel to map coordinates; the error holder is discarded.
     */
    private static PointExt2D at(JavaToCBridge b, int x, int y) {
        return b.getPoint(x, y, new Holder<JavaToCError>());
    }

    @Test
    public void renderShowsInsertedEdgeAndSymbol() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        // Rendered before any item exists to learn the background colour at the pixels later
        // checked.
        byte[] empty = BridgeFixture.render(b);
        int background = rgb(empty, 200, 60);
        assertEquals(background, rgb(empty, 100, 150));

        assertNull(b.insertOrUpdateLayer("L1", "warstwa", 0x000000, 1, "CONTINUOUS", 0, 1));
        // Endpoints come from screen pixels, so the edge runs along row 150 from x 50 to 350
        // whatever the starting view.
        PointExt2D p1 = at(b, 50, 150);
        PointExt2D p2 = at(b, 350, 150);
        assertNull(b.insertOrUpdateEdge(null, "L1", "", 0, 0xFF0000, "CONTINUOUS", 1, 1, points(p1.x, p1.y, p2.x, p2.y),
                new Holder<Long>(0L), false, false, 0.0, 0, null));
        PointExt2D s = at(b, 200, 60);
        assertNull(b.insertOrUpdateSymbol(null, "L1", "", 0, 0x0000FF, "KWADRAT", 20, 20, 0, s.x, s.y, 0.0,
                new Holder<Long>(0L), null));

        byte[] image = BridgeFixture.render(b);
        // Three bytes per pixel for the whole window.
        assertEquals(BridgeFixture.WIDTH * BridgeFixture.HEIGHT * 3, image.length);
        // Each item in its own colour at its screen position, background past the edge's end and elsewhere.
        assertEquals(0xFF0000, rgb(image, 100, 150));
        assertEquals(0x0000FF, rgb(image, 200, 60));
        assertEquals(background, rgb(image, 30, 150));
        assertEquals(background, rgb(image, 100, 250));
    }

    @Test
    public void middleDragPansAndWheelZooms() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        FlaggedBoundary v0 = view(b);
        PointExt2D from = at(b, 100, 100);
        PointExt2D to = at(b, 150, 120);

        // During the drag the first drag point is the press position and the view stays put; the
        // view moves only on release.
        b.mousePressed(false, true, false, 100, 100);
        b.mouseDragged(false, true, 150, 120);
        Holder<Integer> x = new Holder<Integer>();
        Holder<Integer> y = new Holder<Integer>();
        assertTrue(b.getFirstDraggPoint(x, y));
        assertEquals(100, (int) x.value);
        assertEquals(100, (int) y.value);
        assertEquals(v0.xMin, view(b).xMin, 0);
        Host.clearNotifications();
        b.mouseReleased(false, true, 150, 120);
        assertFalse(b.getFirstDraggPoint(x, y));

        // The map point under the press moved with the pointer to the release point.
        FlaggedBoundary v1 = view(b);
        // The view shifts by press point minus release point in map units; if they were 100 and
        // 150, the view moves by -50 so map point 100 ends under the release pixel.
        double dx = from.x - to.x;
        double dy = from.y - to.y;
        assertEquals(v0.xMin + dx, v1.xMin, 1e-6);
        assertEquals(v0.xMax + dx, v1.xMax, 1e-6);
        assertEquals(v0.yMin + dy, v1.yMin, 1e-6);
        assertEquals(v0.yMax + dy, v1.yMax, 1e-6);
        assertTrue(notified(MessageNotifier.CHANGED_ZOOMSTACKORPOSITION_MSG));

        // One wheel step enlarges the view by zoomSpeed (0.2) around the map point under the cursor.
        PointExt2D c = at(b, 120, 90);
        b.mouseWheelMoved(false, 1, 120, 90);
        FlaggedBoundary v2 = view(b);
        // Each side's distance from the cursor point grows by 1.2: with c.x 500 and xMin 300, the
        // new xMin is 500 - 200 * 1.2 = 260.
        assertEquals(c.x - (c.x - v1.xMin) * 1.2, v2.xMin, 1e-6);
        assertEquals(c.x + (v1.xMax - c.x) * 1.2, v2.xMax, 1e-6);
        assertEquals(c.y - (c.y - v1.yMin) * 1.2, v2.yMin, 1e-6);
        assertEquals(c.y + (v1.yMax - c.y) * 1.2, v2.yMax, 1e-6);
    }
}
