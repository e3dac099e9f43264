/*
 * Checks a book's status for this client by POSTing the book id and client id as form fields and
 * turning the reply into a Boolean result. The whole reply is read as text. If it parses as a
 * number the result is true. Anything else sets the result false and is rethrown as a
 * NetworkException that carries the reply text.
 */
package com.norridex.net;

import android.content.Context;

import com.norridex.ppm.AppConstants;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

public class BalanceHttpRequest extends AbstractHttpRequest<Boolean> {
    private String bookId, clientId;


    public BalanceHttpRequest(Context context, String bookId) {
        super("http://admin-api.example/ppmadmin/api/check_status.php");
        this.bookId = bookId;
        // The client id is read once here, so the params built later always send the value current
        // at construction.
        this.clientId = AppConstants.getClientID(context);
    }

    @Override
    public RequestParams getRequestParams() {
        return new BalanceRequestParams();
    }

    @Override
    public void decodeEntity(HttpEntity e, long bytes) throws NetworkException, IOException {
        String response = decodeString(e);
        // A numeric response means success; anything else is an error message
        try {
            Double.parseDouble(response);
            setResult(true);
        } catch (NumberFormatException ex) {
            setResult(false);
            // The result is set to false before throwing, so getResult still gives a defined
            // answer after a failed check.
            throw new NetworkException(response);
        }
    }

    private class BalanceRequestParams implements RequestParams {

        @Override
        public String getContentType() {
            return "application/x-www-form-urlencoded";
        }

        @Override
        public Map<String, String> getParams() {
            Map<String, String> map = new HashMap<>();
            map.put("bid", bookId);
            map.put("cid", clientId);
            return map;
        }

        @Override
        public HTTPMethod getMethod() {
            return HTTPMethod.POST;
        }

        @Override
        public long getBytes() {
            return 0;
        }
    }
}
