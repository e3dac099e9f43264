package com.util.download;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.jetbrains.annotations.Nullable;

public interface HTTPRequest<T> {

    String getDestinationPath();

    String getDestinationHost();

    Integer getDestinationPort();

    String getDestinationScheme();

    RequestParams getRequestParams();

    /**
     * bytes receives the Range start offset the sender used; 0 means the whole body was
     * requested.
     */
    void decodeEntity(HttpEntity httpEntity, long bytes) throws NetworkException, IOException;

    @Nullable
    T getResult();

}
