// Stands in for the app's backend (every *.example host): one HTTPS server on 127.0.0.1:443 and
// plain HTTP on 127.0.0.1:80, state in memory. Tests and the start command run it in their JVM.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import backend.Model.Email;
import backend.Model.User;

public final class Backend {
    /** Where the uploaded objects are served from (the app's main host). */
    static final String BASE_URL = System.getProperty("backend.url", "https://api.appservice.example/");
    static final String BUCKET = "introze-media";

    private static Backend instance;

    // ---- state (cleared by reset) ----
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, String> emailCodes = new HashMap<>();
    final List<Model.Intro> intros = new ArrayList<>();
    final List<Model.ThankYou> thanks = new ArrayList<>();
    final List<Model.Point> points = new ArrayList<>();
    final List<Model.Withdrawal> withdrawals = new ArrayList<>();
    final Map<String, byte[]> objects = new HashMap<>();
    int nextId = 1;
    boolean paymentsPay;
    String versionName = "2.0";
    /** Storage tokens handed out by s3/token (kept across reset). */
    final Set<String> s3Tokens = new HashSet<>();
    /** Replies a test set for "METHOD path" (fail), and how many requests each got (requests). */
    final Map<String, Reply> failures = new HashMap<>();
    final Map<String, Integer> requestCounts = new HashMap<>();
    private long lastTime;

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final Accounts accounts = new Accounts(this);
    final Social social = new Social(this);
    final Money money = new Money(this);
    private final SecureRandom random = new SecureRandom();
    private final List<Route> routes = new ArrayList<>();

    // ---- test-facing API ----

    /** Starts the server once per JVM (class loader) and returns it. */
    public static synchronized Backend start() {
        if (instance == null) {
            Backend b = new Backend();
            try {
                b.listen();
            } catch (Exception e) {
                throw new IllegalStateException("backend: cannot start: " + e, e);
            }
            instance = b;
        }
        return instance;
    }

    public static Backend get() {
        return start();
    }

    /**
     * Forgets every account, introduction, payment and upload. Issued storage tokens stay valid:
     * the app keeps them in statics (S3Utils) across tests.
     */
    public synchronized void reset() {
        users.clear();
        emailCodes.clear();
        intros.clear();
        thanks.clear();
        points.clear();
        withdrawals.clear();
        objects.clear();
        nextId = 1;
        paymentsPay = false;
        versionName = "2.0";
        failures.clear();
        requestCounts.clear();
    }

    /**
     * Until reset, answers every request to this method and path (as the app names it, e.g.
     * "POST", "add_bank_details") with this status and body: JSON when it starts with '{',
     * otherwise a plain text page (an empty body sends none).
     */
    public synchronized void fail(String method, String path, int code, String body) {
        failures.put(method.toUpperCase() + " " + clean(path), new Reply(code,
                body.startsWith("{") ? "application/json; charset=utf-8" : "text/html; charset=utf-8",
                body.getBytes(StandardCharsets.UTF_8)));
    }

    /** How many HTTP requests the server got for this method and path since the last reset. */
    public synchronized int requests(String method, String path) {
        return requestCounts.getOrDefault(method.toUpperCase() + " " + clean(path), 0);
    }

    /** The sign-up code the server generated for this email, or null. */
    public synchronized String emailCode(String email) {
        return emailCodes.get(email.trim().toLowerCase());
    }

    /** The OTP the server generated for this mobile number (add_mobile), or null. */
    public synchronized String otp(String mobile) {
        for (User u : users.values()) {
            if (u.otp != null && phone(u.pendingMobile).equals(phone(mobile))) {
                return u.otp;
            }
        }
        return null;
    }

    /** The billing service declines every payment unless a test sets it to pay. */
    public synchronized void setPaymentsPay(boolean pay) {
        paymentsPay = pay;
    }

    /** The minVersionName served in version.json. */
    public synchronized void setVersion(String versionName) {
        this.versionName = versionName;
    }

    /** The token of the last password-reset link sent to this email, or null. */
    public synchronized String resetToken(String email) {
        User u = byLoginEmail(email);
        return u == null ? null : u.resetToken;
    }

    /** The token of the last verification link sent for this added email, or null. */
    public synchronized String emailToken(String email) {
        for (User u : users.values()) {
            for (Email e : u.emails) {
                if (e.email.equalsIgnoreCase(email.trim())) {
                    return e.token;
                }
            }
        }
        return null;
    }

    /** Creates a verified account (mobile may be null) as if it had signed up. */
    public synchronized Account registerUser(String first, String last, String email, String password, String mobile) {
        User u = newUser(first, last, email, password);
        if (mobile != null && !mobile.isEmpty()) {
            u.mobile = mobile;
            u.mobileVerified = true;
        }
        return new Account(u.id, u.token);
    }

