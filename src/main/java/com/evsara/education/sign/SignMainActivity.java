package com.evsara.education.sign;

import android.os.Bundle;

import com.evsara.education.BaseActivity;
import com.evsara.education.R;

import permissions.dispatcher.PermissionRequest;

/**
 * Placeholder: shows its layout until its area's issue finishes it.
 */
public class SignMainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_main_activity);
    }

    void initMapService() {
    }

    void showRationaleForLocation(PermissionRequest request) {
    }
}
