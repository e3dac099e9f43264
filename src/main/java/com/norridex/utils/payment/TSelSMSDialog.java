/*
 * Asks the user to confirm a T-Sel SMS payment for one magazine. It supplies the SMS text, the
 * target number and the push registration request through the overrides its base class declares.
 * getInstance hands a new dialog and the magazine to createInstance.
 */
package com.norridex.utils.payment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.norridex.model.Magazine;
import com.norridex.net.magazines.TSelPushRegRequest;
import com.norridex.ppm.Constants;
import com.norridex.ppm.R;
import com.util.download.HTTPRequest;

/**
 * T-Sel payment by SMS: the keyword text of {@link TSelDialog#getSMSMessage(Context, Magazine)}
 * goes to {@link Constants#T_SEL_NUMBER}.
 */
public class TSelSMSDialog extends AbstractSMSDialog {

    public static TSelSMSDialog getInstance(Magazine magazine) {
        return createInstance(new TSelSMSDialog(), magazine);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive button reports to this dialog's own click listener. The negative one has no
        // listener, so it only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.t_sel_confirm, getMagazinePrice()))
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    protected String getSMSMessage(Context context) {
        return TSelDialog.getSMSMessage(context, getMagazine());
    }

    @Override
    protected String getSMSNumber() {
        return Constants.T_SEL_NUMBER;
    }

    @Override
    protected HTTPRequest<Void> getRegistrationRequest(String userID, String regID) {
        return new TSelPushRegRequest(userID, regID);
    }
}
