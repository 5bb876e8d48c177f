/*
 * Inserts each kind of map item through the bridge, then updates it by passing back the same
 * handent. Each item is checked through find for its type and fields, and by rendering the view
 * and counting or sampling pixel colours. Every test starts from a new document holding one layer
 * L. Errors come back as a JavaToCError, where code 1 marks rejected input such as a handent of
 * another kind, too few points, bad face indices or an unknown style. The last test collects items
 * into a GeometryList instead of the document, then loads them all with one call.
 */
package gim;

import static gim.BridgeFixture.hostLog;
import static gim.BridgeFixture.points;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gim.adapter.GeometryList;
import gim.graph.AreaExt2D;
import gim.graph.GraphicsItem;
import gim.graph.PointExt2D;
import gim.graph.PointExt3D;
import gim.raster.RasterItem;
import gim.util.JavaToCError;

import java.awt.Font;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.xml.ws.Holder;

import org.junit.Test;

import stubs.host.Host;

/** Items put on the map, inserted then updated by handent, and bulk-loaded. */
public class ItemsTest {

    /** Pixels of the rendered BGR image with the colour rgb (0xRRGGBB). */
    static int count(byte[] bgr, int rgb) {
        // Bytes come in blue, green, red order and are masked with 0xFF because Java bytes are
        // signed; for example, the bytes (0x00, 0x00, 0xFF) give 0xFF0000. Any trailing bytes that
        // do not make a whole triple are ignored.
        int n = 0;
        for (int i = 0; i + 2 < bgr.length; i += 3) {
            int c = (bgr[i + 2] & 0xFF) << 16 | (bgr[i + 1] & 0xFF) << 8 | bgr[i] & 0xFF;
            if (c == rgb) {
                n++;
            }
        }
        return n;
    }

    /** Fails with the message of a returned error (null or code 0 is success). */
    static void ok(JavaToCError err) {
        if (err != null && err.getGeoInfoCode() != 0) {
            throw new AssertionError("code " + err.getGeoInfoCode() + ": " + err.getError());
        }
    }

    /** The rendered colour (0xRRGGBB) at map point (x, y) of the fixture's view (0,0)-(1000,750). */
    static int at(byte[] bgr, double x, double y) {
        // The view draws 0.4 pixels per map unit with the y axis flipped, so map (250,575) samples
        // pixel (100, HEIGHT - 230); the casts truncate to whole pixels.
        return BridgeFixture.rgb(bgr, (int) (x * 0.4), (int) (BridgeFixture.HEIGHT - y * 0.4));
    }

    private static GraphicsItem found(JavaToCBridge b, long handent) {
        Holder<GraphicsItem> item = new Holder<GraphicsItem>();
        // Any nonzero code from find fails the test before the item is used.
        assertEquals(0, b.find(handent, item).getGeoInfoCode());
        return item.value;
    }

    private static JavaToCBridge withLayer() throws Exception {
        JavaToCBridge b = BridgeFixture.bridge();
        ok(b.insertOrUpdateLayer("L", "", 0, 0, "CONTINUOUS", 0, 1));
        return b;
    }

