// Stand-in for PayPal's Mobile Payments Library entry point: keeps the settings and sends checkout
// to the stand-in PayPalActivity, which answers unpaid.
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {

	private static PayPal instance;

	private String appId;
	private int server;
	private String language;
	private int feesPayer;

	private PayPal(String appId, int server) {
		this.appId = appId;
		this.server = server;
	}

	public static PayPal getInstance() {
		return instance;
	}

	public static PayPal initWithAppID(Context context, String appId, int server) {
		instance = new PayPal(appId, server);
		return instance;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setFeesPayer(int feesPayer) {
		this.feesPayer = feesPayer;
	}

	public CheckoutButton getCheckoutButton(Context context, int buttonType, int textType) {
		// The button type and text type are ignored, while PayPal's library sizes and labels the
		// button from them.
		return new CheckoutButton(context);
	}

	public Intent checkout(PayPalPayment payment, Context context) {
		return new Intent(context, PayPalActivity.class);
	}
}
