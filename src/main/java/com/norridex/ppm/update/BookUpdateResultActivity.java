package com.norridex.ppm.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norridex.ppm.auth.LogInActivity;

/**
 * <p>
 * Opens the login screen after a book update notification.
 * </p>
 */
public class BookUpdateResultActivity extends Activity {

    /**
     * Opens the login screen and finishes at once, so this activity never stays on the back stack.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, LogInActivity.class);
        startActivity(intent);
        finish();
    }
}
