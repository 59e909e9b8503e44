/*
 * Checked exception with no message constructor; the waiting-time task maps it to
 * INDICATORE_ASSENTE.
 */
package it.dcl.autobusaroundmi.exception;

public class StopWithNoWaitingTimeException extends Exception {

	private static final long serialVersionUID = -741426584768635996L;
}
