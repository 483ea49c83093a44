/*
 * Runs the main screen: a map page loaded from app assets into a WebView, a drop-off target, a
 * saved home stop, and a permission checklist that gates a background tracking service. The target
 * is kept both in the fields targetLat, targetLon and targetLabel and in shared preferences under
 * tlat, tlon and tlabel, and every path that changes it writes both. The page and the activity
 * talk both ways: scripts call the Bridge methods registered as AndroidApp, and the activity calls
 * page functions such as setPick, setMe and setRadius through evaluateJavascript. While the screen
 * is resumed, distance updates arrive as STATE broadcasts. When no trip is active, the first
 * location fix after each page load becomes the initial target.
 */
package com.lanritor.nazzelni;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * الواجهة الرئيسية — خريطة (أوف لاين + نت) + موقعك الحالي + مكان نوم، ويُحدد مكانك ومكان الوصول تلقائيًا.
 */
public class MainActivity extends Activity {

    private WebView map;
    private TextView tvTarget, tvDist, tvStatus, tvHome, tvOffline;
    private android.widget.Button btnHomeStart, btnHomeClear;
    private RadioGroup rgRadius;

    /**
     * A target of exactly (0, 0) means no target has been chosen; hasTarget relies on this.
     */
    private double targetLat, targetLon;
    private String targetLabel = "";
    /** هل ضُبِط موقعك الحالي كمكان وصول مبدئي في هذه الجلسة */
    private boolean seededFromCurrentLocation;

    /**
     * Only REQ_LOCATION is acted on in onRequestPermissionsResult; the other codes only lead to a
     * refresh of the checklist.
     */
    private static final int REQ_LOCATION = 101;
    private static final int REQ_NOTIFICATIONS = 102;
    private static final int REQ_BACKGROUND = 103;

    /** موقع أحدث من ده يبقى "طازة" وينفع نستخدمه على طول (10 دقايق) */
    private static final long FRESH_FIX_MS = 10 * 60 * 1000L;

