package gim.exception;

/**
 * Exception to indicate that there was a problem writing to a file.
 */
public class CantWriteFileException extends GIMException {
  private static final long serialVersionUID = 18221802930961845L;
  /**
   * Default constructor.
   * 
   * @param message the detail message of this exception
   */
  public CantWriteFileException(String message) {
    // Checked exception; a catch of GIMException also handles write failures.
    super(message);
  }
}
