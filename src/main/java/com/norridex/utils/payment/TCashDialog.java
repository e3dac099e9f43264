/*
 * T-Cash payment confirmation: shows the price from getMagazinePrice and asks for a password. On
 * OK, it lets AbstractSMSDialog register for push and send an SMS to the T-Cash number. The OK
 * button is enabled only while the password field is non-empty. A TextWatcher attached in onResume
 * and removed in onPause keeps it in step.
 */
package com.norridex.utils.payment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norridex.model.Magazine;
import com.norridex.net.magazines.TCashPushRegRequest;
import com.norridex.ppm.AppConstants;
import com.norridex.ppm.Constants;
import com.norridex.ppm.R;
import com.util.download.HTTPRequest;

public class TCashDialog extends AbstractSMSDialog {

    public static TCashDialog getInstance(Magazine magazine) {
        return createInstance(new TCashDialog(), magazine);
    }

    private EditText mPasswordView;
    private PasswordWatcher mPasswordWatcher = new PasswordWatcher();
    private View mOkButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_t_cash_conf, null);
        ((TextView) view.findViewById(R.id.t_cash_message)).setText(getString(R.string.t_cash_confirm, getMagazinePrice()));
        mPasswordView = (EditText) view.findViewById(R.id.t_cash_password);
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The positive button is fetched here rather than in onCreateDialog because AlertDialog
        // creates its buttons only when the dialog is shown; setting the initial state covers text
        // present before the watcher is attached.
        mOkButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        mOkButton.setEnabled(!TextUtils.isEmpty(mPasswordView.getText()));
        mPasswordView.addTextChangedListener(mPasswordWatcher);
    }

    @Override
    public void onPause() {
        mPasswordView.removeTextChangedListener(mPasswordWatcher);
        super.onPause();
    }

    @Override
    protected String getSMSMessage(Context context) {
        // Returning null, also before onCreateDialog has set the field, makes onClick skip
        // sending.
        if (mPasswordView == null || TextUtils.isEmpty(mPasswordView.getText())) {
            return null;
        }
        // Payment SMS: price, entered password, client ID and book ID
        StringBuilder smsMessage = new StringBuilder();
        // Example: price "12500", password "1234", client "C1" and book "B7" give "PAY INDOBOOK
        // 12500 1234 C1#B7"; the raw original price is sent, not the rounded figure shown in the
        // dialog.
        smsMessage.append("PAY INDOBOOK");
        smsMessage.append(" ").append(getMagazine().getOriginalPrice());
        smsMessage.append(" ").append(mPasswordView.getText());
        smsMessage.append(" ").append(AppConstants.getClientID(context));
        smsMessage.append("#").append(getMagazine().getBid());
        return smsMessage.toString();
    }

    @Override
    protected String getSMSNumber() {
        return Constants.T_CASH_NUMBER;
    }

    @Override
    protected HTTPRequest<Void> getRegistrationRequest(String userID, String regID) {
        return new TCashPushRegRequest(userID, regID);
    }

    private class PasswordWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // mOkButton is set here because the watcher is attached only after onResume assigns
            // it.
            mOkButton.setEnabled(!TextUtils.isEmpty(editable));
        }
    }
}
