/*
 * Sends an email address as a form POST to start a password reset, with no signature or client ID.
 * The request yields no value, so a call succeeds only by returning without an exception. As with
 * the password change, any body other than a case-insensitive "success" becomes a NetworkException
 * carrying the server's text.
 */
package com.norridex.net.auth;

import android.text.TextUtils;

import com.norridex.net.AbstractHttpRequest;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

public class ForgetPasswordRequest extends AbstractHttpRequest<Void> {
    private String email;

    public ForgetPasswordRequest(String email) {
        super("http://api.example/ppmadmin/api/forgetpwd.php");
        this.email = email;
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
                // The email is the only parameter; it goes into the map exactly as the constructor
                // received it.
                params.put("email", email);
                return params;
            }

            @Override
            public HTTPMethod getMethod() {
                return HTTPMethod.POST;
            }

            @Override
            public long getBytes() {
                return 0;
            }
        };
    }

    @Override
    public void decodeEntity(HttpEntity entity, long bytes) throws NetworkException, IOException {
        String response = decodeString(entity);

        // setResult is never called, which fits the Void type; success is signalled only by
        // returning normally.
        if(TextUtils.isEmpty(response) || !"success".equals(response.toLowerCase())) {
            throw new NetworkException(response);
        }
    }

}
