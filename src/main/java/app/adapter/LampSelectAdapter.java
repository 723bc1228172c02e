/*
 * Lists lights with a checkbox for picking one of them, using LampHolder rows filled by
 * LightViewUpdater. The selection lives in a SparseBooleanArray keyed by list position. It is
 * seeded from a light ID and reset by setSelectedLightId. Checking a row clears every other entry
 * and reports to the LampSelectListener. Offline lights cannot be selected and trigger the
 * listener's offline toast through the hosting BaseActivity, so the context must be one.
 */
package app.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Light;

import java.util.List;

import status.LightStatus;
import app.util.LightViewUpdater;
import app.util.UiUtils;

public class LampSelectAdapter extends RecyclerView.Adapter<LampHolder> {

    private Context context;
    private List<Light> lights;
    private Handler handler;
    private SparseBooleanArray selectionState;
    private LampSelectListener listener;
    /**
     * Last checked position, -1 until a light is chosen; moving the check to a different position
     * triggers a full redraw.
     */
    private int selectedPosition = -1;
    private boolean isElite = false;
    private boolean isNicor = false;

    public LampSelectAdapter(Context context, List<Light> lights, String selectedLightId, LampSelectListener listener) {
        this.context = context;
        this.lights = lights;
        this.listener = listener;
        handler = new Handler();
        selectionState = new SparseBooleanArray();
        updateSelection(lights, selectedLightId);
    }

    /**
     * Marks true only the entries whose light ID equals selectedLightId and false all others; the
     * package-name flags are recomputed on each call.
     */
    private void updateSelection(List<Light> lights, String selectedLightId) {
        isElite = context.getApplicationInfo().packageName.equals("com.melrotia.elite.bluetooth.light3");
        isNicor = context.getApplicationInfo().packageName.equals("com.melrotia.nicor.bluetooth.light3");
        for (int i = 0; i < lights.size(); i++) {
            if (lights.get(i).getLgtID().equals(selectedLightId)) {
                selectedPosition = i;
                selectionState.put(i, true);
            } else {
                selectionState.put(i, false);
            }
        }
    }

    @Override
    public void onBindViewHolder(LampHolder holder, int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        Light light = lights.get(position);
        LightViewUpdater.updateLightView(light, position, holder, context, false);
        // The stored state is restored with no listener attached, so binding fires no callback.
        holder.selectCheck.setOnCheckedChangeListener(null);
        holder.selectCheck.setChecked(selectionState.get(position));
        holder.selectCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // An offline light is forced back to unchecked whatever caused the change, and the
                // listener gets no callback.
                if (light.getStatus() == LightStatus.OFFLINE) {
                    ((BaseActivity) context).showToastResId(listener.getOfflineTipId());
                    selectionState.put(holder.getLayoutPosition(), false);
                    holder.selectCheck.setChecked(false);
                    return;
                }
                if (b) {
                    // clear() drops every entry, and get() on a missing key returns false, so all
                    // other rows bind unchecked afterwards.
                    selectionState.clear();
                    selectionState.put(holder.getLayoutPosition(), true);
                    // The full redraw is posted so that it runs after this callback; it is skipped
                    // on the first selection or when the same row is checked again.
                    if (selectedPosition != -1 && selectedPosition != holder.getLayoutPosition()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                    selectedPosition = holder.getLayoutPosition();
                } else {
                    selectionState.put(holder.getLayoutPosition(), false);
                }
                // Reported for both checking and unchecking, with the row's layout position.
                listener.onLightChecked(b, holder.getLayoutPosition());
            }
        });
        holder.nameText.setText(light.getLgtName());
        // Connected lights get a highlight colour chosen by package name: the four listed package
        // IDs use text_light_color and all others theme_color. Disconnected lights take their
        // colour from the current theme attribute.
        if (light.isConnected()) {
            if (context.getApplicationInfo().packageName.equals("com.keystone.smartloop.light3")
                    || context.getApplicationInfo().packageName.equals("com.melrotia.keilton.bluetooth.light3")
                    || context.getApplicationInfo().packageName.equals("com.melrotia.simplBlue.bluetooth.light3")
                    || context.getApplicationInfo().packageName.equals("com.aimlite.wave.bluetooth.light"))
                holder.nameText.setTextColor(UiUtils.getAppColor(R.color.text_light_color));
            else
                holder.nameText.setTextColor(UiUtils.getAppColor(R.color.theme_color));
        } else {
            holder.nameText.setTextColor(UiUtils.getTintedColor(context, R.attr.custom_attr_app_lamp_title_color));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An offline light shows the toast here without toggling, so a row tap never
                // reaches the checkbox listener for it.
                if (light.getStatus() == LightStatus.OFFLINE) {
                    ((BaseActivity) context).showToastResId(listener.getOfflineTipId());
                    return;
                }
                holder.selectCheck.setChecked(!holder.selectCheck.isChecked());
            }
        });
    }

    @Override
    public LampHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_lamp_select, parent, false);
        return new LampHolder(view);
    }

    /**
     * Re-marks the same list from an ID and redraws every row.
     */
    public void setSelectedLightId(String lgtID) {
        updateSelection(lights, lgtID);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return lights == null ? 0 : lights.size();
    }


    public interface LampSelectListener {
        void onLightChecked(boolean checked, int position);

        int getOfflineTipId();
    }
}
