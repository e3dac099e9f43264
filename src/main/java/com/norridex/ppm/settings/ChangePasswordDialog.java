/*
 * Shows a three-field change-password dialog whose OK button stays disabled until every field has
 * text, and sends the change through a TaskLoader when a tap is valid. The constructor builds the
 * AlertDialog and registers show and dismiss listeners. The show listener fetches the real OK
 * button, routes its clicks to onClick, and attaches the shared PasswordWatcher so that each edit
 * calls updateButtonState. onClick checks the fields again, dismisses the dialog and runs the
 * request, reporting the outcome with toasts.
 */
package com.norridex.ppm.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norridex.net.TaskLoader;
import com.norridex.net.auth.ChangePasswordRequest;
import com.norridex.ppm.AppConstants;
import com.norridex.ppm.R;
import com.util.download.HTTPRequest;
import com.util.download.NetworkException;

public class ChangePasswordDialog implements View.OnClickListener
{
	private Dialog      mDialog;
	private View        mOkButton;
	private EditText    mCurrentPassView;
	private EditText    mNewPassView;
	private EditText    mNewConfirmPassView;
	/**
	 * One watcher instance is shared by all three fields, so the dismiss listener detaches exactly
	 * what the show listener attached.
	 */
	private PasswordWatcher mPasswordWatcher = new PasswordWatcher();
	
	public ChangePasswordDialog(Context context)
	{
		View view = View.inflate(context, R.layout.dialog_change_password, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(view);
		// A null listener here only makes the button appear. Its real handler is set in onShow,
		// which keeps the dialog open when onClick rejects the input instead of letting the
		// default handling dismiss it.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, null);
		
		mDialog = builder.create();
		mDialog.setOnShowListener(new DialogInterface.OnShowListener() 
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				// AlertDialog creates its buttons only once it is shown, so the button is looked
				// up here rather than in the constructor.
				mOkButton = ((AlertDialog) mDialog).getButton(AlertDialog.BUTTON_POSITIVE);	
				mOkButton.setOnClickListener(ChangePasswordDialog.this);
				updateButtonState();
				
				// Watchers are added on each show and removed on each dismiss, so showing the same
				// dialog again never stacks duplicate watchers.
				mCurrentPassView.addTextChangedListener(mPasswordWatcher);
				mNewPassView.addTextChangedListener(mPasswordWatcher);
				mNewConfirmPassView.addTextChangedListener(mPasswordWatcher);
			}
		});
		
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				mCurrentPassView.removeTextChangedListener(mPasswordWatcher);
				mNewPassView.removeTextChangedListener(mPasswordWatcher);
				mNewConfirmPassView.removeTextChangedListener(mPasswordWatcher);
			}
		});
		
		// These lookups run after the listeners are registered. That order is fine because the
		// listeners only read the fields when the dialog is shown or dismissed.
		mCurrentPassView    = (EditText) view.findViewById(R.id.ch_current_pass);
		mNewPassView        = (EditText) view.findViewById(R.id.ch_new_pass);
		mNewConfirmPassView = (EditText) view.findViewById(R.id.ch_confirm_pass);
	}
	
	public Dialog getDialog()
	{
		return mDialog;
	}
	
	private void updateButtonState()
	{
	    // The button is enabled only when all three fields are non-empty; for example, current
	    // "a", new "b" and confirm "" give false, so the button is disabled.
	    boolean ok = !TextUtils.isEmpty(mCurrentPassView.getText());
	    ok = ok & !TextUtils.isEmpty(mNewPassView.getText());
	    ok = ok & !TextUtils.isEmpty(mNewConfirmPassView.getText());
	    
	    mOkButton.setEnabled(ok);
	}

	@Override
	public void onClick(View v)
	{
	    final Context context = mDialog.getContext();
	    
	    if(context == null || mCurrentPassView == null)
	        return;
	    
	    final Editable currentPass     = mCurrentPassView.getText();
	    final Editable newPass         = mNewPassView.getText();
	    final Editable confirmationPass = mNewConfirmPassView.getText();
	    
	    // Emptiness is checked again at tap time, and then the new and confirmation texts must
	    // match exactly when compared as strings.
	    if(TextUtils.isEmpty(currentPass) || TextUtils.isEmpty(newPass) || TextUtils.isEmpty(confirmationPass))
	    {
	        Toast.makeText(context, R.string.invalid_fields, Toast.LENGTH_SHORT).show();
	    }
	    else if(!newPass.toString().equals(confirmationPass.toString()))
	    {
	        Toast.makeText(context, R.string.different_pass, Toast.LENGTH_SHORT).show();
	    }
	    else
	    {
	    	// Dismissing first detaches the watchers. The Editables captured above are read when
	    	// getRequest builds the request.
	    	mDialog.dismiss();
	    	new TaskLoader<String>(context){
				
				@Override
				protected boolean isCancelable() {
					return false;
				}
				
				@Override
				protected HTTPRequest<String> getRequest() throws NetworkException {
					return new ChangePasswordRequest(context, currentPass.toString(), newPass.toString());
				}
				
				@Override
				protected void onResult(String result) {
					// On success the string returned by the request is stored under the "password"
					// preference key before the success toast is shown.
					AppConstants.savePreference(context, "password", result);
					Toast.makeText(context, R.string.ch_pass_success, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				protected void onException(NetworkException e) {
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}.execute();
	    }
	}
	
	private class PasswordWatcher implements TextWatcher
    {
        @Override 
        public void beforeTextChanged(CharSequence s, int start, int count, int after){}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count){}

        @Override
        public void afterTextChanged(Editable s) 
        {
             updateButtonState();
        }
    }

}
