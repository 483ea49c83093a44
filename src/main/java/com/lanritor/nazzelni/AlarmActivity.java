/*
 * Shows a full-screen alarm over the lock screen that plays a looping alarm sound at maximum alarm
 * volume and vibrates until it is stopped. It can be stopped by the stop button, the back key, a
 * SILENCE broadcast, or a 5-minute timer. If the "active" preference is false and this is not a
 * test ring, it closes without making any sound. Every exit path goes through silence(), which
 * runs at most once because of the stopped flag, and onDestroy calls it again as a last resort.
 * Only the button, back and timer paths also call Stop.all.
 */
package com.lanritor.nazzelni;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

// أكتفية التنبيه — ملو الشاشة، بتعيط، وما بتبطلش غير بعد 5 دقايق، زرار إلغاء، أو سحبة لبرا (back).
public class AlarmActivity extends Activity {

    // 5 دقايق
    private static final long AUTO_STOP_MS = 300000L;

    /**
     * Set only after playback has started successfully, and null otherwise, so silence() skips the
     * player when it is null.
     */
    private MediaPlayer player;
    private Vibrator vibrator;
    private Handler handler;
    /**
     * Once set to true it is never cleared in this instance, so any later call to silence()
     * returns at once.
     */
    private boolean stopped = false;
    /**
     * Makes sure onDestroy unregisters the receiver only if it was registered, and only once.
     */
    private boolean receiverRegistered = false;

    // الرسيڤر بيوقف الصوت فوراً ويقفل الأكتفية.
    private final BroadcastReceiver silenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // The broadcast path only silences and closes this screen; unlike requestStop it does
            // not call Stop.all.
            silence();
            finishQuietly();
        }
    };

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);

        // افتحها فوق شاشة القفل وولّع الشاشة.
        if (Build.VERSION.SDK_INT >= 27) {
            // The API 27+ methods are used together with the older window flags below, so both old
            // and new releases wake and show over the keyguard.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
              | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
              | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
              | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_alarm);

        String label = getIntent().getStringExtra("label");
        String dist = getIntent().getStringExtra("dist");
        boolean testRing = getIntent().getBooleanExtra("test", false);

        TextView tvWhere = findViewById(R.id.tvAlarmWhere);
        TextView tvDist = findViewById(R.id.tvAlarmDist);
        tvWhere.setText((label == null || label.length() == 0) ? "المكان اللي اخترته" : label);
        // The test flag takes priority over dist; if neither applies, tvDist keeps the text from
        // the layout.
        if (testRing) {
            tvDist.setText("دي تجربة للمنبه");
        } else if (dist != null) {
            tvDist.setText("فاضل لك " + dist);
        }

        findViewById(R.id.btnStopAlarm).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { requestStop(); }
        });

        // رسيڤر لإيقاف الصوت وقت ما الأكتفية مفتوحة.
        IntentFilter filter = new IntentFilter("com.lanritor.nazzelni.SILENCE");
        if (Build.VERSION.SDK_INT >= 33) {
            // RECEIVER_NOT_EXPORTED means only broadcasts from this app reach the receiver.
            registerReceiver(silenceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(silenceReceiver, filter);
        }
        // Registration happens before the early-exit check, so onDestroy still unregisters it even
        // when the screen closes quietly.
        receiverRegistered = true;

        // مفيش تنبيه فعّال ودي مش تجربة — اقفل من غير صوت.
        if (!testRing && !Util.prefs(this).getBoolean("active", false)) {
            // On this path handler stays null, which is why silence() checks handler for null.
            finishQuietly();
            return;
        }

        // مهلة الإيقاف التلقائي (5 دقايق)
        handler = new Handler(Looper.getMainLooper());
        // Schedules the 5-minute stop, because AUTO_STOP_MS is 300000 ms = 5 × 60 × 1000.
        handler.postDelayed(new Runnable() {
            @Override public void run() { requestStop(); }
        }, AUTO_STOP_MS);

        startRinging();
    }

    // لو الأكتفية لسه مفتوحة ووصلها intent جديد.
    @Override
    protected void onNewIntent(Intent i) {
        // Only calls super; the current texts and ringing stay as they are, and getIntent() still
        // returns the first intent.
        super.onNewIntent(i);
    }

    private void startRinging() {
        // ارفع صوت المنبّه لأقصى حد.
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // The flags value of 0 sets the volume without showing any UI; if it fails, ringing
            // continues at the current volume.
            am.setStreamVolume(AudioManager.STREAM_ALARM,
                am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        } catch (Exception ig) { }

        MediaPlayer mp = null;
        AssetFileDescriptor afd = null;
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            afd = getResources().openRawResourceFd(R.raw.alarm);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // Looping keeps the sound going until silence() releases the player.
            mp.setLooping(true);
            mp.prepare();
            mp.start();
            player = mp;
        } catch (Exception e) {
            // If any setup step throws, there is no sound, but vibration is still attempted below.
            if (mp != null) mp.release();
            try { if (afd != null) afd.close(); } catch (Exception ig) { }
            player = null;
        }

        // اهتزاز مستمر معاه.
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // The pattern alternates off and on durations in ms, starting with no delay; repeat
            // index 0 restarts it from the beginning, so vibration lasts until cancel().
            long[] pattern = new long[]{0, 700, 300, 700, 300, 1200, 400};
            if (Build.VERSION.SDK_INT >= 26) {
                v.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                v.vibrate(pattern, 0);
            }
            vibrator = v;
        } catch (Exception e) { }
    }

    // أوقف الصوت والاهتزاز.
    private void silence() {
        if (stopped) return;
        stopped = true;
        // Cancels the pending auto-stop so it cannot run requestStop after a manual stop.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (player != null) {
            try {
                player.setOnCompletionListener(null);
                player.setOnErrorListener(null);
                if (player.isPlaying()) player.stop();
            } catch (Exception ig) { }
            try { player.release(); } catch (Exception ig) { }
            player = null;
        }
        if (vibrator != null) {
            try { vibrator.cancel(); } catch (Exception ig) { }
            vibrator = null;
        }
    }

    // اوقف الصوت واقفل الأكتفية ووقف الباقي.
    private void requestStop() {
        // Silences the alarm first so the sound ends before the screen closes and the other parts
        // are stopped.
        silence();
        finishQuietly();
        Stop.all(this);
    }

    // اقفل الأكتفية وشيلها من الريسنت.
    private void finishQuietly() {
        // Also removes the task from recents, so the alarm screen is not left in the app switcher.
        finishAndRemoveTask();
    }

    // زر الرجوع بيمشي نفس مسار الإيقاف.
    @Override
    public void onBackPressed() {
        requestStop();
    }

    @Override
    protected void onDestroy() {
        // Covers the case where the system destroys the screen without any stop path running; if
        // the alarm is already silenced, this does nothing.
        silence();
        if (receiverRegistered) {
            try { unregisterReceiver(silenceReceiver); } catch (Exception ig) { }
            receiverRegistered = false;
        }
        super.onDestroy();
    }
}
