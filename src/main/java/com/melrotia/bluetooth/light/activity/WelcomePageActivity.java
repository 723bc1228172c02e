/*
 * Splash screen that shows the app version and plays a fade-in then a fade-scale animation. It
 * then checks for a Bluetooth adapter and requests the runtime permissions for the device's
 * Android level. onPermissionResult stores a granted result and opens MainActivity, and finishes
 * the splash either way. The permission sets differ below 31, at 31 and 32, at 33 and up, and on
 * 34. From 33 up an explanatory dialog comes first until one success has been stored.
 */
package com.melrotia.bluetooth.light.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import bluetooth.BluetoothScanner;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BasePermissionActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.util.LightPrefs;
import app.util.UiUtils;

public class WelcomePageActivity extends BasePermissionActivity {


    private View welcomeView;
    private Animation fadeInAnimation;
    private Animation fadeScaleAnimation;


    @Override
    public int getLayoutId() {
        return R.layout.activity_welcome_page;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void initViews() {
        // The label reads "V" plus versionName. On NameNotFoundException it stays visible with
        // whatever text the layout gives it.
        TextView mTextView = findViewById(R.id.tv_welcome_version);
        mTextView.setVisibility(View.VISIBLE);
        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            mTextView.setText("V" + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Hides the navigation and status bars while the splash runs.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);

        welcomeView = findViewById(R.id.welcome_page);
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.guide_welcome_fade_in);
        fadeScaleAnimation = AnimationUtils.loadAnimation(this, R.anim.guide_welcome_fade_scale);
        // For one specific package name the durations are fixed at 1200 ms and 2300 ms instead of
        // the values in the animation resources.
        if (getApplicationInfo().packageName.equals("com.affinity.topband.Fidelux.Litetronics.light3")) {
            fadeInAnimation.setDuration(1200);
            fadeScaleAnimation.setDuration(2300);
        }
        // The listeners are attached after this call. The animation only advances on later frames,
        // so its end event still reaches them.
        welcomeView.startAnimation(fadeInAnimation);
        setupAnimationListeners();
        hideHiddenApiWarning();

    }

    /**
     * Two reflective steps, each in its own try so a failure in the first does not skip the
     * second. The first makes a constructor of PackageParser$Package accessible. The second reads
     * the current ActivityThread and sets its mHiddenApiWarningShown field to true, marking the
     * hidden API warning as already shown. Any exception is only printed.
     */
    private void hideHiddenApiWarning() {
        //注意try—catch，如果机型有一点不同，就会发生找不到响应方法的错误
        try {
            Class<?> packageParser = Class.forName("android.content.pm.PackageParser$Package");
            Constructor<?> constructor = packageParser.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // mark the hidden API warning as already shown
        try {
            Class<?> aClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = aClass.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            Object activityThread = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = aClass.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Below 31 the level-30 set is requested, and at 31 and 32 the level-31 set. At 33 and up with
     * a stored success, the 33 set is requested. Without one, a dialog is shown first: its first
     * listener requests the 331 set, and its second requests the 34 set on exactly API 34 and the
     * 33 set otherwise. Example: on API 35 with nothing stored, the second listener requests the
     * 33 set.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= 31) {
            if (Build.VERSION.SDK_INT >= 33) {
                if (!LightPrefs.getPermissionResult()) {
                    showOptionDialog(UiUtils.getAppString(R.string.prompt),
                            UiUtils.getAppString(R.string.app_name) + UiUtils.getAppString(R.string.location_permission_tips),
                            UiUtils.getAppString(R.string.no), UiUtils.getAppString(R.string.I_know), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    requestAppPermissions(getPermissionsForApi(331));
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (Build.VERSION.SDK_INT == 34) {
                                        requestAppPermissions(getPermissionsForApi(34));
                                    } else {
                                        requestAppPermissions(getPermissionsForApi(33));
                                    }
                                }
                            });
                } else {
                    requestAppPermissions(getPermissionsForApi(33));
                }
            } else {
                requestAppPermissions(getPermissionsForApi(31));
            }
        } else {
            requestAppPermissions(getPermissionsForApi(30));
        }
    }

    /**
     * When the fade-in ends, the fade-scale animation is started. When that ends, a device with
     * no Bluetooth adapter gets a toast and the screen finishes; otherwise the permission check follows.
     */
    private void setupAnimationListeners() {
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                welcomeView.startAnimation(fadeScaleAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fadeScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A device with no Bluetooth adapter gets a toast and the screen closes before any
                // permission is requested.
                if (!BluetoothScanner.getInstance().hasAdapter(getApplicationContext())) {
                    showToastMessage(UiUtils.getAppString(R.string.not_support_ble));
                    finish();
                    return;
                }
                checkPermissions();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * apiLev selects a set and is not only an SDK level: 331 picks media and Bluetooth permissions
     * without location. Each branch from 31 up also needs the running SDK to be at least that
     * level, otherwise the array stays empty. Any value with no branch, such as 32, also gives an
     * empty array. Example: 34 on an API 33 device returns an empty array.
     */
    private String[] getPermissionsForApi(int apiLev) {
        String[] permissionMissing = new String[]{};
        if (apiLev < 31) {
            // Below 31, only storage write and fine location are needed.
            permissionMissing = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION};
        } else if (apiLev == 31) {
            if (Build.VERSION.SDK_INT >= 31) {
                permissionMissing = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADVERTISE
                };
            }
        } else if (apiLev == 33) {
            if (Build.VERSION.SDK_INT >= 33) {
                permissionMissing = new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADVERTISE,
                };
            }
        } else if (apiLev == 331) {
            if (Build.VERSION.SDK_INT >= 33) {
                permissionMissing = new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADVERTISE,
                };
            }
        } else if (apiLev == 34) {
            if (Build.VERSION.SDK_INT >= 34) {
                permissionMissing = new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADVERTISE,
                };
            }
        }
        return permissionMissing;
    }


    @Override
    public void onPermissionResult(boolean success) {
        // Storing success lets later launches on API 33 and up skip the dialog. On failure the
        // splash only finishes, and the main screen is not opened.
        if (success) {
            LightPrefs.setPermissionResult(true);
            navigateTo(MainActivity.class);
        }
        finish();
    }

    @Override
    public void onBackPressed() {

        // Goes to the home screen without finishing this activity. super is not called, so the
        // default back handling does not run.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //handle the animation remain when back
        welcomeView.clearAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
