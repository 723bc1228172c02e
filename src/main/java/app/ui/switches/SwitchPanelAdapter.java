/*
 * Feeds a RecyclerView one row per Switche, choosing the layout and holder from the switch's
 * numeric type string. Three pieces of position-keyed state follow the list: parsed view types,
 * selected flags and selectedPosition. refreshSelection rebuilds them for a new list, and
 * selectPosition rewrites them on a tap. onBindViewHolder wires the parts every row shares, such
 * as the name, the selection look, the edit and action buttons and a power toggle for some types,
 * then calls the holder's bind to draw its keys. Taps send light commands through LightCommands or
 * open an edit, dimming or sensor screen, some behind a permission check.
 */
package app.ui.switches;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.pannel.EditSwitch2Activity;
import com.melrotia.bluetooth.light.activity.pannel.EditSwitchActivity;
import com.melrotia.bluetooth.light.activity.pannel.GJSensorSetActivity;
import com.melrotia.bluetooth.light.activity.settings.LightDimmingActivity;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.SwitchKey;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.model.DeviceInfo;

import java.util.List;

import app.util.LightCommands;
import app.util.UiUtils;

/**
 * 开关预览
 */
public class SwitchPanelAdapter extends RecyclerView.Adapter<SwitchViewHolder<Switche>> {
    /**
     * The list is held by reference, and refreshSelection and selectPosition write selection flags
     * straight into its Switche objects.
     */
    private List<Switche> switches;
    /**
     * This is cast to BaseActivity whenever a permission dialog is needed, so those paths require
     * a BaseActivity context.
     */
    private Context context;
    /**
     * Maps each position to Integer.parseInt of its switch type, so getItemViewType can answer
     * without touching the list.
     */
    private SparseIntArray viewTypes;
    /**
     * Maps each position to its selected flag. The same instance is handed to every holder's bind.
     */
    private SparseBooleanArray selectedStates;

    /**
     * Index of the current switch. It starts at 0 because refreshSelection marks the first switch
     * selected by default.
     */
    private int selectedPosition = 0;
    /**
     * Stores the last power state sent for each mesh address as 1 or 0, with an absent address
     * read as 1. Only the panel taps in this adapter change it.
     */
    private SparseIntArray powerStates = new SparseIntArray();

    public SwitchPanelAdapter(Context context, List<Switche> list) {
        this.context = context;
        switches = list;
        viewTypes = new SparseIntArray();
        selectedStates = new SparseBooleanArray();

        // Must run after the maps are created, since it clears and fills them.
        refreshSelection();
    }


    /**
     * Works in one pass. Item 0 is always marked selected first, and as soon as a later item is
     * found selected, item 0 is unmarked in both the item and the map. Example with three items
     * where only item 1 is selected: at i 0, item 0 is marked and selectedPosition becomes 0; at i
     * 1, selectedPosition becomes 1 and item 0 is unmarked; at i 2, nothing new is selected. The
     * result is flags false, true, false with selectedPosition 1. An empty list leaves
     * selectedPosition at its previous value.
     */
    private void refreshSelection() {
        viewTypes.clear();
        selectedStates.clear();

        for (int i = 0; i < switches.size(); i++) {
            Switche sw = switches.get(i);

            //默认选中第一个
            if (i == 0) {
                sw.setSelected(true);
            }

            // Throws NumberFormatException if a type string is not a decimal integer. Leading
            // zeros are dropped, so "014" is stored as 14.
            viewTypes.put(i, Integer.parseInt(sw.getType()));

            if (sw.isSelected()) {
                selectedPosition = i;
            }

            // This repeats for every later index once a non-zero selection exists, but only the
            // first pass changes anything.
            if (i != 0 && selectedPosition != 0) {
                switches.get(0).setSelected(false);
                selectedStates.put(0, false);
            }

            // Entry 0 may be set to true here and then turned false at a later index by the step
            // above.
            selectedStates.put(i, sw.isSelected());
        }
    }


