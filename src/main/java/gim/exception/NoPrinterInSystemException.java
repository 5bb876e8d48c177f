/*
 * Checked exception that only carries a detail message.
 */
package gim.exception;

/**
 * Extends Exception directly, so handlers catching GIMException do not catch it.
 */
public class NoPrinterInSystemException extends Exception {
	public NoPrinterInSystemException(String msg) {
		super(msg);
	}
}
