/*
 * Runs the runtime-permission flow for WelcomeActivity.initApp. initAppWithCheck calls initApp at
 * once when every permission is held, shows the activity's rationale when the platform advises it,
 * or asks the system directly. The activity forwards the system's answer to
 * onRequestPermissionsResult, which calls initApp or one of the activity's denial messages. Every
 * request uses REQUEST_INITAPP, so only that code is handled.
 */
package com.evsara.education.guide;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

@SuppressWarnings("all")
final class WelcomeActivityPermissionsDispatcher {
  private static final int REQUEST_INITAPP = 0;
  /**
   * Must name the same permissions as the annotations on WelcomeActivity, since this array alone
   * is checked and requested.
   */
  private static final String[] PERMISSION_INITAPP = new String[] {"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

  private WelcomeActivityPermissionsDispatcher() {
  }

  static void initAppWithCheck(WelcomeActivity target) {
    // All five must be held; one missing permission sends the whole set through the request path.
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITAPP)) {
      target.initApp();
    } else {
      // PermissionUtils reports true when the platform advises explaining any of the permissions,
      // typically after an earlier refusal.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITAPP)) {
        target.showRationaleForApp(new WelcomeActivityPermissionsDispatcher.InitAppPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_INITAPP, REQUEST_INITAPP);
      }
    }
  }

  static void onRequestPermissionsResult(WelcomeActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_INITAPP:
      // For apps targeting below API 23 the result is judged by checking the permissions
      // themselves rather than grantResults.
      if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_INITAPP)) {
        target.showPermissionDenied();
        return;
      }
        // Every entry in grantResults must be granted; a single refusal goes to the denial
        // branches.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.initApp();
      } else {
        // After a refusal, no rationale means the user chose not to be asked again, so only the
        // settings hint can help.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITAPP)) {
          target.showNeverAskAgain();
        } else {
          target.showPermissionDenied();
        }
      }
        break;
      default:
        break;
    }
  }

  private static final class InitAppPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a pending rationale request does not keep the activity alive; once it is
     * collected, proceed and cancel do nothing.
     */
    private final WeakReference<WelcomeActivity> weakTarget;

    private InitAppPermissionRequest(WelcomeActivity target) {
      this.weakTarget = new WeakReference<WelcomeActivity>(target);
    }

    @Override
    public void proceed() {
      WelcomeActivity target = weakTarget.get();
      if (target == null) return;
      // Uses the same request code, so the answer comes back through onRequestPermissionsResult
      // like a direct request.
      ActivityCompat.requestPermissions(target, PERMISSION_INITAPP, REQUEST_INITAPP);
    }

    @Override
    public void cancel() {
      WelcomeActivity target = weakTarget.get();
      if (target == null) return;
      target.showPermissionDenied();
    }
  }
}
