/*
 * Screen that lets the user pick a fade time as hours and minutes and returns it to the calling
 * activity. start passes the current time in minutes under the "timer_fade_time" extra, and
 * loadData splits it across two pickers. Tapping confirm sends the picked values back under the
 * same key as a colon-joined string, then finishes.
 */
package com.melrotia.bluetooth.light.activity.timer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import app.util.UiUtils;

public class FadeinActivity extends BaseActivity
implements NumberPickerView.OnValueChangeListener{
    private NumberPickerView hourPicker;
    private NumberPickerView minutePicker;

    private void setupPicker(NumberPickerView picker, int l, int r, int defaultValue){
        picker.setMinValue(l);
        picker.setMaxValue(r);
        picker.setValue(defaultValue);
    }

    /**
     * Request code 303; the result comes back with result code 300.
     */
    public static void start(Activity activity, int fadeTime) {
        Intent intent = new Intent(activity, FadeinActivity.class);
        intent.putExtra("timer_fade_time", fadeTime);
        activity.startActivityForResult(intent,303);
    }

    @Override
    public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {

    }

    @Override
    public void loadData() {
        // A missing extra defaults to 1. Example: 75 splits into hour 1 and minute 15, while 3600
        // or more gives an hour past the picker's maximum of 59.
        int time = getIntent().getIntExtra("timer_fade_time", 1);
        int hour = time/60;
        int minute = time%60;

        setupPicker(hourPicker, 0, 59, hour);
        setupPicker(minutePicker, 0, 59, minute);
    }

    @Override
    public void initViews() {
        titleTextView.setText(UiUtils.getString2(this, R.string.fade_time));

        hourPicker = findViewById(R.id.picker_hour);
        minutePicker = findViewById(R.id.picker_minute);


        addButton.setVisibility(View.GONE);
        confirmTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_tv_confirm)
        {
            // The extra goes back as a String, not the int that came in, so the caller must read
            // it with a String getter.
            String time = hourPicker.getContentByCurrValue() + ":" + minutePicker.getContentByCurrValue();
            Intent data = new Intent();


            data.putExtra("timer_fade_time", time);
            setResult(300, data);
            finish();
        }
    }

    @Override
    public void initListeners() {
        // Only the confirm view is wired; onClick ignores any other id.
        confirmTextView.setOnClickListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ativiity_fade_in;
    }
}
