package com.norridex.ppm.paypal;

import com.norridex.model.PayPalMagazineData;

/**
 * Called by HistoryAdapter after a retried magazine purchase succeeds.
 */
public interface OnRetryListener {

	/**
	 * Download magazine from library in the book store.
	 * @param magazineData Magazine to download.
	 * @param payKey Paypal pay key passed with the download request.
	 */
	public void onDownloadMagazine(PayPalMagazineData magazineData, String payKey);
}
