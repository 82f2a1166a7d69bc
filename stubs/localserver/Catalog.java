// Data set of the local stand-in server: themes, wallpapers, icon packs, their masters, games, and the images and archives made from them.
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * Serves as the in-memory data set behind the local server: the constructor fills fixed lists of
 * categories, tags, colours and items, and the json methods turn them into response objects whose
 * paths come from dir() and filePath(). Counters derive from the id, so theme 2 has 700 - 180 =
 * 520 downloads, 52 likes and 1560 views. file() looks a path up in a concurrent cache, else
 * make() splits it into segments and draws solid-colour PNGs or zip archives for category, banner
 * or item paths; unmatched paths give null and stay uncached, and image-writing failures surface
 * as IllegalStateException.
 */
final class Catalog {

    /** Item kinds: path word (singular, plural), the app's TagType name, and the inactive-ids key. */
    enum Kind {
        THEME("theme", "themes", "Theme", "inactiveThemeIds"),
        WALLPAPER("wallpaper", "wallpapers", "Wallpaper", "inactiveWallpaperIds"),
        ICON("icon", "icons", "IconPack", "inactiveIconsIds");

        final String one, many, tagType, inactiveKey;

        Kind(String one, String many, String tagType, String inactiveKey) {
            this.one = one;
            this.many = many;
            this.tagType = tagType;
            this.inactiveKey = inactiveKey;
        }

        static Kind of(String word) {
            if (word == null) return null;
            String w = word.trim().toLowerCase(Locale.ROOT);
            for (Kind k : values()) {
                if (w.equals(k.one) || w.equals(k.many) || w.equals(k.tagType.toLowerCase(Locale.ROOT))) return k;
            }
            return null;
        }
    }

    /** A category, tag or colour. */
    record Entry(String group, int id, String name, String hex, long createdAt, long updatedAt) {
    }

    static final class Item {
        final Kind kind;
        final int id, version;
        final String uuid, name, creator, packageName;
        final int[] categories, tags, colors;
        final List<String> localities;
        final boolean active, pro, top;
        final long createdAt, updatedAt;
        final double rating;
        int likes, downloads, views;

        Item(Kind kind, int id, String name, String creator, int[] categories, int[] tags, int[] colors,
             List<String> flags, long createdAt, long updatedAt) {
            this.kind = kind;
            this.id = id;
            this.name = name;
            this.creator = creator;
            this.categories = categories;
            this.tags = tags;
            this.colors = colors;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
            this.active = !flags.contains("inactive");
            this.pro = flags.contains("pro");
            this.top = flags.contains("top");
            this.version = flags.contains("v2") ? 2 : 1;
            this.localities = flags.contains("IN") ? List.of("IN") : List.of();
            this.uuid = UUID.nameUUIDFromBytes((kind.one + ":" + id).getBytes(StandardCharsets.UTF_8)).toString();
            this.packageName = kind == Kind.THEME ? "com.welrovan.theme." + slug(name) : "";
            this.downloads = 700 - 90 * id;
            this.likes = downloads / 10;
            this.views = downloads * 3;
            this.rating = 3.6 + (id % 4) * 0.35;
        }

        String dir() {
            return "/files/" + kind.one + "/" + id + "/";
        }

        String filePath() {
            return dir() + (kind == Kind.WALLPAPER ? "wallpaper.png" : uuid + ".zip");
        }
    }

    record Game(String slug, String name, String type, int priority, List<String> locales) {
    }

    static final long BASE = Instant.parse("2024-01-01T00:00:00Z").toEpochMilli();
    private static final long HOUR = 3_600_000L, DAY = 24 * HOUR;