    @Test
    public void lineItemsAreInsertedAndUpdatedByHandent() throws Exception {
        JavaToCBridge b = withLayer();
        PointExt3D[] at = points(100, 100, 900, 600);
        PointExt3D[] moved = points(100, 600, 500, 700, 900, 100);
        // 2-D, 3-D and spline through the form without a shape (hierarchy and colour passed on as such);
        // each update recolours its item
        int[][] kinds = {{0, 0}, {0, 1}, {1, 0}};
        // types[k] is the type expected for kinds[k]: the plain form gives EDGE_2D, the 3-D flag
        // gives EDGE_3D, and the spline flag gives EDGE_SPLINE.
        int[] types = {GraphicsItem.Type.EDGE_2D.getValue(), GraphicsItem.Type.EDGE_3D.getValue(),
            GraphicsItem.Type.EDGE_SPLINE.getValue()};
        for (int k = 0; k < kinds.length; k++) {
            boolean spline = kinds[k][0] == 1;
            boolean is3D = kinds[k][1] == 1;
            Holder<Long> h = new Holder<Long>();
            // The Holder starts null, so this call inserts a new item and fills in its handent.
            ok(b.insertOrUpdateEdge(null, "L", "", 0, 0xFF0000, "CONTINUOUS", 1, 0, at, h, spline, is3D, 5.0, 0, null));
            long handent = h.value;
            assertTrue(found(b, handent).isOfType(types[k]));
            assertTrue(count(BridgeFixture.render(b), 0xFF0000) > 100);
            // Passing the filled Holder updates that item, which keeps its handent and takes the
            // new points, hierarchy 7 and blue colour.
            ok(b.insertOrUpdateEdge(null, "L", "", 7, 0x0000FF, "CONTINUOUS", 1, 0, moved, h, spline, is3D, 5.0, 0, null));
            assertEquals(handent, h.value.longValue());
            GraphicsItem item = found(b, handent);
            assertTrue(item.isOfType(types[k]));
            assertEquals(7, item.hierarchy);
            // getRGB carries the opaque alpha byte, so blue reads as 0xFF0000FF.
            assertEquals(0xFF0000FF, item.color.getRGB());
            byte[] image = BridgeFixture.render(b);
            // No red pixel is left, so the update replaced the old drawing instead of adding a
            // second one.
            assertEquals("kind " + k, 0, count(image, 0xFF0000));
            assertTrue(count(image, 0x0000FF) > 100);
            // Deleting the item leaves the map empty for the next kind, which the pixel counts
            // depend on.
            ok(b.deleteHandent(handent));
        }
        // the form with a shape, used when no vertices are given
        Holder<Long> h = new Holder<Long>();
        ok(b.insertOrUpdateEdge(null, "L", "", 0, 0x00FF00, "CONTINUOUS", 1, 0, null,
            new Rectangle2D.Double(250, 250, 500, 250), h, false, false, 0.0, 0, null));
        assertTrue(count(BridgeFixture.render(b), 0x00FF00) > 300);
        // The stored boundary equals the rectangle that was passed in.
        assertEquals(new Rectangle2D.Double(250, 250, 500, 250), found(b, h.value).getBoundary().getRectangle2D());
        // a shape leaving the view: the line after its curve starts where the curve ends
        Path2D.Double bent = new Path2D.Double();
        bent.moveTo(-50, 400);
        bent.lineTo(50, -100);
        bent.quadTo(300, 300, 500, 400);
        bent.lineTo(1100, -100);
        ok(b.insertOrUpdateEdge(null, "L", "", 0, 0xFF00FF, "CONTINUOUS", 1, 0, null, bent, new Holder<Long>(), false,
            false, 0.0, 0, null));
        // The final segment runs from (500,400) to (1100,-100), falling 500 over 600, so at x=800
        // it lies at y = 400 - 300*500/600 = 150; that pixel is magenta only if the segment starts
        // at the curve's end.
        assertEquals(0xFF00FF, at(BridgeFixture.render(b), 800, 150));
        // wrong kind for the handent, too few vertices
        assertEquals(1, b.insertOrUpdateEdge(null, "L", "", 0, 0, "CONTINUOUS", 1, 0, at, h, false, true, 0.0, 0, null)
            .getGeoInfoCode());
        // A single point is too few vertices for an edge.
        assertEquals(1, b.insertOrUpdateEdge(null, "L", "", 0, 0, "CONTINUOUS", 1, 0, points(1, 1), new Holder<Long>(),
            false, false, 0.0, 0, null).getGeoInfoCode());
    }

