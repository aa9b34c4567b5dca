/*
 * Stand-in for the app's backend, a server that can't be had here. It answers the three addresses
 * that the app calls (details, register, login), each a form POST, with JSON: "success" "1" or "0",
 * and "data". Accounts live in memory while it runs. Start settings, as system properties:
 * admin.whatsapp and admin.mobile (the admin's numbers) and new.status (a new account's status, "0").
 *
 *     java -Dadmin.mobile=9876543210 stubs/server/backend/BackendServer.java [port, default 8080]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class BackendServer {
    /** Accounts by mobile: name, mobile, password, email, wallet, status, fcm_token. */
    public final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<>();
    private final String adminWhatsapp, adminMobile, newStatus;
    private HttpServer server;

    public BackendServer(String adminWhatsapp, String adminMobile, String newStatus) {
        this.adminWhatsapp = adminWhatsapp;
        this.adminMobile = adminMobile;
        this.newStatus = newStatus;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new BackendServer(System.getProperty("admin.whatsapp", "9876543210"),
                System.getProperty("admin.mobile", "9876543210"), System.getProperty("new.status", "0")).start(port);
        System.out.println("Backend stand-in on port " + port);
    }

    /** Starts serving on port (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        handle("/details", form -> {
            Map<String, String> data = new LinkedHashMap<>();
            data.put("admin_whatsapp", adminWhatsapp);
            data.put("admin_mobile", adminMobile);
            return data;
        });
        handle("/register", form -> {
            Map<String, String> account = new HashMap<>(form);
            account.put("email", "");
            account.put("wallet", "0");
            account.put("status", newStatus);
            if (accounts.putIfAbsent(form.get("mobile"), account) != null) {
                return null;
            }
            return details(account);
        });
        handle("/login", form -> {
            Map<String, String> account = accounts.get(form.get("mobile"));
            if (account == null || !account.get("password").equals(form.get("password"))) {
                return null;
            }
            account.put("fcm_token", form.get("fcm_token"));
            return details(account);
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> details(Map<String, String> account) {
        Map<String, String> data = new LinkedHashMap<>();
        for (String key : new String[]{"mobile", "name", "email", "wallet", "status"}) {
            data.put(key, account.get(key));
        }
        return data;
    }

    /** Answers path with success "1" and the data that job gives, or success "0" when it gives none. */
    private void handle(String path, Function<Map<String, String>, Map<String, String>> job) {
        server.createContext(path, exchange -> {
            Map<String, String> data = job.apply(readForm(exchange));
            if (data == null) {
                data = Map.of("msg", path.equals("/register")
                        ? "This mobile number is already registered" : "Wrong mobile number or password");
            }
            StringBuilder json = new StringBuilder("{\"success\":\"" + (data.containsKey("msg") ? 0 : 1) + "\",\"data\":{");
            data.forEach((key, value) -> json.append(json.charAt(json.length() - 1) == '{' ? "" : ",")
                    .append(quote(key)).append(':').append(quote(value)));
            byte[] body = json.append("}}").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < ' ') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
