// Stand-in for the GCM client library's GCMRegistrar: makes a registration id on this device and
// delivers it to the app's GCMIntentService as a REGISTRATION intent; no push server is involved.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Nothing to check: the host has no Google services to look for. */
	public static void checkDevice(Context context) {
	}

	/** Nothing to check: the manifest is read by the host, not by this stand-in. */
	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		// Unlike the GCM library, this keeps the stored id after an app update instead of clearing
		// it.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static void register(Context context, String... senderIds) {
		// A random id is made on the device rather than requested from the GCM servers, and the
		// sender ids are ignored.
		deliver(context, "registration_id", UUID.randomUUID().toString().replace("-", ""));
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		setRegistrationId(context, "");
		deliver(context, "unregistered", regId);
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	static void startIntentService(Context context, Intent intent) {
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}

	private static void deliver(Context context, String extra, String value) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.putExtra(extra, value);
		startIntentService(context, intent);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
