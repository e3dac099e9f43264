/*
 * NetworkException subtype thrown when the server answers 416 to a Range request.
 */
package com.util.download;

public class RangeNotSupportedException extends NetworkException {

    public RangeNotSupportedException(String detailMessage) {
        super(detailMessage);
    }
}
