/*
 * Base receiver that runs the book and magazine update listeners when a subclass receives a
 * broadcast. With no network it only raises the pending-update flag, and NetworkStatusReceiver
 * reads that flag later to retry.
 */
package com.norridex.ppm.update;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.norridex.model.UpdateListener;
import com.norridex.ppm.util.BooksOrderUtils;
import com.norridex.ppm.util.NetworkTools;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractBookChecker extends BroadcastReceiver {

    private static final String LOG_TAG = AbstractBookChecker.class.getName();

    /**
     * Static, so every receiver instance shares the same two listeners, which run in the order
     * they are added.
     */
    private static List<UpdateListener> updateListeners = new ArrayList<UpdateListener>();

    static {
        updateListeners.add(new BookUpdateListener());
        updateListeners.add(new MagazinesUpdateListener());
    }

	protected void checkBooks(final Context context) {
        boolean hasNetwork = NetworkTools.isAvailable(context);
        if (!hasNetwork) {
            BooksOrderUtils.setUpdateStatus(context, true);
            return;
        }

        BooksOrderUtils.setUpdateStatus(context, false);
        // The listeners make network requests, so they run one after another on a new thread
        // rather than on the main thread that onReceive is called on.
        new Thread(new Runnable() {

            @Override
            public void run() {
                for (UpdateListener updateListener : updateListeners) {
                    updateListener.update(context);
                }
            }
        }).start();
	}
}
