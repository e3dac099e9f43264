/*
 * Asks the server whether any books were added after a given time and yields true only when the
 * reply holds a non-empty "books" array. The time is formatted with the device's default time zone
 * and sent as "last_additions". Unlike the other list requests, a malformed reply is logged and
 * treated as "no new books" instead of throwing. The result is therefore always set to a non-null
 * Boolean.
 */
package com.norridex.net.gramedia;

import android.util.Log;

import com.norridex.net.AbstractHttpRequest;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckNewBooksRequest extends AbstractHttpRequest<Boolean> {
    private static final String LOG_TAG = CheckNewBooksRequest.class.getName();

    /**
     * One formatter instance is shared by all requests through this static field.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Date lastUpdateTime;

    public CheckNewBooksRequest(Date lastUpdateTime) {
        super("http://api.example/ppmadmin/change/credit_card.php");

        this.lastUpdateTime = lastUpdateTime;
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
                Map<String, String> params = new HashMap<String, String>();
                // The HH pattern gives a 24-hour clock, so an afternoon time is sent as 14, not
                // 02.
                params.put("last_additions", DATE_FORMATTER.format(lastUpdateTime));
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
        Boolean result = false;

        String decodedString = decodeString(entity);
        // A body of "null", in any letter case, means no new books; JSON parsing is skipped and
        // the result stays false.
        if(!"null".equalsIgnoreCase(decodedString)) {
            try {
                JSONObject rootJSON = new JSONObject(decodedString);
                // getJSONArray throws when "books" is missing or is not an array, which the catch
                // turns into false. For example, {"books":[]} gives false and {"books":[{}]} gives
                // true.
                JSONArray booksJSONArray = rootJSON.getJSONArray("books");
                if(booksJSONArray.length() > 0) {
                    result = true;
                }
            } catch(JSONException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }

        setResult(result);
    }

}
