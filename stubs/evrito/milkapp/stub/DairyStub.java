/*
 * Stand-in for the dairy's server and for Pusher, which can't be had here. It listens on this
 * machine where appglobal.Constant points: HTTP on 8765 (display data per qr-id from
 * stubs/dairies.properties, the images in stubs/images/, Pusher's private-channel auth and a
 * trigger that pushes an event) and Pusher's websocket protocol on 8766.
 */
package evrito.milkapp.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import evrito.milkapp.com.appglobal.Constant;

public class DairyStub {
    static final String SECRET = "milkapp-secret";
    static final String IMAGE_URL = Constant.BASE_URL + "images/";
    private static final Properties dairies = new Properties();
    private static final Map<String, Set<WebSocket>> channels = new ConcurrentHashMap<>();
    private static HttpServer http;
    private static PusherServer pusher;

    public static synchronized void start() throws Exception {
        if (http != null) {
            return;
        }
        try (FileReader reader = new FileReader("stubs/dairies.properties", StandardCharsets.UTF_8)) {
            dairies.load(reader);
        }
        pusher = new PusherServer();
        pusher.setReuseAddr(true);
        pusher.start();
        pusher.started.await();
        http = HttpServer.create(new InetSocketAddress(Constant.HOST, 8765), 0);
        http.createContext("/getDisplayImage", DairyStub::displayData);
        http.createContext("/images/", DairyStub::image);
        http.createContext("/pusher/auth", DairyStub::auth);
        http.createContext("/trigger", DairyStub::trigger);
        http.start();
    }

    public static synchronized void stop() throws Exception {
        if (http != null) {
            http.stop(0);
            pusher.stop(1000);
            channels.clear();
            http = null;
        }
    }

    private static void displayData(HttpExchange exchange) throws IOException {
        String qrId = form(exchange.getRequestURI().getRawQuery()).getOrDefault("qr_id", "");
        JsonObject data = new JsonObject();
        String greeting = dairies.getProperty(qrId + ".greeting");
        if (greeting == null) {
            data.addProperty("is_loggedin", "failed");
        } else {
            data.addProperty("is_loggedin", "success");
            data.addProperty("greeting_msg", greeting);
            JsonArray images = new JsonArray();
            for (String name : dairies.getProperty(qrId + ".images").split(",")) {
                JsonObject image = new JsonObject();
                image.addProperty("image_url", IMAGE_URL + name.trim());
                images.add(image);
            }
            data.add("DairyDisplayImage", images);
        }
        JsonObject response = new JsonObject();
        response.addProperty("status", "success");
        response.add("data", data);
        send(exchange, response.toString());
    }

    private static void image(HttpExchange exchange) throws IOException {
        Path file = Paths.get("stubs/images").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, Files.readAllBytes(file));
    }

    /** Pusher's private-channel auth: the signature of socket_id:channel_name. */
    private static void auth(HttpExchange exchange) throws IOException {
        Map<String, String> form = postedForm(exchange);
        JsonObject response = new JsonObject();
        response.addProperty("auth", signature(form.get("socket_id"), form.get("channel_name")));
        send(exchange, response.toString());
    }

    /** POST channel, event and data (form-encoded): the event goes to the channel's subscribers. */
    private static void trigger(HttpExchange exchange) throws IOException {
        // Pusher's HTTP API takes a JSON body signed with the app's key at a path that names the
        // app. This trigger instead takes an unsigned form at /trigger and answers with the number
        // of sockets the event was sent to.
        Map<String, String> form = postedForm(exchange);
        String channel = form.getOrDefault("channel", "");
        String message = PusherServer.event(form.get("event"), form.get("data"), channel);
        int delivered = 0;
        for (WebSocket subscriber : channels.getOrDefault(channel, Set.of())) {
            subscriber.send(message);
            delivered++;
        }
        send(exchange, "{\"delivered\":" + delivered + "}");
    }

    static String signature(String socketId, String channel) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal((socketId + ":" + channel).getBytes(StandardCharsets.UTF_8));
            return Constant.PUSHER_KEY + ":" + HexFormat.of().formatHex(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> postedForm(HttpExchange exchange) throws IOException {
        return form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Pusher's websocket protocol as pusher-java-client speaks it. */
    private static class PusherServer extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        PusherServer() {
            super(new InetSocketAddress(Constant.HOST, Constant.PUSHER_WS_PORT));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String socketId = conn.getRemoteSocketAddress().getPort() + "." + conn.hashCode();
            conn.setAttachment(socketId);
            conn.send(event("pusher:connection_established", "{\"socket_id\":\"" + socketId + "\",\"activity_timeout\":120}", null));
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            String name = message.get("event").getAsString();
            if (name.equals("pusher:ping")) {
                conn.send(event("pusher:pong", "{}", null));
            } else if (name.equals("pusher:subscribe")) {
                JsonObject data = message.getAsJsonObject("data");
                String channel = data.get("channel").getAsString();
                // Here every subscription must carry a matching signature, public channels
                // included, whereas Pusher lets a client join a public channel with no auth.
                String auth = data.has("auth") ? data.get("auth").getAsString() : "";
                if (!auth.equals(signature(conn.getAttachment(), channel))) {
                    conn.send(event("pusher:error", "{\"message\":\"Invalid signature\",\"code\":null}", null));
                    return;
                }
                channels.computeIfAbsent(channel, c -> ConcurrentHashMap.newKeySet()).add(conn);
                conn.send(event("pusher_internal:subscription_succeeded", "{}", channel));
            } else if (name.equals("pusher:unsubscribe")) {
                Set<WebSocket> subscribers = channels.get(message.getAsJsonObject("data").get("channel").getAsString());
                if (subscribers != null) {
                    subscribers.remove(conn);
                }
            }
        }

        private static String event(String name, String data, String channel) {
            JsonObject message = new JsonObject();
            message.addProperty("event", name);
            if (channel != null) {
                message.addProperty("channel", channel);
            }
            message.addProperty("data", data);
            return message.toString();
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            channels.values().forEach(subscribers -> subscribers.remove(conn));
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
            e.printStackTrace();
        }
    }
}
