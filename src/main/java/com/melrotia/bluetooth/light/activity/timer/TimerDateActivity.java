/*
 * Lets the user choose when a light timer fires: either once on a picked date and time, or weekly
 * on chosen weekdays at a picked time. When isNlc is set, the user can instead pick a sunrise or
 * sunset value from the nlc_time array. startForResult packs the caller's state into extras;
 * loadData reads them back and decides which pickers show and how they are seeded. The toggle and
 * radio listeners then switch modes, and weekday clicks edit weekDays. Confirm rebuilds timerTime,
 * setDate and sunTime from the pickers and returns everything with result code 300.
 */
package com.melrotia.bluetooth.light.activity.timer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import java.util.ArrayList;
import java.util.Calendar;

import app.util.LogHelper;
import app.util.TimerUtils;
import app.util.LightCommandBuilder;
import app.util.UiUtils;

public class TimerDateActivity extends BaseActivity {
    private View stanceView;
    private LinearLayout weekdayListLayout;
    private LinearLayout repeatLayout;
    private ToggleButton repeatToggle;
    private TimePicker timePicker;
    private DatePicker datePicker;
    private TextView mondayView;
    private TextView tuesdayView;
    private TextView wednesdayView;
    private TextView thursdayView;
    private TextView fridayView;
    private TextView saturdayView;
    private TextView sundayView;
    private TextView timeTextView;
    /**
     * "1" means a weekly repeat, which shows the weekday list. Any other value, including the
     * default "2" set in loadData, means a one-shot timer, which shows the date picker.
     */
    private String timerType = "";
    /**
     * Colon-separated form, such as "yyyy:MM:dd:HH:mm" for one-shot timers or the same date prefix
     * plus "H:mm" for repeats, as built in saveResult.
     */
    private String timerTime = "";
    /**
     * Weekday numbers from 0 (Sunday) to 6 (Saturday), matching onClick and getWeekdayView.
     */
    private ArrayList<Integer> weekDays = new ArrayList<>();

    private LinearLayout nlcTimeLayout;
    private RadioGroup nlcTimeGroup;
    private RadioButton setTimeRadio;
    private RadioButton sunriseRadio;
    private RadioButton sunsetRadio;
    private NumberPickerView nlcTimePicker;

    /**
     * Dash form, such as "yyyy-MM-dd HH:mm:ss". When it is non-empty, the setup methods parse it
     * in preference to timerTime.
     */
    private String setDate = "";
    /**
     * Holds an entry of the nlc_time string array. It is parsed as an int in setupSunPicker and
     * only used when pickerType is 2 or 3.
     */
    private String sunTime = "0";
    private boolean isNlc = false;
    /**
     * 1 for a set time, 2 for sunrise and 3 for sunset, matching the three radio buttons. A value
     * of 0 from a missing extra is treated like 1 by updateRepeatState.
     */
    private int pickerType;

    /**
     * The extra keys here must match those read in loadData and written in saveResult. Request
     * code 302 pairs with result code 300 from saveResult.
     */
    public static void startForResult(Activity activity, String timerType, String timerTime, String setDate, ArrayList<Integer> weekDays,
                                      boolean isNLC, int pickerType, String sunTime) {
        Intent intent = new Intent(activity, TimerDateActivity.class);
        intent.putExtra("timer_type", timerType);
        intent.putExtra("timer_time", timerTime);
        intent.putExtra("setDate", setDate);
        intent.putExtra("isNLC", isNLC);
        intent.putExtra("pickerType",pickerType);
        intent.putExtra("sunTime", sunTime);
        intent.putIntegerArrayListExtra("timer_week_days", weekDays);
        activity.startActivityForResult(intent, 302);
    }

