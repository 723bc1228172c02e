/*
 * Edits two actions stored on one light, an off action and a resume action, each aimed at a group
 * or a scene with a brightness, plus a repeat value; it sends them to the device and then saves
 * them. initViews finds the light from the "deviceId" extra, binds the views and registers the
 * chooser launcher. loadData needs those views: it copies the light's values into the fields,
 * fills in defaults and sets the radios, names and pickers. Radio changes and clicks set the
 * object, type and chooserTag, and taps on a group or scene name open OperationChooseActivity,
 * whose result writes the chosen ID and a brightness back into the shared fields. Confirm reads
 * the pickers, checks the connection and permission, and calls sendConfig, which packs the fields
 * into a nine-byte payload and sends it on each tick of a timer sequence. When the sequence
 * completes, saveLight copies the fields onto the light and syncs it, closing the screen on
 * success.
 */
package com.melrotia.bluetooth.light.activity.devices;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.callback.ResultCallback;
import rx.SimpleObserver;
import app.util.LampDataSync;
import app.util.LogHelper;
import app.util.PinQrCode;
import app.util.UiUtils;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import io.reactivex.disposables.Disposable;

import app.util.RxTimers;

/**
 * The fields below are the single working copy of the settings: loadData fills them, the radio,
 * click and chooser handlers change them, and sendConfig and saveLight read them. onClick
 * overrides the base activity's click handler and serves every view that initListeners registers.
 */
