/*
 * Drives the zones screen end to end under Robolectric. Each test clears the shared zone list,
 * starts the main activity, and may seed a second zone or contractor credentials before opening
 * the screen from the system tab. It then clicks rows and confirms dialogs, checking the visible
 * rows, the current Pin, the Mesh singleton, the local database and both servers. View lookups
 * walk only the visible hierarchy, so assertions see just what a user could see. Network work is
 * asynchronous, so steps poll with await and AppRun.idle, and settle lets pending requests finish
 * before the next test clears the zones.
 */
package com.melrotia.bluetooth.light.activity.qr;

import static com.melrotia.bluetooth.light.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Instrumentation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.Xone.bluetooth.light.R;
import com.melrotia.bluetooth.light.AppRun;
import com.melrotia.bluetooth.light.AppTestRunner;
import com.melrotia.bluetooth.light.LampRun;
import com.melrotia.bluetooth.light.TelinkLightApplication;
import com.melrotia.bluetooth.light.activity.MainActivity;
import com.melrotia.bluetooth.light.model.LocalPinLampData;
import com.melrotia.bluetooth.light.model.Mesh;
import com.melrotia.bluetooth.light.model.Pin;
import com.melrotia.bluetooth.light.model.Pins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.util.AppFiles;
import app.util.EncryptUtils;
import app.util.LightPrefs;
import app.util.PinQrCode;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import server.ContractorServer;
import server.StandInServers;

/** The zones screen (system tab → zones) with the stand-in sync and contractor servers. */
@RunWith(AppTestRunner.class)
public class QRCodeActivityTest {

    /**
     * Pin data of the second zone, which warehouseZone imports under the name Warehouse.
     */
    private static final String WAREHOUSE = "Kx81mQ2vZ0pLr7TbY";

    private MainActivity main;
    /**
     * Its username, password and url fill the login prefs, and its url is also used for the direct
     * getData call in the tree-creation test.
     */
    private ContractorServer contractor;

    @Before
    public void start() throws Exception {
        // The zone list lives as long as the JVM; each run starts as a fresh install.
        Pins.getInstance().getPins().clear();
        // Started only after clearing, so the app creates its own first zone; tests read it as the
        // current Pin and find it under the new_qrCode_name label.
        main = AppRun.start();
        contractor = StandInServers.contractor();
    }

