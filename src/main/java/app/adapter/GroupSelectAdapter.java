/*
 * Lists groups with a checkbox and a toggle each, so the user can pick groups and set one flag per
 * group. Both controls forward changes to a GroupSelectListener along with the row's adapter
 * position. Toggle values are remembered inside the adapter and restored on bind. Checkbox values
 * are read from checkedStates, which callers reach through getCheckedStates.
 */
package app.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.Group;

import java.util.List;

public class GroupSelectAdapter extends RecyclerView.Adapter<GroupSelectAdapter.GroupSelectViewHolder> {
    private Context context;
    private List<Group> groups;
    private GroupSelectListener listener;
    /**
     * Holds one entry per group present at construction, all false. The checkbox listener does not
     * write to it, so its values come from whoever holds the array returned by getCheckedStates.
     */
    private SparseBooleanArray checkedStates;
    /**
     * Toggle flags keyed by position, recorded as the user changes them and restored on bind.
     */
    private SparseBooleanArray toggleStates = new SparseBooleanArray();

    public GroupSelectAdapter(Context context, List<Group> groups, GroupSelectListener listener) {
        this.context = context;
        this.listener = listener;
        this.groups = groups;
        checkedStates = new SparseBooleanArray();
        // Sized from the list as given to the constructor. Groups added later have no entry, and
        // SparseBooleanArray.get then returns false for them.
        for (int i = 0; i < this.groups.size(); i++) {
            checkedStates.put(i, false);
        }
    }

    @Override
    public void onBindViewHolder(GroupSelectViewHolder holder, final int position) {
        final Group group = groups.get(position);

        holder.nameView.setText(group.getGrpName());

        // Listeners are detached before setChecked so that restoring state on a recycled holder
        // does not fire a change callback.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checkedStates.get(position));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.onCheckChanged(holder.getAdapterPosition(), buttonView, isChecked);
            }
        });

        holder.toggle.setOnCheckedChangeListener(null);
        // A position that was never toggled has no key and reads as false.
        holder.toggle.setChecked(toggleStates.get(position));
        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.onToggleChanged(buttonView, isChecked, holder.getAdapterPosition());
                // Stored after the callback, keyed by the current adapter position.
                toggleStates.put(holder.getAdapterPosition(), buttonView.isChecked());
            }
        });
    }

    /**
     * Returns the live array, not a copy, so callers can set or read check marks by position.
     */
    public SparseBooleanArray getCheckedStates() {
        return checkedStates;
    }

    @Override
    public GroupSelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupSelectViewHolder(LayoutInflater.from(context).inflate(R.layout.add_scene_groups_item, parent, false));
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class GroupSelectViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;
        private TextView nameView;
        private ToggleButton toggle;

        public GroupSelectViewHolder(View v) {
            super(v);
            checkBox = (CheckBox) v.findViewById(R.id.cb_addGroups);
            nameView = (TextView) v.findViewById(R.id.addGroups_name);
            toggle = (ToggleButton) v.findViewById(R.id.tb_addGroups);
        }


    }

    public interface GroupSelectListener {
        void onCheckChanged(int position, CompoundButton v, boolean isChceked);

        void onToggleChanged(CompoundButton v, boolean isChceked, int mGroupID);
    }

}
