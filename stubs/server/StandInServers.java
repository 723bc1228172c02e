// Starts the stand-in sync and contractor servers on loopback ports and points the app's sync client at the first (system property "sync.server.url").
package server;

import java.io.IOException;

public final class StandInServers {

    private static SyncServer sync;

    private static ContractorServer contractor;

    private StandInServers() {
    }

    /**
     * Starts both servers once per process, on free ports of 127.0.0.1, and sets
     * "sync.server.url" (read by app.callback.ApiClient) unless it is set already. The contractor
     * server's address reaches the app through a login QR (ContractorServer.loginQrText) or the
     * stored domain, as with the real server.
     */
    public static synchronized void start() throws IOException {
        if (sync == null) {
            sync = SyncServer.start(0);
            contractor = ContractorServer.start(0);
            if (System.getProperty("sync.server.url") == null) {
                System.setProperty("sync.server.url", sync.url());
            }
        }
    }

    public static SyncServer sync() {
        return sync;
    }

    public static ContractorServer contractor() {
        return contractor;
    }

    /** Runs both as a separate process: args are the sync and contractor ports (default 0 = free). */
    public static void main(String[] args) throws IOException {
        SyncServer syncServer = SyncServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        ContractorServer contractorServer = ContractorServer.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("sync server: " + syncServer.url() + "  (run the app with -Dsync.server.url=" + syncServer.url() + ")");
        System.out.println("contractor server: " + contractorServer.url() + "  login QR text: " + contractorServer.loginQrText());
    }
}
