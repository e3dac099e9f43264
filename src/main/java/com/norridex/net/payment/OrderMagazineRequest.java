/*
 * Tells the payment endpoint that a magazine was bought with a given pay key, as a signed form
 * POST. The constructor fixes the current date and a signature built from that date, and both are
 * sent together whenever params are built. The client ID is read again from AppConstants on each
 * build. The request has no result value: decodeEntity returns normally only when the JSON reply
 * has a non-empty "success" field, and otherwise throws NetworkException carrying the raw body.
 */
package com.norridex.net.payment;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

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

public class OrderMagazineRequest extends AbstractHttpRequest<Void> {

    private static final String LOG_TAG = OrderMagazineRequest.class.getName();

	private String signature;
	private String currentDate;
	private String payKey;
	private String magazineID;
	private Context context;
	
	public OrderMagazineRequest(Context context, String payKey, String magazineID) throws NetworkException {
		super("https://payments.example/admin/change/credit_card.php");
		this.context = context;
		// The date must exist before the signature because the signature is computed from it. A
		// request built long before it is sent still carries that earlier date.
		this.currentDate = SignatureTool.getCurrentDate();
		this.signature = SignatureTool.generateSignature(context, currentDate);
		this.payKey = payKey;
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
				
				params.put("secure[clientid]", AppConstants.getClientID(context));
				params.put("secure[signature]", signature);
				params.put("secure[current_date]", currentDate);
				params.put("data[magazine][order][pay_key]", payKey);
				params.put("data[magazine][order][product_id]", magazineID);
				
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
	public void decodeEntity(HttpEntity httpEntity, long bytes) throws NetworkException, IOException {
		String resStr = decodeString(httpEntity);
		try {
			JSONObject res = new JSONObject(resStr);
			
			// getString throws JSONException when the key is missing, which the catch below
			// handles, so a missing key and an empty value both fail. A non-string value such as
			// true is turned into the text "true" and passes.
			String success = res.getString("success");
			
			if (TextUtils.isEmpty(success)) {
                Log.e(LOG_TAG, "Response is failed: " + resStr);
				throw new NetworkException(resStr);
			}
		} catch (JSONException e) {
            Log.e(LOG_TAG, "Response is failed: " + resStr);
			throw new NetworkException(resStr);
		}
	}
	
}
