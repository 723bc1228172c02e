/*
 * Shows the app's scenes as selectable tags, filtered by an edit type passed in the arguments, and
 * reports picks to the one listener the host activity supplies. newInstance packs the maximum
 * selection count, the edit type and an auto-scene flag into the arguments. setupAdapter reads
 * them to build the filtered scenes list and its adapter, which setSelectedScene and the select
 * listeners then index into. bindViews must run before setupAdapter because setupAdapter
 * configures sceneFlow. Selection state lives in selectedSceneIndex, a position in scenes, with -1
 * meaning none.
 */
package app.scene;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.activity.devices.OperationChooseActivity;
import com.melrotia.bluetooth.light.activity.pannel.EditSwitch2Activity;
import com.melrotia.bluetooth.light.activity.pannel.EditTouch4SwitchSceneActivity;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.widget.FlowLayout;
import com.melrotia.bluetooth.light.widget.TagFlowLayout;
import com.melrotia.bluetooth.light.widget.TagView;

import java.util.ArrayList;
import java.util.List;

import app.adapter.TagAdapter;
import app.base.ActionListener;
import app.base.BaseFragment2;
import app.base.IdSelectListener;
import app.base.PresetActionListener;
import app.util.UiUtils;

public class EditSwitchSceneListFragment extends BaseFragment2 {
    private TagFlowLayout sceneFlow;
    private TagAdapter<Scene> sceneAdapter;
    private List<Scene> scenes;
    /**
     * Position in scenes that isSelected marks, or -1; only one scene can be preselected this way,
     * even when max_scene_select_count allows more.
     */
    private int  selectedSceneIndex = -1;
    private SwitchSelectionListener sceneCallback;
    private ActionListener switchCallback;
    private PresetActionListener operationCallback;
    private IdSelectListener chooseCallback;
    /**
     * showToast gates the over-maximum toast; editSceneType is overwritten from the arguments on
     * every setupAdapter call.
     */
    public boolean showToast = true;
    public int editSceneType = 0;
    /**
     * Slot number passed to sceneCallback and operationCallback along with the selected IDs.
     */
    private int slotIndex;

