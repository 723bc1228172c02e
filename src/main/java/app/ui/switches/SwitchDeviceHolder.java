/*
 * Shows a switch row with a single text view, looked up once in the constructor, that receives the
 * switch's group name through setGroupName on every bind; no click handling is attached.
 */
package app.ui.switches;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.Switche;

public class SwitchDeviceHolder extends SwitchViewHolder<Switche> {

    public TextView deviceIdText;

    public SwitchDeviceHolder(View itemView) {
        super(itemView);
        deviceIdText = itemView.findViewById(R.id.tv_switch_deviceId);
    }

    @Override
    void bind(int position, Switche model, SparseBooleanArray checkedArray) {
        setGroupName(deviceIdText, model);
    }
}
