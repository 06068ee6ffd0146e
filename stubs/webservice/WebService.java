package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tutk.IOTC.IOTCAPIs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's web service, for tests and the start run: a small HTTP server on
 * server_url's port that keeps its own table of device ids and their P2P uids.
 * cmd 1 (settings): the caller's "self" id when known, else a new id with a new 20-character uid,
 * with the settings below. cmd 6 (uid of "id"): "-2" for an unknown id, "-1" while that camera is
 * not logged in at the P2P stand-in, else the uid. cmd 5 (heartbeat): is_live "1" while the
 * camera "id" is logged in, else "0"; killed "true" when the caller's "self" id is unknown.
 * A uid travels as 100 characters: its own at every fifth place (4, 9, ..., 99), filler between.
 */
public class WebService {
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    public volatile String clientHeartbeat = "30000";
    public volatile String clientWaiting = "2000";
    public volatile String adEnable = "false";
    public volatile int currentVersionCode = 1;
    public volatile int obsoleteVersionCode = 0;

    private final Map<String, String> uids = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public WebService(String serverUrl) throws IOException {
        URI uri = URI.create(serverUrl);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), this::Handle);
        server.start();
    }

    public void Stop() {
        server.stop(0);
    }

    private void Handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String id = query.getOrDefault("id", "");
        String self = query.getOrDefault("self", "");
        String uid = uids.get(id);

        String body;
        switch (query.getOrDefault("cmd", "")) {
            case "1":
                if (!uids.containsKey(self)) {
                    self = String.valueOf(10000000 + random.nextInt(90000000));
                    uids.put(self, Random(UID_CHARS, 20));
                }
                body = Json("id", self, "uid", Encode(uids.get(self)),
                        "client_heartbeat", clientHeartbeat, "client_waiting", clientWaiting,
                        "ad_enable", adEnable,
                        "current_version_code", String.valueOf(currentVersionCode),
                        "obsolete_version_code", String.valueOf(obsoleteVersionCode));
                break;
            case "6":
                body = Json("uid", uid == null ? "-2" : !IOTCAPIs.IsDeviceLoggedIn(uid) ? "-1" : Encode(uid));
                break;
            case "5":
                body = Json("is_live", IOTCAPIs.IsDeviceLoggedIn(uid) ? "1" : "0",
                        "killed", String.valueOf(!uids.containsKey(self)));
                break;
            default:
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String Random(String chars, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private String Encode(String uid) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < uid.length(); i++)
            sb.append(Random("abcdefghijklmnopqrstuvwxyz", 4)).append(uid.charAt(i));
        return sb.toString();
    }

    // Keys and values here are plain letters and digits, so they need no escaping.
    private static String Json(String... keyValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keyValues.length; i += 2)
            sb.append(i == 0 ? "" : ",").append('"').append(keyValues[i]).append("\":\"").append(keyValues[i + 1]).append('"');
        return sb.append('}').toString();
    }
}
