/*
 * Ends a trip from wherever it is called: clears the trip flag, stops the tracking service so its
 * notification goes, and tells an open alarm screen to go quiet and close.
 */
package com.lanritor.nazzelni;

import android.content.Context;
import android.content.Intent;

public final class Stop {

    private Stop() {}

    public static void all(Context ctx) {
        Util.prefs(ctx).edit().putBoolean("active", false).apply();
        ctx.stopService(new Intent(ctx, TrackService.class));
        // The receivers are not exported, so the broadcast is addressed to this app only.
        ctx.sendBroadcast(new Intent("com.lanritor.nazzelni.SILENCE").setPackage(ctx.getPackageName()));
    }
}