    final List<Entry> categories = new ArrayList<>(), tags = new ArrayList<>(), colors = new ArrayList<>();
    final List<Item> items = new ArrayList<>();
    final List<Game> games = List.of(
            new Game("snake-run", "Snake Run", "gamezop", 3, List.of("ALL")),
            new Game("word-quiz", "Word Quiz", "quiz", 1, List.of("IN", "US")));
    static final String[][] APP_ICONS = {
            {"ComponentInfo{com.android.settings/com.android.settings.Settings}", "settings"},
            {"ComponentInfo{com.android.camera2/com.android.camera.CameraLauncher}", "camera"},
            {"ComponentInfo{com.android.dialer/com.android.dialer.main.impl.MainActivity}", "phone"},
            {"ComponentInfo{com.android.chrome/com.google.android.apps.chrome.Main}", "browser"}};
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    Catalog() {
        String[] cats = {"Nature", "Abstract", "Dark", "Flat", "Rounded"};
        String[] tagNames = {"calm", "neon", "forest", "ocean", "night", "bold", "flat", "round"};
        String[][] cols = {{"Red", "E53935"}, {"Green", "43A047"}, {"Blue", "1E88E5"}, {"Black", "212121"},
                {"Yellow", "FDD835"}, {"Purple", "8E24AA"}};
        for (int i = 0; i < cats.length; i++) categories.add(entry("category", i + 1, cats[i], null));
        for (int i = 0; i < tagNames.length; i++) tags.add(entry("tag", i + 1, tagNames[i], null));
        for (int i = 0; i < cols.length; i++) colors.add(entry("color", i + 1, cols[i][0], "#" + cols[i][1]));

        // The worldwide top items are the oldest, so the newest stay in the recent lists.
        item(Kind.THEME, 1, "Forest Calm", "Ana Lima", a(1), a(1, 3), a(2), "top");
        item(Kind.THEME, 2, "Ocean Night", "Kenji Mori", a(1, 3), a(4, 5), a(3), "top v2");
        item(Kind.THEME, 3, "Neon Pulse", "Sam Okafor", a(2), a(2, 6), a(6), "pro");
        item(Kind.THEME, 4, "Midnight Mono", "Kenji Mori", a(3), a(5), a(4), "");
        item(Kind.THEME, 5, "Sunny Fields", "Ana Lima", a(1), a(1), a(5), "top IN");
        item(Kind.THEME, 6, "Ruby Lines", "Sam Okafor", a(2), a(6), a(1), "");
        item(Kind.THEME, 7, "Old Paper", "Ana Lima", a(2), a(1), a(5), "inactive");
        item(Kind.WALLPAPER, 1, "Pine Mist", "Ana Lima", a(1), a(1, 3), a(2), "top");
        item(Kind.WALLPAPER, 2, "Deep Blue", "Kenji Mori", a(1), a(4), a(3), "top");
        item(Kind.WALLPAPER, 3, "Violet Glow", "Sam Okafor", a(2), a(2), a(6), "pro");
        item(Kind.WALLPAPER, 4, "Night Sky", "Kenji Mori", a(3), a(5), a(4), "");
        item(Kind.WALLPAPER, 5, "Golden Hour", "Ana Lima", a(1), a(1), a(5), "");
        item(Kind.WALLPAPER, 6, "Red Waves", "Sam Okafor", a(2), a(6), a(1), "");
        item(Kind.WALLPAPER, 7, "Grey Fog", "Kenji Mori", a(3), a(5), a(4), "inactive");
        item(Kind.ICON, 1, "Flat Basics", "Kenji Mori", a(4), a(7), a(3), "top");
        item(Kind.ICON, 2, "Round Pastel", "Ana Lima", a(5), a(8), a(5), "");
        item(Kind.ICON, 3, "Flat Mono", "Sam Okafor", a(4), a(7), a(4), "");
        item(Kind.ICON, 4, "Glossy Old", "Sam Okafor", a(5), a(8), a(1), "inactive");
    }

    private static int[] a(int... v) {
        return v;
    }

    private Entry entry(String group, int id, String name, String hex) {
        return new Entry(group, id, name, hex, BASE - 30 * DAY, BASE - 30 * DAY + id * HOUR);
    }

