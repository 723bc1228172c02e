package firmware;

import android.content.Context;

import com.melrotia.bluetooth.light.model.FirmwareInfo;
import com.melrotia.bluetooth.light.model.Light;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.util.LightSorter;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The firmware files the app can put on lamps. Each file is named in the form FirmwareInfo reads
 * ("company_tTYPE_hLEVEL_vVERSION_bBUILD"): a lamp gets the newest build made for its type and
 * hardware level. The files are fetched from the firmware server, at
 * {server}/firmware/{name}.bin; the server is the "firmware.server.url" setting, else the sync
 * server ("sync.server.url").
 */
public class FirmwareCatalog {

    private static final String[] FILES = {
            "mesh_t1_h0_v3.6_b10600",
            "mesh_t2_h0_v3.6_b10600",
            "mesh_t3_h0_v3.6_b10600",
            "mesh_t5_h0_v3.6_b10600",
            "mesh_t6_h0_v3.6_b10600",
            "mesh_t82_h0_v3.6_b10600",
            "mesh_t83_h0_v3.6_b10600",
            "mesh_t84_h0_v3.6_b10600",
            "mesh_t85_h0_v3.6_b10600",
            "mesh_t86_h0_v3.6_b10600",
            "mesh_t87_h0_v3.6_b10600",
            "mesh_t88_h0_v3.6_b10600",
            "mesh_t106_h0_v3.6_b10600",
            "mesh_t108_h0_v3.6_b10600",
    };

    private static List<FirmwareInfo> firmwares;

    private static synchronized List<FirmwareInfo> getFirmwares() {
        if (firmwares == null) {
            firmwares = new ArrayList<>();
            for (int i = 0; i < FILES.length; i++) {
                firmwares.add(new FirmwareInfo(FILES[i], i));
            }
            // Highest hardware level first, then newest build first.
            LightSorter.sortFirmwares(firmwares, 0);
        }
        return firmwares;
    }

    /**
     * The newest firmware for a lamp of this type and hardware level, or null when the catalogue
     * has none. The build number is the lamp's current one; whether the firmware is newer is for
     * the caller to compare.
     */
    public static FirmwareInfo findFirmware(String type, int buildNumber, int buildLevel) {
        for (FirmwareInfo info : getFirmwares()) {
            if (info.type.equals(type) && info.buildLevel == buildLevel) {
                return info;
            }
        }
        return null;
    }

    /** The newest version text the catalogue has for the type, else the version given. */
    public static String getLatestVersionFor(String type, String version) {
        for (FirmwareInfo info : getFirmwares()) {
            if (info.type.equals(type)) {
                return info.version;
            }
        }
        return version;
    }

    /**
     * Sorts the list in place by the OTA screen's rule (0/1 signal strength, 2/3 version, 4/5
     * name; even and odd are the two directions) and returns it, so positions in the result are
     * positions in the caller's list.
     */
    public static List<Light> sortLights(List<Light> lights, int rule) {
        LightSorter.sortLightsAlt(lights, rule);
        return lights;
    }

    static String serverUrl() {
        String url = System.getProperty("firmware.server.url", System.getProperty("sync.server.url", "https://server.example"));
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Downloads the firmware for the lamp on an I/O thread and delivers it on the main thread. It
     * delivers an empty array when the catalogue has no firmware for the lamp or the server has
     * no such file; a network failure arrives through onError.
     */
    public static Observable<byte[]> downloadFirmware(Context context, String type, int buildNumber, int buildLevel) {
        final FirmwareInfo info = findFirmware(type, buildNumber, buildLevel);
        return Observable.fromCallable(() -> {
            if (info == null) {
                return new byte[0];
            }
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder().url(serverUrl() + "/firmware/" + info.contentStr + ".bin").build();
            try (Response response = client.newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    return new byte[0];
                }
                return body.bytes();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
