package gim.wms;

import java.math.BigDecimal;

/**
 * Prostokąt ograniczający w układzie SRS, jak go podaje parametr BBOX żądania WMS
 *
 */
public class WMSBoundingBox {

	/**
	 * Układ współrzędnych
	 */
	private String srs;

	private double minX;
	private double minY;
	private double maxX;
	private double maxY;

	/**
	 * Tworzy prostokąt bez układu współrzędnych (ustawiany przez setSRS)
	 */
	public WMSBoundingBox(final double minX, final double minY, final double maxX, final double maxY) {
		this(null, minX, minY, maxX, maxY);
	}

	/**
	 * Tworzy prostokąt w podanym układzie współrzędnych
	 */
	public WMSBoundingBox(final String srs, final double minX, final double minY, final double maxX, final double maxY) {
		this.srs = srs;
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	public double getMinX() {
		return minX;
	}

	public double getMinY() {
		return minY;
	}

	public double getMaxX() {
		return maxX;
	}

	public double getMaxY() {
		return maxY;
	}

	public String getSRS() {
		return srs;
	}

	public void setSRS(final String srs) {
		this.srs = srs;
	}

	/**
	 * Wartość parametru BBOX żądania WMS
	 *
	 * @param version wersja WMS
	 * @return "minx,miny,maxx,maxy" dla 1.1.1, dla innych wersji osie zamienione: "miny,minx,maxy,maxx"
	 */
	public String toURLString(final String version) {
		// Every version but 1.1.1 takes the axis order of the CRS, y (northing) first for the map's
		// systems; SourceWMS.getMathBoundary swaps the server's boxes back by the same rule.
		if ("1.1.1".equals(version)) {
			return format(minX) + "," + format(minY) + "," + format(maxX) + "," + format(maxY);
		}
		return format(minY) + "," + format(minX) + "," + format(maxY) + "," + format(maxX);
	}

	/**
	 * Liczba z kropką dziesiętną, bez wykładnika
	 */
	private static String format(final double value) {
		return BigDecimal.valueOf(value).toPlainString();
	}
}
