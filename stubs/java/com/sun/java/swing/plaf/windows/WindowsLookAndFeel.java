package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Stands in for the Windows look and feel, which JavaToCBridge's constructor sets and which JDKs
 * outside Windows lack: on them the Metal look and feel is used under this name.
 */
public class WindowsLookAndFeel extends MetalLookAndFeel {
    private static final long serialVersionUID = 1L;
}
