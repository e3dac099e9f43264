/*
 * Handles push messages for book purchases and push registration. A message whose "error" extra is
 * "false" starts downloading the purchased book and its cover, and any other message posts an
 * error notification. Downloads go through a DownloadService that is started and bound on first
 * use; the bound instance is cached in downloadService until the service disconnects or this
 * service is destroyed. A new registration id is reported to two back ends on a worker thread.
 */
package com.norridex.ppm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.norridex.net.magazines.TCashPushRegRequest;
import com.norridex.net.magazines.TSelPushRegRequest;
import com.norridex.ppm.store.DownloadDatasource;
import com.norridex.ppm.util.StreamUtils;
import com.util.download.DownloadService;
import com.util.download.HTTPRequestSender;
import com.util.download.NetworkException;
import com.util.download.NotificationTools;
import com.util.download.Request;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String LOG_TAG = GCMIntentService.class.getName();
	/**
	 * Null until the first bind completes; when it is set, later messages skip the bind and start
	 * downloading directly.
	 */
	private DownloadService downloadService;
	private DownloadDatasource downloadDatasource;
	
	public GCMIntentService(){
		super("YOUR_GCM_SENDER_ID");  
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		downloadDatasource = new DownloadDatasource(this);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		// Only the exact string "false" counts as success, so a missing "error" extra also leads
		// to the error notification.
		String status = intent.getStringExtra("error");
		if ("false".equals(status)) {
			proceedSuccessPurchase(intent);
		} else {
			showErrorNotification(intent);
		}
	}

	private void showErrorNotification(Intent intent) {
		String bookIdStr = intent.getStringExtra("book_id");
		
		try {
			// A missing or non-numeric id throws NumberFormatException, which is logged, and no
			// notification is shown.
			int bookId = Integer.valueOf(bookIdStr);
			PendingIntent pendingIntent = NotificationTools.makeViewDetailsIntent(this, bookId);
		
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this) 
		    .setSmallIcon(R.drawable.icon) 
		    .setContentTitle(getResources().getString(R.string.purchase_error)) 
		    .setContentText(getResources().getString(R.string.purchase_error_message))
		    .setAutoCancel(true)
		    .setContentIntent(pendingIntent); 
			
			NotificationManager nm = (NotificationManager) 
					getSystemService(Context.NOTIFICATION_SERVICE); 
			// The book id is also the notification id, so a second error for the same book
			// replaces the first notification instead of adding another.
			nm.notify(bookId, builder.getNotification());
		} catch (NumberFormatException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
	}

	private void proceedSuccessPurchase(Intent intent) {
		
		// These are final so the ServiceConnection callback can still use them after the bind
		// finishes.
		final String bookId = intent.getStringExtra("book_id");
		final String bookFile = intent.getStringExtra("book_url");
		final String bookCover = intent.getStringExtra("book_cover");
		
		Log.d(LOG_TAG, "[onMessage]: called: book_id=" + bookId + "; book_file=" + bookFile
				+ "; book_cover=" + bookCover);
		
		if (downloadService != null) {
			startDownloading(bookId, bookFile, bookCover);
		} else {
			// The service is started as well as bound, so it keeps running its downloads after
			// unbindService below drops the binding.
			startService(new Intent(this,DownloadService.class));
			bindService(new Intent(this,DownloadService.class), new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					Log.d(LOG_TAG, "Download service connected");
					GCMIntentService.this.downloadService = ((DownloadService.LocalBinder)service).getService();
					startDownloading(bookId, bookFile, bookCover);
					// The started download service keeps running, so the binding is not needed any more.
					unbindService(this);
				}
				@Override
				public void onServiceDisconnected(ComponentName name) {
					
					Log.d(LOG_TAG, "Disconnecting from download service");
					GCMIntentService.this.downloadService = null;
				}
			}, Context.BIND_AUTO_CREATE);
		}
	}

	private void startDownloading(String bookIdStr, String bookFile,
			final String bookCover) {
		int bookId;
		try {
			bookId = Integer.valueOf(bookIdStr);
		} catch (NumberFormatException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return;
		}
		// Nothing happens if the service is not bound yet or this book id is already downloading,
		// so repeated messages for one book start a single download.
		if(downloadService != null && !downloadService.isDownloading(bookId)) {
			// Keeps the part between the last '/' and the last '.', for example "files/mag12.pdf"
			// gives "mag12". The name is used both as the download title and as the cover folder
			// name.
			final String pdfFileName = bookFile.substring(bookFile.lastIndexOf('/') + 1, bookFile.lastIndexOf('.')); 
			// The name becomes a folder under "magazines", so ".", ".." or a name with a separator
			// would point outside that book's own folder. For example, "dir/..pdf" gives "." and
			// is rejected.
			if (!isSingleNameSegment(pdfFileName)) {
				Log.e(LOG_TAG, "Invalid book file name: " + pdfFileName);
				return;
			}
			
			Request request = new Request();
			request.setUrl("http://books.example/ppmadmin/change/download_signed.php");
			request.setTitle(pdfFileName);
			request.setUniqueId(bookId);
			// The book id and file name are recorded before the request is queued.
			downloadDatasource.addFile(bookId, pdfFileName);
			downloadService.requestDownload(request);
			
			// download the cover image into the magazine's folder
			new Thread(new Runnable() {
				@Override
				public void run() {
					InputStream is = null;
					OutputStream os = null;
					try {
						URL url = new URL("http://books.example/ppmadmin/" + bookCover);
						URLConnection conection = url.openConnection();
						conection.connect();
						is = new BufferedInputStream(url.openStream());
						// The cover goes to PpmIndobook/magazines/<name>/image.pne, which is the
						// per-book layout HomeActivity migrates older files into.
						File directory = new File(AppConstants.showDestinationStorage(getApplicationContext()) + "/" + "PpmIndobook" + "/" , "magazines" + "/" + pdfFileName);
						
						// If the folder cannot be created, the cover is skipped. The finally block
						// still closes the open input stream.
						if(!directory.exists() && !directory.mkdirs()) {
							return;
						}
						
						File imageFile = new File(directory, "image.pne");
						os = new FileOutputStream(imageFile);
						byte data[] = new byte[4096];
						int count;
						// read returns -1 at end of stream, and a 0-byte read just loops again.
						while ((count = is.read(data)) >= 0) {
							os.write(data, 0, count);	
						}
						Log.d(LOG_TAG, "Image file saved: " + imageFile.getPath());
					} catch (Exception e) {
						Log.d(LOG_TAG, "Download failed", e);
					} finally {
						StreamUtils.close(os);
						StreamUtils.close(is);
					}
				}
			}).start();
		}
	}
	
	/**
	 * Returns true only for a name that is not "." or ".." and contains neither '/' nor the
	 * platform separator.
	 */
	private static boolean isSingleNameSegment(String name) {
		return !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
	}
	
	@Override
	protected void onError(Context context, String errorId) {
		Log.e(LOG_TAG, "[onError]: " + errorId);
	}

	@Override
	protected void onRegistered(Context context, final String regId) {
		Log.d(LOG_TAG, "[onRegistered]: called");
		
		final String userId = AppConstants.getClientID(context);
		// Registration is reported only when both a client id and a registration id exist.
		// Otherwise the id is only logged.
		if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(regId)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Both requests share one try block, so a NetworkException from the first
						// one means the second is never sent.
						HTTPRequestSender.sendRequest(new TSelPushRegRequest(userId, regId));
						HTTPRequestSender.sendRequest(new TCashPushRegRequest(userId, regId));		
					} catch (NetworkException e) {
						Log.e(LOG_TAG, e.getMessage(), e);
					}
				}
			}).start();
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(LOG_TAG, "[onUnregistered]: " + registrationId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the cached service so it is not reused by a later instance.
		downloadService = null;
	}
}
