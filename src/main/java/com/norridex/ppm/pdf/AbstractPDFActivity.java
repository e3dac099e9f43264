/*
 * Base activity that opens a PDF with MuPDFCore and leaves the page display to subclasses through
 * geButtonsView, setCurrentPageIndex and getCurrentPageIndex. onCreate first reuses a core
 * retained across a configuration change. Without one it opens the file named by an ACTION_VIEW
 * intent, authenticating with a stored password when needed. If nothing opens, a dialog is shown
 * that finishes the activity. The last page read is saved per file in private preferences under
 * "page" plus pdfFileName, in onPause and onSaveInstanceState, and read back to start createUI. A
 * page slider and a page-number label slide in and out together, with their state kept in
 * buttonsVisible.
 */
package com.norridex.ppm.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.OutlineActivityData;
import com.norridex.ppm.AppConstants;
import com.norridex.ppm.R;

import java.io.File;

public abstract class AbstractPDFActivity extends Activity {

    private static final String LOG_TAG = AbstractPDFActivity.class.getName();
    
	/**
	 * Set by openFile or taken from the retained instance; it becomes null after
	 * onRetainNonConfigurationInstance or onDestroy, so page methods check it first.
	 */
	protected MuPDFCore pdfCore;
	/**
	 * Key for the saved page; while it is null no page is stored.
	 */
	protected String pdfFileName;
	private boolean buttonsVisible;
	private SeekBar pageSlider;
    private TextView pageNumberView;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		// Restores the core handed over by the previous instance and the file name from the saved
		// state before any file is opened.
		if (pdfCore == null) {
			pdfCore = (MuPDFCore)getLastNonConfigurationInstance();
			if (savedInstanceState != null && savedInstanceState.containsKey("FileName")) {
				pdfFileName = savedInstanceState.getString("FileName");
			}
		}
		
