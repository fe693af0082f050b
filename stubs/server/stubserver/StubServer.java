/*
 * Stand-in for the app's backend server (the real one cannot be had): a small working replacement
 * on 127.0.0.1. It answers /requests.php, /login.php, /upload_record.php and /activate.php from
 * state kept in memory (Store) and files kept in a temp directory. The activation mail is a link
 * it logs. Query string, form body and multipart text parts are merged; for repeated names the
 * last one wins, as PHP reads them.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    private static final Map<Integer, StubServer> RUNNING = new HashMap<Integer, StubServer>();

    private final int port;
    private final File dir;
    private final HttpServer http;
    private final ExecutorService executor;
    private final Handlers handlers;
    private final List<String> log = new ArrayList<String>();
    private final Set<String> failing = new HashSet<String>();

    /** Starts the server on 127.0.0.1:port, or returns the one already running on that port. */
    public static synchronized StubServer start(int port) {
        StubServer server = RUNNING.get(port);
        if (server == null) {
            server = new StubServer(port);
            RUNNING.put(port, server);
        }
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        final StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
            }
        });
        Thread.currentThread().join();
    }

    private StubServer(int port) {
        this.port = port;
        try {
            dir = Files.createTempDirectory("stubserver-" + port + "-").toFile();
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stub server on port " + port, e);
        }
        handlers = new Handlers(new Store(dir), this);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stubserver-" + StubServer.this.port);
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
        log("Stub server running at " + url() + " (files in " + dir + ")");
    }

    public void stop() {
        synchronized (StubServer.class) {
            if (RUNNING.get(port) == this) {
                RUNNING.remove(port);
            }
        }
        http.stop(0);
        executor.shutdownNow();
        delete(dir);
        log("Stub server on port " + port + " stopped");
    }

    /** For the tests: requests of this name, or to this path, answer 500 until set back. */
    public void setFailing(String requestOrPath, boolean fail) {
        synchronized (failing) {
            if (fail) {
                failing.add(requestOrPath);
            } else {
                failing.remove(requestOrPath);
            }
        }
    }

    public void clearFailing() {
        synchronized (failing) {
            failing.clear();
        }
    }

    public List<String> log() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    void log(String line) {
        synchronized (log) {
            log.add(line);
        }
        System.out.println("[stubserver] " + line);
    }

    String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<String, String>();
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        try {
            parsePairs(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, boundary(type), params, files);
            } else if (body.length > 0) {
                parsePairs(new String(body, StandardCharsets.UTF_8), params);
            }
            boolean fail;
            synchronized (failing) {
                fail = failing.contains(path) || failing.contains(params.get("request"));
            }
            reply = fail ? Reply.text(500, "Server error: set to fail")
                    : handlers.handle(path, params, files);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "Server error: " + e);
        }
        String request = params.containsKey("request") ? " " + params.get("request") : "";
        log(exchange.getRequestMethod() + " " + path + request + " -> " + reply.summary);

        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    // "a=1&b=2&" (query strings and Volley form bodies); later names overwrite earlier ones
    static void parsePairs(String text, Map<String, String> params) {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(name), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String boundary(String contentType) {
        Matcher m = Pattern.compile("(?i)boundary=(\"([^\"]*)\"|[^;\\s]+)").matcher(contentType);
        if (!m.find()) {
            return "";
        }
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static final Pattern NAME = Pattern.compile("(?i);\\s*name=(?:\"([^\"]*)\"|([^;\\r\\n]*))");
    private static final Pattern FILENAME = Pattern.compile("(?i);\\s*filename=(?:\"([^\"]*)\"|([^;\\r\\n]*))");

    // Text parts go to params, parts with a filename go to files (by part name)
    static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
                               Map<String, byte[]> files) {
        if (boundary.isEmpty()) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            int split = indexOf(body, headerEnd, start);
            if (split >= 0 && split <= end) {
                String headers = "\r\n" + new String(body, start, split - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, Math.min(split + 4, end), end);
                String name = attribute(NAME, headers);
                if (name != null) {
                    if (attribute(FILENAME, headers) != null) {
                        files.put(name, content);
                    } else {
                        params.put(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    private static String attribute(Pattern pattern, String headers) {
        Matcher m = pattern.matcher(headers);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1) : m.group(2).trim();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** One HTTP answer: JSON, raw bytes or a short text. */
    static class Reply {
        final int status;
        final String type;
        final byte[] body;
        final String summary;

        Reply(int status, String type, byte[] body, String summary) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.summary = summary;
        }

        static Reply json(JSONObject o) {
            return new Reply(200, "application/json; charset=utf-8",
                    o.toString().getBytes(StandardCharsets.UTF_8), o.optString("result", "ok"));
        }

        static Reply bytes(String type, byte[] body) {
            return new Reply(200, type, body, body.length + " bytes " + type);
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/html; charset=utf-8",
                    text.getBytes(StandardCharsets.UTF_8), status + " " + text);
        }
    }
}
