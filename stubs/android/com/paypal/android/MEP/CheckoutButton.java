// Stand-in for PayPal's Mobile Payments Library checkout button: a plain button labelled "PayPal".
package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

public class CheckoutButton extends Button {

	CheckoutButton(Context context) {
		super(context);
		setText("PayPal");
	}

	/** Brings the button back to its ready state after a checkout. */
	public void updateButton() {
		setEnabled(true);
	}
}
