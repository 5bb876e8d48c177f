package gim.print;

import java.util.List;

public interface PrintUserConfiguration {
	/**
	 * @return wszystkie wpisane przez u¿ytkownika zmienner
	 */
	public List<PrintUserConfigurationEntry> getFrameData();
	/**
	 * Callers should handle getFrameData returning null, as one implementation does.
	 */
	public void setFrameData(String frameName, List<PrintUserConfigurationEntry> entries);
}
