/*
 * Lists the lights that can be bound to a switch key in a four-column grid and reports the chosen
 * light id to the host activity. setupAdapter first builds a filtered copy of Lights.getLights()
 * in loadLights, then creates the adapter over it. Every index this fragment keeps,
 * selectedLightIndex and adapter positions alike, refers to that filtered list, not the global
 * one. onAttachContext stores at most one host callback, which the check listener calls when a
 * light is checked or the selected one is unchecked. setLightChecked and setSelectedLight push a
 * selection in from the host and need the adapter to exist.
 */
package app.scene;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.activity.devices.OperationChooseActivity;
import com.melrotia.bluetooth.light.activity.pannel.EditSwitch2Activity;
import com.melrotia.bluetooth.light.activity.pannel.EditSwitchActivity;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.widget.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

import app.util.LogHelper;
import app.util.UiUtils;

import app.adapter.LampSelectAdapter;

import app.base.ActionListener;
import app.base.BaseFragment2;
import app.base.IdSelectListener;
import app.base.PresetActionListener;

public class LampSwitchFragment  extends BaseFragment2 {

    private RecyclerView lampList;
    private LampSelectAdapter lampAdapter;
    private List<Light> lights;
    /**
     * True by default, so emergency lamps stay in the list; the one-argument constructor can turn
     * them off before loadLights runs.
     */
    private boolean includeEmergencyLamps = true;
    private String selectedLightId = "";
    private int keyNo = 0;
    private int selectedLightIndex = -1;
    private SwitchSelectionListener selectionListener;
    private ActionListener timerCallback;
    private PresetActionListener switchCallback;
    private IdSelectListener operationCallback;

    public LampSwitchFragment() {

    }

    public LampSwitchFragment(boolean includeEmergencyLamps) {
        this.includeEmergencyLamps = includeEmergencyLamps;

    }
    private void initLampAdapter() {
        // The adapter receives the lights list built by loadLights, so loadLights must run first,
        // and setupAdapter keeps that order.
        lampAdapter = new LampSelectAdapter(activity, lights, selectedLightId, new LampSelectAdapter.LampSelectListener() {
            @Override
            public void onLightChecked(boolean isChecked, int position) {
                // The id is read from the filtered lights at the clicked position, which matches
                // adapter rows because both use the same list.
                if (isChecked) {
                    selectedLightId = lights.get(position).getLgtID();
                    selectedLightIndex = position;
                    LogHelper.logInfo("onLightChecked",  "true keyNo", keyNo, "lightId", selectedLightId);
                    // Unlike the group fragment, all four callbacks sit in one else-if chain, so
                    // operationCallback is called only when the other three are null. The "1"
                    // passed to timer and preset hosts marks the target as a light, where groups
                    // use "2".
                    if (selectionListener != null) {
                        selectionListener.onLightSelected(keyNo, selectedLightId);
                    } else if(timerCallback != null) {
                        timerCallback.onTargetSelected("1", selectedLightId);
                    } else if(switchCallback != null) {
                        switchCallback.onTargetSelected("1", selectedLightId);
                    } else if(operationCallback != null) {
                        operationCallback.onIdSelected(selectedLightId);
                    }
                } else {
                    // Unchecks of rows other than the selected one are ignored. With index 2
                    // selected, unchecking row 0 reports nothing, while unchecking row 2 resets
                    // the index to -1 and reports an empty id.
                    if (selectedLightIndex == position) {
                        selectedLightIndex = -1;
                        LogHelper.logInfo("onLightChecked",  "false keyNo", keyNo , "lightId", selectedLightId);
                        if (selectionListener != null) {
                            selectionListener.onLightSelected(keyNo, "");
                        } else if(timerCallback != null) {
                            timerCallback.onTargetSelected("1", "");
                        } else if(switchCallback != null) {
                            switchCallback.onTargetSelected("1", "");
                        } else if(operationCallback != null) {
                            operationCallback.onIdSelected("");
                        }
                    }
                }

            }

            @Override
            public int getOfflineTipId() {
                // Timer hosts see their own offline tip text; every other host gets the switch
                // text.
                if(timerCallback != null) {
                    return R.string.lamp_offline_timer;
                } else {
                    return R.string.lamp_offline_switche;
                }
            }
        });
        // Four columns, and the spacing decoration is given the same span count of 4, with 10dp
        // converted to pixels for this display.
        GridLayoutManager layout = new GridLayoutManager(activity, 4, GridLayoutManager.VERTICAL, false);
        lampList.addItemDecoration( new GridSpacingItemDecoration(UiUtils.dpToPx(activity, 10f), 4));
        lampList.setLayoutManager(layout);
        lampList.setAdapter(lampAdapter);
    }


