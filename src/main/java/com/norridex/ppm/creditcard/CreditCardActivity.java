/*
 * Fetches a card transaction through GetCardTrxIDRequest, then opens this activity, which shows
 * the payment gateway page for that transaction in a WebView. When navigation first leaves the
 * payment host, the transaction is saved to the local payment database. Reaching the result
 * endpoint finishes the activity with RESULT_OK and the pay key. Pressing back does the same once
 * a record exists, and otherwise backs out normally.
 */
package com.norridex.ppm.creditcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.norridex.db.PaymentDBFacade;
import com.norridex.model.PaymentTransaction;
import com.norridex.net.TaskLoader;
import com.norridex.net.payment.GetCardTrxIDRequest;
import com.norridex.ppm.R;
import com.util.download.HTTPRequest;
import com.util.download.NetworkException;

public class CreditCardActivity extends FragmentActivity {

	public static final String RESULT_TRX_ID = "resultTrxID";
	public static final String INTENT_TRX_PAYMENT = "paymentTransaction";

	private PaymentTransaction mTransaction;
	private String LOG_TAG = CreditCardActivity.class.getName();
	private View progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the transaction extra there is nothing to pay, so the activity finishes at once.
		mTransaction = (PaymentTransaction) getIntent().getSerializableExtra(INTENT_TRX_PAYMENT);
		if (mTransaction == null) {
			Log.d(LOG_TAG, "has no extras. finish");
			finish();
		} else {
			setContentView(R.layout.layout_with_webview);
			progress = findViewById(R.id.loading_layout);
			WebView webView = (WebView) findViewById(R.id.content_view);
			webView.setWebViewClient(new CreditCardWebViewClient());
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					// Hides the loading overlay once progress passes 65 and shows it again at or
					// below that value.
					if (newProgress > 65) {
						progress.setVisibility(View.INVISIBLE);
					} else {
						progress.setVisibility(View.VISIBLE);
					}
				}
			});
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			// The pay key and the amount are passed to the gateway as query parameters.
			String url = String.format("https://payment-gateway.example/deal/payment_indobook.php?transaction_id=%1$s&amount=%2$s",
					mTransaction.getPayKey(), mTransaction.getAmount());
			Log.d(LOG_TAG, "opening url: " + url);
			webView.loadUrl(url);
		}
	}

	/**
	 * Inserts or updates by pay key, so a repeated save never adds a duplicate row. Errors are
	 * only logged, so the page flow continues.
	 */
	private void onStartTransaction() {
		try {
			PaymentDBFacade facade = new PaymentDBFacade(this);
			if (facade.getTransaction(mTransaction.getPayKey()) == null) {
				facade.insertObject(mTransaction);
			} else {
				facade.updateObject(mTransaction);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onBackPressed() {
		PaymentDBFacade facadeDB = new PaymentDBFacade(this);
		// A stored record means navigation already left the payment host, so back returns the
		// result instead of just cancelling.
		PaymentTransaction objTransaction = facadeDB.getTransaction(mTransaction.getPayKey());
		if (objTransaction != null) {
			onRedirectToMegaResult();
		} else {
			super.onBackPressed();
		}
	}

	private void onRedirectToMegaResult() {
		// The caller reads the pay key from RESULT_TRX_ID.
		setResult(Activity.RESULT_OK, new Intent().putExtra(RESULT_TRX_ID,mTransaction.getPayKey()));
		finish();
	}

	/**
	 * When a fragment is given it starts the activity, so the result reaches that fragment's
	 * onActivityResult. A network error shows a toast and no activity is opened.
	 */
	public static TaskLoader<PaymentTransaction> openCreditCardActivity(final Activity activity,
	                                                                    final Fragment fragment,
	                                                                    final PaymentTransaction transaction,
	                                                                    final int requestID) {
		final TaskLoader<PaymentTransaction> loader = new TaskLoader<PaymentTransaction>(activity) {
			@Override
			protected String getLoadMessage() {
				return activity.getString(R.string.loading);
			}

			@Override
			protected HTTPRequest<PaymentTransaction> getRequest() throws NetworkException {
				return new GetCardTrxIDRequest(activity, transaction);
			}

			@Override
			protected void onResult(PaymentTransaction result) {
				// The transaction returned by the server is passed on, not the one that was given
				// as input.
				Intent startIntent = new Intent(activity, CreditCardActivity.class)
						.putExtra(CreditCardActivity.INTENT_TRX_PAYMENT, result);
				if (fragment != null) {
					fragment.startActivityForResult(startIntent, requestID);
				} else {
					activity.startActivityForResult(startIntent, requestID);
				}
			}

			@Override
			protected void onException(NetworkException ex) {
				Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
			}
		};
		loader.execute();
		return loader;
	}

	private class CreditCardWebViewClient extends WebViewClient {

		/**
		 * Makes sure onStartTransaction runs at most once per client.
		 */
		boolean transactionHasSaved;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
			if (!TextUtils.isEmpty(urlNewString)) {
				// the transaction is stored once the page leaves the payment host
				if (!transactionHasSaved && !urlNewString.contains("payment-gateway.example")) {
					onStartTransaction();
					transactionHasSaved = true;
				}
				// The result endpoint is never loaded. The activity finishes and the view is
				// destroyed instead.
				if (urlNewString.startsWith("http://www.bookstore.example/admin/api/megaresult.php")) {
					onRedirectToMegaResult();
					view.destroy();
				} else {
					view.loadUrl(urlNewString);
				}
			}

			// Always true, so every non-empty URL is loaded by the code above, and empty URLs are
			// dropped.
			return true;
		}
	}

}
