/*
 * Base for payment dialog fragments that carry a Magazine in their arguments and must register the
 * device for push with the server before paying. Subclasses supply the registration request.
 * makePushRegistration sends it off the main thread, then calls onPushRegistrationOK or
 * onPushRegistrationFailed on the main thread, which subclasses override to continue or abort the
 * payment. The magazine is read in onAttach, so getMagazine and getMagazinePrice work only after
 * attach.
 */
package com.norridex.utils.payment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.FloatMath;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.norridex.model.Magazine;
import com.norridex.ppm.AppConstants;
import com.norridex.ppm.R;
import com.util.download.HTTPRequest;
import com.util.download.HTTPRequestSender;

public abstract class AbstractPaymentDialog extends DialogFragment {

    private static final String LOG_TAG = AbstractPaymentDialog.class.getName();
    private static final String ARG_MAGAZINE = "magazine";

    /**
     * Reuses the fragment's existing arguments bundle if it has one, so arguments set earlier are
     * kept alongside the magazine.
     */
    protected static <T extends DialogFragment> T createInstance(T dialogFragment, Magazine magazine) {
        Bundle args = dialogFragment.getArguments();
        if (args == null) {
            args = new Bundle();
            dialogFragment.setArguments(args);
        }
        args.putSerializable(ARG_MAGAZINE, magazine);
        return dialogFragment;
    }

    private Magazine magazine;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        magazine = (Magazine) getArguments().getSerializable(ARG_MAGAZINE);
    }

    protected Magazine getMagazine() {
        return magazine;
    }

    protected String getMagazinePrice() {
        String price = magazine.getOriginalPrice();
        try {
            // Rounds up to the next thousand and adds 10%: "12500" gives 13000, then 14300. A
            // non-numeric price is logged and returned unchanged.
            int bookPriceInt = (int) FloatMath.ceil(Integer.valueOf(price) / 1000F) * 1000;
            price = String.valueOf((int) (bookPriceInt * 1.1F));
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return price;
    }

    protected void onPushRegistrationFailed(Context context) {
        Toast.makeText(context, R.string.connection_error, Toast.LENGTH_LONG).show();
    }

    protected void onPushRegistrationOK(Context context) {
    }

    protected void makePushRegistration() {
        // The application context is taken so the background task does not hold the activity after
        // the fragment goes away.
        final Context context = getActivity().getApplicationContext();
        if (context != null) {
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    // Success needs a client ID, a GCM registration ID and a request that does not
                    // throw; empty IDs or any Throwable lead to the failure callback.
                    boolean result = false;
                    try {
                        final String userID = AppConstants.getClientID(context);
                        final String regID = GCMRegistrar.getRegistrationId(context);
                        if (!TextUtils.isEmpty(userID) && !TextUtils.isEmpty(regID)) {
                            HTTPRequestSender.sendRequest(getRegistrationRequest(userID, regID));
                            result = true;
                        }
                    } catch (Throwable e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean registered) {
                    if (Boolean.TRUE.equals(registered)) {
                        onPushRegistrationOK(context);
                    } else {
                        onPushRegistrationFailed(context);
                    }
                }

            }.execute();
        }
    }

    protected abstract HTTPRequest<Void> getRegistrationRequest(final String userID, final String regID);

}
