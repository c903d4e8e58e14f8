/*
 * Tests the sign-in screen, reached the way the home grid opens the sign app. The @Before method
 * logs in, starts MainActivity, passes an app map with type 2 and code sign to
 * ServiceUtils.openApp and keeps the intent that call started. One test grants location, feeds a
 * fix and a geocoder address through Robolectric shadows and checks that signing stores a record
 * and lists it first. The other denies location and checks that the screen explains why and stores
 * nothing.
 */
package com.evsara.education.sign;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.evsara.education.AppTestBase;
import com.evsara.education.MainActivity;
import com.evsara.education.R;
import com.evsara.education.utility.ServiceUtils;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignMainActivityTest extends AppTestBase {

    /**
     * Coarse comes first; index 0 is the permission given a rationale in the denial test.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private Intent sign;

    /** Logs in and opens the "sign" app as the home grid does. */
    @Before
    public void openApp() {
        MainActivity main = start(MainActivity.class, login("teacher"));
        Map<String, String> app = new HashMap<>();
        app.put("AppType", "2");
        app.put("AppCode", "sign");
        app.put("Android_Key", "[]");
        ServiceUtils.openApp(app, main);
        // Robolectric only records started activities, so the intent is kept and each test builds
        // SignMainActivity from it.
        sign = shadowOf(main).getNextStartedActivity();
    }

    private int signs() {
        // The stub data starts with two signs, so a result of 2 means nothing was added.
        return server.data.getAsJsonArray("signs").size();
    }

    @Test
    public void signsInWhereTheUserIsAndListsItFirst() {
        // Location is granted before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        SignMainActivity activity = Robolectric.buildActivity(SignMainActivity.class, sign).setup().get();
        ListView list = activity.findViewById(R.id.sign_lv);
        waitFor(() -> list.getAdapter().getCount() == 2);
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "北京市海淀区颐和园路5号");
        // The geocoder answer is set before the fix arrives, so the address shown is the one set
        // here.
        shadowOf(activity.geocoder).setFromLocation(Collections.singletonList(address));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.99);
        fix.setLongitude(116.31);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        TextView where = activity.findViewById(R.id.tv_address);
        waitFor(() -> "北京市海淀区颐和园路5号".equals(where.getText().toString()));

        activity.findViewById(R.id.btn_sign).performClick();
        waitFor(() -> list.getAdapter().getCount() == 3);
        // The new record is the third in the server array, index 2, with address and latitude
        // stored as strings; the list's first row must match its SignTime and show the teacher's
        // name.
        JsonObject saved = server.data.getAsJsonArray("signs").get(2).getAsJsonObject();
        assertEquals("北京市海淀区颐和园路5号", saved.get("SignAddress").getAsString());
        assertEquals("39.99", saved.get("Latitude").getAsString());
        @SuppressWarnings("unchecked") Map<String, String> first = (Map<String, String>) list.getAdapter().getItem(0);
        assertEquals(saved.get("SignTime").getAsString(), first.get("SignTime"));
        assertEquals("王老师", first.get("Caption"));
    }

    @Test
    public void withoutThePermissionItSaysWhyAndSignsNothing() {
        SignMainActivity activity = Robolectric.buildActivity(SignMainActivity.class, sign).setup().get();
        // Without a grant the activity asks for permission with request code 1; the test answers
        // that request with both permissions denied.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestCode == 1);
        int denied = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(1, LOCATION, new int[]{denied, denied});
        assertEquals(activity.getString(R.string.sign_no_permission), ((TextView) activity.findViewById(R.id.tv_address)).getText().toString());

        // With a rationale wanted for the coarse permission, pressing sign shows an explaining
        // dialog; its negative button must leave the server with its original two signs.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
        activity.findViewById(R.id.btn_sign).performClick();
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.sign_rationale), shadowOf(why).getMessage().toString());
        why.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, signs());
    }
}
