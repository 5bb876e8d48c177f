/*
 * Abstract layer identity; ObjectLayers matches getKey values case-insensitively to find
 * duplicates.
 */
package gim.dynamic;

public abstract class ObjectLayerCookie {
	public abstract String getKey();
}
