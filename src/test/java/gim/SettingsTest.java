package gim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gim.util.JavaToCError;

import javax.xml.ws.Holder;

import org.junit.Test;

/** Display and behaviour settings by id and by their shortcuts. */
public class SettingsTest {

    @Test
    public void propertiesRoundTripRefuseBadValuesAndChangeTheMap() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        int background = b.getProperty(1);
        try {
            // id, value: every writable id reads back what was set (colours with their alpha)
            int[][] set = {{2, 1}, {4, 1}, {5, 1}, {6, 7}, {7, 0xFF112233}, {8, 3}, {9, 12}, {10, 2}, {11, 4},
                {12, 0x80FF0000}, {13, 3}, {14, 0xFF00FF00}, {15, 0}, {16, 2}, {17, 1}, {18, 1}, {19, 1},
                {20, 15}, {21, 8}, {22, 0}};
            for (int[] p : set) {
                assertNull("id " + p[0], b.setProperty(p[0], p[1]));
                assertEquals("id " + p[0], p[1], b.getProperty(p[0]));
            }
            // sizes and thicknesses must be > 0; a refused value leaves the setting as it was
            for (int id : new int[] {6, 9, 10, 11, 13}) {
                int before = b.getProperty(id);
                JavaToCError err = b.setProperty(id, 0);
                assertEquals("id " + id, 1, err.getGeoInfoCode());
                assertEquals("id " + id, before, b.getProperty(id));
            }
            assertEquals(Integer.MAX_VALUE, b.getProperty(3));
            assertEquals(Integer.MAX_VALUE, b.getProperty(99));

            // background (id 1) and painted line widths (id 5, off by its shortcut) on the rendered map
            b.setProperty(2, 0);
            b.disableLineWidth();
            b.setBackgroudColor(0x0000FF);
            assertEquals(0xFF0000FF, b.getBackgroudColor());
            assertNull(b.insertOrUpdateLayer("S", "", 0xFF0000, 0, "CONTINUOUS", 0, 1));
            assertNull(b.insertOrUpdateEdge(null, "S", "", 0, 0xFF0000, "CONTINUOUS", 1, 10,
                BridgeFixture.points(100, 375, 900, 375), new Holder<Long>(), false, false, 0.0, 0, null));
            byte[] thin = BridgeFixture.render(b);
            assertTrue(ItemsTest.count(thin, 0x0000FF) > BridgeFixture.WIDTH * BridgeFixture.HEIGHT * 9 / 10);
            assertNull(b.setProperty(5, 1));
            byte[] wide = BridgeFixture.render(b);
            assertTrue(ItemsTest.count(wide, 0xFF0000) > 2 * ItemsTest.count(thin, 0xFF0000));
        } finally {
            b.setProperty(1, background);
        }
    }
}
