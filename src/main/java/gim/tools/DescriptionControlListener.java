package gim.tools;

import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.core.CoordinateTransform;
import gim.graph.GlyphVectorExt2D;
import gim.graph.GraphicsItem;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * An abstract class that consists generic functions for all description
 * tools.
 * <p>
 * The data found by any of tools must be available via helper class
 * <code>GlyphInfo</code>
 */
public abstract class DescriptionControlListener extends SelectionControlListener {
    /* geometry list where found description object stored */

    protected List<GraphicsItem> geometryArrayList = null;
    /* changed, cloned or hidden descriptions by their keys */
    protected HashMap<String, GlyphInfo> changedDescriptionsMap = null;
    /**
     * Cached at construction. getCursorRect uses its ratio to convert the cursor size into map
     * units.
     */
    protected CoordinateTransform coordinateSystem = null;
    /**
     * Object manager this tool was created with.
     */
    protected MapObjectBag mapObjectBag = null;

    /**
     * A helper class to store properties of <code>GraphicsItem.Text</code>
     * object.
     */
    public static class GlyphInfo {

        /**
         * An enumerator to store description editing mode.
         */
        public static enum EditedMode {

            /**
             * Description is edited in printing mode.
             */
            EDITED_IN_PRINTING,
            /**
             * Description is edited in not printing mode.
             */
            EDITED_NOT_IN_PRINTING
        };

        /**
         * Each constant carries a distinct single-bit value. Kinds are combined in an EnumSet.
         */
        public static enum EditedKind {

            /**
             * Description is not edited.
             */
            NONE(0x0000),
            /**
             * Description is moved automatically by the application.
             */
            AUTO_MOVE(0x0001),
            /**
             * Description is cloned by user.
             */
            CLONED_BY_USER(0x0002),
            /**
             * Description is hidden.
             */
            HIDDEN(0x0004),
            IN_ORIGINAL(0x0008);
            int value;

            EditedKind(int value) {
                this.value = value;
            }
        };

        /**
         * Creates new object.
         *
         * @param glyphKey unique text key;
         * @param glyphItem text description geometry;
         * @param mode text description edit mode;
         * @param kind text description edit kind.
         */
        public GlyphInfo(String glyphKey, GraphicsItem.Text glyphItem, EditedMode mode, EnumSet<EditedKind> kind) {
            this.glyphKey = glyphKey;
            this.item = glyphItem;
            this.editedMode = mode;
            this.editedKind = kind;
        }
        /** text key*/
        public String glyphKey;
        /** Text descriprion geometry*/
        public GraphicsItem.Text item;
        /** text description editing mode*/
        public EditedMode editedMode;
        /** text description editing kind*/
        public EnumSet<EditedKind> editedKind;

        /**
         *
         * @return text description key.
         */
        @Override
        public String toString() {
            return glyphKey;
        }
    };

    private int getCursorHalfSize() {
        return mapObjectBag.handleCursorHalfSize;
    }

    public DescriptionControlListener(List<GraphicsItem> geometryArrayList,
            HashMap<String, GlyphInfo> changedDescriptionsMap, MapObjectBag mapObjectBag) {
        super(mapObjectBag.getTagStackControl());
        this.geometryArrayList = geometryArrayList;
        this.changedDescriptionsMap = changedDescriptionsMap;
        this.coordinateSystem = mapObjectBag.coordinateSystem;
        this.mapObjectBag = mapObjectBag;
    }

    /**
     * Returns square rectangle used as picker size.
     *
     * @param x the X coordinate of mouse cursor position.
     * @param y the Y coordinate of mouse cursor position.
     * @return <code>Shape</code> of square with side of twice the cursor half
     * size, starting at the given X and ending at the given Y.
     */
    public Shape getCursorRect(double x, double y) {
        // The cursor half size is divided by ratioXY and doubled. Half size 5 with ratio 2 gives a
        // side of 5 / 2 * 2 = 5 map units.
        double length = getCursorHalfSize() / coordinateSystem.ratioXY * 2.0;
        // The cursor point is the corner with the smallest x and the largest y.
        return new Rectangle2D.Double(x, y - length, length, length);

    }