public class UL924SetActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private TextView nameText;
    private RadioGroup operationGroup;
    private RadioGroup resumeOperationGroup;
    private RadioButton offSceneRadio;
    private RadioButton offGroupRadio;
    private RadioButton onNoneRadio;
    private RadioButton onSceneRadio;
    private RadioButton onGroupRadio;

    private LinearLayout offGroupLayout;
    private LinearLayout offSceneLayout;
    private LinearLayout onGroupLayout;
    private LinearLayout onSceneLayout;
    private TextView offGroupNameText;
    private TextView offSceneNameText;
    private TextView onGroupNameText;
    private TextView onSceneNameText;

    private NumberPickerView offBrightnessPicker;
    private NumberPickerView intervalPicker;
    private NumberPickerView onBrightnessPicker;
    private String selectedOffGroupName;
    private String selectedOffSceneName;
    private String selectedOnGroupName;
    private String selectedOnSceneName;

    private Light light;
    /**
     * Which field the chooser serves: 1 off group, 2 off scene, 3 resume group, 4 resume scene, 0
     * for no resume action. The name taps set it and pass it to the chooser as the "tag" extra,
     * and the result's own "tag" decides which fields it updates.
     */
    private int chooserTag = 1;
    /**
     * Off target ID, a group or scene ID from the chooser or the stored light. loadData also puts
     * 0x7fff here when the light stores 0, so the off action never starts with ID 0.
     */
    private int offActionId = 0x7fff;
    private int onActionId = 0;
    /**
     * Brightness as saved: the picker value minus one, times ten, so 0 to 100 in steps of 10, or
     * 111 when the picker is at 0. loadData and the confirm branch both apply this mapping.
     */
    private int offBrightness = 100;
    /**
     * Repeat value, taken from the interval picker on confirm (range 1 to 59) and sent as byte 5
     * of the payload; defaults to 5, and loadData also uses 5 when the light stores 0.
     */
    private int repeat = 5;
    private int onBrightness = 0;
    /**
     * Object and type codes: 2 means group, 3 means scene and 0 means no resume action.
     * onCheckedChanged sets object and type together, while the radio clicks in onClick change
     * only the type.
     */
    private int offObject = 2;
    private int onObject = 0;
    private int offType = 2;
    private int onType = 0;
    /**
     * Launches OperationChooseActivity; the result handler registered in initViews receives the
     * chosen name and ID.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher;

    /**
     * Repeats the connection and permission checks made in onClick, now after the commands have
     * gone out. Each early return closes the loading dialog itself, because that dialog stays open
     * until one of these exits or a sync callback runs.
     */
    private void saveLight() {
        if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
            showInfoDialog(
                    UiUtils.getString2(this, R.string.prompt),
                    UiUtils.getString2(this, R.string.login_failed),
                    UiUtils.getString2(this, R.string.I_know)
            );
            dismissLoadingDialog();
            return;
        }
        if (!Pins.getInstance().isHighPermission()) {
            showPermissionDeniedDialog();
            dismissLoadingDialog();
            return;
        }
        // Writes all nine working fields onto the light object found in initViews, so the sync
        // below saves exactly what was just sent to the device.
        this.light.setRepeat(this.repeat);
        this.light.setOffObject(this.offObject);
        this.light.setOffId(this.offActionId);
        this.light.setOffBrightness(this.offBrightness);
        this.light.setOffType(this.offType);
        this.light.setOnObject(this.onObject);
        this.light.setOnId(this.onActionId);
        this.light.setOnBrightness(this.onBrightness);
        this.light.setOnType(this.onType);
        // On success the loading dialog closes and the screen finishes. On failure only a toast
        // appears, and the screen stays open with the user's choices so they can try again.
        LampDataSync.startSync(this, new ResultCallback<String>() {
            @Override
            public void onSuccess(String lgtId) {
                dismissLoadingDialog();
                UL924SetActivity.this.finish();
            }

            @Override
            public void onError(String msg, Exception e) {
                dismissLoadingDialog();
                showToastMessage(UiUtils.getAppString(R.string.save_failed));
            }
        });
    }

    /**
     * Packs the off and resume settings into one payload and sends it to the light's mesh address
     * once per element the timer sequence emits. Saving happens only after the sequence completes,
     * so a timer error leaves the stored light unchanged.
     */
    private void sendConfig() {
        int meshAddress = this.light.getMeshAddress();
        // Logs the exact values packed below, which helps compare what the device received with
        // what was saved.
        LogHelper.logInfo(
                "ldk--UL924data",
                "offObject=" + this.offObject + ",offId=" + this.offActionId + ",offBrightness=" + this.offBrightness + ",repeat=" + this.repeat + ",onObject=" + this.onObject + ",onId=" + this.onActionId + ",onBrightness=" + this.onBrightness
        );

        // 对象类型加上左移 3 位的动作 ID
        short offAction = (short) ((byte) offObject + ((byte) offActionId << 3));
        // Each value is cut to its low 8 bits. A value above 127 becomes a negative byte, and the
        // & 0xff in the array restores the same bits, for example 200 becomes -56, written as
        // 0xC8; brightness 111 is written as 0x6F.
        byte offBrightnessByte = (byte) offBrightness;
        byte repeatByte = (byte) repeat;
        short onAction = (short) ((byte) onObject + ((byte) onActionId << 3));
        // Payload: 0x08, 1, off action low and high byte, off brightness, repeat, resume action
        // low and high byte, resume brightness. Example: off group 2 with ID 5 gives 2 + (5 << 3)
        // = 42, so 0x2A, 0x00; with brightness 100, repeat 5 and no resume action the bytes are 08
        // 01 2A 00 64 05 00 00 00. With the default ID 0x7fff the byte cast gives -1, so 2 + (-8)
        // = -6 and the off bytes are 0xFA, 0xFF.
        final byte[] data = new byte[]{
                (byte) 0x08,
                (byte) 1,
                (byte) (offAction & 0xff),
                (byte) ((offAction >> 8) & 0xff),
                (byte) (offBrightnessByte & 0xff),
                (byte) (repeatByte & 0xff),
                (byte) (onAction & 0xff),
                (byte) ((onAction >> 8) & 0xff),
                (byte) (((byte) onBrightness) & 0xff),
        };
        // The same final array is reused for every send, so changes to the fields after this call
        // do not reach the device until sendConfig runs again.
        RxTimers.defaultSequence().subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Long aLong) {
                // Sends the payload with opcode byte -8 (0xF8) to the mesh address read from the
                // light when sendConfig began.
                TelinkLightService.getInstance().sendCommand((byte) -8, meshAddress, data);
            }

            @Override
            public void onComplete() {
                // Runs only after the last send, so saved data is written after the device has
                // been sent the settings.
                saveLight();
            }

            @Override
            public void onError(Throwable e) {
                // A timer error ends the flow without saving; the loading dialog is closed here
                // because saveLight, which would close it, is never reached.
                dismissLoadingDialog();
                showToastMessage(UiUtils.getAppString(R.string.save_failed));
            }
        });
    }

    /**
     * The extra key "deviceId" must match the key read in initViews.
     */
    public static void start(Context context, String lgtId) {
        Intent intent = new Intent(context, UL924SetActivity.class);
        intent.putExtra("deviceId", lgtId);
        context.startActivity(intent);
    }

    @Override
    public void loadData() {
        super.loadData();
        // With no light, none of this runs: the fields keep their declared defaults and the
        // radios, names and pickers stay as the layout left them.
        if (this.light != null) {
            this.offObject = light.getOffObject();
            this.offActionId = light.getOffId();
            this.offBrightness = light.getOffBrightness();
            this.offType = light.getOffType();
            this.repeat = light.getRepeat();
            this.onObject = light.getOnObject();
            this.onActionId = light.getOnId();
            this.onBrightness = light.getOnBrightness();
            this.onType = light.getOnType();

            // Defaults apply only to the off fields and repeat. A resume object, type or ID of 0
            // is kept, and it means no resume action.
            if (this.offObject == 0) {
                this.offObject = 2;
            }
            if (this.offActionId == 0) {
                this.offActionId = 0x7fff;
            }
            if (this.offType == 0) {
                this.offType = 2;
            }
            if (this.repeat == 0) {
                this.repeat = 5;
            }
            // A group or scene is recognised only when object and type agree, both 2 or both 3.
            // Any mix falls back to group for the off action and to none for the resume action.
            // The name shown first is that of the first group or scene; with no groups the group
            // name stays empty.
            if (this.offObject == 2 && this.offType == 2) {
                this.offGroupRadio.setChecked(true);
                this.offSceneRadio.setChecked(false);
                if (!Groups.getGroups().isEmpty()) {
                    this.offGroupNameText.setText(Groups.getGroups().get(0).getGrpName());
                }
            } else if (this.offObject == 3 && this.offType == 3) {
                this.offGroupRadio.setChecked(false);
                this.offSceneRadio.setChecked(true);
                this.offSceneNameText.setText(Scenes.getScenes().get(0).getScnName());
            } else {
                this.offGroupRadio.setChecked(true); // default group
                this.offSceneRadio.setChecked(false);
            }
            if (this.onObject == 2 && this.onType == 2) {
                this.onNoneRadio.setChecked(false);
                this.onSceneRadio.setChecked(false);
                this.onGroupRadio.setChecked(true);
                if (!Groups.getGroups().isEmpty()) {
                    this.onGroupNameText.setText(Groups.getGroups().get(0).getGrpName());
                }
            } else if (this.onObject == 3 && this.onType == 3) {
                this.onNoneRadio.setChecked(false);
                this.onSceneRadio.setChecked(true);
                this.onGroupRadio.setChecked(false);
                this.onSceneNameText.setText(Scenes.getScenes().get(0).getScnName());
            } else {
                this.onNoneRadio.setChecked(true);
                this.onSceneRadio.setChecked(false);
                this.onGroupRadio.setChecked(false);
            }
            if (this.offActionId == 0) {
                this.offActionId = Integer.parseInt(Groups.getGroups().get(0).getGrpID());
                this.offGroupNameText.setText(Groups.getGroups().get(0).getGrpName());
                this.offSceneNameText.setText(Scenes.getScenes().get(0).getScnName());
            } else if (this.offType == 2) {
                Group offGroupObj = Groups.getGroupById(
                        String.valueOf(this.offActionId)
                );
                if (offGroupObj != null) {
                    this.selectedOffGroupName = offGroupObj.getGrpName();
                    this.offGroupNameText.setText(this.selectedOffGroupName);
                }
            } else if (this.offType == 3) {
                Scene offSceneObj = Scenes.findSceneById(
                        String.valueOf(this.offActionId)
                );
                if (offSceneObj != null) {
                    this.selectedOffSceneName = offSceneObj.getScnName();
                    this.offSceneNameText.setText(this.selectedOffSceneName);
                }
            }
            // A stored resume ID of 0 still fills both resume name views, with the first group's
            // name (when groups exist) and the first scene's name, so a later switch to group or
            // scene shows a name.
            if (this.onActionId == 0) {
                if (!Groups.getGroups().isEmpty()) {
                    this.onGroupNameText.setText(Groups.getGroups().get(0).getGrpName());
                }
                this.onSceneNameText.setText(Scenes.getScenes().get(0).getScnName());
            } else if (this.onType == 2) {
                Group onGroupObj = Groups.getGroupById(
                        String.valueOf(this.onActionId)
                );
                if (onGroupObj != null) {
                    this.selectedOnGroupName = onGroupObj.getGrpName();
                    this.onGroupNameText.setText(this.selectedOnGroupName);
                }
            } else if (this.onType == 3) {
                Scene onSceneObj = Scenes.findSceneById(
                        String.valueOf(this.onActionId)
                );
                if (onSceneObj != null) {
                    this.selectedOnSceneName = onSceneObj.getScnName();
                    this.onSceneNameText.setText(this.selectedOnSceneName);
                }
            }
            // Picker values 0 to 11 stand for brightness: 0 is the special value 111, and any
            // other brightness b is shown as b / 10 + 1. So 100 gives 11, 50 gives 6 and 0 gives
            // 1. Integer division drops the remainder, so a stored 55 is shown as 6 and is saved
            // back as 50.
            if (this.offBrightnessPicker != null) {
                this.offBrightnessPicker.setMinValue(0);
                this.offBrightnessPicker.setMaxValue(11);
                if (this.offBrightness == 111) {
                    this.offBrightnessPicker.setValue(0);
                } else {
                    this.offBrightnessPicker.setValue((this.offBrightness / 10) + 1);
                }
            }
            if (this.onBrightnessPicker != null) {
                this.onBrightnessPicker.setMinValue(0);
                this.onBrightnessPicker.setMaxValue(11);
                if (this.onBrightness == 111) {
                    this.onBrightnessPicker.setValue(0);
                } else {
                    this.onBrightnessPicker.setValue((this.onBrightness / 10) + 1);
                }
            }
            // The interval picker shows the repeat value directly, within 1 to 59; confirm reads
            // it back unchanged.
            if (this.intervalPicker != null) {
                this.intervalPicker.setMinValue(1);
                this.intervalPicker.setMaxValue(59);
                if (this.repeat == 0) {
                    this.intervalPicker.setValue(5);
                } else {
                    this.intervalPicker.setValue(this.repeat);
                }
            }
        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
        this.operationGroup.setOnCheckedChangeListener(this);
        this.resumeOperationGroup.setOnCheckedChangeListener(this);
        this.confirmTextView.setOnClickListener(this);
        this.nameText.setOnClickListener(this);
        this.offSceneRadio.setOnClickListener(this);
        this.offGroupRadio.setOnClickListener(this);
        this.onNoneRadio.setOnClickListener(this);
        this.onSceneRadio.setOnClickListener(this);
        this.onGroupRadio.setOnClickListener(this);
        this.offGroupNameText.setOnClickListener(this);
        this.offSceneNameText.setOnClickListener(this);
        this.onGroupNameText.setOnClickListener(this);
        this.onSceneNameText.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        // 创建用于启动操作选择页面并处理其结果的 ActivityResultLauncher 实例。
        this.activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Only results with code 505 are handled; every chooser launch also passes
                        // 505 as the "resultCode" extra. Any other code, including a cancel,
                        // leaves all fields unchanged.
                        if (result.getResultCode() == 505) {
                            Intent intent = result.getData();
                            if (intent != null) {
                                int tag = intent.getIntExtra("tag", -1);
                                if (tag == 1) {
                                    // Off group chosen. Brightness is read from the picker here,
                                    // but the confirm branch reads the pickers again, so only the
                                    // ID and name set here affect what is sent.
                                    offGroupLayout.setVisibility(View.VISIBLE);
                                    offSceneLayout.setVisibility(View.GONE);
                                    selectedOffGroupName =
                                            intent.getStringExtra("name");
                                    offActionId = intent.getIntExtra("id", 0);
                                    // An empty name falls back to the first entry, if any, and its
                                    // ID, and Integer.parseInt needs that ID to be numeric. A null
                                    // name skips the fallback and keeps the returned "id", or 0
                                    // when that extra is absent.
                                    if (selectedOffGroupName != null &&
                                            selectedOffGroupName.equals("") && !Groups.getGroups().isEmpty()) {
                                        selectedOffGroupName =
                                                Groups.getGroups().get(0).getGrpName();
                                        offActionId =
                                                Integer.parseInt(Groups.getGroups().get(0).getGrpID());
                                    }
                                    offBrightness =
                                            (offBrightnessPicker.getValue() - 1) * 10;
                                    offGroupNameText.setText(selectedOffGroupName);
                                } else if (tag == 2) {
                                    offGroupLayout.setVisibility(View.GONE);
                                    offSceneLayout.setVisibility(View.VISIBLE);
                                    selectedOffSceneName = intent.getStringExtra("name");
                                    offActionId = intent.getIntExtra("id", 0);
                                    if (selectedOffSceneName != null &&
                                            selectedOffSceneName.equals("")) {
                                        selectedOffSceneName =
                                                Scenes.getScenes().get(0).getScnName();
                                        offActionId =
                                                Integer.parseInt(Scenes.getScenes().get(0).getScnID());
                                    }
                                    // A scene ID of 0xFF (255) sets type 3 and the special
                                    // brightness 111, and any other scene sets brightness 0. Both
                                    // brightness values are replaced by the picker mapping when
                                    // confirm is pressed.
                                    if (offActionId == 0xFF) {
                                        offType = 3;
                                        offBrightness = 111;
                                    } else {
                                        offBrightness = 0;
                                    }
                                    offSceneNameText.setText(selectedOffSceneName);
                                } else if (tag == 3) {
                                    onGroupLayout.setVisibility(View.VISIBLE);
                                    onSceneLayout.setVisibility(View.GONE);
                                    selectedOnGroupName = intent.getStringExtra("name");
                                    onActionId = intent.getIntExtra("id", 0);
                                    if (selectedOnGroupName != null &&
                                            selectedOnGroupName.equals("") && !Groups.getGroups().isEmpty()) {
                                        selectedOnGroupName =
                                                Groups.getGroups().get(0).getGrpName();
                                        onActionId =
                                                Integer.parseInt(Groups.getGroups().get(0).getGrpID());
                                    }
                                    onBrightness = (onBrightnessPicker.getValue() - 1) * 10;
                                    onGroupNameText.setText(selectedOnGroupName);
                                } else if (tag == 4) {
                                    onGroupLayout.setVisibility(View.GONE);
                                    onSceneLayout.setVisibility(View.VISIBLE);
                                    selectedOnSceneName =
                                            intent.getStringExtra("name");
                                    onActionId = intent.getIntExtra("id", 0);
                                    if (selectedOnSceneName != null &&
                                            selectedOnSceneName.equals("")) {
                                        selectedOnSceneName =
                                                Scenes.getScenes().get(0).getScnName();
                                        onActionId =
                                                Integer.parseInt(Scenes.getScenes().get(0).getScnID());
                                    }
                                    if (onActionId == 0xFF) {
                                        onType = 3;
                                        onBrightness = 111;
                                    } else {
                                        onBrightness = 0;
                                    }
                                    onSceneNameText.setText(selectedOnSceneName);
                                }
                            }
                        }
                    }
                });
        // Turns the base activity's title bar into an edit screen with a Save action; the confirm
        // view is the one handled by the else branch of onClick.
        this.addButton.setVisibility(View.GONE);
        this.confirmTextView.setVisibility(View.VISIBLE);
        this.confirmTextView.setText(R.string.save);
        this.titleTextView.setText(R.string.edit);
        // A missing or empty "deviceId" extra leaves light null, and loadData then skips loading
        // any settings.
        String lgtId = getIntent().getStringExtra("deviceId");
        if (lgtId != null && !lgtId.equals("")) {
            this.light = Lights.getByLgtId(lgtId);
        }
        this.nameText = (TextView) findViewById(R.id.tv_ulName);
        if (this.light != null) {
            this.nameText.setText(this.light.getLgtName());
        }
        // Binds the views that loadData and initListeners use; it must run before either of them.
        this.operationGroup = (RadioGroup) findViewById(R.id.rg_operation);
        this.resumeOperationGroup =
                (RadioGroup) findViewById(R.id.rg_operation_resume);
        this.offSceneRadio = (RadioButton) findViewById(R.id.rb_ulScene);
        this.offGroupRadio = (RadioButton) findViewById(R.id.rb_ulGroup);
        this.onNoneRadio =
                (RadioButton) findViewById(R.id.rb_ulNone_resume);
        this.onSceneRadio =
                (RadioButton) findViewById(R.id.rb_ulScene_resume);
        this.onGroupRadio =
                (RadioButton) findViewById(R.id.rb_ulGroup_resume);
        this.offGroupLayout =
                (LinearLayout) findViewById(R.id.ll_offChooseGrp);
        this.offSceneLayout =
                (LinearLayout) findViewById(R.id.ll_offChooseSce);
        this.onGroupLayout =
                (LinearLayout) findViewById(R.id.ll_onChooseGrp);
        this.onSceneLayout =
                (LinearLayout) findViewById(R.id.ll_onChooseSce);
        this.offGroupNameText =
                (TextView) findViewById(R.id.tv_off_groupName);
        this.offSceneNameText =
                (TextView) findViewById(R.id.tv_off_sceneName);
        this.onGroupNameText =
                (TextView) findViewById(R.id.tv_on_groupName);
        this.onSceneNameText =
                (TextView) findViewById(R.id.tv_on_sceneName);
        this.offBrightnessPicker =
                (NumberPickerView) findViewById(R.id.np_offSetBrightness);
        this.intervalPicker =
                (NumberPickerView) findViewById(R.id.np_sendInterval);
        this.onBrightnessPicker =
                (NumberPickerView) findViewById(R.id.np_onSetBrightness);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        switch (radioGroup.getId()) {
            case R.id.rg_operation:
                switch (checkedId) {
                    case R.id.rb_ulGroup:
                        this.offGroupLayout.setVisibility(View.VISIBLE);
                        this.offSceneLayout.setVisibility(View.GONE);
                        this.chooserTag = 1;
                        this.offObject = 2;
                        this.offType = 2;
                        break;
                    case R.id.rb_ulScene:
                        this.offGroupLayout.setVisibility(View.GONE);
                        this.offSceneLayout.setVisibility(View.VISIBLE);
                        this.chooserTag = 2;
                        this.offObject = 3;
                        this.offType = 3;
                        break;
                    default:
                        break;
                }
                break;
            case R.id.rg_operation_resume:
                switch (checkedId) {
                    // The none case leaves the resume layouts as they are; the click handler for
                    // the same radio is what hides them.
                    case R.id.rb_ulNone_resume:
                        this.chooserTag = 0;
                        this.onObject = 0;
                        this.onType = 0;
                        // These returns end the whole method, so nothing after the inner switch
                        // runs for the resume group.
                        return;
                    case R.id.rb_ulGroup_resume:
                        this.onGroupLayout.setVisibility(View.VISIBLE);
                        this.onSceneLayout.setVisibility(View.GONE);
                        this.chooserTag = 3;
                        this.onObject = 2;
                        this.onType = 2;
                        return;
                    case R.id.rb_ulScene_resume:
                        this.onGroupLayout.setVisibility(View.GONE);
                        this.onSceneLayout.setVisibility(View.VISIBLE);
                        this.chooserTag = 4;
                        this.onObject = 3;
                        this.onType = 3;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.title_tv_confirm) {
            switch (id) {
                // Radio clicks set only the type and the visibility. The object comes from
                // onCheckedChanged, which runs for the same tap when the selection changes.
                case R.id.rb_ulGroup:
                    this.offType = 2;
                    this.offSceneLayout.setVisibility(View.GONE);
                    this.offGroupLayout.setVisibility(View.VISIBLE);
                    // An empty group name is filled with the first group's name, and the
                    // brightness picker goes to 11, which confirm saves as 100.
                    if (this.offGroupNameText.getText().equals("") && !Groups.getGroups().isEmpty()) {
                        this.offGroupNameText.setText(Groups.getGroups().get(0).getGrpName());
                        this.offBrightnessPicker.setValue(11);
                    }
                    return;
                case R.id.rb_ulGroup_resume:
                    this.onType = 2;
                    this.onSceneLayout.setVisibility(View.GONE);
                    this.onGroupLayout.setVisibility(View.VISIBLE);
                    if (this.onGroupNameText.getText().equals("") && !Groups.getGroups().isEmpty()) {
                        this.onGroupNameText.setText(Groups.getGroups().get(0).getGrpName());
                        this.onBrightnessPicker.setValue(11);
                    }
                    return;
                case R.id.rb_ulNone_resume:
                    this.onType = 0;
                    this.onSceneLayout.setVisibility(View.GONE);
                    this.onGroupLayout.setVisibility(View.GONE);
                    return;
                case R.id.rb_ulScene:
                    this.offType = 3;
                    this.offSceneLayout.setVisibility(View.VISIBLE);
                    this.offGroupLayout.setVisibility(View.GONE);
                    // An empty scene name is filled with the first scene's name; unlike the group
                    // case, the brightness picker is left as it is.
                    if (this.offSceneNameText.getText().equals("")) {
                        this.offSceneNameText.setText(Scenes.getScenes().get(0).getScnName());
                    }
                    return;
                case R.id.rb_ulScene_resume:
                    this.onType = 3;
                    this.onSceneLayout.setVisibility(View.VISIBLE);
                    this.onGroupLayout.setVisibility(View.GONE);
                    if (this.onSceneNameText.getText().equals("")) {
                        this.onSceneNameText.setText(Scenes.getScenes().get(0).getScnName());
                    }
                    return;
                default:
                    switch (id) {
                        // Each name tap opens the chooser with a fixed tag for that field, the
                        // current ID as "actionId", and "group" or "scene" as "type"; the result
                        // handler in initViews uses the returned tag to update the fields.
                        case R.id.tv_off_groupName:
                            Intent offgroup =
                                    new Intent(this, OperationChooseActivity.class);
                            // Forces chooserTag to this field's value whatever the radios last
                            // set, so the tag sent always matches the tapped name.
                            if (this.chooserTag != 1) {
                                this.chooserTag = 1;
                            }
                            offgroup.putExtra("tag", this.chooserTag);
                            offgroup.putExtra("resultCode", 505);
                            offgroup.putExtra("actionId", this.offActionId);
                            offgroup.putExtra("type", "group");

                            activityResultLauncher.launch(offgroup);
                            return;
                        case R.id.tv_off_sceneName:
                            Intent offscene =
                                    new Intent(this, OperationChooseActivity.class);
                            if (this.chooserTag != 2) {
                                this.chooserTag = 2;
                            }
                            offscene.putExtra("tag", this.chooserTag);
                            offscene.putExtra("resultCode", 505);
                            offscene.putExtra("actionId", this.offActionId);
                            offscene.putExtra("type", "scene");

                            activityResultLauncher.launch(offscene);
                            return;
                        case R.id.tv_on_groupName:
                            Intent ongroup =
                                    new Intent(this, OperationChooseActivity.class);
                            if (this.chooserTag != 3) {
                                this.chooserTag = 3;
                            }
                            ongroup.putExtra("tag", this.chooserTag);
                            ongroup.putExtra("resultCode", 505);
                            ongroup.putExtra("actionId", this.onActionId);
                            ongroup.putExtra("type", "group");

                            activityResultLauncher.launch(ongroup);
                            return;
                        case R.id.tv_on_sceneName:
                            Intent onScene =
                                    new Intent(this, OperationChooseActivity.class);
                            if (this.chooserTag != 4) {
                                this.chooserTag = 4;
                            }
                            onScene.putExtra("tag", this.chooserTag);
                            onScene.putExtra("resultCode", 505);
                            onScene.putExtra("actionId", this.onActionId);
                            onScene.putExtra("type", "scene");

                            activityResultLauncher.launch(onScene);
                            return;
                        case R.id.tv_ulName:
                            // Renaming needs high permission; without it only the permission
                            // dialog is shown.
                            if (Pins.getInstance().isHighPermission()) {
                                showConfirmDialog(UiUtils.getString2(this, R.string.change_deviceName),
                                        UiUtils.getString2(this, R.string.name_tip),
                                        UiUtils.getString2(this, R.string.please_input_deviceName),
                                        this.nameText.getText().toString(),
                                        UiUtils.getString2(this, R.string.cancel),
                                        UiUtils.getString2(this, R.string.confirm),
                                        null,
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The input is trimmed first, so a name of only
                                                // spaces counts as empty and shows the
                                                // cannot-be-empty toast.
                                                String newName = getAlertDialog().getInput().trim();
                                                if (TextUtils.isEmpty(newName)) {
                                                    showToastResId(R.string.cannot_no_name);
                                                    return;
                                                } else if (PinQrCode.isSafeName(newName)) {
                                                    dismissAlertDialog();
                                                    // An unchanged name closes the dialog without a
                                                    // sync; a new name updates the view and the light
                                                    // and is synced at once, apart from the Save flow.
                                                    if (!light.getLgtName().equals(newName)) {
                                                        nameText.setText(newName);
                                                        light.setLgtName(newName);
                                                        LampDataSync.syncWithActivity(UL924SetActivity.this);
                                                    }
                                                } else {
                                                    // An input that fails PinQrCode.isSafeName shows the
                                                    // input rules; this branch does not dismiss the
                                                    // input dialog.
                                                    showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.input_rule), UiUtils.getAppString(R.string.done));
                                                }
                                            }
                                        });
                                return;
                            }
                            showPermissionDeniedDialog();
                            return;
                        default:
                            return;
                    }
            }
        } else {
            // The loading dialog opened here is closed by each early return below, by sendConfig's
            // error handler or by the saveLight callbacks.
            showLoadingDialog();
            this.repeat = this.intervalPicker.getValue();
            // Maps pickers back to brightness: value 6 gives (6 - 1) * 10 = 50, value 11 gives
            // 100, and value 0 gives -10, which the checks below turn into 111.
            this.offBrightness = (this.offBrightnessPicker.getValue() - 1) * 10;
            this.onBrightness = (this.onBrightnessPicker.getValue() - 1) * 10;
            if (this.offBrightness < 0) {
                this.offBrightness = 111;
            }
            if (this.onBrightness < 0) {
                this.onBrightness = 111;
            }

            // Both checks run before any command is sent, so without a connected device or high
            // permission nothing reaches the light and nothing is saved.
            if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                showInfoDialog(
                        UiUtils.getString2(this, R.string.prompt),
                        UiUtils.getString2(this, R.string.login_failed),
                        UiUtils.getString2(this, R.string.I_know)
                );
                dismissLoadingDialog();
                return;
            }
            if (!Pins.getInstance().isHighPermission()) {
                showPermissionDeniedDialog();
                dismissLoadingDialog();
                return;
            }
            // Sending and saving go on asynchronously; the screen finishes only after saveLight's
            // sync succeeds.
            sendConfig();
        }
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_ul924;
    }
}
