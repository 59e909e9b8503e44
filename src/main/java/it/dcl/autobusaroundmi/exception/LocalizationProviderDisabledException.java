/*
 * Checked exception that carries only a message and adds no state of its own.
 */
package it.dcl.autobusaroundmi.exception;

public class LocalizationProviderDisabledException extends Exception {

	private static final long serialVersionUID = 2519469228801551027L;

	public LocalizationProviderDisabledException(String message) {
        super(message);
    }

}
