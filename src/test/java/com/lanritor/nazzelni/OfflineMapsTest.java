package com.lanritor.nazzelni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import osm.StandIn;

/** Jobs 4 and 12 to 14: saved areas, over the Overpass stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    private StandIn stubs;

    @Before
    public void startStubsWithTheNetworkUp() throws Exception {
        stubs = StandIn.start();
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
    }

    @After
    public void stopStubs() {
        stubs.stop();
    }

    /** The maps screen as btnMaps opens it. */
    private Activity mapsScreen() {
        Host.open(MainActivity.class).findViewById(R.id.btnMaps).performClick();
        return Host.follow(MapsActivity.class);
    }

    /** Waits for the dialog that a worker thread hands back, and presses its button. */
    private static String answer(int button) throws InterruptedException {
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(d).getMessage().toString();
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return message;
    }

    private static String rows(Activity maps) {
        LinearLayout list = (LinearLayout) maps.findViewById(R.id.listAreas);
        View first = list.getChildAt(0);
        return first instanceof TextView ? ((TextView) first).getText().toString()
                : ((TextView) ((LinearLayout) first).getChildAt(0)).getText().toString();
    }

    @Test
    public void downloadSavesTheAreaForOfflineUse() throws Exception {
        Activity maps = mapsScreen();
        assertFalse(Host.map(maps).getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(Host.map(maps).getSettings().getAllowFileAccessFromFileURLs());
        Host.page(maps, "downloadArea", 30.03, 31.20, 30.06, 31.23);
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains("الحجم التقريبي: أقل من نصف ميجا"));
        Host.waitFor(() -> Host.lastJs(maps).startsWith("downloadFinished(true,'اتنزلت "));
        assertTrue(rows(maps).matches("منطقة \\d+/\\d+\\n\\d\\.\\d ميجا · .+"));

        OfflineMaps.Area area = OfflineMaps.list(app).get(0);
        Host.page(maps, "requestOfflineAreas");
        assertTrue(Host.lastJs(maps).startsWith("setOfflineAreas({\"areas\":[{\"id\":\"" + area.id + "\""));
        String data = (String) Host.page(maps, "readArea", area.id);
        assertTrue(data.contains("[\"primary\",\"شارع الأسيوطي\",[[30.04,31.205],"));
        assertTrue(data.contains("[\"station\",\"محطة البحوث\",30.045,31.2075]"));
        assertTrue(!data.contains("ممر المشاة") && !data.contains("محطة رمسيس") && !data.contains("فرن العيش"));

        Activity main = Host.open(MainActivity.class);
        assertTrue(((TextView) main.findViewById(R.id.tvOffline)).getText().toString().startsWith("خريطة محفوظة: 1 منطقة"));
        String found = (String) Host.page(main, "suggestLocal", "الاسيوطى");
        assertTrue(found.contains("\"n\":\"شارع الأسيوطي\""));
        assertTrue(found.contains("\"n\":\"موقف الأسيوطي\""));
    }

    @Test
    public void deleteAsksThenEmptiesTheList() throws Exception {
        OfflineMaps.download(app, 30.03, 31.20, 30.06, 31.23, "الدقي", null);
        Activity maps = mapsScreen();
        assertTrue(rows(maps).startsWith("الدقي\n"));
        LinearLayout row = (LinearLayout) ((LinearLayout) maps.findViewById(R.id.listAreas)).getChildAt(0);
        row.getChildAt(1).performClick();
        assertEquals("تمسح الخريطة المحفوظة دي؟", answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals("مفيش خريطة محفوظة لحد دلوقتي.", rows(maps));
        assertEquals("setOfflineAreas({\"areas\":[]})", Host.lastJs(maps));
        assertTrue(OfflineMaps.list(app).isEmpty());
    }

    @Test
    public void closingTheScreenMidEstimateTakesItsDialogsAlong() throws Exception {
        ActivityController<MapsActivity> screen = Robolectric.buildActivity(MapsActivity.class).setup();
        Host.call(screen.get(), "downloadArea", 30.03, 31.20, 30.06, 31.23);
        Dialog estimating = ShadowDialog.getLatestDialog();
        assertTrue(estimating.isShowing());

        screen.pause().stop().destroy();
        assertFalse(estimating.isShowing());
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("estimate")) t.join(10000);
        ShadowLooper.idleMainLooper();
        assertSame(estimating, ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadRefusesTooBigOfflineAndEmptyBoxes() throws Exception {
        Activity maps = mapsScreen();
        Host.page(maps, "downloadArea", 30.0, 31.0, 30.4, 31.2);
        assertEquals("downloadFinished(false,'المنطقة كبيرة أوي — قرّب الزوم وجرب تاني.')", Host.lastJs(maps));

        Host.page(maps, "downloadArea", 29.0, 31.0, 29.05, 31.05);
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains("أقل من نصف ميجا"));
        Host.waitFor(() -> Host.lastJs(maps).startsWith("downloadFinished(false,'مفيش بيانات"));
        assertTrue(OfflineMaps.list(app).isEmpty());

        shadowOf(cm).setActiveNetworkInfo(null);
        Host.page(maps, "downloadArea", 30.03, 31.20, 30.06, 31.23);
        assertEquals("downloadFinished(false,'التنزيل محتاج نت. شغّل النت وجرب تاني.')", Host.lastJs(maps));
    }
}
