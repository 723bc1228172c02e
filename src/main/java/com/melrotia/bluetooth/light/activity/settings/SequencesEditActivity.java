/*
 * Lets the user edit a light sequence: its name, its icon, and an ordered list of at most six
 * member scenes picked from a paged grid of candidate scenes. loadData looks up the sequence by
 * the id in the launch intent, building a default Scene when none is stored, then fills the
 * candidate list, the pager and the member grid. The member grid and the candidate pager share
 * sequenceScenes, and both adapters' callbacks edit it in place. Name and icon changes are written
 * straight to the stored scene and synced, while the member list and times are handed on to
 * SequencesSetTimeActivity, which does the saving.
 */
package com.melrotia.bluetooth.light.activity.settings;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.SceneIconTable;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.widget.BaseClickListener;
import com.melrotia.bluetooth.light.widget.MyGridView;
import com.melrotia.bluetooth.light.widget.page.PageIndicatorView;
import com.melrotia.bluetooth.light.widget.page.PageRecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.adapter.SceneAdapter;
import app.adapter.ScenePageAdapter;
import app.util.LampDataSync;
import app.util.PinQrCode;
import app.util.UiUtils;

public class SequencesEditActivity extends BaseActivity {

    /**
     * Candidate scenes are those whose numeric ID lies in 3..70 inclusive, and positions reported
     * by the pager's item clicks index into this list.
     */
    private List<Scene> availableScenes;

    private LinearLayout indicatorLayout;
    private PageRecyclerView pageRecyclerView;
    private Button prevButton;
    private Button nextButton;

    private Button nextSetButton;
    /**
     * Copied from the scene in loadData and passed unchanged to the next screen, so the default
     * true only matters before loadData runs.
     */
    private boolean isSequence = true;

    /**
     * Hold and fade times as read from the scene; this screen never edits them and only forwards
     * them to SequencesSetTimeActivity.
     */
    private int holdTime;
    private int fadeTime;

    private Scene scene;
    /**
     * Working member list shown in the grid; it may hold the same scene twice, and the pager click
     * caps it at six entries.
     */
    private List<Scene> sequenceScenes;
    private PageIndicatorView pageIndicator;
    private ImageView iconView;
    private TextView nameTextView;
    private MyGridView sceneGrid;

    private SceneAdapter sceneAdapter;
    private ScenePageAdapter pageAdapter;
    /**
     * 跳转进入本页面的时默认id
     */
    public static void start(BaseActivity from, String id, String name) {
        // The sequence id and name go in as extras, and loadData reads them back under the same
        // keys.
        Intent add = new Intent(from, SequencesEditActivity.class);
        add.putExtra("add_seq_id", id);
        add.putExtra("add_seq_name", name);
        from.startActivity(add);
    }

    /**
     * Reused across clicks on the next button; it is cleared and refilled each time so it mirrors
     * the grid's current order.
     */
    private ArrayList<String> sequenceIds;

    @Override
    public void loadData() {
        super.loadData();
        String id = getIntent().getStringExtra("add_seq_id");
        String name = getIntent().getStringExtra("add_seq_name");
        scene = Scenes.findSceneById(id);
        // A stored scene wins; otherwise a fresh one is built with the argument order
        // SequencesSetTimeActivity also uses, so the default has icon (count - 2) mod 48, no
        // members, hold 5, fade 1 and the sequence flag set. With 10 stored scenes the icon is "8"
        // and the index 8; with 52 the icon is "2" and the index 50.
        if (scene == null) {
            scene = new Scene(id, name, (Scenes.getScenes().size() - 2) % 48 + "", null, 5, 1, 1);
            scene.setIndex(Scenes.getScenes().size() - 2);
        }
        // The flag and both times are captured into fields here because the next button forwards
        // these fields rather than re-reading the scene.
        isSequence = scene.getIsSequence() == 1;
        holdTime = scene.getSequenceHoldTime();
        fadeTime = scene.getSequenceFadeTime();
        nameTextView.setText(scene.getScnName());
        iconView.setImageDrawable(UiUtils.getDrawable(this, SceneIconTable.getSceneIcon(scene.getIcon())));
        // availableScenes must be filled before setupPages hands it to the page adapter, and
        // sceneAdapter is created only in setupSceneGrid.
        loadAvailableScenes();
        setupPages();
        setupSceneGrid();

    }

    private void setupSceneGrid() {
        // The scene's members are copied so edits stay in this list until the next button forwards
        // them.
        sequenceScenes = new ArrayList<>();
        sequenceScenes.addAll(scene.getSequenceScenes());
        // The adapter is created only once and is given this list object, so later changes must
        // mutate the list in place rather than replace it.
        if (sceneAdapter == null) {
            createSceneAdapter();
        }
        sceneGrid.setAdapter(sceneAdapter);
    }

