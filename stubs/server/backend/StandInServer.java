// STAND-IN for the app's backend server (https://203.0.113.10:8080 and https://203.0.113.1:8080),
// which cannot be had. It is not the real backend and not part of the app: it implements the
// client's side of the contract (../shared/api-contract.md) with its own code, keeps its state in
// memory and seeds it at start from the plain data file stubs/server/data/seed.json. The app
// reaches it through the JVM's proxy settings: plain http (the data's file URLs) as an HTTP proxy,
// whose request lines carry absolute URLs, and https (the API) through a CONNECT tunnel to the TLS
// side, with a certificate made at start for both hosts. Routing is on the path only.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in server: API calls under /v2/app/... (POST over https, one `json` form field from the
 * query string, a urlencoded body or a multipart body) and static files under /files/... (GET).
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

    /** The certificate's key store (PKCS12, made at start), for the client's trust store setting. */
    public static final String KEY_STORE_PASSWORD = "stand-in";

    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket tunnel;
    private final File keyStore;
    private final ExecutorService pool;
    private final Store store;
    private final Map<String, Reply.Handler> routes = new HashMap<>();
    private volatile CountDownLatch mediaHeld = new CountDownLatch(0);
    private volatile Semaphore repliesHeld; // null: replies go out at once
    private final Map<String, Integer> failing = new HashMap<>();

    private StandInServer(HttpServer http, HttpsServer https, ServerSocket tunnel, File keyStore,
                          ExecutorService pool, Store store) {
        this.http = http;
        this.https = https;
        this.tunnel = tunnel;
        this.keyStore = keyStore;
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
            // answers leave at once, not held back for a following write (read before the first server)
            System.setProperty("sun.net.httpserver.nodelay", "true");
            HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
            File keyStore = makeKeyStore();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore)));
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            });
            StandInServer server = new StandInServer(http, https, new ServerSocket(0), keyStore, pool, store);
            for (HttpServer s : new HttpServer[]{http, https}) {
                s.createContext("/", server::handle);
                s.setExecutor(pool);
                s.start();
            }
            daemon(server::acceptTunnels);
            return server;
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException("stand-in server could not start: " + e, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The port that takes CONNECT requests for https (the https proxy setting). */
    public int tunnelPort() {
        return tunnel.getLocalPort();
    }

    /** The PKCS12 key store of the server's certificate (password KEY_STORE_PASSWORD). */
    public String keyStore() {
        return keyStore.getAbsolutePath();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
            // closing anyway
        }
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

    /** For tests: while held, API replies are sent only once released, as over a slow network. */
    public void holdReplies(boolean hold) {
        Semaphore held = repliesHeld;
        repliesHeld = hold ? new Semaphore(0) : null;
        if (held != null) {
            held.release(Integer.MAX_VALUE / 2);
        }
    }

    /** For tests: while replies are held, lets one of them go. */
    public void releaseReply() {
        Semaphore held = repliesHeld;
        if (held != null) {
            held.release();
        }
    }

    /** For tests: the next call of the API path (e.g. /v2/app/order/orderList) fails with HTTP 500. */
    public void failNext(String path) {
        synchronized (failing) {
            failing.merge(path, 1, Integer::sum);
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
        System.out.println("stand-in backend listening on port " + server.port() + " (https tunnel on "
                + server.tunnelPort() + ", key store " + server.keyStore() + "), data " + dataDir());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    // ---- TLS ----

    /** A new self-signed certificate for both backend hosts, made with the JDK's keytool. */
    private static File makeKeyStore() throws IOException, InterruptedException {
        File file = File.createTempFile("stand-in", ".p12");
        file.delete();
        file.deleteOnExit();
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA",
                "-dname", "CN=stand-in backend", "-ext", "san=ip:203.0.113.10,ip:203.0.113.1",
                "-validity", "365", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", KEY_STORE_PASSWORD).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
        return file;
    }

    private static SSLContext sslContext(File keyStore) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEY_STORE_PASSWORD.toCharArray());
        SSLContext ctx;
        try {
            // Robolectric puts Conscrypt before the JDK's providers, and the JDK's TLS then fails on
            // Conscrypt's primitives; Conscrypt's own TLS, where the classpath has it, mixes none
            ctx = SSLContext.getInstance("TLS",
                    (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null));
        } catch (ReflectiveOperationException e) {
            ctx = SSLContext.getInstance("TLS");
        }
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Each CONNECT (any host) becomes a byte tunnel to the TLS side of this server. */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                daemon(() -> {
                    try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
                        client.setTcpNoDelay(true); // the tunnel adds no wait of its own to TLS's small records
                        server.setTcpNoDelay(true);
                        InputStream in = client.getInputStream();
                        // the request line and its headers end with an empty line
                        for (int c, run = 0; run < 4 && (c = in.read()) >= 0; ) {
                            run = (c == '\r' || c == '\n') ? run + 1 : 0;
                        }
                        client.getOutputStream().write(bytes("HTTP/1.1 200 Connection established\r\n\r\n"));
                        Thread up = daemon(() -> copy(in, server));
                        copy(server.getInputStream(), client);
                        up.join();
                    } catch (IOException | InterruptedException ignored) {
                        // the tunnel ends with either side
                    }
                });
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    private static void copy(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            // the other side closed
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in-tunnel");
        t.setDaemon(true);
        t.start();
        return t;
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
            Semaphore held = repliesHeld;
            try {
                if (held != null) {
                    held.tryAcquire(60, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (failing) {
                if (failing.merge(path, -1, Integer::sum) >= 0) {
                    send(ex, 500, TEXT_TYPE, bytes("server error"));
                    return;
                }
                failing.remove(path);
            }
            if (!(ex instanceof HttpsExchange)) {
                send(ex, 403, TEXT_TYPE, bytes("the API answers over https only"));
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
