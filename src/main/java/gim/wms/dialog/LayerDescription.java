package gim.wms.dialog;

import gim.core.Boundary;

/**
 * Opis warstwy WMS: nazwa, tytuł, stan (widoczna, aktywne Info) i dane serwera potrzebne do żądań
 *
 */
public class LayerDescription {

	/**
	 * Nazwa warstwy na serwerze
	 */
	private String name;

	/**
	 * Tytuł warstwy (wyświetlany w tabeli)
	 */
	private String description;

	/**
	 * Warstwa widoczna
	 */
	private boolean active;

	/**
	 * Aktywne Info (GetFeatureInfo) dla warstwy
	 */
	private boolean queryableActive;

	/**
	 * Wymiary warstwy
	 */
	private Boundary boundary;

	/**
	 * Maksymalna szerokość obrazu
	 */
	private int maxWidth;

	/**
	 * Maksymalna wysokość obrazu
	 */
	private int maxHeight;

	/**
	 * Pozycja warstwy na liście (od 1)
	 */
	public long index;

	/**
	 * Nazwy wszystkich warstw serwera z informacją (queryable), rozdzielone przecinkami
	 */
	public String allQueryableLayers;

	/**
	 * Format obrazu
	 */
	public String imageFormat;

	/**
	 * URL do mapy WMS
	 */
	public String wmsMapURL;

	/**
	 * URL do informacji WMS
	 */
	public String wmsFeatureInfoURL;

	/**
	 * Format informacji WMS np. text/html
	 */
	public String wmsFeatureInfoFormat;

	public LayerDescription(String name, String description, String wmsMapURL, String wmsFeatureInfoURL,
			String wmsFeatureInfoFormat, String allQueryableLayers, String imageFormat, boolean active,
			boolean queryableActive, Boundary boundary, int maxWidth, int maxHeight, long index) {
		this.name = name;
		this.description = description;
		this.wmsMapURL = wmsMapURL;
		this.wmsFeatureInfoURL = wmsFeatureInfoURL;
		this.wmsFeatureInfoFormat = wmsFeatureInfoFormat;
		this.allQueryableLayers = allQueryableLayers;
		this.imageFormat = imageFormat;
		this.active = active;
		this.queryableActive = queryableActive;
		this.boundary = boundary;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.index = index;
	}

	/**
	 * Warstwa odczytana z dokumentu: bez danych serwera, wymiarów i limitów obrazu
	 */
	public LayerDescription(String name, String description, boolean active, boolean queryableActive, long index) {
		this(name, description, null, null, null, null, null, active, queryableActive, null, 0, 0, index);
	}

	/**
	 * Kopia (boundary jest wspólne)
	 */
	public LayerDescription(LayerDescription l) {
		this(l.name, l.description, l.wmsMapURL, l.wmsFeatureInfoURL, l.wmsFeatureInfoFormat, l.allQueryableLayers,
				l.imageFormat, l.active, l.queryableActive, l.boundary, l.maxWidth, l.maxHeight, l.index);
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Boundary getBoundary() {
		return boundary;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isQueryableActive() {
		return queryableActive;
	}

	public void setQueryableActive(boolean queryableActive) {
		this.queryableActive = queryableActive;
	}
}
