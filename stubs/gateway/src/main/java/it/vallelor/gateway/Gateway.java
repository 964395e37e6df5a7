// Stands in for the company's HTTPS gateway, which can't be had: serves every endpoint that the app's
// library/RequestHandler calls, from its own SQLite data (target/gateway.db, made from data.sql). See the gateway section of the project README.
package it.vallelor.gateway;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Gateway {

    static final Path TARGET = Path.of("target");
    static final Properties SETTINGS = new Properties();
    static final SecureRandom RANDOM = new SecureRandom();
    static Connection db;

    interface Work {
        void run() throws Exception;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        try (Reader r = Files.newBufferedReader(Path.of("gateway.properties"))) {
            SETTINGS.load(r);
        }
        Path dbFile = TARGET.resolve("gateway.db");
        boolean fresh = !Files.exists(dbFile);
        db = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
        if (fresh) {
            try (Statement st = db.createStatement()) {
                st.executeUpdate(Files.readString(Path.of("data.sql")));
                for (Map<String, Object> a : query("SELECT id FROM attachments")) {
                    int id = ((Number) a.get("id")).intValue();
                    int full = png(id, 800).length, thumb = png(id, 400).length;
                    exec("UPDATE attachments SET normal_size = ?, thumb400_size = ?, normal_size_webp = ?, thumb400_size_webp = ? WHERE id = ?", full, thumb, full, thumb, id);
                }
            } catch (Exception e) {
                db.close();
                Files.delete(dbFile);
                throw e;
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(TARGET.resolve("keystore.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = Integer.parseInt(SETTINGS.getProperty("port", "8443").trim());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Gateway::handle);
        server.setExecutor(Executors.newSingleThreadExecutor());
        server.start();
        log("listening on https://localhost:" + port + "/");
    }

    static void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        try {
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> p = form((query == null ? "" : query) + "&" + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            route(ex, path, p);
        } catch (Exception e) {
            log(path + " failed: " + e);
            e.printStackTrace(System.out);
            try {
                if (ex.getResponseCode() == -1) json(ex, fail("Errore interno del gateway"));
            } catch (Exception ignored) {
            }
        } finally {
            log(ex.getRequestMethod() + " /" + path + " -> " + ex.getResponseCode());
            ex.close();
        }
    }

    static void route(HttpExchange ex, String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "authentication/login" -> login(ex, p);
            case "authentication/login-guest" -> loginGuest(ex, p);
            case "authentication/check-session", "authentication/check-session-guest" -> {
                JsonObject o = session(p) == null ? fail("Sessione scaduta") : ok();
                o.addProperty("app-update-available", outdated(p.get("di[bundleVersion]")));
                json(ex, o);
            }
            case "authentication/change-password" -> changePassword(ex, p);
            case "authentication/recovery-password" -> recoveryPassword(ex, p);
            case "authentication/validate-recovery-password" -> validateRecoveryPassword(ex, p);
            case "authentication/check-vat" -> checkVat(ex, p);
            case "authentication/register-customer" -> transaction(() -> registerCustomer(ex, p));
            case "synchronization/check-updates", "synchronization/check-updates-guest" -> {
                Map<String, Object> s = session(p);
                JsonObject o = s == null ? fail("Sessione non valida") : ok();
                if (s != null) o.addProperty("needUpdate", num(s, "confirmed_version") < dataVersion() ? "1" : "0");
                json(ex, o);
            }
            case "synchronization/get-updates", "synchronization/get-updates-guest" -> getUpdates(ex, p);
            case "synchronization/confirm-update", "synchronization/confirm-update-guest" -> {
                Map<String, Object> s = session(p);
                if (s != null) exec("UPDATE gw_sessions SET confirmed_version = sent_version WHERE token = ?", s.get("token"));
                json(ex, s == null ? fail("Sessione non valida") : ok());
            }
            case "synchronization/get-multimedia" -> getMultimedia(ex, p);
            default -> {
                if (path.startsWith("dispatch/") && path.length() > 9) transaction(() -> dispatch(ex, path.substring(9), p));
                else send(ex, 404, "text/plain", "not found".getBytes(UTF_8), null);
            }
        }
    }

    // Authentication

    static void login(HttpExchange ex, Map<String, String> p) throws Exception {
        Map<String, Object> u = one("SELECT users.*, role, password_hash, password_expired FROM users JOIN gw_accounts ON gw_accounts.user = users.id WHERE username = ? COLLATE NOCASE",
                p.getOrDefault("username", "").trim());
        if (u == null || !hash(p.getOrDefault("password", "")).equals(u.get("password_hash"))) {
            json(ex, fail("Username o password non validi"));
            return;
        }
        String token = newToken();
        exec("INSERT INTO gw_sessions (token, user, role, created) VALUES (?, ?, ?, ?)", token, u.get("id"), u.get("role"), System.currentTimeMillis());
        json(ex, sessionUser((String) u.get("username"), (int) num(u, "role"), (String) u.get("name"), (String) u.get("email"), token, p, num(u, "password_expired") == 1));
    }

    static String newToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    static void loginGuest(HttpExchange ex, Map<String, String> p) throws Exception {
        String aid = p.getOrDefault("access-token", "");
        if (!aid.matches("[A-Za-z0-9._-]{4,128}")) {
            json(ex, fail("Identificativo del dispositivo non valido"));
            return;
        }
        exec("INSERT OR REPLACE INTO gw_sessions (token, user, role, created) VALUES (?, NULL, -1, ?)", aid, System.currentTimeMillis());
        json(ex, sessionUser("", -1, "Ospite", "", aid, p, false));
    }

    static JsonObject sessionUser(String username, int role, String name, String email, String token, Map<String, String> p, boolean expired) {
        JsonObject o = ok();
        o.addProperty("username", username);
        o.addProperty("role", role);
        o.addProperty("name", name);
        o.addProperty("email", email);
        o.addProperty("access-token", token);
        o.addProperty("app-update-available", outdated(p.get("di[bundleVersion]")));
        o.addProperty("password-expired", expired);
        return o;
    }

    static boolean outdated(String version) {
        if (version == null || !version.matches("\\d.*")) return false;
        String[] a = version.split("[^0-9]+"), b = SETTINGS.getProperty("min-app-version", "0").trim().split("[^0-9]+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? Long.parseLong(a[i]) : 0, y = i < b.length ? Long.parseLong(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    static void changePassword(HttpExchange ex, Map<String, String> p) throws Exception {
        Map<String, Object> s = session(p);
        Map<String, Object> a = s == null ? null : one("SELECT * FROM gw_accounts WHERE user = ?", s.get("user"));
        String old = p.getOrDefault("oldPassword", ""), new1 = p.getOrDefault("newPassword1", "");
        String error = a == null ? "Sessione non valida" : !hash(old).equals(a.get("password_hash")) ? "La vecchia password non è corretta"
                : passwordError(new1, p.get("newPassword2")) != null ? passwordError(new1, p.get("newPassword2"))
                : new1.equals(old) ? "La nuova password deve essere diversa dalla vecchia" : null;
        if (error == null) exec("UPDATE gw_accounts SET password_hash = ?, password_expired = 0 WHERE user = ?", hash(new1), a.get("user"));
        json(ex, error == null ? ok() : fail(error));
    }

    static String passwordError(String password, String repeated) {
        return password.length() < 6 ? "La password deve avere almeno 6 caratteri" : !password.equals(repeated) ? "Le password non coincidono" : null;
    }

    static void recoveryPassword(HttpExchange ex, Map<String, String> p) throws Exception {
        String email = p.getOrDefault("email", "").trim(), new1 = p.getOrDefault("newPassword1", "");
        Map<String, String> errors = new LinkedHashMap<>();
        if (one("SELECT id FROM users WHERE email = ? COLLATE NOCASE", email) == null) errors.put("email", email.isEmpty() ? "Inserire l'email" : "Email non registrata");
        if (new1.length() < 6) errors.put("newPassword1", "La password deve avere almeno 6 caratteri");
        else if (!new1.equals(p.get("newPassword2"))) errors.put("newPassword2", "Le password non coincidono");
        if (errors.isEmpty()) {
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            exec("INSERT OR REPLACE INTO gw_recoveries VALUES (lower(?), ?, ?, ?)", email, code, hash(new1), System.currentTimeMillis());
            log("recovery code for " + email + ": " + code);
        }
        json(ex, errors.isEmpty() ? ok() : errors(errors));
    }

    static void validateRecoveryPassword(HttpExchange ex, Map<String, String> p) throws Exception {
        String email = p.getOrDefault("email", "").trim();
        Map<String, Object> r = one("SELECT * FROM gw_recoveries WHERE email = lower(?) AND created > ?", email, System.currentTimeMillis() - 86400000L);
        Map<String, String> errors = new LinkedHashMap<>();
        if (r == null) errors.put("email", "Nessuna richiesta di recupero valida per questa email");
        else if (!r.get("code").equals(p.getOrDefault("code", "").trim())) errors.put("code", "Codice non valido");
        if (errors.isEmpty()) {
            exec("UPDATE gw_accounts SET password_hash = ?, password_expired = 0 WHERE user IN (SELECT id FROM users WHERE email = ? COLLATE NOCASE)", r.get("password_hash"), email);
            exec("DELETE FROM gw_recoveries WHERE email = ?", r.get("email"));
        }
        json(ex, errors.isEmpty() ? ok() : errors(errors));
    }

    // Registration

    static String vat(Map<String, String> p) {
        String v = p.getOrDefault("vat", "").trim().toUpperCase(Locale.ROOT).replace(" ", "");
        return v.matches("IT\\d{11}") ? v.substring(2) : v;
    }

    static boolean vatValid(String v) {
        if (!v.startsWith("IT") && v.matches("[A-Z]{2}[0-9A-Z]{2,13}")) return true;
        if (!v.matches("\\d{11}")) return false;
        int sum = 0;
        for (int i = 0; i < 11; i++) {
            int d = (v.charAt(i) - '0') * (i % 2 + 1);
            sum += d > 9 ? d - 9 : d;
        }
        return sum % 10 == 0;
    }

    static void checkVatErrors(Map<String, String> p, Map<String, String> errors) throws Exception {
        String v = vat(p);
        if (p.getOrDefault("firstName", "").isBlank()) errors.put("firstName", "Inserire la ragione sociale");
        if (!vatValid(v)) errors.put("vat", "Partita IVA non valida");
        else if (one("SELECT id FROM customers WHERE vat = ? AND user IS NOT NULL", v) != null) errors.put("vat", "Partita IVA già registrata: accedi con le tue credenziali");
    }

    static void checkVat(HttpExchange ex, Map<String, String> p) throws Exception {
        Map<String, String> errors = new LinkedHashMap<>();
        checkVatErrors(p, errors);
        String fiscalCode = p.getOrDefault("fiscalCode", "").trim().toUpperCase(Locale.ROOT);
        if (!fiscalCode.isEmpty() && !fiscalCode.matches("[A-Z0-9]{11}|[A-Z0-9]{16}")) errors.put("fiscalCode", "Codice fiscale non valido");
        if (!errors.isEmpty()) {
            json(ex, errors(errors));
            return;
        }
        JsonObject o = ok();
        o.addProperty("privacyUrl", SETTINGS.getProperty("privacy-url", ""));
        o.addProperty("contactEmail", SETTINGS.getProperty("contact-email", ""));
        Map<String, Object> c = one("SELECT c.*, s.first_name AS s_first_name, s.address AS s_address, s.postal_code AS s_postal_code, s.city AS s_city, s.province AS s_province"
                + " FROM customers c LEFT JOIN customer_shippings s ON s.customer = c.id WHERE c.vat = ? ORDER BY s.id LIMIT 1", vat(p));
        String[] keys = {"sdi", "sdi", "address", "address", "postalCode", "postal_code", "city", "city", "province", "province", "email", "email", "pec", "email_pec",
                "phone", "phone", "shippingFirstName", "s_first_name", "shippingAddress", "s_address", "shippingPostalCode", "s_postal_code", "shippingCity", "s_city", "shippingProvince", "s_province"};
        for (int i = 0; c != null && i < keys.length; i += 2) {
            if (c.get(keys[i + 1]) != null) o.addProperty(keys[i], c.get(keys[i + 1]).toString());
        }
        json(ex, o);
    }

    static void registerCustomer(HttpExchange ex, Map<String, String> p) throws Exception {
        Map<String, String> errors = new LinkedHashMap<>();
        checkVatErrors(p, errors);
        String email = p.getOrDefault("email", "").trim(), password = p.getOrDefault("password", ""), mailPattern = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
        if (!email.matches(mailPattern)) errors.put("email", "Email non valida");
        else if (one("SELECT id FROM users WHERE email = ? COLLATE NOCASE OR username = ? COLLATE NOCASE", email, email) != null) errors.put("email", "Email già registrata");
        if (password.length() < 6) errors.put("password", "La password deve avere almeno 6 caratteri");
        else if (!password.equals(p.get("rePassword"))) errors.put("rePassword", "Le password non coincidono");
        if (!"1".equals(p.get("privacy"))) errors.put("privacy", "Accettare l'informativa sulla privacy");
        if (!p.getOrDefault("pec", "").isBlank() && !p.get("pec").trim().matches(mailPattern)) errors.put("pec", "PEC non valida");
        String[] required = {"address", "postalCode", "city", "province", "shippingAddress", "shippingPostalCode", "shippingCity", "shippingProvince"};
        boolean shipping = Arrays.stream(required, 4, 8).anyMatch(f -> !p.getOrDefault(f, "").isBlank());
        for (String f : Arrays.copyOf(required, shipping ? 8 : 4)) {
            String v = p.getOrDefault(f, "").trim();
            if (v.isEmpty()) errors.put(f, "Campo obbligatorio");
            else if (f.endsWith("ostalCode") && !v.matches("\\d{5}")) errors.put(f, "CAP non valido");
        }
        if (!errors.isEmpty()) {
            json(ex, errors(errors));
            return;
        }
        long now = System.currentTimeMillis();
        long user = insert("INSERT INTO users (username, email, name, registration_date, status, status_license) VALUES (?, ?, ?, ?, 1, 1)", email, email, p.get("firstName").trim(), now);
        exec("INSERT INTO gw_accounts VALUES (?, 0, ?, 0)", user, hash(password));
        Map<String, Object> known = one("SELECT id FROM customers WHERE vat = ?", vat(p));
        long customer;
        if (known != null) {
            customer = num(known, "id");
            exec("UPDATE customers SET user = ? WHERE id = ?", user, customer);
        } else {
            customer = insert("INSERT INTO customers (country, tax_residence, type, private_subject, physical_person, fiscal_code, vat, first_name, last_name, address, postal_code, city, province, phone, email, email_pec, sdi,"
                    + " discount_first, discount_second, discount_third, discount_fourth, discount_fifth, discount_editable, user, ordered) VALUES (1, 1, 3, 0, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0, 0, 0, 0, 0, ?, 0)",
                    p.get("fiscalCode"), vat(p), p.get("firstName").trim(), p.get("referent"), p.get("address"), p.get("postalCode"), p.get("city"), p.get("province"), p.get("phone"), email, p.get("pec"), p.get("sdi"), user);
            exec("UPDATE customers SET code = 'W' || printf('%04d', id), invoice_customer = id WHERE id = ?", customer);
            exec("INSERT INTO customer_payments (customer, payment) SELECT ?, id FROM payments WHERE code = 'RD'", customer);
            exec("INSERT INTO customer_price_lists (customer, price_list) SELECT ?, id FROM price_lists WHERE code = 'BASE'", customer);
        }
        if (shipping) {
            exec("INSERT INTO customer_shippings (customer, code, country, tax_residence, private_subject, physical_person, first_name, address, postal_code, city, province, phone, email)"
                    + " SELECT id, 'S' || code || '-' || (SELECT count(*) + 1 FROM customer_shippings WHERE customer = customers.id), 1, 1, 0, 0, ?, ?, ?, ?, ?, phone, email FROM customers WHERE id = ?",
                    p.getOrDefault("shippingFirstName", "").isBlank() ? p.get("firstName") : p.get("shippingFirstName"), p.get("shippingAddress"), p.get("shippingPostalCode"), p.get("shippingCity"), p.get("shippingProvince"), customer);
        }
        Map<String, String> record = new HashMap<>(p);
        record.keySet().removeIf(k -> k.startsWith("password") || k.equals("rePassword"));
        exec("INSERT INTO gw_dispatches (action, raw, received) VALUES ('register-customer', ?, ?)", new Gson().toJson(record), now);
        bumpVersion();
        log("registered customer " + email + " (customer id " + customer + "), active at once");
        json(ex, ok());
    }

    // Synchronization

    static void getUpdates(HttpExchange ex, Map<String, String> p) throws Exception {
        Map<String, Object> s = session(p);
        if (s == null) {
            send(ex, 403, "text/plain", "invalid session".getBytes(UTF_8), null);
            return;
        }
        long version = dataVersion();
        Path tmp = Files.createTempFile(TARGET, "snapshot", ".sqlite");
        Files.delete(tmp);
        try {
            exec("VACUUM INTO ?", tmp.toString());
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + tmp); Statement st = c.createStatement()) {
                st.executeUpdate("UPDATE users SET auth_token = (SELECT token FROM gw_sessions s WHERE s.user = users.id ORDER BY created DESC LIMIT 1)");
                List<String> drop = new ArrayList<>();
                try (ResultSet rs = st.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE 'gw\\_%' ESCAPE '\\'")) {
                    while (rs.next()) drop.add(rs.getString(1));
                }
                for (String t : drop) st.executeUpdate("DROP TABLE " + t);
                st.executeUpdate("PRAGMA user_version = 1");
                st.execute("PRAGMA journal_mode = DELETE");
                st.executeUpdate("VACUUM");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                Files.copy(tmp, gz);
            }
            exec("UPDATE gw_sessions SET sent_version = ? WHERE token = ?", version, s.get("token"));
            send(ex, 200, "application/octet-stream", out.toByteArray(), "remote.sqlite.gz");
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    static void getMultimedia(HttpExchange ex, Map<String, String> p) throws Exception {
        boolean valid = session(p) != null;
        Map<String, Object> a = valid ? one("SELECT * FROM attachments WHERE server_name = ?", p.getOrDefault("code", "")) : null;
        if (a == null) send(ex, valid ? 404 : 403, "text/plain", "no such image".getBytes(UTF_8), null);
        else send(ex, 200, "image/png", png((int) num(a, "id"), "1".equals(p.get("type")) ? 400 : 800), a.get("server_name") + ".png");
    }

    static byte[] png(int id, int size) throws Exception {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id * 0.618034f) % 1, 0.55f, 0.9f);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // Dispatch

    static void dispatch(HttpExchange ex, String action, Map<String, String> p) throws Exception {
        Map<String, Object> s = session(p);
        if (s == null) {
            json(ex, fail("Sessione non valida"));
            return;
        }
        String raw = p.getOrDefault("raw", "");
        exec("INSERT INTO gw_dispatches (action, token, raw, received) VALUES (?, ?, ?, ?)", action, s.get("token"), raw, System.currentTimeMillis());
        boolean changed = true;
        switch (action) {
            case "order" -> order(s, JsonParser.parseString(raw).getAsJsonObject());
            case "discounts" -> {
                JsonObject d = JsonParser.parseString(raw).getAsJsonObject(), n = d.getAsJsonObject("discountsNew");
                exec("UPDATE customers SET discount_first = ?, discount_second = ?, discount_third = ? WHERE code = ?",
                        value(n.get("first")), value(n.get("second")), value(n.get("third")), d.get("customerCode").getAsString());
            }
            case "price-lists" -> {
                JsonObject d = JsonParser.parseString(raw).getAsJsonObject();
                String code = d.get("customerCode").getAsString();
                exec("DELETE FROM customer_price_lists WHERE customer IN (SELECT id FROM customers WHERE code = ?)", code);
                for (JsonElement pl : d.getAsJsonArray("priceListCodes")) {
                    exec("INSERT INTO customer_price_lists (customer, price_list) SELECT c.id, l.id FROM customers c, price_lists l WHERE c.code = ? AND l.code = ?", code, pl.getAsString());
                }
            }
            default -> changed = false;
        }
        if (changed) bumpVersion();
        json(ex, ok());
    }

    static void order(Map<String, Object> s, JsonObject o) throws Exception {
        JsonObject h = o.getAsJsonObject("header");
        long now = System.currentTimeMillis(), inserted = h.has("insert_date") ? h.get("insert_date").getAsLong() * 1000 : now;
        Map<String, Object> set = new HashMap<>();
        set.put("user", s.get("user"));
        set.put("type", h.has("author_type") ? h.get("author_type").getAsInt() : null);
        set.put("insert_date", new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US).format(new Date(inserted)));
        set.put("delivery_date", h.has("delivery_date") ? h.get("delivery_date").getAsLong() * 1000 : null);
        long header = insertJson("checkout_headers", h, set);
        exec("UPDATE checkout_headers SET identifier = ? WHERE id = ?", String.format("ORD-%tY-%04d", new Date(inserted), header), header);
        for (JsonElement r : o.getAsJsonArray("rows")) insertJson("checkout_rows", r.getAsJsonObject(), Map.of("header", header));
        JsonArray customers = o.getAsJsonArray("customers");
        for (JsonElement c : customers) insertJson("checkout_customers", c.getAsJsonObject(), Map.of("header", header, "insert_date", now));
        JsonObject invoice = customers.get(0).getAsJsonObject();
        if (invoice.has("code")) exec("UPDATE customers SET ordered = 1 WHERE code = ?", invoice.get("code").getAsString());
    }

    /** Inserts the keys of the JSON object that are columns of the table, then the fixed values of set. */
    static long insertJson(String table, JsonObject o, Map<String, Object> set) throws Exception {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map<String, Object> col : query("PRAGMA table_info(" + table + ")")) {
            String name = (String) col.get("name");
            if (!name.equals("id") && o.has(name)) values.put(name, value(o.get(name)));
        }
        values.putAll(set);
        String sql = "INSERT INTO " + table + " (" + String.join(", ", values.keySet()) + ") VALUES (" + "?, ".repeat(values.size() - 1) + "?)";
        return insert(sql, values.values().toArray());
    }

    static Object value(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return null;
        JsonPrimitive v = e.getAsJsonPrimitive();
        if (v.isBoolean()) return v.getAsBoolean() ? 1 : 0;
        if (v.isNumber()) return v.getAsString().matches("-?\\d+") ? (Object) v.getAsLong() : (Object) v.getAsDouble();
        return v.getAsString();
    }

    // Data helpers

    static Map<String, Object> session(Map<String, String> p) throws Exception {
        return one("SELECT * FROM gw_sessions WHERE token = ?", p.getOrDefault("access-token", ""));
    }

    static long dataVersion() throws Exception {
        return num(one("SELECT value FROM gw_meta WHERE name = 'data_version'"), "value");
    }

    static void bumpVersion() throws Exception {
        exec("UPDATE gw_meta SET value = value + 1 WHERE name = 'data_version'");
    }

    static void transaction(Work work) throws Exception {
        db.setAutoCommit(false);
        try {
            work.run();
            db.commit();
        } catch (Exception e) {
            db.rollback();
            throw e;
        } finally {
            db.setAutoCommit(true);
        }
    }

    static PreparedStatement prepare(String sql, Object... args) throws Exception {
        PreparedStatement ps = db.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        return ps;
    }

    static List<Map<String, Object>> query(String sql, Object... args) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                rows.add(row);
            }
        }
        return rows;
    }

    static Map<String, Object> one(String sql, Object... args) throws Exception {
        List<Map<String, Object>> rows = query(sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    static int exec(String sql, Object... args) throws Exception {
        try (PreparedStatement ps = prepare(sql, args)) {
            return ps.executeUpdate();
        }
    }

    static long insert(String sql, Object... args) throws Exception {
        exec(sql, args);
        return num(one("SELECT last_insert_rowid() AS id"), "id");
    }

    static long num(Map<String, Object> row, String key) {
        return row.get(key) == null ? 0 : ((Number) row.get(key)).longValue();
    }

    // HTTP helpers

    static Map<String, String> form(String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) p.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
        return p;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String hash(String password) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(UTF_8)));
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        return o;
    }

    static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", false);
        o.addProperty("errorsList", message);
        return o;
    }

    static JsonObject errors(Map<String, String> errors) {
        JsonObject o = fail(String.join("\n", errors.values()));
        JsonArray list = new JsonArray();
        errors.forEach((field, message) -> {
            JsonObject e = new JsonObject(), data = new JsonObject();
            data.addProperty("fieldName", field);
            e.addProperty("message", message);
            e.add("data", data);
            list.add(e);
        });
        o.add("errors", list);
        return o;
    }

    static void json(HttpExchange ex, JsonObject o) throws Exception {
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(UTF_8), null);
    }

    static void send(HttpExchange ex, int code, String type, byte[] body, String fileName) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        if (fileName != null) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    static void log(String message) {
        System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message);
    }
}
