/*
 * Shows stored payment transactions in a list, one row per PaymentTransaction with its date,
 * amount and description, and lets a failed transaction be retried from its row. Completed rows
 * show a status view. Other rows show a retry view, and a click on it picks a retry path by the
 * transaction's type string. Each path runs a non-cancelable TaskLoader that sends the
 * transaction's pay key and custom data in a server request. The magazine and book-order paths
 * then mark the transaction done, store it through PaymentDBFacade and redraw the list. The top-up
 * path hands its response to AddVoucherFragment.proceedResponse instead.
 */
package com.norridex.ppm.paypal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.norridex.db.PaymentDBFacade;
import com.norridex.model.PayPalMagazineData;
import com.norridex.model.PaymentTransaction;
import com.norridex.model.TopUPResponse;
import com.norridex.net.TaskLoader;
import com.norridex.net.gramedia.MakeOrderRequest;
import com.norridex.net.payment.OrderMagazineRequest;
import com.norridex.net.payment.TopUPBalanceRequest;
import com.norridex.ppm.R;
import com.norridex.ppm.book_ordering.HistoryActivity;
import com.norridex.ppm.book_ordering.model.OrderData;
import com.norridex.ppm.voucher.AddVoucherFragment;
import com.util.download.HTTPRequest;
import com.util.download.NetworkException;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryAdapter extends ArrayAdapter<PaymentTransaction> {

	private static final String LOG_TAG = HistoryAdapter.class.getName();
	
	/**
	 * Formats dates as two-digit day, two-digit month and four-digit year, separated by dots; the
	 * one instance is shared by every row.
	 */
	private static final SimpleDateFormat SIMPLE_FORMATTER = new SimpleDateFormat("dd.MM.yyyy");
	
	private static final int RES_ID = R.layout.payment_transaction_item;
	
	/**
	 * Receives the magazine and pay key after a successful magazine retry; it is called without a
	 * null check, so a magazine retry needs a non-null listener.
	 */
	private OnRetryListener listener;
	
	public HistoryAdapter(Context context, OnRetryListener listener, List<PaymentTransaction> objects) {
		super(context, RES_ID, objects);
		this.listener = listener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, so every text and visibility below is set on each call and
		// nothing from an earlier transaction stays visible.
		if ( null == convertView ) {
			convertView = View.inflate(getContext(), RES_ID, null);
		}
		
		final PaymentTransaction transaction = getItem(position);
		
		// A null date sets empty text rather than leaving the date of a recycled row in place.
		if ( null != transaction.getDate() ) {
			((TextView) convertView.findViewById(R.id.payment_trx_date)).setText(SIMPLE_FORMATTER.format(transaction.getDate()));
		} else {
			((TextView) convertView.findViewById(R.id.payment_trx_date)).setText("");
		}
		((TextView) convertView.findViewById(R.id.payment_trx_amount)).setText(transaction.getAmountFormatted());
		((TextView) convertView.findViewById(R.id.payment_trx_description)).setText(transaction.getDescription());
		
		View statusView = convertView.findViewById(R.id.payment_trx_status);
		View retryView = convertView.findViewById(R.id.payment_trx_retry);
		// A true status means the transaction completed and needs no retry.
		if ( transaction.getStatus() ) {
			statusView.setVisibility(View.VISIBLE);
			retryView.setVisibility(View.GONE);
		} else {
			statusView.setVisibility(View.GONE);
			retryView.setVisibility(View.VISIBLE);
			// The listener is set again on each bind, so a recycled row retries the transaction
			// now at this position; any type other than the three below does nothing.
			retryView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if ( "topUp".equals(transaction.getType()) ) {
						topUpBalance(transaction);
					} else if ( "magazine".equals(transaction.getType()) ) {
						purchaseMagazine(transaction);
					} else if ( "bo".equals(transaction.getType()) ) {
						bookOrdering(transaction);
					}
				}
			});
		}
		
		return convertView;
	}
	
	private void topUpBalance(final PaymentTransaction transaction) {
		new TaskLoader<TopUPResponse>(getContext()) {

			@Override
			protected String getLoadMessage() {
				return "Please wait...";
			}
			
			@Override
			protected boolean isCancelable() {
				return false;
			}
			
			@Override
			protected HTTPRequest<TopUPResponse> getRequest()
					throws NetworkException {
				// For top-up rows the custom data must be a String; any other type makes this cast
				// throw.
				return new TopUPBalanceRequest(getContext(), transaction.getPayKey(), (String) transaction.getCustomData());
			}
			
			protected void onResult(TopUPResponse result) {
				// The database facade is passed along so the response handler can update the
				// stored transaction.
				AddVoucherFragment.proceedResponse(getContext(), result, new PaymentDBFacade(getContext()), transaction);
				// Redraws because the handler may have changed this transaction's status.
				notifyDataSetChanged();
			};

			// On a network failure the transaction is left unchanged, so its row keeps the retry
			// view.
			protected void onException(NetworkException networkException) {
				Log.e(LOG_TAG, "Failed to magazine ordering.", networkException);
				Toast.makeText(getContext(), networkException.getMessage(), Toast.LENGTH_LONG).show();
			};

		}.execute((Void) null);
	}
	
	private void purchaseMagazine(final PaymentTransaction transaction) {
		new TaskLoader<Void>(getContext()) {

			@Override
			protected String getLoadMessage() {
				return "Please wait...";
			}
			
			@Override
			protected boolean isCancelable() {
				return false;
			}
			
			@Override
			protected HTTPRequest<Void> getRequest()
					throws NetworkException {
				// For magazine rows the custom data must be PayPalMagazineData, which also
				// supplies the magazine ID sent here.
				PayPalMagazineData data = (PayPalMagazineData) transaction.getCustomData();
				return new OrderMagazineRequest(getContext(), transaction.getPayKey(), data.getMagazineID());
			}
			
			protected void onResult(Void result) {
				// The status is set, stored and redrawn before the download starts, so the row
				// switches to the status view first.
				transaction.setStatus(true);
				PaymentDBFacade db = new PaymentDBFacade(getContext());
				db.updateObject(transaction);
				notifyDataSetChanged();
				// Hands the download to the listener, which here is the hosting activity.
				listener.onDownloadMagazine((PayPalMagazineData) transaction.getCustomData(), transaction.getPayKey());
			};

			protected void onException(NetworkException networkException) {
				Log.e(LOG_TAG, "Failed to magazine ordering.", networkException);
				Toast.makeText(getContext(), networkException.getMessage(), Toast.LENGTH_LONG).show();
			};

		}.execute((Void) null);
	}
	
	private void bookOrdering(final PaymentTransaction transaction) {
		new TaskLoader<String>(getContext()) {

			@Override
			protected boolean isCancelable() {
				return false;
			}
			
			@Override
			protected HTTPRequest<String> getRequest()
					throws NetworkException {
				// For book-order rows the custom data must be OrderData.
				return new MakeOrderRequest(getContext(), transaction.getPayKey(), (OrderData)transaction.getCustomData());
			}
			
			protected void onResult(String result) {
				// Only a case-insensitive match of "false" takes the first branch; any other text
				// goes to the error dialog, where it is shown.
				boolean success = "false".equalsIgnoreCase(result);
				if ( success ) {
					transaction.setStatus(true);
					PaymentDBFacade db = new PaymentDBFacade(getContext());
					db.updateObject(transaction);
					notifyDataSetChanged();
					Toast.makeText(getContext(), R.string.bo_ordering_success, Toast.LENGTH_LONG).show();
					// After a successful order the app opens HistoryActivity.
					getContext().startActivity(new Intent(getContext(), HistoryActivity.class));
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.bo_ordering_error_title);
					// The server's result text fills the placeholder in the error message.
					builder.setMessage(getContext().getString(R.string.bo_ordering_error_message, result));
					builder.setNeutralButton(android.R.string.ok, null);
					builder.create().show();
				}
			};

			@Override
			protected void onException(NetworkException networkException) {
				Log.e(LOG_TAG, networkException.getMessage(), networkException);
				
				// The exception message fills the connection error text; the transaction stays
				// unchanged and can be retried again.
				String errorMessage = getContext().getString(R.string.connection_error_order, networkException.getMessage());
				Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
			}

		}.execute((Void) null);
	}
}
