/*
 * Web view tab that shows the page from more_info_url.
 */
package com.norridex.ppm.info;

import com.norridex.ppm.R;

public class MoreFragment extends AbstractWebViewFragment {

	@Override
	protected int getURLResID() {
		return R.string.more_info_url;
	}
}
