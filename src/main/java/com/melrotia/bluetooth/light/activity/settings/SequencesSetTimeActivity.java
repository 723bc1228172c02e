/*
 * Collects hold and fade times for a sequence, saves the sequence into Scenes and sends it to the
 * connected light. loadData rebuilds state from the extras that SequencesEditActivity.start
 * supplied, splits each time into minutes and seconds for the pickers, and finds the stored scene
 * or builds a new one marked by isNewScene. On done, saveSequence reads the pickers, requires a
 * connected device, writes the scene through updateScene and syncs lamp data. Only after a
 * successful sync does sendSequenceToDevice run, and on completion it returns to MainActivity.
 */
package com.melrotia.bluetooth.light.activity.settings;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import app.callback.ResultCallback;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

import app.util.ActivityStack;
import app.util.AddressAllocator;
import app.util.LampDataSync;
import app.util.RxTimers;
import app.util.UiUtils;

import rx.SimpleObserver;

public class SequencesSetTimeActivity extends BaseActivity {


    private NumberPickerView holdMinPicker;
    private NumberPickerView holdSecPicker;
    private NumberPickerView fadeMinPicker;
    private NumberPickerView fadeSecPicker;
    private String sceneId;
    private String sceneName;
    private String sceneIcon;
    /**
     * Member scene IDs in order; sendSequenceToDevice packs each one into a single byte.
     */
    private ArrayList<String> sceneIds;
    private Button doneButton;
    /**
     * Minute and second parts shown by the pickers, while holdTime and fadeTime hold the totals in
     * seconds.
     */
    private int holdMin;
    private int holdSec;
    private int fadeMin;
    private int fadeSec;
    private int holdTime;

    //hold time and fade time
    private int fadeTime;
    private boolean isSequence;
    private ArrayList<Scene> sceneList;

    /**
     * The sequence being saved. When no stored scene has the incoming id, it is a fresh object
     * that updateScene adds to Scenes; isNewScene tracks this and is cleared by updateScene once
     * the scene is added.
     */
    private Scene scene;

    //标记Scene是否新建,没有添加到scenes.
    private boolean isNewScene = false;

    /**
     * 跳转进入本页面时携带默认id
     */
    public static void start(BaseActivity from, String id, String name, String icon, ArrayList<String> ids, int holdTime, int fadeTime, boolean isSequence) {
        Intent add = new Intent(from, SequencesSetTimeActivity.class);
        add.putExtra("add_seq_id", id);
        add.putExtra("add_seq_name", name);
        add.putExtra("add_seq_icon", icon);
        add.putExtra("edit_seq_hold_time", holdTime);
        add.putExtra("edit_seq_fade_time", fadeTime);
        add.putStringArrayListExtra("add_seq_list", ids);
        add.putExtra("edit_is_seq", isSequence);
        from.startActivity(add);
    }

    @Override
    public void loadData() {
        super.loadData();
        sceneId = getIntent().getStringExtra("add_seq_id");

        scene = Scenes.findSceneById(sceneId);
        sceneName = getIntent().getStringExtra("add_seq_name");
        sceneIcon = getIntent().getStringExtra("add_seq_icon");
        holdTime = getIntent().getIntExtra("edit_seq_hold_time", 0);
        fadeTime = getIntent().getIntExtra("edit_seq_fade_time", 0);

        // Integer division already truncates, so 125 seconds becomes 2 minutes and 5 seconds.
        holdMin = (int) Math.floor(holdTime / 60);
        holdSec = holdTime % 60;
        fadeMin = (int) Math.floor(fadeTime / 60);
        fadeSec = fadeTime % 60;

        isSequence = getIntent().getBooleanExtra("edit_is_seq", false);
        // The extra is copied into a new list, and each ID is looked up in Scenes to rebuild the
        // member list in the same order; the loop's local scene shadows the field.
        sceneIds = new ArrayList<>(getIntent().getStringArrayListExtra("add_seq_list"));
        sceneList = new ArrayList<>();
        for (int i = 0; i < sceneIds.size(); i++) {
            Scene scene = Scenes.findSceneById(sceneIds.get(i));
            sceneList.add(scene);

        }
        /**
         * 获取当前跳转进入的场景Seq
         */
        scene = Scenes.findSceneById(sceneId);
        // If no stored scene has this id, the sequence is new, and its index is taken from the
        // list size before it is added.
        if (scene == null) {
            isNewScene = true;
            scene = new Scene(sceneId, sceneName, sceneIcon, sceneList, holdTime, fadeTime, isSequence ? 1 : 0);
            scene.setIndex(Scenes.getScenes().size() - 2);
        }

        setupPickers();
    }

