/*
 * Edits a switch key's scene assignment with a tag list of the app's scenes filtered by edit type.
 * For type 4, it adds a second, single-choice list of fixed preset functions with IDs from 10000.
 * The two lists exclude each other: picking in one clears the other's selection before the host
 * listener is told. setupAdapter builds the adapters from the arguments set by newInstance, using
 * views found in bindViews, so bindViews must come first. The setSelected methods then preset up
 * to four scene positions or one preset position and refresh the tags, and selections reach the
 * host through the listener stored by onAttachContext.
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
import app.util2.StringBytesUtils;

public class EditSwitchScenesFragment extends BaseFragment2 {
    private TagFlowLayout sceneFlow, presetFlow;
    private TagAdapter<Scene> sceneAdapter, presetAdapter;
    private List<Scene> scenes, presetScenes; //场景列表
    /**
     * Positions into presetScenes and scenes, with -1 meaning none; the scene adapter's isSelected
     * checks all four slots, so up to four scenes can show as selected at once.
     */
    private int selectedPresetIndex = -1, selectedSceneIndex1 = -1, selectedSceneIndex2 = -1, selectedSceneIndex3 = -1, selectedSceneIndex4 = -1; //选中场景索引
    private SwitchSelectionListener sceneCallback;
    private ActionListener switchCallback;
    private PresetActionListener operationCallback;
    private IdSelectListener chooseCallback;
    private TextView sceneSelectLabel, presetSelectLabel;
    /**
     * Slot number sent with the IDs to sceneCallback and operationCallback; only
     * setSelectedSceneIds sets it.
     */
    private int slotIndex;
    public boolean showToast = true;
    public int editSceneType = 0; //场景类型，决定列表中显示的场景范围
    /**
     * 将场景列表转换为场景ID列表
     */
    private List<String> toSceneIds(List<Scene> scenes) {
        // A null list also yields an empty list.
        List<String> sceneIds = new ArrayList<>();
        if (scenes == null) return sceneIds;
        // Only lists of one to four scenes are converted, keeping their order; an empty list or
        // one with five or more gives an empty ID list.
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
            case 4:
                sceneIds.add(scenes.get(0).getScnID());
                sceneIds.add(scenes.get(1).getScnID());
                sceneIds.add(scenes.get(2).getScnID());
                sceneIds.add(scenes.get(3).getScnID());
                break;
            default:
                break;
        }
        return sceneIds;
    }

    //初始化预设场景数据
    private void initPresetScenes() {
        // Builds the preset list and its adapter; presetFlow must already be bound, and the
        // adapter marks the tag at selectedPresetIndex.
        Scene temp;
        // Preset IDs start at 10000, above every scene range used by setupAdapter; the order here is
        // the display order, not ID order.
        presetScenes = new ArrayList<Scene>();
        // Each preset reuses Scene with only a name and an ID, so toSceneIds and the callbacks
        // handle presets like scenes.
        temp = new Scene();
        temp.setScnName(UiUtils.getAppString(R.string.action_radio_open));
        temp.setScnID("10000");
        presetScenes.add(temp);
        temp = new Scene();
        temp.setScnName(UiUtils.getAppString(R.string.lamp_info_switch));
        temp.setScnID("10001");
        presetScenes.add(temp);
        temp = new Scene();
        temp.setScnName(UiUtils.getAppString(R.string.pf_100on));
        temp.setScnID("10007");
        presetScenes.add(temp);
        temp = new Scene();
        temp.setScnName(UiUtils.getAppString(R.string.pf_100on_off));
        temp.setScnID("10008");
        presetScenes.add(temp);
        temp = new Scene();
        temp.setScnName(UiUtils.getAppString(R.string.pf_15min));
        temp.setScnID("10002");
        presetScenes.add(temp);
        temp = new Scene();
        temp.setScnName(UiUtils.getAppString(R.string.pf_30min));
        temp.setScnID("10003");
        presetScenes.add(temp);
        temp = new Scene();
        temp.setScnName(UiUtils.getAppString(R.string.pf_1hour));
        temp.setScnID("10004");
        presetScenes.add(temp);
        temp = new Scene();
        temp.setScnName(UiUtils.getAppString(R.string.pf_2hour));
        temp.setScnID("10005");
        presetScenes.add(temp);
        temp = new Scene();
        temp.setScnName(UiUtils.getAppString(R.string.pf_4hor));
        temp.setScnID("10006");
        presetScenes.add(temp);

        presetAdapter = new TagAdapter<Scene>(presetScenes) {
            @Override
            public View getView(FlowLayout parent, int position, Scene s) {
                TextView txtTag = (TextView) LayoutInflater.from(activity).inflate(R.layout.item_tag_scene, presetFlow, false);
                txtTag.setText(s.getScnName());
                return txtTag;
            }

            @Override
            public boolean isSelected(int position, Scene s) {
                return position == selectedPresetIndex;
            }
        };
        // Presets are single-choice whatever max_scene_select_count says.
        presetFlow.setMaxSelectCount(1);
        presetFlow.setAdapter(presetAdapter);
    }

    /**
     * Only the first flag is read, and false is stored when none is passed.
     */
    public static EditSwitchScenesFragment newInstance(int maxSelect, int editSceneType, boolean... isShowSceneAuto) {
        EditSwitchScenesFragment fragment = new EditSwitchScenesFragment();
        Bundle args = new Bundle();
        args.putInt("max_scene_select_count", maxSelect);
        args.putInt("edit_scene_type", editSceneType);
        args.putBoolean("is_show_scene_auto", isShowSceneAuto != null && isShowSceneAuto.length > 0 ? isShowSceneAuto[0] : false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 设置选中的场景ID
     */
    public void setSelectedSceneIds(int slotIndex, String sceneId1, String sceneId2, String sceneId3) {
        // Call after setupAdapter, since sceneAdapter is used here; sceneId1 must be non-null and,
        // unless empty, a decimal integer or parseInt throws.
        this.slotIndex = slotIndex;
        // An empty first ID clears both lists.
        if (sceneId1.equals("")) {
            selectedSceneIndex1 = selectedSceneIndex2 = selectedSceneIndex3 = selectedSceneIndex4 = -1;
            selectedPresetIndex = -1;
            sceneAdapter.notifyDataChanged();
            if (presetAdapter != null) presetAdapter.notifyDataChanged();
            // 将主场景列表和预设功能列表的选中状态取消
        } else if (Integer.parseInt(sceneId1) >= 10000 && !sceneId1.equals("65535")) {
            // IDs of 10000 and above are looked up among the presets, except 65535, which is
            // handled as an ordinary scene. presetScenes is filled only by initPresetScenes (edit
            // type 4). If no preset matches, selectedPresetIndex keeps its previous value.
            // Example: "10002" selects position 4, after 10000, 10001, 10007 and 10008.
            for (int i = 0; i < presetScenes.size(); i++) {
                if (presetScenes.get(i).getScnID().equals(sceneId1)) {
                    selectedPresetIndex = i;
                }
            }
            selectedSceneIndex1 = selectedSceneIndex2 = selectedSceneIndex3 = selectedSceneIndex4 = -1;
            sceneAdapter.notifyDataChanged();
            if (presetAdapter != null) presetAdapter.notifyDataChanged();
            // 将主场景列表和预设功能列表的选中状态更新（选中预设功能）
        } else {
            // Up to three IDs map to scene positions; an unknown or filtered-out ID leaves its
            // slot at -1, and slot 4 is always cleared.
            Scene scene1 = Scenes.findSceneById(sceneId1), scene2 = Scenes.findSceneById(sceneId2), scene3 = Scenes.findSceneById(sceneId3);
            selectedSceneIndex1 = selectedSceneIndex2 = selectedSceneIndex3 = selectedSceneIndex4 = -1;
            if (scene1 != null) selectedSceneIndex1 = scenes.indexOf(scene1);
            if (scene2 != null) selectedSceneIndex2 = scenes.indexOf(scene2);
            if (scene3 != null) selectedSceneIndex3 = scenes.indexOf(scene3);
            // 将主场景列表和预设功能列表的选中状态更新（选中主场景时）
            selectedPresetIndex = -1;
            sceneAdapter.notifyDataChanged();
            if (presetAdapter != null) presetAdapter.notifyDataChanged();
        }
    }

    public void setSelectedPresetId(String presetSceneId) {
        // Null or blank input changes nothing; any other non-numeric value throws from parseInt.
        if (presetSceneId == null || StringBytesUtils.isBlank(presetSceneId)) return;
        if (Integer.parseInt(presetSceneId) >= 10000 && !presetSceneId.equals("65535")) {
            // Same preset lookup as setSelectedSceneIds, and the previous preset is kept when
            // nothing matches.
            for (int i = 0; i < presetScenes.size(); i++) {
                if (presetScenes.get(i).getScnID().equals(presetSceneId)) {
                    selectedPresetIndex = i;
                }
            }
            selectedSceneIndex1 = selectedSceneIndex2 = selectedSceneIndex3 = -1;
            // 将主场景列表和预设功能列表的选中状态更新（选中预设功能）
            sceneAdapter.notifyDataChanged();
            if (presetAdapter != null) presetAdapter.notifyDataChanged();
        } else {
            // A non-preset ID selects one scene in slot 1 and clears any preset.
            Scene scene = Scenes.findSceneById(presetSceneId);
            selectedSceneIndex1 = -1;
            if (scene != null) {
                selectedSceneIndex1 = scenes.indexOf(scene); //将主场景列表和预设功能列表的选中状态更新（选中主场景时）
            }
            selectedPresetIndex = -1;
            sceneAdapter.notifyDataChanged();
            if (presetAdapter != null) presetAdapter.notifyDataChanged();
        }
    }

    /**
     * 设置选中的场景ID(四个场景)
     */
    public void setSelectedSceneIdsFour(String sceneId1, String sceneId2, String sceneId3, String sceneId4) {
        // A blank first ID skips parseInt and goes to the scene branch, where the four lookups run
        // as given.
        if (!StringBytesUtils.isBlank(sceneId1) && Integer.parseInt(sceneId1) >= 10000 && !sceneId1.equals("65535")) {
            for (int i = 0; i < presetScenes.size(); i++) {
                if (presetScenes.get(i).getScnID().equals(sceneId1)) {
                    selectedPresetIndex = i;
                }
            }
            selectedSceneIndex1 = selectedSceneIndex2 = selectedSceneIndex3 = selectedSceneIndex4 = -1;
            sceneAdapter.notifyDataChanged();
            if (presetAdapter != null) presetAdapter.notifyDataChanged();
            // 将主场景列表和预设功能列表的选中状态更新（选中预设功能）
        } else {
            // Each of the four IDs maps to its own slot, so up to four scenes can show as
            // selected.
            Scene scene1 = Scenes.findSceneById(sceneId1), scene2 = Scenes.findSceneById(sceneId2), scene3 = Scenes.findSceneById(sceneId3), scene4 = Scenes.findSceneById(sceneId4);
            selectedSceneIndex1 = selectedSceneIndex2 = selectedSceneIndex3 = selectedSceneIndex4 = -1;
            if (scene1 != null) selectedSceneIndex1 = scenes.indexOf(scene1);
            if (scene2 != null) selectedSceneIndex2 = scenes.indexOf(scene2);
            if (scene3 != null) selectedSceneIndex3 = scenes.indexOf(scene3);
            if (scene4 != null) selectedSceneIndex4 = scenes.indexOf(scene4);
            // 将主场景列表和预设功能列表的选中状态更新（选中主场景时）
            selectedPresetIndex = -1;
            sceneAdapter.notifyDataChanged();
            if (presetAdapter != null) presetAdapter.notifyDataChanged();
        }
    }

    @Override
    public void setupAdapter() {
        // getArguments() is dereferenced directly, and the edit type is re-read on each call.
        editSceneType = (int) getArguments().getInt("edit_scene_type");
        scenes = new ArrayList<Scene>();
        List<Scene> allScenes = Scenes.getScenes();
        if (editSceneType == 4) {
            // Type 4 also shows the preset list and both labels; initPresetScenes runs once
            // per load, and each load replaces presetScenes and presetAdapter.
            presetFlow.setVisibility(View.VISIBLE);
            sceneSelectLabel.setVisibility(View.VISIBLE);
            presetSelectLabel.setVisibility(View.VISIBLE);
            initPresetScenes();
        }
        for (Scene s : allScenes) {
            // Types 1, 3 and 4 keep IDs 3 to 70 and skip "-1"; type 2 keeps 71 to 100; type 5
            // keeps every scene; other types leave the list empty. Example: ID "70" shows for
            // types 1, 3, 4 and 5, and "71" for types 2 and 5. Outside type 5, a non-numeric ID
            // other than "-1" throws from parseInt.
            if (editSceneType == 1) {
                if (!"-1".equals(s.getScnID()) && Integer.parseInt(s.getScnID()) >= 3 && Integer.parseInt(s.getScnID()) <= 70)
                    scenes.add(s);
            } else if (editSceneType == 2) {
                if (Integer.parseInt(s.getScnID()) > 70 && Integer.parseInt(s.getScnID()) <= 100)
                    scenes.add(s);
            } else if (editSceneType == 3) {
                if (!"-1".equals(s.getScnID()) && Integer.parseInt(s.getScnID()) >= 3 && Integer.parseInt(s.getScnID()) <= 70)
                    scenes.add(s);
            } else if (editSceneType == 4) {
                if (!"-1".equals(s.getScnID()) && Integer.parseInt(s.getScnID()) >= 3 && Integer.parseInt(s.getScnID()) <= 70)
                    scenes.add(s);
            } else if (editSceneType == 5) {
                scenes.add(s);
            }
        }
        // isSelected marks a tag when its position matches any of the four slots.
        sceneAdapter = new TagAdapter<Scene>(scenes) {
            @Override
            public View getView(FlowLayout parent, int position, Scene s) {
                TextView txtTag = (TextView) LayoutInflater.from(activity).inflate(R.layout.item_tag_scene, sceneFlow, false);
                txtTag.setText(s.getScnName());
                return txtTag;
            }

            @Override
            public boolean isSelected(int position, Scene s) {
                return position == selectedSceneIndex1 || position == selectedSceneIndex2 || position == selectedSceneIndex3 || position == selectedSceneIndex4;
            }
        };
        // The scene limit is newInstance's maxSelect, separate from the preset list's limit of
        // one.
        sceneFlow.setMaxSelectCount(getArguments().getInt("max_scene_select_count"));
        sceneFlow.setAdapter(sceneAdapter);
    }

    @Override
    protected void onAttachContext(Context context) {
        super.onAttachContext(context);
        // Only the first matching branch is taken, so a host implementing several listener types
        // gets just one callback field set.
        if (context instanceof EditSwitch2Activity || context instanceof EditTouch4SwitchSceneActivity) {
            sceneCallback = (SwitchSelectionListener) context;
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
        // setupAdapter and initPresetScenes use these four views, so this must run before them.
        sceneFlow = (TagFlowLayout) baseView.findViewById(R.id.tagFlow_scenes);
        presetFlow = (TagFlowLayout) baseView.findViewById(R.id.tagFlow_preset_function);
        sceneSelectLabel = (TextView) baseView.findViewById(R.id.tv_esSelectScenes);
        presetSelectLabel = (TextView) baseView.findViewById(R.id.tv_esSelectPF);
        sceneFlow.setOnSelectListener(new TagFlowLayout.OnSelectListener() {
            @Override
            public void onSelectChanged(List<Integer> selectdScenes) {
                //移除预设功能
                if (presetAdapter != null) {
                    // Any scene pick clears the preset selection first, so the host sees only one
                    // kind at a time.
                    selectedPresetIndex = -1;
                    presetAdapter.notifyDataChanged();
                }
                if (sceneCallback != null) {
                    // 面板用的idSelect
                    List<Scene> selectedScenes = new ArrayList<>();
                    // Positions index into scenes; toSceneIds turns a selection of five or more
                    // into an empty list, so the listener then receives no IDs.
                    for (Integer idx : selectdScenes) {
                        selectedScenes.add(scenes.get(idx));
                    }
                    List<String> sceneIds = toSceneIds(selectedScenes);
                    sceneCallback.onSelectionListChanged(slotIndex, sceneIds);
                } else if (switchCallback != null) {
                    String sceneId = "";
                    if (selectdScenes != null && selectdScenes.size() > 0) {
                        // Only the first selected position is sent, or an empty ID when nothing is
                        // selected.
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
                if (showToast) {
                    Toast.makeText(activity, UiUtils.getString2(activity, R.string.over_max_scene), Toast.LENGTH_SHORT).show();
                }
            }
        });
        sceneFlow.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // Single taps reach only operationCallback, with the tapped scene's ID and the
                // checked state of the tag at that position; false is returned in every case.
                if (operationCallback != null) {
                    List<Scene> selectedScenes = new ArrayList<>();
                    selectedScenes.add(scenes.get(position));
                    List<String> sceneIds = toSceneIds(selectedScenes);
                    TagView tagView = (TagView) parent.getChildAt(position);
                    operationCallback.onSceneToggled("", sceneIds.get(0), tagView.isChecked());
                }
                return false;
            }
        });

        presetFlow.setOnSelectListener(new TagFlowLayout.OnSelectListener() {
            @Override
            public void onSelectChanged(List<Integer> selectPresets) {
                //移除一般场景选中
                if (sceneAdapter != null) {
                    // Picking a preset clears scene slots 1 to 4, so only one kind is selected.
                    selectedSceneIndex1 = selectedSceneIndex2 = selectedSceneIndex3 = selectedSceneIndex4 = -1;
                    sceneAdapter.notifyDataChanged();
                }
                // Preset picks are sent only to sceneCallback or operationCallback. switchCallback
                // and chooseCallback are not called here. Example: picking the first preset sends
                // ["10000"] with slotIndex.
                if (sceneCallback != null) {
                    List<Scene> selectedScenes = new ArrayList<>();
                    for (Integer idx : selectPresets) {
                        selectedScenes.add(presetScenes.get(idx));
                    }
                    List<String> sceneIds = toSceneIds(selectedScenes);
                    sceneCallback.onSelectionListChanged(slotIndex, sceneIds);
                } else if (operationCallback != null) {
                    List<Scene> selectedScenes = new ArrayList<>();
                    for (Integer idx : selectPresets) {
                        selectedScenes.add(presetScenes.get(idx));
                    }
                    List<String> sceneIds = toSceneIds(selectedScenes);
                    operationCallback.onSceneIdsSelected(slotIndex, sceneIds);
                }
            }

            @Override
            public void onMaxSelectExceeded() {
                if (showToast) {
                    // Shown only while showToast is true.
                    Toast.makeText(activity, UiUtils.getString2(activity, R.string.over_max_scene), Toast.LENGTH_SHORT).show();
                }
            }
        });
        presetFlow.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // Same tap handling as the scene list but with the preset's ID, such as "10001"
                // for position 1.
                if (operationCallback != null) {
                    List<Scene> selectedPresets = new ArrayList<>();
                    selectedPresets.add(presetScenes.get(position));
                    List<String> presetIds = toSceneIds(selectedPresets);
                    TagView tagView = (TagView) parent.getChildAt(position);
                    operationCallback.onSceneToggled("", presetIds.get(0), tagView.isChecked());
                }
                return false;
            }
        });
    }
}
