package com.lanritor.nazzelni;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the tests do in the place of the phone: open screens, play the page's part, wait. */
final class Host {

    private Host() {}

    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Opens the screen that an activity started, as the system would. */
    static Activity follow(Class<? extends Activity> screen) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(next != null && next.getComponent().getClassName().equals(screen.getName()));
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static WebView map(Activity a) {
        return (WebView) a.findViewById(R.id.map);
    }

    /** The WebView's report that the map page has loaded. */
    static void pageLoaded(Activity a) {
        shadowOf(map(a)).getWebViewClient().onPageFinished(map(a), shadowOf(map(a)).getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
    }

    static String lastJs(Activity a) {
        return String.valueOf(shadowOf(map(a)).getLastEvaluatedJavascript());
    }

    /** Calls AndroidApp.name(args) as the page does, then runs what it posted to the main thread. */
    static Object page(Activity a, String name, Object... args) throws Exception {
        Object r = call(a, name, args);
        ShadowLooper.idleMainLooper();
        return r;
    }

    /** The same call, leaving what it posts queued. */
    static Object call(Activity a, String name, Object... args) throws Exception {
        Object bridge = shadowOf(map(a)).getJavascriptInterface("AndroidApp");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A GPS fix, a few seconds after the last one, as the trip service asks for one every 2 s. */
    static void fix(double lat, double lon) {
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main thread until the condition holds, for work that other threads hand back. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
