/*
 * The replacement of the app's gone backend: a stand-in written for tests and runs.
 * One JDK HTTP server answering the API under /0.6 (XML in the shapes the app's SAX handlers
 * read), the account-management web pages (/manage, /create, /reauth.php, /clientauth), PUT and
 * GET of stored objects (photo uploads), generated pictures (/img/<name>.png) and the short links
 * of /social/shortUrl (/s/<code>, redirected to the long link).
 * Every answer is computed from the in-memory Store and the request.
 * HTTP/1.1 is spoken over a plain server socket (keep-alive, Content-Length or chunked bodies,
 * Expect: 100-continue) rather than through com.sun.net.httpserver, because that server rewrites
 * header names (Ss-max-version-available) while the app looks them up in exact case
 * (SS-MAX-VERSION-AVAILABLE, US-CONTACT-SYNC-TOKEN, US-PROFILE-SYNC-TOKEN).
 */
package com.calbevo.stubs.backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Accepts connections on one daemon thread of a cached pool and serves each connection on its own
 * pooled thread. That thread loops read, route and write until the client asks to close, sends
 * HTTP/1.0, or the 60-second read timeout ends it. readRequest turns the bytes into a Req, merging
 * query, form or leaf XML element text into one argument map. route answers while holding the
 * Store's monitor, so requests run one at a time against the state, and tests that lock store()
 * keep them out while they change it. Paths under /0.6 go to Api, PUTs to Media.put, known /s/
 * codes to a 301, four page paths to Web, /getAds to Ads and everything else to Media.get. stop
 * clears running, closes the listening socket and every connection in open, then interrupts the
 * pool; open is what lets stop reach connections blocked in reads.
 */
public final class BackendServer {
    static final String API = "/0.6";

