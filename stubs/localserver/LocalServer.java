// Local stand-in for the app's theme store, file, IP-lookup, banner and trends servers (not reachable here); run by the start and the tests.
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import localserver.Catalog.Entry;
import localserver.Catalog.Item;
import localserver.Catalog.Kind;

/**
 * Routes by path only. API paths may carry any of the app's base paths (/javaapi/app/v1/, /javaapi/cmm/v1/,
 * /v1/api/mobileUser/) or none. Every API call but "create" needs a "mobileuseruuid" header holding a uuid
 * this server issued; otherwise it answers 401.
 */
public final class LocalServer {

    /** A report sent through flag/report, with its fields decoded. */
    public record Report(String user, String itemType, String itemId, String reason, String notes) {
    }

    /** What the IP lookup answers for an address. */
    public record Location(String country, String city, String state, double latitude, double longitude) {
    }

    static final int PAGE_SIZE = 4;
    private static final String[] API_BASES = {"/javaapi/app/v1/", "/javaapi/cmm/v1/", "/v1/api/mobileUser/"};
    private static final String JSON = "application/json; charset=utf-8";

    private final HttpServer http;
    private final ExecutorService pool;
    private final Catalog data = new Catalog();
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final Set<String> liked = new HashSet<>();
    private final List<Report> reports = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, Location> locations = new HashMap<>();
    private final Location defaultLocation = new Location("US", "Mountain View", "California", 37.3861, -122.0839);

    private LocalServer(HttpServer http) {
        this.http = http;
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
    }

