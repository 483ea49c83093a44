/*
 * Small helpers shared by the screens and the tracking service: the one preferences file that
 * holds the target, the home stop, the radius and the trip flag, and the texts that show
 * distances and coordinates.
 */
package com.lanritor.nazzelni;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public final class Util {

    private Util() {}

    /** The single preferences file every class reads and writes. */
    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("nazzelni", Context.MODE_PRIVATE);
    }

    /** Whole metres below one kilometre (999.6 m shows as 1.0 km), kilometres with one decimal from there on. */
    public static String fmtDistance(double metres) {
        if (Math.round(metres) < 1000) return String.format(Locale.US, "%d متر", Math.round(metres));
        return String.format(Locale.US, "%.1f كم", metres / 1000.0);
    }

    public static String fmtCoords(double lat, double lon) {
        return String.format(Locale.US, "%.5f, %.5f", lat, lon);
    }
}
