/*
 * Binds a list of Light models to firmware-update rows in a RecyclerView, one row per lamp. For
 * each row it picks a lamp icon and a power-state icon, and shows the current build and the
 * catalog build. It compares the two through FirmwareCatalog to decide whether the update button
 * and the selection checkbox appear. Checkbox state lives in a position-keyed SparseBooleanArray
 * that is seeded from each Light's isChecked flag whenever refresh or setLights runs, and user
 * toggles then update it. Clicks and update-status outcomes go to the single OnLampActionListener
 * given at construction.
 */
package app.lamp.list;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.FirmwareInfo;
import com.melrotia.bluetooth.light.model.Light;

import java.util.List;

import app.util.UiUtils;
import firmware.FirmwareCatalog;
import status.LightStatus;

public class LampAdapter extends RecyclerView.Adapter<LampAdapter.LampViewHolder> {

    /**
     * Held by reference; setLights swaps it and rebuilds the checkbox states from the new list.
     */
    private List<Light> lights;
    private OnLampActionListener listener;
    /**
     * Maps a row position to its checked flag; after a refresh, key i mirrors lights.get(i), and
     * user toggles then overwrite single keys until the next refresh.
     */
    private SparseBooleanArray checkedStates;

    /**
     * Callbacks for row clicks, checkbox toggles, and the update status found while binding; the
     * three status callbacks fire on every bind, so a row scrolled back into view reports again.
     */
    public interface OnLampActionListener {
        void onItemClick(View view, int position);
        void onUpdateClick(View view, int position);
        void onCheckedChanged2(CompoundButton buttonView, boolean isChecked, int position);
        void onUpdateStart(int position, String mac);
        void onUpdateAvailable(int position, String mac);
        void onLatestVersion(int position, String mac);
    }

    public LampAdapter(List<Light> lights, OnLampActionListener listener) {
        this.lights = lights;
        this.listener = listener;
        this.checkedStates = new SparseBooleanArray();
        refreshCheckedStates();
    }
    /**
     * Clears first so keys from a longer earlier list do not survive; going from 5 lamps to 3
     * drops keys 3 and 4.
     */
    private void refreshCheckedStates() {
        checkedStates.clear();
        for (int i = 0; i < lights.size(); i++) {
            checkedStates.put(i, lights.get(i).isChecked());
        }
    }

    /**
     * Call after changing the Lights' checked flags or the list contents; toggles made in the UI
     * since the last refresh are replaced by the model values.
     */
    public void refresh() {
        refreshCheckedStates();
        notifyDataSetChanged();
    }

