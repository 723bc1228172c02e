/*
 * Formats and parses timer dates for display, decides whether a timer is still active, and encodes
 * timers and the current clock into byte commands for TelinkLightService. Display text comes from
 * describeTime, which joins describeWeekdays (a weekday list, or a one-off date shown as today,
 * tomorrow or a date) with describeSunOffset, which prints either the clock time from
 * formatClockTime or a sunrise/sunset label with a signed offset. Sending goes through sendTimer,
 * which packs a Timer into a 17-byte payload and hands it to sendPackets. sendPackets cuts that
 * payload into 6-byte chunks, sends each through RxTimers with a growing delay argument, and
 * stores the group counter back in the application for the next sendTimer call. Timer type "1"
 * repeats on the listed weekdays, where 0 is Sunday and 1 to 6 are Monday to Saturday.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Scene;
import com.melrotia.bluetooth.light.model.Scenes;
import com.melrotia.bluetooth.light.model.Timer;
import com.melrotia.bluetooth.light.service.TelinkLightService;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import io.reactivex.functions.Consumer;

import static app.util.UiUtils.getAppString;
import static app.util.UiUtils.getString2;
import static app.util.UiUtils.isEmpty;

public class TimerUtils {

    /**
     * Formats the current moment in the device locale; a null pattern gives dash-separated fields
     * down to seconds.
     */
    public static String formatNow(String pattern) {
        if (pattern == null) {
            pattern = "yyyy-MM-dd-HH-mm-ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Returns a Calendar in the default zone set to the given epoch millis; syncTime reads its
     * fields.
     */
    public static Calendar getCalendar(long time){

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    /**
     * Same as formatNow but for a given time, with a minute-precision default; describeDay calls
     * it with "yyyy-MM-dd".
     */
    public static String formatDate(String pattern, long time) {
        if (pattern == null) {
            pattern = "yyyy-MM-dd-HH-mm";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.format(new Date(time));
    }

    /**
     * Timers whose type is not "2" are enabled exactly when enable is "1". For type "2" (one-off),
     * the setting date must also parse to a moment later than now; a ParseException leaves the
     * result false. A null timer or empty enable value gives false without reading the type.
     */
    public static boolean isTimerEnabled(Timer timer){
        boolean isEnabled = false;
        if (timer != null && !isEmpty(timer.getEnable())) {
            if (timer.getType().equals("2")) {
                long time = 0;
                String date = timer.getSetingDate();

                //一次性
                if (timer.isNLCDongleDevice() && timer.getPickerType() != 1) {
                    // Sun-based picker types keep only a day in the setting date (describeWeekdays
                    // parses it with "yyyy-MM-dd"), so appending the last second of the day keeps
                    // the timer counted as pending for that whole day rather than only until its
                    // midnight.
                    date = date + " 23:59:59";
                }

                try {
                    time = PinFileImporter.parseDateMillis(date, 1);
                    if (time > System.currentTimeMillis()) {
                        if (timer.getEnable().equals("1")) {
                            isEnabled = true;
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                isEnabled = "1".equals(timer.getEnable());
            }
        }
        return isEnabled;
    }

    /**
     * Returns epoch millis, or 0 when the text doesn't match; every caller here treats 0 as "could
     * not parse" and falls back to splitting the string by hand. A null pattern means "yyyy-MM-dd
     * HH:mm".
     */
    public static long parseDate(String pattern, String date) {
        SimpleDateFormat sdf;
        long time = 0;
        try {
            if (pattern == null) {
                pattern = "yyyy-MM-dd HH:mm";
            }
            sdf = new SimpleDateFormat(pattern, Locale.getDefault());
            time = sdf.parse(date).getTime();
        } catch (ParseException ignored) {
        }
        return time;
    }

    /**
     * Splits the value into value / 60 and value % 60, each padded to at least two digits, then
     * appends the min and second strings. Example: 125 gives "02" + min + "05" + second; 6000
     * gives a three-digit first part "100".
     */
    public static String formatDuration(int value){
        StringBuilder sb = new StringBuilder();
        int intHour = value / 60;
        sb
                .append(intHour < 10 ? "0" : "")
                .append(intHour);
        StringBuilder sb1 = new StringBuilder();
        sb1
                .append(value % 60 < 10 ? "0" : "")
                .append(value % 60);
        return sb.toString() + getAppString(R.string.min) + sb1.toString() + getAppString(R.string.second);
    }

    /**
     * Returns "" when both the time field and the setting date are empty, so the two describe
     * methods are only reached with at least one of them set.
     */
    public static String describeTime(Timer timer){

        if (isEmpty(timer.getTime()) && isEmpty(timer.getSetingDate())) {
            return "";
        }

        return describeWeekdays(timer) + describeSunOffset(timer);
    }

    /**
     * Subtracts one hour using a Calendar in the default time zone.
     */
    public static Date minusOneHour(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.HOUR_OF_DAY, -1);
        return cal.getTime();
    }

    /**
     * Gives the same day text as describeWeekdays followed by the clock time from formatClockTime,
     * but picks its date source differently: the time field only when the setting date is empty,
     * and the setting date in every other case. For weekly timers the list from getWeekdays is
     * sorted in place, so callers see it sorted afterwards.
     */
    public static String describeDate(Timer timer) {

        if (isEmpty(timer.getTime()) && isEmpty(timer.getSetingDate())) {
            return "";
        }

        List<Integer> list = timer.getWeekdays();
        StringBuilder sb = new StringBuilder();
        TelinkLightApplication app = TelinkLightApplication.getInstance();
        if (timer.getType().equals("1")) {
            Collections.sort(list);
            switch (list.size()) {
                case 2:
                    // The switch relies on fall-through: a two-day list other than Saturday plus
                    // Sunday drops into case 5 and case 7, whose size checks fail, and ends in
                    // default. Example: {1, 3} prints the Monday then the Wednesday string with no
                    // separator.
                    if (list.size() == 2 && list.contains(6) && list.contains(0)) {
                        sb.append(getString2(app, R.string.weekend));
                        break;
                    }
                case 5:
                    if (list.size() == 5 && !list.contains(6) && !list.contains(0)) {
                        sb.append(getString2(app, R.string.workday));
                        break;
                    }
                case 7:
                    if (list.size() == 7) {
                        sb.append(getString2(app, R.string.everyday));
                        break;
                    }
                default:
                    for (Integer week : timer.getWeekdays()) {
                        switch (week) {
                            case 1:
                                sb.append(getString2(app, R.string.mon));
                                break;
                            case 2:
                                sb.append(getString2(app, R.string.tue));
                                break;
                            case 3:
                                sb.append(getString2(app, R.string.wen));
                                break;
                            case 4:
                                sb.append(getString2(app, R.string.thu));
                                break;
                            case 5:
                                sb.append(getString2(app, R.string.fri));
                                break;
                            case 6:
                                sb.append(getString2(app, R.string.sat));
                                break;
                            case 0:
                                sb.append(getString2(app, R.string.sun));
                                break;
                        }
                    }
            }
            // The clock time is appended for every weekly timer, whichever label was chosen above.
            sb.append(formatClockTime(timer, app));
        } else {
            long time = 0;
            String txt = "";
            // The time field is parsed with the dash pattern; when that fails parseDate returns 0
            // and txt stays empty. describeDay never returns "", so the manual split below runs
            // only on a parse failure. The split uses year, month and day only when the field has
            // exactly five colon-separated parts.
            if (!isEmpty(timer.getTime()) && isEmpty(timer.getSetingDate())) {
                time = parseDate(null, timer.getTime());
                if (time != 0) {
                    txt = describeDay(time);
                }
                if (UiUtils.isEmpty(txt)) {
                    String[] time_arr = timer.getTime().split(":");
                    if (time_arr.length == 5) {
                        sb.append(time_arr[0]);
                        sb.append(UiUtils.getAppString(R.string.year));
                        sb.append(time_arr[1]);
                        sb.append(UiUtils.getAppString(R.string.month));
                        sb.append(time_arr[2]);
                        sb.append(UiUtils.getAppString(R.string.day));
                    }
                } else {
                    sb.append(txt);
                }

                sb.append(formatClockTime(timer, app));
            } else {
                // Reached when the setting date is non-empty, even if the time field is also set.
                // On a parse failure with at least 10 characters, positions 0-4, 5-7 and 8-10 are
                // read as year, month and day, matching a "yyyy-MM-dd" prefix.
                time = parseDate(null, timer.getSetingDate());
                if (time != 0) {
                    txt = describeDay(time);
                }
                if (UiUtils.isEmpty(txt)) {
                    if (timer.getSetingDate().length() >= 10) {
                        String[] time_arr2 = new String[5];
                        time_arr2[0] = timer.getSetingDate().substring(0, 4);
                        time_arr2[1] = timer.getSetingDate().substring(5, 7);
                        time_arr2[2] = timer.getSetingDate().substring(8, 10);
                        sb.append(time_arr2[0]);
                        sb.append(UiUtils.getAppString(R.string.year));
                        sb.append(time_arr2[1]);
                        sb.append(UiUtils.getAppString(R.string.month));
                        sb.append(time_arr2[2]);
                        sb.append(UiUtils.getAppString(R.string.day));
                    }
                } else {
                    sb.append(txt);
                }
                sb.append(formatClockTime(timer, app));
            }
        }


        return sb.toString();
    }

    /**
     * Builds midnight of today, tomorrow and the day after in the default zone and checks
     * half-open ranges. Times in [today, tomorrow) give the today string, times in [tomorrow, day
     * after) give the tomorrow string, and anything else gives "yyyy-MM-dd " with a trailing
     * space. That space keeps the clock text that callers append separate from the date. The
     * result is never empty.
     */
    public static String describeDay(long time){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long beginTime = calendar.getTimeInMillis();
        // Calendar is lenient by default, so day-of-year + 1 on the last day of a year rolls into
        // the next year instead of failing.
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);
        long beginTime2 = calendar.getTimeInMillis();
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);
        long beginTime3 = calendar.getTimeInMillis();
        String txt = "";
        if (beginTime <= time && time < beginTime2) {
            txt = getString2(TelinkLightApplication.getInstance().getApplicationContext(), R.string.today);
        } else if (beginTime2 <= time && time < beginTime3) {
            txt = getString2(TelinkLightApplication.getInstance().getApplicationContext(), R.string.tomorrow);
        } else {
            txt = formatDate("yyyy-MM-dd", time) + " ";
        }
        return txt;
    }

    /**
     * Reads hour and minute from the time field, or else from the setting date, and renders them
     * in the device's 12- or 24-hour style. With five or more colon fields, the time field's
     * fourth and fifth fields are hour and minute; with three or four fields the hour and minute
     * count as 0; otherwise it is "HH:mm".
     */
    public static String formatClockTime(Timer timer, Context context){
        int intHour = 0;
        int intMinute = 0;
        StringBuilder sb = new StringBuilder();
        // The colon-separated time field is used only when the setting date is empty; otherwise
        // the setting date wins. In 24-hour mode the hour and minute are read without any
        // trimming.
        if (!isEmpty(timer.getTime()) && isEmpty(timer.getSetingDate())) {
            String[] time = timer.getTime().split(":");
            if (is24HourFormat(context)) {
                if (time.length > 4) {
                    intHour = Integer.parseInt(time[3]);
                    intMinute = Integer.parseInt(time[4]);
                } else if (time.length <= 2) {
                    intHour = Integer.parseInt(time[0]);
                    intMinute = Integer.parseInt(time[1]);
                }
            } else if (time.length > 4) {
                String hourStr = time[3];
                // In 12-hour mode an hour field of three or more characters has its first two
                // characters dropped before parsing, so only the rest is read as the hour.
                if (hourStr.length() >= 3) {
                    intHour = Integer.parseInt(hourStr.substring(2));
                } else {
                    intHour = Integer.parseInt(time[3]);
                }
                intMinute = Integer.parseInt(time[4]);
            } else if (time.length <= 2) {
                String hourStr = time[0];
                String minuteStr = time[1];
                if (hourStr.length() >= 3) {
                    intHour = Integer.parseInt(hourStr.substring(2));
                } else {
                    intHour = Integer.parseInt(time[0]);
                }

                // A five-character minute field keeps its first two characters and a
                // four-character one keeps its first character; any other length is parsed whole.
                if (minuteStr.length() == 5) {
                    intMinute = Integer.parseInt(minuteStr.substring(0, 2));
                } else if (minuteStr.length() == 4) {
                    intMinute = Integer.parseInt(minuteStr.substring(0, 1));
                } else {
                    intMinute = Integer.parseInt(time[1]);
                }
            }
        } else {
            // The setting date is read by fixed positions of "yyyy-MM-dd HH:mm": hour at 11-13 and
            // minute at 14-16. A string shorter than 10 characters is read as "HH:mm". Missing
            // hour or minute parts default to "0". Example: a date-only "yyyy-MM-dd" gives 00:00,
            // which shows as 12:00 plus the AM string in 12-hour mode.
            String[] sd_time = new String[5];
            String sd = timer.getSetingDate();
            if (sd.length() >= 10) {
                sd_time[0] = sd.substring(0, 4);
                sd_time[1] = sd.substring(5, 7);
                sd_time[2] = sd.substring(8, 10);
                if (sd.length() >= 13) {
                    sd_time[3] = sd.substring(11, 13);
                }
                if (sd.length() >= 16) {
                    sd_time[4] = sd.substring(14, 16);
                } else if (sd.length() >= 15) {
                    // With 15 characters, the minute is the single character at index 14.
                    sd_time[4] = sd.substring(14);
                }
            } else {
                sd_time[3] = sd.substring(0, 2);
                sd_time[4] = sd.substring(3, 5);
            }
            String hour = sd_time[3];
            if (hour == null) {
                hour = "0";
            }
            intHour = Integer.parseInt(hour);
            String minute = sd_time[4];
            if (minute == null) {
                minute = "0";
            }
            intMinute = Integer.parseInt(minute);
        }
        // Converts to a 12-hour clock: 0 becomes 12 AM, 12 stays 12 PM, and 13-23 lose 12 and take
        // PM. Example: 13:05 becomes hour 1, minute 5, PM. The AM/PM strings come from the default
        // locale, and the padding of each number comes from the timer_min_format resource.
        if (!is24HourFormat(context)) {
            String[] ampm = DateFormatSymbols.getInstance().getAmPmStrings();
            String am = ampm[0];
            String pm = ampm[1];
            String slot = am;
            if (intHour >= 12) {
                slot = pm;
                if (intHour > 12) {
                    intHour -= 12;
                }
            } else if (intHour == 0) {
                intHour = 12;
            }
            sb.append(String.format(getAppString(R.string.timer_min_format), intHour));
            sb.append(":");
            sb.append(String.format(getAppString(R.string.timer_min_format), intMinute));
            sb.append(" ");
            sb.append(slot);
        } else {
            sb.append(String.format(getAppString(R.string.timer_min_format), intHour));
            sb.append(":");
            sb.append(String.format(getAppString(R.string.timer_min_format), intMinute));
        }

        return sb.toString();
    }

    /**
     * Only the exact system value "12" selects the 12-hour style; an unset (null) setting or any
     * other value counts as 24-hour.
     */
    public static boolean is24HourFormat(Context context) {
        String value = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
        if (value != null) {
            return !value.equals("12");
        }
        return true;
    }

    /**
     * Uses the time zone of a fresh default Calendar; zones without daylight saving always give
     * false.
     */
    public static boolean isInDaylightTime(Date date) {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        return tz.useDaylightTime() && tz.inDaylightTime(date);
    }

    /**
     * Starts from the high bit 0x80 and ORs one bit per listed day: Sunday (0) sets bit 0, and
     * Monday to Saturday (1-6) set bits 1 to 6. Values outside 0-6 are ignored, and duplicates
     * change nothing. Example: {1, 3, 5} gives 0x80 | 0x02 | 0x08 | 0x20 = 0xAA.
     */
    private static byte weekdayMask(List<Integer> list) {
        byte weekFlag = (byte) 0x80;
        for (int i = 0; i < list.size(); i++) {
            switch (list.get(i)) {
                case 1:
                    weekFlag = (byte) (weekFlag | 0x02);
                    break;
                case 2:
                    weekFlag = (byte) (weekFlag | 0x04);
                    break;
                case 3:
                    weekFlag = (byte) (weekFlag | 0x08);
                    break;
                case 4:
                    weekFlag = (byte) (weekFlag | 0x10);
                    break;
                case 5:
                    weekFlag = (byte) (weekFlag | 0x20);
                    break;
                case 6:
                    weekFlag = (byte) (weekFlag | 0x40);
                    break;
                case 0:
                    weekFlag = (byte) (weekFlag | 0x01);
                    break;
            }
        }
        return weekFlag;
    }

    /**
     * Builds one timer payload and sends it in chunks through sendPackets with command byte -3 and
     * interval 200. The group counter read here is stored back by sendPackets, so consecutive
     * calls normally carry different first bytes in their packets.
     */
    public static void sendTimer(int opcode, Timer timer, int dest) {

        byte[] params;

        byte mode;
        byte yearLow = 0, yearHigh = 0, month = 0, day = 0;
        // sun offset sign and minutes, or hour and minute for clock timers
        byte sunOffsetHour = 0, sunOffsetMin = 0;
        byte index, type, weekFlag;

        int group = TelinkLightApplication.getInstance().getGroupCount();

        // A counter of 0 or at least 255 is replaced by a random value from 1 to 255, then
        // incremented. Example: a stored 7 becomes 8, and a random 255 becomes 256, whose low byte
        // sent by sendPackets is 0.
        if (group == 0 || group >= 255) {
            group = ((int) (Math.random() * 255)) + 1;
        }
        group++;

        index = (byte) timer.getIndex();


        // Scene actions (type "3") get type byte 2; other actions get 1 when their state is "1"
        // and 0 otherwise.
        if (timer.getAction().getType().equals("3")) {
            type = 2;
        } else {
            if (timer.getAction().getState().equals("1")) {//type单灯, 组: 1 开0 关
                type = 1;
            } else {
                type = 0;
            }

        }

        if (timer.getType().equals("1")) {
            weekFlag = weekdayMask(timer.getWeekdays());
        } else {
            weekFlag = 0;
        }

        // Picker types 1, 2 and 3 are sent unchanged as the mode byte, and any other picker type
        // is sent as 0.
        mode = (byte) (timer.getPickerType());
        if (timer.getPickerType() != 1) {
            if (timer.getPickerType() == 2) {
                mode = 2;
            } else if (timer.getPickerType() == 3) {
                mode = 3;
            } else {
                mode = 0;
            }
        }

        // With an empty time field, all date and time bytes stay 0. The year is split
        // little-endian: 2000 = 0x07D0 gives yearLow 0xD0 and yearHigh 0x07.
        if (!isEmpty(timer.getTime())) {
            if (timer.getPickerType() > 1) {
                String[] time = timer.getTime().split(":");
                if (time.length >= 3) {
                    yearLow = (byte) Integer.parseInt(time[0]);
                    yearHigh = (byte) ((Integer.parseInt(time[0]) >> 8) & 0xFF);
                    month = (byte) Integer.parseInt(time[1]);
                    day = (byte) Integer.parseInt(time[2]);
                }

                // For sun-based pickers the last two bytes hold a sign flag (1 for an offset of at
                // least 0, 0 for a negative one) and the absolute offset, cut to its low 8 bits.
                // Example: sunTime "-30" gives 0 and 30.
                int offset = Integer.parseInt(timer.getSunTime());
                sunOffsetHour = offset >= 0 ? (byte) 1 : (byte) 0;
                sunOffsetMin = (byte) Math.abs(offset);
            } else {
                // Clock timers need at least five colon fields; the fourth and fifth go into the
                // same two bytes as hour and minute, and shorter strings leave everything 0.
                String[] time = timer.getTime().split(":");
                if (time.length >= 5) {
                    yearLow = (byte) Integer.parseInt(time[0]);
                    yearHigh = (byte) ((Integer.parseInt(time[0]) >> 8) & 0xFF);
                    month = (byte) Integer.parseInt(time[1]);
                    day = (byte) Integer.parseInt(time[2]);
                    sunOffsetHour = (byte) Integer.parseInt(time[3]);
                    sunOffsetMin = (byte) Integer.parseInt(time[4]);
                }

            }

        }

        int dst;
        // Scene actions send the value as a number. Group actions send the address of the group
        // found by id, or 0 if none is found. Other actions use
        // LightCommandBuilder.parseIntOrDefault. The result is split into a low byte and a high
        // byte.
        if (timer.getAction().getType().equals("3")) {//场景
            dst = Integer.parseInt(timer.getAction().getValue());
        } else if (timer.getAction().getType().equals("2")) {//组播
            Group cutObj = Groups.getGroupById(timer.getAction().getValue());
            if (cutObj != null) {
                dst = cutObj.getGroupAddress();
            } else {
                dst = 0;
            }
        } else {
            dst = LightCommandBuilder.parseIntOrDefault(timer.getAction().getValue());
        }
        byte dst1 = (byte) (dst);
        byte dst2 = (byte) (0xFF & (dst >> 8));
        // The fade time is split into value / 60 and value % 60, so 90 becomes bytes 1 and 30.
        // Each part is cut to a byte.
        int fadingTime = timer.getFadeTime();
        byte m = (byte) (fadingTime / 60);
        byte s = (byte) (fadingTime % 60);
        // The payload is 17 bytes, so sendPackets sends it as three chunks of 6, 6 and 5 bytes.
        params = new byte[]{  0x02, 0x02, (byte) opcode
                , index, type
                , weekFlag
                , mode
                , yearLow, yearHigh
                , month, day, sunOffsetHour, sunOffsetMin
                , dst1, dst2
                , m, s
        };
        sendPackets((byte) -3, 200, group, params, dest);
    }

    /**
     * Sends data as ceil(length / 6) packets of 10 bytes. Each packet holds the group's low byte,
     * the total count, a 1-based packet number and the chunk length, followed by up to 6 data
     * bytes padded with zeros. Example: 17 bytes gives 17 / 6 = 2 plus a remainder of 5, so three
     * packets with lengths 6, 6 and 5; exactly 12 bytes gives two full packets. Empty data sends
     * nothing but still stores the group.
     */
    @SuppressLint("CheckResult")
    public static void sendPackets(byte command, int interval, int group, byte[] data, int dest) {

        byte dataLen;
        byte dst1 = (byte) (group & 0xFF);
        byte[] packets;

        int numSub = data.length % 6;

        int numTo = data.length / 6;
        numTo = numSub > 0 ? numTo + 1 : numTo;
        dataLen = 6;
        for (int i = 1; i <= numTo; i++) {

            byte currentPacket = (byte) i;
            byte TotalPacket = (byte) numTo;
            if (i == numTo && numSub != 0) {//判断是否是最后一包
                dataLen = (byte) numSub;
            } else {
                dataLen = 6;
            }

            packets = new byte[]{ dst1, TotalPacket, currentPacket, dataLen, 0, 0, 0, 0, 0, 0};

            // Reads chunk i-1 from offset (i-1) * 6; a short last chunk copies only numSub bytes,
            // and the rest of the packet stays 0.
            System.arraycopy(data, (i - 1) * 6, packets, 4, dataLen);//第二次循环 第一次传输的是6个

            // packets is reassigned on every pass, so it can't be captured by the anonymous
            // Consumer; this effectively final copy makes each callback send its own chunk.
            byte[] finalPacket = packets;
            // The second argument grows as interval × i (200, 400 and 600 for sendTimer's three
            // packets). Each packet therefore gets a larger value than the one before. The
            // returned subscription is not kept.
            RxTimers.repeatedSequence(1, (long) interval * i, 1).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long m) throws Exception {
                    TelinkLightService.getInstance().sendCommand(command, dest, finalPacket);

                }
            });

        }
        // Runs right after the loop has subscribed, not after the packets go out; the next
        // sendTimer reads this value and increments it.
        TelinkLightApplication.getInstance().setGroupCount(group);
    }

    /**
     * Sends the current local date and time as 7 bytes with command byte -28 and destination -1.
     * The layout is year low byte, year high byte, month, day, hour (0-23), minute and second.
     * Calendar.MONTH counts from 0, so 1 is added to send 1-12.
     */
    public static void syncTime(){
        Calendar calendar = TimerUtils.getCalendar(System.currentTimeMillis());
        int currentYear = calendar.get(Calendar.YEAR);

        byte year1 = (byte) (currentYear & 0xFF);
        byte year2 = (byte) (currentYear >> 8);
        byte month = (byte) (calendar.get(Calendar.MONTH) + 1);
        byte day = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        byte hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte) calendar.get(Calendar.MINUTE);
        byte second = (byte) calendar.get(Calendar.SECOND);

        byte[] time = new byte[]{year1, year2, month, day, hour, minute, second};
        LogHelper.logInfo("timeSet", currentYear + "-" + month + "-" + day + "  " + hour + "-" + minute + "-" + second);
        TelinkLightService.getInstance().sendCommand((byte) -28, -1, time);
    }





    /**
     * Builds the label for a timer's action. Lights ("1") and groups ("2") are looked up by the
     * action value. When ins is false, the state picks a formatted on/off text or a fixed label,
     * and an unknown state gives "". When ins is true, the bare name is used, cut to 10 characters
     * plus an ellipsis. Any other action type gives "".
     */
    public static String describeAction(Timer timer, boolean ins) {

        String action = "";
        if (isEmpty(timer.getAction().getType())) {
            action = getAppString(R.string.no_scene);
            return action;
        }

        switch (timer.getAction().getType()) {
            case "1":
                Light light = Lights.getByLgtId(timer.getAction().getValue());
                if (light != null) {
                    action = light.getLgtName();
                    // The break at the end of this block leaves the outer switch, so the
                    // 10-character cut below applies only when ins is true.
                    if (!ins) {
                        switch (timer.getAction().getState()) {
                            case "1":
                                action = String.format(getAppString(R.string.action_open_auto_light), action);
                                break;
                            case "0":
                                action = String.format(getAppString(R.string.action_close_light), action);
                                break;
                            case "3":
                                action = getAppString(R.string.scheduled_calibration);
                                break;
                            case "123":
                                action = getAppString(R.string.mOffpOff);
                                break;
                            case "124":
                                action = getAppString(R.string.mOffpOn);
                                break;
                            case "125":
                                action = getAppString(R.string.mOnpOff);
                                break;
                            case "126":
                                action = getAppString(R.string.mOnpOn);
                                break;
                            default:
                                action = "";
                                break;
                        }
                        break;
                    }
                    if (action.length() > 10) {
                        action = action.substring(0, 10) + getAppString(R.string.scene_ellipsis);
                    }
                    break;
                } else {
                    // If the referenced light, group or scene no longer exists, the action type on
                    // the timer is set to "". Later calls then return no_scene straight from the
                    // empty-type check.
                    timer.getAction().setType("");
                    action = getAppString(R.string.no_scene);
                    break;
                }
            case "2":
                Group group = Groups.getGroupById(timer.getAction().getValue());
                if (group != null) {
                    action = group.getGrpName();
                    if (!ins) {
                        switch (timer.getAction().getState()) {
                            case "1":
                                action = String.format(getAppString(R.string.action_open_auto_group), action);
                                break;
                            case "0":
                                action = String.format(getAppString(R.string.action_close_group), action);
                                break;
                            case "3":
                                action = getAppString(R.string.scheduled_calibration);
                                break;
                            case "123":
                                action = getAppString(R.string.mOffpOff);
                                break;
                            case "124":
                                action = getAppString(R.string.mOffpOn);
                                break;
                            case "125":
                                action = getAppString(R.string.mOnpOff);
                                break;
                            case "126":
                                action = getAppString(R.string.mOnpOn);
                                break;
                            default:
                                action = "";
                                break;
                        }

                        break;
                    }
                    if (action.length() > 10) {
                        action = action.substring(0, 10) + getAppString(R.string.scene_ellipsis);
                    }
                    break;
                } else {
                    timer.getAction().setType("");
                    action = getAppString(R.string.no_scene);
                    break;
                }
            // Scene labels are formatted the same way whatever ins is, and they are not shortened.
            case "3":
                Scene scene = Scenes.findSceneById(timer.getAction().getValue());
                if (scene != null) {
                    action = String.format(getAppString(R.string.action_scene_load), scene.getScnName());
                    break;
                } else {
                    timer.getAction().setType("");
                    action = getAppString(R.string.no_scene);
                    break;
                }
        }

        return action;
    }

    /**
     * Produces the day part for describeTime. Weekly timers get a weekend, workday or everyday
     * label, or else the day names in sorted order. One-off timers use the setting date when the
     * time field is empty, and the time field otherwise.
     */
    public static String describeWeekdays(Timer timer) {
        StringBuilder sb = new StringBuilder();
        List<Integer> list = timer.getWeekdays();
        TelinkLightApplication app = TelinkLightApplication.getInstance();
        if (timer.getType().equals("1")) {
            Collections.sort(list);
            switch (list.size()) {
                case 2:
                    // This case is entered only when the size is 2, so only membership is checked;
                    // the fall-through into cases 5 and 7 and then default works as in
                    // describeDate.
                    if (list.contains(6) && list.contains(0)) {
                        sb.append(getString2(app, R.string.weekend));
                        break;
                    }
                case 5:
                    if (list.size() == 5 && !list.contains(6) && !list.contains(0)) {
                        sb.append(getString2(app, R.string.workday));
                        break;
                    }
                case 7:
                    if (list.size() == 7) {
                        sb.append(getString2(app, R.string.everyday));
                        break;
                    }
                default:
                    for (Integer week : timer.getWeekdays()) {
                        switch (week) {
                            case 0:
                                sb.append(getString2(app, R.string.sun));
                                break;
                            case 1:
                                sb.append(getString2(app, R.string.mon));
                                break;
                            case 2:
                                sb.append(getString2(app, R.string.tue));
                                break;
                            case 3:
                                sb.append(getString2(app, R.string.wen));
                                break;
                            case 4:
                                sb.append(getString2(app, R.string.thu));
                                break;
                            case 5:
                                sb.append(getString2(app, R.string.fri));
                                break;
                            case 6:
                                sb.append(getString2(app, R.string.sat));
                                break;
                        }
                    }
            }
        } else {
            long time = 0;
            String txt = "";
            if (isEmpty(timer.getTime()) && !isEmpty(timer.getSetingDate())) {
                // Sun-based pickers (type above 1) store only a date; clock pickers also store the
                // hour and minute, so the pattern is chosen to match.
                time = timer.getPickerType() > 1 ? parseDate("yyyy-MM-dd", timer.getSetingDate()) : parseDate("yyyy-MM-dd HH:mm", timer.getSetingDate());
            } else {
                // DateFormat.parse(String) reads from the start and may leave trailing text
                // unread, so "yyyy:MM:dd" also takes the date from a five-field "yyyy:MM:dd:HH:mm"
                // time.
                time = timer.getPickerType() > 1 ? parseDate("yyyy:MM:dd", timer.getTime()) : parseDate("yyyy:MM:dd:HH:mm", timer.getTime());
            }
            if (time != 0) {
                txt = describeDay(time);
            }
            // This runs only when parsing gave 0. If the time field has no colons (for example it
            // is empty), the split yields one part and nothing is appended, so the result is "".
            if (UiUtils.isEmpty(txt)) {
                String[] time_arr = timer.getTime().split(":");
                if (time_arr.length >= 3) {
                    sb.append(time_arr[0]);
                    sb.append(UiUtils.getAppString(R.string.year));
                    sb.append(time_arr[1]);
                    sb.append(UiUtils.getAppString(R.string.month));
                    sb.append(time_arr[2]);
                    sb.append(UiUtils.getAppString(R.string.day));
                }
            } else {
                sb.append(txt);
            }
        }
        return sb.toString();
    }

    /**
     * Picker type 1 shows the clock time from formatClockTime. Types 2 and 3 show the sunrise or
     * sunset label followed by the offset: " +n" when positive, nothing when 0, and " -n" when
     * negative, since the minus comes from the number itself. Example: type 3 with -15 gives the
     * sunset label + " -15". Other picker types give "".
     */
    public static String describeSunOffset(Timer timer) {

        StringBuilder sb = new StringBuilder();
        // sunTime is parsed for every picker type, including 1, so it must always hold an integer
        // or Integer.parseInt throws NumberFormatException.
        int hour = Integer.parseInt(timer.getSunTime());
        if (timer.getPickerType() == 1) {
            sb.append(formatClockTime(timer, TelinkLightApplication.getInstance()));
        } else if (timer.getPickerType() == 2) {
            if (hour > 0) {
                sb.append(getAppString(R.string.nlc_sunrise));
                sb.append(" +");
                sb.append(hour);
            } else if (hour == 0) {
                sb.append(getAppString(R.string.nlc_sunrise));
            } else {
                sb.append(getAppString(R.string.nlc_sunrise));
                sb.append(" ");
                sb.append(hour);
            }
        } else if (timer.getPickerType() == 3) {
            if (hour > 0) {
                sb.append(getAppString(R.string.nlc_sunset));
                sb.append(" +");
                sb.append(hour);
            } else if (hour == 0) {
                sb.append(getAppString(R.string.nlc_sunset));
            } else {
                sb.append(getAppString(R.string.nlc_sunset));
                sb.append(" ");
                sb.append(hour);
            }
        }


        return sb.toString();
    }
}
