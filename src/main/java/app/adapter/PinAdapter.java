/*
 * Lists saved pins as swipeable rows, moving the pin that Pins reports as current to the top and
 * highlighting it. Each bind first reorders the shared list, then fills the row in one of two
 * modes. For a contractor project the active row is found by equality with the current pin;
 * otherwise it is found by each pin's checked flag. The active row gets name-edit and export
 * buttons and cannot be swiped, while other rows can be swiped to delete or tapped to select.
 * Every action goes to PinActionListener with the holder's adapter position, read when the tap
 * happens.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.Pin;
import com.melrotia.bluetooth.light.model.Pins;

import java.util.List;

public class PinAdapter extends RecyclerView.Adapter<PinViewHolder> {

    private Context context;
    /**
     * This is the caller's list itself. onBindViewHolder reorders it in place, so the caller sees
     * the same order.
     */
    private List<Pin> pins;
    /**
     * Must be non-null, because every row action calls it without a check.
     */
    private PinActionListener listener;

    public PinAdapter(Context context, List<Pin> pins, PinActionListener listener) {
        this.context = context;
        this.pins = pins;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final PinViewHolder holder, final int position) {
        // With no pins in Pins nothing is bound, and the holder keeps whatever it showed before.
        if (Pins.getInstance().getPins().size() > 0) {
            Pin currentPin = Pins.getInstance().getCurrentPin();

            // Move the current pin to the top of the list
            if(!currentPin.getData().equals(pins.get(0).getData())){
                // Unchecks the old first pin, then moves a matching entry to the top by inserting
                // the current pin object at index 0 and removing index i + 1. For [A, B, C] with
                // B's data current, this gives [cur, A, B, C] and then [cur, A, C]. If nothing
                // matches, only the unchecking happens. This runs before position is read, so
                // position indexes the reordered list.
                pins.get(0).setChecked(false);
                for (int i = 0; i < pins.size(); i++) {
                    if(currentPin.getData().equals(pins.get(i).getData())){
                        pins.add(0,currentPin);
                        pins.remove(i + 1);
                    }
                }
            }

            // Contractor projects pick the active row by equals with the current pin and force the
            // swipe layout visible. The else branch uses each pin's checked flag instead.
            if (currentPin.isContractorProj()) {
                holder.tcNameLayout.setVisibility(View.GONE);
                holder.swipeLayout.setVisibility(View.VISIBLE);
                holder.contentLayout.setSelected(pins.get(position).isChecked());
                // Swiping is off for the active row and on for every other row.
                holder.swipeLayout.setSwipeEnable(!currentPin.equals(pins.get(position)));

                holder.swipeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The adapter position is read when the tap happens, so the check and the
                        // callback see the row's current index. Tapping the active pin does
                        // nothing.
                        if (!currentPin.equals(pins.get(holder.getAdapterPosition()))) {
                            listener.onItemSelect(holder.getAdapterPosition());
                        }
                    }
                });

                holder.syncFailView.setVisibility(pins.get(position).isShowSyncTip() ? View.VISIBLE : View.GONE);
                holder.pinNameView.setText(pins.get(position).getName());

                if (currentPin.equals(pins.get(position))) {
                    holder.pinNameView.setTextColor(context.getResources().getColor(R.color.theme_color));
                } else {
                    holder.pinNameView.setTextColor(context.getResources().getColor(R.color.black));
                }
                // In other rows INVISIBLE, not GONE, keeps the space of the edit and export
                // buttons.
                holder.editNameButton.setVisibility(currentPin.equals(pins.get(position)) ? View.VISIBLE : View.INVISIBLE);
                holder.editNameButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onEditName(holder.getAdapterPosition());
                    }
                });

                holder.exportZoneButton.setVisibility(!currentPin.equals(pins.get(position)) ? View.INVISIBLE : View.VISIBLE);
                holder.exportZoneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onExportZone(holder.getAdapterPosition());
                    }
                });

                holder.savePinLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onSaveClick(holder.getAdapterPosition());
                    }
                });

                holder.highPinLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onHighClick(holder.getAdapterPosition());
                    }
                });

                holder.lowPinLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onLowClick(holder.getAdapterPosition());
                    }
                });

                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The swipe menu is closed before the delete callback, which gets the
                        // row's position at tap time.
                        holder.swipeLayout.close();
                        listener.onPinDelete(holder.getAdapterPosition());
                    }
                });
            } else {
                holder.tcNameLayout.setVisibility(View.GONE);
                holder.contentLayout.setSelected(pins.get(position).isChecked());
                // Here the checked flag alone decides. A checked row is treated as active: swipe
                // off, theme colour and visible buttons.
                holder.swipeLayout.setSwipeEnable(!pins.get(position).isChecked());

                holder.swipeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!pins.get(holder.getAdapterPosition()).isChecked()) {
                            listener.onItemSelect(holder.getAdapterPosition());
                        }
                    }
                });

                holder.syncFailView.setVisibility(pins.get(position).isShowSyncTip() ? View.VISIBLE : View.GONE);
                holder.pinNameView.setText(pins.get(position).getName());

                if (pins.get(position).isChecked()) {
                    holder.pinNameView.setTextColor(context.getResources().getColor(R.color.theme_color));
                } else {
                    holder.pinNameView.setTextColor(context.getResources().getColor(R.color.black));
                }
                holder.editNameButton.setVisibility(pins.get(position).isChecked() ? View.VISIBLE : View.INVISIBLE);
                holder.editNameButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onEditName(holder.getAdapterPosition());
                    }
                });

                holder.exportZoneButton.setVisibility(!pins.get(position).isChecked() ? View.INVISIBLE : View.VISIBLE);
                holder.exportZoneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onExportZone(holder.getAdapterPosition());
                    }
                });

                holder.savePinLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onSaveClick(holder.getAdapterPosition());
                    }
                });

                holder.highPinLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onHighClick(holder.getAdapterPosition());
                    }
                });

                holder.lowPinLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onLowClick(holder.getAdapterPosition());
                    }
                });

                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.swipeLayout.close();
                        listener.onPinDelete(holder.getAdapterPosition());
                    }
                });
            }
        }
    }

    @Override
    public PinViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_pin, parent, false);
        return new PinViewHolder(view);
    }

    /**
     * Binding inserts one entry and removes one, so reordering never changes this count.
     */
    @Override
    public int getItemCount() {
        return pins.size();
    }

    /**
     * Each callback gets a position in the list this adapter reorders, not a Pin.
     */
    public interface PinActionListener {

        void onPinDelete(int position);

        void onHighClick(int position);

        void onSaveClick(int position);

        void onLowClick(int position);

        void onEditName(int position);

        void onExportZone(int position);

        void onItemSelect(int position);
    }
}
