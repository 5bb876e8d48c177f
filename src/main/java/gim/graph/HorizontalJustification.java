/*
 * Turns a numeric text code into a horizontal justification, where 1 is LEFT, 2 is MIDDLE and 3 is
 * RIGHT.
 */
package gim.graph;

import java.util.logging.Logger;

public enum HorizontalJustification {

	LEFT(1), MIDDLE(2), RIGHT(3);

	private static final Logger log = Logger
			.getLogger(HorizontalJustification.class.getPackage().getName());

	private int value;

	HorizontalJustification(int value) {
		this.value = value;
	}

	public static HorizontalJustification parse(String value) {
		log.finest("HorizontalJustification parse() początek dane wejściowe value = "
				+ value);
		int intValue = 1;
		HorizontalJustification result = LEFT;
		String v = value.trim();
		// Any result other than 1, 2 or 3 leaves the LEFT default. For example, "7" gives LEFT.
		intValue = Parser.getInteger(v, 0);
		if (intValue == LEFT.value) {
			result = LEFT;
		} else if (intValue == MIDDLE.value) {
			result = MIDDLE;
		} else if (intValue == RIGHT.value) {
			result = RIGHT;
		}
		log.finest("HorizontalJustification parse() koniec dane wyjściowe result = "
				+ result.value);
		return result;
	}
}
