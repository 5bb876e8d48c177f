package gim.util;

/**
 * Maps line and symbol names onto a default: the names registered as "default behaviour" resolve
 * to the default line or symbol, any other name stays as it is.
 */
public interface Strategy {

	String getLineName(String v);

	String getSymbolName(String v);

	void addLineDefaultBehaviour(String value);

	void addSymbolDefaultBehaviour(String value);

	void removeLineDefaultBehaviour(String value);

	void removeSymbolDefaultBehaviour(String value);

	boolean isConvertedToDefaultLine(String value);

	boolean isConvertedToDefaultSymbol(String value);

	void setDefaultLine(String value);

	void setDefaultSymbol(String value);

	String getDefaultLine();

	String getDefaultSymbol();
}
