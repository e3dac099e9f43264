/*
 * Base class for region lookups: it sends a GET with no parameters to a URL that the subclass
 * fixes, and reads the XML reply with Simple XML into the class that getResultClass returns.
 * Subclasses supply only the URL and the result class.
 */
package com.norridex.net.gramedia.cities;

import android.util.Log;

import com.norridex.net.AbstractHttpRequest;
import com.norridex.ppm.book_ordering.model.city.AbstractCities;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public abstract class AbstractCityRequest<T extends AbstractCities> extends
        AbstractHttpRequest<T> {

    private static final String LOG_TAG = AbstractCityRequest.class.getName();

    protected AbstractCityRequest(String url) {
        super(url);
    }

    @Override
    public RequestParams getRequestParams() {
        return new RequestParams() {

            @Override
            public String getContentType() {
                return "text/xml";
            }

            @Override
            public Map<String, String> getParams() {
                // Empty, because every input is encoded in the URL path by the subclass
                // constructors.
                return new HashMap<String, String>();
            }

            @Override
            public HTTPMethod getMethod() {
                return HTTPMethod.GET;
            }

            @Override
            public long getBytes() {
                return 0;
            }
        };
    }

    @Override
    public void decodeEntity(HttpEntity entity, long downloadedBytes) throws
            NetworkException, IOException {
        try {
            Serializer serializer = new Persister();
            // getResultClass is called at decode time; its class needs Simple XML mappings that
            // match the reply, or read throws.
            setResult(serializer.read(getResultClass(), entity.getContent()));
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            // Keeps the original message and cause, where ShippingCostRequest throws a fixed
            // message.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Must return the class bound to T, so the value passed to setResult has the declared result
     * type.
     */
    protected abstract Class<T> getResultClass();
}
