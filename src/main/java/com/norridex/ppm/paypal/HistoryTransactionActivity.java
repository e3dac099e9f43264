/*
 * Lists stored payment transactions and starts magazine downloads when a retried magazine purchase
 * in that list succeeds. onCreate loads every record from PaymentDBFacade into a HistoryAdapter,
 * with this activity as its OnRetryListener, and closes at once when there are none. The activity
 * binds to DownloadService in onResume and unbinds in onStop. A download asked for while no
 * service is connected is held in pendingRequest and sent from onServiceConnected. Each download
 * also records the file in DownloadDatasource and fetches the cover on a background thread.
 */
package com.norridex.ppm.paypal;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.norridex.db.PaymentDBFacade;
import com.norridex.model.PayPalMagazineData;
import com.norridex.model.PaymentTransaction;
import com.norridex.ppm.R;
import com.norridex.ppm.book_ordering.Tools;
import com.norridex.ppm.store.DownloadDatasource;
import com.norridex.ppm.util.MagazineTools;
import com.util.download.DownloadService;
import com.util.download.Request;

import java.io.File;
import java.util.List;

public class HistoryTransactionActivity extends FragmentActivity implements ServiceConnection, OnRetryListener {

	private static final String LOG_TAG = HistoryTransactionActivity.class.getName();
	
	private DownloadService downloadService;
	
	private DownloadDatasource downloadDatasource;
	
	/**
	 * Holds at most one request; a second request made before the service connects replaces the
	 * first.
	 */
	private Request pendingRequest;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_history_layout);
		
		PaymentDBFacade db = new PaymentDBFacade(this);
		List<PaymentTransaction> list = db.getAllRecords();
		if ( !list.isEmpty() ) {
			ListView listView = (ListView) findViewById(R.id.payment_history);
			listView.setAdapter(new HistoryAdapter(this, this, list));
		} else {
			// With no records the activity finishes, though the datasource below is still created.
			finish();
			Toast.makeText(this, "No Payment transactions.", Toast.LENGTH_LONG).show();
		}
		
		downloadDatasource = new DownloadDatasource(this);
	}
	
	@Override
    public void onResume() {
		super.onResume();
		
        bindService(new Intent(this, DownloadService.class), this, BIND_AUTO_CREATE);
    }
	
	@Override
    public void onStop() {
        // downloadService is set only between onServiceConnected and onStop or
        // onServiceDisconnected. The binding of onResume is released here.
        downloadService = null;
        unbindService(this);
        super.onStop();
    }
	
	@Override
	protected void onDestroy() {
		downloadDatasource = null;
		super.onDestroy();
	}
	
	public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(LOG_TAG, "Download service connected");
        downloadService = ((DownloadService.LocalBinder) service).getService();
        // Sends the held request once and clears it, so a later reconnection does not send it
        // again.
        if (pendingRequest != null) {
            downloadService.requestDownload(pendingRequest);
            pendingRequest = null;
        }
    }
	
    public void onServiceDisconnected(ComponentName componentName) 
    {
        Log.d(LOG_TAG, "Disconnecting from download service");
        downloadService = null;
    }
    
    public void onDownloadMagazine(final PayPalMagazineData magazineData, String payKey) {
		// Magazines without a PDF file name start nothing: no download and no cover fetch.
		if (!TextUtils.isEmpty(magazineData.getPdfFileName())) {
			// The magazine ID must parse as an int, or NumberFormatException is thrown; the parsed
			// value links the request to the datasource entry.
			int uniqueId = Integer.parseInt(magazineData.getMagazineID());
			Request request = new Request();
			request.setUrl("https://store.example/ppmadmin/change/download_signed.php");
			request.setTitle(magazineData.getPdfFileName());
			request.setUniqueId(uniqueId);
			request.setPayKey(payKey);
			// Records the file under the same unique ID as the download request, before the
			// service reads it.
			downloadDatasource.addFile(uniqueId, magazineData.getPdfFileName());
			// Without a connected service the request waits for onServiceConnected.
			if (downloadService != null) {
				downloadService.requestDownload(request);
			} else {
				pendingRequest = request;
			}

			// The cover is fetched off the main thread; its target path is the PDF file name
			// inside the magazines directory.
			new Thread( new Runnable() {
				@Override
				public void run() {
					File magazineDir = new File(MagazineTools.getMagazinesDirectory(getApplication()), magazineData.getPdfFileName());
					Tools.downloadMagazineCover(magazineDir, magazineData.getMagazineCoverName());
				}
			}).start();

		}
    }
}
