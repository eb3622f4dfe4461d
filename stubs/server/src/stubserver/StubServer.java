/*
 * Answers the app's ordering API over HTTP on the loopback address, and serves image and audio
 * files from data folders. service() routes requests by method and path segments, and they run one
 * at a time under the server's lock; replies are JSON, with errors as {errorCode, errorMessage}.
 * Stores, specials, promo codes, promotions and places are read once at construction. Menu
 * collection and level files go through readJson, which reparses a file whenever its modification
 * time changes. Accounts and orders live only in memory, seeded from the customers file. Accepted
 * orders feed later answers: past orders, used promo codes, first-order offers and remembered-card
 * stores.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Stand-in for the ordering server the app talks to (its "SubwayService" REST API, /Images and
 * /Audios). It binds to 127.0.0.1 only and answers from its data files (stubs/server/data: stores,
 * item collections, configuration, specials, promo codes, promotions, places, seed accounts, images) and the
 * app's bundled menu (src/main/assets/resource), keeping accounts and orders in memory.
 *
 * Start: {@code java -cp <classes> stubserver.StubServer 8080}, then point the app's server URLs at
 * http://127.0.0.1:8080. In tests: {@code StubServer.start(0)} and read the port from the result.
 */
public final class StubServer {
    private static final String SERVICE = "/SubwayService/";
    private static final double EARTH_MILES = 3958.8;

    private final Path dataDir;
    private final Path assetsDir;
    private final List<Map<String, Object>> stores;
    private final List<Map<String, Object>> collections;
    private final Map<String, Object> configuration;
    private final List<Map<String, Object>> specials;
    private final List<Map<String, Object>> promos;
    private final List<Map<String, Object>> promotions;
    private final List<Map<String, Object>> places;

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> guestKeys = new HashMap<>();
    private final Map<String, Map<String, Object>> ordersByKey = new LinkedHashMap<>();
    private final Map<String, String> priceLogs = new HashMap<>();
    private final List<Map<String, Object>> notifyRequests = new ArrayList<>();
    private final List<String> passwordResets = new ArrayList<>();
    private final Map<Path, Object[]> fileCache = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int orderCount;

    /** One registered customer. */
    private static final class Account {
        String email;
        String password;
        String encryptionKey;
        Map<String, Object> profile = new LinkedHashMap<>();
        List<String> favoriteStores = new ArrayList<>();
        List<Object> favoriteItems = new ArrayList<>();
    }

