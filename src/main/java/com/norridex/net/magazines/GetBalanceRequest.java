/*
 * Fetches the client's balance with a form POST carrying only the client ID. It hands the raw
 * reply text back as the result and also stores it in preferences and writes it to the log. The
 * client ID is read once in the constructor, so a request object always sends the ID current when
 * it was created.
 */
package com.norridex.net.magazines;

import android.content.Context;
import android.util.Log;

import com.norridex.net.AbstractHttpRequest;
import com.norridex.ppm.AppConstants;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

public class GetBalanceRequest extends AbstractHttpRequest<String> {
    private static final String LOG_TAG = GetBalanceRequest.class.getName();
    private static final String URL = "http://api.store.example/ppmadmin/api/get_balance.php";
    private String clientID;
    private Context context;

    public GetBalanceRequest(Context context) {
        super(URL);
        this.context = context;

        clientID = AppConstants.getClientID(context);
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

                params.put("cid", clientID);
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
        String balance;

        // The whole body is taken as the balance with no parsing or checks, so any reply text is
        // stored as given. The result is set before the preference is written under the key
        // balance.
        balance = decodeString(e);
        setResult(balance);
        AppConstants.savePreference(context, "balance", balance);
        Log.d(LOG_TAG, "Balance updated, new balance: " + balance);
    }
}
