/*
 * Screen for setting up and controlling scene rotation. It lists the rotatable scenes, filtered
 * and sorted as in RotateService. A tap previews a scene, a long press opens its time editor, and
 * items can be dragged. It also edits the maximum rotation count (1..32) and toggles shared
 * timing. The start button checks that the durations in use are non-zero, runs a data sync and
 * then binds RotateService. The service's scene-change callback highlights and scrolls to the
 * playing row. Stopping, leaving or turning timing invalid unbinds the service, and every decision
 * reads the static RotateService.running flag.
 */
package com.melrotia.bluetooth.light.activity.demo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.DividerItemDecoration;

import app.callback.ResultCallback;

import touch.TouchCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.util.LampDataSync;
import app.util.LightPrefs;
import app.util.LogHelper;
import app.util.UiUtils;

public class SceneRotateActivity extends BaseActivity {
    private TextView fadeTimeView;
    private TextView durationTimeView;
    private ToggleButton sameTimeToggle;
    private ImageView goIcon;
    private RelativeLayout sameTimeLayout;
    private RecyclerView sceneRecycler;

    /**
     * Holds the Scene objects returned by Scenes.getScenes, so times edited in
     * EditSceneRotateTimeActivity appear on these items when the list is refreshed.
     */
    private List<Scene> scenes;
    private ItemTouchHelper touchHelper;
    private TouchCallback touchCallback;
    private SceneListAdapter sceneAdapter;
    private SceneServiceConnection serviceConnection;
    private Button subtractButton;
    private Button addButton2;
    private EditText countEdit;
    /**
     * Tracks the count field through its text watcher, which keeps it within 1..32. The plus and
     * minus buttons step from it.
     */
    private int sceneCount = 0;
    private RotateService rotateService;
    private LinearLayout loadingContainer;
    private ImageView loadingIcon;


    /**
     * 发送场景命令
     *
     * @param sceneId  场景 ID
     * @param fadeTime 渐变时间
     */
    private void sendSceneCommand(int sceneId, long fadeTime) {
        // Builds the same command as RotateService.sendSceneCommand, so a preview from the list
        // reaches the lights the same way a rotation step does.
        byte opcode;
        int destAddr = 0xFFFF;
        byte[] para;
        if (sceneId == 0xFFFF) {
            opcode = (byte) 0xF2;
            para = new byte[]{(byte) 0xFF, (byte) 0xFF, 0x04, 0x01, 0x0D};
        } else {
            opcode = (byte) 0xEF;
            para = new byte[]{(byte) sceneId, (byte) (fadeTime / 100), 0x00};
        }
        TelinkLightService.getInstance().sendCommand(opcode, destAddr, para);
    }

