/*
 * Base of this exception chain: an IOException with no added state, so ConnectionException and
 * NoSubscriptionException also pass through IOException handlers.
 */
package com.dalvavik.mynotes.data.transfer;

import java.io.IOException;

public class ServerErrorException extends IOException {
	public ServerErrorException() {
	}

	public ServerErrorException(String message) {
		super(message);
	}

	public ServerErrorException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServerErrorException(Throwable cause) {
		super(cause);
	}
}
