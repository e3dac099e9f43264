/*
 * Shows a preference-screen form for buying a voucher with name, number, email and product fields.
 * On creation, GetProductsTask fetches the products, fills the vouchers map keyed by product ID
 * and loads the list preference. Send validates the fields, builds VoucherParams from the chosen
 * voucher and asks the user to accept the terms. PostProductsTask then posts the order and shows
 * the server's reply in a dialog. The form fields, the change listener and both tasks share the
 * vouchers map.
 */
package com.norridex.ppm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import com.norridex.net.GetProductsRequest;
import com.norridex.net.PostProductsRequest;
import com.norridex.ppm.store.voucher.Voucher;
import com.norridex.ppm.store.voucher.VoucherParams;
import com.util.download.HTTPRequestSender;
import com.util.download.NetworkException;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class BuyVoucherActivity extends PreferenceActivity {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = BuyVoucherActivity.class.getName();

	private EditTextPreference namaPref;
	private EditTextPreference nomorPref;
	private EditTextPreference emailPref;
	private ListPreference vouchersPref;

	/**
	 * Filled only in GetProductsTask.onPostExecute. Its keys are the list preference's entry
	 * values, so the voucher looked up from vouchersPref.getValue() is the one the user picked.
	 */
	private HashMap<String, Voucher> vouchers = new HashMap<String, Voucher>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		addPreferencesFromResource(R.xml.buy_voucher);

		// Shared by all four inputs. Text fields show the typed value as their summary, and the
		// list shows the product name of the chosen ID. Returning true lets the new value be
		// stored.
		final Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (preference instanceof EditTextPreference) {
					preference.setSummary(newValue.toString());
				} else if(preference instanceof ListPreference) {
					preference.setSummary(vouchers.get(newValue.toString()).getProductName());
				}
				return true;
			}
			
		};

		namaPref = (EditTextPreference) findPreference("namePref");
		namaPref.setOnPreferenceChangeListener(changeListener);
		// The fields keep their values between visits, so summaries start from the stored text.
		namaPref.setSummary(namaPref.getText());

		nomorPref = (EditTextPreference) findPreference("nomorPref");
		nomorPref.setSummary(nomorPref.getText());

		nomorPref.setOnPreferenceChangeListener(changeListener);
		emailPref = (EditTextPreference) findPreference("emailPref");

		emailPref.setSummary(emailPref.getText());
		emailPref.setOnPreferenceChangeListener(changeListener);
		vouchersPref = (ListPreference) findPreference("vouchersPref");

		// Until the user picks again, the summary shows the stored product ID. After a change, the
		// listener shows the product name instead.
		vouchersPref.setSummary(vouchersPref.getValue());
		vouchersPref.setOnPreferenceChangeListener(changeListener);

		Preference caraBeliPref = findPreference("caraBeliPref");
		caraBeliPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The resource text uses newlines, which become <br> here because showInfoDialog
				// renders the message as HTML.
				showInfoDialog("Cara Membeli Voucher", getResources().getString(R.string.cara_beli_dialog_message).replace("\n", "<br>"));
				return true;
			}
			
		});

		Preference bantuanPref = findPreference("bantuanPref");
		bantuanPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				showInfoDialog("Kami Siap Membantu Anda!", getResources().getString(R.string.bantuan_dialog_message).replace("\n", "<br>"));
				return true;
			}
			
		});
		
		Preference sendPref = findPreference("sendPref");

		sendPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Checks name, number, email and product in that order and reports only the first
				// missing one. The click then returns false.
				String emptyStringError = getResources().getString(R.string.empty_string_error);
				if(TextUtils.isEmpty(namaPref.getText())) {
		        	showToast(String.format(emptyStringError, namaPref.getTitle()));
		        } else if(TextUtils.isEmpty(nomorPref.getText())) {
		        	showToast(String.format(emptyStringError, nomorPref.getTitle()));
		        } else if(TextUtils.isEmpty(emailPref.getText())) {
		        	showToast(String.format(emptyStringError, emailPref.getTitle()));
		        } else if(vouchersPref.getEntry() == null) {
		        	showToast(getResources().getString(R.string.need_select_product_error));
		        } else {
		        	final VoucherParams params = new VoucherParams();
		        	params.setNama(namaPref.getText());
		        	params.setNomor3(nomorPref.getText());
		        	params.setEmail(emailPref.getText());
		        	Voucher voucher = vouchers.get(vouchersPref.getValue());
		        	params.setTipeVoucher(voucher.getProductId());
		        	params.setAmount(voucher.getPrice());
		        	// The payment type is always "BCA" and cannot be chosen on this screen.
		        	params.setJenisPembayaran("BCA");
		        	
		        	final AlertDialog.Builder builder = new AlertDialog.Builder(BuyVoucherActivity.this);
		    		builder.setTitle("Setujui Syarat dan Ketentuan");
		        	builder.setMessage(Html.fromHtml(getString(R.string.agree_msg).replace("\n", "<br>")));
		        	builder.setPositiveButton("Saya menyetujui", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The order is posted only on the positive button. The negative button
							// just closes the dialog.
							new PostProductsTask().execute(params);
						}
		        		
		        	});
		        	builder.setNegativeButton("Pembatalan", null);
		        	builder.create().show();
		        	return true;
		        }

		        return false;
			}

		});

		// Products are fetched again each time the activity is created, so entries always come
		// from the latest server list.
		new GetProductsTask().execute();
	}

	private void showToast(String text) {
		Toast.makeText(getBaseContext(), text, Toast.LENGTH_LONG).show();
	}
	
	private void showInfoDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(BuyVoucherActivity.this);
    	builder.setTitle(title);
    	builder.setMessage(Html.fromHtml(message));
    	builder.setPositiveButton(android.R.string.ok, null);
    	builder.create().show();
	}

	/**
	 * Loads the voucher products off the main thread and turns them into the list preference's
	 * entries and the vouchers map.
	 */
	private class GetProductsTask extends AsyncTask<Void, Void, ArrayList<Voucher>> {

		@NotNull
		private ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(BuyVoucherActivity.this);
			dialog.setMessage(getResources().getString(R.string.loading_dialog_message));
			dialog.show();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	// Cancelling the loading dialog stops the task and also closes the activity.
	            	GetProductsTask.this.cancel(true);
	            	finish();
	            }
	        });
		}
		
		@Override
		protected ArrayList<Voucher> doInBackground(Void... params) {
			// This starts as an empty list, so a network failure leaves the product list with no
			// entries.
			ArrayList<Voucher> result = new ArrayList<Voucher>();
			try {
				result = HTTPRequestSender.sendRequest(new GetProductsRequest(BuyVoucherActivity.this));
			} catch (NetworkException e) {
				// on network failure the empty list is kept
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Voucher> data) {
			if(dialog.isShowing()) {
				dialog.dismiss();
			}
			// The two arrays are parallel: index i holds the name shown and the product ID stored
			// for the same voucher.
			CharSequence[] entries = new CharSequence[data.size()];
			CharSequence[] values = new CharSequence[data.size()];
			for(int i = 0; i<data.size(); i++) {
				entries[i] = data.get(i).getProductName();
				values[i] = data.get(i).getProductId();
				// A repeated product ID replaces the earlier voucher in the map, but both still
				// appear as list entries.
				vouchers.put(data.get(i).getProductId(), data.get(i));
			}
			vouchersPref.setEntries(entries);
			vouchersPref.setEntryValues(values);
		}
		
	}

	/**
	 * Sends the order built from the form and shows the server's raw reply.
	 */
	private class PostProductsTask extends AsyncTask<VoucherParams, Void, String> {
		
		@NotNull
		private ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(BuyVoucherActivity.this);
			dialog.setMessage(getResources().getString(R.string.loading_dialog_message));
			dialog.show();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	// Once the task is cancelled, AsyncTask skips onPostExecute, so no reply
	            	// dialog appears.
	            	PostProductsTask.this.cancel(true);
	            }
	        });
		}

		@Override
		protected String doInBackground(VoucherParams... params) {
			String result = null;
			try {
				// If execute is called with no arguments, a null is passed to the request.
				result = HTTPRequestSender.sendRequest(new PostProductsRequest(BuyVoucherActivity.this, params.length > 0 ? params[0] : null));
			} catch (NetworkException e) {
				// on network failure the result stays null
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String data) {
			if(dialog.isShowing()) {
				dialog.dismiss();
			}
			// The reply text is rendered as HTML in the dialog.
			showInfoDialog("Setujui Syarat dan Ketentuan", data);
		}
		
		
	}
}
