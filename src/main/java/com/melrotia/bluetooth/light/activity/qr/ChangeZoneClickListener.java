/*
 * Confirms a switch to another local zone from the pin list. It resets the light sessions, moves
 * the chosen pin to the top, clears any selected tree zone and pushes the zone update.
 */
package com.melrotia.bluetooth.light.activity.qr;

import android.view.View;

class ChangeZoneClickListener implements View.OnClickListener {
    final PinItemListener listener;
    final int position;

    ChangeZoneClickListener(PinItemListener listener, int position) {

        this.listener = listener;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        listener.activity.showLoadingDialog();
        // With isSyncTCData set, postDelayFinish later returns straight to the main screen instead
        // of showing the success dialog.
        listener.activity.isSyncTCData = true;
        if (listener.activity.currentPin.isContractorProj()){
            if (listener.activity.treeAdapter != null){
                listener.activity.treeAdapter.getSelectedNode().setSelected(false);
                listener.activity.currentPin.setChecked(false);
                listener.activity.treeAdapter.expandAll();
            }
        }
        listener.activity.resetLightService();
        listener.activity.selectPin(position);
        listener.activity.pinAdapter.notifyDataSetChanged();
        listener.activity.pushZoneUpdate(false,false,null,null,-1);
    }
}
