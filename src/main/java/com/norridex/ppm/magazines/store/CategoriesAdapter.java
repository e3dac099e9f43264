/*
 * Supplies the pages of a category pager: a magazine search page, the all-categories page, and a
 * CategoryFragment for each category position. An optional DataListener provides the newest
 * magazines, which are placed into the position-0 bundle.
 */
package com.norridex.ppm.magazines.store;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.norridex.model.Category;
import com.norridex.model.Magazine;
import com.norridex.ppm.AbstractCategoriesAdapter;
import com.norridex.ppm.book_ordering.AllCategoriesFragment;

import java.util.ArrayList;

public class CategoriesAdapter extends AbstractCategoriesAdapter {

	public interface DataListener {

		ArrayList<Magazine> getNewestMagazines();
	}
	
	private DataListener listener;
	
	public CategoriesAdapter(Context ctx, FragmentManager fm,
			ArrayList<Category> cats) {
		super(ctx, fm, cats);
	}
	
	@Override
	protected Fragment getSearchFragment() {
		return new SearchMagazinesFragment();
	}

	@Override
	protected Fragment getAllCategoriesFragment() {
		return new AllCategoriesFragment();
	}

	@Override
	protected Fragment getCategoryFragment(int position, Bundle b) {
		// Only position 0 gets the newest magazines, and only when a listener has been set. In
		// that case b must be non-null.
		if (position == 0 && listener != null) {
			b.putSerializable(CategoryFragment.MAGAZINES,
					listener.getNewestMagazines());
		}
		return new CategoryFragment();
	}

	public void setListener(DataListener mListener) {
		listener = mListener;
	}

}
