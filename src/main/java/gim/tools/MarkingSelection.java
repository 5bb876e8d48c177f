/*
 * Exposes a selection's shape, highlight flag, layers and filtered item types.
 */
package gim.tools;

import gim.core.Layers;

import java.awt.Shape;

public interface MarkingSelection {
    public Shape getShape();

    public boolean isHighlightOn();

    public Layers getLayers();

    public int getFilteredTypes();
}
