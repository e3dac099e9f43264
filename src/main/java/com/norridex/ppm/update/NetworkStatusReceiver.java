/*
 * Reruns the book check on a network broadcast only when an earlier check found no network and set
 * the pending flag.
 */
package com.norridex.ppm.update;

import android.content.Context;
import android.content.Intent;

import com.norridex.ppm.util.BooksOrderUtils;

public class NetworkStatusReceiver extends AbstractBookChecker {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BooksOrderUtils.isUpdate(context)) {
            checkBooks(context);
        }
    }

}
