/*
 * Holds one layer's drawing attributes (name, description, color, line width, line definition), a
 * zoom limit and an int of state bits. Every constructor ends in the eight-argument one, which
 * swaps null name or description for an empty string and passes the color through
 * GraphicsItem.fixAlphaWithColor. update applies the same rules to an existing layer. Visibility
 * is the LAYER_ON bit of state, which isOn reads and setVisibility and setStatus change.
 */
package gim.core;

import gim.graph.GraphicsItem;
import gim.graph.LineParsed;

import java.awt.Color;
import java.io.Serializable;

/**
 * Data class to determine layer parameters and behavior.
 * 
 * {@link #name} is used with {@link Layers} as identificator
 * 
 */
public class Layer implements Serializable {

    public enum State {
        /**
         * The value 0x01 is the bit mask tested and changed in state by isOn, setVisibility and
         * setStatus.
         */
        LAYER_ON(0x01);

        private final int value;

        private State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        };
    };

    public String name;
    public String description;
    public Color color;
    public double width;
    public LineParsed lineDef;
    public int zoom;
    /**
     * Bit field where only LAYER_ON is read by this class, so other bits pass through setStatus
     * and update unchanged.
     */
    public int state;
    private boolean isDefault;

    private boolean isGenerated;

    public Layer(String name, String description, int cRGB, double width, LineParsed lineDef, int zoom, int state,
            boolean isDefault) {
        this.name = name != null ? name : "";
        this.description = description != null ? description : "";
        color = GraphicsItem.fixAlphaWithColor(cRGB);
        this.width = width;
        this.lineDef = lineDef;
        this.zoom = zoom;
        this.state = state;
        // Each construction marks the layer generated; update leaves this flag and isDefault as
        // they were.
        this.isGenerated = true;
        this.isDefault = isDefault;
    }

    public Layer(String name, String description, int cRGB, double width, LineParsed lineDef, int zoom, int state) {
        this(name, description, cRGB, width, lineDef, zoom, state, false);
    }

    /**
     * With no line definition and state cleared
     * 
     * @param name
     * @param cRGB
     * @param width
     * @param zoom
     */
    public Layer(String name, int cRGB, double width, int zoom) {
        // State 0 leaves LAYER_ON cleared, so a layer built this way starts hidden.
        this(name, "", cRGB, width, null, zoom, 0);
    }

    /**
     * With line definition, zoom 0 and layer turned on
     * 
     * @param name
     * @param cRGB
     * @param width
     * @param lineDef
     */
    public Layer(String name, int cRGB, double width, LineParsed lineDef) {
        this(name, "", cRGB, width, lineDef, 0, Layer.State.LAYER_ON.getValue());
    }

    /**
     * Only name, with some safe defaults
     * 
     * @param name
     */
    public Layer(String name) {
        this(name, Color.BLACK.getRGB(), 0, null);
    }

    /**
     * Only default, with safe defaults
     * 
     */
    public Layer() {
        // The no-argument layer is named "0", with black color, width 0 and LAYER_ON set.
        this("0", Color.BLACK.getRGB(), 0, null);
    }

    public boolean isOn() {
        return (state & State.LAYER_ON.getValue()) != 0;
    }

    /**
     * Zoom 0 means active at any zoom; otherwise the layer stays active up to its limit, e.g. with
     * zoom 500, currentZoom 400 is active and 600 is not.
     */
    public boolean isActive(long currentZoom) {
        return currentZoom <= zoom || zoom == 0;
    }

    public boolean isZoomZero() {
        return zoom == 0;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setVisibility(boolean visible) {
        if (visible) {
            state = state | State.LAYER_ON.getValue();
        } else {
            // Clears only the LAYER_ON bit, e.g. state 0x03 becomes 0x02.
            state = state & (~State.LAYER_ON.getValue());
        }
    }

    public void update(String name, String description, int cRGB, double width, LineParsed lineDef, int zoom, int state) {
        this.name = name != null ? name : "";
        this.description = description != null ? description : "";
        color = GraphicsItem.fixAlphaWithColor(cRGB);
        this.width = width;
        this.lineDef = lineDef;
        this.zoom = zoom;
        this.state = state;
    }

    public void setStatus(int mask, int s) {
        // Bits set in mask are taken from s and the rest of state is kept, e.g. state 0x06, mask
        // 0x03, s 0x01 gives 0x04 | 0x01 = 0x05.
        state = (~mask & state) | (mask & s);
    }

    public boolean isGenerated() {
        return isGenerated;
    }

    public void setGenerated(boolean b) {
        isGenerated = b;
    }

}
