// Stand-in for the terminals' web server: a small working replacement for local testing, not the real server.
// Run: java stubs/terminal-server/TerminalServer.java <port> <folder> [<token>=<vehicleName> ...]
// JDK only (com.sun.net.httpserver); binds 127.0.0.1 and logs one line per request.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TerminalServer {
    private static final String NOTIFICATIONS = "/notifications";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> VEHICLES = new ConcurrentHashMap<>();
    private static final Set<String> SUBSCRIPTIONS = ConcurrentHashMap.newKeySet();
    private static Path root;

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java TerminalServer.java <port> <folder> [<token>=<vehicleName> ...]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        root = Path.of(args[1]).toAbsolutePath().normalize();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) VEHICLES.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", TerminalServer::handle);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + port + "/");
        System.out.flush();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String line = method + " " + path + (query != null ? "?" + query : "");
            if ("POST".equals(method)) line += " " + body;
            System.out.println(line);
            System.out.flush();

            if ("POST".equals(method) && path.startsWith(NOTIFICATIONS)) {
                notifications(ex, body);
            } else if ("POST".equals(method)) {
                String cookie = ex.getRequestHeaders().getFirst("Cookie");
                ex.getResponseHeaders().add("Set-Cookie", newSessionCookie());
                send(ex, 200, "text/plain; charset=utf-8",
                        "posted:" + body + "\ncookie:" + (cookie == null ? "" : cookie));
            } else if ("GET".equals(method)) {
                serveFile(ex, path);
            } else {
                send(ex, 405, "text/plain; charset=utf-8", "method not allowed");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static void serveFile(HttpExchange ex, String path) throws IOException {
        if (!hasSessionCookie(ex.getRequestHeaders().getFirst("Cookie"))) {
            ex.getResponseHeaders().add("Set-Cookie", newSessionCookie());
        }
        String rel = path.equals("/") || path.isEmpty() ? "index.html" : path.substring(1);
        Path file = root.resolve(rel).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            if (path.equals("/redirect")) {
                ex.getResponseHeaders().add("Location", "/");
                ex.sendResponseHeaders(302, -1);
                return;
            }
            send(ex, 404, "text/plain; charset=utf-8", "not found: " + path);
            return;
        }
        send(ex, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
    }

    private static void notifications(HttpExchange ex, String body) throws IOException {
        String action = jsonString(body, "action");
        String firebaseId = jsonString(body, "firebaseId");
        String token = jsonString(body, "token");
        String key = firebaseId + "\n" + token;
        String answer;
        if ("subscribe".equalsIgnoreCase(action) && firebaseId != null && token != null) {
            SUBSCRIPTIONS.add(key);
            answer = "true";
        } else if ("checkstatus".equalsIgnoreCase(action) && SUBSCRIPTIONS.contains(key)) {
            String name = VEHICLES.get(token);
            answer = name == null ? "null" : quote(name);
        } else {
            answer = "null";
        }
        send(ex, 200, "application/json; charset=utf-8", answer);
    }

    /** Value of a string field in a flat JSON object, or null if absent. */
    private static String jsonString(String json, String field) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(field) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        String raw = m.group(1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\' || i + 1 >= raw.length()) { sb.append(c); continue; }
            char n = raw.charAt(++i);
            switch (n) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'u' -> {
                    if (i + 4 < raw.length()) { sb.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16)); i += 4; }
                }
                default -> sb.append(n);
            }
        }
        return sb.toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"";
    }

    private static boolean hasSessionCookie(String header) {
        return header != null && Pattern.compile("(^|;)\\s*ASP\\.NET_SessionId=[^;\\s]+").matcher(header).find();
    }

    private static String newSessionCookie() {
        byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) hex.append(String.format("%02x", x));
        return "ASP.NET_SessionId=" + hex + "; path=/";
    }

    private static String contentType(String name) {
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        return switch (ext) {
            case "html", "htm" -> "text/html; charset=utf-8";
            case "css" -> "text/css; charset=utf-8";
            case "js" -> "application/javascript; charset=utf-8";
            case "png" -> "image/png";
            case "gif" -> "image/gif";
            case "jpg", "jpeg" -> "image/jpeg";
            case "json" -> "application/json; charset=utf-8";
            case "apk" -> "application/vnd.android.package-archive";
            default -> "application/octet-stream";
        };
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
