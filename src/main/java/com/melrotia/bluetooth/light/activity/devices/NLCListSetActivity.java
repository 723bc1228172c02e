/*
 * Settings screen for the NLC device named by the "nlcId" extra: it edits the device's name,
 * coordinates and time zone and lists the timers bound to it. loadData reads the Light from Lights
 * into the views found by initViews, and loadTimers filters the global Timers into timers and
 * rebuilds the adapter. onClick routes the buttons: get fills the phone's time zone and a GPS fix,
 * and set encodes location and offset into a packet and saves the Light. Timer toggles, deletes
 * and renames change the model, may send commands, then run LampDataSync, and onResume reloads the
 * list after another screen.
 */
package com.melrotia.bluetooth.light.activity.devices;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.timer.TimerEditActivity;
import com.melrotia.bluetooth.light.base.BasePermissionActivity;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.model.Timer;
import com.melrotia.bluetooth.light.model.Timers;
import com.melrotia.bluetooth.light.widget.DividerItemDecoration;
import com.melrotia.bluetooth.light.widget.swipe.recyclerview.SwipeMenuRecyclerView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

import app.adapter.TimerListAdapter;
import app.callback.ResultCallback;
import app.util.AddressAllocator;
import app.util.LampDataSync;
import app.util.LogHelper;
import app.util.PinFileImporter;
import app.util.PinQrCode;
import app.util.UiUtils;
import app.util.TimerUtils;
import app.util2.StringBytesUtils;

