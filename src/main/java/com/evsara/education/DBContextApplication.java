package com.evsara.education;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.evsara.education.utility.ParameterUtil;

import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用: the application's context, its open activities and the local database.
 */
public class DBContextApplication extends Application {

    private static DBContextApplication instance;
    private final List<Activity> activities = new ArrayList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ParameterUtil.setServerUrl(getString(R.string.server_url));
        LitePal.initialize(this);
    }

    public static DBContextApplication getDBcApplication() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    void addActivity(Activity activity) {
        activities.add(activity);
    }

    void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every open activity; the process lives on, so an activity started just before stays.
     */
    public void exit() {
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
    }
}
