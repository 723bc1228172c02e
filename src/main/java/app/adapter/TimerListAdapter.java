/*
 * Shows timers in swipeable rows. Each row shows the timer's name, its trigger time, its weekdays
 * and action text built by TimerUtils, an on/off toggle, and a delete button revealed by swiping.
 * Every handler reads holder.getAdapterPosition() when it fires, so it reports the row's current
 * adapter index rather than the position given at bind. The timers list is only read here, so
 * removing or changing a timer and notifying the adapter is left to the listener.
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

import app.util.TimerUtils;
import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.Timer;
import com.melrotia.bluetooth.light.widget.swipe.recyclerview.SwipeItemLayout;

import java.util.List;

public class TimerListAdapter extends RecyclerView.Adapter<TimerListAdapter.TimerHolder> {
    private List<Timer> timers;
    private TimerListener listener;
    private Context context;

    public TimerListAdapter(Context context, List<Timer> timers, TimerListener listener) {
        this.timers = timers;
        this.context = context;
        this.listener = listener;
    }

    public interface TimerListener{
        void onNameClick(View view,int posi);
        void onItemClick(int posi);
        void onItemToggle(CompoundButton view, boolean checked, int posi);
        void onDeleteClick(int posi);
    }

    @Override
    public void onBindViewHolder(final TimerHolder holder, int position) {
        // 时钟名称
        Timer timer = timers.get(holder.getAdapterPosition());
        holder.nameText.setText(timer.getName());
        // 时间、日期和动作
        String setTime = TimerUtils.describeSunOffset(timer);
        String date = TimerUtils.describeWeekdays(timer);
        String action = TimerUtils.describeAction(timer, false);
        holder.setTimeText.setText(setTime);
        holder.dateText.setText(date);
        holder.actionText.setText(action);

        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNameClick(v,holder.getAdapterPosition());
            }
        });

        // 状态开关
        holder.stateToggle.setOnCheckedChangeListener(null);
        holder.stateToggle.setChecked(TimerUtils.isTimerEnabled(timers.get(holder.getAdapterPosition())));
        holder.stateToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                listener.onItemToggle(compoundButton,isChecked,holder.getAdapterPosition());
            }
        });

        // 滑动布局的删除按钮
        holder.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The swipe layout is closed before the delete callback, so this holder is not
                // left showing its delete button.
                holder.swipeLayout.close();
                listener.onDeleteClick(holder.getAdapterPosition());
            }
        });

        // 列表条目点击
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public TimerHolder onCreateViewHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(context).inflate(R.layout.layout_nlc_item,parent,false);
        return new TimerHolder(v);
    }

    @Override
    public int getItemCount() {
        return timers.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, and this class does not call setHasStableIds.
        return position;
    }

    /**
     * Every view of the row is found once, in the constructor, and then reused whenever the holder
     * is rebound.
     */
    static class TimerHolder extends RecyclerView.ViewHolder {
        SwipeItemLayout swipeLayout;
        TextView deleteText, nameText, setTimeText, dateText, actionText;
        ToggleButton stateToggle;


        public TimerHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.nlc_item_layout);
            deleteText = itemView.findViewById(R.id.nlc_delete);
            nameText = itemView.findViewById(R.id.nlc_name);
            setTimeText = itemView.findViewById(R.id.nlc_setTime);
            dateText = itemView.findViewById(R.id.nlc_date);
            actionText = itemView.findViewById(R.id.nlc_action);
            stateToggle = itemView.findViewById(R.id.nlc_state_toggle);
        }
    }
}
