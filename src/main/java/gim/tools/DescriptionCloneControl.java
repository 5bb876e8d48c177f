package gim.tools;

import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.core.FlaggedBoundary;
import gim.graph.GraphicsItem;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A tool that clones a picked text description and moves the clone by the
 * distance the mouse was dragged.
 *
 * <ol>
 * <li>Adds the clone to <code>changedDescriptionsMap</code> under the key of
 * the picked description extended with <code>"$"</code> and the map size.</li>
 * <li>Marks the clone as <code>CLONED_BY_USER</code> in its <code>editedKind</code>
 * attribute.</li>
 * <li>Marks in its <code>editedMode</code> attribute whether the description was
 * cloned in printing mode.</li>
 * </ol>
 */
public class DescriptionCloneControl
        extends DescriptionControlListener
        implements DrawableSelection {

    private static final Logger log =
            Logger.getLogger(DescriptionCloneControl.class.getPackage().getName());
    private GlyphInfo foundGlyphInfo = null;
    private GlyphInfo currentGlyphInfo = null;
    private Point2D.Double moveVector = null;
    private Point2D.Double hitPoint = null;

    /**
     * Creates new object with external data.
     *
     * @param geometryArrayList Geometry list to pick up visible text descriptions.
     * @param changedDescriptionsMap Map storing all graphic descriptions that was
     * changed or cloned.
     * @param mapObjectBag Object manager of the map.
     */
    public DescriptionCloneControl(List<GraphicsItem> geometryArrayList,
            HashMap<String, GlyphInfo> changedDescriptionsMap,
            MapObjectBag mapObjectBag) {
        super(geometryArrayList, changedDescriptionsMap, mapObjectBag);
    }

    /**
     * Finds the description under the cursor during mouse moving, or updates
     * the move vector of an already picked description.
     *
     * @param x X coordinate of mouse cursor position.
     * @param y Y coordinate of mouse cursor position.
     * @param boundary <code>FlaggedBoundary</code> object with current viewed
     * area data.
     * @return Always returns <strong>true</strong>.
     */
    @Override
    public boolean shapeChanged(double x, double y, FlaggedBoundary boundary) {
        // Before a pick, moving only tracks the description under the cursor for highlighting.
        if (foundGlyphInfo == null) {
            currentGlyphInfo = findDescription(x, y);
        } else {
            if (moveVector == null) {
                moveVector = new Point2D.Double();
            }
            // The offset is measured from the pick point. A hit at (100,50) and cursor at (130,40)
            // give (30,-10).
            moveVector.x = x - hitPoint.x;
            moveVector.y = y - hitPoint.y;
        }
        return true;
    }

    /**
     * Picks a description on the first call; on the next call clones the picked
     * description, moves the clone by the move vector and adds it to
     * <code>changedDescriptionsMap</code>.
     * <p>
     * The clone is marked as <code>CLONED_BY_USER</code> in its own
     * <code>editedKind</code> attribute.
     *
     * @param x X coordinate of mouse cursor position.
     * @param y Y coordinate of mouse cursor position.
     * @param boundary <code>FlaggedBoundary</code> object with current viewed
     * area data.
     * @return Always returns <strong>true</strong>.
     */
    @Override
    public boolean shapeModified(double x, double y, FlaggedBoundary boundary) {
        if (foundGlyphInfo != null) {
            GraphicsItem.Text text = null;
            try {
                text = (GraphicsItem.Text) foundGlyphInfo.item.clone(
                        GimDefaultImpl.getInstance().getDocument(),
                        foundGlyphInfo.item.handent);
                text.translate(GimDefaultImpl.getInstance().getDocument(), moveVector);
            } catch (Exception e) {
                log.log(Level.CONFIG, "Nie można utworzyć tekstu", e);
                resetTagShape();
                return true;
            }
            boolean isPrinting = GimDefaultImpl.getInstance().isPrintingActive();
            // Key and glyphKey are both built before put, so they share the same size. For
            // example, "A" with 3 entries becomes "A$3".
            changedDescriptionsMap.put(
                    foundGlyphInfo.toString() + "$" + changedDescriptionsMap.size(),
                    new GlyphInfo(foundGlyphInfo.toString() + "$" +
                    changedDescriptionsMap.size(), text,
                    isPrinting
                    ? GlyphInfo.EditedMode.EDITED_IN_PRINTING
                    : GlyphInfo.EditedMode.EDITED_NOT_IN_PRINTING,
                    EnumSet.of(GlyphInfo.EditedKind.CLONED_BY_USER)));
            // Cleared after cloning, so the next click picks a new description.
            resetTagShape();
        } else {
            // hitPoint is set only on a hit, and shapeChanged needs it to compute the move vector.
            foundGlyphInfo = findDescription(x, y);
            if (foundGlyphInfo != null) {
                hitPoint = new Point2D.Double(x, y);
            }
        }
        return true;
    }

    /**
     * Resets data any time this control becomes disabled.
     *
     * @param x X coordinate of mouse cursor position.
     * @param y Y coordinate of mouse cursor position.
     * @param boundary <code>FlaggedBoundary</code> object with current viewed
     * area data.
     * @return Always returns <strong>true</strong>.
     */
    @Override
    public boolean shapeBlocked(double x, double y, FlaggedBoundary boundary) {
        // A pending pick is discarded when the control is blocked.
        resetTagShape();
        return true;
    }

    /**
     * Does nothing.
     *
     * @param x X coordinate of mouse cursor position.
     * @param y Y coordinate of mouse cursor position.
     * @param boundary <code>FlaggedBoundary</code> object with current viewed
     * area data.
     * @return Returns <strong>true</strong> if <code>foundGlyphInfo</code> or
     * <code>currentGlyphInfo</code> isn't null.
     */
    @Override
    public boolean shapeEntered(double x, double y, FlaggedBoundary boundary) {
        return isTagDefined();
    }

    /**
     * Does nothing.
     *
     * @param x X coordinate of mouse cursor position.
     * @param y Y coordinate of mouse cursor position.
     * @param boundary <code>FlaggedBoundary</code> object with current viewed
     * area data.
     * @return Returns <strong>true</strong> if <code>foundGlyphInfo</code> or
     * <code>currentGlyphInfo</code> isn't null.
     */
    @Override
    public boolean shapeExited(double x, double y, FlaggedBoundary boundary) {
        return isTagDefined();
    }

    /**
     * Checks if a description is picked or under the cursor.
     *
     * @return true, if <code>foundGlyphInfo</code> or <code>currentGlyphInfo</code>
     * isn't null.
     */
    @Override
    public boolean isTagDefined() {
        return foundGlyphInfo != null || currentGlyphInfo != null;
    }

    /**
     * Sets internal substructures to null.
     */
    @Override
    public void resetTagShape() {
        foundGlyphInfo = null;
        currentGlyphInfo = null;
        moveVector = null;
        hitPoint = null;
    }

    /**
     * Returns the outline of the picked text description stored in
     * <code>foundGlyphInfo</code> if it isn't null. Otherwise it returns
     * the outline of the description under the cursor stored in
     * <code>currentGlyphInfo</code>, or null.
     *
     * @see #findDescription
     */
    @Override
    public Shape getShape() {
        return foundGlyphInfo != null
                ? foundGlyphInfo.item.glyph.visualOutline
                : (currentGlyphInfo != null
                ? currentGlyphInfo.item.glyph.visualOutline
                : null);
    }

    /**
     * Draws found and moving text description and outline around it.
     *
     * @param g2D <code>Graphics2D</code> object to apply this graphic object
     * to.
     */
    @Override
    public void draw(Graphics2D g2D) {
        if (isTagDefined()) {
            // The clone preview appears only after the cursor has moved since the pick.
            if (moveVector != null && foundGlyphInfo != null) {
                foundGlyphInfo.item.glyph.drawOutline(g2D, moveVector,
                        null, Color.RED);
            }
            Shape shape = getShape();
            g2D.setColor(Color.RED);
            g2D.draw(shape);
            g2D.setColor(Color.ORANGE);
            g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                    0.4f));
            g2D.fill(shape);
        }
    }
}
