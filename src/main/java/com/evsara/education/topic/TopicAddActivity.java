package com.evsara.education.topic;

import android.os.Bundle;

import com.evsara.education.BaseActivity;
import com.evsara.education.R;

import permissions.dispatcher.PermissionRequest;

/**
 * Placeholder: shows its layout until its area's issue finishes it.
 */
public class TopicAddActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_add_activity);
    }

    void getLocation() {
    }

    void getVoice() {
    }

    void dialogImgAddClick() {
    }

    void showRationaleForLocation(PermissionRequest request) {
    }

    void showRationaleForAudio(PermissionRequest request) {
    }

    void showRationaleForCamera(PermissionRequest request) {
    }
}
