/*
 * STAND-IN, not the real services: a small local HTTP server that replaces the two outside
 * servers the app talks to, which these machines can't reach.
 *  - POST /api/interpreter (form field data) stands in for the Overpass API: it runs the union
 *    query that OfflineMaps.buildQuery writes (element type, tag = value or ~ regex, bounding box)
 *    over data.json beside this file, and answers as "out geom" or "out count".
 *  - GET /search?q=...&limit=... stands in for Nominatim's search: the elements of data.json whose
 *    names contain the query, in the jsonv2 reply's shape.
 * Tests and the start command run it in-process on a free loopback port, and point the app at it
 * with the system properties nazzelni.overpass and nazzelni.geocoder.
 */
package osm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandIn {

    /** One filter of the union, e.g. way["highway"~"^(primary)$"](30.0,31.2,30.1,31.3); */
    private static final Pattern FILTER = Pattern.compile(
            "(node|way)\\[\"([^\"]+)\"(=|~)\"([^\"]*)\"\\]\\(([^,]+),([^,]+),([^,]+),([^)]+)\\);");

    private final HttpServer server;
    private final JSONArray elements;

    private StandIn() throws Exception {
        elements = new JSONObject(read(StandIn.class.getResourceAsStream("/osm/data.json")))
                .getJSONArray("elements");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/interpreter", ex -> answer(ex, this::overpass));
        server.createContext("/search", ex -> answer(ex, this::search));
        server.start();
    }

    /** Starts the stand-in and points the app's two settings at it. */
    public static StandIn start() throws Exception {
        StandIn s = new StandIn();
        System.setProperty("nazzelni.overpass", s.url() + "/api/interpreter");
        System.setProperty("nazzelni.geocoder", s.url());
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String overpass(HttpExchange ex) throws Exception {
        String query = form(read(ex.getRequestBody())).get("data");
        Map<String, JSONObject> hits = new LinkedHashMap<>();
        Matcher m = FILTER.matcher(query);
        while (m.find()) {
            double s = Double.parseDouble(m.group(5)), w = Double.parseDouble(m.group(6));
            double n = Double.parseDouble(m.group(7)), e = Double.parseDouble(m.group(8));
            Pattern re = m.group(3).equals("~") ? Pattern.compile(m.group(4)) : null;
            for (int i = 0; i < elements.length(); i++) {
                JSONObject el = elements.getJSONObject(i);
                String v = el.getJSONObject("tags").optString(m.group(2), null);
                if (!el.getString("type").equals(m.group(1)) || v == null) continue;
                if (re == null ? !v.equals(m.group(4)) : !re.matcher(v).find()) continue;
                if (inBox(el, s, w, n, e)) hits.put(el.getString("type") + el.getLong("id"), el);
            }
        }
        JSONArray out = new JSONArray();
        if (query.contains("out count;")) {
            int ways = 0;
            for (JSONObject el : hits.values()) if (el.getString("type").equals("way")) ways++;
            JSONObject tags = new JSONObject().put("nodes", String.valueOf(hits.size() - ways))
                    .put("ways", String.valueOf(ways)).put("relations", "0").put("total", String.valueOf(hits.size()));
            out.put(new JSONObject().put("type", "count").put("id", 0).put("tags", tags));
        } else {
            for (JSONObject el : hits.values()) out.put(el);
        }
        return new JSONObject().put("version", 0.6).put("elements", out).toString();
    }

    /** A node inside the box, or a way with any point inside it. */
    private static boolean inBox(JSONObject el, double s, double w, double n, double e) throws Exception {
        JSONArray pts = el.optJSONArray("geometry");
        if (pts == null) pts = new JSONArray().put(el);
        for (int i = 0; i < pts.length(); i++) {
            double lat = pts.getJSONObject(i).getDouble("lat"), lon = pts.getJSONObject(i).getDouble("lon");
            if (lat >= s && lat <= n && lon >= w && lon <= e) return true;
        }
        return false;
    }

    private String search(HttpExchange ex) throws Exception {
        Map<String, String> params = form(ex.getRequestURI().getRawQuery());
        String q = params.get("q").trim().toLowerCase();
        int limit = Integer.parseInt(params.getOrDefault("limit", "10"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < elements.length() && out.length() < limit; i++) {
            JSONObject el = elements.getJSONObject(i), tags = el.getJSONObject("tags");
            String name = tags.optString("name");
            if (name.isEmpty() || !name.toLowerCase().contains(q)) continue;
            JSONArray g = el.optJSONArray("geometry");
            JSONObject at = g == null ? el : g.getJSONObject(g.length() / 2);
            String in = tags.optString("is_in");
            out.put(new JSONObject().put("place_id", el.getLong("id")).put("osm_type", el.getString("type"))
                    .put("lat", String.valueOf(at.getDouble("lat"))).put("lon", String.valueOf(at.getDouble("lon")))
                    .put("name", name).put("display_name", in.isEmpty() ? name : name + ", " + in));
        }
        return out.toString();
    }

    private interface Body { String make(HttpExchange ex) throws Exception; }

    /** 200 with the JSON reply, or 400 when the request can't be read. */
    private static void answer(HttpExchange ex, Body body) throws java.io.IOException {
        int code = 200;
        String text;
        try {
            text = body.make(ex);
        } catch (Exception e) {
            code = 400;
            text = "error: " + e;
        }
        byte[] bytes = text.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", code == 200 ? "application/json; charset=utf-8" : "text/plain");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(bytes); }
    }

    private static Map<String, String> form(String raw) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        in.transferTo(bo);
        in.close();
        return bo.toString("UTF-8");
    }
}
