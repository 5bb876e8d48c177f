/*
 * Checked exception that adds nothing to Exception: each of its four constructors passes its
 * arguments straight to the matching superclass constructor, so it holds no state.
 */
package gim.db.exception;

public class JarOlderThanDbCanNotDownGrade extends Exception {


    public JarOlderThanDbCanNotDownGrade() {
        super();
    }

    public JarOlderThanDbCanNotDownGrade(String message, Throwable cause) {
        super(message, cause);
    }

    public JarOlderThanDbCanNotDownGrade(String message) {
        super(message);
    }

    public JarOlderThanDbCanNotDownGrade(Throwable cause) {
        super(cause);
    }
}
