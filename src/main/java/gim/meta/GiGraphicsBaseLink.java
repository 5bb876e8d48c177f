/*
 * Serializable record of one link's settings kept in public fields; the constructor sets every
 * string field to empty so none starts null, while id, frameRotation and identKERG stay zero.
 */
package gim.meta;

import java.io.Serializable;

public class GiGraphicsBaseLink implements Serializable
{
    private static final long serialVersionUID = -2943511069452710217L;

    public int id;
    public String linkName;
    public String configName;
    public String systematics;
    public String frameIdent;
    public double frameRotation;
    public String changeIdent;
    public long identKERG;

    public GiGraphicsBaseLink()
    {
        this.linkName = "";
        this.configName = "";
        this.systematics = "";
        this.frameIdent = "";
        this.changeIdent = "";
    }
}