    /** Lets the syncs still on the wire answer within this test (the next one clears the zones). */
    @After
    public void settle() throws InterruptedException {
        // Twenty rounds of a 50 ms sleep plus 200 ms of idle, about 5 seconds in all, so late
        // callbacks land in this test instead of in the next one's cleared list.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            AppRun.idle(200);
        }
    }

    /** System tab → zones. */
    private QRCodeActivity openZones() {
        AppRun.tab(main, AppRun.SYSTEM);
        // The system tab is selected first because the click target is looked up on that tab;
        // AppRun.next takes the activity the click started, and the idle lets its first layout and
        // load run.
        main.findViewById(R.id.rl_qr_code).performClick();
        QRCodeActivity screen = AppRun.next(main);
        AppRun.idle(100);
        return screen;
    }

    /** A second zone, imported earlier (it is the current one until the user switches). */
    private static void warehouseZone() {
        // The import text is a fixed prefix followed by the pin data; showsTheLocalZones then
        // expects Warehouse first in the list and drawn in the theme color.
        PinQrCode.importPin(false, "0&%@3&%@" + WAREHOUSE, "Warehouse", false);
    }

    /** As a contractor login leaves it: the account; the screen logs in with it and fetches the tree. */
    private void loggedInToContractor() {
        // Only prefs are written; the screen reads them when it opens, logs in and fetches the
        // tree, so this must run before openZones.
        LightPrefs.setTcUserName(contractor.username());
        LightPrefs.setTcPsw(contractor.password());
        LightPrefs.setTcDomain(contractor.url());
    }

    /** The shown TextViews with this id under view, in layout order. */
    private static List<TextView> shown(View view, int id) {
        List<TextView> found = new ArrayList<>();
        collect(view, id, found);
        return found;
    }

    private static void collect(View view, int id, List<TextView> found) {
        // Returning on a hidden view drops its whole subtree; the depth-first walk keeps the
        // results in layout order.
        if (!view.isShown()) {
            return;
        }
        // Both the id and the TextView type must match; a non-text view with the same id is
        // skipped, but its children are still searched.
        if (view.getId() == id && view instanceof TextView) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        for (TextView t : shown(view, id)) {
            texts.add(t.getText().toString());
        }
        return texts;
    }

    private static List<String> zoneRows(QRCodeActivity screen) {
        return texts(screen.findViewById(R.id.rv_pin), R.id.tv_pinName);
    }

    /**
     * Empty until the contractor login and fetch have finished, which is why tests await a
     * non-empty tree before using it.
     */
    private static List<String> treeRows(QRCodeActivity screen) {
        return texts(screen.findViewById(R.id.ll_tcView), R.id.tree_tv_name);
    }

    /** The row (item view) of the list or tree whose name view shows name. */
    private static View row(View list, int nameId, String name) {
        for (TextView t : shown(list, nameId)) {
            if (name.contentEquals(t.getText())) {
                View v = t;
                // Climbs from the name view until its parent is the RecyclerView, giving the item
                // view whose click and child buttons belong to that row; the name must therefore
                // sit inside a RecyclerView item.
                while (!(v.getParent() instanceof RecyclerView)) {
                    v = (View) v.getParent();
                }
                return v;
            }
        }
        // Fails with the missing name when no visible row shows it, for example a tree child whose
        // parent has not been expanded.
        throw new AssertionError("no row " + name);
    }

    private static View zoneRow(QRCodeActivity screen, String name) {
        return row(screen.findViewById(R.id.rv_pin), R.id.tv_pinName, name);
    }

    private static View treeRow(QRCodeActivity screen, String name) {
        return row(screen.findViewById(R.id.ll_tcView), R.id.tree_tv_name, name);
    }

    private static void click(View view) {
        view.performClick();
        // 300 ms of idle lets the click's handlers, dialogs and short delays run before the next
        // step.
        AppRun.idle(300);
    }

    /** Confirms the newest dialog, typing text into its input first when text is given. */
    private static void confirm(String text) {
        // Only the newest dialog is used, so when a click opens two dialogs in turn, confirm is
        // called once for each, in order, as the create tests do.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.dialog_input)).setText(text);
        }
        click(dialog.findViewById(R.id.dialog_btnOK));
    }

    @Test
    public void showsTheLocalZonesAndTheContractorTree() {
        warehouseZone();
        loggedInToContractor();

        QRCodeActivity screen = openZones();
        // The tree arrives over the network after the screen opens, so wait for its first row
        // before asserting.
        await(() -> !treeRows(screen).isEmpty());

        assertEquals(List.of("Warehouse", main.getString(R.string.new_qrCode_name)), zoneRows(screen));
        List<TextView> names = shown(screen.findViewById(R.id.rv_pin), R.id.tv_pinName);
        // Warehouse, the zone imported last, is drawn in theme_color; the app's first zone keeps
        // its default label and is drawn in black.
        assertEquals(main.getColor(R.color.theme_color), names.get(0).getCurrentTextColor());
        assertEquals(main.getColor(R.color.black), names.get(1).getCurrentTextColor());
        assertEquals(List.of("Harbour project"), treeRows(screen));
        // Clicking a node expands it; its children are added as extra tree rows beside it, hence
        // containsAll rather than equality.
        click(treeRow(screen, "Harbour project"));
        assertTrue(treeRows(screen).containsAll(List.of("Building A", "Building B")));
    }

    @Test
    public void searchFiltersHalfASecondAfterTheLastKey() {
        warehouseZone();
        loggedInToContractor();
        QRCodeActivity screen = openZones();
        await(() -> !treeRows(screen).isEmpty());
        SearchView search = screen.findViewById(R.id.sv);

        // Submit false mimics typing. The second query comes 300 ms after the first and restarts
        // the delay, so 400 ms after it both zones are still listed.
        search.setQuery("Wa", false);
        AppRun.idle(300);
        search.setQuery("Ware", false);
        AppRun.idle(400);
        assertEquals(2, zoneRows(screen).size());

        // Now 600 ms have passed since the last key, beyond half a second, so only Warehouse is
        // left and the contractor tree is hidden while filtering.
        AppRun.idle(200);
        await(() -> zoneRows(screen).size() == 1);
        assertEquals(List.of("Warehouse"), zoneRows(screen));
        assertFalse(screen.findViewById(R.id.ll_tcView).isShown());
    }

    @Test
    public void switchingToAnotherZoneTakesItsMeshAndTheMainScreenComesBackWithItsLamps() throws Exception {
        // The app's own first zone, captured before Warehouse is imported.
        String first = Pins.getInstance().getCurrentPin().getData();
        // Lamps stored earlier for this zone, expected back as ID001 to ID003 on the main screen.
        LampRun.lampsAddedEarlier();
        warehouseZone();
        QRCodeActivity screen = openZones();
        // the zones screen covers the main screen, which the system pauses and stops
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(main);
        system.callActivityOnStop(main);

        // Clicking the first zone's row asks for confirmation; confirming switches to that zone
        // and finishes the screen.
        click(zoneRow(screen, main.getString(R.string.new_qrCode_name)));
        confirm(null);
        await(screen::isFinishing);

        assertEquals(first, Pins.getInstance().getCurrentPin().getData());
        assertEquals(first, Mesh.getInstance().password);
        // The mesh name derives from the pin: "GJ" plus the first 10 characters of the encrypted
        // text, 12 characters in all.
        assertEquals("GJ" + EncryptUtils.encrypt("MESH_SALT_PLACEHOLDER" + first).substring(0, 10), Mesh.getInstance().name);
        // back on the main screen (it was on the system tab): the zone's lamps show without a tab tap
        system.callActivityOnRestart(main);
        system.callActivityOnStart(main);
        system.callActivityOnResume(main);
        // Gives the resume path time to reload the current zone's lamps before their texts are
        // read.
        AppRun.idle(500);
        assertTrue(AppRun.texts(main).containsAll(List.of("ID001", "ID002", "ID003")));
    }

    @Test
    public void renamingTheCurrentZoneSyncsItsNewName() {
        QRCodeActivity screen = openZones();
        String pin = Pins.getInstance().getCurrentPin().getData();

        // btn_editName sits inside the row, so the row is found by its label and the button inside
        // it is clicked.
        click(zoneRow(screen, main.getString(R.string.new_qrCode_name)).findViewById(R.id.btn_editName));
        confirm("Office");
        // A version above 0 shows that the sync server received the rename; both conditions are
        // awaited because the list and the upload update separately.
        await(() -> StandInServers.sync().version(pin) > 0 && zoneRows(screen).equals(List.of("Office")));

        assertEquals("Office", Pins.getInstance().getCurrentPin().getName());
        // Only one zone exists, so the first stored row holds its JSON, whose pinName must carry
        // the new name.
        LocalPinLampData row = TelinkLightApplication.getInstance().getPinLampSession().getLocalPinLampDataDao().loadAll().get(0);
        assertTrue(row.getLampData().contains("\"pinName\":\"Office\""));
    }

    @Test
    public void deletingAZoneRemovesItFromTheListAndTheFile() {
        String first = Pins.getInstance().getCurrentPin().getData();
        warehouseZone();
        QRCodeActivity screen = openZones();

        click(zoneRow(screen, main.getString(R.string.new_qrCode_name)).findViewById(R.id.right_menu_delete));
        confirm(null);

        // The list and Pins update at once, while the pinData file is rewritten later, hence the
        // await on the file.
        assertEquals(List.of("Warehouse"), zoneRows(screen));
        assertEquals(1, Pins.getInstance().getPins().size());
        await(() -> !AppFiles.readFile("pinData", null).contains(first));
    }

    @Test
    public void creatingAZoneMakesItCurrentAndSyncsIt() {
        QRCodeActivity screen = openZones();

        // Starts creating a zone: the first dialog is confirmed as it is, and the second takes the
        // name.
        click(screen.findViewById(R.id.title_tv_confirm));
        confirm(null);
        confirm("Garage");
        // Read after the name dialog, since the new zone is current by then; the completion toast
        // marks the end of the asynchronous work.
        Pin zone = Pins.getInstance().getCurrentPin();
        await(() -> AppRun.texts(screen).contains(main.getString(R.string.change_qrCode_complete_toast)));

        assertEquals("Garage", zone.getName());
        // Generated pin data must be 17 characters long, and it becomes the mesh password.
        assertEquals(17, zone.getData().length());
        assertEquals(zone.getData(), Mesh.getInstance().password);
        assertEquals(2, Pins.getInstance().getPins().size());
        assertTrue(StandInServers.sync().version(zone.getData()) > 0);
    }

    @Test
    public void aZoneCreatedUnderATreeNodeIsPostedToTheContractor() throws Exception {
        loggedInToContractor();
        QRCodeActivity screen = openZones();
        await(() -> !treeRows(screen).isEmpty());

        // tree_iv_add on a node creates the zone under that node, after the same two dialogs.
        click(treeRow(screen, "Harbour project").findViewById(R.id.tree_iv_add));
        confirm(null);
        confirm("Roof");
        String pin = Pins.getInstance().getCurrentPin().getData();
        await(() -> AppRun.texts(screen).contains(main.getString(R.string.change_qrCode_complete_toast)));

        // Queries the contractor server directly with the token the app saved at login
        // (tc_login_sp, key tc_token_key) and checks that the new zone is attached with its pin.
        String tree = new OkHttpClient().newCall(new Request.Builder().url(contractor.url() + "contractor/app/getData")
                .header("X-Access-Token", main.getSharedPreferences("tc_login_sp", 0).getString("tc_token_key", ""))
                .post(RequestBody.create(MediaType.parse("application/json"), "")).build()).execute().body().string();
        assertTrue(tree, tree.contains("\"name\":\"Roof\",\"dataType\":\"zone\",\"pin\":\"" + pin + "\""));
        // The screen reloads the tree afterwards, so Roof also shows up as a row.
        await(() -> treeRows(screen).contains("Roof"));
    }

    @Test
    public void pickingAZoneOfTheTreeSwitchesToIt() {
        loggedInToContractor();
        QRCodeActivity screen = openZones();
        await(() -> !treeRows(screen).isEmpty());

        // Expands Harbour project, then Building A, to reach Lobby; ticking Lobby's checkbox
        // switches to it and finishes the screen.
        click(treeRow(screen, "Harbour project"));
        click(treeRow(screen, "Building A"));
        click(treeRow(screen, "Lobby").findViewById(R.id.tree_cb_select));
        await(screen::isFinishing);

        Pin zone = Pins.getInstance().getCurrentPin();
        // The zone picked from the tree keeps the pin data the contractor gives Lobby, along with
        // the contractor and high-permission flags.
        assertEquals("Qm2PwD8qXu1KaN0kI", zone.getData());
        assertTrue(zone.isContractorProj());
        assertTrue(zone.isHighPermission());
        assertEquals("Qm2PwD8qXu1KaN0kI", Mesh.getInstance().password);
    }

    @Test
    public void aContractorServerThatDoesNotAnswerIsReported() throws Exception {
        loggedInToContractor();
        // Binding port 0 takes a free port, and closing it right away leaves an address that
        // refuses connections, so the screen's login must end in connect_failed.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        LightPrefs.setTcDomain("http://127.0.0.1:" + closed.getLocalPort() + "/");
        closed.close();

        QRCodeActivity screen = openZones();

        await(() -> AppRun.texts(screen).contains(main.getString(R.string.connect_failed)));
    }
}
