/*
 * Fetches a WMS GetCapabilities document, parses it into layer, format and endpoint records, and
 * builds GetFeatureInfo requests against the server. An instance holds the server URL, the parsed
 * capabilities and the active selections. RetrieveCapabilities sends the request, walks the XML
 * with a cursor and passes the Service and Capability sections to the Parse methods. Those methods
 * append layers to one flat list in document order, each with a parent index. The static helpers
 * getLayersComplete and getLayers build a provider per call and turn that list into simple layer
 * records with full titles. getFeatureInfo clips the current view to the server's size limit
 * around the clicked pixel and downloads the response bytes.
 */
package gim.wms;

import gim.core.Boundary;
import gim.core.CoordinateTransform;
import gim.tools.Toolkit;
import org.apache.commons.io.IOUtils;

import java.awt.geom.Point2D;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.logging.Logger;

public class WMSProvider
{
  private static final Logger log = Logger.getLogger(WMSProvider.class.
		  getPackage().getName());
	
  /**
   * Result of getBoundingBoxTruncated: the click position inside the chosen tile, the tile's pixel
   * size and its map bounding box.
   */
  private static class WMSTruncatedBox
  {
	  /**
	   * Click offset in pixels from the tile's left edge, sent as I (or X for 1.1.1);
	   * verticalValue is the same from the tile's top edge.
	   */
	  public int horizontalValue;
	  public int verticalValue;
	  public int truncatedWidth;
	  public int truncatedHeight;
	  
	  /**
	   * Fully qualified so it names the package-level class rather than the nested WMSBoundingBox
	   * declared in this class.
	   */
	  gim.wms.WMSBoundingBox truncatedBoundingBox;
  }

  /**
   * Result of getLayersComplete. wmsVersion keeps its default, and layers stays empty, when
   * getLayersComplete is given a version other than "1.3.0" or "1.1.1".
   */
  public static class LayersInfo
  {
    public List<WMSLayerCapability> layers = new ArrayList<WMSLayerCapability>();
    public String wmsVersion = "1.1.1";
	public String wmsMapURL;
	public String wmsFeatureInfoURL;
	public String imageFormat;
	public String wmsFeatureInfoFormat;
  }
  
  public static class WMSRequestCapability
  {

    /**
     * Filled from the Format children of a GetMap or GetFeatureInfo element, in document order,
     * with duplicates kept.
     */
    public List<String> m_formatArr = new ArrayList<String>();
    /**
     * xlink:href of DCPType/HTTP/Get/OnlineResource. It stays null until parsed, and
     * ResetCapabilities sets it to "". getLayersComplete and GetMapUrl fall back to the service
     * URL only when it is null.
     */
    public String m_csGetOnlineResourceXlinkHref;
  }

  public static class WMSExceptionCapability
  {

    public List<String> m_formatArr = new ArrayList<String>();
  }

  public static class WMSBoundingBox
  {

    /**
     * Value of the CRS attribute, or of SRS when CRS is empty. ParseLayerCapabilities uses it to
     * find an existing box to overwrite, and getBoundary matches on it.
     */
    public String m_csCrs;
    public double m_dfXmin;
    public double m_dfYmin;
    public double m_dfXmax;
    public double m_dfYmax;
  }

  public static class WMSStyleCapability
  {

    public String m_csName;
    public String m_csTitle;
    public String m_csAbstract;
  }

  /**
   * Layer record that also carries its position in the flat list and the service size limits
   * copied when it was created.
   */
  public static class WMSLayerCapability extends WMSLayerCapabilityNoIndexes
  {

	/**
	 * Equals the record's position in the flat list when it is created; setFullTitles compares it
	 * with m_iParent while unwinding its stack.
	 */
	public int index;  

    /**
     * Callers pass the current list size, so index matches the slot the record is appended to. The
     * size limits are whatever ParseServiceCapabilities has set by then, which is 0 unless a
     * Service element came before Capability in the document.
     */
    public WMSLayerCapability(int index, int maxWidth, int maxHeight)
    {
    	this.index = index;
    	m_iMaxWidth = maxWidth;
    	m_iMaxHeight = maxHeight;
    }

    public int m_iMaxWidth;
    public int m_iMaxHeight;
  }

  public static class WMSLayerCapabilityNoIndexes
  {

    /**
     * -1 for a layer directly under Capability; otherwise the list index of the enclosing Layer
     * element.
     */
    public int m_iParent;
    public String m_csName;
    public String m_csTitle;
    public String m_csAbstract;
    public List<String> m_crsArr = new ArrayList<String>();
    /**
     * Set from LatLonBoundingBox attributes or EX_GeographicBoundingBox children, and copied from
     * the parent when a nested layer is created.
     */
    public double m_dfGeographicWestBoundLongitude;
    public double m_dfGeographicEastBoundLongitude;
    public double m_dfGeographicSouthBoundLatitude;
    public double m_dfGeographicNorthBoundLatitude;
    public List<WMSBoundingBox> m_boundingBoxArr = new ArrayList<WMSBoundingBox>();
    public List<WMSStyleCapability> m_styleArr = new ArrayList<WMSStyleCapability>();
    /**
     * Both scale denominators stay 0 when the layer has no such element.
     */
    public double m_dfMinScaleDenominator;
    public double m_dfMaxScaleDenominator;
    public boolean m_bQueryable;
    public int m_iCascaded;
    public boolean m_bOpaque;
    public boolean m_bNoSubsets;
  }

  /**
   * No network access happens here; only the URL is stored and its query-ready base form is
   * derived.
   */
  public WMSProvider(String pszUrl)
  {
    m_csUrl = pszUrl;
    m_csBaseUrl = PrepareUrl(pszUrl);
    m_iMaxWidth = 0;
    m_iMaxHeight = 0;
  }

  public String Url()
  {
    return m_csUrl;
  }

  public String Title()
  {
    return m_csTitle;
  }

  public String Abstract()
  {
    return m_csAbstract;
  }

  public String Version()
  {
    return m_csVersion;
  }

  public int MaxWidth()
  {
    return m_iMaxWidth;
  }

  public int MaxHeight()
  {
    return m_iMaxHeight;
  }

  public WMSRequestCapability GetMapCapability()
  {
    return m_getMapCapability;
  }

  public WMSRequestCapability GetFeatureInfoCapability()
  {
    return m_getFeatureInfoCapability;
  }

  public WMSExceptionCapability ExceptionCapability()
  {
    return m_exceptionCapability;
  }

  public List<WMSLayerCapability> LayerCapabilityArr()
  {
    return m_layerCapabilityArr;
  }

