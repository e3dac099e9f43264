/*
 * Posts a price and mo_data as a form, reads the XML reply into a TSelRedirect with Simple XML,
 * and returns it only when it holds a redirect URL. Any failure ends as a NetworkException,
 * whether it comes from the response stream, the XML mapping or a missing URL.
 */
package com.norridex.net.magazines;

import android.text.TextUtils;

import com.norridex.model.TSelRedirect;
import com.norridex.net.AbstractHttpRequest;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.simpleframework.xml.core.Persister;

public class TSelGetRedirectRequest extends AbstractHttpRequest<TSelRedirect> {

    private String mPrice;
    private String mMOData;

    public TSelGetRedirectRequest(String price, String moData) {
        super("https://api.store.example/tsel/mofinalppm.php");
        mPrice = price;
        mMOData = moData;
    }

    @Override
    public RequestParams getRequestParams() {
        return new RequestParams() {
            @Override
            public String getContentType() {
                return "application/x-www-form-urlencoded";
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("update", "geturl");
                params.put("price", mPrice);
                params.put("mo_data", mMOData);

                return params;
            }

            @Override
            public HTTPMethod getMethod() {
                return HTTPMethod.POST;
            }

            @Override
            public long getBytes() {
                return 0L;
            }
        };
    }

    @Override
    public void decodeEntity(HttpEntity e, long bytes) throws NetworkException, IOException {
        try {
            TSelRedirect result;

            result = new Persister().read(TSelRedirect.class, e.getContent());

            // An empty or absent redirect URL is an error. The server's own message is used for it
            // when present, and a fixed text otherwise.
            if (!TextUtils.isEmpty(result.getRedirectURL())) {
                setResult(result);
            } else {
                throw new NetworkException(TextUtils.isEmpty(result.getMessage())
                        ? "No redirect URL."
                        : result.getMessage());
            }
        } catch (Exception ex) {
            // Catching Exception also catches the NetworkException thrown just above. Only the
            // message is carried into the new exception, so callers still see the server text but
            // not the original cause.
            throw new NetworkException(ex.getMessage());
        }
    }
}
