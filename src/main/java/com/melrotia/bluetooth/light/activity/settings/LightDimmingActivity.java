/*
 * Shows a dimming screen for one light or one group, with a different dimming fragment for each
 * type code. loadData reads the address, group flag and dimming flag from the launching intent and
 * works out a type code. For a group it does this through collectDimmingTypes, which also fills
 * typeCodes and the IR-sensor and auto-light flags. It then calls showFragmentForType, which hides
 * every existing fragment, adds or reshows the one for that code, and records it as
 * currentFragment. When a group holds several types, a horizontal tab list from setupTypeList lets
 * the user switch between them using typeCodes and selectedTypeIndex. For a single light the
 * activity also receives online-status events and copies status, brightness and temperature into
 * the shown fragment's light before refreshing it.
 */
package com.melrotia.bluetooth.light.activity.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.adapter.TypeViewHolder;
import app.ble.decode.DeviceStatusDecoder;
import app.dimming2.ColorLampFragment;
import app.dimming2.ColorTemperatureFragment;
import app.dimming2.DimmingFloorFragment;
import app.dimming2.DirectIndirectLampFragment;
import app.dimming2.FloorDimmingFragment;
import app.dimming2.LightDimmingFragment;
import app.dimming2.MonoLampFragment;
import app.dimming2.SingleLampDimmingFragment;
import dimming.TemperatureFragment;
import app.dimming2.TemperatureLampDimmingFragment;
import app.base.BaseFragment;
import status.LightStatus;
import app.util.LogHelper;
import app.util.OfflineCheckTimer;
import app.util.SetTimeUtil;
import app.util.UiUtils;
import dispatch.OnlineStatusRequest;
import dispatch.Listener;
import dispatch.Request;

/**
 * Receives requests through Listener<String>, but registers with the application only in
 * single-light mode; onDestroy removes it in both modes.
 */
public class LightDimmingActivity extends BaseActivity implements Listener<String> {
    private SingleLampDimmingFragment singleColorFragment;
    private TemperatureFragment temperatureFragment;
    private TemperatureLampDimmingFragment curtainFragment;
    private FloorDimmingFragment floorTempFragment;
    private MonoLampFragment allLightFragment;
    private ColorLampFragment rgbFragment;
    private DimmingFloorFragment floorFragment;
    private DirectIndirectLampFragment doubleTempFloorFragment;
    private FragmentManager fragmentManager;
    private ColorTemperatureFragment switchFragment;
    private boolean isGroup;
    /**
     * Mesh address of the light, or the group address when isGroup is set; -1 when the intent
     * carried no address.
     */
    private int lightAddress;
    /**
     * Read from the intent with a default of 0 and handed unchanged to each fragment's
     * newInstance.
     */
    private int dimmingFlag;
    /**
     * The fragment last chosen by showFragmentForType; onRequestFinished writes status into its
     * light and refreshes it.
     */
    private LightDimmingFragment currentFragment;
    private String currentType = "";
    private RecyclerView.Adapter typeAdapter;
    private RecyclerView typeRecyclerView;
    /**
     * Position of the checked tab; it starts at 0, the combined entry built first in typeCodes.
     */
    private int selectedTypeIndex = 0;
    /**
     * 某一个灯或者灯组中有集合监听仪的情况
     */
    private boolean hasIrSensor = false;
    /**
     * Becomes true if any light in the group is auto-light; for a single light it is also forced
     * true when isGjCS107 matches. It is passed to each fragment to adjust its buttons.
     */
    private boolean isAutoLight = false;
    /**
     * Maps tab position to type code. Position 0 holds the combined code, and positions 1..n hold
     * each distinct type in sorted order only when the group has more than one type. It is filled
     * only by collectDimmingTypes, so it stays null for a single light.
     */
    private SparseArray<String> typeCodes;

