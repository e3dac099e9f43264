/*
 * Tests buying magazine 102 from its details dialog with each payment method the chooser offers,
 * against the StoreServer replacement. The @Before step shows the logged-in main screen with that
 * magazine's dialog open and keeps its buy button; pay opens the chooser and clicks one method.
 * Activities the dialog starts for a result are built by startedForResult, and returnResult feeds
 * their result back to the main activity. Operator codes on the telephony shadow and a GCM
 * registration decide whether SMS payment is offered, and push hands the server's answer to
 * GCMIntentService.
 */
package com.norridex.ppm;

import static com.norridex.ppm.MagazineDownloadTest.assertDownloaded;
import static com.norridex.ppm.MagazineDownloadTest.downloadButton;
import static com.norridex.ppm.MagazineDownloadTest.mainScreen;
import static com.norridex.ppm.MagazineDownloadTest.notification;
import static com.norridex.ppm.MagazineDownloadTest.openDetails;
import static com.norridex.ppm.TestSupport.server;
import static com.norridex.ppm.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norridex.ppm.creditcard.CreditCardActivity;
import com.norridex.ppm.paypal.HistoryTransactionActivity;
import com.norridex.server.Accounts;
import com.norridex.utils.payment.TSelDialog;
import com.paypal.android.MEP.PayPalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/** Buying a magazine from its details dialog with each payment method; push messages. */
@RunWith(RobolectricTestRunner.class)
public class MagazinePurchaseTest {

	/**
	 * Set anew before each test; tests read the balance and owned magazines from this account
	 * after paying.
	 */
	private Accounts.Account account;
	private MainActivity main;
	private Button buy;

	@Before
	public void openPaidMagazine() {
		account = TestSupport.newAccount();
		main = mainScreen(account);
		buy = openDetails(main, "102");
		assertEquals("Buy now", buy.getText().toString());
	}

	/** Buy now, then the payment chooser's button of that id (the PayPal button is the one added into paypal_payment). */
	private void pay(int method) {
		buy.performClick();
		// The chooser is the latest dialog, and each method's view is found in it by id.
		View button = ShadowDialog.getLatestDialog().findViewById(method);
		(method == R.id.paypal_payment ? ((ViewGroup) button).getChildAt(0) : button).performClick();
	}

	private static boolean smsOffered() {
		// Each buy click shows a new chooser, so this reads whichever chooser appeared last.
		return ShadowDialog.getLatestDialog().findViewById(R.id.sms_tsel_payment).getVisibility() == View.VISIBLE;
	}

	private static void operator(String mccMnc) {
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// Sets a GSM phone with the given network operator code; the chooser test shows that this
		// code, together with push registration, decides the SMS option.
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(phone).setNetworkOperator(mccMnc);
	}

	/** The host hands GCMIntentService the registration that the main screen asked GCM for. */
	private static void registerForPush() {
		// Started services are consumed in order until the GCM registration request; that intent
		// is then handled directly by a freshly created GCMIntentService.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!"com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(intent);
	}

