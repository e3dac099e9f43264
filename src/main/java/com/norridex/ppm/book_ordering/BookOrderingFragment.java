/*
 * Hosts the ordering screen: a ViewPager of category pages, a search button and a cart summary,
 * all backed by one CartShop. onCreateView restores book IDs saved by onPause, fetches each book's
 * details one after another through chained TaskLoaders, and then loads the categories. With
 * nothing saved, it loads the categories straight away. Child pages and the details dialog reach
 * this fragment through onBookSelected and the CartShopCallback methods. Tapping the cart opens
 * CartShopActivity, and the cart it returns replaces the current one. A back press returns the
 * pager to the all-categories page.
 */
package com.norridex.ppm.book_ordering;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.norridex.model.BookData;
import com.norridex.model.Category;
import com.norridex.net.TaskLoader;
import com.norridex.net.gramedia.GetBookDetailsRequest;
import com.norridex.net.gramedia.GetCategoriesRequest;
import com.norridex.ppm.AbstractCyrusBookFragment;
import com.norridex.ppm.MainActivity;
import com.norridex.ppm.NavigateListener;
import com.norridex.ppm.OnBackPressedListener;
import com.norridex.ppm.R;
import com.norridex.ppm.book_ordering.model.BookDetails;
import com.norridex.ppm.book_ordering.model.CartShop;
import com.norridex.ppm.util.BooksOrderUtils;
import com.util.download.HTTPRequest;
import com.util.download.NetworkException;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Fragment} to display ordering of books and their categories.
 * 
 */