    @Override
    public LampViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ota, parent, false);
        return new LampViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LampViewHolder holder, int position) {
        if (position < 0 || position >= lights.size()) return;

        Light light = lights.get(position);

        // 图片资源
        int imageResId;
        // Dimming types "2", "3", "5", "6" and "106" get their own icons; "1" and any other string
        // fall through to the single-color icon, and a null type would throw in a string switch.
        switch (light.getDimmingType()) {
            case "2":
                imageResId = R.mipmap.ic_lamp_temperature;
                break;
            case "3":
                imageResId = R.mipmap.ic_lamp_color;
                break;
            case "5":
                imageResId = R.mipmap.ic_lamp_mono;
                break;
            case "6":
                imageResId = R.mipmap.ic_lamp_floor;
                break;
            case "106":
                imageResId = R.mipmap.ic_lamp_floor_temp;
                break;
            case "1":
            default:
                imageResId = R.mipmap.ic_lamp_single;
                break;
        }
        holder.lampImage.setImageResource(imageResId);

        // 设置灯光状态图标
        if (light.getStatus() == LightStatus.OFF) {
            // Statuses other than OFF, ON and OFFLINE leave the state icon untouched, so a
            // recycled row keeps the icon it last showed.
            holder.stateImage.setImageResource(R.mipmap.ic_lamp_off);
        } else if (light.getStatus() == LightStatus.ON) {
            holder.stateImage.setImageResource(R.mipmap.ic_lamp_on);
        } else if (light.getStatus() == LightStatus.OFFLINE) {
            holder.stateImage.setImageResource(R.drawable.lamp_offline_orange);
        }

        // 设置文本
        holder.nameText.setText(light.getLgtName());
        holder.versionText.setText(String.format(UiUtils.getAppString(R.string.ota_version), light.getVersion()));

        // Zero-pads the build number to six digits: "%6d" renders 123 as "   123" and the spaces
        // become zeros, giving "000123"; longer values print unpadded. The build number must be a
        // decimal integer string or parseInt throws NumberFormatException.
        String versionNow = String.format("%6d", Integer.parseInt(light.getBuildNumber())).replace(" ", "0");
        holder.versionNowText.setText(String.format(UiUtils.getAppString(R.string.ota_version_now), versionNow));

        // A null result is shown as up to date; otherwise its buildNumber is the catalog build for
        // this lamp type and build level.
        FirmwareInfo m = FirmwareCatalog.findFirmware(light.getType(), Integer.parseInt(light.getBuildNumber()), light.getBuildLevel());
        if (null == m) {
            holder.versionNewText.setText(String.format(UiUtils.getAppString(R.string.ota_version_new), UiUtils.getAppString(R.string.ota_UpToDate)));
        } else {
            String versionNew = String.format("%6d", m.buildNumber).replace(" ", "0");
            holder.versionNewText.setText(String.format(UiUtils.getAppString(R.string.ota_version_new), versionNew));
        }

        holder.rssiText.setText(String.format(UiUtils.getAppString(R.string.ota_rssi), light.getRssi()));

        // Build "0" is handled before any comparison: the update controls are hidden and
        // onUpdateStart is reported instead of an availability result.
        if (light.getBuildNumber().equals("0")) {
            holder.updateImage.setVisibility(View.INVISIBLE);
            holder.selectCheckBox.setVisibility(View.INVISIBLE);
            listener.onUpdateStart(holder.getAdapterPosition(), light.getMac());
        } else {

            if (null == m) {
                holder.updateImage.setVisibility(View.INVISIBLE);
                holder.selectCheckBox.setVisibility(View.INVISIBLE);
                listener.onLatestVersion(holder.getAdapterPosition(), light.getMac());
            } else if( Integer.parseInt(light.getBuildNumber()) < m.buildNumber ) {
                holder.updateImage.setVisibility(View.VISIBLE);
                holder.selectCheckBox.setVisibility(View.VISIBLE);
                listener.onUpdateAvailable(holder.getAdapterPosition(), light.getMac());
            } else {
                holder.versionNewText.setText(UiUtils.getAppString(R.string.latest_version));
                holder.updateImage.setVisibility(View.INVISIBLE);
                holder.selectCheckBox.setVisibility(View.INVISIBLE);
                listener.onLatestVersion(holder.getAdapterPosition(), light.getMac());
            }
        }

        // 事件绑定
        holder.lampTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The position is read at click time rather than captured at bind, because the
                    // row may have moved since; -1 means the holder no longer maps to an item.
                    int pos = holder.getAdapterPosition();
                    if (pos > -1 && listener != null) {
                        listener.onItemClick(v, pos);
                    }
            }
        });

        holder.updateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos > -1 && listener != null) {
                    listener.onUpdateClick(v, pos);
                }
            }
        });

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    // Tapping the row toggles the checkbox only while it is visible, that is, only
                    // when an update is available; the toggle then runs the checkbox listener
                    // below.
                    if (pos > -1 && holder.selectCheckBox.getVisibility() == View.VISIBLE) {
                        holder.selectCheckBox.setChecked(!holder.selectCheckBox.isChecked());
                    }
            }
        });

        // CheckBox 监听（防止重复绑定）
        holder.selectCheckBox.setOnCheckedChangeListener(null);
        // The old listener was detached on the line above, so restoring the stored state here
        // neither fires onCheckedChanged2 nor writes back into checkedStates.
        holder.selectCheckBox.setChecked(checkedStates.get(holder.getAdapterPosition()));
        holder.selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int pos = holder.getAdapterPosition();
                    if (pos > -1 && listener != null) {
                        // Stores the choice by position so a recycled holder restores it on
                        // rebind, then reports it.
                        checkedStates.put(pos, isChecked);
                        listener.onCheckedChanged2(buttonView, isChecked, pos);
                    }
            }
        });
    }

    public void setLights(List<Light> newLights) {
        this.lights = newLights;
        refresh();
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows, but the other methods index lights directly and need it
        // non-null.
        return lights == null ? 0 : lights.size();
    }

    public static class LampViewHolder extends RecyclerView.ViewHolder {
        public CheckBox selectCheckBox;
        public ImageView lampImage, stateImage, updateImage;
        public TextView nameText, versionText, versionNowText, versionNewText, rssiText;
        public RelativeLayout lampTypeLayout, itemLayout;

        /**
         * Looks up every child view once per holder, so binding only has to set values.
         */
        public LampViewHolder(View view) {
            super(view);
            lampTypeLayout = view.findViewById(R.id.rl_lampType);
            itemLayout = view.findViewById(R.id.rl_item);
            selectCheckBox = view.findViewById(R.id.check_isSelect);
            lampImage = view.findViewById(R.id.img_lamp);
            stateImage = view.findViewById(R.id.iv_lampState);
            updateImage = view.findViewById(R.id.img_update);
            nameText = view.findViewById(R.id.tv_name);
            versionNowText = view.findViewById(R.id.tv_versionNow);
            versionNewText = view.findViewById(R.id.tv_versionNew);
            rssiText = view.findViewById(R.id.tv_rssi);
            versionText = view.findViewById(R.id.tv_versionVersion);
        }
    }
}
