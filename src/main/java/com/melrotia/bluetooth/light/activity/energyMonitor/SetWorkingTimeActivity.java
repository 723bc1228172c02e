/*
 * Lets the user pick a start and end time of day on two time pickers and hands them back to the
 * launching activity. The static start method puts the current times into intent extras as strings
 * and starts this screen for a result with request code 1001. loadData reads those extras back and
 * presets the pickers. A click on the confirm view sends the picker values back under the same
 * four keys with result code 1000 and closes the screen.
 */
package com.melrotia.bluetooth.light.activity.energyMonitor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TimePicker;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;

import app.util.TimerUtils;
import app.util.UiUtils;

public class SetWorkingTimeActivity extends BaseActivity {

    private TimePicker startPicker;
    private TimePicker endPicker;

    private String startHour;
    private String startMin;
    private String endHour;
    private String endMin;


    /**
     * Values come back unpadded, so 9:05 returns "9" and "5", and the caller must check for result
     * code 1000.
     */
    private void saveResultAndFinish() {
        startHour = String.valueOf(startPicker.getHour());
        startMin = String.valueOf(startPicker.getMinute());
        endHour = String.valueOf(endPicker.getHour());
        endMin = String.valueOf(endPicker.getMinute());
        Intent intent = new Intent();
        intent.putExtra("startHour", startHour);
        intent.putExtra("startMin", startMin);
        intent.putExtra("endHour", endHour);
        intent.putExtra("endMin", endMin);
        setResult(1000, intent);
        finish();
    }

    /**
     * Hours and minutes travel as strings so loadData can tell a missing value (null) from an
     * empty one.
     */
    public static void start(Activity activity, String startHour, String startMin, String endHour, String endMin) {
        Intent mIntent = new Intent(activity, SetWorkingTimeActivity.class);
        mIntent.putExtra("startHour", startHour);
        mIntent.putExtra("startMin", startMin);
        mIntent.putExtra("endHour", endHour);
        mIntent.putExtra("endMin", endMin);
        activity.startActivityForResult(mIntent, 1001);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_work_time;
    }

    @Override
    public void initViews() {
        addButton.setVisibility(View.GONE);
        titleTextView.setText(R.string.working_time);
        confirmTextView.setVisibility(View.VISIBLE);
        confirmTextView.setText(R.string.done);
        startPicker = findViewById(R.id.timer_start);
        endPicker = findViewById(R.id.timer_end);
        // Both pickers follow the device's 12- or 24-hour setting, which changes only the display;
        // getHour still returns 0 to 23.
        startPicker.setIs24HourView(TimerUtils.is24HourFormat(this));
        endPicker.setIs24HourView(TimerUtils.is24HourFormat(this));
    }

    @Override
    public void initListeners() {
        super.initListeners();
        confirmTextView.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        super.loadData();
        startHour = getIntent().getStringExtra("startHour");
        startMin = getIntent().getStringExtra("startMin");
        endHour = getIntent().getStringExtra("endHour");
        endMin = getIntent().getStringExtra("endMin");

        // Returning here also skips the end values, so a missing start leaves both pickers at
        // their defaults.
        if (startHour == null || startMin == null) {
            return;
        }
        if (!UiUtils.isEmpty(startHour) && !UiUtils.isEmpty(startMin)) {
            // Integer.parseInt throws NumberFormatException if an extra is not a plain integer
            // such as "9".
            startPicker.setHour(Integer.parseInt(startHour));
            startPicker.setMinute(Integer.parseInt(startMin));
        }

        if (endHour == null || endMin == null) {
            return;
        }
        if (!UiUtils.isEmpty(endHour) && !UiUtils.isEmpty(endMin)) {
            endPicker.setHour(Integer.parseInt(endHour));
            endPicker.setMinute(Integer.parseInt(endMin));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the confirm view saves; other clicks routed here are ignored.
        if (id == R.id.title_tv_confirm) {
            saveResultAndFinish();
        }
    }
}
