/*
 * Fetches the latest magazines from the server, stores the ones the local database lacks, and
 * notifies the user about them through MagazinesUpdateResultActivity. A flag in private
 * preferences records whether an update has already completed, so the very first run fills the
 * database without a notification. It is skipped for unauthorized users and is called from the
 * update thread that AbstractBookChecker starts.
 */
package com.norridex.ppm.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.norridex.db.MagazinesDBFacade;
import com.norridex.model.Magazine;
import com.norridex.model.MagazineList;
import com.norridex.model.UpdateListener;
import com.norridex.net.magazines.GetMagazinesRequest;
import com.norridex.ppm.AppConstants;
import com.norridex.ppm.R;
import com.util.download.HTTPRequestSender;
import com.util.download.NetworkException;

import java.util.ArrayList;
import java.util.List;

public class MagazinesUpdateListener implements UpdateListener {

    /**
     * Read with a default of true, so a fresh install with no stored value counts as the first
     * update.
     */
    private static final String PREF_FIRST_UPDATE = "firstUpdate";
    private static final String LOG_TAG = MagazinesUpdateListener.class.getName();
    /**
     * The class name doubles as the name of the preferences file.
     */
    private static final String PREFERENCES = MagazinesUpdateListener.class.getName();

    @Override
    public void update(Context context) {
        // check user authorization
        if (!AppConstants.isUserAuthorized(context)) {
            Log.d(LOG_TAG, "User is not authorized for update.");
            return ;
        }

        try {
            // request magazines from server
            List<Magazine> magazines = HTTPRequestSender.sendRequest(new GetMagazinesRequest(context, GetMagazinesRequest.CAT_ID_LATEST));

            List<Magazine> newMagazines = new ArrayList<Magazine>();
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            boolean firstUpdate = preferences.getBoolean(PREF_FIRST_UPDATE, true);
            MagazinesDBFacade dbFacade = new MagazinesDBFacade(context);

            // iterate over magazines from server and filter out the new magazines
            for (Magazine magazine : magazines) {
                // For example, a first run that gets 20 magazines inserts all 20 and notifies
                // none. A later run that gets those 20 plus 1 unseen magazine inserts and notifies
                // just that one.
                if (!dbFacade.contains(magazine)) {
                    dbFacade.insertObject(magazine);
                    if (!firstUpdate) {
                        // no newMagazines notification for the first update to avoid notification for all available magazines
                        newMagazines.add(magazine);
                    }
                }
            }

            // show notification with new magazines
            if (!newMagazines.isEmpty()) {
                showNotification(context, newMagazines);
            }

            // mark that first update is successfully done
            preferences.edit().putBoolean(PREF_FIRST_UPDATE, false).commit();
        } catch (NetworkException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    private void showNotification(Context context, List<Magazine> newMagazines) {
        MagazineList magazineList = new MagazineList();
        magazineList.getBooklist().addAll(newMagazines);

        Intent notificationIntent = new Intent(context, MagazinesUpdateResultActivity.class);
        // MagazineList carries the new magazines to the result activity, which reads them back
        // with getSerializableExtra.
        notificationIntent.putExtra(MagazinesUpdateResultActivity.INTENT_MAGAZINES, magazineList);
        // FLAG_UPDATE_CURRENT puts this check's list into a pending intent left from an earlier one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String notificationTitle = context.getString(R.string.update_title);
        String notificationMessage = context.getString(R.string.update_message);
        Notification notification = new Notification(R.drawable.icon, notificationTitle, System.currentTimeMillis());
        notification.setLatestEventInfo(context, notificationTitle, notificationMessage, contentIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // send notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same id is used each time, so a newer magazine notification replaces an older one
        // that is still showing.
        notificationManager.notify(MAGAZINES_UPDATE_ID, notification);
    }
}
