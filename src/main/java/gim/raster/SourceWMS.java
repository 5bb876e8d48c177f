/*
 * Wraps one WMS definition and a client that fetches its images. Name, status and boundary are
 * read from and written to the definition itself. produce fetches an image for the current view
 * when the definition is on and the visible extent is valid. It stores the image as a raster under
 * the lock of the document's wmsSources list and asks for a repaint; otherwise it clears the
 * raster. getMapURL builds the GetMap query string, and compareTo orders sources by the hierarchy
 * of their current raster.
 */
package gim.raster;

import gim.GimDefaultImpl;
import gim.adapter.MapObjectBag;
import gim.core.Boundary;
import gim.meta.GiDocument;
import gim.util.Tools;
import gim.wms.WMSBoundingBox;
import gim.wms.WMSClient;
import gim.wms.WMSDef;

import java.awt.Image;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * <b>Description:</b><br/>
 * This class holds data of raster, which is on WMS-server. Its function is
 * draw raster where ordered. It produces rasters for WMS server, using WMSDef
 * which was uploaded. Its very important class, because it produces rasters on
 * specified conditions.
 * </p>
 * 
 */

public class SourceWMS extends Source
{
    private static final Logger log = Logger.getLogger(SourceWMS.class.getPackage().getName());

    private WMSClient client;

    private WMSDef wmsDef;

    private RasterItem raster;

    public SourceWMS(GiDocument giDocument, WMSDef wmsDef) throws MalformedURLException
    {
        this.wmsDef = wmsDef;
        // The name lives in the definition, so this writes the definition's own name back to it.
        setName(wmsDef.name);
        // The client uses the map URL when it is non-null and non-empty, otherwise the base url.
        this.client = new WMSClient(new URL(((wmsDef.wmsMapURL != null) && (wmsDef.wmsMapURL.length() > 0) ? wmsDef.wmsMapURL : wmsDef.url)));
    }

    @Override
    public void produce(Boundary currBoundary, int width, int height)
    {

        // The extent in visible meters decides, through isDistanceValid, whether this source is
        // drawn at the current zoom.
        long zoomExtent = currBoundary.getMetersVisible();
        if ((wmsDef.status == WMSDef.State.WMS_ON) && wmsDef.isDistanceValid(zoomExtent))
        {
            Image image = null;
            try
            {
                WMSBoundingBox box = new WMSBoundingBox(wmsDef.coordinateSystem, currBoundary.xMin, currBoundary.yMin, currBoundary.xMax,
                        currBoundary.yMax);
                // A DPI of 0 makes getMapURL leave out its resolution parameters; the print path
                // passes the print DPI instead.
                image = client.getMapImage(wmsDef.imageFormat, box, this, width, height, 0);
            }
            catch (MalformedURLException e)
            {
                log.log(Level.CONFIG, "B\u0142\u0119dny URL WMS-a", e);
            }
            catch (IOException e)
            {
                log.log(Level.CONFIG, "B\u0142\u0105d czytania WMS-a", e);
            }
            catch (Exception e)
            {
                log.log(Level.CONFIG, "Application error", e);
            }
            finally
            {
                // The working flag is reset even when the fetch threw.
                client.setIsWorking(false);
            }

            // When the fetch failed, the image stays null and the previous raster is kept
            // unchanged.
            if (image != null)
            {
                synchronized (GimDefaultImpl.getInstance().getDocument().mapObjectBag.wmsSources)
                {
                    raster = new RasterItem(currBoundary, GimDefaultImpl.getInstance().getDocument().mapObjectBag.layers.get("$%_WMS"), image,
                            false);
                    raster.hierarchy = wmsDef.hierarchy;
                    // The paint action is switched to Renew before the repaint so the new raster
                    // is painted.
                    MapObjectBag.PaintAction.setMode(MapObjectBag.PaintAction.Mode.Renew);
                    GimDefaultImpl.getInstance().getDocument().requestRepaint();
                }
            }
        }
        else
        {
            synchronized (GimDefaultImpl.getInstance().getDocument().mapObjectBag.wmsSources)
            {
                raster = null;
            }
        }
    }

    private String getAmpersandIfNeeded(String content)
    {
        // Returns an empty string when the text already ends with '&', otherwise "&".
        if (content.endsWith("&"))
        {
            return "";
        }
        return "&";
    }

