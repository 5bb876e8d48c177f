package gim.wms;

/**
 * Odpowiedź serwera WMS na żądanie GetFeatureInfo
 *
 */
public class FeatureInfo {

	/**
	 * Nazwa WMS-a, który odpowiedział
	 */
	private String wmsName;

	/**
	 * Treść odpowiedzi, jak ją przysłał serwer (pusta, gdy WMS nie ma warstw z informacją)
	 */
	private byte[] info;

	/**
	 * Format odpowiedzi (INFO_FORMAT), np. text/html
	 */
	private String format;

	public FeatureInfo(final String wmsName, final byte[] info, final String format) {
		this.wmsName = wmsName;
		this.info = info;
		this.format = format;
	}

	public String getWmsName() {
		return wmsName;
	}

	public byte[] getInfo() {
		return info;
	}

	public String getFormat() {
		return format;
	}
}
