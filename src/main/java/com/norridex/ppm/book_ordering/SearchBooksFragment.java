/*
 * Book list fragment that searches by text the user types. The search button stores non-blank
 * input in searchText, starts loading through the base class and hides the soft keyboard.
 * createRequest then builds the request from that stored text, so searchText must be set before
 * startLoading runs. The keyboard's search action goes through the same button click.
 */
package com.norridex.ppm.book_ordering;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norridex.net.gramedia.GetBooksRequest;
import com.norridex.ppm.R;

/**
 * The fragment to search books by the entered text.
 */
public class SearchBooksFragment extends AbstractBookListFragment {
	
	private String searchText;

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		return layoutInflater.inflate(R.layout.bo_seach_layout, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final EditText searchEditText = (EditText)getView().findViewById(R.id.bo_search_text);
		final Button searchButton = (Button)getView().findViewById(R.id.bo_search_btn);
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String text = searchEditText.getText().toString();
				// Input made only of whitespace is ignored; the untrimmed text is what gets stored
				// and sent.
				if (text != null && text.trim().length() > 0) {
					searchText = text;
					startLoading();
					
					// to hide keyboard when the search start to request text;
					InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				}
			}
		});
		
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Returning true consumes the search action; other editor actions keep their
					// default handling.
					searchButton.performClick();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected GetBooksRequest createRequest() {
		return new GetBooksRequest(searchText);
	}
}
