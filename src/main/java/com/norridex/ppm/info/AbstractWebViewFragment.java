/*
 * A base fragment that shows a page in a WebView, taking the page URL from a string resource
 * chosen by each subclass through getURLResID. Links to the page's own URL and links with the
 * "local:" prefix stay inside the view, and any other link is handed to an external activity. The
 * back key first walks the WebView history before the fragment lets it go.
 */
package com.norridex.ppm.info;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norridex.ppm.AbstractCyrusBookFragment;
import com.norridex.ppm.OnBackPressedListener;
import com.norridex.ppm.R;

abstract public class AbstractWebViewFragment extends AbstractCyrusBookFragment implements OnBackPressedListener {
	private final static String LOG_TAG = AbstractWebViewFragment.class.getName();

	private WebView contentView;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the layout's own params decide the size.
		View v = inflater.inflate(R.layout.tab_web_view_layout, null);

		final String dataURL = this.getResources().getString(this.getURLResID());
		final String dataPath = dataURL.substring(0, dataURL.lastIndexOf("/") + 1);

		// loading document
		this.contentView = (WebView) v.findViewById(R.id.tab_web_content);
		this.contentView.getSettings().setJavaScriptEnabled(true);
		this.contentView.getSettings().setLoadWithOverviewMode(true);
		this.contentView.getSettings().setUseWideViewPort(true);
		this.contentView.getSettings().setSupportZoom(true);
		this.contentView.getSettings().setBuiltInZoomControls(true);

		this.contentView.loadUrl(dataURL);
		this.contentView.setWebChromeClient(new WebChromeClient());
		this.contentView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the URL itself, which is what happens for
				// the page's own URL, compared ignoring case.
				boolean result = false;
				if (!dataURL.equalsIgnoreCase(url)) {
					// "local:" links are resolved relative to the page's directory
					if (url.startsWith("local:")) {
						view.loadUrl(dataPath + url.substring("local:".length()));
					} else {
						AbstractWebViewFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						// Returning true stops the WebView from also loading the link it has
						// passed on to another app.
						result = true;
					}
				}
				return result;

			}
		});
		return v;
	}

	abstract protected int getURLResID();

	@Override
	public boolean onBackPressedEvent() {
		// Returns true to consume the back press only when the view exists and has history;
		// otherwise it returns false so the default back handling runs.
		boolean result = false;
		if (this.contentView != null && this.contentView.canGoBack()) {
			this.contentView.goBack();
			result = true;
		}
		return result;
	}

}