    private final ServerSocket server;
    private final ExecutorService pool;
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<>());
    private final Store store;
    private final Api api;
    private volatile boolean running = true;

    private BackendServer(ServerSocket server, Store store) {
        this.server = server;
        this.store = store;
        this.api = new Api(store);
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-replacement");
            t.setDaemon(true);
            return t;
        });
    }

    /** Binds port on the app's host setting (calbevo.host, else every address), loads the seed and starts serving. */
    public static BackendServer start(int port) throws IOException {
        Store st;
        try (InputStream in = BackendServer.class.getResourceAsStream("/seed.txt")) {
            if (in == null) throw new IOException("seed.txt missing");
            st = Store.load(in);
        }
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(System.getProperty("calbevo.host", "0.0.0.0"), port), 64);
        BackendServer s = new BackendServer(ss, st);
        s.pool.execute(s::acceptLoop);
        return s;
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (open) {
            for (Socket c : open) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
        }
        pool.shutdownNow();
    }

    /** The live state, for tests to inspect or change (lock it while doing so). */
    public Store store() {
        return store;
    }

    public int port() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        BackendServer s = start(port);
        System.out.println("backend replacement listening on port " + s.port());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ plumbing

    /** One request: its method, path, arguments (query, form or XML children) and the caller. */
    static final class Req {
        String method, path, host, remote, appVersion, rawQuery;
        boolean http10;
        final Map<String, String> args = new LinkedHashMap<>();
        final Map<String, String> headers = new HashMap<>();
        Element xml;
        byte[] body;
        Store.User user;

        String arg(String k) { return args.get(k); }

        String arg(String k, String def) {
            String v = args.get(k);
            return v == null || v.isEmpty() ? def : v;
        }

        int intArg(String k, int def) {
            try {
                return Integer.parseInt(args.get(k).trim());
            } catch (Exception e) {
                return def;
            }
        }

        String url(String path) { return path == null ? null : path.startsWith("http") ? path : "http://" + host + path; }
    }

    /** A reply: status, headers and a body. */
    static final class Resp {
        int status = 200;
        String contentType = "text/xml; charset=utf-8";
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        Resp text(String s) {
            body = s.getBytes(StandardCharsets.UTF_8);
            return this;
        }

        static Resp xml(String s) { return new Resp().text(s); }

        static Resp error(int code, String message) { return xml(Xml.error(code, message)); }

        static Resp status(int status, String body) {
            Resp r = xml(Xml.error(status, body));
            r.status = status;
            return r;
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket c = server.accept();
                open.add(c);
                pool.execute(() -> connection(c));
            } catch (IOException e) {
                if (!running) return;
            } catch (RuntimeException e) {
                if (!running) return;
            }
        }
    }

    /** Serves the requests of one connection until it closes or goes idle. */
    private void connection(Socket c) {
        try (Socket sock = c) {
            sock.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            while (running) {
                Req r = readRequest(in, out, sock);
                if (r == null) return;
                Resp resp;
                try {
                    resp = route(r);
                } catch (Exception e) {
                    e.printStackTrace();
                    resp = Resp.status(500, "Server error: " + e);
                }
                // An HTTP/1.0 request always ends the connection here, even when it sends
                // Connection: keep-alive, which HTTP/1.0 servers may honour. Any other version
                // string is kept open unless it says close.
                boolean close = "close".equalsIgnoreCase(r.headers.get("connection")) || r.http10;
                write(out, r, resp, close);
                if (close) return;
            }
        } catch (SocketException e) {
            // peer went away
        } catch (IOException e) {
            // idle timeout or broken connection
        } finally {
            open.remove(c);
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) >= 0) {
            if (ch == '\n') break;
            if (ch != '\r') b.write(ch);
            if (b.size() > 65536) throw new IOException("line too long");
        }
        if (ch < 0 && b.size() == 0) return null;
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static Req readRequest(InputStream in, OutputStream out, Socket sock) throws IOException {
        String first = line(in);
        while (first != null && first.isEmpty()) first = line(in);
        if (first == null) return null;
        String[] parts = first.split(" ");
        if (parts.length < 2) throw new IOException("bad request line");
        Req r = new Req();
        r.method = parts[0].toUpperCase(Locale.ROOT);
        r.http10 = parts.length > 2 && parts[2].equals("HTTP/1.0");
        String target = parts[1];
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int slash = target.indexOf('/', target.indexOf("//") + 2);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        r.rawQuery = q < 0 ? null : target.substring(q + 1);
        String h;
        while ((h = line(in)) != null && !h.isEmpty()) {
            int i = h.indexOf(':');
            if (i > 0) r.headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
        }
        if ("100-continue".equalsIgnoreCase(r.headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            while (true) {
                String size = line(in);
                if (size == null) break;
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    // Trailer fields after the last chunk are read and dropped rather than added
                    // to the headers as HTTP allows.
                    while ((size = line(in)) != null && !size.isEmpty()) { /* trailers */ }
                    break;
                }
                b.write(in.readNBytes(n));
                line(in);
            }
            r.body = b.toByteArray();
        } else {
            int len = 0;
            try {
                len = Integer.parseInt(r.headers.getOrDefault("content-length", "0").trim());
            } catch (NumberFormatException ignored) {
            }
            r.body = in.readNBytes(len);
        }
        String host = r.headers.get("host");
        r.host = host == null || host.isEmpty() ? "localhost" : host;
        r.remote = sock.getInetAddress().getHostAddress();
        String ua = r.headers.get("user-agent");
        if (ua != null) {
            String[] p = ua.split("-");
            if (p.length > 1 && p[1].matches("\\d+(\\.\\d+)*")) r.appVersion = p[1];
        }
        parseForm(r.rawQuery, r.args);
        if (r.body.length > 0 && !"PUT".equals(r.method)) {
            String text = new String(r.body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("<")) {
                r.xml = parseXml(text);
                if (r.xml != null) {
                    for (Node n = r.xml.getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (n instanceof Element && !hasElementChild(n)) r.args.put(n.getNodeName(), n.getTextContent().trim());
                    }
                }
            } else {
                parseForm(text, r.args);
            }
        }
        return r;
    }

    private static final Map<Integer, String> REASONS = Map.of(100, "Continue", 200, "OK", 201, "Created", 301, "Moved Permanently",
            400, "Bad Request", 401, "Unauthorized", 402, "Payment Required", 403, "Forbidden", 404, "Not Found",
            500, "Internal Server Error");

    /** Writes a response; header names go out exactly as given. */
    private static void write(OutputStream out, Req r, Resp resp, boolean close) throws IOException {
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(resp.status).append(' ')
                .append(REASONS.getOrDefault(resp.status, "Status")).append("\r\n");
        h.append("Date: ").append(java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC))).append("\r\n");
        h.append("Content-Type: ").append(resp.contentType).append("\r\n");
        for (Map.Entry<String, String> e : resp.headers.entrySet()) h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        h.append("Content-Length: ").append(resp.body.length).append("\r\n");
        h.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n");
        if (!close) h.append("Keep-Alive: timeout=30\r\n");
        h.append("\r\n");
        out.write(h.toString().getBytes(StandardCharsets.UTF_8));
        if (!"HEAD".equals(r.method)) out.write(resp.body);
        out.flush();
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static Element parseXml(String text) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    static boolean hasElementChild(Node n) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) return true;
        return false;
    }

    /** Credentials of a pre-emptive Basic header: {user, secret} or null. */
    static String[] basic(Req r) {
        String h = r.headers.get("authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        try {
            String s = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
            int i = s.indexOf(':');
            return i < 0 ? null : new String[] {s.substring(0, i), s.substring(i + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Resp route(Req r) throws Exception {
        synchronized (store) {
            String p = r.path;
            if (p.equals(API) || p.startsWith(API + "/")) return api.handle(r, p.substring(API.length()));
            if ("PUT".equals(r.method)) return Media.put(store, r);
            String link = p.startsWith("/s/") ? store.shortUrls.get(p.substring(3)) : null;
            if (link != null) {
                Resp resp = Resp.status(301, "Moved to " + link);
                resp.headers.put("Location", link);
                return resp;
            }
            String web = p.endsWith("/") && p.length() > 1 ? p.substring(0, p.length() - 1) : p;
            switch (web) {
                case "/manage":
                case "/create":
                case "/reauth.php":
                case "/clientauth":
                    return Web.page(store, r, web);
                case "/getAds":
                    return Ads.getAds(store, r);
                default:
                    return Media.get(store, r);
            }
        }
    }
}
