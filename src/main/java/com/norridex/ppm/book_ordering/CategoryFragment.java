/*
 * Book list fragment that loads the books of one category. The Category comes from the fragment
 * arguments under CATEGORY. Loading starts only when it is present, and createRequest builds the
 * request for that category.
 */
package com.norridex.ppm.book_ordering;

import android.os.Bundle;

import com.norridex.model.Category;
import com.norridex.net.gramedia.GetBooksRequest;

/**
 * The fragment to show category details.
 */
public class CategoryFragment extends AbstractBookListFragment {
	
	public static final String CATEGORY = "category";
	
	private Category category;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments() != null) {
			category = (Category)getArguments().getSerializable(CATEGORY);
			if (category != null) {
				startLoading();
			}
		}
	}

	@Override
	protected GetBooksRequest createRequest() {
		return new GetBooksRequest(category);
	}
}
