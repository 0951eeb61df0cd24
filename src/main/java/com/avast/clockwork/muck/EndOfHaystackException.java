/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.avast.clockwork.muck;

public class EndOfHaystackException extends RuntimeException {

	private static final long serialVersionUID = -5085032154724041198L;

	public EndOfHaystackException( final String msg ) {
		super( msg );
	}
}
