// Stand-in for PayPal's Mobile Payments Library checkout screen. It answers unpaid (RESULT_CANCELED)
// unless a test called approveNextPayment first; then that one checkout returns RESULT_OK and its pay key.
package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayPalActivity extends Activity {

	private static String approvedPayKey;

	/** Test hook: the next checkout (only that one) is paid with the given pay key. */
	public static synchronized void approveNextPayment(String payKey) {
		approvedPayKey = payKey;
	}

	private static synchronized String takeApprovedPayKey() {
		String payKey = approvedPayKey;
		approvedPayKey = null;
		return payKey;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No screen is shown: unlike PayPal's checkout, this finishes at once without the user.
		String payKey = takeApprovedPayKey();
		if (payKey == null) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("com.paypal.android.PAY_KEY", payKey));
		}
		finish();
	}
}
