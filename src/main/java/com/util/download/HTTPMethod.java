/*
 * Maps each HTTP verb to a new Apache HttpClient request object. Every constant overrides
 * apacheInstance to return a new, unconfigured HttpGet, HttpPut, HttpPost or HttpDelete, whose URI
 * and body are set elsewhere.
 */
package com.util.download;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

public enum HTTPMethod {
    GET {
        @Override
        HttpRequestBase apacheInstance() {
            return new HttpGet();
        }
    },
    PUT {
        @Override
        HttpRequestBase apacheInstance() {
            return new HttpPut();
        }
    },
    POST {
        @Override
        HttpRequestBase apacheInstance() {
            return new HttpPost();
        }
    },
    DELETE {
        @Override
        HttpRequestBase apacheInstance() {
            return new HttpDelete();
        }
    };

    /**
     * The method is package-private, so only code in this package can create the request objects.
     */
    abstract HttpRequestBase apacheInstance();
}
