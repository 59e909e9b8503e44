/*
 * Checked exception that only carries a message; the waiting-time task answers it with a
 * rate-limited error dialog.
 */
package it.dcl.autobusaroundmi.exception;

public class WaitingTimeException extends Exception {

	private static final long serialVersionUID = 4859390750112107829L;

	public WaitingTimeException(String message) {
        super(message);
    }
}
