// STAND-IN for the app's backend server (http://203.0.113.10:8080 and http://203.0.113.1:8080),
// which cannot be had. It is not the real backend and not part of the app: it implements the
// client's side of the contract (../shared/api-contract.md) with its own code, keeps its state in
// memory and seeds it at start from the plain data file stubs/server/data/seed.json. The app
// reaches it through the JVM's HTTP proxy setting (http.proxyHost/http.proxyPort), so request
// lines carry absolute URLs; routing is on the path only, for both hosts.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in server: API calls under /v2/app/... (POST, one `json` form field from the query
 * string, a urlencoded body or a multipart body) and static files under /files/... (GET).
 */
public final class StandInServer {
    private static final int MAX_BODY = 8 * 1024 * 1024;
    private static final String JSON_TYPE = "application/json;charset=UTF-8";
    private static final String TEXT_TYPE = "text/plain;charset=UTF-8";
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Map<String, String> FILE_TYPES = Map.of("png", "image/png", "jpg", "image/jpeg",
            "mp3", "audio/mpeg", "mp4", "video/mp4", "txt", "text/plain;charset=UTF-8",
            "apk", "application/vnd.android.package-archive");

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final Map<String, Reply.Handler> routes = new HashMap<>();
    private volatile CountDownLatch mediaHeld = new CountDownLatch(0);

    private StandInServer(HttpServer http, ExecutorService pool, Store store) {
        this.http = http;
        this.pool = pool;
        this.store = store;
        UserApi.register(routes, store);
        CourseApi.register(routes, store);
        MessageApi.register(routes, store);
        WordApi.register(routes, store);
    }

    /** The data directory: system property standin.data, else stubs/server/data (from the working dir). */
    static Path dataDir() {
        return Paths.get(System.getProperty("standin.data", "stubs/server/data")).toAbsolutePath().normalize();
    }

    /** Starts a server on the port (0 = any free port) and returns it running. */
    public static StandInServer start(int port) {
        try {
            Store store = new Store(dataDir());
            HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            });
            StandInServer server = new StandInServer(http, pool, store);
            http.createContext("/", server::handle);
            http.setExecutor(pool);
            http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server could not start: " + e, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code "sent" to the phone (any purpose), or null. For tests only. */
    public String lastSmsCode(String phone) {
        synchronized (store) {
            return store.lastSms.get(phone);
        }
    }

    /** Replaces the app version record that checkUpgrade compares against. */
    public void setLatestVersion(int versionNo, String desc, String url, int type) {
        synchronized (store) {
            Store.Version v = new Store.Version();
            v.versionNo = versionNo;
            v.upgradeDesc = desc;
            v.downUrl = url;
            v.upgradeType = type;
            store.seed.version = v;
        }
    }

    /** For tests: while held, media files (files/media) are sent only once released, as over a slow network. */
    public void holdMedia(boolean hold) {
        if (hold) {
            mediaHeld = new CountDownLatch(1);
        } else {
            mediaHeld.countDown();
        }
    }

    /** Marks a word bank as changed now, so its wordsUrl gets a new version. For tests. */
    public void touchWordBank(String languageId) {
        synchronized (store) {
            Store.WordBank b = store.banks.get(languageId);
            if (b != null) {
                b.updateTime = Math.max(System.currentTimeMillis(), b.updateTime + 1);
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.port());
        System.out.println("stand-in backend listening on port " + server.port() + ", data " + dataDir());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            path = path == null ? "/" : path.replaceAll("/{2,}", "/").replaceAll("(.)/$", "$1");
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            Reply.Handler handler = routes.get(path);
            if (handler == null) {
                send(ex, 404, TEXT_TYPE, bytes("no such endpoint: " + path));
                return;
            }
            Map<String, String> form = new HashMap<>();
            parseUrlEncoded(ex.getRequestURI().getRawQuery(), form);
            byte[] body = ex.getRequestBody().readNBytes(MAX_BODY + 1);
            if (body.length > MAX_BODY) {
                send(ex, 413, TEXT_TYPE, bytes("request body too large"));
                return;
            }
            byte[][] picture = {null};
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher boundary = BOUNDARY.matcher(type);
            if (type.toLowerCase(Locale.ROOT).startsWith("multipart/") && boundary.find()) {
                parseMultipart(body, boundary.group(1), form, picture);
            } else {
                // a non-file "file" field (e.g. a local path sent as text) is "no picture"
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
            }
            Req req = new Req(form.get("json"), picture[0]);
            String json;
            synchronized (store) {
                Reply reply;
                try {
                    reply = handler.handle(req);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply = Reply.fail("9999", "服务器繁忙，请稍后重试");
                }
                System.out.println("[stand-in] " + ex.getRequestMethod() + " " + path + " -> " + reply.code);
                json = reply.toJson(req.idx, store.gson);
            }
            send(ex, 200, JSON_TYPE, bytes(json));
        } finally {
            ex.close();
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** GET /files/...: placeholder files from data/files, uploaded pictures from memory. Range is ignored. */
    private void serveFile(HttpExchange ex, String rel) throws IOException {
        if (!ex.getRequestMethod().matches("(?i)GET|HEAD")) {
            send(ex, 405, TEXT_TYPE, bytes("method not allowed"));
            return;
        }
        byte[] content = null;
        if (rel.startsWith("media/")) {
            try {
                mediaHeld.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (rel.startsWith("upload/")) {
            synchronized (store) {
                content = store.uploads.get(rel.substring("upload/".length()));
            }
        } else {
            Path root = store.dataDir.resolve("files");
            Path file = root.resolve(rel).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                content = Files.readAllBytes(file);
            }
        }
        if (content == null) {
            send(ex, 404, TEXT_TYPE, bytes("not found"));
        } else {
            String ext = rel.substring(rel.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            send(ex, 200, FILE_TYPES.getOrDefault(ext, "application/octet-stream"), content);
        }
    }

    private static void parseUrlEncoded(String raw, Map<String, String> form) {
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ignored) {
                // malformed escape: the field is dropped
            }
        }
    }

    /** Text parts go to the form; a part "file" with a file name and content is the picture. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> form, byte[][] picture) {
        // ISO-8859-1 maps bytes to chars one to one, so binary parts survive the round trip
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) {
                continue; // preamble or closing "--"
            }
            String content = part.substring(split + 4).replaceFirst("\r\n\\z", "");
            byte[] raw = content.getBytes(StandardCharsets.ISO_8859_1);
            if (!part.substring(0, split).toLowerCase(Locale.ROOT).contains("filename=")) {
                form.put(name.group(1), new String(raw, StandardCharsets.UTF_8));
            } else if (name.group(1).equals("file") && raw.length > 0) {
                picture[0] = raw;
            }
        }
    }
}
