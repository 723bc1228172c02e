package com.melrotia.bluetooth.light.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrotia.bluetooth.light.activity.settings.MotorSettingActivity;

/**
 * Receives the motor positions a lamp reports (action ".receiver.MotroData.NOTIFICATION", sent by
 * MainActivity with the lamp's mesh address and the four motor values) and hands them to the
 * motor settings screen that registered it.
 */
public class MotorDataChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int[] data = intent.getIntArrayExtra("INTENT_KEY_MOTOR_DATA");
        if (data != null && context instanceof MotorSettingActivity) {
            ((MotorSettingActivity) context).onMotorDataChanged(intent.getIntExtra("dimming_lamp_address", -1), data);
        }
    }
}
