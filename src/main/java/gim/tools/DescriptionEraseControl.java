/*
 * Lets the user hide a map description by clicking it: hovering highlights the description under
 * the pointer, and a click records it in the shared changedDescriptionsMap with the HIDDEN kind.
 * Selection state lives in two fields, which resetTagShape clears after each recorded click or
 * when the pointer is blocked. draw paints the highlight from whichever field is set.
 */
package gim.tools;

import gim.adapter.MapObjectBag;
import gim.core.FlaggedBoundary;
import gim.graph.GraphicsItem;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

public class DescriptionEraseControl extends DescriptionControlListener implements DrawableSelection {

    /**
     * Description hit by the last click. After shapeModified returns it is null again in every
     * case, so hover tracking in shapeChanged keeps running.
     */
    private GlyphInfo foundGlyphInfo = null;
    private GlyphInfo currentGlyphInfo = null;

    public DescriptionEraseControl(List<GraphicsItem> geometryArrayList, HashMap<String, GlyphInfo> changedDescriptionsMap, MapObjectBag mapObjectBag) {
        super(geometryArrayList, changedDescriptionsMap, mapObjectBag);
    }

    @Override
    public boolean shapeChanged(double xPos, double yPos, FlaggedBoundary boundary) {

        if (foundGlyphInfo == null) {
            currentGlyphInfo = findDescription(xPos, yPos);
        }

        return true;
    }

    @Override
    public boolean shapeModified(double xPos, double yPos, FlaggedBoundary boundary) {

        foundGlyphInfo = findDescription(xPos, yPos);

        if (foundGlyphInfo != null) {

            // The found object itself is changed. Its kinds become HIDDEN plus any kinds already
            // stored for the same key, minus AUTO_MOVE; for example, stored {NONE, AUTO_MOVE}
            // gives {HIDDEN, NONE}.
            foundGlyphInfo.editedKind = EnumSet.of(GlyphInfo.EditedKind.HIDDEN);
            GlyphInfo glyphInfo = changedDescriptionsMap.get(foundGlyphInfo.toString());
            if (glyphInfo != null) {
                foundGlyphInfo.editedKind.addAll(glyphInfo.editedKind);
            }
            // usunięcie
            foundGlyphInfo.editedKind.remove(GlyphInfo.EditedKind.AUTO_MOVE);

            // The key is toString, so hiding the same description again overwrites its earlier
            // entry.
            changedDescriptionsMap.put(foundGlyphInfo.toString(), foundGlyphInfo);

            resetTagShape();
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
    }

    @Override
    public Shape getShape() {
        return foundGlyphInfo != null ? foundGlyphInfo.item.glyph.visualOutline : currentGlyphInfo != null ? currentGlyphInfo.item.glyph.visualOutline : null;
    }

    @Override
    public void draw(Graphics2D g2D) {

        // The red outline is drawn first, then an orange fill at 40% opacity over it.
        if (isTagDefined()) {
            Shape shape = getShape();

            g2D.setColor(Color.RED);
            g2D.draw(shape);

            g2D.setColor(Color.ORANGE);
            g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
            g2D.fill(shape);
        }

    }
}
