package app.lamp.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.widget.StratifySeekBar;

import java.util.List;

import status.LightStatus;

/**
 * The lamps of the max-brightness screen, one row each: name, an on/off switch (on while the lamp
 * is ON) and a slider at its max brightness with the value beside it. Every callback gets the
 * row's position at the time of the event.
 */
public class LightAdapter extends RecyclerView.Adapter<LightAdapter.LightViewHolder> {

    private final List<Light> lights;
    private final LightActionListener listener;

    public interface LightActionListener {
        void onSeekStart(StratifySeekBar seekBar, int position);

        void onLampToggle(CompoundButton buttonView, boolean isChecked, int position);

        /** The slider let go at progress. */
        void onBrightnessCommit(int progress, int position);

        /** The slider dragged to progress. */
        void onBrightnessChange(int progress, int position);
    }

    public LightAdapter(List<Light> lights, LightActionListener listener) {
        this.lights = lights;
        this.listener = listener;
    }

    @Override
    public LightViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_max_brightness, parent, false);
        return new LightViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final LightViewHolder holder, int position) {
        Light light = lights.get(position);
        holder.nameText.setText(light.getLgtName());
        holder.valueText.setText(light.getMaxBrightness() + "%");
        // Detached while the row is filled in, so restoring the state reports nothing.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.seekBar.setOnSeekBarChangeListener(null);
        holder.toggle.setChecked(light.getStatus() == LightStatus.ON);
        holder.seekBar.setProgress(light.getMaxBrightness());
        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    listener.onLampToggle(buttonView, isChecked, pos);
                }
            }
        });
        holder.seekBar.setOnSeekBarChangeListener(new StratifySeekBar.OnStratifySeekBarChangeListener() {
            @Override
            public void onProgressChanged(StratifySeekBar seekBar, int progress, boolean fromUser) {
                int pos = holder.getAdapterPosition();
                if (fromUser && pos != RecyclerView.NO_POSITION) {
                    holder.valueText.setText(progress + "%");
                    listener.onBrightnessChange(progress, pos);
                }
            }

            @Override
            public void onStartTrackingTouch(StratifySeekBar seekBar, int progress) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    listener.onSeekStart(seekBar, pos);
                }
            }

            @Override
            public void onStopTrackingTouch(StratifySeekBar seekBar, int progress) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    listener.onBrightnessCommit(progress, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return lights == null ? 0 : lights.size();
    }

    static class LightViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView valueText;
        final CompoundButton toggle;
        final StratifySeekBar seekBar;

        LightViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_maxBri_name);
            valueText = itemView.findViewById(R.id.tv_maxBri_value);
            toggle = itemView.findViewById(R.id.tb_maxBri_onOff);
            seekBar = itemView.findViewById(R.id.sb_maxBri);
        }
    }
}
