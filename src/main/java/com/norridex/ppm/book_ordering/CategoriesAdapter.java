/*
 * Supplies the book-ordering fragments to the shared categories adapter: search, all categories,
 * and a single category. Each getter returns a new instance, and getCategoryFragment does not use
 * its index or bundle.
 */
package com.norridex.ppm.book_ordering;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.norridex.model.Category;
import com.norridex.ppm.AbstractCategoriesAdapter;

import java.util.ArrayList;

public class CategoriesAdapter extends AbstractCategoriesAdapter {

	public CategoriesAdapter(Context context, FragmentManager fragmentManager, ArrayList<Category> categories) {
		super(context, fragmentManager, categories);
	}

	@Override
	protected Fragment getSearchFragment() {
		return new SearchBooksFragment();
	}

	@Override
	protected Fragment getAllCategoriesFragment() {
		return new AllCategoriesFragment();
	}

	@Override
	protected Fragment getCategoryFragment(int i, Bundle bundle) {
		return new CategoryFragment();
	}
}
