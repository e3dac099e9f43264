/*
 * Login screen that sends an authorized user straight to MainActivity and otherwise waits for
 * logIn. serverLogin posts the e-mail, password and Wi-Fi MAC address as a form, reads the whole
 * reply as one string and acts on its shape: "-1" shows a login error, a reply without '-' counts
 * as a connection problem, and "<readerID>-<clientID>" stores the credentials and IDs. On success,
 * getBalanceFromServer fetches the balance on a background thread, then uses mHandlerB to dismiss
 * the progress dialog and open MainActivity. logIn, openRegister and openForgetPassword take a
 * View, as layout click handlers do.
 */
package com.norridex.ppm.auth;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norridex.ppm.AppConstants;
import com.norridex.ppm.MainActivity;
import com.norridex.ppm.R;
import com.util.download.HTTPRequestSender;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class LogInActivity extends FragmentActivity implements View.OnClickListener {
    private ProgressDialog progressDialog = null;
    /**
     * Created on the UI thread with the activity, so runnables posted to it from the balance
     * thread run back on the UI thread, where dialogs and activities may be touched.
     */
    private final Handler mHandlerB = new Handler();
    private final Runnable mCompleteRunnableB =
            new Runnable() {
                public void run() {
                    try {
                        // Any exception from dismiss is caught, so the move to MainActivity still
                        // happens.
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    // Finishing keeps the login screen off the back stack, so Back from
                    // MainActivity does not return here.
                    finish();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // The forget-password label is set up only on the else branch, because an authorized user
        // leaves at once.
        if (AppConstants.isUserAuthorized(this)) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        } else {
            final String fpLabel = getString(R.string.forget_password);
            final SpannableString content = new SpannableString(fpLabel);
            // The underline spans the whole label, from 0 to its length.
            content.setSpan(new UnderlineSpan(), 0, fpLabel.length(), 0);
            final TextView fpView = (TextView) findViewById(R.id.fp_button);
            fpView.setText(content);
            fpView.setOnClickListener(this);
        }
    }

    public void logIn(View v) {
        TextView email = (TextView) findViewById(R.id.log_email);
        TextView pass = (TextView) findViewById(R.id.log_password);
        serverLogin(email.getText().toString(), pass.getText().toString());
    }

    public void openRegister(View v) {
        Intent intent = new Intent(this, RegistrationActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // With CLEAR_TOP, an existing RegistrationActivity in the task is brought forward and the
        // activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    public void openForgetPassword(View v) {
        TextView email = (TextView) findViewById(R.id.log_email);
        // The current e-mail text pre-fills the dialog, and the fragment is tagged with the class
        // name.
        ForgetPasswordDialog.getInstance(email.getText())
                .show(getSupportFragmentManager(), ForgetPasswordDialog.class.getName());
    }

    public void serverLogin(String email, String password) {
        AppConstants.internetHoneyComb();
        WifiManager wifiMnger = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // The MAC address is taken from the current Wi-Fi connection info and sent as "deviceMac".
        String deviceMac = wifiMnger.getConnectionInfo().getMacAddress();
        String url = "https://service.example/ppmadmin/api/login_client_new2.php";

        HttpPost httppost = new HttpPost(url);
        HttpParams params = new BasicHttpParams();
        params.setParameter(HttpProtocolParams.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpClient httpclient = new DefaultHttpClient(params);
        HTTPRequestSender.registerHttps(httpclient);
        try {

            // The capacity of 2 is only a hint; the list grows to three entries.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("email", email));
            nameValuePairs.add(new BasicNameValuePair("password", password));
            nameValuePairs.add(new BasicNameValuePair("deviceMac", deviceMac));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String sResponse;
            // readLine drops line breaks, so a multi-line reply is joined without separators:
            // "12\n-34" becomes "12-34".
            while ((sResponse = reader.readLine()) != null) {
                builder.append(sResponse);
            }
            String reply = builder.toString();
            // "-1" is matched without regard to case and is checked before splitting, so it never
            // reaches the ID branch.
            if (reply.equalsIgnoreCase("-1")) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_login), Toast.LENGTH_LONG).show();
                return;
            } else if (reply.indexOf('-') < 0) {
                reportInternetConnection();
                return;
            } else {
                // Response has the form "<readerID>-<clientID>"; "error-<message>" on failure.
                String readerID = reply.substring(0, reply.indexOf('-'));
                // The split is at the first '-', so later hyphens stay in the second part.
                // "error-Bad login" gives readerID "error" and the message "Bad login", and
                // "ab-cd-ef" gives "ab" and "cd-ef".
                String clientID = reply.substring(reply.indexOf('-') + 1);

                if (readerID.equalsIgnoreCase("error")) {

                    Toast.makeText(getApplicationContext(), clientID, Toast.LENGTH_LONG).show();
                    return;
                }

                // Both IDs are passed through AppConstants.dycrpt before saving.
                // getBalanceFromServer reads "clientID" back from these preferences, so it must
                // run after this save.
                AppConstants.savePreference(this, "lightEReaderID", AppConstants.dycrpt(readerID));
                AppConstants.savePreference(this, "clientID", AppConstants.dycrpt(clientID));
                AppConstants.savePreference(this, "email", email);
                AppConstants.savePreference(this, "password", password);
                AppConstants.savePreference(this, "destination_storage", Environment.getExternalStorageDirectory().toString());
                AppConstants.createSdcardFolder(getApplicationContext());
                getBalanceFromServer();
            }
        } catch (ClientProtocolException e) {
            reportInternetConnection();
        } catch (IOException e) {
            reportInternetConnection();
        } finally {
            // Running in finally, the shutdown happens on every path, including the early returns
            // for error replies.
            httpclient.getConnectionManager().shutdown();
        }
    }

    private void reportInternetConnection() {
        Toast.makeText(getApplicationContext(), getString(R.string.error_internet), Toast.LENGTH_LONG).show();
    }

    public void getBalanceFromServer() {
        // Indeterminate and with an empty title, it stays up until mCompleteRunnableB dismisses
        // it.
        progressDialog = ProgressDialog.show(this, "", "Updating Balance..", true);
        Thread t = new Thread() {
            public void run() {
                String url = "https://service.example/ppmadmin/api/get_balance.php";
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("cid", "" + AppConstants.loadPreference(getApplicationContext(), "clientID")));
                String balance = AppConstants.postData(getApplicationContext(), url, nameValuePairs);
                // Whatever postData returns is saved under "balance", the key UserAccountActivity
                // also reads and writes.
                AppConstants.savePreference(getApplicationContext(), "balance", balance);
                // Posted after the save, so MainActivity starts with the new balance already
                // stored.
                mHandlerB.post(mCompleteRunnableB);
            }
        };
        t.start();
    }

    @Override
    public void onClick(View view) {
        // Only fp_button is handled here, and clicks on other views are ignored.
        switch (view.getId()) {
            case R.id.fp_button:
                openForgetPassword(view);
                break;
            default:
                break;
        }
    }
}