    @Test
    public void pointSymbolsAreInsertedAndUpdatedByHandent() throws Exception {
        JavaToCBridge b = withLayer();
        Holder<Long> h = new Holder<Long>();
        ok(b.insertOrUpdateSymbol(null, "L", "", 0, 0xFF0000, "KWADRAT", 50, 50, 0, 300, 300, 0.0, h, null));
        long handent = h.value;
        assertTrue(count(BridgeFixture.render(b), 0xFF0000) > 50);
        ok(b.insertOrUpdateSymbol(null, "L", "", 0, 0x0000FF, "KWADRAT", 80, 80, 0, 700, 500, 0.0, h, null));
        assertEquals(handent, h.value.longValue());
        byte[] image = BridgeFixture.render(b);
        assertEquals(0, count(image, 0xFF0000));
        assertTrue(count(image, 0x0000FF) > 50);
        // The update moved the symbol, so its boundary now contains (700,500).
        assertTrue(found(b, handent).getBoundary().contains(700, 500));
        // an unknown symbol is drawn as the default one
        Holder<Long> unknown = new Holder<Long>();
        ok(b.insertOrUpdateSymbol(null, "L", "", 0, 0, "KOLO", 1, 1, 0, 1, 1, 0.0, unknown, null));
        assertEquals(b.getGraphicsDef().getDefaultSymbol().getName(),
            ((GraphicsItem.Symbol) found(b, unknown.value)).getSymbolDef(b.getDocument().mapObjectBag).getName());
        Holder<Long> edge = new Holder<Long>();
        ok(b.insertOrUpdateEdge(null, "L", "", 0, 0, "CONTINUOUS", 1, 0, points(1, 1, 2, 2), edge, false, false, 0.0, 0, null));
        // The handent of an edge cannot be updated as a symbol, so the call gives code 1.
        assertEquals(1, b.insertOrUpdateSymbol(null, "L", "", 0, 0, "KWADRAT", 1, 1, 0, 1, 1, 0.0, edge, null)
            .getGeoInfoCode());
    }

    @Test
    public void patternAndSolidHatchesFillAreas() throws Exception {
        JavaToCBridge b = withLayer();
        PointExt3D[] square = points(100, 100, 400, 100, 400, 400, 100, 400);
        Holder<Long> h = new Holder<Long>();
        ok(b.insertOrUpdateHatch(null, "L", "", 0, 0xFF0000, 10, 0, 0, "NET", square, h, 0.0, -1, null));
        long pattern = h.value;
        assertTrue(found(b, pattern).isOfType(GraphicsItem.Type.PATTERN_HATCH.getValue()));
        int lines = count(BridgeFixture.render(b), 0xFF0000);
        // The upper bound of 6000 pixels is well below the 14400 (120 by 120) that the 300-unit
        // square covers at 0.4 pixels per unit, so the pattern draws lines rather than filling the
        // square.
        assertTrue(lines > 100 && lines < 100 * 120 / 2);
        ok(b.insertOrUpdateHatch(null, "L", "", 0, 0x0000FF, 10, 0, 0, "ANSI31", points(600, 100, 900, 100, 900, 400),
            h, 0.0, -1, null));
        // The update turns the hatch into a blue triangle with another pattern under the same
        // handent.
        assertEquals(pattern, h.value.longValue());
        byte[] image = BridgeFixture.render(b);
        assertEquals(0, count(image, 0xFF0000));
        assertTrue(count(image, 0x0000FF) > 100);
        // This pattern name is rejected with code 1.
        assertEquals(1, b.insertOrUpdateHatch(null, "L", "", 0, 0, 1, 0, 0, "KRATKA", square, new Holder<Long>(), 0.0, -1,
            null).getGeoInfoCode());

        // solid: filled whole, then moved and made half transparent
        PointExt2D[] area = {new PointExt2D(100, 450, (byte) 0), new PointExt2D(400, 450, (byte) 0),
            new PointExt2D(400, 700, (byte) 0), new PointExt2D(100, 700, (byte) 0)};
        // This form returns the handent directly, and a last argument of 0 asks for a new item.
        long solid = b.insertOrUpdateSolidHatch(null, "L", "", 0, 0x0000FF, 0, new AreaExt2D(area), 0.0, 0, 0);
        assertTrue(solid > 0);
        assertEquals(0x0000FF, at(BridgeFixture.render(b), 250, 575));
        for (PointExt2D p : area) {
            p.x += 500;
        }
        // Every point is shifted 500 units to the right, and passing the solid's handent updates
        // it in place with 50 as the transparency value.
        assertEquals(solid, b.insertOrUpdateSolidHatch(null, "L", "", 0, 0x0000FF, 0, new AreaExt2D(area), 0.0, 50, solid));
        image = BridgeFixture.render(b);
        assertEquals(0xFFFFFF, at(image, 250, 575));
        int c = at(image, 750, 575);
        // The old spot is white again; at the new spot, blue over the white background at half
        // strength gives a red channel near 0x80 and full blue.
        assertTrue(Integer.toHexString(c), Math.abs((c >> 16) - 0x80) < 3 && (c & 0xFF) == 0xFF);
        // A handent that names no item gives 0 instead of a handent.
        assertEquals(0, b.insertOrUpdateSolidHatch(null, "L", "", 0, 0, 0, new AreaExt2D(area), 0.0, 0, pattern + 1000));
    }

