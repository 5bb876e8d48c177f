package gim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gim.util.JavaToCError;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

/** The engine starts on the shipped run folder (its styles are checked in LayersAndStylesTest). */
public class StartTest {

    @Test
    public void startsOnRunFolderAndRefusesMissingOne() throws Exception {
        JavaToCBridge bridge = BridgeFixture.bridge();
        assertTrue(bridge.getRunDir().endsWith("run/"));
        JavaToCError error = bridge.initialize(new File("no-such-run-folder").getAbsolutePath());
        assertNotNull(error);
        assertEquals(1, error.getGeoInfoCode());
        // The failed call has left the run folder set to the missing one: start again on run/
        assertNull(bridge.initialize(new File("run").getAbsolutePath()));
        bridge.componentResized(BridgeFixture.WIDTH, BridgeFixture.HEIGHT);
    }

    @Test
    public void startsOnRunFolderWithBlankLineInLines() throws Exception {
        JavaToCBridge bridge = BridgeFixture.bridge();
        Path dir = Files.createTempDirectory("run");
        try {
            for (String name : new String[] {"Symbols.def", "Lines.def", "gi.pat"}) {
                Files.copy(new File("run", name).toPath(), dir.resolve(name));
            }
            // a blank line (a trailing CRLF) after the last definition
            Files.write(dir.resolve("Lines.def"), "\r\n".getBytes("US-ASCII"), StandardOpenOption.APPEND);
            assertEquals(0, BridgeFixture.code(bridge.initialize(dir.toString())));
            assertTrue(bridge.lineExists("KRESKOWA"));
        } finally {
            assertNull(bridge.initialize(new File("run").getAbsolutePath()));
            bridge.componentResized(BridgeFixture.WIDTH, BridgeFixture.HEIGHT);
            for (File f : dir.toFile().listFiles()) {
                f.delete();
            }
            dir.toFile().delete();
        }
    }
}
