/*
 * Gates three TopicAddActivity actions behind runtime permissions: location, audio recording and
 * camera. Each WithCheck method runs its action at once when every permission in its group is
 * already held. Otherwise it either hands the activity a request object so the activity can show a
 * rationale, or asks the system directly. The request codes link a later system result back to its
 * action in onRequestPermissionsResult, which runs the action only when the grants succeeded. The
 * three request classes keep the activity behind a weak reference and ask the system again when
 * proceed is called.
 */
package com.evsara.education.topic;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class TopicAddActivityPermissionsDispatcher {
    /**
     * Each request code is distinct so onRequestPermissionsResult can tell which action a result
     * belongs to. The matching request class reuses the same code in proceed.
     */
    private static final int REQUEST_GETLOCATION = 2;
    /**
     * Both location permissions are checked and requested together, and getLocation runs only when
     * all of them are held.
     */
    private static final String[] PERMISSION_GETLOCATION = new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
    private static final int REQUEST_GETVOICE = 3;
    private static final String[] PERMISSION_GETVOICE = new String[] {"android.permission.RECORD_AUDIO"};
    private static final int REQUEST_DIALOGIMGADDCLICK = 4;
    private static final String[] PERMISSION_DIALOGIMGADDCLICK = new String[] {"android.permission.CAMERA"};

    /**
     * Not instantiable; only the static methods are used.
     */
    private TopicAddActivityPermissionsDispatcher() {
    }

    /**
     * There are three outcomes. If the permissions are granted, the action runs now. If the system
     * advises explaining first, the activity shows its rationale with a request it can proceed.
     * Otherwise the system dialog is requested and the action waits for
     * onRequestPermissionsResult.
     */
    static void getLocationWithCheck(TopicAddActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GETLOCATION)) {
            target.getLocation();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETLOCATION)) {
            target.showRationaleForLocation(new TopicAddActivityPermissionsDispatcher.GetLocationPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_GETLOCATION, REQUEST_GETLOCATION);
        }
    }

    static void getVoiceWithCheck(TopicAddActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GETVOICE)) {
            target.getVoice();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETVOICE)) {
            target.showRationaleForAudio(new TopicAddActivityPermissionsDispatcher.GetVoicePermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_GETVOICE, REQUEST_GETVOICE);
        }
    }

    static void dialogImgAddClickWithCheck(TopicAddActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_DIALOGIMGADDCLICK)) {
            target.dialogImgAddClick();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DIALOGIMGADDCLICK)) {
            target.showRationaleForCamera(new TopicAddActivityPermissionsDispatcher.DialogImgAddClickPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_DIALOGIMGADDCLICK, REQUEST_DIALOGIMGADDCLICK);
        }
    }

    /**
     * Routes a permission result by its request code. An unknown code reaches default and does
     * nothing. A denied result leaves the action unrun and shows no message.
     */
    static void onRequestPermissionsResult(TopicAddActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GETLOCATION:
                // When the app targets an SDK below 23, the grant results are not relied on alone,
                // so the permission is also checked directly before getLocation runs.
                if ((PermissionUtils.getTargetSdkVersion(target) >= 23 || PermissionUtils.hasSelfPermissions(target, PERMISSION_GETLOCATION)) && PermissionUtils.verifyPermissions(grantResults)) {
                    target.getLocation();
                }
                break;
            case REQUEST_GETVOICE:
                if ((PermissionUtils.getTargetSdkVersion(target) >= 23 || PermissionUtils.hasSelfPermissions(target, PERMISSION_GETVOICE)) && PermissionUtils.verifyPermissions(grantResults)) {
                    target.getVoice();
                }
                break;
            case REQUEST_DIALOGIMGADDCLICK:
                if ((PermissionUtils.getTargetSdkVersion(target) >= 23 || PermissionUtils.hasSelfPermissions(target, PERMISSION_DIALOGIMGADDCLICK)) && PermissionUtils.verifyPermissions(grantResults)) {
                    target.dialogImgAddClick();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passed to the activity's rationale. Holding the activity weakly stops a pending rationale
     * from keeping a finished activity in memory.
     */
    private static final class GetLocationPermissionRequest implements PermissionRequest {
        private final WeakReference<TopicAddActivity> weakTarget;

        private GetLocationPermissionRequest(TopicAddActivity target) {
            this.weakTarget = new WeakReference<TopicAddActivity>(target);
        }

        @Override
        public void proceed() {
            TopicAddActivity target = this.weakTarget.get();
            // If the activity has already been collected, there is nothing to ask on behalf of, so
            // the request is dropped.
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_GETLOCATION, REQUEST_GETLOCATION);
        }

        /**
         * Cancelling takes no action, so getLocation is simply never called.
         */
        @Override
        public void cancel() {
        }
    }

    /**
     * Same pattern as the location request, for RECORD_AUDIO and REQUEST_GETVOICE.
     */
    private static final class GetVoicePermissionRequest implements PermissionRequest {
        private final WeakReference<TopicAddActivity> weakTarget;

        private GetVoicePermissionRequest(TopicAddActivity target) {
            this.weakTarget = new WeakReference<TopicAddActivity>(target);
        }

        @Override
        public void proceed() {
            TopicAddActivity target = this.weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_GETVOICE, REQUEST_GETVOICE);
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * Same pattern again, for CAMERA and REQUEST_DIALOGIMGADDCLICK.
     */
    private static final class DialogImgAddClickPermissionRequest implements PermissionRequest {
        private final WeakReference<TopicAddActivity> weakTarget;

        private DialogImgAddClickPermissionRequest(TopicAddActivity target) {
            this.weakTarget = new WeakReference<TopicAddActivity>(target);
        }

        @Override
        public void proceed() {
            TopicAddActivity target = this.weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_DIALOGIMGADDCLICK, REQUEST_DIALOGIMGADDCLICK);
        }

        @Override
        public void cancel() {
        }
    }
}
