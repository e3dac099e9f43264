/*
 * Fetches a USD conversion of one value from the payment endpoint and returns it as a Float.
 * getRequestParams builds a plain-text GET carrying convert_to=usd and the value. decodeEntity
 * reads the reply body as text, parses it, and passes the number to setResult; any reply it cannot
 * parse ends in NetworkException.
 */
package com.norridex.net.payment;

import android.text.TextUtils;
import android.util.Log;

import com.norridex.net.AbstractHttpRequest;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

public class FXRateRequest extends AbstractHttpRequest<Float> {

	private static final String LOG_TAG = FXRateRequest.class.getName();
	
	/**
	 * Sent unchanged as the "what" query parameter.
	 */
	private String value;
	
	public FXRateRequest(String value) {
		super("https://payments.example/admin/change/credit_card.php");
		this.value = value;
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
				Map<String, String> params = new HashMap<String, String>(2);
				
				params.put("convert_to", "usd");
				params.put("what", value);
				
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
	public void decodeEntity(HttpEntity httpEntity, long bytes) throws NetworkException, IOException {
		String resStr = decodeString(httpEntity);
		
		Float result = null;
		
		// An empty body, or one starting with "Error", is never parsed, so result stays null and
		// reaches the throw below. For example, "1.25" becomes 1.25f, while "abc" fails to parse,
		// is logged in the catch, and is then rejected the same way.
		if (!TextUtils.isEmpty(resStr) && !resStr.startsWith("Error")) {
			try {
				result = Float.parseFloat(resStr);
			} catch (NumberFormatException e) {
				Log.e(LOG_TAG, e.getMessage(), e);
			}
		}
		
		if (result == null) {
			Log.e(LOG_TAG, "The response value is bad: " + resStr);
			throw new NetworkException("Could not get value in USD.");
		}
		
		setResult(result);
	}
	
}
