/*
 * Web view tab that shows the shop page from shop_online_url.
 */
package com.norridex.ppm.info;

import com.norridex.ppm.R;

public class ShopFragment extends AbstractWebViewFragment {

	@Override
	protected int getURLResID() {
		return R.string.shop_online_url;
	}

}
