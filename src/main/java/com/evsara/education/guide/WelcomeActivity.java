/*
 * Launch screen that shows the app version, asks for five runtime permissions through
 * WelcomeActivityPermissionsDispatcher, and once they are granted initializes the map, speech,
 * push and share SDKs. initApp then starts a thread running run(), which waits one second, picks
 * the next screen from flags in private storage and finishes this activity. initApp is called only
 * after the permissions are granted, so after a denial this screen stays up with a toast.
 */
package com.evsara.education.guide;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.iflytek.cloud.SpeechUtility;
import com.mob.MobSDK;
import com.evsara.education.BaseActivity;
import com.evsara.education.DBContextApplication;
import com.evsara.education.MainActivity;
import com.evsara.education.R;
import com.evsara.education.user.LoginActivity;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.PushNotificationUtil;
import com.evsara.education.utility.ServiceUtils;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * 启动页
 */
@SuppressWarnings("deprecation")
@RuntimePermissions
public class WelcomeActivity extends BaseActivity implements Runnable {
	private boolean blnFirstOpen = false;
	private TextView tv_version;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_activity);
		setSwipeBackEnable(false);
		initView();
		//申请相关权限
		WelcomeActivityPermissionsDispatcher.initAppWithCheck(this);
	}

	//初始化视图
	public void initView() {
		findViewById(R.id.root_view).setBackgroundResource(R.mipmap.bg_welcome);
		tv_version = (TextView) findViewById(R.id.tv_version);
		// The current version name is formatted into the version_set string resource.
		tv_version.setText(getString(R.string.version_set, ServiceUtils.getCurVersionName(this)));
	}

	/**
	 * This list, the three listener annotations below and PERMISSION_INITAPP in the dispatcher
	 * name the same five permissions; the dispatcher checks its own array.
	 */
	@NeedsPermission({
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO})
	public void initApp() {
		//地图加载初始化
		initMap();
		//语音加载初始化
		initSpeech();
		//极光推送初始化
		initJPush();
		//分享加载初始化
		initShareSDK();
		// run() executes on this new thread, so its one-second sleep does not block the UI thread.
		new Thread(this).start();
	}

	public void run() {
		try {
			Thread.sleep(1000);
			// A missing value counts as "0", i.e. logged out.
			String loginState = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "loginState", "0");// 0：退出登录 1：登录
			//是否首次登录
			blnFirstOpen = "1".equals(getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "blnFirstOpen_" + ServiceUtils.getCurVersionName(getApplication()), "1"));

			// The first launch of a version name always goes to LoginActivity; later launches go
			// to MainActivity only when loginState is "1" (any value other than "0"), otherwise to
			// LoginActivity.
			Intent i = blnFirstOpen ? new Intent(WelcomeActivity.this, LoginActivity.class) : "0".equals(loginState) ? new Intent(WelcomeActivity.this, LoginActivity.class) : new Intent(WelcomeActivity.this, MainActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			// Finishing removes the welcome screen from the back stack, so Back from the next
			// screen does not return here.
			finish();

			// The flag is cleared only after navigating, and its key includes the version name, so
			// each new version name sees one first launch again.
			setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "blnFirstOpen_" + ServiceUtils.getCurVersionName(getApplication()), "0");
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	//请求系统权限
	@OnShowRationale({
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO})
	void showRationaleForApp(PermissionRequest request) {
		// The request's proceed() asks the system again and cancel() shows the denial toast.
		showRationaleDialog("运行APP需授予相关权限", request);
	}

	//授权失败
	@OnPermissionDenied({
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO})
	void showPermissionDenied() {
		makeToast(this, "拒绝授予权限，将无法运行APP", R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
	}

	//拒绝再次接受权限
	@OnNeverAskAgain({
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO})
	void showNeverAskAgain() {
		makeToast(this, "已决绝赋予相关权限，请至设置中打开权限", R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// NOTE: delegate the permission handling to generated method
		WelcomeActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	public void initShareSDK() {
		// The two share keys come from string resources and are tied to the application context.
		MobSDK.init(DBContextApplication.getDBcApplication(), getString(R.string.share_s1), getString(R.string.share_s2));
	}

	//初始化地图参数
	private void initMap() {
		SDKInitializer.initialize(DBContextApplication.getDBcApplication());
	}

	//初始化语音参数
	private void initSpeech() {
		SpeechUtility.createUtility(DBContextApplication.getDBcApplication(), "appid=" + getString(R.string.app_id));
	}

	//初始化消息推送
	private void initJPush() {
		//以设备udid作为推送别名
		String pushAlias = getPrivateXml("Push_alias", "g_code", "0");
		// The device UDID is set as the push alias only when the stored "g_code" value is "0",
		// which is also its default.
		if ("0".equals(pushAlias)) {
			JPushInterface.setAliasAndTags(getApplicationContext(), JPushInterface.getUdid(getApplicationContext()), null, null);
			setPrivateXml("Push_alias", "g_code", "0");
		}
		String pushState = getPrivateXml("Push_state", "g_code", "1");
		// Push is initialized unless "g_code" under "Push_state" was stored as something other
		// than "1"; bell and vibrate default to "1" and are passed as strings to
		// PushNotificationUtil.
		if ("1".equals(pushState)) {
			JPushInterface.init(this);     		// 初始化 JPush
			String pushVibrateState = getPrivateXml("Push_state", "g_vibrate_code", "1");
			String pushBellState = getPrivateXml("Push_state", "g_bell_code", "1");
			PushNotificationUtil.setStyleBasic(this, pushBellState, pushVibrateState);
		}
	}

}
