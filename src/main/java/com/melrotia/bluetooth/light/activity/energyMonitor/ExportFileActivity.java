/*
 * Builds a CSV energy report of lighting records for one zone over a chosen date range, then
 * offers to share the file. loadData derives the current zone code from the current Pin. A worker
 * thread then reads all CardPinData records, collects the zone codes and that zone's dates, and
 * fills the zone, building-type and date-label arrays that the bottom-sheet pickers show. Picker
 * choices in onClick set the zone, the building type and a start/end position pair, and these fix
 * startIndex and endIndex in the date-ordered record list. The export button checks the inputs,
 * and writeCsv writes the rows on a worker thread, which reports back through ExportHandler
 * messages that close the loading dialog, fill date labels or show the saved path.
 */
package com.melrotia.bluetooth.light.activity.energyMonitor;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import dao.DaoSession;

import com.Xone.bluetooth.light.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.base.BaseActivity;
import com.melrotia.bluetooth.light.greendao.CardPinDataDao;
import com.melrotia.bluetooth.light.model.CardPinData;
import com.melrotia.bluetooth.light.model.Group;
import com.melrotia.bluetooth.light.model.Groups;
import com.melrotia.bluetooth.light.model.Light;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pin;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.util.EncryptUtils;
import app.util.LogHelper;
import app.util.PinFileImporter;
import app.util.UiUtils;

/**
 * Acts as its own click listener: initListeners registers this activity for every clickable view,
 * and onClick dispatches on the view id.
 */
public class ExportFileActivity extends BaseActivity {
    private TextView checkCodeNameView;
    private TextView buildingTypeView;
    private TextView startTimeView;
    private TextView endTimeView;
    private EditText areaInput;
    private Button exportButton;
    private BottomSheetDialog bottomDialog;
    private TextView cancelButton;
    private TextView finishButton;

    private NumberPickerView codeNamePicker; //Value: 0
    private NumberPickerView buildingTypePicker; //Value: 1
    private NumberPickerView startTimePicker; //Value: 2
    private NumberPickerView endTimePicker; //Value: 3

    /**
     * Is -1 until a picker is opened; values 0 to 3 match the picker fields above and choose which
     * branch of the finish handler applies the choice.
     */
    private int pickerMode = -1;
    private DaoSession daoSession;
    /**
     * Holds the records of every zone in ascending Date order; startIndex and endIndex index into
     * this list, while writeCsv filters rows by pinCode.
     */
    private List<CardPinData> cardPinDataList;
    /**
     * Holds day millis, parsed from the first ten characters of each record time of the current
     * zone; dateLabels is built from it entry for entry, so startPosition and endPosition index
     * both.
     */
    private List<Long> dateList;
    /**
     * Zone codes of all records, one of each, in first-seen order; this order fixes the order of
     * zoneNames.
     */
    private List<String> pinCodeList;
    /**
     * Maps each zone code to its display name, built by PinFileImporter.buildPinNameMap.
     */
    private Map<String, String> pinCodeMap;

    private Pin currentPin;
    private List<Pin> pins;
    /**
     * Zone code of the current pin: "GJ" plus the first ten characters of EncryptUtils.encrypt
     * over a fixed prefix and the pin data; only records with this code are exported.
     */
    private String pinCode;
    /**
     * First and last record indexes of the chosen day range in cardPinDataList; both fall back to
     * 0 when no record matches the day.
     */
    private int startIndex = 0;
    private int endIndex = 0;
    /**
     * Starts at 100 so that the export check (at most 90 days) fails until computeDayCount has
     * both positions to work from.
     */
    private int dayCount = 100;
    /**
     * Positions of the chosen start and end dates in dateLabels and dateList; -1 means not chosen
     * yet.
     */
    private int startPosition = -1;
    private int endPosition = -1;

    /**
     * Day millis parsed from the start and end labels in the finish handler; used only to check
     * that the start is not after the end.
     */
    private long startTimestamp;
    private long endTimestamp;

    private String manufacturer;
    private String buildingType;
    private String checkCodeName;
    private String interval; //Energy Data Reporting Interval，15-min
    /**
     * Business hours formatted as "hh:mm a" from the launch extras; written to the CSV header and
     * compared with each record's time of day.
     */
    private String startTimeLabel, endTimeLabel;

    private String company;
    /**
     * Picker contents; while one is null the matching picker shows a toast instead of opening.
     */
    private String[] zoneNames = null;
    private String[] buildingTypeNames = null;
    private String[] dateLabels = null;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds the
     * activity, so the messages posted by worker threads are handled there.
     */
    private ExportHandler uiHandler = new ExportHandler(this);
    private Light currentLight = null;