    @Test
    public void textsLinearCurvedReferencedAndPadded() throws Exception {
        JavaToCBridge b = withLayer();
        ok(b.insertOrUpdateFontStyle("OPIS", "SansSerif", Font.BOLD));
        PointExt2D[] at = {new PointExt2D(100, 300, (byte) 0)};
        Holder<Long> h = new Holder<Long>();
        ok(b.insertOrUpdateText(null, "L", 0, 0xFF0000, "OPIS", "Mapa", 0, 60, at, 0, 0, 0, 0, false, false, h, null));
        long handent = h.value;
        // A single point makes a Linear text.
        assertEquals(GraphicsItem.Text.Linear.class, found(b, handent).getClass());
        assertTrue(count(BridgeFixture.render(b), 0xFF0000) > 50);
        // two points make it curved: the item is replaced under the same handent
        PointExt2D[] along = {new PointExt2D(100, 500, (byte) 0), new PointExt2D(500, 600, (byte) 0),
            new PointExt2D(900, 500, (byte) 0)};
        ok(b.insertOrUpdateText(null, "L", 0, 0x0000FF, "OPIS", "Mapa", 0, 60, along, 0, 0, 0, 0, false, false, h, null));
        assertEquals(handent, h.value.longValue());
        // The class changed while the handent stayed the same, so the item was replaced under that
        // handent.
        assertEquals(GraphicsItem.Text.Curved.class, found(b, handent).getClass());
        byte[] image = BridgeFixture.render(b);
        assertEquals(0, count(image, 0xFF0000));
        assertTrue(count(image, 0x0000FF) > 50);

        Holder<Long> ref = new Holder<Long>();
        // The offsets 50 and 60 passed here come back as the Referenced item's rx and ry.
        ok(b.insertOrUpdateText(null, "L", 0, 0x00FF00, "OPIS", "Ref", 0, 60, at, 0, 50, 60, 0, true, false, ref, null));
        GraphicsItem.Text.Linear.Referenced referenced = (GraphicsItem.Text.Linear.Referenced) found(b, ref.value);
        assertEquals(50, referenced.rx, 0);
        assertEquals(60, referenced.ry, 0);
        assertTrue(count(BridgeFixture.render(b), 0x00FF00) > 20);

        // a pad (in the background colour) covers what lies under the text
        ok(b.deleteHandent(ref.value));
        PointExt2D[] hatch = {new PointExt2D(0, 200, (byte) 0), new PointExt2D(1000, 200, (byte) 0),
            new PointExt2D(1000, 450, (byte) 0), new PointExt2D(0, 450, (byte) 0)};
        // The yellow band spans y 200..450 and so lies under the text at y=300.
        assertTrue(b.insertOrUpdateSolidHatch(null, "L", "", 0, 0xFFFF00, 0, new AreaExt2D(hatch), 0.0, 0, 0) > 0);
        Holder<Long> padded = new Holder<Long>();
        ok(b.insertOrUpdateText(null, "L", 10, 0xFF0000, "OPIS", "Podklad", 0, 60, at, 0, 0, 0, 5, false, true, padded,
            null));
        assertTrue(found(b, padded.value).getPad() != null);
        b.setViewToBoundary(50, 250, 250, 400); // pads show on views under 300 m
        // With pads disabled, the same view shows over 5000 more yellow pixels, which the pad had
        // been covering.
        int covered = count(BridgeFixture.render(b), 0xFFFF00);
        ok(b.setProperty(GimDefaultImpl.PROPERTY_IS_PAD_ENABLED, 0));
        assertTrue(count(BridgeFixture.render(b), 0xFFFF00) > covered + 5000);

        // no such font style: code 1, nothing put on the map
        int items = b.getCurNoGiObjectsOnMap();
        assertEquals(1, b.insertOrUpdateText(null, "L", 0, 0, "BRAK", "x", 0, 10, at, 0, 0, 0, 0, false, false,
            new Holder<Long>(), null).getGeoInfoCode());
        // The item count is unchanged, so the rejected text was never added.
        assertEquals(items, b.getCurNoGiObjectsOnMap());
    }

