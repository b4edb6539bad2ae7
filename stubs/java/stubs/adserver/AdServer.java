/*
 * Stands in for the ad platform's servers (config server and event server) in runs and tests:
 * a local HTTP server on 127.0.0.1 that decrypts and decodes the SDK's protobuf requests, answers
 * config requests built from the request and the data file (stubs/adserver/data.json, or the file
 * named by the system property adserver.data; a space's sdk_dynamic_params, its experiment
 * parameters, go into the space-config answer), and records event, fill and status reports.
 * Unknown media or space ids get 404; failNext makes the next requests to a path answer 500.
 */
package stubs.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.group.entities.DirichletSdk;
import com.tapsdk.tapad.group.entities.SdkCommon;
import com.tapsdk.tapad.group.utils.CryptoStrategy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every path goes through register, which first uses up any injected failure for that path, then
 * runs the handler and closes the exchange in all cases; encrypted handlers find the media by
 * header, decrypt, build the answer and encrypt it, while the status path reads plain JSON.
 * Reports are kept in lists that tests read as copies.
 */
public class AdServer {
    public static final String MEDIA_CONFIG_PATH = "/sdk-config/sdk_media_config";
    public static final String SPACE_CONFIG_PATH = "/sdk-config/sdk_space_config";
    public static final String LUA_SCRIPT_PATH = "/sdk-config/get_lua_script";
    public static final String EVENTS_PATH = "/dirichlet-event/tapad/dirichlet_sdk_events";
    public static final String FILL_PATH = "/dirichlet-event/tapad/dirichlet_sdk_fill_info";
    public static final String STATUS_PATH = "/dirichlet-event/tapad/sdk_status_events";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JSONObject data;
    private final List<DirichletSdk.SdkEventsRequest> events = new CopyOnWriteArrayList<>();
    private final List<DirichletSdk.SdkFillRequest> fills = new CopyOnWriteArrayList<>();
    private final List<JSONObject> statusEvents = new CopyOnWriteArrayList<>();
    private final Map<String, AtomicInteger> failures = new ConcurrentHashMap<>();

    /** Thrown by handlers to answer with the given status and message. */
    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A decoded config or report request, with the media it came from. */
    private static class Decoded {
        final JSONObject media;
        final byte[] body;

        Decoded(JSONObject media, byte[] body) {
            this.media = media;
            this.body = body;
        }
    }

    private interface ProtoHandler {
        byte[] handle(Decoded request) throws Exception;
    }

