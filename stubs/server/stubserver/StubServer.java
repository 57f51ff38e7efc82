// Replacement for the app's back end (HTTP on 127.0.0.1:9802 and :8088) and for the MobileIMSDK IM server
// (UDP on 127.0.0.1:7901), for local runs and tests. Data: stubs/server/data.json.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {
    private static final String MEDIA = "http://media-server.example:9802";
    private static StubServer instance;
    private final Gson gson = new Gson();
    private final List<HttpServer> https = new ArrayList<>();
    private final Map<String, InetSocketAddress> sessions = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private ExecutorService pool;
    private DatagramSocket udp;
    private JsonObject data;
    private int nextFileId;

    public static synchronized StubServer start() {
        if (instance == null) {
            StubServer s = new StubServer();
            s.reset();
            try {
                s.open();
            } catch (IOException e) {
                s.stop();
                throw new RuntimeException(e);
            }
            instance = s;
        }
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server: HTTP 127.0.0.1:9802, :8088, UDP 127.0.0.1:7901");
        Thread.currentThread().join();
    }

    public void stop() {
        synchronized (StubServer.class) {
            if (instance == this) instance = null;
        }
        for (HttpServer h : https) h.stop(0);
        https.clear();
        if (udp != null) udp.close();
        if (pool != null) pool.shutdownNow();
    }

    public synchronized void reset() {
        try {
            data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        data.add("offline", new JsonObject());
        data.add("downloadLog", new JsonArray());
        sessions.clear();
        files.clear();
    }

    /** The live data (users, groups, version, offline queues, logs); the test hook. */
    public JsonObject data() {
        return data;
    }

    private void open() throws IOException {
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        for (int port : new int[]{9802, 8088}) {
            HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            h.createContext("/", this::http);
            h.setExecutor(pool);
            h.start();
            https.add(h);
        }
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 7901));
        udp = socket;
        Thread t = new Thread(() -> {
            byte[] buf = new byte[65536];
            while (!socket.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                    onPacket(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8),
                            (InetSocketAddress) p.getSocketAddress());
                } catch (Exception e) {
                    if (!socket.isClosed()) e.printStackTrace();
                }
            }
        }, "stub-im");
        t.setDaemon(true);
        t.start();
    }

    // ---- IM server (UDP) ----

    private synchronized void onPacket(String text, InetSocketAddress addr) throws IOException {
        JsonObject m = JsonParser.parseString(text).getAsJsonObject();
        String type = str(m, "type"), from = str(m, "from");
        if ("login".equals(type)) {
            JsonObject u = find("users", "userId", from);
            boolean ok = u != null && str(u, "token").equals(str(m, "dataContent"));
            if (ok) {
                InetSocketAddress old = sessions.put(from, addr);
                if (old != null && !old.equals(addr)) send(old, obj("type", "login", "code", -1));
            }
            send(addr, obj("type", "login", "code", ok ? 0 : 1));
        } else if ("logout".equals(type)) {
            if (addr.equals(sessions.get(from))) sessions.remove(from);
        } else if ("data".equals(type)) {
            send(addr, obj("type", "ack", "fp", str(m, "fp")));
            int typeu = m.has("typeu") ? m.get("typeu").getAsInt() : 0;
            String to = str(m, "to");
            if (typeu >= 21 && typeu <= 27) {
                JsonObject g = find("groups", "groupId", to);
                if (g == null) return;
                m.addProperty("from", to + "_" + from);
                for (JsonElement id : g.getAsJsonArray("members")) {
                    if (!id.getAsString().equals(from)) deliver(id.getAsString(), m);
                }
            } else if (find("users", "userId", to) != null) {
                deliver(to, m);
            }
        }
    }

    private void deliver(String uid, JsonObject m) throws IOException {
        InetSocketAddress a = sessions.get(uid);
        if (a != null) {
            send(a, m);
            return;
        }
        JsonObject q = data.getAsJsonObject("offline");
        if (!q.has(uid)) q.add(uid, new JsonArray());
        q.getAsJsonArray(uid).add(obj("fp", str(m, "fp"), "from", str(m, "from"), "typeu", m.get("typeu"),
                "dataContent", str(m, "dataContent"), "time", System.currentTimeMillis()));
    }

    private void send(InetSocketAddress a, JsonObject m) throws IOException {
        byte[] b = gson.toJson(m).getBytes(StandardCharsets.UTF_8);
        udp.send(new DatagramPacket(b, b.length, a));
    }

    // ---- back end (HTTP) ----

    private void http(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> p = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            Object out;
            if (ct != null && ct.startsWith("multipart/form-data") && path.equals("/im/file/upload")) {
                out = upload(ct, bo.toByteArray());
            } else {
                form(new String(bo.toByteArray(), StandardCharsets.UTF_8), p);
                out = route(ex.getLocalAddress().getPort() + path, p);
            }
            byte[] b;
            String type = "application/json; charset=UTF-8";
            int code = 200;
            if (out instanceof byte[]) {
                b = (byte[]) out;
                type = path.endsWith("staticmap") ? "image/png" : "application/octet-stream";
            } else if (out == null) {
                b = "not found".getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=UTF-8";
                code = 404;
            } else {
                b = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            OutputStream os = ex.getResponseBody();
            os.write(b);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private synchronized Object route(String key, Map<String, String> p) throws Exception {
        if (key.startsWith("9802/im/file/")) {
            String[] parts = key.split("/");
            return parts.length > 3 ? files.get(parts[3]) : null;
        }
        JsonObject user = find("users", "userId", p.get("userId"));
        JsonObject group = find("groups", "groupId", p.get("groupId"));
        switch (key) {
            case "9802/im/member/getAllUserInfo": {
                if (user == null) return fail();
                JsonArray a = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("users")) {
                    JsonObject u = e.getAsJsonObject().deepCopy();
                    u.remove("token");
                    a.add(u);
                }
                return obj("status", 1, "data", a);
            }
            case "9802/im/group/getGroupInfoByUserId": {
                if (user == null) return fail();
                JsonArray a = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("groups")) {
                    JsonObject g = e.getAsJsonObject();
                    if (g.getAsJsonArray("members").contains(user.get("userId"))) {
                        a.add(obj("groupId", g.get("groupId"), "groupName", g.get("groupName"),
                                "groupIcon", g.get("groupIcon"), "topicId", g.get("topicId")));
                    }
                }
                return obj("status", 1, "data", a);
            }
            case "9802/im/group/getGroupUserByGroupId": {
                if (group == null) return fail();
                JsonArray a = new JsonArray();
                for (JsonElement id : group.getAsJsonArray("members")) {
                    JsonObject u = find("users", "userId", id.getAsString());
                    if (u != null) a.add(obj("userId", u.get("userId"), "userName", u.get("userName"),
                            "nickName", u.get("nickName"), "userIcon", u.get("userIcon")));
                }
                return obj("status", 1, "data", obj("users", a));
            }
            case "8088/fsCommandSystem/source/queryUnReadNums": {
                String uid = p.get("currentUserId");
                if (find("users", "userId", uid) == null) return fail();
                JsonArray q = data.getAsJsonObject("offline").getAsJsonArray(uid);
                return obj("data", String.valueOf(q == null ? 0 : q.size()));
            }
            case "8088/fsCommandSystem/topic/updateTopicNameByApp": {
                boolean ok = group != null && !empty(p.get("topicName"));
                if (ok) group.addProperty("topicName", p.get("topicName"));
                return obj("status", ok);
            }
            case "9802/im/member/updateGroupName":
                if (group == null || empty(p.get("groupName"))) return fail();
                group.addProperty("groupName", p.get("groupName"));
                return ok();
            case "9802/im/signalingToken/getKey": {
                if (empty(p.get("channel"))) return fail();
                byte[] h = MessageDigest.getInstance("SHA-1").digest(("key:" + p.get("channel")).getBytes(StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 16; i++) sb.append(String.format("%02x", h[i]));
                return obj("channelKey", sb.toString());
            }
            case "9802/im/jgpush/sendMessage":
                if (find("users", "userId", p.get("fromUserId")) == null) return fail();
                return ok();
            case "8088/fsCommandSystem/file/saveDownloadLog":
                if (find("users", "userId", p.get("currentUserId")) == null || empty(p.get("file_id"))) return fail();
                data.getAsJsonArray("downloadLog").add(obj("currentUserId", p.get("currentUserId"),
                        "file_id", p.get("file_id"), "time", System.currentTimeMillis()));
                return ok();
            case "9802/im/message/getOfflineMessage": {
                if (user == null) return fail();
                JsonElement q = data.getAsJsonObject("offline").remove(p.get("userId"));
                return obj("status", 1, "data", q == null ? new JsonArray() : q);
            }
            case "9802/im/group/addGroupUser":
            case "9802/im/group/deleteGroupUser": {
                if (group == null || empty(p.get("userIds"))) return fail();
                List<JsonElement> ids = new ArrayList<>();
                for (String id : p.get("userIds").split(",")) {
                    JsonObject u = find("users", "userId", id);
                    if (u == null) return fail();
                    ids.add(u.get("userId"));
                }
                JsonArray members = group.getAsJsonArray("members");
                for (JsonElement id : ids) {
                    members.remove(id);
                    if (key.endsWith("addGroupUser")) members.add(id);
                }
                return ok();
            }
            case "9802/im/group/quitGroup":
                if (group == null || user == null || !group.getAsJsonArray("members").remove(user.get("userId"))) return fail();
                return ok();
            case "9802/im/member/updateLocation":
                if (user == null || empty(p.get("longitude")) || empty(p.get("latitude"))) return fail();
                user.addProperty("longitude", p.get("longitude"));
                user.addProperty("latitude", p.get("latitude"));
                return ok();
            case "9802/im/app/getVersion":
                return data.getAsJsonObject("version").deepCopy();
            case "9802/im/app/download/app.apk": {
                byte[] b = new byte[4096];
                for (int i = 0; i < b.length; i++) b[i] = (byte) ("package\n".charAt(i % 8));
                return b;
            }
            case "9802/im/map/staticmap": {
                BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, 0xCFE3CF);
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                ImageIO.write(img, "png", o);
                return o.toByteArray();
            }
            default:
                return null;
        }
    }

    private synchronized JsonObject upload(String ct, byte[] body) throws IOException {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!bm.find()) return fail();
        String name = null;
        byte[] bytes = null;
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + bm.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = new String(part.substring(0, h).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String value = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if ("file".equals(attr(head, "name"))) {
                name = attr(head, "filename");
                bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (bytes == null || empty(name)) return fail();
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        String id = String.valueOf(++nextFileId);
        files.put(id, bytes);
        return obj("result", MEDIA + "/im/file/" + id + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
    }

    // ---- helpers ----

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static void form(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private JsonObject find(String list, String idKey, String id) {
        if (empty(id)) return null;
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(idKey).getAsString().equals(id.trim())) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : gson.toJsonTree(kv[i + 1]));
        return o;
    }

    private JsonObject ok() {
        return obj("status", 1);
    }

    private JsonObject fail() {
        return obj("status", 0);
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
