/*
 * Shows the category list passed in the fragment arguments and forwards a tap to the hosting
 * activity. The list must be stored under "categories" as a serializable List of Category.
 * ArrayAdapter renders each item through toString, which returns the category name.
 */
package com.norridex.ppm.book_ordering;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norridex.model.Category;
import com.norridex.ppm.AbstractCyrusBookFragment;
import com.norridex.ppm.NavigateListener;
import com.norridex.ppm.R;

import java.util.List;

/**
 * Lists the "categories" argument; a tap asks the activity to open that category's page.
 */
public class AllCategoriesFragment extends AbstractCyrusBookFragment {

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bo_all_categories, container, false);

		final List<Category> categories = (List<Category>) getArguments().getSerializable("categories");
		ListView listView = (ListView) view.findViewById(R.id.bo_all_categories_list);
		listView.setAdapter(new ArrayAdapter<Category>(inflater.getContext(),
				R.layout.bo_category_item, R.id.bo_categoy_name, categories));
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the same list given to the adapter. Hosts that don't
				// implement NavigateListener ignore taps, and a detached fragment, whose activity
				// is null, also fails the instanceof check.
				if (getActivity() instanceof NavigateListener) {
					((NavigateListener) getActivity()).navigateToCategory(categories.get(position));
				}
			}
		});

		return view;
	}
}