    /**
     * Relies on the view fields assigned in initViews being set before it runs, since the three
     * calls at the end touch them.
     */
    @Override
    public void loadData() {
        super.loadData();
        Intent intent = getIntent();
        timerType = intent.getStringExtra("timer_type");
        timerTime = intent.getStringExtra("timer_time");
        setDate = intent.getStringExtra("setDate");
        isNlc = intent.getBooleanExtra("isNLC",false);
        pickerType = intent.getIntExtra("pickerType",0);
        sunTime = intent.getStringExtra("sunTime");
        if (UiUtils.isEmpty(timerType)) {
            timerType = "2";
        }
        // Weekdays are only restored for repeating timers. For one-shot timers, weekDays stays
        // empty.
        if (timerType.equals("1")) {
            weekDays.addAll(intent.getIntegerArrayListExtra("timer_week_days"));
        }
        // Seeds the pickers first, then updateRepeatState fixes the visibility of the date picker
        // and weekday list for the current timerType. Finally, the weekday views are marked from
        // the restored list.
        initPickerState();
        updateRepeatState();
        refreshWeekdaySelection();
    }

    private void initPickerState() {
        LogHelper.logInfo("TimerDateActivity-ldk",setDate, timerTime, isNlc, sunTime);
        // In isNlc mode the radio group decides which picker shows. A pickerType outside 1 to 3
        // checks no radio and seeds no picker here.
        if (isNlc) {
            timeTextView.setVisibility(View.GONE);
            nlcTimeLayout.setVisibility(View.VISIBLE);
            switch (pickerType) {
                case 1:
                    setTimeRadio.setChecked(true);
                    timePicker.setVisibility(View.VISIBLE);
                    nlcTimePicker.setVisibility(View.GONE);
                    setupTimePicker();
                    break;
                case 2:
                    sunriseRadio.setChecked(true);
                    timePicker.setVisibility(View.GONE);
                    nlcTimePicker.setVisibility(View.VISIBLE);
                    setupSunPicker();
                    break;
                case 3:
                    sunsetRadio.setChecked(true);
                    timePicker.setVisibility(View.GONE);
                    nlcTimePicker.setVisibility(View.VISIBLE);
                    setupSunPicker();
                    break;
            }
        } else {
            timeTextView.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.VISIBLE);
            nlcTimeLayout.setVisibility(View.GONE);
            nlcTimePicker.setVisibility(View.GONE);
            setupTimePicker();
        }
    }

    /**
     * Seeds the time picker, and for one-shot timers also the date picker, from setDate if
     * present, otherwise from timerTime. Parsed values of -1 are skipped in the repeat branch, so
     * the picker keeps its current time.
     */
    private void setupTimePicker() {
        timePicker.setIs24HourView(TimerUtils.is24HourFormat(this));
        if (timerType.equals("1")) {
            if (UiUtils.isEmpty(setDate) && !UiUtils.isEmpty(timerTime)) {
                // The hour field is the text before the first colon. For example, "1208:30" splits
                // to "1208" and "30"; the code below parses "08" as hour 8 and "30" as minute 30.
                String[] timeArr = timerTime.split(":");
                String hourStr = timeArr[0];
                int hour;
                if (hourStr.length() >= 3) {
                    // drop the first two characters
                    hour = LightCommandBuilder.parseIntOrDefault(hourStr.substring(2));
                } else {
                    hour = LightCommandBuilder.parseIntOrDefault(hourStr);
                }
                int minute = LightCommandBuilder.parseIntOrDefault(timeArr[1]);
                if (hour != -1 && minute != -1) {
                    timePicker.setCurrentHour(hour);
                    timePicker.setCurrentMinute(minute);
                }
            } else if (!UiUtils.isEmpty(setDate)) {
                // Only the part after the space is used. For example, "yyyy-MM-dd 07:45:00" gives
                // hour 7 and minute 45.
                String[] dateArr = setDate.split(" ");//yyyy-MM-dd HH:mm:ss
                if (dateArr.length > 1) {
                    String times[] = dateArr[1].split(":");
                    if (times.length >= 2) {
                        int hour = LightCommandBuilder.parseIntOrDefault(times[0]);
                        int minute = LightCommandBuilder.parseIntOrDefault(times[1]);
                        if (hour != -1 && minute != -1) {
                            timePicker.setCurrentHour(hour);
                            timePicker.setCurrentMinute(minute);
                        }
                    }
                }
            }
        } else {
            if (UiUtils.isEmpty(setDate) && !UiUtils.isEmpty(timerTime)) {
                String[] timeArr = timerTime.split(":");
                // Expects year, month, day, hour and minute fields. The month is reduced by one
                // because DatePicker months count from 0, so a month field of "03" selects index
                // 2.
                if (timeArr.length >= 5) {
                    datePicker.init(LightCommandBuilder.parseIntOrDefault(timeArr[0]), LightCommandBuilder.parseIntOrDefault(timeArr[1]) - 1, LightCommandBuilder.parseIntOrDefault(timeArr[2]), null);
                    int hour = LightCommandBuilder.parseIntOrDefault(timeArr[3]);
                    timePicker.setCurrentHour(hour);
                    int minute = LightCommandBuilder.parseIntOrDefault(timeArr[4]);
                    timePicker.setCurrentMinute(minute);
                }
            } else if (setDate.length() >= 10) {
                String[] timeArr = new String[5];
                timeArr[0] = setDate.substring(0, 4);//yyyy
                timeArr[1] = setDate.substring(5, 7);//MM
                timeArr[2] = setDate.substring(8,10);//dd
                if (setDate.length() > 10 && setDate.length() < 14) {
                    timeArr[3] = setDate.substring(11,13);//HH
                } else if (setDate.length() >= 14 && setDate.length() < 16) {
                    timeArr[3] = setDate.substring(11,13);//HH
                    timeArr[4] = setDate.substring(14);//mm
                } else if (setDate.length() >= 16) {
                    timeArr[3] = setDate.substring(11,13);//HH
                    timeArr[4] = setDate.substring(14,16);//mm
                }
                datePicker.init(LightCommandBuilder.parseIntOrDefault(timeArr[0]), LightCommandBuilder.parseIntOrDefault(timeArr[1]) - 1, LightCommandBuilder.parseIntOrDefault(timeArr[2]), null);
                int hour = LightCommandBuilder.parseIntOrDefault(timeArr[3]);
                timePicker.setCurrentHour(hour);
                int minute = LightCommandBuilder.parseIntOrDefault(timeArr[4]);
                timePicker.setCurrentMinute(minute);
            }
        }
        // Tints the picker dividers with the theme's unselected text color after every seeding
        // pass.
        UiUtils.setNumberPickerDividerColor(datePicker, UiUtils.getTintedColor(this, R.attr.custom_attr_app_timer_date_picker_text_unselect_color));
        UiUtils.setTimePickerDividerColor(timePicker, UiUtils.getTintedColor(this, R.attr.custom_attr_app_timer_date_picker_text_unselect_color));
    }

    @Override
    public void initListeners() {
        super.initListeners();
        mondayView.setOnClickListener(this);
        tuesdayView.setOnClickListener(this);
        wednesdayView.setOnClickListener(this);
        thursdayView.setOnClickListener(this);
        fridayView.setOnClickListener(this);
        saturdayView.setOnClickListener(this);
        sundayView.setOnClickListener(this);
        // Confirm clicks reach onClick, which calls saveResult.
        confirmTextView.setOnClickListener(this);
        repeatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Flipping the toggle switches between repeat ("1") and one-shot ("2"), then
                // updates which pickers are visible.
                timerType = isChecked ? "1" : "2";
                updateRepeatState();
            }
        });
        nlcTimeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each choice records pickerType for saveResult, swaps the visible picker and
                // reseeds it from the stored strings.
                switch (checkedId) {
                    case R.id.rb_setTime:
                        pickerType = 1;
                        timePicker.setVisibility(View.VISIBLE);
                        nlcTimePicker.setVisibility(View.GONE);
                        setupTimePicker();
                        break;
                    case R.id.rb_sunrise:
                        pickerType = 2;
                        timePicker.setVisibility(View.GONE);
                        nlcTimePicker.setVisibility(View.VISIBLE);
                        setupSunPicker();
                        break;
                    case R.id.rb_sunset:
                        pickerType = 3;
                        timePicker.setVisibility(View.GONE);
                        nlcTimePicker.setVisibility(View.VISIBLE);
                        setupSunPicker();
                        break;
                }
            }
        });
    }

    /**
     * The number picker's value is an index into the nlc_time array, not the stored value itself.
     * saveResult maps it back with arrays[getValue()], so the 0 to 240 range here is used directly
     * as array positions. For one-shot timers, only the date picker's day is seeded, since sun
     * modes have no clock time.
     */
    private void setupSunPicker() {
        nlcTimePicker.setMaxValue(240);
        nlcTimePicker.setMinValue(0);
        int sunSettingTime;
        if (UiUtils.isEmpty(sunTime)) {
            sunSettingTime = 0;
        } else {
            sunSettingTime = Integer.parseInt(sunTime);
        }
        int selectValue = findSunTimeIndex(sunSettingTime);
        nlcTimePicker.setValue(selectValue);
        if (!timerType.equals("1")) {
            if (UiUtils.isEmpty(setDate) && !UiUtils.isEmpty(timerTime)) {
                String[] timeArr = timerTime.split(":");
                // Only year, month and day are needed here, so three fields suffice, unlike the
                // five required in setupTimePicker.
                if (timeArr.length >= 3) {
                    datePicker.init(LightCommandBuilder.parseIntOrDefault(timeArr[0]), LightCommandBuilder.parseIntOrDefault(timeArr[1]) - 1, LightCommandBuilder.parseIntOrDefault(timeArr[2]), null);
                }
            } else if (!UiUtils.isEmpty(setDate) && setDate.length() >= 10) {
                String[] timeArr = new String[5];
                timeArr[0] = setDate.substring(0, 4);//yyyy
                timeArr[1] = setDate.substring(5, 7);//MM
                timeArr[2] = setDate.substring(8,10);//dd
                datePicker.init(LightCommandBuilder.parseIntOrDefault(timeArr[0]), LightCommandBuilder.parseIntOrDefault(timeArr[1]) - 1, LightCommandBuilder.parseIntOrDefault(timeArr[2]), null);
            }
        }
        UiUtils.setNumberPickerDividerColor(datePicker, UiUtils.getTintedColor(this, R.attr.custom_attr_app_timer_date_picker_text_unselect_color));
    }

    /**
     * Scans the whole array and keeps the last position whose integer equals sunTime. For example,
     * if "30" sits at position 6, it returns 6. If no entry matches, it returns 0, which selects
     * the first entry.
     */
    private int findSunTimeIndex(int sunTime) {
        String arrays[] = getResources().getStringArray(R.array.nlc_time);
        int index = 0;
        for (int x = 0; x < arrays.length; x++) {
            if (Integer.parseInt(arrays[x]) == sunTime) {
                index = x;
            }
        }
        return index;
    }

    @Override
    public void initViews() {
        titleTextView.setText(UiUtils.getString2(this, R.string.time_set));
        repeatLayout = findViewById(R.id.ll_date_set_repeat);
        timePicker = findViewById(R.id.timer_picker);
        timeTextView = findViewById(R.id.tv_date_set_time);
        datePicker = findViewById(R.id.date_picker);
        repeatToggle = findViewById(R.id.repeat_toggle);
        weekdayListLayout = findViewById(R.id.lin_wrokday_list);
        stanceView = findViewById(R.id.stance_view);
        // Uses the same 24-hour rule that setupTimePicker reapplies later.
        timePicker.setIs24HourView(TimerUtils.is24HourFormat(this));
        mondayView = findViewById(R.id.monday);
        tuesdayView = findViewById(R.id.tuesday);
        wednesdayView = findViewById(R.id.wednesday);
        thursdayView = findViewById(R.id.thursday);
        fridayView = findViewById(R.id.friday);
        saturdayView = findViewById(R.id.satuaday);
        sundayView = findViewById(R.id.sunday);
        // The shared title bar's add button is hidden, and its confirm text serves as the save
        // action here.
        addButton.setVisibility(View.GONE);
        confirmTextView.setVisibility(View.VISIBLE);
        nlcTimeLayout = findViewById(R.id.ll_nlcTime);
        nlcTimeGroup = findViewById(R.id.rg_nlc_setTime);
        setTimeRadio = findViewById(R.id.rb_setTime);
        sunriseRadio = findViewById(R.id.rb_sunrise);
        sunsetRadio = findViewById(R.id.rb_sunset);
        nlcTimePicker = findViewById(R.id.np_nlc_time);
        // Under one specific application package name, the repeat row and time label get an
        // edit-box background.
        if (getApplicationInfo().packageName.equals("com.keystone.smartloop.light3")) {
            repeatLayout.setBackgroundResource(R.drawable.edit_box_bg);
            timeTextView.setBackgroundResource(R.drawable.edit_box_bg);
        }
    }

    /**
     * Keeps the toggle, the weekday list, the spacer view and the date picker consistent with
     * timerType. setChecked is only called when the toggle differs. That call fires the toggle
     * listener, which reassigns timerType to the same value and re-enters this method once, where
     * no change remains.
     */
    private void updateRepeatState() {
        if (timerType.equals("1")) {
            if (!repeatToggle.isChecked()) {
                repeatToggle.setChecked(true);
            }
            weekdayListLayout.setVisibility(View.VISIBLE);
            datePicker.setVisibility(View.GONE);
            stanceView.setVisibility(View.VISIBLE);
        } else {
            if (repeatToggle.isChecked()) {
                repeatToggle.setChecked(false);
            }
            weekdayListLayout.setVisibility(View.GONE);
            datePicker.setVisibility(View.VISIBLE);
            stanceView.setVisibility(View.GONE);
        }
        if (isNlc) {
            // Covers pickerType 0 as well as 1, so the clock picker shows unless sunrise or sunset
            // was chosen.
            if (pickerType<=1) {
                timePicker.setVisibility(View.VISIBLE);
                nlcTimePicker.setVisibility(View.GONE);
            } else {
                timePicker.setVisibility(View.GONE);
                nlcTimePicker.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_timer_date;
    }

    @Override
    public void onClick(View v) {
        // Stays -1 for any clicked view not matched below, and such clicks change nothing.
        int selectedDay = -1;
        switch (v.getId()) {
            case R.id.monday:
                selectedDay = 1;
                break;
            case R.id.tuesday:
                selectedDay = 2;
                break;
            case R.id.wednesday:
                selectedDay = 3;
                break;
            case R.id.thursday:
                selectedDay = 4;
                break;
            case R.id.friday:
                selectedDay = 5;
                break;
            case R.id.satuaday:
                selectedDay = 6;
                break;
            case R.id.sunday:
                selectedDay = 0;
                break;
            case R.id.title_tv_confirm:
                saveResult();
                return;
        }
        if (selectedDay == -1) {
            return;
        }
        // Each click toggles that day. Integer.valueOf makes remove drop the value rather than the
        // element at that index; without it, tapping Tuesday (2) would remove the third list
        // entry.
        if (weekDays.contains(selectedDay)) {
            weekDays.remove(Integer.valueOf(selectedDay));
        } else {
            weekDays.add(selectedDay);
        }
        refreshWeekdaySelection();
    }

    /**
     * Marks all seven day views from scratch, so the selection always mirrors weekDays regardless
     * of insertion order.
     */
    private void refreshWeekdaySelection() {
        for (int day = 0; day < 7; day++) {
            boolean isSelected = weekDays.contains(day);
            TextView dayView = getWeekdayView(day);
            dayView.setSelected(isSelected);
        }
    }

    private TextView getWeekdayView(int day) {
        switch (day) {
            case 1:
                return mondayView;
            case 2:
                return tuesdayView;
            case 3:
                return wednesdayView;
            case 4:
                return thursdayView;
            case 5:
                return fridayView;
            case 6:
                return saturdayView;
            // Day 0 and any number outside 1 to 6 map to the Sunday view.
            default:
                return sundayView;
        }

    }

    /**
     * TimePicker.getHour and getMinute exist from API 23, which is why this method is marked for
     * that level.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void saveResult() {
        String arrays[] = getResources().getStringArray(R.array.nlc_time);
        int hour = timePicker.getHour();
        int minute = timePicker.getMinute();
        if (timerType.equals("1")) {
            // A repeating timer with no weekday shows a dialog and keeps the screen open without
            // returning a result.
            if (weekDays.size() == 0) {
                showInfoDialog(UiUtils.getString2(this, R.string.prompt), UiUtils.getString2(this, R.string.no_weekday), UiUtils.getString2(this, R.string.I_know));
                return;
            }
            String year_month_day = TimerUtils.formatNow("yyyy-MM-dd");
            String zone_year_month_day = TimerUtils.formatNow("yyyy:MM:dd");
            // In sun modes, only today's date is stored with the chosen nlc_time entry, since no
            // clock time applies. sunTime keeps its incoming value on the clock path below.
            if (isNlc && pickerType > 1) {
                sunTime = arrays[nlcTimePicker.getValue()];
                setDate = year_month_day;
                timerTime = zone_year_month_day;
            } else {
                // Zero-pads hour and minute for setDate. For example, 7:05 gives "07:05:00" and
                // 14:30 gives "14:30:00", and today's date plus a space is then prepended.
                if (hour < 10) {
                    if (minute < 10) {
                        setDate = "0"+hour+":0"+minute+":00";
                    } else {
                        setDate = "0"+hour+":"+minute+":00";
                    }
                } else if (minute < 10) {
                    setDate = hour+":0"+minute+":00";
                } else {
                    setDate = hour+":"+minute+":00";
                }
                setDate = year_month_day+" "+ setDate;

                // Unlike setDate, only the minute is padded here. For example, 7:05 becomes "7:05"
                // and then "yyyy:MM:dd:7:05" after the date prefix is added.
                if (minute < 10) {
                    timerTime = hour + ":0" + minute;
                } else {
                    timerTime = hour + ":" + minute;
                }
                timerTime = zone_year_month_day + ":" + timerTime;
            }
        } else {
            // Takes the day shown by the date picker and clears the time to midnight, so the
            // picked hour and minute can be added as an exact offset.
            Calendar selectedCalendar = TimerUtils.getCalendar(datePicker.getCalendarView().getDate());
            selectedCalendar.set(Calendar.HOUR_OF_DAY, 0);
            selectedCalendar.set(Calendar.MINUTE, 0);
            selectedCalendar.set(Calendar.SECOND, 0);
            long currentDayTimeMillis = selectedCalendar.getTimeInMillis();
            if (isNlc && pickerType > 1) {
                sunTime = arrays[nlcTimePicker.getValue()];
                timerTime = TimerUtils.formatDate("yyyy:MM:dd", currentDayTimeMillis);
                setDate = TimerUtils.formatDate("yyyy-MM-dd",currentDayTimeMillis);
            } else {
                // The long literals keep the arithmetic in long milliseconds. For example, 7:05
                // adds 7×3,600,000 + 5×60,000 = 25,500,000 ms to midnight.
                currentDayTimeMillis = currentDayTimeMillis + hour * 60L * 60L * 1000L + minute * 60L * 1000L;
                timerTime = TimerUtils.formatDate("yyyy:MM:dd:HH:mm", currentDayTimeMillis);
                setDate = TimerUtils.formatDate("yyyy-MM-dd HH:mm:ss", currentDayTimeMillis);
                // Clock-based one-shot timers reset sunTime to "0".
                sunTime = "0";
            }
        }

        Intent intent = new Intent();
        intent.putExtra("timer_type", timerType);
        intent.putExtra("timer_time", timerTime);
        intent.putExtra("setDate", setDate);
        intent.putExtra("pickerType",pickerType);
        intent.putExtra("sunTime", sunTime);
        intent.putIntegerArrayListExtra("timer_week_days", weekDays);
        // Returns result code 300, which the caller of startForResult receives for request 302,
        // with the same extra keys that startForResult used.
        setResult(300, intent);
        finish();
    }
}
