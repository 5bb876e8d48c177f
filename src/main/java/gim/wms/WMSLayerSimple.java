package gim.wms;

import gim.core.Boundary;

/**
 * Prosta klasa, która opisuje Warstwy
 *
 */
public class WMSLayerSimple {

	/**
	 * nazwa warstwy
	 */
	public String name;

	/**
	 * tytu warstwy
	 */
	public String title;

	/**
	 * ukad współrzdnych używany w warstwie
	 */
	public String coordinateSystem;

	/**
	 * wymiary warstwy
	 */
	public Boundary boundary;

	/**
	 * maksymalna szeroko żdanego obrazu
	 */
	public int maxWidth;

	/**
	 * maksymalna wysoko żdanego obrazu
	 */
	public int maxHeight;

	/**
	 * wersja WMS
	 */
	public String wmsVersion;

	/**
	 * URL do mapy WMS
	 */
	public String wmsMapURL;

	/**
	 * URL do informacji WMS
	 */
	public String wmsFeatureInfoURL;

	/**
	 * format informacji WMS np. Text, HTML ..
	 */
	public String wmsFeatureInfoFormat;

	/**
	 * Nazwa aktywnej warstwy
	 */
	public String queryableLayers;

	/**
	 * formatu obrazu warstwy
	 */
	public String imageFormat;

	/**
	 * Tworzy simple WMS Layer
	 */
	public WMSLayerSimple(final String name, final String title, final String coordinateSystem, final String wmsVersion,
			final String wmsMapURL, final String wmsFeatureInfoURL, final String wmsFeatureInfoFormat,
			final String queryableLayers, final String imageFormat, final Boundary boundary, final int maxWidth, final int maxHeight) {
		// The argument order differs from the field order: boundary and the two size limits come
		// last.
		this.name = name;
		this.title = title;
		this.coordinateSystem = coordinateSystem;
		this.boundary = boundary;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.wmsVersion = wmsVersion;
		this.wmsMapURL = wmsMapURL;
		this.wmsFeatureInfoURL = wmsFeatureInfoURL;
		this.wmsFeatureInfoFormat = wmsFeatureInfoFormat;
		this.queryableLayers = queryableLayers;
		// All fields are public and mutable, so values set here can be overwritten directly by any
		// caller.
		this.imageFormat = imageFormat;
	}

	/**
	 * @deprecated Tworzy pusty WMS layer
	 */
	@Deprecated
	public WMSLayerSimple() {
	}

	@Override
	public String toString() {
		// Ends with a newline so that a list of layers prints one per line; the feature info
		// format and queryable layers are not included.
		return "WMSLayerSimple [boundary=" + boundary + ", coordinateSystem=" + coordinateSystem + ", imageFormat=" + imageFormat
				+ ", maxHeight=" + maxHeight + ", maxWidth=" + maxWidth + ", name=" + name + ", title=" + title
				+ ", wmsFeatureInfoURL=" + wmsFeatureInfoURL + ", wmsMapURL=" + wmsMapURL + ", wmsVersion=" + wmsVersion
				+ "]\n";
	}

}
