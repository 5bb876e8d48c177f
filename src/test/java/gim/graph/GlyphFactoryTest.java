/*
 * Tests check where GlyphFactory puts text. A straight label is anchored at a point with a height,
 * an angle and a justification code, and a curved label is laid along a polyline; each yields a
 * GlyphVectorExt2D whose visualOutline box is measured through the corners helper. The straight
 * case checks that the box keeps the text's angle, has a right-angled side and scales linearly
 * with height. The curved case checks that the box centres on the path and that getGlyphParts
 * splits the text into per-character parts along it.
 */
package gim.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

/** Texts built through a font style sit where their height, angle and alignment say. */
public class GlyphFactoryTest {

    private final GlyphFactory factory = new GlyphFactory("Arial", Font.PLAIN, "TEST");

    @Test
    public void linearTextBoxFollowsHeightAngleAndAlignment() {
        double angle = Math.PI / 6;
        // With bottom-left justification the box's bottom-left corner (box[3]) must sit exactly on
        // the anchor (10, 20).
        int bottomLeft = GlyphFactory.GlyphAdjustment.getAdjustment(VerticalJustification.BOTTOM,
                HorizontalJustification.LEFT);
        GlyphVectorExt2D glyph = factory.createGlyph("HH", 10, 20, 2.0, angle, bottomLeft, 0,
                Double.MIN_VALUE, Double.MIN_VALUE, Color.BLACK, null);
        // box corners: top-left, top-right, bottom-right, bottom-left
        Point2D.Double[] box = corners(glyph);
        assertEquals(10, box[3].x, 1e-6);
        assertEquals(20, box[3].y, 1e-6);
        // The bottom edge, from bottom-left to bottom-right, must run at the requested 30 degrees.
        assertEquals(angle, Math.atan2(box[2].y - box[3].y, box[2].x - box[3].x), 1e-6);
        double capital = box[3].distance(box[0]);
        // The box spans the drawn capitals, not the requested height: 2.0 yields a value between
        // 1.2 and 1.6, so a font with other proportions can break this bound.
        assertTrue("capital height " + capital, capital > 1.2 && capital < 1.6);
        // The left edge must stand at angle plus 90 degrees, so the box is a rotated rectangle and
        // not a sheared one.
        assertEquals(angle + Math.PI / 2, Math.atan2(box[0].y - box[3].y, box[0].x - box[3].x), 1e-6);

        int centre = GlyphFactory.GlyphAdjustment.getAdjustment(VerticalJustification.MIDDLE,
                HorizontalJustification.MIDDLE);
        GlyphVectorExt2D doubled = factory.createGlyph("HH", 10, 20, 4.0, angle, centre, 0,
                Double.MIN_VALUE, Double.MIN_VALUE, Color.BLACK, null);
        Point2D.Double[] box2 = corners(doubled);
        // Middle/middle justification puts the midpoint of the top-left to bottom-right diagonal
        // on the anchor.
        assertEquals(10, (box2[0].x + box2[2].x) / 2, 1e-6);
        assertEquals(20, (box2[0].y + box2[2].y) / 2, 1e-6);
        // Height 4.0 against 2.0 must give exactly twice the box height, so the box scales
        // linearly with the requested height.
        assertEquals(2 * capital, box2[3].distance(box2[0]), 1e-6);
        // the drawn glyphs fill the box: the corners of "H" are stem corners
        Rectangle2D drawn = doubled.getTransformedOutline().getBounds2D();
        assertEquals(doubled.visualBounds.getMinX(), drawn.getMinX(), 1e-4);
        assertEquals(doubled.visualBounds.getMaxY(), drawn.getMaxY(), 1e-4);
    }

    @Test
    public void curvedTextFollowsThePath() {
        int topMiddle = GlyphFactory.GlyphAdjustment.getAdjustment(VerticalJustification.TOP,
                HorizontalJustification.MIDDLE);
        // up the y axis: the text reads upwards, its top on the path, so it hangs on the right
        PointExt2D[] verts = { new PointExt2D(0, 0, (byte) 0), new PointExt2D(0, 100, (byte) 0) };
        // Because the path is 100 long and the justification is middle, the text centres at y 50;
        // with top justification its top edge lies on the path at x 0.
        GlyphVectorExt2D glyph = factory.createGlyph("HHH", verts, 4.0, topMiddle, Color.BLACK, null);
        Rectangle2D box = glyph.visualOutline.getBounds2D();
        assertEquals(0, box.getMinX(), 1e-6);
        // Since the text runs along the y axis, the box width is the capital height, here between
        // 2.4 and 3.2 for the requested 4.0.
        assertTrue("capital height " + box.getWidth(), box.getWidth() > 2.4 && box.getWidth() < 3.2);
        assertEquals(50, box.getCenterY(), 1e-6);
        Rectangle2D glyphs = glyph.getTransformedOutline().getBounds2D();
        assertEquals(box.getMinX(), glyphs.getMinX(), 1e-4);
        assertEquals(box.getMaxX(), glyphs.getMaxX(), 1e-4);

        // One part per character: each part has the path's angle (pi/2 along the y axis), and the
        // middle part sits on the path at (0, 50).
        GlyphFactory.PartInfo[] parts = factory.getGlyphParts(glyph, topMiddle);
        assertEquals(3, parts.length);
        assertEquals("H", parts[0].text);
        assertEquals(Math.PI / 2, parts[0].angle, 1e-9);
        assertEquals(0, parts[1].x, 1e-6);
        assertEquals(50, parts[1].y, 1e-6);
        assertTrue(parts[0].y < parts[1].y && parts[1].y < parts[2].y);
    }

    private static Point2D.Double[] corners(GlyphVectorExt2D glyph) {
        Point2D.Double[] corners = new Point2D.Double[4];
        double[] coords = new double[6];
        PathIterator it = glyph.visualOutline.getPathIterator(null);
        // After each of the four segments the iterator advances; coords[0] and coords[1] hold the
        // segment's end point only for move and line segments, so this expects the outline to
        // begin with four straight segments.
        for (int i = 0; i < 4; i++, it.next()) {
            it.currentSegment(coords);
            corners[i] = new Point2D.Double(coords[0], coords[1]);
        }
        return corners;
    }
}
