/*
 * Web view tab that shows the page from tips_info_url.
 */
package com.norridex.ppm.info;

import com.norridex.ppm.R;

public class TipsInfoFragment extends AbstractWebViewFragment {

	@Override
	protected int getURLResID() {
		return R.string.tips_info_url;
	}
}
