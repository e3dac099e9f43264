/*
 * Tests for the main screen, each reached through a real login: mainScreen takes the intent the
 * login screen recorded and builds MainActivity from it, so the activity gets the same intent the
 * app would start. The tests check how the tab strip and pager stay in step, the one-time help
 * hint, the header web view's link and error handling, where menu items lead, the restarts caused
 * by a store-style change or a bare new intent, and link handling and back navigation on the More
 * tab. Robolectric only records started activities and does not launch them. A test that follows a
 * start therefore pops the recorded intent and builds the next activity from it.
 */
package com.norridex.ppm;

import static com.norridex.ppm.TestSupport.logIn;
import static com.norridex.ppm.TestSupport.newAccount;
import static com.norridex.ppm.TestSupport.texts;
import static com.norridex.ppm.TestSupport.waitUntil;
import static com.norridex.ppm.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norridex.ppm.account.UserAccountActivity;
import com.norridex.ppm.info.MoreFragment;
import com.norridex.ppm.magazines.store.ClassicMagazineStoreFragment;
import com.norridex.ppm.magazines.store.MagazineStoreFragment;
import com.norridex.ppm.paypal.HistoryTransactionActivity;
import com.norridex.ppm.settings.SettingsActivity;
import com.norridex.server.Accounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * The header web view must load this address first. The test also passes it as the failing
	 * address to onReceivedError.
	 */
	private static final String BANNER = "http://books.example/banner/banner.php";

	/** Logs a new reader in and opens the main screen the login screen starts. */
	public static ActivityController<MainActivity> mainScreen(Accounts.Account account) {
		// logIn returns only after the login screen has recorded a start, and
		// getNextStartedActivity pops that intent, so it is used up here.
		Intent next = shadowOf(logIn(account)).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// setup takes the activity through create, start, resume and making it visible, so its
		// views and fragments exist before the test touches them.
		return Robolectric.buildActivity(MainActivity.class, next).setup();
	}

	@Test
	public void tabsPagerHintAndBanner() throws Exception {
		MainActivity main = mainScreen(newAccount()).get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_content_pager);
		((View) withText(main, "More").getParent()).performClick();
		// Clicking the More tab's parent view moves the pager to page 3, so the four tabs map to
		// pages 0 to 3.
		assertEquals(3, pager.getCurrentItem());
		// Changing the page in code must also move the selected state from More to Store, so the
		// tab strip follows the pager and not only clicks.
		pager.setCurrentItem(1);
		assertTrue(((View) withText(main, "Store").getParent()).isSelected());
		assertFalse(((View) withText(main, "More").getParent()).isSelected());

		View hint = main.findViewById(R.id.main_help_layout);
		// The hint shows on a first launch and hides when clicked.
		assertTrue(hint.isShown());
		hint.performClick();
		assertFalse(hint.isShown());
		// A new instance built without the login intent still hides the hint, so the dismissal
		// outlives the activity that showed it.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(again.findViewById(R.id.main_help_layout).isShown());

		WebView banner = (WebView) main.findViewById(R.id.header);
		ShadowWebView shadow = shadowOf(banner);
		assertEquals(BANNER, shadow.getLastLoadedUrl());
		// Returning true means the web view does not load the link itself; the activity hands it
		// to an ACTION_VIEW intent instead, checked next.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(banner, "http://books.example/info/more.html"));
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://books.example/info/more.html", link.getDataString());
		// On a host-lookup failure the header switches to a page bundled in the assets.
		shadow.getWebViewClient().onReceivedError(banner, WebViewClient.ERROR_HOST_LOOKUP, "offline", BANNER);
		assertEquals("file:///android_asset/header_error.html", shadow.getLastLoadedUrl());
		// Opening the asset makes the test fail if the file named by the fallback address is not
		// packaged.
		main.getAssets().open("header_error.html").close();
	}

	/** Settings and log out are followed in the store style test and in AccountTest. */
	@Test
	public void optionsMenuItemsLeadWhereTheCodeSays() {
		MainActivity main = mainScreen(newAccount()).get();
		// The menu is filled by calling create and prepare directly, as the framework would, so
		// item visibility can be read without an action bar.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.voucher).isVisible());
		assertFalse(menu.findItem(R.id.menu_bo_history).isVisible());

		// The voucher item switches the pager to page 2 instead of starting an activity.
		shadowOf(main).clickMenuItem(R.id.voucher);
		assertEquals(2, ((ViewPager) main.findViewById(R.id.main_content_pager)).getCurrentItem());
		shadowOf(main).clickMenuItem(R.id.menu_user_account);
		// Each click records one start and getNextStartedActivity removes it, so every check must
		// come straight after its click.
		assertEquals(UserAccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menu_payment_history);
		assertEquals(HistoryTransactionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void storeStyleSettingRestartsMainScreenWithClassicStore() {
		ActivityController<MainActivity> controller = mainScreen(newAccount());
		MainActivity main = controller.get();
		// Page 1 holds the default store fragment before the setting changes.
		assertTrue(main.getCurrentFragment(1) instanceof MagazineStoreFragment);
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// The first row of the settings list is the store-style preference; clicking it opens its
		// choice dialog.
		shadowOf(settings.getListView()).performItemClick(0);
		AlertDialog styles = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(styles).clickOnItem(0);
		// ListPreference posts the dismissal to the dialog's window, where Robolectric does not run it
		styles.dismiss();
		// Running posted work lets the preference store the choice and refresh the list, which
		// then shows "Old".
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(settings.getListView()).contains("Old"));

		// Pausing and resuming is what makes the main screen notice the changed setting. It then
		// finishes and starts a new MainActivity, which the test builds from the recorded intent.
		controller.pause().resume();
		assertTrue(main.isFinishing());
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertTrue(restarted.getCurrentFragment(1) instanceof ClassicMagazineStoreFragment);
	}

	@Test
	public void newIntentWithoutMagazineRestartsMainScreen() {
		ActivityController<MainActivity> controller = mainScreen(newAccount());
		// A new intent that carries no magazine is not reused in place; the activity finishes and
		// starts a fresh copy of itself.
		controller.newIntent(new Intent(controller.get(), MainActivity.class));
		assertTrue(controller.get().isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void moreTabFollowsLocalLinksAndWalksBack() {
		MainActivity main = mainScreen(newAccount()).get();
		((View) withText(main, "More").getParent()).performClick();
		// The More fragment exists only once the pager has created page 3, which can take posted
		// work after the click.
		waitUntil(() -> main.getCurrentFragment(3) != null);
		MoreFragment more = (MoreFragment) main.getCurrentFragment(3);
		WebView page = (WebView) more.getView().findViewById(R.id.tab_web_content);
		ShadowWebView shadow = shadowOf(page);
		String start = main.getString(R.string.more_info_url);
		assertEquals(start, shadow.getLastLoadedUrl());
		// The test builds the web view's back history itself, so the two back presses below walk
		// exactly the entries pushed here.
		shadow.pushEntryToHistory(start);

		// A link with the local: scheme is rewritten into a load of the named page under the info
		// site, as the next assert shows.
		shadow.getWebViewClient().shouldOverrideUrlLoading(page, "local:help.html");
		assertEquals("http://books.example/info/help.html", shadow.getLastLoadedUrl());
		shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
		// Links to other sites are not loaded in the tab but handed to an ACTION_VIEW intent.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(page, "http://www.example.org/news"));
		Intent external = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals("http://www.example.org/news", external.getDataString());

		// The first back press goes back in the web history to the start page and keeps the
		// activity open.
		main.onBackPressed();
		assertEquals(start, page.getUrl());
		assertFalse(main.isFinishing());
		// With no web history left, back falls through to the activity, which finishes.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
