/*
 * Sends a logout call carrying the account email and the device MAC as GET parameters. It extends
 * the raw AbstractHttpRequest type. Its decodeEntity has an empty body, so nothing from the
 * response is read and no result is set.
 */
package com.norridex.net.auth;

import com.norridex.net.AbstractHttpRequest;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

public class LogoutRequest extends AbstractHttpRequest {
    private String email;
    private String deviceMac;

    /**
     * Both values are stored as given and read again only when getParams builds the map.
     */
    public LogoutRequest(String email, String deviceMac) {
        super("http://api.example/ppmadmin/api/logout.php");

        this.email = email;
        this.deviceMac = deviceMac;
    }

    @Override
    public RequestParams getRequestParams() {
        return new RequestParams() {

            @Override
            public String getContentType() {
                return "text/plain";
            }

            @Override
            public Map<String, String> getParams() {
                // The server receives the keys "email" and "deviceMac" exactly as spelled here.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("deviceMac", deviceMac);
                return params;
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
    public void decodeEntity(HttpEntity entity, long bytes) throws NetworkException, IOException {

    }

}
