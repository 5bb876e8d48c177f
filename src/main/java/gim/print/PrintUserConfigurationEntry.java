package gim.print;

/**
 * Encja danych u¿ytkownika do konfiguracji
 * <p>
 * Przykladowe wywolanie: new PrintUserConfigurationEntry("FRAME01","MapScale","10:000","10:500").
 * <p>
 * Dla symbolu: new PrintUserConfigurationEntry("FRAME01","SYMBOL5").
 * <p>
 * 
 * Wyrazenie {@code value} oraz {@code predefinedValue} niezbedne aby np.
 * zbudowac odpowiednie pytanie dla uzytkownika pytanie o zmiane wyrazenia.
 */
public class PrintUserConfigurationEntry {
	/**
	 * Nazwa frame do ktorego przypisuje mi sie wyrazenie
	 */
	private String frameName;

	/**
	 * Nazwa pod ktora jest opisane jakie wyrazenie jest wymagane.
	 */
	private String descriptionName;

	/**
	 * defaultowe wyrazenie dla danego frame
	 */
	private String defaultValue;

	/**
	 * Wprowadzone przez usera wyrazenie dla danego frame
	 */
	private String value;

	/**
	 * Okresla czy wyrazenie {@code value} jest symbolem.
	 * <p>
	 * Jesli symbol = true to {@code descriptionName} oraz
	 * {@code predefinedValue} beda ustawione na null
	 */
	private boolean symbol;

	/**
	 * Non-symbol entry. predefinedValue is kept in the defaultValue field.
	 */
	public PrintUserConfigurationEntry(String frameName, String descriptionName, String predefinedValue, String value) {
		this(frameName, descriptionName, predefinedValue, value, false);
	}

	/**
	 * Symbol entry: descriptionName and predefinedValue are null, and symbol is true.
	 */
	public PrintUserConfigurationEntry(String frameName, String value) {
		this(frameName, null, null, value, true);
	}

	/**
	 * Both public constructors go through here, so every field is set through its setter.
	 */
	private PrintUserConfigurationEntry(String frameName, String descriptionName, String predefinedValue, String value, boolean isSymbol) {
		this.setFrameName(frameName);
		this.setDescriptionName(descriptionName);
		this.setPredefinedValue(predefinedValue);
		this.setValue(value);
		this.setSymbol(isSymbol);
	}

	public void setFrameName(String frameName) {
		this.frameName = frameName;
	}

	public String getFrameName() {
		return frameName;
	}

	public void setDescriptionName(String descriptionName) {
		this.descriptionName = descriptionName;
	}

	public String getDescriptionName() {
		return descriptionName;
	}

	/**
	 * The predefinedValue accessors read and write the defaultValue field.
	 */
	public void setPredefinedValue(String predefinedValue) {
		this.defaultValue = predefinedValue;
	}

	public String getPredefinedValue() {
		return defaultValue;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Setters do not enforce the symbol rule. Calling setSymbol(true) later keeps any existing
	 * description and predefined value.
	 */
	public void setSymbol(boolean isSymbol) {
		this.symbol = isSymbol;
	}

	public boolean isSymbol() {
		return symbol;
	}
}
