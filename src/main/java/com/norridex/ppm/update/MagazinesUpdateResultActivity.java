/*
 * Forwards a tapped magazine notification. Authorized users go to MainActivity on the store tab,
 * and the magazine list is passed along. Everyone else is sent to the login screen, and the list
 * is dropped.
 */
package com.norridex.ppm.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norridex.model.MagazineList;
import com.norridex.model.Tabs;
import com.norridex.ppm.AppConstants;
import com.norridex.ppm.MainActivity;
import com.norridex.ppm.auth.LogInActivity;

/**
 * <p>
 * Activity that starts MainActivity on the STORE tab page, or the login
 * screen if the user is not authorized.
 * </p>
 *
 */
public class MagazinesUpdateResultActivity extends Activity {

    public static final String INTENT_MAGAZINES = "magazines";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean authorized = AppConstants.isUserAuthorized(this);
        if (authorized) {
            MagazineList list = (MagazineList) getIntent().getSerializableExtra(INTENT_MAGAZINES);

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(MainActivity.INTENT_SELECTED_TAB, Tabs.getIndex(Tabs.STORE));
            intent.putExtra(INTENT_MAGAZINES, list);
            // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity and clears the
            // activities above it. The running instance receives this intent instead of a second
            // copy being started.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(intent);

        } else {
            Intent intent = new Intent(this, LogInActivity.class);
            startActivity(intent);
        }
        // finish is called in both branches so this screen does not stay in the back stack.
        finish();
    }
}