    /**
     * Turns the viewType back into its decimal string and matches it against the known switch
     * types; each case inflates its own layout into the parent without attaching it. For example,
     * a switch of type "14" is stored as 14 in viewTypes, arrives here as "14" and gets the push
     * layout with PushPanelViewHolder. Some types share a layout and holder, such as 21 and 22,
     * and any type not listed returns null.
     */
    @Override
    public SwitchViewHolder<Switche> onCreateViewHolder(ViewGroup parent, int viewType) {
        SwitchViewHolder viewHolder = null;
        View view;
        String type = viewType + "";
        switch (type) {
            // Types 14 and 11 use different holders over push layouts. PushPanelViewHolder
            // highlights by selected value position, while PushPanelSimpleViewHolder writes key
            // text.
            case "14":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_push_t14, parent, false);
                viewHolder = new PushPanelViewHolder(view);
                break;
            case "13":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_touch_t13, parent, false);
                viewHolder = new ThreeTouchHolder(view);
                break;
            case "15":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_touch_t15, parent, false);
                viewHolder = new ValueTouchHolder(view);
                break;
            case "11":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_push_t11, parent, false);
                viewHolder = new PushPanelSimpleViewHolder(view);
                break;
            case "21":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_touch_t21_t22, parent, false);
                viewHolder = new PowerTouchHolder(view);
                break;
            case "22":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_touch_t21_t22, parent, false);
                viewHolder = new PowerTouchHolder(view);
                break;
            case "23":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_touch_t23_t26, parent, false);
                viewHolder = new FourTouchHolder(view);
                break;
            case "26":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_touch_t23_t26, parent, false);
                viewHolder = new FourTouchHolder(view);
                break;
            case "24":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_five_key_t24, parent, false);
                viewHolder = new FiveKeySwitchHolder(view);
                break;
            case "25":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_five_key_t24, parent, false);
                viewHolder = new FiveKeySwitchHolder(view);
                break;
            case "16":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_five_key_t16, parent, false);
                viewHolder = new FiveKeyHolder(view);
                break;
            case "17":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_five_key_t17, parent, false);
                viewHolder = new FiveButtonSwitchHolder(view);
                break;
            case "18":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_five_key_t18, parent, false);
                viewHolder = new FiveKeySceneHolder(view);
                break;
            case "12":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_rotation_t12, parent, false);
                viewHolder = new RotationPanelViewHolder(view);
                break;
            case "35":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_1key_35, parent, false);
                viewHolder = new SingleToggleSwitchHolder(view);
                break;
            case "30":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_touch_mobile, parent, false);
                viewHolder = new CctPanelHolder(view);
                break;
            case "29":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_touch_embeded, parent, false);
                viewHolder = new PowerPanelHolder(view);
                break;
            case "33":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_mtlc_33, parent, false);
                viewHolder = new ImageSwitchHolder(view);
                break;
            case "161":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_mtlc_161, parent, false);
                viewHolder = new ImageSwitchHolder(view);
                break;
            case "164":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_mtlc_161, parent, false);
                viewHolder = new ImageSwitchHolder(view);
                break;
            case "166":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_mtlc_161, parent, false);
                viewHolder = new ImageSwitchHolder(view);
                break;
            // These four types fall through to one layout and holder. Types 161, 164 and 166 share
            // another layout but are written as separate cases.
            case "167":
            case "168":
            case "169":
            case "170":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_167, parent, false);
                viewHolder = new ImageSwitchHolder(view);
                break;
            case "32": // push
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_push_32, parent, false);
                viewHolder = new TouchPanelViewHolder(view);
                break;
            case "34":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_mtlc_seven_key, parent, false);
                viewHolder = new SevenKeySwitchHolder(view);
                break;
            case "36":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_eight_key, parent, false);
                viewHolder = new EightKeyHolder(view);
                break;
            case "28":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_five_key_t28, parent, false);
                viewHolder = new FiveKeyToggleHolder(view);
                break;
            // Types 28 and 20 inflate different layouts but use the same holder class.
            case "20":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_panel_five_key_t20, parent, false);
                viewHolder = new FiveKeyToggleHolder(view);
                break;

            case "37":
                view = LayoutInflater.from(context)
                        .inflate(R.layout.item_ceiling_sensor, parent, false);
                viewHolder = new SwitchDeviceHolder(view);
                break;
            // Leaves viewHolder null for any unknown type.
            default:
                break;
        }

        return viewHolder;
    }

    /**
     * The item comes from the holder's adapter position, while the selection flags and the name
     * use the position passed in. Adapter-level listeners are set first and holder.bind runs last,
     * so the holder draws its keys on a row whose shared parts are already wired.
     */
    @Override
    public void onBindViewHolder(final SwitchViewHolder<Switche> holder, int position) {
        final Switche item = switches.get(holder.getAdapterPosition());
        // The row looks selected only when its flag in selectedStates is true. switchPanel is
        // cleared on every bind so a recycled holder does not keep an old selected look.
        holder.switchLayout.setSelected(selectedStates.get(position));
        holder.switchPanel.setSelected(false);
        // These types get a panel tap that switches power directly for the item's mesh address.
        if (item.getType().equals("161")
                || item.getType().equals("164")
                || item.isGjCS107(item.getType())
                || item.getType().equals("166")) {
            holder.switchPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Pins.getInstance().isHighPermission()) {
                        int meshAddr = item.getMeshAddress();
                        // Reads the last state with 1 as the default. The first tap on any address
                        // therefore sends sendPowerModeAlt and stores 0, the next tap sends
                        // sendPowerMode and stores 1, and the cycle repeats.
                        int powerState = powerStates.get(meshAddr, 1);
                        if (powerState == 1) {
                            LightCommands.sendPowerModeAlt(meshAddr, 0, 0);
                            powerStates.put(meshAddr, 0);
                        } else if (powerState == 0) {
                            LightCommands.sendPowerMode(meshAddr, 0, 0);
                            powerStates.put(meshAddr, 1);
                        }
                    } else {
                        // Without high permission no command is sent, and the context is cast to
                        // BaseActivity to show the dialog.
                        BaseActivity baseActivity =
                                (BaseActivity) context;
                        baseActivity.showPermissionDeniedDialog();
                        return;
                    }
                }
            });
        }

        holder.switchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the adapter position at click time rather than the bound one, so taps stay
                // correct after items move. A holder no longer in the list gives NO_POSITION,
                // which deselects every switch.
                selectPosition(holder.getAdapterPosition(), true);
            }
        });

        holder.nameText.setSelected(selectedStates.get(position));
        holder.nameText.setText(switches.get(position).getSwitchName());
        // A row whose mesh address matches the connected device gets text_light_color, which every
        // branch of the package-name check applies. Any other row gets black, and with no
        // connected device every row is black.
        DeviceInfo selectedDevice =
                TelinkLightApplication.getInstance().getConnectDevice();
        if (selectedDevice != null && selectedDevice.meshAddress == item.getMeshAddress()) {
            if (context.getApplicationInfo().packageName.equals("org.example.alpha.app")
                    || context.getApplicationInfo().packageName.equals("org.example.bravo.app")
                    || context.getApplicationInfo().packageName.equals("org.example.charlie.app")
            ) {
                holder.nameText.setTextColor(UiUtils.getAppColor(R.color.text_light_color));
            } else if (context.getApplicationInfo().packageName.equals("org.example.delta.app")) {
                holder.nameText.setTextColor(UiUtils.getAppColor(R.color.text_light_color));
            } else {
                holder.nameText.setTextColor(UiUtils.getAppColor(R.color.text_light_color));
            }
        } else {
            holder.nameText.setTextColor(UiUtils.getAppColor(R.color.black));
        }

        // Sensor-type rows wire three buttons: dimming, sensor settings, and the edit screen
        // behind a permission check. All other types wire only editButton.
        if (item.isGjCS107(item.getType())) {

            holder.dimmingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    // Selects the row and redraws before opening the dimming screen for this mesh
                    // address.
                    selectPosition(position, true);
                    LightDimmingActivity.startFromContext(context, item.getMeshAddress(), false, 0);

                }
            });
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    selectPosition(position, true);
                    // The sensor screen receives the first value string of key 0, so the item must
                    // have at least one key holding at least one value.
                    SwitchKey sw = item.getRealKeySet().get(0);
                    String key = sw.getValues().get(0).getValue();
                    int pirSensitivity = item.getPirSensitivity();
                    int ultraSensitivity = item.getUltraSensitivity();
                    int triggeredBy = item.getTriggeredBy();
                    int holdBy = item.getHoldBy();
                    int offLightTime = item.getOffLightTime();
                    int holdTime = item.getHoldTime();
                    int holdTimeTwo = item.getHoldTimeTwo();
                    int pcValue = item.getPcValue();
                    int pcOff = item.getPcOff();
                    // Types 167 and 168 pass the item's getPirSensitivity, getUltraSensitivity and
                    // getHoldBy values with a final 0. Types 169 and 170 pass fixed 1, 3 and 1 in
                    // those slots with a final 1. Any other sensor type opens nothing.
                    if (item.getType().equals("167")
                            || item.getType().equals("168")) {
                        GJSensorSetActivity.start(context, item.getMeshAddress(),
                                2, key, pirSensitivity,
                                ultraSensitivity, triggeredBy, holdBy,
                                offLightTime, holdTime, holdTimeTwo,
                                pcValue, pcOff, 0);

                    } else if (item.getType().equals("169")
                            || item.getType().equals("170")) {
                        GJSensorSetActivity.start(context, item.getMeshAddress(),
                                2, key, 1,
                                3, triggeredBy, 1,
                                offLightTime, holdTime, holdTimeTwo,
                                pcValue, pcOff, 1);
                    }
                }
            });

            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes false, so the selection maps change without a redraw, and the new
                    // selection shows on the next notify or bind.
                    selectPosition(holder.getAdapterPosition(), false);
                    if (Pins.getInstance().isHighPermission()) {

                        EditSwitchActivity.launch(context, item.getMeshAddress());
                    } else {
                        BaseActivity baseActivity =
                                (BaseActivity) context;
                        baseActivity.showPermissionDeniedDialog();
                        return;
                    }

                }
            });
        } else {
            // Types 14 and 15 open EditSwitch2Activity with a null third argument, and every other
            // type opens EditSwitchActivity. Both routes need high permission.
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selects without notifying, as actionButton does, so the row is not redrawn
                    // before the screen opens.
                    selectPosition(holder.getAdapterPosition(), false);
                    if (Pins.getInstance().isHighPermission()) {
                        if (item.getType().equals("14")
                                || item.getType().equals("15")) {
                            EditSwitch2Activity.start(context, item.getMeshAddress(), null);
                        } else {
                            EditSwitchActivity.launch(context, item.getMeshAddress());
                        }
                    } else {
                        BaseActivity baseActivity =
                                (BaseActivity) context;
                        baseActivity.showPermissionDeniedDialog();
                        return;
                    }

                }
            });
        }
        // selectedStates is passed by reference, so the holder sees later changes made through
        // selectPosition.
        holder.bind(position, item, selectedStates);
    }

    /**
     * Makes position the only selected switch by rewriting every item and map entry in one pass,
     * and re-parses viewTypes for each item as well. Calling it with the already selected position
     * returns at once and skips the notify, even when notify is true.
     */
    public void selectPosition(int position, boolean notify) {
        if (selectedPosition == position)
            return;

        selectedPosition = position;

        for (int i = 0; i < switches.size(); i++) {
            Switche sw = switches.get(i);

            viewTypes.put(i, Integer.parseInt(sw.getType()));
            sw.setSelected(i == position);

            selectedStates.put(i, sw.isSelected());
        }

        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the list reference, rebuilds the maps and the selection, then redraws everything.
     */
    public void setSwitches(List<Switche> switches) {
        this.switches = switches;
        refreshSelection();
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * SparseIntArray returns 0 for a position it lacks, and 0 matches no case in
     * onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return viewTypes.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return switches == null ? 0 : switches.size();
    }
}
