/*
 * Main tabbed screen: a ViewPager of fragments chosen by the Tabs enum, driven by a TabsScrollView
 * strip, with a banner WebView and a hint overlay shown once. On creation it registers for push
 * messages when no registration id exists, and it warms up PayPal on a worker thread. It can also
 * select a tab or open a magazine passed in the launching intent. The current fragment is looked
 * up by the tag FragmentPagerAdapter gives it, and back presses and category navigation are
 * forwarded to that fragment. The activity recreates itself when the store style setting changes
 * or when a new intent cannot be handled in place.
 */
package com.norridex.ppm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gcm.GCMRegistrar;
import com.norridex.model.Category;
import com.norridex.model.MagazineList;
import com.norridex.model.Tabs;
import com.norridex.ppm.book_ordering.BookOrderingFragment;
import com.norridex.ppm.book_ordering.HistoryActivity;
import com.norridex.ppm.info.MoreFragment;
import com.norridex.ppm.magazines.library.LibraryFragment;
import com.norridex.ppm.magazines.store.AbstractMagazinesFragment;
import com.norridex.ppm.magazines.store.ClassicMagazineStoreFragment;
import com.norridex.ppm.magazines.store.MagazineStoreFragment;
import com.norridex.ppm.settings.SettingsActivity;
import com.norridex.ppm.util.BooksOrderUtils;
import com.norridex.ppm.view.MainViewPager;
import com.norridex.ppm.view.TabsScrollView;
import com.norridex.ppm.voucher.AddVoucherFragment;
import com.norridex.utils.PayPalUtils;

public class MainActivity extends CyrusBookActivity implements NavigateListener {
    
    public static final String INTENT_MAGAZINE_ID = "magazineID";
    public static final int REQ_PAYPAL_ADD_VOUCHER = 1;//making distinction between requested paypal add voucher
	public static final int REQ_PAYPAL_MAGAZINE = 2;//making distinction between requested paypal magazine
	public static final int REQ_CARD_MAGAZINE = 3;//making distinction between requested magazine using credit card
	public static final int REQ_CARD_ADD_VOUCHER = 4;//making distinction between requested add voucher using credit card
	public static final int REQ_CART_SHOP_OPEN = 10;//making distinction between requested shop cart open
    /**
     * Not final, unlike the other keys, but used only as an extra key.
     */
    public static String INTENT_SELECTED_TAB = "selectedTab";

    private static final String LOG_TAG = MainActivity.class.getName();
    
    private MainViewPager tabsPager;
    /**
     * The store style in effect when the tabs were built; onResume compares it with the current
     * setting.
     */
    private boolean isNewStyle;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // tab to select
        int tabIndex = getIntent().getIntExtra(INTENT_SELECTED_TAB, -1);
        // newest magazines passed to the store tab
        MagazineList newestMagazines = (MagazineList) getIntent().getSerializableExtra("magazines");
        setContentView(R.layout.main_layout);
        
        BooksOrderUtils.startUpdateChecker(this);
        
        //GCM
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        String regId = GCMRegistrar.getRegistrationId(this);
        // register is called only when no registration id is stored; the result reaches
        // GCMIntentService.onRegistered.
        if (TextUtils.isEmpty(regId)) {
        	GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        }
        
        new Thread(new Runnable() {
			@Override
			public void run() {
				// initialize PayPal in background
				PayPalUtils.getInstance(MainActivity.this);
			}
		}).start();
        
        // init tabs
        tabsPager = (MainViewPager) findViewById(R.id.main_content_pager);
        final TabsScrollView scrollView = (TabsScrollView) findViewById(R.id.main_tabs_layout);         
        
