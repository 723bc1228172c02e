/*
 * Shows nearby Bluetooth devices in sections, one per MeshQRCode, with no footers. Each section
 * starts with a header that names the mesh and offers a connect button, followed by one row per
 * device of that mesh. setMeshes replaces the data and redraws everything, and the bind methods
 * read that list by section and row index. Taps are not acted on here but passed to the optional
 * DeviceActionListener, which may open a device, connect to a device or a mesh, or delete a
 * device. The mesh's connected state decides swipe access, the lamp-name colour and which callback
 * a row tap reaches.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.BlueToothDevice;
import com.melrotia.bluetooth.light.model.MeshQRCode;
import com.melrotia.bluetooth.light.model.Mesh;
import com.melrotia.bluetooth.light.model.Pins;

import java.util.List;

import app.util.HexUtils;
import app.util.UiUtils;

public class NearbyDeviceAdapter extends SectionAdapter<MeshHeaderViewHolder, DeviceViewHolder, RecyclerView.ViewHolder> {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * The caller's list as given to setMeshes, one section per entry and one row per device in
     * that entry. It stays null until setMeshes is called.
     */
    private List<MeshQRCode> meshes;
    /**
     * Optional. While it is null, binding attaches no click handlers to rows or headers.
     */
    private DeviceActionListener listener;

    public NearbyDeviceAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * A null list and an empty list both give zero sections, so an adapter without data reports
     * nothing to show.
     */
    @Override
    protected int getSectionCount() {
        if (meshes == null || meshes.isEmpty())
            return 0;
        return meshes.size();
    }

    /**
     * The row count of a section is the size of its device list. meshes is read here without a
     * null check, so this depends on the index coming from a nonzero getSectionCount.
     */
    @Override
    protected int getSectionItemCount(int sectionIndex) {
        return meshes.get(sectionIndex).getDevices().size();
    }

    @Override
    protected boolean hasFooter(int sectionIndex) {
        return false;
    }

    @Override
    protected void bindItemViewHolder(DeviceViewHolder holder, final int sectionIndex, int position) {

        // An out-of-range section or row index leaves the holder as it was instead of throwing
        // IndexOutOfBoundsException.
        if (sectionIndex >= meshes.size()) return;
        final MeshQRCode meshQRCode = meshes.get(sectionIndex);
        List<BlueToothDevice> devices = meshQRCode.getDevices();
        if (position >= devices.size()) return;
        final BlueToothDevice device = devices.get(position);

        // Swiping first follows the mesh's connected state. The permission check after it can only
        // turn swiping off, so a row swipes only when the mesh is connected and permission is
        // high.
        holder.swipeLayout.setSwipeEnable(meshQRCode.isConnected());

        if (!Pins.getInstance().isHighPermission()) {
            holder.swipeLayout.setSwipeEnable(false);
        }

        holder.lampNameView.setText(UiUtils.isEmpty(device.getLampName()) ? "-" : device.getLampName());
        // For type -100 the row shows the device name when there is one and falls back to the MAC.
        // Every other type shows the MAC.
        if (device.getType() == -100) {
            holder.macView.setText(UiUtils.isEmpty(device.getDeviceName()) ? device.getMac() : device.getDeviceName());
        } else {
            holder.macView.setText(device.getMac());
        }

        // The lamp name is grey whenever the mesh is not connected. When it is connected, four
        // listed app package names always get light blue. Any other app uses the theme colour for
        // a connected device and the themed title attribute colour otherwise.
        if (meshQRCode.isConnected()) {
            if (context.getApplicationInfo().packageName.equals("com.keystone.smartloop.light3") ||
                    context.getApplicationInfo().packageName.equals("com.melrotia.keilton.bluetooth.light3") ||
                    context.getApplicationInfo().packageName.equals("com.melrotia.simplBlue.bluetooth.light3") ||
                    context.getApplicationInfo().packageName.equals("com.aimlite.wave.bluetooth.light")
            ) {
                holder.lampNameView.setTextColor(UiUtils.getAppColor(R.color.light_blue));
            } else {
                if (device.isConnected()) {
                    holder.lampNameView.setTextColor(UiUtils.getAppColor(R.color.theme_color));
                } else {
                    holder.lampNameView.setTextColor(UiUtils.getTintedColor(context, R.attr.custom_attr_app_lamp_title_color));
                }
            }
        } else {
            holder.lampNameView.setTextColor(UiUtils.getAppColor(R.color.grey));
        }

        int typeHardware = device.getTypeHardware();
        String typePubHW;
        // Builds the label as type, dash, hardware type. Below 10 the decimal type gets a 0x0
        // prefix, so type 5 with hardware 3 gives 0x05-3; larger types use HexUtils.intToHex.
        if (device.getType() < 10) {
            typePubHW = "0x0" + device.getType() + "-" + typeHardware;
        } else {
            typePubHW = "0x" + HexUtils.intToHex(device.getType()) + "-" + typeHardware;
        }

        holder.lampTypeView.setText(typePubHW);
        holder.lampRevView.setText(String.valueOf(device.getBuildNumber()));
        // A negative address shows as a dash; zero and above show as the number.
        holder.addressView.setText(device.getAddress() >= 0 ? String.valueOf(device.getAddress()) : "-");
        holder.rssiView.setText(String.format(UiUtils.getAppString(R.string.nearby_check_rssi), device.getRssi()));

        // Icon chosen by device type
        int iconResId;
        switch (device.getType()) {
            case 2:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 104:
            case 105:
            case 108:
            case 115:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 146:
                iconResId = R.mipmap.ic_lamp_temperature;
                break;
            case 3:
            case 4:
            case 128:
            case 129:
            case 130:
            case 136:
            case 137:
            case 138:
                iconResId = R.mipmap.ic_lamp_color;
                break;
            case 5:
                iconResId = R.mipmap.ic_lamp_mono;
                break;
            case 6:
                iconResId = R.mipmap.ic_lamp_floor;
                break;
            case 7:
                iconResId = R.drawable.ic_485device_selected;
                break;
            case 1:
            case 8:
            case 64:
            case 65:
            case 89:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 112:
            case 113:
            case 114:
            case 145:
                iconResId = R.mipmap.ic_lamp_single;
                break;
            case 9:
                iconResId = R.drawable.ic_card_reader_selector;
                break;
            case 11:
            case 14:
                iconResId = R.mipmap.ic_switche_3key;
                break;
            case 12:
                iconResId = R.mipmap.ic_switche_rotate;
                break;
            case 13:
            case 15:
            case 21:
            case 22:
            case 23:
            case 26:
                iconResId = R.mipmap.ic_switche_touch;
                break;
            case 16:
            case 17:
            case 18:
            case 20:
            case 24:
            case 25:
            case 28:
                iconResId = R.mipmap.ic_switche_5key;
                break;
            case 37:
                iconResId = R.drawable.ic_ceiling_sensor;
                break;
            case 106:
            case 107:
                iconResId = R.mipmap.ic_lamp_floor_temp;
                break;
            case 147:
            case 148:
                iconResId = R.drawable.ic_emergency_lamp;
                break;
            case 149:
                iconResId = R.mipmap.ic_samrt_socket_on;
                break;
            case 160:
                iconResId = R.drawable.standby_setting_button;
                break;
            case 161:
            case 164:
                iconResId = R.drawable.ic_mtlc_sensor;
                break;
            case 162:
                iconResId = R.drawable.nlc_device_online;
                break;
            case 163:
                iconResId = R.drawable.ul924_device_online;
                break;
            case 165:
                iconResId = R.drawable.ble_wifi_device_online;
                break;
            case 166:
                iconResId = R.drawable.ic_iws102;
                break;
            case 167:
            case 168:
            case 169:
            case 170:
                iconResId = R.drawable.ic_gj_sensor;
                break;
            // Any type code not listed above falls back to ic_ble_device.
            default:
                iconResId = R.mipmap.ic_ble_device;
                break;
        }
        holder.typeIcon.setImageResource(iconResId);

        // The anonymous listeners capture this bind's mesh and device, so a tap acts on the data
        // the row showed at its last bind. Each rebind with a listener replaces them.
        if (listener != null) {
            holder.deviceLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The connected state is read when the tap happens, not at bind time. A
                    // connected mesh opens the device; otherwise the listener is asked to connect
                    // to the device through its mesh.
                    if (meshQRCode.isConnected()) {
                        listener.onDeviceOpen(device);
                    } else {
                        listener.onDeviceConnect(meshQRCode, device);
                    }
                }
            });
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The swipe menu is closed first, then the delete is reported.
                    holder.swipeLayout.close();
                    listener.onDeviceDelete(device);
                }
            });
        }

    }

    /**
     * hasFooter returns false for every section, and the footer hooks match that: this one creates
     * no holder and the bind hook does nothing.
     */
    @Override
    protected RecyclerView.ViewHolder createFooterViewHolder(ViewGroup viewGroup, int viewType) {
        return null;
    }

    @Override
    protected void bindFooterViewHolder(RecyclerView.ViewHolder holder, int sectionIndex) {
        // none
    }

    @Override
    protected MeshHeaderViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_nearby_devices_check_header, parent, false);
        MeshHeaderViewHolder holder = new MeshHeaderViewHolder(view);

        return holder;
    }

    @Override
    protected DeviceViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_nearby_devices_check_desc_new, parent, false);
        DeviceViewHolder holder = new DeviceViewHolder(view);

        return holder;
    }

    @Override
    protected void bindHeaderViewHolder(MeshHeaderViewHolder holder, final int sectionIndex) {
        // When the list is empty this returns early and leaves the header untouched.
        if (meshes.size() == 0) return;
        final MeshQRCode meshQRCode = meshes.get(sectionIndex);

        holder.qrCodeNameView.setText(meshQRCode.getPinName());

        // The mesh name line is cleared and hidden for the factory mesh, named by
        // Mesh.getInstance().factoryName, and for the literal group name Other Devices. Every
        // other mesh shows its name.
        if (meshQRCode.getMeshName().equals(Mesh.getInstance().factoryName) || meshQRCode.getMeshName().equals("Other Devices")) {
            holder.meshNameView.setText("");
            holder.meshNameView.setVisibility(View.GONE);
        } else {
            holder.meshNameView.setText(meshQRCode.getMeshName());
            holder.meshNameView.setVisibility(View.VISIBLE);
        }
        // The connect button shows for the factory mesh or for any mesh with non-empty pin data.
        // Otherwise GONE removes it from the layout.
        holder.connectButton.setVisibility(meshQRCode.getMeshName().equals(Mesh.getInstance().factoryName)
                || !meshQRCode.getPinData().equals("") ? View.VISIBLE : View.GONE);
        // The label follows the connected state, but a tap always goes to onMeshConnect with the
        // clicked button, whichever label is shown.
        holder.connectButton.setText(UiUtils.getAppString(meshQRCode.isConnected() ? R.string.nearby_check_mesh_connected : R.string.nearby_check_click_to_connect));
        if (listener != null) {
            holder.connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMeshConnect(v, meshQRCode);
                }
            });
        }
    }

    /**
     * Keeps the caller's list itself and redraws every section, since both the section count and
     * the row counts can change.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setMeshes(List<MeshQRCode> meshes) {
        this.meshes = meshes;
        notifyDataSetChanged();
    }

    public void setListener(DeviceActionListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for row and header taps. The adapter only forwards them and changes no data
     * itself.
     */
    public interface DeviceActionListener {
        void onDeviceDelete(BlueToothDevice device);

        void onDeviceOpen(BlueToothDevice device);

        void onMeshConnect(View connectButton, MeshQRCode meshQRCode);

        void onDeviceConnect(MeshQRCode meshQRCode, BlueToothDevice device);
    }
}
