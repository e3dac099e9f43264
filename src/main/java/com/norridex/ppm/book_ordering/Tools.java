/*
 * Static helpers: one writes the cart's total price and book count into a TextView, the other
 * downloads a cover image from a URL into a given directory. The download creates the directory
 * when needed and streams the response into image.pne in 4096-byte chunks. It logs any failure
 * instead of throwing, and closes both streams in a finally block.
 */
package com.norridex.ppm.book_ordering;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.norridex.ppm.R;
import com.norridex.ppm.book_ordering.model.CartShop;
import com.norridex.ppm.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Tools {
	
	private static final String LOG_TAG = Tools.class.getName();
	
	/**
	 * Formats shop_cart_information with the total price first and the count second, so the
	 * string's placeholders must take them in that order.
	 */
	public static void updateCartInformation(Context context, CartShop cartShop, TextView textView) {
		int totalPrice = cartShop.getTotalPrice();
		int totalBooks = cartShop.getCount();
		textView.setText(context.getResources().getString(R.string.shop_cart_information, totalPrice, totalBooks));
		textView.invalidate();
	}
	
	public static void downloadMagazineCover(File magazineDir, String coverUrl) {
		// A null or empty URL skips the download entirely.
		if(!TextUtils.isEmpty(coverUrl)) {
			InputStream inputStream = null;
			OutputStream outputStream = null;
		    try {
                // mkdirs runs only when the directory is missing; if it fails, the error is logged
                // and nothing is downloaded.
                if (!magazineDir.exists() && !magazineDir.mkdirs()) {
                    Log.e(LOG_TAG, "The directory is not created: " + magazineDir);
                } else {
                    URL url = new URL(coverUrl);
                    URLConnection conection = url.openConnection();
                    conection.connect();
                    inputStream = new BufferedInputStream(url.openStream());
                    File imageFile = new File(magazineDir, "image.pne");
                    outputStream = new FileOutputStream(imageFile);
                    byte data[] = new byte[4096];
                    int count;
                    // read returns -1 at the end of the stream, which ends the loop; each write
                    // copies only the count bytes just read.
                    while ((count = inputStream.read(data)) >= 0) {
                        outputStream.write(data, 0, count);
                    }
                    Log.d(LOG_TAG, "Image file saved: " + imageFile.getPath());
                }
		    } catch (Exception e) {
		    	Log.e(LOG_TAG, "Download failed", e);
		    } finally {
		    	StreamUtils.close(outputStream);
		    	StreamUtils.close(inputStream);
		    }
		}
	}
}
