package gim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gim.util.JavaToCError;
import gim.util.LineDescription;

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
}
