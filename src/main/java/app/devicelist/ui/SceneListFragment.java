/*
 * Lists the user's lighting scenes (ids 3..70) in a grid below three fixed tabs for ids 1, 2 and
 * 0xFFFF. When the app's package name matches one variant, a radio group adds a second tab listing
 * sequences (ids 71..100) in another grid. A single adapter field is rebuilt by loadArguments over
 * whichever list is showing, and loadScenes/loadSequences refill those lists in place from the
 * global Scenes store on resume, on becoming visible and after deletions. Tapping a tab or grid
 * item highlights it and sends a scene command through the light service singleton, long-pressing
 * opens an editor, and the add button reserves a free id, asks for a name and launches the editor.
 * A select/delete button toggles a delete mode in which taps collect ids; confirming syncs lamp
 * data, removes the items locally, then sends one delete command per id before leaving delete
 * mode.
 */
package app.devicelist.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.settings.FastAddSceneActivity;
import com.melrotia.bluetooth.light.activity.settings.SceneEditActivity;
import com.melrotia.bluetooth.light.activity.settings.SequencesEditActivity;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.MyGridView;

import java.util.ArrayList;
import java.util.List;

import app.adapter.SceneGridAdapter;
import app.base.BaseFragment;
import app.callback.ResultCallback;
import rx.SimpleObserver;
import app.util.AddressAllocator;
import app.util.LampDataSync;
import app.util.RxTimers;
import app.util.LogHelper;
import app.util.PinQrCode;
import app.util.UiUtils;
import io.reactivex.disposables.Disposable;

