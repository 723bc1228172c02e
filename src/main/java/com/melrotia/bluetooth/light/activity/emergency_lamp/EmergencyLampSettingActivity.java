/*
 * Lets the user edit an emergency-lamp schedule for one light or a whole group. The schedule has
 * two parts: the ft fields hold a day of week, a week of month and an hour and minute, and the dt
 * fields hold a month, a day and an hour and minute. loadData reads the target from the launch
 * extras, copies its stored EmergencyLamp into fields through loadFromLamp, and updateDisplay
 * pushes those fields into the radio buttons and text views. Radio listeners and picker dialogs
 * write back into the same fields and set modified. Saving sends two frames through
 * TelinkLightService, then saveLamp writes the fields into each affected Light and starts a data
 * sync, closing the screen only when the sync succeeds.
 */
package com.melrotia.bluetooth.light.activity.emergency_lamp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.model.EmergencyLamp;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.service.TelinkLightService;

import app.callback.ResultCallback;
import app.util.LampDataSync;
import app.util.RxTimers;
import app.util.LogHelper;
import app.util.UiUtils;

import dialogs.TimeDateDialog;

import java.util.ArrayList;
import java.util.List;

import rx.SimpleObserver;

public class EmergencyLampSettingActivity extends BaseActivity {
    private RadioGroup weekGroup, weekOfMonthGroup;
    private RadioButton mondayButton, tuesdayButton, wednesdayButton, thursdayButton, fridayButton, saturdayButton, sundayButton;
    private RadioButton firstWeekButton, secondWeekButton, thirdWeekButton, fourthWeekButton;

    /**
     * Maps the weekDay encoding to its button: 1 to 6 give Monday to Saturday, and every other
     * value, 0 included, falls to Sunday, so the 0 to 6 loop in updateDayButtons reaches each
     * button once.
     */
    private RadioButton getDayButton(int day){
        return switch (day) {
            case 1 -> mondayButton;
            case 2 -> tuesdayButton;
            case 3 -> wednesdayButton;
            case 4 -> thursdayButton;
            case 5 -> fridayButton;
            case 6 -> saturdayButton;
            default -> sundayButton;
        };
    }
    
    private TextView ftStView, ftTimeView;
    private TextView dtSdView, dtDateView, dtStView, dtTimeView;
    private Button saveButton;

    /**
     * Only one of light and group is looked up, chosen by isGroup; the other stays null, and
     * either can be null when the address matches nothing stored.
     */
    private Light light;
    private Group group;
    private boolean isGroup;
    private int lampAddress;

    // 数据
    private int weekDay = 0; // 0日 ... 6六
    private int weekOfMonth = 1; // 1一 ...
    private int ftMin = 0, ftHour = 0;
    private int dtMin = 0, dtHour = 0;
    /**
     * Month and day are 1-based because updateDisplay and the date picker subtract one to index
     * monthNames and dayNames; loadFromLamp replaces a stored 0 with 1 so that lookup never
     * reaches index -1.
     */
    private int dtDay = 1, dtMonth = 1;

    // UI 文本
    private String ftTimeText, dtDateText, dtTimeText;
    private String[] monthNames, dayNames;

    // 已选天数（0=周日 ... 6=周六）
    private List<Integer> selectedDays = new ArrayList<>();
    /**
     * Set when the user changes a value or opens a picker; the back button asks about unsaved
     * changes only when it is true.
     */
    private boolean modified = false;

