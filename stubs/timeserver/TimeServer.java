// Stand-in: the time server that string update_time_ad points at, with its rules: it refuses an
// outdated version, a key not made from the last token it issued, a second contact on one device
// and day, and more than 10 ads a day; else it counts the ad and adds PERIOD to the contact's time.
package timeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TimeServer {

    public static final long PERIOD = 60 * 60 * 1000;
    private final String adId;
    private final int lowestVersionCode;
    private final HttpServer server;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> boundNumbers = new HashMap<>();
    private final Map<String, Integer> adCounts = new HashMap<>();
    private final Map<String, Long> times = new HashMap<>();

    public TimeServer(String url, String adId, int lowestVersionCode) throws IOException {
        this.adId = adId;
        this.lowestVersionCode = lowestVersionCode;
        URI uri = URI.create(url);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext(uri.getPath(), this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        byte[] reply = answer(params).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private synchronized String answer(Map<String, String> params) {
        String number = params.get("phone_number");
        String androidId = params.get("android_id");
        String day = androidId + "/" + params.get("date");
        if (Integer.parseInt(params.get("versioncode")) < lowestVersionCode) {
            return "{\"result\":\"failure\",\"reason\":\"need_update\"}";
        }
        if (!sha256(tokens.getOrDefault(androidId, "") + adId).equals(params.get("key"))) {
            return "{\"result\":\"failure\",\"reason\":\"alpha_check\"}";
        }
        String bound = boundNumbers.get(day);
        if (bound != null && !bound.equals(number)) {
            return "{\"result\":\"failure\",\"reason\":\"different_contact\",\"main_number\":\"" + bound + "\"}";
        }
        int count = adCounts.getOrDefault(day, 0);
        if (count >= 10) {
            return "{\"result\":\"failure\",\"reason\":\"crossed_ad_limits\"}";
        }
        adCounts.put(day, count + 1);
        boundNumbers.put(day, number);
        String token = UUID.randomUUID().toString();
        tokens.put(androidId, token);
        long time = Math.max(System.currentTimeMillis(), times.getOrDefault(number, 0L)) + PERIOD;
        times.put(number, time);
        return "{\"result\":\"success\",\"ads_left\":" + (9 - count) + ",\"token\":\"" + token + "\",\"time\":\"" + time + "\"}";
    }

    private static String sha256(String text) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Arguments: the URL of update_time_ad, the ad id, the lowest versioncode accepted. */
    public static void main(String[] args) throws IOException {
        new TimeServer(args[0], args[1], Integer.parseInt(args[2]));
    }
}
