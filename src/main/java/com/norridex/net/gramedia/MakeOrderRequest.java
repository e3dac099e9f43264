/*
 * Submits a book order as a signed url-encoded POST and stores the server's "error" field,
 * unchanged, as the result. The constructor fixes the date stamp and signature and keeps the order
 * data and optional pay key. getParams flattens them into bracketed form keys when the request is
 * built, so changes made to orderData before that point are sent. decodeEntity does not interpret
 * the error value; the caller decides what counts as success.
 */
package com.norridex.net.gramedia;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.norridex.net.AbstractHttpRequest;
import com.norridex.ppm.AppConstants;
import com.norridex.ppm.book_ordering.model.BookDetails;
import com.norridex.ppm.book_ordering.model.OrderData;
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

public class MakeOrderRequest extends AbstractHttpRequest<String> {

    private static final String LOG_TAG = MakeOrderRequest.class.getName();
    private Context context;
    private String currentDate;
    private String signature;
    private OrderData orderData;
    /**
     * Optional; when null or empty, no pay_key field is sent.
     */
    private String payKey;

    public MakeOrderRequest(Context context, String payKey, OrderData orderData)
            throws NetworkException {
        super("https://ppm.bookshop.example/ppmadmin/change/credit_card.php");
        this.context = context;
        currentDate = SignatureTool.getCurrentDate();
        // Computed once from currentDate, so the two always match in the posted form.
        signature = SignatureTool.generateSignature(context, currentDate);
        this.orderData = orderData;
        this.payKey = payKey;
    }

    @Override
    public void decodeEntity(HttpEntity entity, long downloadedBytes) throws
            NetworkException, IOException {
        String responseString = decodeString(entity);
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            // Any value is accepted here; only a missing "error" key or a reply that is not JSON
            // fails, as an IOException.
            String error = jsonObject.getString("error");
            // The raw text is stored, for example "false", so the caller must compare strings.
            setResult(error);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
        // Reached only when the reply parsed, because a parse failure throws first.
        Log.d(LOG_TAG, responseString);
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

                params.put("secure[clientid]", AppConstants.getClientID(context));
                params.put("secure[signature]", signature);
                params.put("secure[current_date]", currentDate);

                params.put("data[order][total_price]", orderData.getTotalPrice());
                params.put("data[order][total_weight]", orderData.getTotalWeight());
                params.put("data[order][customer_name]", orderData.getName());
                params.put("data[order][customer_email]", orderData.getEmail());
                params.put("data[order][customer_address]", orderData.getAddress());
                params.put("data[order][city_id]", orderData.getCityID());
                params.put("data[order][customer_city]", orderData.getCityName());
                params.put("data[order][customer_phone]", orderData.getPhone());
                params.put("data[order][customer_state]", orderData.getState());
                params.put("data[order][customer_courier]", orderData.getCourier());
                params.put("data[order][customer_note]", orderData.getNote());

                // TextUtils.isEmpty is true for both null and "", so either one leaves the key
                // out.
                if (!TextUtils.isEmpty(payKey)) {
                    params.put("data[order][pay_key]", payKey);
                }

                // Each book becomes seven keys under its EAN. For EAN "E1",
                // data[order][kode_eans][E1][0] holds the price and [6] the tax. Two books with
                // the same EAN write the same keys, so the later one overwrites the earlier one in
                // the HashMap.
                for (BookDetails bookDetails : orderData.getBooks()) {
                    String key = "data[order][kode_eans][" + bookDetails.getEan() + "]";
                    // Price and weight go through their int getters and are sent as integer text;
                    // the other fields are sent as the getters return them.
                    params.put(key + "[0]", String.valueOf(bookDetails.getPriceInt()));
                    params.put(key + "[1]", String.valueOf(bookDetails.getWeightInt()));
                    params.put(key + "[2]", bookDetails.getTitle());
                    params.put(key + "[3]", bookDetails.getAuthor());
                    params.put(key + "[4]", bookDetails.getPublisher());
                    params.put(key + "[5]", bookDetails.getArticle());
                    params.put(key + "[6]", bookDetails.getTax());
                }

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
}
