/*
 * Posts the registration fields url-encoded to the register endpoint and turns the plain-text
 * reply into either success or a NetworkException. The activity shows that exception's message to
 * the user, so the prefix handling below decides what the user reads.
 */
package com.norridex.net.auth;

import com.norridex.net.AbstractHttpRequest;
import com.norridex.ppm.AppConstants;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * Registers a new account. The server answers "ok" (or "1") on success and
 * "error-&lt;message&gt;" otherwise.
 */
public class RegistrationRequest extends AbstractHttpRequest<Void> {
    private static final String ERROR_PREFIX = "error-";

    private Map<String, String> params;

    public RegistrationRequest(Map<String, String> params) {
        super(AppConstants.URL + AppConstants.ServerAppRegister);
        this.params = params;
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
                // Returns the caller's map itself, so whatever the map holds when the request runs
                // is what gets posted.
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
        String response = decodeString(entity).trim();

        // The reply is trimmed first, so trailing newlines don't defeat the checks. For example,
        // "Error-Email taken" becomes the message "Email taken": the prefix is matched
        // case-insensitively but cut from the original text. An empty reply throws with an empty
        // message.
        if (!"ok".equalsIgnoreCase(response) && !"1".equals(response)) {
            throw new NetworkException(response.toLowerCase().startsWith(ERROR_PREFIX)
                    ? response.substring(ERROR_PREFIX.length())
                    : response);
        }
    }

}
