/*
 * Answers whether any network is connected or connecting, and whether the registered mobile
 * operator matches a given country and network code. Operator checks first require a GSM or CDMA
 * phone with a non-empty operator string. They then split that string into its first three
 * characters and the remainder, and compare both exactly.
 */
package com.norridex.ppm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

public class NetworkTools {
    /**
     * Compared as exact strings with the part of the operator string after its first three
     * characters.
     */
    private static final String TELKOMSEL_MNC = "10";
    private static final String XL_MNC = "11";
    private static final String INDONESIA_MCC = "510";

    private static final String LOG_TAG = NetworkTools.class.getName();

    /**
     * This method will check if the connection to the network is available
     */
    public static boolean isAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null with no default network, which gives false.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Check if the Telkomsel operator is active.
     */
    public static boolean isTelkomselOperator(Context context) {
        return checkOperator(context, INDONESIA_MCC, TELKOMSEL_MNC);
    }

    /**
     * Check if the XL operator is active.
     */
    public static boolean isXLOperator(Context context) {
        return checkOperator(context, INDONESIA_MCC, XL_MNC);
    }


    /**
     * Check if the operator with current code is enabled.
     */
    private static boolean checkOperator(Context context, String expectMCC, String expectMNC) {
        boolean check = false;
        // Check if gsm operator is enable.
        if (isGSMEnable(context) && expectMCC != null && expectMNC != null) {
            // get MCC-MNC values
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String netWorkOperator = tel.getNetworkOperator();
            if (TextUtils.isEmpty(netWorkOperator)) {
                Log.w(LOG_TAG, "The networkOperator is not found");
            } else {
                // For example 51010 splits into 510 and 10, matching INDONESIA_MCC and
                // TELKOMSEL_MNC; 51011 matches XL_MNC instead.
                String nwkMCC = netWorkOperator.substring(0, 3);
                String nwkMNC = netWorkOperator.substring(3);

                Log.d(LOG_TAG, "The mcc=" + nwkMCC + "; mnc=" + nwkMNC);

                // An exact match is needed, so a padded code such as 010 would not equal 10.
                check = expectMCC.equals(nwkMCC) && expectMNC.equals(nwkMNC);
            }

        }

        return check;
    }

    /**
     * Check if the mobile network is available.
     */
    public static boolean isGSMEnable(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Log.d(LOG_TAG, "[isGSMEnable]: Network type detected - " + telephonyManager.getPhoneType());
        boolean check = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM || telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;

        Log.d(LOG_TAG, "[isGSMEnable]: Operator detected - " + telephonyManager.getNetworkOperator());

        // Uses non-short-circuit &, so the operator is read even for other phone types; the result
        // is true only when both conditions hold.
        return check & !TextUtils.isEmpty(telephonyManager.getNetworkOperator());
    }

}
