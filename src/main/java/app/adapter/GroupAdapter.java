/*
 * Shows the global Groups list as rows with a checkbox and keeps a single group checked when a row
 * is checked. The selection is kept in a SparseBooleanArray keyed by position in
 * Groups.getGroups(). It is seeded from a group ID and reset by setSelectedGroupId. Checking a row
 * clears the others and notifies the GroupListener. Toasts for groups without lights or with
 * offline lights go through the hosting BaseActivity, so the context must be one.
 */
package app.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;

public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> {
    private Context context;
    private GroupListener listener;
    private SparseBooleanArray selectionState;
    /**
     * -1 means nothing is selected; otherwise this decides whether a previously checked row needs
     * redrawing.
     */
    private int selectedPosition = -1;
    /**
     * Bound to the looper of the thread that creates the adapter.
     */
    private Handler handler = new Handler();
    /**
     * When true, groups with no lights may be picked; otherwise they are refused with the
     * empty-group toast.
     */
    private Boolean allowUnassigned = false;

    public GroupAdapter(Context context, boolean allowUnassigned, String selectedGroupId, GroupListener listener) {
        this.context = context;
        selectionState = new SparseBooleanArray();
        updateSelection(selectedGroupId);
        this.listener = listener;
        this.allowUnassigned = allowUnassigned;
    }

    /**
     * Walks every group and marks only the ones whose ID matches; a null or unknown ID leaves
     * selectedPosition at -1 and every entry false.
     */
    private void updateSelection(String selectedGroupId) {
        selectedPosition = -1;
        for (int i = 0; i < Groups.getGroups().size(); i++) {
            if (Groups.getGroups().get(i).getGrpID().equals(selectedGroupId)) {
                selectedPosition = i;
                selectionState.put(i, true);
            } else {
                selectionState.put(i, false);
            }
        }
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_editswitch_group, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        Group group = Groups.getGroups().get(holder.getAdapterPosition());
        holder.nameView.setText(group.getGrpName());
        // The listener is removed before the stored state is restored, so binding a recycled row
        // does not fire the previous row's callback.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selectionState.get(position));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The change is accepted when unassigned groups are allowed or the group has
                // lights; offline lights in the group only add a warning toast before going on.
                if (allowUnassigned || Groups.isExistLights(group)) {
                    if (Groups.isExistOfflineLights(group))
                        ((BaseActivity) context).showToastResId(listener.getOfflineTipId());

                    if (b) {
                        // Every stored position is cleared before the tapped one is set, which
                        // leaves a single checked group.
                        for (int i = 0; i < selectionState.size(); i++) {
                            selectionState.put(i, false);
                        }
                        selectionState.put(holder.getAdapterPosition(), true);
                        // The full refresh is posted rather than run directly, so it happens after
                        // this checkbox callback returns; it is skipped when nothing was selected
                        // before or the same row is checked again.
                        if (selectedPosition != -1 && selectedPosition != holder.getAdapterPosition()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    notifyDataSetChanged();
                                }
                            });
                        }
                        selectedPosition = holder.getAdapterPosition();
                    } else {
                        selectionState.put(holder.getAdapterPosition(), false);
                    }

                    listener.onGroupChecked(compoundButton, b, holder.getAdapterPosition());
                } else {
                    ((BaseActivity) context).showToastResId(listener.getEmptyTipId());
                    // Reverting the box keeps a refused group in its prior state.
                    holder.checkBox.setChecked(!b);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (allowUnassigned || Groups.isExistLights(group)) {
                    if (Groups.isExistOfflineLights(group))
                        ((BaseActivity) context).showToastResId(listener.getOfflineTipId());
                    // A row click only toggles the checkbox, so the selection logic always runs
                    // through the checkbox listener above.
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                } else
                    ((BaseActivity) context).showToastResId(listener.getEmptyTipId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return Groups.getGroups().size();
    }

    /**
     * Rebuilds the selection from an ID and redraws every row.
     */
    public void setSelectedGroupId(String grpID) {
        updateSelection(grpID);
        notifyDataSetChanged();
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private CheckBox checkBox;

        public GroupViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.group_name);
            checkBox = view.findViewById(R.id.cb_select);
        }
    }

    public interface GroupListener {
        void onGroupChecked(CompoundButton compoundButton, boolean checked, int position);

        int getEmptyTipId();

        int getOfflineTipId();
    }
}
