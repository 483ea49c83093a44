/*
 * Downloads the roads, rail lines, waterways and named points of one bounding box from the
 * Overpass API, reshapes them into a compact JSON file per area, and searches those files by name
 * without a network. A download builds one query from the fixed tag filters, tries each server in
 * turn, rejects empty or oversized answers, then writes the area file before adding it to the
 * shared index file that list, delete and search all read back. The search list is built lazily
 * from every saved area and held in a static field, which download and delete set to null so the
 * next search rebuilds it from disk.
 */
package com.lanritor.nazzelni;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads a small map region from OpenStreetMap and keeps it on the
 * phone, so the streets, railways and waterways of the chosen area can be
 * drawn and searched locally when there is no internet at all.
 *
 * Deliberate limits so it stays in the realm of a small city area rather
 * than a whole country: the query is sent to the Overpass API only, with a
 * timeout, and the result is rejected when it is too large.
 */
public final class OfflineMaps {

    /** Largest side of an area box, in degrees. */
    public static final double MAX_SIDE_DEGREES = 0.35;

    /** Refuse downloads that come back with more elements than this. */
    public static final int MAX_ELEMENTS = 45000;

    /**
     * Tried in this order within each round of postAnyEndpoint, so the first entry takes most of
     * the traffic.
     */
    private static final String[] ENDPOINTS = {
            "https://overpass-api.de/api/interpreter",
            "https://overpass.kumi.systems/api/interpreter",
            "https://overpass.private.coffee/api/interpreter"
    };

    /**
     * Each filter gets the same bounding box appended and all are joined into one union, so one
     * request returns ways and nodes together.
     */
    private static final String[] FILTERS = {
            "way[\"highway\"~\"^(motorway|trunk|primary|secondary|tertiary|residential|unclassified|living_street|motorway_link|trunk_link|primary_link|secondary_link|tertiary_link)$\"]",
            "way[\"railway\"~\"^(rail|light_rail|subway|tram)$\"]",
            "way[\"waterway\"~\"^(river|canal)$\"]",
            // real useful places only, not every shop and doorstep
            "node[\"place\"~\"^(city|town|village|suburb|neighbourhood|quarter|locality)$\"]",
            "node[\"railway\"=\"station\"]",
            "node[\"highway\"=\"bus_station\"]",
            "node[\"amenity\"=\"bus_station\"]",
            "node[\"public_transport\"=\"station\"]",
            "node[\"highway\"=\"bus_stop\"]",
            "node[\"amenity\"~\"^(fuel|hospital|university|school|mosque|marketplace)$\"]"
    };

    private OfflineMaps() {}

