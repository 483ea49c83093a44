/*
 * The start, not a test: does a phone launcher's part with Robolectric as the app's host. It
 * resolves the manifest's MAIN/LAUNCHER intent, creates and resumes that activity with the
 * stand-ins of stubs/ running and the settings pointing at them, lets the WebView report the map
 * page loaded, and prints what the screen shows. Run it with: mvn test -Dtest=Start
 */
package com.lanritor.nazzelni;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import osm.StandIn;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        StandIn stubs = StandIn.start();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        main.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        Activity a = Robolectric.buildActivity(Class.forName(ri.activityInfo.name)
                .asSubclass(Activity.class), main).setup().get();
        WebView map = Host.map(a);
        Host.pageLoaded(a);
        System.out.println("== " + ri.activityInfo.name + " (stand-ins at " + stubs.url() + ")");
        System.out.println("page: " + shadowOf(map).getLastLoadedUrl()
                + ", last call into it: " + shadowOf(map).getLastEvaluatedJavascript());
        print(a.getWindow().getDecorView());
        stubs.stop();
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof RadioGroup) {
            RadioButton checked = (RadioButton) v.findViewById(((RadioGroup) v).getCheckedRadioButtonId());
            System.out.println("radius: " + (checked == null ? "-" : checked.getText()));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        } else if (v instanceof TextView && v.getId() != View.NO_ID) {
            String kind = v instanceof Button ? "[button] " : "";
            System.out.println(kind + v.getResources().getResourceEntryName(v.getId()) + ": "
                    + ((TextView) v).getText());
        }
    }
}
