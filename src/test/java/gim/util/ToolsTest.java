package gim.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** A hatch element's dash pattern saved in a document (DbManager) reads back the same (QueryRunner). */
public class ToolsTest {

    @Test
    public void hatchPartsSurviveTheDocumentRoundTrip() {
        List<Double> parts = Arrays.asList(3.0, -1.5, 0.0, 0.125, -2.54);
        String stored = Tools.createStringList(parts, ',', (char) 0, (char) 0);
        assertEquals("3.0,-1.5,0.0,0.125,-2.54", stored);
        assertEquals(parts, Tools.doubleComaStringToList(stored));
        // a solid hatch line has no parts
        assertEquals(new ArrayList<Double>(),
                Tools.doubleComaStringToList(Tools.createStringList(new ArrayList<Double>(), ',', (char) 0, (char) 0)));
    }
}
