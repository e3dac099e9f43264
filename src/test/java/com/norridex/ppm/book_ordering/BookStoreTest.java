/*
 * Tests the store tab, whose static helpers BookOrderTest also uses. openStore logs in and opens
 * the tab, grid shows a category page and waits for its books, and details waits until a book's
 * stock is known. openCart and closeCart carry the start intent and the result between the store
 * and the cart screen by hand, as Robolectric does not deliver them. Loading is asynchronous
 * throughout, so each step waits on visible state before asserting.
 */
package com.norridex.ppm.book_ordering;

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
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.norridex.model.BookData;
import com.norridex.ppm.MainActivity;
import com.norridex.ppm.R;
import com.norridex.server.Accounts.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The book store tab: categories, paged grids, search, details with the stock, the cart. */
@RunWith(RobolectricTestRunner.class)
public class BookStoreTest {

	/**
	 * EANs of two seeded books, priced 75000 and 45000 as the cart totals show; both tests seed
	 * carts with them.
	 */
	static final String RAIN = "9786020000011";
	static final String TURTLE = "9786020000059";

	/** Logs the account in and opens the book-store tab of the main screen, as a reader does. */
	static BookOrderingFragment openStore(Account account) {
		logIn(account);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((View) withText(main, "Book Store").getParent()).performClick();
		// The tab loads asynchronously, so this waits until the fragment is current and its header
		// is shown.
		waitUntil(() -> main.getCurrentFragment() instanceof BookOrderingFragment
				&& main.getCurrentFragment().getView().findViewById(R.id.bo_layout_header).isShown());
		return (BookOrderingFragment) main.getCurrentFragment();
	}

	static ViewPager pager(BookOrderingFragment store) {
		return (ViewPager) store.getView().findViewById(R.id.book_ordering_categories);
	}

	/** Shows the pager's page and returns its grid once the first page of books is listed. */
	static GridView grid(BookOrderingFragment store, int page) {
		// Switching the page creates its fragment; the waits cover the fragment, its view and then
		// the first loaded books.
		pager(store).setCurrentItem(page);
		waitUntil(() -> page(store, page) != null && page(store, page).getView() != null);
		GridView grid = (GridView) page(store, page).getView().findViewById(R.id.bo_books_list);
		waitUntil(() -> grid.getAdapter().getCount() > 0);
		return grid;
	}

