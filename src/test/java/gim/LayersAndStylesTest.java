/*
 * Checks, through a JavaToCBridge from BridgeFixture, that layers, predefined and custom line,
 * hatch and symbol styles, and font styles can be created, looked up and drawn. Each test starts
 * from a fresh bridge, adds layers or styles, then checks what the bridge reports and what a
 * rendered map shows. Rendered images are checked by counting pixels of one colour with
 * ItemsTest.count rather than by comparing whole images. Unknown names are checked through the geo
 * info code of the returned error, while a null return means success.
 */
package gim;

import static gim.BridgeFixture.points;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import gim.core.Layer;
import gim.graph.GlyphFactory;
import gim.graph.GraphicsItem;
import gim.graph.HatchDef;
import gim.graph.LineParsed;
import gim.graph.SymbolFile;
import gim.util.EntityProperty;
import gim.util.LineDescription;

import java.awt.BasicStroke;
import java.awt.Font;
import java.util.Arrays;
import java.util.List;

import javax.xml.ws.Holder;

import org.junit.Test;

import stubs.host.Host;

/** Layers, predefined styles, custom styles and font styles. */
public class LayersAndStylesTest {

    /**
     * Passed as an item's colour so the item is drawn in its layer's colour, and reported back as
     * the colour in the layer's EntityProperty.
     */
    private static final int BY_LAYER = 0x01000000;

    /**
     * Maps each entry to its name, keeping a null for a null entry so the list is as long as the
     * array.
     */
    private static List<String> names(LineDescription[] arr) {
        String[] n = new String[arr.length];
        for (int i = 0; i < arr.length; i++) {
            n[i] = arr[i] == null ? null : arr[i].getName();
        }
        return Arrays.asList(n);
    }

    @Test
    public void layersAreCreatedSwitchedAndQueried() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        // A null return is success, and the host is notified of the new layer.
        assertNull(b.insertOrUpdateLayer("Drogi", "Sieć dróg", 0x00FF00, 0, "CONTINUOUS", 0, 1));
        assertTrue(Host.notifications().toString().contains("tool=10 target=0 handent=11"));
        assertNull(b.insertOrUpdateLayer("Puste", "", 0, 0, "CONTINUOUS", 0, 1));
        assertNull(b.insertOrUpdateLayer("$%_ukryta", "", 0, 0, "CONTINUOUS", 0, 1));
        // The lookup ignores case: "DROGI" finds the layer added as "Drogi".
        assertTrue(b.layerExists("DROGI"));
        assertFalse(b.layerExists("Rzeki"));
        List<String> all = names(b.getAllLayers());
        assertEquals(3, all.size());
        // The third layer, "$%_ukryta", is listed as a null entry rather than by its name.
        assertTrue(all.containsAll(Arrays.asList("Drogi", "Puste", null)));

        // an item in the layer's colour shows in it, and the layer's update recolours it
        assertNull(b.insertOrUpdateEdge(null, "Drogi", "", 0, BY_LAYER, "CONTINUOUS", 1, 0, points(100, 100, 900, 600),
            new Holder<Long>(), false, false, 0.0, 0, null));
        // The edge's colour is BY_LAYER, so it is drawn in the green of its layer, and recolouring
        // the layer to red below leaves no green pixel.
        assertTrue(ItemsTest.count(BridgeFixture.render(b), 0x00FF00) > 100);
        assertNull(b.insertOrUpdateLayer("Drogi", "Sieć dróg", 0xFF0000, 0, "CONTINUOUS", 0, 1));
        byte[] red = BridgeFixture.render(b);
        assertEquals(0, ItemsTest.count(red, 0x00FF00));
        assertTrue(ItemsTest.count(red, 0xFF0000) > 100);