    @Override
    public int getLayoutId() {
        return R.layout.fragment_lamps;
    }

    @Override
    public void bindViews(View view) {
        lampList = view.findViewById(R.id.rv_lamps);
    }

    @Override
    protected void setupAdapter() {
        loadLights();
        initLampAdapter();
    }
    @Override
    protected void onAttachContext(Context context) {
        super.onAttachContext(context);
        // The chain stops at its first match, so at most one callback field is set. A context that
        // is an ActionListener and also an EditSwitchActivity becomes timerCallback.
        if (context instanceof EditSwitch2Activity) {
            selectionListener = (SwitchSelectionListener) context;
        } else if(context instanceof ActionListener) {
            timerCallback = (ActionListener) context;
        } else if(context instanceof EditSwitchActivity) {
            switchCallback = (PresetActionListener) context;
        } else if(context instanceof OperationChooseActivity) {
            operationCallback = (IdSelectListener) context;
        }
    }
    /**
     *  加载灯
     */
    public void loadLights() {
        // Builds a new list on each call, keeping a light only if it is not an outside device, not
        // a switch and of known type. Emergency lamps are dropped only in the else branch.
        // Example: global [switch S, lamp L1, emergency E, lamp L2], with E passing the other
        // checks, gives [L1, E, L2] when emergency lamps are included and [L1, L2] without them.
        // So L2 sits at index 2 or 1 here while it is index 3 globally.
        lights = new ArrayList<>();
        if(includeEmergencyLamps) {
            for (int i = 0; i < Lights.getLights().size(); i++) {
                Light light = Lights.getLights().get(i);
                String type = light.getType();
                if (!light.isOutSideDevice(type) && !light.isSwitch(type) && light.isKnownType()) {
                    lights.add(Lights.getLights().get(i));
                }
            }
        } else {
            for (int i = 0; i < Lights.getLights().size(); i++) {
                Light light = Lights.getLights().get(i);
                String type = light.getType();
                if (!light.isOutSideDevice(type) && !light.isSwitch(type) && !light.isEmergencyLamp(type) && light.isKnownType()) {
                    lights.add(Lights.getLights().get(i));
                }
            }
        }
    }

    /**
     * Call only after setupAdapter, because lampAdapter is created there. An empty id clears the
     * index, and an id with no light keeps the previous index. A light that loadLights filtered
     * out is not in lights, so indexOf gives -1.
     */
    public void setLightChecked(int keyNo, String selectedLightId) {
        // keyNo is kept so later checks in the listener can pass it to selectionListener along
        // with the light id.
        this.keyNo = keyNo;
        LogHelper.logInfo("setLightChecked", "keyNo", keyNo);
        this.selectedLightId = selectedLightId;
        // The adapter is told the id before the index is worked out, and it is told even when no
        // light matches.
        lampAdapter.setSelectedLightId(selectedLightId);
        if("".equals(selectedLightId)) {
            selectedLightIndex = -1;
        } else {
            Light light = Lights.getByLgtId(this.selectedLightId);
            if (light != null) {
                // 下标需与适配器中过滤后的列表一致
                selectedLightIndex = lights.indexOf(light);
            }
        }
    }


    /**
     * Works like setLightChecked but keeps keyNo and finds the light by scanning the filtered list
     * for a matching getLgtID. An id with no match there leaves the previous index. Here the
     * adapter is updated after the index, and lampAdapter must already exist.
     */
    public void setSelectedLight(String selectedLightId) {
        this.selectedLightId = selectedLightId;
        if("".equals(selectedLightId)) {
            selectedLightIndex = -1;
        } else {
            for (int i = 0; i < lights.size(); i++) {
                Light light = lights.get(i);
                if (light.getLgtID().equals(selectedLightId)) {
                    selectedLightIndex = lights.indexOf(light);
                }
            }
        }
        lampAdapter.setSelectedLightId(selectedLightId);
    }
}