		if (pdfCore == null) {
            Intent intent = getIntent();

            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri uri = intent.getData();
                // A media-store content URI is replaced by the file path in its "_data" column; if
                // the cursor has no row the URI stays as it was.
                if (uri != null && uri.toString().startsWith("content://media/external/file")) {
                    // 	download handler...
                    Cursor cursor = getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
                    if (cursor.moveToFirst())
                        uri = Uri.parse(cursor.getString(0));
                    cursor.close();
                }

                if (uri != null) {
                    try {
						// The path is decoded, e.g. "%20" becomes a space. Any failure is only
						// logged and leaves pdfCore and pdfFileName null, which leads to the failure dialog below.
						pdfCore = openFile(Uri.decode(uri.getEncodedPath()));
					} catch (Exception e) {
						Log.e(LOG_TAG, e.getMessage(), e);
						pdfFileName = null;
					}
                }
            }
        }
		
		if (pdfCore != null && pdfCore.needsPassword()) {
            // The password comes from the stored "lightEReaderID" preference. If it is rejected, a
            // dialog closes the activity and the UI is never built, so no page is saved for it.
            String password = getPassword();
            // Authentication failure ends onCreate here, without building controls.
            if(!pdfCore.authenticatePassword(password)) {
            	new AlertDialog.Builder(this)
    				.setTitle(R.string.open_failed)
    				.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
    					@Override
    	    			public void onClick(DialogInterface dialog, int which) {
    	        			AbstractPDFActivity.this.finish();
    					}
    				})
    				.create().show();
            	pdfFileName = null;
            	return;
            }
		}
		
		if (pdfCore == null) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.open_failed)
				.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
					@Override
	    			public void onClick(DialogInterface dialog, int which) {
	        			AbstractPDFActivity.this.finish();
					}
				})
				.create().show();
			return;
		}
		
		// Now create the UI.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// Example: for "/sdcard/Issue12/book.pdf" pdfFileName is "Issue12.pde", so the key is
		// "pageIssue12.pde"; with nothing stored the page is 0.
		int pageIndex = prefs.getInt("page" + pdfFileName, 0);
		
		createUI(savedInstanceState, pageIndex);
	}
    
    /**
     * Both controls start invisible and only showButtons reveals them, so subclasses must have the
     * page index ready before it runs.
     */
    protected void createUI(Bundle savedInstanceState, int pageIndex) {
        // Now create controls
        
        // Select Page bar
        View buttonsLayout = geButtonsView();
        pageSlider = (SeekBar)buttonsLayout.findViewById(R.id.pageSlider);
        pageNumberView = (TextView)buttonsLayout.findViewById(R.id.pageNumber);
        
        pageNumberView.setVisibility(View.INVISIBLE);
        pageSlider.setVisibility(View.INVISIBLE);
        pageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()  {
            public void onStopTrackingTouch(SeekBar seekBar) {
            	// The page changes only when the drag ends; while dragging, only the label follows
            	// the thumb.
            	setCurrentPageIndex(seekBar.getProgress());
            }
            
            public void onStartTrackingTouch(SeekBar seekBar) {}
            
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	updatePageNumView(progress);
            }
        });
        
        // Controls are shown unless the previous instance saved them as hidden.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("ButtonsHidden", false))
        	showButtons();
        
    }

    private MuPDFCore openFile(String path) throws Exception
	{
		File pdfFile = new File(path);
		// A file with a parent directory is keyed by that directory's name plus ".pde", so two
		// files in the same directory share one saved page.
		if (pdfFile.getParentFile() == null)
			pdfFileName = pdfFile.getName();
		else
			pdfFileName = pdfFile.getParentFile().getName() + ".pde";
		
		Log.d(LOG_TAG, "Trying to open " + pdfFile);

		pdfCore = new MuPDFCore(path);
		// New file: drop the old outline data
		OutlineActivityData.set(null);
		return pdfCore;
	}
    
    private String getPassword() {
    	return AppConstants.loadPreference(this, "lightEReaderID");
    }
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The field is cleared so that onDestroy of this instance does not destroy the core passed
		// to the next one.
		MuPDFCore mycore = pdfCore;
		pdfCore = null;
		return mycore;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pdfFileName != null) {
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("page" + pdfFileName, getCurrentPageIndex());
			edit.commit();
		}
		
		if (pdfFileName != null)
			outState.putString("FileName", pdfFileName);
		
		// The flag is only written when hidden; a missing key reads as visible in createUI.
		if (!buttonsVisible)
			outState.putBoolean("ButtonsHidden", true);
	}

    @Override
    protected void onPause() {
    	super.onPause();
    	
		// Saving here too keeps the page when the activity is left without a saved state.
		if (pdfFileName != null ) {
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("page" + pdfFileName, getCurrentPageIndex());
			edit.commit();
		}    	
    }
    
    @Override
    public void onDestroy() {
    	if (pdfCore != null) {
    		pdfCore.onDestroy();
    	}
    	pdfCore = null;
        super.onDestroy();
    }
    
    protected void updatePagePosition(int i) {
    	if (pdfCore != null) {
    		updatePageNumView(i);
    		// The slider runs over zero-based indexes: 10 pages give a maximum of 9.
    		pageSlider.setMax(pdfCore.countPages()-1);
    		pageSlider.setProgress(i);
    	}
    }
    
    private void updatePageNumView(int index) {
    	if (pdfCore == null)
    		return;
    	// Shows a one-based page: index 4 of 10 pages reads "5/10".
    	pageNumberView.setText(String.format("%d/%d", index+1, pdfCore.countPages()));
    }
    
    protected void showHideControlButtons() {
    	if (!buttonsVisible)
			showButtons();
		else
			hideButtons();
    }
    
    protected boolean isButtonsVisible() {
    	return buttonsVisible;
    }
    
    protected void showButtons() {
    	// Does nothing without a core or when already visible, so the slide-in never runs twice.
    	if (pdfCore == null || buttonsVisible) {
			return;
		}
    	buttonsVisible = true;
    	// Update page number text and slider
    	int index = getCurrentPageIndex();
    	updatePageNumView(index);
		pageSlider.setMax(pdfCore.countPages()-1);
		pageSlider.setProgress(index);
		// Slides the slider up from one slider height below its place; the slider appears at the
		// start and the label at the end.
		Animation anim = new TranslateAnimation(0, 0, pageSlider.getHeight(), 0);
		anim.setDuration(200);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) { pageSlider.setVisibility(View.VISIBLE); }
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) { pageNumberView.setVisibility(View.VISIBLE); }
		});
		pageSlider.startAnimation(anim);
    }

	protected void hideButtons() {
		if (buttonsVisible) {
			buttonsVisible = false;
			
			// The reverse slide: the label hides at the start and the slider only after it has
			// moved out.
			Animation anim = new TranslateAnimation(0, 0, 0, pageSlider.getHeight());
    		anim.setDuration(200);
    		anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) { pageNumberView.setVisibility(View.INVISIBLE); }
    			public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) { pageSlider.setVisibility(View.INVISIBLE); }
    		});
    		pageSlider.startAnimation(anim);
		}
	}
	/**
	 * Must return a view that holds the pageSlider and pageNumber children used by createUI.
	 */
	protected abstract View geButtonsView();
	protected abstract void setCurrentPageIndex(int pageIndex);
	protected abstract int getCurrentPageIndex();
}
