/*
 * Stands in for the security service behind the SDK's security module: the eid-resolve endpoint
 * (gives a device an eid derived from its ids) and the device-token enrich endpoint (gives a
 * device token for a known eid; event-driven requests, phase 2, are the event reports). Requests
 * are signed by the stand-in module (stubs/wasm/security.wat): X-Zac is the hex FNV-1a-64 of the
 * media id, X-Zilean, X-Fortune and the body; X-Fortune is the hex FNV-1a-64 of the module's input.
 * Enrich bodies are "<eid>\n<payload json>". Bad signatures get 401, unparsable bodies 400.
 */
package stubs.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IoniaHandlers {
    public static final String RESOLVE_PATH = "/security/v1/eid/resolve";
    public static final String ENRICH_PATH = "/security/v1/device_token/enrich";

    private final String salt;
    private final List<JSONObject> resolves = new CopyOnWriteArrayList<>();
    private final List<JSONObject> enrichments = new CopyOnWriteArrayList<>();

    public IoniaHandlers(String salt) {
        this.salt = salt;
    }

    /** Registers both endpoints on s, with a salt made for this server. */
    public static IoniaHandlers install(AdServer s) {
        IoniaHandlers h = new IoniaHandlers(Long.toHexString(System.nanoTime()));
        s.register(RESOLVE_PATH, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                h.serve(ex, true);
            }
        });
        s.register(ENRICH_PATH, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                h.serve(ex, false);
            }
        });
        return h;
    }

    /** Resolve requests: the request JSON plus "eid" given and "media_id". */
    public List<JSONObject> resolves() {
        return resolves;
    }

    /** Enrich requests: the payload JSON plus "eid", "device_token" given and "media_id". */
    public List<JSONObject> enrichments() {
        return enrichments;
    }

    /** Enrich requests sent for an event (phase 2). */
    public List<JSONObject> reports() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : enrichments) {
            if (o.optInt("phase") == 2) {
                out.add(o);
            }
        }
        return out;
    }

    private void serve(HttpExchange ex, boolean resolve) throws IOException {
        int status = 200;
        String answer;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String mediaId = header(ex, "X-Media-Id");
            String zilean = header(ex, "X-Zilean");
            String fortune = header(ex, "X-Fortune");
            String expected = hex(fnv(fnv(fnv(fnv(FNV_OFFSET, bytes(mediaId)), bytes(zilean)), bytes(fortune)), body));
            if (!"POST".equals(ex.getRequestMethod()) || !expected.equals(header(ex, "X-Zac"))) {
                status = 401;
                answer = "{\"error\":\"bad signature\"}";
            } else if (resolve) {
                answer = resolve(new JSONObject(new String(body, StandardCharsets.UTF_8)), mediaId);
            } else {
                answer = enrich(new String(body, StandardCharsets.UTF_8), mediaId);
            }
        } catch (Exception e) {
            status = 400;
            answer = JSONObject.quote(String.valueOf(e.getMessage()));
            answer = "{\"error\":" + answer + "}";
        }
        AdServer.send(ex, status, answer.getBytes(StandardCharsets.UTF_8), "application/json", false);
    }

    /** The eid is derived from the first non-empty of adn id, app install id and OAID. */
    private String resolve(JSONObject req, String mediaId) throws Exception {
        String device = req.optString("adn_id", "");
        if (device.isEmpty()) {
            device = req.optString("app_install_id", "");
        }
        if (device.isEmpty()) {
            device = req.optString("oaid", "");
        }
        if (device.isEmpty()) {
            throw new IllegalArgumentException("no device id");
        }
        String eid = sha256Hex("eid|" + salt + "|" + device).substring(0, 32);
        resolves.add(new JSONObject(req.toString()).put("eid", eid).put("media_id", mediaId));
        return new JSONObject().put("eid", eid).toString();
    }

    /** The device token is derived from the eid, the phase and the client time. */
    private String enrich(String body, String mediaId) throws Exception {
        int nl = body.indexOf('\n');
        String eid = nl < 0 ? "" : body.substring(0, nl);
        if (eid.isEmpty()) {
            throw new IllegalArgumentException("no eid");
        }
        JSONObject payload = new JSONObject(body.substring(nl + 1));
        String token = sha256Hex("token|" + salt + "|" + eid + "|" + payload.optInt("phase")
                + "|" + payload.optLong("ts"));
        enrichments.add(payload.put("eid", eid).put("device_token", token).put("media_id", mediaId));
        return new JSONObject().put("device_token", token).toString();
    }

    private static final long FNV_OFFSET = 0xcbf29ce484222325L;

    static long fnv(long h, byte[] data) {
        for (byte b : data) {
            h ^= b & 0xFF;
            h *= 0x100000001b3L;
        }
        return h;
    }

    static String hex(long v) {
        String s = Long.toHexString(v);
        return "0000000000000000".substring(s.length()) + s;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    private static String sha256Hex(String s) throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes(s))) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
