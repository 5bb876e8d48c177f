package gim.util;

import java.util.Objects;

/**
 * A name with its description: a layer, line, hatch or symbol listed for the host, or one
 * "key=value" line of a WMS configuration. Equal name and description make equal entries, so a
 * set lists each once.
 */
public class LineDescription {

	private final String name;

	private final String description;

	public LineDescription(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof LineDescription)) {
			return false;
		}
		LineDescription other = (LineDescription) obj;
		return Objects.equals(name, other.name) && Objects.equals(description, other.description);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, description);
	}
}
