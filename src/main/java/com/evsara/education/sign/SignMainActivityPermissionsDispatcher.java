/*
 * Gates map-service startup behind the two location permissions. initMapServiceWithCheck runs
 * initMapService at once when both permissions are held; otherwise it shows the activity's
 * rationale or asks the system directly. The activity must forward its permission result to
 * onRequestPermissionsResult, which starts the service only when the answer grants them. Request
 * code 1 ties the request and the result together.
 */
package com.evsara.education.sign;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SignMainActivityPermissionsDispatcher {
  private static final int REQUEST_INITMAPSERVICE = 1;

  private static final String[] PERMISSION_INITMAPSERVICE = new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

  private SignMainActivityPermissionsDispatcher() {
  }

  static void initMapServiceWithCheck(SignMainActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITMAPSERVICE)) {
      target.initMapService();
    } else {
      // A rationale is offered only when the system reports one should be shown; its
      // PermissionRequest re-issues this same request when the user proceeds.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_INITMAPSERVICE)) {
        target.showRationaleForLocation(new InitMapServicePermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_INITMAPSERVICE, REQUEST_INITMAPSERVICE);
      }
    }
  }

  static void onRequestPermissionsResult(SignMainActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_INITMAPSERVICE:
        // Below target SDK 23 the grant array alone is not trusted: the permissions are checked
        // again, and if they are still missing the service is not started even when every result
        // reads granted.
        if (!(PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_INITMAPSERVICE)) && PermissionUtils.verifyPermissions(grantResults)) {
          target.initMapService();
        }
        break;
      default:
        break;
    }
  }

  private static final class InitMapServicePermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a pending rationale does not keep the activity alive; if the activity has
     * been collected, proceed does nothing.
     */
    private final WeakReference<SignMainActivity> weakTarget;

    private InitMapServicePermissionRequest(SignMainActivity target) {
      this.weakTarget = new WeakReference<SignMainActivity>(target);
    }

    @Override
    public void proceed() {
      SignMainActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_INITMAPSERVICE, REQUEST_INITMAPSERVICE);
    }

    /**
     * Declining the rationale leaves the map service unstarted, and nothing is called back.
     */
    @Override
    public void cancel() {
    }
  }
}
