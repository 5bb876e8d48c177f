package gim.exception;

/**
 * This class represents the signal that
 * layer node symbol was not found.
 */
public class NoSymbolFound extends GIMException {

	/**
	 * Unique ID used by serializer.
	 */
	private static final long serialVersionUID = -3734634388292818397L;
	/**
	 * Constructor with text description
	 * of the exception situation.
	 * @param message detailed message text
	 */
	public NoSymbolFound(String message) {
	   // Checked; callers handling GIMException also receive this when a layer node symbol is
	   // missing.
	   super(message);
	 }
	
	
}
