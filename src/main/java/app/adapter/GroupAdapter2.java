/*
 * Lists lighting groups with per-group controls and forwards every button press to a GroupListener
 * together with the row's position. Position 0 is a fixed first entry with its own layout and view
 * type. It cannot be swiped and has no name click, link or edit controls, while every other row
 * gets the full set. A package-name check in the constructor chooses between two arrangements, one
 * of which shows the dimming text in place of the lights section; the view holder reads the same
 * flag to restyle its card. Each row can expand in place to show its group's lights through a
 * nested LightAdapter, which is built when the row is opened.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.widget.swipe.recyclerview.SwipeItemLayout;

import java.util.List;

public class GroupAdapter2 extends RecyclerView.Adapter<GroupAdapter2.GroupViewHolder> {
    private List<Group> groups;
    private GroupListener listener;
    private Context context;
    /**
     * Whether rows bind with their light list open. collapseAll clears it, and a row opens only if
     * its group also has lights.
     */
    private boolean expanded = false;  //展开种类
    /**
     * Set once in the constructor from the package name, then read on every bind and whenever a
     * holder is built.
     */
    private boolean alternateLayout = false;

    public GroupAdapter2(Context context, List<Group> groups, GroupListener listener) {
        this.context = context;
        this.groups = groups;
        this.listener = listener;
        String app = context.getApplicationInfo().packageName;
        // Only an exact match of the application's package name turns on the alternate layout.
        if (app.equals("com.keystone.smartloop.light3")) {
            alternateLayout = true;
        }
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {

        // Returns without binding when handed position -1.
        if (position == -1) {
            return;
        }

        // The group is fetched by the holder's adapter position, while the branches below test the
        // position argument.
        final Group group = groups.get(holder.getAdapterPosition());
        holder.nameView.setText(group.getGrpName());
        // The first row uses item_group_all, whose holder has no toggle, edit or line views, so
        // only views present in both layouts are touched here.
        if (position == 0) {
            holder.swipeLayout.setSwipeEnable(false);
            holder.nameView.setOnClickListener(null);
            // INVISIBLE rather than GONE keeps the space of the link area in the first row.
            holder.linkLayout.setVisibility(View.INVISIBLE);
            if (alternateLayout) {
                holder.lightsLayout.setVisibility(View.GONE);
                holder.dimmingView.setVisibility(View.VISIBLE);
            } else {
                holder.lightsLayout.setVisibility(View.VISIBLE);
                holder.dimmingView.setVisibility(View.GONE);
            }
        } else {
            if (alternateLayout) {
                holder.lightsLayout.setVisibility(View.GONE);
                holder.dimmingView.setVisibility(View.VISIBLE);
                holder.linkView.setVisibility(View.VISIBLE);
                holder.editView.setVisibility(View.VISIBLE);
            } else {
                holder.lightsLayout.setVisibility(View.VISIBLE);
                holder.dimmingView.setVisibility(View.GONE);
                holder.linkView.setVisibility(View.GONE);
                holder.editView.setVisibility(View.GONE);
            }


            // Swipe-to-reveal delete is enabled only for rows after the first.
            holder.swipeLayout.setSwipeEnable(true);
            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onNameClick(v, holder.getAdapterPosition());
                }
            });
            holder.linkToggle.setVisibility(View.VISIBLE);
            holder.linkLayout.setVisibility(View.VISIBLE);
            holder.lineView.setVisibility(View.VISIBLE);
            holder.linkLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onLinkClick(v, holder.getAdapterPosition());
                }
            });
            // The old listener is cleared before setChecked, so restoring the saved linkage value
            // on a recycled holder does not report a change to the listener.
            holder.linkToggle.setOnCheckedChangeListener(null);
            holder.linkToggle.setChecked(groups.get(position).isLinkage());
            holder.linkToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    listener.onLinkToggle(buttonView, isChecked, holder.getAdapterPosition());
                }
            });
            holder.editLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onEditClick(v, holder.getAdapterPosition());
                }
            });
        }
        // These controls exist in both layouts and are wired for every row, including the first.
        holder.sensorAutoButton.setVisibility(View.VISIBLE);
        holder.sensorAutoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSensorAutoClick(v, holder.getAdapterPosition());
            }
        });
        holder.dimmingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDimmingClick(v, holder.getAdapterPosition());
            }
        });
        holder.sensorOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sensor off and delete report the layout position; the other callbacks report the
                // adapter position.
                listener.onSensorOffClick(v, holder.getLayoutPosition());
            }
        });
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The swipe menu is closed before onDelete so the row is not left open.
                holder.swipeLayout.close();
                listener.onDelete(holder.getLayoutPosition());
            }
        });
        // A row starts open only when the shared flag is set and the group has at least one light.
        // Otherwise it starts collapsed with a right-pointing arrow.
        if (expanded && group.getLights().size() > 0) {
            holder.lightsArrow.setImageResource(R.drawable.chevron_down);
            holder.lightsContainer.setVisibility(View.VISIBLE);
        } else {
            holder.lightsArrow.setImageResource(R.drawable.chevron_right);
            holder.lightsContainer.setVisibility(View.GONE);
        }
        // Per-row open state, seeded from the container's visibility. A one-element array lets the
        // click listener below change it, since an anonymous class can capture only effectively
        // final locals. It shadows the field of the same name.
        final boolean[] expanded = {holder.lightsContainer.getVisibility() == View.VISIBLE ? true : false};
        holder.lightsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping an open row, or any row whose group has no lights, collapses it and
                // re-enables swiping.
                if (expanded[0] || group.getLights().size() <= 0) {
                    holder.lightsContainer.setVisibility(View.GONE);
                    holder.lightsArrow.setImageResource(R.drawable.chevron_right);
                    expanded[0] = false;
                    holder.swipeLayout.setSwipeEnable(true);
                } else {
                    expanded[0] = true;
                    holder.lightsArrow.setImageResource(R.drawable.chevron_down);
                    holder.lightsContainer.setVisibility(View.VISIBLE);
                    // A new LightAdapter and layout manager are set up on each opening, so the
                    // nested list reflects the group's lights at that moment.
                    LightAdapter lightAdapter = new LightAdapter(context, group.getLights());
                    LinearLayoutManager manager = new LinearLayoutManager(context);
                    manager.setOrientation(LinearLayoutManager.VERTICAL);
                    holder.lightsList.setLayoutManager(manager);
                    holder.lightsList.setAdapter(lightAdapter);
                    // Swiping stays off while the light list is open and is turned back on when
                    // the list collapses.
                    holder.swipeLayout.setSwipeEnable(false);
                }
            }
        });
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // View type 0 comes only from position 0, per getItemViewType.
        if (viewType == 0) {
            view = LayoutInflater.from(context).inflate(R.layout.item_group_all, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_group, parent, false);
        }
        return new GroupViewHolder(view, viewType);
    }

    /**
     * 收缩所有的灯组灯光列表
     */
    public void collapseAll() {
        // Only clears the flag; rows already on screen keep their open state until they are bound
        // again.
        expanded = false;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when groups are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? 0 : 1; // 0 for the first item, 1 for all other groups
    }

    /**
     * Inner rather than static so that the constructor can read alternateLayout.
     */
    class GroupViewHolder extends RecyclerView.ViewHolder {

        public SwipeItemLayout swipeLayout;
        public TextView deleteView;
        public CardView cardView;
        public TextView nameView;
        public Button sensorAutoButton;
        public Button sensorOffButton;
        public LinearLayout linkLayout;
        public LinearLayout dimmingLayout;
        public TextView dimmingView;
        public TextView linkView;
        public ToggleButton linkToggle;
        public View lineView;
        public LinearLayout lightsLayout;
        public LinearLayout lightsContainer;
        public LinearLayout editLayout;
        public ImageView lightsArrow;
        public TextView editView;
        public RecyclerView lightsList;

        public GroupViewHolder(View v, int viewType) {
            super(v);

            swipeLayout = (SwipeItemLayout) v.findViewById(R.id.swipe_layout);
            deleteView = (TextView) v.findViewById(R.id.right_menu_delete);
            cardView = (CardView) v.findViewById(R.id.card_view);
            nameView = (TextView) v.findViewById(R.id.tv_groupName);
            sensorAutoButton = (Button) v.findViewById(R.id.btn_sensorAuto);
            sensorOffButton = (Button) v.findViewById(R.id.btn_sensorOff);
            dimmingLayout = (LinearLayout) v.findViewById(R.id.line_dimmingGroup);
            dimmingView = (TextView) v.findViewById(R.id.tv_dimmingGroup);
            linkLayout = (LinearLayout) v.findViewById(R.id.line_linkGroup);
            linkView = (TextView) v.findViewById(R.id.tv_linkGroup);
            lightsLayout = (LinearLayout) v.findViewById(R.id.line_groupLights);
            lightsContainer = (LinearLayout) v.findViewById(R.id.ll_groupLights);
            lightsArrow = (ImageView) v.findViewById(R.id.iv_groupLights);
            lightsList = (RecyclerView) v.findViewById(R.id.rv_groupLights);
            // These four views are looked up only for the full group layout, so they stay null in
            // the holder for the first row.
            if (viewType != 0) {
                lineView = v.findViewById(R.id.view_line_link);
                linkToggle = (ToggleButton) v.findViewById(R.id.toggle_link);
                editLayout = (LinearLayout) v.findViewById(R.id.line_editGroup);
                editView = (TextView) v.findViewById(R.id.tv_editGroup);
            }

            if (alternateLayout) {
                // With the alternate layout, each card gets a grey background, 2-pixel content
                // padding on every side and an 8-pixel corner radius.
                cardView.setCardBackgroundColor(Color.rgb(150, 150, 150));
                cardView.setContentPadding(2, 2, 2, 2);
                cardView.setRadius(8);
            }
        }
    }


    /**
     * Each callback receives the row position in the argument named mGroupID, not an id read from
     * the Group.
     */
    public interface GroupListener {
        void onNameClick(View v, int mGroupID);

        void onLinkClick(View v, int mGroupID);

        void onLinkToggle(CompoundButton v, boolean isChceked, int mGroupID);

        void onDimmingClick(View v, int mGroupID);

        void onEditClick(View v, int mGroupID);

        void onSensorOffClick(View v, int mGroupID);

        void onSensorAutoClick(View v, int mGroupID);

        void onDelete(int mGroupID);
    }
}
