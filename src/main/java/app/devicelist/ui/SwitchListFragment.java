/*
 * Lists the known switches sorted by mesh address and starts device scanning from the title icon
 * or the scan button. loadArguments fills the list, builds the adapter over it and sets the empty
 * view. Later resumes and unhiding call refreshSwitches, which refills the same list and passes it
 * to the adapter, but only while active is true. active is set in onResume and cleared in onPause
 * and onStop.
 */
package app.devicelist.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.activity.scan.DeviceScanningActivity;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Switche;
import com.melrotia.bluetooth.light.model.Switches;
import com.melrotia.bluetooth.light.service.TelinkLightService;
import com.melrotia.bluetooth.light.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.util.SwitchSanitizer;
import app.util.UiUtils;

import app.base.BaseFragment;

import app.ui.switches.SwitchPanelAdapter;

public class SwitchListFragment extends BaseFragment {

    private RecyclerView switchList;
    private LinearLayout emptyView;
    private SwitchPanelAdapter adapter;
    private List<Switche> switches;

    private Button scanButton;

    private boolean active = false;

    /**
     * Lets the first onResume skip the reload, which loadArguments has just done.
     */
    private boolean firstResume = true;

    private int pendingIndex = 0;

    private void setupRecyclerView() {
        adapter = new SwitchPanelAdapter(activity, switches);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        switchList.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL, UiUtils.getTintedColor(this.getContext(), R.attr.custom_attr_app_content_bg_color), 20, true, 30);
        switchList.addItemDecoration(dividerItemDecoration);
        switchList.setAdapter(adapter);
    }

    /**
     * Keeps one list instance: it is created once, then cleared and refilled, so the adapter built
     * over it sees the new contents.
     */
    private void loadSwitches() {
        if (this.switches == null) {
            this.switches = new ArrayList<>();
        }
        this.switches.clear();
        for (Switche p : SwitchSanitizer.refreshAllKeySets()) {
            // Switches of unknown type are left out of the list.
            if (!p.isUnknownType()) {
                this.switches.add(p);
            }
        }

        Collections.sort(this.switches, new Comparator<Switche>() {
            @Override
            public int compare(Switche p1, Switche p2) {
                // Sorts ascending by mesh address: addresses 7 and 3 give 4, so 3 comes first.
                return p1.getMeshAddress() - p2.getMeshAddress();
            }
        });
        int numSwitches = this.switches.size();
    }

    private void startScan() {
        if (!Pins.getInstance().isHighPermission()) {
            activity.showPermissionDeniedDialog();
            return;
        }

        int retryCount = TelinkLightApplication.getInstance().getRetryCount();
        // The limit counts switches minus the application's retry count. With 33 switches and a
        // retry count of 2 this gives 31, so scanning is allowed; with 34 and 2 it gives 32, so it
        // is refused.
        int enabledSwitches = Switches.getSwitches().size() - retryCount;
        if (enabledSwitches >= 32) {
            activity.showInfoDialog(
                    UiUtils.getAppString(R.string.prompt),
                    UiUtils.getAppString(R.string.switche_too_much),
                    UiUtils.getAppString(R.string.I_know)
            );
            return;
        }

        // The host must be a MainActivity. It is told the connection is lost before the scanning
        // flag is set and the scanning screen opens.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.onConnectionLost(true);

        TelinkLightService.getInstance().setScanning(true);
        Intent intent = new Intent(activity, DeviceScanningActivity.class);
        startActivity(intent);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Unhiding asks for a refresh, but refreshSwitches returns early unless the fragment is
        // active.
        if (!hidden) {
            refreshSwitches();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.active = false;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        loadSwitches();
        setupRecyclerView();
        this.updateEmptyState();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.active = true;
        // The first resume skips the reload because loadArguments has just loaded the list.
        if (!this.firstResume) {
            refreshSwitches();

        } else {
            this.firstResume = false;
        }

        Pins.getInstance().setTitle(this.titleText);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();

        this.titleIcon.setOnClickListener(this);
        this.scanButton.setOnClickListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.active = false;
    }

    /**
     * Needs switches to be non-null, so loadSwitches must run first, as loadArguments ensures. Returns
     * whether any switch is listed.
     */
    public boolean updateEmptyState() {
        boolean hasSwitches = this.switches.size() > 0;
        if (hasSwitches) {
            this.emptyView.setVisibility(View.GONE);
            this.switchList.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.VISIBLE);
            this.switchList.setVisibility(View.GONE);
        }

        return hasSwitches;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_panels;
    }

    @Override
    public void initViews(View view) {
        this.titleText.setText(UiUtils.getString2(this.activity, R.string.radio_switch));
        this.titleIcon.setImageDrawable(UiUtils.getDrawable(this.activity, R.drawable.btn_add_style_selector));

        this.titleExtraIcon.setVisibility(View.GONE);

        this.titleExtraView.setVisibility(View.GONE);

        this.switchList = (RecyclerView) view.findViewById(R.id.rv_panels);
        this.emptyView = (LinearLayout) view.findViewById(R.id.no_switch_view);

        this.scanButton = (Button) view.findViewById(R.id.btn_scan);
    }

    @Override
    public void onClick(View view) {
        // Clicks on either id start a scan through the permission and limit checks.
        switch (view.getId()) {

            case R.id.title_iv_back:
            case R.id.btn_scan:
                startScan();
                break;
        }
    }

    public void refreshSwitches() {
        Pins.getInstance().setTitle(this.titleText);

        // The title is updated even when inactive, but the list is reloaded only when active.
        if (!this.active) return;

        this.loadSwitches();

        boolean hasSwitches = this.updateEmptyState();
        if (hasSwitches) {
            if (this.adapter != null && this.active) {
                this.adapter.setSwitches(this.switches);

                // Scrolls back to the adapter's selected position only while it is in range: 3
                // scrolls with 4 items, but not with 3.
                int prev = this.adapter.getSelectedPosition();
                if (this.adapter.getItemCount() > prev) {
                    this.switchList.scrollToPosition(prev);
                }
            }
        }

    }
}