    private void setupPages() {
        if (pageAdapter == null) {
            createPageAdapter();
        }

        // The paging buttons follow the pager's position, but only while the page indicator is
        // visible; otherwise they keep whatever visibility they already had.
        pageRecyclerView.setOnPageJudge(new PageRecyclerView.OnPageJudgeListener() {
            @Override
            public void onLastPage() {
                if (pageIndicator.getVisibility() == View.VISIBLE) {
                    nextButton.setVisibility(View.INVISIBLE);
                    prevButton.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onMiddlePage(int page) {
                if (pageIndicator.getVisibility() == View.VISIBLE) {
                    prevButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onSinglePage() {//只有一页
                if (pageIndicator.getVisibility() == View.VISIBLE) {
                    prevButton.setVisibility(View.INVISIBLE);
                    nextButton.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void onFirstPage() {//第一页
                if (pageIndicator.getVisibility() == View.VISIBLE) {
                    prevButton.setVisibility(View.INVISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        });
        // The two 3 arguments set the page grid, and their product, nine, is the threshold
        // loadAvailableScenes uses to show the indicator bar.
        pageRecyclerView.initPages(this, pageAdapter, 3, 3, pageIndicator);

    }

    private void loadAvailableScenes() {
        availableScenes = new ArrayList<>();
        List<Scene> allScenes = Scenes.getScenes();
        for (Scene s : allScenes) {
            // IDs are parsed as integers, so a scene with ID 1, 2 or 71 never appears as a
            // candidate.
            if (Integer.parseInt(s.getScnID()) >= 3 && Integer.parseInt(s.getScnID()) <= 70)
                availableScenes.add(s);
        }

        // With nine or fewer candidates the indicator bar is hidden and painted with the content
        // background; above nine it is shown with its own tint.
        if (availableScenes.size() <= 9) {
            indicatorLayout.setVisibility(View.INVISIBLE);
            indicatorLayout.setBackgroundColor(UiUtils.getTintedColor(this, R.attr.custom_attr_app_content_bg_color));
        } else {
            indicatorLayout.setVisibility(View.VISIBLE);
            indicatorLayout.setBackgroundColor(UiUtils.getTintedColor(this, R.attr.custom_attr_app_scene_edit_indicator_bg_color));
        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
        iconView.setOnClickListener(this);
        nameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renaming is allowed only with high permission; without it the tap does nothing.
                if (Pins.getInstance().isHighPermission()) {
                    showConfirmDialog(UiUtils.getString2(SequencesEditActivity.this, R.string.change_sceneName), UiUtils.getString2(SequencesEditActivity.this, R.string.name_tip), UiUtils.getString2(SequencesEditActivity.this, R.string.please_input_sceneName), scene.getScnName(),
                            UiUtils.getString2(SequencesEditActivity.this, R.string.cancel), UiUtils.getAppString(R.string.done), null, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The input is trimmed first, so a name made only of spaces
                                    // counts as empty and is rejected with a toast, and a name
                                    // failing PinQrCode.isSafeName gets the input-rule dialog
                                    // while the edit dialog stays open.
                                    String name = getAlertDialog().getInput().trim();
                                    if (TextUtils.isEmpty(name)) {
                                        showToastMessage(UiUtils.getString2(SequencesEditActivity.this, R.string.cannot_no_name));
                                    } else if (PinQrCode.isSafeName(name)) {
                                        dismissAlertDialog();
                                        nameTextView.setText(name);
                                        // An unchanged name causes no write. The local scene is
                                        // always renamed, but a scene is updated and synced only
                                        // when it is already in Scenes; a sequence not yet stored
                                        // carries the new name forward through the next button
                                        // instead.
                                        if (!scene.getScnName().equals(name)) {

                                            scene.setScnName(name);
                                            Scene scene1 = Scenes.findSceneById(scene.getScnID());

                                            if (scene1 != null) {
                                                scene1.setScnName(name);
                                                LampDataSync.syncWithActivity(SequencesEditActivity.this);
                                            }

                                        }
                                    } else {
                                        showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.input_rule), UiUtils.getAppString(R.string.done));
                                    }
                                }
                            });

                }
            }
        });


        prevButton.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                // Page moves are relative to the pager's current page, and the bounds are left to
                // PageRecyclerView.
                int currentPage = pageRecyclerView.getCurrentPage();
                pageRecyclerView.scrollToPage(currentPage - 1);
            }
        });
        nextButton.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                int currentPage = pageRecyclerView.getCurrentPage();
                pageRecyclerView.scrollToPage(currentPage + 1);
            }
        });

        nextSetButton.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        addButton.setVisibility(View.GONE);
        confirmTextView.setVisibility(View.GONE);
        titleTextView.setText(UiUtils.getAppString(R.string.edit_sequences));
        pageRecyclerView = (PageRecyclerView) findViewById(R.id.pr_sequence);
        indicatorLayout = (LinearLayout) findViewById(R.id.sequence_indicator);
        prevButton = (Button) findViewById(R.id.sequence_pre);
        nextButton = (Button) findViewById(R.id.sequence_next);
        pageIndicator = (PageIndicatorView) findViewById(R.id.pi_sequence);
        iconView = (ImageView) findViewById(R.id.img_sequences_icon);
        nameTextView = (TextView) findViewById(R.id.tv_sequences_name);
        sceneGrid = (MyGridView) findViewById(R.id.gv_seqAdd_scene);
        nextSetButton = (Button) findViewById(R.id.btn_nextSet);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_sequences_edit;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 20 is the same 20 that onClick passes to EditSceneMsgActivity.start. As with
        // a rename, the chosen icon always goes to the local scene, and it goes to the stored
        // scene, with a sync, only when one exists.
        if (resultCode == 20) {
            String icon = data.getStringExtra("edit_scene_icon_pos");

            if (!scene.getIcon().equals(icon)) {
                scene.setIcon(icon);
                Scene sceneInfo = Scenes.findSceneById(scene.getScnID());
                if (sceneInfo != null) {
                    sceneInfo.setIcon(icon);
                    LampDataSync.syncWithActivity(this);
                }

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_sequences_icon:
                if (Pins.getInstance().isHighPermission()) {
                    // Icon editing, like renaming, needs high permission.
                    EditSceneMsgActivity.start(this, scene.getIcon(), 20);
                }
                break;
            case R.id.btn_nextSet:
                if (sequenceIds == null) {
                    sequenceIds = new ArrayList<>();
                } else {
                    sequenceIds.clear();
                }
                // IDs are collected in grid order, so the order shown is the order forwarded: a
                // grid of scenes 5, 9, 5 forwards ["5", "9", "5"].
                for (int i = 0; i < sequenceScenes.size(); i++) {
                    String id = sequenceScenes.get(i).getScnID();
                    sequenceIds.add(id);
                }
                SequencesSetTimeActivity.start(this, scene.getScnID(), scene.getScnName(), scene.getIcon(), sequenceIds, holdTime, fadeTime, isSequence);
                break;
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // This guards against onResume running before initViews has found the views, and it
        // refreshes the name and icon because an edit may have changed them while this screen was
        // in the background.
        if (nameTextView != null && iconView != null) {
            nameTextView.setText(scene.getScnName());
            iconView.setImageDrawable(UiUtils.getDrawable(this, SceneIconTable.getSceneIcon(scene.getIcon())));
            iconView.setBackgroundColor(Color.rgb(109, 169, 201));
        }
        if (pageAdapter != null) {
            // Both paging buttons are hidden before the reload, and within this class only the
            // page-judge listener shows them again.
            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            pageAdapter.reloadAdapter();
        }


    }

    private void createSceneAdapter() {
        sceneAdapter = new SceneAdapter(this, sequenceScenes, new SceneAdapter.DeleteListener() {
            @Override
            public void onDeleteClick(int position) {
                // The deletion is done on a copy and the result is poured back into
                // sequenceScenes, which keeps the same list object the adapter was given. For
                // example, [A, B, C] with position 1 becomes [A, C].
                List<Scene> copyScenes = new ArrayList<>(sequenceScenes);
                sequenceScenes.clear();
                copyScenes.remove(position);
                sequenceScenes.addAll(copyScenes);
                sceneAdapter.notifyDataSetChanged();
            }
        });
    }

    private void createPageAdapter() {
        pageAdapter = new ScenePageAdapter(this, pageRecyclerView, availableScenes, new ScenePageAdapter.ItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View itemView, int position) {
                // 添加scene
                if (sequenceScenes.size() < 6) {
                    // Clicks beyond six members are ignored. There is no duplicate check, so
                    // tapping the same candidate twice adds it twice. Six matches the six scene
                    // slots that SequencesSetTimeActivity packs into its device command, and both
                    // the pager and the grid are refreshed.
                    sequenceScenes.add(availableScenes.get(position));
                    pageAdapter.reloadAdapter();
                    sceneAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
