/*
 * Lists emergency-lamp test results, each row showing when the test ran and a text built from the
 * result's bit flags. setData replaces the backing list and refreshes the whole list.
 * onBindViewHolder then turns the stored step count into a local date-time and assembles the
 * message from string resources. It colours the message black for a clean pass and red otherwise.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.model.ELTestResult;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.util.TimerUtils;
import app.util.UiUtils;

public class EmergencyResultAdapter extends RecyclerView.Adapter<EmergencyResultAdapter.EmergencyViewHolder> {
    private Context context;
    /**
     * Never null; setData copies into this list rather than replacing it.
     */
    private List<ELTestResult> items = new ArrayList<>();

    public EmergencyResultAdapter(Context context) {
        this.context = context;
    }

    @Override
    public EmergencyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_emergency_lamp_result_item, parent, false);
        return new EmergencyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EmergencyViewHolder holder, int position) {
        ELTestResult result = getResultAt(position);
        // The timestamp counts five-minute steps from 2023-01-01 00:00:00.
        long millis = 60L * 5 * result.getTimeStamp() * 1000 + TimerUtils.parseDate("yyyy-MM-dd HH:mm:ss", "2023-01-01 00:00:00");
        // Example for the step count above: a timestamp of 12 gives 12 × 300 s = 3600 s, so the
        // row shows one hour after the base moment parsed by TimerUtils.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date(millis);
        String trTime = sdf.format(date);
        // When TimerUtils reports the date as inside daylight time, the text shown is taken from
        // one hour earlier.
        if (TimerUtils.isInDaylightTime(date))
            trTime = sdf.format(TimerUtils.minusOneHour(date));
        // Keeps the "yyyy-MM-dd HH:mm" part and drops the seconds.
        holder.timeView.setText(trTime.substring(0, 16));
        StringBuilder sb = new StringBuilder();
        int resultCode = result.getResult();
        // Bit 0x40 marks a function test and 0x80 a discharge test; if both are set, only the
        // function-test label is used.
        if ((resultCode & 0x40) != 0) {
            sb.append(UiUtils.getAppString(R.string.emergency_function_test));
            sb.append(":");
        } else if ((resultCode & 0x80) != 0) {
            sb.append(UiUtils.getAppString(R.string.emergency_discharge_test));
            sb.append(":");
        }
        // A result counts as normal only when the code is exactly one test-type bit; for example
        // 0x41 also carries bit 0x01 and goes to the fault branch.
        if ((resultCode == 0x80) || (resultCode == 0x40)) {
            sb.append(UiUtils.getAppString(R.string.emergency_test_result_normal));
            holder.resultView.setTextColor(UiUtils.getAppColor(R.color.black));
        } else {
            // Each of the six low bits 0x01 to 0x20 adds its own message, in bit order. A ';'
            // separator is written only when the text is already longer than 15 characters, so a
            // fault that follows a short prefix is joined without one.
            if ((resultCode & 0x01) != 0) {
                if (sb.length() <= 15) {
                    sb.append(UiUtils.getAppString(R.string.emergency_test_result_b1));
                } else {
                    sb.append(";");
                    sb.append(UiUtils.getAppString(R.string.emergency_test_result_b1));
                }
            }
            if ((resultCode & 0x02) != 0) {
                if (sb.length() <= 15) {
                    sb.append(UiUtils.getAppString(R.string.emergency_test_result_b2));
                } else {
                    sb.append(";");
                    sb.append(UiUtils.getAppString(R.string.emergency_test_result_b2));
                }
            }
            if ((resultCode & 0x04) != 0) {
                if (sb.length() <= 15) {
                    sb.append(UiUtils.getAppString(R.string.emergency_test_result_b3));
                } else {
                    sb.append(";");
                    sb.append(UiUtils.getAppString(R.string.emergency_test_result_b3));
                }
            }
            if ((resultCode & 0x08) != 0) {
                if (sb.length() <= 15) {
                    sb.append(UiUtils.getAppString(R.string.emergency_test_result_b4));
                } else {
                    sb.append(";");
                    sb.append(UiUtils.getAppString(R.string.emergency_test_result_b4));
                }
            }
            if ((resultCode & 0x10) != 0) {
                if (sb.length() <= 15) {
                    sb.append(UiUtils.getAppString(R.string.emergency_test_result_b5));
                } else {
                    sb.append(";");
                    sb.append(UiUtils.getAppString(R.string.emergency_test_result_b5));
                }
            }
            if ((resultCode & 0x20) != 0) {
                if (sb.length() <= 15) {
                    sb.append(UiUtils.getAppString(R.string.emergency_test_result_b6));
                } else {
                    sb.append(";");
                    sb.append(UiUtils.getAppString(R.string.emergency_test_result_b6));
                }
            }
            // Red is used for anything that is not a clean pass, including a code with no
            // test-type bit at all.
            holder.resultView.setTextColor(UiUtils.getAppColor(R.color.red));
        }
        holder.resultView.setText(sb.toString());
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<ELTestResult> list) {
        // Copies the given list, so later changes to the caller's list do not reach the adapter; a
        // null argument would throw in addAll.
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public ELTestResult getResultAt(int index) {
        return items.get(index);
    }

    static class EmergencyViewHolder extends RecyclerView.ViewHolder {
        public TextView timeView;
        public TextView resultView;

        public EmergencyViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.tv_trTime);
            resultView = itemView.findViewById(R.id.tv_trResult);
        }
    }
}