    /**
     * Returns the topmost and on visible description object that intersects
     * with area determined by preset mouse picked position and size of this
     * area in <code>MapObjectBag.handleCursorHalfSize</code> attribute. The
     * topmost object is found in case of any internal overlapping.
     *
     * @param x the X coordinate of mouse cursor position.
     * @param y the Y coordinate of mouse cursor position.
     * @return <code>GlyphInfo</code> object with found description properties,
     * or null if none is found.
     * @see MapObjectBag#handleCursorHalfSize
     * @see DescriptionVisibility#getKey(GraphicsItem.Text, String)
     */
    public GlyphInfo findDescription(double x, double y) {
        Shape cursorShape = getCursorRect(x, y);
        if (cursorShape != null) {
            Boundary tagBoundary = new Boundary(cursorShape.getBounds2D());
            /* detect user hits */
            if (geometryArrayList != null) {
                Object item = null;
                // Iterates from the end, so the item later in the list is found first when
                // descriptions overlap.
                for (int idxObj = geometryArrayList.size() - 1; idxObj >= 0; idxObj--) {
                    synchronized (geometryArrayList) {
                        item = idxObj < geometryArrayList.size() ? geometryArrayList.get(idxObj) : null;
                    }
                    if (item instanceof GraphicsItem) {
                        GraphicsItem graphicsItem = (GraphicsItem) item;
                        if (graphicsItem.layer.isOn() && graphicsItem instanceof GraphicsItem.Text) {
                            GraphicsItem.Text text = (GraphicsItem.Text) graphicsItem;
                            GlyphVectorExt2D glyphVector = text.glyph;
                            // The cheaper bounds test runs before the outline intersection.
                            if (glyphVector.layer.isOn()
                                    && tagBoundary.intersects(glyphVector.visualBounds.getBounds2D())
                                    && tagBoundary.intersects(glyphVector.visualOutline)) {
                                String glyphKey = DescriptionVisibility.getKey(text, text.text);
                                // Descriptions already in the changed map are skipped here, so
                                // their changed entry below is returned instead.
                                if (!changedDescriptionsMap.containsKey(glyphKey)) {
                                    return new GlyphInfo(glyphKey, text,
                                            GimDefaultImpl.getInstance().isPrintingActive()
                                            ? GlyphInfo.EditedMode.EDITED_IN_PRINTING
                                            : GlyphInfo.EditedMode.EDITED_NOT_IN_PRINTING,
                                            EnumSet.of(GlyphInfo.EditedKind.NONE));
                                }
                            }
                        }
                    }
                }
            }
            /* detect moved or edited */
            /* returns a changed, not hidden text that intersects pick area */
            if (changedDescriptionsMap != null) {
                // Changed entries are searched only when no unchanged text was hit. HashMap order
                // leaves unspecified which of several overlapping changed entries is returned.
                for (Iterator<String> iterator = changedDescriptionsMap.keySet().iterator(); iterator.hasNext();) {
                    String glyphKey = iterator.next();
                    GlyphInfo glyphInfo = changedDescriptionsMap.get(glyphKey);
                    if (glyphInfo != null
                            && !glyphInfo.editedKind.contains(GlyphInfo.EditedKind.HIDDEN)
                            && glyphInfo.item.layer.isOn()
                            && tagBoundary.intersects(glyphInfo.item.glyph.visualOutline)) {
                        // The result shares the item and the editedKind set with the map entry, so
                        // changing them changes the stored entry.
                        return new GlyphInfo(glyphKey, glyphInfo.item,
                                changedDescriptionsMap.get(glyphKey).editedMode,
                                changedDescriptionsMap.get(glyphKey).editedKind);
                    }
                }
            }
        }
        // Null when nothing under the cursor matches.
        return null;
    }
}
