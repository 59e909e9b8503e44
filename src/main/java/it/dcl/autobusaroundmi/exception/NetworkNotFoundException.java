/*
 * Checked exception that only carries a message; the waiting-time task answers it with a
 * rate-limited network dialog.
 */
package it.dcl.autobusaroundmi.exception;

public class NetworkNotFoundException extends Exception {
	private static final long serialVersionUID = 2774794763662518641L;

	public  NetworkNotFoundException(String message){
        super(message);
    }

}
