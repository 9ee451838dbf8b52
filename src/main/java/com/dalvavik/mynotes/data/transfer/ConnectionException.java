/*
 * A ServerErrorException subtype, and so also an IOException, with no added state; callers
 * catching either parent also catch it.
 */
package com.dalvavik.mynotes.data.transfer;

public class ConnectionException extends ServerErrorException {
	public ConnectionException() {
	}

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConnectionException(Throwable cause) {
		super(cause);
	}
}
