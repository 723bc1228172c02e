/*
 * Sets a group's minimum brightness with a SeekArc and previews it as a gray circle. When the user
 * changes the arc after onResume, the brightness is sent to the group live. Save first checks the
 * connection and the permission, then runs a lamp data sync. Whether the sync succeeds or fails,
 * it stores the minimum brightness on the group, sends a command, and leaves the screen. With
 * isAdd set, back is ignored and leaving returns to MainActivity instead of finishing.
 */
package com.melrotia.bluetooth.light.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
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
import com.melrotia.bluetooth.light.widget.SeekArc;

import io.reactivex.disposables.Disposable;

import app.callback.ResultCallback;
import app.util.ActivityStack;
import app.util.LampDataSync;
import app.util.LightCommands;
import app.util.RxTimers;
import app.util.SendCommandTimer;
import app.util.UiUtils;

import rx.SimpleObserver;

public class OldLinkageSettingActivity extends BaseActivity implements SeekArc.OnSeekArcChangeListener {

    private CircleView colorFragment; //just be show
    private SeekArc seekArc;
    private RelativeLayout dimmingLayout;
    private TextView brightnessText;
    private Group group;
    private Button saveButton;

    /**
     * Becomes true in the first onResume and stays true, so changes made during loadData send
     * nothing.
     */
    private boolean isResumed = false;
    private boolean isAdd;


    public static void start(final Activity act, int groupId, boolean isAdd) {
        Intent intent = new Intent(act, OldLinkageSettingActivity.class);
        intent.putExtra("group_address", groupId);
        intent.putExtra("group_is_add", isAdd);
        act.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_old_linkage_setting;
    }

    @Override
    public void loadData() {
        super.loadData();
        isAdd = getIntent().getBooleanExtra("group_is_add", false);
        // Reads the extras bundle directly, so the activity expects to be started through start().
        int groupAddress = getIntent().getExtras().getInt("group_address");
        // Back stays hidden in add mode, because that flow must end by saving.
        backButton.setVisibility(isAdd ? View.GONE : View.VISIBLE);
        group = Groups.getGroupByAddress(groupAddress);
        if (group != null) {
            dimmingLayout.setVisibility(View.VISIBLE);
            saveButton.setText(UiUtils.getAppString(R.string.save_min_level));
            // Setting the progress here runs before isResumed is set, so any resulting callback
            // only updates the preview.
            seekArc.setProgress(group.getMinBrightness());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                onSaveClick();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (isAdd) {
            //dont back
        } else {
            super.onBackPressed();

        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
        saveButton.setOnClickListener(this);
        seekArc.setOnSeekArcChangeListener(this);


    }


    @Override
    public void initViews() {
        backButton.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);
        titleTextView.setText(UiUtils.getString2(this, R.string.linkage_setting));
        colorFragment = (CircleView) findViewById(R.id.light_selected_color);
        seekArc = (SeekArc) findViewById(R.id.seekArc);
        brightnessText = (TextView) findViewById(R.id.single_light_bri);
        saveButton = (Button) findViewById(R.id.btn_save);

        dimmingLayout = (RelativeLayout) findViewById(R.id.rl_dimming);
    }

    @Override
    public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
        // The label shows the raw progress followed by a percent sign, for example 40 gives "40%".
        brightnessText.setText(String.format("%d%%", progress));
        applyBrightness(progress, fromUser);


    }

    @Override
    public void onStartTrackingTouch(SeekArc seekArc) {

    }

    @Override
    public void onStopTrackingTouch(SeekArc seekArc) {
        // Passes true as the extra argument, which becomes onlyUI in applyBrightness.
        applyBrightness(seekArc.getProgress(), true, true);

    }

    /**
     * The circle colour is always updated. A command is sent only after resume, for user changes,
     * and when a group exists. Brightness 0 marks the group as unselected and any other value
     * marks it selected.
     */
    private void applyBrightness(int brightness, boolean fromUser, boolean... val_from_params) {
        int color = UiUtils.getGrayColorByPercent(brightness);
        colorFragment.setCircleColor(color);
        if (isResumed) {
            if (fromUser && group != null) {
                if (brightness == 0) {
                    group.setSelected(false);
                } else {
                    group.setSelected(true);
                }
                // onlyUI is the first extra argument when one is given and false otherwise.
                // Dragging therefore passes false, and releasing passes true.
                boolean onlyUI = val_from_params != null && val_from_params.length != 0 ? val_from_params[0] : false;
                int progress = brightness;
                LightCommands.sendRawParams(group.getGroupAddress(), progress, 0, 1, onlyUI);
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Cancels the timer that SendCommandTimer calls timer3 when the screen leaves the
        // foreground.
        SendCommandTimer.getInstance().cancelTimer3();
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    /**
     * 保存当前群组的亮度
     */
    private void onSaveClick() {

        // Without a connection, the dialog's button leaves the screen the same way a finished save
        // does.
        if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
            showOptionDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.login_failed),
                    null, UiUtils.getAppString(R.string.I_know),
                    null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isAdd) {
                                ActivityStack.getInstance().returnTo(MainActivity.class);
                            } else {
                                OldLinkageSettingActivity.this.finish();
                            }
                        }
                    });
            return;
        }
        if (!Pins.getInstance().isHighPermission()) {
            showPermissionDeniedDialog();
        } else {
            // Both the success and the error callback save, so a failed sync does not block
            // storing the value.
            LampDataSync.startSync(this, new ResultCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    saveMinBrightness();
                }

                @Override
                public void onError(String msg, Exception e) {
                    saveMinBrightness();
                }
            });
        }

    }

    private void saveMinBrightness() {
        if (group == null) {
            return;
        }
        // The model takes the arc's current progress before the command is sent.
        group.setMinBrightness(seekArc.getProgress());
        int groupAddress = group.getGroupAddress();
        RxTimers.retryWithDefaults(1).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Long value) {
                byte flag = (byte) 1;
                byte id = (byte) 2;
                // The parameter bytes are built from a flag byte and an id byte, and sent with
                // opcode 0xf8 to the group address.
                byte[] params = new byte[]{(byte) 0x01,
                        id,
                        flag,
                        (byte) 0x00};
                TelinkLightService.getInstance().sendCommand((byte) 0xf8, groupAddress, params);
            }

            @Override
            public void onError(Throwable e) {

                // Error and completion both dismiss the loading dialog and navigate the same way,
                // so the screen closes either way.
                dismissLoadingDialog();
                if (isAdd) {
                    ActivityStack.getInstance().returnTo(MainActivity.class);
                } else {
                    OldLinkageSettingActivity.this.finish();
                }

            }

            @Override
            public void onComplete() {

                dismissLoadingDialog();
                if (isAdd) {
                    ActivityStack.getInstance().returnTo(MainActivity.class);
                } else {
                    OldLinkageSettingActivity.this.finish();
                }

            }
        });

    }

}
