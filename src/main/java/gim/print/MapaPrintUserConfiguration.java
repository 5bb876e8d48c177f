package gim.print;

import java.util.List;

/**
 * Konfiguracja użytkownika dla drukowania z Mapy; metody nie są zaimplementowane.
 */
@Deprecated
public class MapaPrintUserConfiguration implements PrintUserConfiguration {
	@Override
	public List<PrintUserConfigurationEntry> getFrameData() {
		// Returns null, not an empty list. Callers must check for it.
		return null;
	}

	@Override
	public void setFrameData(String frameName, List<PrintUserConfigurationEntry> entries) {
	}
}
