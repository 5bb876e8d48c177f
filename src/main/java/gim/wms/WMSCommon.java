package gim.wms;

import java.util.List;

/**
 * Metadane wspólne usługi WMS i warstwy WMS
 *
 */
public class WMSCommon {

	/**
	 * Nazwa
	 */
	private String name;

	/**
	 * Tytuł
	 */
	private String title;

	/**
	 * Opis
	 */
	private String abstr;

	/**
	 * Lista słów kluczowych
	 */
	private List<String> keywordsList;

	/**
	 * Lista systemów SRS
	 */
	private List<String> srs;

	/**
	 * Zasób online
	 */
	private WMSOnlineResource onlineResource;

	/**
	 * Tworzy metadane z podanymi wartościami
	 *
	 * @param name            nazwa
	 * @param title           tytuł
	 * @param abstr           opis
	 * @param keywordsList    lista słów kluczowych
	 * @param srs             lista SRS
	 * @param onlineResource  zasób online
	 */
	public WMSCommon(final String name, final String title, final String abstr, final List<String> keywordsList,
					final List<String> srs, final WMSOnlineResource onlineResource) {
		this.name = name;
		this.title = title;
		this.abstr = abstr;
		this.keywordsList = keywordsList;
		this.srs = srs;
		this.onlineResource = onlineResource;
	}

	@Override
	public String toString() {
		// No class name or brackets: WMSLayer wraps this in its own.
		return "name=" + name + ", title=" + title + ", abstract=" + abstr + ", keywords=" + keywordsList + //
				", srs=" + srs + ", onlineResource=" + onlineResource;
	}
}
