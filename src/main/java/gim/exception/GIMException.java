package gim.exception;

/**
 * Root exception class for any GIM related exception.
 */
public class GIMException extends Exception {
  /**
   * Changing this value breaks deserialization of saved instances of this class and its
   * subclasses.
   */
  private static final long serialVersionUID = -1899193534324725991L;
  /**
   * Default constructor.
   * 
   * @param message the detail message of this exception
   */
  public GIMException(String message) {
    super(message);
  }
}
