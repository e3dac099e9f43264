/*
 * Fetches the store's product list for this client with a GET carrying the client id, then parses
 * the JSON reply into Voucher objects. The reply may hold a "Voucher" array, a "Paket" array, both
 * or neither. Entries from both are appended to one list, Voucher entries first, and that list
 * becomes the result. Any JSON problem is logged and rethrown as an IOException, and in that case
 * no result is set.
 */
package com.norridex.net;

import android.content.Context;
import android.util.Log;

import com.norridex.ppm.AppConstants;
import com.norridex.ppm.store.voucher.Voucher;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetProductsRequest extends AbstractHttpRequest<ArrayList<Voucher>> {
    private static final String LOG_TAG = GetProductsRequest.class.getName();
    private Context context;
    private RequestParams requestParams;

    public GetProductsRequest(Context c) throws NetworkException {
        super("http://store-api.example/indobooks/get-products.php");
        context = c;
        // The params object is built once and reused for every getRequestParams call; it reads the
        // context only when getParams runs.
        requestParams = new GetProductsParams();
    }

    @Override
    public RequestParams getRequestParams() {
        return requestParams;
    }

    @Override
    public void decodeEntity(HttpEntity entity, long bytes) throws NetworkException, IOException {
        ArrayList<Voucher> vouchers = new ArrayList<>();
        try {
            String decodedString = decodeString(entity);
            JSONObject rootJson = new JSONObject(decodedString);
            // Missing keys are skipped rather than treated as an error, so a reply with neither
            // array yields an empty list, not null.
            if(rootJson.has("Voucher")) {
                JSONArray vouchersObj = rootJson.getJSONArray("Voucher");
                for(int i = 0; i < vouchersObj.length(); i++) {
                    vouchers.add(parseVoucherObj(vouchersObj.getJSONObject(i)));
                }
            }
            if(rootJson.has("Paket")) {
                JSONArray paketObj = rootJson.getJSONArray("Paket");
                for(int i = 0; i < paketObj.length(); i++) {
                    vouchers.add(parseVoucherObj(paketObj.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
        // Reached only when every entry parsed, because one bad entry throws and discards the
        // whole list.
        setResult(vouchers);
    }

    private Voucher parseVoucherObj(JSONObject voucherObj) throws JSONException {
        // Every field is read with getString, so a missing key throws JSONException and aborts the
        // whole decode. Values are kept as strings, including prices and points.
        Voucher rc = new Voucher();
        rc.setProductName(voucherObj.getString("product_name"));
        rc.setProductId(voucherObj.getString("product_id"));
        rc.setCatalog(voucherObj.getString("catalog"));
        rc.setGroupId(voucherObj.getString("group_id"));
        rc.setOperator(voucherObj.getString("operator"));
        rc.setPoin(voucherObj.getString("poin"));
        rc.setPoinF(voucherObj.getString("poin_f"));
        rc.setPrice(voucherObj.getString("price"));
        rc.setShipment(voucherObj.getString("shipment"));
        rc.setStatus(voucherObj.getString("status"));
        rc.setPriceF(voucherObj.getString("price_f"));
        return rc;
    }

    private class GetProductsParams implements RequestParams {

        @Override
        public String getContentType() {
            return "text/plain";
        }

        @Override
        public Map<String, String> getParams() {
            Map<String, String> map = new HashMap<>();
            map.put("clientid", AppConstants.getClientID(context));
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
