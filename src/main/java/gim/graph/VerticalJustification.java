/*
 * Maps the integer codes 1 to 4 for vertical text alignment to enum constants, falling back to
 * BOTTOM.
 */
package gim.graph;

import java.util.logging.Logger;

public enum VerticalJustification {
	BOTTOM(1),		// dolnych krawędzi (domyślny)
	MIDDLE(2),		// linii środkowej
	TOP(3),			// górnych krawędzi
	BASE(4);		// linii bazowej czcionek
	
	private static final Logger log = Logger.getLogger(VerticalJustification.class.getPackage().getName());
	private int value;

	VerticalJustification(int value){
		this.value = value;
	}
		
	public static VerticalJustification parse(String value) {
		
		log.finest("VerticalJustification parse() początek dane wejściowe value = " + value);
		int intValue = -1;
		VerticalJustification result = VerticalJustification.BOTTOM;
		String v;
		
		// A null value throws here. Any integer outside 1 to 4, including whatever
		// Parser.getInteger returns for text it cannot read, leaves the result at BOTTOM.
		v = value.trim();
		intValue = Parser.getInteger(v, 0);
		if (intValue == VerticalJustification.BOTTOM.value) {
			result = VerticalJustification.BOTTOM;
		} else if (intValue == VerticalJustification.MIDDLE.value) {
			result = VerticalJustification.MIDDLE;
		} else if (intValue == VerticalJustification.TOP.value) {
			result = VerticalJustification.TOP;
		} else if (intValue == VerticalJustification.BASE.value) {
			result = VerticalJustification.BASE;
		}

		log.finest("VerticalJustification parse() koniec dane wyjściowe result = " + result.value);
		return result;
	}
}