public class NLCListSetActivity extends BasePermissionActivity {
    /**
     * Cleared by onPause and set again by the next onResume, which reloads timers in that case
     * instead of calling syncTime. It starts true, so the first resume only syncs time.
     */
    private boolean isActive = true;
    private SwipeMenuRecyclerView actionList;
    private TimerListAdapter timerAdapter;
    /**
     * Timers whose device ID matches nlcId; the indices that the adapter passes to the listener
     * callbacks, and the positions given to confirmDeleteTimer and removeTimer, all point into
     * this list.
     */
    private List<Timer> timers;
    /**
     * Copy of the global Timers list, taken on each load and used only as the source that
     * loadTimers filters.
     */
    private List<Timer> allTimers;
    private Light light;
    private TextView timeZoneText;
    /**
     * Minute part of the offset from the picker; sendNlcSettings adds it only when timeZone is
     * shorter than six characters.
     */
    private int minutePoint = 0;
    /**
     * Offset text with a leading sign, such as "+08:00" from loadTimeZone or a value returned by
     * the picker. sendNlcSettings leaves the zone bytes at 0 if it is one character long or lacks
     * a sign.
     */
    private String timeZone = "0";
    private String timeZoneName;
    private String lightName;
    private String nlcId;
    /**
     * Holds a magnitude after loadData or applyLocation, with the sign kept in isNorth or isEast.
     * Both fields set to -1 mark a GPS request that is still waiting for a fix.
     */
    private float latitude;
    private float longitude;
    /**
     * Hemisphere flags kept in step with the radio groups by radioChangeListener, and set directly
     * by loadData and applyLocation.
     */
    private boolean isNorth;
    private boolean isEast;
    private TextView nlcNameText;
    private RadioGroup latRadioGroup;
    private RadioGroup lonRadioGroup;
    private RadioButton northRadio;
    private RadioButton southRadio;
    private RadioButton eastRadio;
    private RadioButton westRadio;
    private EditText latEdit;
    private EditText lonEdit;
    private Button getButton;
    private Button setButton;
    private Button addButton3;
    /**
     * Numeric form of nlcId, used as the destination of the settings packets.
     */
    private int nlcAddress;
    private LocationManager locationManager;
    private Location lastLocation;
    /**
     * Pattern with two decimals, used to round GPS coordinates before they are parsed back to
     * floats.
     */
    private DecimalFormat decimalFormat;
    /**
     * Created with the activity and bound to that thread's looper; it carries locationTimeout.
     */
    private Handler handler = new Handler();
    /**
     * Registered as a field initializer because the activity result API requires registration
     * before the activity starts. Only result code 100 with data is applied; it updates timeZone,
     * minutePoint and the shown name.
     */
    ActivityResultLauncher<Intent> timeZonePicker = registerForActivityResult(new StartActivityContract(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == 100) {
                Intent intent = result.getData();
                if (intent != null) {
                    NLCListSetActivity.this.timeZone = intent.getStringExtra("timezone");
                    NLCListSetActivity.this.minutePoint = intent.getIntExtra("minutePoint", 0);
                    NLCListSetActivity.this.timeZoneName = intent.getStringExtra("timezoneName");
                    timeZoneText.setText(timeZoneName);
                }
            }
        }
    });

    @Override
        public int getLayoutId () {
            return R.layout.activity_nlc_list;
        }

        @Override
        @SuppressLint("HandlerLeak")
        public void onClick (View v){
            switch (v.getId()) {
                case R.id.btn_addNLC:
                    addTimer();
                    break;
                case R.id.btn_set:
                    showLoadingDialog();
                    sendNlcSettings();
                    break;
                case R.id.btn_get:
                    showLoadingDialog();
                    loadTimeZone();
                    // Stored in the field because requestLocation, applyLocation, locationTimeout
                    // and onDestroy all use it after this tap.
                    locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                        // Marks the request as pending. A fix overwrites both values, and
                        // locationTimeout reports failure only if both still hold -1 after 10 s.
                        // Each tap posts another timeout, and earlier ones still run.
                        latitude = longitude = -1;
                        requestLocation();
                        handler.postDelayed(locationTimeout,10000);
                    }else {
                        // With GPS off, the loading dialog closes and the system location settings
                        // open; no fix is requested.
                        openLocationSettings();
                    }

                    break;
                case R.id.tv_nlcName:
                    // Renaming the device is offered only with high permission; otherwise the tap
                    // does nothing.
                    if (Pins.getInstance().isHighPermission()) {
                        showConfirmDialog(UiUtils.getString2(this, R.string.change_deviceName), UiUtils.getString2(this, R.string.name_tip), UiUtils.getString2(this, R.string.please_input_deviceName), lightName,
                                UiUtils.getString2(this, R.string.cancel), UiUtils.getAppString(R.string.done), null, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The input is trimmed before the empty check, so a name
                                        // made only of spaces is refused.
                                        String newName = getAlertDialog().getInput().trim();
                                        if (TextUtils.isEmpty(newName)) {
                                            showToastMessage(UiUtils.getString2(NLCListSetActivity.this, R.string.cannot_no_name));
                                            return;
                                        }
                                        if (PinQrCode.isSafeName(newName)) {
                                            dismissAlertDialog();
                                            nlcNameText.setText(newName);
                                            // Only a changed name is stored. The matching entry in
                                            // Lights is updated too, and the sync runs only if
                                            // that lookup finds it.
                                            if (!light.getLgtName().equals(newName)) {
                                                light.setLgtName(newName);
                                                final Light newLight = Lights.getByLgtId(light.getLgtID());
                                                if (newLight != null) {
                                                    newLight.setLgtName(newName);
                                                    LampDataSync.syncWithActivity(NLCListSetActivity.this);
                                                }
                                            }
                                        } else {
                                            showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.input_rule), UiUtils.getAppString(R.string.done));
                                        }
                                    }
                                });
                    }
                    break;
                case R.id.tv_timeZone:
                    // The chosen zone comes back through timeZonePicker.
                    Intent intent = new Intent(this,NLCTimeZoneListActivity.class);
                    timeZonePicker.launch(intent);
                    break;
            }
        }

        @Override
        public void loadData () {
            super.loadData();
            // Created before any location request can run, because every location callback formats
            // through it.
            decimalFormat = new DecimalFormat("#.00");
            if (timers == null) {
                timers = new ArrayList<>();
            } else {
                timers.clear();
            }
            nlcId = getIntent().getStringExtra("nlcId");
            if (StringBytesUtils.isBlank(nlcId)) {
                return;
            }
            light = Lights.getByLgtId(nlcId);
            if (light != null) {
                lightName = light.getLgtName();
                // Integer.parseInt throws NumberFormatException if nlcId is not a decimal integer.
                nlcAddress = Integer.parseInt(nlcId);
                timeZoneName = light.getTimeZoneName();
                titleTextView.setText(lightName);
                nlcNameText.setText(lightName);
                timeZoneText.setText(timeZoneName);
                // Stored coordinates are strings. A null or empty value falls back to 0, which the
                // edit field then shows as "0.0".
                if (light.getLatitude() != null && !light.getLatitude().equals("")) {
                    latitude = Float.parseFloat(light.getLatitude());
                } else {
                    latitude = 0;
                }
                if (light.getLongitude() != null && !light.getLongitude().equals("")) {
                    longitude = Float.parseFloat(light.getLongitude());
                } else {
                    longitude = 0;
                }
                isNorth = light.getIsNorth();
                isEast = light.getIsEast();
                if (isNorth) {
                    northRadio.setChecked(true);
                    southRadio.setChecked(false);
                } else {
                    northRadio.setChecked(false);
                    southRadio.setChecked(true);
                }
                // The fields show magnitudes only. A stored "-33.9" appears as 33.9, and the
                // hemisphere comes from getIsNorth, not from the sign.
                latitude = Math.abs(latitude);
                if (isEast) {
                    eastRadio.setChecked(true);
                    westRadio.setChecked(false);
                } else {
                    eastRadio.setChecked(false);
                    westRadio.setChecked(true);
                }
                longitude = Math.abs(longitude);
                latEdit.setText(String.valueOf(latitude));
                lonEdit.setText(String.valueOf(longitude));
                dismissLoadingDialog();
            }
            loadTimers();
        }

        @Override
        public void initListeners () {
            super.initListeners();
            nlcNameText.setOnClickListener(this);
            setButton.setOnClickListener(this);
            getButton.setOnClickListener(this);
            addButton3.setOnClickListener(this);
            timeZoneText.setOnClickListener(this);
            latRadioGroup.setOnCheckedChangeListener(radioChangeListener);
            lonRadioGroup.setOnCheckedChangeListener(radioChangeListener);
        }

    @Override
    public void initViews () {
        confirmTextView.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);
        nlcNameText = findViewById(R.id.tv_nlcName);
        latRadioGroup = findViewById(R.id.rg_lat);
        lonRadioGroup = (RadioGroup) findViewById(R.id.rg_lon);
        northRadio = (RadioButton) findViewById(R.id.rb_north);
        southRadio = (RadioButton) findViewById(R.id.rb_south);
        eastRadio = (RadioButton) findViewById(R.id.rb_east);
        westRadio = (RadioButton) findViewById(R.id.rb_west);
        latEdit = (EditText) findViewById(R.id.et_nlcLat);
        lonEdit = (EditText) findViewById(R.id.et_nlcLon);
        timeZoneText = (TextView) findViewById(R.id.tv_timeZone);
        getButton = (Button) findViewById(R.id.btn_get);
        setButton = (Button) findViewById(R.id.btn_set);
        actionList = (SwipeMenuRecyclerView) findViewById(R.id.rv_NLCAction);
        addButton3 = findViewById(R.id.btn_addNLC);
    }

    /**
     * If neither fine nor coarse location is granted, it asks for both, and onPermissionResult
     * calls back here once they are granted. With permission it picks the best enabled provider
     * for fine accuracy. From Android R on it asks for a single current fix and falls back to GPS
     * updates, at most every 5 s or 10 m, when that fix is null. Every fix ends in applyLocation.
     */
    private void requestLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            requestAppPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION
            , Manifest.permission.ACCESS_FINE_LOCATION});
        } else {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(false);
            // With no enabled provider it returns silently, leaving the -1 marker for
            // locationTimeout to report.
            if (locationManager.getProviders(true).size() == 0) {
                return;
            }
            String bestProvider = locationManager.getBestProvider(criteria,true);
            if (bestProvider!=null){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The cancellation signal is null, and the result is delivered on the main
                // executor, so the callback can update views directly.
                locationManager.getCurrentLocation(bestProvider, null, getApplication().getMainExecutor(), new Consumer<Location>() {
                    @Override
                    public void accept(Location location) {
                        if (location != null) {
                            // Rounds to two decimals, so 51.50735 becomes "51.51" and then 51.51f.
                            String lat = decimalFormat.format(location.getLatitude());
                            latitude = Float.parseFloat(lat);
                            String lon = decimalFormat.format(location.getLongitude());
                            longitude = Float.parseFloat(lon);
                            applyLocation();

                        } else {
                            // Checked again because requestLocationUpdates requires the permission
                            // to be granted at the call site.
                            if (ContextCompat.checkSelfPermission(NLCListSetActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                    && ContextCompat.checkSelfPermission(NLCListSetActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            //再次监听位置信息，获得最新的位置信息
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener);
                        }
                    }
                });
            }else{
                lastLocation = locationManager.getLastKnownLocation(bestProvider);
                // On older versions only the continuous updates fill in the fields. They stay
                // registered until the first fix, the timeout or onDestroy removes the listener.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener);
            }
        }
        }
    }

    /**
     * Takes the phone's current zone. getDisplayName(false, SHORT) can return forms such as
     * "GMT+08:00". When the text is longer than six characters, substring(3) drops the first three
     * characters, giving "+08:00", and the zone ID becomes the shown name. Shorter display names
     * leave timeZone and timeZoneName unchanged.
     */
    private void loadTimeZone(){
        TimeZone tz = Calendar.getInstance().getTimeZone();
        String offset = tz.getDisplayName(false, TimeZone.SHORT);
        if (offset.length()>6){
            timeZone = offset.substring(3);
            timeZoneName = tz.getID();
        }
        timeZoneText.setText(timeZoneName);

        LogHelper.logInfo("app-tz==", timeZone+",id=="+ timeZoneName);
    }

    /**
     * Disables expired timers first, then builds a new adapter over timers with callbacks for
     * delete, enable toggle, edit and rename, and attaches it. The divider is added only when none
     * exists, so repeated loads don't stack decorations.
     */
    private void setupTimerList(){
        checkTimerExpiry();
        timerAdapter = new TimerListAdapter(this, timers, new TimerListAdapter.TimerListener() {
            @Override
            public void onDeleteClick(int index) {
                // Deleting needs a connected device. The delete itself waits for the user to
                // confirm in confirmDeleteTimer.
                if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                    showInfoDialog(UiUtils.getString2(NLCListSetActivity.this, R.string.prompt), UiUtils.getString2(NLCListSetActivity.this, R.string.login_failed), UiUtils.getString2(NLCListSetActivity.this, R.string.I_know));
                } else {
                    confirmDeleteTimer(index);
                }
            }

            @Override
            public void onItemToggle(CompoundButton buttonView, boolean isChecked, int index) {

                // A timer that lacks its enable flag, both time and date, its sun time or an
                // action type cannot be toggled. The switch is flipped back to undo the user's
                // change.
                if (UiUtils.isEmpty(timers.get(index).getEnable())
                        || (UiUtils.isEmpty(timers.get(index).getTime())
                        && UiUtils.isEmpty(timers.get(index).getSetingDate()))
                        || UiUtils.isEmpty(timers.get(index).getSunTime())
                        || UiUtils.isEmpty(timers.get(index).getAction().getType())) {
                    buttonView.setChecked(!isChecked);
                    showInfoDialog(UiUtils.getString2(NLCListSetActivity.this, R.string.prompt), UiUtils.getString2(NLCListSetActivity.this, R.string.timer_not_enable), UiUtils.getString2(NLCListSetActivity.this, R.string.I_know));
                } else {
                    if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
                        buttonView.setChecked(!isChecked);
                        showInfoDialog(UiUtils.getString2(NLCListSetActivity.this, R.string.prompt), UiUtils.getString2(NLCListSetActivity.this, R.string.login_failed), UiUtils.getString2(NLCListSetActivity.this, R.string.I_know));
                        return;
                    }
                    // Type "2" timers carry a date, and its length decides the second argument
                    // given to parseDateMillis. A 5- to 10-character date gets " 23:59:59"
                    // appended, and lengths of exactly 11 or 17 reach the last branch.
                    if (timers.get(index).getType().equals("2")) {
                        String date = timers.get(index).getSetingDate();
                        try {
                            long setTime;
                            if (date.length() >= 5 && date.length() < 11) {
                                setTime = PinFileImporter.parseDateMillis(date + " 23:59:59", 1);
                            } else if (date.length() > 11 && date.length() < 17) {
                                setTime = PinFileImporter.parseDateMillis(date, 3);
                            } else if (date.length() > 17) {
                                setTime = PinFileImporter.parseDateMillis(date, 1);
                            } else {
                                setTime = PinFileImporter.parseDateMillis(date, 4);
                            }

                            long now = System.currentTimeMillis();
                            // A past date turns the switch and the enable flag off locally, sends
                            // nothing, and asks for a new time.
                            if (setTime < now) {
                                buttonView.setChecked(false);
                                timers.get(index).setEnable("0");
                                showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.new_time_tips), UiUtils.getAppString(R.string.confirm));
                                return;
                            }
                            // Toggling a dated timer needs high permission; other types are
                            // toggled without that check.
                            if (Pins.getInstance().isHighPermission()) {
                                updateTimerEnable(isChecked, index);
                            } else {
                                buttonView.setChecked(!isChecked);
                                showPermissionDeniedDialog();
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                            buttonView.setChecked(!isChecked);
                        }
                    } else {
                        updateTimerEnable(isChecked, index);
                    }
                }
            }

            @Override
            public void onItemClick(int index) {
                // Editing opens TimerEditActivity for this timer's own index, and the list reloads
                // in onResume after the user returns.
                if (!Pins.getInstance().isHighPermission()) {
                    showPermissionDeniedDialog();
                } else {
                    TimerEditActivity.start(NLCListSetActivity.this, timers.get(index).getIndex(), timers.get(index).getName(), true, Integer.parseInt(nlcId));
                }
            }

            @Override
            public void onNameClick(View tv, int index) {
                final TextView textView = (TextView) tv;
                showConfirmDialog(UiUtils.getString2(NLCListSetActivity.this, R.string.change_timer_name_title), UiUtils.getString2(NLCListSetActivity.this, R.string.name_tip), UiUtils.getString2(NLCListSetActivity.this, R.string.please_input_timerName), timers.get(index).getName(), UiUtils.getString2(NLCListSetActivity.this, R.string.cancel), UiUtils.getString2(NLCListSetActivity.this, R.string.confirm), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the stored name changes, followed by LampDataSync.syncWithActivity.
                        // An unchanged name skips the sync.
                        String newName = getAlertDialog().getInput().trim();
                        if (TextUtils.isEmpty(newName)) {
                            showToastMessage(UiUtils.getString2(NLCListSetActivity.this, R.string.cannot_no_name));
                        } else {
                            if (PinQrCode.isSafeName(newName)) {
                                dismissAlertDialog();
                                textView.setText(newName);
                                Timer timer = timers.get(index);
                                if (timer != null) {
                                    if (!timer.getName().equals(newName)) {
                                        timer.setName(newName);
                                        LampDataSync.syncWithActivity(NLCListSetActivity.this);
                                    }
                                }
                            } else {
                                showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.input_rule), UiUtils.getAppString(R.string.done));
                            }
                        }
                    }
                });
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        actionList.setLayoutManager(layoutManager);
        DividerItemDecoration decoration = new DividerItemDecoration(this, 1,
                Color.parseColor("#FFFFFF"), 1, true, 10);
        if (actionList.getItemDecorationCount() == 0) {
            actionList.addItemDecoration(decoration);
        }
        actionList.setAdapter(timerAdapter);

    }
    /**
     * Disables past-dated timers through updateTimerEnable, which also sends and syncs. Type "1"
     * timers are skipped. Unparseable dates are skipped.
     */
    public void checkTimerExpiry(){
        for (int i =0; i< timers.size();i++){
            if (timers.get(i).getType().equals("1")){
                continue;
            }
            String date = timers.get(i).getSetingDate();
            // Date-only values are padded to the end of that day, as the toggle does.
            if (date != null && date.length() >= 5 && date.length() < 11) {
                date = date + " 23:59:59";
            }
            try {
                // Unlike the toggle, every length is parsed with argument 1, so a value that does
                // not parse that way throws and the timer is skipped.
                long setTime = PinFileImporter.parseDateMillis(date, 1);
                long now = System.currentTimeMillis();
                if (setTime< now) {
                    // updateTimerEnable sends a command only for a timer still flagged "1", but it
                    // starts a sync on every call. Each expired timer therefore starts its own
                    // sync each time the list loads.
                    updateTimerEnable(false,i);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * nlcId must be the device ID as a decimal string, because loadData, addTimer and removeTimer
     * parse it as an int.
     */
    public static void start(Context context, String nlcId){
            Intent intent = new Intent(context,NLCListSetActivity.class);
            intent.putExtra("nlcId",nlcId);
            context.startActivity(intent);
        }

    @Override
    public void onPermissionResult(boolean isAllSucceed) {
        if (isAllSucceed){
            requestLocation();
        }else{
            showOptionDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.get_location_failed), null,
                    UiUtils.getAppString(R.string.done), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissAlertDialog();
                        }
                    });
        }
    }

    /**
     * Request code 1000 is not handled in this class, so nothing here resumes the location request
     * when the user returns.
     */
    private void openLocationSettings() {
        dismissLoadingDialog();
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent,1000);

    }

    /**
     * Shared by both groups. Each checked ID sets only its own flag, so the latitude group never
     * changes isEast and the longitude group never changes isNorth.
     */
    private RadioGroup.OnCheckedChangeListener radioChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.rb_north) {
                isNorth = true;
            } else if (checkedId == R.id.rb_east) {
                isEast = true;
            } else if (checkedId == R.id.rb_south) {
                isNorth = false;
            } else if (checkedId == R.id.rb_west) {
                isEast = false;
            }
        }
    };

    /**
     * Checks for a connected device, a free timer index from AddressAllocator (-1 means none) and
     * a cap of 16 timers for this device, then asks for a name. The name is not trimmed here. A
     * valid name opens TimerEditActivity with the reserved index and the device ID.
     */
    private void addTimer() {
        if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
            showInfoDialog(UiUtils.getString2(this, R.string.prompt), UiUtils.getString2(this, R.string.login_failed), UiUtils.getString2(this, R.string.I_know));
            return;
        }
        final int nextTimerIndex = AddressAllocator.nextTimerIndex();
        if (nextTimerIndex == -1) {
            showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.timer_too_much), UiUtils.getAppString(R.string.I_know));
            return;
        }
        // The cap counts only this device's timers, so 16 timers here block a new one even when
        // the allocator still has free indices.
        if (timers != null && timers.size() >= 16) {
            showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.timer_too_much), UiUtils.getAppString(R.string.I_know));
            return;
        }


        showConfirmDialog(UiUtils.getString2(this, R.string.nlc_add_action), UiUtils.getString2(this, R.string.name_tip), UiUtils.getString2(this, R.string.please_input_timerName),
                "", UiUtils.getString2(this, R.string.cancel),
                UiUtils.getAppString(R.string.done), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = getAlertDialog().getInput();

                        if (UiUtils.isEmpty(name)) {
                            showToastMessage(UiUtils.getString2(NLCListSetActivity.this, R.string.cannot_no_name));
                            return;
                        }
                        if (PinQrCode.isSafeName(name)) {
                            dismissAlertDialog();
                            TimerEditActivity.start(NLCListSetActivity.this, nextTimerIndex, name, true, Integer.parseInt(nlcId));
                        } else {
                            showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.input_rule), UiUtils.getAppString(R.string.done));
                        }
                    }
                });
    }

    /**
     * Rebuilds timers in place from a copy of the global list, then rebuilds the adapter through
     * setupTimerList.
     */
    private void loadTimers(){
        allTimers = new ArrayList<>(Timers.getTimers());
        if (timers != null) {
            timers.clear();
        } else {
            timers = new ArrayList<>();
        }
        for (int i = 0; i < allTimers.size(); i++) {
            Timer timer = allTimers.get(i);
            String timerDeviceId = String.valueOf(timer.getTimerDevicesID());
            // A timer is kept only if it is an NLC dongle timer whose device ID, written as a
            // string, equals nlcId. An nlcId with leading zeros, such as "012", therefore matches
            // nothing, because 12 prints as "12".
            if (timer.isNLCDongleDevice() && timerDeviceId.equals(nlcId)) {
                timers.add(timer);
            }
        }
        setupTimerList();
    }

    /**
     * Fills the timer's name into both the title and the message format strings. Confirming runs
     * DeleteTimerClickListener with this position.
     */
    private void confirmDeleteTimer(int pos) {
        showOptionDialog(String.format(UiUtils.getString2(this, R.string.delete_timer_title), timers.get(pos).getName()),
                String.format(UiUtils.getString2(this, R.string.delete_timer_tip), timers.get(pos).getName()),
                UiUtils.getString2(this, R.string.cancel), UiUtils.getString2(this, R.string.delete),
                null, new DeleteTimerClickListener(this, pos));

    }

    /**
     * Looks up the action's target address by type: "2" needs a known group, "1" parses the value
     * as an int, and "3" sets 0xffff. Then it changes the enable flag only if the state differs,
     * sends the matching command with the timer's device ID, and starts a sync.
     */
    private void updateTimerEnable(boolean isEnable, int pos) {
        Timer timer = timers.get(pos);
        int innerAddress = -1;
        String type = timer.getAction().getType();
        switch (type) {
            case "2":
                final Group group = Groups.getGroupById(timer.getAction().getValue());
                if (group != null) {
                    innerAddress = group.getGroupAddress();
                }
                break;
            case "1":
                innerAddress = Integer.parseInt(timer.getAction().getValue());
                break;
            case "3":
                innerAddress = 0xffff;
                break;
        }
        // innerAddress is still -1 for any other action type or an unknown group, so the method
        // returns with no change and no sync.
        if (innerAddress == -1) {
            return;
        }
        if (isEnable) {
            // Enabling checks TimerUtils.isTimerEnabled, while disabling compares the flag to "1".
            // In both cases an unchanged state sends nothing and shows no loading dialog.
            if (!TimerUtils.isTimerEnabled(timers.get(pos))) {
                timers.get(pos).setEnable("1");
                showLoadingDialog();

                TimerUtils.sendTimer(3, timers.get(pos),timer.getTimerDevicesID());
            }

        } else {
            if ("1".equals(timers.get(pos).getEnable())) {
                timers.get(pos).setEnable("0");
                showLoadingDialog();
                TimerUtils.sendTimer(4, timers.get(pos),timer.getTimerDevicesID());

            }
        }
        // The sync runs even when nothing was sent. Both callbacks close the loading dialog, and
        // an error also shows save_failed.
        LampDataSync.startSync(this, new ResultCallback<String>() {
            @Override
            public void onSuccess(String s) {
                dismissLoadingDialog();

            }

            @Override
            public void onError(String msg, Exception e) {
                showToastMessage(UiUtils.getAppString(R.string.save_failed));
                dismissLoadingDialog();
            }
        });

    }

    /**
     * Called from DeleteTimerCallback after the sync. Positions outside the list are ignored. For
     * a position in range, the timer is removed from this list and from the global Timers by
     * object, and the list is reloaded on the UI thread.
     */
    final void removeTimer(int pos) {

        if (timers != null && timers.size() > pos) {
            Timer timer = timers.get(pos);
            // The delete command goes out only when the timer's device ID equals nlcId parsed as
            // an int.
            if (timer.getTimerDevicesID() == Integer.parseInt(nlcId)) {
                TimerUtils.sendTimer(1, timer,timer.getTimerDevicesID());
            }
            timers.remove(pos);
            Timers.getTimers().remove(timer);
            refreshTimers();
        }

    }
    private void sendNlcSettings(){
        // A group count of 5 gives 6. A count of 0, or 255 and above, is replaced by a random
        // value from 1 to 255 before the increment, giving 2 to 256.
        int groupId = TelinkLightApplication.getInstance().getGroupCount();
        if(groupId == 0 || groupId >= 0xff){
            groupId = (int) (Math.random() * 0xFF) + 1;
        }
        groupId = groupId + 1;
        // An empty or non-numeric field is refused here, before anything is sent.
        try {
            longitude = Float.parseFloat(lonEdit.getText().toString());
            latitude = Float.parseFloat(latEdit.getText().toString());
        } catch (NumberFormatException e) {
            dismissLoadingDialog();
            showToastMessage(UiUtils.getAppString(R.string.save_failed));
            return;
        }
        // The cast truncates toward zero. For example, 121.47 gives 12147 = 0x2F73, so the low
        // byte is 0x73 and the high byte is 0x2F.
        int longi = (int) (longitude*100);
        int lati = (int) (latitude*100);
        int lon = 0;
        byte lonHit = 0;
        byte lonLow = 0;
        int lat = 0;
        byte latHit = 0;
        byte latLow = 0;
        int zoneFlag = 0;
        byte zoneHit = 0;
        byte zoneLow = 0;
        if (isEast){
            lon = 0;
            // The field holds a magnitude, so west differs from east only by lon = 1.
            lonLow = (byte) longi;
            lonHit = (byte) ((longi >> 8) & 0xFF);
        }else{
            longi = Math.abs(longi);
            lon = 1;
            lonLow = (byte) longi;
            lonHit = (byte) ((longi >> 8) & 0xFF);
        }
        if (isNorth) {
            lat = 0;
            latLow = (byte) lati;
            latHit = (byte) ((lati >> 8) & 0xFF);
        }else{
            lat = 1;
            lati = Math.abs(lati);
            latLow = (byte) lati;
            latHit = (byte) ((lati >> 8) & 0xFF);

        }
        // A timeZone of one character, or one without a leading + or -, leaves the flag and both
        // zone bytes at 0.
        if (timeZone.length() > 1) {
            String flag = timeZone.substring(0, 1);
            int lastValue = 0;
            if (flag.equals("-") || flag.equals("+")) {
                if (flag.equals("-")) {
                    zoneFlag = 1;
                } else {
                    zoneFlag = 0;
                }
                // Six or more characters, such as "+08:00" from loadTimeZone, use the hour and
                // minute digits. That gives 800 = 0x0320, low byte 0x20 and high byte 0x03, and
                // "+05:30" sends 530.
                if (timeZone.length() >= 6) {
                    lastValue = Integer.parseInt(timeZone.substring(1, 3));
                    lastValue = lastValue * 100 + Integer.parseInt(timeZone.substring(4, 6));
                } else {
                    // Shorter forms such as "+8" take the whole number as hours and add
                    // minutePoint, so with minutePoint 30 the value is 830.
                    lastValue = Integer.parseInt(timeZone.substring(1));
                    lastValue = lastValue * 100 + minutePoint;

                }
                zoneLow = (byte) (lastValue);
                zoneHit = (byte) ((lastValue >> 8) & 0xFF);
            }
        }

        // 经度、纬度、时区各为方向标志加低字节、高字节
        byte [] params = {2,1, (byte) lon, lonLow, lonHit, (byte) lat,
                latLow, latHit,(byte) zoneFlag, zoneLow, zoneHit};

        // saveNlc reports a missing login or permission, so the packets are sent only when the
        // local save is allowed.
        if (TelinkLightApplication.getInstance().getConnectDevice() == null || !Pins.getInstance().isHighPermission()) {
            saveNlc();
            return;
        }
        // The packet goes out before the local save, and saveNlc then stores the parsed values on
        // the Light and syncs.
        TimerUtils.sendPackets((byte)0xFD,200,groupId,params,this.nlcAddress);

        saveNlc();


    }
    /**
     * Writes the current coordinates, hemisphere flags and time zone into the Light and starts a
     * sync, whose callbacks close the loading dialog. A missing connection, a blank nlcId or low
     * permission stops it before anything is written.
     */
    private void saveNlc(){
        if (TelinkLightApplication.getInstance().getConnectDevice() == null) {
            dismissLoadingDialog();
            showInfoDialog(UiUtils.getString2(this, R.string.prompt), UiUtils.getString2(this, R.string.login_failed), UiUtils.getString2(this, R.string.I_know));
            return;
        }
        if (nlcId == null || nlcId.equals("")) {
            showToastMessage(UiUtils.getAppString(R.string.save_failed));
            return;
        }
        if (!Pins.getInstance().isHighPermission()) {
            dismissLoadingDialog();
            showPermissionDeniedDialog();
            return;
        }
        // The stored coordinates are magnitudes, so the sign lives only in isNorth and isEast, and
        // loadData reads them back the same way.
        light.setLatitude(String.valueOf(latitude));
        light.setLongitude(String.valueOf(longitude));
        light.setIsEast(isEast);
        light.setIsNorth(isNorth);
        light.setTimeZone(timeZone);
        light.setTimeZoneName(timeZoneName);
        LampDataSync.startSync(this, new ResultCallback<String>() {
            @Override
            public void onSuccess(String s) {
                dismissLoadingDialog();
            }

            @Override
            public void onError(String msg, Exception e) {
                dismissLoadingDialog();
                showToastMessage(UiUtils.getAppString(R.string.save_failed));
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(locationTimeout);
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }
    @Override
    protected void onPause () {
        super.onPause();
        isActive = false;
    }
    @Override
    protected void onResume () {
        super.onResume();
        // Returning from TimerEditActivity or any other screen reloads the timers, while the first
        // resume calls TimerUtils.syncTime instead.
        if (isActive) {
            TimerUtils.syncTime();
        } else {
            refreshTimers();
            isActive = true;
        }
    }

    /**
     * runOnUiThread lets callers on any thread use this. It closes the loading dialog, rebuilds
     * timers and the adapter, then notifies the adapter.
     */
    private void refreshTimers() {
        NLCListSetActivity.this.runOnUiThread(new Runnable() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void run() {
                dismissLoadingDialog();
                loadTimers();
                timerAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Splits the signed fix into a magnitude and a hemisphere, so -33.87 checks south and shows
     * 33.87. A value of exactly 0 counts as south or west.
     */
    private void applyLocation(){

        LogHelper.logInfo("app-LatAndLon--", "lat=="+latitude +",lon==" + longitude);
        if (latitude > 0) {
            isNorth = true;
            northRadio.setChecked(true);
            southRadio.setChecked(false);
        } else {
            isNorth = false;
            northRadio.setChecked(false);
            southRadio.setChecked(true);

        }
        latitude = Math.abs(latitude);
        if (longitude > 0) {
            isEast = true;
            eastRadio.setChecked(true);
            westRadio.setChecked(false);
        } else {
            isEast = false;
            eastRadio.setChecked(false);
            westRadio.setChecked(true);
        }
        longitude = Math.abs(longitude);
        latEdit.setText(String.valueOf(latitude));
        lonEdit.setText(String.valueOf(longitude));
        dismissLoadingDialog();
        // Continuous updates stop after the first fix, so this dialog shows once per request.
        locationManager.removeUpdates(locationListener);
        showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.get_gps_succeed), UiUtils.getAppString(R.string.I_know));

    }
    /**
     * Receives the continuous GPS updates. Both onLocationChanged forms round through
     * decimalFormat and end in applyLocation, which unregisters this listener. The other callbacks
     * only log.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onFlushComplete(int requestCode) {
            LocationListener.super.onFlushComplete(requestCode);
            LogHelper.logInfo("app-LatAndLon--", "onFlushComplete");
        }

        @Override
        public void onLocationChanged(Location location) {
            String lat = decimalFormat.format(location.getLatitude());
            latitude = Float.parseFloat(lat);
            String lon = decimalFormat.format(location.getLongitude());
            longitude = Float.parseFloat(lon);
            applyLocation();
        }

        @Override
        public void onProviderDisabled(String provider) {
            LocationListener.super.onProviderDisabled(provider);
            LogHelper.logInfo("app-LatAndLon--", "onProviderDisabled");
        }

        @Override
        public void onProviderEnabled(String provider) {
            LocationListener.super.onProviderEnabled(provider);
            LogHelper.logInfo("app-LatAndLon--", "onProviderEnabled");
        }

        @Override
        public void onLocationChanged(List<Location> locations) {
            // Only the first location in the batch is used.
            String lat = decimalFormat.format(locations.get(0).getLatitude());
            latitude = Float.parseFloat(lat);
            String lon = decimalFormat.format(locations.get(0).getLongitude());
            longitude = Float.parseFloat(lon);
            applyLocation();
        }
    };
    /**
     * Fires once after 10 s and, only if the -1 marker is still set, reports failure and cancels
     * pending updates.
     */
    private Runnable locationTimeout = new Runnable() {
        @Override
        public void run() {
            if (longitude == -1 && latitude == -1){
                dismissLoadingDialog();
                // onClick assigns locationManager before it posts this runnable.
                locationManager.removeUpdates(locationListener);
                showInfoDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.get_location_failed), UiUtils.getAppString(R.string.I_know));
            }
        }
    };
    /**
     * Passes the intent through unchanged and wraps the result code with its data, so the picker's
     * result code 100 reaches timeZonePicker.
     */
    class StartActivityContract extends ActivityResultContract<Intent, ActivityResult> {
        @Override
        public Intent createIntent(Context context, Intent input) {
            return input;
        }

        @Override
        public ActivityResult parseResult(int resultCode, Intent intent) {
            return new ActivityResult(resultCode, intent);
        }
    }
}
