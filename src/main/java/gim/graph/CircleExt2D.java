package gim.graph;

import java.awt.geom.Ellipse2D;

/**
 * A circle given by its centre and radius: the dot of a line pattern. It keeps its centre's x
 * (cx) so the pattern can be rescaled along the line.
 */
public class CircleExt2D extends Ellipse2D.Float {
    private static final long serialVersionUID = 1L;

    /**
     * X of the centre.
     */
    public float cx;

    public CircleExt2D(float cx, float cy, float r) {
        super(cx - r, cy - r, 2 * r, 2 * r);
        this.cx = cx;
    }
}