@SuppressWarnings("deprecation")
public class BookOrderingFragment extends AbstractCyrusBookFragment implements ViewPager.OnPageChangeListener,
        CartShopCallback, NavigateListener, OnBackPressedListener {

    /**
     * Preferences key, written in onPause and read in onCreateView.
     */
    private static final String CART_SHOP_STATE = "cartShopState";
    /**
     * After categories load, true opens the first category page and false opens the all-categories
     * page.
     */
    private static final String ARG_OPEN_NEW_TAB = "openNewTab";
    private CategoriesAdapter adapter;
    private CartShop cartShop;
    private ViewPager categoriesPager;
    /**
     * Each load method overwrites this field, so onDestroy can cancel only the most recent
     * request.
     */
    private TaskLoader<?> loader;
    private View loadingView;

    /**
     * The arguments bundle is set here, so loadAllCategories can read ARG_OPEN_NEW_TAB from it.
     */
    public static BookOrderingFragment getInstance(final boolean openNewTab) {
        final BookOrderingFragment boFragment = new BookOrderingFragment();
        boFragment.setArguments(new Bundle());
        boFragment.getArguments().putBoolean(ARG_OPEN_NEW_TAB, openNewTab);
        return boFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.cartShop = new CartShop();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.bo_layout, null);
        this.categoriesPager = (ViewPager) view.findViewById(R.id.book_ordering_categories);
        this.categoriesPager.setOnPageChangeListener(this);
        this.loadingView = view.findViewById(R.id.loading_view);
        this.loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Prevent forwarding of click events to categories.
            }
        });

        view.findViewById(R.id.bo_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onSearchClicked();
            }
        });

        view.findViewById(R.id.bo_shop_cart_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // An empty cart only shows a toast; CartShopActivity is not opened.
                if (cartShop.getBooks().isEmpty()) {
                    Toast.makeText(getActivity(), R.string.shop_cart_empty, Toast.LENGTH_LONG).show();
                }
                else {
                    final Intent intent = new Intent(getActivity(), CartShopActivity.class);
                    // The cart goes out under "shopCart" and is read back under the same key in
                    // onActivityResult.
                    intent.putExtra("shopCart", cartShop);
                    startActivityForResult(intent, MainActivity.REQ_CART_SHOP_OPEN);
                }
            }
        });

        // The preferences file is named after this class.
        final String restoredCartShopState = getActivity().getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE).getString(
                CART_SHOP_STATE,
                null);
        final List<BookData> books = new ArrayList<BookData>();
        // A missing or blank saved state counts as nothing saved.
        if ((restoredCartShopState != null) && (restoredCartShopState.trim().length() > 0)) {
            books.addAll(this.cartShop.getRestoredBooks(restoredCartShopState));
        }
        if (!books.isEmpty()) {
            // Starts the chain at index 0; categories load only after the last book.
            loadCartShop(view, books, 0);
        }
        else {
            loadAllCategories(view);
            // The summary is refreshed here only when nothing is restored; otherwise loadCartShop
            // refreshes it after each book.
            invalidateCartInformation(getActivity(), view);
        }

        return view;
    }

    /**
     * Fetches books[index], adds it to the cart, then calls itself with index + 1. Example: with 3
     * books, indices 0, 1 and 2 load, and after index 2, 3 >= 3 starts the category load.
     */
    private void loadCartShop(final View rootView, final List<BookData> books, final int index) {
        if (getActivity() != null) {
            loader = new TaskLoader<BookDetails>(getActivity(), rootView.findViewById(R.id.loading_view)) {
                @Override
                protected HTTPRequest<BookDetails> getRequest() {
                    return new GetBookDetailsRequest(books.get(index));
                }

                @Override
                protected void onResult(final BookDetails result) {
                    // A detached fragment drops the result and ends the chain.
                    if (!isDetached()) {
                        cartShop.addToCart(result);
                        invalidateCartInformation(getActivity(), rootView);
                        if ((index + 1) >= books.size()) {
                            loadAllCategories(rootView);
                        }
                        else {
                            loadCartShop(rootView, books, index + 1);
                        }
                    }
                }

                @Override
                protected void onException(final NetworkException ex) {
                    loader = null;
                    // A retry restarts from the failed index, so books already added are not
                    // fetched again.
                    BooksOrderUtils.loadException(rootView.findViewById(R.id.retry_view),
                            new BooksOrderUtils.OnRetryListener() {
                        @Override
                        public void onRetry() {
                            loadCartShop(rootView, books, index);
                        }
                    });
                }
            };
            loader.execute((Void) null);
        }
    }

    private void loadAllCategories(final View rootView) {
        if (getActivity() != null) {
            loader = new TaskLoader<ArrayList<Category>>(getActivity(), rootView.findViewById(R.id.loading_view)) {
                @Override
                protected HTTPRequest<ArrayList<Category>> getRequest() {
                    return new GetCategoriesRequest(getActivity());
                }

                @Override
                protected void onResult(final ArrayList<Category> result) {
                    adapter = new CategoriesAdapter(getActivity(), getChildFragmentManager(), result);
                    categoriesPager.setAdapter(adapter);
                    // The arguments always exist when the fragment comes from getInstance.
                    if (getArguments().getBoolean(ARG_OPEN_NEW_TAB, false)) {
                        categoriesPager.setCurrentItem(adapter.getFirstCategoryPosition());
                    }
                    else {
                        categoriesPager.setCurrentItem(adapter.getAllCategoriesPosition());
                    }
                    // The header is shown only while the fragment is attached.
                    if (!isDetached()) {
                        rootView.findViewById(R.id.bo_layout_header).setVisibility(View.VISIBLE);
                    }
                }

                @Override
                protected void onException(final NetworkException ex) {
                    loader = null;
                    BooksOrderUtils.loadException(rootView.findViewById(R.id.retry_view),
                            new BooksOrderUtils.OnRetryListener() {
                        @Override
                        public void onRetry() {
                            loadAllCategories(rootView);
                        }
                    });
                }
            };
            loader.execute((Void) null);
        }
    }

    @Override
    public boolean onBackPressedEvent() {
        final boolean processed;
        // Before categories load, adapter is null and the press is not consumed. On another page
        // the pager moves to all-categories and the press is consumed; on that page, false lets
        // the caller handle it.
        if ((adapter != null) && (categoriesPager.getCurrentItem() != adapter.getAllCategoriesPosition())) {
            categoriesPager.setCurrentItem(adapter.getAllCategoriesPosition());
            processed = true;
        }
        else {
            processed = false;
        }
        return processed;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            // Saves the cart as the string that getRestoredBooks parses on the next onCreateView;
            // commit writes synchronously.
            getActivity().getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE).edit()
                    .putString(CART_SHOP_STATE, cartShop.getDecodedBookIDs()).commit();
        }
    }

    @Override
    public void onDestroy() {
        if ((loader != null) && (loader.getStatus() != AsyncTask.Status.FINISHED)) {
            loader.cancel(true);
            loader = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((resultCode == Activity.RESULT_OK) && (requestCode == MainActivity.REQ_CART_SHOP_OPEN)) {
            // A returned cart replaces the current one; without extras the cart stays unchanged.
            final CartShop result = (data.getExtras() == null) ? null : (CartShop) data.getExtras().get("shopCart");
            if (result != null) {
                this.cartShop = result;
                invalidateCartInformation(getActivity(), getView());
            }
            // The "openTransactions" flag opens HistoryActivity once the cart screen closes.
            if ((data.getExtras() != null) && (getActivity() != null)
                    && data.getExtras().getBoolean("openTransactions", false)) {
                startActivity(new Intent(getActivity(), HistoryActivity.class));
            }
        }
    }

    @Override
    public void navigateToCategory(final Category category) {
        categoriesPager.setCurrentItem(this.adapter.getCategoryPosition(category));
    }

    public void onBookSelected(final Context context, final BookData book) {
        // Uses the click-swallowing loadingView while fetching; the context passed in also shows
        // the error toast.
        loader = new TaskLoader<BookDetails>(context, this.loadingView) {
            @Override
            protected HTTPRequest<BookDetails> getRequest() {
                return new GetBookDetailsRequest(book);
            }

            @Override
            protected void onResult(final BookDetails result) {
                // Showing through the child fragment manager makes this fragment the dialog's
                // parent, which the dialog casts to CartShopCallback; false means not read mode.
                BookDetailsDialog.newInstance(result, false).show(getChildFragmentManager(), "book_details_dialog");
            }

            @Override
            protected void onException(final NetworkException ex) {
                final String errorMessage = getResources().getString(R.string.connection_error);
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            }
        };
        loader.execute((Void) null);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        // The soft keyboard is hidden whenever a page other than search is selected.
        if ((position != adapter.getSearchBooksPosition()) && (getActivity() != null)) {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.categoriesPager.getWindowToken(), 0);
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public boolean isBookInShopCart(final BookDetails book) {
        return this.cartShop.isBookInShopCart(book);
    }

    @Override
    public void addBookToShopCard(final BookDetails book) {
        // The cart summary label is refreshed right after each add.
        this.cartShop.addToCart(book);
        invalidateCartInformation(getActivity(), getView());
    }

    public void invalidateCartInformation(final Context context, final View rootView) {
        // Without a context or root view, the refresh is skipped.
        if ((context != null) && (rootView != null)) {
            final TextView cartInfoLabel = (TextView) rootView.findViewById(R.id.bo_shop_cart_information);
            Tools.updateCartInformation(context, this.cartShop, cartInfoLabel);
        }
    }

    public void onSearchClicked() {
        // Nothing happens before categories load or when the pager is already on the search page.
        if ((adapter != null) && (categoriesPager.getCurrentItem() != adapter.getSearchBooksPosition())) {
            categoriesPager.setCurrentItem(adapter.getSearchBooksPosition());
        }
    }

}
