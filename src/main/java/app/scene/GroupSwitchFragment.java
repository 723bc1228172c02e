/*
 * Shows every group from Groups.getGroups() in a vertical list and reports the chosen group id to
 * whichever host activity the fragment was attached to. onAttachContext stores at most one host
 * callback, and setupAdapter builds the adapter whose check listener forwards selections to that
 * callback. setGroupChecked and setSelectedGroup later push an id in from the host. The listener
 * and those setters share selectedGroupId and selectedGroupIndex. The index is a position in
 * Groups.getGroups(), and the listener also reads the id from that list. Both setters need
 * setupAdapter to have run first, since they call groupAdapter.
 */
package app.scene;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.activity.devices.OperationChooseActivity;
import com.melrotia.bluetooth.light.activity.pannel.EditSwitch2Activity;
import com.melrotia.bluetooth.light.activity.pannel.EditSwitchActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.widget.DividerItemDecoration;

import app.util.LogHelper;
import app.util.UiUtils;

import app.adapter.GroupAdapter;

import app.base.ActionListener;
import app.base.BaseFragment2;
import app.base.IdSelectListener;
import app.base.PresetActionListener;

public class GroupSwitchFragment extends BaseFragment2 {

    private RecyclerView groupList;
    private GroupAdapter groupAdapter;
    private int keyNo = 0;
    private String selectedGroupId = "";
    private int selectedGroupIndex = -1;
    private SwitchSelectionListener selectionListener;
    private ActionListener timerCallback;
    private PresetActionListener switchCallback;
    private IdSelectListener operationCallback;

    @Override
    public void setupAdapter() {
        if (selectedGroupId != null) {
            // Turns the stored id into a list position. indexOf yields -1 when no matching group
            // is in Groups.getGroups(), so the uncheck test in the listener then matches no row.
            selectedGroupIndex = Groups.getGroups().indexOf(Groups.getGroupById(selectedGroupId));
        }
        // Hosts that set selectionListener or switchCallback get selection mode; timer and
        // operation hosts get false.
        boolean isSelectionMode = selectionListener != null || switchCallback != null;
        groupAdapter = new GroupAdapter(activity, isSelectionMode, selectedGroupId, new GroupAdapter.GroupListener() {
            @Override
            public void onGroupChecked(CompoundButton buttonView, boolean isChecked, int position) {
                // A checked row becomes the selection. Its id is read from Groups.getGroups() at
                // that position, so adapter positions must line up with that list.
                if (isChecked) {
                    selectedGroupId = Groups.getGroups().get(position).getGrpID();
                    selectedGroupIndex = position;
                    // Only the first non-null of these three callbacks is told: keyNo goes to the
                    // switch editor, and target type "2" goes to timer and preset hosts.
                    // operationCallback is checked separately afterwards, not as part of this
                    // chain.
                    if (selectionListener != null) {
                        selectionListener.onGroupSelected(keyNo, selectedGroupId);
                    } else if(timerCallback != null) {
                        timerCallback.onTargetSelected("2", selectedGroupId);
                    } else if(switchCallback != null) {
                        switchCallback.onTargetSelected("2", selectedGroupId);
                    }
                    if(operationCallback != null) {
                        operationCallback.onIdSelected(selectedGroupId);
                    }
                } else {
                    // An uncheck clears the selection only when it is the selected row. For
                    // example, with index 3 selected, unchecking row 1 reports nothing, while
                    // unchecking row 3 sets the index to -1 and reports an empty id.
                    if (selectedGroupIndex == position) {
                        selectedGroupIndex = -1;
                        if (selectionListener != null) {
                            selectionListener.onGroupSelected(keyNo, "");
                        } else if(timerCallback != null) {
                            timerCallback.onTargetSelected("2", "");
                        } else if(switchCallback != null) {
                            switchCallback.onTargetSelected("2", "");
                        }
                        if(operationCallback != null) {
                            operationCallback.onIdSelected("");
                        }
                    }
                }
            }

            @Override
            public int getOfflineTipId() {
                // Timer hosts get their own offline and empty tips; every other host shares the
                // switch wording.
                if(timerCallback != null) {
                    return R.string.group_offline_timer;
                } else {
                    return R.string.group_offline_switche;
                }
            }

            @Override
            public int getEmptyTipId() {
                if(timerCallback != null) {
                    return R.string.group_no_light_timer;
                } else {
                    return R.string.group_no_light_switche;
                }
            }
        });

        // Rows are stacked vertically, not reversed, with a divider whose color is read from the
        // current theme attribute.
        groupList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        // 添加分割线
        groupList.addItemDecoration(new DividerItemDecoration(activity, 1,
                UiUtils.getTintedColor(requireContext(), R.attr.custom_attr_app_switch_edit_group_deliver_color)));
        groupList.setAdapter(groupAdapter);
    }

    @Override
    protected void onAttachContext(Context context) {
        super.onAttachContext(context);
        // The chain stops at its first match, so this method sets at most one of the four
        // callbacks. A context that is both an ActionListener and an EditSwitchActivity ends up as
        // timerCallback, not switchCallback.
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

    @Override
    public int getLayoutId() {
        return R.layout.fragment_editswitch_groups;
    }

    @Override
    public void bindViews(View view) {
        groupList = view.findViewById(R.id.rv_groups);
    }

    /**
     * Call only after setupAdapter has run, because groupAdapter is created there. An empty id clears
     * the index, and an id with no matching group leaves the previous index.
     */
    public void setGroupChecked(int keyNo, String selectedGroupId) {
        // keyNo is kept so later checks in the listener can report it to selectionListener along
        // with the group id.
        this.keyNo = keyNo;
        LogHelper.logInfo("setGroupChecked", "keyNo", keyNo);
        this.selectedGroupId = selectedGroupId;
        // The adapter gets the id even when no group matches it; only the index update below is
        // skipped in that case.
        groupAdapter.setSelectedGroupId(selectedGroupId);
        if("".equals(selectedGroupId)) {
            selectedGroupIndex = -1;
        } else {
            Group group = Groups.getGroupById(this.selectedGroupId);
            if (group != null) {
                selectedGroupIndex = Groups.getGroups().indexOf(group);
            }
        }
    }


    /**
     * Same steps as setGroupChecked but keeps the current keyNo, so later callbacks still report
     * the key from the last setGroupChecked call, or 0 if there was none. groupAdapter must
     * already exist.
     */
    public void setSelectedGroup(String selectedGroupId) {
        this.selectedGroupId = selectedGroupId;
        groupAdapter.setSelectedGroupId(selectedGroupId);
        if("".equals(selectedGroupId)) {
            selectedGroupIndex = -1;
        } else {
            Group group = Groups.getGroupById(this.selectedGroupId);
            if (group != null) {
                selectedGroupIndex = Groups.getGroups().indexOf(group);
            }
        }
    }


}
