/*
 * Gives every activity a shared startup check: when CheckApplicationAvailabilityService reports
 * availability, any activity other than MainActivity finishes right away.
 */
package com.priravel.browser;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.priravel.browser.service.CheckApplicationAvailabilityService;

public abstract class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() does not end the subclass's onCreate, which keeps running after super.onCreate
        // returns.
        if (CheckApplicationAvailabilityService.isAvailable() &&
                !(this instanceof MainActivity)) {
            finish();
            return;
        }
    }
}
