// Stands in for the app's servers (feed.browser.example, o2o.api.example, hot.browser.example and the default host): one HTTPS server in the test JVM, state in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    /** Host put into the URLs this server hands out (icons, avatars, the APK); resolves to 127.0.0.1 in tests. */
    public static final String FILE_HOST = "feed.browser.example";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One tab as TabsModel.TabModel reads it; online/offline are epoch millis, -1 for no bound. */
    public static class Tab {
        public String name, url, defaultIcon, selectedIcon;
        public int index;
        public long online = -1, offline = -1;

        public Tab(String name, int index, String url, String defaultIcon, String selectedIcon) {
            this.name = name;
            this.index = index;
            this.url = url;
            this.defaultIcon = defaultIcon;
            this.selectedIcon = selectedIcon;
        }

        public Tab window(long online, long offline) {
            this.online = online;
            this.offline = offline;
            return this;
        }
    }

    /** One "Mine" entry as ItemModel reads it (showRed 1 shows the red dot). */
    public static class Item {
        public String title, subTitle, url;
        public int showRed;

        public Item(String title, String subTitle, String url, int showRed) {
            this.title = title;
            this.subTitle = subTitle;
            this.url = url;
            this.showRed = showRed;
        }
    }

    /** One request as it arrived. */
    public static class Recorded {
        public final String method, host, path, body;
        public final Map<String, String> query, form, cookies;

        Recorded(String method, String host, String path, Map<String, String> query, Map<String, String> form,
                 Map<String, String> cookies, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.form = form;
            this.cookies = cookies;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + " query=" + query + " form=" + form + " cookies=" + cookies;
        }
    }

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Accounts accounts = new Accounts(this);
    private final Comments comments = new Comments();
    private final List<Recorded> requests = new ArrayList<>();
    private final List<Recorded> events = new ArrayList<>();
    private final List<Recorded> delegated = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private List<Tab> tabs = new ArrayList<>();
    private List<Item> items = new ArrayList<>();
    private Integer pkgVersionCode;
    private int pkgForceUpdate;
    private String pkgMessages;
    private byte[] apk;

    private StubServer(SSLContext ssl) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(System.getProperty("stubserver.ip", "127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static StubServer start() throws Exception {
        String path = System.getProperty("stubserver.keystore");
        char[] pass = System.getProperty("stubserver.storepass", "").toCharArray();
        if (path == null) {
            throw new IllegalStateException("system property stubserver.keystore is not set");
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first among the providers for each test; the JDK's TLS classes,
        // which this server uses, must be set up while the JDK's own providers still lead.
        SSLContext.getDefault().createSSLEngine();
        StubServer s = new StubServer(ssl);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- state, set by the start and the tests ----

    /** Makes a solid-colour PNG (48x48, colour 0xRRGGBB), serves it at /icons/<name>.png and returns its https URL. */
    public String iconUrl(String name, int rgb) {
        String path = "/icons/" + name + ".png";
        synchronized (files) {
            files.put(path, png(rgb));
        }
        return "https://" + FILE_HOST + path;
    }

    /** A tab whose two icons are made and served here. */
    public Tab tab(String name, int index, String url, int defaultRgb, int selectedRgb) {
        return new Tab(name, index, url, iconUrl("tab" + index + "-normal", defaultRgb),
                iconUrl("tab" + index + "-selected", selectedRgb));
    }

    public synchronized void setTabs(List<Tab> tabs) {
        this.tabs = new ArrayList<>(tabs);
    }

    public synchronized void setItems(List<Item> items) {
        this.items = new ArrayList<>(items);
    }

    /** The package the update check reports; its APK is served at getPkgUrl(). */
    public synchronized void setLatestPackage(int versionCode, boolean forceUpdate, String messages) {
        pkgVersionCode = versionCode;
        pkgForceUpdate = forceUpdate ? 1 : 0;
        pkgMessages = messages;
    }

    public synchronized void clearLatestPackage() {
        pkgVersionCode = null;
    }

    /** The APK bytes served for the download; null serves a small zip built from the version. */
    public synchronized void setApk(byte[] bytes) {
        apk = bytes;
    }

    public synchronized String getPkgUrl() {
        return pkgVersionCode == null ? null : "https://" + FILE_HOST + "/pkg/reading-" + pkgVersionCode + ".apk";
    }

    public Accounts accounts() {
        return accounts;
    }

    public Comments comments() {
        return comments;
    }

    public Accounts.User addUser(String nickName) {
        return accounts.addUser(nickName, null);
    }

    public void nextNickName(String... names) {
        accounts.nextNickName(names);
    }

    public boolean expireSession(String userId) {
        return accounts.expireSession(userId);
    }

    public List<Comments.Comment> getComments(String docId) {
        return comments.list(docId, true);
    }

    public List<Recorded> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public List<Recorded> getEvents() {
        synchronized (requests) {
            return new ArrayList<>(events);
        }
    }

    public List<Recorded> getDelegated() {
        synchronized (requests) {
            return new ArrayList<>(delegated);
        }
    }

    public void clearRecords() {
        synchronized (requests) {
            requests.clear();
            events.clear();
            delegated.clear();
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] bodyBytes = readAll(ex.getRequestBody());
            String body = new String(bodyBytes, StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
            Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? parse(body) : new LinkedHashMap<String, String>();
            Map<String, String> cookies = new LinkedHashMap<>();
            List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
            if (cookieHeaders != null) {
                for (String h : cookieHeaders) {
                    for (String c : h.split(";")) {
                        int eq = c.indexOf('=');
                        if (eq > 0) {
                            cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                        }
                    }
                }
            }
            Recorded rec = new Recorded(method, ex.getRequestHeaders().getFirst("Host"), path,
                    Collections.unmodifiableMap(query), Collections.unmodifiableMap(form),
                    Collections.unmodifiableMap(cookies), body);
            synchronized (requests) {
                requests.add(rec);
            }
            Map<String, String> params = new LinkedHashMap<>(query);
            params.putAll(form);
            route(ex, rec, params);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ignored) {
                // the response was already started
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, Recorded rec, Map<String, String> params) throws IOException {
        String p = rec.path;
        Accounts.User user = accounts.userFor(rec.cookies);
        if (p.equals("/api/v1/tab/bottom/") || p.equals("/api/v1/tab/bottom")) {
            Map<String, Object> data = new LinkedHashMap<>();
            synchronized (this) {
                data.put("tabs", new ArrayList<>(tabs));
            }
            json(ex, 200, envelope(0, "ok", data));
        } else if (p.equals("/api/v1/management/my/center")) {
            List<Item> list;
            synchronized (this) {
                list = new ArrayList<>(items);
            }
            json(ex, 200, envelope(0, "ok", list));
        } else if (p.equals("/api/v1/management/ota/pkg/latest/get/version")) {
            json(ex, 200, envelope(0, "ok", updateModel()));
        } else if (p.startsWith("/pkg/")) {
            byte[] bytes = null;
            synchronized (this) {
                String url = getPkgUrl();
                if (url != null && url.endsWith(p)) {
                    bytes = apkBytes();
                }
            }
            if (bytes == null) {
                json(ex, 404, envelope(404, "no such package", null));
            } else {
                sendRange(ex, "application/vnd.android.package-archive", bytes);
            }
        } else if (p.startsWith("/icons/")) {
            byte[] bytes;
            synchronized (files) {
                bytes = files.get(p);
            }
            if (bytes == null) {
                json(ex, 404, envelope(404, "no such icon", null));
            } else {
                send(ex, 200, "image/png", bytes);
            }
        } else if (p.equals("/api/oauth")) {
            Accounts.User u = accounts.login(params.get("code"), params.get("deviceId"));
            json(ex, 200, u == null ? envelope(1, "invalid or used code", null) : envelope(0, "ok", u.toLoginInfo()));
        } else if (p.equals("/api/user/check")) {
            if (user == null) {
                json(ex, 401, envelope(401, "not logged in", null));
            } else {
                json(ex, 200, envelope(0, "ok", user.userId));
            }
        } else if (p.equals("/api/user/logout")) {
            accounts.logout(user);
            json(ex, 200, envelope(0, "ok", user == null ? "" : user.userId));
        } else if (p.startsWith("/api/comment/")) {
            Object answer = comments.handle(p.substring("/api/comment/".length()), params, user);
            if (answer == null) {
                json(ex, 401, envelope(401, "not logged in", null));
            } else {
                json(ex, 200, answer);
            }
        } else if (p.equals("/tracker")) {
            int n;
            synchronized (requests) {
                events.add(rec);
                n = events.size();
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("status", 0);
            r.put("data", n);
            json(ex, 200, r);
        } else {
            int n;
            synchronized (requests) {
                delegated.add(rec);
                n = delegated.size();
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("status", 0);
            r.put("data", n);
            json(ex, 200, r);
        }
    }

    /** UpdateModel: code 0 with packageInfo when a package is set, code 1 without one. */
    private synchronized Map<String, Object> updateModel() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (pkgVersionCode == null) {
            m.put("code", 1);
            return m;
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("versionCode", String.valueOf(pkgVersionCode));
        info.put("forceUpdate", pkgForceUpdate);
        info.put("pkgUrl", getPkgUrl());
        info.put("messages", pkgMessages);
        info.put("pkgSize", apkBytes().length);
        m.put("code", 0);
        m.put("packageInfo", info);
        return m;
    }

    private synchronized byte[] apkBytes() {
        if (apk != null) {
            return apk;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("version.txt"));
                zip.write(String.valueOf(pkgVersionCode).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, Object> envelope(int code, String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        if (data != null) {
            m.put("data", data);
        }
        return m;
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Whole body, or the part a "Range: bytes=a-b" header asks for (206). */
    private static void sendRange(HttpExchange ex, String type, byte[] body) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range == null || !range.startsWith("bytes=") || range.contains(",")) {
            send(ex, 200, type, body);
            return;
        }
        String[] bounds = range.substring(6).split("-", -1);
        int start = bounds[0].isEmpty() ? Math.max(0, body.length - Integer.parseInt(bounds[1])) : Integer.parseInt(bounds[0]);
        int end = bounds[0].isEmpty() || bounds[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1]), body.length - 1);
        if (start >= body.length || start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            send(ex, 416, type, new byte[0]);
            return;
        }
        byte[] part = new byte[end - start + 1];
        System.arraycopy(body, start, part, 0, part.length);
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        send(ex, 206, type, part);
    }

    private static Map<String, String> parse(String raw) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] png(int rgb) {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
