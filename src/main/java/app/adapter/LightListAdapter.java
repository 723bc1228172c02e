package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;

/**
 * Rows of lamps or groups with their factory parameters. The callback owns the list: it gives the
 * count, fills and configures each row, and handles the switch, the action button and row taps.
 */
public class LightListAdapter extends RecyclerView.Adapter<LightListAdapter.ViewHolder> {
    private final Context context;
    private final String tag;
    private final AdapterCallback callback;

    public interface AdapterCallback {
        void onCheckedChange(int position, boolean isChecked);
        void bindData(ViewHolder holder, int position);
        void configureViews(ViewHolder holder, int position);
        void bindClickListener(ViewHolder holder, int position);
        void onItemClick(ViewHolder holder, int position);
        int size();
    }

    public LightListAdapter(Context context, String tag, AdapterCallback callback) {
        this.context = context;
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_light_list, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The switch listener is set after bindData, so setChecked there sends no command.
        holder.powerSwitch.setOnCheckedChangeListener(null);
        callback.bindData(holder, position);
        callback.configureViews(holder, position);
        callback.bindClickListener(holder, position);
        holder.powerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (holder.getAdapterPosition() >= 0) {
                    callback.onCheckedChange(holder.getAdapterPosition(), isChecked);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() >= 0) {
                    callback.onItemClick(holder, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return callback.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView autoBrightnessText;
        public TextView pwmFrequencyText;
        public TextView minBrightnessText;
        public TextView fadeTimeText;
        public TextView maxBrightnessText;
        public Switch powerSwitch;
        public View bleOnlyView;
        public Button actionButton;

        public ViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_light_list_name);
            autoBrightnessText = itemView.findViewById(R.id.tv_light_list_auto_bri);
            pwmFrequencyText = itemView.findViewById(R.id.tv_light_list_pwm);
            minBrightnessText = itemView.findViewById(R.id.tv_light_list_min_bri);
            fadeTimeText = itemView.findViewById(R.id.tv_light_list_fade);
            maxBrightnessText = itemView.findViewById(R.id.tv_light_list_max_bri);
            powerSwitch = itemView.findViewById(R.id.sw_light_list_power);
            bleOnlyView = itemView.findViewById(R.id.ll_light_list_params);
            actionButton = itemView.findViewById(R.id.btn_light_list_action);
        }
    }
}
