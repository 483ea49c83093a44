/*
 * Exercises starting, watching and stopping a trip and the alarm screen under Robolectric, with
 * the target and radius placed in the app's prefs before each test. Helpers start the trip through
 * the real button and then run the requested service as the system would, so each test drives the
 * activity, the service and the alarm screen together and checks their results through prefs,
 * broadcasts, started or stopped components, vibration and the alarm's private player.
 */
package com.lanritor.nazzelni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 to 9: start a trip, stop it, ring the alarm. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Every data source gets a 1000 ms duration and zero preparation delay, so the alarm's
        // MediaPlayer can prepare and report playing under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The target lies at 30.0444, 31.2357 with a 2 km radius; startWithoutATargetStartsNothing
        // clears these values to test the missing-target path.
        Util.prefs(app).edit().putString("tlat", "30.0444").putString("tlon", "31.2357")
                .putString("tlabel", "رمسيس").putInt("km", 2).apply();
    }

    /** btnStart, then the service that it asked for, started as the system would. */
    private ServiceController<TrackService> startTrip(Activity main) {
        main.findViewById(R.id.btnStart).performClick();
        // This takes the queued start request off the shadow's queue, so later
        // getNextStartedService calls see only newer requests.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.lanritor.nazzelni.START", start.getAction());
        // The service is built from the captured intent and gets onCreate, then onStartCommand
        // with flags 0 and start id 1.
        ServiceController<TrackService> svc = Robolectric.buildService(TrackService.class, start).create().startCommand(0, 1);
        // Running the main looper lets any work posted during the start finish before the test
        // reads the screen.
        ShadowLooper.idleMainLooper();
        return svc;
    }

    /**
     * This counts every broadcast with the action since the test began, not just recent ones, so
     * callers compare counts taken before and after a step.
     */
    private long sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    private boolean vibrating() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    /**
     * The alarm keeps its player in a private field, so the test reads it by reflection; null
     * means no player is held.
     */
    private static MediaPlayer player(Activity alarm) throws Exception {
        Field f = AlarmActivity.class.getDeclaredField("player");
        f.setAccessible(true);
        return (MediaPlayer) f.get(alarm);
    }

    @Test
    public void tripShowsTheDistanceThenRingsOnceInsideTheRadius() throws Exception {
        Activity main = Host.open(MainActivity.class);
        ServiceController<TrackService> svc = startTrip(main);
        assertTrue(Util.prefs(app).getBoolean("active", false));
        assertNotNull(shadowOf(svc.get()).getLastForegroundNotification());
        assertEquals("مستني الموقع...", Host.text(main, R.id.tvDist));

        // 30.2244 is 0.18 degrees north of the target, about 20 km, which is outside the 2 km
        // radius, so no alarm starts.
        Host.fix(30.2244, 31.2357);
        assertTrue(Host.text(main, R.id.tvDist).matches("فاضل لك \\d+\\.\\d كم"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // 30.0534 is 0.009 degrees away, about 1 km, inside the radius, so the alarm screen opens.
        Host.fix(30.0534, 31.2357);
        Activity alarm = Host.follow(AlarmActivity.class);
        assertEquals("رمسيس", Host.text(alarm, R.id.tvAlarmWhere));
        assertTrue(Host.text(alarm, R.id.tvAlarmDist).matches("فاضل لك \\d+ متر"));
        assertTrue(player(alarm).isPlaying());
        assertTrue(vibrating());
        // At about 111 m the fix is still inside the radius, yet no second alarm may start.
        Host.fix(30.0454, 31.2357);
        assertNull(shadowOf(app).getNextStartedActivity());

        alarm.findViewById(R.id.btnStopAlarm).performClick();
        assertTrue(alarm.isFinishing());
        assertFalse(vibrating());
        assertFalse(Util.prefs(app).getBoolean("active", true));
        assertEquals(TrackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void stopEndsTheTripAndItsUpdates() {
        Activity main = Host.open(MainActivity.class);
        ServiceController<TrackService> svc = startTrip(main);
        main.findViewById(R.id.btnStop).performClick();
        assertFalse(Util.prefs(app).getBoolean("active", true));
        assertEquals(TrackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("المراقبة اتوقفت", Host.text(main, R.id.tvDist));
        assertEquals(1, sent("com.lanritor.nazzelni.SILENCE"));

        svc.destroy();
        // The count is taken after destroy, so any fix handled later would raise it.
        long states = sent("com.lanritor.nazzelni.STATE");
        Host.fix(30.0534, 31.2357);
        assertEquals(states, sent("com.lanritor.nazzelni.STATE"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void alarmScreenRingsForATestAndClosesQuietlyOtherwise() throws Exception {
        Activity main = Host.open(MainActivity.class);
        main.findViewById(R.id.btnTest).performClick();
        Activity alarm = Host.follow(AlarmActivity.class);
        assertEquals("دي تجربة للمنبه", Host.text(alarm, R.id.tvAlarmDist));
        assertTrue(vibrating());
        Stop.all(app);
        ShadowLooper.idleMainLooper();
        assertTrue(alarm.isFinishing());
        assertFalse(vibrating());
        assertNull(player(alarm));

        // This alarm is built with only a label extra and must finish at once without creating a
        // player.
        Activity quiet = Robolectric.buildActivity(AlarmActivity.class,
                new Intent(app, AlarmActivity.class).putExtra("label", "رمسيس")).setup().get();
        assertTrue(quiet.isFinishing());
        assertNull(player(quiet));
    }

    @Test
    public void startWithoutATargetStartsNothing() {
        Util.prefs(app).edit().clear().apply();
        Activity main = Host.open(MainActivity.class);
        main.findViewById(R.id.btnStart).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("اختار مكان النزول من الخريطة الأول", ShadowToast.getTextOfLatestToast());
    }
}