    // ==========================================================
    //  Storage
    // ==========================================================
    private static File dir(Context ctx) {
        // Created on first use so that reads and writes further down can assume the folder exists.
        File d = new File(ctx.getFilesDir(), "areas");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * The index holds only area summaries; the map data itself sits in a separate area_<id>.json
     * file per area.
     */
    private static File indexFile(Context ctx) {
        return new File(dir(ctx), "index.json");
    }

    /** Saved areas, in the order they were saved. */
    public static List<Area> list(Context ctx) {
        // Any read or parse error ends the loop and returns only the areas gathered so far, never
        // an exception.
        List<Area> out = new ArrayList<Area>();
        try {
            File idx = indexFile(ctx);
            if (!idx.exists()) return out;
            JSONArray arr = new JSONArray(readFile(idx));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Area a = new Area();
                a.id = o.optString("id");
                a.name = o.optString("name");
                a.south = o.optDouble("s");
                a.west = o.optDouble("w");
                a.north = o.optDouble("n");
                a.east = o.optDouble("e");
                a.bytes = o.optLong("bytes");
                a.savedAt = o.optLong("at");
                // Index entries without an id or whose data file is gone are skipped, so callers
                // only see areas that readArea can load.
                if (a.id.length() > 0 && new File(dir(ctx), "area_" + a.id + ".json").exists()) {
                    out.add(a);
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Rewrites the whole index from the given list; a failed write is swallowed and leaves the old
     * file as it was.
     */
    private static void saveIndex(Context ctx, List<Area> areas) {
        try {
            JSONArray arr = new JSONArray();
            for (Area a : areas) {
                JSONObject o = new JSONObject();
                o.put("id", a.id);
                o.put("name", a.name);
                o.put("s", a.south);
                o.put("w", a.west);
                o.put("n", a.north);
                o.put("e", a.east);
                o.put("bytes", a.bytes);
                o.put("at", a.savedAt);
                arr.put(o);
            }
            writeFile(indexFile(ctx), arr.toString());
        } catch (Exception ignored) {}
    }

    public static boolean hasAny(Context ctx) {
        return !list(ctx).isEmpty();
    }

    /**
     * Because the kept list comes from list, this also drops index entries whose data file was
     * already missing; an unknown id just rewrites the index without removing anything.
     */
    public static void delete(Context ctx, String id) {
        List<Area> areas = list(ctx);
        List<Area> keep = new ArrayList<Area>();
        for (Area a : areas) {
            if (a.id.equals(id)) {
                new File(dir(ctx), "area_" + a.id + ".json").delete();
            } else {
                keep.add(a);
            }
        }
        saveIndex(ctx, keep);
        // Clears the search list so that names from the deleted area stop matching.
        synchronized (OfflineMaps.class) { cache = null; }
    }

    /** Raw saved data for one area. */
    public static String readArea(Context ctx, String id) {
        File f = new File(dir(ctx), "area_" + id + ".json");
        // An empty string stands for both a missing file and a read failure; loadCache then fails
        // to parse it and skips that area.
        if (!f.exists()) return "";
        try { return readFile(f); } catch (Exception e) { return ""; }
    }

    /** Summary of which areas exist and where they are. */
    public static String areasJson(Context ctx) {
        // Unlike the index, this leaves out byte size and save time and wraps the list as
        // {"areas":[...]}.
        JSONArray arr = new JSONArray();
        try {
            for (Area a : list(ctx)) {
                JSONObject o = new JSONObject();
                o.put("id", a.id);
                o.put("name", a.name);
                o.put("s", a.south);
                o.put("w", a.west);
                o.put("n", a.north);
                o.put("e", a.east);
                arr.put(o);
            }
        } catch (Exception ignored) {}
        JSONObject r = new JSONObject();
        try { r.put("areas", arr); } catch (Exception ignored) {}
        return r.toString();
    }

    // ==========================================================
    //  Download
    // ==========================================================
    public interface Progress {
        /**
         * Called on the download thread with short status text before each phase.
         */
        void step(String message);
    }

    private static String buildQuery(double s, double w, double n, double e, boolean countOnly) {
        // Overpass takes the box as south, west, north, east, e.g. (30.0,31.2,30.1,31.3).
        String bb = "(" + s + "," + w + "," + n + "," + e + ")";
        StringBuilder q = new StringBuilder();
        q.append("[out:json][timeout:150];\n(\n");
        for (String f : FILTERS) q.append(f).append(bb).append(";\n");
        q.append(");\n");
        // out count returns a single element carrying totals, while out geom returns every match
        // with its coordinates inline, which download needs to build lines.
        q.append(countOnly ? "out count;" : "out geom;");
        return q.toString();
    }

    /** POST a query to one endpoint and return the response text. */
    private static String post(String endpoint, String query, int timeoutMs) throws Exception {
        // Overpass reads the query from the form field data, so the whole query is URL-encoded
        // into one form body.
        byte[] body = ("data=" + URLEncoder.encode(query, "UTF-8")).getBytes("UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(15000);
        c.setReadTimeout(timeoutMs);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.setRequestProperty("User-Agent", "Nazzelni/1.4 (Android offline map)");
        try {
            c.getOutputStream().write(body);
            c.getOutputStream().flush();
            c.getOutputStream().close();
            int code = c.getResponseCode();
            // On an error status the body is still read, but only so that an error is thrown once
            // it has been consumed.
            InputStream in = (code >= 400) ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            String resp = bo.toString("UTF-8");
            // An HTML or XML reply is treated as failure even with a success code, because a JSON
            // reply cannot start with '<'.
            if (code >= 400 || resp.trim().startsWith("<")) {
                throw new Exception("server " + code);
            }
            return resp;
        } finally {
            c.disconnect();
        }
    }

    /**
     * Tries the public Overpass servers one after another, up to three rounds,
     * pausing between rounds when every server failed. That keeps downloading
     * from failing the moment the first server is busy.
     *
     * {@code deadlineMs} stops the whole attempt from running forever.
     */
    private static String postAnyEndpoint(String query, int timeoutMs, long deadlineMs) throws Exception {
        // The deadline only stops new attempts; a request already running can go on for up to its
        // own read timeout.
        long start = System.currentTimeMillis();
        Exception last = null;
        // The system property nazzelni.overpass, read at each request, stands in for the list.
        String one = System.getProperty("nazzelni.overpass");
        String[] endpoints = one != null ? new String[]{one} : ENDPOINTS;
        for (int round = 0; round < 3; round++) {
            for (String ep : endpoints) {
                // This break leaves the server loop, and the check after it leaves the round loop,
                // so an expired deadline ends both.
                if (System.currentTimeMillis() - start > deadlineMs) break;
                try {
                    return post(ep, query, timeoutMs);
                } catch (Exception ex) {
                    last = ex;
                }
            }
            // every server refused this round, give them a moment then try again
            if (System.currentTimeMillis() - start > deadlineMs) break;
            // Pauses are 5 s after the first failed round and 15 s after the second, with none
            // after the last; an interrupt cuts the pause short and the next round starts at once.
            if (round < 2) try { Thread.sleep(round == 0 ? 5000 : 15000); } catch (InterruptedException ignored) {}
        }
        // The error from the last server tried is the one rethrown; no endpoint error means the
        // deadline expired before any attempt.
        throw last != null ? last : new Exception("no endpoint");
    }

    /** Cheap size check before committing to a full download. */
    public static int countElements(double s, double w, double n, double e) throws Exception {
        // A 60 s read timeout per server and 90 s across all servers, shorter than a full download
        // since a count is small.
        String resp = postAnyEndpoint(buildQuery(s, w, n, e, true), 60000, 90000);
        JSONObject root = new JSONObject(resp);
        JSONArray arr = root.optJSONArray("elements");
        if (arr == null || arr.length() == 0) return 0;
        JSONObject first = arr.getJSONObject(0);
        JSONObject tags = first.optJSONObject("tags");
        if (tags == null) return 0;
        // The total is parsed as a double and truncated, so text such as "1234" or "1234.0" both
        // give 1234; a missing total gives 0.
        return (int) Double.parseDouble(tags.optString("total", "0"));
    }

    /** A readable estimate, not an exact promise, since the count is rough. */
    public static String estimateLabel(int elements) {
        // Uses 0.00028 MB per element, so 10000 elements gives 2.8 and anything under about 1429
        // elements falls to the short label.
        double mb = elements * 0.00028;
        if (mb < 0.4) return "أقل من نصف ميجا";
        return String.format(Locale.US, "حوالي %.1f ميجا", mb);
    }

    /**
     * Blocks on the network for minutes, so it must not run on the main thread. Failures surface
     * as exceptions with the messages empty, too-big or a server error.
     */
    public static Area download(Context ctx, double s, double w, double n, double e,
                                String name, Progress progress) throws Exception {
        if (progress != null) progress.step("بجيب بيانات الخريطة...");
        // 150s query, and up to ~5 minutes across the three servers, then it gives up
        String resp = postAnyEndpoint(buildQuery(s, w, n, e, false), 150000, 300000);
        JSONObject root = new JSONObject(resp);
        JSONArray els = root.optJSONArray("elements");
        // An empty box is refused rather than saved as an area with nothing to draw or search.
        if (els == null || els.length() == 0) {
            throw new Exception("empty");
        }
        // Counted after the whole response is already downloaded and parsed, so this limits what
        // is stored, not what is transferred.
        if (els.length() > MAX_ELEMENTS) {
            throw new Exception("too-big");
        }
        if (progress != null) progress.step("بحوّل البيانات...");

        // Each road is stored as [kind, name, [[lat,lon],...]] and each point as [kind, name, lat,
        // lon], positional arrays that loadCache reads by index.
        JSONArray roads = new JSONArray();
        JSONArray pois = new JSONArray();
        for (int i = 0; i < els.length(); i++) {
            JSONObject el = els.optJSONObject(i);
            if (el == null) continue;
            JSONObject tags = el.optJSONObject("tags");
            String type = el.optString("type");
            String eName = tags == null ? "" : tags.optString("name", "");
            if ("way".equals(type)) {
                JSONArray g = el.optJSONArray("geometry");
                // A line needs at least two points; single-point or geometry-less ways are dropped
                // here and again after null points are removed.
                if (g == null || g.length() < 2) continue;
                JSONArray pts = new JSONArray();
                for (int j = 0; j < g.length(); j++) {
                    JSONObject pt = g.optJSONObject(j);
                    if (pt == null) continue;
                    JSONArray pr = new JSONArray();
                    // Coordinates are cut to five decimals, roughly a metre, to shrink the saved
                    // file.
                    pr.put(round(pt.optDouble("lat")));
                    pr.put(round(pt.optDouble("lon")));
                    pts.put(pr);
                }
                if (pts.length() < 2) continue;
                String kind = "road";
                if (tags != null) {
                    // The first non-empty tag wins, so a way tagged both highway and railway is
                    // kept as its highway value; road is the fallback.
                    kind = firstNonEmpty(tags.optString("highway", ""),
                            tags.optString("railway", ""),
                            tags.optString("waterway", ""), "road");
                }
                JSONArray r = new JSONArray();
                r.put(kind);
                r.put(eName);
                r.put(pts);
                roads.put(r);
            } else {
                // node, store as a point of interest
                String kind = "poi";
                // Every element that is not a way lands here, and the tag order place, railway,
                // highway, amenity, public_transport picks its kind.
                if (tags != null) {
                    kind = firstNonEmpty(tags.optString("place", ""),
                            tags.optString("railway", ""),
                            tags.optString("highway", ""),
                            tags.optString("amenity", ""),
                            tags.optString("public_transport", ""), "poi");
                }
                JSONArray p = new JSONArray();
                p.put(kind);
                p.put(eName);
                p.put(round(el.optDouble("lat")));
                p.put(round(el.optDouble("lon")));
                pois.put(p);
            }
        }

        Area a = new Area();
        // The id is the current time in milliseconds prefixed with a, which also names the data
        // file.
        a.id = "a" + System.currentTimeMillis();
        a.name = name;
        a.south = s; a.west = w; a.north = n; a.east = e;
        a.savedAt = System.currentTimeMillis();

        JSONObject out = new JSONObject();
        out.put("id", a.id);
        out.put("name", a.name);
        out.put("s", s); out.put("w", w); out.put("n", n); out.put("e", e);
        out.put("roads", roads);
        out.put("pois", pois);
        String blob = out.toString();

        // The data file is written before the index is updated, so the index never lists an area
        // whose file was not written.
        File f = new File(dir(ctx), "area_" + a.id + ".json");
        writeFile(f, blob);
        // The stored size is the real file length on disk, which sizeLabel turns into megabytes.
        a.bytes = f.length();

        // Reloading the index just before appending keeps areas saved by earlier calls; entries
        // without files are dropped on the way.
        List<Area> areas = list(ctx);
        areas.add(a);
        saveIndex(ctx, areas);
        synchronized (OfflineMaps.class) { cache = null; } // rebuild search index next time
        return a;
    }

    // ==========================================================
    //  Offline search across every saved area
    // ==========================================================
    // each entry: [name, lat, lon, areaName]
    private static List<Object[]> cache;

    /**
     * Synchronized so that two first searches do not both read every area file; later calls return
     * at once while the list is set.
     */
    private static synchronized List<Object[]> loadCache(Context ctx) {
        if (cache != null) return cache;
        List<Object[]> all = new ArrayList<Object[]>();
        for (Area a : list(ctx)) {
            try {
                JSONObject blob = new JSONObject(readArea(ctx, a.id));
                JSONArray roads = blob.optJSONArray("roads");
                if (roads != null) {
                    for (int i = 0; i < roads.length(); i++) {
                        JSONArray r = roads.optJSONArray(i);
                        if (r == null) continue;
                        String nm = r.optString(1, "");
                        if (nm.length() == 0) continue;
                        // point at the middle of the line so the pin lands on the street
                        JSONArray pts = r.optJSONArray(2);
                        if (pts == null || pts.length() == 0) continue;
                        // Takes index length/2, so a road of 5 points uses the third point and one
                        // of 4 points also uses the third.
                        JSONArray mid = pts.optJSONArray(pts.length()/2);
                        if (mid == null) continue;
                        // Unnamed roads and points are skipped above, since a search can only
                        // match names.
                        all.add(new Object[]{ nm, mid.optDouble(0), mid.optDouble(1), a.name });
                    }
                }
                JSONArray pois = blob.optJSONArray("pois");
                if (pois != null) {
                    for (int i = 0; i < pois.length(); i++) {
                        JSONArray p = pois.optJSONArray(i);
                        if (p == null) continue;
                        String nm = p.optString(1, "");
                        if (nm.length() == 0) continue;
                        all.add(new Object[]{ nm, p.optDouble(2), p.optDouble(3), a.name });
                    }
                }
            } catch (Exception ignored) {}
        }
        // Areas that fail to parse add nothing, yet the list is still cached, so they stay missing
        // until download or delete clears it.
        cache = all;
        return all;
    }

    /**
     * Searches every saved area for names containing the query, at most 8 hits.
     * Both sides are normalized first, so الأسيوطي finds شارع الاسيوطي.
     * Each item carries {@code n}, {@code a}, {@code lat} and {@code lon}.
     */
    public static String searchLocal(Context ctx, String q) {
        // Queries shorter than two characters after normalizing return an empty list without
        // loading any area.
        String query = normalize(q == null ? "" : q.trim());
        JSONArray arr = new JSONArray();
        if (query.length() >= 2) {
            int added = 0;
            // Hits come in cache order, all roads of an area before its points and areas in index
            // order, and each cached name is normalized again on every search.
            for (Object[] e : loadCache(ctx)) {
                String nm = (String) e[0];
                if (!normalize(nm).contains(query)) continue;
                JSONObject o = new JSONObject();
                try {
                    o.put("n", nm);
                    o.put("a", "من الخريطة المحفوظة · " + e[3]);
                    o.put("lat", e[1]);
                    o.put("lon", e[2]);
                    arr.put(o);
                } catch (Exception ignored) {}
                // Stops at the eighth match, so later areas are not reached once earlier ones fill
                // the list.
                if (++added >= 8) break;
            }
        }
        JSONObject res = new JSONObject();
        // Echoes the raw query, not the normalized one, so the caller can pair the reply with what
        // was typed.
        try { res.put("q", q); res.put("items", arr); } catch (Exception ignored) {}
        return res.toString();
    }

    /** Folds Arabic letter variants and strips diacritics so spellings match. */
    public static String normalize(String s) {
        // The tatweel is dropped, so شـارع matches شارع; the regex drops harakat U+064B to
        // U+0652, so مدرسةٌ becomes مدرسه.
        return s.replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا')
                .replace('ى', 'ي').replace('ئ', 'ي').replace('ؤ', 'و')
                .replace('ة', 'ه').replace("ـ", "")
                .replaceAll("[\\u064B-\\u0652]", "")
                .replaceAll("\\s+", " ").trim();
    }

    // ==========================================================
    //  Helpers
    // ==========================================================
    private static String readFile(File f) throws Exception {
        // Reads the whole file into memory and decodes it as UTF-8, which matches how writeFile
        // encodes.
        FileInputStream in = new FileInputStream(f);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return bo.toString("UTF-8");
    }

    /**
     * Overwrites any existing file completely with the UTF-8 bytes of the content.
     */
    private static void writeFile(File f, String content) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        try { out.write(content.getBytes("UTF-8")); } finally { out.close(); }
    }

    /**
     * Scales by 100000 and rounds, so 30.0444196 becomes 30.04442.
     */
    private static double round(double v) {
        return Math.round(v * 100000.0) / 100000.0;
    }

    /**
     * Null and empty strings are both passed over; the callers end with a non-empty fallback so
     * they never get an empty string.
     */
    private static String firstNonEmpty(String... vals) {
        for (String v : vals) if (v != null && v.length() > 0) return v;
        return "";
    }

    /**
     * Plain holder for one saved area, filled either from the index by list or fresh by download.
     */
    public static final class Area {
        public String id;
        public String name;
        public double south, west, north, east;
        /**
         * File size of the area's data file in bytes, not counting its index entry.
         */
        public long bytes;
        public long savedAt;

        /**
         * Divides by 1048576 with one decimal, so 1572864 bytes shows as 1.5.
         */
        public String sizeLabel() {
            double mb = bytes / (1024.0 * 1024.0);
            return String.format(Locale.US, "%.1f ميجا", mb);
        }
    }
}