    @Override
    public URL getMapURL(URL baseURL, WMSBoundingBox boundingBox, int currentWidth, int currentHeight, int DPI) throws Exception
    {
        StringBuilder request = new StringBuilder();
        boolean isSrs = true;
        // Version 1.1.1 names the projection parameter srs; any other version uses crs.
        if (wmsDef.wmsVersion.equals("1.1.1"))
        {
            isSrs = true;
        }
        else
        {
            isSrs = false;
        }
        String url = baseURL.toString();
        request.append(url);
        request.append(request.indexOf("?") == -1 ? '?' : (url.endsWith("&") ? "" : "&"));
        // VERSION, SERVICE and REQUEST are added only when the base URL does not already contain
        // them in upper case.
        request.append(url.indexOf("VERSION=") == -1 ? getAmpersandIfNeeded(request.toString()) + "VERSION=" + wmsDef.wmsVersion : "");
        request.append(url.indexOf("SERVICE=") == -1 ? getAmpersandIfNeeded(request.toString()) + "SERVICE=wms" : "");
        request.append(url.indexOf("REQUEST=") == -1 ? getAmpersandIfNeeded(request.toString()) + "REQUEST=GetMap" : "");
        request.append(getAmpersandIfNeeded(request.toString()) + "styles=");
        request.append("&format=");
        request.append(URLEncoder.encode(wmsDef.imageFormat, "UTF-8"));
        request.append("&bbox=");
        request.append(boundingBox.toURLString(wmsDef.wmsVersion));
        request.append("&" + (isSrs ? "srs" : "crs") + "=");
        request.append(wmsDef.coordinateSystem);
        request.append("&layers=");
        // active layers are listed in reverse order
        List<String> layers = new ArrayList<String>();
        // The active layers are walked from last to first, so [a, b, c] becomes "c,b,a".
        for (int i = wmsDef.getActiveLayersNames().size() - 1; i >= 0; i--)
        {
            layers.add(URLEncoder.encode(wmsDef.getActiveLayersNames().get(i), "UTF-8"));
        }
        request.append(Tools.createStringList(layers, ',', (char) 0, (char) 0));
        request.append("&width=");
        request.append(currentWidth);
        request.append("&height=");
        request.append(currentHeight);
        // transparent=true is always sent; DPI 300 adds
        // "&format_options=dpi:300&map_resolution=300&DPI=300".
        URL result = new URL(request.toString() + "&transparent=true"
                + (DPI > 0 ? "&format_options=dpi:" + DPI + "&map_resolution=" + DPI + "&DPI=" + DPI : ""));
        return result;
    }

    public WMSDef getWMSDef()
    {
        return wmsDef;
    }

    @Override
    public String getName()
    {
        return wmsDef.name;
    }

    @Override
    public void setName(String name)
    {
        wmsDef.name = name;
    }

    @Override
    public void invalidateClient()
    {
        // Marks the client's current request as canceled; validateClient clears the mark.
        client.setWasRequestCanceled(true);
    }

    @Override
    public void validateClient()
    {
        client.setWasRequestCanceled(false);
    }

    @Override
    public boolean isOn()
    {
        // This is the same status test that produce uses before fetching.
        return wmsDef.status == WMSDef.State.WMS_ON;
    }

    @Override
    public Boundary getBoundary()
    {
        return wmsDef.boundary;
    }

    @Override
    public int compareTo(Source that)
    {
        int compare = 0;
        // Higher hierarchy sorts first; a source with no raster sorts after one with a raster.
        // Example: hierarchies 3 and 5 sort 5 before 3.
        if (((SourceWMS) that).raster != null && raster != null)
            compare = ((SourceWMS) that).raster.hierarchy - raster.hierarchy;
        else if (raster != null)
            compare = -1;
        else if (((SourceWMS) that).raster != null)
            compare = 1;
        // Two sources that both have no raster compare as 0.
        return compare;
    }

    public RasterItem getRaster()
    {
        return raster;
    }

    @Override
    public Boundary getMathBoundary()
    {
        // Version 1.1.1 returns the boundary as stored; other versions swap the axes, so (xMin 10,
        // yMin 20, xMax 30, yMax 40) becomes (20, 10, 40, 30).
        if (wmsDef.wmsVersion.equals("1.1.1"))
            return wmsDef.boundary;
        else
            return new Boundary(wmsDef.boundary.yMin, wmsDef.boundary.xMin, wmsDef.boundary.yMax, wmsDef.boundary.xMax);
    }

    public WMSClient getClient()
    {
        return client;
    }
}
