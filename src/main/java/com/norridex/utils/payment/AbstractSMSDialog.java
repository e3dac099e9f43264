/*
 * Sends a payment SMS after the positive button is clicked and push registration succeeds. onClick
 * starts registration and shows a non-cancelable sending dialog. On success, a one-shot receiver
 * for the sent broadcast is registered and the SMS goes out with a matching PendingIntent; the
 * receiver closes the sending dialog and reports the outcome. On failure, the sending dialog is
 * closed and the base toast is shown. Subclasses supply the message and the number.
 */
package com.norridex.utils.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.norridex.ppm.R;

public abstract class AbstractSMSDialog extends AbstractPaymentDialog implements DialogInterface.OnClickListener {

    private static final String LOG_TAG = AbstractSMSDialog.class.getName();

    /**
     * Set in onClick and dismissed by both registration outcomes; null until the first click.
     */
    private Dialog mSendingDialog;

    @Override
    protected void onPushRegistrationFailed(Context context) {
        if (mSendingDialog != null) {
            mSendingDialog.dismiss();
        }
        super.onPushRegistrationFailed(context);
    }

    @Override
    protected void onPushRegistrationOK(final Context context) {
        String SENT = "com.norridex.SMS_SENT_ACTION";
        // The receiver is registered before sendTextMessage so it is already listening when the
        // sent broadcast fires.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);
        context.registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering at once makes the receiver handle exactly one send result.
                context.unregisterReceiver(this);
                if (mSendingDialog != null && mSendingDialog.isShowing()) {
                    mSendingDialog.dismiss();
                }
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Log.d(LOG_TAG, "Send SMS Success called.");
                        Toast.makeText(context, R.string.sms_success, Toast.LENGTH_LONG).show();
                        break;

                    default:
                        Log.d(LOG_TAG, "Send SMS Failed.");
                        // The receiver's context is the application's; the dialog needs the screen's.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mSendingDialog.getContext());
                        builder.setMessage(R.string.sms_failed);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();
                        break;
                }
            }

        }, new IntentFilter(SENT));

        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(getSMSNumber(), null, getSMSMessage(context), sentPI, null);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        Context context = getActivity();
        // A null message, as TCashDialog returns for an empty password, means nothing is sent and
        // no sending dialog appears.
        if (context != null && getSMSMessage(context) != null) {
            makePushRegistration();
            mSendingDialog = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setMessage(R.string.sms_sending)
                    .create();
            mSendingDialog.show();
        }
    }

    protected abstract String getSMSMessage(Context context);

    protected abstract String getSMSNumber();

}
