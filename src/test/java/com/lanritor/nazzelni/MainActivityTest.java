package com.lanritor.nazzelni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.view.View;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import osm.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandIn stubs;

    @After
    public void stopStubs() {
        if (stubs != null) stubs.stop();
    }

    @Test
    public void launcherOpensTheMainScreenWithTheSavedChoices() {
        Util.prefs(app).edit().putString("tlat", "30.0444").putString("tlon", "31.2357")
                .putString("tlabel", "رمسيس").putInt("km", 2)
                .putString("hlat", "30.05").putString("hlon", "31.2").putString("hlabel", "البيت").apply();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        assertEquals(MainActivity.class.getName(), ri.activityInfo.name);

        Activity a = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("file:///android_asset/map.html", shadowOf(Host.map(a)).getLastLoadedUrl());
        assertFalse(Host.map(a).getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(Host.map(a).getSettings().getAllowFileAccessFromFileURLs());
        assertEquals("مكان النزول: رمسيس · 30.04440, 31.23570", Host.text(a, R.id.tvTarget));
        assertEquals(R.id.r2, ((RadioGroup) a.findViewById(R.id.rgRadius)).getCheckedRadioButtonId());
        assertEquals("مكانك الأساسي: البيت · 30.05000, 31.20000", Host.text(a, R.id.tvHome));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnHomeStart).getVisibility());
    }

    @Test
    public void pickOnTheMapSetsTheTarget() throws Exception {
        Activity a = Host.open(MainActivity.class);
        assertEquals(app.getString(R.string.no_target), Host.text(a, R.id.tvTarget));
        Host.page(a, "onPick", "30.05", "31.22", "محطة البحوث");
        assertEquals("30.05", Util.prefs(app).getString("tlat", ""));
        assertEquals("محطة البحوث", Util.prefs(app).getString("tlabel", ""));
        assertEquals("مكان النزول: محطة البحوث · 30.05000, 31.22000", Host.text(a, R.id.tvTarget));

        Host.page(a, "onPick", "not a number", "31.0", "x");
        assertEquals("محطة البحوث", Util.prefs(app).getString("tlabel", ""));
    }

    @Test
    public void searchOnlineAsksTheGeocoder() throws Exception {
        stubs = StandIn.start();
        Activity a = Host.open(MainActivity.class);
        Host.page(a, "suggest", "الأسيوطي");
        Host.waitFor(() -> Host.lastJs(a).startsWith("showSuggestions"));
        assertTrue(Host.lastJs(a).contains("\"n\":\"شارع الأسيوطي\",\"a\":\"الدقي, الجيزة, مصر\""));
        assertTrue(Host.lastJs(a).contains("\"n\":\"موقف الأسيوطي\""));

        Host.page(a, "suggest", "مطار");
        Host.waitFor(() -> Host.lastJs(a).contains("مطار"));
        assertEquals("showSuggestions({\"q\":\"مطار\",\"items\":[]})", Host.lastJs(a));

        stubs.stop();
        stubs = null;
        Host.page(a, "suggest", "الدقي");
        Host.waitFor(() -> Host.lastJs(a).equals("searchFailed()"));
    }

    @Test
    public void myLocationSeedsTheTargetOncePerPageLoad() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Activity a = screen.get();
        Host.pageLoaded(a);
        assertEquals("بجيب موقعك الحالي...", Host.text(a, R.id.tvDist));
        Host.fix(30.04, 31.21);
        assertEquals("setMeAndPick(30.04,31.21,'موقعي الحالي')", Host.lastJs(a));
        assertEquals("مكان النزول: موقعي الحالي · 30.04000, 31.21000", Host.text(a, R.id.tvTarget));

        Host.page(a, "requestMyLocation");
        Host.fix(30.06, 31.25);
        assertEquals("setMe(30.06,31.25,1)", Host.lastJs(a));
        assertEquals("30.04", Util.prefs(app).getString("tlat", ""));

        // No fix comes: the screen asks again on each load, and lets go while it is away.
        ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
        Host.page(a, "requestMyLocation");
        Host.pageLoaded(a);
        assertEquals(1, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        screen.pause();
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        screen.resume();
        assertEquals(1, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void radiusChoiceIsSavedAndDrawn() {
        Activity a = Host.open(MainActivity.class);
        a.findViewById(R.id.r10).performClick();
        assertEquals(10, Util.prefs(app).getInt("km", 5));
        assertEquals("setRadius(10)", Host.lastJs(a));
    }

    @Test
    public void fixAsksForTheNextMissingPermission() {
        Activity a = Host.open(MainActivity.class);
        assertTrue(Host.text(a, R.id.tvStatus).startsWith("✗ صلاحية الموقع"));
        a.findViewById(R.id.btnFix).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        a.findViewById(R.id.btnFix).performClick();
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void homeStopIsSavedStartedAndCleared() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity a = Host.open(MainActivity.class);
        a.findViewById(R.id.btnHomeSet).performClick();
        assertEquals("اختار المكان على الخريطة الأول", ShadowToast.getTextOfLatestToast());

        Host.page(a, "onPick", "30.05", "31.2", "البيت");
        a.findViewById(R.id.btnHomeSet).performClick();
        assertEquals("30.05", Util.prefs(app).getString("hlat", ""));
        Host.page(a, "onPick", "30.1", "31.3", "الشغل");

        a.findViewById(R.id.btnHomeStart).performClick();
        assertEquals("30.05", Util.prefs(app).getString("tlat", ""));
        assertEquals(TrackService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        a.findViewById(R.id.btnHomeClear).performClick();
        assertFalse(Util.prefs(app).contains("hlat"));
        assertEquals(View.GONE, a.findViewById(R.id.btnHomeStart).getVisibility());
    }
}
