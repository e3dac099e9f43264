/*
 * Closes a stream quietly by delegating to IOUtils.closeStream, so finally blocks need no
 * try/catch of their own.
 */
package com.norridex.ppm.util;

import com.util.download.IOUtils;

import java.io.Closeable;

public class StreamUtils {

    /**
     * Null-safe; close failures are swallowed.
     */
    public static void close(Closeable stream) {
        IOUtils.closeStream(stream);
    }
}
