package gim.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

import org.junit.Test;

/** The run folder's gi.pat is read as initialize() reads it. */
public class HatchDefParserTest {

    @Test
    public void parsesShippedPatternsIgnoringCaseAndSolid() throws Exception {
        HatchDefParser parser = new HatchDefParser(new BufferedInputStream(new FileInputStream("run/gi.pat")));
        parser.parse();
        assertEquals(4, parser.getHatchesMap().size());
        HatchDef net = HatchDefParser.getHatchDef("net");
        assertEquals("Siatka pozioma i pionowa", net.getDescription());
        assertEquals(2, net.lines.size());
        assertEquals(3.175, net.lines.get(1).deltaY, 1e-9);
        // a negative first part is moved to the end and the start shifted by it
        HatchDef dash = HatchDefParser.getHatchDef("DASH");
        HatchDef.HatchElement dashLine = dash.lines.get(0);
        assertEquals(3.0, dashLine.parts.get(0), 1e-9);
        assertEquals(-1.5, dashLine.parts.get(1), 1e-9);
        assertEquals(1.5, dashLine.xStart, 1e-9);
        assertNull(HatchDefParser.getHatchDef("SOLID"));
    }
}