    public AdServer(int port) throws IOException {
        String path = System.getProperty("adserver.data", "stubs/adserver/data.json");
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad data file " + path, e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        register(MEDIA_CONFIG_PATH, encrypted(this::mediaConfig));
        register(SPACE_CONFIG_PATH, encrypted(this::spaceConfig));
        register(LUA_SCRIPT_PATH, encrypted(this::luaScript));
        register(EVENTS_PATH, encrypted(r -> {
            events.add(DirichletSdk.SdkEventsRequest.parseFrom(r.body));
            return new byte[0];
        }));
        register(FILL_PATH, encrypted(r -> {
            fills.add(DirichletSdk.SdkFillRequest.parseFrom(r.body));
            return new byte[0];
        }));
        register(STATUS_PATH, exchange -> {
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONArray list = body.optJSONArray("events");
                for (int i = 0; list != null && i < list.length(); i++) {
                    statusEvents.add(list.getJSONObject(i));
                }
            } catch (JSONException e) {
                send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain", false);
                return;
            }
            send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8), "application/json", false);
        });
    }

    public void start() {
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public List<DirichletSdk.SdkEventsRequest> events() {
        return new ArrayList<>(events);
    }

    public List<DirichletSdk.SdkFillRequest> fills() {
        return new ArrayList<>(fills);
    }

    public List<JSONObject> statusEvents() {
        return new ArrayList<>(statusEvents);
    }

    /** The next times requests to path answer 500 before reaching their handler. */
    public void failNext(String path, int times) {
        failures.computeIfAbsent(path, p -> new AtomicInteger()).set(times);
    }

    public void register(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                AtomicInteger left = failures.get(path);
                // getAndUpdate lowers the count by one but never below zero and tests the old
                // value, so failNext(path, 2) fails the next two requests and the third reaches
                // the handler; the request body is drained before the 500 goes out.
                if (left != null && left.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0) {
                    exchange.getRequestBody().readAllBytes();
                    send(exchange, 500, "injected failure".getBytes(StandardCharsets.UTF_8), "text/plain", false);
                    return;
                }
                handler.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain", false);
            } finally {
                exchange.close();
            }
        });
    }

    /**
     * Wraps a protobuf handler: finds the media by the X-Media-Id header, decrypts the body with
     * the first half of its key, and encrypts the answer with the second half.
     */
    private HttpHandler encrypted(ProtoHandler handler) {
        return exchange -> {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            try {
                JSONObject media = findMedia(exchange.getRequestHeaders().getFirst(CryptoStrategy.HEADER_MEDIA_ID));
                long mediaId = media.getLong("media_id");
                String key = media.getString("media_key");
                byte[] plain;
                try {
                    // The media key is split at character 32: the first 32 characters decrypt the
                    // request and the rest encrypt the answer, so a key shorter than 32 characters
                    // throws here and the request answers 500.
                    plain = new CryptoStrategy(mediaId, key.substring(0, 32), "1", "1").decrypt(raw);
                } catch (IOException e) {
                    throw new HttpError(400, "cannot decrypt body: " + e.getMessage());
                }
                byte[] answer = handler.handle(new Decoded(media, plain));
                send(exchange, 200, new CryptoStrategy(mediaId, key.substring(32), "1", "1").encrypt(answer),
                        "application/x-protobuf", true);
            } catch (HttpError e) {
                send(exchange, e.status, e.getMessage().getBytes(StandardCharsets.UTF_8), "text/plain", false);
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain", false);
            }
        };
    }

    private JSONObject findMedia(String mediaId) throws Exception {
        JSONArray medias = data.getJSONArray("medias");
        for (int i = 0; i < medias.length(); i++) {
            JSONObject media = medias.getJSONObject(i);
            if (String.valueOf(media.getLong("media_id")).equals(mediaId)) {
                return media;
            }
        }
        throw new HttpError(404, "unknown media id: " + mediaId);
    }

    private static void checkMedia(JSONObject media, long requestMediaId) throws Exception {
        if (media.getLong("media_id") != requestMediaId) {
            throw new HttpError(404, "unknown media id: " + requestMediaId);
        }
    }

    /** Keeps the ADN device id the SDK already has, or hands out the media's one. */
    private static SdkCommon.AdnDevice adnDevice(JSONObject media, SdkCommon.AdnDevice sent) {
        String did = sent.getAdnDid().isEmpty() ? media.optString("adn_did", "") : sent.getAdnDid();
        return SdkCommon.AdnDevice.newBuilder().setAdnDid(did).build();
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private byte[] mediaConfig(Decoded r) throws Exception {
        DirichletSdk.MediaConfigRequest request = DirichletSdk.MediaConfigRequest.parseFrom(r.body);
        checkMedia(r.media, request.getMediaId());
        DirichletSdk.MediaConfigResponse.Builder response = DirichletSdk.MediaConfigResponse.newBuilder()
                .setDeviceId(r.media.optString("device_id", ""))
                .setAdnDevice(adnDevice(r.media, request.getAdnDevice()))
                .addAllCountlyServers(strings(r.media.optJSONArray("countly_servers")))
                .addAllCountlyEvents(strings(r.media.optJSONArray("countly_events")))
                .setSdkStatusOpen(r.media.optBoolean("sdk_status_open"))
                .setCountlyCount(r.media.optInt("countly_count"))
                .addAllWhiteFields(strings(r.media.optJSONArray("white_fields")))
                .setAggregated(r.media.optBoolean("aggregated"));
        JSONObject params = r.media.optJSONObject("sdk_dynamic_params");
        if (params != null) {
            response.setSdkDynamicParams(sdkParam(params));
        }
        JSONArray networks = r.media.getJSONArray("networks");
        for (int i = 0; i < networks.length(); i++) {
            JSONObject n = networks.getJSONObject(i);
            response.addMediaConfigs(DirichletSdk.MediaConfig.newBuilder()
                    .setNetworkType(DirichletSdk.NetworkType.valueOf(n.getString("network_type")))
                    .setNetworkMediaId(n.getString("network_media_id"))
                    .setChannel(n.optString("channel", ""))
                    .setIsPreload(n.optBoolean("is_preload")));
        }
        return response.build().toByteArray();
    }

    private byte[] luaScript(Decoded r) throws Exception {
        DirichletSdk.MediaConfigRequest request = DirichletSdk.MediaConfigRequest.parseFrom(r.body);
        checkMedia(r.media, request.getMediaId());
        JSONObject lua = r.media.getJSONObject("lua");
        return DirichletSdk.LuaScriptResponse.newBuilder()
                .setLuaName(lua.getString("lua_name"))
                .setLuaText(lua.getString("lua_text"))
                .setPeriod(lua.optLong("period"))
                .setTimeOut(lua.optLong("time_out"))
                .build().toByteArray();
    }

    private byte[] spaceConfig(Decoded r) throws Exception {
        DirichletSdk.SpaceConfigRequest request = DirichletSdk.SpaceConfigRequest.parseFrom(r.body);
        checkMedia(r.media, request.getMediaId());
        DirichletSdk.SpaceConfigResponse.Builder response = DirichletSdk.SpaceConfigResponse.newBuilder()
                .setAdnDevice(adnDevice(r.media, request.getAdnDevice()));
        JSONArray spaces = r.media.getJSONArray("spaces");
        // Every space id named in the request's version map must exist in the media's spaces; a
        // single unknown id fails the whole request with 404.
        for (Long spaceId : request.getSpaceVersionMapMap().keySet()) {
            JSONObject space = null;
            for (int i = 0; i < spaces.length() && space == null; i++) {
                if (spaces.getJSONObject(i).getLong("space_id") == spaceId) {
                    space = spaces.getJSONObject(i);
                }
            }
            if (space == null) {
                throw new HttpError(404, "unknown space id: " + spaceId);
            }
            response.addConfigList(spaceBitConfig(space));
            // A space's experiment parameters ride on the answer (the last such space's, if several).
            JSONObject params = space.optJSONObject("sdk_dynamic_params");
            if (params != null) {
                response.setSdkDynamicParams(sdkParam(params));
            }
        }
        return response.build().toByteArray();
    }

    /** Dynamic params from a data-file entry: {"version": v, "params": {name: value}}. */
    private static SdkCommon.SdkParam.Builder sdkParam(JSONObject params) throws JSONException {
        SdkCommon.SdkParam.Builder param = SdkCommon.SdkParam.newBuilder().setVersion(params.optLong("version"));
        JSONObject values = params.getJSONObject("params");
        for (String key : strings(values.names())) {
            param.putParams(key, values.getString(key));
        }
        return param;
    }

    /** One space's config; price after rebate is price * rebate / 100. */
    private static DirichletSdk.AdSpaceBitConfig spaceBitConfig(JSONObject space) throws JSONException {
        DirichletSdk.AdType adType = DirichletSdk.AdType.valueOf(space.getString("ad_type"));
        DirichletSdk.AdSpaceBitConfig.Builder b = DirichletSdk.AdSpaceBitConfig.newBuilder()
                .setSpaceId(String.valueOf(space.getLong("space_id")))
                .setConcurrentCount(space.optInt("concurrent_count"))
                .setIsPreload(space.optBoolean("is_preload"))
                .setVersion(space.optLong("version"))
                .setGroupId(space.optString("group_id", ""))
                .setCount(space.optInt("count", 1))
                .setBiddingTimeout(space.optLong("bidding_timeout"))
                .setWaterfallTimeout(space.optLong("waterfall_timeout"))
                .setCallbackVerify(space.optBoolean("callback_verify"))
                .setIsCached(space.optBoolean("is_cached"))
                .setExtraInfo(space.optString("extra_info", ""))
                .setScreenType(space.optInt("screen_type"));
        JSONArray bits = space.getJSONArray("code_bits");
        for (int i = 0; i < bits.length(); i++) {
            JSONObject c = bits.getJSONObject(i);
            long price = c.optLong("price");
            int rebate = c.optInt("rebate", 100);
            b.addAdSpaceConfigs(DirichletSdk.AdCodeBitConfig.newBuilder()
                    .setNetworkSpaceId(c.getString("network_space_id"))
                    .setPrice(price)
                    .setType(DirichletSdk.BiddingType.valueOf(c.getString("type")))
                    .setLevel(c.optInt("level"))
                    .setTimeout(c.optLong("timeout"))
                    .setNetworkType(DirichletSdk.NetworkType.valueOf(c.getString("network_type")))
                    .setRebate(rebate)
                    .setAdType(adType)
                    .setPriceAfterRebate(price * rebate / 100)
                    .setExtra(c.optString("extra", "")));
        }
        return b.build();
    }

    static void send(HttpExchange exchange, int status, byte[] body, String type, boolean encrypted) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (encrypted) {
            exchange.getResponseHeaders().set("Content-Encoding", CryptoStrategy.CONTENT_ENCODING);
        }
        // The HTTP server reads -1 as no body, so an empty answer, such as the 200 to an event
        // report, is sent with no content, while any other length is declared before the body is
        // written.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