    @Test
    public void rastersFromAFileAndDrawnByTheHost() throws Exception {
        final JavaToCBridge b = withLayer();
        BufferedImage picture = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++) {
            // The 4 by 2 image has two red columns on the left and two green columns on the right.
            picture.setRGB(x, 0, x < 2 ? 0xFF0000 : 0x00FF00);
            picture.setRGB(x, 1, x < 2 ? 0xFF0000 : 0x00FF00);
        }
        File file = File.createTempFile("raster", ".png");
        file.deleteOnExit();
        ImageIO.write(picture, "png", file);
        final int visible = RasterItem.Flag.RF_VISIBLE.getValue();
        Holder<Long> h = new Holder<Long>();
        ok(b.insertOrUpdateRaster(null, 0, 0, 0, "L", 100, 100, 100, 100, 0, 4, 2, file.getPath(), 0, visible, h, false,
            null));
        long handent = h.value;
        byte[] image = BridgeFixture.render(b);
        // The checks assume each image column spans 100 map units from x=100, so x=150 falls in
        // the first column and x=450 in the last.
        assertEquals(0xFF0000, at(image, 150, 250));
        assertEquals(0x00FF00, at(image, 450, 250));
        // moved
        ok(b.insertOrUpdateRaster(null, 0, 0, 0, "L", 500, 400, 100, 100, 0, 4, 2, file.getPath(), 0, visible, h, false,
            null));
        assertEquals(handent, h.value.longValue());
        image = BridgeFixture.render(b);
        // The old spot renders white, so the raster was moved rather than copied.
        assertEquals(0xFFFFFF, at(image, 150, 250));
        assertEquals(0xFF0000, at(image, 550, 550));
        assertEquals(0x00FF00, at(image, 850, 550));

