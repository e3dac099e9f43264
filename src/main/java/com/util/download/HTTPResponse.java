/*
 * Declares a handler that turns a server entity into an answer and reports size and chunks to a
 * listener.
 */
package com.util.download;

import org.apache.http.HttpEntity;

public interface HTTPResponse<T> {

    T getAnswer();

    void proceedServerResponse(HttpEntity entity, boolean resume) throws NetworkException;

    void setDownloadListener(HTTPResponse.DownloadListener downloadListener);

    public interface DownloadListener {
        public void setSize(long size);

        public void onChunkLoaded(byte[] buffer);
    }
}
