/*
 * Shows a paged grid of books, appending each page returned by a TaskLoader to one list that also
 * backs the grid's adapter. A subclass supplies the request through createRequest and calls
 * startLoading, which resets paging and asks for page 0. When the grid is scrolled to its last
 * item, onScroll fetches the next page, but only if no request is running and pages remain. A tap
 * on a book goes to the parent BookOrderingFragment. If the first page fails, a retry view
 * appears; if a later page fails, a toast is shown.
 */
package com.norridex.ppm.book_ordering;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.norridex.model.BookData;
import com.norridex.net.TaskLoader;
import com.norridex.net.gramedia.GetBooksRequest;
import com.norridex.ppm.MainActivity;
import com.norridex.ppm.R;
import com.norridex.ppm.book_ordering.model.BookRequestData;
import com.util.download.HTTPRequest;
import com.util.download.NetworkException;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment with a <code>GridView</code> of books. It loads automatically more books when last vertical item is
 * reached.
 */
public abstract class AbstractBookListFragment extends Fragment implements AbsListView.OnScrollListener {

    private BooksGridView booksGridView;
    private BookDataAdapter<BookData> booksAdapter;
    /**
     * This exact list instance is handed to the adapter, so onResult appends here and then
     * notifies the adapter to show the new books.
     */
    private List<BookData> bookList = new ArrayList<BookData>();
    /**
     * -1 means no page has arrived yet, so the next request asks for currentPage + 1, which is
     * page 0.
     */
    private Integer currentPage = -1;
    /**
     * Last page number reported by the server; onScroll keeps loading only while currentPage + 1
     * <= lastPage.
     */
    private int lastPage = -1;
    /**
     * Non-null while a request is in flight; onResult and onException set it back to null, and
     * onScroll starts a new page only when it is null.
     */
    private TaskLoader<BookRequestData> loader;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_category_layout, null);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.booksGridView = (BooksGridView) getView().findViewById(R.id.bo_books_list);
        // The adapter reads bookList, the list that onResult fills.
        this.booksGridView.setAdapter(this.booksAdapter = new BookDataAdapter<BookData>(getActivity(), this.bookList));
        this.booksGridView.setOnScrollListener(this);
        this.booksGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final Activity activity = getActivity();
                // The cast requires this fragment to be nested inside a BookOrderingFragment,
                // which then fetches the details of the tapped book.
                if (activity != null && activity instanceof MainActivity) {
                    ((BookOrderingFragment) getParentFragment()).onBookSelected(activity, bookList.get(position));
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The selection is read before the column count changes, and it is restored in a posted
        // runnable once the grid has been laid out again.
        final int position = this.booksGridView.getSelectedItemPosition();
        this.booksGridView.setNumColumns(getResources().getInteger(R.integer.bo_books_column));
        this.booksGridView.post(new Runnable() {
            @Override
            public void run() {
                // The runnable can run after the fragment is detached, and then the grid must not
                // be touched. With nothing selected the grid keeps its place.
                if (!isDetached() && position != AdapterView.INVALID_POSITION) {
                    booksGridView.setSelection(position);
                }
            }
        });
    }

    protected void startLoading() {
        this.booksGridView.setAdapter(null);
        this.booksAdapter.clear();
        this.booksGridView.setAdapter(booksAdapter);
        // -1 makes the next request ask for page 0; passing false uses the full loading view and
        // the retry view on failure.
        currentPage = -1;
        loadNextPage(false);
    }

    protected abstract GetBooksRequest createRequest();

    private void loadNextPage(final boolean nextPage) {
        // An unfinished earlier request is cancelled before the new loader replaces it in the
        // field.
        if (loader != null && loader.getStatus() != AsyncTask.Status.FINISHED) {
            loader.cancel(true);
        }
        // The first page uses the full loading view; later pages use the smaller loading-more view
        // below the grid.
        final int idLoadingView = nextPage ? R.id.loading_more_view : R.id.loading_view;
        loader = new TaskLoader<BookRequestData>(getActivity(), getView().findViewById(idLoadingView)) {
            @Override
            protected HTTPRequest<BookRequestData> getRequest() {
                // currentPage is read when the request is built, so the page asked for always
                // follows the last page received.
                return createRequest().setPage(currentPage + 1);
            }

            @Override
            protected void onResult(final BookRequestData result) {
                currentPage = result.getCurrentPage();
                lastPage = result.getLastPage();
                // After onDestroy the adapter is null, so a late result only updates the page
                // counters.
                if (booksAdapter != null) {
                    bookList.addAll(result.getBookDataList());
                    booksAdapter.notifyDataSetChanged();
                }
                // Clearing the loader lets the next scroll to the bottom fetch the next page.
                loader = null;
            }

            @Override
            protected void onException(final NetworkException ex) {
                final View rootLayout = getView();
                if (isAdded() && rootLayout != null) {
                    // A failed later page only shows a toast. The books already shown stay, and
                    // since loader becomes null, the next scroll to the bottom tries the same page
                    // again.
                    if (nextPage) {
                        final String errorMessage = getResources().getString(R.string.connection_error);
                        Toast.makeText(rootLayout.getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        final View retryLayout = rootLayout.findViewById(R.id.retry_view);
                        retryLayout.setVisibility(View.VISIBLE);
                        retryLayout.findViewById(R.id.bo_retry_btn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                retryLayout.setVisibility(View.GONE);
                                // The retry starts a first-page load again without touching
                                // currentPage.
                                loadNextPage(false);
                            }
                        });
                    }
                }
                loader = null;
            }
        };
        loader.execute((Void) null);
    }

    @Override
    public void onDestroy() {
        if (loader != null && loader.getStatus() != AsyncTask.Status.FINISHED) {
            loader.cancel(true);
            loader = null;
        }
        if (booksAdapter != null) {
            booksAdapter.clear();
            booksAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
            final int totalItemCount) {
        // Example: currentPage 2 and lastPage 3 pass, because 3 <= 3; once page 3 arrives, 4 <= 3
        // fails and paging stops. The bookList check keeps paging from starting before the first
        // page is in, and last visible + 1 == total means the last item is on screen.
        if (loader == null
                && !bookList.isEmpty()
                && currentPage + 1 <= lastPage
                && (booksGridView != null && (booksGridView.getLastVisiblePosition() + 1) == totalItemCount)) {
            loadNextPage(true);
        }
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
    }

}
