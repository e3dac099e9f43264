/*
 * On any broadcast it receives, hands off to BooksOrderUtils.startUpdateChecker. The intent itself
 * is not read.
 */
package com.norridex.ppm.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norridex.ppm.util.BooksOrderUtils;

public class BootBookCheckReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BooksOrderUtils.startUpdateChecker(context);
    }
}
