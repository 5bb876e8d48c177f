/*
 * A BasicStroke subclass whose two shortest constructors fix square caps, miter joins and a miter
 * limit of 1.0. The dashed form starts its pattern at phase 0, and the remaining constructors pass
 * every argument straight to BasicStroke.
 */
package gim.graph;

import java.awt.BasicStroke;

public class MagicStroke extends BasicStroke {

	public MagicStroke(float linewidth) {
		super(linewidth, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1.0f);
	}

	public MagicStroke(float linewidth, float[] dash) {
		super(linewidth, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1.0f, dash, 0.0f);
	}

	public MagicStroke(float linewidth, int capStyle, int joinStyle) {
		super(linewidth, capStyle, joinStyle);
	}

	public MagicStroke(float linewidth, int capStyle, int joinStyle, float mlimit) {
		super(linewidth, capStyle, joinStyle, mlimit);
	}

	public MagicStroke(float linewidth, int capStyle, int joinStyle, float mlimit, float dash[], float dash_phase) {
		super(linewidth, capStyle, joinStyle, mlimit, dash, dash_phase);
	}

}
