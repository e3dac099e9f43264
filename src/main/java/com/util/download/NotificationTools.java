/*
 * Posts and updates status-bar notifications for downloads, one per integer id. The static
 * notificationsCache holds the time of each id's first post and is shared across instances, so
 * progress updates keep one timestamp until completion or an error removes it. A progress of zero
 * or below shows plain text, and other values below completion show a layout with a progress bar.
 * HUNDRED_PERCENT shows a dismissible notice whose tap opens the reader when a stored file name
 * exists and the details screen otherwise.
 */
package com.util.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.norridex.ppm.AppConstants;
import com.norridex.ppm.MainActivity;
import com.norridex.ppm.R;
import com.norridex.ppm.curl.MagazineCURLReaderActivity;
import com.norridex.ppm.store.DownloadDatasource;

import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class NotificationTools {

    /**
     * Static and concurrent, so every instance and thread reads and writes the same per-id times.
     */
    private static final ConcurrentHashMap<Integer, Long> notificationsCache = new ConcurrentHashMap<Integer, Long>();

    private Context context;
    private NotificationManager nm;

    public NotificationTools(Context context) {
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.context = context;
    }

    /**
     * Returns the id widened to long; the title is formatted into the downloading string to give
     * the ticker text.
     */
    public long addNotification(CharSequence title, int id, int progress) {
        Long when = notificationTime(id);

        final String tickerText = context.getString(R.string.notificationDownloading, title);
        final Notification notification = new Notification(R.drawable.icon, title, when);
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        fillNotification(title, id, progress, tickerText, notification);
        nm.notify(id, notification);
        return id;
    }

    private void fillNotification(CharSequence title, int id, int progress, final String tickerText, final Notification notification) {
        // Exact match only: a value above HUNDRED_PERCENT takes the progress-bar branch.
        if (progress == AppConstants.HUNDRED_PERCENT) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            String text = " " + context.getString(R.string.notificationCompleted);
            // getFilePath also clears the stored download record for id, so a later call finds no
            // file name and its notification opens the details instead of the reader.
            String filePath = getFilePath(id);
            // Without a stored file name, a tap falls back to the details screen.
            PendingIntent contentIntent = filePath == null ? makeViewDetailsIntent(context, id) : makeViewBookIntent(filePath);
            notification.setLatestEventInfo(context, title, text, contentIntent);
            // Dropping the time lets a later download with this id post with a fresh timestamp.
            notificationsCache.remove(id);
        } else {
            if (progress > 0) {
                // With progress 40, the layout text is the ticker text followed by ": 40%", and
                // the bar stands at 40 of HUNDRED_PERCENT.
                applyNotificationUi(notification, tickerText + ": " + progress + "%", progress);
                PendingIntent contentIntent = makeViewDetailsIntent(context, id);
                notification.contentIntent = contentIntent;
            } else {
                PendingIntent contentIntent = makeViewDetailsIntent(context, id);
                notification.setLatestEventInfo(context, title, tickerText, contentIntent);
            }
            // this is in "running" section
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
    }

    /**
     * Using the id as the request code with FLAG_UPDATE_CURRENT gives each id its own
     * PendingIntent and refreshes its extras; id 42 sends magazineID "42".
     */
    public static PendingIntent makeViewDetailsIntent(Context context, int id) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("magazineID", String.valueOf(id));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private String getFilePath(int id) {
        DownloadDatasource datasource = new DownloadDatasource(context);
        String fileName = datasource.getTargetFileName(id);
        String filePath = null;
        if (fileName != null) {
            // The file name picks the directory, and the file itself has the fixed name data.pde,
            // which IOUtils.copyFile also writes.
            filePath = DownloadPdfRequest.getTargetDirectory(fileName) + "data.pde";
            datasource.clearDownload(id);
        }
        return filePath;
    }

    private void applyNotificationUi(final Notification notification, String tickerText, int progress) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        contentView.setTextViewText(R.id.title, tickerText);
        contentView.setProgressBar(R.id.progressbar, AppConstants.HUNDRED_PERCENT, progress, false);
        notification.contentView = contentView;
    }

    /**
     * The first call for an id stores the current time and later calls return it, so the
     * notification's time stays the same across updates.
     */
    private Long notificationTime(int id) {
        Long when = notificationsCache.get(id);
        if (when == null) {
            when = System.currentTimeMillis();
            notificationsCache.put(id, when);
        }
        return when;
    }

    /**
     * Request code and flags are both 0, yet PendingIntents still differ per path because intent
     * matching compares the data URI.
     */
    private PendingIntent makeViewBookIntent(@NotNull String path) {
        Uri uri = Uri.parse(path);
        Intent intent = new Intent(context, MagazineCURLReaderActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    public long addErrorNotification(@NotNull CharSequence title, int id) {
        // Read before the cache entry is removed, so the error keeps the download's original time.
        final Long when = notificationTime(id);

        // notification in system
        final Notification notification = new Notification(R.drawable.icon, title, when);

        PendingIntent contentIntent = makeViewDetailsIntent(context, id);

        notificationsCache.remove(id);
        // NO_CLEAR keeps the notification through clear-all, and AUTO_CANCEL removes it once
        // tapped.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL;

        final String text = context.getString(R.string.notificationDownloadError);
        notification.setLatestEventInfo(context, title, text, contentIntent);
        nm.notify(id, notification);
        return id;
    }



}
