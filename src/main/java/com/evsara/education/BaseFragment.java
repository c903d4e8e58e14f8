package com.evsara.education;

import android.content.Context;
import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * 所有Fragment的基类: the host activity's toolbar and helpers.
 */
public class BaseFragment extends Fragment {

    protected Toolbar toolbar;
    protected Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
    }

    private BaseActivity host() {
        return (BaseActivity) getActivity();
    }

    public String getPrivateXml(String fileName, String key, String defValue) {
        return host().getPrivateXml(fileName, key, defValue);
    }

    public void setPrivateXml(String fileName, String key, String value) {
        host().setPrivateXml(fileName, key, value);
    }

    public void makeToast(Context context, String msg, int iconRes, int duration) {
        host().makeToast(context, msg, iconRes, duration);
    }

    public Snackbar makeSnake(View view, String msg, int iconRes, int duration) {
        return host().makeSnake(view, msg, iconRes, duration);
    }

    /** The fragment's own dialog: the host keeps the one it made (a screen and its fragments load side by side). */
    public void createDialog(String msg) {
        Dialog hostDialog = host().dialog;
        host().createDialog(msg);
        dialog = host().dialog;
        host().dialog = hostDialog;
    }
}
