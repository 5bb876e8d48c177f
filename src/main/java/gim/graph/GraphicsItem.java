/*
 * Defines the drawable map items under one abstract base: filled areas, edges, 3D poly-faces,
 * symbols, texts, and the background pads behind texts. The base holds identity, layer, color,
 * drawing hierarchy, meta info and a boundary. Items are built either from binary blocks, through
 * static createArray readers that pick a packed or unpacked stream and read a count followed by
 * per-item records, or from plain values through static create factories. Selection goes through
 * matchesCriteria, which tests a type bit mask, layer state, boundary overlap and then shape
 * overlap; drawMarked outlines a selected item. rotate, translate and scale first mark the shared
 * paint action for renewal and then change the item's own geometry, while update copies another
 * item's fields and reInit rebuilds the derived shapes. Double.MIN_VALUE acts throughout as the
 * "not given" value for points, vectors, angles and scale factors.
 */
package gim.graph;

import gim.Const;
import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.core.Layer;
import gim.core.Layers;
import gim.exception.InvalidPolyFace3D;
import gim.meta.GiDocument;
import gim.meta.MainMetaInfo;
import gim.raster.RasterItem;
import gim.stream.BaseInputStream;
import gim.stream.PackedInputStream;
import gim.stream.UnpackedInputStream;
import gim.tools.Toolkit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.Holder;

public abstract class GraphicsItem implements Comparable<GraphicsItem>, Serializable
{
    /**
     * Item identifier. compareTo uses it as the last tie-breaker, and a padded text finds its pad
     * in the graphics transaction by this value. The stream readers fill it from
     * graphicsDef.getHandent() for each item they build.
     */
    public long handent;

    /**
     * Bit flags tested with a bitwise AND against a caller's mask, so one mask can request several
     * kinds at once. For example, EDGE_2D | EDGE_3D = 0x000C matches both straight edge kinds but
     * not EDGE_SPLINE (0x0002).
     */
    public enum Type
    {
        /**
         * Zero has no bits set, so as a mask it matches no item in any isOfType test.
         */
        INVALIDE(0x0000),
        SYMBOL(0x0001),
        EDGE_SPLINE(0x0002),
        EDGE_2D(0x0004),
        EDGE_3D(0x0008),
        SOLID_HATCH(0x0010),
        PATTERN_HATCH(0x0020),
        TEXT(0x0040),
        RASTER(0x0080),
        POLYFACE3D(0x0100),
        /**
         * 0x7FFF sets every bit below PAD, so this mask matches all listed kinds except pads.
         */
        ALL_APPTYPES(0x7FFF),
        /**
         * Lies outside ALL_APPTYPES; only a mask that includes 0x8000 matches a Pad.
         */
        PAD(0x8000);

        private final int value;

