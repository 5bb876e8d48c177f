package gim.exception;

/**
 * Exception to indicate that the input 3D polyhedron is invalid.
 */
public class InvalidPolyFace3D extends GIMException {
  private static final long serialVersionUID = -6654193834879562585L;
  /**
   * Default constructor.
   * 
   * @param message the detail message of this exception
   */
  public InvalidPolyFace3D(String message) {
    // Carries only a message; GIMException offers no constructor that takes a cause.
    super(message);
  }
}
