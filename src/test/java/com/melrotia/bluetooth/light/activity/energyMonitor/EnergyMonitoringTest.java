package com.melrotia.bluetooth.light.activity.energyMonitor;

import static com.melrotia.bluetooth.light.AppRun.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.greendao.CardPinDataDao;
import com.melrotia.bluetooth.light.model.CardPinData;
import com.melrotia.bluetooth.light.model.Lights;
import com.melrotia.bluetooth.light.model.Pin;
import com.melrotia.bluetooth.light.model.Pins;
import com.melrotia.bluetooth.light.widget.NumberPickerView;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.EncryptUtils;
import app.util.PinFileImporter;

/**
 * Energy monitoring from the system tab, shown because the zone holds the card reader (address 8
 * of stubs/mesh/site.properties): working hours, a card record file imported, history cleared up
 * to a date, records exported as CSV and shared. The tests share one class loader, and
 * PinFileImporter keeps the record database of the test that loads it first (a static final): the
 * import test runs first.
 */
@RunWith(AppTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnergyMonitoringTest {

    private Activity energy;

    @Before
    public void openEnergyMonitoring() throws Exception {
        MainActivity main = LampRun.site();
        AppRun.tab(main, AppRun.SYSTEM);
        main.findViewById(R.id.rl_energy_monitoring).performClick();
        energy = AppRun.next(main);
    }

    private static long records() {
        return TelinkLightApplication.getInstance().getPinLampSession().getCardPinDataDao().count();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Turns the shown bottom sheet's picker to a value (1 = its first text) and taps Finish. */
    private static void pick(int picker, int value) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        ((NumberPickerView) sheet.findViewById(picker)).setValue(value);
        sheet.findViewById(R.id.tv_finish).performClick();
        AppRun.idle(300);
    }

    /** A card record stored as the import stores one: the day at midnight, the header's time. */
    private static CardPinData record(String code, String day, String lamp, int brightness) throws Exception {
        return new CardPinData(null, code, PinFileImporter.parseDateMillis(day, 2), day + " 08:00:00", lamp, brightness);
    }

    /** Working hours set on their screen, opened from the energy screen: whole hours, start to end. */
    private void workingHours(int start, int end) {
        energy.findViewById(R.id.rl_workingTime).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(energy).getNextStartedActivityForResult();
        Activity hours = Robolectric.buildActivity(classOf(asked.intent), asked.intent).setup().get();
        ((TimePicker) hours.findViewById(R.id.timer_start)).setHour(start);
        ((TimePicker) hours.findViewById(R.id.timer_start)).setMinute(0);
        ((TimePicker) hours.findViewById(R.id.timer_end)).setHour(end);
        ((TimePicker) hours.findViewById(R.id.timer_end)).setMinute(0);
        hours.findViewById(R.id.title_tv_confirm).performClick();
        shadowOf(energy).receiveResult(asked.intent, shadowOf(hours).getResultCode(), shadowOf(hours).getResultIntent());
    }

    @Test
    public void workingHoursAndCardRecordImport() throws Exception {
        workingHours(8, 18);
        Pin zone = Pins.getInstance().getCurrentPin();
        assertEquals("18:0", zone.getEndWorkTime());

        // the card reader's record file: two days, the zone's code on every line
        String code = PinFileImporter.derivePinCode(zone.getData());
        File file = new File(Environment.getExternalStorageDirectory(), "Download/door.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("[2024-03-04 08:00:00]\n"
                + "SST," + code + ",1,0,0,0,0,0,80;\n"
                + "SST," + code + ",2,0,0,0,0,0,0;\n"
                + "[2024-03-05 09:30:00]\n"
                + "SST," + code + ",1,0,0,0,0,0,60;\n").getBytes(Charset.forName("GB2312")));
        energy.findViewById(R.id.rl_importFile).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(energy).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        shadowOf(energy).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        await(() -> records() == 3);
        await(() -> AppRun.clickText(energy, energy.getString(R.string.I_know))); // "import finished"

        // the next file: one record of the zone, then one of another zone's code
        Files.write(file.toPath(), ("[2024-03-06 08:00:00]\n"
                + "SST," + code + ",1,0,0,0,0,0,40;\n"
                + "SST," + PinFileImporter.derivePinCode("another zone") + ",1,0,0,0,0,0,40;\n").getBytes(Charset.forName("GB2312")));
        energy.findViewById(R.id.rl_importFile).performClick();
        asked = shadowOf(energy).getNextStartedActivityForResult();
        shadowOf(energy).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        await(() -> records() == 4);
        await(() -> AppRun.texts(energy).contains(energy.getString(R.string.I_know)));
        assertTrue(AppRun.texts(energy).contains(energy.getString(R.string.importing_succeeded)));
    }

    /**
     * Two days of the zone's card records under the code the energy screens derive for the zone,
     * stored as an import stores them (a second file import in this class would write to the
     * first test's database).
     */
    private static CardPinDataDao zoneRecords(Pin zone) throws Exception {
        String code = zoneCode(zone);
        CardPinDataDao dao = TelinkLightApplication.getInstance().getPinLampSession().getCardPinDataDao();
        dao.insertInTx(record(code, "2024-03-04", "1", 80), record(code, "2024-03-04", "2", 0),
                record(code, "2024-03-05", "1", 60));
        return dao;
    }

    private static String zoneCode(Pin zone) {
        return "GJ" + EncryptUtils.encrypt("PIN_SALT_PLACEHOLDER" + zone.getData()).substring(0, 10);
    }

    @Test
    public void zoneHistoryClearedUpToADate() throws Exception {
        Pin zone = Pins.getInstance().getCurrentPin();
        CardPinDataDao dao = zoneRecords(zone);
        String other = PinFileImporter.derivePinCode("another zone");
        dao.insert(record(other, "2024-03-04", "1", 40));

        energy.findViewById(R.id.rl_clearCache).performClick();
        Activity clear = AppRun.next(energy);
        await(() -> AppRun.rootViews(clear).size() == 1); // records read, the loading dialog gone
        clear.findViewById(R.id.tv_clear_checkCodeName).performClick();
        pick(R.id.np_codeNames, Pins.getInstance().getPins().indexOf(zone) + 1);
        clear.findViewById(R.id.tv_clear_endTime).performClick();
        pick(R.id.np_codeEndTimes, 1);
        assertEquals("2024-03-04", ((TextView) clear.findViewById(R.id.tv_clear_endTime)).getText().toString());
        clear.findViewById(R.id.btn_clearData).performClick();
        assertTrue(AppRun.clickText(clear, clear.getString(R.string.confirm)));
        await(() -> records() == 2);
        assertEquals(1, dao.queryBuilder().where(CardPinDataDao.Properties.PinCode.eq(other)).count());
        CardPinData left = dao.queryBuilder().where(CardPinDataDao.Properties.PinCode.eq(zoneCode(zone))).unique();
        assertEquals(PinFileImporter.parseDateMillis("2024-03-05", 2), left.getDate());
        assertEquals(60, left.getBrightness());
    }

    /**
     * The export screen opened from the energy screen: the one zone with records chosen (its dates
     * shown), a building type and an area given.
     */
    private Activity openExport() {
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs(); // the phone's shared Download folder
        energy.findViewById(R.id.rl_exportFile).performClick();
        Activity export = AppRun.next(energy);
        await(() -> AppRun.rootViews(export).size() == 1); // records read, the loading dialog gone
        export.findViewById(R.id.tv_checkCodeName).performClick();
        pick(R.id.np_codeNames, 1); // the one zone with records
        await(() -> AppRun.rootViews(export).size() == 1);
        export.findViewById(R.id.tv_buildingType).performClick();
        pick(R.id.np_codeTypes, 20);
        ((EditText) export.findViewById(R.id.et_area)).setText("1200");
        return export;
    }

    /**
     * Taps Export and answers "share the file?" with the given button (only one test may share:
     * FileProvider keeps the first test's folders): the zone's CSV, the only one in Download.
     */
    private static File exportCsv(Activity export, Pin zone, int answer) {
        export.findViewById(R.id.btn_export).performClick();
        await(() -> AppRun.clickText(export, export.getString(answer)));
        File[] csv = new File(Environment.getExternalStorageDirectory(), "Download")
                .listFiles((dir, name) -> name.endsWith("." + zone.getName() + ".csv"));
        assertEquals(1, csv.length);
        return csv[0];
    }

    /** A CSV's rows, one per record: its time, its lamp and the given column (6 power, 8 light output %). */
    private static List<String> rows(File csv, int column) throws Exception {
        List<String> lines = Files.readAllLines(csv.toPath(), Charset.forName("GBK"));
        List<String> rows = new ArrayList<>();
        for (String row : lines.subList(12, lines.size())) {
            String[] cells = row.split(",");
            rows.add(cells[0] + " " + cells[1] + " " + cells[column]);
        }
        return rows;
    }

    private static String shown(Activity export, int view) {
        return ((TextView) export.findViewById(view)).getText().toString();
    }

    @Test
    public void zoneRecordsExportedAsCsvAndShared() throws Exception {
        Pin zone = Pins.getInstance().getCurrentPin();
        zoneRecords(zone);

        Activity export = openExport();
        export.findViewById(R.id.tv_startTime).performClick();
        pick(R.id.np_codeStartTimes, 1);
        export.findViewById(R.id.tv_endTime).performClick();
        pick(R.id.np_codeEndTimes, 1); // the first day: its records are the list's first two
        assertEquals("2024-03-04", shown(export, R.id.tv_endTime));
        File csv = exportCsv(export, zone, R.string.confirm);

        List<String> lines = Files.readAllLines(csv.toPath(), Charset.forName("GBK"));
        assertTrue(lines.contains("Zone ID / Name," + zone.getName()));
        assertTrue(lines.contains("Gross Sq.Ft,1200"));
        assertEquals(Arrays.asList("2024-03-04 08:00:00 1 80", "2024-03-04 08:00:00 2 0"), rows(csv, 8));

        Intent chooser = shadowOf(export).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = export.getContentResolver().openInputStream(shared)) {
            assertArrayEquals(Files.readAllBytes(csv.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void zoneExportAfterEachDatePickedCoversTheDatesShown() throws Exception {
        Pin zone = Pins.getInstance().getCurrentPin();
        zoneRecords(zone).insert(record(zoneCode(zone), "2024-03-06", "1", 40)); // a third day
        List<String> all = Arrays.asList("2024-03-04 08:00:00 1 80", "2024-03-04 08:00:00 2 0",
                "2024-03-05 08:00:00 1 60", "2024-03-06 08:00:00 1 40");

        Activity export = openExport();
        export.findViewById(R.id.tv_startTime).performClick();
        pick(R.id.np_codeStartTimes, 2);
        export.findViewById(R.id.tv_endTime).performClick();
        pick(R.id.np_codeEndTimes, 2); // moves the start shown back to the first day
        assertEquals("2024-03-04", shown(export, R.id.tv_startTime));
        File csv = exportCsv(export, zone, R.string.cancel);
        assertEquals(all.subList(0, 3), rows(csv, 8));
        csv.delete();

        export.findViewById(R.id.tv_startTime).performClick();
        pick(R.id.np_codeStartTimes, 1); // moves the end shown on to the last day
        assertEquals("2024-03-06", shown(export, R.id.tv_endTime));
        assertEquals(all, rows(exportCsv(export, zone, R.string.cancel), 8));
    }

    @Test
    public void zoneExportAfterARefusedStartDateCoversTheDatesShown() throws Exception {
        Pin zone = Pins.getInstance().getCurrentPin();
        zoneRecords(zone).insert(record(zoneCode(zone), "2024-03-06", "1", 40));

        Activity export = openExport();
        export.findViewById(R.id.tv_endTime).performClick();
        pick(R.id.np_codeEndTimes, 2);
        export.findViewById(R.id.tv_startTime).performClick();
        pick(R.id.np_codeStartTimes, 3); // after the end shown: refused
        assertEquals("2024-03-04", shown(export, R.id.tv_startTime));
        assertEquals("2024-03-05", shown(export, R.id.tv_endTime));
        assertEquals(Arrays.asList("2024-03-04 08:00:00 1 80", "2024-03-04 08:00:00 2 0", "2024-03-05 08:00:00 1 60"),
                rows(exportCsv(export, zone, R.string.cancel), 8));
    }

    @Test
    public void zoneRecordAtZeroInAfternoonWorkingHoursKeepsRatedPower() throws Exception {
        workingHours(7, 19);
        Pin zone = Pins.getInstance().getCurrentPin();
        zoneRecords(zone);
        Lights.getByLgtId("2").setRatedPower(40);

        // lamp 2 at 0 % at 08:00, inside 07:00-19:00
        assertTrue(rows(exportCsv(openExport(), zone, R.string.cancel), 6).contains("2024-03-04 08:00:00 2 40"));
    }
}
