/*
 * Base grid of magazines: a subclass supplies the request through createRequest, results are
 * appended to magazineList, and the adapter built on that list is notified. A failed load shows
 * the retry view, whose button runs the same load again. Tapping an item forwards the magazine's
 * id and purchased flag to the fragment currently shown in the STORE tab. onActivityCreated must
 * run before startLoading or onMagazinesLoaded, because it creates the adapter they use.
 */
package com.norridex.ppm.magazines.store;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.norridex.model.Magazine;
import com.norridex.model.Tabs;
import com.norridex.net.TaskLoader;
import com.norridex.net.magazines.GetMagazinesRequest;
import com.norridex.ppm.MainActivity;
import com.norridex.ppm.R;
import com.norridex.ppm.book_ordering.BooksGridView;
import com.util.download.NetworkException;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMagazinesListFragment extends Fragment {

	/* UI variables */
	private BooksGridView booksGridView;

	/* Model variables */
	private List<Magazine> magazineList = new ArrayList<Magazine>();
	/**
	 * Built on magazineList. onMagazinesLoaded appends to that list and then calls
	 * notifyDataSetChanged on this adapter.
	 */
	private MagazinesAdapter magazinesAdapter;
	/**
	 * At most one load is kept: loadNextPage cancels an unfinished task before starting a new one.
	 */
	private TaskLoader<?> loader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.common_category_layout, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		/* Fetch ui (component). */
		booksGridView = (BooksGridView) getView().findViewById(
				R.id.bo_books_list);

		/* Initialize magazines adapter and ui (component). */
		magazinesAdapter = new MagazinesAdapter(getActivity(), magazineList);
		booksGridView.setAdapter(magazinesAdapter);

		/* Add listener. */
		booksGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Activity activity = getActivity();
				Magazine selectedMagazine = magazinesAdapter.getItem(position);
				if (selectedMagazine != null && activity != null
						&& activity instanceof MainActivity) {
					// Selection is handled by the fragment shown in the STORE tab, not by this
					// fragment's parent. If that fragment is not an AbstractMagazinesFragment, the
					// tap does nothing.
					Fragment fragment = ((MainActivity) activity)
							.getCurrentFragment(Tabs.getIndex(Tabs.STORE));
					if (fragment != null
							&& fragment instanceof AbstractMagazinesFragment) {
						((AbstractMagazinesFragment) fragment)
								.onMagazineSelected(activity,
										selectedMagazine.getBid(),
										selectedMagazine.getPurchased());
					}
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Computed before the column count changes, so the selected item stays selected.
		final int position = booksGridView.getSelectedItemPosition();
		booksGridView.setNumColumns(getResources().getInteger(
				R.integer.bo_books_column));
		// Posted so the selection is applied after the grid lays out its new columns. It is
		// skipped if nothing was selected or the fragment was detached by then.
		booksGridView.post(new Runnable() {

			@Override
			public void run() {
				if (!isDetached() && position != AdapterView.INVALID_POSITION) {
					booksGridView.setSelection(position);
				}
			}
		});
	}

	protected abstract GetMagazinesRequest createRequest();

	protected void startLoading() {
		// The adapter is detached, cleared and reattached so the grid starts from an empty list
		// before the request is sent.
		booksGridView.setAdapter(null);
		magazinesAdapter.clear();
		booksGridView.setAdapter(magazinesAdapter);
		loadNextPage();
	}

	/**
	 * Each call builds a fresh request through createRequest and appends its results; no page
	 * number is kept here. It needs getView() to be non-null.
	 */
	private void loadNextPage() {
		if (loader != null
				&& loader.getStatus() != AsyncTask.Status.FINISHED) {
			loader.cancel(true);
		}
		loader = new TaskLoader<List<Magazine>>(getActivity(), getView()
				.findViewById(R.id.loading_view)) {
			
			@Override
			protected GetMagazinesRequest getRequest() {
				return createRequest();
			}

			@Override
			protected void onResult(List<Magazine> result) {
				onMagazinesLoaded(result);
			}

			@Override
			protected void onException(NetworkException e) {
				View contentView = AbstractMagazinesListFragment.this.getView();
				// The failure may arrive after the fragment left the screen; the retry view is
				// shown only while it is still added and has a view.
				if (isAdded() && contentView != null) {
					final View retryLayout = contentView
							.findViewById(R.id.retry_view);
					retryLayout.setVisibility(View.VISIBLE);

					// retry button
					View retryButton = retryLayout
							.findViewById(R.id.bo_retry_btn);
					retryButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// hide error message, and call loader one more
							retryLayout.setVisibility(View.GONE);
							// Retrying calls createRequest again, so the same category is
							// requested.
							loadNextPage();
						}
					});
				}
				// The reference is cleared even when the retry view could not be shown.
				loader = null;
			}
		};
		loader.execute((Void) null);
	}

	protected void onMagazinesLoaded(List<Magazine> result) {
		// A null adapter means onDestroy already ran, so late results are dropped.
		if (magazinesAdapter != null) {
			magazineList.addAll(result);
			magazinesAdapter.notifyDataSetChanged();
		}
		loader = null;
	}

	@Override
	public void onDestroy() {
		if (loader != null && loader.getStatus() != AsyncTask.Status.FINISHED) {
			loader.cancel(true);
			loader = null;
		}
		// Nulling the adapter makes onMagazinesLoaded ignore any result that arrives after
		// destruction.
		if (magazinesAdapter != null) {
			magazinesAdapter.clear();
			magazinesAdapter = null;
		}
		super.onDestroy();
	}
}
