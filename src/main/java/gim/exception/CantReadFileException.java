package gim.exception;

/**
 * Exception to indicate that there was a problem reading from a file.
 */
public class CantReadFileException extends GIMException {
  /**
   * Sharing this UID with other exception classes causes no clash; serialization also checks the
   * class name.
   */
  private static final long serialVersionUID = 18221802930961845L;
  /**
   * Default constructor.
   * 
   * @param message the detail message of this exception
   */
  public CantReadFileException(String message) {
    super(message);
  }
}
