package gim.tools;

/**
 * Marker interface for tools that change the map zoom.
 */
public interface ZoomingTool {
}
