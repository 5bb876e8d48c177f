package gim.tools;

import java.util.EventListener;

/**
 * Interfejs o charakterze wewnêtrznym zapewniaj¹cy mo¿liwoœæ komunikowania
 * siê klas zwi¹zanych z wydrukiem.
 */
public interface PrintSettingsListener extends EventListener {
	
	/**
	 * Metoda wywo³ywana w sytuacji zmiany którejkolwiek
	 * z wartoœci wygl¹du arkusza wydruku.
	 * 
	 * @param evt Zdarzenie opakowuj¹ce koordynaty zwi¹zane z arkuszem
	 * wydruków.
	 *  
	 * @param isViewModified - mozliwe wartoœci TRUE i FALSE
	 */
	void printSettingsChanged(PrintSettingsEvent evt, boolean isViewModified);

}
