/*
 * Exposes a selection's outline and paints it onto a graphics context.
 */
package gim.tools;

import java.awt.Graphics2D;
import java.awt.Shape;

public interface DrawableSelection {

    public Shape getShape();

    public void draw(Graphics2D g2D);
}
