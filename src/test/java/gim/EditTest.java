/*
 * Exercises a bridge from BridgeFixture, using FindTest helpers for layers, symbols, a square edge
 * and metadata. It measures text boxes and text elements, and changes an item's attributes and
 * metadata. It deletes by handent, identifier, object or link, and moves, rotates and scales items
 * numerically, with or without copies. Calls either return null on success or a JavaToCError whose
 * code is 0 on success, 1 when refused and 3 when the asked item is not on the map.
 */
package gim;

import static gim.BridgeFixture.code;
import static gim.BridgeFixture.entity;
import static gim.FindTest.layer;
import static gim.FindTest.meta;
import static gim.FindTest.square;
import static gim.FindTest.symbol;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gim.core.Boundary;
import gim.graph.GlyphFactory;
import gim.graph.GraphicsItem;
import gim.graph.PointExt2D;
import gim.meta.ExtendedMetaInfo;
import gim.meta.MainMetaInfo;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.List;

import javax.xml.ws.Holder;

import org.junit.Test;

/** Text geometry, attributes, metadata and deletion, numeric move, rotate and scale. */
public class EditTest {

    /**
     * The single insert point (600, 600) shared by the texts being measured.
     */
    private static final PointExt2D[] AT_600 = {new PointExt2D(600, 600, (byte) 0)};

    /**
     * Compares all four sides of a boundary within 1e-6.
     */
    private static void assertBoundary(double xMin, double yMin, double xMax, double yMax, Boundary b) {
        assertEquals(xMin, b.xMin, 1e-6);
        assertEquals(yMin, b.yMin, 1e-6);
        assertEquals(xMax, b.xMax, 1e-6);
        assertEquals(yMax, b.yMax, 1e-6);
    }

    @Test
    public void measuresTextGeometry() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        layer(b, "L1");
        assertEquals(0, code(b.insertOrUpdateFontStyle("STD", "Dialog", 0)));
        Holder<Long> text = new Holder<Long>(0L);
        // a text referenced to the point (550, 550)
        assertNull(b.insertOrUpdateText(null, "L1", 1, 0, "STD", "Ala", 0, 10, AT_600, 0, 550, 550, 0, true, false, text, null));

        Holder<PointExt2D[]> box = new Holder<PointExt2D[]>();
        // The box of the stored text and the box built from the same parameters with handent 0
        // must match corner by corner.
        assertNull(b.getTextBox(text.value, "STD", "Ala", 0, 10, 0, AT_600, box));
        PointExt2D[] ofItem = box.value;
        assertNull(b.getTextBox(0, "STD", "Ala", 0, 10, 0, AT_600, box));
        for (int i = 0; i < 4; i++) {
            assertEquals(ofItem[i], box.value[i]);
        }
        // corners clockwise from the top right, the insert point at the bottom left
        assertEquals(new Point2D.Double(600, 600), box.value[2]);
        // The bottom-right corner shares the insert point's y and the top-left its x; the
        // top-right corner lies above and right of it, no higher than the size 10.
        assertEquals(600, box.value[1].y, 1e-9);
        assertEquals(600, box.value[3].x, 1e-9);
        assertTrue(box.value[0].x > 600 && box.value[0].y > 600 && box.value[0].y <= 610);
        long sym = symbol(b, null, "L1", 500, 500);
        // A symbol handent is not a text, so getTextBox refuses it with 1.
        assertEquals(1, code(b.getTextBox(sym, "STD", "Ala", 0, 10, 0, AT_600, box)));

        Holder<List<Point2D.Double[]>> lines = new Holder<List<Point2D.Double[]>>();
        Holder<List<Point2D.Double[]>> pads = new Holder<List<Point2D.Double[]>>();
        Holder<GlyphFactory.PartInfo[]> parts = new Holder<GlyphFactory.PartInfo[]>();
        assertNull(b.getTextElements(text.value, lines, pads, parts));
        assertEquals(1, lines.value.size());
        // For this text, stored with reference point (550, 550), the bottom-left corner of its one
        // line is that point, not the insert point (600, 600).
        assertEquals(new Point2D.Double(550, 550), lines.value.get(0)[2]);
        assertTrue(pads.value.isEmpty());
        assertEquals(1, parts.value.length);
        // A handent with no item gives 1.
        assertEquals(1, code(b.getTextElements(99999L, lines, pads, parts)));

