/*
 * Shows a list of sort labels. The selected one is marked through the view's selected state, and
 * the current one is drawn without its icons. Taps go to the SortListener with the row position.
 * Both indices are set only in the constructor.
 */
package app.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;

import java.util.List;

public class SortAdapter extends RecyclerView.Adapter<SortAdapter.SortViewHolder> {

    /**
     * The row whose compound drawables are hidden.
     */
    private int currentIndex;
    /**
     * The row drawn in the selected state.
     */
    private int selectedIndex;
    private List<String> items = null;
    private SortListener listener;

    public SortAdapter(List<String> items, int selectIndex, int currentIndex, SortListener listener) {
        this.selectedIndex = selectIndex;
        this.currentIndex = currentIndex;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public SortAdapter.SortViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SortViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_light_sort, parent, false));
    }

    @Override
    public void onBindViewHolder(final SortAdapter.SortViewHolder holder, int position) {
        holder.label.setText(items.get(holder.getAdapterPosition()));
        // Only the row at currentIndex has its compound drawables cleared; other rows get the originals back.
        if (holder.getAdapterPosition() == currentIndex) {
            holder.label.setCompoundDrawables(null, null, null, null);
        } else {
            // The originals come from the holder's snapshot taken at creation, so a recycled cell
            // that was once the current row gets its icons back.
            holder.label.setCompoundDrawables(holder.drawables[0], holder.drawables[1], holder.drawables[2], holder.drawables[3]);
        }
        holder.label.setSelected(selectedIndex == holder.getAdapterPosition());
        holder.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it follows later moves of the row.
                if (listener != null)
                    listener.onSortClick(v, holder.getAdapterPosition());
            }
        });
    }

    public void setOnSortListener(SortListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Same as size(), with a null list counting as zero.
        return items == null || items.size() == 0 ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID.
        return position;
    }

    class SortViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        Drawable[] drawables;

        public SortViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.rule_name);
            // Taken once from the inflated layout, before any bind can clear them.
            drawables = label.getCompoundDrawables();
        }
    }

    public interface SortListener {
        void onSortClick(View view, int position);
    }
}
