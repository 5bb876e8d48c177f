/*
 * Rotates a map description: a click picks it and remembers the click point, and pointer motion
 * tracks the offset from that point. A second click stores in changedDescriptionsMap a clone
 * turned about the glyph's origin by the angle of that offset. While picking, motion only moves
 * the hover highlight; after the pick, draw adds a rotated red preview. resetTagShape runs after
 * each stored edit, on failure and when blocked, and clears all four state fields.
 */
package gim.tools;

import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.core.FlaggedBoundary;
import gim.graph.GlyphVectorExt2D;
import gim.graph.GraphicsItem;
import gim.graph.VectorExt2D;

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

public class DescriptionRotateControl extends DescriptionControlListener implements DrawableSelection {

    private static final Logger log = Logger.getLogger(DescriptionRotateControl.class.getPackage().getName());
    private GlyphInfo foundGlyphInfo = null;
    private GlyphInfo currentGlyphInfo = null;
    private Point2D.Double moveVector = null;
    private Point2D.Double hitPoint = null;

    public DescriptionRotateControl(List<GraphicsItem> geometryArrayList, HashMap<String, GlyphInfo> changedDescriptionsMap, MapObjectBag mapObjectBag) {
        super(geometryArrayList, changedDescriptionsMap, mapObjectBag);

    }

    @Override
    public boolean shapeChanged(double xPos, double yPos, FlaggedBoundary boundary) {

        if (foundGlyphInfo == null) {
            currentGlyphInfo = findDescription(xPos, yPos);
        } else {

            if (moveVector == null) {
                moveVector = new Point2D.Double();
            }

            // For example, hitPoint (2, 2) and the pointer at (2, 7) give offset (0, 5), whose
            // angle to the X axis becomes the rotation.
            moveVector.x = (xPos - hitPoint.x);
            moveVector.y = (yPos - hitPoint.y);
        }

        return true;
    }

    @Override
    public boolean shapeModified(double xPos, double yPos, FlaggedBoundary boundary) {

        if (foundGlyphInfo != null) {
            // A second click with no motion since the pick keeps the selection and does nothing,
            // so moving the pointer and clicking again still completes the rotation.
            if (moveVector == null) {
                return true;
            }
            boolean isPrinting = GimDefaultImpl.getInstance().isPrintingActive();
            GraphicsItem.Text text = null;

            try {
                // The shallow copy is used only for its origin, which becomes the pivot of the
                // rotation.
                GlyphVectorExt2D glyphVector = foundGlyphInfo.item.glyph.getShallowCopy(moveVector);

                // This is the same angle that the preview in draw computes from this offset.
                double alfa = VectorExt2D.getAngleX(new VectorExt2D(moveVector.x, moveVector.y));

                text = (GraphicsItem.Text) foundGlyphInfo.item.clone(GimDefaultImpl.getInstance().getDocument(), foundGlyphInfo.item.handent);

                // On failure the exception is logged and no entry is written.
                text.rotate(GimDefaultImpl.getInstance().getDocument(), new Point2D.Double(glyphVector.xOrg, glyphVector.yOrg), alfa);
            } catch (Exception e) {
                log.log(Level.WARNING, "Nie można utworzyć tekstu", e);
                resetTagShape();
                return true;
            }

            // Kinds begin with NONE, keep every kind of an earlier entry for this key and drop
            // AUTO_MOVE, as in the move tool.
            EnumSet<GlyphInfo.EditedKind> editedKind = EnumSet.of(GlyphInfo.EditedKind.NONE);

            GlyphInfo glyphInfo = changedDescriptionsMap.get(foundGlyphInfo.toString());
            if (glyphInfo != null) {
                editedKind.addAll(glyphInfo.editedKind);
            }
            // usunięcie
            editedKind.remove(GlyphInfo.EditedKind.AUTO_MOVE);

            GlyphInfo currentFoundGlyphInfo = new GlyphInfo(foundGlyphInfo.toString(), text, isPrinting ? GlyphInfo.EditedMode.EDITED_IN_PRINTING : GlyphInfo.EditedMode.EDITED_NOT_IN_PRINTING, editedKind);
            // This overwrites any earlier entry for this description.
            changedDescriptionsMap.put(foundGlyphInfo.toString(), currentFoundGlyphInfo);

            resetTagShape();

        } else {
            // A miss leaves hitPoint null, and the tool stays in the picking state.
            foundGlyphInfo = findDescription(xPos, yPos);
            if (foundGlyphInfo != null) {
                hitPoint = new Point2D.Double(xPos, yPos);
            }
        }

        return true;
    }

    @Override
    public boolean shapeBlocked(double xPos, double yPos, FlaggedBoundary boundary) {

        resetTagShape();

        return true;
    }

    @Override
    public boolean shapeEntered(double xPos, double yPos, FlaggedBoundary boundary) {
        return isTagDefined();
    }

    @Override
    public boolean shapeExited(double xPos, double yPos, FlaggedBoundary boundary) {
        return isTagDefined();
    }

    @Override
    public boolean isTagDefined() {
        return foundGlyphInfo != null || currentGlyphInfo != null;
    }

    @Override
    public void resetTagShape() {

        foundGlyphInfo = null;
        currentGlyphInfo = null;

        moveVector = null;
        hitPoint = null;
    }

    @Override
    public Shape getShape() {
        return foundGlyphInfo != null ? foundGlyphInfo.item.glyph.visualOutline : currentGlyphInfo != null ? currentGlyphInfo.item.glyph.visualOutline : null;
    }

    @Override
    public void draw(Graphics2D g2D) {

        if (isTagDefined()) {

            // The preview outline is rotated by the current offset's angle and drawn first, so the
            // highlight of the original position is painted over it.
            if (moveVector != null && foundGlyphInfo != null) {
                double alfa = VectorExt2D.getAngleX(new VectorExt2D(moveVector.x, moveVector.y));
                foundGlyphInfo.item.glyph.drawOutline(g2D, alfa, null, Color.RED);
            }

            Shape shape = getShape();

            g2D.setColor(Color.RED);
            g2D.draw(shape);

            g2D.setColor(Color.ORANGE);
            g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
            g2D.fill(shape);
        }

    }
}
