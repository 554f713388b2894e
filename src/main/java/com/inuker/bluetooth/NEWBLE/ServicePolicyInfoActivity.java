/*
 * Shows the privacy policy layout; its back button only finishes the screen, returning to whatever
 * opened it.
 */
package com.inuker.bluetooth.NEWBLE;

import android.os.Bundle;

import com.inuker.bluetooth.R;

/**
 * The privacy policy, opened from the start screen.
 */
public class ServicePolicyInfoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_policy);
        findViewById(R.id.tvBack).setOnClickListener(v -> finish());
    }
}