        // a padded text that is built for measuring only
        int before = b.getDocument().mapObjectBag.geometryArrayList.size();
        // The last flag set yields one pad and no lines. The pad's bottom-left corner is the
        // insert point, and the geometry list keeps its size, so nothing was stored.
        assertNull(b.getTextElements(lines, pads, parts, "L1", 1, 0, "STD", "Ala", 0, 10, AT_600, 0, 0, 0, 0, false, true));
        assertTrue(lines.value.isEmpty());
        assertEquals(1, pads.value.size());
        assertEquals(new Point2D.Double(600, 600), pads.value.get(0)[3]);
        assertEquals(before, b.getDocument().mapObjectBag.geometryArrayList.size());
    }

    @Test
    public void changesAttributesMetadataAndDeletes() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        layer(b, "L1");
        layer(b, "L2");
        // The square starts at (100, 100) with side 200, so its boundary is 100..300 on both axes.
        long edge = square(b, meta(7, 42, "ID1", 1), "L1", 100, 100, 200);
        long sym = symbol(b, meta(7, 43, "ID2", 1), "L1", 500, 500);
        long other = symbol(b, meta(8, 44, "ID3", 1), "L1", 600, 600);
        long plain = symbol(b, null, "L1", 700, 700);

        // The symbol gets hierarchy 2, colour 0x123456, width 3 and layer L2.
        assertEquals(0, code(b.updateEntity(sym, 2, 0x123456, 3f, "L2")));
        GraphicsItem changed = entity(b, sym);
        assertEquals(2, changed.hierarchy);
        assertEquals(new Color(0x123456), changed.color);
        assertEquals("L2", changed.layer.name);
        // An unknown layer refuses the whole update with 1, and the symbol stays on L2.
        assertEquals(1, code(b.updateEntity(sym, 1, 0, 1f, "NONE")));
        assertEquals("L2", entity(b, sym).layer.name);

        // The metadata moves to link 9, object 55, identifier "NEW", so the old identifier triple
        // is no longer on the map (3).
        assertNull(b.updateMetaData(sym, 9, 55, 2, 0, MainMetaInfo.GiType.OBJECT.getValue(), 0, "NEW", 3, 0));
        assertNull(b.isObjectOnMap(9, "NEW", 3, false));
        assertEquals(3, code(b.isObjectOnMap(7, "ID2", 1, false)));
        assertEquals(sym, b.find(9, "55")[0].handent);
        assertEquals(3, code(b.updateMetaData(99999L, 9, 55, 2, 0, 1, 0, "NEW", 3, 0)));
        // Metadata given without a link is found under link 0.
        assertNull(b.updateMetaData(new MainMetaInfo("77", 0), plain));
        assertEquals(plain, b.find(0, "77")[0].handent);
        assertNull(b.isObjectOnMap(plain, false));

        assertEquals(0, code(b.deleteHandent(plain)));
        // Deleting the same handent twice gives 3 the second time.
        assertEquals(3, code(b.deleteHandent(plain)));
        assertEquals(0, code(b.deleteIdentifier(7, "ID1", 1)));
        assertEquals(3, code(b.isObjectOnMap(edge, false)));
        assertEquals(1, code(b.deleteIdentifier(7, "ID1", 1)));
        // The object is deleted by link, number and type; asking again, even with null type, finds
        // nothing and gives 1.
        assertEquals(0, code(b.deleteObject(9, 55L, MainMetaInfo.GiType.OBJECT)));
        assertEquals(3, code(b.isObjectOnMap(sym, false)));
        assertEquals(1, code(b.deleteObject(9, 55L, null)));
        assertEquals(0, code(b.deleteLink(8)));
        assertEquals(3, code(b.isObjectOnMap(other, false)));
        assertEquals(1, code(b.deleteLink(8)));
        // All four items are gone, so the geometry list is empty.
        assertEquals(0, b.getDocument().mapObjectBag.geometryArrayList.size());
    }

    @Test
    public void metadataMovedToAnotherLinkLeavesTheOldOne() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        layer(b, "L1");
        long sym = symbol(b, meta(7, 43, "ID2", 1), "L1", 500, 500);
        // Moving the metadata to link 11 leaves nothing under link 7, so deleteLink(7) finds
        // nothing (1) while the symbol stays on the map (0).
        assertNull(b.updateMetaData(sym, 11, 43, 1, 0, MainMetaInfo.GiType.OBJECT.getValue(), 0, "ID2", 1, 0));
        assertEquals(0, b.find(7, "43").length);
        assertEquals(sym, b.find(11, "43")[0].handent);
        assertEquals(1, code(b.deleteLink(7)));
        assertEquals(0, code(b.isObjectOnMap(sym, false)));
    }

    @Test
    public void movesRotatesAndScalesWithAndWithoutCopies() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        layer(b, "L1");
        long edge = square(b, meta(7, 42, "ID1", 1), "L1", 100, 100, 200);
        long sym = symbol(b, meta(7, 43, "ID2", 1), "L1", 500, 500);
        Holder<Object> copies = new Holder<Object>();

        // The symbol's boundary is 499..501. Translating by (10, 20) gives 509..511 by 519..521.
        assertNull(b.translate(new Long[] {sym}, new PointExt2D(10, 20, (byte) 0), copies, false, false));
        assertBoundary(509, 519, 511, 521, entity(b, sym).getBoundary());
        // With copies, the moved items are new ones (handents in copies) and the originals stay
        // put. The last flag set makes the edge's copy keep identifier "ID1".
        assertNull(b.translate(new Long[] {sym, edge}, new PointExt2D(-10, -20, (byte) 0), copies, true, true));
        Long[] c = (Long[]) copies.value;
        assertEquals(2, c.length);
        assertBoundary(499, 499, 501, 501, entity(b, c[0]).getBoundary());
        assertBoundary(90, 80, 290, 280, entity(b, c[1]).getBoundary());
        assertEquals("ID1", ((ExtendedMetaInfo) entity(b, c[1]).getMetaInfo()).getIdentifier());
        assertBoundary(509, 519, 511, 521, entity(b, sym).getBoundary());

        assertNull(b.rotate(new Long[] {edge}, new PointExt2D(100, 100, (byte) 0), Math.PI / 2, copies, false, false));
        // Turning the square 100..300 by a quarter about (100, 100) puts it at x -100..100, y
        // 100..300.
        assertBoundary(-100, 100, 100, 300, entity(b, edge).getBoundary());
        assertNull(b.rotate(new Long[] {edge}, new PointExt2D(100, 100, (byte) 0), -Math.PI / 2, copies, true, false));
        c = (Long[]) copies.value;
        assertBoundary(100, 100, 300, 300, entity(b, c[0]).getBoundary());
        // Turning back with a copy and the last flag unset leaves the copy at 100..300 without
        // metadata.
        assertNull(entity(b, c[0]).getMetaInfo());

        assertNull(b.scale(new Long[] {edge}, new PointExt2D(100, 100, (byte) 0), 0, 2, 0.5, copies, true, false));
        // About (100, 100) with factors 2 and 0.5: x -100..100 becomes 100 + 2 * (-200) = -300 ..
        // 100, and y 100..300 becomes 100..100 + 0.5 * 200 = 200.
        assertBoundary(-300, 100, 100, 200, entity(b, ((Long[]) copies.value)[0]).getBoundary());
        // About (500, 500) with factor 2: x 509..511 becomes 518..522, and y 519..521 becomes
        // 538..542.
        assertNull(b.scale(new Long[] {sym}, new PointExt2D(500, 500, (byte) 0), 0, 2, 2, copies, false, false));
        assertBoundary(518, 538, 522, 542, entity(b, sym).getBoundary());

        // without a base point only texts and symbols (or rasters) turn and scale about their own point
        assertNull(b.scale(new Long[] {sym}, null, 0, 0.5, 0.5, copies, false, false));
        // Halved about its own point (520, 540), the symbol's 4-wide box becomes 2 wide: 519..521
        // by 539..541.
        assertBoundary(519, 539, 521, 541, entity(b, sym).getBoundary());
        // The edge in the list makes a rotation with no base point refused with 1.
        assertEquals(1, code(b.rotate(new Long[] {sym, edge}, null, 1, copies, false, false)));
        // This scale is refused with 1; the edge keeps its earlier boundary, and the symbol is
        // still on the map.
        assertEquals(1, code(b.scale(new Long[] {edge}, new PointExt2D(Double.MIN_VALUE, 0, (byte) 0), 0, 2, 2, copies, false, false)));
        assertBoundary(-100, 100, 100, 300, entity(b, edge).getBoundary());
        assertNotNull(entity(b, sym));
    }
}
