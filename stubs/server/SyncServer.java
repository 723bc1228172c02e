// Stand-in for the lamp-data sync server that ApiClient/LampDataSync call (version.php, getdata.php, putdata.php); runs on a loopback port.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each pin's lamp data and version in memory and answers from them:
 * GET /version.php?pin&flag gives the stored version (0 for an unknown pin),
 * GET /getdata.php?pin&flag gives the stored data (empty for an unknown pin),
 * POST /putdata.php (form: pin, version, data, flag, appVer) stores the data when its version is
 * above the stored one and answers that version, else answers "-1" (rejected),
 * GET /firmware/NAME gives the file NAME of the folder set by "firmware.dir" (404 when absent).
 */
public final class SyncServer {

    private final HttpServer http;

    private final Map<String, Integer> versions = new ConcurrentHashMap<>();

    private final Map<String, String> data = new ConcurrentHashMap<>();

    private SyncServer(HttpServer http) {
        this.http = http;
    }

    /** Starts on 127.0.0.1; port 0 takes any free port. */
    public static SyncServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SyncServer server = new SyncServer(http);
        http.createContext("/version.php", server::version);
        http.createContext("/getdata.php", server::getData);
        http.createContext("/putdata.php", server::putData);
        http.createContext("/firmware/", server::firmware);
        http.start();
        return server;
    }

    /** The base URL to give ApiClient (system property "sync.server.url"). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The version stored for a pin (0 when none). */
    public int version(String pin) {
        return versions.getOrDefault(pin, 0);
    }

    public void stop() {
        http.stop(0);
    }

    private void version(HttpExchange exchange) throws IOException {
        String pin = Exchanges.query(exchange).get("pin");
        Integer version = pin == null ? null : versions.get(pin);
        Exchanges.reply(exchange, 200, "text/plain", String.valueOf(version == null ? 0 : version));
    }

    private void getData(HttpExchange exchange) throws IOException {
        String pin = Exchanges.query(exchange).get("pin");
        String stored = pin == null ? null : data.get(pin);
        Exchanges.reply(exchange, 200, "text/plain", stored == null ? "" : stored);
    }

    private void firmware(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/firmware/".length());
        File file = new File(System.getProperty("firmware.dir", "firmware"), name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            Exchanges.reply(exchange, 404, "text/plain", "");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void putData(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            Exchanges.reply(exchange, 405, "text/plain", "-1");
            return;
        }
        Map<String, String> form = Exchanges.params(Exchanges.body(exchange));
        String pin = form.get("pin");
        String lampData = form.get("data");
        int version;
        try {
            version = Integer.parseInt(form.get("version"));
        } catch (NumberFormatException e) {
            Exchanges.reply(exchange, 200, "text/plain", "-1");
            return;
        }
        synchronized (this) {
            Integer stored = pin == null ? null : versions.get(pin);
            if (pin == null || pin.isEmpty() || lampData == null || (stored != null && version <= stored)) {
                Exchanges.reply(exchange, 200, "text/plain", "-1");
                return;
            }
            data.put(pin, lampData);
            versions.put(pin, version);
        }
        Exchanges.reply(exchange, 200, "text/plain", String.valueOf(version));
    }
}