public class SceneListFragment extends BaseFragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    /**
     * User-created scenes with ids 3..70, filtered out of Scenes.getScenes(); the same list object
     * is handed to the adapter, so it must only be refilled, never reassigned after loadArguments.
     */
    private List<Scene> scenes;


    /**
     * 新加的场景Gridview
     */
    private MyGridView sceneGrid;

    /**
     * Delete mode is tracked separately for the scene grid and the sequence grid; the flag of the
     * list on screen decides whether taps select ids or send commands, and whether long-press and
     * the add dialogs are ignored.
     */
    private boolean sceneDeleteMode;
    private boolean sequenceDeleteMode;


    private RelativeLayout inTopTitle;

    private RelativeLayout topTitleLayout;

    /**
     * Only one adapter exists at a time, built over either scenes or sequences; every setCheckable
     * and notifyDataSetChanged call goes to whichever list was loaded last by loadArguments.
     */
    private SceneGridAdapter adapter;

    /**
     * Sequences are scenes with ids 71..100; filled only by loadSequences and shown in
     * sequencesGrid.
     */
    private List<Scene> sequences;

    /**
     * Ids (as strings) picked in delete mode for scenes; selectedSequenceIds below does the same
     * for sequences. Both are replaced with new empty lists each time loadArguments runs.
     */
    private List<String> selectedSceneIds;

    private List<String> selectedSequenceIds;


    /**
     * The three fixed tabs: index 0 sends id 1, index 1 sends id 2, index 2 sends the auto scene
     * 0xFFFF. Their selected state and the grid items' selected flags are kept mutually exclusive
     * by selectTab, onItemSelected and clearSelection.
     */
    private RelativeLayout scene1Layout;
    private RelativeLayout scene2Layout;
    private RelativeLayout scene3Layout;

    private ImageView scene1Image;
    private ImageView scene2Image;
    private ImageView scene3Image;


    private LinearLayout scenesLayout;
    private LinearLayout sequencesLayout;
    private LinearLayout defaultSceneLayout;
    private View divider;
    private RadioGroup sceneTypeGroup;
    private Button addSceneButton;

    private ImageButton mButtonAdd;
    private TextView deleteButton;
    private TextView cancelDeleteButton;

    private MyGridView sequencesGrid;

    /**
     * Id reserved by the last add dialog; kept in a field because the dialog's Done listener reads
     * it later, after the user has typed a name.
     */
    private int newSceneId;
    /**
     * Set in initViews from the package name; it turns on the scene/sequence radio tabs and the
     * separate delete/add toolbar (deleteButton, cancelDeleteButton, mButtonAdd).
     */
    private boolean specialPackage = false;
    /**
     * Which tab of the radio group is on screen; only ever true when specialPackage is set, since
     * only the radio group's listener sets it.
     */
    private boolean showingSequences = false;

    /**
     * Highlights exactly one fixed tab, sends its scene command, and clears every grid item's
     * highlight so no grid scene looks active at the same time.
     */
    private void selectTab(int index) {
        scene1Layout.setSelected(index == 0);
        scene2Layout.setSelected(index == 1);
        scene3Layout.setSelected(index == 2);

        // Maps the tab index to the scene id: 0 gives 1, 1 gives 2, and any other index (here 2)
        // gives 0xFFFF.
        int command = index == 0 ? 1 : (index == 1 ? 2 : 0xFFFF);
        sendSceneCommand(command);

        for (int i = 0; i < scenes.size(); i++) scenes.get(i).setSelect(false);
        adapter.notifyDataSetChanged();
    }

    private void loadScenes() {
        // The auto tab is hidden when Lights.hasAuto() is false; INVISIBLE rather than GONE keeps
        // its slot so the other two tabs do not shift.
        scene3Layout.setVisibility(Lights.hasAuto() ? View.VISIBLE : View.INVISIBLE);

        // The adapter was built around this same list in loadArguments, so the list is refilled in
        // place rather than replaced. A new list would leave the grid showing the old one.
        if (scenes == null) scenes = new ArrayList<>();
        else scenes.clear();

        // user-created scenes use the ids 3..70
        for (Scene scene : Scenes.getScenes()) {
            // Ids are decimal strings, and parseInt throws on anything else. The range test 3..70
            // alone decides membership; for example "5" is kept, while "1", "2", "65535" (0xFFFF)
            // and "85" are not.
            if (Integer.parseInt(scene.getScnID()) != 1 && Integer.parseInt(scene.getScnID()) != 2
                    && Integer.parseInt(scene.getScnID()) != 0xFFFF && Integer.parseInt(scene.getScnID()) >= 3
                    && Integer.parseInt(scene.getScnID()) <= 70) {
                scenes.add(scene);
            }
        }
        LogHelper.logInfo("newAddScene.size()", scenes.size());
    }

    /**
     * Refills sequences in place, the same way loadScenes does, so an adapter built over this list
     * sees the new contents after notifyDataSetChanged.
     */
    private void loadSequences() {
        if (sequences == null) sequences = new ArrayList<>();
        else sequences.clear();

        // sequences use the ids 71..100
        for (Scene scene : Scenes.getScenes()) {
            // Keeps ids 71..100, for example "71" and "100"; "70" belongs to the scene grid, and
            // 0xFFFF falls outside this range.
            if (Integer.parseInt(scene.getScnID()) > 70 && Integer.parseInt(scene.getScnID()) <= 100) {
                sequences.add(scene);
            }
        }

        LogHelper.logInfo("ldk--newAddSequences.size()", sequences.size());
    }

    /**
     * Sends one of two commands to the same destination, 0xFFFF: the auto scene gets its own
     * opcode and a fixed five-byte payload, and every other id goes as the first byte of a
     * three-byte payload.
     */
    private void sendSceneCommand(int sceneId) {
        byte opCode;
        byte[] params;

        // 0xFFFF is the auto scene, which uses its own command
        if (sceneId == 0xFFFF) {
            opCode = (byte) 0xF2;
            params = new byte[]{(byte) 0xFF, (byte) 0xFF, 0x04, 0x01, 0x0D};
        } else {
            opCode = (byte) 0xEF;
            // The cast keeps only the low byte; ids used here (1, 2 and 3..100) fit in it
            // unchanged, e.g. 85 is sent as 85.
            params = new byte[]{(byte) sceneId, 0x05, 0x00};
        }

        TelinkLightService.getInstance().sendCommand(opCode, 0xFFFF, params);
    }

    /**
     * Ignored while the scene grid is in delete mode. A free id is reserved first so the limit
     * check can stop the dialog from opening at all.
     */
    private void showAddSceneDialog() {
        if (sceneDeleteMode) return;

        // The false flag asks for a scene id; -1 means no free id is left.
        newSceneId = AddressAllocator.nextSceneId(false);
        // The 127 cap counts every stored scene, sequences included, so a full store blocks new
        // scenes even if scene ids remain.
        if (Scenes.getScenes().size() >= 127 || newSceneId == -1) {
            activity.showInfoDialog(
                    UiUtils.getAppString(R.string.prompt),
                    UiUtils.getAppString(R.string.scene_too_much),
                    UiUtils.getAppString(R.string.I_know)
            );
            return;
        }

        activity.showConfirmDialog(
                UiUtils.getString2(activity, R.string.new_scene),
                UiUtils.getString2(activity, R.string.name_tip),
                UiUtils.getString2(activity, R.string.please_input_sceneName),
                "",
                UiUtils.getString2(activity, R.string.cancel),
                UiUtils.getAppString(R.string.done),
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The input is trimmed, so a name of only spaces counts as empty; in that
                        // case a toast is shown and the dialog stays open for another try.
                        String name = activity.getAlertDialog().getInput().trim();
                        if (UiUtils.isEmpty(name)) {
                            showToast(UiUtils.getString2(activity, R.string.cannot_no_name));
                        } else if (PinQrCode.isSafeName(name)) {
                            activity.dismissAlertDialog();
                            // The editor receives the reserved id as a string; nothing is stored
                            // here, so the scene only exists if the editor saves it.
                            SceneEditActivity.launch(activity, "" + newSceneId, name);
                        } else {
                            activity.showInfoDialog(
                                    UiUtils.getAppString(R.string.prompt),
                                    UiUtils.getAppString(R.string.input_rule),
                                    UiUtils.getAppString(R.string.done)
                            );
                        }
                    }
                }
        );
    }

    /**
     * Same flow as showAddSceneDialog, but for the sequence grid: it checks sequenceDeleteMode and
     * reserves a sequence id.
     */
    private void showAddSequenceDialog() {
        if (sequenceDeleteMode) return;

        // The true flag asks for a sequence id; the same 127 total cap and -1 check follow.
        newSceneId = AddressAllocator.nextSceneId(true);
        if (Scenes.getScenes().size() >= 127 || newSceneId == -1) {
            activity.showInfoDialog(
                    UiUtils.getAppString(R.string.prompt),
                    UiUtils.getAppString(R.string.scene_too_much),
                    UiUtils.getAppString(R.string.I_know)
            );
            return;
        }

        activity.showConfirmDialog(
                UiUtils.getString2(activity, R.string.new_sequence),
                UiUtils.getString2(activity, R.string.name_tip),
                UiUtils.getString2(activity, R.string.please_input_sceneName),
                "",
                UiUtils.getString2(activity, R.string.cancel),
                UiUtils.getAppString(R.string.done),
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = activity.getAlertDialog().getInput().trim();
                        if (UiUtils.isEmpty(name)) {
                            showToast(UiUtils.getString2(activity, R.string.cannot_no_name));
                        } else if (PinQrCode.isSafeName(name)) {
                            activity.dismissAlertDialog();
                            // Opens the sequence editor with the reserved id and the validated
                            // name.
                            SequencesEditActivity.start(activity, "" + newSceneId, name);
                        } else {
                            activity.showInfoDialog(
                                    UiUtils.getAppString(R.string.prompt),
                                    UiUtils.getAppString(R.string.input_rule),
                                    UiUtils.getAppString(R.string.done)
                            );
                        }
                    }
                }
        );
    }

    /**
     * Removes the selected items from the global store and the visible list, reloads the list,
     * then sends one delete command per selected id through an RxTimers sequence. Delete mode is
     * left only when that sequence completes or fails.
     */
    private void deleteSelectedItems() {
        List<Scene> allScenes = Scenes.getScenes();

        // The sequence branch runs only in the radio-tab variant while the sequence tab is
        // showing; every other case deletes from the scene selection.
        if (specialPackage && showingSequences) {
            for (String id : selectedSequenceIds) {
                Scene scene = Scenes.findSceneById(id);
                if (scene != null) {
                    // Ids with no stored scene are skipped, but they stay in the selection list,
                    // so a delete command is still sent for them below.
                    allScenes.remove(scene);
                    sequences.remove(scene);
                }
            }
            loadSequences();

            // onNext uses each emitted value as an index into selectedSequenceIds, whose size is
            // the count passed in. The list must therefore stay unchanged until onComplete, where
            // refreshEditMode clears it.
            RxTimers.retryWithDefaults(selectedSequenceIds.size()).subscribe(new SimpleObserver<Long>() {
                @Override
                public void onNext(Long index) {
                    // Payload is a zero byte followed by the id cast to one byte; the destination
                    // -1 differs from the 0xFFFF used for scene commands.
                    byte[] params = {0, (byte) Integer.parseInt(selectedSequenceIds.get(index.intValue()))};
                    TelinkLightService.getInstance().sendCommand((byte) 0xEE, -1, params);
                }

                @Override
                public void onComplete() {
                    activity.dismissLoadingDialog();
                    // Both completion and error leave delete mode the same way, so the toolbar is
                    // reset and the selection is cleared even if some commands were not sent.
                    sequenceDeleteMode = false;
                    refreshEditMode();
                }

                @Override
                public void onError(Throwable e) {
                    activity.dismissLoadingDialog();
                    sequenceDeleteMode = false;
                    refreshEditMode();
                }

                @Override
                public void onSubscribe(Disposable d) {
                }
            });
        } else {
            for (String id : selectedSceneIds) {
                Scene scene = Scenes.findSceneById(id);
                if (scene != null) {
                    allScenes.remove(scene);
                    scenes.remove(scene);
                }

                // In the radio-tab variant, a deleted scene is also stripped from the member list
                // of every sequence (getIsSequence() == 1), so no sequence keeps pointing at it.
                if (specialPackage) {
                    for (Scene s : allScenes) {
                        if (s.getIsSequence() == 1) {
                            List<Scene> list = s.getSequenceScenes();
                            if (list.size() > 0) {
                                // Decrementing i after a removal re-checks the element that slid
                                // into slot i. For example, members [5,7,5] with id "5" become
                                // [7,5] at i=0, then [7] at i=1, leaving no "5".
                                for (int i = 0; i < list.size(); i++) {
                                    if (id.equals(list.get(i).getScnID())) {
                                        list.remove(i);
                                        i--;
                                    }
                                }
                                s.setSequenceScenes(list);
                            }
                        }
                    }
                    // Reloads sequences after each deleted id so the sequence list reflects the
                    // member lists just edited.
                    loadSequences();
                }
            }

            // Reloads the scene list once all removals are done, then notifies nothing itself;
            // refreshEditMode in the observer does the notify.
            loadScenes();
            LogHelper.logInfo("删完===deleteScene===" + Thread.currentThread().toString());

            RxTimers.retryWithDefaults(selectedSceneIds.size()).subscribe(new SimpleObserver<Long>() {
                @Override
                public void onNext(Long index) {
                    LogHelper.logInfo("删完===onNext===" + Thread.currentThread().toString());
                    // Each value indexes selectedSceneIds, which is cleared only by
                    // refreshEditMode in onComplete/onError, after the last command is sent.
                    byte[] params = {0, (byte) Integer.parseInt(selectedSceneIds.get(index.intValue()))};
                    TelinkLightService.getInstance().sendCommand((byte) 0xEE, -1, params);
                }

                @Override
                public void onComplete() {
                    LogHelper.logInfo("删完==onComplete====" + Thread.currentThread().toString());
                    activity.dismissLoadingDialog();
                    sceneDeleteMode = false;
                    refreshEditMode();
                }

                @Override
                public void onError(Throwable e) {
                    activity.dismissLoadingDialog();
                    sceneDeleteMode = false;
                    refreshEditMode();
                }

                @Override
                public void onSubscribe(Disposable d) {
                }
            });
        }
    }

    /**
     * Resets the toolbar to its non-delete look, clears the selection list of the visible grid,
     * sets the adapter's checkable state from that grid's delete flag, and shows the select button
     * only while the list has items.
     */
    private void refreshEditMode() {
        if (specialPackage) {
            cancelDeleteButton.setVisibility(View.GONE);
            mButtonAdd.setVisibility(View.VISIBLE);
            deleteButton.setText(UiUtils.getString2(activity, R.string.select));

            // The radio-tab variant uses its own toolbar: deleteButton for sequences, selectButton
            // for scenes.
            if (showingSequences) {
                if (selectedSequenceIds != null) selectedSequenceIds.clear();
                adapter.setCheckable(sequenceDeleteMode);

                // Shows the button when the list has items and hides it when empty; it is only
                // touched when its visibility actually has to change.
                if (sequences.size() > 0 && deleteButton.getVisibility() == View.GONE) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else if (sequences.size() <= 0 && deleteButton.getVisibility() == View.VISIBLE) {
                    deleteButton.setVisibility(View.GONE);
                }
            } else {
                if (selectedSceneIds != null) selectedSceneIds.clear();
                adapter.setCheckable(sceneDeleteMode);

                if (scenes.size() > 0 && selectButton.getVisibility() == View.GONE) {
                    selectButton.setVisibility(View.VISIBLE);
                } else if (scenes.size() <= 0 && selectButton.getVisibility() == View.VISIBLE) {
                    selectButton.setVisibility(View.GONE);
                }
            }
        } else {
            // The other variant uses the title-bar views: titleIcon is the add icon and
            // selectButton toggles delete mode.
            titleIcon.setVisibility(View.VISIBLE);
            selectButton.setText(UiUtils.getString2(activity, R.string.select));
            cancelButton.setVisibility(View.GONE);
            if (selectedSceneIds != null) selectedSceneIds.clear();
            adapter.setCheckable(sceneDeleteMode);

            if (scenes.size() > 0 && selectButton.getVisibility() == View.GONE) {
                selectButton.setVisibility(View.VISIBLE);
            } else if (scenes.size() <= 0 && selectButton.getVisibility() == View.VISIBLE) {
                selectButton.setVisibility(View.GONE);
            }
        }

        // One notify at the end covers both the checkable change and the cleared selection.
        adapter.notifyDataSetChanged();
    }

    /**
     * Long-press handler: requires high permission, then opens the sequence or scene editor with
     * the item's id and name. A position at or past the list's end does nothing.
     */
    private void openItemEditor(int position, List<Scene> list) {
        if (!Pins.getInstance().isHighPermission()) {
            activity.showPermissionDeniedDialog();
        } else if (position < list.size()) {
            if (specialPackage && showingSequences) {
                // The sequence list is reloaded from the store before opening its editor.
                loadSequences();
                SequencesEditActivity.start(activity, list.get(position).getScnID(), list.get(position).getScnName());
            } else {
                SceneEditActivity.launch(activity, list.get(position).getScnID(), list.get(position).getScnName());
            }
        }
    }

    /**
     * In delete mode a tap toggles the item's id in the matching selection list. Otherwise it
     * highlights only the tapped item, clears the three fixed tabs and sends that item's scene
     * command.
     */
    private void onItemSelected(int position, List<Scene> list) {
        LogHelper.logInfo("sceneClickTest");

        if (specialPackage) {
            if (showingSequences) {
                if (sequenceDeleteMode) {
                    String id = list.get(position).getScnID();
                    // Only ids 71..100 can be picked in the sequence grid; for example "85"
                    // toggles, while "70" or "65535" return without changing the selection or
                    // notifying the adapter.
                    if (Integer.parseInt(id) == 1 || Integer.parseInt(id) == 2 || Integer.parseInt(id) == 0xFFFF ||
                            Integer.parseInt(id) > 100 || Integer.parseInt(id) <= 70) return;

                    // Toggling: a second tap on the same item removes its id, so each id is held
                    // at most once.
                    if (selectedSequenceIds.contains(id)) selectedSequenceIds.remove(id);
                    else selectedSequenceIds.add(id);
                } else {
                    scene1Layout.setSelected(false);
                    scene2Layout.setSelected(false);
                    scene3Layout.setSelected(false);

                    // Exactly one item ends up with its select flag set; all others are cleared in
                    // the same pass.
                    for (int i = 0; i < list.size(); i++) {
                        Scene s = list.get(i);
                        if (position == i) s.setSelect(true);
                        else s.setSelect(false);
                    }
                    // A sequence id such as 85 goes through the same scene command as a scene id.
                    sendSceneCommand(Integer.parseInt(list.get(position).getScnID()));
                }
            } else {
                if (sceneDeleteMode) {
                    String id = list.get(position).getScnID();
                    // Scene grid selection accepts ids up to 70 except 1, 2 and 0xFFFF; for
                    // example "5" toggles, while "85" returns early.
                    if (Integer.parseInt(id) == 1 || Integer.parseInt(id) == 2 ||
                            Integer.parseInt(id) == 0xFFFF || Integer.parseInt(id) > 70) return;

                    if (selectedSceneIds.contains(id)) selectedSceneIds.remove(id);
                    else selectedSceneIds.add(id);
                } else {
                    scene1Layout.setSelected(false);
                    scene2Layout.setSelected(false);
                    scene3Layout.setSelected(false);

                    for (int i = 0; i < list.size(); i++) {
                        Scene s = list.get(i);
                        if (position == i) s.setSelect(true);
                        else s.setSelect(false);
                    }
                    sendSceneCommand(Integer.parseInt(list.get(position).getScnID()));
                }
            }
        } else {
            // Without the radio tabs only the scene grid exists, so this repeats the scene-grid
            // branch above.
            if (sceneDeleteMode) {
                String id = list.get(position).getScnID();
                if (Integer.parseInt(id) == 1 || Integer.parseInt(id) == 2 ||
                        Integer.parseInt(id) == 0xFFFF || Integer.parseInt(id) > 70) return;

                if (selectedSceneIds.contains(id)) selectedSceneIds.remove(id);
                else selectedSceneIds.add(id);
            } else {
                scene1Layout.setSelected(false);
                scene2Layout.setSelected(false);
                scene3Layout.setSelected(false);

                for (int i = 0; i < list.size(); i++) {
                    Scene s = list.get(i);
                    if (position == i) s.setSelect(true);
                    else s.setSelect(false);
                }
                sendSceneCommand(Integer.parseInt(list.get(position).getScnID()));
            }
        }
        // Redraws the grid for both the selection toggle and the highlight change.
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks before deleting. The title is formatted with the given count and the tip with the
     * current selection size, which are the same value at every call site here.
     */
    private void confirmDelete(int count) {
        if (specialPackage && showingSequences) {
            activity.showOptionDialog(
                    String.format(UiUtils.getString2(activity, R.string.delete_scenes_title), count),
                    String.format(UiUtils.getString2(activity, R.string.delete_scenes_tip), selectedSequenceIds.size()),
                    UiUtils.getString2(activity, R.string.cancel),
                    UiUtils.getString2(activity, R.string.delete),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel leaves delete mode without deleting, and refreshEditMode
                            // drops the selection.
                            sequenceDeleteMode = false;
                            refreshEditMode();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Lamp data is synced first, and the deletion runs whether the sync
                            // succeeds or fails, so a failed sync never blocks the delete.
                            LampDataSync.startSync(activity, new ResultCallback<String>() {
                                @Override
                                public void onSuccess(String s) {
                                    deleteSelectedItems();
                                }

                                @Override
                                public void onError(String m, Exception e) {
                                    deleteSelectedItems();
                                }
                            });
                        }
                    }
            );
        } else {
            activity.showOptionDialog(
                    String.format(UiUtils.getString2(activity, R.string.delete_scenes_title), count),
                    String.format(UiUtils.getString2(activity, R.string.delete_scenes_tip), selectedSceneIds.size()),
                    UiUtils.getString2(activity, R.string.cancel),
                    UiUtils.getString2(activity, R.string.delete),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel on the scene dialog leaves scene delete mode and clears the
                            // scene selection.
                            sceneDeleteMode = false;
                            refreshEditMode();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same sync-then-delete order as the sequence branch, with deletion
                            // running on both outcomes.
                            LampDataSync.startSync(activity, new ResultCallback<String>() {
                                @Override
                                public void onSuccess(String s) {
                                    deleteSelectedItems();
                                }

                                @Override
                                public void onError(String m, Exception e) {
                                    deleteSelectedItems();
                                }
                            });
                        }
                    }
            );
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_scene_list;
    }

    /**
     * When shown again, the visible list is reloaded from the store; when hidden, any delete mode
     * on the visible grid is left so the fragment comes back without checkboxes.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            // The adapter is null until loadArguments has run; nothing is reloaded before then.
            if (adapter != null) {
                if (specialPackage) {
                    if (showingSequences) loadSequences();
                    else loadScenes();
                } else {
                    loadScenes();
                }
                adapter.notifyDataSetChanged();
            }
        } else {
            // Only the delete flag of the visible grid is reset; the other grid's flag is left as
            // it was.
            if (specialPackage) {
                if (showingSequences) {
                    if (sequenceDeleteMode) {
                        sequenceDeleteMode = false;
                        refreshEditMode();
                    }
                } else {
                    if (sceneDeleteMode) {
                        sceneDeleteMode = false;
                        refreshEditMode();
                    }
                }
            } else {
                if (sceneDeleteMode) {
                    sceneDeleteMode = false;
                    refreshEditMode();
                }
            }
            // Runs only when hiding, after delete mode has been reset.
            Pins.getInstance().setTitle(titleText);
        }
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        // New selection lists replace the old ones, so ids picked before a tab switch are dropped
        // and the new adapter gets a fresh list to share with this fragment.
        selectedSceneIds = new ArrayList<>();
        selectedSequenceIds = new ArrayList<>();

        if (!showingSequences) {
            loadScenes();
            // The adapter receives the scene list and the selection list it shares with this
            // fragment; the final false starts it non-checkable until delete mode turns it on.
            adapter = new SceneGridAdapter(scenes, activity, selectedSceneIds, false);
            sceneGrid.setAdapter(adapter);
        } else {
            loadSequences();
            adapter = new SceneGridAdapter(sequences, activity, selectedSequenceIds, false);
            sequencesGrid.setAdapter(adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        titleIcon.setOnClickListener(this);
        addSceneButton.setOnClickListener(this);
        sceneGrid.setOnItemLongClickListener(this);
        sequencesGrid.setOnItemLongClickListener(this);
        sceneGrid.setOnItemClickListener(this);
        sequencesGrid.setOnItemClickListener(this);
        selectButton.setOnClickListener(this);

        scene1Layout.setOnClickListener(this);
        scene2Layout.setOnClickListener(this);
        scene3Layout.setOnClickListener(this);

        // Switching tabs toggles which layout is visible, records the choice in showingSequences,
        // and calls loadArguments to rebuild the adapter over the chosen list.
        sceneTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_scenes:
                        scenesLayout.setVisibility(View.VISIBLE);
                        sequencesLayout.setVisibility(View.GONE);
                        showingSequences = false;
                        loadArguments();
                        break;
                    case R.id.rb_sequences:
                        scenesLayout.setVisibility(View.GONE);
                        sequencesLayout.setVisibility(View.VISIBLE);
                        showingSequences = true;
                        loadArguments();
                        break;
                }
            }
        });

        mButtonAdd.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public boolean onBackPressed() {
        if (specialPackage && showingSequences) {
            if (sequenceDeleteMode) {
                sequenceDeleteMode = false;
                refreshEditMode();
                return true;
            }
        } else {
            if (sceneDeleteMode) {
                sceneDeleteMode = false;
                refreshEditMode();
                return true;
            }
        }
        return false;
    }

    @Override
    public void initViews(View view) {
        inTopTitle = view.findViewById(R.id.in_top_title);
        topTitleLayout = view.findViewById(R.id.rl_top_title);
        scenesLayout = view.findViewById(R.id.ll_scenes);
        sequencesLayout = view.findViewById(R.id.ll_Sequences);

        // With no current pin the title falls back to a fixed string resource.
        if (Pins.getInstance().getCurrentPin() != null) {
            String name = Pins.getInstance().getCurrentPin().getName();
            titleText.setText(name);
        } else {
            titleText.setText(R.string.radio_scene);
        }

        titleIcon.setImageDrawable(UiUtils.getDrawable(activity, R.drawable.btn_add_style_selector));

        selectButton.setText(UiUtils.getString2(activity, R.string.select));
        titleExtraView.setVisibility(View.GONE);
        mButtonAdd = view.findViewById(R.id.img_btn_add);
        deleteButton = view.findViewById(R.id.tv_delete);
        cancelDeleteButton = view.findViewById(R.id.tv_cancel_delete);
        deleteButton.setText(UiUtils.getString2(activity, R.string.select));

        sceneTypeGroup = view.findViewById(R.id.rg_SceneSelect);

        sequencesGrid = view.findViewById(R.id.gv_sequences_add);
        sceneGrid = view.findViewById(R.id.scene_newadd_gridview);

        defaultSceneLayout = view.findViewById(R.id.ll_defaultScene);

        scene1Layout = view.findViewById(R.id.rl_scene1);
        scene2Layout = view.findViewById(R.id.rl_scene2);
        scene3Layout = view.findViewById(R.id.rl_scene3);

        scene1Image = view.findViewById(R.id.iv_scene1);
        scene2Image = view.findViewById(R.id.iv_scene2);
        scene3Image = view.findViewById(R.id.iv_scene3);

        divider = view.findViewById(R.id.line);

        // This package turns on the radio-tab variant: selected-state icons for the three tabs,
        // the second toolbar shown instead of the included title bar, and the scene tab first.
        if (activity.getApplicationInfo().packageName.equals("com.keystone.smartloop.light3")) {
            specialPackage = true;
            scene1Image.setImageResource(R.drawable.icon_scene_all_on_selected);
            scene2Image.setImageResource(R.drawable.icon_scene_all_off_selected);
            scene3Image.setImageResource(R.drawable.icon_scene_all_auto_selected);
            inTopTitle.setVisibility(View.GONE);
            topTitleLayout.setVisibility(View.VISIBLE);
            showingSequences = false;
        } else if (activity.getApplicationInfo().packageName.equals("com.melrotia.smartlight.light3.cmax")) {
            // This package hides the fixed scene tabs and their divider entirely, leaving only the
            // grid.
            defaultSceneLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        // The quick-add button is shown in every variant and opens FastAddSceneActivity from
        // onClick.
        addSceneButton = view.findViewById(R.id.btn_addScene);
        addSceneButton.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the highlight on the three fixed tabs and on every item of the visible list, so
     * entering delete mode starts with nothing shown as active.
     */
    public void clearSelection() {
        scene1Layout.setSelected(false);
        scene2Layout.setSelected(false);
        scene3Layout.setSelected(false);

        if (specialPackage && showingSequences) {
            for (int i = 0; i < sequences.size(); i++) sequences.get(i).setSelect(false);
        } else {
            for (int i = 0; i < scenes.size(); i++) scenes.get(i).setSelect(false);
        }
        adapter.notifyDataSetChanged();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The title icon (shown as an add icon) opens the add-scene dialog if the user has
            // high permission.
            case R.id.title_iv_back:
                if (!Pins.getInstance().isHighPermission()) {
                    activity.showPermissionDeniedDialog();
                } else {
                    showAddSceneDialog();
                }
                break;
            case R.id.title_tv_confirm:
                // Entering or using delete mode needs a connected device first, then high
                // permission.
                if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                    activity.showInfoDialog(
                            UiUtils.getString2(activity, R.string.prompt),
                            UiUtils.getString2(activity, R.string.login_failed),
                            UiUtils.getString2(activity, R.string.I_know)
                    );
                } else if (!Pins.getInstance().isHighPermission()) {
                    activity.showPermissionDeniedDialog();
                } else {
                    // A second tap on the button either leaves delete mode when nothing is picked
                    // or asks to delete the picked ids.
                    if (sceneDeleteMode) {
                        if (selectedSceneIds.size() <= 0) {
                            sceneDeleteMode = false;
                            refreshEditMode();
                        } else {
                            confirmDelete(selectedSceneIds.size());
                        }
                    } else {
                        // First tap: hides the add icon, relabels the button to delete, and shows
                        // a cancel button that leaves delete mode.
                        titleIcon.setVisibility(View.GONE);
                        selectButton.setText(UiUtils.getString2(activity, R.string.delete));
                        cancelButton.setVisibility(View.VISIBLE);
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sceneDeleteMode = false;
                                refreshEditMode();
                            }
                        });
                        sceneDeleteMode = true;
                        // Highlights are cleared before the adapter becomes checkable, so no item
                        // appears both active and selectable.
                        clearSelection();
                        adapter.setCheckable(sceneDeleteMode);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.rl_scene1:
                selectTab(0);
                break;
            case R.id.rl_scene2:
                selectTab(1);
                break;
            case R.id.rl_scene3:
                selectTab(2);
                break;
            // Quick-add opens a separate activity; the new scene shows up through refreshData when
            // this fragment resumes.
            case R.id.btn_addScene:
                if (!Pins.getInstance().isHighPermission()) {
                    activity.showPermissionDeniedDialog();
                } else {
                    Intent intent = new Intent(activity, FastAddSceneActivity.class);
                    startActivity(intent);
                }
                break;
            // The radio-variant add button adds to whichever tab is showing; other variants always
            // add a scene.
            case R.id.img_btn_add:
                if (!Pins.getInstance().isHighPermission()) {
                    activity.showPermissionDeniedDialog();
                } else if (specialPackage) {
                    if (showingSequences) showAddSequenceDialog();
                    else showAddSceneDialog();
                } else {
                    showAddSceneDialog();
                }
                break;
            // Radio-variant delete button: the same enter/confirm/exit cycle as the title-bar
            // button, applied to the visible grid's own delete flag and selection list.
            case R.id.tv_delete:
                if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                    activity.showInfoDialog(
                            UiUtils.getString2(activity, R.string.prompt),
                            UiUtils.getString2(activity, R.string.login_failed),
                            UiUtils.getString2(activity, R.string.I_know)
                    );
                } else if (!Pins.getInstance().isHighPermission()) {
                    activity.showPermissionDeniedDialog();
                } else {
                    if (showingSequences) {
                        if (sequenceDeleteMode) {
                            if (selectedSequenceIds.size() <= 0) {
                                sequenceDeleteMode = false;
                                refreshEditMode();
                            } else {
                                confirmDelete(selectedSequenceIds.size());
                            }
                        } else {
                            // Entering delete mode hides the add button so no new item can be
                            // started while ids are being picked.
                            mButtonAdd.setVisibility(View.GONE);
                            deleteButton.setText(UiUtils.getString2(activity, R.string.delete));
                            cancelDeleteButton.setVisibility(View.VISIBLE);
                            cancelDeleteButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sequenceDeleteMode = false;
                                    refreshEditMode();
                                }
                            });
                            sequenceDeleteMode = true;
                            clearSelection();
                            adapter.setCheckable(sequenceDeleteMode);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        if (sceneDeleteMode) {
                            if (selectedSceneIds.size() <= 0) {
                                sceneDeleteMode = false;
                                refreshEditMode();
                            } else {
                                confirmDelete(selectedSceneIds.size());
                            }
                        } else {
                            mButtonAdd.setVisibility(View.GONE);
                            deleteButton.setText(UiUtils.getString2(activity, R.string.delete));
                            cancelDeleteButton.setVisibility(View.VISIBLE);
                            cancelDeleteButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sceneDeleteMode = false;
                                    refreshEditMode();
                                }
                            });
                            sceneDeleteMode = true;
                            clearSelection();
                            adapter.setCheckable(sceneDeleteMode);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (specialPackage) {
            if (showingSequences) onItemSelected(position, sequences);
            else onItemSelected(position, scenes);
        } else {
            onItemSelected(position, scenes);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (specialPackage && showingSequences) {
            if (sequenceDeleteMode) return true;
        } else {
            if (sceneDeleteMode) return true;
        }

        // The grid's view id picks the list, so a long press on either grid indexes the list that
        // grid was built from.
        switch (parent.getId()) {
            case R.id.gv_sequences_add:
                openItemEditor(position, sequences);
                break;
            case R.id.scene_newadd_gridview:
                openItemEditor(position, scenes);
                break;
        }
        // Returning true consumes the long press, so it is not also treated as a normal item tap.
        return true;
    }

    /**
     * Reloads the visible list from the store and shows or hides its select/delete button by
     * whether the list is empty; nothing is reloaded before loadArguments has built the adapter.
     */
    public void refreshData() {
        if (specialPackage) {
            if (showingSequences) {
                if (adapter != null) {
                    loadSequences();
                    if (sequences.size() > 0 && deleteButton.getVisibility() == View.GONE) {
                        deleteButton.setVisibility(View.VISIBLE);
                    } else if (sequences.size() <= 0 && deleteButton.getVisibility() == View.VISIBLE) {
                        deleteButton.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                }
            } else {
                if (adapter != null) {
                    loadScenes();
                    if (scenes.size() > 0 && selectButton.getVisibility() == View.GONE) {
                        selectButton.setVisibility(View.VISIBLE);
                    } else if (scenes.size() <= 0 && selectButton.getVisibility() == View.VISIBLE) {
                        selectButton.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            if (adapter != null) {
                loadScenes();
                if (scenes.size() > 0 && selectButton.getVisibility() == View.GONE) {
                    selectButton.setVisibility(View.VISIBLE);
                } else if (scenes.size() <= 0 && selectButton.getVisibility() == View.VISIBLE) {
                    selectButton.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            }
        }

        // The title is handed to Pins on every refresh, even when the adapter is not ready yet.
        Pins.getInstance().setTitle(titleText);
    }
}
