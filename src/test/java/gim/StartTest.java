package gim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gim.util.JavaToCError;
import gim.util.LineDescription;

import java.io.File;

import org.junit.Test;

/** J1: the engine starts on the shipped run folder and lists its styles. */
public class StartTest {

    private static boolean lists(LineDescription[] arr, String name) {
        for (LineDescription d : arr) {
            if (d != null && name.equals(d.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startsOnRunFolderAndListsItsStyles() throws Exception {
        JavaToCBridge bridge = BridgeFixture.bridge();
        assertTrue(bridge.getRunDir().endsWith("run/"));
        assertTrue(lists(bridge.getLinesArray(), "KRESKOWA"));
        assertTrue(lists(bridge.getHatchesArray(), "NET"));
        assertTrue(lists(bridge.getSymbolsArray(), "KWADRAT"));
        byte[] image = BridgeFixture.render(bridge);
        assertEquals(BridgeFixture.WIDTH * BridgeFixture.HEIGHT * 3, image.length);
    }

    @Test
    public void missingRunFolderGivesError() throws Exception {
        JavaToCBridge bridge = BridgeFixture.bridge();
        JavaToCError error = bridge.initialize(new File("no-such-run-folder").getAbsolutePath());
        assertNotNull(error);
        assertEquals(1, error.getGeoInfoCode());
        // The failed call has left the run folder set to the missing one: start again on run/
        // (a first render fixes the view, so later views set by the fixture hold).
        assertNull(bridge.initialize(new File("run").getAbsolutePath()));
        bridge.componentResized(BridgeFixture.WIDTH, BridgeFixture.HEIGHT);
        bridge.getImageAsByteArray();
    }
}
