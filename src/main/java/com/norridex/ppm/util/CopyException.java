/*
 * IOException subtype that carries the reason a data move failed.
 */
package com.norridex.ppm.util;

import java.io.IOException;

public class CopyException extends IOException {
    public CopyException(String detailMessage) {
        super(detailMessage);
    }
}
