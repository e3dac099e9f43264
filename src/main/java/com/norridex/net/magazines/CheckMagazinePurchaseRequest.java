/*
 * Sends a signed form POST carrying the client ID, a signature, its date and a magazine ID, and
 * yields true when the JSON reply has a success key. The constructor fixes the date and signature
 * once. getRequestParams builds the form from those fields when asked, and decodeEntity turns the
 * reply body into the Boolean result.
 */
package com.norridex.net.magazines;

import android.content.Context;

import com.norridex.net.AbstractHttpRequest;
import com.norridex.ppm.AppConstants;
import com.norridex.utils.SignatureTool;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckMagazinePurchaseRequest extends AbstractHttpRequest<Boolean> {

    private static final String LOG_TAG = CheckMagazinePurchaseRequest.class.getName();
    private static final String URL = "http://api.store.example/ppmadmin/change/credit_card.php";

    private String signature;
    private String currentDate;
    private String magazineID;

    private Context context;

    /**
     * The date and the signature built from it are taken together here, once, so every call to
     * getParams sends the same matching pair, even if the request is sent again later.
     */
    public CheckMagazinePurchaseRequest(Context context, String magazineID) throws NetworkException {
        super(URL);
        this.context = context;
        currentDate = SignatureTool.getCurrentDate();
        signature = SignatureTool.generateSignature(context, currentDate);
        this.magazineID = magazineID;
    }

    @Override
    public RequestParams getRequestParams() {

        return new RequestParams() {
            @Override
            public String getContentType() {
                return "application/x-www-form-urlencoded;charset=UTF-8";
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Bracketed keys such as secure[clientid] go out as literal form field names.
                // Unlike the signature and date, the client ID is read from the context each time
                // the params are built.
                params.put("secure[clientid]", AppConstants.getClientID(context));
                params.put("secure[signature]", signature);
                params.put("secure[current_date]", currentDate);

                params.put("data[magazine][is_also_bought][magazine_id]", magazineID);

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
        String decodedString = decodeString(e);
        boolean result;

        try {
            JSONObject jsonObject = new JSONObject(decodedString);
            // Only the presence of the key is tested and its value is not read. A body that is not
            // a JSON object is rethrown as IOException, with the parse error kept as the cause.
            result = jsonObject.has("success");
        } catch (JSONException e1) {
            throw new IOException(e1.getMessage(), e1);
        }

        setResult(result);
    }
}
