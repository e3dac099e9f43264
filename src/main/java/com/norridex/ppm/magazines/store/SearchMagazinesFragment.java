/*
 * Lets the user search magazines by title, author and publisher. A click, or the keyboard's search
 * action on the publisher field, copies the three fields into searchTitle, searchAuthor and
 * searchPublisher and starts loading only when at least one of them is non-empty. createRequest
 * then builds the magazine request from those saved values.
 */
package com.norridex.ppm.magazines.store;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norridex.net.magazines.GetMagazinesRequest;
import com.norridex.ppm.R;

public class SearchMagazinesFragment extends AbstractMagazinesListFragment {
    
    /**
     * Set only on search clicks and null before the first one; createRequest reads them, so each
     * load uses the last submitted values.
     */
    private String searchTitle, searchAuthor, searchPublisher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.magazines_seach_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final EditText titleValue = (EditText) getView().findViewById(R.id.magazine_search_title);
        final EditText authorValue = (EditText) getView().findViewById(R.id.magazine_search_author);
        final EditText publisherValue = (EditText) getView().findViewById(R.id.magazine_search_publisher);
        final Button searchButton = (Button) getView().findViewById(R.id.bo_search_btn);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchTitle = titleValue.getText().toString();
                searchAuthor = authorValue.getText().toString();
                searchPublisher = publisherValue.getText().toString();
                // Blank fields are passed as empty strings, so a title of news alone searches with
                // an empty author and publisher.
                if(!TextUtils.isEmpty(searchTitle) || !TextUtils.isEmpty(searchAuthor) ||
                        !TextUtils.isEmpty(searchPublisher)) {
                    startLoading();
                    InputMethodManager imm = (InputMethodManager) v.getContext().
                                                getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden only when a search actually starts.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        publisherValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                
                // Only the search action is consumed; other actions return false and keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    protected GetMagazinesRequest createRequest() {
        return new GetMagazinesRequest(getActivity(), 
                searchTitle, searchAuthor, searchPublisher);
    }
}
