/*
 * Stand-in for the issue tracker's REST server and for the outside hosts the app names
 * (www.appvendor.example, the crash report form URI), written for this project's tests and
 * start. It is NOT the real server: an in-memory server on the JDK's com.sun.net.httpserver that
 * serves only the requests the app makes (see ../shared/analysis/rest.md).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts and stops the stand-in and gives tests read access to its state.
 * Data files are read from the directory named by the system property {@code stubserver.resources},
 * default {@code stubs/server/resources} relative to the working directory.
 */
public final class StubServer {

    /** Password of the shipped key store (stub-tls.p12) and trust store (truststore.p12). */
    public static final String STORE_PASSWORD = "changeit";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final InetAddress LOOPBACK = loopback();

    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    });
    private final Path resources;
    private final Store store;
    private final RestApi api;
    private final Map<String, byte[]> vendorFiles = new LinkedHashMap<>();
    private final List<Map<String, String>> crashReports = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    private final int port;

    private StubServer(int port, Path resources) throws IOException {
        this.resources = resources;
        HttpServer main = HttpServer.create(new InetSocketAddress(LOOPBACK, port), 0);
        this.port = main.getAddress().getPort();
        this.store = new Store("http://127.0.0.1:" + this.port, Files.readString(resources.resolve("seed.json")));
        this.api = new RestApi(store);
        for (String name : new String[] {"version.json", "messages.json"}) {
            Path file = resources.resolve(name);
            if (Files.exists(file)) vendorFiles.put(name, Files.readAllBytes(file));
        }
        serve(main);
    }

    private static InetAddress loopback() {
        try {
            return InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts on a free loopback port. */
    public static StubServer start() throws IOException {
        return start(0);
    }

    /** Starts on the given loopback port (0 = a free one). */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, resourceDir());
    }

    /** The data directory: system property stubserver.resources, else stubs/server/resources. */
    public static Path resourceDir() {
        return Paths.get(System.getProperty("stubserver.resources", "stubs/server/resources")).toAbsolutePath();
    }

    /** The trust store holding the stand-in's certificate, for -Djavax.net.ssl.trustStore. */
    public static Path trustStore() {
        return resourceDir().resolve("truststore.p12");
    }

    /** The hosts file mapping the outside host names to 127.0.0.1, for -Djdk.net.hosts.file. */
    public static Path hostsFile() {
        return resourceDir().resolve("hosts");
    }

    /** The account URL of the REST stand-in, e.g. http://127.0.0.1:8080 (no trailing slash). */
    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public int port() {
        return port;
    }

    /** Adds a loopback listener (http or https with the shipped certificate); returns its port. */
    public int listen(int listenPort, boolean https) throws IOException {
        InetSocketAddress address = new InetSocketAddress(LOOPBACK, listenPort);
        HttpServer server;
        if (https) {
            HttpsServer s = HttpsServer.create(address, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server = s;
        } else {
            server = HttpServer.create(address, 0);
        }
        serve(server);
        return server.getAddress().getPort();
    }

    /**
     * Listens also on 127.0.0.1:80 (http, the crash report URI) and 127.0.0.1:443 (https,
     * www.appvendor.example), the ports the app's fixed URLs name. Binding them needs root or
     * CAP_NET_BIND_SERVICE; returns false when either port could not be bound.
     */
    public boolean listenOutsideHosts() {
        boolean ok = true;
        try {
            listen(80, false);
        } catch (IOException e) {
            ok = false;
        }
        try {
            listen(443, true);
        } catch (IOException e) {
            ok = false;
        }
        return ok;
    }

    public void stop() {
        for (HttpServer s : servers) s.stop(0);
        servers.clear();
        executor.shutdownNow();
    }

    /** The issue as GET issue/{key} renders it (all fields, changelog), or null. */
    public JsonObject issue(String key) {
        synchronized (store) {
            Store.Issue i = store.issues.get(key);
            return i == null ? null : store.issueJson(i, null, null, true);
        }
    }

    /** Keys of all stored issues, in creation order. */
    public List<String> issueKeys() {
        synchronized (store) {
            return new ArrayList<>(store.issues.keySet());
        }
    }

    /** Crash reports posted to the form URI, each as its decoded form fields. */
    public List<Map<String, String>> crashReports() {
        return new ArrayList<>(crashReports);
    }

    /** "METHOD /path?query" of every request received, in order. */
    public List<String> requestLog() {
        return new ArrayList<>(requestLog);
    }

    /** Replaces a vendor file (version.json, messages.json); null makes it answer 404. */
    public void putVendorFile(String name, String content) {
        synchronized (vendorFiles) {
            if (content == null) vendorFiles.remove(name);
            else vendorFiles.put(name, content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serve(HttpServer server) {
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        servers.add(server);
    }

    private SSLContext sslContext() throws IOException {
        try (InputStream in = Files.newInputStream(resources.resolve("stub-tls.p12"))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, STORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** One request: dispatch by path (vendor files, crash form, icons, then the REST server). */
    private void handle(HttpExchange ex) throws IOException {
        try {
            Req req = new Req(ex);
            requestLog.add(req.method + " " + ex.getRequestURI());
            Res res;
            if (req.path.equals("/version.json") || req.path.equals("/messages.json")) {
                byte[] data;
                synchronized (vendorFiles) {
                    data = vendorFiles.get(req.path.substring(1));
                }
                res = data == null ? Res.error(404, "Not found") : new Res(200, "application/json; charset=UTF-8", data);
            } else if (req.path.equals("/crash.php")) {
                crashReports.add(Req.parseQuery(new String(req.body, StandardCharsets.UTF_8)));
                res = new Res(200, "text/plain; charset=UTF-8", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (req.path.startsWith("/icons/")) {
                // Every path under /icons/ answers 200 with a plain 16x16 square coloured from the
                // path's hash, so even a path that names no icon file gets an image here. A server
                // that serves real icon files would answer 404 for it.
                res = new Res(200, "image/png", icon(req.path));
            } else {
                res = authenticated(req);
            }
            send(ex, req, res);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, null, Res.error(500, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** Basic auth: a wrong user or password is 401; no header is anonymous and read-only. */
    private Res authenticated(Req req) {
        String auth = req.headers.getFirst("Authorization");
        if (auth != null) {
            String[] pair;
            try {
                pair = new String(Base64.getDecoder().decode(auth.replaceFirst("^Basic ", "").trim()), StandardCharsets.UTF_8).split(":", 2);
            } catch (IllegalArgumentException e) {
                return Res.unauthorized();
            }
            Store.User user = pair.length == 2 ? store.users.get(pair[0]) : null;
            if (user == null || !user.password.equals(pair[1])) return Res.unauthorized();
            req.user = user;
        } else if (!req.method.equals("GET")) {
            return Res.unauthorized();
        }
        synchronized (store) {
            try {
                return api.handle(req);
            } catch (ApiError e) {
                return Res.json(e.status, e.body);
            }
        }
    }

    /** A 16x16 PNG in a colour derived from the path, for iconUrl and avatarUrls. */
    private static byte[] icon(String path) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0xFFFFFF;
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, Req req, Res res) throws IOException {
        res.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        byte[] body = res.body;
        // answer gzip when asked (the app asks and unzips through AndroidHttpClient), never deflate
        if (body.length > 0 && req != null && String.valueOf(req.headers.getFirst("Accept-Encoding")).contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(body);
            }
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        if (res.contentType != null) ex.getResponseHeaders().set("Content-Type", res.contentType);
        ex.sendResponseHeaders(res.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Usage: StubServer [port] [--outside]; prints the URL and runs until killed. */
    public static void main(String[] args) throws IOException {
        int port = 0;
        boolean outside = false;
        for (String arg : args) {
            if (arg.equals("--outside")) outside = true;
            else port = Integer.parseInt(arg);
        }
        StubServer server = start(port);
        System.out.println("Stub issue tracker at " + server.url() + " (data: " + server.resources + ")");
        if (outside) {
            System.out.println(server.listenOutsideHosts()
                    ? "Outside hosts on 127.0.0.1:80 (http) and 127.0.0.1:443 (https)"
                    : "Outside hosts: could not bind 127.0.0.1:80/443");
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    /** A request as the handlers see it: decoded path, query, body and the signed-in user. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final com.sun.net.httpserver.Headers headers;
        final byte[] body;
        Store.User user;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getPath();
            query = parseQuery(ex.getRequestURI().getRawQuery());
            headers = ex.getRequestHeaders();
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        /** Splits a=b&c pairs; values are URL-decoded (a bare key gets ""), first value wins. */
        static Map<String, String> parseQuery(String raw) {
            Map<String, String> map = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) return map;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                if (!key.isEmpty()) map.putIfAbsent(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            return map;
        }

        static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        String param(String name) {
            return query.get(name);
        }

        JsonElement json() {
            try {
                return com.google.gson.JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw ApiError.message(400, "Unexpected body: " + e.getMessage());
            }
        }

        JsonObject jsonObject() {
            JsonElement e = json();
            if (!e.isJsonObject()) throw ApiError.message(400, "A JSON object is expected");
            return e.getAsJsonObject();
        }
    }

    /** A response: status, content type, body bytes and extra headers. */
    static final class Res {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Res json(int status, JsonElement json) {
            return new Res(status, "application/json;charset=UTF-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Res empty() {
            return new Res(204, null, new byte[0]);
        }

        static Res error(int status, String message) {
            return json(status, ApiError.message(status, message).body);
        }

        static Res unauthorized() {
            Res res = error(401, "You are not authenticated. Authentication required to perform this operation.");
            res.headers.put("WWW-Authenticate", "Basic realm=\"stubserver\"");
            return res;
        }
    }

    /** An error answer: {"errorMessages":[...],"errors":{...}} with both keys, as the app reads it. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int status;
        final JsonObject body;

        ApiError(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }

        static ApiError message(int status, String message) {
            JsonObject body = new JsonObject();
            com.google.gson.JsonArray messages = new com.google.gson.JsonArray();
            messages.add(message);
            body.add("errorMessages", messages);
            body.add("errors", new JsonObject());
            return new ApiError(status, body);
        }

        static ApiError fields(JsonObject errors) {
            JsonObject body = new JsonObject();
            body.add("errorMessages", new com.google.gson.JsonArray());
            body.add("errors", errors);
            return new ApiError(400, body);
        }
    }
}
