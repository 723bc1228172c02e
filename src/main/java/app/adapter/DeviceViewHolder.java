/*
 * Holds the views of one nearby-device row, found once by id in the constructor, so that
 * NearbyDeviceAdapter can refill the same recycled row on every bind without repeated lookups.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.widget.swipe.recyclerview.SwipeItemLayout;

public class DeviceViewHolder extends RecyclerView.ViewHolder {
    public ImageView typeIcon;
    public TextView macView;
    public TextView lampRevView;
    public TextView lampTypeView;
    public TextView addressView;
    public TextView rssiView;
    public TextView lampNameView ;
    public TextView deleteView;
    /**
     * Whole-row tap target; the adapter sends a tap here either to open the device or to connect
     * to it through its mesh.
     */
    public LinearLayout deviceLine;
    /**
     * The adapter allows swiping only for a connected mesh under high permission, and closes the
     * swipe when deleteView is tapped.
     */
    public SwipeItemLayout swipeLayout;
    public DeviceViewHolder(View itemView) {
        super(itemView);
        initViews(itemView);
    }
    /**
     * Each id must exist in the inflated row layout. findViewById returns null for a missing id,
     * and the adapter dereferences every one of these fields on bind.
     */
    private void initViews(View view) {
        this.typeIcon = (ImageView) view.findViewById(R.id.iv_type);
        this.macView = (TextView) view.findViewById(R.id.tv_mac);
        this.lampTypeView = (TextView) view.findViewById(R.id.tv_lampType);
        this.lampRevView = (TextView) view.findViewById(R.id.tv_lampRev);
        this.addressView = (TextView) view.findViewById(R.id.tv_address);
        this.rssiView = (TextView) view.findViewById(R.id.tv_rssi);
        this.swipeLayout = (SwipeItemLayout) view.findViewById(R.id.swipe_layout);
        this.deleteView = (TextView) view.findViewById(R.id.right_menu_delete);
        this.deviceLine = (LinearLayout) view.findViewById(R.id.line_device);
        this.lampNameView = (TextView) view.findViewById(R.id.tv_lampName);
    }
}
