/*
 * Top-up tests on the voucher screen against the test server: voucher codes, PayPal, the card
 * gateway, a retry from payment history, and the bank-transfer order form. The account field is
 * set by the first voucherScreen call of each test and reused after that, so every screen in a
 * test belongs to one reader and balances add up. Payments are arranged on the server side before
 * or during a flow. The payment activities are built by hand from the recorded intents, and their
 * results go back through receiveResult. Replies arrive asynchronously, so toast and waitUntil
 * poll for them.
 */
package com.norridex.ppm;

import static com.norridex.ppm.TestSupport.server;
import static com.norridex.ppm.TestSupport.texts;
import static com.norridex.ppm.TestSupport.waitUntil;
import static com.norridex.ppm.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.view.View;
import android.webkit.WebView;

import com.norridex.model.PaymentTransaction;
import com.norridex.ppm.creditcard.CreditCardActivity;
import com.norridex.ppm.paypal.HistoryTransactionActivity;
import com.norridex.ppm.voucher.AddVoucherActivity;
import com.norridex.server.Accounts.Account;
import com.paypal.android.MEP.PayPalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VoucherTest {

	/**
	 * JUnit makes a new instance for each test, so this starts as null in every test.
	 */
	private Account account;

	/** A logged-in reader's voucher screen, once its top-up products are listed. */
	private AddVoucherActivity voucherScreen() {
		if (account == null) {
			account = TestSupport.newAccount();
			// Login records a start of the main screen; clearing it keeps it from being taken for
			// a start made later by a voucher screen.
			shadowOf(TestSupport.logIn(account)).clearNextStartedActivities();
		}
		AddVoucherActivity screen = Robolectric.buildActivity(AddVoucherActivity.class).setup().get();
		RadioGroup products = screen.findViewById(R.id.products_list);
		// The three top-up products come from the server, so the screen is returned only once they
		// are all listed.
		waitUntil(() -> products.getChildCount() == 3);
		return screen;
	}

	private static void toast(String text) {
		// Only the latest toast counts, so an earlier toast with the same text could satisfy a
		// later wait.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void voucherCodeCreditsTheBalanceOnce() {
		AddVoucherActivity screen = voucherScreen();
		// Building the code from clientId gives each account its own voucher.
		String code = "VC" + account.clientId;
		server().vouchers.create(code, 20000);
		((EditText) screen.findViewById(R.id.voucher)).setText(code);
		screen.findViewById(R.id.add_voucher_btn).performClick();
		toast("Current Balance : 20000");
		assertEquals("20000", AppConstants.loadPreference(screen, "balance"));
		// A credited voucher finishes the screen.
		assertTrue(screen.isFinishing());

		AddVoucherActivity again = voucherScreen();
		((EditText) again.findViewById(R.id.voucher)).setText(code);
		again.findViewById(R.id.add_voucher_btn).performClick();
		// Using the code a second time is refused and the screen stays open. The server balance
		// stays at 20000 and does not double.
		toast("The voucher code has already been used.");
		assertFalse(again.isFinishing());
		assertEquals(20000, account.balance());
	}

	@Test
	public void topUpProductsAreListed() {
		AddVoucherActivity screen = voucherScreen();
		RadioGroup products = screen.findViewById(R.id.products_list);
		assertEquals("Top-up Rp 25.000\nTop-up Rp 50.000\nTop-up Rp 100.000\n", texts(products));
		// The first product is checked by default, which is why the card flow below charges 25000.
		assertTrue(((RadioButton) products.getChildAt(0)).isChecked());
		assertTrue(withText(screen, "PayPal").isEnabled());
	}

	/** Clicks PayPal for the checked product and hands back what the PayPal screen answers. */
	private static void payPal(AddVoucherActivity screen) {
		withText(screen, "PayPal").performClick();
		waitUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		// The PayPal screen decides its result during setup; receiveResult then delivers that
		// result to the voucher screen's onActivityResult.
		PayPalActivity payPal = Robolectric.buildActivity(PayPalActivity.class, started.intent).setup().get();
		shadowOf(screen).receiveResult(started.intent, shadowOf(payPal).getResultCode(), shadowOf(payPal).getResultIntent());
	}

	@Test
	public void payPalTopUpCreditsOnlyAPaidCheckout() {
		AddVoucherActivity screen = voucherScreen();
		((RadioButton) ((RadioGroup) screen.findViewById(R.id.products_list)).getChildAt(1)).setChecked(true);
		// Without an approved payment, PayPal answers as cancelled and nothing is credited.
		payPal(screen);
		toast("Payment cancelled");
		assertEquals(0, account.balance());

		String payKey = "AP-" + account.clientId;
		// The same key is approved on the PayPal side and confirmed on the server, so the next
		// checkout is both returned as paid and verified.
		PayPalActivity.approveNextPayment(payKey);
		server().payments.confirmPayPal(payKey);
		payPal(screen);
		toast("The balance updated success. Balance is 0/50000");
		assertEquals("50000", AppConstants.loadPreference(screen, "balance"));
		assertEquals(50000, account.balance());
	}

	/** Clicks the card button, opens the gateway page, lets the test pay it or not, and reaches megaresult; returns the transaction id. */
	private static String card(AddVoucherActivity screen, boolean pay) {
		screen.findViewById(R.id.credit_card_btn).performClick();
		waitUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		// The transaction id is the pay key of the PaymentTransaction passed to the card screen.
		String trx = ((PaymentTransaction) started.intent.getSerializableExtra(CreditCardActivity.INTENT_TRX_PAYMENT)).getPayKey();
		CreditCardActivity card = Robolectric.buildActivity(CreditCardActivity.class, started.intent).setup().get();
		WebView page = card.findViewById(R.id.content_view);
		assertEquals("https://payment-gateway.example/deal/payment_indobook.php?transaction_id=" + trx + "&amount=25000",
				shadowOf(page).getLastLoadedUrl());
		if (pay) {
			// Paying on the server before the redirect makes the later check find the transaction
			// paid.
			server().payments.payCard(trx);
		}
		// Stands in for the gateway sending the browser to the result page. The card screen
		// catches that address and finishes with RESULT_OK whether or not money arrived.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.bookstore.example/admin/api/megaresult.php?transaction_id=" + trx);
		// Because the result is OK either way, the voucher screen learns from the server whether
		// the payment went through.
		assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
		shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(card).getResultIntent());
		return trx;
	}

	@Test
	public void cardTopUpCreditsOnlyAPaidTransaction() {
		AddVoucherActivity screen = voucherScreen();
		card(screen, false);
		toast("The payment has not been received.");
		assertEquals(0, account.balance());

		card(screen, true);
		toast("The balance updated success. Balance is 0/25000");
		assertEquals("25000", AppConstants.loadPreference(screen, "balance"));
	}

	@Test
	public void unfinishedTopUpIsRetriedFromPaymentHistory() {
		String trx = card(voucherScreen(), false);
		toast("The payment has not been received.");
		// The history screen binds to the download service, so the binder must be registered
		// before it is built.
		TestSupport.bindDownloadService();
		HistoryTransactionActivity history = Robolectric.buildActivity(HistoryTransactionActivity.class).setup().get();
		ListView payments = history.findViewById(R.id.payment_history);
		View row = null;
		// Looks for the row by pay key; getView builds a detached row for it, and if the key is
		// missing, row stays null and the next line throws.
		for (int i = 0; row == null && i < payments.getAdapter().getCount(); i++) {
			PaymentTransaction transaction = (PaymentTransaction) payments.getAdapter().getItem(i);
			if (trx.equals(transaction.getPayKey())) {
				row = payments.getAdapter().getView(i, null, payments);
			}
		}
		// An unpaid transaction offers a retry.
		assertEquals(View.VISIBLE, row.findViewById(R.id.payment_trx_retry).getVisibility());

		// Once the server has the payment, the retry credits the same 25000 that the first attempt
		// did not.
		server().payments.payCard(trx);
		row.findViewById(R.id.payment_trx_retry).performClick();
		toast("The balance updated success. Balance is 0/25000");
		assertEquals(25000, account.balance());
	}

	private static void click(BuyVoucherActivity form, String key) {
		ListView list = form.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matches the preference by identity to find its list position, since the list holds
			// preferences in screen order.
			if (list.getAdapter().getItem(i) == form.findPreference(key)) {
				list.performItemClick(null, i, i);
			}
		}
		// A condition that is always true runs the main looper once, so the click's posted work is
		// done.
		waitUntil(() -> true);
	}

	private static void type(BuyVoucherActivity form, String key, String text) {
		click(form, key);
		EditTextPreference field = (EditTextPreference) form.findPreference(key);
		field.getEditText().setText(text);
		((AlertDialog) field.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> text.equals(field.getText()));
	}

	@Test
	public void bankTransferVoucherOrderShowsTheServersReply() {
		AddVoucherActivity screen = voucherScreen();
		withText(screen, "Buy by bank transfer").performClick();
		BuyVoucherActivity form = Robolectric.buildActivity(BuyVoucherActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		ListPreference vouchers = (ListPreference) form.findPreference("vouchersPref");
		// The voucher choices arrive from the server after the form opens.
		waitUntil(() -> vouchers.getEntries() != null && vouchers.getEntries().length == 3);
		assertEquals("[Voucher Rp 50.000, Voucher Rp 100.000, Paket Rp 250.000 + bonus]", Arrays.toString(vouchers.getEntries()));

		// Sending with an empty form fails first on the name.
		click(form, "sendPref");
		toast("Name must not be empty.");
		type(form, "namePref", "Ana Putri");
		type(form, "nomorPref", "08123456789");
		type(form, "emailPref", account.email);
		click(form, "sendPref");
		// With name, number and email filled, the missing voucher is the next error.
		toast("Please choose a voucher.");

		click(form, "vouchersPref");
		((AlertDialog) vouchers.getDialog()).getListView().performItemClick(null, 1, 1);
		waitUntil(() -> "VB100".equals(vouchers.getValue()));
		assertEquals("Voucher Rp 100.000", vouchers.getSummary());
		click(form, "sendPref");
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Setujui Syarat dan Ketentuan", shadowOf(terms).getTitle());
		terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The send shows a progress dialog and then the reply, so the wait skips the terms dialog
		// and any progress dialog and stops at the next dialog that is showing.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != terms && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		String reply = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The newest order on the server is the one just sent, and its number must appear in the
		// reply.
		Map<String, String> order = server().vouchers.orders.get(server().vouchers.orders.size() - 1);
		assertTrue(reply, reply.contains("Order " + order.get("order") + ": Voucher Rp 100.000.")
				&& reply.contains("Please transfer Rp 100.000 to our BCA account"));
		// The server must record the form's fields and the amount of the chosen voucher.
		assertEquals("Ana Putri|08123456789|" + account.email + "|VB100|100000",
				String.join("|", order.get("nama"), order.get("nomor3"), order.get("email"), order.get("TipeVoucher"), order.get("amount")));
	}
}
