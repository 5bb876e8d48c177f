package gim.wms;

/**
 * Zasób online WMS (adres xlink:href elementu OnlineResource)
 *
 */
public class WMSOnlineResource {

	/**
	 * Adres zasobu
	 */
	private String href;

	/**
	 * @param href adres zasobu
	 */
	public WMSOnlineResource(final String href) {
		this.href = href;
	}

	@Override
	public String toString() {
		return href;
	}
}