    /** Starts on 127.0.0.1 at the port (0 = any free port). */
    public static LocalServer start(int port) throws IOException {
        LocalServer server = new LocalServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        server.http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public synchronized List<Report> reports() {
        return List.copyOf(reports);
    }

    /** Users by issued uuid, with the fields they sent (decoded; the first createUser field, "key", as sent). */
    public synchronized Map<String, Map<String, String>> users() {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        users.forEach((k, v) -> copy.put(k, Map.copyOf(v)));
        return copy;
    }

    /** Requests served so far, as "METHOD /path?query". */
    public synchronized List<String> requests() {
        return List.copyOf(requests);
    }

    /** Deletes a user: its uuid is answered with 401 from then on. */
    public synchronized void removeUser(String uuid) {
        users.remove(uuid);
    }

    /** Sets what the IP lookup answers for a client address (loopback is "127.0.0.1"). */
    public synchronized void putLocation(String address, Location location) {
        locations.put(address, location);
    }

    public static void main(String[] args) throws IOException {
        LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }

    // ---- plumbing ------------------------------------------------------------------------------------------

    private record Reply(int code, String type, byte[] body) {
        static Reply json(int code, JsonElement body) {
            return new Reply(code, JSON, body.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private record Call(String method, String path, Map<String, String> query, Map<String, String> form, byte[] body,
                        String user, String address) {
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? params(new String(body, StandardCharsets.UTF_8)) : Map.of();
            Call call = new Call(ex.getRequestMethod().toUpperCase(Locale.ROOT), ex.getRequestURI().getPath(),
                    params(ex.getRequestURI().getRawQuery()), form, body,
                    ex.getRequestHeaders().getFirst("mobileuseruuid"),
                    ex.getRemoteAddress().getAddress().getHostAddress());
            synchronized (this) {
                requests.add(call.method + " " + ex.getRequestURI());
                reply = route(call);
            }
        } catch (RuntimeException e) {
            reply = message(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
            ex.sendResponseHeaders(reply.code, -1);
        } else {
            ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            ex.getResponseBody().write(reply.body);
        }
        ex.close();
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The app Base64-encodes its string fields (with or without a trailing newline); plain values pass as they are. */
    static String decode(String value) {
        if (value == null) return "";
        String s = value.replaceAll("\\s", "");
        if (s.isEmpty() || s.length() % 4 != 0 || !s.matches("[A-Za-z0-9+/]+={0,2}")) return value.trim();
        try {
            String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(Base64.getDecoder().decode(s))).toString();
            return text.chars().anyMatch(Character::isISOControl) ? value.trim() : text;
        } catch (IllegalArgumentException | CharacterCodingException e) {
            return value.trim();
        }
    }

    private static int intParam(Map<String, String> q, String key, int fallback) {
        int v = Catalog.parse(q.getOrDefault(key, ""));
        return v > 0 ? v : fallback;
    }

    // ---- routes --------------------------------------------------------------------------------------------

    private Reply route(Call c) {
        String path = c.path;
        if (path.startsWith("/files/")) {
            byte[] bytes = data.file(path);
            if (bytes == null) return message(404, "No such file");
            return new Reply(200, path.endsWith(".png") ? "image/png" : "application/zip", bytes);
        }
        switch (path) {
            case "/api/ip":
                return Reply.json(200, geoIp(c.address));
            case "/ip/ip2locationf1.php":
                return Reply.json(200, ipCountry(c.address));
            case "/banners/banner_beta2.json":
                return Reply.json(200, banners());
            case "/trends":
                return Reply.json(200, trends(c.query));
            default:
        }
        if (path.startsWith("/games/")) return game(path.substring(7).replace("/", ""));

        String api = path.substring(1);
        for (String base : API_BASES) {
            if (path.startsWith(base)) api = path.substring(base.length());
        }
        if (api.equals("create")) return c.method.equals("POST") ? createUser(c.form) : message(405, "Use POST");
        Map<String, String> user = c.user == null ? null : users.get(c.user);
        if (user == null) return message(401, "Unknown user");

        String[] seg = api.split("/");
        switch (api) {
            case "updateUser":
            case "updateUserAppVersion":
                for (String key : List.of("app_version", "token", "l1", "l2", "l3", "l4", "l5")) {
                    if (c.form.containsKey(key)) user.put(key, key.equals("app_version") ? c.form.get(key) : decode(c.form.get(key)));
                }
                return message(200, "Updated");
            case "getTopItems":
            case "getTopItemsWithTime":
                return topItems(c.form, user);
            case "flag/report":
                return report(c.form, c.user);
            default:
        }
        if (api.startsWith("getAll") && api.contains("Data")) return master(api, c);
        Kind kind = Kind.of(seg[0].replace("aftertime", ""));
        if (kind == null) return message(404, "Unknown path " + path);
        if (seg.length == 1) return Reply.json(200, page(kind, recent(kind, c.query), c.query));
        if (seg.length == 2 && seg[1].equals("search")) return search(kind, c.query);
        if (seg.length == 3 && seg[1].startsWith("by-")) return byType(kind, seg[1].substring(3), seg[2], c.query);
        if (seg.length == 2 && seg[1].equals("by-creator")) return byType(kind, "creator", c.query.getOrDefault("creator", ""), c.query);

        Item it = seg.length >= 2 ? data.find(kind, seg[1]) : null;
        if (it == null || !it.active) return message(404, "Item not found");
        if (seg.length == 2) {
            it.views++;
            return Reply.json(200, data.json(it));
        }
        if (seg[2].equals("file")) {
            it.downloads++;
            JsonObject o = new JsonObject();
            o.addProperty("filePath", it.filePath());
            o.addProperty("filepath", it.filePath());
            return Reply.json(200, o);
        }
        if (seg[2].equals("like")) {
            if (liked.add(c.user + "/" + kind.one + "/" + it.id)) it.likes++;
            JsonObject o = new JsonObject();
            o.addProperty("message", "Liked");
            o.addProperty("likes", it.likes);
            return Reply.json(200, o);
        }
        return message(404, "Unknown path " + path);
    }

    private static Reply message(int code, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return Reply.json(code, o);
    }

    private Reply createUser(Map<String, String> form) {
        Map<String, String> user = new LinkedHashMap<>();
        form.forEach((k, v) -> user.put(k, k.equals("key") || k.equals("app_version") ? v : decode(v)));
        if (user.getOrDefault("install_id", "").isEmpty()) return message(400, "install_id is required");
        String uuid = UUID.randomUUID().toString();
        users.put(uuid, user);
        JsonObject o = new JsonObject();
        o.addProperty("uuid", uuid);
        o.addProperty("message", "Created");
        return Reply.json(200, o);
    }

    private Reply report(Map<String, String> form, String user) {
        String type = decode(form.get("itemType")), id = decode(form.get("itemId")), reason = decode(form.get("reason"));
        Kind kind = Kind.of(type);
        Item it = kind == null ? null : data.find(kind, id);
        if (it == null) return message(404, "Item not found");
        if (reason.isEmpty()) return message(400, "reason is required");
        String notes = decode(form.containsKey("additionalNotes") ? form.get("additionalNotes") : form.get("notes"));
        reports.add(new Report(user, kind.one, String.valueOf(it.id), reason, notes));
        return message(200, "Reported");
    }

    private List<Item> active(Kind kind, Predicate<Item> filter) {
        List<Item> list = new ArrayList<>();
        for (Item it : data.items) if (it.kind == kind && it.active && filter.test(it)) list.add(it);
        list.sort(Comparator.comparingLong((Item it) -> it.updatedAt).thenComparingInt(it -> it.id).reversed());
        return list;
    }

    private JsonArray array(List<Item> items) {
        JsonArray arr = new JsonArray();
        items.forEach(it -> arr.add(data.json(it)));
        return arr;
    }

    /** {total, page, pageSize, totalPages, themes|wallpapers|icons} for page (from 1) of size (default PAGE_SIZE). */
    private JsonObject page(Kind kind, List<Item> all, Map<String, String> q) {
        int size = intParam(q, "size", PAGE_SIZE), page = intParam(q, "page", 1);
        int from = Math.min(all.size(), (page - 1) * size);
        JsonObject o = new JsonObject();
        o.addProperty("total", all.size());
        o.addProperty("page", page);
        o.addProperty("pageSize", size);
        o.addProperty("totalPages", (all.size() + size - 1) / size);
        o.add(kind.many, array(all.subList(from, Math.min(all.size(), from + size))));
        return o;
    }

    /** Items updated after the last{Theme,Wallpaper,Icon}Update query time (none = all). */
    private List<Item> recent(Kind kind, Map<String, String> q) {
        String key = "last" + kind.tagType.replace("Pack", "") + "Update";
        long after = time(q.getOrDefault(key, q.getOrDefault("time", "")));
        return active(kind, it -> it.updatedAt > after);
    }

    private static long time(String iso) {
        try {
            return Instant.parse(iso.trim()).toEpochMilli();
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    private Reply byType(Kind kind, String type, String value, Map<String, String> q) {
        List<Item> list;
        if (type.equals("creator")) {
            list = active(kind, it -> it.creator.equalsIgnoreCase(value.trim()));
        } else {
            String group = type.equals("colour") ? "color" : type;
            if (!List.of("category", "tag", "color").contains(group)) return message(404, "Unknown filter " + type);
            int id = Catalog.parse(value);
            list = active(kind, it -> Catalog.has(data.idsOf(it, group), id));
        }
        // Without a page the list comes whole, as a bare array.
        return q.containsKey("page") ? Reply.json(200, page(kind, list, q)) : Reply.json(200, array(list));
    }

    private Reply search(Kind kind, Map<String, String> q) {
        String term = q.getOrDefault("term", q.getOrDefault("query", q.getOrDefault("q", ""))).trim().toLowerCase(Locale.ROOT);
        List<Item> list = term.isEmpty() ? List.of() : active(kind, it -> {
            StringBuilder text = new StringBuilder(it.name).append(' ').append(it.creator);
            for (String group : List.of("category", "tag", "color")) {
                for (int id : data.idsOf(it, group)) text.append(' ').append(data.entryName(group, id));
            }
            return text.toString().toLowerCase(Locale.ROOT).contains(term);
        });
        return Reply.json(200, page(kind, list, q));
    }

    private Reply topItems(Map<String, String> form, Map<String, String> user) {
        String country = decode(form.get("l5")).toUpperCase(Locale.ROOT);
        if (country.isEmpty()) country = user.getOrDefault("region", "").toUpperCase(Locale.ROOT);
        String c = country;
        Predicate<Item> top = it -> it.top && (it.localities.isEmpty() || it.localities.contains(c) || it.localities.contains("ALL"));
        Kind kind = Kind.of(decode(form.get("itemType")));
        if (kind == Kind.ICON) return Reply.json(200, array(active(kind, top)));
        if (kind != null) {
            JsonObject o = new JsonObject();
            o.add("items", array(active(kind, top)));
            o.add("lastUpdateData", lastUpdate(kind));
            return Reply.json(200, o);
        }
        JsonObject o = new JsonObject();
        for (Kind k : List.of(Kind.THEME, Kind.WALLPAPER)) {
            JsonObject part = new JsonObject();
            part.add(k.one, array(active(k, top)));
            part.add("lastUpdateData", lastUpdate(k));
            o.add(k.many, part);
        }
        return Reply.json(200, o);
    }

    private JsonObject lastUpdate(Kind kind) {
        JsonObject o = new JsonObject();
        long items = 0;
        for (Item it : data.items) if (it.kind == kind) items = Math.max(items, it.updatedAt);
        o.addProperty("lastUpdate", Catalog.iso(items));
        o.addProperty("lastTagUpdate", Catalog.iso(latest(kind, data.tags)));
        o.addProperty("lastColorUpdate", Catalog.iso(latest(kind, data.colors)));
        o.addProperty("lastCategoryUpdate", Catalog.iso(latest(kind, data.categories)));
        return o;
    }

    private long latest(Kind kind, List<Entry> entries) {
        long t = 0;
        for (Entry e : entries) if (data.count(kind, e) > 0) t = Math.max(t, e.updatedAt());
        return t;
    }

    /** getAll{Theme,Wallpaper,Icon}Data (GET, all) and ...DataAfterTime (POST JSON {tag,category,color}LastUpdate). */
    private Reply master(String api, Call c) {
        Kind kind = Kind.of(api.substring(6, api.indexOf("Data")));
        if (kind == null) return message(404, "Unknown path " + api);
        JsonObject since = new JsonObject();
        if (api.endsWith("AfterTime")) {
            try {
                since = JsonParser.parseString(new String(c.body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                return message(400, "Body must be a JSON object");
            }
        }
        JsonObject o = new JsonObject();
        o.add("categories", entries(kind, data.categories, since, "categoryLastUpdate"));
        o.add("tags", entries(kind, data.tags, since, "tagLastUpdate"));
        o.add("colors", entries(kind, data.colors, since, "colorLastUpdate"));
        o.addProperty("storage_server_url", baseUrl());
        JsonArray inactive = new JsonArray();
        for (Item it : data.items) if (it.kind == kind && !it.active) inactive.add(it.id);
        o.add(kind.inactiveKey, inactive);
        o.add("lastUpdateData", lastUpdate(kind));
        return Reply.json(200, o);
    }

    private JsonArray entries(Kind kind, List<Entry> list, JsonObject since, String key) {
        long after = since.has(key) ? time(since.get(key).getAsString()) : 0L;
        JsonArray arr = new JsonArray();
        for (Entry e : list) if (e.updatedAt() > after && data.count(kind, e) > 0) arr.add(data.json(kind, e));
        return arr;
    }

    // ---- IP lookup, banners, games, trends ------------------------------------------------------------------

    private Location locate(String address) {
        return locations.getOrDefault(address, locations.getOrDefault("127.0.0.1", defaultLocation));
    }

    private static JsonObject names(String en) {
        JsonObject names = new JsonObject(), o = new JsonObject();
        names.addProperty("en", en);
        o.add("names", names);
        return o;
    }

    /** GeoIP form (no "ip" key): country.iso_code, location, city.names, subdivisions[].names. */
    private JsonObject geoIp(String address) {
        Location l = locate(address);
        JsonObject o = new JsonObject();
        JsonObject country = names(new Locale("", l.country()).getDisplayCountry(Locale.ENGLISH));
        country.addProperty("iso_code", l.country());
        o.add("country", country);
        JsonObject loc = new JsonObject();
        loc.addProperty("latitude", l.latitude());
        loc.addProperty("longitude", l.longitude());
        o.add("location", loc);
        o.add("city", names(l.city()));
        JsonArray subdivisions = new JsonArray();
        subdivisions.add(names(l.state()));
        o.add("subdivisions", subdivisions);
        return o;
    }

    /** Short form: ip and countrycode. */
    private JsonObject ipCountry(String address) {
        Location l = locate(address);
        JsonObject o = new JsonObject();
        o.addProperty("ip", address);
        o.addProperty("countrycode", l.country());
        o.addProperty("countryname", new Locale("", l.country()).getDisplayCountry(Locale.ENGLISH));
        o.addProperty("city", l.city());
        return o;
    }

    private JsonObject banners() {
        JsonArray games = new JsonArray();
        for (Catalog.Game g : data.games) {
            JsonObject game = new JsonObject();
            game.addProperty("type", g.type());
            game.addProperty("enable", true);
            game.addProperty("priority", g.priority());
            JsonArray locales = new JsonArray();
            g.locales().forEach(locales::add);
            game.add("locales", locales);
            JsonArray list = new JsonArray();
            for (String size : List.of("large", "small", "icon")) {
                JsonObject b = new JsonObject();
                b.addProperty("url", baseUrl() + "/files/banner/" + g.slug() + "_" + size + ".png");
                b.addProperty("lang", "en");
                b.addProperty("type", "static");
                b.addProperty("size", size);
                list.add(b);
            }
            game.add("banners", list);
            game.addProperty("url", baseUrl() + "/games/" + g.slug() + "/");
            games.add(game);
        }
        JsonObject o = new JsonObject();
        o.add("games", games);
        o.addProperty("wapis", "");
        return o;
    }

    private Reply game(String slug) {
        for (Catalog.Game g : data.games) {
            if (g.slug().equals(slug)) {
                String html = "<!DOCTYPE html><html><head><title>" + g.name() + "</title></head><body><h1>"
                        + g.name() + "</h1></body></html>";
                return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        }
        return message(404, "No such game");
    }

    /** {country, trends}: tag and item names ranked by the likes and downloads of their items, at most limit (default 10). */
    private JsonObject trends(Map<String, String> q) {
        Map<String, Integer> score = new HashMap<>();
        for (Item it : data.items) {
            if (!it.active) continue;
            score.merge(it.name, it.likes + it.downloads, Integer::sum);
            for (int id : it.tags) score.merge(data.entryName("tag", id), it.likes + it.downloads, Integer::sum);
        }
        Set<String> ordered = new LinkedHashSet<>();
        score.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()
                .thenComparing(Map.Entry.comparingByKey())).forEach(e -> ordered.add(e.getKey()));
        JsonArray list = new JsonArray();
        ordered.stream().limit(intParam(q, "limit", 10)).forEach(list::add);
        JsonObject o = new JsonObject();
        o.addProperty("country", q.getOrDefault("country", "").toUpperCase(Locale.ROOT));
        o.add("trends", list);
        return o;
    }
}
