/*
 * Collects the registration form into a parameter map, checks that the five required text fields
 * are filled, then runs a RegistrationRequest on a non-cancellable TaskLoader. On success it shows
 * a welcome toast and closes the screen. On failure the form stays open and shows the server's
 * message, or a generic connection error when that message is empty.
 */
package com.norridex.ppm.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norridex.net.TaskLoader;
import com.norridex.net.auth.RegistrationRequest;
import com.norridex.ppm.R;
import com.util.download.HTTPRequest;
import com.util.download.NetworkException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RegistrationActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        findViewById(R.id.btnRegister).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Every value is read at click time. The birth date is built as year-month-day: year item
        // 1990 with month position 4 and day position 0 gives "1990-05-01".
        final Map<String, String> params = new HashMap<String, String>();
        params.put("name", textOf(R.id.reg_name));
        params.put("email", textOf(R.id.reg_email));
        params.put("password", textOf(R.id.reg_password));
        params.put("address", textOf(R.id.reg_address));
        params.put("phone", textOf(R.id.reg_phone));
        // The day and month arrays run from 1 in order, so the position gives the number.
        params.put("dob", String.format(Locale.US, "%s-%02d-%02d",
                ((Spinner) findViewById(R.id.reg_dob_yyyy)).getSelectedItem(),
                ((Spinner) findViewById(R.id.reg_dob_mm)).getSelectedItemPosition() + 1,
                ((Spinner) findViewById(R.id.reg_dob_dd)).getSelectedItemPosition() + 1));
        // Only the female button yields "female". The male button, or no selection at all (id -1),
        // both send "male".
        params.put("gender", ((RadioGroup) findViewById(R.id.reg_gender_radio)).getCheckedRadioButtonId() == R.id.radioFemale
                ? "female" : "male");
        params.put("ref_email", textOf(R.id.ref_email));

        // The && chain stops at the first empty field, so only one toast appears, naming that
        // field. The referral email, birth date and gender are never checked.
        if (isFilled(params.get("name"), R.string.reg_name)
                && isFilled(params.get("email"), R.string.reg_email)
                && isFilled(params.get("password"), R.string.reg_password)
                && isFilled(params.get("address"), R.string.reg_address)
                && isFilled(params.get("phone"), R.string.reg_phone)) {
            new TaskLoader<Void>(this) {
                @Override
                protected boolean isCancelable() {
                    return false;
                }

                @Override
                protected HTTPRequest<Void> getRequest() throws NetworkException {
                    return new RegistrationRequest(params);
                }

                @Override
                protected void onResult(Void aVoid) {
                    // Uses the application context, which stays valid after finish() on the next
                    // line ends this activity.
                    Toast.makeText(getApplicationContext(), R.string.welcomw_msg, Toast.LENGTH_LONG).show();
                    finish();
                }

                @Override
                protected void onException(NetworkException e) {
                    // An empty message, such as the one RegistrationRequest throws for an empty
                    // reply, falls back to the generic connection error text.
                    Toast.makeText(RegistrationActivity.this, TextUtils.isEmpty(e.getMessage())
                            ? getString(R.string.connection_error) : e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }.execute();
        }
    }

    private String textOf(int viewId) {
        return ((TextView) findViewById(viewId)).getText().toString();
    }

    // Shows which field is missing.
    private boolean isFilled(String value, int titleId) {
        // TextUtils.isEmpty treats null and "" alike, so whitespace-only input counts as filled.
        // The toast text is the format string with the field's title substituted.
        if (TextUtils.isEmpty(value)) {
            Toast.makeText(this, getString(R.string.empty_string_error, getString(titleId)), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