    /**
     * Makes one request as the given user, through the same handlers as HTTP: body is a form
     * ("a=1&b=2") or JSON; returns the reply body.
     */
    public synchronized String call(int userId, String method, String path, String body) {
        Req r = new Req();
        r.method = method.toUpperCase();
        int q = path.indexOf('?');
        r.path = clean(q < 0 ? path : path.substring(0, q));
        if (q >= 0) {
            parseForm(path.substring(q + 1), r.form);
        }
        r.user = users.get(userId);
        if (body != null && body.trim().startsWith("{")) {
            r.json = JsonParser.parseString(body);
        } else if (body != null) {
            parseForm(body, r.form);
        }
        try {
            return new String(reply(route(r)).body(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An uploaded object, or null. */
    public synchronized byte[] object(String key) {
        return objects.get(key);
    }

    public static final class Account {
        public final int id;
        public final String token;

        Account(int id, String token) {
            this.id = id;
            this.token = token;
        }

        /** The Authorization header value the app sends for this account. */
        public String header() {
            return "Basic " + Base64.getEncoder().encodeToString((id + ":" + token).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- server ----

    private Backend() {
        Accounts a = accounts;
        Social s = social;
        Money m = money;
        on("POST login", false, a::login);
        on("POST user", false, a::user);
        on("POST email/generate-code", false, a::generateCode);
        on("PUT forgot_password", false, a::forgotPassword);
        on("PUT reset_password", false, a::resetPassword);
        on("PUT add_mobile", true, a::addMobile);
        on("POST verify_otp", true, a::verifyOtp);
        on("GET profile_tab", true, a::profileTab);
        on("GET user/point", true, a::userPoint);
        on("POST updateUserProfile", true, a::updateProfile);
        on("PUT update_first_name", true, a::updateFirstName);
        on("PUT update_last_name", true, a::updateLastName);
        on("POST change_password", true, a::changePassword);
        on("POST add_email", true, a::addEmail);
        on("POST update_email", true, a::updateEmail);
        on("GET email/send-link/*", true, a::sendLink);
        on("GET email/verify/*", true, a::verifyEmail);
        on("DELETE email/*", true, a::deleteEmail);
        on("POST upload_picture", true, a::uploadPicture);
        on("POST device", true, a::device);
        on("POST add_chat_id", true, a::addChatId);
        on("GET notification", true, a::getNotification);
        on("POST notification", true, a::setNotification);
        on("POST manual_sync", true, s::manualSync);
        on("GET get_introze_user", true, s::introzeUsers);
        on("GET get_user_detail/*", true, s::userDetail);
        on("POST add_feed", true, s::addFeed);
        on("POST add_feeds", true, s::addFeeds);
        on("GET feeds", true, s::feeds);
        on("POST create_introze", true, s::createIntroze);
        on("GET for_you", true, s::forYou);
        on("GET by_you", true, s::byYou);
        on("GET for_you_details/*", true, s::forYouDetails);
        on("PUT accept_introze/*", true, r -> s.respond(r, 1));
        on("PUT reject_introze/*", true, r -> s.respond(r, 2));
        on("GET for_you_count", true, s::forYouCount);
        on("GET by_you_count", true, s::byYouCount);
        on("PUT mark_read_by", true, s::markReadBy);
        on("GET new_match", true, s::newMatch);
        on("PUT mark_read", true, s::markRead);
        on("GET point/page/*", true, r -> s.points(r, false));
        on("GET pointFrom/page/*", true, r -> s.points(r, true));
        on("PUT block_user/*", true, r -> s.block(r, true, true));
        on("PUT unblock_user/*", true, r -> s.block(r, true, false));
        on("PUT mute_user/*", true, r -> s.block(r, false, true));
        on("PUT unmute_user/*", true, r -> s.block(r, false, false));
        on("GET get_blocked_users", true, r -> s.blockList(r, true));
        on("GET get_muted_users", true, r -> s.blockList(r, false));
        on("GET get_cc", true, m::getCard);
        on("POST add_cc", true, m::addCard);
        on("POST fee_details", true, m::feeDetails);
        on("POST send_thank_you", true, m::sendThankYou);
        on("GET thank_you_received", true, r -> m.thankYous(r, true));
        on("GET thank_you_sent", true, r -> m.thankYous(r, false));
        on("GET thank_you_detail/*", true, m::thankYouDetail);
        on("POST mark_send_to", true, m::markSendTo);
        on("GET my_money", true, m::myMoney);
        on("GET check_bank_detail", true, m::checkBank);
        on("POST add_bank_detail", true, m::addBank);
        on("PUT withdraw_amount", true, m::withdraw);
        on("GET s3/token", false, this::s3Token);
        on("GET version.json", false, r -> o("com.talnovik.introze", o("minVersionName", versionName)));
        on("GET termsofuse", false, r -> page("Terms of Use", "By using Introze you agree to introduce people honestly, "
                + "to share only contacts you may share, and to pay thank-you money you send."));
        on("GET privacypolicy", false, r -> page("Privacy Policy", "Introze keeps your name, email addresses, mobile "
                + "number and synced contacts to match you with people you know. We never sell them."));
    }

    private void listen() throws Exception {
        String keystore = System.getProperty("test.tls.keystore", "target/tls/server.p12");
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(local, Integer.getInteger("backend.port", 443)), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(local, Integer.getInteger("backend.http.port", 80)), 64);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", this::serve);
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread t = new Thread(task, "backend");
                t.setDaemon(true);
                return t;
            }));
        }
        // started from a daemon thread, so the servers' own threads do not keep the JVM alive
        Thread starter = new Thread(() -> {
            https.start();
            http.start();
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = read(ex);
            synchronized (this) {
                requestCounts.merge(r.method + " " + r.path, 1, Integer::sum);
                reply = reply(route(r));
            }
        } catch (Exception e) {
            reply = json(500, o("success", false, "result", "error", "message", "Server error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
        if (reply.body().length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body());
            }
        }
        ex.close();
    }

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        r.path = clean(ex.getRequestURI().getPath());
        r.auth = ex.getRequestHeaders().getFirst("Authorization");
        r.s3Token = ex.getRequestHeaders().getFirst("x-amz-security-token");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        r.contentType = type == null ? "" : type;
        r.bytes = ex.getRequestBody().readAllBytes();
        if (ex.getRequestURI().getRawQuery() != null) {
            parseForm(ex.getRequestURI().getRawQuery(), r.form);
        }
        String text = new String(r.bytes, StandardCharsets.UTF_8);
        String lower = r.contentType.toLowerCase();
        if (lower.startsWith("application/x-www-form-urlencoded")) {
            parseForm(text, r.form);
        } else if (lower.contains("json") && !text.trim().isEmpty()) {
            r.json = JsonParser.parseString(text);
        } else if (lower.startsWith("multipart/form-data")) {
            parseMultipart(r);
        }
        synchronized (this) {
            r.user = authUser(r.auth);
        }
        return r;
    }

    private Object route(Req r) throws Exception {
        Reply failure = failures.get(r.method + " " + r.path);
        if (failure != null) {
            return failure;
        }
        if (r.path.startsWith("s3/") && !r.path.equals("s3/token")) {
            return s3Object(r);
        }
        String[] segs = r.path.split("/");
        for (Route route : routes) {
            if (route.matches(r.method, segs)) {
                r.segs = segs;
                if (route.auth() && r.user == null) {
                    return json(401, o("success", false, "result", "error", "message", "Authentication failed.", "errorCode", "401"));
                }
                return route.handler().handle(r);
            }
        }
        return json(404, o("success", false, "result", "error", "message", "Not found: " + r.method + " /" + r.path));
    }

    private Reply reply(Object result) {
        if (result instanceof Reply) {
            return (Reply) result;
        }
        return json(200, result);
    }

    Reply json(int code, Object body) {
        return new Reply(code, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Reply page(String title, String text) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- the storage bucket (S3 stand-in) ----

    private Object s3Token(Req r) {
        String token = randomHex(32);
        s3Tokens.add(token);
        return o("success", true, "token", token, "identity_id", "local:" + randomHex(16),
                "identity_pool_id", "local:introze", "bucket", BUCKET, "cloudfront_url", BASE_URL + "s3/" + BUCKET + "/",
                "s3_bucket_region", "local");
    }

    /**
     * Serves path-style requests under s3/<bucket>/<key>; unlike Amazon S3, no request signature
     * is checked, and errors are short plain-text codes instead of S3's XML error documents.
     */
    private Object s3Object(Req r) {
        String rest = r.path.substring(3);
        int slash = rest.indexOf('/');
        if (slash < 0 || !rest.substring(0, slash).equals(BUCKET)) {
            return new Reply(404, "text/plain", "NoSuchBucket".getBytes(StandardCharsets.UTF_8));
        }
        String key = rest.substring(slash + 1);
        if (r.method.equals("PUT")) {
            // A PUT needs only an x-amz-security-token that s3/token issued; S3 itself would also
            // verify the request signature made with the matching secret key.
            if (r.s3Token == null || !s3Tokens.contains(r.s3Token)) {
                return new Reply(403, "text/plain", "AccessDenied".getBytes(StandardCharsets.UTF_8));
            }
            objects.put(key, r.bytes);
            // The reply has no body and no ETag header, which S3 sends on every successful PUT.
            return new Reply(200, "text/plain", new byte[0]);
        }
        byte[] data = objects.get(key);
        // Every method other than PUT and GET, including HEAD and DELETE that S3 serves, gets 404
        // NoSuchKey here, so an object cannot be removed except by reset.
        if (!r.method.equals("GET") || data == null) {
            return new Reply(404, "text/plain", "NoSuchKey".getBytes(StandardCharsets.UTF_8));
        }
        // S3 returns the Content-Type given at upload; here the PUT's Content-Type is not kept, so
        // the type is guessed from the key's file extension.
        String type = URLConnection.guessContentTypeFromName(key);
        return new Reply(200, type == null ? "application/octet-stream" : type, data);
    }

    /** The public URL of an uploaded object. */
    static String objectUrl(String key) {
        StringBuilder url = new StringBuilder(BASE_URL + "s3/" + BUCKET);
        for (String part : key.split("/")) {
            url.append('/').append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return url.toString();
    }

    // ---- shared helpers ----

    User newUser(String first, String last, String email, String password) {
        User u = new User();
        u.id = nextId++;
        u.token = randomHex(24);
        u.first = first == null ? "" : first.trim();
        u.last = last == null ? "" : last.trim();
        u.email = email == null ? "" : email.trim();
        u.password = password;
        u.inviteCode = randomCode();
        if (!u.email.isEmpty()) {
            Email e = new Email();
            e.id = nextId++;
            e.email = u.email;
            e.verified = true;
            u.emails.add(e);
        }
        users.put(u.id, u);
        return u;
    }

    User authUser(String auth) {
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            User u = users.get(Integer.parseInt(pair.substring(0, colon)));
            return u != null && u.token.equals(pair.substring(colon + 1)) ? u : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    User byLoginEmail(String email) {
        for (User u : users.values()) {
            if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    /** The user holding this verified email address, or null. */
    User byVerifiedEmail(String email) {
        for (User u : users.values()) {
            for (Email e : u.emails) {
                if (e.verified && e.email.equalsIgnoreCase(email.trim())) {
                    return u;
                }
            }
        }
        return null;
    }

    /** The user with this verified mobile number (compared by its last 10 digits), or null. */
    User byPhone(String number) {
        String p = phone(number);
        if (p.length() < 7) {
            return null;
        }
        for (User u : users.values()) {
            if (u.mobileVerified && phone(u.mobile).equals(p)) {
                return u;
            }
        }
        return null;
    }

    User user(int id) {
        return users.get(id);
    }

    /** Digits only, the last 10 kept (as the app stores its contacts' numbers). */
    static String phone(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    /** A strictly increasing time stamp in milliseconds. */
    long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(random.nextInt(10));
        }
        return s.toString();
    }

    String randomHex(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(Integer.toHexString(random.nextInt(16)));
        }
        return s.toString();
    }

    private String randomCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            s.append(letters.charAt(random.nextInt(letters.length())));
        }
        return s.toString();
    }

    /** An ordered JSON object from key/value pairs. */
    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> fail(String message) {
        return o("success", false, "result", "error", "message", message, "error", message);
    }

    static Map<String, Object> ok(String message) {
        return o("success", true, "result", "success", "message", message);
    }

    private static String clean(String path) {
        return path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    private static void parseForm(String text, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Keeps the text fields in form and the first file's bytes in file. */
    private static void parseMultipart(Req r) {
        int b = r.contentType.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundary = "--" + r.contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(r.bytes, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (end < 0 || name < 0 || name > end) {
                continue;
            }
            String field = part.substring(name + 6, part.indexOf('"', name + 6));
            String value = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
            if (part.substring(0, end).contains("filename=")) {
                r.file = value.getBytes(StandardCharsets.ISO_8859_1);
                r.form.put(field, "");
            } else {
                r.form.put(field, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private void on(String spec, boolean auth, Handler handler) {
        String[] parts = spec.split(" ");
        routes.add(new Route(parts[0], parts[1].split("/"), auth, handler));
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private record Route(String method, String[] segs, boolean auth, Handler handler) {
        boolean matches(String m, String[] path) {
            if (!method.equals(m) || segs.length != path.length) {
                return false;
            }
            for (int i = 0; i < segs.length; i++) {
                if (!segs[i].equals("*") && !segs[i].equals(path[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    /** One request: path segments, form/query fields, JSON body, and the signed-in user. */
    static final class Req {
        String method, path, auth, s3Token, contentType = "";
        String[] segs;
        final Map<String, String> form = new HashMap<>();
        JsonElement json;
        byte[] bytes = new byte[0], file;
        User user;

        String p(String name) {
            String v = form.get(name);
            return v == null ? "" : v.trim();
        }

        int num(String name) {
            try {
                return Integer.parseInt(p(name));
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        int seg(int i) {
            try {
                return Integer.parseInt(segs[i]);
            } catch (RuntimeException e) {
                return -1;
            }
        }
    }

    record Reply(int code, String type, byte[] body) {
    }
}
