package app.lamp.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.widget.StratifySeekBar;

import java.util.List;

/**
 * The rows of the max-brightness screen (GroupAdapter, LightAdapter), one per item: name, an on/off
 * switch and a slider at its max brightness with the value beside it. Every callback gets the
 * row's position at the time of the event.
 */
public abstract class MaxBrightnessAdapter<T> extends RecyclerView.Adapter<MaxBrightnessAdapter.RowHolder> {

    private final List<T> items;
    private final ActionListener listener;

    public interface ActionListener {
        void onSeekStart(StratifySeekBar seekBar, int position);

        void onLampToggle(CompoundButton buttonView, boolean isChecked, int position);

        /** The slider let go at progress. */
        void onBrightnessCommit(int progress, int position);

        /** The slider dragged to progress. */
        void onBrightnessChange(int progress, int position);
    }

    MaxBrightnessAdapter(List<T> items, ActionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    abstract String name(T item);

    abstract int maxBrightness(T item);

    /** Whether the row's switch shows on. */
    abstract boolean isOn(T item);

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_max_brightness, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        T item = items.get(position);
        holder.nameText.setText(name(item));
        holder.valueText.setText(maxBrightness(item) + "%");
        // Detached while the row is filled in, so restoring the state reports nothing.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.seekBar.setOnSeekBarChangeListener(null);
        holder.toggle.setChecked(isOn(item));
        holder.seekBar.setProgress(maxBrightness(item));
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
        return items == null ? 0 : items.size();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView valueText;
        final CompoundButton toggle;
        final StratifySeekBar seekBar;

        RowHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_maxBri_name);
            valueText = itemView.findViewById(R.id.tv_maxBri_value);
            toggle = itemView.findViewById(R.id.tb_maxBri_onOff);
            seekBar = itemView.findViewById(R.id.sb_maxBri);
        }
    }
}
