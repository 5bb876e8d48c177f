package gim.graph;

import gim.core.Layer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * Styl czcionki: font name and AWT style under a style name. It builds the text glyphs. The font
 * is laid out at fontHeight points and the glyph's ratio (text height / fontHeight) scales it to
 * map units. A negative text height is kept in the glyph (screen-sized text) and scaled by its
 * absolute value here.
 */
public class GlyphFactory implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    private String name;
    private String fontName;
    private int style;
    private double fontHeight = 100.0;
    /** Built from the fields on first use, again after a setter. */
    private transient Font font;

    /**
     * An unregistered factory: the style name is the font name.
     */
    public GlyphFactory(String fontName, int style) {
        this(fontName, style, fontName);
    }

    public GlyphFactory(String fontName, int style, String name) {
        this.fontName = fontName;
        this.style = style;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
        font = null;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
        font = null;
    }

    public double getFontHeight() {
        return fontHeight;
    }

    public void setFontHeight(double fontHeight) {
        this.fontHeight = fontHeight;
        font = null;
    }

    /**
     * addStyle is OR-ed with the factory's AWT style (Font.BOLD, Font.ITALIC); 0 keeps it.
     */
    private Font getFont(int addStyle) {
        if (font == null) {
            font = new Font(fontName, style, 1).deriveFont((float) fontHeight);
        }
        return addStyle == 0 ? font : font.deriveFont(style | addStyle);
    }

    /**
     * Linear text at (x, y), turned by angle (radians, counter-clockwise from the x axis). The
     * alignment point of the text's visual box (GlyphAdjustment) lies on (x, y). addStyle is
     * OR-ed with the factory's style. A reference point other than Double.MIN_VALUE gives the
     * leader: the bottom edge of the box, then the line to the reference point.
     */
    public GlyphVectorExt2D createGlyph(String text, double x, double y, double height, double angle,
            int alignment, int addStyle, double refX, double refY, Color color, Layer layer) {
        GlyphVector glyphVector = getFont(addStyle).createGlyphVector(FRC, text);
        Rectangle2D box = glyphVector.getVisualBounds();
        Point2D.Double anchor = getAnchor(box, alignment);
        // Glyph positions are shifted so the alignment point is the glyph origin.
        for (int i = 0; i <= glyphVector.getNumGlyphs(); i++) {
            Point2D position = glyphVector.getGlyphPosition(i);
            glyphVector.setGlyphPosition(i,
                    new Point2D.Double(position.getX() - anchor.x, position.getY() - anchor.y));
        }
        box = new Rectangle2D.Double(box.getX() - anchor.x, box.getY() - anchor.y, box.getWidth(),
                box.getHeight());
        double ratio = Math.abs(height) / fontHeight;
        AffineTransform glyphTransform = getTransform(x, y, angle, ratio);

        Point2D.Double[] reference = null;
        Shape referenceOutline = null;
        if (refX != Double.MIN_VALUE && refY != Double.MIN_VALUE) {
            // The reference point goes into glyph-local units, like the two box points.
            AffineTransform inverse = AffineTransform.getScaleInstance(1 / ratio, -1 / ratio);
            inverse.rotate(-angle);
            inverse.translate(-x, -y);
            Point2D.Double refPoint = new Point2D.Double(refX, refY);
            inverse.transform(refPoint, refPoint);
            // Font y grows downward, so maxY is the bottom edge. The second point is the one
            // nearer the reference point.
            Point2D.Double left = new Point2D.Double(box.getMinX(), box.getMaxY());
            Point2D.Double right = new Point2D.Double(box.getMaxX(), box.getMaxY());
            reference = left.distance(refPoint) < right.distance(refPoint)
                    ? new Point2D.Double[] { right, left, refPoint }
                    : new Point2D.Double[] { left, right, refPoint };
            Path2D.Double referencePath = new Path2D.Double();
            referencePath.moveTo(reference[0].x, reference[0].y);
            referencePath.lineTo(reference[1].x, reference[1].y);
            referencePath.lineTo(reference[2].x, reference[2].y);
            referenceOutline = glyphTransform.createTransformedShape(referencePath);
        }
        return new GlyphVectorExt2D(angle, ratio, height, x, y, glyphVector, text,
                glyphTransform.createTransformedShape(box), null, reference, referenceOutline, null,
                color, layer);
    }

    /**
     * Curved text along verts, each glyph turned to the direction of the path under its middle.
     * The horizontal alignment places the text at the start, middle or end of the path (beyond
     * the ends it follows the end segments); the vertical alignment puts the bottom, middle, top
     * or baseline of the text on the path. The origin is the first vertex, with angle 0. The
     * outline is the union of the glyphs' boxes (advance wide, text box high).
     */
    public GlyphVectorExt2D createGlyph(String text, PointExt2D[] verts, double height, int alignment,
            Color color, Layer layer) {
        GlyphVector glyphVector = getFont(0).createGlyphVector(FRC, text);
        Rectangle2D box = glyphVector.getVisualBounds();
        double anchorY = getAnchor(box, alignment).y;
        double ratio = Math.abs(height) / fontHeight;
        double xOrg = verts[0].x;
        double yOrg = verts[0].y;

        // The path in glyph-local units (font y grows downward).
        double[] u = new double[verts.length];
        double[] v = new double[verts.length];
        double length = 0;
        for (int i = 0; i < verts.length; i++) {
            u[i] = (verts[i].x - xOrg) / ratio;
            v[i] = -(verts[i].y - yOrg) / ratio;
            if (i > 0) {
                length += Math.hypot(u[i] - u[i - 1], v[i] - v[i - 1]);
            }
        }
        int glyphs = glyphVector.getNumGlyphs();
        double advance = glyphVector.getGlyphPosition(glyphs).getX();
        HorizontalJustification horizontal = GlyphAdjustment.getHorizontal(alignment);
        double start = horizontal == HorizontalJustification.LEFT ? 0
                : horizontal == HorizontalJustification.MIDDLE ? (length - advance) / 2 : length - advance;

        AffineTransform glyphTransform = getTransform(xOrg, yOrg, 0.0, ratio);
        Area outline = new Area();
        for (int i = 0; i < glyphs; i++) {
            double glyphX = glyphVector.getGlyphPosition(i).getX();
            double glyphAdvance = glyphVector.getGlyphPosition(i + 1).getX() - glyphX;
            double[] at = getPathPoint(u, v, start + glyphX + glyphAdvance / 2);
            AffineTransform rotation = new AffineTransform(at[2], at[3], -at[3], at[2], 0, 0);
            AffineTransform place = new AffineTransform(at[2], at[3], -at[3], at[2], at[0], at[1]);
            place.translate(-glyphAdvance / 2, -anchorY);
            glyphVector.setGlyphPosition(i, place.transform(new Point2D.Double(), null));
            glyphVector.setGlyphTransform(i, rotation);
            Shape glyphBox = place.createTransformedShape(
                    new Rectangle2D.Double(0, box.getMinY(), glyphAdvance, box.getHeight()));
            outline.add(new Area(glyphTransform.createTransformedShape(glyphBox)));
        }
        return new GlyphVectorExt2D(0.0, ratio, height, xOrg, yOrg, glyphVector, text, outline, null,
                null, null, null, color, layer);
    }

    /**
     * Splits a glyph into texts another program can place as linear texts: a linear glyph gives
     * one part, a curved glyph one part per character. Each part's point is its alignment point
     * in map coordinates; its angle is in radians.
     */
    public PartInfo[] getGlyphParts(GlyphVectorExt2D glyph, int alignment) {
        GlyphVector glyphVector = glyph.glyphVector;
        AffineTransform glyphTransform = getTransform(glyph.xOrg, glyph.yOrg, glyph.angle, glyph.ratio);
        if ((glyphVector.getLayoutFlags() & GlyphVector.FLAG_HAS_TRANSFORMS) == 0) {
            Point2D.Double point = getAnchor(glyphVector.getVisualBounds(), alignment);
            glyphTransform.transform(point, point);
            return new PartInfo[] { new PartInfo(glyph.text, point.x, point.y, glyph.angle, glyph.height) };
        }
        // The unplaced layout gives each glyph's advance and the text box height.
        GlyphVector straight = glyphVector.getFont().createGlyphVector(FRC, glyph.text);
        Rectangle2D box = straight.getVisualBounds();
        PartInfo[] parts = new PartInfo[glyphVector.getNumGlyphs()];
        for (int i = 0; i < parts.length; i++) {
            double glyphAdvance = straight.getGlyphPosition(i + 1).getX()
                    - straight.getGlyphPosition(i).getX();
            Point2D position = glyphVector.getGlyphPosition(i);
            // An unturned glyph (on a segment along the x axis) keeps no transform.
            AffineTransform rotation = glyphVector.getGlyphTransform(i) != null
                    ? glyphVector.getGlyphTransform(i) : new AffineTransform();
            AffineTransform partTransform = new AffineTransform(glyphTransform);
            partTransform.translate(position.getX(), position.getY());
            partTransform.concatenate(rotation);
            Point2D.Double point = getAnchor(
                    new Rectangle2D.Double(0, box.getMinY(), glyphAdvance, box.getHeight()), alignment);
            partTransform.transform(point, point);
            // The local y axis points down, so a local turn is the opposite map turn.
            double angle = glyph.angle - Math.atan2(rotation.getShearY(), rotation.getScaleX());
            String text = String.valueOf(glyph.text.charAt(glyphVector.getGlyphCharIndex(i)));
            parts[i] = new PartInfo(text, point.x, point.y, angle, glyph.height);
        }
        return parts;
    }

    /**
     * Glyph-local to map: translate to the origin, rotate by angle, scale by ratio with y flipped
     * (font y grows downward), as GlyphVectorExt2D draws.
     */
    private static AffineTransform getTransform(double x, double y, double angle, double ratio) {
        AffineTransform transform = AffineTransform.getTranslateInstance(x, y);
        transform.rotate(angle);
        transform.scale(ratio, -ratio);
        return transform;
    }

    /**
     * The box point named by the alignment, in font units (y down); BASE is the baseline, y = 0.
     */
    private static Point2D.Double getAnchor(Rectangle2D box, int alignment) {
        HorizontalJustification horizontal = GlyphAdjustment.getHorizontal(alignment);
        VerticalJustification vertical = GlyphAdjustment.getVertical(alignment);
        double x = horizontal == HorizontalJustification.LEFT ? box.getMinX()
                : horizontal == HorizontalJustification.MIDDLE ? box.getCenterX() : box.getMaxX();
        double y = vertical == VerticalJustification.BOTTOM ? box.getMaxY()
                : vertical == VerticalJustification.MIDDLE ? box.getCenterY()
                : vertical == VerticalJustification.TOP ? box.getMinY() : 0.0;
        return new Point2D.Double(x, y);
    }

    /**
     * The point at arc length s along the path and the unit direction there: {u, v, du, dv}.
     * Before the start and past the end the first and last segments are extended; zero-length
     * segments are skipped.
     */
    private static double[] getPathPoint(double[] u, double[] v, double s) {
        double[] result = null;
        double passed = 0;
        for (int i = 0; i < u.length - 1; i++) {
            double du = u[i + 1] - u[i];
            double dv = v[i + 1] - v[i];
            double segment = Math.hypot(du, dv);
            if (segment == 0) {
                continue;
            }
            du /= segment;
            dv /= segment;
            result = new double[] { u[i] + du * (s - passed), v[i] + dv * (s - passed), du, dv };
            if (s <= passed + segment) {
                break;
            }
            passed += segment;
        }
        return result;
    }

    /**
     * Text alignment code: rows by VerticalJustification (BOTTOM, MIDDLE, TOP, BASE), columns by
     * HorizontalJustification (LEFT, MIDDLE, RIGHT): 1 bottom-left, 2 bottom-middle, 3
     * bottom-right, 4-6 middle, 5 the centre, 7-9 top, 10-12 baseline. Any other code is
     * bottom-left, the default of both justifications.
     */
    public static class GlyphAdjustment {

        public static int getAdjustment(VerticalJustification vertical, HorizontalJustification horizontal) {
            // The enums' declaration order follows their codes (1, 2, ...).
            return vertical.ordinal() * 3 + horizontal.ordinal() + 1;
        }

        static VerticalJustification getVertical(int adjustment) {
            return adjustment >= 1 && adjustment <= 12
                    ? VerticalJustification.values()[(adjustment - 1) / 3] : VerticalJustification.BOTTOM;
        }

        static HorizontalJustification getHorizontal(int adjustment) {
            return adjustment >= 1 && adjustment <= 12
                    ? HorizontalJustification.values()[(adjustment - 1) % 3] : HorizontalJustification.LEFT;
        }
    }

    /**
     * One piece of a text for the host: its characters, alignment point (map units), angle
     * (radians) and height as the text has it.
     */
    public static class PartInfo {
        public String text;
        public double x;
        public double y;
        public double angle;
        public double height;

        public PartInfo(String text, double x, double y, double angle, double height) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.angle = angle;
            this.height = height;
        }
    }
}
