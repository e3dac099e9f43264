/*
 * Shared base for push registration: a subclass supplies only the URL, and this class posts the
 * user ID and registration ID as a form and checks the plain-text reply. The request carries no
 * result value, so success shows only as decodeEntity returning without an exception.
 */
package com.norridex.net.magazines;

import android.util.Log;

import com.norridex.net.AbstractHttpRequest;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.jetbrains.annotations.NotNull;

public abstract class PushRegistrationRequest extends AbstractHttpRequest<Void> {

    private static final String LOG_TAG = PushRegistrationRequest.class.getName();
    private String userId;
    private String regId;

    public PushRegistrationRequest(@NotNull String url, String userId, String regId) {
        super(url);
        this.userId = userId;
        this.regId = regId;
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

                // The fixed update=userid_regid field goes out with every registration, alongside
                // the two IDs given to the constructor.
                params.put("update", "userid_regid");
                params.put("user_id", userId);
                params.put("reg_id", regId);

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
        String result;

        result = decodeString(e);

        Log.d(LOG_TAG, "[decodeEntity]: called. Result=" + result);

        // The comparison ignores case, so "OK" and "ok" both pass. Any other body, an empty one
        // included, fails with that body quoted in the message.
        if (!"ok".equalsIgnoreCase(result)) {
            throw new NetworkException("The result from server is not 'OK': " + result);
        }
    }
}
