/*
 * Lets the user set a scene's fade and duration times, or the shared times used for all scenes
 * when the scene id matches no scene. Each time is shown as separate minute and second pickers. On
 * confirm the pickers are turned back into milliseconds and a zero duration is refused. Values are
 * written and a sync started only when they differ from the stored ones, and the screen closes
 * after the sync reports back either way.
 */
package com.melrotia.bluetooth.light.activity.demo;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import app.callback.ResultCallback;

import app.util.LampDataSync;
import app.util.LightPrefs;
import app.util.LogHelper;
import app.util.UiUtils;

public class EditSceneRotateTimeActivity extends BaseActivity {
    /**
     * Four pickers, one for the minutes and one for the seconds of each time; loadData limits
     * every one of them to 0..59.
     */
    private NumberPickerView fadeMinutesPicker;
    private NumberPickerView fadeSecondsPicker;
    private NumberPickerView durationMinutesPicker;
    private NumberPickerView durationSecondsPicker;

    /**
     * Null means the shared fade and duration held in LightPrefs are being edited rather than one
     * scene's own times.
     */
    private Scene scene;


    /**
     * 设置渐变时间和持续时间
     *
     * @param fadeTime     渐变时间
     * @param durationTime 耗时时间
     */
    private void setTimeValues(long fadeTime, long durationTime) {
        // Milliseconds are cut down to whole seconds, dropping any remainder, then split: 125500
        // ms gives 125 s, shown as 2 min 5 s.
        long fadeTimeSeconds = fadeTime / 1000;
        int fadeMinutes = (int) (fadeTimeSeconds / 60);
        int fadeSeconds = (int) (fadeTimeSeconds % 60);
        long durationTimeSeconds = durationTime / 1000;
        int durationMinutes = (int) (durationTimeSeconds / 60);
        int durationSeconds = (int) (durationTimeSeconds % 60);

        fadeMinutesPicker.setValue(fadeMinutes);
        fadeSecondsPicker.setValue(fadeSeconds);
        durationMinutesPicker.setValue(durationMinutes);
        durationSecondsPicker.setValue(durationSeconds);
    }

    /**
     * The id goes into the "edit_scene_id" extra that loadData reads back. SceneRotateActivity
     * passes an empty id for its shared-time row, and the editor uses the shared preferences
     * whenever the lookup yields null.
     */
    public static void startEditor(Context context, String scId) {
        Intent intent = new Intent(context, EditSceneRotateTimeActivity.class);
        intent.putExtra("edit_scene_id", scId);
        context.startActivity(intent);
    }

    @Override
    public void loadData() {
        super.loadData();
        titleTextView.setText(UiUtils.getString2(this, R.string.edit));

        addButton.setVisibility(View.GONE);

        confirmTextView.setVisibility(View.VISIBLE);
        confirmTextView.setText(UiUtils.getAppString(R.string.finish));
        confirmTextView.setOnClickListener(this);
        // With every picker capped at 59, the largest time that can be entered is 59:59, which is
        // 3599000 ms.
        fadeMinutesPicker.setMaxValue(59);
        fadeMinutesPicker.setMinValue(0);
        fadeSecondsPicker.setMaxValue(59);
        fadeSecondsPicker.setMinValue(0);
        durationMinutesPicker.setMaxValue(59);
        durationMinutesPicker.setMinValue(0);
        durationSecondsPicker.setMaxValue(59);
        durationSecondsPicker.setMinValue(0);
        // Needs the same extra key that startEditor writes.
        String scId = getIntent().getStringExtra("edit_scene_id");
        scene = Scenes.findSceneById(scId);
        //如果不存在就给全部场景初始化时间，存在就给单独的场景属性设置时间
        if (scene != null) {
            setTimeValues(scene.getFadeTime(), scene.getDurationTime());
        } else {
            setTimeValues(LightPrefs.getSameFadeTime(), LightPrefs.getSameDurationTime());
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_edit_scene_rotate_time;
    }

    @Override
    public void initViews() {
        fadeMinutesPicker = findViewById(R.id.picker_minutes_fadeTime);
        fadeSecondsPicker = findViewById(R.id.picker_seconds_fadeTime);
        durationMinutesPicker = findViewById(R.id.picker_minutes_durationTime);
        durationSecondsPicker = findViewById(R.id.picker_seconds_durationTime);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_tv_confirm:
                // Each picker's shown text is parsed back to an int, so the content must be plain
                // digits.
                String fadeMinutesStr = fadeMinutesPicker.getContentByCurrValue();
                String fadeSecondsStr = fadeSecondsPicker.getContentByCurrValue();
                String durationMinutesStr = durationMinutesPicker.getContentByCurrValue();
                String durationSecondsStr = durationSecondsPicker.getContentByCurrValue();
                // For 1 min 30 s this gives (60 + 30) * 1000 = 90000 ms. The product is computed
                // as an int and then widened, and 3599000 fits.
                long fadeTime = (Integer.parseInt(fadeMinutesStr) * 60 + Integer.parseInt(fadeSecondsStr)) * 1000;
                long durationTime = (Integer.parseInt(durationMinutesStr) * 60 + Integer.parseInt(durationSecondsStr)) * 1000;
                // A fade of zero is accepted, but a duration of zero is refused and the screen
                // stays open.
                if (durationTime == 0) {
                    showToastMessage("持续时间必须大于0秒");
                    return;
                }
                if (scene != null) {
                    // Saving and syncing happen only when a value changed. If nothing changed,
                    // nothing is written and the screen closes.
                    if (fadeTime != scene.getFadeTime() || durationTime != scene.getDurationTime()) {
                        // The scene object is updated in memory before the sync starts, so the new
                        // values stay on it even if the sync fails.
                        scene.setFadeTime(fadeTime);
                        scene.setDurationTime(durationTime);
                        LogHelper.logInfo("onClick", scene.toString());
                        // Both callbacks dismiss the dialog and close the screen, so the outcome
                        // of the sync never keeps the user here.
                        LampDataSync.startSync(this, new ResultCallback<String>() {
                            @Override
                            public void onError(String msg, Exception e) {
                                dismissLoadingDialog();
                                finish();
                            }

                            @Override
                            public void onSuccess(String data) {
                                dismissLoadingDialog();
                                finish();
                            }
                        });
                    } else {
                        finish();
                    }
                } else {
                    // In shared mode the change check and the writes go to the shared preferences
                    // instead of a scene.
                    if (fadeTime != LightPrefs.getSameFadeTime() || durationTime != LightPrefs.getSameDurationTime()) {
                        LightPrefs.setSameFadeTime(fadeTime);
                        LightPrefs.setSameDurationTime(durationTime);
                        LampDataSync.startSync(this, new ResultCallback<String>() {
                            @Override
                            public void onError(String msg, Exception e) {
                                dismissLoadingDialog();
                                finish();
                            }

                            @Override
                            public void onSuccess(String data) {
                                dismissLoadingDialog();
                                finish();
                            }
                        });
                    } else {
                        finish();
                    }
                }
                break;
        }
    }


}
