/*
 * Shows a list of Light devices as rows with a type icon, a name and an optional selection mark,
 * and forwards taps to an ItemListener. The icon is picked from the device type and drawn in an
 * online or offline variant based on the device status, while the name colour follows the
 * connection flag instead. setEditMode flips a shared flag and rebinds every row, so the selection
 * marks appear or disappear together. The device list is held by reference, so changes to it show
 * only after the adapter is notified.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.Light;

import java.util.List;

import status.LightStatus;
import app.util.UiUtils;

/**
 * 外接设备adapter
 */
public class ExternalDeviceAdapter extends RecyclerView.Adapter<ExternalDeviceAdapter.DeviceViewHolder> {
    /**
     * Read in onBindViewHolder; when true, each row shows its selection mark.
     */
    private boolean editMode;
    /**
     * Scratch value recomputed at the start of each bind: true unless the device status is
     * OFFLINE.
     */
    private boolean online;
    private List<Light> devices;
    private ItemListener listener;
    private Context context;

    public ExternalDeviceAdapter(Context context, List<Light> devices, ItemListener listener) {
        this.context = context;
        this.devices = devices;
        this.listener = listener;
    }


    /**
     * Holds the three views of one row, looked up once per inflated item_external_device layout.
     */
    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView checkView;
        public ImageView selectView;
        public TextView nameView;


        public DeviceViewHolder(View v) {
            super(v);
            this.checkView = v.findViewById(R.id.check_device);
            this.selectView = v.findViewById(R.id.device_select);
            this.nameView = v.findViewById(R.id.tv_device_name);
        }
    }


    /**
     * Row tap callbacks. onClick2 gets the position captured at bind time. onLongClick2 gets the
     * holder's adapter position at press time, and its return value becomes the long-click result.
     */
    public interface ItemListener {
        void onClick2(int position);


        boolean onLongClick2(View v, int position);
    }

    /**
     * Rebinds all rows so that every selection mark switches visibility at once.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // Any status other than OFFLINE counts as online. The type checks below run in order and
        // the first match wins; if no type matches, the background is not set in this bind.
        online = devices.get(position).getStatus() != LightStatus.OFFLINE;
        //判断是否是读卡器
        if (devices.get(position).isReadCard(devices.get(position).getType())) {
            holder.checkView.setBackgroundResource(online ? R.drawable.ic_card_reader_selector : R.drawable.ic_card_reader_normal);
        } else if (devices.get(position).is485Light(devices.get(position).getType())) {
            holder.checkView.setBackgroundResource(online ? R.drawable.ic_485device_selected : R.drawable.ic_485device_normal);
        } else if (devices.get(position).isSeton(devices.get(position).getType())) {
            holder.checkView.setBackgroundResource(online ? R.drawable.standby_setting_button : R.drawable.standby_setting_button_norml);
        } else if (devices.get(position).isUsb(devices.get(position).getType())) {
            holder.checkView.setBackgroundResource(online ? R.drawable.nlc_device_online : R.drawable.nlc_device_offline);
        } else if (devices.get(position).isUL924(devices.get(position).getType())) {
            holder.checkView.setBackgroundResource(online ? R.drawable.ul924_device_online : R.drawable.ul924_device_offline);
        } else if (devices.get(position).isBleWifi(devices.get(position).getType())) {
            holder.checkView.setBackgroundResource(online ? R.drawable.ble_wifi_device_online : R.drawable.ble_wifi_device_offline);
        }
        holder.nameView.setText(devices.get(position).getLgtName());
        // Text colour follows isConnected, not the status used for the icon, so an online but
        // unconnected device shows grey text.
        holder.nameView.setTextColor(UiUtils.getAppColor(devices.get(position).isConnected() ? R.color.text_light_color : R.color.dark_grey));
        // Selected for any status except OFFLINE, the same test as online above.
        holder.checkView.setSelected(devices.get(position).getStatus() == LightStatus.OFFLINE ? false : true);


        // 设置选中状态
        if (editMode) {
            holder.selectView.setVisibility(View.VISIBLE);
            holder.selectView.setSelected(devices.get(position).isChecked());
        } else {
            holder.selectView.setVisibility(View.GONE);
        }


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the position this row was bound with; it is not looked up again at click
                // time.
                listener.onClick2(position);
            }
        });


        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Looks up the holder's current adapter position when the row is pressed.
                return listener.onLongClick2(v, holder.getAdapterPosition());
            }
        });
    }


    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_external_device, parent, false);
        return new DeviceViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return devices.size();
    }


}
