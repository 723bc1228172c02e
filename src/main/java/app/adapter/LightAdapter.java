/*
 * Binds each Light to a detail row showing its name, MAC, a type code, build number, address and
 * signal strength, then hands the holder to LightViewUpdater for the remaining state views.
 * GroupAdapter2 builds one for a group's light list when a row opens. The type and ID strings are
 * parsed as integers on every bind, so a non-numeric value throws NumberFormatException.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.widget.HorizontalProgressBar;

import java.util.List;

import app.util.HexUtils;
import app.util.LightViewUpdater;
import app.util.UiUtils;

public class LightAdapter extends RecyclerView.Adapter<LightAdapter.LightViewHolder> {
    private final List<Light> lights;
    private final Context context;
    private boolean isVariantApp = false;

    public LightAdapter(Context context, List<Light> lights) {
        this.context = context;
        this.lights = lights;
    }

    @Override
    public void onBindViewHolder(final LightViewHolder holder, int position) {
        final Light light = lights.get(position);
        // An empty name is shown as "-".
        holder.nameView.setText(UiUtils.isEmpty(light.getLgtName()) ? "-" : light.getLgtName());
        holder.macView.setText(light.getMac());

        int intType = Integer.parseInt(light.getType());
        int buildLevel = light.getBuildLevel();
        String value;
        // Types below 10 are padded as decimal after "0x0"; larger ones go through
        // HexUtils.intToHex. A non-zero build level is appended after a dash. For example, type
        // "7" with build level 0 shows "0x07", and with build level 3 shows "0x07-3".
        if (buildLevel == 0) {
            value = intType < 10 ? "0x0" + intType : "0x" + HexUtils.intToHex(Integer.parseInt(light.getType()));
        } else {
            value = intType < 10 ? "0x0" + intType + "-" + buildLevel : "0x" + HexUtils.intToHex(Integer.parseInt(light.getType())) + "-" + buildLevel;
        }
        holder.typeView.setText(value);

        // A missing build number, "0", or the literal text "(null)" all show as "-".
        if (light.getBuildNumber() == null || light.getBuildNumber().equals("0") || light.getBuildNumber().equals("(null)")) {
            holder.revView.setText("-");
        } else {
            holder.revView.setText(String.valueOf(light.getBuildNumber()));
        }
        int lgtId = Integer.parseInt(light.getLgtID());
        // Negative IDs show as "-"; zero and above show the number.
        holder.addressView.setText(lgtId >= 0 ? "" + lgtId : "-");
        // The RSSI value is filled into the format string from the nearby_check_rssi resource.
        holder.rssiView.setText(String.format(UiUtils.getAppString(R.string.nearby_check_rssi), light.getRssi()));
        // The views inherited from LampHolder are filled by LightViewUpdater from this light and
        // position.
        LightViewUpdater.updateLightView(light, position, holder, context, false);
    }

    @Override
    public LightViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        isVariantApp = context.getApplicationInfo().packageName.equals("com.melrotia.elite.bluetooth.light3");
        return new LightViewHolder(LayoutInflater.from(context).inflate(R.layout.item_group_lights, parent, false));
    }


    @Override
    public int getItemCount() {
        return lights.size();
    }

    /**
     * 种类下灯光信息条目界面的容器信息
     */
    static class LightViewHolder extends LampHolder {
        public LinearLayout lineLayout;
        public TextView nameView;
        public TextView macView;
        public TextView typeView;
        public TextView revView;
        public TextView addressView;
        public TextView rssiView;


        /**
         * typeIcon, stateIcon, autoIcon and the three brightness bars are fields inherited from
         * LampHolder, assigned here from this layout so LightViewUpdater can reach them.
         */
        public LightViewHolder(View v) {
            super(v);
            lineLayout = (LinearLayout) v.findViewById(R.id.line_lightMsg);
            typeIcon = (ImageView) v.findViewById(R.id.iv_lightType);
            stateIcon = (ImageView) v.findViewById(R.id.iv_lightState);
            macView = (TextView) v.findViewById(R.id.tv_lightMac);
            typeView = (TextView) v.findViewById(R.id.tv_lightType);
            revView = (TextView) v.findViewById(R.id.tv_lightRev);
            addressView = (TextView) v.findViewById(R.id.tv_lightAddress);
            rssiView = (TextView) v.findViewById(R.id.tv_lightRssi);
            nameView = (TextView) v.findViewById(R.id.tv_lightName);
            autoIcon = (ImageView) v.findViewById(R.id.iv_lampAuto);
            topBrightness = (HorizontalProgressBar) v.findViewById(R.id.progress_test);
            bottomBrightness = (HorizontalProgressBar) v.findViewById(R.id.progress_test);
            brightness = (HorizontalProgressBar) v.findViewById(R.id.progress_test);
        }
    }
}
