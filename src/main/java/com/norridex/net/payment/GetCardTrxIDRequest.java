/*
 * Asks the payment endpoint for a card transaction ID and stores the returned text as the pay key
 * of the given PaymentTransaction. The constructor turns the transaction type into the
 * used_type/used_for pair. It also rejects a missing client ID, type or amount before any request
 * is made. getRequestParams posts those fields as a form. decodeEntity writes the reply into the
 * same transaction object and returns that object as the result.
 */
package com.norridex.net.payment;

import android.content.Context;
import android.text.TextUtils;

import com.norridex.model.PayPalMagazineData;
import com.norridex.model.PaymentTransaction;
import com.norridex.net.AbstractHttpRequest;
import com.norridex.ppm.AppConstants;
import com.util.download.HTTPMethod;
import com.util.download.NetworkException;
import com.util.download.RequestParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

public class GetCardTrxIDRequest extends AbstractHttpRequest<PaymentTransaction> {

	private String userID;
	private String usedType;
	private String usedFor;
	private String paymentAmount;
	
	/**
	 * Owned by the caller and changed in place once the reply arrives.
	 */
	private PaymentTransaction transaction;
	
	public GetCardTrxIDRequest(Context context, PaymentTransaction transaction) throws NetworkException {
		super("https://payments.example/admin/change/credit_card.php");
		this.userID = AppConstants.getClientID(context);
		this.transaction = transaction;
		this.paymentAmount = transaction.getAmount();
		// "magazine" sends the magazine ID taken from the PayPalMagazineData custom data, and
		// "topUp" is sent as "fillup" with the custom data cast to String. "bo" is sent as "books"
		// with usedFor left null. Any other type leaves usedType null, which the check below
		// rejects; a custom data object of another class fails the cast instead.
		if ("magazine".equals(transaction.getType())) {
			this.usedType = "magazine";
			this.usedFor = ((PayPalMagazineData) transaction.getCustomData()).getMagazineID();
		} else if ("topUp".equals(transaction.getType())) {
			this.usedType = "fillup";
			this.usedFor = (String) transaction.getCustomData();
		} else if ("bo".equals(transaction.getType())) {
			this.usedType = "books";
		}
		
		if (TextUtils.isEmpty(userID) || 
				TextUtils.isEmpty(usedType) ||
				TextUtils.isEmpty(paymentAmount))
			throw new NetworkException("Bad request params.");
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
				
				// card_type is always sent as the fixed text "true".
				params.put("card_type", "true");
				params.put("user_id", userID);
				params.put("used_type", usedType);
				params.put("used_for", usedFor);
				params.put("payment", paymentAmount);
				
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
		String transactionID = decodeString(httpEntity);
		
		// Any non-empty body is taken as the ID as it stands; only an empty one is an error.
		if (TextUtils.isEmpty(transactionID)) {
			throw new NetworkException("Could not to get Transaction ID.");
		}
		
		// The caller's transaction gains the pay key even if it ignores the result.
		transaction.setPayKey(transactionID);
		
		setResult(transaction);
	}
	
}
