/*
 * Robolectric tests that drive the log-in, registration, account and log-out screens against the
 * server object returned by TestSupport.server(). They assert on toasts, stored preferences,
 * started activities and the server's Accounts records. Network work completes asynchronously, so
 * tests poll with waitUntil before checking results, and dialogs appear only after the main looper
 * is idled.
 */
package com.norridex.ppm;

import static com.norridex.ppm.TestSupport.logIn;
import static com.norridex.ppm.TestSupport.newAccount;
import static com.norridex.ppm.TestSupport.server;
import static com.norridex.ppm.TestSupport.waitUntil;
import static com.norridex.ppm.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.norridex.ppm.account.UserAccountActivity;
import com.norridex.ppm.auth.LogInActivity;
import com.norridex.ppm.auth.RegistrationActivity;
import com.norridex.server.Accounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Test
	public void registeredReaderCanLogIn() {
		server();
		LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
		withText(login, "Register").performClick();
		RegistrationActivity register = Robolectric.buildActivity(RegistrationActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		// Clicking with every field empty must name the first required field, the name, in the
		// toast.
		register.findViewById(R.id.btnRegister).performClick();
		assertEquals(register.getString(R.string.empty_string_error, register.getString(R.string.reg_name)),
				ShadowToast.getTextOfLatestToast());
		// nanoTime makes the email unique, so repeated registrations in one run don't collide with
		// an existing account.
		String email = "new" + System.nanoTime() + "@mail.example";
		// A non-ASCII name and password check that the form encoding delivers them to the server
		// unchanged.
		type(register, R.id.reg_name, "Sari 莎莉");
		type(register, R.id.reg_email, email);
		type(register, R.id.reg_password, "pass123é");
		type(register, R.id.reg_address, "Jalan Merdeka 1");
		type(register, R.id.reg_phone, "0812345");
		register.findViewById(R.id.btnRegister).performClick();
		// The activity finishes only on success, so waiting for isFinishing waits for the server's
		// reply.
		waitUntil(register::isFinishing);
		assertEquals(register.getString(R.string.welcomw_msg), ShadowToast.getTextOfLatestToast());

		Accounts.Account account = server().accounts.byEmail(email);
		assertEquals("Sari 莎莉", account.profile.get("name"));
		assertEquals("pass123é", account.password);
		logIn(account);
		// Logging in with the new account must then store its reader id in preferences.
		assertEquals(account.readerId, AppConstants.loadPreference(login, "lightEReaderID"));
	}

	@Test
	public void logInStoresIdsAndBalanceThenOpensMainScreen() {
		Accounts.Account account = newAccount();
		// The credited amount comes back as the stored balance string "25000".
		account.credit(25000);
		LogInActivity login = logIn(account);
		waitUntil(login::isFinishing);
		assertEquals(account.readerId, AppConstants.loadPreference(login, "lightEReaderID"));
		assertEquals(account.clientId, AppConstants.getClientID(login));
		assertEquals("25000", AppConstants.loadPreference(login, "balance"));
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		// A second login screen for an already authorized user finishes at once and goes straight
		// to MainActivity.
		LogInActivity again = Robolectric.buildActivity(LogInActivity.class).setup().get();
		assertTrue(again.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordOrAnotherDeviceIsRefusedWithTheServersError() {
		Accounts.Account account = newAccount();
		LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
		type(login, R.id.log_email, account.email);
		type(login, R.id.log_password, "wrong");
		withText(login, "Log in").performClick();
		assertEquals(login.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());

		// Binding the account to another device address makes the server refuse, and its text
		// reaches the toast unchanged.
		account.deviceMac = "02:11:22:33:44:55";
		type(login, R.id.log_password, account.password);
		withText(login, "Log in").performClick();
		assertEquals("This e-mail is signed in on another device.", ShadowToast.getTextOfLatestToast());
		assertFalse(AppConstants.isUserAuthorized(login));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void forgotPasswordNeedsAnEmailThenMailsIt() {
		Accounts.Account account = newAccount();
		LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
		login.findViewById(R.id.fp_button).performClick();
		// Idling the main looper lets the dialog actually show before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(ok.isEnabled());
		type(dialog, R.id.fp_email, account.email);
		assertTrue(ok.isEnabled());
		ok.performClick();
		waitUntil(() -> login.getString(R.string.fp_success).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void userAccountShowsServerDataAndChangesPassword() {
		Accounts.Account account = newAccount();
		// balance1 shows the credit, balance2 the top-up, and balance their sum: 20000 + 5000 =
		// 25000, each prefixed with "Rp.".
		account.credit(20000);
		account.topUp(5000);
		logIn(account);
		UserAccountActivity screen = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
		waitUntil(() -> "Rp.20000".equals(summary(screen, "balance1")));
		assertEquals("Rp.25000", summary(screen, "balance"));
		assertEquals(account.email, summary(screen, "email"));
		assertEquals("Rp.5000", summary(screen, "balance2"));
		assertEquals(account.expireDate, summary(screen, "expire_date"));

		// The third preference row opens the change-password dialog.
		shadowOf(screen.getListView()).performItemClick(2);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		type(dialog, R.id.ch_current_pass, "secret1");
		type(dialog, R.id.ch_new_pass, "newpass9");
		assertFalse(ok.isEnabled());
		type(dialog, R.id.ch_confirm_pass, "newpass8");
		// A mismatching confirmation is rejected locally with different_pass and leaves the
		// server's password untouched.
		ok.performClick();
		assertEquals(screen.getString(R.string.different_pass), ShadowToast.getTextOfLatestToast());
		assertEquals("secret1", account.password);
		type(dialog, R.id.ch_confirm_pass, "newpass9");
		ok.performClick();
		waitUntil(() -> screen.getString(R.string.ch_pass_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("newpass9", account.password);

		// A fresh screen reloads from the server, so the extra 1000 shows as 26000.
		account.credit(1000);
		UserAccountActivity next = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
		waitUntil(() -> "Rp.26000".equals(summary(next, "balance")));
	}

	@Test
	public void logOutFromMenuClearsPreferencesAndReturnsToLogin() {
		Accounts.Account account = newAccount();
		MainActivity main = MainScreenTest.mainScreen(account).get();
		// Logging in has bound a device address to the account on the server.
		assertFalse(account.deviceMac.isEmpty());
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(AppConstants.isUserAuthorized(main));
		assertEquals("", AppConstants.loadPreference(main, "email"));
		assertTrue(main.isFinishing());
		// The activity started after log-out is built to check that, with no user, it sends on to
		// LogInActivity.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(LogInActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// The server-side release of the device happens asynchronously, hence the wait.
		waitUntil(() -> account.deviceMac.isEmpty());
	}

	@SuppressWarnings("deprecation")
	private static String summary(UserAccountActivity screen, String key) {
		// String.valueOf turns a missing summary into "null", so comparisons fail instead of
		// throwing.
		return String.valueOf(screen.findPreference(key).getSummary());
	}

	/**
	 * There are two overloads because a dialog's views must be found through the dialog itself,
	 * not the activity.
	 */
	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static void type(AlertDialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}
}
