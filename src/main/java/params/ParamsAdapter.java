/*
 * Each value of an item is turned into a label with ValueFormatter.format for the item's type, and
 * the picker's range spans exactly those labels. The open or closed state lives on each
 * ValueFormatter, so a rebind restores it, and events report the holder's current adapter position
 * rather than the bound one.
 */
package params;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;

import java.util.List;

import formatter.ValueFormatter;
import holder.ParamsViewHolder;

/**
 * The factory parameters of a lamp or group. A tap on a row opens or closes it; an open row shows
 * a picker, starting at the index the callback gives, and a save button. Picks and saves go to
 * the callback, which keeps the chosen values.
 */
public class ParamsAdapter extends RecyclerView.Adapter<ParamsViewHolder> {

    private final Context context;
    private final List<ValueFormatter> items;
    private final ItemCallback callback;

    public ParamsAdapter(Context context, List<ValueFormatter> items, ItemCallback callback) {
        this.context = context;
        this.items = items;
        this.callback = callback;
    }

    @Override
    public ParamsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ParamsViewHolder(LayoutInflater.from(context).inflate(R.layout.item_params_edit, parent, false));
    }

    @Override
    public void onBindViewHolder(final ParamsViewHolder holder, int position) {
        final ValueFormatter item = items.get(position);
        final List<Integer> values = item.getValues();
        String[] labels = new String[values.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ValueFormatter.format(context, values.get(i), item.getType());
        }
        // The callback's index must lie in 0 to labels.length - 1, or labels[index] throws; an
        // item with no values has no valid index.
        int index = callback.getValueIndex(position, holder);
        holder.nameText.setText(ValueFormatter.name(context, item.getType()));
        holder.valueText.setText(labels[index]);
        // Detached first so the range and value changes below cannot report anything to the
        // callback.
        holder.valuePicker.setOnValueChangedListener(null);
        // Cleared before the new range is set so the old labels are never paired with it, for
        // example three old labels against a new range of 0 to 4.
        holder.valuePicker.setDisplayedValues(null);
        holder.valuePicker.setMinValue(0);
        holder.valuePicker.setMaxValue(labels.length - 1);
        holder.valuePicker.setDisplayedValues(labels);
        holder.valuePicker.setValue(index);
        holder.valuePicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            callback.onValueSelected(holder.getAdapterPosition(), holder, newVal);
            holder.valueText.setText(labels[newVal]);
        });
        holder.editLayout.setVisibility(item.isExpanded() ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            // The flag is stored on the item, so the rebind that notifyItemChanged triggers
            // applies the new visibility.
            item.setExpanded(!item.isExpanded());
            notifyItemChanged(holder.getAdapterPosition());
        });
        holder.saveButton.setOnClickListener(v -> callback.onItemClick(holder.getAdapterPosition(), holder));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface ItemCallback {
        void onValueSelected(int position, ParamsViewHolder holder, int valueIndex);

        void onItemClick(int position, ParamsViewHolder holder);

        int getValueIndex(int position, ParamsViewHolder holder);
    }
}
