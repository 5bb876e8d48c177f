package gim.util;

import java.util.Objects;

/**
 * What the host is told of a visible item of a layer: its own colour, the colour it is drawn
 * with on screen (RGB), its symbol name (null for items that are not symbols) and its layer.
 * Equal values make equal entries, so a set keeps each combination once.
 */
public class EntityProperty {

	public final int color;

	public final int screenColor;

	public final String symbolName;

	public final String layerName;

	public EntityProperty(int color, int screenColor, String symbolName, String layerName) {
		this.color = color;
		this.screenColor = screenColor;
		this.symbolName = symbolName;
		this.layerName = layerName;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		EntityProperty other = (EntityProperty) obj;
		return color == other.color && screenColor == other.screenColor
				&& Objects.equals(symbolName, other.symbolName) && Objects.equals(layerName, other.layerName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(color, screenColor, symbolName, layerName);
	}
}
