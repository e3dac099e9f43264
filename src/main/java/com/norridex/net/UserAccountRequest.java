/*
 * Fetches the client's account data with a signed GET: the client id, a current-date string and a
 * signature computed from that date are sent as parameters. The first "clientinfo" entry of the
 * JSON reply is copied into a UserAccountData result. An empty clientinfo array leaves the result
 * unset, so getResult returns null. Malformed JSON or a missing field is logged and rethrown as an
 * IOException.
 */
package com.norridex.net;

import android.content.Context;
import android.util.Log;

import com.norridex.ppm.AppConstants;
import com.norridex.ppm.account.UserAccountData;
import com.norridex.utils.SignatureTool;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountRequest extends AbstractHttpRequest<UserAccountData> {
    private static final String LOG_TAG = UserAccountRequest.class.getName();
    private static final SimpleDateFormat CURRENT_DATE_FORMAT = new SimpleDateFormat("yyyyMMddhhmmss");
    private Context context;
    private RequestParams requestParams;

    public UserAccountRequest(Context c) throws NetworkException {
        super("https://admin-api.example/ppmadmin/api/client.php");
        context = c;
        // Building the params here fixes the date and signature at construction time, so a request
        // reused later still sends the original pair. The params constructor declares
        // NetworkException, which propagates out of this one.
        requestParams = new UserAccountRequestParams();
    }

    @Override
    public RequestParams getRequestParams() {
        return requestParams;
    }

    @Override
    public void decodeEntity(HttpEntity entity, long bytes) throws NetworkException, IOException {
        UserAccountData rc = new UserAccountData();
        try {
            String decodedString = decodeString(entity);
            JSONObject rootJson = new JSONObject(decodedString);
            JSONArray clientInfoArray = rootJson.getJSONArray("clientinfo");
            // Only the first clientinfo entry is read; any further entries are ignored.
            if (clientInfoArray.length() > 0) {
                JSONObject clientInfo = clientInfoArray.getJSONObject(0);
                // Each getString throws on a missing key. The catch then discards the partly
                // filled object, because setResult has not yet run.
                rc.setBalance(clientInfo.getString("balance"));
                rc.setBalance1(clientInfo.getString("balance1"));
                rc.setBalance2(clientInfo.getString("balance2"));
                rc.setGameloft(clientInfo.getString("gameloft_qty"));
                rc.setExpireDate(clientInfo.getString("expire_date"));
                setResult(rc);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
    }

    private class UserAccountRequestParams implements RequestParams {
        private String currentDate;
        private String signature;

        private UserAccountRequestParams() throws NetworkException {
            currentDate = SignatureTool.getCurrentDate();
            // The signature is derived from the same currentDate value that getParams sends, so
            // the two always stay paired.
            signature = SignatureTool.generateSignature(context, currentDate);
        }

        @Override
        public String getContentType() {
            return "text/plain";
        }

        @Override
        public Map<String, String> getParams() {
            Map<String, String> map = new HashMap<>();
            map.put("clientid", AppConstants.getClientID(context));
            map.put("current_date", currentDate);
            map.put("signature", signature);
            return map;
        }

        @Override
        public HTTPMethod getMethod() {
            return HTTPMethod.GET;
        }

        @Override
        public long getBytes() {
            return 0;
        }
    }
}