    private void item(Kind kind, int id, String name, String creator, int[] cats, int[] tagIds, int[] colorIds,
                      String flags) {
        long created = BASE + id * DAY;
        items.add(new Item(kind, id, name, creator, cats, tagIds, colorIds, Arrays.asList(flags.split(" ")),
                created, created + 2 * HOUR));
    }

    static String slug(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
    }

    static String iso(long millis) {
        return Instant.ofEpochMilli(millis).toString().replaceFirst("(:\\d\\d)Z$", "$1.000Z");
    }

    static boolean has(int[] ids, int id) {
        for (int v : ids) if (v == id) return true;
        return false;
    }

    Item find(Kind kind, String key) {
        for (Item it : items) {
            if (it.kind == kind && (String.valueOf(it.id).equals(key) || it.uuid.equals(key)
                    || (!it.packageName.isEmpty() && it.packageName.equals(key)))) return it;
        }
        return null;
    }

    List<Entry> group(String group) {
        return switch (group) {
            case "category" -> categories;
            case "tag" -> tags;
            default -> colors;
        };
    }

    int[] idsOf(Item it, String group) {
        return switch (group) {
            case "category" -> it.categories;
            case "tag" -> it.tags;
            default -> it.colors;
        };
    }

    /** Number of active items of this kind that carry the entry. */
    int count(Kind kind, Entry e) {
        int n = 0;
        for (Item it : items) if (it.kind == kind && it.active && has(idsOf(it, e.group()), e.id())) n++;
        return n;
    }

    String entryName(String group, int id) {
        for (Entry e : group(group)) if (e.id() == id) return e.name();
        return "";
    }

    JsonObject json(Item it) {
        JsonObject o = new JsonObject();
        o.addProperty("id", it.id);
        o.addProperty("uuid", it.uuid);
        o.addProperty("name", it.name);
        o.addProperty("version", it.version);
        o.addProperty("creator", it.creator);
        o.addProperty("likes", it.likes);
        o.addProperty("downloads", it.downloads);
        o.addProperty("views", it.views);
        o.addProperty("thumbnailPath", it.dir() + "thumb.png");
        o.addProperty("filePath", it.filePath());
        o.addProperty("status", it.active);
        o.addProperty("isPro", it.pro);
        o.addProperty("isTopItem", it.top);
        o.addProperty("createdAt", iso(it.createdAt));
        o.addProperty("updatedAt", iso(it.updatedAt));
        o.add("tags", ints(it.tags));
        o.add("categories", ints(it.categories));
        o.add("colors", ints(it.colors));
        JsonArray loc = new JsonArray();
        it.localities.forEach(loc::add);
        o.add("localities", loc);
        if (it.kind != Kind.WALLPAPER) {
            JsonArray shots = new JsonArray();
            shots.add(it.dir() + "shot1.png");
            shots.add(it.dir() + "shot2.png");
            o.add("screenshotPaths", shots);
        }
        if (it.kind == Kind.THEME) {
            o.addProperty("packageName", it.packageName);
            o.addProperty("rating", it.rating);
            o.addProperty("promo", it.dir() + "promo.png");
            o.addProperty("icon", it.dir() + "icon.png");
        }
        return o;
    }

    JsonObject json(Kind kind, Entry e) {
        JsonObject o = new JsonObject();
        o.addProperty("id", e.id());
        o.addProperty("name", e.name());
        if (e.group().equals("category")) o.addProperty("imagePath", "/files/category/" + e.id() + ".png");
        if (e.hex() != null) o.addProperty("hexCode", e.hex());
        o.addProperty("status", true);
        o.addProperty("count", count(kind, e));
        o.addProperty("createdAt", iso(e.createdAt()));
        o.addProperty("updatedAt", iso(e.updatedAt()));
        return o;
    }

    private static JsonArray ints(int[] v) {
        JsonArray arr = new JsonArray();
        for (int i : v) arr.add(i);
        return arr;
    }

