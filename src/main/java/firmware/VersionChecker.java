package firmware;

import android.os.Handler;
import android.os.Looper;

import app.util.LightCommands;

/**
 * Asks every lamp of the mesh for its version while checking is on: at once, then every
 * PERIOD_MS. The lamps answer with version notifications (EVENT_ONLINE_STATUS, info type 2).
 * Starting while already running keeps the one running cycle.
 */
public class VersionChecker {

    public static final long PERIOD_MS = 3000;

    private static VersionChecker instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean checking = false;

    private final Runnable query = new Runnable() {
        @Override
        public void run() {
            if (!checking) {
                return;
            }
            LightCommands.requestVersion(0xFFFF);
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public static synchronized VersionChecker getInstance() {
        if (instance == null) {
            instance = new VersionChecker();
        }
        return instance;
    }

    public void startChecking() {
        if (checking) {
            return;
        }
        checking = true;
        handler.post(query);
    }

    public void stopChecking() {
        checking = false;
        handler.removeCallbacks(query);
    }
}
