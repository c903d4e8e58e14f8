/*
 * Covers the settings screen reached from MainActivity's navigation drawer, and the QR code
 * screen. settings triggers the drawer's setting item and starts the recorded intent by hand. The
 * tests check the auto_check switch and logout against the private XML stores read through
 * getPrivateXml, and the version check and about page. They also check the WeChat row before and
 * after the stub user gains an OpenID, and that each QR bitmap decodes back to the expected URL.
 */
package com.evsara.education.system;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsara.education.AppTestBase;
import com.evsara.education.MainActivity;
import com.evsara.education.R;
import com.evsara.education.common.HtmlViewerActivity;
import com.evsara.education.user.LoginActivity;
import com.evsara.education.utility.ParameterUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemSettingActivityTest extends AppTestBase {

    private SystemSettingActivity settings(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_setting, 0);
        return start(SystemSettingActivity.class, shadowOf(main).getNextStartedActivity());
    }

    private static String text(android.app.Activity activity, int id) {
        TextView view = (TextView) activity.getWindow().getDecorView().findViewById(id);
        // Returns null when the view is absent, which lets the snackbar check wait for the view to
        // appear.
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void settingsSwitchAutoCheckCheckForUpdatesShowAboutAndLogOut() throws Exception {
        SystemSettingActivity activity = settings(start(MainActivity.class, login("teacher")));
        screenshot(activity, "settings");
        activity.findViewById(R.id.auto_check).performClick();
        // getPrivateXml is given a default of "1", so a stored "0" can only come from the click.
        assertFalse(((CompoundButton) activity.findViewById(R.id.auto_check)).isChecked());
        assertEquals("0", activity.getPrivateXml(ParameterUtil.SYS_SETTING_XML, "auto_check", "1"));

        assertEquals("【1.0】", text(activity, R.id.tv_version));
        // The update check must show the up-to-date toast and record a last_check value.
        activity.findViewById(R.id.ll_version_check).performClick();
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(activity.getPrivateXml(ParameterUtil.SYS_SETTING_XML, "last_check", null));

        activity.findViewById(R.id.ll_about).performClick();
        AboutActivity about = start(AboutActivity.class, shadowOf(activity).getNextStartedActivity());
        assertEquals("版本 1.0", text(about, R.id.tv_version));
        screenshot(about, "about");

        // Logging out must open LoginActivity and store loginState 0.
        activity.findViewById(R.id.btn_exit).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0", activity.getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "loginState", "1"));
    }

    @Test
    public void weChatRowOpensTheBindingGuideUntilBoundThenTestsTheBinding() {
        MainActivity main = start(MainActivity.class, login("teacher"));
        SystemSettingActivity activity = settings(main);
        // Unbound, the row opens the HTML guide at a fixed article URL under webServiceUrl.
        assertEquals("未绑定", text(activity, R.id.tv_bindWX));
        activity.findViewById(R.id.ll_bindWX).performClick();
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(HtmlViewerActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(ParameterUtil.webServiceUrl + "docs/GetArticleContent?articleID=336", guide.getStringExtra("url"));

        // After the stub user gets an OpenID and MainActivity is recreated, the test waits for the
        // openid to be stored before reopening settings, which then show the bound state.
        server.find("users", "UserID", "u1").addProperty("OpenID", "wx-u1");
        main.recreate();
        waitFor(() -> "wx-u1".equals(main.getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "openid", "")));
        activity = settings(main);
        assertEquals("已绑定", text(activity, R.id.tv_bindWX));
        activity.findViewById(R.id.ll_bindWX).performClick();
        // A separate effectively final variable is needed because the lambda cannot capture
        // activity, which is reassigned above.
        SystemSettingActivity bound = activity;
        waitFor(() -> text(bound, android.support.design.R.id.snackbar_text) != null);
        // Once bound, the same row sends a test message and reports it in a snackbar naming the
        // organisation.
        assertEquals("测试消息已发送到您的微信（实验中学）", text(bound, android.support.design.R.id.snackbar_text));
    }

    @Test
    public void qrCodesEncodeTheProfileAndTheOrganisationPages() throws Exception {
        // Each case holds qrType, dataID, the URL path expected after ParameterUtil.url, and the
        // expected caption.
        String[][] cases = {{"profile", "p1", "/wx/profile/ProfileQR?profileID=p1", "扫一扫上面的二维码,加我为联系人"},
                {"org", "o1", "/wx/org/OrgQR?orgID=o1", "扫一扫上面的二维码,查看组织信息"}};
        for (String[] c : cases) {
            ShowQRCodeActivity activity = start(ShowQRCodeActivity.class, new Intent().putExtra("qrType", c[0]).putExtra("dataID", c[1]));
            Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_qrCode)).getDrawable()).getBitmap();
            // The ARGB pixels are read row by row with a stride equal to the width, the layout
            // RGBLuminanceSource expects.
            int[] pixels = new int[qr.getWidth() * qr.getHeight()];
            qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
            // Without PURE_BARCODE the reader misses about one text in 160, and the port changes each run.
            assertEquals(ParameterUtil.url + c[2], new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                    Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
            assertEquals(c[3], text(activity, R.id.tv_qrType));
        }
    }
}
