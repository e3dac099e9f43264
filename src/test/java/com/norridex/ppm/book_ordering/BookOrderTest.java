/*
 * Drives the book ordering flow under Robolectric, from a saved cart to a placed order. openForm
 * seeds the cart in shared preferences and opens the store, the cart and the order form, and it
 * sets the store, cart and form fields that every other helper reads, so it must run first. type
 * and choose fill preferences through their dialogs, and pay opens the payment chooser. answer and
 * startedForResult hand the results of started activities back to the form by hand. The fake
 * server from TestSupport holds balances, payments and orders, and the tests change it (topUp,
 * payCard, confirmPayPal) to choose between success and failure.
 */
package com.norridex.ppm.book_ordering;

import static com.norridex.ppm.TestSupport.newAccount;
import static com.norridex.ppm.TestSupport.server;
import static com.norridex.ppm.TestSupport.texts;
import static com.norridex.ppm.TestSupport.waitUntil;
import static com.norridex.ppm.book_ordering.BookStoreTest.RAIN;
import static com.norridex.ppm.book_ordering.BookStoreTest.TURTLE;
import static com.norridex.ppm.book_ordering.BookStoreTest.closeCart;
import static com.norridex.ppm.book_ordering.BookStoreTest.openCart;
import static com.norridex.ppm.book_ordering.BookStoreTest.openStore;
import static com.norridex.ppm.book_ordering.BookStoreTest.text;
import static com.norridex.ppm.book_ordering.BookStoreTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.norridex.db.PaymentDBFacade;
import com.norridex.model.PaymentTransaction;
import com.norridex.ppm.R;
import com.norridex.ppm.book_ordering.order.BookOrderingActivity;
import com.norridex.ppm.creditcard.CreditCardActivity;
import com.norridex.ppm.paypal.HistoryTransactionActivity;
import com.norridex.server.Accounts.Account;
import com.paypal.android.MEP.PayPalActivity;
import com.util.download.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Ordering books: the order form, paying, the transaction history, the retry from payment history. */
@RunWith(RobolectricTestRunner.class)
public class BookOrderTest {

	/**
	 * Set by openForm; the PayPal test replaces form with a fresh instance for its second order.
	 */
	private BookOrderingFragment store;
	private CartShopActivity cart;
	private BookOrderingActivity form;

	/** Opens the store with a cart saved by an earlier session, the cart screen and its order form. */
	private void openForm(Account account, String... eans) {
		// The cart is saved as EANs joined by "@@" under "cartShopState", in preferences named
		// after the fragment class; commit writes synchronously, so the store reads this cart when
		// it opens.
		RuntimeEnvironment.getApplication().getSharedPreferences(BookOrderingFragment.class.getName(), Context.MODE_PRIVATE).edit()
				.putString("cartShopState", String.join("@@", eans)).commit();
		store = openStore(account);
		cart = openCart(store);
		// The order button starts the form for a result, and the form is built from that same
		// intent, so it gets whatever extras the cart put in.
		cart.findViewById(R.id.bo_shop_cart_order).performClick();
		form = Robolectric.buildActivity(BookOrderingActivity.class, shadowOf(cart).getNextStartedActivityForResult().intent)
				.setup().get();
		// The balance and the provinces load asynchronously; "N/A" is the summary before the
		// balance arrives, and a string longer than "[]" means at least one province is listed.
		waitUntil(() -> !"N/A".equals(summary("account_balance")) && entries("province").length() > 2);
	}

	private String summary(String key) {
		// String.valueOf turns a null summary into "null" instead of throwing.
		return String.valueOf(form.findPreference(key).getSummary());
	}

	private String entries(String key) {
		// Gives the "[a, b, c]" form that the tests compare; an empty entry list gives "[]".
		return Arrays.toString(((ListPreference) form.findPreference(key)).getEntries());
	}