    // 设置场景列表和适配器
    private void setupSceneList() {
        // The listener carries the three list gestures: tap to select and preview, long press to
        // edit times, and drag to reorder.
        sceneAdapter = new SceneListAdapter(scenes, new SceneListAdapter.SceneActionListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Keeps exactly one scene selected: the tapped one.
                for (int i = 0; i < scenes.size(); i++) {
                    Scene s = scenes.get(i);
                    if (position == i) {
                        s.setSelect(true);
                    } else {
                        s.setSelect(false);
                    }
                }
                // Previews use a fixed 500 ms fade, which is sent as 5.
                sendSceneCommand(Integer.parseInt(scenes.get(position).getScnID()), 500);
                sceneAdapter.notifyDataSetChanged();

            }

            @Override
            public boolean onItemLongClick(View v, int position) {
                EditSceneRotateTimeActivity.startEditor(SceneRotateActivity.this, scenes.get(position).getScnID());
                return true;
            }

            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                // Drags start through the shared ItemTouchHelper, which has a TouchCallback bound
                // to the same adapter.
                touchHelper.startDrag(viewHolder);
            }
        });

        sceneRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        sceneRecycler.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL, -1, 10));
        sceneRecycler.setAdapter(sceneAdapter);
        touchCallback = new TouchCallback(sceneAdapter);
        touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(sceneRecycler);

    }


    /**
     * Uses the same filter and sort as RotateService.loadScenes, so the index the service reports
     * in onSceneChanged points to the same row here.
     */
    private void loadScenes() {
        if (scenes == null) {
            scenes = new ArrayList<>();
        } else {
            scenes.clear();
        }
        for (Scene scene : Scenes.getScenes()) {
            if (Integer.parseInt(scene.getScnID()) != 1 && Integer.parseInt(scene.getScnID()) != 2 && Integer.parseInt(scene.getScnID()) != 0xFFFF) {
                scenes.add(scene);
            }
        }
        Collections.sort(scenes, new Comparator<Scene>() {
            @Override
            public int compare(Scene s1, Scene s2) {
                return s1.getIndex() - s2.getIndex();
            }
        });
    }


    /**
     * Runs from both sync callbacks, so rotation starts whether or not the sync succeeded.
     * BIND_AUTO_CREATE creates the service if needed, and its onBind sets running. The loading
     * overlay then covers the screen and absorbs touches.
     */
    private void startRotation() {
        dismissLoadingDialog();
        //绑定后台服务
        serviceConnection = new SceneServiceConnection();
        bindService(new Intent(SceneRotateActivity.this, RotateService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        confirmTextView.setText(R.string.rotate_over);
        showToastMessage(UiUtils.getAppString(R.string.rotate_tip));
        showLoading();
    }


    /**
     * Saves the toggle state, then, if rotation is running, checks that the timing source just
     * chosen has non-zero durations. If it does not, the service is unbound and the button goes
     * back to its start label.
     */
    private void onSameTimeChanged(boolean isChecked) {
        dismissLoadingDialog();
        LightPrefs.setAllSameTime(isChecked);
        if (RotateService.running) {
            if (!isChecked) {
                boolean isAllSetTime = true;
                // Checks only the scenes the service will play: the first min(max count, list
                // size). With 10 scenes and a count of 4, scenes 0..3 are checked.
                for (int i = 0; i < (LightPrefs.getMaxRotateSceneCount() >= scenes.size() ? scenes.size() : LightPrefs.getMaxRotateSceneCount()); i++) {
                    if (scenes.get(i).getDurationTime() == 0) {
                        isAllSetTime = false;
                        break;
                    }
                }
                if (!isAllSetTime) {
                    showToastMessage(UiUtils.getAppString(R.string.rotate_scene_time_not_set));
                    //解除绑定
                    unbindService(serviceConnection);
                    //把启动按钮置为启动状态
                    confirmTextView.setText(R.string.rotate_start);
                }
            } else {
                //统一设置时间
                if (LightPrefs.getSameDurationTime() == 0) {
                    showToastMessage(UiUtils.getAppString(R.string.rotate_set_same_time));
                    //解除绑定
                    unbindService(serviceConnection);
                    //把启动按钮置为启动状态
                    confirmTextView.setText(R.string.rotate_start);
                }
            }
        }
    }

    @Override
    public void loadData() {
        super.loadData();
        titleTextView.setText(UiUtils.getAppString(R.string.system_auto));
        addButton.setVisibility(View.GONE);
        confirmTextView.setVisibility(View.VISIBLE);
        // The label follows the service flag, so a screen opened while rotation is running shows
        // the stop text.
        confirmTextView.setText(UiUtils.getAppString(RotateService.running ? R.string.rotate_over : R.string.rotate_start));
        // Stored milliseconds are shown as minutes and seconds: 90000 ms gives 1 and 30.
        fadeTimeView.setText(String.format(UiUtils.getAppString(R.string.scene_fade_time2), (LightPrefs.getSameFadeTime() / 1000 / 60), LightPrefs.getSameFadeTime() / 1000 % 60));
        durationTimeView.setText(String.format(UiUtils.getAppString(R.string.scene_duration_time2), (LightPrefs.getSameDurationTime() / 1000 / 60), LightPrefs.getSameDurationTime() / 1000 % 60));
        countEdit.setText(LightPrefs.getMaxRotateSceneCount() + "");
        // Moves the cursor to the end of the count text.
        countEdit.setSelection(countEdit.getText().toString().length());
        // The listener is removed before the saved state is restored, so the restore does not
        // start a sync. A new listener is attached after the list is set up.
        sameTimeToggle.setOnCheckedChangeListener(null);
        sameTimeToggle.setChecked(LightPrefs.getAllSameTime());
        loadScenes();
        setupSceneList();
        sameTimeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A sync runs first, and onSameTimeChanged follows on success and on error alike.
                LampDataSync.startSync(SceneRotateActivity.this, new ResultCallback<String>() {
                    @Override
                    public void onError(String msg, Exception e) {
                        onSameTimeChanged(isChecked);
                    }

                    @Override
                    public void onSuccess(String data) {
                        onSameTimeChanged(isChecked);
                    }
                });
            }
        });


    }

    @Override
    public void initListeners() {
        super.initListeners();
        confirmTextView.setOnClickListener(this);
        sameTimeLayout.setOnClickListener(this);
        addButton2.setOnClickListener(this);
        subtractButton.setOnClickListener(this);
        // While rotation is running, the title back button asks before leaving; finish then leads
        // to onDestroy, which unbinds the service.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RotateService.running) {
                    showOptionDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.rotate_exit_tip), UiUtils.getAppString(R.string.rotate_exit), UiUtils.getAppString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissAlertDialog();
                        }
                    });
                } else {
                    finish();
                }
            }
        });
        countEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is skipped, so sceneCount keeps its last value and afterTextChanged
                // saves that. Out-of-range input is clamped and written back: typing 40 sets 32,
                // and that setText calls the watcher again with a value in range.
                if (!s.toString().isEmpty()) {
                    sceneCount = Integer.parseInt(s.toString());
                    if (sceneCount > 32) {
                        sceneCount = 32;
                        showToastMessage("最大轮播场景数不能大于32");
                        countEdit.setText(sceneCount + "");
                    } else if (sceneCount < 1) {
                        sceneCount = 1;
                        showToastMessage("最大轮播场景数不能小于1");
                        countEdit.setText(sceneCount + "");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saved on every edit and, while rotation is running, pushed to the service. The
                // service applies it the next time playScene checks its index.
                LightPrefs.setMaxRotateSceneCount(sceneCount);
                if (RotateService.running && rotateService != null) {
                    rotateService.setSceneCount(sceneCount);
                }
            }
        });
    }

    @Override
    public void initViews() {
        fadeTimeView = (findViewById(R.id.tv_sameFadeTime));
        durationTimeView = findViewById(R.id.tv_sameDurationTime);
        sameTimeToggle = findViewById(R.id.toggleBtn);
        goIcon = findViewById(R.id.iv_go);
        sameTimeLayout = findViewById(R.id.rl_sameTime);
        sceneRecycler = findViewById(R.id.rv_scenes);
        subtractButton = findViewById(R.id.btn_subtract);
        addButton2 = findViewById(R.id.btn_add);
        countEdit = findViewById(R.id.et_count);
        loadingContainer = findViewById(R.id.progress_container);
        // Consuming every touch stops the list and buttons underneath from reacting while the
        // overlay is shown.
        loadingContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        loadingIcon = findViewById(R.id.iv_loading);
    }


    public void hideLoading() {
        loadingContainer.setVisibility(View.GONE);
        loadingIcon.clearAnimation();
    }


    public void showLoading() {
        loadingContainer.setVisibility(View.VISIBLE);
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.anim_loading);
        if (operatingAnim != null) {
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
            loadingIcon.setAnimation(operatingAnim);
            operatingAnim.start();
        }
        // Raised above its siblings so the overlay covers the list.
        loadingContainer.bringToFront();

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_scene_rotate;
    }

    @Override
    public void onBackPressed() {
        //服务正在运行并且已经绑定时 返回键弹出提示框
        if (RotateService.running) {
            showOptionDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.rotate_exit_tip), UiUtils.getAppString(R.string.rotate_exit), UiUtils.getAppString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAlertDialog();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_tv_confirm:
                // Stopping unbinds the service, which lets its onUnbind clear running and the
                // queued next scene once no client stays bound.
                if (RotateService.running) {
                    //解除绑定
                    unbindService(serviceConnection);
                    //把启动按钮置为启动状态
                    confirmTextView.setText(R.string.rotate_start);
                    //隐藏加载
                    hideLoading();
                } else {
                    boolean isAllSetTime = true;
                    //启动
                    if (!sameTimeToggle.isChecked()) {
                        // Same bound as in onSameTimeChanged: only the scenes the service will
                        // actually play must have a duration set.
                        for (int i = 0; i < (LightPrefs.getMaxRotateSceneCount() >= scenes.size() ? scenes.size() : LightPrefs.getMaxRotateSceneCount()); i++) {
                            if (scenes.get(i).getDurationTime() == 0) {
                                isAllSetTime = false;
                                break;
                            }
                        }
                        if (!isAllSetTime) {
                            showToastMessage(UiUtils.getAppString(R.string.rotate_scene_time_not_set));
                            return;
                        }
                    } else {
                        if (LightPrefs.getSameDurationTime() == 0) {
                            showToastMessage(UiUtils.getAppString(R.string.rotate_set_same_time));
                            return;
                        }
                    }
                    // Rotation starts only after the sync finishes, whatever its result.
                    LampDataSync.startSync(this, new ResultCallback<String>() {
                        @Override
                        public void onError(String msg, Exception e) {
                            startRotation();
                        }

                        @Override
                        public void onSuccess(String data) {
                            startRotation();
                        }
                    });
                }
                break;
            case R.id.rl_sameTime:
                // The empty id makes the editor work on the shared times whenever no scene matches
                // it.
                EditSceneRotateTimeActivity.startEditor(this, "");
                break;
            case R.id.btn_subtract:
                // Stepping down from 1 writes "0". The watcher then clamps it to 1 and shows its
                // own message, so this branch is reached only while sceneCount is still 0.
                if (sceneCount - 1 < 0) {
                    countEdit.setText(1 + "");
                    showToastMessage(UiUtils.getAppString(R.string.rotate_max_scene_count));

                } else {
                    sceneCount = sceneCount - 1;
                    countEdit.setText(sceneCount + "");
                }
                break;
            case R.id.btn_add:
                // Stepping above 32 writes "32" back instead of going higher.
                if (sceneCount + 1 > 32) {
                    countEdit.setText(32 + "");
                    showToastMessage(UiUtils.getAppString(R.string.rotate_max_scene_count));
                } else {
                    sceneCount = sceneCount + 1;
                    countEdit.setText(sceneCount + "");
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only when rotation is running and this screen made the connection.
        if (RotateService.running && serviceConnection != null)
            unbindService(serviceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the shared times and the list when returning from the editor, which writes to
        // preferences and Scene objects directly.
        fadeTimeView.setText(String.format(UiUtils.getAppString(R.string.scene_fade_time2), (LightPrefs.getSameFadeTime() / 1000 / 60), LightPrefs.getSameFadeTime() / 1000 % 60));
        durationTimeView.setText(String.format(UiUtils.getAppString(R.string.scene_duration_time2), (LightPrefs.getSameDurationTime() / 1000 / 60), LightPrefs.getSameDurationTime() / 1000 % 60));
        if (sceneAdapter != null) {
            sceneAdapter.notifyDataSetChanged();
        }
    }

    private class SceneServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the service's LocalBinder, which hands back the service object itself.
            rotateService = ((RotateService.LocalBinder) service).getService();
            rotateService.setListener(new RotateService.SceneListener() {
                @Override
                public void onSceneChanged(int index) {
                    LogHelper.logInfo("onSceneCallIndex", index);
                    // Moves the selection highlight to the row the service reports is playing.
                    for (int j = 0; j < scenes.size(); j++) {
                        Scene s = scenes.get(j);
                        if (j == index) {
                            s.setSelect(true);
                        } else {
                            s.setSelect(false);
                        }
                    }
                    sceneAdapter.notifyDataSetChanged();
                    sceneRecycler.smoothScrollToPosition(index);
                }
            });
            // Gives the service the saved count before starting, because its static sceneCount may
            // have been read earlier. startRotation then posts index 0.
            rotateService.setSceneCount(LightPrefs.getMaxRotateSceneCount());
            rotateService.startRotation();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {


        }

    }
}
