/*
 * Hosts AddVoucherFragment in root_frame, adding it only on first creation so a restored fragment
 * is kept.
 */
package com.norridex.ppm.voucher;

import android.os.Bundle;
import android.view.Menu;

import com.norridex.ppm.CyrusBookActivity;
import com.norridex.ppm.R;

public class AddVoucherActivity extends CyrusBookActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_voucher_layout);

        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.root_frame, new AddVoucherFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

}
