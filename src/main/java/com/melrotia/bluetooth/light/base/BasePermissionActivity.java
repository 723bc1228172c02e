/*
 * Asks for Android runtime permissions on behalf of subclasses and reports the outcome through the
 * abstract onPermissionResult. requestAppPermissions drops permissions already granted; with none
 * left it reports true at once, otherwise it requests the rest with request code 0. If the system
 * flags any of them for a rationale, a blocking dialog explains them first and the request goes
 * out from its button. onRequestPermissionsResult handles code 0: it reports true unless a denied
 * permission is one of the kinds it names, in which case a dialog lists them and false is reported
 * when it is closed.
 */
package com.melrotia.bluetooth.light.base;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

import app.util.UiUtils;
import app.util.LightPrefs;

import com.Xone.bluetooth.light.R;

import java.util.ArrayList;
import java.util.List;

/**
 * runtime permission requests
 */
public abstract class BasePermissionActivity extends BaseActivity {

    /***
     * onPermissionsResult,callback result
     * @param hasPermission
     */
    public abstract void onPermissionResult(boolean hasPermission);

    /**
     * Neither the back key nor a touch outside closes this dialog, so its single button, running
     * the given listener, is the only way to leave it.
     */
    private void showPermissionDialog(String permissionInfo, String buttonText, DialogInterface.OnClickListener listener) {
        final Dialog alertDialog = new AlertDialog.Builder(this).
                setTitle(UiUtils.getAppString(R.string.prompt)).
                setMessage(permissionInfo).
                setPositiveButton(buttonText, listener).
                create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    protected void requestAppPermissions(final String[] requestPermissions) {
        //permission to request
        List<String> permissions = new ArrayList<>();
        // Keeps only permissions not yet granted; asking for CAMERA and BLUETOOTH_SCAN while
        // CAMERA is already held leaves just BLUETOOTH_SCAN.
        for (String requestPermission : requestPermissions) {
            if (ContextCompat.checkSelfPermission(this, requestPermission) !=
                    PackageManager.PERMISSION_GRANTED) {
                permissions.add(requestPermission);
            }
        }
        if (permissions.size() > 0) {
            StringBuilder hintBuilder = new StringBuilder();
            hintBuilder.append(UiUtils.getAppString(R.string.need_permission_tip));
            boolean needDialog = false;
            boolean permissionTag = false;
            boolean locationTag = false;
            for (int i = 0; i < permissions.size(); i++) {
                // Only permissions the system flags for a rationale (usually ones denied earlier
                // but not permanently) add to the hint and make the dialog appear.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions.get(i))) {
                    switch (permissions.get(i)) {
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        case Manifest.permission.READ_MEDIA_IMAGES:
                        case Manifest.permission.READ_MEDIA_VIDEO:
                        case Manifest.permission.READ_MEDIA_AUDIO:
                            // The flag names the storage and media kinds once, even when several
                            // of them are requested together.
                            if (!permissionTag) {
                                hintBuilder.append(UiUtils.getAppString(R.string.write_permission)).append("、");
                                permissionTag = true;
                                needDialog = true;
                            }
                            break;
                        case Manifest.permission.ACCESS_FINE_LOCATION:
                        case Manifest.permission.ACCESS_COARSE_LOCATION:
                        case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                            // Location kinds are named once; the first one found also stores a
                            // false permission result through LightPrefs.
                            if (!locationTag) {
                                hintBuilder.append(UiUtils.getAppString(R.string.location_permission)).append("、");
                                locationTag = true;
                                needDialog = true;
                                LightPrefs.setPermissionResult(false);
                            }
                            break;
                        // Camera and the Bluetooth kinds have no flag, so each is named every time
                        // it appears.
                        case Manifest.permission.CAMERA:
                            hintBuilder.append(UiUtils.getAppString(R.string.camera_permission)).append("、");
                            needDialog = true;
                            break;
                        case Manifest.permission.BLUETOOTH_ADVERTISE:
                            hintBuilder.append(UiUtils.getAppString(R.string.bluetooth_advertise)).append("、");
                            needDialog = true;
                            break;
                        case Manifest.permission.BLUETOOTH_CONNECT:
                            hintBuilder.append(UiUtils.getAppString(R.string.bluetooth_connect)).append("、");
                            needDialog = true;
                            break;
                        case Manifest.permission.BLUETOOTH_SCAN:
                            hintBuilder.append(UiUtils.getAppString(R.string.bluetooth_scan)).append("、");
                            needDialog = true;
                            break;
                        // A permission without its own case still makes the dialog appear but adds
                        // no name to the hint.
                        default:
                            needDialog = true;
                            break;
                    }
                }
            }
            String[] permissionArray = permissions.toArray(new String[permissions.size()]);
            // With no rationale flag the system request goes out at once; with one, it waits until
            // the user taps the dialog's button.
            if (needDialog) {
                showPermissionDialog(hintBuilder.toString(), UiUtils.getAppString(R.string.apply_permission),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Request code 0 is the only code onRequestPermissionsResult
                                // handles itself.
                                ActivityCompat.requestPermissions(BasePermissionActivity.this, permissionArray, 0);
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, permissionArray, 0);
            }
        } else {
            // Nothing left to ask: success is reported at once, before requestAppPermissions
            // returns.
            onPermissionResult(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Any other request code goes to the superclass unchanged.
        if (requestCode == 0) {
            StringBuilder messageBuilder = new StringBuilder();
            // success turns false only when a denied permission matches one of the named kinds
            // below; denials of other permissions leave it true.
            boolean success = true;
            messageBuilder.append(UiUtils.getAppString(R.string.set_permission_tip));
            boolean reportLocation = false;
            boolean reportStorage = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // The separator goes in before each denial after the first named one, even one
                    // that adds no name. Denied storage, media images and camera build storage,
                    // separator, separator, camera, which the replaceAll below turns into storage,
                    // separator, camera.
                    if (!success)
                        messageBuilder.append("、");
                    switch (permissions[i]) {
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        case Manifest.permission.READ_MEDIA_IMAGES:
                        case Manifest.permission.READ_MEDIA_AUDIO:
                        case Manifest.permission.READ_MEDIA_VIDEO:
                            if (!reportStorage) {
                                messageBuilder.append(UiUtils.getAppString(R.string.write_permission));
                                reportStorage = true;
                                success = false;
                            }
                            break;
                        case Manifest.permission.ACCESS_FINE_LOCATION:
                        case Manifest.permission.ACCESS_COARSE_LOCATION:
                        case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                            if (!reportLocation) {
                                messageBuilder.append(UiUtils.getAppString(R.string.location_permission));
                                success = false;
                                reportLocation = true;
                                // Stores the location denial through LightPrefs, as the rationale
                                // path in requestAppPermissions does.
                                LightPrefs.setPermissionResult(false);
                            }
                            break;
                        case Manifest.permission.CAMERA:
                            messageBuilder.append(UiUtils.getAppString(R.string.camera_permission));
                            success = false;
                            break;
                        case Manifest.permission.BLUETOOTH_CONNECT:
                            messageBuilder.append(UiUtils.getAppString(R.string.bluetooth_connect));
                            success = false;
                            break;
                        case Manifest.permission.BLUETOOTH_ADVERTISE:
                            messageBuilder.append(UiUtils.getAppString(R.string.bluetooth_advertise));
                            success = false;
                            break;
                        case Manifest.permission.BLUETOOTH_SCAN:
                            messageBuilder.append(UiUtils.getAppString(R.string.bluetooth_scan));
                            success = false;
                            break;
                        // READ_PHONE_STATE is named here although the rationale hint in
                        // requestAppPermissions has no case for it.
                        case android.Manifest.permission.READ_PHONE_STATE:
                            messageBuilder.append(UiUtils.getAppString(R.string.phone_state_permission));
                            success = false;
                            break;
                        // A denied permission of an unnamed kind leaves success unchanged and adds
                        // no name.
                        default:
                            break;
                    }
                }
            }
            if (success) {
                onPermissionResult(true);
            } else {
                // a permission of a kind already named adds a separator only: one between names
                showPermissionDialog(messageBuilder.toString().replaceAll("、+", "、"), UiUtils.getAppString(R.string.I_know), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The false result is reported only after the user closes the dialog, not
                        // when the denial arrives.
                        onPermissionResult(false);
                    }
                });
            }
        } else {
            // Request codes other than 0 are left to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