    /**
     * Position 0 always gets the all-lights label whatever its code. Other positions map their
     * code to a string, and a code not listed gives an empty label.
     */
    private String getTypeName(int p) {
        String name = "";
        if (p == 0) {
            return UiUtils.getString2(this, R.string.type_all_light);
        }
        String dimmingType = typeCodes.get(p);
        switch (dimmingType) {
            case "5":
                name = UiUtils.getString2(this, R.string.type_lamp_mono);
                break;
            case "6":
                name = UiUtils.getString2(this, R.string.type_lamp_floor);
                break;
            case "2":
                name = UiUtils.getString2(this, R.string.type_lamp_temperature);
                break;
            case "3":
                name = UiUtils.getString2(this, R.string.type_lamp_rgb);
                break;
            case "106":
                name = UiUtils.getString2(this, R.string.type_lamp_floor_temp);
                break;
            case "1":
                name = UiUtils.getString2(this, R.string.type_lamp_single);
                break;
            case "108":
                name = UiUtils.getString2(this, R.string.type_double_temp_floor);
                break;
            case "149":
                name = UiUtils.getString2(this, R.string.smart_switch);
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Hides every fragment created so far.
     */
    private void hideAllFragments(FragmentTransaction transaction) {
        if (allLightFragment != null) {
            transaction.hide(allLightFragment);
        }
        if (rgbFragment != null) {
            transaction.hide(rgbFragment);
        }
        if (singleColorFragment != null) {
            transaction.hide(singleColorFragment);
        }
        if (temperatureFragment != null) {
            transaction.hide(temperatureFragment);
        }
        if (floorFragment != null) {
            transaction.hide(floorFragment);
        }
        if (floorTempFragment != null) {
            transaction.hide(floorTempFragment);
        }
        if (doubleTempFloorFragment != null) {
            transaction.hide(doubleTempFloorFragment);
        }
        if (curtainFragment != null) {
            transaction.hide(curtainFragment);
        }
        if (switchFragment != null) {
            transaction.hide(switchFragment);
        }


    }

    /**
     * Makes two passes over the group. The first pass raises hasIrSensor and isAutoLight if any
     * light has them, counting every light, and it never sets them back to false. The second pass
     * collects distinct dimming types, skipping outside devices and emergency lamps.
     */
    private String collectDimmingTypes(Group group) {
        List<Light> list = group.getLights();
        for (Light light : list) {
            boolean hasIrSensor = light.hasIRSensor();
            if (hasIrSensor) {
                this.hasIrSensor = true;
            }
            if (light.isAutoLight()) {
                isAutoLight = true;
            }
        }
        // A TreeSet sorts the codes as strings, so tabs follow lexicographic order:
        // {"3","106","2"} iterates as "106", "2", "3".
        Set<String> types = new TreeSet<>();
        String dimmingType;
        String firstType = null;
        for (Light light : list) {
            if (light.isOutSideDevice(light.getDimmingType()) || light.isEmergencyLamp()) {
                continue;
            }
            // Keeps the device type of the first light that passed the filter; the single-type
            // branch below compares it against "108".
            if (firstType == null) {
                firstType = light.getType();
            }
            types.add(light.getDimmingType());
        }
        // Example: types {"2","3"} have no "5" and size 2, so the code is "1" and typeCodes
        // becomes {0:"1", 1:"2", 2:"3"}. Types {"5","2"} give "5" with tabs {0:"5", 1:"2", 2:"5"}.
        // An empty set gives "" with only position 0.
        if (types.contains("5")) {
            dimmingType = "5";
        } else if (types.size() == 1) {
            //如果不包含照明的情况下,只有一个类型,这里得到设备的类型,而不是调光类型
            String type = firstType;
            // This reads the device type of the first light that the second pass kept.
            if (type.equals("108")) {
                dimmingType = "108";
            } else {
                dimmingType = types.iterator().next();
            }
        } else if (types.size() > 1) {
            dimmingType = "1";
        } else {
            dimmingType = "";
        }
        typeCodes = new SparseArray<>();
        typeCodes.put(0, dimmingType);
        // With a single type typeCodes keeps only position 0, and loadData then hides the tab
        // list.
        if (types.size() > 1) {
            int index = 0;
            for (String s : types) {
                typeCodes.put(++index, s);
            }
        }

        return dimmingType;
    }

    /**
     * Must run after collectDimmingTypes, because getItemCount, labels and clicks all read
     * typeCodes.
     */
    private void setupTypeList() {
        typeAdapter = new RecyclerView.Adapter<TypeViewHolder>() {
            @Override
            public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dimming_type, parent,
                        false);

                return new TypeViewHolder(view);
            }

            @Override
            public void onBindViewHolder(final TypeViewHolder holder, final int position) {
                holder.typeNameView.setText(getTypeName(position));
                holder.typeNameView.setChecked(selectedTypeIndex == position);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking the tab that is already checked does nothing. Otherwise the
                        // fragment is switched first, then the index is stored and the whole list
                        // rebinds so the checked mark moves. The position is read at click time,
                        // not taken from the bind.
                        if (selectedTypeIndex != holder.getAdapterPosition()) {
                            showFragmentForType(typeCodes.get(holder.getAdapterPosition()), hasIrSensor, isAutoLight);
                            selectedTypeIndex = holder.getAdapterPosition();
                            typeAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return typeCodes.size();
            }
        };

        LinearLayoutManager l = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        typeRecyclerView.setAdapter(typeAdapter);
        typeRecyclerView.setLayoutManager(l);
    }

    /**
     * Each fragment is created at most once and reused afterwards, so its address, group flag and
     * dimming flag come from its first creation. Later calls only pass new IR and auto flags
     * through updateButtonVisibility before refreshView and show. Some codes share a fragment: "5"
     * and "149" both use the mono fragment.
     */
    private void showFragmentForType(String type, boolean hasIRSensor, boolean isAutoLight) {
        currentType = type;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideAllFragments(transaction);
        // A code with no case, such as "", adds nothing, so every fragment stays hidden and
        // currentFragment keeps its earlier value.
        switch (type) {
            case "5":
            case "149":
                if (allLightFragment == null) {
                    allLightFragment = MonoLampFragment.newInstance(lightAddress, isGroup, hasIRSensor, isAutoLight, dimmingFlag);
                    transaction.add(R.id.content_light_dimming, allLightFragment);
                } else {
                    allLightFragment.updateButtonVisibility(hasIRSensor, isAutoLight);
                    allLightFragment.refreshView();
                    transaction.show(allLightFragment);
                }
                currentFragment = allLightFragment;
                break;
            case "6":
                if (floorFragment == null) {
                    floorFragment = DimmingFloorFragment.newInstance(lightAddress, isGroup, hasIRSensor, isAutoLight, dimmingFlag);
                    transaction.add(R.id.content_light_dimming, floorFragment);
                } else {
                    floorFragment.updateButtonVisibility(hasIRSensor, isAutoLight);
                    floorFragment.refreshView();
                    transaction.show(floorFragment);
                }


                currentFragment = floorFragment;
                break;
            case "2":

                if (temperatureFragment == null) {
                    temperatureFragment = TemperatureFragment.newInstance(lightAddress, isGroup, hasIRSensor, isAutoLight, dimmingFlag);
                    transaction.add(R.id.content_light_dimming, temperatureFragment);
                } else {
                    temperatureFragment.updateButtonVisibility(hasIRSensor, isAutoLight);
                    temperatureFragment.refreshView();
                    transaction.show(temperatureFragment);
                }


                currentFragment = temperatureFragment;
                break;
            case "84":
            case "85":
            case "87":
            case "88":
                if (curtainFragment == null) {
                    curtainFragment = TemperatureLampDimmingFragment.newInstance(lightAddress, isGroup, hasIRSensor, isAutoLight, dimmingFlag);
                    transaction.add(R.id.content_light_dimming, curtainFragment);
                } else {
                    curtainFragment.updateButtonVisibility(hasIRSensor, isAutoLight);
                    curtainFragment.refreshView();
                    transaction.show(curtainFragment);
                }


                currentFragment = curtainFragment;
                break;
            case "108":
                if (doubleTempFloorFragment == null) {
                    doubleTempFloorFragment = DirectIndirectLampFragment.newInstance(lightAddress, isGroup, hasIRSensor, isAutoLight, dimmingFlag);
                    transaction.add(R.id.content_light_dimming, doubleTempFloorFragment);
                } else {
                    doubleTempFloorFragment.updateButtonVisibility(hasIRSensor, isAutoLight);
                    doubleTempFloorFragment.refreshView();
                    transaction.show(doubleTempFloorFragment);
                }

                currentFragment = doubleTempFloorFragment;
                break;
            case "106":

                if (floorTempFragment == null) {
                    floorTempFragment = FloorDimmingFragment.newInstance(lightAddress, isGroup, hasIRSensor, isAutoLight, dimmingFlag);
                    transaction.add(R.id.content_light_dimming, floorTempFragment);
                } else {
                    floorTempFragment.updateButtonVisibility(hasIRSensor, isAutoLight);
                    floorTempFragment.refreshView();
                    transaction.show(floorTempFragment);
                }


                currentFragment = floorTempFragment;
                break;
            case "3":

                if (rgbFragment == null) {
                    rgbFragment = ColorLampFragment.newInstance(lightAddress, isGroup, hasIRSensor, isAutoLight, dimmingFlag);
                    transaction.add(R.id.content_light_dimming, rgbFragment);
                } else {
                    rgbFragment.updateButtonVisibility(hasIRSensor, isAutoLight);
                    rgbFragment.refreshView();
                    transaction.show(rgbFragment);
                }


                currentFragment = rgbFragment;
                break;
            case "1":
                if (singleColorFragment == null) {
                    singleColorFragment = SingleLampDimmingFragment.newInstance(lightAddress, isGroup, hasIRSensor, isAutoLight, dimmingFlag);
                    transaction.add(R.id.content_light_dimming, singleColorFragment);
                } else {
                    singleColorFragment.updateButtonVisibility(hasIRSensor, isAutoLight);
                    singleColorFragment.refreshView();
                    transaction.show(singleColorFragment);
                }
                currentFragment = singleColorFragment;
                break;
            case "83":
            case "86":
                if (switchFragment == null) {
                    switchFragment = ColorTemperatureFragment.newInstance(lightAddress, isGroup, hasIRSensor, isAutoLight, dimmingFlag);
                    transaction.add(R.id.content_light_dimming, switchFragment);
                } else {
                    switchFragment.updateButtonVisibility(hasIRSensor, isAutoLight);
                    switchFragment.refreshView();
                    transaction.show(switchFragment);
                }
                currentFragment = switchFragment;
                break;

        }
        // Hiding, adding and showing are all committed together, so only the chosen fragment is
        // left visible.
        transaction.commit();
    }

    @Override
    public void initListeners() {
        super.initListeners();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void loadData() {
        super.loadData();
        fragmentManager = getSupportFragmentManager();
        Intent i = getIntent();

        // These extra keys match the ones written by start and startFromContext.
        lightAddress = i.getIntExtra("dimming_lamp_address", -1);
        isGroup = i.getBooleanExtra("dimming_is_group", false);
        dimmingFlag = i.getIntExtra("dimming_flag",0);
        String typeCode = "";
        if (isGroup) {
            titleTextView.setText(R.string.group_dimming);
            Group group = Groups.getGroupByAddress(lightAddress);
            if (group != null) {
                // The code must be computed before setupTypeList, since the adapter reads
                // typeCodes. If the group is not found, typeCode stays "" and no fragment is
                // shown.
                typeCode = collectDimmingTypes(group);
                setupTypeList();
                if (Groups.isExistOfflineLights(group)) {
                    showToastMessage(UiUtils.getString2(this,R.string.group_offline_dimming));
                }
                typeRecyclerView.setVisibility(typeCodes.size() == 1 ? View.GONE : View.VISIBLE);
            }
        } else {
            titleTextView.setText(R.string.light_dimming);
            Light l = Lights.getByMeshAddress(lightAddress);
            if (l != null) {
                // For a single light both flags come straight from that light, not from a scan.
                hasIrSensor = l.hasIRSensor();
                if (l.isGjCS107(l.getType())) {
                    isAutoLight = true;
                } else {
                    isAutoLight = l.isAutoLight();
                }
                typeCode = l.getDimmingType();
                // For a CCT temperature light the device type replaces the dimming type, so the
                // switch in showFragmentForType matches on the device type instead.
                if (l.isTemperatureLightWithCCT(l.getType())) {
                    typeCode = l.getType();
                }
            }
            typeRecyclerView.setVisibility(View.GONE);
        }

        showFragmentForType(typeCode, hasIrSensor, isAutoLight);
        if (!isGroup) {
            // Status events matter only in single-light mode, where currentFragment.light is the
            // one device shown.
            TelinkLightApplication.getInstance().addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
        }
    }

    @Override
    public void initViews() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addButton.setVisibility(View.GONE);
        typeRecyclerView = findViewById(R.id.rv_dimmingType);

    }

    @Override
    public void onBackPressed() {
        // Finds the visible fragment in the content container and lets it handle back first; if
        // more than one matches, the last in the manager's list wins. The activity's own back
        // handling runs only when there is no such fragment or it returns false.
        BaseFragment fragment = null;
        for (Fragment f : fragmentManager.getFragments()) {
            if (f.getId() == R.id.content_light_dimming && !f.isHidden()) {
                fragment = (BaseFragment) f;
            }
        }
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_light_dimming;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        TelinkLightApplication.getInstance().removeEventListener(this);
    }

    /**
     * Both start methods build the same intent; this one takes an Activity, the other any Context.
     */
    public static void start(Activity activity, int lampAddress, boolean isGroup, int dimmingFlag) {
        Intent intent = new Intent(activity, LightDimmingActivity.class);
        intent.putExtra("dimming_lamp_address", lampAddress);
        intent.putExtra("dimming_is_group", isGroup);
        intent.putExtra("dimming_flag", dimmingFlag);
        activity.startActivity(intent);
    }

    public static void startFromContext(Context activity, int lampAddress, boolean isGroup, int dimmingFlag) {
        Intent intent = new Intent(activity, LightDimmingActivity.class);
        intent.putExtra("dimming_lamp_address", lampAddress);
        intent.putExtra("dimming_is_group", isGroup);
        intent.putExtra("dimming_flag", dimmingFlag);
        activity.startActivity(intent);
    }


    /**
     * Handles only online-status requests and only entries with infoType 0. Every such entry
     * updates the OfflineCheckTimer ids, whichever light is shown, but only an entry matching the
     * current fragment's light changes that light.
     */
    @Override
    public void onRequestFinished(Request<String> request) {

        if (request.getKey().equals("com.telink.bluetooth.light.EVENT_ONLINE_STATUS")) {
            List<DeviceStatusDecoder.DeviceInfo2> notificationInfos =
                    (List<DeviceStatusDecoder.DeviceInfo2>) ((OnlineStatusRequest) request).getExtra();
            if (notificationInfos != null && notificationInfos.size() > 0) {
                for (DeviceStatusDecoder.DeviceInfo2 notificationInfo : notificationInfos) {
                    LogHelper.logInfo("DeviceNotificationInfo: 刷新状态===notificationInfo.toString()",
                            notificationInfo.toString());
                    if (notificationInfo.infoType == 0) {
                        if (notificationInfo.connectStatus == LightStatus.OFFLINE) {
                            OfflineCheckTimer.getInstance().addId(notificationInfo.meshAddress);
                        } else {
                            OfflineCheckTimer.getInstance().removeId(notificationInfo.meshAddress);
                        }
                        if (currentFragment != null && currentFragment.light != null && notificationInfo.meshAddress == currentFragment.light.getMeshAddress()) {
                            // This compares the stored status before the next step overwrites it;
                            // reversing the two steps would hide the change from offline to
                            // online.
                            if (currentFragment.light.getStatus() == LightStatus.OFFLINE && notificationInfo.connectStatus != LightStatus.OFFLINE) {
                                //离线转在线
                                SetTimeUtil.getInstance().touch();
                            }
                            // An offline report never overwrites the stored status, so the light
                            // keeps its last known online state.
                            if (notificationInfo.connectStatus != LightStatus.OFFLINE) {
                                currentFragment.light.setStatus(notificationInfo.connectStatus);
                            }
                            // When the light is off, a nonzero current brightness is kept as last
                            // brightness before it is set to 0. Otherwise the reported brightness
                            // is used.
                            if (currentFragment.light.getStatus() == LightStatus.OFF) {
                                if (currentFragment.light.getBrightness() != 0) {
                                    currentFragment.light.setLastBrightness(currentFragment.light.getBrightness());
                                }
                                currentFragment.light.setBrightness(0);
                            } else {
                                currentFragment.light.setBrightness(notificationInfo.brightness);
                            }
                            // Temperature is copied from every matching report, offline or not; a
                            // floor lamp's is its top and bottom bytes, as the device list reads it.
                            Light shown = currentFragment.light;
                            // The shift binds tighter than |, and the ternary is evaluated last.
                            // Example: a top byte of 0x12 and a bottom byte of 0x34 give 0x1234,
                            // which is 4660.
                            shown.setTemperature(shown.isFloorLight() || shown.isFloorTempLight()
                                    ? notificationInfo.temperatureTop << 8 | notificationInfo.temperatureBottom : notificationInfo.temperature);
                            LogHelper.logInfo("收到了这个灯的notify","当前亮度"+currentFragment.light.getBrightness()+"，上一次亮度"+currentFragment.light.getLastBrightness());
                            // The view refresh is posted to the UI thread because Android views
                            // must be touched there. currentFragment is checked again because it
                            // may change before the runnable runs.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (currentFragment != null) {
                                        currentFragment.refreshView();

                                    }
                                }
                            });
                        }
                    }
                }

            }

        }
    }


    public int getSelectedTypeIndex() {
        return selectedTypeIndex;
    }
}
