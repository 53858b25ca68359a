// Stand-in for the app's server, not the app's code: a small HTTPS server that answers the
// /wp-json/master/<endpoint>/ calls the app makes, from in-memory state, for tests and for running
// the app locally. Billing is a stand-in that never takes money: orders with a total above zero stay
// pending until a test calls markOrderPaid. Accounts get their activation link in this server's log
// instead of a mail. Stored uploads are served under /files/ at the same origin.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
    static final String API = "/wp-json/master/";
    static final List<String> FORMATS = Arrays.asList("m4a", "mp3", "wav", "hd");
    static final List<String> AUDIO = Arrays.asList("wav", "mp3", "m4a", "aac", "flac", "ogg", "aif", "aiff");
    // code, name, currency, tax rate, tax label
    static final String[][] COUNTRIES = {
            {"US", "United States", "USD", "0", "Sales tax"},
            {"GB", "United Kingdom", "GBP", "20", "VAT"},
            {"DE", "Germany", "EUR", "19", "MwSt"},
            {"ES", "Spain", "EUR", "21", "IVA"},
            {"FR", "France", "EUR", "20", "TVA"}};
    static final String[][] US_STATES = {{"CA", "California"}, {"NY", "New York"}, {"TX", "Texas"}};
    static final String[][] CURRENCIES = {{"EUR", "Euro (€)"}, {"USD", "US Dollar ($)"}, {"GBP", "Pound sterling (£)"}};

    public static class User {
        public int id;
        public String login, email, firstName, password, passkey;
        public boolean active, freeMaster;
        public long lastFreeMaster;
        public Map<String, Integer> credits = new HashMap<>();
        public Map<Integer, JSONObject> masters = new LinkedHashMap<>();
        public Set<Integer> seenMastering = new HashSet<>();
        // billing address, keys as the app sends them (first_name, last_name, address_1, city, state, country, postcode)
        public JSONObject billing = new JSONObject();
        public String currency;
        // subscription: product key such as "pro-account-month", status, order that pays it, dates
        public String subKey, subStatus, subStart, subLastPayment;
        public int subOrderId, wavMasters;
        // cart: the product being bought, the master it is for and an applied coupon
        public int cartVariation, cartProduct, cartMaster;
        public String cartCoupon;
    }

    public static class Order {
        public int id, variationId, productId, masterId;
        public User user;
        public String key, currency, status, date, coupon, orderKey;
        // how it was paid; none is ever made here, so "" unless a test records one
        public String paymentMethod = "";
        public double price, discount, tax, total;
    }

    public final int port;
    public final String base;
    public HttpsServer server;
    public JSONObject catalogue;
    public Path filesDir;
    public final SecureRandom random = new SecureRandom();
    public Map<Integer, User> users = new LinkedHashMap<>();
    public Map<String, User> tokens = new HashMap<>();
    public Map<Integer, Order> orders = new LinkedHashMap<>();
    public Map<String, Double> coupons = new HashMap<>();
    public Map<String, String> activationLinks = new HashMap<>();
    public List<JSONObject> supportMessages = new ArrayList<>();
    public int nextUserId, nextMasterId, nextOrderId;

    public Backend(int port) {
        this.port = port;
        this.base = "https://localhost:" + port;
    }

    public static void main(String[] args) throws Exception {
        new Backend(8443).start();
        Thread.currentThread().join();
    }

    // ---- test-only controls -------------------------------------------------------------------

    /** Loads the catalogue, starts HTTPS on localhost with the keystore the build made. */
    public synchronized void start() throws Exception {
        catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/prices.json")), StandardCharsets.UTF_8));
        reset();
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("target/keystore.jks")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        log("listening on " + base);
    }

    /** Forgets every user, token, master, order, coupon and stored file. */
    public synchronized void reset() throws IOException {
        users.clear();
        tokens.clear();
        orders.clear();
        coupons.clear();
        activationLinks.clear();
        supportMessages.clear();
        nextUserId = 1;
        nextMasterId = 100;
        nextOrderId = 1000;
        filesDir = Files.createTempDirectory("backend-files");
        filesDir.toFile().deleteOnExit();
    }

    /**
     * plan is a type ("pro") or a product key ("pro-account-year"); status e.g. active, on-hold,
     * pending-cancel. The plan comes with its order, completed as if paid outside the app.
     */
    public synchronized void grantSubscription(String email, String plan, String status) throws JSONException {
        User u = userByName(email);
        u.subKey = plan.contains("-account-") ? plan : plan + "-account-month";
        Order o = newOrder(u, u.subKey, catalogueItem(u.subKey).getInt("variation_id"), 0, 0, null);
        o.status = "completed";
        u.subOrderId = o.id;
        u.subStatus = status;
        u.subStart = u.subLastPayment = LocalDate.now().toString();
        u.wavMasters = u.subKey.startsWith("pro-") ? catalogue.optInt("pro_wav_masters") : 0;
    }

    public synchronized void addCredits(String email, String format, int n) {
        User u = userByName(email);
        u.credits.put(format, credits(u, format) + n);
    }

    public synchronized void grantFreeMaster(String email) {
        userByName(email).freeMaster = true;
    }

    public synchronized void addCoupon(String code, double percentOff) {
        coupons.put(code.toLowerCase(Locale.ROOT), percentOff);
    }

    public synchronized void markOrderPaid(int orderId) {
        completeOrder(orders.get(orderId));
    }

    public synchronized String activationLink(String email) {
        return activationLinks.get(userByName(email).email);
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            JSONObject query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.startsWith(API)) {
                String endpoint = path.substring(API.length()).replaceAll("/+$", "");
                JSONObject reply = api(endpoint, ex, query);
                log(ex.getRequestMethod() + " " + endpoint + " -> " + reply.optBoolean("status", reply.has("result")));
                // Non-ASCII characters are sent escaped, as the site's wp_json_encode sends them.
                StringBuilder json = new StringBuilder();
                for (char c : reply.toString().toCharArray()) json.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
                send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                Path file = filesDir.resolve(path.substring(7)).normalize();
                if (!file.startsWith(filesDir) || !Files.isRegularFile(file)) {
                    page(ex, 404, "Not found");
                } else {
                    String type = Files.probeContentType(file);
                    send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
                }
            } else if (path.equals("/activate") || path.equals("/activate/")) {
                User u = users.get(query.optInt("u_id"));
                boolean ok = u != null && (u.active || query.optString("passkey").equals(u.passkey));
                if (ok) u.active = true;
                page(ex, ok ? 200 : 400, ok ? "Your account is active. Return to the app to log in." : "This activation link is not valid.");
            } else if (path.startsWith("/checkout/order-pay/")) {
                Order o = orders.get(parseInt(path.replaceAll("\\D+", "")));
                if (o == null || !query.optString("key").equals(o.orderKey)) {
                    page(ex, 404, "Unknown order");
                } else {
                    page(ex, 200, "Order #" + o.id + ": " + money(o.total, o.currency) + " (" + o.status + "). "
                            + "Payment is not available on this test server. <a href=\"" + base + "/checkout/?cancel_order=true&order_id="
                            + o.id + "&key=" + o.orderKey + "\">Cancel order</a>");
                }
            } else if (path.startsWith("/checkout") && query.has("add-to-cart")) {
                String key = productKey(query.optInt("variation_id", -1));
                page(ex, key == null ? 404 : 200, key == null ? "This product is not available." : checkoutPage(query.optString("add-to-cart"), key));
            } else if (path.startsWith("/checkout")) {
                Order o = orders.get(query.optInt("order_id"));
                if (o != null && query.optBoolean("cancel_order") && query.optString("key").equals(o.orderKey) && o.status.equals("pending")) {
                    cancelOrder(o);
                }
                page(ex, 200, o == null ? "Checkout" : "Order #" + o.id + " is " + o.status + ".");
            } else {
                page(ex, 404, "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    JSONObject api(String endpoint, HttpExchange ex, JSONObject query) throws Exception {
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = readAll(ex.getRequestBody());
        Map<String, Object> upload = null;
        JSONObject req = query;
        if (contentType.startsWith("multipart/form-data")) {
            upload = parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9).trim());
        } else if (body.length > 0) {
            req = new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
        switch (endpoint) {
            case "register": return register(req);
            case "send-activation": return sendActivation(req);
            case "activate": return activate(req);
            case "login": return login(req);
            case "renewpassword": return renewPassword(req);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        User u = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (u == null) return fail("Please log in again.");
        switch (endpoint) {
            case "upload": return upload(u, upload);
            case "preview": return preview(u, req);
            case "update": return update(u, req);
            case "get": return getMasters(u);
            case "delete": return deleteMaster(u, req);
            case "share": return share(u, req);
            case "send-delay": return sendDelay(u, req);
            case "order": return orderMaster(u, req);
            case "upload-image": return uploadImage(u, upload);
            case "prices": return prices(u);
            case "customer": return ok().put("customer", customer(u));
            case "edit_customer": return editCustomer(u, req);
            case "countries": return countries();
            case "currencies": return currencies(req);
            case "cart": return cart(u, req);
            case "coupon": return coupon(u, req);
            case "checkout": return checkout(u, req);
            case "orders": return listOrders(u);
            case "get-subscription": return getSubscription(u);
            case "subscriptions": return subscriptions(u);
            case "cancel-subscription": return changeSubscription(u, "active", "pending-cancel");
            case "reactivate-subscription": return changeSubscription(u, "pending-cancel", "active");
            case "support": return support(u, req);
            default: return fail("Unknown endpoint " + endpoint);
        }
    }

    // ---- accounts -----------------------------------------------------------------------------

    JSONObject register(JSONObject req) throws JSONException {
        String login = req.optString("user_login").trim(), email = req.optString("user_email").trim();
        String password = req.optString("user_pass"), firstName = req.optString("first_name").trim();
        if (login.isEmpty() || email.isEmpty() || password.isEmpty() || firstName.isEmpty()) return fail("Please fill in all fields.");
        if (!req.optString("terms").equals("on")) return fail("Please accept the terms.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Please enter a valid email address.");
        if (findUser(login) != null || findUser(email) != null) return fail("An account with that username or email already exists.");
        User u = new User();
        u.id = nextUserId++;
        u.login = login;
        u.email = email;
        u.firstName = firstName;
        u.password = password;
        u.currency = catalogue.getString("currency");
        users.put(u.id, u);
        mailActivation(u);
        return ok().put("user_id", String.valueOf(u.id)).put("username", u.login).put("email", u.email)
                .put("message", "We sent an activation link to " + u.email + ".");
    }

    JSONObject sendActivation(JSONObject req) throws JSONException {
        User u = users.get(parseInt(req.optString("user_id")));
        if (u == null) return fail("Unknown account.");
        if (u.active) return fail("This account is already active. Please log in.");
        mailActivation(u);
        return ok().put("message", "We sent a new activation link to " + u.email + ".");
    }

    /** The passkey of the link activates; an account already active may also come back with its password. */
    JSONObject activate(JSONObject req) throws JSONException {
        User u = users.get(parseInt(req.optString("user_id")));
        if (u == null) return fail("Unknown account.");
        boolean byLink = u.passkey != null && req.optString("passkey").equals(u.passkey);
        if (!byLink && !(u.active && req.optString("password").equals(u.password))) {
            return fail("Your account is not active yet. Please open the link we sent to " + u.email + ".");
        }
        u.active = true;
        return prices(u).put("user_id", String.valueOf(u.id)).put("username", u.login).put("email", u.email).put("token", newToken(u));
    }

    JSONObject login(JSONObject req) throws JSONException {
        User u = findUser(req.optString("username").trim());
        if (u == null || !u.password.equals(req.optString("password"))) return fail("Wrong username or password.");
        if (!u.active) {
            return fail("Please activate your account with the link we sent to " + u.email + ".").put("activate", true)
                    .put("user_id", String.valueOf(u.id)).put("username", u.login).put("email", u.email);
        }
        JSONObject api = prices(u).put("user_id", String.valueOf(u.id)).put("username", u.login)
                .put("email", u.email).put("token", newToken(u));
        api.remove("status");
        return ok().put("api", api);
    }

    /** Sets a new random password and "mails" it to the server's log. */
    JSONObject renewPassword(JSONObject req) throws JSONException {
        User u = findUser(req.optString("username").trim());
        if (u == null) return fail("There is no account with that username or email.");
        u.password = randomKey(6);
        log("mail to " + u.email + ": your new password is " + u.password);
        return ok().put("message", "A new password was sent to your email.");
    }

    void mailActivation(User u) {
        u.passkey = randomKey(12);
        String link = base + "/activate?u_id=" + u.id + "&passkey=" + u.passkey;
        activationLinks.put(u.email, link);
        log("mail to " + u.email + ": activate your account: " + link);
    }

    String newToken(User u) {
        String token = randomKey(24);
        tokens.put(token, u);
        return token;
    }

    // ---- masters ------------------------------------------------------------------------------

    JSONObject upload(User u, Map<String, Object> part) throws Exception {
        if (part == null || ((byte[]) part.get("data")).length == 0) return fail("No file was received.");
        String fileName = (String) part.get("filename");
        String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        if (!AUDIO.contains(ext)) return fail("Please upload an audio file (" + String.join(", ", AUDIO) + ").");
        byte[] data = (byte[]) part.get("data");
        int id = nextMasterId++;
        String dir = "u" + u.id + "/" + id;
        String url = store(dir, fileName, data);
        // Only 16-bit PCM WAV is measured; other formats start at the usual streaming target.
        double rms = wavRms(data);
        String level = String.format(Locale.ROOT, "%.2f", Double.isNaN(rms) ? -14.0 : rms);
        JSONObject info = new JSONObject().put("user_dir", "/files/" + dir).put("filename", fileName)
                .put("factor", "1.0").put("threshold", "-1.0").put("rmsout", level).put("compensation", "0.0")
                .put("loudness", Double.parseDouble(level));
        JSONObject master = new JSONObject().put("ID", id).put("name", fileName.replaceAll("\\.[^.]*$", ""))
                .put("format", "m4a").put("files", new JSONObject().put("original", url)).put("info", info)
                .put("preview", new JSONObject().put("original", url).put("mastered", url))
                .put("EQ", new JSONObject().put("hi", 0.0).put("mid", 0.0).put("low", 0.0)).put("meta", new JSONObject());
        JSONObject item = new JSONObject().put("name", master.getString("name")).put("master", master)
                .put("editable", true).put("date", LocalDate.now().toString()).put("post_status", "pending")
                .put("timestamp", (int) (System.currentTimeMillis() / 1000)).put("size", data.length);
        u.masters.put(id, item);
        return ok().put("master", master);
    }

    JSONObject preview(User u, JSONObject req) throws JSONException {
        JSONObject item = u.masters.get(req.optInt("ID", -1));
        if (item == null) return fail("This master does not exist.");
        JSONObject userData = new JSONObject().put("user_id", String.valueOf(u.id)).put("username", u.login).put("email", u.email);
        return ok().put("master", item.getJSONObject("master")).put("user_data", userData);
    }

    /** Stores loudness, EQ, tags, name and format; the stand-in rendering hits the asked loudness exactly. */
    JSONObject update(User u, JSONObject req) throws JSONException {
        JSONObject item = editable(u, req);
        if (item == null) return fail("This master can not be changed.");
        return ok().put("master", item.getJSONObject("master"));
    }

    JSONObject sendDelay(User u, JSONObject req) throws JSONException {
        JSONObject item = editable(u, req);
        if (item == null) return fail("This master can not be changed.");
        String format = item.getJSONObject("master").getString("format");
        String use = entitlement(u, format);
        if (use == null) return fail("The " + format.toUpperCase(Locale.ROOT) + " format is not included in your plan.");
        if (use.equals("pro")) u.wavMasters--;
        if (use.equals("credit")) u.credits.put(format, credits(u, format) - 1);
        if (use.equals("free")) {
            u.freeMaster = false;
            u.lastFreeMaster = System.currentTimeMillis() / 1000;
        }
        setStatus(item, "mastering");
        return ok().put("master_data", masterData(u)).put("message", "Your master is being processed.");
    }

    /** Keeps the chosen settings; the master waits for its order (see cart and checkout). */
    JSONObject orderMaster(User u, JSONObject req) throws JSONException {
        JSONObject item = editable(u, req);
        if (item == null) return fail("This master can not be changed.");
        return ok().put("master_data", masterData(u));
    }

    JSONObject editable(User u, JSONObject req) throws JSONException {
        JSONObject item = u.masters.get(req.optInt("ID", -1));
        if (item == null || !item.getBoolean("editable")) return null;
        JSONObject m = item.getJSONObject("master");
        if (FORMATS.contains(req.optString("format"))) m.put("format", req.getString("format"));
        if (req.optString("name").trim().length() > 0) {
            m.put("name", req.getString("name").trim());
            item.put("name", m.getString("name"));
        }
        JSONObject info = req.optJSONObject("info");
        if (info != null && info.has("loudness")) {
            double loudness = info.getDouble("loudness");
            m.getJSONObject("info").put("loudness", loudness).put("rmsout", String.valueOf(loudness));
        }
        JSONObject eq = req.optJSONObject("EQ");
        if (eq != null) {
            for (String band : new String[]{"hi", "mid", "low"}) {
                if (eq.has(band)) m.getJSONObject("EQ").put(band, eq.getDouble(band));
            }
        }
        JSONObject meta = req.optJSONObject("meta");
        if (meta != null) {
            for (String key : new String[]{"song-name", "artist", "album", "album_artist", "composer", "art"}) {
                if (meta.has(key)) m.getJSONObject("meta").put(key, meta.optString(key));
            }
        }
        return item;
    }

    /** A mastering master is reported once as mastering and turns private on the next get. */
    JSONObject getMasters(User u) throws JSONException {
        for (Map.Entry<Integer, JSONObject> e : u.masters.entrySet()) {
            if (!e.getValue().getString("post_status").equals("mastering")) continue;
            if (u.seenMastering.remove(e.getKey())) {
                JSONObject files = e.getValue().getJSONObject("master").getJSONObject("files");
                files.put("mastered", files.getString("original"));
                setStatus(e.getValue(), "private");
            } else {
                u.seenMastering.add(e.getKey());
            }
        }
        JSONObject userData = new JSONObject().put("user_id", String.valueOf(u.id)).put("username", u.login).put("email", u.email)
                .put("last_free_master", u.lastFreeMaster).put("free_master", u.freeMaster)
                .put("single_master", singleMaster(u)).put("user_subscription", userSubscription(u));
        return ok().put("master_data", masterData(u)).put("user_data", userData);
    }

    JSONObject deleteMaster(User u, JSONObject req) throws IOException, JSONException {
        int id = req.has("master") ? req.getJSONObject("master").optInt("ID", -1) : req.optInt("ID", -1);
        if (u.masters.remove(id) == null) return fail("This master does not exist.");
        File dir = filesDir.resolve("u" + u.id + "/" + id).toFile();
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
        dir.delete();
        return ok().put("message", "The master was deleted.");
    }

    JSONObject share(User u, JSONObject req) throws JSONException {
        JSONObject master = req.optJSONObject("master");
        JSONObject item = u.masters.get(master == null ? -1 : master.optInt("ID", -1));
        if (item == null) return fail("This master does not exist.");
        String status = item.getString("post_status");
        if (!status.equals("private") && !status.equals("publish")) return fail("Only a finished master can be shared.");
        String url = base + item.getJSONObject("master").getJSONObject("files").getString("mastered");
        setStatus(item, "publish");
        item.put("link", url);
        return ok().put("URL", url);
    }

    JSONObject uploadImage(User u, Map<String, Object> part) throws IOException, JSONException {
        if (part == null || ((byte[]) part.get("data")).length == 0) return fail("No image was received.");
        return ok().put("url", store("u" + u.id + "/art", (String) part.get("filename"), (byte[]) part.get("data")));
    }

    void setStatus(JSONObject item, String status) throws JSONException {
        item.put("post_status", status).put("editable", status.equals("pending"));
    }

    /** The user's masters keyed by ID; no masters is an empty object. */
    JSONObject masterData(User u) throws JSONException {
        JSONObject data = new JSONObject();
        for (Map.Entry<Integer, JSONObject> e : u.masters.entrySet()) data.put(String.valueOf(e.getKey()), e.getValue());
        return data;
    }

    /** What pays for a master in this format: "plan", "pro" (wav masters left), "credit", "free", or null. */
    String entitlement(User u, String format) {
        boolean lossy = format.equals("m4a") || format.equals("mp3");
        String type = subscribed(u) ? planType(u) : "free";
        if (subscribed(u) && (lossy || type.equals("unlimited") || type.equals("studio"))) return "plan";
        if (type.equals("pro") && u.wavMasters > 0) return "pro";
        if (credits(u, format) > 0) return "credit";
        if (lossy && u.freeMaster) return "free";
        return null;
    }

    // ---- shop ---------------------------------------------------------------------------------

    JSONObject prices(User u) throws JSONException {
        JSONObject prices = new JSONObject().put("currency", u.currency);
        for (String group : new String[]{"subscription", "master"}) {
            JSONObject out = new JSONObject();
            JSONObject products = catalogue.getJSONObject(group);
            for (Iterator<String> it = products.keys(); it.hasNext(); ) {
                String key = it.next();
                out.put(key, amounts(u, key, null));
            }
            prices.put(group, out);
        }
        return ok().put("prices", prices).put("user_subscription", userSubscription(u)).put("single_master", singleMaster(u));
    }

    JSONObject customer(User u) throws JSONException {
        JSONObject address = new JSONObject();
        for (String key : new String[]{"first_name", "last_name", "city", "state", "address_1", "country", "postcode"}) {
            String value = u.billing.optString(key);
            if (key.equals("first_name") && value.isEmpty()) value = u.firstName;
            address.put("billing_" + key, value);
        }
        return new JSONObject().put("billing_address", address).put("currency", u.currency);
    }

    JSONObject editCustomer(User u, JSONObject req) throws JSONException {
        JSONObject c = req.optJSONObject("customer");
        JSONObject address = c == null ? null : c.optJSONObject("billing_address");
        if (address == null) return fail("No billing address was received.");
        if (address.optString("first_name").trim().isEmpty() || address.optString("last_name").trim().isEmpty()) {
            return fail("Please fill in your first and last name.");
        }
        String[] country = country(address.optString("country"));
        if (country == null) return fail("Please choose a country.");
        JSONObject billing = new JSONObject();
        for (String key : new String[]{"first_name", "last_name", "address_1", "city", "state", "country", "postcode"}) {
            billing.put(key, address.optString(key).trim());
        }
        u.billing = billing;
        u.currency = currencyName(c.optString("currency")) != null ? c.getString("currency") : country[2];
        return ok().put("message", "Saved");
    }

    JSONObject countries() throws JSONException {
        JSONObject countries = new JSONObject(), states = new JSONObject(), us = new JSONObject();
        for (String[] c : COUNTRIES) countries.put(c[0], c[1]);
        for (String[] s : US_STATES) us.put(s[0], s[1]);
        states.put("US", us);
        return ok().put("countries", countries).put("states", states).put("available_currencies", availableCurrencies());
    }

    JSONObject currencies(JSONObject req) throws JSONException {
        String[] country = country(req.optString("billing_country"));
        if (country == null) return fail("Unknown country.");
        return ok().put("currency", country[2]).put("available_currencies", availableCurrencies());
    }

    JSONObject cart(User u, JSONObject req) throws JSONException {
        String key = productKey(req.optInt("variation_id"));
        if (key == null) return fail("This product is not available.");
        int masterId = req.optInt("master_id", -1);
        if (key.startsWith("master-") && !u.masters.containsKey(masterId)) return fail("This master does not exist.");
        u.cartVariation = req.getInt("variation_id");
        u.cartProduct = req.optInt("product_id");
        u.cartMaster = key.startsWith("master-") ? masterId : 0;
        u.cartCoupon = null;
        JSONObject a = amounts(u, key, null);
        String disclaimer = key.contains("-account-") ? "a coupon applies to the first payment only" : "";
        return a.put("status", true).put("tax_rates", taxRates(u)).put("message", disclaimer);
    }

    JSONObject coupon(User u, JSONObject req) throws JSONException {
        String code = req.optString("coupon").trim().toLowerCase(Locale.ROOT);
        if (!coupons.containsKey(code)) return fail("Coupon \"" + req.optString("coupon") + "\" does not exist.");
        String key = productKey(u.cartVariation);
        if (key == null) return fail("Your cart is empty.");
        u.cartCoupon = code;
        JSONObject a = amounts(u, key, code);
        double percent = coupons.get(code);
        String message = "Coupon " + code + ": " + (percent == Math.rint(percent) ? String.valueOf((long) percent) : String.valueOf(percent)) + "% off"
                + (key.contains("-account-") ? " the first payment." : ".");
        return ok().put("price", a.getString("price")).put("tax", a.getDouble("tax")).put("total", a.getString("total"))
                .put("discount", a.getDouble("discount")).put("message", message);
    }

    /** Makes an order from the cart (or reopens a pending one); a total of zero completes it at once. */
    JSONObject checkout(User u, JSONObject req) throws JSONException {
        Order o;
        if (req.has("order_id")) {
            o = orders.get(parseInt(req.optString("order_id")));
            if (o == null || o.user != u) return checkoutFail("This order does not exist.");
            if (!o.status.equals("pending")) return checkoutFail("Order #" + o.id + " is " + o.status + ".");
        } else {
            String key = productKey(req.optInt("variation_id"));
            if (key == null || req.optInt("variation_id") != u.cartVariation) return checkoutFail("Your cart is empty.");
            if (customer(u).getJSONObject("billing_address").optString("billing_last_name").isEmpty() || country(u.billing.optString("country")) == null) {
                return checkoutFail("Please fill in your billing address.");
            }
            o = newOrder(u, key, u.cartVariation, u.cartProduct, u.cartMaster, u.cartCoupon);
            u.cartVariation = 0;
            u.cartCoupon = null;
            if (key.contains("-account-") && !subscribed(u)) {
                u.subKey = key;
                u.subStatus = "pending";
                u.subOrderId = o.id;
            }
            if (o.total <= 0) {
                completeOrder(o);
                return new JSONObject().put("result", "success").put("order_id", o.id)
                        .put("redirect", base + "/checkout/order-received/" + o.id + "/?key=" + o.orderKey);
            }
        }
        return new JSONObject().put("result", "success").put("order_id", o.id).put("redirect", payUrl(o));
    }

    /** A pending order of the product in the user's currency, priced with the coupon and the user's tax. */
    Order newOrder(User u, String key, int variationId, int productId, int masterId, String coupon) throws JSONException {
        JSONObject a = amounts(u, key, coupon);
        Order o = new Order();
        o.id = nextOrderId++;
        o.user = u;
        o.key = key;
        o.variationId = variationId;
        o.productId = productId;
        o.masterId = masterId;
        o.coupon = coupon;
        o.currency = u.currency;
        o.price = Double.parseDouble(a.getString("price"));
        o.discount = a.getDouble("discount");
        o.tax = a.getDouble("tax");
        o.total = round(o.price - o.discount + o.tax);
        o.status = "pending";
        o.date = LocalDate.now().toString();
        o.orderKey = "wc_order_" + randomKey(10);
        orders.put(o.id, o);
        return o;
    }

    JSONObject checkoutFail(String message) throws JSONException {
        return fail(message).put("result", "failure");
    }

    void completeOrder(Order o) {
        o.status = "completed";
        User u = o.user;
        if (o.key.contains("-account-")) {
            u.subKey = o.key;
            u.subStatus = "active";
            u.subOrderId = o.id;
            if (u.subStart == null) u.subStart = o.date;
            u.subLastPayment = LocalDate.now().toString();
            u.wavMasters = o.key.startsWith("pro-") ? catalogue.optInt("pro_wav_masters") : 0;
        } else {
            JSONObject item = u.masters.get(o.masterId);
            try {
                if (item != null) {
                    item.getJSONObject("master").put("format", o.key.substring(7));
                    setStatus(item, "mastering");
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    void cancelOrder(Order o) {
        o.status = "cancelled";
        if (o.id == o.user.subOrderId && "pending".equals(o.user.subStatus)) {
            o.user.subKey = null;
            o.user.subStatus = null;
        }
    }

    JSONObject listOrders(User u) throws JSONException {
        JSONArray list = new JSONArray();
        for (Order o : orders.values()) {
            if (o.user != u) continue;
            list.put(new JSONObject().put("order_id", String.valueOf(o.id)).put("total", money(o.total, o.currency))
                    .put("date", o.date).put("status", o.status).put("pay_url", o.status.equals("pending") ? payUrl(o) : JSONObject.NULL)
                    .put("product", productName(o.key)).put("variation_id", o.variationId)
                    .put("payment_method", o.paymentMethod).put("meta", meta(o.key)));
        }
        return ok().put("orders", list.length() == 0 ? JSONObject.NULL : list);
    }

    JSONObject getSubscription(User u) throws JSONException {
        JSONObject sub = userSubscription(u);
        return ok().put("subscription", sub).put("user_subscription", sub).put("user_id", String.valueOf(u.id))
                .put("username", u.login).put("email", u.email);
    }

    JSONObject subscriptions(User u) throws JSONException {
        if (u.subKey == null) return ok().put("subscriptions", JSONObject.NULL);
        JSONObject a = amounts(u, u.subKey, null);
        JSONObject s = new JSONObject().put("id", String.valueOf(u.subOrderId)).put("total", a.getString("total"))
                .put("date", u.subStart == null ? LocalDate.now().toString() : u.subStart).put("status", u.subStatus)
                .put("product", productName(u.subKey)).put("payment_method", paymentMethod(u))
                .put("variation_id", String.valueOf(catalogueItem(u.subKey).getInt("variation_id"))).put("meta", meta(u.subKey));
        return ok().put("subscriptions", new JSONArray().put(s));
    }

    JSONObject changeSubscription(User u, String from, String to) throws JSONException {
        if (u.subKey == null || !from.equals(u.subStatus)) return fail("Your subscription can not be changed now.");
        u.subStatus = to;
        return ok().put("user_subscription", userSubscription(u));
    }

    JSONObject support(User u, JSONObject req) throws JSONException {
        if (req.optString("subject").trim().isEmpty() || req.optString("message").trim().isEmpty()) {
            return fail("Please fill in the subject and the message.");
        }
        supportMessages.add(req.put("account", u.email));
        log("support message from " + u.email + ": " + req.optString("subject"));
        return ok().put("message", "Message sent");
    }

    // ---- shop helpers -------------------------------------------------------------------------

    boolean subscribed(User u) {
        return u.subKey != null && ("active".equals(u.subStatus) || "pending-cancel".equals(u.subStatus));
    }

    String planType(User u) {
        return u.subKey.substring(0, u.subKey.indexOf('-'));
    }

    /** How the order of the user's plan was paid: "" while no payment was made. */
    String paymentMethod(User u) {
        Order order = orders.get(u.subOrderId);
        return order == null ? "" : order.paymentMethod;
    }

    int credits(User u, String format) {
        return u.credits.getOrDefault(format, 0);
    }

    JSONObject singleMaster(User u) throws JSONException {
        JSONObject counts = new JSONObject();
        for (String f : FORMATS) counts.put(f, credits(u, f));
        return counts;
    }

    JSONObject userSubscription(User u) throws JSONException {
        boolean onHold = u.subKey != null && ("on-hold".equals(u.subStatus) || "pending".equals(u.subStatus));
        JSONObject s = new JSONObject().put("has_subscription", subscribed(u)).put("has_on_hold", onHold)
                .put("type", subscribed(u) || onHold ? planType(u) : "free").put("free_master", u.freeMaster)
                .put("share_agreement", false).put("promotion", "");
        if (!subscribed(u) && !onHold) return s;
        Order order = orders.get(u.subOrderId);
        boolean needsPayment = onHold && order != null && order.status.equals("pending");
        String period = u.subKey.substring(u.subKey.lastIndexOf('-') + 1);
        JSONObject totals = amounts(u, u.subKey, null).put("currency", u.currency);
        totals.remove("price_with_currency");
        return s.put("mastersleft", u.wavMasters > 0).put("wavmasters", u.wavMasters).put("status", u.subStatus)
                .put("period", period).put("payment_method", paymentMethod(u))
                .put("manage_url", needsPayment ? payUrl(order) : base + "/my-account/view-subscription/" + u.subOrderId + "/")
                .put("message", needsPayment ? "Your " + planType(u) + " plan starts when order #" + order.id + " is paid." : "")
                .put("action", needsPayment ? "pay" : "").put("order_status", order == null ? "" : order.status)
                .put("order_id", u.subOrderId).put("needs_payment", needsPayment).put("sku", u.subKey)
                .put("billing_address", customer(u).getJSONObject("billing_address")).put("currency", u.currency)
                .put("start_date", u.subStart == null ? "" : u.subStart + " 00:00:00")
                .put("last_payment_date", u.subLastPayment == null ? "" : u.subLastPayment + " 00:00:00")
                .put("next_payment_date", u.subLastPayment == null ? "" : LocalDate.parse(u.subLastPayment).plus(
                        period.equals("year") ? java.time.Period.ofYears(1) : java.time.Period.ofMonths(1)) + " 00:00:00")
                .put("totals", totals);
    }

    /** Price of a catalogue product in the user's currency, with the coupon's discount and the tax of the user's country. */
    JSONObject amounts(User u, String key, String coupon) throws JSONException {
        JSONObject item = catalogueItem(key);
        double rate = catalogue.getJSONObject("rates").optDouble(u.currency, 1.0);
        double price = round(Double.parseDouble(item.getString("price")) * rate);
        double discount = coupon == null ? 0 : round(price * coupons.get(coupon) / 100);
        double tax = round((price - discount) * taxRates(u).getDouble("rate") / 100);
        double total = round(price - discount + tax);
        return new JSONObject().put("price", fmt(price)).put("price_with_currency", money(price, u.currency))
                .put("discount", discount).put("tax", tax).put("total", money(total, u.currency))
                .put("attributes", item.getJSONObject("attributes")).put("variation_id", item.getInt("variation_id"));
    }

    JSONObject taxRates(User u) throws JSONException {
        String[] c = country(u.billing.optString("country"));
        return new JSONObject().put("rate", c == null ? 0 : Double.parseDouble(c[3])).put("label", c == null ? "Tax" : c[4]);
    }

    JSONObject catalogueItem(String key) throws JSONException {
        String group = key.startsWith("master-") ? "master" : "subscription";
        return catalogue.getJSONObject(group).getJSONObject(key);
    }

    String productKey(int variationId) throws JSONException {
        for (String group : new String[]{"subscription", "master"}) {
            JSONObject products = catalogue.getJSONObject(group);
            for (Iterator<String> it = products.keys(); it.hasNext(); ) {
                String key = it.next();
                if (products.getJSONObject(key).getInt("variation_id") == variationId) return key;
            }
        }
        return null;
    }

    String productName(String key) {
        if (key.startsWith("master-")) return "Master " + key.substring(7).toUpperCase(Locale.ROOT);
        return capital(key.substring(0, key.indexOf('-'))) + " plan";
    }

    /** The variation's attributes as order meta, plan type before period (the app joins the first two). */
    JSONArray meta(String key) throws JSONException {
        JSONObject attributes = catalogueItem(key).getJSONObject("attributes");
        JSONArray meta = new JSONArray();
        for (String name : new String[]{"pa_subscription-type", "pa_renewal-period", "format"}) {
            if (attributes.has(name)) meta.put(new JSONObject().put("key", name).put("value", capital(attributes.getString(name))));
        }
        return meta;
    }

    /** The web checkout of one variation: its attributes as the app joins them, and its catalogue price. */
    String checkoutPage(String productId, String key) throws JSONException {
        List<String> attributes = new ArrayList<>();
        JSONArray meta = meta(key);
        for (int i = 0; i < meta.length(); i++) attributes.add(meta.getJSONObject(i).getString("value"));
        return "Checkout: " + String.join(" | ", attributes) + ", " + money(Double.parseDouble(catalogueItem(key).getString("price")),
                catalogue.getString("currency")) + " (product " + productId + ", variation " + catalogueItem(key).getInt("variation_id") + ")";
    }

    String payUrl(Order o) {
        return base + "/checkout/order-pay/" + o.id + "/?pay_for_order=true&key=" + o.orderKey;
    }

    static String[] country(String code) {
        for (String[] c : COUNTRIES) if (c[0].equals(code)) return c;
        return null;
    }

    static String currencyName(String code) {
        for (String[] c : CURRENCIES) if (c[0].equals(code)) return c[1];
        return null;
    }

    static JSONObject availableCurrencies() throws JSONException {
        JSONObject out = new JSONObject();
        for (String[] c : CURRENCIES) out.put(c[0], c[1]);
        return out;
    }

    static String money(double amount, String currency) {
        String n = fmt(amount);
        if (currency.equals("USD")) return "$" + n;
        if (currency.equals("GBP")) return "£" + n;
        return n + "€";
    }

    static String fmt(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    static String capital(String s) {
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    // ---- plumbing -----------------------------------------------------------------------------

    User findUser(String name) {
        for (User u : users.values()) if (u.login.equalsIgnoreCase(name) || u.email.equalsIgnoreCase(name)) return u;
        return null;
    }

    User userByName(String name) {
        User u = findUser(name);
        if (u == null) throw new IllegalArgumentException("no user " + name);
        return u;
    }

    String store(String dir, String fileName, byte[] data) throws IOException {
        String safe = fileName.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "_");
        Path target = filesDir.resolve(dir).resolve(safe);
        Files.createDirectories(target.getParent());
        Files.write(target, data);
        return "/files/" + dir + "/" + safe;
    }

    /** RMS level in dBFS of a 16-bit PCM WAV file, or NaN for anything else. */
    static double wavRms(byte[] b) {
        if (b.length < 12 || !new String(b, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
                || !new String(b, 8, 4, StandardCharsets.ISO_8859_1).equals("WAVE")) return Double.NaN;
        int pos = 12, format = 0, bits = 0;
        while (pos + 8 <= b.length) {
            String chunk = new String(b, pos, 4, StandardCharsets.ISO_8859_1);
            int length = (b[pos + 4] & 0xff) | (b[pos + 5] & 0xff) << 8 | (b[pos + 6] & 0xff) << 16 | (b[pos + 7] & 0xff) << 24;
            pos += 8;
            if (chunk.equals("fmt ") && pos + 16 <= b.length) {
                format = (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8;
                bits = (b[pos + 14] & 0xff) | (b[pos + 15] & 0xff) << 8;
            } else if (chunk.equals("data") && format == 1 && bits == 16) {
                double sum = 0;
                long n = 0;
                for (int i = pos; i + 1 < Math.min(b.length, pos + (long) length); i += 2, n++) {
                    double sample = (short) ((b[i] & 0xff) | b[i + 1] << 8) / 32768.0;
                    sum += sample * sample;
                }
                return n == 0 ? Double.NaN : 10 * Math.log10(Math.max(sum / n, 1e-10));
            }
            if (length < 0) break;
            pos += length + (length & 1);
        }
        return Double.NaN;
    }

    /** The first file part of a multipart body: its filename and bytes. */
    static Map<String, Object> parseMultipart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("--" + boundary);
        int headerEnd = start < 0 ? -1 : text.indexOf("\r\n\r\n", start);
        if (headerEnd < 0) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("filename=\"?([^\"\r\n]*)").matcher(text.substring(start, headerEnd));
        int end = text.lastIndexOf("\r\n--" + boundary);
        Map<String, Object> part = new HashMap<>();
        part.put("filename", m.find() && !m.group(1).trim().isEmpty() ? m.group(1).trim() : "upload");
        part.put("data", Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end)));
        return part;
    }

    static JSONObject parseQuery(String raw) throws IOException {
        JSONObject q = new JSONObject();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            } catch (JSONException ignored) {
                // an empty name
            }
        }
        return q;
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    String randomKey(int length) {
        String chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", true);
    }

    static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("status", false).put("message", message);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void page(HttpExchange ex, int code, String html) throws IOException {
        send(ex, code, "text/html; charset=utf-8", ("<html><body><p>" + html + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    static void log(String message) {
        System.out.println("[backend] " + message);
    }
}
