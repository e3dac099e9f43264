/*
 * Checked exception for failed requests, carrying a message and optionally an IOException cause.
 */
package com.util.download;

import java.io.IOException;

public class NetworkException extends Exception {

    public NetworkException(String detailMessage) {
        super(detailMessage);
    }

    public NetworkException(String detailMessage, IOException cause) {
        super(detailMessage, cause);
    }
}
