/*
 * Loads the list of top-up products with a plain-text GET carrying get_info=products. Gson reads
 * the JSON reply straight from the entity stream. The result is never null: a reply that Gson maps
 * to null gives an empty list, and malformed JSON is rethrown as NetworkException with the
 * parser's message.
 */
package com.norridex.net.payment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.norridex.model.TopUpProduct;
import com.norridex.net.AbstractHttpRequest;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;

public class GetTopUPProducts extends AbstractHttpRequest<List<TopUpProduct>> {

	public GetTopUPProducts() {
		super("https://payments.example/admin/change/credit_card.php");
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
				
				params.put("get_info", "products");
				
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
	public void decodeEntity(HttpEntity httpEntity, long bytes) throws NetworkException, IOException  {
		try {
			// The token asks for Collection<TopUpProduct>. Gson builds an ArrayList for a
			// Collection type, so assigning the value to List works at runtime.
			Type collectionType = new TypeToken<Collection<TopUpProduct>>(){}.getType();
			 
			// InputStreamReader is given no charset here, so the platform default decodes the
			// body.
			List<TopUpProduct> res = new Gson().fromJson(new JsonReader(new InputStreamReader(httpEntity.getContent())), collectionType);
			 
			// An empty body or a literal JSON null gives null from Gson; callers get an empty list
			// instead.
			if (res == null) {
				 setResult(new ArrayList<TopUpProduct>());
			} else {
				 setResult(res);
			}
		} catch (JsonSyntaxException e) {
			throw new NetworkException(e.getMessage());
		}
	}
	
}
