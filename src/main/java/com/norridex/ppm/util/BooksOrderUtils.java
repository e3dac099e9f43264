/*
 * Stores the last book update time and a check flag in the private book_ordering preferences. It
 * wires a retry button that hides its layout before calling back. It schedules a repeating wake-up
 * broadcast to BookChecker only when none is already pending. Both preference writers use commit,
 * so values are on disk when they return.
 */
package com.norridex.ppm.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.norridex.ppm.Constants;
import com.norridex.ppm.R;
import com.norridex.ppm.update.BookChecker;

import java.util.Date;

public class BooksOrderUtils {
    private static final String PREF_NAME = "book_ordering";
    private static final String PARAMETER_MAKE_CHECK = "make_check";
    private static final String PARAMETER_UPDATE_DATE = "update_date";

    /**
     * Each call replaces the button's click listener with one bound to the given listener.
     */
    public static void loadException(final View retryLayout, final OnRetryListener listener) {
        retryLayout.setVisibility(View.VISIBLE);
        retryLayout.findViewById(R.id.bo_retry_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                retryLayout.setVisibility(View.GONE);
                listener.onRetry();
            }
        });
    }

    public static interface OnRetryListener {
        public void onRetry();
    }

    public static Date getLastUpdateDate(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // -1 marks an unset value, so null means no update was ever recorded.
        long updateDate = preference.getLong(PARAMETER_UPDATE_DATE, -1);
        return updateDate >= 0 ? new Date(updateDate) : null;
    }

    public static void setLastUpdateDate(Context context) {
        // Stores the current wall-clock time.
        setLastUpdateDate(context, new Date());
    }

    /**
     * date must be non-null; it is stored as epoch milliseconds.
     */
    public static void setLastUpdateDate(Context context, Date date) {
        SharedPreferences preference = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // commit writes synchronously before returning.
        preference.edit().putLong(PARAMETER_UPDATE_DATE, date.getTime()).commit();
    }

    public static boolean isUpdate(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // Returns false until setUpdateStatus has stored a value.
        return preference.getBoolean(PARAMETER_MAKE_CHECK, false);
    }

    public static void setUpdateStatus(Context context, boolean makeCheck) {
        SharedPreferences preference = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        preference.edit().putBoolean(PARAMETER_MAKE_CHECK, makeCheck).commit();
    }

    // Run The Update Checker, if it's not run
    public static void startUpdateChecker(Context context) {
        Intent intent = new Intent(context, BookChecker.class);
        // FLAG_NO_CREATE returns null instead of creating one, so a non-null result means a
        // matching broadcast with request code 0 is already registered.
        boolean alarmUp = (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null);
        if (alarmUp == false) {
            PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Fires first right away, then every CHECK_BOOK_PERIOD milliseconds, waking the
            // device.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), Constants.CHECK_BOOK_PERIOD, pintent);
        }
    }

}
