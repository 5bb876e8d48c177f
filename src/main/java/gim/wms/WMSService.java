package gim.wms;

import java.util.List;

/**
 * Dane Ogólne usługi WMS
 *
 */
public class WMSService extends WMSCommon {

	/**
	 * Dane kontatkowe
	 */
	private Object contactInformation;

	/**
	 * Opłaty związane z usługą WMS
	 */
	private String fees;

	/**
	 * Ograniczenia dostępu usługi WMS
	 */
	private String accessConstraints;

	/**
	 * Utwórz pusty zbiór metadanych
	 */
	public WMSService() {
		// All nine values are null, including the keyword and SRS lists passed to WMSCommon, so
		// callers must check for null before iterating them.
		this(null, null, null, null, null, null, null, null, null);
	}

	/**
	 * Tworzy zestaw metadanych z podaną wartością
	 *
	 * @param name                nazwa usługi WMS
	 * @param title               Tytuł usługi WMS
	 * @param abstr               opis usługi WMS
	 * @param keywordsList        lista słów kluczowych
	 * @param srs                 lista powinna zawierać systemy SRS
	 * @param onlineResources     obsługiwane zasoby online
	 * @param contactInformation  dane adresowe
	 * @param fees                opłat
	 * @param accessConstraints   ograniczenia dostępu
	 */
	public WMSService(final String name, final String title, final String abstr, //
					final List<String> keywordsList, final List<String> srs, //
					final WMSOnlineResource onlineResources, //
					final Object contactInformation, final String fees, final String accessConstraints) {

		// Common metadata goes to WMSCommon; only contact data, fees and access constraints are
		// held here.
		super(name, title, abstr, keywordsList, srs, onlineResources);
		// Contact information is kept as an untyped Object exactly as given, so callers must know
		// its real type before casting.
		this.contactInformation = contactInformation;
		this.fees = fees;
		this.accessConstraints = accessConstraints;
	}

	/**
	 * Pobiera dane kontaktowe
	 *
	 * @return dane kontaktaowe
	 */
	public Object getContactInformation() {
		return contactInformation;
	}

	/**
	 * Ustaw dane kontaktowe
	 *
	 * @param contactInformation
	 */
	public void setContactInformation(final Object contactInformation) {
		this.contactInformation = contactInformation;
	}

	/**
	 * Pobiera opłaty dla bieżącej usługi WMS
	 *
	 * @return fees
	 */
	public String getFees() {
		return fees;
	}

	/**
	 * Ustaw opłaty dla bieżącej  usługi WMS
	 *
	 * @param fees zawiera  ciąg opłat
	 */
	public void setFees(final String fees) {
		this.fees = fees;
	}

	/**
	 * Pobiera ograniczenia dostępu bieżącej usługi WMS
	 *
	 * @return AccessConstraints
	 */
	public String getAccessConstraints() {
		return accessConstraints;
	}

	/**
	 * Ustaw ograniczenia dotępu dla bieżącej usługi WMS
	 *
	 * @param accessConstraints zawiera ciąg ograniczeń dostępu
	 */
	public void setAccessConstraints(final String accessConstraints) {
		this.accessConstraints = accessConstraints;
	}

}