        // drawn by the host: registered with it on insert, dropped on delete
        final Holder<Long> app = new Holder<Long>();
        // hostLog captures the host's output while the lambda runs; with the host-drawn flag set,
        // the raster is registered on insert and dropped on delete.
        String host = hostLog(() -> {
            ok(b.insertOrUpdateRaster(null, 0, 0, 0, "L", 100, 100, 100, 100, 0, 4, 2, "orto.ecw", 0, visible, app, true,
                null));
            BridgeFixture.render(b);
            ok(b.deleteHandent(app.value));
        });
        assertTrue(host, host.contains("[host] insertRaster handent=" + app.value + " orto.ecw"));
        assertTrue(host, host.contains("[host] deleteRaster handent=" + app.value));
    }

    @Test
    public void wholeRasterInViewShowsEveryColumn() throws Exception {
        JavaToCBridge b = withLayer();
        int[] colours = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};
        BufferedImage picture = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++) {
            picture.setRGB(x, 0, colours[x]);
            picture.setRGB(x, 1, colours[x]);
        }
        File file = File.createTempFile("raster", ".png");
        file.deleteOnExit();
        ImageIO.write(picture, "png", file);
        ok(b.insertOrUpdateRaster(null, 0, 0, 0, "L", 100, 100, 100, 100, 0, 4, 2, file.getPath(), 0,
            RasterItem.Flag.RF_VISIBLE.getValue(), new Holder<Long>(), false, null));
        byte[] image = BridgeFixture.render(b);
        for (int x = 0; x < 4; x++) {
            // Column x is sampled at its centre, 150 + 100*x, which gives 150, 250, 350 and 450.
            assertEquals("column " + x, colours[x], at(image, 150 + 100 * x, 200));
        }
    }

    @Test
    public void polyFacesAreInsertedAndUpdatedByHandent() throws Exception {
        JavaToCBridge b = withLayer();
        PointExt3D[] corners = points(100, 100, 500, 100, 500, 500, 100, 500);
        for (int i = 0; i < corners.length; i++) {
            // The corners get heights 0, 10, 20 and 30.
            corners[i].z = 10 * i;
        }
        // The index list holds two triangles, (0,1,2) and (0,2,3), which together cover the
        // square.
        Integer[] triangles = {0, 1, 2, 0, 2, 3};
        Holder<Long> h = new Holder<Long>();
        ok(b.insertOrUpdatePolyFace3D(null, 0, 0xFF0000, 0x00FF00, 0, "L", 1, true, true, corners, triangles, h, null));
        long handent = h.value;
        byte[] image = BridgeFixture.render(b);
        // (200,300) lies inside the square, where the green fill shows, and the red edges add over
        // 300 pixels.
        assertEquals(0x00FF00, at(image, 200, 300));
        assertTrue(count(image, 0xFF0000) > 300);
        // After this update with other flags and one four-index face, no green pixel remains.
        ok(b.insertOrUpdatePolyFace3D(null, 0, 0xFF0000, 0x00FF00, 0, "L", 0, true, false, corners,
            new Integer[] {0, 1, 2, 3}, h, null));
        assertEquals(handent, h.value.longValue());
        image = BridgeFixture.render(b);
        assertEquals(0, count(image, 0x00FF00));
        assertTrue(count(image, 0xFF0000) > 300);
        // not a whole number of faces; an index past the points
        assertEquals(1, b.insertOrUpdatePolyFace3D(null, 0, 0, 0, 0, "L", 1, true, true, corners, new Integer[] {0, 1},
            new Holder<Long>(), null).getGeoInfoCode());
        // Index 4 lies past the four points, whose indices run from 0 to 3.
        assertEquals(1, b.insertOrUpdatePolyFace3D(null, 0, 0, 0, 0, "L", 1, true, true, corners, new Integer[] {0, 1, 4},
            new Holder<Long>(), null).getGeoInfoCode());
    }

    @Test
    public void collectedItemsAreBulkLoaded() throws Exception {
        final JavaToCBridge b = withLayer();
        ok(b.insertOrUpdateFontStyle("OPIS", "SansSerif", Font.PLAIN));
        // When a list is passed, each insert below adds its item to the list instead of the
        // document.
        final GeometryList list = new GeometryList();
        final Holder<Long> h = new Holder<Long>();
        ok(b.insertOrUpdateEdge(null, "L", "", 0, 0xFF0000, "CONTINUOUS", 1, 0, points(0, 50, 1000, 50), h, false, false,
            0.0, 0, list));
        ok(b.insertOrUpdateSymbol(null, "L", "", 0, 0xFF0000, "KWADRAT", 50, 50, 0, 100, 650, 0.0, h, list));
        ok(b.insertOrUpdateHatch(null, "L", "", 0, 0x00FF00, 1, 0, 0, "", points(600, 400, 900, 400, 900, 700), h, 0.0,
            -1, list));
        ok(b.insertOrUpdateText(null, "L", 0, 0xFF0000, "OPIS", "Tekst", 0, 60, new PointExt2D[] {new PointExt2D(300,
            300, (byte) 0)}, 0, 0, 0, 0, false, false, h, list));
        ok(b.insertOrUpdatePolyFace3D(null, 0, 0xFF0000, 0x0000FF, 0, "L", 1, true, true, points(100, 100, 400, 100, 400,
            250), new Integer[] {0, 1, 2}, h, list));
        String host = hostLog(() -> ok(b.insertOrUpdateRaster(null, 0, 0, 0, "L", 0, 0, 1, 1, 0, 4, 2, "orto.ecw", 0, 1, h,
            true, list)));
        // The Holder stays null, since no handent is handed back for collected items.
        assertNull(h.value);
        assertEquals(6, list.size());
        // The host-drawn raster is registered with the host at collection time, under the handent
        // of the sixth list entry.
        assertTrue(host, host.contains("[host] insertRaster handent=" + list.get(5).handent + " orto.ecw"));
        // Nothing red renders, so none of the collected items is on the map yet.
        assertEquals(0, count(BridgeFixture.render(b), 0xFF0000));
        long next = b.getNextHandent();
        // Each call to getNextHandent consumes a handent, so the next call returns one more, and
        // these lie past the handents already given to the list.
        assertTrue(next > list.get(5).handent);
        assertEquals(next + 1, b.getNextHandent());

        Host.clearNotifications();
        // Loading the list sends no notification, and afterwards find returns each list item
        // itself.
        b.addGraphicsItems(list);
        assertTrue(Host.notifications().isEmpty());
        for (GraphicsItem item : list) {
            assertEquals(item, found(b, item.handent));
        }
        byte[] image = BridgeFixture.render(b);
        // (800,450) lies inside the green triangle (600,400), (900,400), (900,700).
        assertEquals(0x00FF00, at(image, 800, 450));
        // At x=300 the face's long side from (100,100) to (400,250) is at y=200, so (300,150) lies
        // inside the face, which renders blue.
        assertEquals(0x0000FF, at(image, 300, 150));
        assertTrue(count(image, 0xFF0000) > 400);
    }
}