    /** A status, content type and body to send. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    StubServer(Path dataDir, Path assetsDir) throws IOException {
        this.dataDir = dataDir;
        this.assetsDir = assetsDir;
        stores = list(readJson(dataDir.resolve("stores.json")));
        collections = list(readJson(dataDir.resolve("collections.json")));
        configuration = Json.obj(readJson(dataDir.resolve("configuration.json")));
        specials = list(readJson(dataDir.resolve("specials.json")));
        promos = list(readJson(dataDir.resolve("promos.json")));
        promotions = list(readJson(dataDir.resolve("promotions.json")));
        places = list(readJson(dataDir.resolve("places.json")));
        for (Object o : list(readJson(dataDir.resolve("customers.json")))) {
            Map<String, Object> c = Json.obj(o);
            Account a = new Account();
            a.email = Json.str(c, "email");
            a.password = Json.str(c, "password");
            a.encryptionKey = newKey();
            Map<String, Object> profile = Json.obj(c.get("profile"));
            if (profile != null) {
                a.profile.putAll(profile);
            }
            a.profile.put("customerEmail", a.email);
            accounts.put(a.email.toLowerCase(Locale.US), a);
            // orders the customer placed before: past orders, as AddOrder keeps them
            for (Map<String, Object> order : list(c.get("orders"))) {
                Map<String, Object> record = Json.obj(Json.copy(order));
                record.put("customer", a.email);
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("statusCode", 0);
                reply.put("message", "");
                reply.put("orderId", Json.str(order, "confirmationNumber"));
                record.put("reply", reply);
                ordersByKey.put(Json.str(order, "key"), record);
            }
        }
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the data of the project it runs in. */
    public static HttpServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("stubserver.data", "stubs/server/data")),
                Paths.get(System.getProperty("stubserver.assets", "src/main/assets/resource")));
    }

    public static HttpServer start(int port, Path dataDir, Path assetsDir) throws IOException {
        final StubServer stub = new StubServer(dataDir, assetsDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = start(port);
        System.out.println("Ordering server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String method = ex.getRequestMethod().toUpperCase(Locale.US);
            if (path.startsWith(SERVICE)) {
                synchronized (this) {
                    reply = service(method, path.substring(SERVICE.length()), (query == null) ? "" : query, body, ex);
                }
            } else if (path.startsWith("/Images/") || path.startsWith("/Photos/")) {
                reply = file("images", path.substring(path.indexOf('/', 1) + 1));
            } else if (path.startsWith("/Audios/")) {
                reply = file("audios", path.substring("/Audios/".length()));
            } else if (path.equals("/") || path.isEmpty()) {
                reply = new Reply(200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else {
                reply = error(404, "Unknown request " + path);
            }
        } catch (IllegalArgumentException e) {
            reply = error(400, "The request could not be read: " + e.getMessage());
        } catch (Exception e) {
            reply = error(500, "Server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, (reply.body.length == 0) ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(Object value) {
        return json(200, value);
    }

    /** The error shape the app reads: {"errorCode": "<number>", "errorMessage": "..."}. */
    private static Reply error(int status, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errorCode", String.valueOf(status));
        m.put("errorMessage", message);
        return json(status, m);
    }

    private Reply file(String folder, String name) throws IOException {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            return error(404, "No such file");
        }
        Path dir = dataDir.resolve(folder);
        Path p = dir.resolve(name);
        if (!Files.isRegularFile(p)) {
            // high-density devices ask for "name@2x.png"; the plain picture serves them too
            p = dir.resolve(name.replace("@2x.", "."));
        }
        if (!Files.isRegularFile(p)) {
            return error(404, "No such file: " + name);
        }
        String lower = p.getFileName().toString().toLowerCase(Locale.US);
        String type = lower.endsWith(".png") ? "image/png"
                : (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) ? "image/jpeg"
                : lower.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(p));
    }

    // ---------------------------------------------------------------- routing

    private Reply service(String method, String path, String query, String body, HttpExchange ex) throws IOException {
        String[] s = path.split("/", -1);
        int n = s.length;
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        if (n == 1 && get && s[0].equals("Configuration")) {
            return configuration();
        }
        if (n == 2 && get && s[0].equals("Stores")) {
            return storeByKey(s[1], queryFlag(query, "itemExceptions"));
        }
        if (n == 9 && get && s[0].equals("NearbyStoresByGPS") && s[1].equals("Distance") && s[3].equals("LAT")
                && s[5].equals("LNG") && s[7].equals("MaxReturns")) {
            return nearbyStores(s[2], s[4], s[6], s[8], queryFlag(query, "itemExceptions"));
        }
        if (n == 2 && get && s[0].equals("StoreItemCollection")) {
            return itemCollection(s[1]);
        }
        if (n == 3 && get && s[0].equals("StoreItemCollection") && s[2].equals("Specials")) {
            return specials(s[1], ex.getRequestHeaders().getFirst("customer"));
        }
        if (n == 1 && post && s[0].equals("SICLevels")) {
            return sicLevels(body);
        }
        if (n == 6 && get && s[0].equals("NotifyByEmail") && s[2].equals("Store") && s[4].equals("Event")) {
            return notifyByEmail(s[1], s[3], s[5]);
        }
        if (n == 1 && post && s[0].equals("NotifyRequest")) {
            return notifyRequest(body);
        }
        if (n == 1 && post && s[0].equals("GetAddressGeocode")) {
            return geocode(body);
        }
        if (n == 2 && post && s[0].equals("PriceOrderLogs")) {
            return priceOrderLog(s[1], body);
        }
        if (n == 1 && get && s[0].equals("GetEncryptionKey")) {
            return encryptionKey(ex);
        }
        if (n == 2 && s[0].equals("Profile") && s[1].equals("FavoriteStores")) {
            return get ? favoriteStores(ex) : post ? saveFavoriteStores(ex, body) : notAllowed(method);
        }
        if (n == 2 && s[0].equals("Profile") && s[1].equals("FavoriteItems")) {
            return get ? favoriteItems(ex) : post ? saveFavoriteItems(ex, body) : notAllowed(method);
        }
        if (s[0].equals("Customer")) {
            if (n == 2 && get && s[1].equals("CheckCredentials")) {
                return checkCredentials(ex);
            }
            if (n == 3 && get && s[1].equals("Profile") && s[2].equals("PastOrders")) {
                return pastOrders(ex);
            }
            if (n == 3) {
                String email = s[1];
                switch (s[2]) {
                    case "GetSalesTax": return post ? salesTax(email, body) : notAllowed(method);
                    case "AddOrder":
                        // the app reads "statusCode" from any reply here, so even a broken request gets one
                        try {
                            return post ? addOrder(email, body) : notAllowed(method);
                        } catch (IllegalArgumentException | ClassCastException e) {
                            return orderAnswer(3, "General Exception: Order has invalid format");
                        }
                    case "CheckAvailability": return get ? availability(email) : notAllowed(method);
                    case "Profile": return post ? register(email, body) : method.equals("PUT") ? updateProfile(ex, email, body) : notAllowed(method);
                    case "ChangePassword": return post ? changePassword(ex, email, body) : notAllowed(method);
                    case "ResetPassword": return get ? resetPassword(email) : notAllowed(method);
                    default: break;
                }
            }
        }
        return error(404, "Unknown request " + method + " " + path);
    }

    private static Reply notAllowed(String method) {
        return error(405, "Method " + method + " is not supported here");
    }

    private static boolean queryFlag(String query, String name) {
        for (String part : query.split("&")) {
            if (part.equalsIgnoreCase(name + "=true")) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- stores and menus

    private Reply configuration() throws IOException {
        Map<String, Object> config = Json.obj(Json.copy(configuration));
        List<Object> sics = new ArrayList<>();
        for (Map<String, Object> c : collections) {
            Map<String, Object> sic = baseCollection(c);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("key", Json.str(c, "key"));
            entry.put("modificationTime", Json.str(sic, "modificationTime"));
            sics.add(entry);
        }
        config.put("storeItemCollections", sics);
        return ok(config);
    }

    /** The entry of the list whose field holds the value (case ignored), else null. */
    private static Map<String, Object> find(List<Map<String, Object>> list, String field, String value) {
        for (Map<String, Object> entry : list) {
            if (Json.str(entry, field).equalsIgnoreCase(value)) {
                return entry;
            }
        }
        return null;
    }

    /** A store as the app reads it; item exceptions only when asked for. */
    private static Map<String, Object> storeJson(Map<String, Object> store, boolean itemExceptions) {
        Map<String, Object> copy = Json.obj(Json.copy(store));
        if (!itemExceptions) {
            copy.remove("itemExceptions");
        }
        return copy;
    }

    private Reply storeByKey(String key, boolean itemExceptions) {
        Map<String, Object> store = find(stores, "key", key);
        if (store == null) {
            return error(404, "Store #" + key + " could not be found.");
        }
        return ok(storeJson(store, itemExceptions));
    }

    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_MILES * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Stores within the distance (miles) of the position, nearest first; MaxReturns 0 = all. */
    private Reply nearbyStores(String distance, String lat, String lng, String max, boolean itemExceptions) {
        final double d;
        final double la;
        final double lo;
        final int limit;
        try {
            d = Double.parseDouble(distance);
            la = Double.parseDouble(lat);
            lo = Double.parseDouble(lng);
            limit = Integer.parseInt(max);
        } catch (NumberFormatException e) {
            return error(400, "Distance, position and count must be numbers.");
        }
        List<Object[]> found = new ArrayList<>();
        for (Map<String, Object> store : stores) {
            double miles = miles(la, lo, Json.num(store, "latitude", 0), Json.num(store, "longitude", 0));
            if (miles <= d) {
                found.add(new Object[] { miles, store });
            }
        }
        found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        List<Object> result = new ArrayList<>();
        boolean anyOnline = false;
        for (Object[] f : found) {
            if (limit > 0 && result.size() >= limit) {
                break;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> store = (Map<String, Object>) f[1];
            anyOnline |= Json.bool(store, "onlineOrders", false);
            result.add(storeJson(store, itemExceptions));
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("stores", result);
        reply.put("notificationMessage", anyOnline ? ""
                : "No store near this location takes orders from the app yet. Leave your email and we will tell you when one does.");
        return ok(reply);
    }

    /** The bundled menu file a collection is built from (parsed, cached until the file changes). */
    private Map<String, Object> baseCollection(Map<String, Object> collection) throws IOException {
        Map<String, Object> sic = Json.obj(readJson(assetsDir.resolve(Json.str(collection, "source"))));
        if (sic == null) {
            throw new IOException("Not a collection: " + Json.str(collection, "source"));
        }
        return sic;
    }

    /** The store's menu: the bundled collection under this key, prices times its price factor. */
    private Reply itemCollection(String key) throws IOException {
        Map<String, Object> collection = find(collections, "key", key);
        if (collection == null) {
            return error(404, "Store item collection " + key + " does not exist.");
        }
        Map<String, Object> sic = Json.obj(Json.copy(baseCollection(collection)));
        sic.put("key", Json.str(collection, "key"));
        if (collection.containsKey("name")) {
            sic.put("name", Json.str(collection, "name"));
        }
        scalePrices(sic, Json.num(collection, "priceFactor", 1.0));
        return ok(sic);
    }

    /** Multiplies every number named price*, *Price (price, price6, comboPrice, ...) by factor. */
    @SuppressWarnings("unchecked")
    static void scalePrices(Object node, double factor) {
        if (node instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                String k = e.getKey();
                if (e.getValue() instanceof Number && (k.startsWith("price") || k.endsWith("Price"))) {
                    e.setValue(round2(((Number) e.getValue()).doubleValue() * factor));
                } else {
                    scalePrices(e.getValue(), factor);
                }
            }
        } else if (node instanceof List) {
            for (Object o : (List<Object>) node) {
                scalePrices(o, factor);
            }
        }
    }

    private Path levelFile(String key) {
        if (key.isEmpty() || key.contains("/") || key.contains("\\") || key.startsWith(".")) {
            return null;
        }
        Path p = assetsDir.resolve(key + ".json");
        return Files.isRegularFile(p) ? p : null;
    }

    /** Multi-level menus: one reply per asked level, in order ("all", "noChange" or "error"). */
    private Reply sicLevels(String body) throws IOException {
        List<Object> asked = Json.arr(Json.parse(body));
        if (asked == null) {
            return error(400, "SICLevels expects an array of levels.");
        }
        List<Object> reply = new ArrayList<>();
        for (Object o : asked) {
            Map<String, Object> req = Json.obj(o);
            String key = Json.str(req, "key");
            Path file = levelFile(key);
            Map<String, Object> entry;
            if (file == null) {
                entry = new LinkedHashMap<>();
                entry.put("key", key);
                entry.put("status", "error");
                entry.put("errorCode", "0001");
                entry.put("errorMessage", "Invalid SICLevel key");
            } else {
                Map<String, Object> level = Json.obj(readJson(file));
                Date have = parseDate(Json.str(req, "modificationTime"));
                Date now = parseDate(Json.str(level, "modificationTime"));
                if (have != null && now != null && have.getTime() == now.getTime()) {
                    entry = new LinkedHashMap<>();
                    entry.put("key", key);
                    entry.put("status", "noChange");
                    entry.put("name", Json.str(level, "name"));
                    entry.put("modificationTime", Json.str(level, "modificationTime"));
                } else {
                    entry = Json.obj(Json.copy(level));
                    entry.put("key", key);
                    entry.put("status", "all");
                }
            }
            reply.add(entry);
        }
        return ok(reply);
    }

    /** Specials of a collection (or a joined level list) that run today. */
    private Reply specials(String key, String customerEmail) throws IOException {
        Set<String> keys = new LinkedHashSet<>();
        // the menu's own specials first, then the server's
        List<Map<String, Object>> all = new ArrayList<>();
        for (String part : key.split(",")) {
            String k = part.trim();
            Map<String, Object> collection = find(collections, "key", k);
            Path level = levelFile(k);
            if (collection == null && level == null) {
                return error(404, "Store item collection " + key + " does not exist.");
            }
            keys.add(k.toLowerCase(Locale.US));
            all.addAll(list((collection != null) ? baseCollection(collection).get("specials") : Json.obj(readJson(level)).get("specials")));
        }
        all.addAll(specials);
        Set<String> usedCodes = usedPromoCodes(customerEmail);
        String today = LocalDate.now().toString();
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> special : all) {
            List<Object> only = Json.arr(special.get("collections"));
            boolean matches = (only == null);
            if (only != null) {
                for (Object o : only) {
                    matches |= keys.contains(String.valueOf(o).toLowerCase(Locale.US));
                }
            }
            String start = day(Json.str(special, "startDate"));
            String end = day(Json.str(special, "expirationDate").isEmpty() ? Json.str(special, "endDate") : Json.str(special, "expirationDate"));
            if (!matches || (!start.isEmpty() && start.compareTo(today) > 0) || (!end.isEmpty() && end.compareTo(today) < 0)) {
                continue;
            }
            Map<String, Object> copy = Json.obj(Json.copy(special));
            copy.remove("collections");
            String code = Json.str(special, "promoCode").trim().toUpperCase(Locale.US);
            copy.put("redeemState", (!code.isEmpty() && usedCodes.contains(code)) ? "used" : "");
            result.add(copy);
        }
        return ok(result);
    }

    /** The "yyyy-MM-dd" part of a date text. */
    private static String day(String date) {
        return (date.length() > 10) ? date.substring(0, 10) : date;
    }

    // ---------------------------------------------------------------- notify and geocoding

    static boolean isEmail(String email) {
        return email != null && email.matches("[^@\\s/]+@[^@\\s/]+\\.[A-Za-z]{2,}");
    }

    private Reply notifyByEmail(String email, String storeKey, String event) {
        if (!isEmail(email)) {
            return error(400, "Please enter a valid email address.");
        }
        if (find(stores, "key", storeKey) == null) {
            return error(404, "Store #" + storeKey + " could not be found.");
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("email", email);
        r.put("store", storeKey);
        r.put("eventCode", event);
        r.put("time", formatDate(new Date()));
        notifyRequests.add(r);
        return ok(status("Saved"));
    }

    private Reply notifyRequest(String body) {
        Map<String, Object> req = Json.obj(Json.parse(body));
        if (req == null || !isEmail(Json.str(req, "email"))) {
            return error(400, "Please enter a valid email address.");
        }
        Map<String, Object> r = Json.obj(Json.copy(req));
        r.put("time", formatDate(new Date()));
        notifyRequests.add(r);
        return ok(status("Saved"));
    }

    private static Map<String, Object> status(String status) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        return m;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.US).split("[^a-z0-9]+")) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        return words;
    }

    public static String formattedAddress(Map<String, Object> p) {
        String street = (Json.str(p, "number") + " " + Json.str(p, "street")).trim();
        return (street.isEmpty() ? "" : street + ", ") + Json.str(p, "city") + ", " + Json.str(p, "state") + " "
                + Json.str(p, "zip") + ", " + Json.str(p, "countryName");
    }

    private static Map<String, Object> component(String longName, String shortName, String type) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("long_name", longName);
        c.put("short_name", shortName);
        List<Object> types = new ArrayList<>();
        // Each component gets this single type; Google's geocoder also adds "political" to
        // components such as locality, administrative_area_level_1 and country.
        types.add(type);
        c.put("types", types);
        return c;
    }

    /** A place in the shape of a Google geocoder result. */
    private static Map<String, Object> geocodeResult(Map<String, Object> p) {
        List<Object> comps = new ArrayList<>();
        if (!Json.str(p, "number").isEmpty()) {
            comps.add(component(Json.str(p, "number"), Json.str(p, "number"), "street_number"));
        }
        if (!Json.str(p, "street").isEmpty()) {
            comps.add(component(Json.str(p, "street"), Json.str(p, "street"), "route"));
        }
        comps.add(component(Json.str(p, "city"), Json.str(p, "city"), "locality"));
        comps.add(component(Json.str(p, "stateName"), Json.str(p, "state"), "administrative_area_level_1"));
        comps.add(component(Json.str(p, "countryName"), Json.str(p, "country"), "country"));
        comps.add(component(Json.str(p, "zip"), Json.str(p, "zip"), "postal_code"));
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("lat", Json.num(p, "lat", 0));
        location.put("lng", Json.num(p, "lng", 0));
        // Only location goes into geometry here; Google's geocoder results also give location_type
        // and viewport there.
        Map<String, Object> geometry = new LinkedHashMap<>();
        geometry.put("location", location);
        // Google's geocoder results also carry place_id and a result-level types list, which this
        // shape leaves out.
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("formatted_address", formattedAddress(p));
        r.put("geometry", geometry);
        r.put("address_components", comps);
        return r;
    }

    /**
     * The places of the data files, read afresh: the host's stand-in for the device's own geocoder
     * (PlaceGeocoder) answers from them as GetAddressGeocode does.
     */
    public static List<Map<String, Object>> places() throws IOException {
        Path file = Paths.get(System.getProperty("stubserver.data", "stubs/server/data"), "places.json");
        return list(Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
    }

    /**
     * Forward: the places whose address holds the most of the asked words (all of them for a
     * street address), the closest fit first; none when too few of the words are known.
     */
    public static List<Map<String, Object>> placesNamed(List<Map<String, Object>> places, String address) {
        List<String> asked = words(address);
        int best = 0;
        List<Map<String, Object>> bestPlaces = new ArrayList<>();
        for (Map<String, Object> p : places) {
            List<String> have = words(formattedAddress(p) + " " + Json.str(p, "stateName"));
            int score = 0;
            for (String w : asked) {
                if (have.contains(w)) {
                    score++;
                }
            }
            if (score > best) {
                best = score;
                bestPlaces.clear();
            }
            if (score == best && score > 0) {
                bestPlaces.add(p);
            }
        }
        // the closest fit first: the place with the fewest words the address did not name
        bestPlaces.sort((x, y) -> Integer.compare(words(formattedAddress(x)).size(), words(formattedAddress(y)).size()));
        // a house number or street the table does not have is no match
        return (best * 2 >= asked.size()) ? bestPlaces : new ArrayList<>();
    }

    /** Reverse: the place nearest the position, within 25 miles, or null. */
    public static Map<String, Object> placeNear(List<Map<String, Object>> places, double lat, double lng) {
        Map<String, Object> nearest = null;
        double nearestMiles = 25;
        for (Map<String, Object> p : places) {
            double m = miles(lat, lng, Json.num(p, "lat", 0), Json.num(p, "lng", 0));
            if (m <= nearestMiles) {
                nearestMiles = m;
                nearest = p;
            }
        }
        return nearest;
    }

    private Reply geocode(String body) {
        Map<String, Object> req = Json.obj(Json.parse(body));
        if (req == null) {
            return error(400, "GetAddressGeocode expects an object.");
        }
        List<Object> results = new ArrayList<>();
        if (req.containsKey("address")) {
            for (Map<String, Object> p : placesNamed(places, Json.str(req, "address"))) {
                results.add(geocodeResult(p));
            }
        } else {
            double lat = Json.num(req, "latitude", Double.NaN);
            double lng = Json.num(req, "longitude", Double.NaN);
            if (Double.isNaN(lat) || Double.isNaN(lng)) {
                return error(400, "GetAddressGeocode needs an address or a latitude and longitude.");
            }
            Map<String, Object> nearest = placeNear(places, lat, lng);
            if (nearest != null) {
                results.add(geocodeResult(nearest));
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        reply.put("results", results);
        return ok(reply);
    }

    // ---------------------------------------------------------------- orders

    static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    /** The order's subtotal from its own line prices (the order's totalPrice if it has none). */
    static double subtotal(Map<String, Object> order) {
        double sum = 0;
        List<Object> items = Json.arr(order.get("orderItems"));
        if (items != null) {
            for (Object item : items) {
                List<Object> lines = Json.arr(Json.obj(item).get("orderMenuItems"));
                if (lines != null) {
                    for (Object line : lines) {
                        Map<String, Object> omi = Json.obj(line);
                        double total = Json.num(omi, "totalPrice", Double.NaN);
                        sum += Double.isNaN(total) ? Json.num(omi, "itemPrice", 0) * Json.num(omi, "quantity", 1) : total;
                    }
                }
            }
        }
        return round2(sum > 0 ? sum : Json.num(order, "totalPrice", 0));
    }

    /** What a promo code applies to: the lines of the listed menu items, or the whole order. */
    static double linesTotal(Map<String, Object> order, List<Object> itemKeys) {
        if (itemKeys == null) {
            return subtotal(order);
        }
        double sum = 0;
        List<Object> items = Json.arr(order.get("orderItems"));
        for (Object item : (items == null) ? new ArrayList<>() : items) {
            List<Object> lines = Json.arr(Json.obj(item).get("orderMenuItems"));
            for (Object line : (lines == null) ? new ArrayList<>() : lines) {
                Map<String, Object> omi = Json.obj(line);
                if (itemKeys.contains(Json.str(omi, "key"))) {
                    sum += Json.num(omi, "totalPrice", 0);
                }
            }
        }
        return round2(sum);
    }

    /** The store an order names; the app's bundled "Default" store is known too. */
    private Map<String, Object> orderStore(String key) throws IOException {
        Map<String, Object> store = find(stores, "key", key);
        if (store == null && key.equals("Default")) {
            store = Json.obj(readJson(assetsDir.resolve("DefaultStore.txt")));
        }
        return store;
    }

    /** The coupons' answers, discount lines and total for an order of this subtotal. */
    private static final class Discounts {
        final List<Object> coupons = new ArrayList<>();
        final List<Object> items = new ArrayList<>();
        double total;
        boolean firstOrder;
    }

    private Discounts discounts(Map<String, Object> order, double subtotal, String email) {
        Discounts d = new Discounts();
        List<Object> codes = Json.arr(order.get("coupons"));
        if (codes == null) {
            return d;
        }
        boolean hasOrders = !ordersOf(email).isEmpty();
        for (Object c : codes) {
            String code = String.valueOf(c).trim();
            Map<String, Object> promo = find(promos, "code", code.trim());
            Map<String, Object> answer = new LinkedHashMap<>();
            double minimum = Json.num(promo, "minimumTotal", 0);
            double base = (promo == null) ? 0 : linesTotal(order, Json.arr(promo.get("itemKeys")));
            if (code.isEmpty()) {
                continue;
            } else if (promo == null) {
                answer.put("status", "invalid");
                answer.put("message", "The promo code " + code + " is not valid.");
            } else if (subtotal < minimum) {
                answer.put("status", "invalid");
                answer.put("message", String.format(Locale.US, "The promo code %s needs an order of at least $%.2f.", code, minimum));
            } else if (base <= 0) {
                answer.put("status", "invalid");
                answer.put("message", "The promo code " + code + " is for " + Json.str(promo, "description") + "; the order has none.");
            } else if (Json.bool(promo, "firstOrderOnly", false) && hasOrders) {
                answer.put("status", "invalid");
                answer.put("message", "The promo code " + code + " is for a first order only.");
            } else {
                double amount = promo.containsKey("percentOff")
                        ? round2(base * Json.num(promo, "percentOff", 0) / 100.0)
                        : Math.min(Json.num(promo, "amountOff", 0), base - d.total);
                d.total = round2(d.total + amount);
                d.firstOrder |= Json.bool(promo, "firstOrderOnly", false);
                Map<String, Object> line = new LinkedHashMap<>();
                line.put("desc", Json.str(promo, "description"));
                line.put("total", amount);
                d.items.add(line);
                answer.put("status", "accepted");
                answer.put("message", String.format(Locale.US, "%s: %s ($%.2f off).", code.toUpperCase(Locale.US), Json.str(promo, "description"), amount));
            }
            d.coupons.add(answer);
        }
        return d;
    }

    /** The promotions offered to an order: its store's, for items the order doesn't hold yet. */
    private List<Object> promotions(Map<String, Object> order) {
        List<Object> offered = new ArrayList<>();
        for (Map<String, Object> p : promotions) {
            List<Object> storeKeys = Json.arr(p.get("storeKeys"));
            List<Object> itemKeys = new ArrayList<>();
            for (Object m : Json.arr(p.get("menuItems"))) {
                itemKeys.add(Json.str(Json.obj(m), "menuItemKey"));
            }
            if (storeKeys != null && storeKeys.contains(Json.str(order, "store")) && linesTotal(order, itemKeys) == 0) {
                offered.add(p);
            }
        }
        return offered;
    }

    private static double tax(Map<String, Object> store, double subtotal, double discount) {
        double rate = Json.num(store, "salesTaxRate", 0);
        return round2(Math.max(0, subtotal - discount) * (Double.isNaN(rate) ? 0 : rate));
    }

    private static String orderEmail(Map<String, Object> order, String pathEmail) {
        String email = Json.str(Json.obj(order.get("settings")), "customerEmail");
        return (email.isEmpty() ? pathEmail : email).toLowerCase(Locale.US);
    }

    private Reply salesTax(String email, String body) throws IOException {
        Map<String, Object> order = Json.obj(Json.parse(body));
        if (order == null) {
            return error(400, "GetSalesTax expects an order.");
        }
        Map<String, Object> store = orderStore(Json.str(order, "store"));
        if (store == null) {
            return error(404, "Store #" + Json.str(order, "store") + " could not be found.");
        }
        double subtotal = subtotal(order);
        Discounts d = discounts(order, subtotal, orderEmail(order, email));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("salesTax", tax(store, subtotal, d.total));
        reply.put("discountTotal", d.total);
        reply.put("discountItems", d.items);
        reply.put("promotions", promotions(order));
        reply.put("coupons", d.coupons);
        return ok(reply);
    }

    private static Reply orderAnswer(int statusCode, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("statusCode", statusCode);
        m.put("message", message);
        m.put("orderId", "");
        return ok(m);
    }

    static boolean luhn(String number) {
        int sum = 0;
        boolean twice = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (twice) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            twice = !twice;
        }
        return number.length() >= 12 && sum % 10 == 0;
    }

    /**
     * Checks, stores and confirms an order. statusCode 0 = accepted (orderId = confirmation
     * number), 1 = card declined, 2 = credit cards not taken, 3 = rejected (message says why).
     * The same order key always gets the same answer.
     */
    private Reply addOrder(String pathEmail, String body) throws IOException {
        Map<String, Object> order = Json.obj(Json.parse(body));
        if (order == null || Json.str(order, "key").isEmpty()) {
            return orderAnswer(3, "General Exception: Order has invalid format");
        }
        Map<String, Object> done = ordersByKey.get(Json.str(order, "key"));
        if (done != null) {
            return ok(Json.obj(done.get("reply")));
        }
        String storeKey = Json.str(order, "store");
        Map<String, Object> store = find(stores, "key", storeKey);
        if (store == null) {
            return orderAnswer(3, "Please choose the store your order goes to.");
        }
        if (!Json.bool(store, "onlineOrders", false) || Json.bool(store, "disabled", false)) {
            return orderAnswer(3, Json.str(store, "name") + " does not take orders from the app at this time.");
        }
        List<Object> items = Json.arr(order.get("orderItems"));
        boolean hasLines = items != null && !items.isEmpty();
        if (items != null) {
            for (Object item : items) {
                List<Object> lines = Json.arr(Json.obj(item).get("orderMenuItems"));
                hasLines &= (lines != null && !lines.isEmpty());
            }
        }
        if (!hasLines) {
            return orderAnswer(3, "The order has no items.");
        }
        Map<String, Object> settings = Json.obj(order.get("settings"));
        if (settings == null || !isEmail(Json.str(settings, "customerEmail"))
                || Json.str(settings, "customerFirstName").trim().isEmpty()) {
            return orderAnswer(3, "Please enter your name and email address.");
        }
        double subtotal = subtotal(order);
        String email = orderEmail(order, pathEmail);
        Discounts d = discounts(order, subtotal, email);
        double salesTax = tax(store, subtotal, d.total);
        double grandTotal = Json.num(order, "grandTotal", 0);
        double expectedGrand = Json.num(order, "totalPrice", 0) - Json.num(order, "discountTotal", 0)
                + Json.num(order, "salesTax", 0) + Json.num(order, "deliveryCharge", 0) + Json.num(order, "tipTotal", 0);
        if (Math.abs(Json.num(order, "salesTax", 0) - salesTax) > 0.015 || Math.abs(Json.num(order, "discountTotal", 0) - d.total) > 0.015
                || Math.abs(grandTotal - expectedGrand) > 0.015) {
            return orderAnswer(3, String.format(Locale.US,
                    "The order totals do not match the store's (tax $%.2f, discount $%.2f). Please review your order.", salesTax, d.total));
        }
        String method = Json.str(settings, "paymentMethod");
        if (method.equals("Cash")) {
            double maxCash = Json.num(store, "maxCashOrder", 0);
            if (!Json.bool(store, "cashOrders", false)) {
                return orderAnswer(3, Json.str(store, "name") + " does not take cash orders.");
            }
            if (maxCash > 0 && grandTotal > maxCash) {
                return orderAnswer(3, String.format(Locale.US, "Cash orders are limited to $%.2f at this store.", maxCash));
            }
        } else if (method.equals("Credit Card")) {
            if (!Json.bool(store, "creditOrders", false)) {
                return orderAnswer(2, Json.str(store, "name") + " does not take credit cards from the app.");
            }
            String card = Json.str(settings, "paymentCardNumber").replaceAll("[\\s-]", "");
            boolean saved = card.contains("*") && hasSavedCard(email, storeKey);
            int month = (int) Json.num(settings, "paymentExpMonth", 0);
            int year = (int) Json.num(settings, "paymentExpYear", 0);
            if (year < 100) {
                year += 2000;
            }
            LocalDate now = LocalDate.now();
            boolean expired = year < now.getYear() || (year == now.getYear() && month < now.getMonthValue()) || month < 1 || month > 12;
            if (!(saved || (card.matches("[0-9]+") && luhn(card))) || expired) {
                return orderAnswer(1, "Your card was declined.");
            }
        } else if (method.equals("AccountReceivable")) {
            if (!Json.bool(store, "accountReceivableAccepted", false)
                    || !hasStoreAccount(email, "accountReceivable", "aRNumber", storeKey, Json.str(settings, "accountNumber"))) {
                return orderAnswer(3, "This store does not take account orders for this account.");
            }
        } else if (method.equals("Payroll")) {
            if (!Json.bool(store, "payrollDeductionAccepted", false)
                    || !hasStoreAccount(email, "payrollDeduction", "employeeID", storeKey, Json.str(settings, "payrollId"))) {
                return orderAnswer(3, "This store does not take payroll deduction for this employee.");
            }
        } else {
            return orderAnswer(3, "Please choose how you will pay.");
        }
        orderCount++;
        String confirmation = String.format(Locale.US, "%s-%05d", storeKey, orderCount);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("statusCode", 0);
        reply.put("message", "");
        reply.put("orderId", confirmation);
        if (d.firstOrder) {
            reply.put("receivedFirstOrderDiscount", true);
        }
        Map<String, Object> record = Json.obj(Json.copy(order));
        record.put("confirmationNumber", confirmation);
        record.put("customer", email);
        record.put("reply", reply);
        ordersByKey.put(Json.str(order, "key"), record);
        return ok(reply);
    }

    /** Whether the customer holds this account number at the store (profile list "accountReceivable" or "payrollDeduction"). */
    private boolean hasStoreAccount(String email, String list, String field, String storeKey, String number) {
        Account a = account(email);
        List<Object> entries = (a == null) ? null : Json.arr(a.profile.get(list));
        for (Object e : (entries == null) ? new ArrayList<>() : entries) {
            Map<String, Object> entry = Json.obj(e);
            if (Json.str(entry, "storeKey").equals(storeKey) && !number.trim().isEmpty() && Json.str(entry, field).equalsIgnoreCase(number.trim())) {
                return true;
            }
        }
        return false;
    }

    private List<Map<String, Object>> ordersOf(String email) {
        List<Map<String, Object>> orders = new ArrayList<>();
        for (Map<String, Object> o : ordersByKey.values()) {
            if (Json.str(o, "customer").equalsIgnoreCase(email)) {
                orders.add(o);
            }
        }
        return orders;
    }

    private Set<String> usedPromoCodes(String email) {
        Set<String> used = new LinkedHashSet<>();
        if (email != null && !email.isEmpty()) {
            for (Map<String, Object> o : ordersOf(email)) {
                List<Object> coupons = Json.arr(o.get("coupons"));
                if (coupons != null) {
                    for (Object c : coupons) {
                        used.add(String.valueOf(c).trim().toUpperCase(Locale.US));
                    }
                }
            }
        }
        return used;
    }

    /** Stores where the customer paid by a card they asked to remember. */
    private List<Object> cardStores(String email) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map<String, Object> o : ordersOf(email)) {
            Map<String, Object> s = Json.obj(o.get("settings"));
            if (Json.str(s, "paymentMethod").equals("Credit Card") && Json.bool(s, "paymentRememberCard", false)) {
                keys.add(Json.str(o, "store"));
            }
        }
        return new ArrayList<>(keys);
    }

    private boolean hasSavedCard(String email, String storeKey) {
        return cardStores(email).contains(storeKey);
    }

    private Reply priceOrderLog(String confirmation, String body) {
        for (Map<String, Object> o : ordersByKey.values()) {
            if (Json.str(o, "confirmationNumber").equals(confirmation)) {
                priceLogs.put(confirmation, body);
                return ok(status("Received"));
            }
        }
        return error(404, "No order has confirmation number " + confirmation + ".");
    }

    // ---------------------------------------------------------------- customers

    private String newKey() {
        byte[] key = new byte[16];
        random.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    private Account account(String email) {
        return (email == null) ? null : accounts.get(email.trim().toLowerCase(Locale.US));
    }

    /** The customer of a "BasicAuthentication: email/password" header, or null. */
    private Account signedIn(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("BasicAuthentication");
        if (auth == null) {
            return null;
        }
        int slash = auth.indexOf('/');
        if (slash < 0) {
            return null;
        }
        Account a = account(auth.substring(0, slash));
        return (a != null && a.password.equals(auth.substring(slash + 1))) ? a : null;
    }

    private static Reply signInNeeded() {
        return error(401, "The email address or password is not correct.");
    }

    private static final String[] PROFILE_BOOLEANS = { "customerEmailSubscribe", "customerTextMessageAllowed",
        "isForDelivery", "paymentRememberCard", "autoScroll", "autoHelp", "sounds", "bump", "disableSicWarning" };
    private static final String[] PROFILE_STRINGS = { "customerFirstName", "customerLastName", "customerPhone",
        "deliveryStreet", "deliveryApt", "deliveryCity", "deliveryState", "deliveryZip", "deliveryInstructions",
        "shippingMethod", "dropOffLocationKey", "paymentStreetAddress", "paymentCity", "paymentState",
        "paymentBillingCode", "paymentMethod", "paymentCardType", "flags", "store" };

    /** Keeps the profile fields the app uploads (never the password). */
    private static void mergeProfile(Account a, Map<String, Object> in) {
        for (Map.Entry<String, Object> e : in.entrySet()) {
            if (!e.getKey().equals("customerPassword") && !e.getKey().equals("customerEmail")) {
                a.profile.put(e.getKey(), e.getValue());
            }
        }
        String card = Json.str(in, "paymentCardNumber").replaceAll("[\\s-]", "");
        if (!card.isEmpty() && !card.contains("*")) {
            a.profile.put("paymentCardNumber", mask(card));
        }
    }

    static String mask(String card) {
        if (card.length() <= 4) {
            return card;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < card.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(card.substring(card.length() - 4)).toString();
    }

    /** The signed-in profile as the app reads it. */
    private Map<String, Object> profileOut(Account a) {
        Map<String, Object> p = a.profile;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("encryptionKey", a.encryptionKey);
        out.put("customerEmail", a.email);
        for (String k : PROFILE_STRINGS) {
            out.put(k, Json.str(p, k));
        }
        for (String k : PROFILE_BOOLEANS) {
            boolean fallback = k.equals("autoScroll") || k.equals("autoHelp") || k.equals("sounds") || k.equals("bump");
            out.put(k, Json.bool(p, k, fallback));
        }
        out.put("paymentCardNumber", Json.str(p, "paymentCardNumber"));
        out.put("dropOffTime", (long) Json.num(p, "dropOffTime", -1));
        out.put("paymentExpMonth", (long) Json.num(p, "paymentExpMonth", 0));
        out.put("paymentExpYear", (long) Json.num(p, "paymentExpYear", 0));
        out.put("storeSourceForNewOrder", (long) Json.num(p, "storeSourceForNewOrder", 1));
        boolean firstOrderDiscount = false;
        for (Map<String, Object> o : ordersOf(a.email)) {
            firstOrderDiscount |= Json.bool(Json.obj(o.get("reply")), "receivedFirstOrderDiscount", false);
        }
        // the customer's store accounts are the server's own (its data), not the app's to set
        List<Object> receivable = Json.arr(p.get("accountReceivable"));
        List<Object> payroll = Json.arr(p.get("payrollDeduction"));
        out.put("accountReceivable", (receivable == null) ? new ArrayList<>() : receivable);
        out.put("payrollDeduction", (payroll == null) ? new ArrayList<>() : payroll);
        out.put("paymentCardStoreKeys", cardStores(a.email));
        out.put("receivedFirstOrderDiscount", firstOrderDiscount);
        return out;
    }

    private Reply checkCredentials(HttpExchange ex) {
        Account a = signedIn(ex);
        return (a == null) ? signInNeeded() : ok(profileOut(a));
    }

    private Reply availability(String email) {
        if (!isEmail(email)) {
            return error(400, "Please enter a valid email address.");
        }
        return ok(status(account(email) == null ? "Available" : "Registered"));
    }

    private Reply register(String email, String body) {
        Map<String, Object> in = Json.obj(Json.parse(body));
        if (in == null || !isEmail(email)) {
            return error(400, "Please enter a valid email address.");
        }
        if (account(email) != null) {
            return error(409, "An account already exists for " + email + ".");
        }
        String password = Json.str(in, "customerPassword");
        if (password.length() < 4 || password.contains("/")) {
            return error(400, "The password needs at least 4 characters and no '/'.");
        }
        Account a = new Account();
        a.email = email.trim();
        a.password = password;
        a.encryptionKey = newKey();
        mergeProfile(a, in);
        accounts.put(a.email.toLowerCase(Locale.US), a);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("encryptionKey", a.encryptionKey);
        reply.put("password", a.password);
        return ok(reply);
    }

    private Reply updateProfile(HttpExchange ex, String email, String body) {
        Account a = signedIn(ex);
        if (a == null || !a.email.equalsIgnoreCase(email)) {
            return signInNeeded();
        }
        Map<String, Object> in = Json.obj(Json.parse(body));
        if (in == null) {
            return error(400, "Profile expects an object.");
        }
        mergeProfile(a, in);
        return ok(status("Updated"));
    }

    private Reply changePassword(HttpExchange ex, String email, String body) {
        Account a = signedIn(ex);
        if (a == null || !a.email.equalsIgnoreCase(email)) {
            return signInNeeded();
        }
        Map<String, Object> in = Json.obj(Json.parse(body));
        if (in == null || !Json.str(in, "oldPassword").equals(a.password)) {
            return error(401, "The current password is not correct.");
        }
        String newPassword = Json.str(in, "newPassword");
        if (newPassword.length() < 4 || newPassword.contains("/")) {
            return error(400, "The password needs at least 4 characters and no '/'.");
        }
        a.password = newPassword;
        return ok(status("Changed"));
    }

    private Reply resetPassword(String email) {
        Account a = account(email);
        if (a == null) {
            return error(404, "No account exists for " + email + ".");
        }
        passwordResets.add(a.email);
        return ok(status("Sent"));
    }

    /** The payment-field key: the customer's, or for a guest one per app installation. */
    private Reply encryptionKey(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("BasicAuthentication");
        Account a = signedIn(ex);
        String key;
        if (a != null) {
            key = a.encryptionKey;
        } else if (auth == null || auth.equals("/")) {
            String device = ex.getRequestHeaders().getFirst("appInstanceId");
            key = guestKeys.computeIfAbsent((device == null) ? "" : device, d -> newKey());
        } else {
            return signInNeeded();
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("encryptionKey", key);
        return ok(reply);
    }

    private Map<String, Object> storeList(List<String> keys) {
        List<Object> list = new ArrayList<>();
        for (String k : keys) {
            Map<String, Object> store = find(stores, "key", k);
            if (store != null) {
                list.add(storeJson(store, false));
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("stores", list);
        return reply;
    }

    private Reply favoriteStores(HttpExchange ex) {
        Account a = signedIn(ex);
        return (a == null) ? signInNeeded() : ok(storeList(a.favoriteStores));
    }

    private Reply saveFavoriteStores(HttpExchange ex, String body) {
        Account a = signedIn(ex);
        if (a == null) {
            return signInNeeded();
        }
        List<Object> keys = Json.arr(Json.parse(body));
        if (keys == null) {
            return error(400, "FavoriteStores expects an array of store keys.");
        }
        Set<String> known = new LinkedHashSet<>();
        for (Object k : keys) {
            Map<String, Object> store = find(stores, "key", String.valueOf(k));
            if (store != null) {
                known.add(Json.str(store, "key"));
            }
        }
        a.favoriteStores = new ArrayList<>(known);
        return ok(storeList(a.favoriteStores));
    }

    private Reply favoriteItems(HttpExchange ex) {
        Account a = signedIn(ex);
        return (a == null) ? signInNeeded() : ok(a.favoriteItems);
    }

    private Reply saveFavoriteItems(HttpExchange ex, String body) {
        Account a = signedIn(ex);
        if (a == null) {
            return signInNeeded();
        }
        List<Object> items = Json.arr(Json.parse(body));
        if (items == null) {
            return error(400, "FavoriteItems expects an array of items.");
        }
        for (Object item : items) {
            if (Json.obj(item) == null || Json.arr(Json.obj(item).get("orderMenuItems")) == null) {
                return error(400, "Each favorite item needs its orderMenuItems.");
            }
        }
        a.favoriteItems = items;
        Map<String, Object> reply = status("Saved");
        reply.put("count", (long) items.size());
        return ok(reply);
    }

    /** The customer's accepted orders, newest first, in the shape the app reads back. */
    private Reply pastOrders(HttpExchange ex) {
        Account a = signedIn(ex);
        if (a == null) {
            return signInNeeded();
        }
        List<Map<String, Object>> orders = ordersOf(a.email);
        Collections.reverse(orders);
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> o : orders) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("key", Json.str(o, "key"));
            p.put("confirmationNumber", Json.str(o, "confirmationNumber"));
            p.put("store", Json.str(o, "store"));
            p.put("startTime", Json.str(o, "startTime"));
            p.put("submitTime", Json.str(o, "submitTime"));
            p.put("completeTime", Json.str(o, "completeTime"));
            p.put("totalPrice", Json.num(o, "totalPrice", 0));
            p.put("totalDiscount", Json.num(o, "discountTotal", 0));
            p.put("grandTotal", Json.num(o, "grandTotal", 0));
            p.put("totalCalories", (long) Json.num(o, "totalCalories", 0));
            p.put("coupons", (o.get("coupons") == null) ? new ArrayList<>() : o.get("coupons"));
            p.put("orderItems", o.get("orderItems"));
            result.add(p);
        }
        return ok(result);
    }

    // ---------------------------------------------------------------- files and dates

    /** A JSON data file, parsed once and again whenever it changes. */
    private Object readJson(Path file) throws IOException {
        synchronized (fileCache) {
            long modified = Files.getLastModifiedTime(file).toMillis();
            Object[] cached = fileCache.get(file);
            if (cached == null || (Long) cached[0] != modified) {
                cached = new Object[] { modified, Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)) };
                fileCache.put(file, cached);
            }
            return cached[1];
        }
    }

    private static List<Map<String, Object>> list(Object value) {
        List<Map<String, Object>> list = new ArrayList<>();
        List<Object> arr = Json.arr(value);
        if (arr != null) {
            for (Object o : arr) {
                list.add(Json.obj(o));
            }
        }
        return list;
    }

    static String formatDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /** The date forms the app writes and reads; null when it is none of them. */
    static Date parseDate(String text) {
        String[] forms = { "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss" };
        for (String form : forms) {
            SimpleDateFormat f = new SimpleDateFormat(form, Locale.US);
            f.setLenient(false);
            if (form.endsWith("'Z'")) {
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            try {
                return f.parse(text);
            } catch (ParseException e) {
                // next form
            }
        }
        return null;
    }
}
