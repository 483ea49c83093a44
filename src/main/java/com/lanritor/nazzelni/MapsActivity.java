/*
 * Hosts the offline map page in a WebView and shows a native list of saved areas with delete
 * buttons. The page talks to Java through Bridge, and downloadArea first checks connectivity and
 * the size limit. startEstimate then counts elements on a worker thread, and askConfirm shows that
 * estimate, or askNoEstimate asks whether to download anyway. startDownload runs
 * OfflineMaps.download on another worker thread and forwards progress messages to the shared
 * dialog. Results come back through tell, pushAreas and refreshList, and every UI or
 * evaluateJavascript call is posted back to the UI thread.
 */
package com.lanritor.nazzelni;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MapsActivity extends Activity {

    private WebView map;
    private LinearLayout listAreas;
    /**
     * A single dialog is created lazily and reused for both the estimate and download phases.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        map = findViewById(R.id.map);
        listAreas = findViewById(R.id.listAreas);

        WebSettings ws = map.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        map.setBackgroundColor(0xFFF7F3EA);
        // Exposes Bridge to the page's JavaScript as the global object AndroidApp.
        map.addJavascriptInterface(new Bridge(), "AndroidApp");

        map.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The areas are pushed only after the page finishes loading, because
                // setOfflineAreas must already exist in the page when it is called.
                pushAreas();
            }
        });
        map.loadUrl("file:///android_asset/map.html#areas");
        refreshList();
    }

    private void pushAreas() {
        // The JSON is put straight into the call as a JavaScript argument, so areasJson must
        // return a valid JavaScript literal.
        map.evaluateJavascript("setOfflineAreas(" + OfflineMaps.areasJson(this) + ")", null);
    }

    // ===== شاشة "خرائطي" =====

    private void refreshList() {
        // The list is rebuilt from scratch on every call, including after a delete or a finished
        // download.
        listAreas.removeAllViews();
        List<OfflineMaps.Area> all = OfflineMaps.list(this);
        if (all.isEmpty()) {
            TextView none = new TextView(this);
            none.setText("مفيش خريطة محفوظة لحد دلوقتي.");
            none.setTextSize(13);
            none.setPadding(8, 12, 8, 12);
            listAreas.addView(none);
            return;
        }
        // Uses an Arabic locale for month names, e.g. "5 مارس 2024".
        SimpleDateFormat fmt = new SimpleDateFormat("d MMM yyyy", new Locale("ar"));
        for (final OfflineMaps.Area a : all) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(4, 6, 4, 6);

            TextView info = new TextView(this);
            String date = fmt.format(new Date(a.savedAt));
            String name = (a.name != null && a.name.length() > 0) ? a.name : "منطقة محفوظة";
            info.setText(name + "\n" + a.sizeLabel() + " · " + date);
            info.setTextSize(13);
            // Zero width with weight 1 lets the text take the remaining row width, and the delete
            // button keeps its natural size.
            info.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(info);

            Button del = new Button(this);
            del.setText("حذف");
            del.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { confirmDelete(a); }
            });
            row.addView(del);

            listAreas.addView(row);
        }
    }

    private void confirmDelete(final OfflineMaps.Area a) {
        new AlertDialog.Builder(this)
            .setMessage("تمسح الخريطة المحفوظة دي؟")
            .setPositiveButton("امسح", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // After deleting, both the native list and the page's area list are refreshed
                    // so they stay in sync.
                    OfflineMaps.delete(MapsActivity.this, a.id);
                    refreshList();
                    pushAreas();
                    Toast.makeText(MapsActivity.this, "اتمسحت", Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton("إلغاء", null)
            .show();
    }

    // ===== تنزيل منطقة =====

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Returns false when there is no connectivity manager, no active network, or no
        // capabilities, and true only if the network reports INTERNET.
        if (cm == null) return false;
        Network net = cm.getActiveNetwork();
        if (net == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void showProgress(final String msg) {
        // Not cancelable, so the user cannot dismiss the dialog while a worker thread is still
        // running; if it is already showing, only its text changes.
        if (progress == null) { progress = new ProgressDialog(this); progress.setCancelable(false); }
        progress.setMessage(msg);
        if (!progress.isShowing()) progress.show();
    }

    private void hideProgress() {
        if (progress != null && progress.isShowing()) progress.dismiss();
    }

    @Override
    protected void onDestroy() {
        // A worker still running keeps going (a download is still saved), but its dialog goes
        // with the screen and what it hands back later is dropped.
        hideProgress();
        super.onDestroy();
    }

    private void tell(final boolean ok, final String msg) {
        // The message is placed inside a single-quoted JavaScript string, so each apostrophe
        // becomes a space; for example "it's" becomes "it s". The ok flag is written as true or
        // false.
        map.evaluateJavascript("downloadFinished(" + ok + ",'" + msg.replace("'", " ") + "')", null);
    }

    private void startEstimate(final double s, final double w, final double n, final double e) {
        showProgress("بقدّر حجم المنطقة...");
        new Thread(new Runnable() {
            @Override public void run() {
                int count;
                try {
                    // Any failure here, not only a timeout, leads to the ask-without-estimate
                    // dialog.
                    count = OfflineMaps.countElements(s, w, n, e);
                } catch (Exception ex) {
                    // ما رديش — اسأل إذا عايز تنزّل من غير تقدير.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (isDestroyed()) return;
                            hideProgress();
                            askNoEstimate(s, w, n, e);
                        }
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isDestroyed()) return;
                        hideProgress();
                        askConfirm(s, w, n, e, count);
                    }
                });
            }
        }, "estimate").start();
    }

    private void askNoEstimate(final double s, final double w, final double n, final double e) {
        new AlertDialog.Builder(this)
            .setTitle("مقدرتش أجيب تقدير الحجم")
            .setMessage("السيرفر مش مشغول أو مش راضي يرد. تحب ننزّل على طول؟")
            .setPositiveButton("نزّل", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) { startDownload(s, w, n, e); }
            })
            .setNegativeButton("إلغاء", null)
            .show();
    }

    private void askConfirm(final double s, final double w, final double n, final double e, int count) {
        // Converts the degree spans to km with fixed factors. For example, with s=30.0, n=30.2,
        // w=31.0 and e=31.3, heightKm = 22.2 and widthKm = 28.8, shown as "29 كم × 22 كم" (width
        // first).
        final double heightKm = (n - s) * 111.0;
        final double widthKm = (e - w) * 96.0;
        final String msg = "المنطقة: " + Math.round(widthKm) + " كم × " + Math.round(heightKm) + " كم"
            + "\nالحجم التقريبي: " + OfflineMaps.estimateLabel(count)
            + "\nهتتنزّل مرة واحدة وتشتغل بعد كده من غير نت.";
        new AlertDialog.Builder(this)
            .setTitle("نزّل الخريطة؟")
            .setMessage(msg)
            .setPositiveButton("نزّل", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) { startDownload(s, w, n, e); }
            })
            .setNegativeButton("إلغاء", null)
            .show();
    }

    private void startDownload(final double s, final double w, final double n, final double e) {
        showProgress("بنزّل الخريطة... يتيمه تاخد دقيقة");
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // The area name uses the day and month in US-locale digits, e.g. "منطقة 5/3".
                    final OfflineMaps.Area area = OfflineMaps.download(MapsActivity.this, s, w, n, e,
                        "منطقة " + new SimpleDateFormat("d/M", Locale.US).format(new Date()),
                        new OfflineMaps.Progress() {
                            public void step(final String msg) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Progress steps arrive from the download thread; if the
                                        // dialog has already been hidden, they are dropped.
                                        if (progress != null && progress.isShowing()) progress.setMessage(msg);
                                    }
                                });
                            }
                        });
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (isDestroyed()) return;
                            hideProgress();
                            refreshList();
                            pushAreas();
                            tell(true, "اتنزلت " + area.sizeLabel() + " — الخريطة بقت شغالة من غير نت");
                        }
                    });
                } catch (final Exception ex) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (isDestroyed()) return;
                            hideProgress();
                            // The exception messages "too-big" and "empty" get specific text; any
                            // other message, including null, gets the generic failure text.
                            String why = "too-big".equals(ex.getMessage())
                                ? "المنطقة كبيرة أوي. قرّب الزوم وجرب تاني."
                                : "empty".equals(ex.getMessage())
                                    ? "مفيش بيانات في المنطقة دي. جرب منطقة تانية."
                                    : "التنزيل فشل. جرب تاني بعد شوية أو صغّر المنطقة.";
                            tell(false, why);
                        }
                    });
                }
            }
        }, "download").start();
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so methods that touch the UI
     * post to the UI thread, while readArea and isOnline return directly.
     */
    private class Bridge {
        @JavascriptInterface
        public void requestOfflineAreas() {
            runOnUiThread(new Runnable() {
                public void run() { pushAreas(); }
            });
        }

        @JavascriptInterface
        public String readArea(String id) {
            // Returns the stored area data synchronously to the calling JavaScript.
            return OfflineMaps.readArea(MapsActivity.this, id);
        }

        @JavascriptInterface
        public boolean isOnline() {
            return MapsActivity.this.isOnline();
        }

        @JavascriptInterface
        public void downloadArea(final double s, final double w, final double n, final double e) {
            // Posted to the UI thread because tell and the dialogs need it.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!isOnline()) {
                        tell(false, "التنزيل محتاج نت. شغّل النت وجرب تاني.");
                        return;
                    }
                    // Each span is capped at 0.35 degrees; for example, n − s = 0.4 is rejected.
                    // Math.abs lets swapped corners pass the check.
                    if (Math.abs(n - s) > OfflineMaps.MAX_SIDE_DEGREES
                            || Math.abs(e - w) > OfflineMaps.MAX_SIDE_DEGREES) {
                        tell(false, "المنطقة كبيرة أوي — قرّب الزوم وجرب تاني.");
                        return;
                    }
                    startEstimate(s, w, n, e);
                }
            });
        }
    }
}
