/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.util.download;

public class StorageNotAvailabeException extends RuntimeException {

    public StorageNotAvailabeException(String detailMessage) {
        super(detailMessage);
    }
}