        private Type(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    private static final Logger log = Logger.getLogger(GraphicsItem.class.getPackage().getName());
    /**
     * Holds the object id, group id and group boundary. set replaces it only when given a non-null
     * value, while the stream readers assign it directly.
     */
    protected MainMetaInfo metaInfo;
    public String objectName; // Nazwa obiektu
    public gim.core.Layer layer;
    /**
     * Drawing rank; compareTo puts higher values first.
     */
    public int hierarchy;
    public Color color;
    /**
     * Bounding box used for the coarse selection test. Subclasses rebuild it from their shape, and
     * Symbol and Text may return a resized copy from getBoundary instead of this field.
     */
    protected Boundary boundary;
    /**
     * Passed as a pad handent to mean that no pad exists yet, which makes Pad.addPad create a
     * fresh pad.
     */
    public static final long INVALID_HANDENT = -1;

    public GraphicsItem()
    {
    }

    public GraphicsItem(long handent, MainMetaInfo metaInfo, String objectName, gim.core.Layer layer, int hierarchy, int color, Boundary boundary)
    {
        set(handent, metaInfo, objectName, layer, hierarchy, color, boundary);
    }

    /**
     * Shared initializer for value constructors and update methods. The int color goes through
     * fixAlphaWithColor, so a color whose alpha byte is zero becomes opaque. A null metaInfo
     * leaves the current meta info in place. Every other field is overwritten, including the
     * boundary, which takes whatever is passed, possibly null.
     */
    protected void set(long handent, MainMetaInfo metaInfo, String objectName, gim.core.Layer layer, int hierarchy, int color, Boundary boundary)
    {
        this.handent = handent;
        if (metaInfo != null)
        {
            this.metaInfo = metaInfo;
        }
        this.objectName = objectName;
        this.layer = layer;
        this.hierarchy = hierarchy;
        this.color = fixAlphaWithColor(color);
        setBoundary(boundary);
    }

    /**
     * Returns a Color that keeps the alpha byte, after the zero-alpha rule of
     * fixAlphaWithColorToInt has been applied.
     */
    public static Color fixAlphaWithColor(int color)
    {
        return new Color(fixAlphaWithColorToInt(color), true);
    }

    /**
     * Treats an alpha byte of zero as "no alpha given" and forces it to 0xFF. For example,
     * 0x00336699 becomes 0xFF336699, while 0x80336699 keeps its half-transparent alpha.
     */
    public static int fixAlphaWithColorToInt(int color)
    {
        if ((color & 0xFF000000) == 0)
        {
            color |= 0xFF000000;
        }
        return color;
    }

    public MainMetaInfo getMetaInfo()
    {
        return metaInfo;
    }

    public void setMetaInfo(MainMetaInfo metaInfo)
    {
        this.metaInfo = metaInfo;
    }

    /**
     * Base for items whose geometry is a point array. Its transforms change that array in place
     * through the static helpers and then call reInit, so the derived curve, area or paths follow
     * the new points. getPoints must therefore return the live array held by the item; otherwise
     * the edits are lost.
     */
    public static abstract class PointGeometry extends GraphicsItem
    {
        @Override
        public abstract GraphicsItem clone(GiDocument giDocument, long handent) throws Exception;

        public abstract void reInit();

        @Override
        public void drawMarked(Graphics2D g2d, BasicStroke thinStroke, BasicStroke thickStroke, Color thinColor, Color thickColor, double ratio)
        {
        }

        /**
         * The default selection and type tests reject the item, and drawMarked draws nothing;
         * concrete subclasses override these.
         */
        @Override
        public boolean matchesCriteria(Shape tagArea, Boundary tagBoundary, Layers layers, int typeMask, boolean onlyVisible)
        {
            return false;
        }

        @Override
        public boolean isOfType(int checkedType)
        {
            return false;
        }

        public abstract PointExt2D[] getPoints();

        public abstract void setPoints(PointExt2D[] points);

        /**
         * super.rotate only flags the paint action for renewal; the points are then rotated in
         * place, and reInit rebuilds the derived shape from them. If the base point or the angle
         * is Double.MIN_VALUE, rotatePoints leaves the points untouched, but reInit still runs.
         */
        @Override
        public void rotate(GiDocument giDocument, Point2D.Double transBasePoint, double angleIn) throws Exception
        {
            super.rotate(giDocument, transBasePoint, angleIn);
            GraphicsItem.rotatePoints(this.getPoints(), transBasePoint, angleIn, null);
            reInit();
        }

        /**
         * Shifts the live point array by the vector and rebuilds the shape. A null vector, or one
         * with a Double.MIN_VALUE component, leaves the points where they are.
         */
        @Override
        public void translate(GiDocument giDocument, Point2D.Double moveVectorIn) throws Exception
        {
            super.translate(giDocument, moveVectorIn);
            GraphicsItem.translatePoints(this.getPoints(), moveVectorIn, null);
            reInit();
        }

        /**
         * Scales the live point array about the base point, one axis at a time, and then rebuilds
         * the shape through reInit.
         */
        @Override
        public void scale(GiDocument giDocument, Point2D.Double transBasePoint, double scaleXIn, double scaleYIn) throws Exception
        {
            super.scale(giDocument, transBasePoint, scaleXIn, scaleYIn);
            GraphicsItem.scalePoints(this.getPoints(), transBasePoint, scaleXIn, scaleYIn, null);
            reInit();
        }

    }

    /**
     * Filled polygon area. points hold the outline as given by a caller, area is the derived shape
     * used for drawing and selection, and the boundary follows area. area is transient, so after
     * deserialization it has to be rebuilt with init.
     */
    public static class SolidHatch extends PointGeometry implements Serializable
    {
        public int transparency = 0;
        public double lineWidth;
        public transient AreaExt2D area;
        /**
         * Elevation applied when the 2D points are turned into 3D points for clone.
         */
        public double height; // 3D
        public PointExt2D points[];

        public int getTransparency()
        {
            return transparency;
        }

        public void setTransparency(int transparency)
        {
            this.transparency = transparency;
        }

        @Override
        public PointExt2D[] getPoints()
        {
            return points;
        }

        @Override
        public void setPoints(PointExt2D[] points)
        {
            this.points = points;
        }

        /**
         * Each test must pass in turn: the type bit, the layer being on (or onlyVisible false),
         * the layer filter, boundary overlap, and finally area overlap. A null tagBoundary or
         * tagArea skips that test. A non-null tagArea is cast to AreaExt2D, so callers must pass
         * that type.
         */
        @Override
        public boolean matchesCriteria(Shape tagArea, Boundary tagBoundary, Layers layers, int typeMask, boolean onlyVisible)
        {
            boolean result = false;

            if (isOfType(typeMask))
            {
                // Sprawdzenie aktywnosci warstwy
                if (isLayerActive() || !onlyVisible)
                {
                    // Sprawdz czy warstwa zdefoniowana jest w warstwach tezowych
                    if (isInLayers(layers))
                    {
                        // Sprawdz czy boundary zdefiniowane jest i czy przecina sie z szukanym obszarem
                        if (tagBoundary == null || this.getBoundary().intersects(tagBoundary))
                        {
                            // Sprawdz czy kryterium area odpowiada krytetium elementu
                            if (tagArea == null || ((AreaExt2D) tagArea).intersects(this.area))
                            {
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Reads a block of hatches: an int count, then for each hatch a color int, a hierarchy int
         * and a pattern id, followed by the record of the chosen class. Any IOException is logged
         * and stops the read. A negative count therefore yields null, while a failure inside the
         * loop returns the hatches read before it. Null inBytes also yields null.
         */
        public static SolidHatch[] createArray(byte[] inBytes, String objectId, int groupId, String objectName, Layer layer, AreaExt2D area,
                Boundary boundary, BaseGraphicsDef graphicsDef, boolean isPacked)
        {
            SolidHatch[] graphicsHatches = null;
            if (inBytes != null)
            {
                BaseInputStream hatchIn;
                // isPacked only picks the stream decoder; the same sequence of reads follows for
                // both.
                if (isPacked)
                {
                    hatchIn = new PackedInputStream(inBytes);
                }
                else
                {
                    hatchIn = new UnpackedInputStream(inBytes);
                }
                List<SolidHatch> hatchList = null;
                try
                {
                    // Wczytanie danych wypelnien

                    int hatchCount = hatchIn.readInt();
                    if (hatchCount < 0)
                    {
                        throw new IOException("Invalid hatch count: " + hatchCount);
                    }
                    hatchList = new ArrayList<SolidHatch>();
                    for (int idxHatch = 0; idxHatch < hatchCount; idxHatch++)
                    {
                        // The stored int is read as RGB and red and blue are then swapped, so the
                        // block keeps colors in BGR order. For example, a stored 0x0000FF gives
                        // pure red (255, 0, 0).
                        Color tmpColor = new Color(hatchIn.readInt());
                        Color color = new Color(tmpColor.getBlue(), tmpColor.getGreen(), tmpColor.getRed());
                        // Pure white is replaced by the background color. Both values compared
                        // here are opaque, so the alpha byte in getRGB does not affect the test.
                        if (color.getRGB() == Color.WHITE.getRGB())
                        {
                            color = Const.BACKGROUND_COLOR;
                        }
                        int hierarchy = hatchIn.readInt();
                        int patternId = hatchIn.readInt();
                        SolidHatch graphicsHatch = null;
                        // A non-zero pattern id selects PatternHatch, which resolves the id
                        // through graphicsDef; zero means a solid fill.
                        if (patternId != 0)
                        {
                            // Hatch jest we wzorze
                            graphicsHatch = new PatternHatch(hatchIn, color, hierarchy, patternId, boundary, graphicsDef);
                        }
                        else
                        {
                            // Hatch we kolorze jednolitym
                            graphicsHatch = new SolidHatch(hatchIn, color, hierarchy, boundary, graphicsDef);
                        }
                        // Identity, meta info, name and layer are not part of the hatch record.
                        // They are filled from the method arguments, with one new MainMetaInfo per
                        // hatch.
                        graphicsHatch.handent = graphicsDef.getHandent();
                        graphicsHatch.metaInfo = new MainMetaInfo(objectId, groupId, boundary);
                        graphicsHatch.objectName = objectName;
                        graphicsHatch.layer = layer;
                        // A hatch whose record had no polygon of its own falls back to the shared
                        // area and boundary passed in. Several hatches may therefore hold the same
                        // AreaExt2D instance.
                        if (graphicsHatch.area == null)
                        {
                            graphicsHatch.area = area;
                            graphicsHatch.setBoundary(boundary);
                        }
                        hatchList.add(graphicsHatch);
                    }
                    hatchIn.close();
                }
                catch (IOException ioe)
                {
                    log.log(Level.CONFIG, "Hatches", ioe);
                }
                if (hatchList != null)
                {
                    graphicsHatches = hatchList.toArray(new SolidHatch[hatchList.size()]);
                }
            }
            return graphicsHatches;
        }

        /**
         * Draws the area outline twice: thick stroke first, then the thin stroke on top, so the
         * thin line stays visible inside the wider halo. A null stroke skips its pass.
         */
        @Override
        public void drawMarked(Graphics2D g2D, BasicStroke thinStroke, BasicStroke thickStroke, Color thinColor, Color thickColor, double ration)
        {
            if (thickStroke != null)
            {
                g2D.setStroke(thickStroke);
                g2D.setColor(thickColor);
                g2D.draw(area);
            }
            if (thinStroke != null)
            {
                g2D.setStroke(thinStroke);
                g2D.setColor(thinColor);
                g2D.draw(area);
            }
        }

        @Override
        public void setLineWidth(double lineWidth)
        {
            this.lineWidth = lineWidth;
        }

        public SolidHatch()
        {
        }

        public SolidHatch(long handent, MainMetaInfo metaInfo, String objectName, gim.core.Layer layer, int hierarchy, int color, double lineWidth,
                PointExt2D[] points, double height)
        {
            set(handent, metaInfo, objectName, layer, hierarchy, color, lineWidth, points, height);
        }

        /**
         * Passes the current boundary back to the base set, so it is kept as is (null for a new
         * item). area and the real boundary are derived later by init.
         */
        private void set(long handent, MainMetaInfo metaInfo, String objectName, gim.core.Layer layer, int hierarchy, int color, double lineWidth,
                PointExt2D[] points, double height)
        {
            super.set(handent, metaInfo, objectName, layer, hierarchy, color, getBoundary());
            this.lineWidth = lineWidth;
            this.height = height;
            this.points = points;
        }

        /**
         * Resolves the layer by name in the document's layer map; init then builds area and
         * boundary from the points.
         */
        public static SolidHatch create(GiDocument giDocument, long handent, MainMetaInfo metaInfo, String objectName, String layerName, int hierarchy, int color,
                double lineWidth, PointExt2D[] points, double height) throws Exception
        {
            SolidHatch hatch = new SolidHatch(handent, metaInfo, objectName, giDocument.mapObjectBag.layers.get(layerName), hierarchy, color, lineWidth, points, height);
            hatch.init();
            return hatch;
        }

        /**
         * Null points leave points, area and boundary unchanged. Otherwise a new AreaExt2D is
         * built from the points, and the boundary is taken from its bounding box.
         */
        public void setGeometry(PointExt2D[] points)
        {
            if (points != null)
            {
                this.points = points;
                area = new AreaExt2D(points);
                calculateBoundary();
            }
        }

        private void calculateBoundary()
        {
            setBoundary(new Boundary(area.getBounds2D()));
        }

        /**
         * Reads the solid-hatch record: line width, two doubles that are read and dropped, then a
         * flag byte. The dropped doubles sit where PatternHatch reads scale and angle, so both
         * classes consume records of the same shape. A non-zero flag means a polygon follows,
         * which is read into a new area using the given boundary. Zero leaves area and boundary
         * null. An IOException is logged and keeps the fields read so far.
         */
        public SolidHatch(BaseInputStream in, Color color, int hierarchy, Boundary boundary, BaseGraphicsDef graphicsDef)
        {
            try
            {
                this.color = color;
                this.hierarchy = hierarchy;
                lineWidth = in.readDouble();
                in.readDouble();
                in.readDouble();
                if (in.readByte() != 0)
                {
                    area = new AreaExt2D();
                    setBoundary(boundary);
                    area.readData(in, boundary);
                }
                else
                {
                    area = null;
                    setBoundary(null);
                }
            }
            catch (IOException ioe)
            {
                log.log(Level.CONFIG, "Hatch item ID=(" + getObjectId() + ")", ioe);
            }
        }

        /**
         * When points exist, this returns a fixed-size list backed by the points array, so set on
         * the list writes through to the array. With no points it returns a new, empty, modifiable
         * list.
         */
        public List<PointExt2D> getPointsAsList()
        {
            return this.points != null ? Arrays.asList(points) : new ArrayList<PointExt2D>();
        }

        @Override
        public boolean isOfType(int checkedType)
        {
            // Matches only the SOLID_HATCH bit. PatternHatch overrides this, so a pattern hatch
            // does not answer to a SOLID_HATCH mask.
            return (Type.SOLID_HATCH.getValue() & checkedType) != 0;
        }

        @Override
        public GraphicsItem clone(GiDocument giDocument, long handent) throws Exception
        {
            // Builds a new hatch under the given handent with a cloned meta info. The layer is
            // looked up again by name, and the points are converted to 3D points at this hatch's
            // height. create already runs init; the second init rebuilds area and boundary from
            // the same points.
            SolidHatch hatch = create(giDocument, handent, this.cloneMetaInfo(), this.objectName, layer.name, hierarchy, color.getRGB(), lineWidth, (points != null) ? PointExt3D.createFrom2DPoints(points, height) : null, height);
            hatch.init();
            return hatch;
        }

        public void init()
        {
            this.setGeometry(points);
        }

        public void reInit()
        {
            init();
        }

        /**
         * Copies style and geometry from another SOLID_HATCH item while keeping this item's
         * handent; an item of any other type is ignored. area is not rebuilt here, so reInit or
         * init must follow before drawing or selection use the new points. The points array is
         * shared with the source item.
         */
        public void update(GraphicsItem updatedItem) throws Exception
        {
            if (updatedItem.isOfType(Type.SOLID_HATCH.getValue()))
            {
                SolidHatch updatedHatch = (SolidHatch) updatedItem;
                super.set(this.handent, updatedHatch.metaInfo, updatedHatch.objectName, updatedHatch.layer,
                        updatedHatch.hierarchy, updatedHatch.color.getRGB(),
                        updatedHatch.getBoundary());
                this.lineWidth = updatedHatch.lineWidth;
                this.height = updatedHatch.height;
                this.points = updatedHatch.points;
            }

        }

        @Override
        public void reInit(GiDocument giDocument) throws Exception
        {
            init();
        }

    }

    /**
     * Hatch filled with a pattern from the graphics definitions. A null hatchDef stands for a
     * solid fill, which clone turns back into the name SOLID so the lookup yields null again.
     */
    public static class PatternHatch extends SolidHatch implements Serializable
    {
        public HatchDef hatchDef;
        public double scale;
        public double angle;
        public int indexForPatternShift;

        /**
         * The super constructor already stores the common fields. The set call then writes them
         * again and adds the pattern, scale, angle and shift index.
         */
        public PatternHatch(long handent, MainMetaInfo metaInfo, String objectName, gim.core.Layer layer, int hierarchy, int color, HatchDef hatchDef,
                double lineWidth, double scale, double angle, PointExt2D[] points, double height, int indexForPatternShift)
        {
            super(handent, metaInfo, objectName, layer, hierarchy, color, lineWidth, points, height);
            set(handent, metaInfo, objectName, layer, hierarchy, color, hatchDef, lineWidth, scale, angle, points, height, indexForPatternShift);
        }

        private void set(long handent, MainMetaInfo metaInfo, String objectName, gim.core.Layer layer, int hierarchy, int color, HatchDef hatchDef,
                double lineWidth, double scale, double angle, PointExt2D[] points, double height, int indexForPatternShift)
        {
            super.set(handent, metaInfo, objectName, layer, hierarchy, color, lineWidth, points, height);
            this.hatchDef = hatchDef;
            this.scale = scale;
            this.angle = angle;
            this.indexForPatternShift = indexForPatternShift;
        }

        /**
         * PointExt3D points are accepted where the constructor takes PointExt2D points. An unknown
         * pattern name throws from getHatchDef before anything is built.
         */
        public static PatternHatch create(GiDocument giDocument, long handent, MainMetaInfo metaInfo, String objectName, String layerName, int hierarchy, int color, String hatchName,
                double lineWidth, double scale, PointExt3D[] points, double height, double angle, int indexForPatternShift) throws Exception
        {
            HatchDef hatchDef = getHatchDef(giDocument, hatchName);

            PatternHatch hatch = new PatternHatch(handent, metaInfo, objectName, giDocument.mapObjectBag.layers.get(layerName), hierarchy, color, hatchDef, lineWidth, scale, angle,
                    points, height, indexForPatternShift);
            hatch.init();
            return hatch;
        }

        /**
         * Null, empty or SOLID (in any case) names mean no pattern and return null. Any other name
         * must exist in the document's graphics definitions; otherwise an Exception naming it is
         * thrown.
         */
        public static HatchDef getHatchDef(GiDocument giDocument, String hatchName) throws Exception
        {
            HatchDef hatchDef = null;
            if (hatchName != null && hatchName.length() != 0 && !hatchName.equalsIgnoreCase("SOLID"))
            {
                hatchDef = giDocument.mapObjectBag.getGraphicsDef().getHatchDef(hatchName);
                if (hatchDef == null)
                {
                    throw new Exception("Brak definicji wzoru: " + hatchName);
                }
            }
            return hatchDef;
        }

        /**
         * Has the same record shape as the solid hatch, but scale and angle are kept, and the
         * pattern id is turned into a definition through graphicsDef. Color and hierarchy come
         * from the caller, which read them before the pattern id.
         */
        public PatternHatch(BaseInputStream in, Color color, int hierarchy, int patternId, Boundary boundary, BaseGraphicsDef graphicsDef)
        {
            try
            {
                this.color = color;
                this.hierarchy = hierarchy;
                hatchDef = graphicsDef.getHatchDef(patternId);
                lineWidth = in.readDouble();
                scale = in.readDouble();
                angle = in.readDouble();
                if (in.readByte() != 0)
                { // wczytanie wielokata zewnetrzenego
                    area = new AreaExt2D();
                    setBoundary(boundary);
                    area.readData(in, boundary);
                }
                else
                {
                    area = null;
                    setBoundary(null);
                }
            }
            catch (IOException ioe)
            {
                log.log(Level.CONFIG, "Hatch item ID=(" + getObjectId() + ")", ioe);
            }
        }

        @Override
        public boolean isOfType(int checkedType)
        {
            return (Type.PATTERN_HATCH.getValue() & checkedType) != 0;
        }

        @Override
        public GraphicsItem clone(GiDocument giDocument, long handent) throws Exception
        {
            PatternHatch hatch = create(giDocument, handent, this.cloneMetaInfo(), this.objectName, layer.name, hierarchy, color.getRGB(), hatchDef == null ? "SOLID" : hatchDef.getName(), lineWidth,
                    scale, (points != null) ? PointExt3D.createFrom2DPoints(points, height) : null, height, angle, indexForPatternShift);
            hatch.init();
            return hatch;
        }

        /**
         * Accepts only PATTERN_HATCH items and copies every field through set, including the other
         * item's handent. The solid, edge and symbol updates keep their own handent instead. area
         * again waits for reInit.
         */
        @Override
        public void update(GraphicsItem updatedItem) throws Exception
        {
            if (updatedItem.isOfType(Type.PATTERN_HATCH.getValue()))
            {
                PatternHatch updatedHatch = (PatternHatch) updatedItem;
                set(updatedHatch.handent, updatedHatch.metaInfo, updatedHatch.objectName, updatedHatch.layer,
                        updatedHatch.hierarchy, updatedHatch.color.getRGB(), updatedHatch.hatchDef,
                        updatedHatch.lineWidth, updatedHatch.scale, updatedHatch.angle, updatedHatch.points,
                        updatedHatch.height, updatedHatch.indexForPatternShift);
            }

        }

    }

    /**
     * Edge drawn as a smoothed curve through its points. areaPoints keeps the area parts handed in
     * by Edge.createArray; the value constructor leaves it null.
     */
    public static class EdgeSpline extends Edge implements Serializable
    {
        public double height;
        public PointExt2D points[];
        public List<AreaExt2D.AreaPart> areaPoints;

        public EdgeSpline(GiDocument giDocument, long handent, MainMetaInfo metaInfo, String objectName, Layer layer, PointExt3D[] points, double height, int hierarchy, int color,
                String lineName, double lineWidth, double scale, int flags) throws Exception
        {
            set(giDocument, handent, metaInfo, objectName, layer, points, height, hierarchy, color, lineName, lineWidth, scale, flags);
        }

        /**
         * Wraps an edge read from a stream. Style fields are copied from that edge, while
         * geometry, boundary, height and flags come from the arguments.
         */
        private EdgeSpline(Edge graphicsEdge, PointExt2D[] points, List<AreaExt2D.AreaPart> areaPoints, Shape curve, Boundary boundary, double height, int flags)
        {
            this.handent = graphicsEdge.handent;
            this.curve = curve;
            this.setBoundary(boundary);
            this.metaInfo = graphicsEdge.metaInfo;
            this.objectName = graphicsEdge.objectName;
            this.layer = graphicsEdge.layer;
            this.height = height;
            this.hierarchy = graphicsEdge.hierarchy;
            this.color = graphicsEdge.color;
            this.lineDef = graphicsEdge.lineDef;
            this.lineWidth = graphicsEdge.lineWidth;
            this.scale = graphicsEdge.scale;
            this.points = points;
            this.areaPoints = areaPoints;
            this.flags = flags;
        }

        /**
         * A line name that fails to resolve is caught and stored as null, so findLineDef falls
         * back to the layer's line definition. The current boundary is passed to the base set
         * unchanged, and init derives the real one.
         */
        private void set(GiDocument giDocument, long handent, MainMetaInfo metaInfo, String objectName, Layer layer, PointExt3D[] points, double height, int hierarchy, int color,
                String lineName, double lineWidth, double scale, int flags) throws Exception
        {
            super.set(handent, metaInfo, objectName, layer, hierarchy, color, getBoundary());
            this.height = height;
            try
            {
                this.lineDef = getLineDef(giDocument, lineName);
            }
            catch (Exception e)
            {
                this.lineDef = null;
            }
            this.lineWidth = lineWidth;
            this.scale = scale;
            this.points = points;
            this.flags = flags;
        }

        public static EdgeSpline create(GiDocument giDocument, long handent, MainMetaInfo metaInfo, String objectName, String layerName, int hierarchy, int color,
                String lineName, double lineWidth, double scale, PointExt3D[] points, double height, int flags) throws Exception
        {
            EdgeSpline edge = new EdgeSpline(giDocument, handent, metaInfo, objectName, giDocument.mapObjectBag.layers.get(layerName), points, height, hierarchy, color, lineName, lineWidth, scale,
                    flags);
            edge.init();
            return edge;
        }

        @Override
        public PointExt2D[] getPoints()
        {
            return points;
        }

        @Override
        public void setPoints(PointExt2D[] points)
        {
            this.points = points;
        }

        /**
         * Null points leave everything as is. Otherwise a fresh CurveExt2D is filled from the
         * points, and the boundary is taken from its bounding box.
         */
        public void setGeometry(PointExt2D[] points)
        {
            if (points != null)
            {
                this.points = points;
                curve = new CurveExt2D();
                ((CurveExt2D) curve).pointsToCurve(points, false, true, true);
                calculateBoundary();
            }
        }

        @Override
        public void calculateBoundary()
        {
            setBoundary(new Boundary(curve.getBounds2D()));
        }

        public List<PointExt2D> getPointsAsList()
        {
            return this.points != null ? Arrays.asList(points) : new ArrayList<PointExt2D>();
        }

        @Override
        public boolean isOfType(int checkedType)
        {
            return (Type.EDGE_SPLINE.getValue() & checkedType) != 0;
        }

        /**
         * The line definition comes through findLineDef, so an edge that used its layer's line
         * gets that line's name as an explicit line on the copy. The points are converted to 3D at
         * this edge's height.
         */
        @Override
        public GraphicsItem clone(GiDocument giDocument, long handent) throws Exception
        {
            LineParsed line = this.findLineDef();
            EdgeSpline spline = create(giDocument, handent, this.cloneMetaInfo(), this.objectName, layer.name, hierarchy, color.getRGB(), line != null ? line.getName() : null, lineWidth, scale,
                    (points != null) ? PointExt3D.createFrom2DPoints(points, height) : null, height, this.flags);
            spline.init();
            return spline;
        }

        @Override
        public void reInit()
        {
            init();

        }

        public void init()
        {
            setGeometry(points);

        }

        /**
         * Copies another EDGE_SPLINE item's fields while keeping this item's handent. The curve is
         * rebuilt only by a later reInit.
         */
        @Override
        public void update(GraphicsItem updatedItem) throws Exception
        {
            if (updatedItem.isOfType(Type.EDGE_SPLINE.getValue()))
            {
                EdgeSpline updatedEdge = (EdgeSpline) updatedItem;
                super.set(handent, updatedEdge.metaInfo, updatedEdge.objectName, updatedEdge.layer,
                        updatedEdge.hierarchy, updatedEdge.color.getRGB(), updatedEdge.getBoundary());
                this.height = updatedEdge.height;
                this.lineDef = updatedEdge.lineDef;
                this.lineWidth = updatedEdge.lineWidth;
                this.scale = updatedEdge.scale;
                this.points = updatedEdge.points;
                this.flags = updatedEdge.flags;
            }
        }

        @Override
        public void reInit(GiDocument giDocument) throws Exception
        {
            init();
        }

    }

    /**
     * Common base for line items. A null lineDef means the layer's line style. curve is the
     * transient drawn shape, rebuilt by init or supplied by createArray, and matchesCriteria
     * handles it as either a CurveExt2D or an AreaExt2D.
     */
    public static abstract class Edge extends PointGeometry implements Serializable
    {
        public LineParsed lineDef;
        public double lineWidth;
        public double scale;
        public transient Shape curve; // 2D
        /**
         * Bit field; bit 0x0002 marks an area-object element when the map application is running
         * (see isAreaObjElement).
         */
        public int flags;

        /**
         * The answer depends on which application runs. The map application reads bit 0x0002 of
         * flags, so 0x0003 gives true and 0x0001 gives false. The internet application checks
         * whether the curve is an area. Any other application gets false.
         */
        public boolean isAreaObjElement()
        {
            if (GimDefaultImpl.application.isMapaApp())
            {
                return ((flags & 0x0002) != 0);
            }
            else
            {
                if (GimDefaultImpl.application.isInetApp())
                {
                    return (curve instanceof AreaExt2D);
                }
                else
                {
                    return false;
                }
            }
        }

        /**
         * Needs a built curve. After the type, layer and boundary tests, an area curve must
         * intersect the tag area, and a plain curve must cross it. A curve of any other shape
         * class fails.
         */
        @Override
        public boolean matchesCriteria(Shape tagArea, Boundary tagBoundary, Layers layers, int typeMask, boolean onlyVisible)
        {
            boolean result = false;

            if (isOfType(typeMask))
            {
                // Sprawdzenie aktywnosci warstwy
                if (isLayerActive() || !onlyVisible)
                {
                    // Sprawdz czy warstwa zdefoniowana jest w warstwach tezowych
                    if (isInLayers(layers))
                    {
                        // Sprawdz czy krzywa jest zaorana
                        if (curve != null)
                        {
                            // Sprawdz czy boundary zdefiniowane jest i czy przecina sie z szukanym obszarem
                            if (tagBoundary == null || this.getBoundary().intersects(tagBoundary))
                            {
                                if (curve instanceof AreaExt2D)
                                {
                                    // Sprawdz czy pola przecinaja sie
                                    if (tagArea == null || ((AreaExt2D) tagArea).intersects((AreaExt2D) curve))
                                    {
                                        result = true;
                                    }
                                }
                                else
                                {
                                    if (curve instanceof CurveExt2D)
                                    {
                                        // Sprawdz czy krzywa narysowana przecina krzywa lub pole szukajace
                                        if (tagArea == null || ((AreaExt2D) tagArea).crosses(curve))
                                        {
                                            result = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Looks at the item's own line definition first, then the layer's, and otherwise returns
         * null; a null layer is handled.
         */
        public LineParsed findLineDef()
        {
            return (this.lineDef != null) ? this.lineDef : ((layer != null && layer.lineDef != null) ? layer.lineDef : null);
        }

        /**
         * Reads an int count and then one Edge2D record per edge. A negative count returns null,
         * and a read failure inside the loop returns the edges read before it; both are logged.
         */
        public static Edge[] createArray(byte[] inBytes, String objectId, int groupId, String objectName, Layer layer, int geometryType, PointExt2D[] points,
                List<AreaExt2D.AreaPart> areaPoints, Shape curve, Boundary boudary, BaseGraphicsDef graphicsDef, boolean isPacked)
        {
            Edge[] graphicsEdges = null;
            if (inBytes != null)
            {
                List<Edge> edgeList = null;
                try
                {
                    BaseInputStream edgeIn;
                    if (isPacked)
                    {
                        edgeIn = new PackedInputStream(inBytes);
                    }
                    else
                    {
                        edgeIn = new UnpackedInputStream(inBytes);
                    }

                    int edgeCount = edgeIn.readInt();
                    if (edgeCount < 0)
                    {
                        throw new IOException("Invalid edge count: " + edgeCount);
                    }
                    edgeList = new ArrayList<Edge>();
                    for (int idxEdge = 0; idxEdge < edgeCount; idxEdge++)
                    {
                        Edge graphicsEdge = new Edge2D(edgeIn, boudary, geometryType, graphicsDef);
                        graphicsEdge.handent = graphicsDef.getHandent();
                        graphicsEdge.metaInfo = new MainMetaInfo(objectId, groupId, boudary);
                        graphicsEdge.objectName = objectName;
                        graphicsEdge.layer = layer;
                        // An edge whose record had no curve of its own receives the shared curve
                        // and boundary passed in. All such edges then hold the same Shape object.
                        if (graphicsEdge.curve == null)
                        {
                            // For an item that reports the EDGE_SPLINE type, the shared curve
                            // itself is rebuilt as a spline, which changes it for every edge
                            // holding it. The item is then replaced by an EdgeSpline wrapping it.
                            if (graphicsEdge.isOfType(GraphicsItem.Type.EDGE_SPLINE.getValue()))
                            {
                                if (curve instanceof CurveExt2D)
                                {
                                    ((CurveExt2D) curve).clearGeometry();
                                    ((CurveExt2D) curve).pointsToCurve(points, false, true, true);
                                }
                                else if (curve instanceof AreaExt2D)
                                {
                                    ((AreaExt2D) curve).createSplineGeometry(areaPoints, true);
                                }
                                graphicsEdge = new EdgeSpline(graphicsEdge, points, areaPoints, curve, boudary, 0, 0);
                            }
                            graphicsEdge.curve = curve;
                            graphicsEdge.setBoundary(boudary);
                        }
                        edgeList.add(graphicsEdge);
                    }
                    edgeIn.close();
                }
                catch (IOException ioe)
                {
                    log.log(Level.CONFIG, "Edges", ioe);
                }
                if (edgeList != null)
                {
                    graphicsEdges = edgeList.toArray(new Edge[edgeList.size()]);
                }
            }
            return graphicsEdges;
        }

        /**
         * Without a curve, the boundary rectangle path is drawn instead. The thick pass comes
         * first and the thin pass on top.
         */
        @Override
        public void drawMarked(Graphics2D g2D, BasicStroke thinStroke, BasicStroke thickStroke, Color thinColor, Color thickColor, double ration)
        {
            Shape shape = (curve != null) ? curve : this.getBoundary().getPath2D();
            if (thickStroke != null)
            {
                g2D.setStroke(thickStroke);
                g2D.setColor(thickColor);
                g2D.draw(shape);
            }
            if (thinStroke != null)
            {
                g2D.setStroke(thinStroke);
                g2D.setColor(thinColor);
                g2D.draw(shape);
            }
        }

        public LineParsed getLineDef()
        {
            return lineDef;
        }

        public void setLineDef(LineParsed lineDef)
        {
            this.lineDef = lineDef;
        }

        @Override
        public void setLineWidth(double lineWidth)
        {
            this.lineWidth = lineWidth;
        }

        /**
         * Null, empty or BYLAYER (in any case) return null, which then means the layer's line. Any
         * other name must be defined, or an Exception is thrown; each caller in this file catches
         * it and falls back to null.
         */
        public static LineParsed getLineDef(GiDocument giDocument, String lineName) throws Exception
        {
            LineParsed lineParsed = null;
            if (lineName != null && lineName.length() != 0 && !lineName.equalsIgnoreCase("BYLAYER"))
            {
                lineParsed = giDocument.mapObjectBag.getGraphicsDef().getLineDef(lineName);
                if (lineParsed == null)
                {
                    throw new Exception("Brak definicji wzoru linii: " + lineName);
                }
            }
            return lineParsed;
        }

        /**
         * Subclasses take the boundary from the curve's bounding box, so the curve must already
         * exist when this is called.
         */
        public abstract void calculateBoundary();
    }

    /**
     * Polyline with 3D vertices, drawn and tested as the 2D CurveExt2D built from them.
     */
    public static class Edge3D extends Edge implements Serializable
    {
        public PointExt3D points[];

        public Edge3D(GiDocument giDocument, long handent, MainMetaInfo metaInfo, String objectName, Layer layer, int hierarchy, int color, LineParsed lineDef, double lineWidth, double scale, PointExt3D[] points,
                int flags)
        {
            set(handent, metaInfo, objectName, layer, hierarchy, color, lineDef, lineWidth, scale, points, flags);
        }

        private void set(long handent, MainMetaInfo metaInfo, String objectName, Layer layer, int hierarchy, int color, LineParsed lineDef, double lineWidth, double scale, PointExt3D[] points,
                int flags)
        {
            super.set(handent, metaInfo, objectName, layer, hierarchy, color, getBoundary());
            this.lineDef = lineDef;
            this.lineWidth = lineWidth;
            this.scale = scale;
            this.points = points;
            this.flags = flags;
        }

        /**
         * An unresolved line name becomes null with no error. The layer is looked up by name, and
         * init builds the curve.
         */
        public static Edge3D create(GiDocument giDocument, long handent, MainMetaInfo metaInfo, String objectName, String layerName, int hierarchy, int color, String lineName, double lineWidth, double scale,
                PointExt3D[] points, int flags)
        {
            LineParsed lineParsed;
            try
            {
                lineParsed = getLineDef(giDocument, lineName);
            }
            catch (Exception e)
            {
                lineParsed = null;
            }
            Edge3D edge = new Edge3D(giDocument, handent, metaInfo, objectName, giDocument.mapObjectBag.layers.get(layerName), hierarchy, color, lineParsed, lineWidth, scale, points, flags);
            edge.init();
            return edge;
        }

        @Override
        public PointExt2D[] getPoints()
        {
            return points;
        }

        /**
         * Replaces the vertices with 3D points built from the given 2D points at height 0, so the
         * z values of the old vertices are not kept.
         */
        @Override
        public void setPoints(PointExt2D[] points)
        {
            this.points = PointExt3D.createFrom2DPoints(points, 0);
        }

        public List<PointExt3D> getPointsAsList()
        {
            return this.points != null ? Arrays.asList(points) : new ArrayList<PointExt3D>();
        }

        /**
         * Null leaves the edge unchanged. Otherwise the curve is rebuilt from the vertices, and
         * the boundary follows its bounds.
         */
        public void setGeometry(PointExt3D[] points)
        {
            if (points != null)
            {
                this.points = points;
                curve = new CurveExt2D(points, false, false);
                calculateBoundary();
            }
        }

        @Override
        public void reInit()
        {
            this.init();
        }

        @Override
        public void calculateBoundary()
        {
            setBoundary(new Boundary(curve.getBounds2D()));
        }

        @Override
        public boolean isOfType(int checkedType)
        {
            return (Type.EDGE_3D.getValue() & checkedType) != 0;
        }

        /**
         * The line definition is resolved through findLineDef and the points go through
         * Toolkit.clone. init runs again after create has already built the curve.
         */
        @Override
        public GraphicsItem clone(GiDocument giDocument, long handent) throws Exception
        {
            LineParsed line = this.findLineDef();
            Edge3D edge = create(giDocument, handent, this.cloneMetaInfo(), this.objectName, layer.name, hierarchy, color.getRGB(), line != null ? line.getName() : null, lineWidth, scale, (points != null) ? Toolkit.clone(points) : null, flags);
            edge.init();
            return edge;
        }

        public void init()
        {
            this.setGeometry(points);
        }

        /**
         * Copies another EDGE_3D item's fields while keeping this item's handent. The curve is
         * rebuilt only by reInit.
         */
        @Override
        public void update(GraphicsItem updatedItem) throws Exception
        {
            if (updatedItem.isOfType(Type.EDGE_3D.getValue()))
            {
                Edge3D updatedEdge = (Edge3D) updatedItem;
                super.set(handent, updatedEdge.metaInfo, updatedEdge.objectName, updatedEdge.layer,
                        updatedEdge.hierarchy, updatedEdge.color.getRGB(), updatedEdge.getBoundary());
                this.lineDef = updatedEdge.lineDef;
                this.lineWidth = updatedEdge.lineWidth;
                this.scale = updatedEdge.scale;
                this.points = updatedEdge.points;
                this.flags = updatedEdge.flags;
            }

        }

        @Override
        public void reInit(GiDocument giDocument) throws Exception
        {
            init();
        }

    }

    /**
     * Planar polyline; height is a separate elevation kept alongside the 2D vertices and used when
     * cloning other edge kinds into 3D.
     */
    public static class Edge2D extends Edge implements Serializable
    {
        public double height; // 3D
        public PointExt2D points[];

        public Edge2D(long handent, MainMetaInfo metaInfo, String objectName, gim.core.Layer layer, int hierarchy, int color, LineParsed lineDef, double lineWidth, double scale, PointExt2D[] points,
                double height, int flags)
        {
            set(handent, metaInfo, objectName, layer, hierarchy, color, lineDef, lineWidth, scale, points, height, flags);
        }

        private void set(long handent, MainMetaInfo metaInfo, String objectName, gim.core.Layer layer, int hierarchy, int color, LineParsed lineDef, double lineWidth, double scale, PointExt2D[] points,
                double height, int flags)
        {
            super.set(handent, metaInfo, objectName, layer, hierarchy, color, getBoundary());
            this.lineDef = lineDef;
            this.lineWidth = lineWidth;
            this.scale = scale;
            this.height = height;
            this.points = points;
            this.flags = flags;
        }

        public static Edge2D create(GiDocument giDocument, long handent, MainMetaInfo metaInfo, String objectName, String layerName, int hierarchy, int color, String lineName, double lineWidth, double scale,
                PointExt2D[] points, double height, int flags)
        {
            LineParsed lineParsed;
            try
            {
                lineParsed = getLineDef(giDocument, lineName);
            }
            catch (Exception e)
            {
                lineParsed = null;
            }
            Edge2D edge = new Edge2D(handent, metaInfo, objectName, giDocument.mapObjectBag.layers.get(layerName), hierarchy, color, lineParsed, lineWidth, scale, points, height, flags);
            edge.init();
            return edge;
        }

        @Override
        public PointExt2D[] getPoints()
        {
            return points;
        }

        @Override
        public void setPoints(PointExt2D[] points)
        {
            this.points = points;
        }

        public void setGeometry(PointExt2D[] points)
        {
            if (points != null)
            {
                this.points = points;
                curve = new CurveExt2D(points, false, false);
                calculateBoundary();
            }
        }

        @Override
        public void calculateBoundary()
        {
            setBoundary(new Boundary(curve.getBounds2D()));
        }

        public List<PointExt2D> getPointsAsList()
        {
            return this.points != null ? Arrays.asList(points) : new ArrayList<PointExt2D>();
        }

        /**
         * Reads one edge record: color (BGR, with white becoming the background), hierarchy, line
         * id, an int type, line width, scale, a boolean that is dropped, and a flag byte. An
         * unknown line id logs a warning and leaves lineDef null. A non-zero flag means a curve
         * follows, read with the boolean type == 2. Otherwise curve and boundary stay null, and
         * createArray supplies the shared ones.
         */
        public Edge2D(BaseInputStream in, Boundary boundary, int geometryType, BaseGraphicsDef graphicsDef)
        {
            try
            {
                Color tmpColor = new Color(in.readInt());
                this.color = new Color(tmpColor.getBlue(), tmpColor.getGreen(), tmpColor.getRed());
                if (this.color.getRGB() == Color.WHITE.getRGB())
                {
                    this.color = Const.BACKGROUND_COLOR;
                }
                this.hierarchy = in.readInt();
                int lineID = in.readInt();
                this.lineDef = graphicsDef.getLineDef(lineID);
                if (this.lineDef == null)
                    log.warning("Brak definicji linii '" + lineID + "'. system u\u017cyje lini ci\u0105g\u0142ej.");
                int type = in.readInt();
                this.lineWidth = in.readDouble();
                this.scale = in.readDouble();
                in.readBoolean();

                if (in.readByte() != 0)
                { // Przeczytanie krzywej
                    curve = new CurveExt2D();
                    setBoundary(boundary);
                    ((CurveExt2D) curve).readData(in, boundary, (type == 2));
                }
                else
                {
                    curve = null;
                    setBoundary(null);
                }
            }
            catch (IOException ioe)
            {
                log.log(Level.CONFIG, "Edge item", ioe);
            }
        }

        @Override
        public boolean isOfType(int checkedType)
        {
            return (Type.EDGE_2D.getValue() & checkedType) != 0;
        }

        @Override
        public GraphicsItem clone(GiDocument giDocument, long handent) throws Exception
        {
            LineParsed line = this.findLineDef();
            Edge2D edge = create(giDocument, handent, this.cloneMetaInfo(), this.objectName, layer.name, hierarchy, color.getRGB(), line != null ? line.getName() : null, lineWidth, scale, (points != null) ? Toolkit.clone(points) : null, height, flags);
            edge.init();
            return edge;
        }

        @Override
        public void reInit()
        {
            this.init();
        }

        public void init()
        {
            this.setGeometry(points);

        }

        /**
         * Copies another EDGE_2D item's fields while keeping this item's handent. The curve is
         * rebuilt only by reInit.
         */
        @Override
        public void update(GraphicsItem updatedItem) throws Exception
        {
            if (updatedItem.isOfType(Type.EDGE_2D.getValue()))
            {
                Edge2D updatedEdge = (Edge2D) updatedItem;
                super.set(handent, updatedEdge.metaInfo, updatedEdge.objectName, updatedEdge.layer,
                        updatedEdge.hierarchy, updatedEdge.color.getRGB(), updatedEdge.getBoundary());
                this.lineDef = updatedEdge.lineDef;
                this.lineWidth = updatedEdge.lineWidth;
                this.scale = updatedEdge.scale;
                this.height = updatedEdge.height;
                this.points = updatedEdge.points;
                this.flags = updatedEdge.flags;
            }
        }

        @Override
        public void reInit(GiDocument giDocument) throws Exception
        {
            init();
        }

    }

    /**
     * Mesh of faces given as vertex points plus an index list, with three or four indexes per face
     * depending on kind. init turns the mesh into two paths: pathContour, made of edges used by a
     * single face, and pathInterior, made of edges that appear in two faces.
     */
    public static class PolyFace3D extends PointGeometry
    {
        private static final long serialVersionUID = -4533670584767041312L;

        /**
         * Face shape code: 0 for four-vertex faces, 1 for three-vertex faces.
         */
        public static enum Kind
        {
            Square(0), Triangle(1);
            private final int value;

            Kind(int polyFace3DType)
            {
                this.value = polyFace3DType;
            }

            public int getValue()
            {
                return value;
            }

            /**
             * Any code other than 0 or 1 returns null.
             */
            public static Kind getKindForInt(int polyFace3DType)
            {
                return (polyFace3DType == Kind.Square.getValue()) ? Kind.Square
                        : ((polyFace3DType == Kind.Triangle.getValue()) ? Triangle : null);
            }

        }

        // Klasa pomocnicza do przechowywania w sortowanych listach par punktow wielokata
        private static class PointsIndexPair implements Comparable<PointsIndexPair>
        {

            public int first;
            public int last;

            /**
             * Stores the two indexes with first <= last, so an edge reads the same whichever face
             * walks it. For example, (5, 2) is stored as (2, 5) and equals the pair built from (2,
             * 5).
             */
            public PointsIndexPair(int first, int last)
            {
                if (first > last)
                {
                    this.first = last;
                    this.last = first;
                }
                else
                {
                    this.first = first;
                    this.last = last;
                }
            }

            /**
             * Orders by first, then by last. After sorting, equal edges therefore sit next to each
             * other, which getPaths relies on to find shared edges.
             */
            @Override
            public int compareTo(PointsIndexPair o)
            {
                if (this.first < o.first)
                {
                    return -1;
                }
                else
                {
                    if (this.first == o.first)
                    {
                        return (this.last < o.last) ? -1 : ((this.last == o.last) ? 0 : 1);
                    }
                    else
                    {
                        return 1;
                    }
                }
            }

            /**
             * Uses the same two fields as equals, so equal pairs hash alike.
             */
            @Override
            public int hashCode()
            {
                final int prime = 31;
                int result = 1;
                result = prime * result + first;
                result = prime * result + last;
                return result;
            }

            @Override
            public boolean equals(Object obj)
            {
                if (this == obj)
                    return true;
                if (obj == null)
                    return false;
                if (getClass() != obj.getClass())
                    return false;
                PointsIndexPair other = (PointsIndexPair) obj;
                if (this.first != other.first)
                    return false;
                if (this.last != other.last)
                    return false;
                return true;
            }

            @Override
            public String toString()
            {
                return "PointsIndexPair [first=" + first + ", last=" + last + "]";
            }
        }

        public double lineWidth;
        public boolean edgeVisible;
        public boolean hatchVisible;
        /**
         * Vertex coordinates; each entry of indexes is a position in this array.
         */
        public PointExt3D[] points;
        /**
         * Vertex positions grouped into consecutive runs of three or four per face, according to
         * kind.
         */
        public Integer[] indexes;
        public Kind kind;
        /**
         * Fill color. When it equals the background color, selection tests the edges instead of
         * the filled area.
         */
        public Color hatchColor;
        /**
         * Outer outline built by init. Until then it is null, so drawMarked falls back to the
         * boundary rectangle and matchesCriteria fails.
         */
        public Path2D.Double pathContour;
        public Path2D.Double pathInterior;

        public PolyFace3D(GiDocument giDocument, long handent, MainMetaInfo metaInfo, String objectName, Layer layer, int hierarchy, int color, int hatchColor,
                double lineWidth, int type, boolean edgeVisible, boolean hatchVisible, PointExt3D[] points, Integer[] indexes)
        {
            set(handent, metaInfo, objectName, layer, hierarchy, color, hatchColor, lineWidth, type, edgeVisible, hatchVisible, points, indexes);
        }

        /**
         * The hatch color goes through fixAlphaWithColor like the main color, and the kind is
         * decoded from the int type.
         */
        private void set(long handent, MainMetaInfo metaInfo, String objectName, Layer layer, int hierarchy, int color, int hatchColor, double lineWidth,
                int type, boolean edgeVisible, boolean hatchVisible, PointExt3D[] points, Integer[] indexes)
        {
            super.set(handent, metaInfo, objectName, layer, hierarchy, color, getBoundary());
            this.hatchColor = GraphicsItem.fixAlphaWithColor(hatchColor);
            this.lineWidth = lineWidth;
            this.edgeVisible = edgeVisible;
            this.hatchVisible = hatchVisible;
            this.points = points;
            this.indexes = indexes;
            this.kind = Kind.getKindForInt(type);
        }

        /**
         * Copies every field through set, including the other face's handent. The paths are
         * rebuilt only by reInit.
         */
        @Override
        public void update(GraphicsItem updatedItem) throws Exception
        {
            if (updatedItem.isOfType(Type.POLYFACE3D.getValue()))
            {
                PolyFace3D updatedFace = (PolyFace3D) updatedItem;
                set(updatedFace.handent, updatedFace.metaInfo, updatedFace.objectName,
                        updatedFace.layer, updatedFace.hierarchy, updatedFace.color.getRGB(),
                        updatedFace.hatchColor.getRGB(), updatedFace.lineWidth, updatedFace.kind.getValue(),
                        updatedFace.edgeVisible, updatedFace.hatchVisible, updatedFace.points,
                        updatedFace.indexes);
            }
        }

        @Override
        public void reInit(GiDocument giDocument) throws Exception
        {
            validateAndInit(this);
        }

        /**
         * Constructs the face and then validates it. An invalid index list throws
         * InvalidPolyFace3D instead of returning a face.
         */
        public static PolyFace3D create(GiDocument giDocument, long handent, MainMetaInfo metaInfo, String objectName, String layerName, int hierarchy, int color, int hatchColor,
                double lineWidth, int type, boolean edgeVisible, boolean hatchVisible, PointExt3D[] points, Integer[] indexes) throws InvalidPolyFace3D
        {
            PolyFace3D face = new PolyFace3D(giDocument, handent, metaInfo, objectName, giDocument.mapObjectBag.layers.get(layerName), hierarchy, color,
                    hatchColor, lineWidth, type, edgeVisible, hatchVisible, points, indexes);
            validateAndInit(face);
            return face;
        }

        /**
         * A face with neither points nor indexes passes without paths. Otherwise isValid must
         * hold, and a face holding both gets its paths and boundary from init. For example, a
         * triangle mesh with six indexes is two faces and passes if every index is below
         * points.length; seven indexes throw.
         */
        private static void validateAndInit(PolyFace3D face) throws InvalidPolyFace3D
        {

            if ((face.points == null && face.indexes == null) || face.isValid())
            {

                if (face.points != null && face.indexes != null)
                {
                    face.init();
                    face.setBoundary(new Boundary(face.pathContour.getBounds2D()));
                }
            }
            else
            {
                throw new InvalidPolyFace3D("B\u0142\u0119dna polipowierzchnia");
            }
        }

        /**
         * Chooses the shape to draw. With no contour yet, it draws the boundary rectangle. With
         * visible edges, it draws the contour. With only the fill visible, it draws an area made
         * from the contour. With neither visible, it draws nothing.
         */
        public void drawMarked(Graphics2D g2D, BasicStroke thinStroke, BasicStroke thickStroke, Color foreColor, Color thickColor, double ration)
        {
            Shape shape = (pathContour != null) ? ((edgeVisible) ? pathContour
                    : (hatchVisible ? new AreaExt2D(pathContour) : null)) : this.getBoundary().getPath2D();
            if (shape != null)
            {
                if (thickStroke != null)
                {
                    g2D.setStroke(thickStroke);
                    g2D.setColor(thickColor);
                    g2D.draw(shape);
                }
                if (thinStroke != null)
                {
                    g2D.setStroke(thinStroke);
                    g2D.setColor(foreColor);
                    g2D.draw(shape);
                }
            }
        }

        /**
         * A visible fill whose color differs from the background is selected by area intersection.
         * Otherwise, visible edges are selected when the tag area crosses the outline or an inner
         * edge. A face that shows neither a non-background fill nor edges is never selected.
         */
        @Override
        public boolean matchesCriteria(Shape tagArea, Boundary tagBoundary, Layers layers, int typeMask, boolean onlyVisible)
        {
            boolean result = false;

            if (isOfType(typeMask))
            {
                // Sprawdzenie aktywnosci warstwy
                if (isLayerActive() || !onlyVisible)
                {
                    // Sprawdz czy warstwa zdefoniowana jest w warstwach tezowych
                    if (isInLayers(layers))
                    {
                        // Sprawdz czy kontur jest utworzony
                        if (pathContour != null)
                        {
                            // Sprawdz czy boundary zdefiniowane jest i czy przecina sie z szukanym obszarem
                            if (tagBoundary == null || this.getBoundary().intersects(tagBoundary))
                            {
                                if (hatchVisible && hatchColor.getRGB() != Const.BACKGROUND_COLOR.getRGB())
                                {
                                    // Sprawdz czy pola przecinaja sie
                                    if (tagArea == null || ((AreaExt2D) tagArea).intersects(new AreaExt2D(pathContour)))
                                    {
                                        result = true;
                                    }
                                }
                                else
                                {
                                    if (edgeVisible)
                                    {
                                        // Sprawdz czy krzywa narysowana przecina krzywa lub pole szukajace
                                        if (tagArea == null || ((AreaExt2D) tagArea).crosses(pathContour) || ((AreaExt2D) tagArea).crosses(pathInterior))
                                        {
                                            result = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Strokes the outline and the inner edges, but only when edges are visible. The paths must
         * already have been built by init.
         */
        public void draw(Graphics2D g2D)
        {
            if (edgeVisible)
            {
                g2D.draw(pathContour);
                g2D.draw(pathInterior);
            }
        }

        /**
         * Fills only the outline, so inner edges do not split the fill.
         */
        public void fill(Graphics2D g2D)
        {
            if (hatchVisible)
            {
                g2D.fill(pathContour);
            }
        }

        @Override
        public boolean isOfType(int checkedType)
        {
            return (Type.POLYFACE3D.getValue() & checkedType) != 0;
        }

        /**
         * 4 for Square, 3 for Triangle, 0 for a null kind.
         */
        private int getVertexNumberForKind()
        {
            return (this.kind == Kind.Square) ? 4 : ((this.kind == Kind.Triangle) ? 3 : 0);
        }

        /**
         * The index count must be a whole number of faces, and no index may exceed the last
         * position in points.
         */
        private boolean isValid()
        {
            if (indexes.length % getVertexNumberForKind() == 0 && !hasVertexOutsideTheRange())
            {
                return true;
            }
            return false;
        }

        /**
         * Creates fresh paths on each call, so repeated calls do not append to old geometry.
         */
        public void init()
        {
            pathContour = new Path2D.Double();
            pathInterior = new Path2D.Double();
            getPaths(pathContour, pathInterior, null);
            setBoundary(new Boundary(pathContour.getBounds2D()));
        }

        /**
         * Builds the outline and inner-edge paths from indexes. pointsIn lets a caller trace the
         * same mesh over other coordinates; null uses this face's points. A null path skips the
         * step that would fill it, and two null paths return at once.
         */
        public void getPaths(Path2D.Double contourPath, Path2D.Double interiorPath, PointExt2D pointsIn[])
        {
            if (contourPath == null && interiorPath == null)
            {
                return;
            }
            if (pointsIn == null)
            {
                pointsIn = this.points;
            }

            List<PointsIndexPair> contourSegments = new ArrayList<PointsIndexPair>(); // kolekcja posortowanych segmentow
            List<PointsIndexPair> interiorSegments = new ArrayList<PointsIndexPair>(); // kolekcja posortowanych segmentow
            // wchodzacych we wnetrze
            // polipowierzchni
            // 1. Posortuj segmenty figur
            if (indexes != null)
            {
                // Collects each face's edges: consecutive indexes inside a face, plus a closing
                // edge from its first to its last vertex. No edge joins the last vertex of one
                // face to the first of the next. For triangles [0,1,2, 0,2,3] this gives (0,1),
                // (1,2), (0,2), (0,2), (2,3), (0,3).
                int verticesPerObject = getVertexNumberForKind();
                for (int i = 1; i < indexes.length; i++)
                {
                    int iMod = i % verticesPerObject;
                    if (iMod != 0)
                    {
                        contourSegments.add(new PointsIndexPair(indexes[i - 1], indexes[i]));
                        if (iMod == (verticesPerObject - 1))
                        { // dodaj polaczenie ostatniego punktu z punktem pierwszym figury
                            contourSegments.add(new PointsIndexPair(indexes[i - verticesPerObject + 1], indexes[i]));
                        }
                    }
                }
                // Sorting brings copies of the same edge together. In the example the list becomes
                // (0,1), (0,2), (0,2), (0,3), (1,2), (2,3).
                Collections.sort(contourSegments);
                // 2. Znajdz segmenty wchodzace we wnetrze
                for (int i = 1; i < contourSegments.size(); i++)
                {
                    PointsIndexPair pairFirst = contourSegments.get(i - 1);
                    PointsIndexPair pairSecond = contourSegments.get(i);
                    // Two equal neighbours mark an edge shared by two faces. One copy moves to
                    // interiorSegments and both leave the outline list. The index then steps back
                    // so the element before the removed pair is compared with the one after it. In
                    // the example, (0,2) becomes the only inner edge, and the outline keeps (0,1),
                    // (0,3), (1,2), (2,3).
                    if (pairFirst.equals(pairSecond))
                    {
                        interiorSegments.add(contourSegments.remove(i--));
                        contourSegments.remove(i--);
                        if (i < 0)
                        {
                            i = 0; // przesuwajac oba elementy naleza sprawdzic element wczesniejszy
                        }
                    }
                }
                // 3. Odtworz linie oddzielajace wnetrze
                if (interiorPath != null)
                {
                    // Chains inner edges. An edge that continues from the current end adds one
                    // line; any other edge starts a new subpath with moveTo. lastIdx starts at -1,
                    // so the first edge always moves first. In the example, the pair (0,2) moves
                    // to point 0 and draws to point 2.
                    int lastIdx = -1;
                    for (int i = 0; i < interiorSegments.size(); i++)
                    {
                        PointsIndexPair pair = interiorSegments.get(i);

                        if (lastIdx == pair.first)
                        { // nastepnik
                            lastIdx = pair.last;
                        }
                        else
                        {
                            // Because pairs are stored sorted, an edge can also be reached from
                            // its larger index; the walk then continues to its smaller index.
                            if (lastIdx == pair.last)
                            { // poprzednik
                                lastIdx = pair.first;
                            }
                            else
                            { // przenoszenie kursora
                                lastIdx = pair.last;
                                interiorPath.moveTo(pointsIn[pair.first].x, pointsIn[pair.first].y);
                            }
                        }
                        interiorPath.lineTo(pointsIn[lastIdx].x, pointsIn[lastIdx].y);
                    }
                }
                // 4. Dolacz pozostale segmenty figur
                while (contourPath != null && !contourSegments.isEmpty())
                {
                    // Takes the first remaining edge as the start of an outline loop. It then
                    // searches the rest for an edge touching the current end, in either direction.
                    PointsIndexPair pairStart = contourSegments.remove(0); // poczatkowa krawedz
                    int frstPathIdx = pairStart.first;
                    int lastPathIdx = pairStart.last;
                    contourPath.moveTo(pointsIn[frstPathIdx].x, pointsIn[frstPathIdx].y);
                    contourPath.lineTo(pointsIn[lastPathIdx].x, pointsIn[lastPathIdx].y);
                    for (int i = 0; i < contourSegments.size(); i++)
                    { // przegladaj segmenty konturu
                        PointsIndexPair pairCurrent = contourSegments.get(i);
                        if (pairCurrent.first == lastPathIdx)
                        { // nastepnik
                            // An edge that leads back to the start closes the loop. In the example
                            // the walk goes 0→1, then (1,2) to 2, then (2,3) to 3, and (0,3)
                            // returns to 0 and closes. If no edge closes a loop, the scan ends and
                            // the next remaining edge starts a new subpath.
                            if (frstPathIdx == pairCurrent.last)
                            { // koniec obiegu
                                contourPath.closePath();
                                contourSegments.remove(i);
                                break;
                            }
                            lastPathIdx = pairCurrent.last;
                            contourPath.lineTo(pointsIn[lastPathIdx].x, pointsIn[lastPathIdx].y);
                            contourSegments.remove(i);
                            // After the loop's increment, -1 restarts the scan at index 0.
                            // Removing an edge shifts the later ones, and earlier edges may now
                            // touch the new end.
                            i = -1; // jesli dolaczono punkt to restart
                        }
                        else
                        {
                            if (pairCurrent.last == lastPathIdx)
                            { // nastepnik
                                if (frstPathIdx == pairCurrent.first)
                                { // koniec obiegu
                                    contourPath.closePath();
                                    contourSegments.remove(i);
                                    break;
                                }
                                lastPathIdx = pairCurrent.first;
                                contourPath.lineTo(pointsIn[lastPathIdx].x, pointsIn[lastPathIdx].y);
                                contourSegments.remove(i);
                                i = -1; // jesli dolaczono punkt to restart
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns true at the first index greater than points.length - 1; with 4 points, an index
         * of 4 is out of range.
         */
        private boolean hasVertexOutsideTheRange()
        {
            boolean result = false;
            int maxIndex = points.length - 1;
            for (int i = 0; i < indexes.length; i++)
            {
                if (indexes[i] > maxIndex)
                {
                    result = true;
                    break;
                }
            }
            return result;
        }

        @Override
        public PointExt3D[] getPoints()
        {
            return points;
        }

        /**
         * Replaces the vertices with 3D points built at height 0, dropping the old z values.
         */
        @Override
        public void setPoints(PointExt2D[] points)
        {
            this.points = PointExt3D.createFrom2DPoints(points, 0);
        }

        public Integer[] getIndexes()
        {
            return indexes;
        }

        /**
         * Points and indexes go through Toolkit.clone. create validates the copy and builds its
         * paths, and init then rebuilds them.
         */
        @Override
        public GraphicsItem clone(GiDocument giDocument, long handent) throws Exception
        {
            PolyFace3D face = create(giDocument, handent, this.cloneMetaInfo(), this.objectName, layer.name, hierarchy, color.getRGB(), hatchColor.getRGB(), lineWidth,
                    kind.getValue(), edgeVisible, hatchVisible, (points != null) ? Toolkit.clone(points) : null, (indexes != null) ? Toolkit.clone(indexes) : null);
            face.init();
            return face;
        }

        @Override
        public void reInit()
        {
            this.init();
        }
    }

    /**
     * Point symbol placed at (x, y) with a rotation and per-axis scale. Its shape comes from a
     * symbol definition: the local one, or the document's default symbol when none is set.
     */
    public static class Symbol extends GraphicsItem implements Serializable
    {
        private static final long serialVersionUID = -6795381418212766587L;
        /**
         * Symbol id read from the stream; set and update reset it to 0.
         */
        private int id;
        private SymbolParsed localSymbolDef;
        public double x;
        public double y;
        /**
         * Optional boxed value that may be null; it is passed unchanged through set, update and
         * clone.
         */
        public Double h;
        public double angle;
        public double scaleX;
        public double scaleY;

        /**
         * For pixel-sized symbols, returns a copy of the stored boundary resized by 1/ratioXY
         * around the insertion point; the stored field is never changed. The document is taken
         * from GimDefaultImpl.getInstance(), not from a parameter.
         */
        @Override
        public Boundary getBoundary()
        {
            Boundary retBoundary = this.boundary;
            MapObjectBag bag = GimDefaultImpl.getInstance().getDocument().mapObjectBag;
            if (bag != null)
            {
                SymbolParsed symbolDef = getSymbolDef(bag);
                if (symbolDef != null && symbolDef.isPixelSize())
                {
                    retBoundary = boundary.clone();
                    retBoundary.resizeByAtPoint(1.0 / bag.coordinateSystem.ratioXY, x, y);
                }
            }
            return retBoundary;
        }

        /**
         * Unlike the other items, a symbol with no boundary passes the boundary test. The shape
         * test asks the symbol definition whether the placed symbol intersects the tag area, and
         * fails when no definition is available.
         */
        @Override
        public boolean matchesCriteria(Shape tagArea, Boundary tagBoundary, Layers layers, int typeMask, boolean onlyVisible)
        {
            boolean result = false;

            if (isOfType(typeMask))
            {
                // Sprawdzenie aktywnosci warstwy
                if (isLayerActive() || !onlyVisible)
                {
                    // Sprawdz czy warstwa zdefoniowana jest w warstwach tezowych
                    if (isInLayers(layers))
                    {
                        // Sprawdz czy boundary zdefiniowane jest i czy przecina sie z szukanym obszarem
                        if (tagBoundary == null || this.getBoundary() == null || this.getBoundary().intersects(tagBoundary))
                        {
                            // Sprawdz czy kryterium shape odpowiada krytetium elementu
                            MapObjectBag bag = GimDefaultImpl.getInstance().getDocument().mapObjectBag;
                            if (tagArea == null || (this.getSymbolDef(bag) != null && this.getSymbolDef(bag)
                                    .intersects(x, y, angle, scaleX, scaleY, (AreaExt2D) tagArea)))
                            {
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        public Symbol(MapObjectBag mapObjectBag, long handent, MainMetaInfo metaInfo, String objectName, Layer layer, int hierarchy, int color, Boundary boundary,
                SymbolParsed symbolDef, double x, double y, Double h, double angle, double scaleX, double scaleY)
        {
            set(mapObjectBag, handent, metaInfo, objectName, layer, hierarchy, color, boundary, symbolDef, x, y, h, angle, scaleX, scaleY);
        }

        /**
         * The boundary argument is stored by the base set and then replaced by the one computed
         * from the symbol definition, so the given value does not last. A definition, local or
         * default, must be available here.
         */
        protected void set(MapObjectBag mapObjectBag, long handent, MainMetaInfo metaInfo, String objectName, Layer layer, int hierarchy, int color, Boundary boundary,
                SymbolParsed symbolDef, double x, double y, Double h, double angle, double scaleX, double scaleY)
        {
            super.set(handent, metaInfo, objectName, layer, hierarchy, color, boundary);
            this.id = 0;
            this.localSymbolDef = symbolDef;
            this.x = x;
            this.y = y;
            this.h = h;
            this.angle = angle;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            setBoundary(getSymbolDef(mapObjectBag).getSymbolBoundary(x, y, angle, scaleX, scaleY));
        }

        /**
         * A failed name lookup is swallowed and leaves the local definition null, so the symbol is
         * drawn with the document's default symbol. No boundary is passed; set computes it.
         */
        public static Symbol create(GiDocument giDocument, long handent, MainMetaInfo metaInfo, String objectName, String layerName, int hierarchy, int color, String name, double x, double y,
                Double h, double angle, double scaleX, double scaleY)
        {
            SymbolParsed parsed = null;
            try
            {
                parsed = getSymbolDef(giDocument, name);
            }
            catch (Exception e)
            {

            }
            Symbol symbol = new Symbol(giDocument.mapObjectBag, handent, metaInfo, objectName, giDocument.mapObjectBag.layers.get(layerName), hierarchy, color, null, parsed, x, y, h, angle, scaleX, scaleY);
            return symbol;
        }

        /**
         * Looks in the document's graphics definitions first, then asks the document for an
         * application definition. Null or empty names return null; an unknown name throws.
         */
        public static SymbolParsed getSymbolDef(GiDocument giDocument, String name) throws Exception
        {
            SymbolParsed parsed = null;
            if (name != null && name.length() != 0)
            {
                parsed = giDocument.mapObjectBag.getGraphicsDef().getSymbolDef(name);
                if (parsed == null)
                    parsed = giDocument.getSymbolDefinitionFromApp(name);
                if (parsed == null)
                {
                    throw new Exception("Brak symbolu: " + name);
                }
            }
            return parsed;
        }

        /**
         * Record layout: color (BGR, with white becoming the background), hierarchy, a symbol id
         * resolved through graphicsDef, x, y, angle, scaleX, scaleY. The boundary is computed from
         * the resolved definition.
         */
        public Symbol(BaseInputStream in, BaseGraphicsDef graphicsDef)
        {
            try
            {
                Color tmpColor = new Color(in.readInt());
                this.color = new Color(tmpColor.getBlue(), tmpColor.getGreen(), tmpColor.getRed());
                if (this.color.getRGB() == Color.WHITE.getRGB())
                {
                    this.color = Const.BACKGROUND_COLOR;
                }
                this.hierarchy = in.readInt();
                this.id = in.readInt();
                this.localSymbolDef = graphicsDef.getSymbolDef(id);
                this.x = in.readDouble();
                this.y = in.readDouble();
                // The stored angle is read with the opposite sign, so a stored 0.3 becomes -0.3.
                this.angle = -in.readDouble();
                this.scaleX = in.readDouble();
                this.scaleY = in.readDouble();
                setBoundary(localSymbolDef.getSymbolBoundary(x, y, angle, scaleX, scaleY));
            }
            catch (IOException ioe)
            {
                log.log(Level.CONFIG, "Symbol item", ioe);
            }
        }

        /**
         * Reads an int count of symbol records. Each symbol gets handent, meta info, name and
         * layer from the arguments, and its insertion point is passed to ob.aggregate. A negative
         * count gives null; a read error returns the symbols read so far.
         */
        public static Symbol[] createArray(byte[] inBytes, String objectId, int groupId, String objectName,
                Layer layer, Boundary ob, BaseGraphicsDef graphicsDef, boolean isPacked)
        {
            Symbol[] graphicsSymbols = null;
            if (inBytes != null)
            {
                BaseInputStream symbolIn;
                if (isPacked)
                {
                    symbolIn = new PackedInputStream(inBytes);
                }
                else
                {
                    symbolIn = new UnpackedInputStream(inBytes);
                }
                List<Symbol> symbolList = null;
                try
                {

                    int symbolCount = symbolIn.readInt();
                    if (symbolCount < 0)
                    {
                        throw new IOException("Invalid symbol count: " + symbolCount);
                    }
                    symbolList = new ArrayList<Symbol>();
                    for (int idxSymbol = 0; idxSymbol < symbolCount; idxSymbol++)
                    {
                        Symbol graphicsSymbol = new Symbol(symbolIn, graphicsDef);
                        graphicsSymbol.handent = graphicsDef.getHandent();
                        graphicsSymbol.metaInfo = new MainMetaInfo(objectId, groupId, ob);
                        graphicsSymbol.objectName = objectName;
                        graphicsSymbol.layer = layer;
                        symbolList.add(graphicsSymbol);
                        ob.aggregate(graphicsSymbol.x, graphicsSymbol.y);
                    }
                    symbolIn.close();
                }
                catch (IOException ioe)
                {
                    log.log(Level.CONFIG, "Symbol", ioe);
                }
                if (symbolList != null)
                {
                    graphicsSymbols = symbolList.toArray(new Symbol[symbolList.size()]);
                }
            }
            return graphicsSymbols;
        }

        @Override
        public boolean isOfType(int checkedType)
        {
            return (Type.SYMBOL.getValue() & checkedType) != 0;
        }

        /**
         * Draws a single pass with the thin stroke and color, and only when thinColor is set; the
         * thick stroke is not used. The outline comes from the symbol definition placed at x, y
         * with this angle and scale.
         */
        @Override
        public void drawMarked(Graphics2D g2D, BasicStroke thinStroke, BasicStroke thickStroke, Color thinColor, Color thickColor, double ration)
        {
            MapObjectBag bag = GimDefaultImpl.getInstance().getDocument().mapObjectBag;
            if (thinColor != null)
            {
                g2D.setStroke(thinStroke);
                g2D.setColor(thinColor);
                Shape marked = getSymbolDef(bag).getVisualOutline(x, y, angle, scaleX, scaleY);
                g2D.draw(marked);
            }
        }

        /**
         * An X made of two diagonals, each reaching 6.5 units from the insertion point along both
         * axes. At (10, 20) the strokes run from (3.5, 13.5) to (16.5, 26.5) and from (16.5, 13.5)
         * to (3.5, 26.5).
         */
        public Path2D.Double getDefaultGeometry()
        {
            double dx = 6.5;
            double xMin = x - dx;
            double xMax = x + dx;
            double yMin = y - dx;
            double yMax = y + dx;
            Path2D.Double path2D = new Path2D.Double();
            path2D.moveTo(xMin, yMin);
            path2D.lineTo(xMax, yMax);
            path2D.moveTo(xMax, yMin);
            path2D.lineTo(xMin, yMax);
            path2D.closePath();
            return path2D;
        }

        /**
         * A missing base point (null, or a Double.MIN_VALUE coordinate) rotates about the
         * insertion point, which keeps the position while the angle still grows. The angle is
         * added only when angleIn is not Double.MIN_VALUE. The boundary is then recomputed from
         * the definition.
         */
        @Override
        public void rotate(GiDocument giDocument, Point2D.Double transPoint, double angleIn) throws Exception
        {
            super.rotate(giDocument, transPoint, angleIn);
            Point2D.Double orgPoint = new Point2D.Double(x, y);
            Point2D.Double transBasePoint = transPoint;

            if (transBasePoint == null || (transBasePoint.x == Double.MIN_VALUE || transBasePoint.y == Double.MIN_VALUE))
            {
                transBasePoint = new Point2D.Double(x, y);
            }

            AffineTransform rotateTransform = AffineTransform.getRotateInstance(angleIn, transBasePoint.x, transBasePoint.y);
            rotateTransform.transform(orgPoint, orgPoint);
            this.x = orgPoint.x;
            this.y = orgPoint.y;
            if (angleIn != Double.MIN_VALUE)
            {
                this.angle += angleIn;
            }
            setBoundary(getSymbolDef(giDocument.mapObjectBag).getSymbolBoundary(x, y, angle, scaleX, scaleY));
        }

        /**
         * The position moves only when both vector components are given; the boundary is
         * recomputed in any case.
         */
        @Override
        public void translate(GiDocument giDocument, Point2D.Double moveVectorIn) throws Exception
        {
            super.translate(giDocument, moveVectorIn);
            if (moveVectorIn != null && moveVectorIn.x != Double.MIN_VALUE && moveVectorIn.y != Double.MIN_VALUE)
            {
                this.x += moveVectorIn.x;
                this.y += moveVectorIn.y;
            }
            setBoundary(getSymbolDef(giDocument.mapObjectBag).getSymbolBoundary(x, y, angle, scaleX, scaleY));
        }

        /**
         * Each given factor multiplies the symbol's own scale and also moves the insertion point
         * relative to the base point. With base (0, 0), position (2, 3), scaleXIn 2 and scaleYIn
         * Double.MIN_VALUE, the symbol ends at (4, 3) with scaleX doubled and scaleY unchanged.
         */
        @Override
        public void scale(GiDocument giDocument, Point2D.Double transPoint, double scaleXIn, double scaleYIn) throws Exception
        {
            super.scale(giDocument, transPoint, scaleXIn, scaleYIn);
            if (scaleXIn != Double.MIN_VALUE)// TODO: Zastanowic sie czy skala oraz jej znak jest wazna tj. czy ma
            // miec
            // wplyw na samo odbicie symbolu - nie wyglada na to
            {
                this.scaleX *= scaleXIn;
            }

            if (scaleYIn != Double.MIN_VALUE)
            {
                this.scaleY *= scaleYIn;
            }

            PointExt2D points[] = new PointExt2D[] { new PointExt2D(x, y, (byte) 0) };
            Point2D.Double transBasePoint = transPoint;

            if (transBasePoint == null || (transBasePoint.x == Double.MIN_VALUE || transBasePoint.y == Double.MIN_VALUE))
            {
                transBasePoint = new Point2D.Double(x, y);
            }
            GraphicsItem.scalePoints(points, transBasePoint, scaleXIn, scaleYIn, null);
            this.x = points[0].x;
            this.y = points[0].y;
            setBoundary(getSymbolDef(giDocument.mapObjectBag).getSymbolBoundary(x, y, angle, scaleX, scaleY));
        }

        /**
         * Goes through create with the local definition's name, so the copy resolves its
         * definition again by name; with no local definition, the copy uses the default.
         */
        @Override
        public GraphicsItem clone(GiDocument giDocument, long handent) throws Exception
        {
            Symbol symbol = create(giDocument, handent, this.cloneMetaInfo(), this.objectName, layer.name, hierarchy, color.getRGB(),
                    this.localSymbolDef != null ? this.localSymbolDef.getName() : null, x, y, h, angle, scaleX, scaleY);
            return symbol;
        }

        public SymbolParsed getSymbolDef(MapObjectBag bag)
        {
            return this.localSymbolDef != null ? this.localSymbolDef : bag.getGraphicsDef().getDefaultSymbol();
        }

        public SymbolParsed getLocalSymbolDef()
        {
            return localSymbolDef;
        }

        public void setLocalSymbolDef(SymbolParsed localSymbolDef)
        {
            this.localSymbolDef = localSymbolDef;
        }

        /**
         * Keeps this item's handent. The base set stores a null boundary, which stays null until
         * reInit recomputes it from the definition.
         */
        @Override
        public void update(GraphicsItem updatedItem) throws Exception
        {
            if (updatedItem.isOfType(Type.SYMBOL.getValue()))
            {
                Symbol updatedSymbol = (Symbol) updatedItem;
                super.set(handent, updatedSymbol.metaInfo, updatedSymbol.objectName, updatedSymbol.layer, updatedSymbol.hierarchy,
                        updatedSymbol.color.getRGB(), null);
                this.id = 0;
                this.localSymbolDef = updatedSymbol.localSymbolDef;
                this.x = updatedSymbol.x;
                this.y = updatedSymbol.y;
                this.h = updatedSymbol.h;
                this.angle = updatedSymbol.angle;
                this.scaleX = updatedSymbol.scaleX;
                this.scaleY = updatedSymbol.scaleY;
            }

        }

        @Override
        public void reInit(GiDocument giDocument) throws Exception
        {
            setBoundary(getSymbolDef(giDocument.mapObjectBag).getSymbolBoundary(x, y, angle, scaleX, scaleY));
        }

        /**
         * A font ratio of 10 leaves the scale as is. Any other value scales both axes by fontRatio
         * / 10, so 15 gives a factor of 1.5.
         */
        public List<Point2D.Double[]> getLines(MapObjectBag mapObjectBag)
        {
            double scaleSymbol = (mapObjectBag.fontRatio != 10) ? mapObjectBag.fontRatio / 10.0 : 1.0;
            return getSymbolDef(mapObjectBag).getLines(this, x, y, angle, scaleX * scaleSymbol, scaleY * scaleSymbol);
        }
    }

    /**
     * Base of all text items. glyph is the transient laid-out text built by the subclasses'
     * initialize, and its outlines are used for drawing, selection and the text's boundary.
     */
    public static abstract class Text extends GraphicsItem
    {
        public String config; // Konfiguracja tekstu
        public String fontStyleName;
        public String text;
        public int alignment;
        public double height;
        public transient GlyphVectorExt2D glyph;

        /**
         * Type bytes that precede each text record in a text block. createArray maps each value
         * from 1 to 8 to one class; 0 has no class.
         */
        public static class TextType
        {
            public static final byte UNDEFINED = 0;
            public static final byte LINEAR = 1;

            public static final byte LINEAR_REFERENCED = 2;

            public static final byte LINEAR_PADDED = 3;
            public static final byte LINEAR_REFERENCED_PADDED = 4;

            public static final byte CURVED = 5;
            public static final byte CURVED_REFERENCED = 6;

            public static final byte CURVED_PADDED = 7;
            public static final byte CURVED_REFERENCED_PADDED = 8;

        }

        public Text()
        {
        }

        /**
         * Texts get the empty string as object name and a null boundary here; the boundary appears
         * once initialize builds the glyph.
         */
        protected void set(long handent, MainMetaInfo metaInfo, Layer codeDef, int hierarchy,
                int color, String config, String fontStyleName, String text, int alignment, double height)
        {
            super.set(handent, metaInfo, "", codeDef, hierarchy, color, null);
            this.config = config;
            this.color = GraphicsItem.fixAlphaWithColor(color);
            this.hierarchy = hierarchy;
            this.fontStyleName = fontStyleName;
            this.text = text;
            this.alignment = alignment;
            this.height = height;
        }

        /**
         * When the glyph reports a negative height, returns a copy of the stored boundary resized
         * by 1/ratioXY around the glyph origin. Otherwise it returns the stored field.
         */
        @Override
        public Boundary getBoundary()
        {
            Boundary retBoundary = this.boundary;
            if (glyph != null && glyph.height < 0)
            {
                MapObjectBag bag = GimDefaultImpl.getInstance().getDocument().mapObjectBag;
                if (bag != null)
                {
                    retBoundary = boundary.clone();
                    retBoundary.resizeByAtPoint(1.0 / bag.coordinateSystem.ratioXY, glyph.xOrg,
                            glyph.yOrg);
                }
            }
            return retBoundary;
        }

        /**
         * Returns no pad by default; padded subclasses return their pad's handent once a pad is
         * linked.
         */
        protected long getPadHandent()
        {
            return INVALID_HANDENT;
        }

        /**
         * Builds a new text of the same kind from this one's fields under a new handent. Padded
         * kinds pass padHandent on so the new text is linked to an existing pad or a new one.
         */
        protected abstract Text create(GiDocument giDocument, long handent, long padHandent) throws Exception;

        public String toString()
        {
            return "config=" + config + " color=" + color + " hierarchy=" + hierarchy + " name=" + fontStyleName
                    + " text="
                    + text + "\n" + "alignment="
                    + alignment + " height=" + height;
        }

        /**
         * Reads the common start of a text record: BGR color, hierarchy, UTF text, alignment and
         * height. Unlike the other readers, this one keeps white instead of replacing it with the
         * background color. Layer and font name come from the caller.
         */
        public Text(BaseInputStream in, Layer layer, String fontStyleName)
        {
            try
            {
                Color tmpColor = new Color(in.readInt());
                this.color = new Color(tmpColor.getBlue(), tmpColor.getGreen(), tmpColor.getRed());
                this.hierarchy = in.readInt();
                this.text = in.readUTF();
                this.alignment = in.readInt();
                this.height = in.readDouble();
                this.layer = layer;
                this.fontStyleName = fontStyleName;
            }
            catch (IOException ioe)
            {
                log.log(Level.CONFIG, "Text item", ioe);
            }
        }

        public abstract double getRx();

        public abstract double getRy();

        /**
         * Text laid out along a straight baseline starting at (x, y) with an angle.
         */
        public static class Linear extends Text
        {
            public double x;
            public double y;
            public double angle;

            private Linear()
            {
            }

            public Linear(long handent, MainMetaInfo metaInfo, Layer codeDef, int hierarchy,
                    int color, String config, String name, String text, int alignment, double height, double x, double y, double angle)
            {
                set(handent, metaInfo, codeDef, hierarchy, color, config, name, text, alignment, height, x, y, angle);
            }

            protected void set(long handent, MainMetaInfo metaInfo, Layer codeDef, int hierarchy,
                    int color, String config, String name, String text, int alignment, double height, double x, double y, double angle)
            {
                super.set(handent, metaInfo, codeDef, hierarchy, color, config, name, text, alignment, height);
                this.x = x;
                this.y = y;
                this.angle = angle;
            }

            /**
             * Copies the common fields and the position from any Linear, subclasses included. The
             * glyph waits for reInit.
             */
            public void update(GraphicsItem updatedItem)
            {
                if (updatedItem instanceof Linear)
                {
                    Linear updatedText = (Linear) updatedItem;
                    super.set(handent, updatedText.metaInfo, updatedText.layer,
                            updatedText.hierarchy, updatedText.color.getRGB(),
                            updatedText.config, updatedText.fontStyleName, updatedText.text,
                            updatedText.alignment, updatedText.height);
                    this.x = updatedText.x;
                    this.y = updatedText.y;
                    this.angle = updatedText.angle;

                }
            }

            /**
             * Rebuilds the glyph with no reference point (Double.MIN_VALUE) and no pad.
             */
            public void reInit(GiDocument giDocument) throws Exception
            {
                initialize(giDocument, Double.MIN_VALUE, Double.MIN_VALUE, INVALID_HANDENT);
            }

            public static Linear create(GiDocument giDocument, long handent, MainMetaInfo metaInfo, String codeDef, int hierarchy,
                    int color, String config, String name, String text, int alignment, double height, double x, double y, double angle) throws Exception
            {
                Linear instance = new Linear(handent, metaInfo, giDocument.mapObjectBag.layers.get(codeDef), hierarchy,
                        color, config, name, text, alignment, height, x, y, angle);
                instance.initialize(giDocument, Double.MIN_VALUE, Double.MIN_VALUE, INVALID_HANDENT);
                return instance;
            }

            /**
             * padHandent is not used here; the padded subclasses add pad handling on top of this.
             */
            public void initialize(GiDocument giDocument, double rXIn, double rYIn, long padHandent) throws Exception
            {
                setGlyphAndBoundary(giDocument, rXIn, rYIn);
            }

            @Override
            public String toString()
            {
                return super.toString() + " x=" + x + " y=" + y + " angle=" + angle + "\n";
            }

            /**
             * Reads the position and converts the stored angle to pi/2 minus the value, so a
             * stored 0 becomes pi/2 and a stored pi/2 becomes 0. Subclasses pass doNotInitialize =
             * true because their extra fields follow this part of the record, and a glyph built
             * earlier would miss them. Any exception, a missing font included, is logged.
             */
            public Linear(BaseInputStream in, Layer layer, String fontStyleName, boolean doNotInitialize)
            {
                super(in, layer, fontStyleName);
                try
                {
                    this.x = in.readDouble();
                    this.y = in.readDouble();
                    this.angle = (Math.PI / 2.0) - in.readDouble();
                    if (!doNotInitialize)
                    {
                        initialize(GimDefaultImpl.getInstance().getDocument(), getRx(), getRy(),
                                this.getPadHandent());
                    }
                }
                catch (Exception ioe)
                {
                    log.log(Level.CONFIG, "Text.Linear item - b\u0142\u0105d tworzenia tekstu", ioe);
                }
            }

            /**
             * Double.MIN_VALUE means no reference point; the referenced kinds of straight text
             * return rx and ry instead.
             */
            @Override
            public double getRx()
            {
                return Double.MIN_VALUE;
            }

            @Override
            public double getRy()
            {
                return Double.MIN_VALUE;
            }

            /**
             * Straight text with a reference point (rx, ry). The point is handed to the glyph
             * factory, and the glyph's reference outline is drawn and tested when present.
             */
            public static class Referenced extends Linear
            {
                public double rx;
                public double ry;

                private Referenced()
                {
                }

                public Referenced(long handent, MainMetaInfo metaInfo, Layer codeDef, int hierarchy,
                        int color, String config, String name, String text, int alignment, double height, double x, double y, double angle, double rx, double ry)
                {
                    super();
                    set(handent, metaInfo, codeDef, hierarchy, color, config, name, text, alignment, height, x, y, angle, rx, ry);
                }

                protected void set(long handent, MainMetaInfo metaInfo, Layer codeDef, int hierarchy, int color, String config, String name, String text,
                        int alignment, double height, double x, double y, double angle, double rx, double ry)
                {
                    super.set(handent, metaInfo, codeDef, hierarchy, color, config, name, text, alignment, height, x, y, angle);
                    this.rx = rx;
                    this.ry = ry;
                }

                @Override
                public void update(GraphicsItem updatedItem)
                {
                    if (updatedItem instanceof Referenced)
                    {
                        Referenced updatedText = (Referenced) updatedItem;
                        super.set(handent, updatedText.metaInfo, updatedText.layer, updatedText.hierarchy, updatedText.color.getRGB(),
                                updatedText.config, updatedText.fontStyleName, updatedText.text,
                                updatedText.alignment, updatedText.height, updatedText.x, updatedText.y, updatedText.angle);
                        this.rx = updatedText.rx;
                        this.ry = updatedText.ry;

                    }
                }

                @Override
                public void reInit(GiDocument giDocument) throws Exception
                {
                    initialize(giDocument, this.rx, this.ry, INVALID_HANDENT);

                }

                public static Referenced create(GiDocument giDocument, long handent, MainMetaInfo metaInfo, String codeDef, int hierarchy,
                        int color, String config, String name, String text, int alignment, double height, double x, double y, double angle, double rx, double ry) throws Exception
                {
                    Referenced instance = new Referenced(handent, metaInfo, giDocument.mapObjectBag.layers.get(codeDef), hierarchy,
                            color, config, name, text, alignment, height, x, y, angle, rx, ry);
                    instance.initialize(giDocument, rx, ry, INVALID_HANDENT);
                    return instance;
                }

                @Override
                public String toString()
                {
                    return super.toString() + "lx=" + rx + " ly=" + ry;
                }

                /**
                 * Reads the Linear part without initializing, then rx and ry, and only then builds
                 * the glyph with that reference point.
                 */
                public Referenced(BaseInputStream in, Layer layer, String fontStyleName, boolean doNotInitialize)
                {
                    super(in, layer, fontStyleName, true);
                    try
                    {
                        this.rx = in.readDouble();
                        this.ry = in.readDouble();
                        if (!doNotInitialize)
                        {
                            initialize(GimDefaultImpl.getInstance().getDocument(), getRx(), getRy(),
                                    this.getPadHandent());
                        }
                    }
                    catch (Exception ioe)
                    {
                        log.log(Level.CONFIG, "Text.Linear.Referenced item - b\u0142\u0105d tworzenia tekstu", ioe);
                    }
                }

                @Override
                public double getRx()
                {
                    return rx;
                }

                @Override
                public double getRy()
                {
                    return ry;
                }

                @Override
                public boolean isReferenced()
                {
                    return true;
                }

                @Override
                public Point2D.Double getReferencePoint()
                {
                    return new Point2D.Double(this.rx, this.ry);
                }

                /**
                 * Keeps this text's meta info instead of a clone; padHandent is not used.
                 */
                @Override
                public Text create(GiDocument giDocument, long handent, long padHandent) throws Exception
                {
                    Referenced linear = Referenced.create(giDocument, handent, this.metaInfo,
                            this.layer.name, this.hierarchy, this.color.getRGB(), this.config, this.fontStyleName, this.text,
                            this.alignment, this.height, this.x, this.y, this.angle, this.rx, this.ry);
                    return linear;
                }                

                /**
                 * create already initialized the copy; initialize then runs again with the same
                 * reference point.
                 */
                @Override
                public GraphicsItem clone(GiDocument giDocument, long handent) throws Exception
                {
                    Referenced referenced = Referenced.create(giDocument, handent, this.cloneMetaInfo(), this.layer.name, this.hierarchy, this.color.getRGB(),
                            this.config, this.fontStyleName, this.text, this.alignment, this.height, this.x, this.y, this.angle, this.rx, this.ry);
                    referenced.initialize(giDocument, this.rx, this.ry, INVALID_HANDENT);
                    return referenced;
                }

                /**
                 * Referenced straight text with a background pad. padHierarchy is the pad's
                 * drawing rank, and pad is the linked Pad.
                 */
                public static class Padded extends Referenced
                {
                    public int padHierarchy;
                    Pad pad;

                    /**
                     * giDocument and padHandent are accepted but not stored; the pad is linked
                     * only by initialize.
                     */
                    public Padded(GiDocument giDocument, long handent, MainMetaInfo metaInfo, Layer codeDef, int hierarchy,
                            int color, String config, String name, String text, int alignment, double height, double x, double y, double angle, double rx, double ry, int padHierarchy, long padHandent)
                    {
                        super();
                        set(handent, metaInfo, codeDef, hierarchy, color, config, name, text, alignment, height, x, y, angle, rx, ry, padHierarchy);
                    }

                    protected void set(long handent, MainMetaInfo metaInfo, Layer codeDef, int hierarchy, int color, String config, String name, String text,
                            int alignment, double height, double x, double y, double angle, double rx, double ry, int padHierarchy)
                    {
                        super.set(handent, metaInfo, codeDef, hierarchy, color, config, name, text, alignment, height, x, y, angle, rx, ry);
                        this.padHierarchy = padHierarchy;
                    }

                    @Override
                    public void update(GraphicsItem updatedItem)
                    {
                        if (updatedItem instanceof Padded)
                        {
                            Padded updatedText = (Padded) updatedItem;
                            this.set(handent, updatedText.metaInfo, updatedText.layer, updatedText.hierarchy,
                                    updatedText.color.getRGB(), updatedText.config, updatedText.fontStyleName,
                                    updatedText.text, updatedText.alignment, updatedText.height,
                                    updatedText.x, updatedText.y, updatedText.angle,
                                    updatedText.rx, updatedText.ry, updatedText.padHierarchy);

                        }
                    }

                    /**
                     * Passes the current pad's handent, so addPad finds and updates that pad
                     * instead of creating another.
                     */
                    @Override
                    public void reInit(GiDocument giDocument) throws Exception
                    {
                        initialize(giDocument, this.rx, this.ry, this.pad != null ? this.pad.handent
                                : INVALID_HANDENT);
                    }

                    public static Padded create(GiDocument giDocument, long handent, MainMetaInfo metaInfo, String codeDef, int hierarchy,
                            int color, String config, String name, String text, int alignment, double height, double x, double y, double angle, double rx, double ry, int padHierarchy, long padHandent) throws Exception
                    {
                        Padded instance = new Padded(giDocument, handent, metaInfo, giDocument.mapObjectBag.layers.get(codeDef), hierarchy,
                                color, config, name, text, alignment, height, x, y, angle, rx, ry, padHierarchy, padHandent);
                        instance.initialize(giDocument, rx, ry, padHandent);
                        return instance;
                    }

                    /**
                     * Builds the glyph first, because addPad copies the glyph and the text
                     * boundary into the pad.
                     */
                    public void initialize(GiDocument giDocument, double rXIn, double rYIn, long padHandent) throws Exception
                    {
                        super.initialize(giDocument, rXIn, rYIn, padHandent);
                        Pad.addPad(giDocument, this, padHierarchy, padHandent);
                    }

                    @Override
                    public String toString()
                    {
                        return super.toString() + " faceHierarchy=" + padHierarchy;
                    }

                    public Padded(BaseInputStream in, Layer layer, String fontStyleName, boolean doNotInitialize)
                    {
                        super(in, layer, fontStyleName, true);
                        try
                        {
                            this.padHierarchy = in.readInt();
                            if (!doNotInitialize)
                            {
                                initialize(GimDefaultImpl.getInstance().getDocument(), getRx(), getRy(),
                                        this.getPadHandent());
                            }
                        }
                        catch (Exception ioe)
                        {
                            log.log(Level.CONFIG, "Text.Linear.Referenced.Padded item", ioe);
                        }
                    }

                    @Override
                    public double getRx()
                    {
                        return rx;
                    }

                    @Override
                    public double getRy()
                    {
                        return ry;
                    }

                    @Override
                    public Integer GetPadHierachy()
                    {
                        return padHierarchy;
                    }

                    @Override
                    public void setPad(Pad pad)
                    {
                        this.pad = pad;
                    }

                    @Override
                    public Pad getPad()
                    {
                        return pad;
                    }

                    @Override
                    public boolean isReferenced()
                    {
                        return true;
                    }

                    @Override
                    public Point2D.Double getReferencePoint()
                    {
                        return new Point2D.Double(this.rx, this.ry);
                    }

                    @Override
                    public Text create(GiDocument giDocument, long handent, long padHandent) throws Exception
                    {
                        Padded linear = Padded.create(giDocument, handent, this.metaInfo,
                                this.layer.name, this.hierarchy, this.color.getRGB(), this.config, this.fontStyleName, this.text,
                                this.alignment, this.height, this.x, this.y, this.angle, this.rx, this.ry, this.padHierarchy, padHandent);
                        return linear;
                    }

                    @Override
                    protected long getPadHandent()
                    {
                        if (pad != null)
                            return pad.handent;
                        return super.getPadHandent();
                    }

                    /**
                     * Passes this text's pad handent, so addPad looks that pad up in the graphics
                     * transaction and, if it is found, relinks it to the copy. Both create and the
                     * following initialize do this.
                     */
                    @Override
                    public GraphicsItem clone(GiDocument giDocument, long handent) throws Exception
                    {
                        Padded padded = Padded.create(giDocument, handent, this.cloneMetaInfo(), this.layer.name, this.hierarchy, this.color.getRGB(),
                                this.config, this.fontStyleName, this.text, this.alignment, this.height, this.x, this.y, this.angle, this.rx, this.ry, this.padHierarchy,
                                pad != null ? pad.handent : INVALID_HANDENT);
                        padded.initialize(giDocument, this.rx, this.ry, pad != null ? pad.handent : INVALID_HANDENT);
                        return padded;
                    }

                }
            }

            /**
             * Straight text with a background pad but no reference point.
             */
            public static class Padded extends Linear
            {
                public int padHierarchy;
                private Pad pad;

                /**
                 * giDocument is not used; the pad is linked only by initialize, and faceHierarchy
                 * becomes padHierarchy.
                 */
                public Padded(GiDocument giDocument, long handent, MainMetaInfo metaInfo, Layer codeDef, int hierarchy,
                        int color, String config, String name, String text, int alignment, double height, double x, double y, double angle, int faceHierarchy)
                {
                    super();
                    set(handent, metaInfo, codeDef, hierarchy, color, config, name, text, alignment, height, x, y, angle, faceHierarchy);
                }

                protected void set(long handent, MainMetaInfo metaInfo, Layer codeDef, int hierarchy, int color, String config, String name, String text,
                        int alignment, double height, double x, double y, double angle, int padHierarchy)
                {
                    super.set(handent, metaInfo, codeDef, hierarchy, color, config, name, text, alignment, height, x, y, angle);
                    this.padHierarchy = padHierarchy;
                }

                @Override
                public void update(GraphicsItem updatedItem)
                {
                    if (updatedItem instanceof Padded)
                    {
                        Padded updatedText = (Padded) updatedItem;
                        this.set(handent, updatedText.metaInfo, updatedText.layer, updatedText.hierarchy,
                                updatedText.color.getRGB(), updatedText.config, updatedText.fontStyleName,
                                updatedText.text, updatedText.alignment, updatedText.height, updatedText.x,
                                updatedText.y, updatedText.angle, updatedText.padHierarchy);

                    }
                }

                @Override
                public void reInit(GiDocument giDocument) throws Exception
                {
                    initialize(giDocument, Double.MIN_VALUE, Double.MIN_VALUE, this.pad != null ? this.pad.handent
                            : INVALID_HANDENT);
                }

                public static Padded create(GiDocument giDocument, long handent, MainMetaInfo metaInfo, String codeDef, int hierarchy,
                        int color, String config, String name, String text, int alignment, double height, double x, double y, double angle, int padHierarchy, long padHandent) throws Exception
                {
                    Padded instance = new Padded(giDocument, handent, metaInfo, giDocument.mapObjectBag.layers.get(codeDef), hierarchy,
                            color, config, name, text, alignment, height, x, y, angle, padHierarchy);
                    instance.initialize(giDocument, Double.MIN_VALUE, Double.MIN_VALUE, padHandent);
                    return instance;
                }

                @Override
                public void initialize(GiDocument giDocument, double rXIn, double rYIn, long padHandent) throws Exception
                {
                    super.initialize(giDocument, rXIn, rYIn, padHandent);
                    Pad.addPad(giDocument, this, padHierarchy, padHandent);
                }

                @Override
                public String toString()
                {
                    return super.toString() + " faceHierarchy=" + padHierarchy;
                }

                public Padded(BaseInputStream in, Layer layer, String fontStyleName, boolean doNotInitialize)
                {
                    super(in, layer, fontStyleName, true);
                    try
                    {
                        this.padHierarchy = in.readInt();
                        if (!doNotInitialize)
                        {
                            initialize(GimDefaultImpl.getInstance().getDocument(), getRx(), getRy(),
                                    this.getPadHandent());
                        }
                    }
                    catch (Exception ioe)
                    {
                        log.log(Level.CONFIG, "Text.Linear.Padded item", ioe);
                    }
                }

                @Override
                public Integer GetPadHierachy()
                {
                    return padHierarchy;
                }

                @Override
                public void setPad(Pad pad)
                {
                    this.pad = pad;
                }

                @Override
                public Pad getPad()
                {
                    return pad;
                }

                @Override
                public Text create(GiDocument giDocument, long handent, long padHandent) throws Exception
                {
                    Padded linear = Padded.create(giDocument, handent, this.metaInfo,
                            this.layer.name, this.hierarchy, this.color.getRGB(), this.config, this.fontStyleName, this.text,
                            this.alignment, this.height, this.x, this.y, this.angle, this.padHierarchy, padHandent);
                    return linear;
                }

                @Override
                protected long getPadHandent()
                {
                    if (pad != null)
                        return pad.handent;
                    return super.getPadHandent();
                }

                /**
                 * Passes INVALID_HANDENT, so the copy gets a new pad with a fresh handent instead
                 * of taking over this text's pad.
                 */
                @Override
                public GraphicsItem clone(GiDocument giDocument, long handent) throws Exception
                {
                    Padded padded = Padded.create(giDocument, handent, this.cloneMetaInfo(), this.layer.name, this.hierarchy, this.color.getRGB(),
                            this.config, this.fontStyleName, this.text, this.alignment, this.height, this.x, this.y, this.angle, this.padHierarchy, INVALID_HANDENT);
                    return padded;
                }

            }

            /**
             * Looks up the glyph factory for the font name; a missing factory throws. The glyph is
             * laid out from text, position, height, angle, alignment and reference point, and the
             * boundary is taken from it.
             */
            protected void setGlyphAndBoundary(GiDocument giDocument, double refX, double refY) throws Exception
            {
                GlyphFactory factory = giDocument.mapObjectBag.getGlyphFactory(fontStyleName);
                if (factory != null)
                {
                    glyph = factory.createGlyph(text, x, y, height, angle, alignment, 0,
                            refX, refY, color, layer);
                    setBoundary(glyph.getBoundary());
                }
                else
                {
                    throw new Exception("Brak czcionki " + fontStyleName);
                }
            }

            /**
             * Rotates the insertion point about the base point, or about itself when none is
             * given, adds the angle when it is given, and rebuilds the glyph.
             */
            @Override
            public void rotate(GiDocument giDocument, Point2D.Double transPoint, double angleIn) throws Exception
            {
                super.rotate(giDocument, transPoint, angleIn);
                Point2D.Double transBasePoint = transPoint;
                if (transPoint == null || (transPoint.x == Double.MIN_VALUE || transPoint.y == Double.MIN_VALUE))
                {
                    transBasePoint = new Point2D.Double(x, y);
                }

                Point2D.Double orgPoint = new Point2D.Double(x, y);
                AffineTransform transform = AffineTransform.getRotateInstance(angleIn,
                        transBasePoint.x, transBasePoint.y);
                transform.transform(orgPoint, orgPoint);
                x = orgPoint.x;
                y = orgPoint.y;
                if (angleIn != Double.MIN_VALUE)
                {
                    angle += angleIn;
                }
                setGlyphAndBoundary(giDocument, getRx(), getRy());
            }

            @Override
            public void translate(GiDocument giDocument, Point2D.Double moveVector) throws Exception
            {
                super.translate(giDocument, moveVector);
                if (moveVector != null && moveVector.x != Double.MIN_VALUE && moveVector.y != Double.MIN_VALUE)
                {
                    this.x += moveVector.x;
                    this.y += moveVector.y;
                }
                setGlyphAndBoundary(giDocument, getRx(), getRy());
            }

            /**
             * Only the vertical factor changes the text height and the glyph ratio; the horizontal
             * factor only moves the insertion point. With base (0, 0), position (4, 2), scaleXIn 3
             * and scaleYIn 2, the height doubles and the text moves to (12, 4). The glyph must
             * exist before this call.
             */
            @Override
            public void scale(GiDocument giDocument, Point2D.Double transPoint, double scaleXIn, double scaleYIn) throws Exception
            {
                super.scale(giDocument, transPoint, scaleXIn, scaleYIn);
                Point2D.Double transBasePoint = transPoint;
                if (transPoint == null || (transPoint.x == Double.MIN_VALUE || transPoint.y == Double.MIN_VALUE))
                {
                    transBasePoint = new Point2D.Double(x, y);
                }

                if (scaleYIn != Double.MIN_VALUE)
                {
                    height *= scaleYIn;
                    this.glyph.ratio *= scaleYIn;
                }

                // Tablica jednoelementowa, aby przeskalowac punkt wstawienia
                PointExt2D points[] = new PointExt2D[] { new PointExt2D(x, y, (byte) 0) };
                GraphicsItem.scalePoints(points, transBasePoint, scaleXIn, scaleYIn, null);
                x = points[0].x;
                y = points[0].y;
                setGlyphAndBoundary(giDocument, getRx(), getRy());
            }

            /**
             * The third argument is not used, since plain straight texts have no pad.
             */
            @Override
            public Text create(GiDocument giDocument, long handent, long unused) throws Exception
            {
                Linear linear = Linear.create(giDocument, handent, this.metaInfo,
                        this.layer.name, this.hierarchy, this.color.getRGB(), this.config, this.fontStyleName, this.text,
                        this.alignment, this.height, this.x, this.y, this.angle);
                return linear;
            }

            @Override
            public GraphicsItem clone(GiDocument giDocument, long handent) throws Exception
            {
                Linear linear = Linear.create(giDocument, handent, this.cloneMetaInfo(), this.layer.name, this.hierarchy, this.color.getRGB(),
                        this.config, this.fontStyleName, this.text, this.alignment, this.height, this.x, this.y, this.angle);
                linear.initialize(giDocument, Double.MIN_VALUE, Double.MIN_VALUE, INVALID_HANDENT);
                return linear;
            }

        }

        /**
         * Text laid out along a polyline of vertices; the glyph is built only when verts is
         * non-null.
         */
        public static class Curved extends Text
        {
            public PointExt2D verts[];

            protected Curved()
            {
            }

            public Curved(long handent, MainMetaInfo metaInfo, Layer codeDef, int hierarchy,
                    int color, String config, String name, String text, int alignment, double height, PointExt2D[] verts)
            {
                set(handent, metaInfo, codeDef, hierarchy, color, config, name, text, alignment, height, verts);
            }

            @Override
            public void update(GraphicsItem updatedItem)
            {
                if (updatedItem instanceof Curved)
                {
                    Curved updatedText = (Curved) updatedItem;
                    super.set(handent, updatedText.metaInfo, updatedText.layer, updatedText.hierarchy, updatedText.color.getRGB(),
                            updatedText.config, updatedText.fontStyleName, updatedText.text, updatedText.alignment,
                            updatedText.height);
                    this.verts = updatedText.verts;
                }

            }

            @Override
            public void reInit(GiDocument giDocument) throws Exception
            {
                initialize(giDocument, INVALID_HANDENT);
            }

            protected void set(long handent, MainMetaInfo metaInfo, Layer codeDef, int hierarchy,
                    int color, String config, String name, String text, int alignment, double height, PointExt2D[] verts)
            {
                super.set(handent, metaInfo, codeDef, hierarchy, color, config, name, text, alignment, height);
                this.verts = verts;
            }

            public static Curved create(GiDocument giDocument, long handent, MainMetaInfo metaInfo, String codeDef, int hierarchy,
                    int color, String config, String name, String text, int alignment, double height, PointExt2D[] verts) throws Exception
            {
                Curved instance = new Curved(handent, metaInfo, giDocument.mapObjectBag.layers.get(codeDef), hierarchy,
                        color, config, name, text, alignment, height, verts);
                instance.initialize(giDocument, INVALID_HANDENT);
                return instance;
            }

            @Override
            public Text clone(GiDocument giDocument, long handent) throws Exception
            {
                Curved curved = Curved.create(giDocument, handent, this.cloneMetaInfo(), this.layer.name, this.hierarchy, this.color.getRGB(),
                        this.config, this.fontStyleName, this.text, this.alignment, this.height, (this.verts != null) ? Toolkit.clone(this.verts) : null);
                return curved;
            }

            /**
             * padHandent is not used here. Without vertices, no glyph or boundary is built.
             */
            public void initialize(GiDocument giDocument, long padHandent) throws Exception
            {
                if (this.verts != null)
                {
                    setGlyphAndBoundary(giDocument);
                }
            }

            protected void setGlyphAndBoundary(GiDocument giDocument) throws Exception
            {
                GlyphFactory factory = giDocument.mapObjectBag.getGlyphFactory(fontStyleName);
                if (factory != null)
                {
                    this.glyph = factory.createGlyph(text, verts, height, alignment, color, layer);
                    setBoundary(glyph.getBoundary());
                }
                else
                {
                    throw new Exception("Brak czcionki " + fontStyleName);
                }
            }

            public PointExt2D[] getVerts()
            {
                return verts;
            }

            @Override
            public double getRx()
            {
                return Double.MIN_VALUE;
            }

            @Override
            public double getRy()
            {
                return Double.MIN_VALUE;
            }

            @Override
            public String toString()
            {
                return super.toString() + " verts num=" + (this.verts != null ? this.verts.length : 0);
            }

            /**
             * After the common part, the record holds a vertex count, then the first vertex as two
             * doubles and a state byte, then each further vertex as float offsets from the first
             * vertex plus a state byte. With a first vertex at (100, 200) and offsets (1.5, -2),
             * the second vertex is (101.5, 198). A count of zero or less leaves verts null.
             */
            public Curved(BaseInputStream in, Layer layer, String fontStyleName, boolean doNotInitialize)
            {
                super(in, layer, fontStyleName);
                try
                {
                    int length = in.readInt();
                    if (length > 0)
                    {
                        List<PointExt2D> vertList = new ArrayList<PointExt2D>();

                        double firstX = in.readDouble();
                        double firstY = in.readDouble();
                        byte state = in.readByte();
                        vertList.add(new PointExt2D(firstX, firstY, state));
                        for (int idxVerts = 1; idxVerts < length; idxVerts++)
                        {
                            vertList.add(new PointExt2D(firstX + in.readFloat(), firstY + in.readFloat(),
                                    in.readByte()));
                        }
                        this.verts = vertList.toArray(new PointExt2D[vertList.size()]);
                    }
                    else
                    {
                        this.verts = null;
                    }
                    if (!doNotInitialize)
                    {
                        initialize(GimDefaultImpl.getInstance().getDocument(), this.getPadHandent());
                    }
                }
                catch (Exception ioe)
                {
                    log.log(Level.CONFIG, "Text.Curved item", ioe);
                }
            }

            /**
             * Curved text carrying a reference point. getRx and getRy still return
             * Double.MIN_VALUE, and the glyph is built from the vertices alone.
             */
            public static class Referenced extends Curved
            {
                public double rx;
                public double ry;

                private Referenced(long handent, MainMetaInfo metaInfo, Layer codeDef, int hierarchy,
                        int color, String config, String name, String text, int alignment, double height, PointExt2D[] verts, double rx, double ry)
                {
                    super(handent, metaInfo, codeDef, hierarchy, color, config, name, text, alignment, height, verts);
                    this.rx = rx;
                    this.ry = ry;
                }

                public static Referenced create(GiDocument giDocument, long handent, MainMetaInfo metaInfo, String codeDef, int hierarchy,
                        int color, String config, String name, String text, int alignment, double height, PointExt2D[] verts, double rx, double ry) throws Exception
                {
                    Referenced instance = new Referenced(handent, metaInfo, giDocument.mapObjectBag.layers.get(codeDef), hierarchy,
                            color, config, name, text, alignment, height, verts, rx, ry);
                    instance.initialize(giDocument, INVALID_HANDENT);
                    return instance;
                }

                @Override
                public String toString()
                {
                    return super.toString() + "lx=" + rx + " ly=" + ry;
                }

                public Referenced(BaseInputStream in, Layer layer, String fontStyleName, boolean doNotInitialize)
                {
                    super(in, layer, fontStyleName, true);
                    try
                    {
                        this.rx = in.readDouble();
                        this.ry = in.readDouble();
                        if (!doNotInitialize)
                        {
                            initialize(GimDefaultImpl.getInstance().getDocument(), this.getPadHandent());
                        }
                    }
                    catch (Exception ioe)
                    {
                        log.log(Level.CONFIG, "Text.Curved.Referenced item", ioe);
                    }
                }

                @Override
                public boolean isReferenced()
                {
                    return true;
                }

                /**
                 * Curved referenced text with a background pad; initialize adds the pad only when
                 * vertices exist.
                 */
                public static class Padded extends Referenced
                {
                    public int padHierarchy;
                    private Pad pad;

                    private Padded(long handent, MainMetaInfo metaInfo, Layer codeDef, int hierarchy,
                            int color, String config, String name, String text, int alignment, double height, PointExt2D[] verts, double rx, double ry, int padHierarchy)
                    {
                        super(handent, metaInfo, codeDef, hierarchy, color, config, name, text, alignment, height, verts, rx, ry);
                        this.padHierarchy = padHierarchy;
                    }

                    public static Padded create(GiDocument giDocument, long handent, MainMetaInfo metaInfo, String codeDef, int hierarchy,
                            int color, String config, String name, String text, int alignment, double height, PointExt2D[] verts, double rx, double ry, int padHierarchy) throws Exception
                    {
                        Padded instance = new Padded(handent, metaInfo, giDocument.mapObjectBag.layers.get(codeDef), hierarchy,
                                color, config, name, text, alignment, height, verts, rx, ry, padHierarchy);
                        instance.initialize(giDocument, INVALID_HANDENT);
                        return instance;
                    }

                    /**
                     * Builds the glyph first, then the pad, because addPad reads the glyph and the
                     * text boundary.
                     */
                    @Override
                    public void initialize(GiDocument giDocument, long padHandent) throws Exception
                    {
                        if (verts != null)
                        {
                            super.initialize(giDocument, padHandent);
                            Pad.addPad(giDocument, this, padHierarchy, padHandent);
                        }
                    }

                    @Override
                    public String toString()
                    {
                        return super.toString() + " faceHierarchy=" + padHierarchy;
                    }

                    public Padded(BaseInputStream in, Layer layer, String fontStyleName, boolean doNotInitialize)
                    {
                        super(in, layer, fontStyleName, true);
                        try
                        {
                            this.padHierarchy = in.readInt();
                            if (!doNotInitialize)
                            {
                                initialize(GimDefaultImpl.getInstance().getDocument(), this.getPadHandent());
                            }
                        }
                        catch (Exception ioe)
                        {
                            log.log(Level.CONFIG, "Text.Curved.Referenced.Padded item", ioe);
                        }
                    }

                    @Override
                    public Integer GetPadHierachy()
                    {
                        return padHierarchy;
                    }

                    @Override
                    public void setPad(Pad pad)
                    {
                        this.pad = pad;
                    }

                    @Override
                    public Pad getPad()
                    {
                        return pad;
                    }

                    @Override
                    protected long getPadHandent()
                    {
                        if (pad != null)
                            return pad.handent;
                        return super.getPadHandent();
                    }

                    @Override
                    public boolean isReferenced()
                    {
                        return true;
                    }

                }
            }

            /**
             * Curved text with a background pad. Unlike the other padded texts, its value
             * constructor runs initialize itself and so needs the document.
             */
            public static class Padded extends Curved
            {
                public int padHierarchy;
                private Pad pad;

                public Padded(GiDocument giDocument, long handent, MainMetaInfo metaInfo, Layer codeDef, int hierarchy,
                        int color, String config, String name, String text, int alignment, double height, PointExt2D[] verts, int faceHierarchy, long padHandent) throws Exception
                {
                    set(handent, metaInfo, codeDef, hierarchy, color, config, name, text, alignment, height, verts, faceHierarchy);
                    // Because initialization happens inside the constructor, create returns a
                    // ready item without calling initialize again.
                    this.initialize(giDocument, padHandent);
                }

                protected void set(long handent, MainMetaInfo metaInfo, Layer codeDef, int hierarchy, int color, String config, String name, String text,
                        int alignment, double height, PointExt2D[] verts, int faceHierarchy)
                {
                    super.set(handent, metaInfo, codeDef, hierarchy, color, config, name, text, alignment, height, verts);
                    this.padHierarchy = faceHierarchy;
                }

                @Override
                public void update(GraphicsItem updatedItem)
                {
                    if (updatedItem instanceof Padded)
                    {
                        Padded updatedText = (Padded) updatedItem;
                        this.set(handent, updatedText.metaInfo, updatedText.layer, updatedText.hierarchy,
                                updatedText.color.getRGB(), updatedText.config, updatedText.fontStyleName,
                                updatedText.text, updatedText.alignment, updatedText.height, updatedText.verts,
                                updatedText.padHierarchy);

                    }

                }

                @Override
                public void reInit(GiDocument giDocument) throws Exception
                {
                    initialize(giDocument, this.pad != null ? this.pad.handent : INVALID_HANDENT);
                }

                public static Padded create(GiDocument giDocument, long handent, MainMetaInfo metaInfo, String codeDef, int hierarchy,
                        int color, String config, String name, String text, int alignment, double height, PointExt2D[] verts, int faceHierarchy, long padHandent) throws Exception
                {
                    Padded instance = new Padded(giDocument, handent, metaInfo, giDocument.mapObjectBag.layers.get(codeDef), hierarchy,
                            color, config, name, text, alignment, height, verts, faceHierarchy, padHandent);
                    return instance;
                }

                /**
                 * The constructor inside create links the pad once, and initialize links it again.
                 * Both pass this text's pad handent, so the existing pad is found and tied to the
                 * copy.
                 */
                @Override
                public Text clone(GiDocument giDocument, long handent) throws Exception
                {
                    Padded curved = Padded.create(giDocument, handent, this.cloneMetaInfo(), this.layer.name, this.hierarchy, this.color.getRGB(),
                            this.config, this.fontStyleName, this.text, this.alignment, this.height, (this.verts != null) ? Toolkit.clone(this.verts) : null, this.padHierarchy,
                            this.pad != null ? this.pad.handent : INVALID_HANDENT);
                    curved.initialize(giDocument, this.pad != null ? this.pad.handent : INVALID_HANDENT);
                    return curved;
                }

                @Override
                public void initialize(GiDocument giDocument, long padHandent) throws Exception
                {
                    if (verts != null)
                    {
                        super.initialize(giDocument, padHandent);
                        Pad.addPad(giDocument, this, padHierarchy, padHandent);
                    }
                }

                @Override
                public String toString()
                {
                    return super.toString() + " faceHierarchy=" + padHierarchy;
                }

                public Padded(BaseInputStream in, Layer layer, String fontStyleName, boolean doNotInitialize)
                {
                    super(in, layer, fontStyleName, true);
                    try
                    {
                        this.padHierarchy = in.readInt();
                        if (!doNotInitialize)
                        {
                            initialize(GimDefaultImpl.getInstance().getDocument(), this.getPadHandent());
                        }
                    }
                    catch (Exception ioe)
                    {
                        log.log(Level.CONFIG, "Text.Curved.Padded item", ioe);
                    }
                }

                @Override
                public Integer GetPadHierachy()
                {
                    return padHierarchy;
                }

                @Override
                public void setPad(Pad pad)
                {
                    this.pad = pad;
                }

                @Override
                public Pad getPad()
                {
                    return pad;
                }

                @Override
                public Text create(GiDocument giDocument, long handent, long padHandent) throws Exception
                {
                    Padded curved = Padded.create(giDocument, handent, this.metaInfo, this.layer.name, this.hierarchy, this.color.getRGB(),
                            this.config, this.fontStyleName, this.text, this.alignment, this.height, this.verts, this.padHierarchy, padHandent);
                    return curved;
                }

                @Override
                protected long getPadHandent()
                {
                    if (pad != null)
                        return pad.handent;
                    return super.getPadHandent();
                }
            }

            /**
             * The default base point is the glyph origin. The vertices are rotated only when an
             * angle is given, and setGlyphAndBoundary then lays out a new glyph from them. The
             * glyph must exist, so the text must have been initialized with vertices.
             */
            @Override
            public void rotate(GiDocument giDocument, Point2D.Double transPoint, double angleIn) throws Exception
            {
                super.rotate(giDocument, transPoint, angleIn);
                Point2D.Double transBasePoint = transPoint;
                if (transPoint == null || (transPoint.x == Double.MIN_VALUE || transPoint.y == Double.MIN_VALUE))
                {
                    transBasePoint = new Point2D.Double(this.glyph.xOrg, this.glyph.yOrg);
                }

                Point2D.Double orgPoint = new Point2D.Double(this.glyph.xOrg, this.glyph.yOrg);
                AffineTransform transform = AffineTransform.getRotateInstance(angleIn,
                        transBasePoint.x, transBasePoint.y);
                transform.transform(orgPoint, orgPoint);
                this.glyph.xOrg = orgPoint.x;
                this.glyph.yOrg = orgPoint.y;
                if (angleIn != Double.MIN_VALUE)
                {
                    this.glyph.angle += angleIn;
                    GraphicsItem.rotatePoints(this.verts, transBasePoint, angleIn, null);
                }
                setGlyphAndBoundary(giDocument);
            }

            /**
             * When both components are given, moves the glyph origin and every vertex in place;
             * the vertex array must be non-null then.
             */
            @Override
            public void translate(GiDocument giDocument, Point2D.Double moveVector) throws Exception
            {
                super.translate(giDocument, moveVector);
                if (moveVector != null && moveVector.x != Double.MIN_VALUE && moveVector.y != Double.MIN_VALUE)
                {
                    this.glyph.xOrg += moveVector.x;
                    this.glyph.yOrg += moveVector.y;
                    for (int i = 0; i < verts.length; i++)
                    {
                        this.verts[i].x += moveVector.x;
                        this.verts[i].y += moveVector.y;
                    }
                }
                setGlyphAndBoundary(giDocument);
            }

            /**
             * As for straight text, only the vertical factor changes height and glyph ratio. The
             * vertices are scaled about the base point, and the glyph is rebuilt from them.
             */
            @Override
            public void scale(GiDocument giDocument, Point2D.Double transPoint, double scaleXIn, double scaleYIn) throws Exception
            {
                super.scale(giDocument, transPoint, scaleXIn, scaleYIn);
                Point2D.Double transBasePoint = transPoint;
                if (transPoint == null || (transPoint.x == Double.MIN_VALUE || transPoint.y == Double.MIN_VALUE))
                {
                    transBasePoint = new Point2D.Double(this.glyph.xOrg, this.glyph.yOrg);
                }

                if (scaleYIn != Double.MIN_VALUE)
                {
                    height *= scaleYIn;
                    this.glyph.ratio *= scaleYIn;
                }

                // Tablica jednoelementowa, aby przeskalowac punkt poczatkowy tekstu
                PointExt2D points[] = new PointExt2D[] { new PointExt2D(this.glyph.xOrg, this.glyph.yOrg, (byte) 0) };
                GraphicsItem.scalePoints(points, transBasePoint, scaleXIn, scaleYIn, null);
                this.glyph.xOrg = points[0].x;
                this.glyph.yOrg = points[0].y;

                GraphicsItem.scalePoints(this.verts, transBasePoint, scaleXIn, scaleYIn, null);

                setGlyphAndBoundary(giDocument);
            }

            /**
             * Builds a plain Curved that shares this text's vertex array; padHandent is not used.
             */
            @Override
            public Text create(GiDocument giDocument, long handent, long padHandent) throws Exception
            {
                Curved curved = Curved.create(giDocument, handent, this.metaInfo, this.layer.name, this.hierarchy, this.color.getRGB(),
                        this.config, this.fontStyleName, this.text, this.alignment, this.height, this.verts);
                return curved;
            }

        }

        /**
         * Reads an int count of text records, each starting with a TextType byte that selects the
         * class. Every text is built with the DEFAULT font and initialized at once, using the
         * document from GimDefaultImpl.getInstance(). A count of zero or less returns an empty
         * list; an IOException returns the texts read so far.
         */
        public static java.util.List<GraphicsItem> createArray(byte[] inBytes, String objectId, int groupId, String objectName,
                Layer layer, GlyphFactory glyphFactory, Boundary boudary, Holder<Integer> padHierarchyHolder, BaseGraphicsDef graphicsDef, boolean isPacked)
        {
            java.util.List<GraphicsItem> texts = null;
            if (inBytes != null)
            {
                BaseInputStream textIn;
                if (isPacked)
                {
                    textIn = new PackedInputStream(inBytes);
                }
                else
                {
                    textIn = new UnpackedInputStream(inBytes);
                }
                try
                {
                    Text text = null;
                    int size = textIn.readInt();
                    texts = new ArrayList<GraphicsItem>();
                    for (int idxText = 0; idxText < size; idxText++)
                    {
                        switch (textIn.readByte())
                        {
                        case TextType.LINEAR:
                            text = new Linear(textIn, layer, "DEFAULT", false);
                            text.setMetaInfo(new MainMetaInfo(objectId, groupId, text.getBoundary()));
                            texts.add(text);
                            break;
                        case TextType.LINEAR_REFERENCED:
                            text = new Linear.Referenced(textIn, layer, "DEFAULT", false);
                            text.setMetaInfo(new MainMetaInfo(objectId, groupId, text.getBoundary()));
                            texts.add(text);
                            break;
                        case TextType.LINEAR_PADDED:
                            text = new Linear.Padded(textIn, layer, "DEFAULT", false);
                            text.setMetaInfo(new MainMetaInfo(objectId, groupId, text.getBoundary()));
                            texts.add(text);
                            break;
                        case TextType.LINEAR_REFERENCED_PADDED:
                            text = new Linear.Referenced.Padded(textIn, layer, "DEFAULT", false);
                            text.setMetaInfo(new MainMetaInfo(objectId, groupId, text.getBoundary()));
                            texts.add(text);
                            break;
                        case TextType.CURVED:
                            text = new Curved(textIn, layer, "DEFAULT", false);
                            text.setMetaInfo(new MainMetaInfo(objectId, groupId, text.getBoundary()));
                            texts.add(text);
                            break;
                        case TextType.CURVED_REFERENCED:
                            text = new Curved.Referenced(textIn, layer, "DEFAULT", false);
                            text.setMetaInfo(new MainMetaInfo(objectId, groupId, text.getBoundary()));
                            texts.add(text);
                            break;
                        case TextType.CURVED_PADDED:
                            text = new Curved.Padded(textIn, layer, "DEFAULT", false);
                            text.setMetaInfo(new MainMetaInfo(objectId, groupId, text.getBoundary()));
                            texts.add(text);
                            break;
                        case TextType.CURVED_REFERENCED_PADDED:
                            text = new Curved.Referenced.Padded(textIn, layer, "DEFAULT", false);
                            text.setMetaInfo(new MainMetaInfo(objectId, groupId, text.getBoundary()));
                            texts.add(text);
                            break;
                        default:
                            break;
                        }
                        // Handent, meta info and object name are assigned after initialize, so a
                        // pad created during construction has already taken its own handent from
                        // the graphics definitions.
                        text.handent = graphicsDef.getHandent();
                        text.metaInfo = new MainMetaInfo(objectId, groupId, text.getBoundary());
                        text.objectName = objectName;
                        // Overwritten for every text, so after the loop the holder has the last
                        // text's pad hierarchy, or null when that text has no pad.
                        padHierarchyHolder.value = text.GetPadHierachy();
                    }

                    textIn.close();
                }
                catch (IOException ioe)
                {
                    log.log(Level.CONFIG, "Text", ioe);
                }
            }
            return texts;
        }

        /**
         * Returns padHierarchy for the four padded kinds and null for all others, the same answers
         * GetPadHierachy gives.
         */
        private static Integer getPadHierarchy(Text text)
        {
            Integer hierarchy = null;
            if (text instanceof Curved.Padded)
            {
                hierarchy = ((Curved.Padded) text).padHierarchy;
            }
            else
            {
                if (text instanceof Linear.Padded)
                {
                    hierarchy = ((Linear.Padded) text).padHierarchy;
                }
                else
                {
                    if (text instanceof Linear.Referenced.Padded)
                    {
                        hierarchy = ((Linear.Referenced.Padded) text).padHierarchy;
                    }
                    else
                    {
                        if (text instanceof Curved.Referenced.Padded)
                        {
                            hierarchy = ((Curved.Referenced.Padded) text).padHierarchy;
                        }
                    }
                }
            }
            return hierarchy;
        }

        /**
         * After the type, layer and boundary tests, a null tag area selects the text. Otherwise
         * the tag area must cross the glyph outline, the reference line of a referenced text, or
         * the glyph's fractions outline.
         */
        @Override
        public boolean matchesCriteria(Shape tagArea, Boundary tagBoundary, Layers layers, int typeMask, boolean onlyVisible)
        {
            boolean result = false;

            if (isOfType(typeMask))
            {
                // Sprawdzenie aktywnosci warstwy
                if (isLayerActive() || !onlyVisible)
                {
                    // Sprawdz czy warstwa zdefoniowana jest w warstwach tezowych
                    if (isInLayers(layers))
                    {
                        // Sprawdz czy boundary zdefiniowane jest i czy przecina sie z szukanym obszarem
                        if (tagBoundary == null || this.getBoundary().intersects(tagBoundary))
                        {
                            // Sprawdz czy kryterium shape odpowiada krytetium elementu
                            if (tagArea == null)
                            {
                                result = true;
                            }
                            else
                            {
                                // Sprawdzenie czy przecina sie ksztalt tekstu
                                if (((AreaExt2D) tagArea).crosses(new AreaExt2D(this.glyph.getTransformedOutline())))
                                {
                                    result = true;
                                }
                                else
                                {
                                    // Sprawdzenie czy przecina sie z lacznikiem
                                    if (isReferenced() && this.glyph.referenceOutline != null
                                            && ((AreaExt2D) tagArea).crosses(this.glyph.referenceOutline))
                                    {
                                        result = true;
                                    }
                                    else
                                    {
                                        if (this.glyph.getTransformedFractions() != null && ((AreaExt2D) tagArea)
                                                .crosses(this.glyph.getTransformedFractions()))
                                        {
                                            result = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public boolean isOfType(int checkedType)
        {
            return (Type.TEXT.getValue() & checkedType) != 0;
        }

        /**
         * Marks the visual outline, the reference line when the text is referenced, and the
         * fractions when present. The thick pass comes first and the thin pass on top. The glyph
         * must exist.
         */
        @Override
        public void drawMarked(Graphics2D g2D, BasicStroke thinStroke, BasicStroke thickStroke, Color thinColor, Color thickColor, double ration)
        {
            if (thickStroke != null)
            {
                g2D.setStroke(thickStroke);
                g2D.setColor(thickColor);
                g2D.draw(this.glyph.getTransformedVisualOutline());
                if ((this.isReferenced()) && this.glyph.referenceOutline != null)
                {
                    g2D.draw(this.glyph.referenceOutline);
                }
                if (this.glyph.fractions != null)
                {
                    g2D.draw(this.glyph.getTransformedFractions());
                }
            }
            if (thinStroke != null)
            {
                g2D.setStroke(thinStroke);
                g2D.setColor(thinColor);
                g2D.draw(this.glyph.getTransformedVisualOutline());
                if ((this.isReferenced()) && this.glyph.referenceOutline != null)
                {
                    g2D.draw(this.glyph.referenceOutline);
                }
                if (this.glyph.fractions != null)
                {
                    g2D.draw(this.glyph.getTransformedFractions());
                }
            }
        }

        /**
         * Returns null for texts without a pad; the padded kinds return padHierarchy.
         */
        public Integer GetPadHierachy()
        {
            return null;
        }

        public boolean isReferenced()
        {
            return false;
        }

        public Point2D.Double getReferencePoint()
        {
            return null;
        }

    }

    /**
     * Background item linked one-to-one with a padded text. It carries the text's glyph and
     * boundary, sits at the pad hierarchy, and is never selected itself.
     */
    public static class Pad extends GraphicsItem
    {
        private GlyphVectorExt2D glyphVector;
        /**
         * Set from the constructor; both create methods pass 0.
         */
        private int textIndex;
        public Text text;

        public Pad()
        {
        }

        /**
         * The pad hierarchy becomes this item's hierarchy, and the color is always the background
         * color.
         */
        public Pad(long handent, MainMetaInfo metaInfo, String objectName, Layer layer, int padHirerarchy, GlyphVectorExt2D glyphVectorIn, int textIndex)
        {
            super(handent, metaInfo, objectName, layer, padHirerarchy, Const.BACKGROUND_COLOR.getRGB(), null);
            glyphVector = glyphVectorIn;
            this.textIndex = textIndex;
        }

        public GlyphVectorExt2D getGlyphVector()
        {
            return glyphVector;
        }

        @Override
        public boolean matchesCriteria(Shape tagArea, Boundary tagBoundary, Layers layerConf, int typeMask, boolean onlyVisible)
        {
            return false; // Jawnie, nie krytuj pada
        }

        @Override
        public boolean isOfType(int checkedType)
        {
            return (Type.PAD.getValue() & checkedType) != 0;
        }

        @Override
        public void drawMarked(Graphics2D g2D, BasicStroke thinStroke, BasicStroke thickStroke, Color foreColor, Color thickColor, double ration)
        {
        }

        /**
         * INVALID_HANDENT creates a pad with a new handent. Any other handent is looked up in the
         * document's graphics transaction, and the item found there must be a Pad. A found pad
         * gets the text's current glyph; a missing one is created under that handent. In both
         * cases the pad takes the text's boundary, and text and pad are linked to each other.
         */
        public static void addPad(GiDocument giDocument, Text textElement, int faceHierarchy, long padHandent)
        {
            if (padHandent == INVALID_HANDENT)
            {
                Pad padElement = create(giDocument, textElement.glyph, faceHierarchy);
                padElement.setBoundary(textElement.getBoundary());
                padElement.text = textElement;
                textElement.setPad(padElement);
            }
            else
            {
                Pad item = (Pad) giDocument.getGraphicsTransaction().find(padHandent, false);
                if (item == null)
                {
                    item = create(giDocument, textElement.glyph, faceHierarchy, padHandent);
                }
                else
                {
                    item.glyphVector = textElement.glyph;
                }
                item.setBoundary(textElement.getBoundary());
                item.text = textElement;
                textElement.setPad(item);
            }
        }

        /**
         * metaInfo is null, so getObjectId reports "0"; the layer is taken from the glyph.
         */
        public static Pad create(GiDocument giDocument, GlyphVectorExt2D textElement, int faceHierarchy, long handent)
        {
            Pad padElement = new Pad(handent, null, "", textElement.layer, faceHierarchy, textElement, 0);
            return padElement;
        }

        public static Pad create(GiDocument giDocument, GlyphVectorExt2D textElement, int faceHierarchy)
        {
            return create(giDocument, textElement, faceHierarchy, giDocument.mapObjectBag.getGraphicsDef().getHandent());
        }

        /**
         * Copies the glyph and hierarchy under the new handent; the link to the text is not
         * copied.
         */
        @Override
        public GraphicsItem clone(GiDocument giDocument, long handent) throws Exception
        {
            Pad padElement = create(giDocument, this.glyphVector, this.hierarchy, handent);
            return padElement;
        }

        /**
         * Pads take their state from addPad, so update and reInit leave the pad unchanged.
         */
        @Override
        public void update(GraphicsItem updatedItem)
        {

        }

        @Override
        public void reInit(GiDocument giDocument) throws Exception
        {

        }

    }

    /**
     * Rank that compareTo uses within one hierarchy: texts and any unlisted class 0, symbols 1,
     * edges 2, hatches, pads and poly-faces 3, raster items 127.
     */
    int getType()
    {
        return (this instanceof Symbol) ? 1
                : ((this instanceof Edge) ? 2
                        : ((this instanceof SolidHatch || this instanceof Pad || this instanceof PolyFace3D) ? 3
                                : ((this instanceof RasterItem) ? 127 : 0)));
    }

    /**
     * Orders by hierarchy descending, then by getType ascending, then by handent descending. For
     * two items at hierarchy 5, a text (rank 0) sorts before an Edge2D (rank 2), and an item at
     * hierarchy 7 sorts before both.
     */
    @Override
    public int compareTo(GraphicsItem that)
    {
        if (that.hierarchy > this.hierarchy)
        {
            return 1;
        }
        else
        {
            if (that.hierarchy < this.hierarchy)
            {
                return -1;
            }
        }
        int compare = this.getType() - that.getType();
        if (compare == 0)
        {
            return (that.handent < this.handent) ? -1 : 1;
        }
        return compare;
    }

    /**
     * An item with no layer counts as active.
     */
    public boolean isLayerActive()
    {
        return layer == null || layer.isOn();
    }

    /**
     * A null or empty filter accepts every item; otherwise the item's layer name must be listed.
     */
    public boolean isInLayers(Layers layers)
    {
        return layers == null || layers.isEmpty() || layers.contains(this.layer.name);
    }

    public boolean isOnLayer(String layer)
    {
        return this.layer.name.equals(layer);
    }

    public void setPad(Pad pad)
    {
    }

    public Pad getPad()
    {
        return null;
    }

    /**
     * Falls back to the string "0" when there is no meta info; the stream constructors use it in
     * log messages.
     */
    public String getObjectId()
    {
        return (metaInfo != null) ? metaInfo.getObjectId() : "0";
    }

    public abstract boolean isOfType(int checkedType);

    public abstract boolean matchesCriteria(Shape tagArea, Boundary tagBoundary, Layers layers, int typeMask, boolean onlyVisible);

    public abstract void drawMarked(Graphics2D g2D, BasicStroke thinStroke, BasicStroke thickStroke, Color foreColor, Color thickColor, double ration);

    public abstract GraphicsItem clone(GiDocument giDocument, long handent) throws Exception;

    /**
     * Does nothing by default; hatches and edges override it to store the width.
     */
    public void setLineWidth(double lineWidth)
    {
    }

    public void setBoundary(Boundary boundary)
    {
        this.boundary = boundary;
    }

    public Boundary getBoundary()
    {
        return boundary;
    }

    public Boundary getGroupBoundary()
    {
        MainMetaInfo metaInfo = this.getMetaInfo();
        return (metaInfo != null) ? metaInfo.getGroupBoundary() : null;
    }

    /**
     * Rotates points about the base point with an AffineTransform. Nothing happens when the base
     * point is null, either of its coordinates is Double.MIN_VALUE, or the angle is
     * Double.MIN_VALUE. With a separate output array, the inputs are first cloned into it, since
     * the transform only sets coordinates on existing destination points. The output must be at
     * least as long as the input, and the input stays unchanged. Otherwise the points change in
     * place.
     */
    public static void rotatePoints(PointExt2D pointArr[], Point2D.Double transBasePoint, double angleIn, PointExt2D pointArrOut[])
    {
        if (transBasePoint != null && (transBasePoint.x != Double.MIN_VALUE && transBasePoint.y != Double.MIN_VALUE)
                && angleIn != Double.MIN_VALUE)// TODO: Usprawnic to
        {
            AffineTransform at = new AffineTransform();
            at.rotate(angleIn, transBasePoint.x, transBasePoint.y);
            if (pointArrOut != null && pointArr != pointArrOut)
            {
                for (int i = 0; i < pointArr.length; i++)
                {
                    pointArrOut[i] = pointArr[i].clone();
                }
                at.transform(pointArr, 0, pointArrOut, 0, pointArr.length);
            }
            else
            {
                at.transform(pointArr, 0, pointArr, 0, pointArr.length);
            }

        }
    }

    /**
     * Adds the vector to each point, so (1, 2) moved by (3, -1) becomes (4, 1). Nothing happens
     * when the vector is null or either component is Double.MIN_VALUE. A separate output array
     * receives shifted clones and leaves the input as is.
     */
    public static void translatePoints(PointExt2D pointArr[], Point2D.Double moveVectorIn, PointExt2D pointArrOut[])
    {
        if (moveVectorIn != null && (moveVectorIn.x != Double.MIN_VALUE && moveVectorIn.y != Double.MIN_VALUE))// TODO:
                                                                                                               // Usprawnic
                                                                                                               // to
        {
            if (pointArr != pointArrOut && pointArrOut != null)
            {
                for (int i = 0; i < pointArr.length; i++)
                {
                    pointArrOut[i] = pointArr[i].clone();
                    pointArrOut[i].x = pointArr[i].x + moveVectorIn.x;
                    pointArrOut[i].y = pointArr[i].y + moveVectorIn.y;
                }
            }
            else
            {
                for (int i = 0; i < pointArr.length; i++)
                {
                    pointArr[i].x = pointArr[i].x + moveVectorIn.x;
                    pointArr[i].y = pointArr[i].y + moveVectorIn.y;
                }
            }
        }
    }

    /**
     * Scales each axis about the base point independently, skipping an axis whose factor is
     * Double.MIN_VALUE and doing nothing if both are. The base point must be non-null, with both
     * coordinates given. Example: base (1, 1), point (3, 5), scaleXIn 2 and scaleYIn 0.5 give (5,
     * 3).
     */
    public static void scalePoints(PointExt2D pointArr[], Point2D.Double transBasePoint, double scaleXIn, double scaleYIn,
            PointExt2D pointArrOut[])
    {
        if ((scaleXIn != Double.MIN_VALUE || scaleYIn != Double.MIN_VALUE)
                && transBasePoint.x != Double.MIN_VALUE
                && transBasePoint.y != Double.MIN_VALUE)
        {
            if (pointArr != pointArrOut && pointArrOut != null)
            {
                for (int i = 0; i < pointArr.length; i++)
                {
                    pointArrOut[i] = pointArr[i].clone();
                    if (scaleXIn != Double.MIN_VALUE)
                    {
                        pointArrOut[i].x = transBasePoint.x + (pointArr[i].x - transBasePoint.x) * scaleXIn;
                    }
                    if (scaleYIn != Double.MIN_VALUE)
                    {
                        pointArrOut[i].y = transBasePoint.y + (pointArr[i].y - transBasePoint.y) * scaleYIn;
                    }
                }
            }
            else
            {
                for (int i = 0; i < pointArr.length; i++)
                {
                    if (scaleXIn != Double.MIN_VALUE)
                    {
                        pointArr[i].x = transBasePoint.x + (pointArr[i].x - transBasePoint.x) * scaleXIn;
                    }
                    if (scaleYIn != Double.MIN_VALUE)
                    {
                        pointArr[i].y = transBasePoint.y + (pointArr[i].y - transBasePoint.y) * scaleYIn;
                    }
                }
            }
        }
    }

    /**
     * The base transforms only switch the shared paint action mode to Renew. Subclasses call this
     * first and then change their own geometry.
     */
    public void rotate(GiDocument giDocument, Point2D.Double transBasePoint, double angleIn) throws Exception
    {
        MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
    }

    public void translate(GiDocument giDocument, Point2D.Double moveVectorIn) throws Exception
    {
        MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
    }

    public void scale(GiDocument giDocument, Point2D.Double transBasePoint, double scaleXIn, double scaleYIn) throws Exception
    {
        MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
    }

    /**
     * Copies another item's state into this one. Implementations ignore items of another type, and
     * derived shapes wait for reInit.
     */
    public abstract void update(GraphicsItem updatedItem) throws Exception;

    /**
     * Rebuilds derived geometry (curve, area, paths, glyph or boundary) from the stored fields.
     */
    public abstract void reInit(GiDocument giDocument) throws Exception;

    /**
     * Returns a clone of the meta info so a copied item does not share it, or null when there is
     * none.
     */
    public MainMetaInfo cloneMetaInfo()
    {
        return (this.metaInfo != null) ? this.metaInfo.clone() : null;
    }
}