        Holder<List<EntityProperty>> props = new Holder<List<EntityProperty>>();
        assertNull(b.getPropertyForLayer("Drogi", GraphicsItem.Type.EDGE_2D.getValue(), props));
        // The layer colour comes back with a full alpha byte, 0x00FF0000 becoming 0xFFFF0000.
        assertEquals(Arrays.asList(new EntityProperty(BY_LAYER, 0xFFFF0000, null, "Drogi")), props.value);
        Holder<List<Integer>> colors = new Holder<List<Integer>>();
        b.getAllItemsColors(colors);
        assertEquals(Arrays.asList(0xFFFF0000), colors.value);
        Holder<List<LineDescription>> layers = new Holder<List<LineDescription>>();
        // With the second flag set, only "Drogi", the one layer holding an item, is listed.
        assertNull(b.getLayerNamesArray(false, true, GraphicsItem.Type.ALL_APPTYPES.getValue(), layers));
        assertEquals(Arrays.asList("Drogi"), names(layers.value.toArray(new LineDescription[0])));

        // switched off: gone from the map and from the "only on" list
        assertNull(b.updateStatus("Drogi", Layer.State.LAYER_ON.getValue(), 0));
        assertEquals(0, ItemsTest.count(BridgeFixture.render(b), 0xFF0000));
        assertNull(b.getLayerNamesArray(true, false, GraphicsItem.Type.ALL_APPTYPES.getValue(), layers));
        assertEquals(Arrays.asList("Puste"), names(layers.value.toArray(new LineDescription[0])));
        // An unknown layer gives code 1 here, while loadLayerData below gives code 3 for the same
        // case.
        assertEquals(1, b.updateStatus("Rzeki", 1, 1).getGeoInfoCode());

