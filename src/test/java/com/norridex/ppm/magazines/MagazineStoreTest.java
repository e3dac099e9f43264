/*
 * Robolectric tests that drive the magazine store through its screens. Each test logs an account
 * in with openStore, reaches the store tab's fragment and compares what the views show with the
 * catalogue held by server(). The helpers chain together. pager gets the new-style category
 * ViewPager, and page fetches one of its pages by its adapter tag. grid reads a page's magazine
 * grid once it holds the expected number of items, tap opens MagazinesDetailsDialog for one item,
 * and caption reads that dialog and closes it. Shared settings, such as the server's down flag or
 * the store style preference, are changed before openStore so the store is built with them.
 */
package com.norridex.ppm.magazines;

import static com.norridex.ppm.TestSupport.newAccount;
import static com.norridex.ppm.TestSupport.server;
import static com.norridex.ppm.TestSupport.texts;
import static com.norridex.ppm.TestSupport.waitUntil;
import static com.norridex.ppm.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norridex.ppm.MainActivity;
import com.norridex.ppm.MainScreenTest;
import com.norridex.ppm.R;
import com.norridex.ppm.TestSupport;
import com.norridex.ppm.magazines.store.CategoryFragment;
import com.norridex.ppm.magazines.store.ClassicAllCategoriesFragment;
import com.norridex.ppm.magazines.store.MagazinesDetailsDialog;
import com.norridex.ppm.magazines.store.SearchMagazinesFragment;
import com.norridex.ppm.store.DownloadDatasource;
import com.norridex.server.Accounts.Account;
import com.util.download.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MagazineStoreTest {

	/** Logs the reader in, builds the main screen it opens and taps its store tab; binds DownloadService as the system would. */
	static MainActivity openStore(Account account) {
		TestSupport.bindDownloadService();
		MainActivity main = MainScreenTest.mainScreen(account).get();
		((View) withText(main, main.getString(R.string.title_store)).getParent()).performClick();
		return main;
	}

	/** The new-style store's category pager, once its categories are loaded. */
	static ViewPager pager(MainActivity main) {
		ViewPager pager = (ViewPager) main.getCurrentFragment().getView().findViewById(R.id.categories_pager);
		waitUntil(() -> pager.getAdapter() != null);
		return pager;
	}

	/**
	 * Looks the page up in the store fragment's child manager by the tag FragmentPagerAdapter
	 * gives it, "android:switcher:<pager id>:<position>". A page the pager has not created yet
	 * gives null, and getView then throws.
	 */
	static View page(MainActivity main, ViewPager pager, int position) {
		return main.getCurrentFragment().getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + pager.getId() + ":" + position).getView();
	}

	/** The grid of a magazine list page, once it shows the given number of magazines. */
	static AdapterView<?> grid(View page, int count) {
		AdapterView<?> grid = (AdapterView<?>) page.findViewById(R.id.bo_books_list);
		// Counts child views, which for an AdapterView are the laid-out items rather than the
		// adapter's count.
		waitUntil(() -> grid.getChildCount() == count);
		return grid;
	}

	/**
	 * The position is passed as both position and id. The dialog is then looked up by the tag of
	 * its class name.
	 */
	static MagazinesDetailsDialog tap(MainActivity main, AdapterView<?> grid, int position) {
		grid.performItemClick(grid.getChildAt(position), position, position);
		waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag(MagazinesDetailsDialog.class.getName()) != null);
		return (MagazinesDetailsDialog) main.getSupportFragmentManager().findFragmentByTag(MagazinesDetailsDialog.class.getName());
	}

	/**
	 * Closes the dialog and waits until it has no fragment manager, so the next tap cannot find
	 * this old dialog under the same tag.
	 */
	static String caption(MagazinesDetailsDialog dialog) {
		String caption = ((TextView) dialog.getView().findViewById(R.id.magazine_download)).getText().toString();
		dialog.getView().findViewById(R.id.close_dialog).performClick();
		waitUntil(() -> dialog.getFragmentManager() == null);
		return caption;
	}

	/**
	 * getCreatedFromResId is Robolectric's record of the resource a drawable was made from, so
	 * this is true once the cover is anything other than the no_cover placeholder.
	 */
	static boolean showsCover(ImageView cover) {
		return shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.no_cover;
	}

	@Test
	public void newStyleStoreOffersSearchAllCategoriesAndOnePagePerCategory() {
		Account account = newAccount();
		account.credit(40000);
		MainActivity main = openStore(account);
		ViewPager pager = pager(main);
		View store = main.getCurrentFragment().getView();

		// The credit of 40000 shows in the header as "Rp.40000".
		assertEquals("Balance : Rp.40000", ((TextView) store.findViewById(R.id.txt_balance)).getText().toString());
		StringBuilder titles = new StringBuilder();
		// Joins the titles with '|' so the whole order is checked at once: Search at 0, All
		// categories at 1, then one page per category.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			titles.append(pager.getAdapter().getPageTitle(i)).append('|');
		}
		assertEquals("Search|All categories|News|Lifestyle|Technology|", titles.toString());
		// The store opens on the all-categories page, not on search.
		assertEquals(1, pager.getCurrentItem());

		// all-categories page: a tap goes to that category's page through MainActivity.navigateToCategory
		AdapterView<?> categories = (AdapterView<?>) page(main, pager, 1).findViewById(R.id.bo_all_categories_list);
		assertEquals("News\nLifestyle\nTechnology\n", texts(categories));
		// Item 2 is Technology, which sits at pager position 4: its index plus the two leading
		// pages (2 + 2).
		categories.performItemClick(categories.getChildAt(2), 2, 2);
		assertEquals(4, pager.getCurrentItem());
		assertEquals("Gadget Review\nGilang Ramadhan\nRp.25000\nCode Monthly\nHana Wijaya\nRp.30000\n",
				texts(grid(page(main, pager, 4), 2)));

		// Back moves the pager back to the all-categories page instead of leaving the store.
		main.onBackPressed();
		assertEquals(1, pager.getCurrentItem());
		store.findViewById(R.id.magazines_search_btn).performClick();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void storeOffersRetryWhenCatalogueFails() {
		// The down flag lives on the shared server, so the finally block clears it even if an
		// assertion fails, and later tests do not meet a failing catalogue.
		server().magazines.down = true;
		try {
			MainActivity main = openStore(newAccount());
			View retry = main.getCurrentFragment().getView().findViewById(R.id.retry_view);
			waitUntil(retry::isShown);
			server().magazines.down = false;
			retry.findViewById(R.id.bo_retry_btn).performClick();
			// Five pages (Search, All categories and the three categories) show that the retry
			// loaded the catalogue.
			assertEquals(5, pager(main).getAdapter().getCount());
			assertFalse(retry.isShown());
		} finally {
			server().magazines.down = false;
		}
	}

	@Test
	public void classicStoreListsCategoriesThenTheirGrids() {
		// Style "0" selects the classic store. It is committed before openStore so the store reads
		// it when it is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("magazine_store_style", "0").commit();
		MainActivity main = openStore(newAccount());
		Fragment store = main.getCurrentFragment();
		AdapterView<?> categories = (AdapterView<?>) store.getView().findViewById(R.id.list_of_categories);
		waitUntil(() -> categories.getChildCount() == 3);
		assertEquals("News\nLifestyle\nTechnology\n", texts(categories));

		// Item 1 is Lifestyle. The classic store swaps the child in frame_id to a CategoryFragment
		// instead of paging.
		categories.performItemClick(categories.getChildAt(1), 1, 1);
		waitUntil(() -> store.getChildFragmentManager().findFragmentById(R.id.frame_id) instanceof CategoryFragment);
		View page = store.getChildFragmentManager().findFragmentById(R.id.frame_id).getView();
		assertEquals("Home and Garden\nDewi Lestari\nRp.20000\nTravel Notes\nEko Prasetyo\nRp.0\n"
				+ "Cooking Today\nFitri Handayani\nRp.18000\n", texts(grid(page, 3)));

		main.onBackPressed();
		// Back restores the categories list inside the store fragment, and the search button on
		// that list swaps in SearchMagazinesFragment.
		waitUntil(() -> store.getChildFragmentManager().findFragmentById(R.id.frame_id) instanceof ClassicAllCategoriesFragment);
		store.getChildFragmentManager().findFragmentById(R.id.frame_id).getView().findViewById(R.id.magazines_search_btn).performClick();
		waitUntil(() -> store.getChildFragmentManager().findFragmentById(R.id.frame_id) instanceof SearchMagazinesFragment);
	}

	@Test
	public void categoryGridShowsCoversAndRibbonsAndTapOpensDetails() {
		MainActivity main = openStore(newAccount());
		ViewPager pager = pager(main);
		// With the current item at 1, the pager has only built the pages next to it. Moving to 4
		// makes it create that page before page() looks it up.
		pager.setCurrentItem(4);
		AdapterView<?> grid = grid(page(main, pager, 4), 2);
		View item = grid.getChildAt(0);
		assertEquals("Gadget Review\nGilang Ramadhan\nRp.25000\n", texts(item));
		// Gadget Review carries two ribbons and Code Monthly none.
		assertEquals(2, ((ViewGroup) item.findViewById(R.id.ribbons_layout)).getChildCount());
		assertEquals(0, ((ViewGroup) grid.getChildAt(1).findViewById(R.id.ribbons_layout)).getChildCount());
		// The cover appears after the item does, so it is waited for rather than asserted straight
		// away.
		waitUntil(() -> showsCover((ImageView) item.findViewById(R.id.bo_book_cover)));

		MagazinesDetailsDialog details = tap(main, grid, 0);
		View view = details.getView();
		// The texts come in view order: publisher, price, description, then the two buttons.
		assertEquals("Tekno Press\nRp.25000\nPhones, laptops and cameras tested.\nBuy now\nClose\n", texts(view));
		assertTrue(showsCover((ImageView) view.findViewById(R.id.magazine_cover)));
		assertEquals(2, ((ViewGroup) view.findViewById(R.id.ribbons_layout)).getChildCount());

		// closing the details releases its binding of the download service
		view.findViewById(R.id.close_dialog).performClick();
		waitUntil(() -> details.getFragmentManager() == null);
		// Finding the dialog itself among Robolectric's unbound connections shows that the dialog
		// was its own ServiceConnection.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(details));
	}

	@Test
	public void searchNeedsOneFieldAndFindsByTitleAuthorPublisher() {
		MainActivity main = openStore(newAccount());
		ViewPager pager = pager(main);
		main.getCurrentFragment().getView().findViewById(R.id.magazines_search_btn).performClick();
		View search = page(main, pager, 0);
		AdapterView<?> grid = (AdapterView<?>) search.findViewById(R.id.bo_books_list);

		// With every field empty, the search starts nothing: no loading view and an empty adapter.
		search.findViewById(R.id.bo_search_btn).performClick();
		assertFalse(search.findViewById(R.id.loading_view).isShown());
		assertEquals(0, grid.getAdapter().getCount());

		((EditText) search.findViewById(R.id.magazine_search_author)).setText("dewi");
		search.findViewById(R.id.bo_search_btn).performClick();
		// "dewi" matches both Citra Dewi and Dewi Lestari, so author matching ignores case and
		// accepts a part of the name.
		assertEquals("City Times\nCitra Dewi\nRp.12000\nHome and Garden\nDewi Lestari\nRp.20000\n", texts(grid(search, 2)));

		((EditText) search.findViewById(R.id.magazine_search_author)).setText("");
		((EditText) search.findViewById(R.id.magazine_search_title)).setText("Report");
		EditText publisher = (EditText) search.findViewById(R.id.magazine_search_publisher);
		publisher.setText("kabar");
		// The keyboard's search action runs the search as the button does. Title "Report" with
		// publisher "kabar" yields only World Report.
		publisher.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("World Report\nBudi Santoso\nRp.15000\n", texts(grid(search, 1)));
	}

	@Test
	public void detailsButtonSavesFreeOrOwnedBuysOthersAndRedownloadsInterrupted() {
		Account account = newAccount();
		account.ownedMagazines.add("103");
		MainActivity main = openStore(account);
		ViewPager pager = pager(main);
		AdapterView<?> news = grid(page(main, pager, 2), 3);

		// Items 0 and 2 show Download (free, or owned like 103), while item 1 shows Buy now.
		assertEquals("Download", caption(tap(main, news, 0)));
		assertEquals("Buy now", caption(tap(main, news, 1)));
		assertEquals("Download", caption(tap(main, news, 2)));
		// Recording file magazine102 for id 102 in the download datasource changes item 1's button
		// to "Download again".
		new DownloadDatasource(main).addFile(102, "magazine102");
		assertEquals("Download again", caption(tap(main, news, 1)));
	}
}
