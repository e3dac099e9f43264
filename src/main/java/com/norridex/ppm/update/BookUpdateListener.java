/*
 * Asks the server whether new books exist since the last recorded check and, if so, posts a
 * notification that opens BookUpdateResultActivity. It runs only for authorized users and is
 * called from the update thread that AbstractBookChecker starts.
 */
package com.norridex.ppm.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norridex.model.UpdateListener;
import com.norridex.net.gramedia.CheckNewBooksRequest;
import com.norridex.ppm.AppConstants;
import com.norridex.ppm.R;
import com.norridex.ppm.util.BooksOrderUtils;
import com.util.download.HTTPRequestSender;
import com.util.download.NetworkException;

import java.util.Date;

public class BookUpdateListener implements UpdateListener {

    private static final String LOG_TAG = BookUpdateListener.class.getName();

    @Override
    public void update(Context context) {
        if (!AppConstants.isUserAuthorized(context))
            return;

        Date lastUpdateTime = BooksOrderUtils.getLastUpdateDate(context);
        // A new date is saved before the request, so the next check starts from this point. On the
        // very first run there is no earlier date, so the date is only saved and no request is
        // sent.
        BooksOrderUtils.setLastUpdateDate(context);
        if (lastUpdateTime != null) {
            try {
                Boolean resp = HTTPRequestSender.sendRequest(new CheckNewBooksRequest(lastUpdateTime));
                if (resp) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    Intent intent = new Intent(context, BookUpdateResultActivity.class);
                    PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

                    // build notification
                    Notification notification = new Notification(R.drawable.icon, "Update.", System.currentTimeMillis());
                    notification.setLatestEventInfo(context, "Update.", "A new books available.", pIntent);
                    // FLAG_AUTO_CANCEL removes the notification once the user taps it.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    // send notification
                    notificationManager.notify(BOOKS_UPDATE_ID, notification);
                }
            } catch (NetworkException e) {
                // The previous time is put back, so the next check covers this span again.
                BooksOrderUtils.setLastUpdateDate(context, lastUpdateTime);
                // The error is logged and not rethrown, so the magazine listener that follows in
                // the shared list still runs.
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
    }
}