        Holder<Layer> layer = new Holder<Layer>();
        // The name is matched without case, and the holder gets the bridge's own Layer object
        // rather than a copy, as assertSame shows.
        assertNull(b.loadLayerData("drogi", layer));
        assertSame(b.getLayer("DROGI"), layer.value);
        assertEquals("Sieć dróg", layer.value.description);
        assertFalse(layer.value.isOn());
        assertEquals(3, b.loadLayerData("Rzeki", layer).getGeoInfoCode());
    }

    @Test
    public void noLayerOnListsNoLayerWithItems() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        assertNull(b.insertOrUpdateLayer("Drogi", "", 0, 0, "CONTINUOUS", 0, 1));
        assertNull(b.insertOrUpdateEdge(null, "Drogi", "", 0, 0, "CONTINUOUS", 1, 0, points(100, 100, 900, 600),
            new Holder<Long>(), false, false, 0.0, 0, null));
        // Once the only layer with an item is off, asking for layers that are both on and have
        // items gives an empty list.
        assertNull(b.updateStatus("Drogi", Layer.State.LAYER_ON.getValue(), 0));
        Holder<List<LineDescription>> layers = new Holder<List<LineDescription>>();
        assertNull(b.getLayerNamesArray(true, true, GraphicsItem.Type.ALL_APPTYPES.getValue(), layers));
        assertEquals(0, layers.value.size());
    }

    @Test
    public void predefinedStylesAreLookedUp() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        assertTrue(names(b.getLinesArray()).containsAll(Arrays.asList("CONTINUOUS", "KRESKOWA", "TROJKATY")));
        assertTrue(names(b.getHatchesArray()).containsAll(Arrays.asList("ANSI31", "NET", "DASH")));
        assertTrue(names(b.getSymbolsArray()).containsAll(Arrays.asList("POINT", "KWADRAT", "TROJKAT")));
        // symbolExists gives 2 for a known symbol and 0 for an unknown one.
        assertEquals(2, b.symbolExists("KWADRAT"));
        assertEquals(0, b.symbolExists("KOLO"));
        assertTrue(b.lineExists("KRESKOWA"));
        assertFalse(b.lineExists("FALISTA"));
        assertTrue(b.hatchPatternExists("NET"));
        assertFalse(b.hatchPatternExists("KRATKA"));

        Holder<LineParsed> line = new Holder<LineParsed>();
        assertNull(b.loadEdge("KRESKOWA", line));
        assertEquals("Linia kreskowa __ __ __", line.value.getDescription());
        assertEquals(1, b.loadEdge("FALISTA", line).getGeoInfoCode());
        // angles come in radians, the stored pattern keeps its degrees
        Holder<HatchDef> hatch = new Holder<HatchDef>();
        // Loading twice shows that the radian conversion is made afresh on each load and does not
        // build up on the stored pattern.
        for (int i = 0; i < 2; i++) {
            assertNull(b.loadHatch("ANSI31", hatch));
            assertEquals(Math.PI / 4, hatch.value.lines.get(0).radAngle, 1e-9);
        }
        assertEquals(1, b.loadHatch("KRATKA", hatch).getGeoInfoCode());
        Holder<SymbolFile> symbol = new Holder<SymbolFile>();
        // Symbol names are matched without case, and the stored upper-case name comes back.
        assertNull(b.loadSymbol("kwadrat", symbol));
        assertEquals("KWADRAT", symbol.value.getName());
        assertEquals(1, b.loadSymbol("KOLO", symbol).getGeoInfoCode());
    }

    @Test
    public void customStylesAndFontStylesAreRegistered() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        assertNull(b.insertOrUpdateLayer("S", "", 0xFF0000, 0, "CONTINUOUS", 0, 1));

        // a symbol of the user's, drawn, then dropped
        Holder<SymbolFile> symbol = new Holder<SymbolFile>();
        assertNull(b.loadSymbol("KWADRAT", symbol));
        // Renaming the loaded copy gives a new symbol to register without touching "KWADRAT".
        symbol.value.setName("MOJ");
        assertNull(b.insertCustomSymbol(symbol.value, false));
        assertEquals(2, b.symbolExists("MOJ"));
        assertNull(b.insertOrUpdateSymbol(null, "S", "", 0, 0xFF0000, "MOJ", 50, 50, 0, 500, 375, 0.0,
            new Holder<Long>(), null));
        assertTrue(ItemsTest.count(BridgeFixture.render(b), 0xFF0000) > 50);
        // Restoring the definition removes the custom symbol, so symbolExists drops back to 0.
        assertNull(b.restoreSymbolDef("MOJ"));
        assertEquals(0, b.symbolExists("MOJ"));

        // the default point symbol (kept by the engine across documents: set back at the end)
        Holder<SymbolFile> original = new Holder<SymbolFile>();
        // The current default is saved first so it can be put back at the end.
        assertNull(b.getPointSymbolDef(original));
        assertNull(b.loadSymbol("TROJKAT", symbol));
        symbol.value.setName("PUNKT");
        assertNull(b.setPointSymbolDef(symbol.value));
        // The holder is cleared so the next call must fill it itself.
        symbol.value = null;
        assertNull(b.getPointSymbolDef(symbol));
        assertEquals("PUNKT", symbol.value.getName());
        assertNull(b.setPointSymbolDef(original.value));

        // a line and a hatch of the user's, the hatch given in radians and stored in degrees (in
        // the caller's object, its lines normalised: a leading gap moves the start along the line)
        assertNull(b.insertCustomLine(new LineParsed("MojaLinia", "A,20,-20")));
        assertTrue(b.lineExists("MojaLinia"));
        // A custom line may not take the name of a predefined one, and the call fails with code 1.
        assertEquals(1, b.insertCustomLine(new LineParsed("KRESKOWA", "A,1,-1")).getGeoInfoCode());
        Holder<HatchDef> hatch = new Holder<HatchDef>();
        assertNull(b.loadHatch("NET", hatch));
        HatchDef net = hatch.value;
        net.setName("MOJE");
        net.lines.get(1).parts.addAll(Arrays.asList(-1.0, 2.0));
        assertNull(b.insertCustomHatch(net));
        // The caller's object now holds 90 degrees, the stored form of the π/2 radians loaded.
        assertEquals(90, net.lines.get(1).radAngle, 1e-9);
        // The leading gap moved to the end, so [-1, 2] became [2, -1].
        assertEquals(Arrays.asList(2.0, -1.0), net.lines.get(1).parts);
        assertEquals(0, net.lines.get(1).xStart, 1e-9);
        // To keep the dashes where they were, the start moved 1 unit along the 90° line, which is
        // 0 in x and 1 in y.
        assertEquals(1, net.lines.get(1).yStart, 1e-9);
        assertNull(b.loadHatch("MOJE", hatch));
        assertEquals(Math.PI / 2, hatch.value.lines.get(1).radAngle, 1e-9);
        hatch.value.setName("ANSI31");
        // A custom hatch may not take a predefined name either, and the call fails with code 1.
        assertEquals(1, b.insertCustomHatch(hatch.value).getGeoInfoCode());
        assertNull(b.insertOrUpdateLayer("S", "", 0x0000FF, 0, "CONTINUOUS", 0, 1));
        Holder<Long> edge = new Holder<Long>();
        assertNull(b.insertOrUpdateEdge(null, "S", "", 0, BY_LAYER, "MojaLinia", 1, 0, points(100, 700, 900, 700), edge,
            false, false, 0.0, 0, null));
        byte[] dashed = BridgeFixture.render(b);
        assertNull(b.insertOrUpdateEdge(null, "S", "", 0, BY_LAYER, "CONTINUOUS", 1, 0, points(100, 700, 900, 700), edge,
            false, false, 0.0, 0, null));
        int solid = ItemsTest.count(BridgeFixture.render(b), 0x0000FF);
        // With "A,20,-20" about half the line is gap, so the dashed line has clearly fewer blue
        // pixels than three quarters of the solid one.
        assertTrue(ItemsTest.count(dashed, 0x0000FF) < solid * 3 / 4);
        assertNull(b.insertOrUpdateHatch(null, "S", "", 0, 0x00FF00, 10, 0, 0, "MOJE",
            points(100, 100, 400, 100, 400, 400, 100, 400), new Holder<Long>(), 0.0, -1, null));
        assertTrue(ItemsTest.count(BridgeFixture.render(b), 0x00FF00) > 100);

        // font styles
        assertEquals(0, b.insertOrUpdateFontStyle("NAGLOWEK", "Serif", Font.BOLD).getGeoInfoCode());
        assertEquals(0, b.insertOrUpdateFontStyle("NAGLOWEK", "Serif", Font.ITALIC).getGeoInfoCode());
        assertTrue(b.fontStyleExists("NAGLOWEK"));
        assertFalse(b.fontStyleExists("STOPKA"));
        GlyphFactory style = b.loadFontStyle("NAGLOWEK");
        assertEquals("Serif", style.getFontName());
        // The style read back is the italic one from the second call.
        assertEquals(Font.ITALIC, style.getStyle());
        List<GlyphFactory> styles = b.getFontStyleNamesArray(false);
        assertTrue(styles.contains(style));
        GlyphFactory predefined = b.loadFontStyle("DEFAULT");
        assertNotNull(predefined);
        // With true, only the predefined style "DEFAULT" is listed, while the false list above
        // includes the custom one.
        assertEquals(Arrays.asList(predefined), b.getFontStyleNamesArray(true));
    }

    @Test
    public void customDashDotLineKeepsItsPattern() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        assertNull(b.insertCustomLine(new LineParsed("KreskaKropka", "A,2,-1,1,-1")));
        Holder<LineParsed> line = new Holder<LineParsed>();
        assertNull(b.loadEdge("KreskaKropka", line));
        BasicStroke stroke = (BasicStroke) line.value.createStroke(1, 1f, 0.1, true);
        // The pattern's signed lengths become the stroke's dash array of absolute values: 2 on, 1
        // off, 1 on, 1 off.
        assertArrayEquals(new float[] {2, 1, 1, 1}, stroke.getDashArray(), 1e-6f);
    }
}
