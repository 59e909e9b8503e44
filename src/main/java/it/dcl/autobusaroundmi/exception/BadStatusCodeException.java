/*
 * Checked exception that only carries a message; the waiting-time task below just prints its stack
 * trace.
 */
package it.dcl.autobusaroundmi.exception;

public class BadStatusCodeException extends Exception {

	private static final long serialVersionUID = 5051015514898732319L;

	public BadStatusCodeException(String message) {
        super(message);
    }
}
