/*
 * Shows magazine categories in a swipeable pager. Once the view exists, the categories are fetched
 * over the network and a CategoriesAdapter is attached. The pager then opens on the first category
 * when newest magazines were passed in, and on the all-categories page otherwise. The search
 * button, back key and navigateToCategory only move the pager to a position the adapter reports. A
 * failed fetch shows a retry view whose callback reruns the same load with the same context and
 * magazines.
 */
package com.norridex.ppm.magazines.store;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.norridex.model.Category;
import com.norridex.model.Magazine;
import com.norridex.model.MagazineList;
import com.norridex.net.TaskLoader;
import com.norridex.net.magazines.GetCategoriesRequest;
import com.norridex.ppm.NavigateListener;
import com.norridex.ppm.OnBackPressedListener;
import com.norridex.ppm.R;
import com.norridex.ppm.util.BooksOrderUtils;
import com.util.download.HTTPRequest;
import com.util.download.NetworkException;

import java.util.ArrayList;

public class MagazineStoreFragment extends AbstractMagazinesFragment
		implements NavigateListener, ViewPager.OnPageChangeListener, OnBackPressedListener {

	/**
	 * Stays null until a category load succeeds, so the back and search handlers do nothing before
	 * then.
	 */
	private CategoriesAdapter adapter;
	private ViewPager categoriesPager;

	public static MagazineStoreFragment getInstance(MagazineList newestMagazines) {
		MagazineStoreFragment fragment = new MagazineStoreFragment();
		fragment.setArguments(createArgs(newestMagazines));
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.magazines_layout, null);
		view.findViewById(R.id.magazines_search_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MagazineStoreFragment.this.onSearchClicked(v);
			}
		});
		// The listener is registered here, so onPageSelected can fire from the setCurrentItem
		// calls made after the adapter is attached.
		this.categoriesPager = (ViewPager)view.findViewById(R.id.categories_pager);
		this.categoriesPager.setOnPageChangeListener(this);
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Read back from the arguments bundle and may be null, which decides both the adapter
		// listener and the starting page.
		final MagazineList newestMagazines = 
				(MagazineList)getArguments().getSerializable("newestMagazines");
		loadAllCategories(getActivity(), newestMagazines);
	}
	
	/**
	 * Each call, including each retry, creates and runs a fresh TaskLoader and stores it in the
	 * inherited loader field.
	 */
	private void loadAllCategories(final Context context, final MagazineList newestMagazines) {
		this.loader = new TaskLoader<ArrayList<Category>>(context, getLoadingView()) {

			@Override
			protected HTTPRequest<ArrayList<Category>> getRequest() {
				return new GetCategoriesRequest();
			}
			
			@Override
			protected void onResult(ArrayList<Category> categories) {
				MagazineStoreFragment.this.adapter = new CategoriesAdapter(context,
						MagazineStoreFragment.this.getChildFragmentManager(), categories);
				// The newest-magazines listener is set only when that list exists; without it the
				// adapter gets no source for newest magazines.
				if(newestMagazines != null) {
					MagazineStoreFragment.this.adapter.setListener(new CategoriesAdapter.DataListener() {
						
						@Override
						public ArrayList<Magazine> getNewestMagazines() {
							return (ArrayList) newestMagazines.getBooklist();
						}
					});
				}
				// The adapter has to be attached before setCurrentItem, because every position
				// used below comes from it.
				MagazineStoreFragment.this.categoriesPager.setAdapter(adapter);
				if(newestMagazines != null) {
					MagazineStoreFragment.this.categoriesPager.setCurrentItem(
							adapter.getFirstCategoryPosition());
				} else {
					MagazineStoreFragment.this.categoriesPager.setCurrentItem(
							adapter.getAllCategoriesPosition());
				}
			}
			
			@Override
			protected void onException(NetworkException networkException) {
				// The failed loader reference is dropped; a retry assigns a new one through
				// loadAllCategories.
				MagazineStoreFragment.this.loader = null;
				
				// The view is gone if the fragment was torn down while the request ran, and then
				// no retry view is shown.
				if(MagazineStoreFragment.this.getView() != null) {
					BooksOrderUtils.loadException(
							MagazineStoreFragment.this.getView().findViewById(R.id.retry_view), 
							new BooksOrderUtils.OnRetryListener() {

								@Override
								public void onRetry() {
									MagazineStoreFragment.this.loadAllCategories(context, newestMagazines);
								}
							});
				}
			}
		};		
		loader.execute((Void)null);
	}	

	@Override
	public boolean onBackPressedEvent() {
		// Back from any page other than all-categories jumps there and consumes the event; on that
		// page, or before loading, it returns false so the caller handles it.
		boolean isHandled = false;
		if(this.adapter != null) {
			if(this.categoriesPager.getCurrentItem() != this.adapter.getAllCategoriesPosition()) {
				this.categoriesPager.setCurrentItem(this.adapter.getAllCategoriesPosition());
				isHandled = true;
			}
		}
		return isHandled;
	}

	public void onSearchClicked(View view) {
		if(this.adapter != null) {
			if(this.categoriesPager.getCurrentItem() != this.adapter.getSearchBooksPosition()) {
				this.categoriesPager.setCurrentItem(this.adapter.getSearchBooksPosition());
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Not implemented
	}

	@Override
	public void onPageSelected(int position) {
		// Selecting any page except search hides the soft keyboard, so it does not stay open over
		// a category list.
		if(position != this.adapter.getSearchBooksPosition()) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(categoriesPager.getWindowToken(), 0);				
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Not implemented
	}

	@Override
	public void navigateToCategory(Category category) {
		// The target page is whatever position the adapter maps this category to.
		this.categoriesPager.setCurrentItem(this.adapter.getCategoryPosition(category));
	}
}
