/*
 * Shows the signed-in user's account details as a preference screen and refreshes them from the
 * server. onCreate first fills the summaries from values stored through AppConstants, then starts
 * GetUserDataTask. That task's background request returns a UserAccountData, whose fields are
 * saved under the same keys updateUserAccountData reads, and the screen is redrawn from those
 * saved values. A progress dialog covers the request, and cancelling it cancels the task and
 * closes the activity.
 */
package com.norridex.ppm.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.norridex.net.UserAccountRequest;
import com.norridex.ppm.AppConstants;
import com.norridex.ppm.R;
import com.norridex.ppm.settings.ChangePasswordDialog;
import com.util.download.HTTPRequestSender;
import com.util.download.NetworkException;

import org.jetbrains.annotations.NotNull;

public class UserAccountActivity extends PreferenceActivity {
    /**
     * Each key names both a stored value and an item in R.xml.user_account, with two exceptions:
     * PREF_EXPIRE's item is "expire_date", and the main balance uses the literal "balance" for
     * both.
     */
    private static final String PREF_EMAIL = "email";
    private static final String PREF_PASSWORD = "password";
    private static final String PREF_BALANCE1 = "balance1";
    private static final String PREF_BALANCE2 = "balance2";
    private static final String PREF_GAMELOFT = "gameloft";
    private static final String PREF_EXPIRE = "expireDate";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be loaded before updateUserAccountData, because findPreference only finds
        // items it declares.
        addPreferencesFromResource(R.xml.user_account);
        updateUserAccountData();

        // Started after the first fill, so the last stored values stay visible while the request
        // runs.
        new GetUserDataTask().execute();
    }

    /**
     * Reads each stored value and sets it as the summary of the matching item, so it can be called
     * again to redraw after new values are saved. Balances are prefixed with
     * AppConstants.CURRENCY_SYMBOL: a stored "12.50" shows as that symbol followed by 12.50.
     */
    private void updateUserAccountData() {
        Preference email = findPreference(PREF_EMAIL);
        // The e-mail summary is set without the non-empty check the other items get.
        email.setSummary(AppConstants.loadPreference(this, PREF_EMAIL));
        Preference password = findPreference(PREF_PASSWORD);
        password.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new ChangePasswordDialog(UserAccountActivity.this).getDialog().show();
                // Returning true marks the click as handled.
                return true;
            }
        });
        String balance = AppConstants.loadPreference(this, "balance");
        // A summary is replaced only when a non-empty value is stored, so the layout's own summary
        // stays until data has arrived at least once.
        if (!"".equals(balance))
            findPreference("balance").setSummary(AppConstants.CURRENCY_SYMBOL + balance);
        String balance1 = AppConstants.loadPreference(this, PREF_BALANCE1);
        if (!"".equals(balance1))
            findPreference(PREF_BALANCE1).setSummary(AppConstants.CURRENCY_SYMBOL + balance1);
        String balance2 = AppConstants.loadPreference(this, PREF_BALANCE2);
        if (!"".equals(balance2))
            findPreference(PREF_BALANCE2).setSummary(AppConstants.CURRENCY_SYMBOL + balance2);
        String gamelof = AppConstants.loadPreference(this, PREF_GAMELOFT);
        if (!"".equals(gamelof))
            findPreference(PREF_GAMELOFT).setSummary(gamelof);
        String expireDate = AppConstants.loadPreference(this, PREF_EXPIRE);
        if (!"".equals(expireDate))
            findPreference("expire_date").setSummary(expireDate);
    }

    /**
     * doInBackground runs off the UI thread, while onPreExecute and onPostExecute run on it,
     * before and after the request.
     */
    private class GetUserDataTask extends AsyncTask<Void, Void, UserAccountData> {
        @NotNull
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // Assigned here, before doInBackground starts, so onPostExecute can always use the
            // field.
            dialog = new ProgressDialog(UserAccountActivity.this);
            dialog.setMessage("Getting user data...");
            dialog.show();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // After cancel(true), AsyncTask skips onPostExecute, so nothing is saved;
                    // finish then leaves the screen.
                    GetUserDataTask.this.cancel(true);
                    finish();
                }
            });
        }

        @Override
        protected UserAccountData doInBackground(Void... params) {
            try {
                // A NetworkException becomes null, which onPostExecute reports with a toast
                // instead of saving.
                return HTTPRequestSender.sendRequest(new UserAccountRequest(UserAccountActivity.this));
            } catch (NetworkException ignored) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(UserAccountData data) {
            // Checked because the dialog may already have been dismissed.
            if (dialog.isShowing())
                dialog.dismiss();

            if (data == null) {
                Toast.makeText(UserAccountActivity.this,
                        "Error: User data has not been loaded.",
                        Toast.LENGTH_LONG).show();
            } else {
                // All values are saved before updateUserAccountData runs, because it reads from
                // storage and not from data.
                AppConstants.savePreference(UserAccountActivity.this, "balance", data.getBalance());
                AppConstants.savePreference(UserAccountActivity.this, PREF_BALANCE1, data.getBalance1());
                AppConstants.savePreference(UserAccountActivity.this, PREF_BALANCE2, data.getBalance2());
                AppConstants.savePreference(UserAccountActivity.this, PREF_GAMELOFT, data.getGameloft());
                AppConstants.savePreference(UserAccountActivity.this, PREF_EXPIRE, data.getExpireDate());
                updateUserAccountData();
            }
        }
    }

}