	static Fragment page(BookOrderingFragment store, int page) {
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>"; this is
		// null for a page not created yet.
		return store.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.book_ordering_categories + ":" + page);
	}

	static List<String> titles(AdapterView<?> list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter's items must be BookData; any other item type fails the cast.
			titles.add(((BookData) list.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void storeTabRestoresTheSavedCartAndPagesTheCategories() {
		RuntimeEnvironment.getApplication().getSharedPreferences(BookOrderingFragment.class.getName(), Context.MODE_PRIVATE).edit()
				.putString("cartShopState", RAIN + "@@" + TURTLE).commit();
		BookOrderingFragment store = openStore(newAccount());
		// The saved cart is restored: 75000 + 45000 = 120000 for two books.
		assertEquals("Rp. 120000 (2 books)", text(store.getView(), R.id.bo_shop_cart_information));

		ViewPager pager = pager(store);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			titles.add(pager.getAdapter().getPageTitle(i).toString());
		}
		assertEquals("[Search, All categories, Newest, Anak, Komputer, Novel, Others]", titles.toString());
		// The store opens on page 1, the all categories list.
		assertEquals(1, pager.getCurrentItem());

		AdapterView<?> all = (AdapterView<?>) page(store, 1).getView().findViewById(R.id.bo_all_categories_list);
		assertEquals("Novel", all.getAdapter().getItem(3).toString());
		all.performItemClick(null, 3, 3);
		// Here position 3 of the list, Novel, leads to pager page 5, the Novel page, since Search
		// and All categories come first.
		assertEquals(5, pager.getCurrentItem());
		assertEquals("[Rain Over Java, The Last Ferry]", titles(grid(store, 5)).toString());

		store.getView().findViewById(R.id.bo_search_btn).performClick();
		assertEquals(0, pager.getCurrentItem());
		// Back from search is consumed, returning the pager to page 1 instead of leaving the tab.
		assertTrue(store.onBackPressedEvent());
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void gridsListNewestCategoryAndOtherBooksWithTheNextPageOnScroll() {
		BookOrderingFragment store = openStore(newAccount());
		GridView newest = grid(store, 2);
		assertEquals("[Little Turtle, Learning Java, The Last Ferry, Rain Over Java]", titles(newest).toString());
		assertTrue(texts(newest).contains("Little Turtle\nSri Wahyuni\nRp. 45000"));
		// Selecting the last of the four loaded books loads the next page, bringing the count to
		// 6.
		newest.setSelection(3);
		waitUntil(() -> newest.getAdapter().getCount() == 6);
		assertEquals("[Networks Made Simple, Old Maps]", titles(newest).subList(4, 6).toString());

		assertEquals("[Learning Java, Networks Made Simple]", titles(grid(store, 4)).toString());
		assertEquals("[Old Maps]", titles(grid(store, 6)).toString());
	}

	@Test
	public void searchFindsBooksByTitleAuthorOrPublisher() {
		BookOrderingFragment store = openStore(newAccount());
		store.getView().findViewById(R.id.bo_search_btn).performClick();
		waitUntil(() -> page(store, 0).getView() != null);
		View search = page(store, 0).getView();
		GridView grid = (GridView) search.findViewById(R.id.bo_books_list);
		TextView text = (TextView) search.findViewById(R.id.bo_search_text);
		text.setText("  ");
		// A blank query lists nothing, with no wait needed.
		search.findViewById(R.id.bo_search_btn).performClick();
		assertEquals(0, grid.getAdapter().getCount());

		text.setText("java");
		search.findViewById(R.id.bo_search_btn).performClick();
		waitUntil(() -> grid.getAdapter().getCount() == 2);
		assertEquals("[Rain Over Java, Learning Java]", titles(grid).toString());

		// The match is on the publisher, not the title.
		text.setText("tekno press");
		search.findViewById(R.id.bo_search_btn).performClick();
		waitUntil(() -> titles(grid).toString().equals("[Learning Java, Networks Made Simple]"));
	}

	/** Taps a book of the grid and returns the details dialog's view once the stock is known. */
	static View details(BookOrderingFragment store, GridView grid, int position) {
		// The previous dialog is remembered so the wait does not accept it while the new one is
		// being added.
		Fragment old = store.getChildFragmentManager().findFragmentByTag("book_details_dialog");
		grid.performItemClick(null, position, position);
		waitUntil(() -> {
			Fragment dialog = store.getChildFragmentManager().findFragmentByTag("book_details_dialog");
			// The stock is known once either the stock info or the add button shows; which one
			// shows depends on the book.
			return dialog != null && dialog != old && dialog.getView() != null
					&& (dialog.getView().findViewById(R.id.book_stock_info).isShown()
							|| dialog.getView().findViewById(R.id.book_add_to_cart).isShown());
		});
		return store.getChildFragmentManager().findFragmentByTag("book_details_dialog").getView();
	}

	/** Opens the cart screen from the store's header, as the reader does. */
	static CartShopActivity openCart(BookOrderingFragment store) {
		// The header tap starts the cart for a result; with an empty cart it only shows a toast
		// and starts nothing.
		store.getView().findViewById(R.id.bo_shop_cart_layout).performClick();
		IntentForResult started = shadowOf(store.getActivity()).getNextStartedActivityForResult();
		return Robolectric.buildActivity(CartShopActivity.class, started.intent).setup().get();
	}

	/** Hands the finished cart screen's result back to the store. */
	static void closeCart(BookOrderingFragment store, CartShopActivity cart) {
		// The cart must have finished before its result is passed to the store, which then
		// refreshes its header.
		assertTrue(cart.isFinishing());
		shadowOf(store.getActivity()).receiveResult(new Intent(store.getActivity(), CartShopActivity.class),
				shadowOf(cart).getResultCode(), shadowOf(cart).getResultIntent());
	}

	/** Answers yes to the latest question. */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idle runs the updates the positive button posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void detailsCheckTheStockAndTheCartListsRemovesAndClearsBooks() {
		BookOrderingFragment store = openStore(newAccount());
		store.getView().findViewById(R.id.bo_shop_cart_layout).performClick();
		assertEquals("Your cart is empty.", ShadowToast.getTextOfLatestToast());

		GridView novels = grid(store, 5);
		View ferry = details(store, novels, 1);
		// For this book the stock info replaces the add button.
		assertTrue(ferry.findViewById(R.id.book_stock_info).isShown());
		assertFalse(ferry.findViewById(R.id.book_add_to_cart).isShown());
		ferry.findViewById(R.id.close_dialog).performClick();

		View rain = details(store, novels, 0);
		assertTrue(texts(rain).startsWith("Author\nRina Sari\nPublisher\nPustaka Nusa\nPublished\n2026-05-20\nPrice\nRp. 75000\n"
				+ "Pages\n280\nWeight\n350\nSize\n14 x 21\nCategory\nNovel\nLanguage\nIndonesia\nA family story across three generations."));
		TextView add = (TextView) rain.findViewById(R.id.book_add_to_cart);
		assertEquals("Add to cart", add.getText().toString());
		add.performClick();
		// Adding disables the button and relabels it, so a book cannot be added twice.
		assertEquals("Already in cart", add.getText().toString());
		assertFalse(add.isEnabled());
		// The first book on page 3 is the 45000 book, which makes two books in the cart.
		details(store, grid(store, 3), 0).findViewById(R.id.book_add_to_cart).performClick();
		assertEquals("Rp. 120000 (2 books)", text(store.getView(), R.id.bo_shop_cart_information));

		CartShopActivity cart = openCart(store);
		GridView books = (GridView) cart.findViewById(R.id.bo_books_in_cart_shop);
		assertEquals("[Rain Over Java, Little Turtle]", titles(books).toString());
		assertEquals("Rp. 120000 (2 books)", text(cart.getWindow().getDecorView(), R.id.bo_shop_cart_information));
		books.getAdapter().getView(0, null, books).findViewById(R.id.bo_cart_shop_book_remove_btn).performClick();
		confirm();
		// Removing the 75000 book after confirming leaves 45000.
		assertEquals("Rp. 45000 (1 books)", text(cart.getWindow().getDecorView(), R.id.bo_shop_cart_information));
		cart.onBackPressed();
		closeCart(store, cart);
		assertEquals("Rp. 45000 (1 books)", text(store.getView(), R.id.bo_shop_cart_information));

		cart = openCart(store);
		// After the confirmation the cart is empty, and the store shows it once the result is
		// passed back.
		cart.onClear(null);
		confirm();
		closeCart(store, cart);
		assertEquals("Rp. 0 (0 books)", text(store.getView(), R.id.bo_shop_cart_information));
	}
}
