/*
 * Zero-height horizontal segment from the origin along x for the given width.
 */
package gim.graph;

import java.awt.geom.Line2D;

public class EmptyShape extends Line2D.Double {

	private static final long serialVersionUID = 8646263967716332890L;

	public EmptyShape(double width) {
		super(0, 0, width, 0);
	}

}