        // init viewpager
        tabsPager.setAdapter(new TabAdapter(this, getSupportFragmentManager(), 
        		newestMagazines, tabIndex == Tabs.getIndex(Tabs.STORE)));
        tabsPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        	@Override
        	public void onPageSelected(int position) {
                scrollView.setSelected(position);
            }
        });
        
        isNewStyle = SettingsActivity.isNewStyle(this);
        
        // init scroll view
        scrollView.setListener(new TabsScrollView.OnTabSelectedListener(){
			@Override
			public void onSelected(int id) {
				tabsPager.setCurrentItem(id);
			}
        });
               
        // Index 0 is already the pager's starting page, so only later tabs need an explicit
        // switch.
        if (tabIndex > 0) {
        	tabsPager.setCurrentItem(tabIndex);
        }
        
        // The magazine is opened after one second. By then the pager normally has its fragments
        // attached; if the store fragment is still not found, nothing opens.
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				openSelectedMagazine(getIntent());
			}
		}, 1000);
		// show hint only once
		initHintView();
		initADBlock();
    }

    private void initADBlock() {    	
    	WebView header = (WebView) findViewById(R.id.header);
    	
		header.getSettings().setJavaScriptEnabled(true);
		header.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		header.loadUrl("http://books.example/banner/banner.php");
		//We register a WebViewClient for our WebView. Now every time a link is clicked, a callback method shouldOverrideUrlLoading(…) will be called.
		header.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	// Any link other than the banner page itself opens in an outside app via
		    	// ACTION_VIEW. Returning true in both cases keeps the WebView on the banner.
		    	if (!"http://books.example/banner/banner.php".equalsIgnoreCase(url)) {
			    	//And if the user clicks on a link to leave our site, we will not do anything in the webview, but take him out !
			    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    	startActivity(intent);
		    	}
		    	return true;
		    }
		    
		    @Override
		    public void onReceivedError(WebView view, int errorCode, String description,String failingUrl) {
		    	Log.i(LOG_TAG, "[onReceivedError] errorCode: " + errorCode);
		        // On a load error, the bundled error page replaces the banner.
		        view.loadUrl("file:///android_asset/header_error.html");
		    }
		});
		header.setWebChromeClient(new WebChromeClient());
    }
    
	private void initHintView() {
		final SharedPreferences pref = getSharedPreferences("hint", MODE_PRIVATE);
		// The flag is written only when the overlay is tapped, so the hint keeps showing on every
		// launch until the user dismisses it.
		if (pref.getBoolean("shown", false)) {
			return; // hint already shown
		}
		final View additionalView = findViewById(R.id.main_help_layout);
		additionalView.setVisibility(View.VISIBLE);
		additionalView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				// store flag "do not show again"
				pref.edit().putBoolean("shown", true).commit();
			}
		});
	}
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	// If this intent has no magazine id or the store fragment is not found, the activity
    	// restarts with the new intent's extras, so onCreate handles tab selection and the delayed
    	// open.
    	if (!openSelectedMagazine(intent)) {
    		finish();
	        startActivity(new Intent(this, MainActivity.class).putExtras(intent));
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
        // The store fragment's style is chosen when the adapter creates it, so a changed setting
        // needs a fresh activity to rebuild the tabs.
        if (isNewStyle != SettingsActivity.isNewStyle(this)) {
        	finish();
        	startActivity(new Intent(this, MainActivity.class));
        }
    }
    
    private boolean openSelectedMagazine(Intent intent) {
    	String mustSelected = intent.getStringExtra(INTENT_MAGAZINE_ID);
    	boolean result = false;
		if (!TextUtils.isEmpty(mustSelected)) {
			// Switches to the store tab first so that getCurrentFragment looks up the store
			// fragment. The call returns true only if that fragment was found and told to select
			// the magazine.
			tabsPager.setCurrentItem(Tabs.getIndex(Tabs.STORE));
			Fragment current = getCurrentFragment();
			if (current != null && current instanceof AbstractMagazinesFragment) {
				((AbstractMagazinesFragment)current).onMagazineSelected(this, mustSelected, null);
				result = true;
			}
		}
		return result;
    }
    
    @Override
    public void onBackPressed() {
    	boolean isBackPressed = true;
    	
    	Fragment fragment = getCurrentFragment();
    	if (fragment != null && fragment instanceof OnBackPressedListener) {
    		// The fragment returns true when it consumed the event, for example by going back to a
    		// previous category. The activity's own back handling then runs only if it returned
    		// false.
    		isBackPressed = !((OnBackPressedListener) fragment).onBackPressedEvent();
    	}
    	if (isBackPressed) {
    		super.onBackPressed();
    	}
    }
    
    @Override
    public void navigateToCategory(Category category) {
    	Fragment current = getCurrentFragment();
    	if (current != null && current instanceof NavigateListener) {
    		((NavigateListener) current).navigateToCategory(category);
    	}
    }
    
    // get current displaying fragment 
    public Fragment getCurrentFragment() {
    	return getCurrentFragment(tabsPager.getCurrentItem());
    }
    
    public Fragment getCurrentFragment(int selectedIndex) {
    	// FragmentPagerAdapter adds its fragments with the tag "android:switcher:<pager
    	// id>:<position>", so this returns null for a page that has not been created yet.
    	return getSupportFragmentManager().findFragmentByTag(
        		"android:switcher:" + tabsPager.getId() + ":" + selectedIndex);
    }
    
    private static class TabAdapter extends FragmentPagerAdapter {
    	
    	private final MagazineList newestMagazines;
		private final Context context;
		private final boolean openNewestBooks;
		
		public TabAdapter(Context context, FragmentManager fm, MagazineList newestMagazines, boolean openNewestBooks) {
			super(fm);
			this.newestMagazines = newestMagazines;
			this.context = context;
			this.openNewestBooks = openNewestBooks;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			
			// Each position is mapped to a Tabs value, and any value without a case here throws.
			// getCount returns the number of Tabs values, so every value needs a case.
			switch (Tabs.getTabsByID(position)) {
			case LIBRARY:
				fragment = new LibraryFragment();
				break;
			case STORE:
				// The style is read when the fragment is created, which is why onResume restarts
				// the activity after the setting changes.
				if (SettingsActivity.isNewStyle(context)) {
					fragment = MagazineStoreFragment.getInstance(newestMagazines);
				} else {
					fragment = ClassicMagazineStoreFragment.getInstance(newestMagazines);
				}
				break;
			case ADD_VOUCHER:
				fragment = new AddVoucherFragment();
				break;
			case MORE:
				fragment = new MoreFragment();
				break;
			case BOOK_ORDERING:
				fragment = BookOrderingFragment.getInstance(openNewestBooks);
				break;
			default:
				throw new RuntimeException("The fragment index is not supported: " + position);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return Tabs.values().length;
		}
    }
	
	@Override
	protected int getMenuResID() {
		return R.menu.main_menu;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// storeTab is fixed at false, so the voucher item is always shown and the history item
		// always hidden.
		boolean storeTab = false;
		
		MenuItem item = menu.findItem(R.id.voucher);
		item.setVisible(!storeTab);
		
		item = menu.findItem(R.id.menu_bo_history);
		item.setVisible(storeTab);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		case R.id.voucher:
			tabsPager.setCurrentItem(Tabs.getIndex(Tabs.ADD_VOUCHER));
			break;
		case R.id.menu_bo_history:
			startActivity(new Intent(MainActivity.this, HistoryActivity.class));
			break;
		case R.id.menu_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		default:
			// Items not handled here go to the superclass, and its result is returned.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
