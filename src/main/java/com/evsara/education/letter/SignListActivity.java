package com.evsara.education.letter;

import android.os.Bundle;

import com.evsara.education.BaseActivity;
import com.evsara.education.R;

/**
 * Placeholder: shows its layout until its area's issue finishes it.
 */
public class SignListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_list_activity);
    }
}
