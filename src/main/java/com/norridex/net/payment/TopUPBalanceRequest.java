/*
 * Places a signed top-up order for a product paid with a given pay key and parses the JSON reply
 * into TopUPResponse with Gson. As in the magazine order, the date and the signature derived from
 * it are fixed at construction, while the client ID is read on each params build. decodeEntity
 * accepts the response only when its error field reads "false", ignoring case; any other value
 * becomes the NetworkException message.
 */
package com.norridex.net.payment;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norridex.model.TopUPResponse;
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

public class TopUPBalanceRequest extends AbstractHttpRequest<TopUPResponse> {
	
	private static final String LOG_TAG = TopUPBalanceRequest.class.getName();
	
	private String signature;
	private String currentDate;
	
	private String payKey;
	private String productID;
	
	private Context context;
	
	public TopUPBalanceRequest(Context context, String payKey, String productID) throws NetworkException {
		super("https://payments.example/admin/change/credit_card.php");
		
		this.context = context;
		this.currentDate = SignatureTool.getCurrentDate();
		// The signature depends on currentDate, so this order of assignments matters.
		this.signature = SignatureTool.generateSignature(context, currentDate);
		this.payKey = payKey;
		this.productID = productID;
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
				params.put("data[order_product][pay_key]", payKey);
				params.put("data[order_product][product_id]", productID);
				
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
		String res = decodeString(httpEntity);
		
		try {
			Gson gson = new Gson();
			TopUPResponse response = gson.fromJson(res, TopUPResponse.class);
			
			// An error value of "FALSE" passes, while "true", an error text or a missing field
			// throws; a missing field throws with a null message. An empty body makes Gson return
			// null, which skips this check and sets a null result.
			if (response != null && !"false".equalsIgnoreCase(response.getError())) {
				Log.w(LOG_TAG, "The response is: " + res);
				throw new NetworkException(response.getError());
			}
			
			setResult(response);
		} catch (JsonSyntaxException e) {
			Log.w(LOG_TAG, "The response is: " + res);
			throw new NetworkException(e.getMessage());
		}
	}
	
}
