/*
 * A ConnectionException subtype with no added state, so handlers for ConnectionException,
 * ServerErrorException or IOException also catch it.
 */
package com.dalvavik.mynotes.data.transfer;

public class NoSubscriptionException extends ConnectionException {
	public NoSubscriptionException() {
	}

	public NoSubscriptionException(String message) {
		super(message);
	}

	public NoSubscriptionException(String message, Throwable cause) {
		super(message, cause);
	}

	public NoSubscriptionException(Throwable cause) {
		super(cause);
	}
}