  public String ActiveCrs()
  {
    return m_csActiveCrs;
  }

  public List<Integer> ActiveLayerIdxArr()
  {
    return m_activeLayerIdxArr;
  }

  public String ActiveImageFormat()
  {
    return m_csActiveImageFormat;
  }

  public String ActiveInfoFormat()
  {
    return m_csActiveInfoFormat;
  }

  /**
   * The CRS is accepted only if some parsed layer lists it under an exact, case-sensitive match.
   * Before capabilities are retrieved the layer list is empty, so this returns false. On a miss
   * the previous value is kept.
   */
  public boolean SetActiveCrs(String csActiveCrs)
  {
    for (int iLayerIdx = 0; iLayerIdx < m_layerCapabilityArr.size(); iLayerIdx++)
    {
      WMSLayerCapability layer = m_layerCapabilityArr.get(iLayerIdx);
      for (int iCrsIdx = 0; iCrsIdx < layer.m_crsArr.size(); iCrsIdx++)
      {
        if (layer.m_crsArr.get(iCrsIdx).compareTo(csActiveCrs) == 0)
        {
          m_csActiveCrs = csActiveCrs;
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Every index must be below the number of parsed layers. All indexes are checked before anything
   * is assigned, so a rejected list leaves the current selection unchanged.
   */
  public boolean SetActiveLayerIdxArr(List<Integer> activeLayerIdxArr)
  {
    for (int iLayerIdx = 0; iLayerIdx < activeLayerIdxArr.size(); iLayerIdx++)
    {
      if (activeLayerIdxArr.get(iLayerIdx) >= m_layerCapabilityArr.size())
      {
        return false;
      }
    }
    // Builds a new list, so later changes to the caller's list do not alter the active selection.
    m_activeLayerIdxArr = new ArrayList<Integer>();
    for (int i = 0; i < activeLayerIdxArr.size(); i++)
    {
      m_activeLayerIdxArr.add(new Integer(activeLayerIdxArr.get(i)));
    }
    return true;
  }

  /**
   * Accepts only a format listed for GetMap, compared exactly; on a miss the previous value stays
   * and false is returned.
   */
  public boolean SetActiveImageFormat(String csActiveImageFormat)
  {
    for (int iFormatIdx = 0; iFormatIdx < m_getMapCapability.m_formatArr.size(); iFormatIdx++)
    {
      if (m_getMapCapability.m_formatArr.get(iFormatIdx).compareTo(csActiveImageFormat) == 0)
      {
        m_csActiveImageFormat = csActiveImageFormat;
        return true;
      }
    }
    return false;
  }

  /**
   * Same rule as SetActiveImageFormat, but checked against the GetFeatureInfo format list.
   */
  public boolean SetActiveInfoFormat(String csActiveInfoFormat)
  {
    for (int iFormatIdx = 0; iFormatIdx < m_getFeatureInfoCapability.m_formatArr.size(); iFormatIdx++)
    {
      if (m_getFeatureInfoCapability.m_formatArr.get(iFormatIdx).compareTo(csActiveInfoFormat) == 0)
      {
        m_csActiveInfoFormat = csActiveInfoFormat;
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true without network access when capabilities are already loaded and no different
   * version is asked for. On a failed request it returns false and sets m_csLastError, except when
   * CreateInstance yields null, which returns false with the error untouched.
   */
  public boolean RetrieveCapabilities(String csVersion)
  {
    // An empty version never triggers a refetch once loaded. For example, after a load where the
    // server reported "1.3.0", asking for "1.3.0" again is skipped, but asking for "1.1.1"
    // refetches.
    if (m_csHttpCapabilities.length() == 0 || csVersion.length() != 0 && csVersion.compareTo(m_csVersion) != 0)
		{

      // Clears the earlier results first; otherwise formats, layers and styles would be appended a
      // second time to the existing lists.
      if (m_csHttpCapabilities.length() != 0)
      {
        ResetCapabilities();
      }
      String csUrl = m_csBaseUrl + "SERVICE=WMS";
      if (csVersion.length() != 0)
      {
        csUrl = csUrl + "&VERSION=" + csVersion;
      }
      csUrl = csUrl + "&REQUEST=GetCapabilities";
      XMLMarkup xmlCapabilities;
      try
      {
        // Any exception while creating the document is reported with a fixed message instead of
        // the exception text.
        try
        {
          xmlCapabilities = XMLMarkup.CreateInstance(csUrl);
          if (xmlCapabilities == null)
          {
            return false;
          }
        }
        catch (Exception e)
        {
          m_csLastError = "Błędna odpowiedź serwera WMS (DOM error).";
          return false;
        }
      }
      catch (Exception e)
      {
        m_csLastError = e.getMessage();
        return false;
      }

      // When the document has no root element nothing is parsed and m_csHttpCapabilities stays
      // empty, so the next call fetches again; the method still returns true.
      if (xmlCapabilities.FindElem())
      {
        String csTag = xmlCapabilities.GetTagName();
        // Accepts both root element names used by WMS capabilities documents; any other root is
        // treated as an invalid reply.
        if (csTag.compareTo("WMS_Capabilities") != 0
                && csTag.compareTo("WMT_MS_Capabilities") != 0)
        {
          m_csLastError = "Błędna odpowiedź serwera WMS.";
          return false;
        }
        // Stores the version the server reports, which can differ from the one requested and is
        // what the skip check above compares against.
        m_csVersion = xmlCapabilities.GetAttrib("version", String.class);
        // Setting this marks the capabilities as loaded, so later calls with the same or an empty
        // version return early.
        m_csHttpCapabilities = csUrl;
        // Each IntoElem is paired with an OutOfElem, so the cursor returns to the root level
        // before the next sibling is searched.
        while (xmlCapabilities.FindChildElem())
        {
          xmlCapabilities.IntoElem();
          csTag = xmlCapabilities.GetTagName();
          if (csTag.compareTo("Service") == 0)
          {
            ParseServiceCapabilities(xmlCapabilities);
          }
          else if (csTag.compareTo("Capability") == 0)
          {
            ParseCapabilityCapabilities(xmlCapabilities);
          }
          xmlCapabilities.OutOfElem();
        }
        xmlCapabilities.OutOfElem();
      }

    }
    return true;
  }

  public boolean RetrieveCapabilities()
  {
    return RetrieveCapabilities("");
  }

  public String GetImageType()
  {
    return m_csImageType;
  }

  public byte GetImagePtr()
  {
    return m_pImage;
  }

  public int GetImageSize()
  {
    return m_iImageSize;
  }

  public String GetInfoType()
  {
    return m_csInfoType;
  }

  public String GetInfo()
  {
    return m_csInfo;
  }

  public String GetLastError()
  {
    return m_csLastError;
  }
  protected String m_csUrl;
  protected String m_csBaseUrl;
  /**
   * URL of the last capabilities request whose root element was accepted; empty means nothing is
   * loaded, which RetrieveCapabilities uses as its fetch condition.
   */
  protected String m_csHttpCapabilities = "";
  protected String m_csTitle;
  protected String m_csAbstract;
  protected String m_csVersion;
  protected int m_iMaxWidth;
  protected int m_iMaxHeight;
  protected WMSRequestCapability m_getMapCapability = new WMSRequestCapability();
  protected WMSRequestCapability m_getFeatureInfoCapability = new WMSRequestCapability();
  protected String m_csGetFeatureInfoBaseUrl;
  protected WMSExceptionCapability m_exceptionCapability = new WMSExceptionCapability();
  protected List<WMSLayerCapability> m_layerCapabilityArr = new ArrayList<WMSLayerCapability>();
  protected String m_csActiveCrs;
  protected List<Integer> m_activeLayerIdxArr = new ArrayList<Integer>();
  protected String m_csActiveImageFormat;
  protected byte m_pImage;
  protected int m_iImageSize;
  protected String m_csImageType;
  protected String m_csActiveInfoFormat;
  protected String m_csInfo;
  protected String m_csInfoType;
  /**
   * Only RetrieveCapabilities assigns this, so it describes the last failed capabilities fetch.
   */
  protected String m_csLastError;

  /**
   * Appends "?" when the URL has no query yet, or "&" when it has one that does not already end in
   * "?" or "&". An empty string becomes "?", and charAt is reached only for strings containing
   * "?", so it is never called on an empty string.
   */
  protected static String PrepareUrl(String pszUrl)
  {
    String csUrl = pszUrl;
    if (csUrl.indexOf("?") == -1)
    {
      csUrl += "?";
    }
    else if (csUrl.charAt(csUrl.length() - 1) != '?' && csUrl.
            charAt(csUrl.length() - 1) != '&')
    {
      csUrl += "&";
    }
    return csUrl;
  }

  /**
   * Uses the one-argument URLEncoder.encode, which encodes with the platform default charset.
   */
  protected static String EncodeUrl(String pszUrl)
  {
    return URLEncoder.encode(pszUrl);
  }

  /**
   * Clears the stored feature info text and its type to empty strings.
   */
  protected void FreeFeatureInfo()
  {
    m_csInfo = "";
    m_csInfoType = "";
  }

  /**
   * Clears every parsed value and active selection. String fields become "" rather than null, so
   * null checks such as the one in GetMapUrl do not treat them as missing.
   */
  protected void ResetCapabilities()
  {
    m_csHttpCapabilities = "";
    m_csTitle = "";
    m_csAbstract = "";
    m_csVersion = "";
    m_iMaxWidth = 0;
    m_iMaxHeight = 0;
    m_getMapCapability.m_csGetOnlineResourceXlinkHref = "";
    m_getMapCapability.m_formatArr.clear();
    m_getFeatureInfoCapability.m_csGetOnlineResourceXlinkHref = "";
    m_csGetFeatureInfoBaseUrl = "";
    m_getFeatureInfoCapability.m_formatArr.clear();
    m_exceptionCapability.m_formatArr.clear();
    m_layerCapabilityArr.clear();
    m_csActiveCrs = "";
    m_activeLayerIdxArr.clear();
    m_csActiveImageFormat = "";
    m_csActiveInfoFormat = "";
  }

  /**
   * Reads Title, Abstract, MaxWidth and MaxHeight from direct children of the Service element and
   * ignores any other tag.
   */
  protected boolean ParseServiceCapabilities(XMLMarkup xmlCapabilities)
  {
    while (xmlCapabilities.FindChildElem())
    {
      xmlCapabilities.IntoElem();
      String csTag = xmlCapabilities.GetTagName();
      if (csTag.compareTo("Title") == 0)
      {
        m_csTitle = xmlCapabilities.GetData();
      }
      else if (csTag.compareTo("Abstract") == 0)
      {
        m_csAbstract = xmlCapabilities.GetData();
      }
      else if (csTag.compareTo("MaxWidth") == 0)
      {
        // new Integer throws NumberFormatException if the element text is not a plain integer, and
        // that exception is not caught inside RetrieveCapabilities.
        m_iMaxWidth = new Integer(xmlCapabilities.GetData());
      }
      else if (csTag.compareTo("MaxHeight") == 0)
      {
        m_iMaxHeight = new Integer(xmlCapabilities.GetData());
      }
      xmlCapabilities.OutOfElem();
    }
    return true;
  }

  /**
   * Parses one GetMap or GetFeatureInfo element into the given record. If several DCPType elements
   * carry an HTTP Get href, the last one wins.
   */
  protected boolean ParseRequestCapabilities(XMLMarkup xmlCapabilities, WMSProvider.WMSRequestCapability requestCapability)
  {
    while (xmlCapabilities.FindChildElem())
    {
      xmlCapabilities.IntoElem();
      String csTag = xmlCapabilities.GetTagName();
      if (csTag.compareTo("Format") == 0)
      {
        requestCapability.m_formatArr.add(xmlCapabilities.GetData());
      }
      else if (csTag.compareTo("DCPType") == 0 && xmlCapabilities.
              FindChildElem("HTTP"))
      {
        // Descends HTTP, then Get, then OnlineResource, undoing each step with its own OutOfElem,
        // so the cursor is back on DCPType for the loop's closing OutOfElem.
        xmlCapabilities.IntoElem();
        if (xmlCapabilities.FindChildElem("Get"))
        {
          xmlCapabilities.IntoElem();
          if (xmlCapabilities.FindChildElem("OnlineResource"))
          {
            xmlCapabilities.IntoElem();
            requestCapability.m_csGetOnlineResourceXlinkHref = xmlCapabilities.
                    GetAttrib("xlink:href", String.class);
            xmlCapabilities.OutOfElem();
          }
          xmlCapabilities.OutOfElem();
        }
        xmlCapabilities.OutOfElem();
      }
      xmlCapabilities.OutOfElem();
    }
    return true;
  }

  /**
   * Dispatches the children of Capability: Request entries go to ParseRequestCapabilities,
   * Exception formats are collected, and each top-level Layer starts a recursive layer parse.
   */
  protected boolean ParseCapabilityCapabilities(XMLMarkup xmlCapabilities)
  {
    while (xmlCapabilities.FindChildElem())
    {
      xmlCapabilities.IntoElem();
      String csTag = xmlCapabilities.GetTagName();
      if (csTag.compareTo("Request") == 0)
      {
        while (xmlCapabilities.FindChildElem())
        {
          xmlCapabilities.IntoElem();
          csTag = xmlCapabilities.GetTagName();
          if (csTag.compareTo("GetMap") == 0)
          {
            ParseRequestCapabilities(xmlCapabilities, m_getMapCapability);
          }
          else if (csTag.compareTo("GetFeatureInfo") == 0)
          {
            ParseRequestCapabilities(xmlCapabilities,
                    m_getFeatureInfoCapability);
          }
          xmlCapabilities.OutOfElem();
        }
      }
      else if (csTag.compareTo("Exception") == 0)
      {
        while (xmlCapabilities.FindChildElem())
        {
          xmlCapabilities.IntoElem();
          csTag = xmlCapabilities.GetTagName();
          if (csTag.compareTo("Format") == 0)
          {
            m_exceptionCapability.m_formatArr.add(xmlCapabilities.GetData());
          }
          xmlCapabilities.OutOfElem();
        }
      }
      else if (csTag.compareTo("Layer") == 0)
      {
        // The record must be appended before the call, because ParseLayerCapabilities fills the
        // last entry of the list; -1 marks it as a top-level layer.
        m_layerCapabilityArr.add(new WMSLayerCapability(m_layerCapabilityArr.
                size(), m_iMaxWidth, m_iMaxHeight));
        ParseLayerCapabilities(xmlCapabilities, -1);
      }
      xmlCapabilities.OutOfElem();
    }
    return true;
  }

  /**
   * Fills the most recently appended layer and recurses into nested Layer elements depth-first.
   * The list is therefore in pre-order: A(0,-1), B(1,0), C(2,1), D(3,0) for A containing B and D,
   * with C inside B.
   */
  protected boolean ParseLayerCapabilities(XMLMarkup xmlCapabilities, int iParent)
  {
    // Captured before the loop, because nested calls append more entries and size() - 1 would then
    // no longer point at this layer.
    int iLayerIdx = m_layerCapabilityArr.size() - 1;
    m_layerCapabilityArr.get(iLayerIdx).m_iParent = iParent;
    // Each flag attribute is read as an Integer, and any non-zero value means true.
    m_layerCapabilityArr.get(iLayerIdx).m_bQueryable = new Integer(xmlCapabilities.
            GetAttrib("queryable", Integer.class)) != 0;
    m_layerCapabilityArr.get(iLayerIdx).m_iCascaded = new Integer(xmlCapabilities.
            GetAttrib("cascaded", Integer.class));
    m_layerCapabilityArr.get(iLayerIdx).m_bOpaque = new Integer(xmlCapabilities.
            GetAttrib("opaque", Integer.class)) != 0;
    m_layerCapabilityArr.get(iLayerIdx).m_bNoSubsets = new Integer(xmlCapabilities.
            GetAttrib("noSubsets", Integer.class)) != 0;
    while (xmlCapabilities.FindChildElem())
    {
      xmlCapabilities.IntoElem();
      String csTag = xmlCapabilities.GetTagName();
      if (csTag.compareTo("Layer") == 0)
      {
        // The child inherits the parent's CRS list, geographic bounds and bounding boxes as parsed
        // so far. Only parent elements that appear before the nested Layer in the document are
        // inherited.
        m_layerCapabilityArr.add(new WMSLayerCapability(m_layerCapabilityArr.
                size(), m_iMaxWidth, m_iMaxHeight));
        int iSubLayerIdx = m_layerCapabilityArr.size() - 1;
        m_layerCapabilityArr.get(iSubLayerIdx).m_crsArr.clear();
        m_layerCapabilityArr.get(iSubLayerIdx).m_crsArr.
                addAll(m_layerCapabilityArr.get(iLayerIdx).m_crsArr);
        m_layerCapabilityArr.get(iSubLayerIdx).m_dfGeographicWestBoundLongitude = m_layerCapabilityArr.
                get(iLayerIdx).m_dfGeographicWestBoundLongitude;
        m_layerCapabilityArr.get(iSubLayerIdx).m_dfGeographicEastBoundLongitude = m_layerCapabilityArr.
                get(iLayerIdx).m_dfGeographicEastBoundLongitude;
        m_layerCapabilityArr.get(iSubLayerIdx).m_dfGeographicSouthBoundLatitude = m_layerCapabilityArr.
                get(iLayerIdx).m_dfGeographicSouthBoundLatitude;
        m_layerCapabilityArr.get(iSubLayerIdx).m_dfGeographicNorthBoundLatitude = m_layerCapabilityArr.
                get(iLayerIdx).m_dfGeographicNorthBoundLatitude;
        m_layerCapabilityArr.get(iSubLayerIdx).m_boundingBoxArr.clear();
        // Boxes are copied rather than shared, because a child BoundingBox with the same CRS
        // overwrites its entry in place and must not change the parent's box.
        for (WMSBoundingBox parentBox : m_layerCapabilityArr.get(iLayerIdx).m_boundingBoxArr)
        {
          WMSBoundingBox childBox = new WMSBoundingBox();
          childBox.m_csCrs = parentBox.m_csCrs;
          childBox.m_dfXmin = parentBox.m_dfXmin;
          childBox.m_dfYmin = parentBox.m_dfYmin;
          childBox.m_dfXmax = parentBox.m_dfXmax;
          childBox.m_dfYmax = parentBox.m_dfYmax;
          m_layerCapabilityArr.get(iSubLayerIdx).m_boundingBoxArr.add(childBox);
        }
        // Passes this layer's index as the parent; when the call returns, the cursor is still
        // inside the nested Layer element, and the loop's OutOfElem leaves it.
        ParseLayerCapabilities(xmlCapabilities, iLayerIdx);
      }
      else if (csTag.compareTo("Name") == 0)
      {
        m_layerCapabilityArr.get(iLayerIdx).m_csName = xmlCapabilities.
                GetData();
      }
      else if (csTag.compareTo("Title") == 0)
      {
        m_layerCapabilityArr.get(iLayerIdx).m_csTitle = xmlCapabilities.
                GetData();
      }
      else if (csTag.compareTo("Abstract") == 0)
      {
        m_layerCapabilityArr.get(iLayerIdx).m_csAbstract = xmlCapabilities.
                GetData();
      }
      else if (csTag.compareTo("SRS") == 0 || csTag.compareTo("CRS") == 0)
      {
        // Accepts both the 1.1.1 SRS and the 1.3.0 CRS tag names. Entries are appended without a
        // duplicate check, so a CRS repeated from the parent appears twice.
        m_layerCapabilityArr.get(iLayerIdx).m_crsArr.add(xmlCapabilities.
                GetData());
      }
      else if (csTag.compareTo("LatLonBoundingBox") == 0)
      {
        // Values pass through Float, so they keep only float precision before widening to double;
        // 19.123456789 is stored as about 19.1234569.
        m_layerCapabilityArr.get(iLayerIdx).m_dfGeographicWestBoundLongitude = new Float(xmlCapabilities.
                GetAttrib("minx", Float.class)).floatValue();
        m_layerCapabilityArr.get(iLayerIdx).m_dfGeographicEastBoundLongitude = new Float(xmlCapabilities.
                GetAttrib("maxx", Float.class)).floatValue();
        m_layerCapabilityArr.get(iLayerIdx).m_dfGeographicSouthBoundLatitude = new Float(xmlCapabilities.
                GetAttrib("miny", Float.class)).floatValue();
        m_layerCapabilityArr.get(iLayerIdx).m_dfGeographicNorthBoundLatitude = new Float(xmlCapabilities.
                GetAttrib("maxy", Float.class)).floatValue();
      }
      else if (csTag.compareTo("EX_GeographicBoundingBox") == 0)
      {
        if (xmlCapabilities.FindChildElem("westBoundLongitude"))
        {
          xmlCapabilities.IntoElem();
          m_layerCapabilityArr.get(iLayerIdx).m_dfGeographicWestBoundLongitude = new Float(xmlCapabilities.
                  GetData()).floatValue();
          xmlCapabilities.OutOfElem();
        }
        if (xmlCapabilities.FindChildElem("eastBoundLongitude"))
        {
          xmlCapabilities.IntoElem();
          m_layerCapabilityArr.get(iLayerIdx).m_dfGeographicEastBoundLongitude = new Float(xmlCapabilities.
                  GetData()).floatValue();
          xmlCapabilities.OutOfElem();
        }
        if (xmlCapabilities.FindChildElem("southBoundLatitude"))
        {
          xmlCapabilities.IntoElem();
          m_layerCapabilityArr.get(iLayerIdx).m_dfGeographicSouthBoundLatitude = new Float(xmlCapabilities.
                  GetData()).floatValue();
          xmlCapabilities.OutOfElem();
        }
        if (xmlCapabilities.FindChildElem("northBoundLatitude"))
        {
          xmlCapabilities.IntoElem();
          m_layerCapabilityArr.get(iLayerIdx).m_dfGeographicNorthBoundLatitude = new Float(xmlCapabilities.
                  GetData()).floatValue();
          xmlCapabilities.OutOfElem();
        }
      }
      else if (csTag.compareTo("BoundingBox") == 0)
      {
        // The 1.3.0 attribute is tried first, and the 1.1.1 SRS attribute is used when it comes
        // back empty.
        String csCrs = xmlCapabilities.GetAttrib("CRS", String.class);
        if (csCrs.length() == 0)
        {
          csCrs = xmlCapabilities.GetAttrib("SRS", String.class);
        }
        int iBBoxIdx;
        // Linear search that stops at the first box with the same CRS, or at the end of the list.
        for (iBBoxIdx = 0; iBBoxIdx < m_layerCapabilityArr.get(iLayerIdx).
                m_boundingBoxArr.size()
                && m_layerCapabilityArr.get(iLayerIdx).m_boundingBoxArr.
                get(iBBoxIdx).m_csCrs.compareTo(csCrs) != 0; iBBoxIdx++)
        {
        }
        // When there is no match a new box is appended at iBBoxIdx. Either way the box at that
        // index is overwritten, so a BoundingBox that repeats an inherited CRS replaces the
        // inherited copy.
        if (iBBoxIdx == m_layerCapabilityArr.get(iLayerIdx).m_boundingBoxArr.
                size())
        {
          m_layerCapabilityArr.get(iLayerIdx).m_boundingBoxArr.
                  add(new WMSBoundingBox());
        }
        WMSBoundingBox bbox = m_layerCapabilityArr.get(iLayerIdx).
                m_boundingBoxArr.get(iBBoxIdx);
        bbox.m_csCrs = csCrs;
        bbox.m_dfXmin = new Float(xmlCapabilities.GetAttrib("minx", Float.class)).
                floatValue();
        bbox.m_dfYmin = new Float(xmlCapabilities.GetAttrib("miny", Float.class)).
                floatValue();
        bbox.m_dfXmax = new Float(xmlCapabilities.GetAttrib("maxx", Float.class)).
                floatValue();
        bbox.m_dfYmax = new Float(xmlCapabilities.GetAttrib("maxy", Float.class)).
                floatValue();
      }
      else if (csTag.compareTo("Style") == 0)
      {
        // The style is appended first and then filled from its first Name, Title and Abstract
        // children; missing children leave those fields null.
        m_layerCapabilityArr.get(iLayerIdx).m_styleArr.
                add(new WMSStyleCapability());
        WMSStyleCapability style = m_layerCapabilityArr.get(iLayerIdx).
                m_styleArr.get(m_layerCapabilityArr.get(iLayerIdx).m_styleArr.
                		size() - 1);
        if (xmlCapabilities.FindChildElem("Name"))
        {
          xmlCapabilities.IntoElem();
          style.m_csName = xmlCapabilities.GetData();
          xmlCapabilities.OutOfElem();
        }
        if (xmlCapabilities.FindChildElem("Title"))
        {
          xmlCapabilities.IntoElem();
          style.m_csTitle = xmlCapabilities.GetData();
          xmlCapabilities.OutOfElem();
        }
        if (xmlCapabilities.FindChildElem("Abstract"))
        {
          xmlCapabilities.IntoElem();
          style.m_csAbstract = xmlCapabilities.GetData();
          xmlCapabilities.OutOfElem();
        }
      }
      else if (csTag.compareTo("MinScaleDenominator") == 0)
      {
        m_layerCapabilityArr.get(iLayerIdx).m_dfMinScaleDenominator = new Float(xmlCapabilities.
                GetData()).floatValue();
      }
      else if (csTag.compareTo("MaxScaleDenominator") == 0)
      {
        m_layerCapabilityArr.get(iLayerIdx).m_dfMaxScaleDenominator = new Float(xmlCapabilities.
                GetData()).floatValue();
      }
      xmlCapabilities.OutOfElem();
    }
    return true;
  }
  
  /**
   * Builds one simple record for each named layer that is not top-level and lists the requested
   * CRS. The comma-joined names of all queryable layers are passed into every record, and titles
   * are full paths.
   */
  public static List<WMSLayerSimple> getLayers(String url, String crs, 
		  List<String> formats, String version) throws Exception
  {
	  List<WMSLayerSimple> layers = new ArrayList<WMSLayerSimple>();
	  LayersInfo layersComplete = getLayersComplete(url, crs, formats, version);
	  
	  List<String> queryableLayers = new ArrayList<String>();
	  for (int i = 0; i < layersComplete.layers.size(); i++)
	  {
		  WMSLayerCapability layer = layersComplete.layers.get(i);
		  if (layer.m_bQueryable && layer.m_csName != null)
		  {
			  queryableLayers.add(layer.m_csName);
		  }
	  }
	  
	  // Collects queryable layers across the whole list, including top-level layers and layers
	  // without the requested CRS, before any filtering is done.
	  String queryableLayersValue = Toolkit.concate(queryableLayers, 
			  ",", true);
	  
	  // Must run before the records are built, because it rewrites m_csTitle in place to the full
	  // path.
	  setFullTitles(layersComplete.layers);
	  
	  for (int i = 0; i < layersComplete.layers.size(); i++)
	  {
		  WMSLayerCapability layer = layersComplete.layers.get(i);
		  // Top-level layers (parent -1) and unnamed layers are skipped; this filter does not
		  // affect the queryable list built above.
		  if (layer.m_iParent != -1 && layer.m_csName != null && 
				  WMSProvider.containsCRS(layer, crs))
		  {
			  layers.add(new WMSLayerSimple(layer.m_csName, 
					  layer.m_csTitle,  
					  crs,
					  layersComplete.wmsVersion, 
					  layersComplete.wmsMapURL, 
					  layersComplete.wmsFeatureInfoURL, 
					  layersComplete.wmsFeatureInfoFormat, queryableLayersValue, 
					  layersComplete.imageFormat,
					  getBoundary(layer.m_boundingBoxArr, crs), 
					  layer.m_iMaxWidth, layer.m_iMaxHeight));
		  }
	  }
	  return layers;  
  }
  
  /**
   * Converts the map point to screen pixels, picks the size-limited tile containing it, builds a
   * GetFeatureInfo URL and reads the whole response. When the definition has no queryable layers,
   * no request is sent and the result wraps an empty byte array.
   */
  public static FeatureInfo getFeatureInfo(WMSDef wms, 
		  CoordinateTransform coordTrans, String format, 
		  double xOnMap, double yOnMap) throws Exception
  {
	  FeatureInfo info = null;
	  
	  byte[] bytes = new byte[0];
	  
	  Point2D.Double pointOnScreen = new Point2D.Double();
	  coordTrans.transform(new Point2D.Double(xOnMap, yOnMap), 
			  pointOnScreen);
	  
	  // Only version 1.1.1 uses the srs parameter and X/Y pixel names; every other version uses
	  // crs and I/J.
	  boolean isSrs = wms.wmsVersion.equals("1.1.1");
	  
	  String[] wmsLayersAll = new String[wms.allLayers.size()];
	  for (int j = 0; j < wms.allLayers.size(); j++)
	  {
		  wmsLayersAll[j] = wms.allLayers.get(j).getName();
	  }
	  
	  Boundary currBoundary = coordTrans.getBoundary();
	  
      gim.wms.WMSBoundingBox boxIn = new gim.wms.WMSBoundingBox(wms.coordinateSystem, 
			  currBoundary.xMin, currBoundary.yMin, currBoundary.xMax, currBoundary.yMax);
	  
      // A server limit of 0 is replaced by the screen size, so the whole view becomes a single
      // tile.
      WMSTruncatedBox truncatedBox = getBoundingBoxTruncated((int) pointOnScreen.x, (int)pointOnScreen.y, 
    		  wms.maxWidth == 0? coordTrans.getWidth() : wms.maxWidth, 
    		  wms.maxHeight == 0? coordTrans.getHeight() : wms.maxHeight, 
    		  boxIn, coordTrans.getWidth(), coordTrans.getHeight(), coordTrans);
      
      gim.wms.WMSBoundingBox boxOut = truncatedBox.truncatedBoundingBox;

      int width = truncatedBox.truncatedWidth;
      int height = truncatedBox.truncatedHeight;
      
      int horizontalPosition = truncatedBox.horizontalValue;
      int verticalPosition = truncatedBox.verticalValue;
      
      // A null or empty format falls back to the one chosen in getLayersComplete.
      if (format == null || format.length() == 0)
      {
    	  format = wms.wmsFeatureInfoFormat;
      }
      
      if (wms.allQueryableLayers.length() > 0)
      {
    	  List<String> activeQueryableLayers = Toolkit.toStringList(
    			  wms.activeQueryableLayers);
    	  
		  StringBuilder url = new StringBuilder();
		  url.append(wms.wmsFeatureInfoURL != null && 
				  wms.wmsFeatureInfoURL.length() > 0? 
				  wms.wmsFeatureInfoURL : 
				  wms.url);
		  // Same joining rule as PrepareUrl: add "?" when there is no query, or "&" unless the URL
		  // already ends in "?" or "&".
		  url.append(url.toString().indexOf("?") == -1? "?" : 
				  url.toString().endsWith("?") || url.toString().endsWith("&")? "" : "&");
		  url.append("SERVICE=WMS");
		  url.append("&VERSION=" + wms.wmsVersion);
		  url.append("&REQUEST=GetFeatureInfo");
		  url.append("&BBOX=" + boxOut.toURLString(wms.wmsVersion));
		  url.append("&" + (isSrs? "srs" : "crs")  + "=");
		  url.append(wms.coordinateSystem);
		  url.append("&WIDTH=" + width);
		  url.append("&HEIGHT=" + height);
		  // LAYERS names every layer in reverse order, and QUERY_LAYERS names the active queryable
		  // ones, also reversed; both are UTF-8 URL-encoded.
		  url.append("&LAYERS=" + URLEncoder.
				  encode(Toolkit.concate(Toolkit.reverse(wmsLayersAll), 
					  		","), "UTF-8"));
		  // An empty STYLES value requests the server's default style for every layer.
		  url.append("&STYLES=");
		  url.append("&QUERY_LAYERS=" + 
				  URLEncoder.encode(Toolkit.concate(Toolkit.reverse(activeQueryableLayers), 
						  ",", true), "UTF-8"));
		  url.append("&INFO_FORMAT=" + URLEncoder.encode(format, "UTF-8"));
		  if (!isSrs)
		  {
			  url.append("&I=" + horizontalPosition + "&J=" + verticalPosition);
		  }
		  else
		  {
			  url.append("&X=" + horizontalPosition + "&Y=" + verticalPosition);
		  }
		  
		  // Network errors from opening the connection or reading the stream propagate to the
		  // caller as exceptions.
		  URL urlInfo = new URL(url.toString());
		  URLConnection uc = urlInfo.openConnection();
		  InputStream is = uc.getInputStream();
		  try
		  {
			  if (is != null)
			  {
				  // Reads the response fully into memory; the finally block closes the stream even
				  // when reading fails.
				  bytes = IOUtils.toByteArray(is);
			  }
		  }
		  finally
		  {
			  if (is != null)
			  {
				  is.close();
			  }
		  }
      }
      
      info = new FeatureInfo(wms.name, bytes, format);
	  return info;	  
  }
  
  /**
   * Starts with an extent from -Double.MAX_VALUE to Double.MAX_VALUE, which is returned when no
   * box matches. Each box with an equal CRS replaces the result, so the last match in the list
   * wins.
   */
  public static Boundary getBoundary(List<WMSProvider.WMSBoundingBox> mBoundingBoxArr, String crs)
  {
      Boundary boundary = new Boundary(-Double.MAX_VALUE, -Double.MAX_VALUE,
		  Double.MAX_VALUE, Double.MAX_VALUE);
      
      for (int i = 0; i < mBoundingBoxArr.size(); i++)
      {
        WMSProvider.WMSBoundingBox box = mBoundingBoxArr.get(i);
        if (box.m_csCrs.equals(crs))
        {
            boundary = new Boundary(box.m_dfXmin, box.m_dfYmin, box.m_dfXmax, box.m_dfYmax);        
        }
      }
    return boundary;
  }
  
  /**
   * Rewrites each non-top-level title to its backslash-joined path. It relies on the pre-order
   * list from ParseLayerCapabilities: the stack holds the current ancestor chain, and its top is
   * always the previous layer.
   */
  public static void setFullTitles(List<WMSProvider.WMSLayerCapability> layersComplete)
  {
	    Stack<WMSProvider.WMSLayerCapability> stack = new Stack<WMSProvider.WMSLayerCapability>();
	    String curretnTitle = "";
	    for (int i = 0; i < layersComplete.size(); i++)
	    {
	    	WMSProvider.WMSLayerCapability layer = layersComplete.get(i);
	    	// A top-level layer starts a new chain; its own title stays unchanged and becomes the
	    	// path prefix.
	    	if (layer.m_iParent == -1)
	    	{
	    		while (!stack.isEmpty())
	    		{
	    			stack.pop();
	    		}
	    		curretnTitle = layer.m_csTitle;
	    		stack.push(layer);
	    	}
	    	else
	    		if (layer.m_iParent == i - 1)
	    		{
	    			stack.push(layer);
	    			curretnTitle += "\\" + layer.m_csTitle;
		    		layer.m_csTitle = curretnTitle;
	    		}
	    		else 
	    			if (layer.m_iParent < i - 1)
	    			{
	    				while (stack.peek().index != layer.m_iParent)
	    				{
	    					stack.pop();
	    					curretnTitle = stack.peek().m_csTitle;
	    				}
	    				curretnTitle += "\\" + layer.m_csTitle;
	    	    		layer.m_csTitle = curretnTitle;
    					stack.push(layer);
	    			}
	    }
  }
  
  /**
   * Handles only versions "1.3.0" and "1.1.1"; any other value returns an empty LayersInfo. Throws
   * an Exception when retrieval fails. The formats argument is an output: its contents are
   * replaced with the GetMap formats.
   */
  public static LayersInfo getLayersComplete(String url, String crs, 
		  List<String> formats, String version) throws Exception
  {
	  LayersInfo layersInfo = new LayersInfo();
	    WMSProvider m_pWmsProvider = new WMSProvider(url);	    
	    if (version.equals("1.3.0"))
	    {
		    boolean bRC = m_pWmsProvider.RetrieveCapabilities("1.3.0");
		    if (bRC)
		    {
		    	layersInfo.layers = m_pWmsProvider.LayerCapabilityArr();
		    	layersInfo.wmsVersion = "1.3.0";
		    	// The provider is new and never reset, so null means the server gave no
		    	// OnlineResource, and the given URL is used instead.
		    	layersInfo.wmsMapURL = m_pWmsProvider.GetMapCapability().
		    			m_csGetOnlineResourceXlinkHref == null? url :
		    				m_pWmsProvider.GetMapCapability().
		    			m_csGetOnlineResourceXlinkHref;
		    	layersInfo.wmsFeatureInfoURL = m_pWmsProvider.GetFeatureInfoCapability().
		    			m_csGetOnlineResourceXlinkHref == null? url :
		    				m_pWmsProvider.GetFeatureInfoCapability().
		    			m_csGetOnlineResourceXlinkHref;
		    	String format = "";
		    	List<String> formatsInfo = m_pWmsProvider.GetFeatureInfoCapability().m_formatArr;
		    	// Picks the info format: text/html wins at once, text/plain replaces any earlier
		    	// choice, otherwise the first other format is kept.
		    	// ["application/xml","text/plain","text/html"] ends as "text/html"; ["A","B"]
		    	// gives "a".
		    	for (int i = 0; i < formatsInfo.size(); i++)
		    	{
		    		if (formatsInfo.get(i).trim().toLowerCase().equals("text/html"))
		    		{
		    			format = "text/html";
		    			break;
		    		}
		    		else 
		    			if (formatsInfo.get(i).trim().toLowerCase().equals("text/plain"))
		    			{
		    				format = "text/plain";
		    			}
		    			else
		    				if (format.length() == 0)
		    				{
		    					format = formatsInfo.get(i).trim().toLowerCase();
		    				}
		    				
		    	}
		    	layersInfo.wmsFeatureInfoFormat = format;
		    	// The image format is fixed to PNG whatever GetMap formats the server lists.
		    	layersInfo.imageFormat = "image/png";
		    	formats.clear();
		    	formats.addAll(m_pWmsProvider.m_getMapCapability.m_formatArr);
		    	return layersInfo;
		    }	    
		    else 
		    {
		    	throw new Exception("Błędny adres serwisu WMS");
		    }
	    }
	    else 
	    	if (version.equals("1.1.1"))
	    	{
	    		// Same steps as the 1.3.0 branch, but requests version 1.1.1 from a new provider.
	    		m_pWmsProvider = new WMSProvider(url);	    
	    		boolean bRC = m_pWmsProvider.RetrieveCapabilities("1.1.1");
	    		if (bRC)
	    		{
	    			layersInfo.layers = m_pWmsProvider.LayerCapabilityArr();
	    			layersInfo.wmsVersion = "1.1.1";
			    	layersInfo.wmsMapURL = m_pWmsProvider.GetMapCapability().
			    			m_csGetOnlineResourceXlinkHref == null? url :
			    				m_pWmsProvider.GetMapCapability().
			    			m_csGetOnlineResourceXlinkHref;
			    	layersInfo.wmsFeatureInfoURL = m_pWmsProvider.GetFeatureInfoCapability().
			    			m_csGetOnlineResourceXlinkHref == null? url :
			    				m_pWmsProvider.GetFeatureInfoCapability().
			    			m_csGetOnlineResourceXlinkHref;
			    	String format = "";
			    	List<String> formatsInfo = m_pWmsProvider.GetFeatureInfoCapability().m_formatArr;
			    	for (int i = 0; i < formatsInfo.size(); i++)
			    	{
			    		if (formatsInfo.get(i).trim().toLowerCase().equals("text/html"))
			    		{
			    			format = "text/html";
			    			break;
			    		}
			    		else 
			    			if (formatsInfo.get(i).trim().toLowerCase().equals("text/plain"))
			    			{
			    				format = "text/plain";
			    			}
			    			else
			    				if (format.length() == 0)
			    				{
			    					format = formatsInfo.get(i).trim().toLowerCase();
			    				}
			    				
			    	}
			    	layersInfo.wmsFeatureInfoFormat = format;
			    	layersInfo.imageFormat = "image/png";
			    	formats.clear();
			    	formats.addAll(m_pWmsProvider.m_getMapCapability.m_formatArr);			    	
			    	return layersInfo;
		    	}
			    else 
			    {
			    	throw new Exception("Błędny adres serwisu WMS");
			    }
	    	}
	  return layersInfo;
  }

  /**
   * Exact, case-sensitive comparison against each CRS the layer lists, inherited ones included.
   */
  public static boolean containsCRS(WMSLayerCapability layer, String crs)
  {
	  boolean result = false;
	  for (int i = 0; i < layer.m_crsArr.size(); i++)
	  {
		  String crsValue = layer.m_crsArr.get(i);
		  if (crs.equals(crsValue))
		  {
			  result = true;
			  break;
		  }
	  }
	  return result;  
  }
  
  /**
   * Splits the screen into tiles of at most maxWidth by maxHeight pixels and returns the tile
   * holding the click. Full tiles keep the maximum size, while the last, partial column or row
   * extends only to the map box's edge on screen.
   */
  private static WMSTruncatedBox getBoundingBoxTruncated(int positionHorizontal, int positionVertical, int  maxWidthPixels, int maxHeightPixels, 
		  gim.wms.WMSBoundingBox currentBoundingBox, int onScreenClientWidth, int onScreenClientHeight, CoordinateTransform coordTrans)
	{
	  WMSTruncatedBox box = new WMSTruncatedBox();

		//bigger(left-down / right-up) matrix element;
		int boxIndexInWidth = -1;
		int boxesInWidthMax = -1;
		int boxIndexInHeight = -1;
		int boxesInHeightMax = -1;

		//no triling width for the current MBR;
		int clientWidthOffset = 0;
		//no triling height for the current MBR;
		int clientHeightOffset = 0;

		if (maxHeightPixels > 0 && maxWidthPixels > 0)
		{
			// Example: screen 1000 wide, max 400, click x=900: tile index 2, full tiles 2, offset
			// 800, position inside the tile 100.
			boxIndexInWidth = positionHorizontal / maxWidthPixels;
			boxesInWidthMax = onScreenClientWidth / maxWidthPixels;
			boxIndexInHeight = positionVertical / maxHeightPixels;
			boxesInHeightMax = onScreenClientHeight / maxHeightPixels;

			clientWidthOffset = maxWidthPixels * boxIndexInWidth;
			clientHeightOffset = maxHeightPixels * boxIndexInHeight;

			box.horizontalValue = positionHorizontal - clientWidthOffset;

			box.verticalValue = positionVertical - clientHeightOffset;

			// In that example 2 > 2 fails, so the width is the screen x of the box's maximum x
			// minus 800, for instance 1000 - 800 = 200. A click at x=500 gets index 1 and the full
			// width of 400.
			if ((boxesInWidthMax > boxIndexInWidth) && (onScreenClientWidth >= maxWidthPixels))
			{
				box.truncatedWidth = maxWidthPixels;
			}
			else
			{
                Point2D.Double pointOnScreen = new Point2D.Double();
                coordTrans.transform(new Point2D.Double(currentBoundingBox.getMaxX(),
                		currentBoundingBox.getMinY()), pointOnScreen);
                
				box.truncatedWidth = (int) pointOnScreen.x -  clientWidthOffset;
			}

			if ((boxesInHeightMax > boxIndexInHeight) && (onScreenClientHeight >= maxHeightPixels))
			{
				box.truncatedHeight = maxHeightPixels;
			}
			else
			{
                // The partial height is measured to the screen y of the box's (minX, minY) corner,
                // less the tile's top offset.
                Point2D.Double pointOnScreen = new Point2D.Double();
                coordTrans.transform(new Point2D.Double(currentBoundingBox.getMinX(),
                		currentBoundingBox.getMinY()), pointOnScreen);
				box.truncatedHeight = (int) pointOnScreen.y - clientHeightOffset;
			}
			
			// Converts the tile's pixel rectangle back to map coordinates, and the input box's SRS
			// is copied onto the result.
			double[] coors = coordTrans.calcCoorsXY(new double[]{clientWidthOffset, 
					clientHeightOffset, clientWidthOffset + box.truncatedWidth, 
				clientHeightOffset + box.truncatedHeight});
		
			box.truncatedBoundingBox = new gim.wms.WMSBoundingBox(coors[0], 
				coors[3], coors[2], coors[1]);
			box.truncatedBoundingBox.setSRS(currentBoundingBox.getSRS());
		}
		else
		{
			// With no positive size limit, the whole screen is one tile: the click position and
			// the input box are used unchanged.
			box.horizontalValue = positionHorizontal;
			box.verticalValue = positionVertical;
			box.truncatedWidth = onScreenClientWidth;
			box.truncatedHeight = onScreenClientHeight;
			box.truncatedBoundingBox = currentBoundingBox;
		}
		return box;
	}
  
  /**
   * Returns the GetMap href when one was parsed, otherwise the original URL; after
   * ResetCapabilities the href is "" and is returned as it is.
   */
  public String GetMapUrl()
  {
	  return GetMapCapability().m_csGetOnlineResourceXlinkHref == null? m_csUrl : 
		  GetMapCapability().m_csGetOnlineResourceXlinkHref;
  }
}