    /**
     * The flag is optional: no argument, or a null array, stores false, and only the first value
     * is read. Example: newInstance(3, 1) gives max 3, type 1, no auto scene.
     */
    public static EditSwitchSceneListFragment newInstance(int maxSelect, int editSceneType, boolean... isShowSceneAuto) {
        EditSwitchSceneListFragment fragment = new EditSwitchSceneListFragment();
        Bundle args = new Bundle();
        args.putInt("max_scene_select_count", maxSelect);
        args.putInt("edit_scene_type", editSceneType);
        args.putBoolean("is_show_scene_auto", isShowSceneAuto != null && isShowSceneAuto.length > 0 ? isShowSceneAuto[0] : false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Converts lists of one to three scenes to their IDs in order; an empty list, or one of four
     * or more, gives an empty ID list, so a four-item selection reaches the callbacks as no IDs.
     */
    private List<String> toSceneIds(List<Scene> scenes) {
        List<String> sceneIds = new ArrayList<>();
        if (scenes == null) return sceneIds;
        switch (scenes.size()) {
            case 1:
                sceneIds.add(scenes.get(0).getScnID());
                break;
            case 2:
                sceneIds.add(scenes.get(0).getScnID());
                sceneIds.add(scenes.get(1).getScnID());
                break;
            case 3:
                sceneIds.add(scenes.get(0).getScnID());
                sceneIds.add(scenes.get(1).getScnID());
                sceneIds.add(scenes.get(2).getScnID());
                break;
            default:
                break;
        }
        return sceneIds;
    }

    @Override
    public void setupAdapter() {
        // getArguments() is dereferenced directly, so the fragment must have been made through
        // newInstance.
        boolean showScnAuto = (boolean) getArguments().getBoolean("is_show_scene_auto");
        editSceneType = (int) getArguments().getInt("edit_scene_type");
        scenes = new ArrayList<Scene>();
        List<Scene> allScenes = Scenes.getScenes();
        for (Scene s : allScenes) {
            // Type 1 skips "-1", adds "65535" only when the auto flag is set, and otherwise keeps
            // IDs 1 to 70; with the flag off, "65535" parses past 70 and is dropped. Any other
            // non-numeric ID throws NumberFormatException from parseInt.
            if(editSceneType == 1){
                if ("-1".equals(s.getScnID())) {
                    continue;
                }
                if(showScnAuto&&s.getScnID().equals("65535")){
                    scenes.add(s);
                    continue;
                }
                if (Integer.parseInt(s.getScnID()) >= 1 && Integer.parseInt(s.getScnID()) <= 70)
                    scenes.add(s);
            } else if(editSceneType == 2) {
                if (Integer.parseInt(s.getScnID()) > 70 && Integer.parseInt(s.getScnID()) <= 100)
                    scenes.add(s);
            } else if(editSceneType == 3) {
                if ("-1".equals(s.getScnID())) {
                    continue;
                }
                if(!showScnAuto){
                    if(!s.getScnID().equals("65535")) scenes.add(s);
                }else{
                    scenes.add(s);
                }
            }
        }
        // isSelected compares against selectedSceneIndex, so changing that field and calling
        // notifyDataChanged re-marks the tags.
        sceneAdapter = new TagAdapter<Scene>(scenes) {
            @Override
            public View getView(FlowLayout parent, int position, Scene s) {
                TextView txtTag = (TextView)LayoutInflater.from(activity).inflate(R.layout.item_tag_scene, sceneFlow, false);
                txtTag.setText(s.getScnName());
                return txtTag;
            }
            @Override
            public boolean isSelected(int position, Scene s) {
                return position == selectedSceneIndex;
            }
        };
        // The selection limit is the maxSelect given to newInstance.
        sceneFlow.setMaxSelectCount(getArguments().getInt("max_scene_select_count"));
        sceneFlow.setAdapter(sceneAdapter);
    }

    @Override
    protected void onAttachContext(Context context) {
        super.onAttachContext(context);
        // Only the first matching branch is taken, so a host implementing several listener types
        // gets just one callback field set. The first cast needs those two activities to implement
        // SwitchSelectionListener, and the last needs OperationChooseActivity to implement
        // IdSelectListener.
        if (context instanceof EditSwitch2Activity || context instanceof EditTouch4SwitchSceneActivity) {
            sceneCallback = (SwitchSelectionListener)context;
        } else if (context instanceof ActionListener) {
            switchCallback = (ActionListener) context;
        } else if (context instanceof PresetActionListener) {
            operationCallback = (PresetActionListener) context;
        } else if (context instanceof OperationChooseActivity) {
            chooseCallback = (IdSelectListener) context;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_editswitch_scenes;
    }

    @Override
    public void bindViews(View baseView) {
        sceneFlow = baseView.findViewById(R.id.tagFlow_scenes);
        // Each change is forwarded to exactly one callback, checked in the order sceneCallback,
        // switchCallback, operationCallback, chooseCallback, matching onAttachContext.
        sceneFlow.setOnSelectListener(new TagFlowLayout.OnSelectListener() {
            @Override
            public void onSelectChanged(List<Integer> selectdScenes) {
                if (sceneCallback != null) {
                    // 面板用的idSelect
                    List<Scene> selectedScenes = new ArrayList<>();
                    // Selected tag positions index into scenes, so they must come from the adapter
                    // built on this same list.
                    for (Integer idx : selectdScenes) {
                        selectedScenes.add(scenes.get(idx));
                    }
                    List<String> sceneIds = toSceneIds(selectedScenes);
                    sceneCallback.onSelectionListChanged(slotIndex, sceneIds);
                } else if (switchCallback != null) {
                    // Only the first entry of the selection is used, and an empty selection sends
                    // an empty ID. Example: a selection of [2, 5] sends the ID of scenes.get(2).
                    String sceneId = "";
                    if (selectdScenes != null && selectdScenes.size() > 0) {
                        sceneId = scenes.get(selectdScenes.get(0)).getScnID();
                    }
                    switchCallback.onTargetSelected("3", sceneId);
                } else if (operationCallback != null) {
                    List<Scene> selectedScenes = new ArrayList<>();
                    for (Integer idx : selectdScenes) {
                        selectedScenes.add(scenes.get(idx));
                    }
                    List<String> sceneIds = toSceneIds(selectedScenes);
                    operationCallback.onSceneIdsSelected(slotIndex, sceneIds);
                } else if (chooseCallback != null) {
                    String sceneId = "";
                    if (selectdScenes != null && selectdScenes.size() > 0) {
                        sceneId = scenes.get(selectdScenes.get(0)).getScnID();
                    }
                    chooseCallback.onIdSelected(sceneId);
                }
            }
            @Override
            public void onMaxSelectExceeded() {
                // Hosts can set showToast to false to suppress this message.
                if(showToast){
                    Toast.makeText(activity, UiUtils.getString2(activity, R.string.over_max_scene), Toast.LENGTH_SHORT).show();
                }
            }
        });
        sceneFlow.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // Only operationCallback hears single taps. It receives the tapped scene's ID and
                // the checked state read from the child tag at that position; the listener returns
                // false in every case.
                if (operationCallback != null) {
                    List<Scene> selectedScenes = new ArrayList<>();
                    selectedScenes.add(scenes.get(position));
                    List<String> sceneIds = toSceneIds(selectedScenes);
                    TagView tagView = (TagView)parent.getChildAt(position);
                    operationCallback.onSceneToggled("", sceneIds.get(0), tagView.isChecked());
                }
                return false;
            }
        });
    }

    public void setSelectedScene(String sceneId) {
        // Call after setupAdapter; an unknown ID, or a scene filtered out of this list, leaves
        // nothing selected.
        Scene scene = Scenes.findSceneById(sceneId);
        // indexOf relies on Scene equality between the object from Scenes.findSceneById and the
        // entries in scenes, and a miss gives -1.
        selectedSceneIndex = -1;
        if (scene != null) selectedSceneIndex = scenes.indexOf(scene);
        sceneAdapter.notifyDataChanged();
    }

}
