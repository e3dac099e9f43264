/*
 * Runs the shared book check on every broadcast it receives, whatever the intent holds.
 */
package com.norridex.ppm.update;

import android.content.Context;
import android.content.Intent;

public class BookChecker extends AbstractBookChecker {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        checkBooks(context);
    }
}