    private void setupPickers() {
        holdMinPicker.setMinValue(0);
        // Each time ranges up to 3 min 59 s, which is 239 seconds and still fits in the single
        // byte sendSequenceToDevice sends; hold seconds start at 1.
        holdMinPicker.setMaxValue(3);
        holdSecPicker.setMinValue(1);
        holdSecPicker.setMaxValue(59);
        fadeMinPicker.setMinValue(0);
        fadeMinPicker.setMaxValue(3);
        fadeSecPicker.setMinValue(0);
        fadeSecPicker.setMaxValue(59);


        holdMinPicker.setValue(holdMin == 0 ? 0 : holdMin);
        // A zero hold time shows as 0 min 1 s because the hold-seconds picker starts at 1; for
        // fade, both branches yield fadeSec.
        holdSecPicker.setValue(holdMin == 0 && holdSec == 0 ? 1 : holdSec);
        fadeMinPicker.setValue(fadeMin == 0 ? 0 : fadeMin);
        fadeSecPicker.setValue(fadeMin == 0 && fadeSec == 0 ? 0 : fadeSec);

    }

    @Override
    public void initListeners() {
        super.initListeners();
        doneButton.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        titleTextView.setText(UiUtils.getAppString(R.string.set_sequences_times));
        confirmTextView.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);
        holdMinPicker = (NumberPickerView) findViewById(R.id.np_hold_min);
        holdSecPicker = (NumberPickerView) findViewById(R.id.np_hold_sec);
        fadeMinPicker = (NumberPickerView) findViewById(R.id.np_fade_min);
        fadeSecPicker = (NumberPickerView) findViewById(R.id.np_fade_sec);
        doneButton = (Button) findViewById(R.id.btn_seq_done);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_set_sequences_time;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_seq_done) {
            saveSequence();
        }
    }

    private void saveSequence() {
        holdSec = holdSecPicker.getValue();
        holdMin = holdMinPicker.getValue();
        fadeSec = fadeSecPicker.getValue();
        fadeMin = fadeMinPicker.getValue();

        // For example, pickers set to 1 min 30 s give 90.
        holdTime = holdMin * 60 + holdSec;
        fadeTime = fadeMin * 60 + fadeSec;

        // With no connected device nothing is written to Scenes, and the dialog explains why.
        if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
            showInfoDialog(UiUtils.getString2(this, R.string.prompt), UiUtils.getString2(this, R.string.login_failed), UiUtils.getString2(this, R.string.I_know));
            return;
        }

        updateScene(holdTime, fadeTime);
        // updateScene clears isNewScene once it adds the scene, so the flag is still set here only
        // when updateScene refused to add it; in that case no sync is attempted.
        if (isNewScene) {
            return;
        }

        // The device command is sent only after the sync reports success; on error the user gets
        // the save-failed dialog and stays on this screen.
        LampDataSync.startSync(this, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                sendSequenceToDevice();
            }

            @Override
            public void onError(String msg, Exception e) {
                showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.save_failed), UiUtils.getAppString(R.string.I_know));
            }
        });
    }

    private void sendSequenceToDevice() {
        String id = scene.getScnID();
        // The first command carries the scene ID as two bytes: a zero, then the low byte of the
        // parsed ID. The member list follows through RxTimers.
        byte[] sceneId = {0, (byte) Integer.parseInt(id)};
        TelinkLightService.getInstance().sendCommand((byte) 0xee, -1, sceneId);

        final int count = sceneIds.size();
        final byte holdByte = (byte) (holdTime & 0xff);
        final byte fadeByte = (byte) (fadeTime & 0xff);

        // The second command is sent from the timer's onNext, so it goes out after the first
        // command rather than in the same call.
        RxTimers.retryWithDefaults(1).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onNext(Long value) {
                byte[] sequenceSet;
                // With members ["5", "9"], hold 65 and fade 3, the payload is {0x03, id, 3, 65, 5,
                // 9, 0, 0, 0, 0}, and unused slots stay 0. With no members the scene slots are
                // zeros and fade and hold move to the last two bytes.
                if (count == 0) {
                    sequenceSet = new byte[]{0x03, (byte) Integer.parseInt(id), (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, fadeByte, holdByte};
                } else {
                    byte[] scenes = new byte[6];
                    // Each member ID is parsed as a signed byte and placed at its own index.
                    for (int i = count - 1; i >= 0; i--) {
                        byte sceneId = Byte.parseByte(sceneIds.get(i));
                        scenes[i] = sceneId;
                    }
                    sequenceSet = new byte[]{0x03, (byte) Integer.parseInt(id), fadeByte, holdByte, scenes[0], scenes[1], scenes[2], scenes[3], scenes[4], scenes[5]};
                }
                TelinkLightService.getInstance().sendCommand((byte) 0xee, -1, sequenceSet);
            }

            @Override
            public void onSubscribe(Disposable d) {
            }

            // On failure a toast is shown and this screen closes.
            @Override
            public void onError(Throwable e) {
                dismissLoadingDialog();
                showToastMessage(UiUtils.getAppString(R.string.save_failed));
                finish();
            }

            // On success the activity stack unwinds to MainActivity, which also leaves the edit
            // screen.
            @Override
            public void onComplete() {
                dismissLoadingDialog();
                ActivityStack.getInstance().returnTo(MainActivity.class);
            }
        });
    }

    private void updateScene(int holdTime, int fadeTime) {
        if (isNewScene) {
            // A stored scene with the same ID means the ID is taken, so a fresh one is requested
            // from AddressAllocator. Adding is refused once 127 scenes exist or no ID is free, and
            // then nothing is written.
            Scene scene1 = Scenes.findSceneById(scene.getScnID());

            if (scene1 != null) {
                //ID已存在时，要检测当前Scenes的Size

                int newId = AddressAllocator.nextSceneId(isSequence);

                if (Scenes.getScenes().size() >= 127 || (newId == -1)) {
                    //不添加新的Scene
                    showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.scene_too_much), UiUtils.getAppString(R.string.I_know));
                    return;
                }
                // As in loadData, the index comes from the list size before the add.
                scene.setScnID("" + newId);
                scene.setIndex(Scenes.getScenes().size() - 2);

            }
            scene.setScnName(sceneName);
            scene.setIcon(sceneIcon);
            scene.setIsSequence(isSequence ? 1 : 0);
            scene.setSequenceHoldTime(holdTime);
            scene.setSequenceFadeTime(fadeTime);
            scene.setSequenceScenes(sceneList);
            Scenes.getScenes().add(scene);
            // sceneId takes the possibly reallocated ID, so a later save takes the else branch and
            // finds this scene.
            sceneId = scene.getScnID();
            isNewScene = false;
        } else {

            // For an existing scene, the stored object is fetched again and overwritten in place
            // with this screen's values and the members passed in.
            scene = Scenes.findSceneById(sceneId);
            if (scene != null) {
                scene.setScnID(sceneId);
                scene.setScnName(sceneName);
                scene.setIcon(sceneIcon);
                scene.setIsSequence(isSequence ? 1 : 0);
                scene.setSequenceHoldTime(holdTime);
                scene.setSequenceFadeTime(fadeTime);
                scene.setSequenceScenes(sceneList);
            }
        }
    }
}
