/*
 * Runs the checkout screen for a cart of books passed in through the intent, using a preference
 * list whose summaries also hold the form's displayed state. On start it fetches the courier list
 * and the account balance, then loads provinces; choosing a province, city and sub-city cascades
 * further downloads and ends in a shipping-cost request that fills the shipping and total
 * summaries. The order button offers PayPal, credit card or a plain order. The payment paths
 * return through onActivityResult with a key, and makeOrdering validates the form, records a
 * payment transaction and submits the order with delayed retries. All background work runs in
 * TaskLoader instances kept in one field, so only the latest one is cancelled when the screen is
 * destroyed.
 */
package com.norridex.ppm.book_ordering.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.norridex.db.PaymentDBFacade;
import com.norridex.model.PaymentTransaction;
import com.norridex.net.TaskLoader;
import com.norridex.net.UserAccountRequest;
import com.norridex.net.gramedia.GetCouriersRequest;
import com.norridex.net.gramedia.MakeOrderRequest;
import com.norridex.net.gramedia.ShippingCostRequest;
import com.norridex.net.gramedia.cities.GetCitiesRequest;
import com.norridex.net.gramedia.cities.GetProvincesRequest;
import com.norridex.net.gramedia.cities.GetSubCitiesRequest;
import com.norridex.net.payment.FXRateRequest;
import com.norridex.ppm.AppConstants;
import com.norridex.ppm.Constants;
import com.norridex.ppm.R;
import com.norridex.ppm.account.UserAccountData;
import com.norridex.ppm.book_ordering.model.BookDetails;
import com.norridex.ppm.book_ordering.model.CartShop;
import com.norridex.ppm.book_ordering.model.OrderData;
import com.norridex.ppm.book_ordering.model.ShippingCost;
import com.norridex.ppm.creditcard.CreditCardActivity;
import com.norridex.utils.PayPalUtils;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;
import com.util.download.HTTPRequest;
import com.util.download.HTTPRequestSender;
import com.util.download.NetworkException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Class to handle book ordering.
 */
public class BookOrderingActivity extends PreferenceActivity implements OrderButtonsPreference.Callback {
	/**
	 * Summary shown for unknown values; getEmptyPreferenceTitle and the sub-city check treat it
	 * like an empty value.
	 */
	public static final String NOT_AVAILABLE = "N/A";
	/**
	 * Intent extra key under which callers must put the CartShop; without it onCreate finishes at
	 * once.
	 */
	public static final String INTENT_CART_SHOP = "cartShop";

	private static final String LOG_TAG = BookOrderingActivity.class.getName();

	// Preference keys
	private static final String PREF_NAME = "name";
	private static final String PREF_EMAIL = "email";
	private static final String PREF_ADDRESS = "address";
	private static final String PREF_PHONE = "phone";
	private static final String PREF_NOTE = "note";
	private static final String PREF_PROVINCE = "province";
	private static final String PREF_CITY = "city";
	private static final String PREF_SUB_CITY = "sub_city";
	private static final String PREF_COURIER = "courier";
	private static final String PREF_TOTAL_ITEMS = "total_items";
	private static final String PREF_TOTAL_WEIGHT = "total_weight";
	private static final String PREF_BOOKS_COST = "books_cost";
	private static final String PREF_SHIPPING_COST = "shipping_cost";
	private static final String PREF_TOTAL_COST = "total_cost";
	private static final String PREF_BUTTONS = "buttons";
	private static final String PREF_ACCOUNT_EMAIL = "account_email";
	private static final String PREF_ACCOUNT_BALANCE = "account_balance";

	/**
	 * Supplies counts, weight, price and books for the order; it is non-null whenever setup runs
	 * past the check in onCreate.
	 */
	private CartShop cartShop;
	/**
	 * Most recent background task; every download, shipping-cost, PayPal and order step overwrites
	 * it, so onDestroy only cancels whichever was started last.
	 */
	private TaskLoader<?> loader;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getListView().setCacheColorHint(Color.TRANSPARENT);

