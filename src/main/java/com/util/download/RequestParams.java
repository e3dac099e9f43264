/*
 * Describes a request's method, content type, parameters and Range start offset.
 */
package com.util.download;

import java.util.Map;

public interface RequestParams {

    String getContentType();

    Map<String,String> getParams();

    HTTPMethod getMethod();

    long getBytes();
}
