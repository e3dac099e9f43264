/*
 * Lists all magazine categories in a ListView. The list is fetched over the network once and
 * cached in loadedCategories, so a re-created view reuses it. Tapping a category opens a
 * CategoryFragment for it, and the search button opens SearchMagazinesFragment. Both open in the
 * child container of the STORE tab's ClassicMagazineStoreFragment and are added to its back stack,
 * so Back returns here. A failed fetch shows a retry view that repeats the request.
 */
package com.norridex.ppm.magazines.store;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norridex.model.Category;
import com.norridex.model.Tabs;
import com.norridex.net.TaskLoader;
import com.norridex.net.magazines.GetCategoriesRequest;
import com.norridex.ppm.AbstractCyrusBookFragment;
import com.norridex.ppm.MainActivity;
import com.norridex.ppm.R;
import com.norridex.ppm.util.BooksOrderUtils;
import com.util.download.HTTPRequest;
import com.util.download.NetworkException;

import java.util.ArrayList;
import java.util.List;

public class ClassicAllCategoriesFragment extends AbstractCyrusBookFragment {

	private TaskLoader<?> loader;
	private View loadingView;
	/**
	 * Null until the first successful setupLoadedCategories call; it decides in onCreateView
	 * whether to request or reuse.
	 */
	private List<Category> loadedCategories = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(
				R.layout.fmt_classic_all_categories, null);

		loadingView = view.findViewById(R.id.loading_view);
		loadingView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Avoid clicking
			}
		});

		// When the view is re-created, for example on returning from the back stack, cached
		// categories are shown without a new request.
		if (loadedCategories == null) {
			loadAllCategories(getActivity());
		} else {
			setupLoadedCategories(getActivity(), view, loadedCategories);
		}
		view.findViewById(R.id.magazines_search_btn)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						openFragment(new SearchMagazinesFragment());
					}
				});

		return view;
	}

	/**
	 * Does nothing unless the activity is MainActivity and its STORE tab currently holds a
	 * ClassicMagazineStoreFragment. The new fragment replaces frame_id there and is added to the
	 * back stack.
	 */
	private void openFragment(Fragment fragment) {
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			/*
			 * First, get a reference to magazine, so we can retrieve
			 * getChildFragmentManager.
			 */
			Fragment f = ((MainActivity) getActivity())
					.getCurrentFragment(Tabs.getIndex(Tabs.STORE));
			if (f != null && f instanceof ClassicMagazineStoreFragment) {
				f.getChildFragmentManager().beginTransaction()
						.setTransitionStyle(FragmentTransaction.TRANSIT_NONE)
						.replace(R.id.frame_id, fragment).addToBackStack(null)
						.commit();
			}
		}
	}

	private void setupLoadedCategories(final Context context, View rootView,
			final List<Category> categories) {
		// If the view or context is gone, the result is neither shown nor cached, so the next view
		// creation requests it again.
		if (rootView != null && context != null) {
			this.loadedCategories = categories;
			ArrayAdapter<Category> adapter = new ArrayAdapter<Category>(
					context, R.layout.listview_item_row, R.id.txtTitle,
					categories);
			ListView listOfCat = (ListView) rootView
					.findViewById(R.id.list_of_categories);
			listOfCat.setAdapter(adapter);
			listOfCat.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The position indexes categories directly, because the adapter was built on
					// this same list.
					Category category = categories.get(position);
					Fragment fragment = new CategoryFragment();
					fragment.setArguments(new Bundle());
					fragment.getArguments().putSerializable(
							CategoryFragment.CATEGORY, category);
					openFragment(fragment);
				}
			});
		}
	}

	private void loadAllCategories(final Context context) {
		loader = new TaskLoader<ArrayList<Category>>(context, loadingView) {

			@Override
			protected HTTPRequest<ArrayList<Category>> getRequest() {
				return new GetCategoriesRequest();
			}

			@Override
			protected void onResult(ArrayList<Category> result) {
				// getView() is read when the result arrives; if it is null, setupLoadedCategories
				// drops the result.
				setupLoadedCategories(context, getView(), result);
			}

			@Override
			protected void onException(final NetworkException e) {
				// The loader is cleared first. Retry calls loadAllCategories again with the same
				// context, which starts a new task.
				loader = null;
				if (getView() != null) {
					BooksOrderUtils.loadException(
							getView().findViewById(R.id.retry_view),
							new BooksOrderUtils.OnRetryListener() {

								@Override
								public void onRetry() {
									loadAllCategories(context);
								}
							});
				}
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
		super.onDestroy();
	}
}
