/*
 * Moves a map description in three steps of pointer events: a click picks the description, pointer
 * motion tracks the offset from that click, and a second click asks whether to add a reference.
 * Answering No stores a translated clone in changedDescriptionsMap. Answering Yes enters reference
 * mode, where motion sets a reference point and a third click stores the clone with a glyph built
 * from both the offset and that point. Cancel, a blocked pointer or a failure while building the
 * clone ends the edit through resetTagShape, which clears all state fields.
 */
package gim.tools;

import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.core.FlaggedBoundary;
import gim.graph.GlyphVectorExt2D;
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

import javax.swing.JOptionPane;

public class DescriptionMoveControl extends DescriptionControlListener implements DrawableSelection {

    private static final Logger log = Logger.getLogger(DescriptionMoveControl.class.getPackage().getName());
    private GlyphInfo foundGlyphInfo = null;
    private GlyphInfo currentGlyphInfo = null;
    /**
     * Offset from hitPoint to the pointer. It is frozen once reference mode starts, since
     * shapeChanged then updates only refPoint.
     */
    private Point2D.Double moveVector = null;
    private Point2D.Double hitPoint = null;
    /**
     * Absolute pointer position in reference mode, not an offset.
     */
    private Point2D.Double refPoint = null;
    private boolean isReferenceMode = false;

    public DescriptionMoveControl(List<GraphicsItem> geometryArrayList, HashMap<String, GlyphInfo> changedDescriptionsMap, MapObjectBag mapObjectBag) {
        super(geometryArrayList, changedDescriptionsMap, mapObjectBag);

    }

    @Override
    public boolean shapeChanged(double xPos, double yPos, FlaggedBoundary boundary) {

        // Before a pick, motion only updates the hover highlight. For example, with hitPoint (10,
        // 5) and the pointer at (14, 2), the offset below becomes (4, -3).
        if (foundGlyphInfo == null) {
            currentGlyphInfo = findDescription(xPos, yPos);
        } else if (isReferenceMode == false) {

            if (moveVector == null) {
                moveVector = new Point2D.Double();
            }

            moveVector.x = (xPos - hitPoint.x);
            moveVector.y = (yPos - hitPoint.y);

        } else {
            if (refPoint == null) {
                refPoint = new Point2D.Double();
            }

            refPoint.x = xPos;
            refPoint.y = yPos;
        }

        return true;
    }

