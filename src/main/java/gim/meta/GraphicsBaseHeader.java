/*
 * Serializable header of a map document, with public fields for format version, scale, display
 * flags, frame data and the list of links; SQLiteDocumentFile.loadDocumentHeader fills it and then
 * assigns linkArr directly.
 */
package gim.meta;

import java.io.Serializable;
import java.util.List;

public class GraphicsBaseHeader implements Serializable
{
    private static final long serialVersionUID = -6728800171036638588L;

    /**
     * Version of file format
     */
    public int fileVer;

    public String description;

    /**
     * coordinate system
     */
    public String cSName;

    public int scale;

    public int curLinkID;

    public long noGiItem;

    public boolean drawOrigVert;

    public boolean mapSymbGraphic;

    public boolean frameIsRotated;

    public boolean frameSection;

    public boolean transpDesc;

    public boolean drawGraphPnt;

    public boolean mapTrueColors;

    /**
     * frame
     */
    public String frameIdent;
    public int frameLinkID;
    public double frameRotation;

    /**
     * Links
     */
    public List<GiGraphicsBaseLink> linkArr;

    /**
     * Scale defaults to 1000 and the string fields to empty, but linkArr stays null until setLinks
     * or a direct assignment fills it.
     */
    public GraphicsBaseHeader()
    {
        scale = 1000;
        description = "";
        cSName = "";
        frameIdent = "";
    }

    /**
     * Keeps the given list reference itself, so later changes to that list show through the
     * header.
     */
    public void setLinks( List<GiGraphicsBaseLink> links )
    {
        linkArr = links;
    }
}