    /**
     * @param lampAddress GroupAddress or LightMeshAddress
     */
    public static void start(BaseActivity activity, boolean isGroup, int lampAddress) {
        // These extras keys must match the ones loadData reads; a missing address key would read
        // back as 0.
        Intent intent = new Intent(activity, EmergencyLampSettingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("dimming_is_group", isGroup);
        bundle.putInt("dimming_lamp_address", lampAddress);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_emergency_setting;
    }

    @Override
    public void loadData() {
        super.loadData();
        // Without extras nothing is loaded and updateDisplay is not called, so the views keep
        // whatever the layout shows.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null)
            return;

        isGroup = bundle.getBoolean("dimming_is_group", false);
        lampAddress = bundle.getInt("dimming_lamp_address");

        // Both arrays are read before updateDisplay runs, because it builds the date label from
        // them.
        monthNames = getResources().getStringArray(R.array.date_month);
        dayNames = getResources().getStringArray(R.array.date_days);

        if (isGroup) {
            group = Groups.getGroupByAddress(lampAddress);
            if (group != null) {
                // A group is shown with the schedule of its first light; an empty group returns
                // here without calling updateDisplay.
                List<Light> groupsLight = group.getLights();
                if (groupsLight.size() <= 0)
                    return;
                loadFromLamp(groupsLight.get(0).getEmergencyLamp());
            }
        } else {
            light = Lights.getByMeshAddress(lampAddress);
            if(light!=null)
                loadFromLamp(light.getEmergencyLamp());
        }

        updateDisplay();
    }

    @Override
    public void initListeners() {
        super.initListeners();
        backButton.setOnClickListener(this);
        ftStView.setOnClickListener(this);
        ftTimeView.setOnClickListener(this);
        dtSdView.setOnClickListener(this);
        dtDateView.setOnClickListener(this);
        dtStView.setOnClickListener(this);
        dtTimeView.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // Each change clears selectedDays and records the one current day, so the list holds a
        // single entry. The comparison before each assignment lets a programmatic check of the day
        // already stored leave modified unchanged. An id matching no case keeps the previous
        // weekDay.
        weekGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectedDays.clear();
                switch (checkedId) {
                    case R.id.el_monday: {
                        if (weekDay != 1) modified = true;
                        weekDay = 1;
                        break;
                    }
                    case R.id.el_tuesday: {
                        if (weekDay != 2) modified = true;
                        weekDay = 2;
                        break;
                    }
                    case R.id.el_wednesday: {
                        if (weekDay != 3) modified = true;
                        weekDay = 3;
                        break;
                    }
                    case R.id.el_thursday: {
                        if (weekDay != 4) modified = true;
                        weekDay = 4;
                        break;
                    }
                    case R.id.el_friday: {
                        if (weekDay != 5) modified = true;
                        weekDay = 5;
                        break;
                    }
                    case R.id.el_saturday: {
                        if (weekDay != 6) modified = true;
                        weekDay = 6;
                        break;
                    }
                    case R.id.el_sunday: {
                        if (weekDay != 0) modified = true;
                        weekDay = 0;
                        break;
                    }
                }
                selectedDays.add(weekDay);
            }
        });
        // Unlike the day listener, any id other than the first three, including -1 from a cleared
        // group, maps to week 4, which matches the default in checkWeekOfMonthButton.
        weekOfMonthGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_one: {
                        if (weekOfMonth != 1) modified = true;
                        weekOfMonth = 1;
                        break;
                    }
                    case R.id.rb_two: {
                        if (weekOfMonth != 2) modified = true;
                        weekOfMonth = 2;
                        break;
                    }
                    case R.id.rb_three: {
                        if (weekOfMonth != 3) modified = true;
                        weekOfMonth = 3;
                        break;
                    }
                    default: {
                        if (weekOfMonth != 4) modified = true;
                        weekOfMonth = 4;
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void initViews() {
        weekGroup = findViewById(R.id.rg_week);
        mondayButton = findViewById(R.id.el_monday);
        tuesdayButton = findViewById(R.id.el_tuesday);
        wednesdayButton = findViewById(R.id.el_wednesday);
        thursdayButton = findViewById(R.id.el_thursday);
        fridayButton = findViewById(R.id.el_friday);
        saturdayButton = findViewById(R.id.el_saturday);
        sundayButton = findViewById(R.id.el_sunday);
        ftStView = findViewById(R.id.tv_ft_st);
        ftTimeView = findViewById(R.id.tv_ft_time);
        dtSdView = findViewById(R.id.tv_dt_sd);
        dtDateView = findViewById(R.id.tv_dt_date);
        dtStView = findViewById(R.id.tv_dt_st);
        dtTimeView = findViewById(R.id.tv_dt_time);
        weekOfMonthGroup = findViewById(R.id.rg_el_ew);
        firstWeekButton = findViewById(R.id.rb_one);
        secondWeekButton = findViewById(R.id.rb_two);
        thirdWeekButton = findViewById(R.id.rb_three);
        fourthWeekButton = findViewById(R.id.rb_four);
        saveButton = findViewById(R.id.btn_saveSetting);
        // addButton and confirmTextView are inherited and have no role on this screen.
        addButton.setVisibility(View.GONE);
        confirmTextView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_iv_back:
                // With nothing changed the screen closes at once; otherwise the dialog offers to
                // send the settings or to leave without saving.
                if (!modified) {
                    finish();
                    return;
                }

                showOptionDialog(UiUtils.getAppString(R.string.prompt), UiUtils.getAppString(R.string.emergency_schedule_unsave_tip),
                        UiUtils.getAppString(R.string.save), UiUtils.getAppString(R.string.quit), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendLampSetting();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                break;
            case R.id.tv_ft_st:
            case R.id.tv_ft_time: {
                // modified is set as soon as the picker opens, even if the user then dismisses it.
                modified = true;
                // mode 1: time picker
                TimeDateDialog.Builder builder = new TimeDateDialog.Builder(this, 1);
                builder.setHour(ftHour);
                builder.setMinute(ftMin);
                builder.setListener(new TimeDateDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(int m, int d) {
                        // In time mode the listener's two values are the hour and then the minute.
                        // Single digits get a leading zero: hour 7 and minute 5 give "07:05", and
                        // hour 14 and minute 30 give "14:30".
                        ftHour = m;
                        ftMin = d;
                        if (ftHour >= 10 && ftMin >= 10) {
                            ftTimeText = ftHour + ":" + ftMin;
                        } else if (ftHour < 10 && ftMin >= 10) {
                            ftTimeText = "0" + ftHour + ":" + ftMin;
                        } else if (ftHour >= 10 && ftMin < 10) {
                            ftTimeText = ftHour + ":0" + ftMin;
                        } else {
                            ftTimeText = "0" + ftHour + ":0" + ftMin;
                        }
                        ftTimeView.setText(ftTimeText);
                    }
                });
                builder.build().show();
            }
            break;
            case R.id.tv_dt_date:
            case R.id.tv_dt_sd: {
                modified = true;
                // mode 2: date picker
                TimeDateDialog.Builder builder = new TimeDateDialog.Builder(this, 2);
                // The picker is seeded with 1 in place of a zero month or day.
                builder.setDate(dtMonth == 0 ? 1 : dtMonth, dtDay == 0 ? 1 : dtDay);
                builder.setListener(new TimeDateDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(int m, int d) {
                        dtMonth = m;
                        dtDay = d;
                        // In date mode the two values are a 1-based month and day, so month 3 and
                        // day 15 read monthNames[2] and dayNames[14].
                        dtDateText = monthNames[dtMonth - 1] + "-" + dayNames[dtDay - 1];
                        dtDateView.setText(dtDateText);
                    }
                });
                builder.build().show();
                break;
            }
            case R.id.tv_dt_st:
            case R.id.tv_dt_time: {
                modified = true;
                // Same time picker as above, writing the dt hour and minute instead.
                TimeDateDialog.Builder builder = new TimeDateDialog.Builder(this, 1);
                builder.setHour(dtHour);
                builder.setMinute(dtMin);
                builder.setListener(new TimeDateDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(int m, int d) {
                        dtHour = m;
                        dtMin = d;
                        if (dtHour >= 10 && dtMin >= 10) {
                            dtTimeText = dtHour + ":" + dtMin;
                        } else if (dtHour < 10 && dtMin >= 10) {
                            dtTimeText = "0" + dtHour + ":" + dtMin;
                        } else if (dtHour >= 10 && dtMin < 10) {
                            dtTimeText = dtHour + ":0" + dtMin;
                        } else {
                            dtTimeText = "0" + dtHour + ":0" + dtMin;
                        }
                        dtTimeView.setText(dtTimeText);
                    }
                });
                builder.build().show();
                break;
            }
            case R.id.btn_saveSetting:
                // The loading dialog opened here is dismissed by the error path of sendLampSetting
                // or by the sync callbacks in saveLamp.
                showLoadingDialog();
                sendLampSetting();
                break;
        }
    }

    private void sendLampSetting() {
        // The whole mesh address is the destination, so a group (0x80nn) gets the frames too.
        int address = lampAddress;
        // ew works out to 1 << weekDay for 1 to 6, and to 1 (bit 0) for Sunday or any other value.
        // For example, Wednesday is weekDay 3 and gives 8.
        int ew;
        if (weekDay == 1) {
            ew = 1 << 1;
        } else if (weekDay == 2) {
            ew = 1 << 2;
        } else if (weekDay == 3) {
            ew = 1 << 3;
        } else if (weekDay == 4) {
            ew = 1 << 4;
        } else if (weekDay == 5) {
            ew = 1 << 5;
        } else if (weekDay == 6) {
            ew = 1 << 6;
        } else {
            ew = 1;
        }
        // Both frames are built before the sequence starts, so they carry the values as they stood
        // when saving began; each cast keeps only the low 8 bits of its int.
        byte[] week = new byte[]{(byte) 11, (byte) 6, (byte) weekOfMonth, (byte) ew, (byte) ftHour, (byte) ftMin};
        byte[] date = new byte[]{(byte) 11, (byte) 7, (byte) dtMonth, (byte) dtDay, (byte) dtHour, (byte) dtMin};
        // The week frame is sent on emission 0 and the date frame on emission 1. saveLamp runs
        // only from onComplete, so local data is written after both sendCommand calls, and an
        // error skips it entirely.
        RxTimers.countedSequence(2).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
            }

            @Override
            public void onNext(Long o) {
                if (o == 0) {
                    TelinkLightService.getInstance().sendCommand((byte) 0xF8, address, week);
                } else if (o == 1) {
                    TelinkLightService.getInstance().sendCommand((byte) 0xF8, address, date);
                }
            }

            @Override
            public void onError(Throwable e) {
                dismissLoadingDialog();
                showToast(UiUtils.getAppString(R.string.save_failed));
            }

            @Override
            public void onComplete() {
                saveLamp();
            }
        });
    }

    /**
     * Writes the fields into stored EmergencyLamp objects, then starts LampDataSync. The screen
     * closes only on sync success; a failure leaves it open with a toast so the user can retry.
     */
    private void saveLamp() {
        if (isGroup) {
            // Every light in the group gets the same schedule, in its own EmergencyLamp (a new one
            // when it has none), so no two lights share one instance and the control settings stay.
            List<Light> groupLight = group != null ? group.getLights() : new ArrayList<>();
            // A group that was not found yields an empty list, so nothing is written but the sync
            // still runs.
            for (int i = 0; i < groupLight.size(); i++) {
                Light light = groupLight.get(i);
                EmergencyLamp lamp = light.getEmergencyLamp() != null ? light.getEmergencyLamp() : new EmergencyLamp();
                lamp.setFtWeek(weekDay);
                lamp.setFtWeekOfMonth(weekOfMonth);
                lamp.setFtHour(ftHour);
                lamp.setFtMin(ftMin);

                lamp.setDtMonth(dtMonth);
                lamp.setDtDay(dtDay);
                lamp.setDtHour(dtHour);
                lamp.setDtMin(dtMin);
                light.setEmergencyLamp(lamp);
            }
        } else {
            // The light is matched by getLgtID against the stored list, and the list's own
            // instance is updated rather than this.light; when this.light is null no entry
            // matches.
            List<Light> lightList = Lights.getLights();
            for (int i = 0; i < lightList.size(); i++) {
                if (this.light != null && this.light.getLgtID().equals(lightList.get(i).getLgtID())) {
                    Light light = lightList.get(i);
                    EmergencyLamp lamp = light.getEmergencyLamp() != null ? light.getEmergencyLamp() : new EmergencyLamp();
                    lamp.setFtWeek(weekDay);
                    lamp.setFtWeekOfMonth(weekOfMonth);
                    lamp.setFtHour(ftHour);
                    lamp.setFtMin(ftMin);

                    lamp.setDtMonth(dtMonth);
                    lamp.setDtDay(dtDay);
                    lamp.setDtHour(dtHour);
                    lamp.setDtMin(dtMin);
                    light.setEmergencyLamp(lamp);
                }
            }
            LogHelper.logInfo("ldk--", "本地保存完成，去同步");
        }
        //同步灯具数据
        LampDataSync.startSync(this, new ResultCallback<String>() {
            @Override
            public void onError(String errorCode, Exception e) {
                dismissLoadingDialog();
                showToast(UiUtils.getAppString(R.string.save_failed));
            }

            @Override
            public void onSuccess(String token) {
                dismissLoadingDialog();
                finish();
            }
        });
    }

    /**
     * Checks the button of each day contained in selectedDays and unchecks the other six.
     */
    private void updateDayButtons() {
        for (int day = 0; day < 7; day++) {
            getDayButton(day).setChecked(selectedDays.contains(day));
        }
    }

    /**
     * Copies a stored schedule into the fields. A null lamp gives weekDay 0, week of month 1,
     * month 1, day 1 and both times 00:00. A stored month or day of 0 also becomes 1, so the name
     * lookups in updateDisplay stay in range.
     */
    private void loadFromLamp(EmergencyLamp emergencyLamp) {
        weekDay = emergencyLamp == null ? 0 : emergencyLamp.getFtWeek();
        ftHour = emergencyLamp == null ? 0 : emergencyLamp.getFtHour();
        ftMin = emergencyLamp == null ? 0 : emergencyLamp.getFtMin();
        weekOfMonth = emergencyLamp == null ? 1 : emergencyLamp.getFtWeekOfMonth();

        dtMonth = emergencyLamp == null || emergencyLamp.getDtMonth() == 0 ? 1 : emergencyLamp.getDtMonth();
        dtDay = emergencyLamp == null || emergencyLamp.getDtDay() == 0 ? 1 : emergencyLamp.getDtDay();
        dtHour = emergencyLamp == null ? 0 : emergencyLamp.getDtHour();
        dtMin = emergencyLamp == null ? 0 : emergencyLamp.getDtMin();
    }

    /**
     * Rebuilds selectedDays from weekDay and then sets every control from the fields. The time
     * text is padded the same way as in the pickers, so dtHour 9 and dtMin 0 give "09:00".
     */
    private void updateDisplay() {
        if (selectedDays == null) {
            selectedDays = new ArrayList<>();
        } else {
            selectedDays.clear();
        }
        selectedDays.add(weekDay);

        updateDayButtons();

        if (ftHour >= 10 && ftMin >= 10) {
            ftTimeText = ftHour + ":" + ftMin;
        } else if (ftHour < 10 && ftMin >= 10) {
            ftTimeText = "0" + ftHour + ":" + ftMin;
        } else if (ftHour >= 10 && ftMin < 10) {
            ftTimeText = ftHour + ":0" + ftMin;
        } else {
            ftTimeText = "0" + ftHour + ":0" + ftMin;
        }

        if (dtHour >= 10 && dtMin >= 10) {
            dtTimeText = dtHour + ":" + dtMin;
        } else if (dtHour < 10 && dtMin >= 10) {
            dtTimeText = 0 + "" + dtHour + ":" + dtMin;
        } else if (dtHour >= 10 && dtMin < 10) {
            dtTimeText = dtHour + ":0" + dtMin;
        } else {
            dtTimeText = 0 + "" + dtHour + ":0" + dtMin;
        }

        // Needs dtMonth and dtDay to be at least 1 and within the array lengths, as set by
        // loadFromLamp or the date picker.
        dtDateText = monthNames[dtMonth - 1] + "-" + dayNames[dtDay - 1];
        ftTimeView.setText(ftTimeText);
        checkWeekOfMonthButton(weekOfMonth);
        dtDateView.setText(dtDateText);
        dtTimeView.setText(dtTimeText);
    }

    /**
     * Any value other than 1, 2 or 3 checks the fourth button, matching the listener's default.
     */
    private void checkWeekOfMonthButton(int week) {
        switch (week) {
            case 1:
                firstWeekButton.setChecked(true);
                break;
            case 2:
                secondWeekButton.setChecked(true);
                break;
            case 3:
                thirdWeekButton.setChecked(true);
                break;
            default:
                fourthWeekButton.setChecked(true);
                break;
        }
    }
}
