/*
 * Confirms deleting a local pin. The row's pin is removed from visiblePins and, by List.remove's
 * equals match, from the global list in Pins, which is written back. Then the list is refreshed
 * and the pins are saved to file.
 */
package com.melrotia.bluetooth.light.activity.qr;

import android.view.View;

import com.melrotia.bluetooth.light.model.Pin;
import com.melrotia.bluetooth.light.model.Pins;

import java.util.List;

import app.util.PinQrCode;

class RemovePinClickListener implements View.OnClickListener {
    final PinItemListener listener;
    final int position;

    RemovePinClickListener(PinItemListener listener, int position) {

        this.listener = listener;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The pin is read before the row is removed, so the same object can then be removed from
        // the global list.
        Pin currentPin1 = listener.activity.visiblePins.get(position);
        listener.activity.visiblePins.remove(position);
        List<Pin> portableAppdata = Pins.getInstance().getPins();
        portableAppdata.remove(currentPin1);
        Pins.getInstance().setPins(portableAppdata);
        listener.activity.pinAdapter.notifyDataSetChanged();
        PinQrCode.savePinsToFile();
    }
}
