/*
 * Shows a dialog that cannot be cancelled and asks either for a time of day (mode 1) or for a
 * month and day (mode 2), then passes the two chosen numbers to a listener when OK is pressed. The
 * mode must be stored before initView runs, because initView uses it to pick which picker is
 * visible and which column titles to show. Builder creates the dialog, can preset the hour, minute
 * or month and day, attaches the listener and returns the dialog without showing it. In mode 1 the
 * listener receives hour and minute; in mode 2 it receives the 1-based month and the day.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.Xone.bluetooth.light.R;

import java.util.Calendar;
import java.util.Date;

import app.util.TimerUtils;
import app.util.UiUtils;

public class TimeDateDialog extends Dialog {
    private Context mContext;
    private OnConfirmListener mListener;
    private TextView tvTitle;
    private TextView tvTitle2;
    private Button btnOk;

    private TimePicker tpTime;
    private DatePicker dpDate;
    private LinearLayout llDate;


    /**
     * Read by initView and by the OK handler. With any value other than 1 or 2, both pickers stay
     * as the layout defines them, and OK dismisses the dialog without calling the listener.
     */
    private int mode;
    //1=hour,2=date

    private void initView(Context context) {
        mContext = context;
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTime(new Date());

        // The cast throws ClassCastException unless the context is an Activity. The dialog is 100
        // pixels narrower than the default display.
        int width = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() - 100;

        View contentView = LayoutInflater.from(mContext).inflate(R.layout.layout_dialog_sdot, null);
        setContentView(contentView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        tvTitle = findViewById(R.id.tv_top1);
        tvTitle2 = findViewById(R.id.tv_top2);
        llDate = findViewById(R.id.ll_date);
        dpDate = findViewById(R.id.dp_el);
        btnOk = findViewById(R.id.btn_elOk);
        tpTime = findViewById(R.id.tp_el);

        // The clock style follows what TimerUtils reports for the context. The value handed to the
        // listener is not affected by it.
        tpTime.setIs24HourView(TimerUtils.is24HourFormat(mContext));

        if (mode == 1) {
            tpTime.setVisibility(View.VISIBLE);
            llDate.setVisibility(View.GONE);
            tvTitle.setText(UiUtils.getAppString(R.string.emergency_schedule_hour));
            tvTitle2.setText(UiUtils.getAppString(R.string.emergency_schedule_min));
            UiUtils.setTimePickerDividerColor(tpTime, UiUtils.getTintedColor(mContext, R.attr.custom_attr_app_timer_date_picker_text_unselect_color));

        } else if (mode == 2) {
            tpTime.setVisibility(View.GONE);
            llDate.setVisibility(View.VISIBLE);



            // Reaches into the DatePicker's internal spinner layout and takes its three
            // NumberPickers by position. Their order follows the device's date format, so np_year,
            // np_month and np_day only mean columns 0, 1 and 2.
            NumberPicker np_year = (NumberPicker) ((ViewGroup) ((ViewGroup) dpDate.getChildAt(0)).getChildAt(0)).getChildAt(0);
            NumberPicker np_month = (NumberPicker) ((ViewGroup) ((ViewGroup) dpDate.getChildAt(0)).getChildAt(0)).getChildAt(1);
            NumberPicker np_day = (NumberPicker) ((ViewGroup) ((ViewGroup) dpDate.getChildAt(0)).getChildAt(0)).getChildAt(2);
            // A column whose minimum exceeds 1000 is treated as the year and hidden. Of the two
            // columns left, the one on the left is labelled day when its maximum exceeds 12 and
            // month otherwise, so tvTitle and tvTitle2 label the left and right visible columns.
            // Example: columns year, month, day hide column 0 and give the titles month, day.
            // Columns day, month, year hide column 2 and give day, month.
            if(np_year.getMinValue()>1000){
                np_year.setVisibility(View.GONE);
                if(np_month.getMaxValue()>12){
                    tvTitle.setText(UiUtils.getAppString(R.string.emergency_schedule_day));
                    tvTitle2.setText(UiUtils.getAppString(R.string.emergency_schedule_month));
                }else{
                    tvTitle.setText(UiUtils.getAppString(R.string.emergency_schedule_month));
                    tvTitle2.setText(UiUtils.getAppString(R.string.emergency_schedule_day));
                }
            }else if(np_month.getMinValue()>1000){
                if(np_year.getMaxValue()>12){
                    tvTitle.setText(UiUtils.getAppString(R.string.emergency_schedule_day));
                    tvTitle2.setText(UiUtils.getAppString(R.string.emergency_schedule_month));
                }else{
                    tvTitle.setText(UiUtils.getAppString(R.string.emergency_schedule_month));
                    tvTitle2.setText(UiUtils.getAppString(R.string.emergency_schedule_day));
                }
                np_month.setVisibility(View.GONE);
            }else if(np_day.getMinValue()>1000) {
                np_day.setVisibility(View.GONE);
                if(np_year.getMaxValue()>12){
                    tvTitle.setText(UiUtils.getAppString(R.string.emergency_schedule_day));
                    tvTitle2.setText(UiUtils.getAppString(R.string.emergency_schedule_month));
                }else{
                    tvTitle.setText(UiUtils.getAppString(R.string.emergency_schedule_month));
                    tvTitle2.setText(UiUtils.getAppString(R.string.emergency_schedule_day));
                }
            }
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    if (mode == 1) {
                        // getHour returns 0 to 23 even when the picker shows a 12-hour clock.
                        mListener.onConfirm(tpTime.getHour(), tpTime.getMinute());
                    } else if (mode == 2) {
                        // DatePicker months are 0-based, so one is added and January is reported
                        // as 1. The year is not reported.
                        mListener.onConfirm((dpDate.getMonth() + 1), dpDate.getDayOfMonth());
                    }
                }
                dismiss();
            }
        });
        // Back presses and outside touches are ignored, so only OK closes the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    public void dismiss() {
        // A dismiss call while the dialog is not showing is ignored.
        if (isShowing()) {
            super.dismiss();
        }
    }

    private TimeDateDialog(Context context, int mode) {
        this(context, R.style.customDialog, mode);
        this.mode = mode;
    }

    public TimeDateDialog(Context context, int themeResId, int mode) {
        super(context, themeResId);
        // Must come before initView, which reads mode. With the field's default of 0, neither
        // branch in initView would run.
        this.mode = mode;
        initView(context);
    }

    public interface OnConfirmListener {
        void onConfirm(int v1, int v2);
    }

    public static class Builder {
        private TimeDateDialog dialog;

        public Builder(Context context, int mode) {
            dialog = new TimeDateDialog(context, mode);
        }

        public TimeDateDialog build() {
            return dialog;
        }

        public Builder setListener(OnConfirmListener listener) {
            dialog.mListener = listener;
            return this;
        }

        /**
         * The time picker is bound in both modes, but the preset hour and minute only matter in
         * mode 1, where the picker is visible and read on OK.
         */
        public Builder setHour(int h) {
            dialog.tpTime.setHour(h);
            return this;
        }

        public Builder setMinute(int m) {
            dialog.tpTime.setMinute(m);
            return this;
        }

        public Builder setDate(int month, int day) {
            // month is 1-based here and is converted to the DatePicker's 0-based month. The year
            // is a fixed constant, so only month and day matter, and the null listener means this
            // change is not reported to any callback.
            dialog.dpDate.init(2022, month - 1, day, null);
            return this;
        }

    }


}
