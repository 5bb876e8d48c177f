/*
 * Empty serializable class marked deprecated, holding no state beyond its serialVersionUID.
 */
package gim.meta;

import java.io.Serializable;

/**
 * Not on use
 *
 */
@Deprecated
public class GraphicsBaseLink implements Serializable
{
    private static final long serialVersionUID = -4312997371883160116L;

}
