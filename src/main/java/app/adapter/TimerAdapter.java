/*
 * Shows timers as swipeable rows with a name, a date description, an action description and an
 * on/off toggle, and reports taps, toggles and deletes to a TimerListener. The description texts
 * and the toggle's initial value are computed by TimerUtils from each Timer at bind time.
 * Positions passed to the listener are the holder's adapter position when the event happens, so
 * callers index their own list with them.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.Timer;
import com.melrotia.bluetooth.light.widget.swipe.recyclerview.SwipeItemLayout;

import java.util.List;

import app.util.TimerUtils;

/**
 * 定时方案适配器
 */
public class TimerAdapter extends RecyclerView.Adapter<TimerAdapter.TimerViewHolder> {
    private List<Timer> timers;
    private TimerListener listener;
    private Context context;


    public TimerAdapter(Context context, List<Timer> timers, TimerListener listener) {
        this.timers = timers;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Every lookup and callback goes through holder.getAdapterPosition() at the moment it runs, not through the
     * position passed in.
     */
    @Override
    public void onBindViewHolder(TimerViewHolder holder, int position) {
        holder.nameView.setText(timers.get(holder.getAdapterPosition()).getName());
        holder.value1View.setText(TimerUtils.describeDate(timers.get(holder.getAdapterPosition())));
        holder.value2View.setText(TimerUtils.describeAction(timers.get(holder.getAdapterPosition()), false));
        // Name taps go to onNameClick; taps elsewhere on the row reach onItemClick through
        // itemView below.
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNameClick(v, holder.getAdapterPosition());
            }
        });
        // Cleared before setChecked, so restoring the enabled state on a recycled holder does not
        // call onToggle.
        holder.stateToggle.setOnCheckedChangeListener(null);
        // The toggle shows TimerUtils.isTimerEnabled for the timer. User changes are only
        // forwarded to the listener, not written back to the Timer here.
        holder.stateToggle.setChecked(TimerUtils.isTimerEnabled(timers.get(holder.getAdapterPosition())));
        holder.stateToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.onToggle(buttonView, isChecked, holder.getAdapterPosition());
            }
        });
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the swipe menu before onDelete so the row isn't left open.
                holder.swipeLayout.close();
                listener.onDelete(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public TimerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_timer, parent, false);
        return new TimerViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return timers.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when timers are added or removed.
        return position;
    }

    /**
     * 定时灯光方案的ViewHolder
     */
    class TimerViewHolder extends RecyclerView.ViewHolder {
        /**
         * swipeLayout is the swipe container, and deleteView is the delete action it reveals.
         */
        SwipeItemLayout swipeLayout;
        TextView deleteView;
        TextView nameView;
        TextView value1View;
        TextView value2View;
        ToggleButton stateToggle;


        public TimerViewHolder(View v) {
            super(v);
            swipeLayout = (SwipeItemLayout) v.findViewById(R.id.swipe_layout);
            deleteView = (TextView) v.findViewById(R.id.right_menu_delete);
            nameView = (TextView) v.findViewById(R.id.timer_name);
            value1View = (TextView) v.findViewById(R.id.timer_value1);
            value2View = (TextView) v.findViewById(R.id.timer_value2);
            stateToggle = (ToggleButton) v.findViewById(R.id.timer_item_state_toggle);
        }
    }

    /**
     * The mGroupID arguments hold the row's adapter position.
     */
    public interface TimerListener {

        void onNameClick(View v, int mGroupID);

        void onToggle(CompoundButton v, boolean isChceked, int mGroupID);

        void onDelete(int mGroupID);

        void onItemClick(int mGroupID);
    }
}
