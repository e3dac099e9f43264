/*
 * Feeds a view pager with two fixed pages, search and all categories, followed by one page per
 * category in list order. The constructor builds the page titles in that same order. getItem asks
 * a subclass factory for the fragment and attaches a Bundle of arguments to it. The position
 * helpers let callers jump to a page without knowing the offsets.
 */
package com.norridex.ppm;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.norridex.model.Category;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCategoriesAdapter extends FragmentPagerAdapter {

	private static final int POSITION_SEARCH_BOOKS = 0;
	private static final int POSITION_ALL_CATEGORIES = 1;
	/**
	 * Offset between a category's list index and its page number.
	 */
	private static final int POSITION_FIRST_CATEGORY = 2;
	
	private List<String> titles;
	private ArrayList<Category> categories;
	
	public AbstractCategoriesAdapter(Context context, FragmentManager fragmentManager, ArrayList<Category> categories) {
		super(fragmentManager);
		
		this.categories = categories;
		
		titles = new ArrayList<String>();
		// Indices 0 and 1 must be filled first so that category titles start at
		// POSITION_FIRST_CATEGORY, matching the offset used in getItem.
		titles.add(POSITION_SEARCH_BOOKS, context.getResources().getString(android.R.string.search_go));
		titles.add(POSITION_ALL_CATEGORIES, context.getResources().getString(R.string.all_categories));
		
		for (Category category : categories) {
			titles.add(category.getName());
		}
	}
	
	@Override
	public int getCount() {
		// The two fixed pages come before the categories; for example, 3 categories give 5 pages:
		// 0 search, 1 all categories, and 2 to 4 for the categories.
		return categories.size() + 2;
	}
	
	public int getCategoryPosition(Category category) {
		// The lookup uses equals. A category not in the list falls back to the all-categories
		// page; for example, list index 1 maps to page 3.
		int position = categories.indexOf(category);
		if (position < 0) {
			position = POSITION_ALL_CATEGORIES;
		} else {
			position += POSITION_FIRST_CATEGORY;
		}
		return position;
	}
	
	public int getSearchBooksPosition() {
		return POSITION_SEARCH_BOOKS;
	}
	
	public int getAllCategoriesPosition() {
		return POSITION_ALL_CATEGORIES;
	}
	
	public int getFirstCategoryPosition() {
		return POSITION_FIRST_CATEGORY;
	}
	
	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
		Fragment resultFragment;
		
		if (position == POSITION_SEARCH_BOOKS) {
			resultFragment = getSearchFragment();
		} else if (position == POSITION_ALL_CATEGORIES) {
			resultFragment = getAllCategoriesFragment();
			// The whole list is passed, so the all-categories fragment gets every category.
			args.putSerializable("categories", categories);
		} else {
			// The subclass receives the same Bundle before "category" is added. It may put its own
			// keys in, and the shared "category" key overwrites any entry of that name, since the
			// bundle is attached only afterwards.
			resultFragment = getCategoryFragment(position - POSITION_FIRST_CATEGORY, args);
			args.putSerializable("category", categories.get(position - POSITION_FIRST_CATEGORY));
		}
		
		resultFragment.setArguments(args);
		
		return resultFragment;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
	
	protected abstract Fragment getCategoryFragment(int position, Bundle params);
	protected abstract Fragment getSearchFragment();
	protected abstract Fragment getAllCategoriesFragment();
	
}