    @Override
    public boolean shapeModified(double xPos, double yPos, FlaggedBoundary boundary) {

        if (foundGlyphInfo != null) {
            // Printing state is read once per click and decides the EditedMode of the stored
            // entry.
            boolean isPrinting = GimDefaultImpl.getInstance().isPrintingActive();

            if (isReferenceMode == false) {
                int option = JOptionPane.showConfirmDialog(null, "Czy dodać odnośnik?", "Odnośnik", JOptionPane.YES_NO_CANCEL_OPTION);

                // po wyborze TAK kolejne kliknięcie ustala punkt odnośnika
                isReferenceMode = (option == JOptionPane.YES_OPTION);

                // Closing the dialog gives neither No nor Cancel, so the selection and offset
                // survive and the next click asks again.
                if (option == JOptionPane.NO_OPTION) {
                    GraphicsItem.Text text = null;

                    try {
                        // If cloning or translating throws, the exception is logged, the selection
                        // is discarded and no entry is written.
                        text = (GraphicsItem.Text) foundGlyphInfo.item.clone(GimDefaultImpl.getInstance().getDocument(), foundGlyphInfo.item.handent);

                        text.translate(GimDefaultImpl.getInstance().getDocument(), moveVector);
                    } catch (Exception e) {
                        log.log(Level.WARNING, "Nie można utworzyć tekstu", e);
                        resetTagShape();
                        return true;
                    }

                    // Stored kinds start from NONE, take every kind of any earlier entry for this
                    // key and drop AUTO_MOVE; for example, earlier {HIDDEN, AUTO_MOVE} gives
                    // {NONE, HIDDEN}.
                    EnumSet<GlyphInfo.EditedKind> editedKind = EnumSet.of(GlyphInfo.EditedKind.NONE);

                    GlyphInfo glyphInfo = changedDescriptionsMap.get(foundGlyphInfo.toString());
                    if (glyphInfo != null) {
                        editedKind.addAll(glyphInfo.editedKind);
                    }
                    // usunięcie
                    editedKind.remove(GlyphInfo.EditedKind.AUTO_MOVE);

                    GlyphInfo currentFoundGlyphInfo = new GlyphInfo(foundGlyphInfo.toString(), text, isPrinting ? GlyphInfo.EditedMode.EDITED_IN_PRINTING : GlyphInfo.EditedMode.EDITED_NOT_IN_PRINTING, editedKind);
                    // There is one entry per description key, so a later edit of the same
                    // description replaces this one.
                    changedDescriptionsMap.put(foundGlyphInfo.toString(), currentFoundGlyphInfo);

                    resetTagShape();
                } else if (option == JOptionPane.CANCEL_OPTION) {
                    resetTagShape();
                }

            } else {
                GraphicsItem.Text text = null;

                try {
                    // The glyph is rebuilt from the frozen offset and the reference point, then
                    // assigned to the clone after it is translated. This replaces the glyph that
                    // the translation produced.
                    GlyphVectorExt2D glyphVector = foundGlyphInfo.item.glyph.getShallowCopy(moveVector, refPoint);

                    text = (GraphicsItem.Text) foundGlyphInfo.item.clone(GimDefaultImpl.getInstance().getDocument(), foundGlyphInfo.item.handent);

                    text.translate(GimDefaultImpl.getInstance().getDocument(), moveVector);

                    text.glyph = glyphVector;
                } catch (Exception e) {
                    log.log(Level.WARNING, "Nie można utworzyć tekstu", e);
                    resetTagShape();
                    return true;
                }

                EnumSet<GlyphInfo.EditedKind> editedKind = EnumSet.of(GlyphInfo.EditedKind.NONE);

                GlyphInfo glyphInfo = changedDescriptionsMap.get(foundGlyphInfo.toString());
                if (glyphInfo != null) {
                    editedKind.addAll(glyphInfo.editedKind);
                }
                // usunięcie
                editedKind.remove(GlyphInfo.EditedKind.AUTO_MOVE);

                GlyphInfo currentFoundGlyphInfo = new GlyphInfo(foundGlyphInfo.toString(), text, isPrinting ? GlyphInfo.EditedMode.EDITED_IN_PRINTING : GlyphInfo.EditedMode.EDITED_NOT_IN_PRINTING, editedKind);
                changedDescriptionsMap.put(foundGlyphInfo.toString(), currentFoundGlyphInfo);

                resetTagShape();
            }
        } else {
            // On the first click, a hit keeps the description and its click point as the start of
            // the offset, while a miss leaves the tool idle.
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

        // Reset also leaves reference mode, so the next pick starts again at the plain move step.
        moveVector = null;
        hitPoint = null;
        refPoint = null;
        isReferenceMode = false;
    }

    @Override
    public Shape getShape() {
        return foundGlyphInfo != null ? foundGlyphInfo.item.glyph.visualOutline : currentGlyphInfo != null ? currentGlyphInfo.item.glyph.visualOutline : null;
    }

    @Override
    public void draw(Graphics2D g2D) {

        if (isTagDefined()) {

            // The preview of the moved glyph is drawn only once an offset exists, and in reference
            // mode it also uses the reference point.
            if (moveVector != null && foundGlyphInfo != null) {
                foundGlyphInfo.item.glyph.drawOutline(g2D, moveVector, refPoint, Color.RED);
            }

            // In reference mode the filled highlight of the original position is skipped and only
            // the preview shows.
            if (isReferenceMode == false) {
                Shape shape = getShape();

                g2D.setColor(Color.RED);
                g2D.draw(shape);

                g2D.setColor(Color.ORANGE);
                g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                g2D.fill(shape);

            }
        }

    }
}
