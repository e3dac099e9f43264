/*
 * Dialog fragment that asks for an e-mail address and, on OK, sends a ForgetPasswordRequest
 * through a TaskLoader, reporting success or the error message in a toast. getInstance passes the
 * pre-filled address through fragment arguments, and onCreateDialog builds the AlertDialog around
 * the inflated layout. onResume fetches the OK button and attaches EMailWatcher, which keeps the
 * button enabled only while the field holds text. onPause removes the watcher, so each resume adds
 * exactly one listener.
 */
package com.norridex.ppm.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norridex.net.TaskLoader;
import com.norridex.net.auth.ForgetPasswordRequest;
import com.norridex.ppm.R;
import com.util.download.HTTPRequest;
import com.util.download.NetworkException;

public class ForgetPasswordDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String ARG_EMAIL = "email";
    private View mOkButton;
    private EditText mEmailView;
    private EMailWatcher mEMailWatcher = new EMailWatcher();

    /**
     * The address travels in the arguments Bundle because the framework re-creates fragments
     * through the no-argument constructor and restores their arguments. It only pre-fills the
     * field.
     */
    public static ForgetPasswordDialog getInstance(CharSequence email) {
        ForgetPasswordDialog dialog = new ForgetPasswordDialog();
        dialog.setArguments(new Bundle());
        dialog.getArguments().putCharSequence(ARG_EMAIL, email);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_forget_password, null);
        mEmailView = (EditText) view.findViewById(R.id.fp_email);
        mEmailView.setText(getArguments().getCharSequence(ARG_EMAIL));
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // An AlertDialog's buttons exist only once it is shown, which is why the button is fetched
        // here and not in onCreateDialog. Its first state follows the current text, so an empty
        // pre-filled address starts with OK disabled.
        mOkButton = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE);
        mOkButton.setEnabled(!TextUtils.isEmpty(mEmailView.getText()));
        mEmailView.addTextChangedListener(mEMailWatcher);
    }

    @Override
    public void onPause() {
        mEmailView.removeTextChangedListener(mEMailWatcher);
        super.onPause();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final Context context = getActivity();
        // getActivity returns null once the fragment is detached, and mEmailView is set only by
        // onCreateDialog.
        if (context != null && mEmailView != null) {
            final Editable email = mEmailView.getText();
            // Empty input gets a toast and no request.
            if (TextUtils.isEmpty(email)) {
                Toast.makeText(context, R.string.email_is_empty, Toast.LENGTH_SHORT).show();
                return;
            }

            // The anonymous loader keeps the activity context, so its toasts can still appear
            // after the dialog has closed.
            new TaskLoader<Void>(context) {
                @Override
                protected boolean isCancelable() {
                    return false;
                }

                @Override
                protected HTTPRequest<Void> getRequest() throws NetworkException {
                    return new ForgetPasswordRequest(email.toString());
                }

                @Override
                protected void onResult(Void aVoid) {
                    Toast.makeText(context, R.string.fp_success, Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void onException(NetworkException e) {
                    // The exception's own message is shown as the toast text.
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }.execute();
        }
    }

    // Enables the OK button only while an e-mail is entered.
    private class EMailWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // mOkButton is always set before this watcher is attached in onResume, so it is
            // non-null here.
            mOkButton.setEnabled(!TextUtils.isEmpty(s));
        }
    }
}