    /** تحديثات المسافة/الحالة من خدمة المراقبة */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        // A missing dist extra defaults to -1.0, so any negative value means the text extra is
        // shown instead. For example, dist 850.0 shows the formatted distance and ignores text. If
        // both are absent, the view keeps its old text.
        @Override public void onReceive(Context context, Intent intent) {
            double dist = intent.getDoubleExtra("dist", -1.0);
            String text = intent.getStringExtra("text");
            if (dist >= 0.0) {
                tvDist.setText("فاضل لك " + Util.fmtDistance(dist));
                return;
            }
            if (text != null) tvDist.setText(text);
        }
    };

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);

        map = findViewById(R.id.map);
        tvTarget = findViewById(R.id.tvTarget);
        tvDist = findViewById(R.id.tvDist);
        tvStatus = findViewById(R.id.tvStatus);
        tvHome = findViewById(R.id.tvHome);
        tvOffline = findViewById(R.id.tvOffline);
        btnHomeStart = findViewById(R.id.btnHomeStart);
        btnHomeClear = findViewById(R.id.btnHomeClear);
        rgRadius = findViewById(R.id.rgRadius);

        WebSettings ws = map.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        map.setBackgroundColor(Color.WHITE);
        // نمنع سكرول الصفحة اللي فيها الأزرار يسرق لمس الخريطة (عشان التكبير والتحريك يشتغلوا صح)
        map.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent ev) {
                // Stops the scrolling parent from taking over the gesture so pans and pinches
                // reach the map. Returning false still lets the WebView handle the event itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Registered before loadUrl so page scripts can find AndroidApp from their first run.
        map.addJavascriptInterface(new Bridge(), "AndroidApp");
        map.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // The radius is sent again after every page load, because a freshly loaded page
                // starts without it. The default of 5 matches the radio group's fallback.
                int km = Util.prefs(MainActivity.this).getInt("km", 5);
                map.evaluateJavascript("setRadius(" + km + ")", null);
                // With an active trip the saved pin is redrawn. Otherwise the seeded flag is
                // cleared so that the next location fix becomes the target.
                if (isTracking() && hasTarget()) {
                    // The label goes inside a single-quoted JavaScript literal, so it passes
                    // through escapeJs first.
                    map.evaluateJavascript("setPick(" + targetLat + "," + targetLon + ",'"
                            + escapeJs(targetLabel) + "')", null);
                    tvDist.setText("المراقبة شغالة");
                } else {
                    // لما مفيش رحلة شغالة: نبدأ نحاول نحدد موقعك الحالي تلقائيًا
                    seededFromCurrentLocation = false;
                    tvDist.setText("بجيب موقعك الحالي...");
                }
                // الموقع الحالي دايمًا هيتجيب: أول ما تفتح التطبيق وخريطتك/البحث جاهزين.
                fetchMyLocation(true);
            }
        });
        // Loading is asynchronous, so onPageFinished runs only after onCreate has returned and the
        // target fields below have been read from preferences.
        map.loadUrl("file:///android_asset/map.html");

        SharedPreferences sp = Util.prefs(this);
        // The default "0" parses to 0.0, which leaves the target unset.
        targetLat = Double.parseDouble(sp.getString("tlat", "0"));
        targetLon = Double.parseDouble(sp.getString("tlon", "0"));
        targetLabel = sp.getString("tlabel", "");
        // Any stored radius other than 1, 2 or 10 selects the 5 km button.
        int km = sp.getInt("km", 5);
        if (km == 1) rgRadius.check(R.id.r1);
        else if (km == 2) rgRadius.check(R.id.r2);
        else if (km == 10) rgRadius.check(R.id.r10);
        else rgRadius.check(R.id.r5);
        showTarget();

        // The listener is attached after the initial check above, so restoring the saved radius
        // neither rewrites preferences nor calls into the page.
        rgRadius.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup g, int id) {
                int km = 5;
                // Any id that is not one of the three known buttons, including the 5 km one,
                // results in 5.
                if (id == R.id.r1) km = 1; else if (id == R.id.r2) km = 2; else if (id == R.id.r10) km = 10;
                Util.prefs(MainActivity.this).edit().putInt("km", km).apply();
                map.evaluateJavascript("setRadius(" + km + ")", null);
            }
        });

        findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startTracking(); }
        });
        findViewById(R.id.btnStop).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Stop.all(MainActivity.this);
                tvDist.setText("المراقبة اتوقفت");
                updateStatus();
                Toast.makeText(MainActivity.this, "المراقبة اتوقفت", Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.btnTest).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // تجربة شاشة التنبيه حتى لو بعيد عن مكان النزول
                Intent it = new Intent(MainActivity.this, AlarmActivity.class);
                it.putExtra("label", targetLabel);
                // The test flag lets the alarm screen open even when the user is far from the
                // drop-off point.
                it.putExtra("test", true);
                startActivity(it);
            }
        });
        findViewById(R.id.btnFix).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { fixNextPermission(); }
        });

        // مكان نومك (محطة أساسية دايمة)
        findViewById(R.id.btnHomeSet).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { saveHomeStop(); }
        });
        btnHomeStart.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startFromHomeStop(); }
        });
        btnHomeClear.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Removing hlat is what makes hasHomeStop return false; the other two keys are
                // removed so that no stale values remain.
                Util.prefs(MainActivity.this).edit().remove("hlat")
                        .remove("hlon").remove("hlabel").apply();
                refreshHome();
                Toast.makeText(MainActivity.this, "اتمسح", Toast.LENGTH_SHORT).show();
            }
        });

        // شاشة الخرايط المحفوظة أوف لاين
        findViewById(R.id.btnMaps).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MapsActivity.class));
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // The flag pairs registration here with unregistration in onPause, so broadcasts are
        // handled only while the screen is in the foreground and the receiver is never registered
        // twice.
        if (!receiverRegistered) {
            IntentFilter f = new IntentFilter("com.lanritor.nazzelni.STATE");
            // From API 33 the receiver is registered as not exported, so it receives only
            // broadcasts from within the app.
            if (android.os.Build.VERSION.SDK_INT >= 33)
                registerReceiver(stateReceiver, f, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(stateReceiver, f);
            receiverRegistered = true;
        }
        updateStatus();
        refreshHome();
        refreshOfflineStatus();
        // يطلب موقعك الحالي ويحطه على الخريطة أول ما يوصل
        fetchMyLocation(false);
    }

    @Override protected void onPause() {
        super.onPause();
        if (receiverRegistered) {
            unregisterReceiver(stateReceiver);
            receiverRegistered = false;
        }
        // onResume asks for a fix again.
        if (oneShot != null) ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(oneShot);
    }
    /**
     * Starts false; onResume registers the receiver and sets it, and onPause unregisters it and
     * clears it.
     */
    private boolean receiverRegistered = false;
    /** The one-shot location listener now registered, replaced by each new request. */
    private LocationListener oneShot;

    private boolean isTracking() {
        return Util.prefs(this).getBoolean("active", false);
    }

    // ===== مكان نومك الأساسي =====

    private boolean hasHomeStop() {
        // Only hlat is tested; a stored empty string counts as having no home stop.
        return Util.prefs(this).getString("hlat", "").length() > 0;
    }

    private void refreshHome() {
        if (!hasHomeStop()) {
            tvHome.setText("لسه محددتش مكانك الأساسي. اختار المكان على الخريطة وبعدين "
                    + "اضغط \"احفظ الدبوس الحالي\".");
            btnHomeStart.setVisibility(View.GONE);
            btnHomeClear.setVisibility(View.GONE);
            return;
        }
        SharedPreferences sp = Util.prefs(this);
        String label = sp.getString("hlabel", "");
        double lat = Double.parseDouble(sp.getString("hlat", "0"));
        double lon = Double.parseDouble(sp.getString("hlon", "0"));
        // For a label of "Stop", the text shows the prefix, then "Stop · ", then the coordinates.
        // With an empty label the separator is dropped.
        tvHome.setText("مكانك الأساسي: " + (label.length() > 0 ? label + " · " : "")
                + Util.fmtCoords(lat, lon));
        btnHomeStart.setVisibility(View.VISIBLE);
        btnHomeClear.setVisibility(View.VISIBLE);
    }

    private void saveHomeStop() {
        // The home stop is always a copy of the current target, so a target must exist first.
        if (!hasTarget()) {
            Toast.makeText(this, "اختار المكان على الخريطة الأول", Toast.LENGTH_LONG).show();
            return;
        }
        Util.prefs(this).edit()
                .putString("hlat", String.valueOf(targetLat))
                .putString("hlon", String.valueOf(targetLon))
                .putString("hlabel", targetLabel).apply();
        refreshHome();
        Toast.makeText(this, "اتحفظ مكانك الأساسي", Toast.LENGTH_SHORT).show();
    }

    private void startFromHomeStop() {
        // Returns without any message when no home stop is stored; the button is hidden in that
        // case anyway.
        if (!hasHomeStop()) return;
        SharedPreferences sp = Util.prefs(this);
        targetLat = Double.parseDouble(sp.getString("hlat", "0"));
        targetLon = Double.parseDouble(sp.getString("hlon", "0"));
        targetLabel = sp.getString("hlabel", "");
        // The home stop is written as the current target so the screen shows it again after a
        // restart.
        Util.prefs(this).edit()
                .putString("tlat", String.valueOf(targetLat))
                .putString("tlon", String.valueOf(targetLon))
                .putString("tlabel", targetLabel).apply();
        showTarget();
        map.evaluateJavascript("setPick(" + targetLat + "," + targetLon + ",'"
                + escapeJs(targetLabel) + "')", null);
        // startTracking checks the target and the location permission again before the service is
        // started.
        startTracking();
    }

    // ===== الخريطة الأوف لاين =====

    private void refreshOfflineStatus() {
        java.util.List<OfflineMaps.Area> areas = OfflineMaps.list(this);
        if (areas.isEmpty()) {
            tvOffline.setText("مفيش خريطة محفوظة — الخريطة والبحث محتاجين نت.");
            return;
        }
        // Sizes are summed as a long and shown in mebibytes. For example, two areas of 1,048,576
        // and 2,097,152 bytes show 2 areas and 3.0.
        long bytes = 0;
        for (OfflineMaps.Area a : areas) bytes += a.bytes;
        // Locale.US keeps the number format the same whatever the device language.
        tvOffline.setText(String.format(java.util.Locale.US,
                "خريطة محفوظة: %d منطقة · %.1f ميجا — بتشتغل من غير نت",
                areas.size(), bytes / (1024.0 * 1024.0)));
    }

    private boolean isOnline() {
        android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each missing step returns false. The result is true only when the active network reports
        // the internet capability.
        if (cm == null) return false;
        android.net.Network n = cm.getActiveNetwork();
        if (n == null) return false;
        android.net.NetworkCapabilities c = cm.getNetworkCapabilities(n);
        return c != null && c.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private boolean hasTarget() {
        // Either coordinate being nonzero counts as a target, so a point on the equator or on the
        // prime meridian is still valid. Only (0, 0) itself is treated as unset.
        return targetLat != 0.0 || targetLon != 0.0;
    }

    private void showTarget() {
        if (!hasTarget()) {
            tvTarget.setText(R.string.no_target);
        } else {
            String lab = targetLabel.length() > 0 ? (targetLabel + " · ") : "";
            tvTarget.setText("مكان النزول: " + lab + Util.fmtCoords(targetLat, targetLon));
        }
    }

    private void startTracking() {
        // The target is checked before permissions. A missing location grant starts the first step
        // of the checklist instead of starting the service.
        if (!hasTarget()) {
            Toast.makeText(this, "اختار مكان النزول من الخريطة الأول", Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasForegroundLocation()) {
            Toast.makeText(this, "محتاج صلاحية الموقع الأول", Toast.LENGTH_LONG).show();
            fixNextPermission();
            return;
        }
        Intent i = new Intent(this, TrackService.class);
        i.setAction("com.lanritor.nazzelni.START");
        // From API 26 a background start must go through startForegroundService.
        if (android.os.Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
        tvDist.setText("بنراقب الطريق...");
        Toast.makeText(this, "المراقبة بدأت. سيب التطبيق شغال في الخلفية", Toast.LENGTH_LONG).show();
    }

    // ===== صلاحيات =====
    private boolean hasForegroundLocation() {
        // Either fine or coarse location counts as granted.
        return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
    private boolean hasBackgroundLocation() {
        // Before API 29 there is no separate background permission, so the foreground grant covers
        // it.
        if (android.os.Build.VERSION.SDK_INT < 29) return hasForegroundLocation();
        return checkSelfPermission(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
    private boolean hasNotifications() {
        // Before API 33 notifications need no runtime grant, so this counts as satisfied.
        if (android.os.Build.VERSION.SDK_INT < 33) return true;
        return checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }
    private boolean batteryOk() {
        android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(getPackageName());
    }
    private boolean overlayOk() {
        return android.provider.Settings.canDrawOverlays(this);
    }

    private void updateStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append(hasForegroundLocation() ? "✓" : "✗").append(" صلاحية الموقع\n");
        sb.append(hasBackgroundLocation() ? "✓" : "✗").append(" الموقع دايماً (في الخلفية)\n");
        sb.append(hasNotifications() ? "✓" : "✗").append(" الإشعارات\n");
        sb.append(batteryOk() ? "✓" : "✗").append(" تحسين البطارية متوقف\n");
        sb.append(overlayOk() ? "✓" : "✗").append(" الظهور فوق التطبيقات");
        // Reads the same "active" flag that isTracking uses.
        if (Util.prefs(this).getBoolean("active", false)) sb.append("\n\nالمراقبة شغالة دلوقتي");
        tvStatus.setText(sb.toString());
    }

    /**
     * Handles one missing item per tap, in a fixed order: location, notifications, background
     * location, battery optimisation, then overlay. The user taps again to move to the next item.
     * Background location comes after foreground location because the system grants it only once
     * foreground access exists.
     */
    private void fixNextPermission() {
        if (!hasForegroundLocation()) {
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION);
            return;
        }
        if (!hasNotifications() && android.os.Build.VERSION.SDK_INT >= 33) {
            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                    REQ_NOTIFICATIONS);
            return;
        }
        if (!hasBackgroundLocation()) {
            // The background permission is requested in code only from API 30; on older versions
            // only the hint is shown.
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        REQ_BACKGROUND);
            }
            Toast.makeText(this, "اختار \"السماح دايماً\"", Toast.LENGTH_LONG).show();
            return;
        }
        if (!batteryOk()) {
            try {
                // Opens the per-app dialog first. If starting it throws, the general battery
                // optimisation list is opened instead.
                Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                i.setData(Uri.parse("package:" + getPackageName()));
                startActivity(i);
            } catch (Exception e) {
                startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            }
            return;
        }
        if (!overlayOk()) {
            try {
                Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                i.setData(Uri.parse("package:" + getPackageName()));
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(this, "افتح الإعدادات وادي التطبيق صلاحية الظهور فوق التطبيقات",
                        Toast.LENGTH_LONG).show();
            }
            return;
        }
        Toast.makeText(this, "كل الصلاحيات تمام", Toast.LENGTH_SHORT).show();
    }

    @Override public void onRequestPermissionsResult(int req, String[] p, int[] res) {
        super.onRequestPermissionsResult(req, p, res);
        updateStatus();
        // أول ما المستخدم يدي الصلاحية، نجيب موقعه الحالي على طول
        if (req == REQ_LOCATION && hasForegroundLocation()) {
            fetchMyLocation(true);
        }
    }

    /**
     * يجيب موقعك الحالي ويحطه على الخريطة (الدبوس الأزرق).
     * showCachedFix == true: لو فيه آخر موقع معروف طازة نعرضه على طول، وبعدين نستنى تحديث جديد.
     */
    private void fetchMyLocation(final boolean showCachedFix) {
        // Without a location grant the method does nothing, so callers need no check of their own.
        if (!hasForegroundLocation()) return;
        final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // أحدث آخر موقع معروف من كل المزودين
            String[] provs = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER};
            Location best = null;
            // Keeps the newest cached fix across the three providers, compared by fix time.
            for (String pr : provs) {
                Location l = lm.getLastKnownLocation(pr);
                if (l == null) continue;
                if (best == null || l.getTime() > best.getTime()) best = l;
            }
            // A cached fix is shown only when showCachedFix is true and it is under ten minutes old.
            // For example, a fix four minutes old is pushed and one twelve minutes old is skipped; a
            // live fix is still requested in both cases.
            if (best != null && System.currentTimeMillis() - best.getTime() < FRESH_FIX_MS && showCachedFix) {
                pushMe(best);
            }

            // نسأل عن الموقع الحالي مرة واحدة
            if (oneShot != null) lm.removeUpdates(oneShot);
            oneShot = new LocationListener() {
                @Override public void onLocationChanged(Location loc) {
                    pushMe(loc);
                    try { lm.removeUpdates(this); } catch (Exception ignored) {}
                }
                @Override public void onStatusChanged(String provider, int status, Bundle e) {}
                @Override public void onProviderEnabled(String provider) {}
                @Override public void onProviderDisabled(String provider) {}
            };
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // A minimum time and distance of zero give the first available fix; callbacks are
                // delivered on the main looper.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, oneShot, getMainLooper());
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, oneShot, getMainLooper());
            }
        } catch (Exception ignored) {}
    }

    private void pushMe(final Location loc) {
        // Posts to the UI thread so the WebView call and the view updates always run there,
        // whichever thread calls pushMe.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                map.evaluateJavascript("setMe(" + loc.getLatitude() + "," + loc.getLongitude()
                        + ",1)", null);
                seedFromCurrentLocation(loc);
            }
        });
    }

    /**
     * نحدد مكان الوصول المبدئي = موقعك الحالي، مرة واحدة في الجلسة ولو مفيش مراقبة شغالة.
     */
    private void seedFromCurrentLocation(Location loc) {
        // Seeds at most once per page load, because onPageFinished clears the flag, and never
        // while a trip is active, so a running trip's target is not overwritten.
        if (seededFromCurrentLocation || isTracking()) return;
        seededFromCurrentLocation = true;
        targetLat = loc.getLatitude();
        targetLon = loc.getLongitude();
        targetLabel = "موقعي الحالي";
        Util.prefs(this).edit()
                .putString("tlat", String.valueOf(targetLat))
                .putString("tlon", String.valueOf(targetLon))
                .putString("tlabel", targetLabel).apply();
        showTarget();
        tvDist.setText("");
        // The label here is a fixed string, so it is inserted without escapeJs.
        map.evaluateJavascript("setMeAndPick(" + targetLat + "," + targetLon + ",'موقعي الحالي')", null);
    }

    private static String escapeJs(String s) {
        if (s == null) return "";
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again. A newline would end the string literal, so it becomes a space. For
        // example, it's becomes it\'s. Null gives an empty string.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ");
    }

    // ===== JS bridge =====
    private class Bridge {
        /**
         * Bridge methods are called on a WebView thread rather than the UI thread, so each change
         * to fields or views is posted with runOnUiThread.
         */
        @JavascriptInterface
        public void onPick(final String lat, final String lon, final String label) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    // An unparseable coordinate leaves the method before the label and preferences
                    // are touched.
                    try {
                        targetLat = Double.parseDouble(lat);
                        targetLon = Double.parseDouble(lon);
                    } catch (Exception e) { return; }
                    targetLabel = label == null ? "" : label;
                    Util.prefs(MainActivity.this).edit()
                            .putString("tlat", String.valueOf(targetLat))
                            .putString("tlon", String.valueOf(targetLon))
                            .putString("tlabel", targetLabel).apply();
                    showTarget();
                    Toast.makeText(MainActivity.this, "اتحدد مكان النزول", Toast.LENGTH_SHORT).show();
                }
            });
        }
        @JavascriptInterface
        public void suggest(final String query) {
            // Both the results path and the error path go back to the UI thread before calling
            // into the page.
            Places.suggest(query, new Places.Callback() {
                @Override public void onResults(final java.util.List<Places.Place> results) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            map.evaluateJavascript("showSuggestions(" + Places.toJson(query, results) + ")", null);
                        }
                    });
                }
                @Override public void onError() {
                    runOnUiThread(new Runnable() {
                        @Override public void run() { map.evaluateJavascript("searchFailed()", null); }
                    });
                }
            });
        }
        /** الخريطة تسأل: فيه مناطق أوف لاين محفوظة؟ */
        @JavascriptInterface
        public void requestOfflineAreas() {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    map.evaluateJavascript("setOfflineAreas(" + OfflineMaps.areasJson(MainActivity.this) + ")", null);
                }
            });
        }
        /** الخريطة تطلب محتوى منطقة محفوظة أوف لاين */
        @JavascriptInterface
        public String readArea(String id) {
            // Returns synchronously to the calling script, running on the bridge thread.
            return OfflineMaps.readArea(MainActivity.this, id);
        }
        /** الخريطة تسأل: في نت دلوقتي؟ */
        @JavascriptInterface
        public boolean isOnline() {
            // Qualified with MainActivity.this because an unqualified call would resolve to this
            // bridge method itself.
            return MainActivity.this.isOnline();
        }
        /** البحث أوف لاين في الخرايط المحفوظة */
        @JavascriptInterface
        public String suggestLocal(final String query) {
            return OfflineMaps.searchLocal(MainActivity.this, query);
        }

        /** الخريطة تطلب تحديد مكانك الحالي */
        @JavascriptInterface
        public void requestMyLocation() {
            runOnUiThread(new Runnable() {
                // Passes showCachedFix as true, so a recent cached fix is shown at once while a live
                // one is awaited.
                @Override public void run() { fetchMyLocation(true); }
            });
        }
    }
}
