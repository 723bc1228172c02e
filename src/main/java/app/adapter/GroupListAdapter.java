/*
 * Binds a list of Group objects to RecyclerView rows, each with a name label and a checkbox. Row
 * clicks, long clicks and checkbox changes go to a GroupActionListener supplied by the caller.
 * Checked flags live in a SparseBooleanArray keyed by position, and the constructor fills it with
 * false for each group. The adapter only reads that array when binding. The listener, or whoever
 * holds getCheckedStates(), must write changes back or they are lost when a row is recycled.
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

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.Group;

import java.util.List;

public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.GroupViewHolder> {
    private Context context;
    private GroupActionListener listener;
    private List<Group> groups;
    /**
     * Keyed by adapter position, not by group. Entries are only created in the constructor, so
     * groups added later have no key, and get() returns false for them.
     */
    private SparseBooleanArray checkedStates;

    public GroupListAdapter(Context context, List<Group> groups,GroupActionListener listener) {    // 构造器
        this.context = context;
        this.listener = listener;
        this.groups = groups;
        checkedStates = new SparseBooleanArray();
        for (int i = 0; i < this.groups.size(); i++) {
            checkedStates.put(i,false);
        }
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        Group group = groups.get(position);
        holder.groupName.setText(group.getGrpName());

        // Detach the old listener before setChecked; otherwise restoring the state on a recycled
        // holder would fire onItemChecked for the row it showed before.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checkedStates.get(position));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The position is read when the event happens, not captured at bind time, so it
                // follows moves. The listener is used without a null check, so the constructor
                // must receive a non-null one.
                listener.onItemChecked(holder.getAdapterPosition(), compoundButton, b);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, holder.getAdapterPosition());
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The listener's return value decides whether the long click is consumed; false
                // lets the normal click handling continue.
                return listener.onItemLongClick(view, holder.getAdapterPosition());
            }
        });
    }

    /**
     * Returns the live array, not a copy; whatever the caller writes here is what onBindViewHolder
     * restores.
     */
    public SparseBooleanArray getCheckedStates() {
        return checkedStates;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupViewHolder(LayoutInflater.from(context).inflate(R.layout.scene_groups_item, parent, false));
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when items before it are inserted or
        // removed.
        return position;
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {
        private TextView groupName;
        private CheckBox checkBox;

        public GroupViewHolder(View view) {
            super(view);
            groupName = view.findViewById(R.id.group_name);
            checkBox = view.findViewById(R.id.cb_select);
        }
    }

    /**
     * 条目操作回调接口
     *
     */
    public interface GroupActionListener {
        void onItemClick(View itemView, int position);

        boolean onItemLongClick(View view, int position);

        void onItemChecked(int position, CompoundButton buttonView, boolean isChecked);
    }
}
