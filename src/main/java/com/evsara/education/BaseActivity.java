package com.evsara.education;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.widget.swipeback.SwipeBackActivityInterface;
import com.evsara.education.widget.swipeback.lib.SwipeBackLayout;

import permissions.dispatcher.PermissionRequest;

/**
 * 所有页面的基类: preferences, toasts, snackbars, the loading dialog and swiping back.
 */
public class BaseActivity extends AppCompatActivity implements SwipeBackActivityInterface {

    protected Toolbar toolbar;
    protected Dialog dialog;
    private SwipeBackLayout mSwipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DBContextApplication.getDBcApplication().addActivity(this);
        mSwipeBackLayout = new SwipeBackLayout(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mSwipeBackLayout.attachToActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DBContextApplication.getDBcApplication().removeActivity(this);
    }

    @Override
    public SwipeBackLayout getSwipeBackLayout() {
        return mSwipeBackLayout;
    }

    @Override
    public void setSwipeBackEnable(boolean enable) {
        mSwipeBackLayout.setEnableGesture(enable);
    }

    @Override
    public void scrollToFinishActivity() {
        mSwipeBackLayout.scrollToFinishActivity();
    }

    public String getPrivateXml(String fileName, String key, String defValue) {
        return getSharedPreferences(fileName, MODE_PRIVATE).getString(key, defValue);
    }

    public void setPrivateXml(String fileName, String key, String value) {
        getSharedPreferences(fileName, MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * A toast with an icon before the message.
     */
    public void makeToast(Context context, String msg, int iconRes, int duration) {
        TextView text = new TextView(context);
        text.setText(msg);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        text.setCompoundDrawablePadding(pad);
        text.setPadding(pad, pad, pad, pad);
        text.setBackgroundColor(0xCC000000);
        Toast toast = new Toast(context);
        toast.setView(text);
        toast.setDuration(duration);
        toast.show();
    }

    /**
     * Shows a snackbar with an icon before the message and returns it.
     */
    public Snackbar makeSnake(View view, String msg, int iconRes, int duration) {
        Snackbar snackbar = Snackbar.make(view, msg, duration);
        TextView text = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        text.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        text.setCompoundDrawablePadding((int) (8 * view.getResources().getDisplayMetrics().density));
        snackbar.show();
        return snackbar;
    }

    /**
     * Shows the modal loading dialog with the message; callers dismiss it through {@link #dialog}.
     */
    public void createDialog(String msg) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(msg);
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        dialog = progress;
    }

    public boolean checkLoginState() {
        return "1".equals(getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "loginState", "0"));
    }

    public void showRationaleDialog(String msg, final PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.dialog_alert_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .show();
    }
}
