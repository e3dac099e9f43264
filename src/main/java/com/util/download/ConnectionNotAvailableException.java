/*
 * Signals that no network connection is available, with a fixed message.
 */
package com.util.download;

public class ConnectionNotAvailableException extends NetworkException {

	public ConnectionNotAvailableException() {
		super("Connection is not available");
	}

}