    // ---- files ---------------------------------------------------------------------------------------------

    /** Bytes of a file path under /files/, made on first request; null when the path names nothing. */
    byte[] file(String path) {
        byte[] cached = files.get(path);
        if (cached != null) return cached;
        byte[] made;
        try {
            made = make(path);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (made != null) files.put(path, made);
        return made;
    }

    private byte[] make(String path) throws IOException {
        String[] p = path.split("/");
        if (p.length == 4 && p[2].equals("category") && p[3].endsWith(".png")) {
            int id = parse(p[3].substring(0, p[3].length() - 4));
            return id > 0 && id <= categories.size() ? png(160, 90, hue(id * 0.17f)) : null;
        }
        if (p.length == 4 && p[2].equals("banner")) {
            for (Game g : games) {
                for (String size : new String[]{"large", "small", "icon"}) {
                    if (p[3].equals(g.slug() + "_" + size + ".png")) {
                        int w = size.equals("large") ? 320 : size.equals("small") ? 160 : 64;
                        return png(w, size.equals("icon") ? 64 : w / 2, hue(g.priority() * 0.3f));
                    }
                }
            }
            return null;
        }
        if (p.length != 5) return null;
        Kind kind = Kind.of(p[2]);
        Item it = kind == null ? null : find(kind, p[3]);
        if (it == null || !String.valueOf(it.id).equals(p[3])) return null;
        Color c = colorOf(it);
        return switch (p[4]) {
            case "thumb.png" -> png(180, 320, c);
            case "shot1.png" -> png(180, 320, c.darker());
            case "shot2.png" -> png(180, 320, c.brighter());
            case "promo.png" -> kind == Kind.THEME ? png(320, 180, c.darker()) : null;
            case "icon.png" -> kind == Kind.THEME ? png(96, 96, c) : null;
            case "wallpaper.png" -> kind == Kind.WALLPAPER ? png(360, 640, c) : null;
            default -> p[4].equals(it.uuid + ".zip") && kind != Kind.WALLPAPER ? archive(it, c) : null;
        };
    }

    /**
     * Theme and icon-pack archives: theme.json or iconpack.json, appfilter.xml (component to drawable),
     * icons/&lt;drawable&gt;.png, and for themes wallpaper.png.
     */
    private byte[] archive(Item it, Color c) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            JsonObject meta = new JsonObject();
            meta.addProperty("name", it.name);
            meta.addProperty("uuid", it.uuid);
            meta.addProperty("version", it.version);
            meta.addProperty("creator", it.creator);
            if (it.kind == Kind.THEME) meta.addProperty("packageName", it.packageName);
            put(zip, it.kind == Kind.THEME ? "theme.json" : "iconpack.json", meta.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder filter = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
            for (int i = 0; i < APP_ICONS.length; i++) {
                filter.append("    <item component=\"").append(APP_ICONS[i][0]).append("\" drawable=\"")
                        .append(APP_ICONS[i][1]).append("\"/>\n");
                put(zip, "icons/" + APP_ICONS[i][1] + ".png", png(96, 96, hue(hsb[0] + i * 0.12f)));
            }
            put(zip, "appfilter.xml", filter.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
            if (it.kind == Kind.THEME) put(zip, "wallpaper.png", png(360, 640, c));
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(BASE);
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    private Color colorOf(Item it) {
        for (Entry e : colors) {
            if (it.colors.length > 0 && e.id() == it.colors[0]) {
                Color base = Color.decode(e.hex());
                return it.kind == Kind.THEME ? base : it.kind == Kind.WALLPAPER ? base.darker() : base.brighter();
            }
        }
        return Color.GRAY;
    }

    private static Color hue(float h) {
        return Color.getHSBColor(h - (float) Math.floor(h), 0.55f, 0.8f);
    }

    static byte[] png(int w, int h, Color c) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = c.getRGB();
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
