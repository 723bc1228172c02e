/*
 * Looks up every view of an item_pin row once in the constructor, so PinAdapter can refill the
 * recycled row on each bind without searching again.
 */
package app.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.widget.swipe.recyclerview.SwipeItemLayout;

public class PinViewHolder extends RecyclerView.ViewHolder {
    /**
     * PinAdapter turns swiping on or off for each row and closes it before reporting a delete.
     */
    public SwipeItemLayout swipeLayout;
    public TextView deleteView;
    public TextView buildingTypeView;
    /**
     * Only its visibility is used: PinAdapter shows it when the pin's sync-tip flag is set.
     */
    public View syncFailView;
    public TextView pinNameView;
    public Button editNameButton;
    public Button exportZoneButton;
    public LinearLayout contentLayout;
    /**
     * Tap targets for the save, high and low actions. Each is forwarded with the row's adapter
     * position.
     */
    public LinearLayout savePinLayout;
    public LinearLayout highPinLayout;
    public LinearLayout lowPinLayout;
    /**
     * PinAdapter sets this to GONE in both of its modes.
     */
    public LinearLayout tcNameLayout;

    public PinViewHolder(View itemView) {
        super(itemView);
        this.swipeLayout = (SwipeItemLayout) itemView.findViewById(R.id.swipe_layout);
        this.deleteView = (TextView) itemView.findViewById(R.id.right_menu_delete);
        this.buildingTypeView = (TextView) itemView.findViewById(R.id.tv_buildingType);
        this.syncFailView = (View) itemView.findViewById(R.id.sync_fail);
        this.pinNameView = (TextView) itemView.findViewById(R.id.tv_pinName);
        this.editNameButton = (Button) itemView.findViewById(R.id.btn_editName);
        this.exportZoneButton = (Button) itemView.findViewById(R.id.btn_exportZone);
        this.contentLayout = (LinearLayout) itemView.findViewById(R.id.line_content);
        this.savePinLayout = (LinearLayout) itemView.findViewById(R.id.line_pinSave);
        this.highPinLayout = (LinearLayout) itemView.findViewById(R.id.line_pinHigh);
        this.lowPinLayout = (LinearLayout) itemView.findViewById(R.id.line_pinLow);
        this.tcNameLayout = (LinearLayout) itemView.findViewById(R.id.ll_tcName);
    }
}
