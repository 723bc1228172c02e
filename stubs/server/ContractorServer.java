// Stand-in for the contractor server that app.contractor.ContractorClient calls (contractor/app/login, getVersion, getData, syncAppData); runs on a loopback port.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import app.contractor.AesCipher;

/**
 * Holds the account, token, version and zone tree of its settings file (contractor-settings.json
 * beside this file, or the file named by the system property "contractor.settings") and answers
 * from them:
 * POST contractor/app/login {username, password}: {success, code, result:{token}}, code 10001 for
 * a wrong user or password;
 * POST contractor/app/getVersion (header X-Access-Token): the tree's version as text ("-1" and
 * 401 for another token);
 * POST contractor/app/getData (same header): {version, data:[tree]} (401, no body, for another
 * token);
 * POST contractor/app/syncAppData {username, password, pin, name, dataType, parentId}, each
 * AesCipher hex: adds a node under parentId, raises the version, and answers {success, data:
 * the new node}.
 * The tree lives in memory: a restart begins again from the settings file.
 */
public final class ContractorServer {

    public static final String DEFAULT_SETTINGS = "stubs/server/contractor-settings.json";

    private final HttpServer http;

    private final String username;

    private final String password;

    private final String token;

    private int version;

    private final JsonArray tree;

    private long nextId;

    private ContractorServer(HttpServer http, JsonObject settings) {
        this.http = http;
        this.username = settings.get("username").getAsString();
        this.password = settings.get("password").getAsString();
        this.token = settings.get("token").getAsString();
        this.version = settings.get("version").getAsInt();
        this.tree = settings.getAsJsonArray("tree");
        this.nextId = maxId(tree) + 1;
    }

    /** Starts on 127.0.0.1 with the settings file; port 0 takes any free port. */
    public static ContractorServer start(int port) throws IOException {
        Path settingsFile = Paths.get(System.getProperty("contractor.settings", DEFAULT_SETTINGS));
        JsonObject settings;
        try (Reader reader = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) {
            JsonReader json = new JsonReader(reader);
            json.setLenient(true); // the file starts with a // comment line
            settings = JsonParser.parseReader(json).getAsJsonObject();
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ContractorServer server = new ContractorServer(http, settings);
        http.createContext("/contractor/app/login", server::login);
        http.createContext("/contractor/app/getVersion", server::getVersion);
        http.createContext("/contractor/app/getData", server::getData);
        http.createContext("/contractor/app/syncAppData", server::syncAppData);
        http.start();
        return server;
    }

    /** The domain a login QR carries (ends with "/", as ContractorClient appends the paths). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public String username() {
        return username;
    }

    public String password() {
        return password;
    }

    /**
     * The text of a contractor login QR for this server: AesCipher hex of
     * "label^user^password^domain" (the app reads fields 1 to 3 of texts of 128 chars or more).
     */
    public String loginQrText() {
        return AesCipher.encrypt("stand-in contractor server^" + username + "^" + password + "^" + url());
    }

    public void stop() {
        http.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        JsonObject request = parse(Exchanges.body(exchange));
        JsonObject reply = new JsonObject();
        if (request != null && username.equals(string(request, "username")) && password.equals(string(request, "password"))) {
            JsonObject result = new JsonObject();
            result.addProperty("token", token);
            reply.addProperty("success", true);
            reply.addProperty("code", 200);
            reply.add("result", result);
        } else {
            reply.addProperty("success", false);
            reply.addProperty("code", 10001);
        }
        Exchanges.reply(exchange, 200, "application/json", reply.toString());
    }

    private void getVersion(HttpExchange exchange) throws IOException {
        if (!token.equals(exchange.getRequestHeaders().getFirst("X-Access-Token"))) {
            Exchanges.reply(exchange, 401, "text/plain", "-1");
            return;
        }
        synchronized (this) {
            Exchanges.reply(exchange, 200, "text/plain", String.valueOf(version));
        }
    }

    private void getData(HttpExchange exchange) throws IOException {
        if (!token.equals(exchange.getRequestHeaders().getFirst("X-Access-Token"))) {
            Exchanges.reply(exchange, 401, "application/json", "");
            return;
        }
        JsonObject reply = new JsonObject();
        synchronized (this) {
            reply.addProperty("version", version);
            reply.add("data", tree.deepCopy());
        }
        Exchanges.reply(exchange, 200, "application/json", reply.toString());
    }

    private void syncAppData(HttpExchange exchange) throws IOException {
        JsonObject request = parse(Exchanges.body(exchange));
        JsonObject reply = new JsonObject();
        try {
            if (request == null || !username.equals(AesCipher.decrypt(string(request, "username")))
                    || !password.equals(AesCipher.decrypt(string(request, "password")))) {
                throw new IllegalArgumentException("wrong user or password");
            }
            long parentId = Long.parseLong(AesCipher.decrypt(string(request, "parentId")));
            JsonObject node = new JsonObject();
            synchronized (this) {
                JsonObject parent = find(tree, parentId);
                if (parent == null) {
                    throw new IllegalArgumentException("no node " + parentId);
                }
                node.addProperty("id", nextId++);
                node.addProperty("name", AesCipher.decrypt(string(request, "name")));
                node.addProperty("dataType", AesCipher.decrypt(string(request, "dataType")));
                node.addProperty("pin", AesCipher.decrypt(string(request, "pin")));
                if (!parent.has("children")) {
                    parent.add("children", new JsonArray());
                }
                parent.getAsJsonArray("children").add(node);
                version++;
            }
            JsonObject record = node.deepCopy();
            record.addProperty("id", node.get("id").getAsString());
            reply.addProperty("success", true);
            reply.add("data", record);
        } catch (RuntimeException e) {
            reply = new JsonObject();
            reply.addProperty("success", false);
            reply.addProperty("message", String.valueOf(e.getMessage()));
        }
        Exchanges.reply(exchange, 200, "application/json", reply.toString());
    }

    private static JsonObject parse(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject find(JsonArray nodes, long id) {
        for (JsonElement element : nodes) {
            JsonObject node = element.getAsJsonObject();
            if (node.get("id").getAsLong() == id) {
                return node;
            }
            if (node.has("children")) {
                JsonObject found = find(node.getAsJsonArray("children"), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static long maxId(JsonArray nodes) {
        long max = 0;
        for (JsonElement element : nodes) {
            JsonObject node = element.getAsJsonObject();
            max = Math.max(max, node.get("id").getAsLong());
            if (node.has("children")) {
                max = Math.max(max, maxId(node.getAsJsonArray("children")));
            }
        }
        return max;
    }
}
