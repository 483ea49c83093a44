package com.lanritor.nazzelni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** assets/map.html in headless Chromium, with a stand-in AndroidApp that records the page's calls. */
public class MapPageTest {

    private static final String BRIDGE = "<script>var calls = [], net = false;"
            + "window.AndroidApp = {"
            + " isOnline: function () { return net; },"
            + " onPick: function (lat, lon, n) { calls.push(['onPick', lat, lon, n]); },"
            + " suggestLocal: function (q) { return JSON.stringify({q: q, items: [{n: 'شارع الأسيوطي', a: 'محفوظة', lat: 30.044, lon: 31.215}]}); },"
            + " suggest: function (q) { calls.push(['suggest', q]); setTimeout(function () {"
            + "   showSuggestions({q: q, items: [{n: 'موقف الأسيوطي', a: 'الدقي', lat: 30.0425, lon: 31.2105}]}); }, 50); },"
            + " requestOfflineAreas: function () { calls.push(['requestOfflineAreas']); },"
            + " readArea: function (id) { return JSON.stringify({roads: [['primary', 'شارع', [[30.03, 31.0], [30.03, 31.5]]]], pois: []}); },"
            + " downloadArea: function (s, w, n, e) { calls.push(['downloadArea', s, w, n, e]); } };</script>";

    /** Loads the page, runs the script after the page's own, and returns what it put in out. */
    private static JSONObject run(String hash, String script) throws Exception {
        String page = new String(Files.readAllBytes(Paths.get("src/main/assets/map.html")), StandardCharsets.UTF_8)
                .replace("<head>", "<head>" + BRIDGE)
                .replace("</body>", "<script>var out = {}; TILE_URL = 'data:,';"
                        + "function touch(x, y) { ['pointerdown', 'pointerup'].forEach(function (t) {"
                        + "  cv.dispatchEvent(new PointerEvent(t, {pointerId: 1, clientX: x, clientY: y})); }); }" + script
                        + "setTimeout(function () { out.calls = calls; var p = document.createElement('pre');"
                        + " p.id = 'out'; p.textContent = JSON.stringify(out); document.body.appendChild(p); }, 1500);"
                        + "</script></body>");
        Path dir = Files.createTempDirectory("page");
        Path file = dir.resolve("map.html");
        Files.write(file, page.getBytes(StandardCharsets.UTF_8));
        Process p = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + dir.resolve("profile"), "--window-size=400,600", "--virtual-time-budget=5000",
                "--dump-dom", file.toUri() + hash).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String dom = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        Matcher m = Pattern.compile("<pre id=\"out\">(.*?)</pre>", Pattern.DOTALL).matcher(dom);
        assertTrue("no result in: " + dom, m.find());
        return new JSONObject(m.group(1).replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">"));
    }

    @Test
    public void pickDrawAndSearchOnTheMainScreen() throws Exception {
        JSONObject out = run("", ""
                + "function color(pt, dx, dy) { var d = g.getImageData((pt[0] + dx) * devicePixelRatio,"
                + "  (pt[1] + dy) * devicePixelRatio, 1, 1).data; return [d[0], d[1], d[2]]; }"
                + "setRadius(1); setPick(30.04, 31.21, 'هنا'); setMe(30.045, 31.205, 0);"
                + "setOfflineAreas({areas: [{id: 'a1', name: 'x', s: 30.0, w: 31.0, n: 30.1, e: 31.5}]});"
                + "setTimeout(function () {"
                + "  draw(); var pin = toScreen(30.04, 31.21), edge = toScreen(30.04 - 1 / 111.2, 31.21);"
                + "  out.pin = color(pin, 7, -20); out.me = color(toScreen(30.045, 31.205), 0, 0);"
                + "  out.road = color(toScreen(30.03, 31.19), 0, 0); out.tiles = Object.keys(tiles).length;"
                + "  out.circle = [-2, -1, 0, 1, 2].some(function (k) { var c = color(edge, 0, k); return c[0] > 180 && c[1] < 120; });"
                + "  var at = toScreen(30.035, 31.215); touch(at[0], at[1]);"
                + "  net = true; q.value = 'الأسيوطي'; q.dispatchEvent(new Event('input'));"
                + "}, 200);"
                + "setTimeout(function () { out.items = [].map.call(list.children, function (d) { return d.firstChild.textContent; });"
                + "  list.children[1].click(); }, 900);");
        assertEquals("[211,47,47]", out.getJSONArray("pin").toString());
        assertEquals("[30,136,229]", out.getJSONArray("me").toString());
        assertEquals("[224,123,32]", out.getJSONArray("road").toString());
        assertTrue(out.getBoolean("circle"));
        assertEquals(0, out.getInt("tiles"));
        assertEquals("[\"شارع الأسيوطي\",\"موقف الأسيوطي\"]", out.getJSONArray("items").toString());
        JSONArray calls = out.getJSONArray("calls");
        JSONArray tap = calls.getJSONArray(1);
        assertEquals("onPick", tap.getString(0));
        assertEquals(30.035, Double.parseDouble(tap.getString(1)), 1e-5);
        assertEquals(31.215, Double.parseDouble(tap.getString(2)), 1e-5);
        assertEquals("[\"suggest\",\"الأسيوطي\"]", calls.getJSONArray(2).toString());
        assertEquals("[\"onPick\",\"30.0425\",\"31.2105\",\"موقف الأسيوطي\"]", calls.getJSONArray(3).toString());
    }

    @Test
    public void areasModeSendsTheVisibleBox() throws Exception {
        JSONObject out = run("#areas", "setTimeout(function () { center(30.05, 31.2); touch(200, 300);"
                + "  document.getElementById('dl').click(); downloadFinished(false, 'المنطقة كبيرة');"
                + "  out.msg = document.getElementById('msg').textContent;"
                + "  out.search = getComputedStyle(document.getElementById('search')).display; }, 200);");
        JSONArray calls = out.getJSONArray("calls");
        assertEquals("[\"requestOfflineAreas\"]", calls.getJSONArray(0).toString());
        JSONArray box = calls.getJSONArray(1);
        assertEquals(2, calls.length());
        assertEquals("downloadArea", box.getString(0));
        assertTrue(box.getDouble(1) < 30.05 && 30.05 < box.getDouble(3));
        assertTrue(box.getDouble(2) < 31.2 && 31.2 < box.getDouble(4));
        assertEquals("المنطقة كبيرة", out.getString("msg"));
        assertEquals("none", out.getString("search"));
    }
}
