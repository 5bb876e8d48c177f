package gim.graph;

import java.awt.BasicStroke;

/**
* A basic implementation of the <code>Stroke</code> interface that
* generates a line rendering attributes for use with the
* <code>Graphics2D</code> <code>draw</code> method.
* Provides a set of common stroke attributes.  Attributes include:
* line width, end caps, line joins, miter limit, dash array, and dash 
* phase.
*
*/
public class DefaultStroke extends BasicStroke {
    
    /**
     * Butt caps, miter joins and a miter limit of 10 are used wherever a constructor does not take
     * them as arguments.
     */
    public static final int DefaultCapStyle = CAP_BUTT;
    public static final int DefaultJoinStyle = JOIN_MITER;
    public static final float DefaultMiterLimit = 10f;
    
    public DefaultStroke(float width) {
    	super(width, DefaultCapStyle, DefaultJoinStyle, DefaultMiterLimit);
    }

    public DefaultStroke(float width, float[] dash) {
    	// Without an explicit phase, the dash pattern starts at phase 0.
    	super(width, DefaultCapStyle, DefaultJoinStyle, DefaultMiterLimit, dash, 0);
    }

    public DefaultStroke(float width, float[] dash, float dash_phase) {
    	super(width, DefaultCapStyle, DefaultJoinStyle, DefaultMiterLimit, dash, dash_phase);
    }

	public DefaultStroke(float width, int cap, int join) {
		// Without a miter limit, BasicStroke's own default is used.
		super(width, cap, join);
	}

	public DefaultStroke(float width, int cap, int join, float miterlimit) {
		super(width, cap, join, miterlimit);
	}

	public DefaultStroke(float width, int cap, int join, float miterlimit, float[] dash, float dash_phase) {
		super(width, cap, join, miterlimit, dash, dash_phase);
	}
	
}
