package gim.print;

import java.util.Map;
import java.util.Objects;

/**
 * A colour mapping configuration stored by the host, as listed in the print dialog: its name, its
 * type, and the mapping of colour codes to print colours. Models with equal fields are equal, so
 * a reloaded list can restore the earlier selection; the combo shows the name.
 */
public class CustomColorsModel {

	public String configName;

	public int type;

	public Map<Integer, Integer> mapping;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CustomColorsModel)) {
			return false;
		}
		CustomColorsModel other = (CustomColorsModel) obj;
		return type == other.type && Objects.equals(configName, other.configName)
				&& Objects.equals(mapping, other.mapping);
	}

	@Override
	public int hashCode() {
		return Objects.hash(configName, type, mapping);
	}

	@Override
	public String toString() {
		return configName;
	}
}
