/*
 * Stand-in for the platform's server (config, sign-in, pay token, balance, analytics, upgrades).
 * The real sign-in and billing service can't be had here, so this plain program answers the
 * SDK's unchanged URLs from each request and the small data files beside it (data/). It listens
 * on 127.0.0.1:80 (http) and 127.0.0.1:443 (https, certificate in tls/) and routes by path; the
 * hosts file stubs/hosts maps every host the SDK names to 127.0.0.1.
 *
 * Run: java stubs/server/Server.java   (JDK only; stubs/server/with-server.sh starts and stops it)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server implements HttpHandler {

    static final File HOME = new File(System.getProperty("stub.home", "stubs/server"));
    static final File DATA = new File(HOME, "data");
    static final File RUN = new File(HOME, "run");
    static final String LOGIN_PAGE = "https://ptlogin.gameportal.example/oauth2/authorize.html";
    static final String CALLBACK = "http://m.gameapi.example/openapi/oauth-callback.html";
    static final String PAGES = "https://m.gameapi.example/openapi/page/";
    static final String DOWNLOADS = "http://m.upgrade-api.example/openapi/download/";

    /** Live sessions: state to user name. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Access tokens handed out in sessions: token to user name. */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Users, from data/users.properties, changed in memory by the bind-phone and password pages. */
    final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        server.loadUsers();
        RUN.mkdirs();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", server);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();

        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(HOME, "tls/server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", server);
        https.setExecutor(Executors.newFixedThreadPool(8));
        https.start();
        System.out.println("stand-in server listening on 127.0.0.1:80 and 127.0.0.1:443");
    }

    void loadUsers() throws IOException {
        Properties p = load(new File(DATA, "users.properties"));
        for (String name : p.stringPropertyNames()) {
            // name=password|uid|nick|bindedphone|account_type|old access token|refresh token
            String[] f = p.getProperty(name).split("\\|", -1);
            Map<String, String> u = new ConcurrentHashMap<>();
            String[] keys = {"password", "uid", "nick", "bindedphone", "account_type", "old_token", "refresh_token"};
            for (int i = 0; i < keys.length; i++) {
                u.put(keys[i], f[i]);
            }
            u.put("username", name);
            users.put(name, u);
        }
    }

    static Properties load(File file) throws IOException {
        Properties p = new Properties();
        if (file.isFile()) {
            try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                p.load(r);
            }
        }
        return p;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = params(ex);
            String path = ex.getRequestURI().getPath();
            log((ex instanceof HttpsExchange ? "https " : "http ") + ex.getRequestMethod() + " " + path + " " + q.keySet());
            if (path.startsWith("/openapi/download/")) {
                download(ex, path.substring("/openapi/download/".length()));
                return;
            }
            switch (path) {
                case "/openapi/game-config.html": json(ex, gameConfig(q)); break;
                case "/openapi/oauth.html": json(ex, validate(q)); break;
                case "/oauth2/authorize.html": html(ex, loginPage(q)); break;
                case "/openapi/oauth-callback.html": html(ex, toJson(loginCallback(q))); break;
                case "/openapi/oauth-out.html": json(ex, logout(q)); break;
                case "/openapi/oauth-migrate.html": json(ex, byUser(findUser("old_token", q.get("accessToken")))); break;
                case "/openapi/oauth-getInfoByRefresh.html": json(ex, byUser(findUser("refresh_token", q.get("refresh_token")))); break;
                case "/openapi/oauth-BindPhone.html": json(ex, pageUrl(q, "bind-phone.html")); break;
                case "/openapi/oauth-ChangePassword.html": json(ex, pageUrl(q, "change-password.html")); break;
                case "/openapi/page/bind-phone.html": page(ex, q, "bindedphone", "手机号"); break;
                case "/openapi/page/change-password.html": page(ex, q, "password", "新密码"); break;
                case "/openapi/pay.html": json(ex, payToken(q)); break;
                case "/openapi/youbi.html": json(ex, balance(q)); break;
                case "/openapi/collect.html": collect(ex, q); break;
                case "/openapi/check-upgrade.html": json(ex, checkUpgrade(q)); break;
                case "/openapi/store.html": html(ex, "<html><body><h1>游戏盒</h1></body></html>"); break;
                default: send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- answers ----

    Map<String, Object> gameConfig(Map<String, String> q) throws IOException {
        String key = deviceField(q, "GAME_KEY");
        Properties games = load(new File(DATA, "games.properties"));
        Map<String, Object> result = new LinkedHashMap<>();
        for (String name : games.stringPropertyNames()) {
            if (name.startsWith(key + ".")) {
                result.put(name.substring(key.length() + 1), games.getProperty(name));
            }
        }
        if (result.isEmpty()) {
            return answer("90", "unknown game: " + key, null);
        }
        result.put("key", key);
        result.put("pay_config", new LinkedHashMap<String, Object>());
        return answer("100", "ok", result);
    }

    Map<String, Object> validate(Map<String, String> q) {
        String user = sessions.get(String.valueOf(q.get("state")));
        if (user != null) {
            return answer("100", "ok", userJson(users.get(user), q.get("state"), null));
        }
        String client = deviceField(q, "GAME_KEY");
        return answer("99", "login required",
                LOGIN_PAGE + "?client_id=" + enc(client) + "&redirect_uri=" + enc(CALLBACK));
    }

    String loginPage(Map<String, String> q) {
        return "<html><body><form method=\"post\" action=\"" + CALLBACK + "\">"
                + "<input type=\"hidden\" name=\"client_id\" value=\"" + attr(q.get("client_id")) + "\">"
                + "用户名 <input name=\"username\"> 密码 <input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">登录</button></form></body></html>";
    }

    Map<String, Object> loginCallback(Map<String, String> q) {
        Map<String, String> u = users.get(String.valueOf(q.get("username")));
        if (u == null || !u.get("password").equals(q.get("password"))) {
            return answer("81", "wrong user name or password", null);
        }
        return byUser(u);
    }

    /** A new live session for the user, or another code when there is no such user. */
    Map<String, Object> byUser(Map<String, String> u) {
        if (u == null) {
            return answer("82", "no such user", null);
        }
        String state = newToken();
        sessions.put(state, u.get("username"));
        return answer("100", "ok", userJson(u, state, newToken()));
    }

    Map<String, Object> userJson(Map<String, String> u, String state, String code) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("state", state);
        if (code != null) {
            r.put("code", code);
        }
        r.put("uid", u.get("uid"));
        r.put("username", u.get("username"));
        r.put("nick", u.get("nick"));
        r.put("bindedphone", u.get("bindedphone"));
        r.put("avatar_middle", "");
        String token = newToken();
        tokens.put(token, u.get("username"));
        r.put("access_token", token);
        r.put("account_type", u.get("account_type"));
        return r;
    }

    Map<String, Object> logout(Map<String, String> q) {
        if (sessions.remove(String.valueOf(q.get("state"))) != null) {
            return answer("100", "ok", "true");
        }
        return answer("95", "not online", null);
    }

    Map<String, Object> pageUrl(Map<String, String> q, String page) {
        if (!sessions.containsKey(String.valueOf(q.get("state")))) {
            return answer("96", "invalid state", null);
        }
        return answer("100", "ok", PAGES + page + "?state=" + enc(q.get("state")));
    }

    /** A page that changes one field of the session's user; its success URL carries result=success. */
    void page(HttpExchange ex, Map<String, String> q, String field, String label) throws IOException {
        String user = sessions.get(String.valueOf(q.get("state")));
        if (user == null) {
            html(ex, "{\"error\":\"invalid_request\",\"error_description\":\"session expired\"}");
            return;
        }
        String self = ex.getRequestURI().getPath() + "?state=" + enc(q.get("state"));
        String value = q.get("value");
        if ("POST".equals(ex.getRequestMethod()) && value != null && !value.isEmpty()) {
            users.get(user).put(field, value);
            ex.getResponseHeaders().set("Location", self + "&result=success");
            send(ex, 302, "text/html", new byte[0]);
            return;
        }
        if ("success".equals(q.get("result"))) {
            html(ex, "<html><body>OK</body></html>");
            return;
        }
        html(ex, "<html><body><form method=\"post\" action=\"" + self + "\">" + label
                + " <input name=\"value\"><button type=\"submit\">确定</button></form></body></html>");
    }

    Map<String, Object> payToken(Map<String, String> q) {
        if (!sessions.containsKey(String.valueOf(q.get("state")))) {
            return answer("97", "invalid state", null);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("token", newToken());
        return answer("100", "ok", r);
    }

    Map<String, Object> balance(Map<String, String> q) {
        String user = tokens.get(String.valueOf(q.get("access_token")));
        if (user == null || !users.get(user).get("uid").equals(q.get("uid"))) {
            return answer("98", "invalid access token", null);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("youbi", "0.00");
        return answer("100", "ok", r);
    }

    void collect(HttpExchange ex, Map<String, String> q) throws IOException {
        String line = q.get("action") + "\t" + q.get("device") + "\n";
        synchronized (this) {
            Files.write(new File(RUN, "collect.log").toPath(), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        json(ex, answer("100", "ok", null));
    }

    Map<String, Object> checkUpgrade(Map<String, String> q) throws Exception {
        String versionCode = q.get("versioncode");
        String md5File = q.get("md5File");
        if (versionCode == null || versionCode.isEmpty() || md5File == null || md5File.isEmpty()) {
            return answer("87", "versioncode and md5File are required", null);
        }
        String key = deviceField(q, "GAME_KEY");
        File dir = new File(DATA, "upgrade/" + key);
        Properties p = load(new File(dir, "upgrade.properties"));
        if (p.isEmpty()) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("message", "no upgrade data for " + key);
            return answer("86", "check failed", r);
        }
        if (Integer.parseInt(p.getProperty("versioncode")) <= Integer.parseInt(versionCode.trim())) {
            return answer("101", "no update", null);
        }
        File apk = new File(dir, p.getProperty("apk"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", key + "-" + p.getProperty("versioncode"));
        r.put("packag", p.getProperty("packag"));
        r.put("version", p.getProperty("version"));
        r.put("versioncode", p.getProperty("versioncode"));
        r.put("dateline", String.valueOf(apk.lastModified() / 1000));
        r.put("is_compel", p.getProperty("is_compel", "0"));
        r.put("update_info", p.getProperty("update_info"));
        r.put("md5_file", md5(apk));
        r.put("size", megabytes(apk));
        r.put("size_byte", String.valueOf(apk.length()));
        r.put("downurl", DOWNLOADS + key + "/" + apk.getName());
        File patch = new File(dir, md5File + ".patch");
        if (patch.isFile()) {
            r.put("patch", DOWNLOADS + key + "/" + patch.getName());
            r.put("patchSize", megabytes(patch));
            r.put("patchMd5", md5(patch));
        }
        return answer("100", "ok", r);
    }

    /** Serves a file of an upgrade folder, resuming from a "Range: bytes=N-" request. */
    void download(HttpExchange ex, String name) throws IOException {
        File file = new File(DATA, "upgrade/" + name);
        if (name.contains("..") || !file.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        long length = file.length();
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (m != null && m.find()) {
            from = Long.parseLong(m.group(1));
            if (from >= length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "application/octet-stream", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        byte[] body = new byte[(int) (length - from)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            in.readFully(body);
        }
        send(ex, from > 0 ? 206 : 200, "application/vnd.android.package-archive", body);
    }

    // ---- helpers ----

    static Map<String, Object> answer(String code, String message, Object result) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("code", code);
        a.put("message", message);
        if (result != null) {
            a.put("result", result);
        }
        return a;
    }

    Map<String, String> findUser(String field, String value) {
        for (Map<String, String> u : users.values()) {
            if (value != null && !value.isEmpty() && value.equals(u.get(field))) {
                return u;
            }
        }
        return null;
    }

    /** A field of the flat device JSON that every SDK request carries. */
    static String deviceField(Map<String, String> q, String field) {
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"?([^\",}]*)").matcher(String.valueOf(q.get("device")));
        return m.find() ? m.group(1) : "";
    }

    String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return hex(b);
    }

    static String md5(File f) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())));
    }

    static String megabytes(File f) {
        return String.format(java.util.Locale.US, "%.4f", f.length() / (1024.0 * 1024.0));
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    static String enc(String s) {
        return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8);
    }

    static String attr(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), q);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
        return q;
    }

    static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static String toJson(Object o) {
        if (o instanceof Map) {
            StringBuilder s = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (s.length() > 1) {
                    s.append(',');
                }
                s.append(toJson(String.valueOf(e.getKey()))).append(':').append(toJson(e.getValue()));
            }
            return s.append('}').toString();
        }
        StringBuilder s = new StringBuilder("\"");
        for (char c : String.valueOf(o).toCharArray()) {
            if (c == '"' || c == '\\') {
                s.append('\\').append(c);
            } else if (c < 0x20) {
                s.append(String.format("\\u%04x", (int) c));
            } else {
                s.append(c);
            }
        }
        return s.append('"').toString();
    }

    static void json(HttpExchange ex, Map<String, Object> answer) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    static void html(HttpExchange ex, String page) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void log(String line) {
        System.out.println(line);
    }
}