    /**
     * Formats record Dates as days so findStartIndex and findEndIndex can compare them with the
     * label text.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Does the UI work for messages sent by worker threads; it holds the activity weakly so a
     * pending message does not keep a closed screen in memory, and it drops the message once the
     * activity is gone.
     */
    private static class ExportHandler extends Handler {
        WeakReference<ExportFileActivity> activityRef;

        ExportHandler(ExportFileActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            ExportFileActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                // Sent after the picker arrays have been rebuilt; it only closes the loading
                // dialog.
                case STEP_FILTER:
                    activity.dismissLoadingDialog();
                    break;
                // Sent by writeCsv with the file path in obj; the confirm button closes the dialog
                // and shares that file.
                case STEP_FINAL:
                    activity.dismissLoadingDialog();
                        final String path = String.valueOf(msg.obj);
                        activity.showOptionDialog(UiUtils.getAppString(R.string.prompt),
                            UiUtils.getAppString(R.string.file_path_tips) + path
                                   + "\n" + UiUtils.getAppString(R.string.share_file),
                                    UiUtils.getAppString(R.string.cancel),
                                    UiUtils.getAppString(R.string.confirm),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            activity.dismissAlertDialog();
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            activity.dismissAlertDialog();
                                            activity.shareFile(path);
                                        }
                                    });
                        break;
                // Sent by selectZone with the default start and end positions in arg1 and arg2.
                case STEP_PREPARING:
                    activity.startTimeView.setText(activity.dateLabels[msg.arg1]);
                    activity.endTimeView.setText(activity.dateLabels[msg.arg2]);
                    // The empty string makes both finders read the view text set just above, so
                    // the labels must be set first.
                    activity.startIndex = activity.findStartIndex("");
                    activity.endIndex = activity.findEndIndex("");
                    break;
            }
        }
    }

    /**
     * Message codes that ExportHandler switches on.
     */
    private static final int STEP_FILTER = 1;
    private static final int STEP_FINAL = 2;
    private static final int STEP_PREPARING = 3;

    /**
     * Writes the file on a new thread to keep file I/O off the UI thread; the header values are
     * read from fields that the export button set.
     */
    private void startExport(final int startIndex, final int endIndex, final String devMac, final String systemKw, final String area) {

        new Thread() {
            @Override
            public void run() {
                super.run();
                long time = System.currentTimeMillis();
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                String timeStr = format.format(time);
                File rootDir = Environment.getExternalStorageDirectory();
                // The file goes to the Downloads folder of external storage and is named from the
                // current time and the zone name, as in <yyyyMMddHHmmss>.<zone>.csv.
                String absPath = rootDir.getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS;
                File file = new File(absPath, timeStr + "." + checkCodeName + ".csv");
                // By argument order, manufacturer (the app name) fills the product parameter and
                // company fills the manufacturer row.
                writeCsv(file, company, buildingType, manufacturer, checkCodeName, devMac, systemKw, interval, startTimeLabel, endTimeLabel,
                        startIndex, endIndex, area);
            }
        }.start();
    }

    /**
     * Writes a block of key,value header rows, a column header row, and one row for each record
     * from startIndex to endIndex inclusive that belongs to pinCode; startTime and endTime are
     * business hours, not the date range.
     */
    private void writeCsv(File file, String company, String buildingType, String product, String zone,
                          String mac, String systemKw, String interval,
                          String startTime, String endTime, int startIndex, int endIndex, String area) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // The text is encoded in the GBK charset.
            OutputStreamWriter osw = new OutputStreamWriter(fos, "GBK");
            BufferedWriter bw = new BufferedWriter(osw);
            bw.write("NLC System Manufacturer" + "," + company);
            bw.newLine();

            bw.write("NLC System Product Name / Model" + "," + product);
            bw.newLine();

            bw.write("Building / Business Type" + "," + buildingType);
            bw.newLine();

            bw.write("Energy Data Reporting Interval" + "," + interval);
            bw.newLine();

            bw.write("Zone ID / Name" + "," + zone);
            bw.newLine();

            bw.write("MAC:" + "," + mac);
            bw.newLine();

            bw.write("Estimated Savings" + "," + "Post-retrofit");
            bw.newLine();

            bw.write("System kW" + "," + systemKw);
            bw.newLine();

            bw.write("Business Hours(Start)" + "," + startTime);
            bw.newLine();

            bw.write("Business Hours(End)" + "," + endTime);
            bw.newLine();

            bw.write("Gross Sq.Ft" + "," + area);
            bw.newLine();

            bw.write("Energy Data Reporting Timestamp" + "," + "Luminaire ID" + "," + "Luminaire Name" +
                    "," + "GroupID" + "," + "Occupancy Sensor(Y/N)" + "," + "Daylight Harvesting(Y/N)" + "," +
                    "Maximum Rated Power without Controls" + "," + "Power by calculation" + "," +
                    "Light output % " + "," + "High-End Trim % " + "," +
                    "Max kWh in time period(kWh)" + "," + "kWh in Time Period(kWh)");
            bw.newLine();
            // Because records are in date order and the indexes come from findStartIndex and
            // findEndIndex, this inclusive range runs from the first record of the start day to
            // the last record of the end day.
            for (int i = startIndex; i < endIndex+1; i++) {
                if (cardPinDataList.size() > 0) {
                    // Only records of the exported zone get a row.
                    if (!cardPinDataList.get(i).getPinCode().equals(pinCode)) {
                        continue;
                    }
                    // These defaults stay in place when the record's light is not found in Lights.
                    String occupancy = "N", daylight = "Y";

                    String address = cardPinDataList.get(i).getLgtId();
                    String luminaryName = "";
                    String groupName = "";
                    // A record whose light is not in Lights still gets a row, with an empty name
                    // and group and zero power.
                    Light light = Lights.getByLgtId(address);
                    if (light != null) {
                        // Lights of type "163" are left out of the report.
                        if(light.getType().equals("163")) {
                            continue;
                        }
                        luminaryName = light.getLgtName();
                        daylight = light.isInfraredEnable() ? "Y" : "N";
                        occupancy = light.isAutoEnable() ? "Y" : "N";
                        List<Group> groupList = Groups.getGroups();
                        StringBuilder stringBuilder = new StringBuilder();
                        // Collects, as names joined by "+", every group whose light list contains
                        // this address, except the group with ID "32767".
                        for (Group group : groupList) {
                            List<Light> lights = group.getLights();
                            for (int j = 0; j < lights.size(); j++) {
                                if (lights.get(j).getLgtID().equals(address)) {
                                    if(!group.getGrpID().equals("32767")){
                                        stringBuilder.append(group.getGrpName()).append("+");
                                    }
                                }
                            }
                        }
                        groupName = stringBuilder.toString();
                    }

                    // strip trailing "+" separators
                    int index = groupName.length() - 1;
                    // Example: for "A+B+", index 3 finds "+" and cuts the text to "A+B", then
                    // index 2 finds "B" and stops; an empty string skips the loop.
                    while (index >= 0) {
                        String str=groupName.substring(index);
                        if (str.equals("+")) {
                            groupName=groupName.substring(0, index);
                            index--;
                        } else {
                            break;
                        }
                    }

                    int brightness = cardPinDataList.get(i).getBrightness();
                    // Repeats the same lookup into the field, and the type check repeats the
                    // earlier skip.
                    currentLight = Lights.getByLgtId(address);
                    long currentMillis = 0, startMillis = 0, endMillis = 0;
                    try {
                        // Parses the record's time from character 11 on, then the business hours;
                        // any value not yet parsed when a ParseException is thrown stays 0.
                        currentMillis = PinFileImporter.parseDateMillis(cardPinDataList.get(i).getTime().substring(11), 4);
                        startMillis = new SimpleDateFormat("hh:mm a").parse(startTime).getTime();
                        endMillis = new SimpleDateFormat("hh:mm a").parse(endTime).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    int power = 0;
                    int maxBrightness = 0;
                    if(currentLight != null) {
                        if(currentLight.getType().equals("163"))
                            continue;
                        power = currentLight.getRatedPower();
                        // A light at brightness 0 counts as drawing nothing only outside business
                        // hours; inside them, or when lit, the row reports the full rated power.
                        if (brightness == 0) {
                            if (currentMillis > endMillis || currentMillis < startMillis) {
                                power = 0;
                            }
                        }
                        maxBrightness = currentLight.getMaxBrightness();
                    }
                    String timestamp = cardPinDataList.get(i).getTime();
                    bw.write(timestamp);
                    bw.write("," + address);
                    bw.write("," + luminaryName);
                    bw.write("," + groupName);
                    bw.write("," + daylight);
                    bw.write("," + occupancy);
                    bw.write("," + power);
                    // power * maxBrightness is an int product before the float division; for
                    // example, rated 40 W, max 80 and brightness 50 give 40*80/100*50/100 = 16.0.
                    bw.write("," + (power * maxBrightness / 100.0f * brightness / 100.0f));
                    bw.write("," + brightness);
                    bw.write("," + maxBrightness);
                    // Converts watts over one 15-minute interval to kWh: 40 W gives 40/4000 =
                    // 0.010000 as the maximum, and at max 80 and brightness 50 gives
                    // 40*0.8*0.5/4/1000 = 0.004000.
                    bw.write("," + formatDecimal((float) power / 4000.0f, 6));
                    bw.write("," + formatDecimal((float) power * ((float)maxBrightness / 100.0f) * (((float)brightness / 100.0f)) / 4.0f / 1000.0f, 6));
                    bw.newLine();
                }
            }
            // Flushes and closes the writer chain before reporting, so the file is complete by the
            // time the share dialog offers it.
            bw.flush();
            bw.close();
            osw.close();
            fos.close();
            Message msg = new Message();
            msg.what = STEP_FINAL;
            msg.obj = file.getPath();
            uiHandler.sendMessage(msg);
        } catch (IOException e) {
            e.printStackTrace();
            dismissLoadingDialog();
            runOnUiThread(() -> showToastResId(R.string.save_failed));
        }
    }

    /**
     * Adds the day of each record of the current zone to dateList, skipping any that fail to
     * parse, then appends PinFileImporter.sortDistinctTimes of the list and rebuilds the picker
     * arrays through refreshData; nothing is rebuilt when the zone has no records.
     */
    private void collectDates() {
        for (int i = 0; i < cardPinDataList.size(); i++) {
            if (cardPinDataList.get(i).getPinCode().equals(pinCode)) {
                String dateStr = cardPinDataList.get(i).getTime();
                long dateMillis = 0;
                try {
                    dateMillis = PinFileImporter.parseDateMillis(dateStr.substring(0, 10), 2);
                    dateList.add(dateMillis);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        if (dateList.size() > 0) {
            dateList.addAll(PinFileImporter.sortDistinctTimes(dateList));
            refreshData();
        }
    }

    /**
     * Runs on the loading thread: gathers every record's zone code, keeps one of each in
     * first-seen order through a LinkedHashSet, builds the code-to-name map and then collects the
     * current zone's dates.
     */
    private void loadPinCodes() {
        for (int i = 0; i < cardPinDataList.size(); i++) {
            pinCodeList.add(cardPinDataList.get(i).getPinCode());
        }
        if (pinCodeList.size() > 0) {
            List<String> list = new ArrayList<>(pinCodeList);
            pinCodeList.clear();
            Set<String> set = new LinkedHashSet<>(list);
            pinCodeList = new ArrayList<>(set);
            pinCodeMap = PinFileImporter.buildPinNameMap(pinCodeList);
            collectDates();
        }
    }

    /**
     * Scans from the end for the last record whose Date, formatted as yyyy-MM-dd, equals time, or
     * the end view's text when time is null or empty, and returns 0 if none matches; records of
     * every zone are searched.
     */
    private int findEndIndex(String time) {
        int index = 0;
        if (time == null || time.equals("")) {
            time = endTimeView.getText().toString();
        }
        for (int i = cardPinDataList.size() - 1; i >= 0; i--) {
            String temp = dateFormat.format(cardPinDataList.get(i).getDate());
            if (temp.equals(time)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Example: with dates one day apart, positions 0 and 89 give 89. With no dates, or with either
     * position at -1, the previous dayCount is returned unchanged.
     */
    private int computeDayCount(final int startPosition, final int endPosition) {
        if (dateList.size() > 0 && startPosition != -1 && endPosition != -1) {
            long startTime = dateList.get(startPosition);
            long endTime = dateList.get(endPosition);
            // Whole days between the two dates, truncated. 86,400,000 still fits in an int.
            long num_date = 1000 * 60 * 60 * 24;
            dayCount = (int) ((endTime - startTime) / num_date);
        }
        return dayCount;
    }

    /**
     * Counterpart of findEndIndex: it returns the first record of the day, defaults to the start
     * view's text and returns 0 when nothing matches.
     */
    private int findStartIndex(String time) {
        int index = 0;
        if (time == null || time.equals("")) {
            time = startTimeView.getText().toString();
        }
        for (int i = 0; i < cardPinDataList.size(); i++) {
            String temp = dateFormat.format(cardPinDataList.get(i).getDate());
            if (temp.equals(time)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Recomputes the zone code of currentPin the same way loadData does and reports whether any
     * record carries it; the local pinCode leaves the field untouched.
     */
    private boolean hasZoneData() {
        LogHelper.logInfo("dev--export-MeshName",currentPin.getData());
        String encrypt = EncryptUtils.encrypt("PIN_SALT_PLACEHOLDER" + currentPin.getData());
        String pinCode = "";
        if (encrypt!=null) {
            pinCode = "GJ".concat(encrypt.substring(0, 10));
        }
        for (int j = 0; j < cardPinDataList.size(); j++) {
            if (cardPinDataList.get(j).getPinCode().equals(pinCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the loading dialog, then chains building types, date labels and zone names in that
     * order; buildZoneNames sends STEP_FILTER to close the dialog.
     */
    private void refreshData() {
        showLoadingDialog();
        buildBuildingTypes();
    }

    /**
     * Reads all records on a worker thread, ordered by Date and distinct; an empty result shows a
     * no-data dialog instead of building the pickers.
     */
    private void loadCardPinData() {
        showLoadingDialogWithMessage(UiUtils.getAppString(R.string.reading_tips));
        new Thread(new Runnable() {
            @Override
            public void run() {
                daoSession = TelinkLightApplication.getInstance().getPinLampSession();
                cardPinDataList = daoSession.queryBuilder(CardPinData.class).orderAsc(CardPinDataDao.Properties.Date).distinct().list();
                if (cardPinDataList.size() > 0) {
                    loadPinCodes();
                } else {
                    // The dialog is shown on the main thread; this worker thread then ends.
                    runOnUiThread(() -> {
                    dismissLoadingDialog();
                    showOptionDialog(UiUtils.getAppString(R.string.prompt),
                            UiUtils.getAppString(R.string.no_data),
                            null,
                            UiUtils.getAppString(R.string.confirm),
                            null,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismissAlertDialog();
                                }
                            });
                    });
                }
            }
        }).start();
    }

    /**
     * A fixed list of building types from string resources; the chosen text is written unchanged
     * into the CSV header.
     */
    private void buildBuildingTypes() {

        buildingTypeNames = new String[]{UiUtils.getAppString(R.string.automotive_facility),
                UiUtils.getAppString(R.string.convention_cente),
                UiUtils.getAppString(R.string.courthouse),
                UiUtils.getAppString(R.string.leisure),
                UiUtils.getAppString(R.string.food),
                UiUtils.getAppString(R.string.family),
                UiUtils.getAppString(R.string.dormitory),
                UiUtils.getAppString(R.string.exercise_center),
                UiUtils.getAppString(R.string.fire_station),
                UiUtils.getAppString(R.string.gymnasium),
                UiUtils.getAppString(R.string.health_care),
                UiUtils.getAppString(R.string.hospital),
                UiUtils.getAppString(R.string.hotel),
                UiUtils.getAppString(R.string.library),
                UiUtils.getAppString(R.string.facility),
                UiUtils.getAppString(R.string.motel),
                UiUtils.getAppString(R.string.motion),
                UiUtils.getAppString(R.string.multifamily),
                UiUtils.getAppString(R.string.museum),
                UiUtils.getAppString(R.string.office),
                UiUtils.getAppString(R.string.parking),
                UiUtils.getAppString(R.string.penitentiary),
                UiUtils.getAppString(R.string.arts_theate),
                UiUtils.getAppString(R.string.police_station),
                UiUtils.getAppString(R.string.post_office),
                UiUtils.getAppString(R.string.retail),
                UiUtils.getAppString(R.string.religious_building),
                UiUtils.getAppString(R.string.school),
                UiUtils.getAppString(R.string.sports),
                UiUtils.getAppString(R.string.town_hall),
                UiUtils.getAppString(R.string.transportation),
                UiUtils.getAppString(R.string.warehouse),
                UiUtils.getAppString(R.string.workshop)
        };
        buildDateLabels();
    }

    /**
     * Builds one yyyy-MM-dd label for each dateList entry at the same index; the labels are left
     * as they were when dateList is empty.
     */
    private void buildDateLabels() {
        if (dateList.size() > 0) {
            dateLabels = new String[dateList.size()];
            String displayDate = null;
            for (int i = 0; i < dateList.size(); i++) {
                long date = dateList.get(i);
                Format formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                displayDate = formatter.format(date);
                dateLabels[i] = displayDate;
            }
            if (dateLabels[0] == null) {
                dateLabels = null;
            }
        }
        buildZoneNames();
    }

    /**
     * zoneNames is sized by the map and follows pinCodeList order, with names taken from
     * pinCodeMap; STEP_FILTER, which closes the loading dialog, is sent only when both the list
     * and the map are non-empty.
     */
    private void buildZoneNames() {
        if (pinCodeList.size() > 0 && pinCodeMap.size() > 0) {
            zoneNames = new String[pinCodeMap.size()];
            for (int i = 0; i < pinCodeMap.size(); i++) {
                String pinCode = pinCodeList.get(i);
                String pinCodeName = pinCodeMap.get(pinCode);
                zoneNames[i] = pinCodeName;
            }
            if (zoneNames[0] == null)
                zoneNames = null;
            Message msg = new Message();
            msg.what = STEP_FILTER;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * On a worker thread, finds the zone code named zoneName and then the pin whose derived code
     * equals it, makes that pin current and rebuilds its dates; it then presets the range to at
     * most the first 90 labels and posts it as STEP_PREPARING.
     */
    private void selectZone(String zoneName) {
        showLoadingDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < pinCodeList.size(); i++) {
                    if (zoneName.equals(pinCodeMap.get(pinCodeList.get(i)))) {
                        for (int j = 0; j < pins.size(); j++) {
                            String encrypt = EncryptUtils.encrypt("PIN_SALT_PLACEHOLDER" + pins.get(j).getData());
                            if (encrypt!=null) {
                                String currPinCode = "GJ".concat(encrypt.substring(0, 10));
                                if (pinCodeList.get(i).equals(currPinCode)) {
                                    currentPin = pins.get(j);
                                    pinCode = currPinCode;
                                    // Clears dateList first so only the new zone's days remain
                                    // before collectDates runs.
                                    dateList.clear();
                                    collectDates();
                                }
                            }
                        }
                    }
                }
                if (hasZoneData()) {
                    if (dateLabels != null) {
                        // Example: 30 labels give positions 0 to 29; 200 labels give 0 to 89.
                        if (dateLabels.length > 0 && dateLabels.length <= 90) {
                            startPosition = 0;
                            endPosition = dateLabels.length - 1;
                        } else if (dateLabels.length > 90) {
                            startPosition = 0;
                            endPosition = 89;
                        }
                        Message msg = new Message();
                        msg.what = STEP_PREPARING;
                        msg.arg1 = startPosition;
                        msg.arg2 = endPosition;
                        uiHandler.sendMessage(msg);
                    }
                    dismissLoadingDialog();
                } else {
                    dismissLoadingDialog();
                    showToastMessage(UiUtils.getAppString(R.string.no_zones));
                }
            }
        }).start();
    }

    /**
     * Starts this screen; the two extras are business hours, which loadData parses with
     * PinFileImporter.parseDateMillis.
     */
    public static void launch(BaseActivity activity, String startWorkTime, String endWorkTime) {
        Intent intent = new Intent(activity, ExportFileActivity.class);
        intent.putExtra("startWorkTime", startWorkTime);
        intent.putExtra("endWorkTime", endWorkTime);
        activity.startActivity(intent);
    }

    /**
     * Shares the CSV through a FileProvider URI whose authority is the package name plus
     * ".fileProvider"; the read flag lets the receiving app open it.
     */
    private void shareFile(String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/csv");
        Uri uri = FileProvider.getUriForFile(this, TelinkLightApplication.getInstance().getPackageName() + ".fileProvider", new File(path));
        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, ""));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_export_file;
    }

    /**
     * Sets the current zone code and the business-hour labels and creates the shared collections
     * before starting the record load that uses them; if parsing fails, the hours stay at 0 millis
     * before formatting.
     */
    @Override
    public void loadData() {
        super.loadData();
        currentPin = Pins.getInstance().getCurrentPin();
        LogHelper.logInfo("dev--export-MeshName111",currentPin.getData());
        String encrypt = EncryptUtils.encrypt("PIN_SALT_PLACEHOLDER" + currentPin.getData());
        if (encrypt!=null) {
            pinCode = "GJ".concat(encrypt.substring(0, 10));
        }

        long startMillis = 0, endMillis = 0;
        String strStartWorkTime = getIntent().getStringExtra("startWorkTime");
        String strEndWorkTime = getIntent().getStringExtra("endWorkTime");
        try {
            startMillis = PinFileImporter.parseDateMillis(strStartWorkTime, 4);
            endMillis = PinFileImporter.parseDateMillis(strEndWorkTime, 4);
        } catch (ParseException e) {
            e.printStackTrace();
        }

       // Uses the same "hh:mm a" pattern that writeCsv uses to parse these labels back.
       Format formatter = new SimpleDateFormat("hh:mm a");
        startTimeLabel = formatter.format(startMillis);
        endTimeLabel = formatter.format(endMillis);

        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        pins = Pins.getInstance().getPins();

        company = UiUtils.getAppString(R.string.company);
        cardPinDataList = new ArrayList<>();
        dateList = new ArrayList<>();
        pinCodeList = new ArrayList<>();
        pinCodeMap = new HashMap<>();

        loadCardPinData();
    }

    @Override
    public void initListeners() {
        super.initListeners();
        checkCodeNameView.setOnClickListener(this);
        buildingTypeView.setOnClickListener(this);
        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
    }

    /**
     * The bottom sheet holds all four pickers; onClick shows one of them, hides the others and
     * then opens the sheet.
     */
    @Override
    public void initViews() {
        addButton.setVisibility(View.GONE);
        titleTextView.setText(R.string.export_file);

        checkCodeNameView = findViewById(R.id.tv_checkCodeName);
        buildingTypeView = findViewById(R.id.tv_buildingType);
        startTimeView = findViewById(R.id.tv_startTime);
        endTimeView = findViewById(R.id.tv_endTime);
        areaInput = findViewById(R.id.et_area);
        exportButton = findViewById(R.id.btn_export);

        bottomDialog = new BottomSheetDialog(this);
        bottomDialog.setCanceledOnTouchOutside(true);
        bottomDialog.setContentView(R.layout.layout_bottom_dialog);
        cancelButton=bottomDialog.findViewById(R.id.tv_cancel);
        finishButton=bottomDialog.findViewById(R.id.tv_finish);
        codeNamePicker = bottomDialog.findViewById(R.id.np_codeNames);
        buildingTypePicker = bottomDialog.findViewById(R.id.np_codeTypes);
        startTimePicker = bottomDialog.findViewById(R.id.np_codeStartTimes);
        endTimePicker = bottomDialog.findViewById(R.id.np_codeEndTimes);
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, which is then rounded half-up to pos
     * places; for example, 0.01f is just below 0.01 and gives "0.010000" at 6 places.
     */
    public String formatDecimal(double val, int pos) {
        BigDecimal bigDecimal = new BigDecimal(val);
        return bigDecimal.setScale(pos, BigDecimal.ROUND_HALF_UP).toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                if (bottomDialog!=null&&bottomDialog.isShowing()) {
                    bottomDialog.dismiss();
                }
                break;
            case R.id.tv_finish:
                if (bottomDialog!=null&&bottomDialog.isShowing()) {
                    bottomDialog.dismiss();
                }
                if (pickerMode == 0) {

                    // Pickers run from 1, so value - 1 is the index into the array shown.
                    int index = codeNamePicker.getValue() - 1;
                    if (zoneNames != null) {
                        checkCodeNameView.setText(String.valueOf(zoneNames[index]));
                        String zoneName = checkCodeNameView.getText().toString();
                        // A zone change goes through selectZone, which also resets the date range.
                        selectZone(zoneName);
                    }
                } else if (pickerMode == 1) {

                    int index = buildingTypePicker.getValue() - 1;
                    buildingTypeView.setText(String.valueOf(buildingTypeNames[index]));
                } else if (pickerMode == 2) {

                    int index = startTimePicker.getValue() - 1;
                    if (dateLabels != null && dateLabels.length > 0) {
                        try {
                            startTimestamp = PinFileImporter.parseDateMillis(String.valueOf(dateLabels[index]), 2);
                            endTimestamp = PinFileImporter.parseDateMillis(endTimeView.getText().toString(), 2);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Accept the start only if no end is set (0) or the shown end is not earlier.
                        if (endTimestamp == 0 || endTimestamp - startTimestamp >= 0) {
                            startIndex = findStartIndex(String.valueOf(dateLabels[index]));
                            startPosition = index;
                            startTimeView.setText(String.valueOf(dateLabels[index]));
                            // Once a start is accepted, the end moves so that at most 90 labels
                            // are covered: with 200 labels, start index 50 gives end 139, and
                            // start 150 gives end 199.
                            if (dateLabels.length <= 90)
                                endPosition = dateLabels.length - 1;
                            else if (dateLabels.length - index <= 90)
                                endPosition = dateLabels.length - 1;
                            else
                                endPosition = index + 89;
                            // endIndex is then looked up from the end text just set.
                            endTimeView.setText(dateLabels[endPosition]);
                            endIndex = findEndIndex("");
                        } else {
                            showToastMessage(UiUtils.getAppString(R.string.start_time_tips));
                        }
                    }
                } else if (pickerMode == 3) {

                    int index = endTimePicker.getValue() - 1;
                    if (dateLabels != null) {
                        try {
                            endTimestamp = PinFileImporter.parseDateMillis(String.valueOf(dateLabels[index]), 2);
                            startTimestamp = PinFileImporter.parseDateMillis(startTimeView.getText().toString(), 2);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Accept the end only if no start is set (0) or the shown start is not later.
                        if (startTimestamp == 0 || endTimestamp - startTimestamp >= 0) {
                            endIndex = findEndIndex(String.valueOf(dateLabels[index]));
                            endPosition = index;
                            endTimeView.setText(String.valueOf(dateLabels[index]));
                            // Choosing an end always resets the start: to 0 when the index is
                            // under 90 or there are at most 90 labels, otherwise to index - 90, so
                            // end index 120 of 200 gives start 30.
                            if (dateLabels.length <= 90 || index < 90)
                                startPosition = 0;
                            else
                                startPosition = index - 90;
                            startTimeView.setText(dateLabels[startPosition]);
                            startIndex = findStartIndex("");
                        } else {
                            showToastMessage(UiUtils.getAppString(R.string.end_time_tips));
                        }
                    }
                }
                break;
            case R.id.tv_checkCodeName:
                if (codeNamePicker != null) {
                    codeNamePicker.setVisibility(View.VISIBLE);
                    buildingTypePicker.setVisibility(View.GONE);
                    startTimePicker.setVisibility(View.GONE);
                    endTimePicker.setVisibility(View.GONE);

                    pickerMode = 0;
                    if (zoneNames != null) {
                        codeNamePicker.setDisplayedValues(zoneNames);
                        codeNamePicker.setMinValue(1);
                        codeNamePicker.setMaxValue(zoneNames.length);
                        bottomDialog.show();
                    } else {
                        showToastMessage(UiUtils.getAppString(R.string.no_zones));
                    }
                }else{
                    showToastMessage(UiUtils.getAppString(R.string.no_zones));
                }
                break;
            case R.id.tv_buildingType:
                if (buildingTypePicker != null) {
                    pickerMode = 1;
                    buildingTypePicker.setVisibility(View.VISIBLE);
                    codeNamePicker.setVisibility(View.GONE);
                    startTimePicker.setVisibility(View.GONE);
                    endTimePicker.setVisibility(View.GONE);

                    if (buildingTypeNames != null) {
                        buildingTypePicker.setDisplayedValues(buildingTypeNames);
                        buildingTypePicker.setMinValue(1);
                        buildingTypePicker.setMaxValue(buildingTypeNames.length);
                        bottomDialog.show();
                    } else {
                        showToastMessage(UiUtils.getAppString(R.string.no_data));
                    }
                }
                break;
            case R.id.tv_startTime:
                // The date pickers open only if the current zone has records.
                if (startTimePicker != null && hasZoneData()) {
                    pickerMode = 2;
                    startTimePicker.setVisibility(View.VISIBLE);
                    codeNamePicker.setVisibility(View.GONE);
                    buildingTypePicker.setVisibility(View.GONE);
                    endTimePicker.setVisibility(View.GONE);
                    if (dateLabels != null) {
                        startTimePicker.setDisplayedValues(dateLabels);
                        startTimePicker.setMinValue(1);
                        startTimePicker.setMaxValue(dateLabels.length);
                        bottomDialog.show();
                        startTimestamp = 0;
                    } else {
                        showToastMessage(UiUtils.getAppString(R.string.no_data));
                    }
                }else{
                    showToastMessage(UiUtils.getAppString(R.string.no_data));
                }
                break;
            case R.id.tv_endTime:
                if (endTimePicker != null && hasZoneData()) {
                    pickerMode = 3;
                    endTimePicker.setVisibility(View.VISIBLE);
                    codeNamePicker.setVisibility(View.GONE);
                    buildingTypePicker.setVisibility(View.GONE);
                    startTimePicker.setVisibility(View.GONE);
                    if (dateLabels != null) {
                        endTimePicker.setDisplayedValues(dateLabels);
                        endTimePicker.setMinValue(1);
                        endTimePicker.setMaxValue(dateLabels.length);
                        bottomDialog.show();
                        endTimestamp = 0;
                    } else {
                        showToastMessage(UiUtils.getAppString(R.string.no_data));
                    }
                }else{
                    showToastMessage(UiUtils.getAppString(R.string.no_data));
                }
                break;
            case R.id.btn_export:
                showLoadingDialog();
                // The header values are stored in fields here, and startExport's thread reads them
                // later.
                manufacturer = UiUtils.getAppString(R.string.app_name);
                buildingType = buildingTypeView.getText().toString();
                interval = "15min";
                checkCodeName = checkCodeNameView.getText().toString();
                String startTime = startTimeView.getText().toString();
                String endTime = endTimeView.getText().toString();
                // Stays 100 until both positions are set, which fails the 90-day check below.
                dayCount = computeDayCount(startPosition, endPosition);
                List<Light> lightList = Lights.getLights();
                int systemPower = 0;
                // System kW sums the rated power of every light, including those whose rows are
                // skipped; three 40 W lights give 120, which becomes "0.120".
                for (int i = 0; i < lightList.size(); i++) {
                    systemPower += lightList.get(i).getRatedPower();
                }
                String systemKw = formatDecimal((float) (systemPower / 1000.0f), 3);
                String devMac="";
                // Takes the MAC of the last light of type "9"; if there is none, devMac stays
                // empty and the export is refused.
                for (Light light:lightList){
                    if (light.getType().equals("9")){
                        devMac=light.getMac();
                    }
                }
                String area = areaInput.getText().toString();
                // MAC, zone, building type, start and end must all be non-empty and the range at
                // most 90 days; the area is checked separately so it gets its own prompt.
                if (!UiUtils.isEmpty(devMac)&&!UiUtils.isEmpty(checkCodeName)&&!UiUtils.isEmpty(buildingType)&&!UiUtils.isEmpty(startTime)&&!UiUtils.isEmpty(endTime)&&dayCount <= 90) {
                    if(area.equals("")){
                        dismissLoadingDialog();
                        showInfoDialog(UiUtils.getAppString(R.string.prompt),
                                UiUtils.getAppString(R.string.area_tips),
                                UiUtils.getAppString(R.string.confirm));
                    }else {
                        startExport(startIndex, endIndex, devMac, systemKw, area);
                    }
                } else {
                    dismissLoadingDialog();
                    showInfoDialog(UiUtils.getAppString(R.string.prompt),
                            UiUtils.getAppString(R.string.creat_error_tips),
                            UiUtils.getAppString(R.string.confirm));
                }
        }
    }

    /**
     * Clears the record list and the DAO session's cache when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cardPinDataList.clear();
        daoSession.clear();
    }
}