	/** Taps the preference in the form's list; returns the dialog it opens. */
	private Dialog click(String key) {
		ListView list = form.getListView();
		// Preferences are matched by identity with the adapter's items; clicking the row is what
		// makes the preference open its dialog.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == form.findPreference(key)) {
				list.performItemClick(null, i, i);
			}
		}
		// If the key is not in the list, nothing is clicked, and this returns whatever dialog was
		// shown last.
		return ShadowDialog.getLatestDialog();
	}

	private void type(String key, String text) {
		// The text is set on the preference's EditText while its dialog is open, so the positive
		// button stores it; idle then runs the listeners the click posted.
		AlertDialog dialog = (AlertDialog) click(key);
		((EditTextPreference) form.findPreference(key)).getEditText().setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void choose(String key, String entry) {
		AlertDialog dialog = (AlertDialog) click(key);
		// The dialog lists the entries in the same order as getEntries, so the entry's index is
		// its row position.
		int index = Arrays.asList(((ListPreference) form.findPreference(key)).getEntries()).indexOf(entry);
		dialog.getListView().performItemClick(null, index, index);
		// The list posts its dismiss to the dialog's window, which Robolectric leaves unattached.
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills the delivery data: Coblong in Bandung, Jawa Barat, by JNE. */
	private void fill() {
		// The order matters: each city and district list loads only after its parent is chosen,
		// and each wait checks the exact new list so a stale list is never picked from.
		type("name", "Ani Wijaya");
		type("email", "ani@mail.example");
		type("address", "Jl. Dago 12");
		type("phone", "0812345678");
		choose("province", "Jawa Barat");
		waitUntil(() -> entries("city").equals("[Bandung, Bogor]"));
		choose("city", "Bandung");
		waitUntil(() -> entries("sub_city").equals("[Coblong, Sukajadi]"));
		choose("sub_city", "Coblong");
		// The total is computed once the district is set; the courier is chosen last, after that
		// cost is known.
		waitUntil(() -> !"N/A".equals(summary("total_cost")));
		choose("courier", "JNE");
	}

	/** The order button, then the payment chooser's button. */
	private void pay(int button) {
		// The buttons preference is a custom row; getView with no convertView builds a fresh view,
		// and its start button opens the payment chooser dialog.
		form.findPreference("buttons").getView(null, form.getListView()).findViewById(R.id.bo_order_start).performClick();
		Dialog payment = ShadowDialog.getLatestDialog();
		// The PayPal option is a container whose first child takes the click, while the other
		// options are clickable views themselves.
		View chosen = button == R.id.paypal_payment ? ((ViewGroup) payment.findViewById(button)).getChildAt(0) : payment.findViewById(button);
		chosen.performClick();
	}

	/** The message of the dialog that an order's failure shows 1.5 s after the answer. */
	private String orderError() {
		// The progress dialog is captured before the wait so a later dialog cannot replace it.
		// Once the progress dialog closes, advancing the main looper 1.5 s runs the delayed error
		// alert whose message is returned.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(() -> !progress.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Hands the result of the activity that the form started (PayPal's or the card's) back to the form. */
	private void answer(Activity started) {
		// receiveResult reaches the form's onActivityResult; the component names which activity
		// answered, and the code and data are whatever that activity set before this call.
		shadowOf(form).receiveResult(new Intent(form, started.getClass()), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
	}

	/** Waits until the form starts an activity of the class for a result (the newest start); returns its intent. */
	private Intent startedForResult(Class<?> type) {
		// peek does not consume the start, so the class can be checked before getNext takes it;
		// this skips nothing, so a different newer start keeps the wait going.
		waitUntil(() -> shadowOf(form).peekNextStartedActivityForResult() != null
				&& type.getName().equals(shadowOf(form).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
		return shadowOf(form).getNextStartedActivityForResult().intent;
	}

	/** Pays by card through the gateway page; returns the card transaction's id. */
	private String payByCard(boolean paid) {
		pay(R.id.credit_card_btn);
		Intent started = startedForResult(CreditCardActivity.class);
		// The transaction's pay key, carried in the intent, is the id under which the fake server
		// records card payments.
		String trxId = ((PaymentTransaction) started.getSerializableExtra(CreditCardActivity.INTENT_TRX_PAYMENT)).getPayKey();
		if (paid) {
			// With paid false the server never sees a payment, which leads to the "payment was not
			// received" error.
			server().payments.payCard(trxId);
		}
		CreditCardActivity card = Robolectric.buildActivity(CreditCardActivity.class, started).setup().get();
		WebView page = (WebView) card.findViewById(R.id.content_view);
		// Simulates the gateway loading its result page for this transaction; the page's
		// WebViewClient handles that URL, and answer then passes on the result the card activity
		// set.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.bookstore.example/admin/api/megaresult.php?transaction_id=" + trxId);
		answer(card);
		return trxId;
	}

	@Test
	public void orderFormListsEmptyFieldsAndComputesTheShippingCostOfTheDistrict() {
		// Two books: 75000 + 45000 gives Rp.120000 and 550 gram; shipping and total stay N/A until
		// a district is chosen.
		Account account = newAccount();
		account.topUp(25000);
		openForm(account, RAIN, TURTLE);
		assertEquals(account.email, summary("account_email"));
		assertEquals("Rp.25000", summary("account_balance"));
		assertEquals("[JNE, TIKI, POS Indonesia]", entries("courier"));
		assertEquals("[Jawa Barat, DKI Jakarta, Bali]", entries("province"));
		assertEquals("2 550 gram. Rp.120000 N/A N/A", summary("total_items") + " " + summary("total_weight") + " "
				+ summary("books_cost") + " " + summary("shipping_cost") + " " + summary("total_cost"));

		// Ordering with empty delivery data shows an alert that lists each missing field on its
		// own line.
		pay(R.id.account_payment);
		assertEquals(" - Name\n - Province\n - City\n - District\n - Address\n - Phone\n - Courier\n - Shipping cost\n - Total cost\n",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		fill();
		// Shipping 9000 for the district plus 120000 for the books gives 129000.
		assertEquals("Rp.9000 Rp.129000", summary("shipping_cost") + " " + summary("total_cost"));
		choose("province", "Bali");
		// Changing the province resets city, district and total to N/A until they are chosen
		// again.
		assertEquals("N/A N/A N/A", summary("city") + " " + summary("sub_city") + " " + summary("total_cost"));
		waitUntil(() -> entries("city").equals("[Denpasar]"));
		choose("city", "Denpasar");
		waitUntil(() -> entries("sub_city").equals("[Denpasar Selatan]"));
		choose("sub_city", "Denpasar Selatan");
		// The other district ships for 15000, so the total is 120000 + 15000 = 135000.
		waitUntil(() -> summary("total_cost").equals("Rp.135000"));
		assertEquals("Rp.15000", summary("shipping_cost"));
	}

	@Test
	public void orderPaidWithTheBalanceOpensTheHistoryWithDetailsDeliveryAndStatus() {
		Account account = newAccount();
		account.topUp(50000);
		openForm(account, TURTLE);
		fill();
		pay(R.id.account_payment);
		// One book at 45000 plus 9000 shipping is 54000, more than the 50000 balance, so the order
		// fails.
		assertEquals("The order could not be placed: Your balance is too low for Rp.54000", orderError());

		// The balance is now 60000; after paying 54000, 6000 is left.
		account.topUp(10000);
		pay(R.id.account_payment);
		waitUntil(form::isFinishing);
		assertEquals("Your order has been placed.", ShadowToast.getTextOfLatestToast());
		assertEquals(6000, account.balance2);
		// The form's result code is passed to the cart, and once the cart returns to the store the
		// header shows an empty cart.
		shadowOf(cart).receiveResult(new Intent(cart, BookOrderingActivity.class), shadowOf(form).getResultCode(), null);
		closeCart(store, cart);
		assertEquals("Rp. 0 (0 books)", text(store.getView(), R.id.bo_shop_cart_information));

		// A fixed order date makes the formatted title and row date predictable.
		server().books.orders(account).get(0).date = "2026-12-16 14:30:05";
		ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class,
				shadowOf(store.getActivity()).getNextStartedActivity()).setup();
		HistoryActivity history = controller.get();
		ListView list = (ListView) history.findViewById(R.id.bo_transactions_list);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("Rp. 54000 (1 books)", text(list.getAdapter().getView(0, null, list), R.id.bo_transaction_cost));
		list.performItemClick(null, 0, 0);
		// The activity is stopped, with its state saved, right after the tap, so the transaction
		// dialog fragment is added while stopped; it is found by its "transaction" tag and then
		// shown when the activity resumes.
		controller.pause().saveInstanceState(new Bundle()).stop();
		FragmentManager dialogs = history.getSupportFragmentManager();
		waitUntil(() -> dialogs.findFragmentByTag("transaction") != null);
		controller.start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment transaction = (DialogFragment) dialogs.findFragmentByTag("transaction");
		// The server's "yyyy-MM-dd HH:mm:ss" date is shown as day.month.year with the time.
		assertEquals("16.12.2026 14:30:05", String.valueOf(shadowOf(transaction.getDialog()).getTitle()));
		assertEquals("[Little Turtle]", titles((GridView) transaction.getView().findViewById(R.id.transaction_books)).toString());
		assertTrue(texts(transaction.getView()).contains("Little Turtle\nSri Wahyuni\nRp. 45000"));

		View delivery = transaction.getView().findViewById(R.id.transaction_delivery_details);
		// The delivery header carries the order's shipping cost of 9000.
		assertEquals("Delivery details (Rp. 9000)", ((TextView) delivery).getText().toString());
		delivery.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ani Wijaya\nani@mail.example\nJawa Barat\nCoblong\nJl. Dago 12\n0812345678\nJNE\n9000\n",
				valuesOf(transaction.getChildFragmentManager().findFragmentByTag("delivery_details").getView(), R.id.transaction_name,
						R.id.transaction_email, R.id.transaction_state, R.id.transaction_city, R.id.transaction_address,
						R.id.transaction_phone, R.id.transaction_courier, R.id.transaction_cost));

		// The status child fragment is looked up by its "transaction_status" tag once it is added.
		transaction.getView().findViewById(R.id.transaction_status).performClick();
		waitUntil(() -> transaction.getChildFragmentManager().findFragmentByTag("transaction_status") != null);
		String id = server().books.orders(account).get(0).id;
		// The invoice is "INV/" plus the server's order id, and the destination joins address,
		// district and province with commas.
		assertEquals("INV/" + id + "\nAni Wijaya\nJl. Dago 12, Coblong, Jawa Barat\nJNE\nPaid, waiting to be processed\n",
				valuesOf(transaction.getChildFragmentManager().findFragmentByTag("transaction_status").getView(), R.id.ts_invoice,
						R.id.ts_penerima, R.id.ts_tujuan, R.id.ts_kurir, R.id.ts_pesan));

		// A fresh history reloads from the server, so the changed time shows in the row, with date
		// and time on two lines.
		server().books.orders(account).get(0).date = "2026-12-16 12:30:05";
		ListView later = (ListView) Robolectric.buildActivity(HistoryActivity.class).setup().get().findViewById(R.id.bo_transactions_list);
		waitUntil(() -> later.getAdapter().getCount() == 1);
		assertEquals("16.12.2026\n12:30:05", text(later.getAdapter().getView(0, null, later), R.id.bo_transaction_date));
	}

	/**
	 * Returns each view's text followed by '\n', so n ids give n lines, and no ids give "".
	 */
	private static String valuesOf(View root, int... ids) {
		StringBuilder values = new StringBuilder();
		for (int id : ids) {
			values.append(text(root, id)).append('\n');
		}
		return values.toString();
	}

	@Test
	public void orderPaidWithPayPalOrACardOnlyOnceThePaymentIsReceived() {
		Account account = newAccount();
		openForm(account, TURTLE);
		fill();
		// No payment is approved yet, so the PayPal activity answers with a cancellation and the
		// form shows a toast.
		pay(R.id.paypal_payment);
		answer(Robolectric.buildActivity(PayPalActivity.class, startedForResult(PayPalActivity.class)).setup().get());
		assertEquals("Payment cancelled", ShadowToast.getTextOfLatestToast());

		// The pay key is "PAY-BOOKS-" plus the client id; with it approved on the PayPal side and
		// confirmed on the server, this attempt finishes the form.
		PayPalActivity.approveNextPayment("PAY-BOOKS-" + account.clientId);
		server().payments.confirmPayPal("PAY-BOOKS-" + account.clientId);
		pay(R.id.paypal_payment);
		answer(Robolectric.buildActivity(PayPalActivity.class, startedForResult(PayPalActivity.class)).setup().get());
		waitUntil(form::isFinishing);
		// The local payment database records the transaction with a true status.
		assertTrue(new PaymentDBFacade(form).getTransaction("PAY-BOOKS-" + account.clientId).getStatus());

		// The first form finished, so a new one is built from its intent for a second order of the
		// same cart, costing 54000 again.
		form = Robolectric.buildActivity(BookOrderingActivity.class, form.getIntent()).setup().get();
		waitUntil(() -> summary("total_cost").equals("Rp.54000"));
		String trxId = payByCard(true);
		waitUntil(form::isFinishing);
		assertTrue(new PaymentDBFacade(form).getTransaction(trxId).getStatus());
		// Each successful payment placed one order; the cancelled attempt placed none.
		assertEquals(2, server().books.orders(account).size());
	}

	@Test
	public void unpaidCardOrderIsRetriedFromThePaymentHistory() {
		Account account = newAccount();
		openForm(account, RAIN);
		fill();
		// The card page returns without a payment on the server, so the order fails.
		String trxId = payByCard(false);
		assertEquals("The order could not be placed: The payment was not received", orderError());

		// The payment arrives only after the failure, so the retry from the payment history can
		// succeed.
		server().payments.payCard(trxId);
		// Registers a created DownloadService's binder, so a bindService call for that component
		// connects under Robolectric.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class),
				Robolectric.buildService(DownloadService.class).create().get().onBind(null));
		HistoryTransactionActivity payments = Robolectric.buildActivity(HistoryTransactionActivity.class).setup().get();
		ListView list = (ListView) payments.findViewById(R.id.payment_history);
		int position = 0;
		// Other transactions may be listed too, so this finds the row whose pay key is the card
		// transaction's id.
		while (!trxId.equals(((PaymentTransaction) list.getAdapter().getItem(position)).getPayKey())) {
			position++;
		}
		View row = list.getAdapter().getView(position, null, list);
		assertEquals("Rain Over Java", text(row, R.id.payment_trx_description));
		// Retrying places the order and then starts the order history, which ends the wait.
		row.findViewById(R.id.payment_trx_retry).performClick();
		waitUntil(() -> HistoryActivity.class.getName().equals(shadowOf(payments).peekNextStartedActivity().getComponent().getClassName()));
		assertEquals("Your order has been placed.", ShadowToast.getTextOfLatestToast());
		assertTrue(new PaymentDBFacade(payments).getTransaction(trxId).getStatus());
		// The failed attempt placed no order, so the retry's order is the only one.
		assertEquals(1, server().books.orders(account).size());
	}
}
