package gim.exception;

/**
 * Exception to indicate that a given object is not contained in a collection.
 */
public class NotFoundException extends GIMException {
  private static final long serialVersionUID = 18221802930961845L;

  /**
   * Default constructor.
   * 
   * @param message the detail message of this exception
   */
  public NotFoundException(String message) {
    // The message is the only detail carried; the missing object itself is not stored.
    super(message);
  }
}
