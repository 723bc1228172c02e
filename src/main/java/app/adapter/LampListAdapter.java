/*
 * Adapter for a list of Light objects in which row creation and binding are handed to a
 * LampListListener. The adapter itself wires click, long-click, touch and checkbox events to that
 * listener. It also keeps a SparseBooleanArray snapshot of each light's isChecked flag, keyed by
 * position. refresh() rebuilds that snapshot, refreshItem() updates it for one row, and callers
 * read it through getCheckedStates(). Because getItemViewType returns the position, each row is
 * its own view type, and onCreateItem receives that position as viewType.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.melrotia.bluetooth.light.model.Light;

import java.util.List;

public class LampListAdapter extends RecyclerView.Adapter<LampHolder> {
    /**
     * The list passed in is stored as is, and setLights clears and refills this same list.
     */
    private List<Light> lights;
    private LampListListener listener;
    /**
     * Maps position to isChecked. It changes only when refresh or refreshItem runs, not when a
     * Light's flag changes.
     */
    private SparseBooleanArray checkedStates;


    public interface LampListListener {
        void onItemClick(View view, int posi);
        boolean onItemLongClick(View view, int posi);
        boolean onItemTouch(View view, MotionEvent event, int posi);
        void onItemChecked(CompoundButton button, boolean isChecked, int posi);
        LampHolder onCreateItem(ViewGroup parent, int viewType);
        void onBindItem(LampHolder holder, int posi);
    }

    /**
     * The snapshot is built at once, so lights must be non-null here.
     */
    public LampListAdapter(List<Light> lights, LampListListener listener) {
        this.lights = lights;
        this.listener = listener;
        checkedStates = new SparseBooleanArray();
        initCheckedStates();
    }

    private void initCheckedStates() {
        // The array is cleared first, so positions past the end of a shrunk list do not keep old
        // entries.
        checkedStates.clear();
        for (int i = 0; i < lights.size(); i++) {
            checkedStates.put(i,lights.get(i).isChecked());
        }
    }

    private void updateCheckedState(int position) {
        // Positions at or past the list size are ignored.
        if (position >= lights.size()) {
            return;
        }
        checkedStates.put(position,lights.get(position).isChecked());
    }

    public void refresh() {
        initCheckedStates();
        this.notifyDataSetChanged();
    }

    public void refreshItem(int position) {
        updateCheckedState(position);
        this.getItemViewType(position);
        this.notifyItemChanged(position);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final LampHolder holder, int position) {
        // Each callback calls holder.getLayoutPosition() when the event fires rather than using the bound
        // position. It does nothing while that value is negative.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.getLayoutPosition() >= 0) {
                    listener.onItemClick(view, holder.getLayoutPosition());
                }
            }
        });
        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                boolean isProcess = false;
                if (holder.getLayoutPosition() >= 0) {
                    isProcess = listener.onItemLongClick(view, holder.getLayoutPosition());
                }
                return isProcess;
            }
        });
        // If onItemTouch returns true, the touch is consumed and the click and long-click
        // listeners above do not fire, and the list does not take the rest of it as a scroll.
        holder.container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean isProcess = false;
                if (holder.getLayoutPosition() >= 0) {
                    isProcess = listener.onItemTouch(view, event, holder.getLayoutPosition());
                }
                if (isProcess) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return isProcess;
            }
        });
        // This is attached before onBindItem, so a setChecked with a changed value made by the
        // binder on selectCheck is reported through onItemChecked.
        holder.selectCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (holder.getLayoutPosition() >= 0) {
                    listener.onItemChecked(compoundButton,isChecked,holder.getLayoutPosition());
                }
            }
        });
        // Bound last, so a listener the binder puts on the row's views replaces the one above.
        listener.onBindItem(holder,position);
    }

    /**
     * This changes neither checkedStates nor the display. A later refresh() rebuilds the snapshot
     * and redraws.
     */
    public void setLights(List<Light> lights) {
        this.lights.clear();
        this.lights.addAll(lights);
    }

    public SparseBooleanArray getCheckedStates() {
        return checkedStates;
    }

    @Override
    public LampHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return listener.onCreateItem(viewGroup,type);
    }

    @Override
    public int getItemCount() {
        return lights!=null?lights.size():0;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, row 3 reports type 3. Because recycled holders are pooled by view type, a
        // holder is only reused for a row at the same position.
        return position;
    }
}