	/** The host delivers the server's push to GCMIntentService. */
	private static void push(Map<String, String> extras) {
		// Each map entry becomes a string extra of a GCM receive intent.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (Map.Entry<String, String> extra : extras.entrySet()) {
			intent.putExtra(extra.getKey(), extra.getValue());
		}
		Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(intent);
	}

	/** The activity the details dialog started for a result, built; its result goes back to the dialog. */
	private <T extends Activity> T startedForResult(Class<T> type) {
		Intent[] started = new Intent[1];
		// Polling consumes started-for-result intents, dropping those for other activities, until
		// one targets the requested type.
		waitUntil(() -> {
			IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
			if (next != null && next.intent.getComponent().getClassName().equals(type.getName())) {
				started[0] = next.intent;
			}
			return started[0] != null;
		});
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}

	private void returnResult(Activity started) {
		// Passing the started intent lets Robolectric match the recorded request code, so the
		// result reaches whoever asked for it.
		shadowOf(main).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
	}

	@Test
	public void balancePaysThePriceOrShowsTheServersError() throws Exception {
		pay(R.id.account_payment);
		// The new account has no balance, so the server refuses and its message appears as a
		// toast.
		waitUntil(() -> "Your balance is too low to buy World Report.".equals(ShadowToast.getTextOfLatestToast()));

		// With 20000 credited, the 15000 price leaves 5000, which both the server account and the
		// stored preference must show.
		account.credit(20000);
		pay(R.id.account_payment);
		assertDownloaded("102");
		assertEquals(5000, account.balance());
		assertEquals("Download", buy.getText().toString());
		// Advancing the main looper by 1.5 s runs delayed work posted there before the saved
		// balance is polled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		waitUntil(() -> "5000".equals(AppConstants.loadPreference(main, "balance")));
	}

	@Test
	public void chooserOffersSmsOnlyOnTelkomselOrXlWithPushRegistration() {
		buy.performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		assertEquals("PayPal", ((Button) ((ViewGroup) chooser.findViewById(R.id.paypal_payment)).getChildAt(0)).getText().toString());
		assertEquals("Credit card", ((Button) chooser.findViewById(R.id.credit_card_btn)).getText().toString());
		assertEquals("Account balance", ((Button) chooser.findViewById(R.id.account_payment)).getText().toString());
		// With no operator set, the SMS option is hidden.
		assertFalse(smsOffered());
		// Operator 51010 alone is not enough: SMS appears only after push registration, then also
		// for 51011, but not for 51001.
		operator("51010");
		buy.performClick();
		assertFalse(smsOffered());
		registerForPush();
		buy.performClick();
		assertTrue(smsOffered());
		operator("51011");
		buy.performClick();
		assertTrue(smsOffered());
		operator("51001");
		buy.performClick();
		assertFalse(smsOffered());
	}

	@Test
	public void payPalCheckoutIsCancelledUnlessPaidThenTheOrderIsConfirmedAndDownloaded() throws Exception {
		pay(R.id.paypal_payment);
		// Nothing approved this first payment, so the checkout's result reports it cancelled.
		returnResult(startedForResult(PayPalActivity.class));
		assertEquals("Payment cancelled", ShadowToast.getTextOfLatestToast());

		// Approval is keyed by the PAY- id built from the client id; the server confirms that same
		// id before the result returns, so the app's confirmation finds it paid.
		PayPalActivity.approveNextPayment("PAY-" + account.clientId);
		pay(R.id.paypal_payment);
		PayPalActivity checkout = startedForResult(PayPalActivity.class);
		server().payments.confirmPayPal("PAY-" + account.clientId);
		returnResult(checkout);
		assertDownloaded("102");
		assertTrue(account.ownedMagazines.contains("102"));
	}

	@Test
	public void cardPaidOnTheGatewayConfirmsTheOrderAtMegaresult() throws Exception {
		pay(R.id.credit_card_btn);
		CreditCardActivity card = startedForResult(CreditCardActivity.class);
		WebView page = (WebView) card.findViewById(R.id.content_view);
		// The gateway page's query carries the amount and the transaction id that the server is
		// then told to mark as paid.
		Uri gateway = Uri.parse(shadowOf(page).getLastLoadedUrl());
		assertEquals("15000", gateway.getQueryParameter("amount"));
		String transaction = gateway.getQueryParameter("transaction_id");
		server().payments.payCard(transaction);
		// The page client handles the result URL with the transaction id, which finishes the card
		// activity.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				"http://www.bookstore.example/admin/api/megaresult.php?transaction_id=" + transaction);
		assertTrue(card.isFinishing());
		returnResult(card);
		assertDownloaded("102");
	}

	/** On Telkomsel: SMS from the chooser, OK on the confirmation (returned) and the SMS is sent. */
	private AlertDialog smsSent() {
		// The SMS path needs both the operator code and the push registration.
		operator("51010");
		registerForPush();
		pay(R.id.sms_tsel_payment);
		waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag(TSelDialog.class.getName()) != null);
		AlertDialog confirm = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(TSelDialog.class.getName())).getDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Sending happens asynchronously, so the SMS manager's last message is awaited.
		waitUntil(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		return confirm;
	}

	@Test
	public void telkomselSmsGoesTo9111AndThePushOfThePaymentDownloads() throws Exception {
		assertEquals("Pay Rp. 16500 by SMS?", shadowOf(smsSent()).getMessage().toString());
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertEquals("9111", sms.getLastSentTextMessageParams().getDestinationAddress());
		// The body names the order: the client id, magazine 102 and the 15000 price.
		String text = sms.getLastSentTextMessageParams().getText();
		assertEquals("INDOBOOKS15 " + account.clientId + " 102 15000 ppm", text);

		// Bound connections are counted before the push and compared after the download.
		int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
		// The server builds the payment push from the very SMS text, with true for a successful
		// payment.
		push(server().purchases.operatorAnswer(text, true));
		assertDownloaded("102");
		// the push's binding of the download service is released
		assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void smsThatTheOperatorFailsToSendShowsTheFailure() {
		smsSent();
		// The sent-report broadcast carries a generic-failure result code; idling the main looper
		// delivers it before the latest dialog is read.
		main.sendOrderedBroadcast(new Intent("com.norridex.SMS_SENT_ACTION"), null, null, null,
				SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.sms_failed), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void xlPaysOnTheOperatorsPageAndARefusalPushOpensTheDetails() {
		operator("51011");
		registerForPush();
		pay(R.id.sms_tsel_payment);
		waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag(TSelDialog.class.getName()) != null);
		TSelDialog xl = (TSelDialog) main.getSupportFragmentManager().findFragmentByTag(TSelDialog.class.getName());
		// With operator 51011 the dialog loads an operator page in its WebView instead of sending
		// an SMS; the order text is the page's mo parameter.
		WebView page = (WebView) xl.getDialog().findViewById(R.id.content_view);
		waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
		Uri operatorPage = Uri.parse(shadowOf(page).getLastLoadedUrl());
		assertEquals("/operator/pay.php", operatorPage.getPath());
		String order = operatorPage.getQueryParameter("mo");
		assertEquals("IB15 " + account.clientId + " 102 15000 ppm", order);

		// A refusing push leaves the magazine unowned and posts a notification under id 102 whose
		// content intent reopens the main screen.
		push(server().purchases.operatorAnswer(order, false));
		assertEquals("Purchase error", String.valueOf(shadowOf(notification(102)).getContentTitle()));
		MainActivity fromNotification = Robolectric.buildActivity(MainActivity.class,
				shadowOf(notification(102).contentIntent).getSavedIntent()).setup().get();
		// One second of main-looper time lets the reopened screen show the details dialog before
		// its button is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Buy now", downloadButton(fromNotification).getText().toString());
		assertFalse(account.ownedMagazines.contains("102"));
	}

	/** The row of an unfinished "World Report" payment (Retry instead of OK), or null. Rows of earlier tests stay in the app's process-wide database. */
	private static View unpaidRow(ListView payments) {
		// getView with a null convertView inflates a fresh row on each call, so every scan reads
		// the adapter's current data.
		for (int i = 0; i < payments.getAdapter().getCount(); i++) {
			View row = payments.getAdapter().getView(i, null, payments);
			if (row.findViewById(R.id.payment_trx_retry).getVisibility() == View.VISIBLE
					&& "World Report".equals(((TextView) row.findViewById(R.id.payment_trx_description)).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	@Test
	public void unpaidCardOrderIsRetriedFromPaymentHistoryAndThenDownloaded() throws Exception {
		pay(R.id.credit_card_btn);
		CreditCardActivity card = startedForResult(CreditCardActivity.class);
		WebView page = (WebView) card.findViewById(R.id.content_view);
		String transaction = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("transaction_id");
		// The result URL has no transaction id and the payment was never made, so the order stays
		// unpaid and the server's JSON error is shown verbatim as the toast.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.bookstore.example/admin/api/megaresult.php");
		returnResult(card);
		String refused = "{\"error\":\"The payment is not confirmed.\"}";
		waitUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));

		shadowOf(main).clickMenuItem(R.id.menu_payment_history);
		Intent next = shadowOf(main).getNextStartedActivity();
		// Other started activities are skipped until the payment history screen's intent.
		while (!next.getComponent().getClassName().equals(HistoryTransactionActivity.class.getName())) {
			next = shadowOf(main).getNextStartedActivity();
		}
		ActivityController<HistoryTransactionActivity> controller = Robolectric.buildActivity(HistoryTransactionActivity.class, next).setup();
		HistoryTransactionActivity history = controller.get();
		ListView payments = (ListView) history.findViewById(R.id.payment_history);
		View row = unpaidRow(payments);
		assertEquals("Rp.15000", ((TextView) row.findViewById(R.id.payment_trx_amount)).getText().toString());
		// Clearing toasts makes the next wait match only the answer to this retry.
		ShadowToast.reset();
		row.findViewById(R.id.payment_trx_retry).performClick();
		waitUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));

		// With the card payment now recorded on the server, the second retry succeeds.
		server().payments.payCard(transaction);
		row.findViewById(R.id.payment_trx_retry).performClick();
		// The history screen is stopped while the retry runs; being its own service connection, it
		// must then appear among the unbound connections.
		controller.pause().stop();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(history));
		// The retry completes while the screen is stopped, after which no row may still offer
		// Retry.
		waitUntil(() -> unpaidRow(payments) == null);
		// Restarted and resumed, the screen still sees the download finish and the row stays paid.
		controller.start().resume();
		assertDownloaded("102");
		assertNull(unpaidRow(payments));
		assertTrue(account.ownedMagazines.contains("102"));
	}
}
