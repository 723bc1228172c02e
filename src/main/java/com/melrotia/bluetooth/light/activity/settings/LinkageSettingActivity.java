/*
 * Lets the user choose a group's minimum brightness level and save it to the devices. loadData
 * finds the group from the intent's address and seeds the picker with the stored minimum, and each
 * picker change sends that level to the group straight away. The save button checks for a
 * connected device and high permission and runs LampDataSync. saveMinLevel then stores the value
 * on the group and sends it in a 0xF8 command before leaving. In add mode the back button is
 * hidden, back presses are ignored, and leaving returns to MainActivity instead of finishing.
 */
package com.melrotia.bluetooth.light.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.CircleView;
import com.melrotia.bluetooth.light.widget.NumberPickerView;
import com.melrotia.bluetooth.light.widget.SeekArc;

import io.reactivex.disposables.Disposable;

import app.callback.ResultCallback;
import rx.SimpleObserver;
import app.util.ActivityStack;
import app.util.LampDataSync;
import app.util.LightCommands;
import app.util.RxTimers;
import app.util.SendCommandTimer;
import app.util.UiUtils;

public class LinkageSettingActivity extends BaseActivity implements SeekArc.OnSeekArcChangeListener {
    private CircleView circleView;
    private TextView valueText;
    private Button saveButton;
    private NumberPickerView minLevelPicker;
    /**
     * True when the screen is opened while a group is being added; it decides how every exit path
     * leaves.
     */
    private boolean isAddMode;
    private Group group;
    private boolean resumed = false;

    @Override
    public void loadData() {
        super.loadData();
        isAddMode = getIntent().getBooleanExtra("group_is_add", false);
        // With no group_address extra this reads 0, and getGroupByAddress decides what that finds.
        int groupAddress = getIntent().getExtras().getInt("group_address");
        backButton.setVisibility(isAddMode ? View.GONE : View.VISIBLE);
        group = Groups.getGroupByAddress(groupAddress);
        if (group != null) {

            saveButton.setText(UiUtils.getAppString(R.string.save_min_level));

            int minLevel = group.getMinBrightness();
            // A stored minimum of 0 is shown as 100, the top of the picker's range.
            if (minLevel == 0) {
                minLevel = 100;
            }
            minLevelPicker.setValue(minLevel);

        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
        saveButton.setOnClickListener(this);

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_linkage_setting;
    }


    @Override
    public void initViews() {
        backButton.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);
        titleTextView.setText(UiUtils.getString2(this, R.string.linkage_setting));
        saveButton = findViewById(R.id.btn_save);
        minLevelPicker = findViewById(R.id.picker_minlevel);
        setupMinLevelPicker();
    }

    /**
     * The picker allows values 1 to 100, and each change sends that level to the group at once.
     * Changes are ignored while no group is loaded.
     */
    void setupMinLevelPicker() {
        minLevelPicker.setMinValue(1);
        minLevelPicker.setMaxValue(100);
        minLevelPicker.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                if (group == null) {
                    return;
                }
                LightCommands.sendRawParams(group.getGroupAddress(), newVal, 0, 1, true);

            }
        });
    }

    @Override
    public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {

        valueText.setText(String.format("%d%%", progress));

        applyBrightness(progress, fromUser, false);
    }

    @Override
    public void onStartTrackingTouch(SeekArc seekArc) {

    }

    @Override
    public void onStopTrackingTouch(SeekArc seekArc) {
        applyBrightness(seekArc.getProgress(), true, true);
    }

    @Override
    public void onBackPressed() {
        if (!isAddMode) {
            super.onBackPressed();
        }
    }

    public static void start(Activity activity, int groupAddress, boolean isAdd) {
        Intent intent = new Intent(activity, LinkageSettingActivity.class);
        intent.putExtra("group_address", groupAddress);
        intent.putExtra("group_is_add", isAdd);
        activity.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_save) {
            onSaveClicked();
        }
    }

    private void onSaveClicked() {
        // Without a connected device nothing is saved; the dialog's button leaves the screen the
        // same way a finished save does.
        if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
            showOptionDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.login_failed), null,
                    UiUtils.getAppString(R.string.I_know), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isAddMode) {
                                ActivityStack.getInstance().returnTo(MainActivity.class);
                            } else {
                                finish();
                            }
                        }
                    });
            return;
        }
        if (Pins.getInstance().isHighPermission()) {
            // The minimum level is saved whether the sync succeeds or fails.
            LampDataSync.startSync(this, new ResultCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    saveMinLevel();
                }

                @Override
                public void onError(String code, Exception e) {
                    saveMinLevel();
                }
            });

        } else {
            showPermissionDeniedDialog();
        }
    }

    /**
     * isDry is an optional flag; when it is left out it counts as false. onProgressChanged passes
     * false and onStopTrackingTouch passes true. Commands go out only once the screen has resumed
     * and only for user changes. A level of 0 deselects the group, and any other level selects it.
     */
    private void applyBrightness(int pos, boolean fromUser, boolean... isDry) {
        int color = UiUtils.getGrayColorByPercent(pos);
        circleView.setCircleColor(color);
        if (resumed && fromUser) {
            if (pos == 0) {
                group.setSelected(false);
            } else {
                group.setSelected(true);
            }
            boolean b = isDry != null && isDry.length != 0 && isDry[0];
            LightCommands.sendRawParams(group.getGroupAddress(), pos, 0, 1, b);
        }
    }

    private void saveMinLevel() {
        if (group == null) {
            dismissLoadingDialog();
            return;
        }
        int groupAddress = group.getGroupAddress();
        final byte[] params = new byte[5];
        params[0] = 0x01;
        params[1] = 0x02;
        params[2] = 0x01;
        params[3] = 0x00;
        // Picker values run from 1 to 100, so they fit in a signed byte (at most 127) without
        // wrapping.
        byte minLevel = (byte) minLevelPicker.getValue();
        // The group keeps the new minimum locally even if sending the command later fails.
        group.setMinBrightness(minLevel);
        params[4] = minLevel;
        // Each emission sends the 0xF8 command again. Completion and error both close the loading
        // dialog and leave the screen the same way.
        RxTimers.retryWithDefaults(1).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Long s) {
                TelinkLightService.getInstance().sendCommand((byte) 0xF8, groupAddress, params);
            }

            @Override
            public void onError(Throwable e) {
                dismissLoadingDialog();
                if (isAddMode) {
                    ActivityStack.getInstance().returnTo(MainActivity.class);
                } else {
                    finish();
                }
            }

            @Override
            public void onComplete() {
                dismissLoadingDialog();
                if (isAddMode) {
                    ActivityStack.getInstance().returnTo(MainActivity.class);
                } else {
                    finish();
                }
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
        // The shared SendCommandTimer's timer3 is cancelled each time this screen pauses.
        SendCommandTimer.getInstance().cancelTimer3();
    }

    @Override
    public void onResume() {
        super.onResume();
        // applyBrightness sends commands only after this flag is set here.
        resumed = true;

    }
}