		// A missing extras bundle or a missing cart both end the screen before any preference is
		// inflated, so the later setup steps can rely on cartShop.
		cartShop = getIntent().getExtras() == null ? null : (CartShop) getIntent().getExtras().get(INTENT_CART_SHOP);
		if (cartShop == null) {
			finish();
		} else {
			addPreferencesFromResource(R.xml.book_ordering);

			// Preferences must be inflated before these steps look them up; the loader starts last
			// so its results land on preferences already configured by setOrderDetails.
			setAccountData();
			setOrderDetails();
			setCostDetails();
			initButtons();
			initLoading();
		}
	}

	/**
	 * Starts the first load: couriers and account data in the background, then the province list
	 * once the account data arrives.
	 */
	@SuppressWarnings("deprecation")
	private void initLoading() {
		loader = new TaskLoader<UserAccountData>(this) {
			// Created while initLoading runs on the UI thread, so it delivers the courier list
			// there; the worker thread posts to it instead of touching the preference itself.
			private Handler dataHandler = new Handler() {
				@Override
				public void handleMessage(final Message msg) {
					runOnUiThread(new Runnable() {
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							updateCourierList((List<String>) msg.obj);
						}
					});
				}
			};

			@Override
			protected HTTPRequest<UserAccountData> getRequest() throws NetworkException {
				return new UserAccountRequest(BookOrderingActivity.this);
			}

			@Override
			protected String getLoadMessage() {
				return getResources().getString(R.string.bo_order_initial_loading);
			}

			@Override
			protected UserAccountData doInBackground() throws NetworkException {
				// Couriers are fetched and posted before the account request, so the courier list
				// can appear while account data is still loading; a NetworkException here
				// propagates out of doInBackground.
				List<String> couriers = HTTPRequestSender.sendRequest(new GetCouriersRequest());
				dataHandler.obtainMessage(0, couriers).sendToTarget();
				// Hands over to the base class for the account data that onResult receives.
				return super.doInBackground();
			}

			@SuppressWarnings("deprecation")
			@Override
			protected void onResult(UserAccountData userAccountData) {
				// Replaces the N/A placeholder set by setAccountData with the loaded balance.
				BookOrderingActivity.this.findPreference(PREF_ACCOUNT_BALANCE).setSummary(
						AppConstants.CURRENCY_SYMBOL + userAccountData.getBalance2());

				final CityPreference province = (CityPreference) BookOrderingActivity.this.findPreference(PREF_PROVINCE);
				// Runs after each province download; if the sub-city preference already holds a
				// usable code (not empty and not N/A), the shipping cost is requested at once so
				// the totals fill without reselecting the address.
				final CityPreference.OnDataLoaded onDataLoaded = new CityPreference.OnDataLoaded() {
					@SuppressWarnings("deprecation")
					@Override
					public void onDataLoaded(boolean success) {
						// Skips the request when the screen is already closing, since the callback
						// may arrive after finish.
						if (!BookOrderingActivity.this.isFinishing()) {
							String cityCode = ((ListPreference) BookOrderingActivity.this.findPreference(PREF_SUB_CITY))
									.getValue();
							if (!TextUtils.isEmpty(cityCode) && !BookOrderingActivity.NOT_AVAILABLE.equals(cityCode)) {
								BookOrderingActivity.this.sendShippingCostRequest(cityCode);
							}
						}
					}
				};
				// The retry listener passes itself again, so every failed retry offers the same
				// retry; each download also becomes the current loader that onDestroy may cancel.
				BookOrderingActivity.this.loader = province.downloadValues(new GetProvincesRequest(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							BookOrderingActivity.this.loader = province.downloadValues(new GetProvincesRequest(), this, onDataLoaded);
						}
					}, onDataLoaded);
			}

			@Override
			protected void onException(NetworkException networkException) {
				Log.e(LOG_TAG, networkException.getMessage(), networkException);
				String errorMessage = getResources().getString(R.string.connection_error_user_data);
				Toast.makeText(BookOrderingActivity.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		};
		loader.execute((Void) null);
	}

	/**
	 * Fills the courier choices from the downloaded names, using each name as both label and
	 * stored value. A stored courier missing from the new list, or no stored courier at all
	 * (findIndexOfValue gives -1 for null), is cleared and shown as N/A.
	 */
	@SuppressWarnings("deprecation")
	private void updateCourierList(List<String> couriersList) {
		CharSequence[] couriers = couriersList.toArray(new CharSequence[couriersList.size()]);
		ListPreference couriersPreference = (ListPreference) findPreference(PREF_COURIER);
		couriersPreference.setEntries(couriers);
		couriersPreference.setEntryValues(couriers);
		if (couriersPreference.findIndexOfValue(couriersPreference.getValue()) < 0) {
			couriersPreference.setValue(null);
			couriersPreference.setSummary(NOT_AVAILABLE);
		} else {
			couriersPreference.setSummary(couriersPreference.getEntry());
		}
	}

	@SuppressWarnings("deprecation")
	private void setAccountData() {
		// The balance stays N/A until the account request in initLoading succeeds, and remains so
		// if it fails.
		findPreference(PREF_ACCOUNT_EMAIL).setSummary(AppConstants.loadPreference(this, "email"));
		findPreference(PREF_ACCOUNT_BALANCE).setSummary(NOT_AVAILABLE);
	}

	/**
	 * Wires the address cascade: a new province loads its cities, a new city loads its sub-cities
	 * for the current province, and a new sub-city triggers the shipping-cost request. Each
	 * listener returns true so the chosen value is stored.
	 */
	@SuppressWarnings("deprecation")
	private void setOrderDetails() {
		setTextPreference(PREF_NAME);
		setTextPreference(PREF_EMAIL);
		setTextPreference(PREF_ADDRESS);
		setTextPreference(PREF_PHONE);
		setTextPreference(PREF_NOTE);

		final CityPreference provinces = (CityPreference) findPreference(PREF_PROVINCE);
		final CityPreference cities = (CityPreference) findPreference(PREF_CITY);
		final CityPreference subCities = (CityPreference) findPreference(PREF_SUB_CITY);

		provinces.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A null value starts no download but is still accepted.
				if (newValue != null) {
					final GetCitiesRequest request = new GetCitiesRequest((String) newValue);
					loader = cities.downloadValues(request,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								loader = cities.downloadValues(request, this);
							}
						});
				}
				return true;
			}
		});

		cities.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue != null) {
					// Sub-cities need both codes, so the province's current value is read at
					// change time rather than kept.
					final GetSubCitiesRequest request = new GetSubCitiesRequest(provinces.getValue(), (String) newValue);
					loader = subCities.downloadValues(request,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								loader = subCities.downloadValues(request, this);
							}
						});
				}
				return true;
			}
		});

		subCities.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue != null) {
					sendShippingCostRequest(newValue.toString());
				} else {
					// Without a sub-city no shipping cost can be known, so both cost summaries
					// revert to N/A, which makes makeOrdering reject the form.
					findPreference(PREF_SHIPPING_COST).setSummary(NOT_AVAILABLE);
					findPreference(PREF_TOTAL_COST).setSummary(NOT_AVAILABLE);
				}
				return true;
			}
		});

		// Links each level to the one below it in CityPreference.
		provinces.setChildPreference(cities);
		cities.setChildPreference(subCities);

		final ListPreference couriers = (ListPreference) findPreference(PREF_COURIER);
		// Courier choices start empty and N/A until updateCourierList receives the downloaded
		// list.
		couriers.setEntries(new CharSequence[] {});
		couriers.setEntryValues(new CharSequence[] {});
		couriers.setSummary(NOT_AVAILABLE);
		couriers.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The value is set before reading getEntry so the summary shows the newly chosen
				// courier, not the previous one.
				couriers.setValue((String) newValue);
				couriers.setSummary(couriers.getEntry());
				return true;
			}
		});
	}

	/**
	 * Fills the cart figures once, since they don't change on this screen; shipping and total
	 * summaries are filled later by the shipping-cost request.
	 */
	@SuppressWarnings("deprecation")
	private void setCostDetails() {
		findPreference(PREF_TOTAL_ITEMS).setSummary(String.valueOf(cartShop.getCount()));
		findPreference(PREF_TOTAL_WEIGHT).setSummary(cartShop.getTotalWeight() + " gram.");
		findPreference(PREF_BOOKS_COST).setSummary(AppConstants.CURRENCY_SYMBOL + cartShop.getTotalPrice());
	}

	@SuppressWarnings("deprecation")
	private void initButtons() {
		((OrderButtonsPreference) findPreference(PREF_BUTTONS)).setCallback(this);
	}

	/**
	 * Shows an edit field's saved text as its summary and keeps the summary in step with later
	 * edits; a null edit leaves the old summary.
	 */
	@SuppressWarnings("deprecation")
	private void setTextPreference(String preferenceName) {
		final EditTextPreference preference = (EditTextPreference) findPreference(preferenceName);
		preference.setSummary(preference.getText());
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) {
				if (newValue != null) {
					preference.setSummary(newValue.toString());
				}
				return true;
			}
		});
	}

	/**
	 * Fetches the shipping cost for a sub-city code and the cart weight, then writes the shipping
	 * and total summaries that getOrderData and the PayPal path later read back.
	 */
	@SuppressWarnings("deprecation")
	private void sendShippingCostRequest(final String cityCode) {
		loader = new TaskLoader<ShippingCost>(this) {
			@Override
			protected HTTPRequest<ShippingCost> getRequest() {
				return new ShippingCostRequest(cityCode, cartShop.getTotalWeight());
			}

			@Override
			protected String getLoadMessage() {
				return getString(R.string.bo_calculate_shipping_cost);
			}

			@Override
			protected void onResult(ShippingCost shippingCost) {
				Preference preference = findPreference(PREF_SHIPPING_COST);
				Preference totalCost = findPreference(PREF_TOTAL_COST);
				// Any status other than OK, ignoring case, shows N/A for both costs, which blocks
				// ordering.
				if ("OK".equalsIgnoreCase(shippingCost.getStatus())) {
					// The shipping cost is cut to an int before the book price is added, e.g. a
					// cost of 15000.5 with books at 85000 gives a total of 100000, while the
					// shipping summary still shows 15000.5.
					int totalCostValue = shippingCost.getCost().intValue() + cartShop.getTotalPrice();
					preference.setSummary(AppConstants.CURRENCY_SYMBOL + shippingCost.getCost());
					totalCost.setSummary(AppConstants.CURRENCY_SYMBOL + totalCostValue);
				} else {
					preference.setSummary(NOT_AVAILABLE);
					totalCost.setSummary(NOT_AVAILABLE);
				}
			}

			@Override
			protected void onException(NetworkException networkException) {
				Log.e(LOG_TAG, networkException.getMessage(), networkException);
				String errorMessage = getResources().getString(R.string.connection_error_ship_cost);
				Toast.makeText(BookOrderingActivity.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		};
		loader.execute((Void) null);
	}

	@Override
	protected void onDestroy() {
		// Only the task held in loader is cancelled, and only if it has not finished yet.
		if (loader != null && loader.getStatus() != AsyncTask.Status.FINISHED) {
			loader.cancel(true);
			loader = null;
		}
		super.onDestroy();
	}

	/**
	 * Cancel callback from OrderButtonsPreference; closes the screen without ordering.
	 */
	@Override
	public void onCancel() {
		finish();
	}

	@Override
	public void onOrder() {
		// Three choices: PayPal checkout, the credit card screen, and an order without a pay key.
		// With a null pay key makeOrdering never retries, so the count passed there does not
		// change retry behaviour.
		PayPalUtils.showDialog(this,
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					preparePayPalLogic();
				}
			},
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openCreditCardActivity();
				}
			},
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					makeOrdering(null, 3);
				}
			}, null);
	}

	@SuppressWarnings("deprecation")
	private void openCreditCardActivity() {
		// Request code 2 routes the credit card result back to onActivityResult; the transaction
		// built here has no pay key yet.
		loader = CreditCardActivity.openCreditCardActivity(this, null, getTransaction(getOrderData(), null), 2);
	}

	/**
	 * Converts the displayed total into USD, then starts PayPal checkout with one invoice item
	 * covering the whole cart under request code 1.
	 */
	private void preparePayPalLogic() {
		loader = new TaskLoader<Float>(this) {
			@Override
			protected String getLoadMessage() {
				return "Please wait...";
			}

			@SuppressWarnings("deprecation")
			@Override
			protected HTTPRequest<Float> getRequest() throws NetworkException {
				// The total is recovered by stripping the currency symbol from the summary text,
				// so it depends on sendShippingCostRequest having set it.
				String totalPrice = ((String) findPreference(PREF_TOTAL_COST).getSummary())
						.replace(AppConstants.CURRENCY_SYMBOL, "");
				return new FXRateRequest(totalPrice);
			}

			@Override
			protected void onResult(Float usdValue) {
				StringBuilder title = new StringBuilder();
				String bookId = "";
				boolean first = true;
				// The item name joins all titles with commas and its ID is the first book's EAN,
				// e.g. two books give "Title A, Title B"; an empty cart leaves both name and ID
				// empty.
				for (BookDetails bookDetails : cartShop.getBooks()) {
					if (first) {
						first = false;
						bookId = bookDetails.getEan();
					} else {
						title.append(", ");
					}
					title.append(bookDetails.getTitle());
				}

				PayPalInvoiceItem item = new PayPalInvoiceItem();
				item.setName(title.toString());
				item.setID(bookId);
				// The single item's price equals the subtotal, matching the zero tax and shipping
				// on the invoice.
				item.setUnitPrice(new BigDecimal(usdValue.toString()));
				item.setQuantity(1);

				PayPalInvoiceData invoice = new PayPalInvoiceData();
				invoice.setTax(BigDecimal.ZERO);
				invoice.setShipping(BigDecimal.ZERO);
				invoice.getInvoiceItems().add(item);

				PayPalPayment payment = new PayPalPayment();
				payment.setCurrencyType("USD");
				payment.setRecipient("payments@merchant.example");
				payment.setSubtotal(new BigDecimal(usdValue.toString()));
				payment.setPaymentType(0);
				payment.setInvoiceData(invoice);
				payment.setMerchantName("Example Bookstore");

				// The memo carries a small JSON object with an empty product ID and this client's
				// ID.
				StringBuilder memo = new StringBuilder();
				memo.append("{\"type\":\"books\", \"product_id\":\"\"");
				memo.append(", \"user_id\":\"").append(AppConstants.getClientID(BookOrderingActivity.this)).append("\"}");
				payment.setMemo(memo.toString());
				payment.setIpnUrl("http://ppm.example/ppmadmin/change/credit_card.php");

				PayPal pp = PayPalUtils.getInstance(BookOrderingActivity.this);
				// When no PayPal instance is available nothing is started and no message is shown.
				if (pp != null) {
					Intent paypalIntent = pp.checkout(payment, BookOrderingActivity.this);
					startActivityForResult(paypalIntent, 1);
				}
			}

			@Override
			protected void onException(NetworkException networkException) {
				Log.e(LOG_TAG, "Failed to get currency code.", networkException);
				Toast.makeText(BookOrderingActivity.this, networkException.getMessage(), Toast.LENGTH_LONG).show();
			}
		};
		loader.execute((Void) null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 comes from the PayPal checkout and 2 from the credit card screen; both
		// pass their key into makeOrdering.
		if (requestCode == 1) {
			switch (resultCode) {
				case RESULT_OK: // The payment succeeded
					String payKey = data.getStringExtra("com.paypal.android.PAY_KEY");
					// A PayPal payment starts at retry count 0, so the submission can be retried
					// up to PAY_PAL_MAX_RETRY_COUNT times.
					makeOrdering(payKey, 0);
					break;
				case RESULT_CANCELED: // The payment was canceled
					Toast.makeText(this, "Payment cancelled", Toast.LENGTH_LONG).show();
					break;
				// Result code 2 from the PayPal activity carries an error ID and message in its
				// extras.
				case 2: // The payment failed
					String errorID = data.getStringExtra("com.paypal.android.ERROR_ID");
					String errorMessage = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
					Log.d(LOG_TAG, "PayPal failure:" + errorID + ", message: " + errorMessage);
					Toast.makeText(this, "Payment error: " + errorMessage, Toast.LENGTH_LONG).show();
			}

		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			String payKey = data.getStringExtra("resultTrxID");
			// Passing the maximum count means a failed credit card order shows the error dialog at
			// once instead of retrying.
			makeOrdering(payKey, Constants.PAY_PAL_MAX_RETRY_COUNT);
		}
	}

	/**
	 * Builds the order from the current preference values and cart. The total comes from the
	 * total-cost summary text, the city ID and name both come from the sub-city preference, and
	 * the state is the province's label.
	 */
	@SuppressWarnings("deprecation")
	private OrderData getOrderData() {
		OrderData orderData = new OrderData();
		orderData.setTotalPrice(((String) findPreference(PREF_TOTAL_COST).getSummary()).replace(
				AppConstants.CURRENCY_SYMBOL, ""));
		orderData.setTotalWeight(String.valueOf(cartShop.getTotalWeight()));
		orderData.setName(((EditTextPreference) findPreference(PREF_NAME)).getText());
		orderData.setEmail(((EditTextPreference) findPreference(PREF_EMAIL)).getText());
		orderData.setAddress(((EditTextPreference) findPreference(PREF_ADDRESS)).getText());
		orderData.setCityID(((ListPreference) findPreference(PREF_SUB_CITY)).getValue());
		orderData.setCityName((String) ((ListPreference) findPreference(PREF_SUB_CITY)).getEntry());
		orderData.setCourier(((ListPreference) findPreference(PREF_COURIER)).getValue());
		orderData.setNote(((EditTextPreference) findPreference(PREF_NOTE)).getText());
		orderData.setState((String) ((ListPreference) findPreference(PREF_PROVINCE)).getEntry());
		orderData.setPhone(((EditTextPreference) findPreference(PREF_PHONE)).getText());
		orderData.getBooks().addAll(cartShop.getBooks());
		return orderData;
	}

	/**
	 * Creates an unconfirmed payment record of type bo with the order total as amount, the order
	 * as custom data, and the book titles one per line as description.
	 */
	private PaymentTransaction getTransaction(OrderData orderData, String payKey) {
		PaymentTransaction transaction = new PaymentTransaction();
		transaction.setDate(new Date());
		transaction.setType("bo");
		transaction.setPayKey(payKey);
		transaction.setStatus(false);
		transaction.setAmount(orderData.getTotalPrice());
		transaction.setCustomData(orderData);

		StringBuilder descriptionBuilder = new StringBuilder();
		boolean first = true;
		for (BookDetails book : orderData.getBooks()) {
			if (first) {
				first = false;
			} else {
				descriptionBuilder.append("\n");
			}
			descriptionBuilder.append(book.getTitle());
		}

		transaction.setDescription(descriptionBuilder.toString());
		return transaction;
	}

	/**
	 * Validates required fields, records the payment and submits the order, retrying after a delay
	 * while a pay key exists and the count is below the maximum. Each retry runs the whole method
	 * again, so the form is revalidated and the stored transaction is found by pay key rather than
	 * inserted again.
	 */
	@SuppressWarnings("deprecation")
	public void makeOrdering(final String payKey, final int retryCount) {
		// Shipping and total costs are checked too, so an order is refused until a shipping cost
		// has been loaded.
		String[] preferenceKeys = new String[] { PREF_NAME, PREF_EMAIL, PREF_PROVINCE, PREF_CITY, PREF_SUB_CITY, PREF_ADDRESS,
				PREF_PHONE, PREF_COURIER, PREF_SHIPPING_COST, PREF_TOTAL_COST };
		StringBuilder sb = new StringBuilder();
		for (String key : preferenceKeys) {
			String wrongTitle = (String) getEmptyPreferenceTitle(key);
			if (!TextUtils.isEmpty(wrongTitle)) {
				sb.append(" - ").append(wrongTitle).append("\n");
			}
		}
		String wrongPreferences = sb.toString();

		// Missing fields are listed one title per line, each prefixed by " - ", and no request is
		// sent.
		if (!TextUtils.isEmpty(wrongPreferences)) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.bo_ordering_fields_error)
				.setMessage(wrongPreferences)
				.setNeutralButton(android.R.string.ok, null)
				.create().show();
		} else {
			final OrderData orderData = getOrderData();

			PaymentDBFacade facade = new PaymentDBFacade(this);
			PaymentTransaction transaction = facade.getTransaction(payKey);
			// A new transaction is stored only when a pay key exists and none is saved under it;
			// otherwise finalTransaction can stay null, and success then skips the database
			// update.
			if (transaction == null && !TextUtils.isEmpty(payKey)) {
				transaction = getTransaction(orderData, payKey);
				transaction.setId(facade.insertObject(transaction));
			}

			// the effectively final variable is needed to refer in anonymous class
			final PaymentTransaction finalTransaction = transaction;
			final PaymentDBFacade finalFacade = facade;

			// init ordering procedure
			loader = new TaskLoader<String>(this) {
				@Override
				protected boolean isCancelable() {
					return false;
				}

				@Override
				protected HTTPRequest<String> getRequest() throws NetworkException {
					return new MakeOrderRequest(BookOrderingActivity.this, payKey, orderData);
				}

				@Override
				protected void onResult(final String result) {
					boolean success = "false".equalsIgnoreCase(result);
					// On success the stored transaction is marked done before the screen closes
					// with RESULT_OK.
					if (success) {
						if (finalTransaction != null) {
							finalTransaction.setStatus(true);
							finalFacade.updateObject(finalTransaction);
						}

						Toast.makeText(BookOrderingActivity.this, R.string.bo_ordering_success, Toast.LENGTH_LONG).show();
						setResult(RESULT_OK);
						finish();
					} else {
						// The retry waits PAY_PAL_RETRY_INTERVAL on the UI thread; when retries
						// run out or there is no pay key, the server's result text appears in the
						// error dialog.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!TextUtils.isEmpty(payKey) && retryCount < Constants.PAY_PAL_MAX_RETRY_COUNT) {
									makeOrdering(payKey, retryCount + 1);
								} else {
									new AlertDialog.Builder(BookOrderingActivity.this)
										.setTitle(R.string.bo_ordering_error_title)
										.setMessage(getString(R.string.bo_ordering_error_message, result))
										.setNeutralButton(android.R.string.ok, null)
										.create().show();
								}
							}
						}, Constants.PAY_PAL_RETRY_INTERVAL);
					}
				}

				@Override
				protected void onException(NetworkException networkException) {
					Log.e(LOG_TAG, networkException.getMessage(), networkException);
					String errorMessage = getResources().getString(R.string.connection_error_order,
							networkException.getMessage());
					Toast.makeText(BookOrderingActivity.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			};
			loader.execute((Void) null);
		}
	}

	/**
	 * Returns the title of a preference with no usable value, or null when it has one. Edit fields
	 * use their text, lists their stored value, and others their summary, where N/A counts as
	 * empty; e.g. a shipping cost summary of N/A yields the shipping cost title.
	 */
	@SuppressWarnings("deprecation")
	private CharSequence getEmptyPreferenceTitle(String prefKey) {
		Preference preference = findPreference(prefKey);
		String value;
		if (preference instanceof EditTextPreference) {
			value = ((EditTextPreference) preference).getText();
		} else if (preference instanceof ListPreference) {
			value = ((ListPreference) preference).getValue();
		} else {
			if (!TextUtils.isEmpty(preference.getSummary())
					&& !BookOrderingActivity.NOT_AVAILABLE.equals(preference.getSummary())) {
				value = preference.getSummary().toString();
			} else {
				value = null;
			}
		}
		return TextUtils.isEmpty(value) ? preference.getTitle() : null;
	}
}
