/*
 * Base for pointer-driven selection tools. Subclasses implement five shape callbacks that take
 * coordinates and a FlaggedBoundary, plus queries and a reset for their tag state. The class keeps
 * the TagStackControl used to add and remove tools. A static block looks up the five callbacks by
 * name once, so callers can invoke them reflectively through the public Method fields. isDragged
 * is a shared static flag that this class only initialises.
 */
package gim.tools;

import gim.core.FlaggedBoundary;
import gim.core.TagStackControl;
import gim.util.JavaToCError;
import gim.util.TagStackControlGIM;

import java.lang.reflect.Method;
import java.util.EventListener;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SelectionControlListener implements EventListener {

	private TagStackControl tagStackControl;

	public SelectionControlListener(TagStackControl tagStackControl) {
		this.tagStackControl = tagStackControl;
	}

	public abstract boolean shapeChanged(double x, double y, FlaggedBoundary boundary);

	public abstract boolean shapeModified(double x, double y, FlaggedBoundary boundary);

	public abstract boolean shapeBlocked(double x, double y, FlaggedBoundary boundary);

	public abstract boolean shapeEntered(double x, double y, FlaggedBoundary boundary);

	public abstract boolean shapeExited(double x, double y, FlaggedBoundary boundary);

	public abstract boolean isTagDefined();

	public abstract void resetTagShape();

	private static final Logger log = Logger.getLogger(SelectionControlListener.class.getPackage().getName());

	/**
	 * Metody obs³ugi kszta³tu pobierane refleksyjnie po nazwie.
	 */
	public static Method methodShapeChanged = null;
	public static Method methodShapeModified = null;
	public static Method methodShapeBlocked = null;
	public static Method methodShapeEntered = null;
	public static Method methodShapeExited = null;
	public static boolean isDragged = false;

	static {
		// The argument types must match the abstract signatures exactly. If one lookup fails, that
		// field and those after it stay null, and the failure is only logged at CONFIG level.
		try {
			Class argumentTypeTemp[] = { double.class, double.class, FlaggedBoundary.class };
			methodShapeChanged = SelectionControlListener.class.getMethod("shapeChanged", argumentTypeTemp);
			methodShapeModified = SelectionControlListener.class.getMethod("shapeModified", argumentTypeTemp);
			methodShapeBlocked = SelectionControlListener.class.getMethod("shapeBlocked", argumentTypeTemp);
			methodShapeEntered = SelectionControlListener.class.getMethod("shapeEntered", argumentTypeTemp);
			methodShapeExited = SelectionControlListener.class.getMethod("shapeExited", argumentTypeTemp);
		} catch (NoSuchMethodException nsme) {
			log.log(Level.CONFIG, "Podana metoda nie istnieje", nsme);
		}
	}

	/**
	 * true - highlight objects jest aktywne.
	 */
	public boolean isHighlightingObjects() {
		return false;
	};

	/**
	 * Usuwa narzêdzie ze stosu narzêdzi.
	 * <p>
	 * zwraca obiekt {@link JavaToCError} informuj¹cy o ewentualnym b³êdzie.
	 */
	protected JavaToCError selfDeactivation() {

		// On success the default JavaToCError is returned. On failure the error carries code 1,
		// the message and the cause.
		JavaToCError error = new JavaToCError();

		try {
			// Passes the runtime class of the tool rather than the instance itself.
			tagStackControl.remove(this.getClass());
		} catch (Exception anyE) {
			String errorMsg = "B\u0142\u0105d podczas zamykania narz\u0119dzia.";
			error = new JavaToCError(1, errorMsg, anyE.getMessage(), anyE);
			log.log(Level.CONFIG, errorMsg, anyE);
		}
		return error;
	}

	public boolean isActive(TagStackControl tagStack) {
		// Identity comparison: true only when this exact object is on top of the given stack.
		return (tagStack.get() == this);
	}

	public void activate(TagStackControlGIM tagStack) {
		// Registers with the stack held since construction; the tagStack argument is not used.
		tagStackControl.addTagControlListener(this);
	}

	public void deactivate(TagStackControlGIM tagStack, SelectionControlListener newTag) {

		// Removes whichever listener is on top of the given stack, not necessarily this one, and
		// ignores newTag. An empty stack, where get returns null, does nothing.
		SelectionControlListener peeked= tagStack.get();
		if (peeked != null){
			tagStack.removeTagControlListener(peeked);
		}

	}

}
