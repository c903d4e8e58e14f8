/*
 * Runs the app from its launcher entry under Robolectric. With the test base's web service
 * started, it grants the runtime permissions and builds WelcomeActivity with a MAIN/LAUNCHER
 * intent. It then waits for the activity that one starts, builds it from the same intent, and
 * prints and saves a screenshot of each.
 */
package com.evsara.education;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.evsara.education.guide.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the stand-in web service, then the launcher activity with its permissions granted, as
 * Android would start it; it routes, and each screen it shows is printed and drawn to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("web service: " + server.url());
        // Granted before the first activity is built, so its permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        show(activity);
        Intent[] next = new Intent[1];
        Activity welcome = activity;
        waitFor(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
        // The next activity is built from the class name in the intent's component, because
        // Robolectric only records the started intent and does not launch it.
        show(Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class),
                next[0]).setup().get());
    }

    private static void show(Activity activity) throws Exception {
        System.out.println("screen: " + activity.getClass().getName() + " -> "
                + screenshot(activity, "start-" + activity.getClass().getSimpleName()));
    }
}
