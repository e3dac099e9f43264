/*
 * Provides a base activity for signed-in screens. It closes itself on resume when no reader ID is
 * stored, supplies a common options menu, and runs the logout flow. Logout asks for confirmation,
 * fires a server logout request, clears all preferences and restarts at HomeActivity.
 */
package com.norridex.ppm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.norridex.net.TaskLoader;
import com.norridex.net.auth.LogoutRequest;
import com.norridex.ppm.account.UserAccountActivity;
import com.norridex.ppm.paypal.HistoryTransactionActivity;
import com.norridex.ppm.voucher.AddVoucherActivity;
import com.util.download.HTTPRequest;
import com.util.download.NetworkException;

public abstract class CyrusBookActivity extends FragmentActivity {

	private static final String LOG_TAG = CyrusBookActivity.class.getName();

	@Override
	protected void onResume() {
		super.onResume();
		// Logout clears the reader ID, so any such activity left on the back stack closes itself
		// as soon as it resumes.
		if (AppConstants.isUserAuthorized(getApplicationContext()) == false) {
			finish();
		}
	}

	protected void makeLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning)
				.setMessage(R.string.logout_warning)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// This must run before clearAllPreferences, because it reads the stored
						// email, which clearing would turn into an empty string and so skip the
						// request.
						sendLogoutRequest();
						AppConstants.clearAllPreferences(CyrusBookActivity.this);
						restartApplication();
					}
				})
				.setNegativeButton(android.R.string.no, null);
		builder.create().show();
	}

	private void sendLogoutRequest() {
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Without connection info the MAC is empty, and then no request is sent.
		final String deviceMac = wifiInfo == null ? "" : wifiInfo.getMacAddress();
		final String email = AppConstants.loadPreference(getApplicationContext(), "email");

		if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(deviceMac)) {
			// Success and failure are only logged, so logout always continues whatever the result.
			new TaskLoader<Void>(this) {

				@Override
				protected void onPreExecute() {
				}

				@Override
				protected HTTPRequest<Void> getRequest() throws NetworkException {
					return new LogoutRequest(email, deviceMac);
				}

				@Override
				protected void onResult(Void result) {
					Log.d(LOG_TAG, "Logout request success");
				}

				@Override
				protected void onException(NetworkException exc) {
					Log.d(LOG_TAG, "Logout request failed. " + exc.getMessage(), exc.getCause());
				}
			}.execute();
		}
	}

	protected void restartApplication() {
		Intent intent = new Intent(this, HomeActivity.class);
		// If HomeActivity is already in the task, every activity above it is closed.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Subclasses override this to supply their own menu resource.
	 */
	protected int getMenuResID() {
		return R.menu.common_menu;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(getMenuResID(), menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.voucher:
				startActivity(new Intent(this, AddVoucherActivity.class).setAction(Intent.ACTION_VIEW));
				break;
			case R.id.menu_user_account:
				startActivity(new Intent(this, UserAccountActivity.class));
				break;
			case R.id.menu_payment_history:
				startActivity(new Intent(this, HistoryTransactionActivity.class));
				break;
			case R.id.menu_logout:
				makeLogout();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}
}
