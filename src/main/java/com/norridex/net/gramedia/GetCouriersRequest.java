/*
 * Fetches the list of courier names, sent as a JSON array of strings, with a plain GET carrying
 * "get_info"="curiers". The names are returned in the server's order. Unlike the category list,
 * entries are neither filtered nor sorted, so empty strings and duplicates are kept. A reply that
 * is not a JSON array fails as an IOException and no partial list is set.
 */
package com.norridex.net.gramedia;

import android.util.Log;

import com.norridex.net.AbstractHttpRequest;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;

public class GetCouriersRequest extends AbstractHttpRequest<List<String>> {
    private static final String LOG_TAG = GetCouriersRequest.class.getName();

    public GetCouriersRequest() {
        super("http://api.example/ppmadmin/change/credit_card.php");
    }

    @Override
    public void decodeEntity(HttpEntity entity, long bytes) throws NetworkException, IOException {
        List<String> couriers = new ArrayList<String>();

        try {
            String decodedString = decodeString(entity);
            JSONArray rootJSON = new JSONArray(decodedString);
            for(int i = 0; i < rootJSON.length(); i++) {
                // Each element is appended as it comes, keeping the server's order.
                couriers.add(rootJSON.getString(i));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            // The JSON error message is kept in the IOException, but its type is not.
            throw new IOException(e.getMessage());
        }
        setResult(couriers);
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
                Map<String, String> params = new HashMap<String, String>(1);
                params.put("get_info", "curiers");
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

}
