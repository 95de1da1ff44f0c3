/*
 * Hosts a single-page web app in a full-screen WebView and gives it native reach through a
 * JavaScript bridge. Page files come from APK assets under "www" for one fixed https host, and
 * navigation to any other host is handed to an outside app. On launch the activity builds the
 * view, arms alarms and reminders, asks for notification and battery permissions across launches,
 * and loads the start page with any deep-link hash from the launching intent. The page drives
 * native state such as reminders, adhan, playback, widget, lock-screen text and language through
 * Bridge, and native events come back as evaluateJavascript calls. Back presses and notification
 * taps on a running app are turned into changes to the page's location hash instead of reloads.
 */
package com.draritix.quran;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps one WebView in the field web from build until onDestroy. Every callback that touches it
 * checks for null, because playback actions and back presses can arrive after it is destroyed.
 */
public class MainActivity extends Activity {

    private static final String TAG = "Rukn";

    /* The app lives at a https origin. Assets are served locally for this
     * host and everything else opens outside. */
    private static final String HOST = "appassets.androidplatform.net";
    /**
     * Loaded when no saved WebView state is restored. A deep-link hash is appended as-is, so it
     * must begin with '#' for the URL to keep pointing at index.html.
     */
    private static final String START_URL = "https://" + HOST + "/index.html";
    /**
     * Opaque ARGB colour shared by the root, the WebView and the failure screen, so the window
     * shows one colour before the page paints.
     */
    private static final int BG = 0xFF0A1024;

    /**
     * Created in build and set to null in onDestroy; the bridge callbacks and the media host test
     * it before use.
     */
    private WebView web;

    /* A geolocation grant waits here while the runtime permission dialog is
     * up, then resolves when the result arrives. */
    private GeolocationPermissions.Callback pendingGeo;
    /**
     * Set together with pendingGeo and cleared together after the permission result; it is handed
     * back unchanged in the invoke call.
     */
    private String pendingGeoOrigin;

    /* A notification-tap deep link taken from the launch intent and applied
     * to the initial page load. */
    private String pendingHash;

    /**
     * Runs build first, so the page and bridge exist before the scheduling helpers run. Any
     * Throwable from any step, including the WebView constructor, replaces the screen through
     * showFailure instead of crashing the activity.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            build(state);
            // These steps follow build in order; if one throws, the later ones are skipped and the
            // failure screen replaces the page that build already loaded.
            Salawat.scheduleNext(this);

            NextPrayer.refresh(this);
            LastReadNotifier.ensureChannel(this);
            LastReadNotifier.show(this);
        } catch (Throwable t) {
            /* Show a readable message instead of a blank screen. */
            Log.e(TAG, "startup failed", t);
            showFailure(t);
        }
    }

    /** Volume-down stops the adhan and is NOT consumed to change the volume. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        try {
            // Matches only the key-down of volume-down, so the key-up that follows still goes to
            // super. While no adhan plays, the key keeps its normal volume action.
            if (e != null && e.getAction() == KeyEvent.ACTION_DOWN
                    && e.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
                    && AdhanService.isPlaying()) {
                AdhanService.stop(this);
                return true; /* swallowed only while the adhan plays */
            }
        } catch (Throwable t) { Log.w(TAG, "volume stop", t); }
        return super.dispatchKeyEvent(e);
    }

    /** Re-posts the lock screen ayah whenever the app comes back to the foreground. */
    @Override
    protected void onResume() {
        super.onResume();
        // Posting on every resume keeps the notification in step with whatever saveLastRead stored
        // while the page was open; a failure is only logged.
        try { LastReadNotifier.show(this); }
        catch (Throwable t) { Log.w(TAG, "lock ayah resume", t); }
    }

    /**
     * Builds the view tree and configures the WebView, then wires clients, insets, back handling,
     * the bridge and the playback host, arms alarms, and finally loads the start page unless saved
     * state was restored. The load comes last so the clients and bridge are attached before the
     * first request.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void build(Bundle state) {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BG);

        web = new WebView(this);
        web.setBackgroundColor(BG);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true);
        // File and content URLs are off; the page's own files are reached only through the https
        // host that Client serves from assets.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // Lets page script start audio without a user gesture.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(false);
        // Fixed at 100 percent so the system font-size setting does not rescale page text.
        s.setTextZoom(100);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // With mixed content never allowed, any http sub-resource on the https page is blocked.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= 26) s.setSafeBrowsingEnabled(true);

        web.setWebViewClient(new Client());
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage m) {
                /* Surfaces page console output through adb logcat. */
                Log.i(TAG, "console " + m.message() + " @" + m.lineNumber());
                // Returning true marks the message handled, so the WebView does not print it again
                // itself.
                return true;
            }

            /* The page never grants location itself; without the OS permission,
             * fine or coarse, the runtime dialog is shown and the answer is passed on later. */
            @Override
            public void onGeolocationPermissionsShowPrompt(
                    String origin, GeolocationPermissions.Callback cb) {
                if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    pendingGeo = cb; pendingGeoOrigin = origin;
                    // Request code 71 is the one onRequestPermissionsResult resolves; fine and
                    // coarse are asked together in one dialog.
                    requestPermissions(new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION}, 71);
                    return;
                }
                // With retain set to false the grant is not remembered, so each later prompt
                // passes through this permission check again.
                cb.invoke(origin, true, false);
            }
        });

        web.setVerticalScrollBarEnabled(false);
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        /* Edge-to-edge: pad the root by the system bars and cutout. */
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            try {
                int top, bottom, left, right;
                // API 30 and up combine system bars and the display cutout into one Insets; older
                // levels fall back to the system-window inset getters.
                if (Build.VERSION.SDK_INT >= 30) {
                    Insets b = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                    top = b.top; bottom = b.bottom; left = b.left; right = b.right;
                } else {
                    top = insets.getSystemWindowInsetTop();
                    bottom = insets.getSystemWindowInsetBottom();
                    left = insets.getSystemWindowInsetLeft();
                    right = insets.getSystemWindowInsetRight();
                }
                v.setPadding(left, top, right, bottom);
            } catch (Throwable t) { Log.w(TAG, "insets", t); }
            // The insets are returned unconsumed, so the WebView child still receives them after
            // the root pads itself.
            return insets;
        });

        /* Back goes through the page history. */
        try {
            // On API 33 and up the back gesture goes through this dispatcher; older levels reach
            // handleBack through onBackPressed.
            if (Build.VERSION.SDK_INT >= 33) {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        new OnBackInvokedCallback() { public void onBackInvoked() { handleBack(); } });
            }
        } catch (Throwable t) { Log.w(TAG, "back callback", t); }

        try {
            // The page reaches Bridge as window.RuknBridge, and only its methods marked
            // @JavascriptInterface are visible there.
            web.addJavascriptInterface(new Bridge(), "RuknBridge");
        } catch (Throwable t) { Log.w(TAG, "bridge", t); }

        // Channels are created before any alarm is armed. Arming failures are only logged, so the
        // page still loads.
        Notifier.ensureChannels(this);
        try { Adhan.armAll(this); Reminders.reschedule(this);
              // The boolean from repairIfNeeded only decides whether a log line is written.
              if (AdhanDiag.repairIfNeeded(this)) Log.i(TAG, "adhan alarm re-armed at launch"); }
        catch (Throwable t) { Log.w(TAG, "arm", t); }

        /* Two permissions, each asked once. */
        askForTheTwoPermissionsOnce();

        /* Route the playback notification's controls to the page. */
        PlaybackService.setHost(new PlaybackService.Host() {
            // Called by the playback service with a notification action name. evaluateJavascript
            // must run on the UI thread, hence the hop, and the call is dropped once onDestroy has
            // nulled web.
            public void onMediaAction(final String action) {
                runOnUiThread(new Runnable() { public void run() {
                    if (web == null) return;
                    // The expression calls window.__ruknMedia only if the page has defined it, so
                    // an action that arrives before the page script is ready is ignored without a
                    // script error.
                    web.evaluateJavascript("window.__ruknMedia && window.__ruknMedia('" + action + "')", null);
                }});
            }
        });

        /* A notification tapped from a cold start picks up on the initial
         * page load. */
        Intent launch = getIntent();
        if (launch != null) pendingHash = launch.getStringExtra("hash");

        // restoreState returns null when the bundle holds no WebView state, so a fresh load
        // happens both on a cold start and when nothing could be restored.
        if (state == null || web.restoreState(state) == null) {
            String launchUrl = START_URL;
            if (pendingHash != null && pendingHash.length() > 0) {
                launchUrl = START_URL + pendingHash;
            }
            web.loadUrl(launchUrl);
            // Cleared after use so the hash applies to this one initial load only.
            pendingHash = null;
        }
    }

    /** A notification tap on an already-open app must NOT reload the page. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        final String hash = intent.getStringExtra("hash");
        if (hash == null || hash.length() == 0 || web == null) return;
        // JSONObject.quote wraps the hash in double quotes with quotes and backslashes escaped, so
        // the page receives it as one string literal. Setting only location.hash changes the route
        // without fetching the page again.
        web.evaluateJavascript("location.hash=" + JSONObject.quote(hash), null);
    }

    /* ------------------------- permissions, asked on the first visit ------------------------- */

    /**
     * Asks for the notification permission and the battery-optimisation
     * exemption, one per launch and each only once.
     */
    private void askForTheTwoPermissionsOnce() {
        // Each flag is written before its prompt appears, so a prompt that is dismissed or
        // interrupted is not repeated. The early return leaves the battery request for a later
        // launch, so the notification dialog and the settings screen never appear together. Below
        // API 33 the first block is skipped and the battery step can run on the very first launch.
        try {
            SharedPreferences sp = Reminders.prefs(this);

            /* Permission 1: POST_NOTIFICATIONS. */
            if (Build.VERSION.SDK_INT >= 33
                    && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                    && !sp.getBoolean("askedNotifications2", false)) {
                sp.edit().putBoolean("askedNotifications2", true).apply();
                // Request code 73 is not resolved in onRequestPermissionsResult; the grant is read
                // later through checkSelfPermission.
                requestPermissions(
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 73);
                return; /* one dialog at a time */
            }

            /* Permission 2: battery-optimisation exemption. */
            if (!AdhanDiag.batteryExempt(this)
                    && !sp.getBoolean("askedBattery2", false)) {
                sp.edit().putBoolean("askedBattery2", true).apply();
                Intent i = new Intent(android.provider.Settings
                        .ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                i.setData(Uri.parse("package:" + getPackageName()));
                startActivity(i);
            }
        } catch (Throwable t) { Log.w(TAG, "permission asks", t); }
    }

    /** A short note above the page. Failures here are ignored. */
    private void toast(final String message) {
        // Swallows every Throwable so bridge error paths can call it without raising a new
        // failure.
        try {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
        super.onRequestPermissionsResult(requestCode, perms, results);
        // Results for any other request code, and results with no pending callback, stop here
        // after super. For example, the code 72 request from askNotifications ends at this check.
        if (requestCode != 71 || pendingGeo == null) return;
        // Either entry will do: approximate location grants coarse alone. An interrupted request
        // delivers an empty array, which counts as denied.
        boolean granted = false;
        for (int r : results) granted |= r == PackageManager.PERMISSION_GRANTED;
        try { pendingGeo.invoke(pendingGeoOrigin, granted, false); }
        catch (Throwable t) { Log.w(TAG, "geo permission", t); }
        // Cleared after every resolution so a later result cannot invoke the same callback twice.
        pendingGeo = null; pendingGeoOrigin = null;
    }

    /**
     * Builds its own root instead of reusing one, because build may have failed halfway. Example:
     * an IllegalStateException with message "x" shows as "IllegalStateException: x", and a null
     * message shows the class name alone.
     */
    private void showFailure(Throwable t) {
        try {
            /* The exception type and message, selectable so it can be copied. */
            String detail = t.getClass().getSimpleName()
                    + (t.getMessage() == null ? "" : ": " + t.getMessage());
            TextView v = new TextView(this);
            v.setText("The app could not start.\n\n" + detail
                    + "\n\nSend this text to support and it will be fixed.");
            v.setTextColor(0xFFFFFFFF);
            v.setTextSize(13);
            v.setPadding(40, 160, 40, 40);
            v.setTextIsSelectable(true);
            FrameLayout root = new FrameLayout(this);
            root.setBackgroundColor(BG);
            root.addView(v);
            setContentView(root);
        } catch (Throwable ignored) { /* nothing left to try */ }
    }

    private void openOutside(Uri uri) {
        // ACTION_VIEW hands the URI to whatever app claims it; when none does, startActivity
        // throws and the link is dropped without notice.
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (Exception ignored) { /* no app to handle it */ }
    }

    /* ---- asset serving: the page's own files come from the APK assets ---- */

    private static String mimeFor(String path) {
        // Matching is on the lowercased suffix, so "/A.PNG" gives image/png; any unlisted
        // extension falls back to application/octet-stream.
        String p = path.toLowerCase();
        if (p.endsWith(".html") || p.endsWith(".htm")) return "text/html";
        if (p.endsWith(".js") || p.endsWith(".mjs")) return "application/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".json") || p.endsWith(".webmanifest")) return "application/json";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".woff")) return "font/woff";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".ico")) return "image/x-icon";
        return "application/octet-stream";
    }

    /**
     * Serves requests for HOST from APK assets and sends navigation to any other host out of the
     * WebView.
     */
    private class Client extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Returning null lets the WebView load other hosts in its usual way.
            if (u == null || !HOST.equals(u.getHost())) return null; /* not ours */

            String path = u.getPath();
            // Root and empty paths map to index.html. Example: "/js/app.js" becomes the asset
            // "www/js/app.js", served as application/javascript.
            if (path == null || path.equals("/") || path.isEmpty()) path = "/index.html";
            String asset = "www" + path;
            try {
                InputStream in = getAssets().open(asset);
                Map<String, String> h = new HashMap<>();
                h.put("Cache-Control", "no-cache");
                // Encoding is left null, so the charset comes from the content itself. Every asset
                // found is answered with status 200, and no-cache makes the WebView revalidate
                // each one instead of reusing a cached copy.
                return new WebResourceResponse(mimeFor(path), null, 200, "OK", h, in);
            } catch (IOException e) {
                Log.w(TAG, "asset miss: " + asset);
                // A missing asset falls through to the WebView's own loading for that URL.
                return null; /* let the WebView handle it */
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            Uri u = req.getUrl();
            if (u == null) return false;
            if (HOST.equals(u.getHost())) return false; /* our own page */
            openOutside(u);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri u = Uri.parse(url);
            if (u == null || HOST.equals(u.getHost())) return false;
            openOutside(u);
            return true;
        }
    }

    /**
     * super is not called, so the activity finishes only when handleBack decides to.
     */
    @Override public void onBackPressed() { handleBack(); }

    /** Steps back in the page's hash history, or closes the app at the root. */
    private void handleBack() {
        // The script answers 'exit' when the hash is empty, '#' or '#/', and otherwise calls
        // history.back(). evaluateJavascript delivers the result JSON-encoded, for example
        // "\"exit\"", which is why contains is used instead of equals. If web is gone or
        // evaluation throws, the activity closes at once.
        if (web == null) { finish(); return; }
        try {
            web.evaluateJavascript(
                    "(function(){var h=location.hash;if(!h||h==='#/'||h==='#'){return 'exit';}history.back();return 'back';})()",
                    new ValueCallback<String>() {
                        public void onReceiveValue(String value) {
                            if (value != null && value.contains("exit")) finish();
                        }
                    });
        } catch (Throwable ignored) { finish(); }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saves the WebView's back-forward list so build can restore it instead of reloading
        // START_URL.
        if (web != null) web.saveState(out);
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super and set to null so the playback host and handleBack can see it is
        // gone.
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }

    /* --------------------------------- the bridge --------------------------------- */

    private class Bridge {
        /**
         * Only keys present in the JSON are written, so the page can send a partial update, and
         * malformed JSON throws before anything is stored. Coordinates are kept as raw long bits
         * because SharedPreferences has no double type; readers need Double.longBitsToDouble. The
         * fallbacks passed to optDouble, optString and the rest apply only when a key is present
         * but holds an unusable value.
         */
        @JavascriptInterface
        public void saveReminderSettings(String json) {
            try {
                JSONObject o = new JSONObject(json);
                SharedPreferences.Editor e = Reminders.prefs(MainActivity.this).edit();
                if (o.has("lat")) e.putLong("lat", Double.doubleToRawLongBits(o.optDouble("lat", 30.7865)));
                if (o.has("lon")) e.putLong("lon", Double.doubleToRawLongBits(o.optDouble("lon", 31.0004)));
                if (o.has("method")) e.putString("method", o.optString("method", "egypt"));
                if (o.has("asr")) e.putInt("asr", o.optInt("asr", 1));
                if (o.has("lead")) e.putInt("lead", o.optInt("lead", 10));
                if (o.has("daily")) e.putBoolean("daily", o.optBoolean("daily", false));
                if (o.has("kahf")) e.putBoolean("kahf", o.optBoolean("kahf", true));
                if (o.has("dh")) e.putInt("dh", o.optInt("dh", 20));
                if (o.has("dm")) e.putInt("dm", o.optInt("dm", 0));
                if (o.has("prayers")) {
                    JSONArray list = o.optJSONArray("prayers");
                    // Always writes all six flags p0 to p5, and missing or non-boolean entries
                    // become false. Example: [true,false,true] turns p0 and p2 on and p1, p3, p4
                    // and p5 off. A value that is not an array gives a null list and turns all six
                    // off.
                    for (int i = 0; i < 6; i++) {
                        boolean on = list != null && i < list.length() && list.optBoolean(i, false);
                        e.putBoolean("p" + i, on);
                    }
                }
                // apply updates the in-memory preferences at once, so reschedule reads the new
                // values even before the disk write completes.
                e.apply(); Reminders.reschedule(MainActivity.this);
            } catch (Throwable t) { Log.w(TAG, "reminder settings", t); }
        }

        @JavascriptInterface public void checkForUpdate() {
            try { Updater.check(MainActivity.this); }
            catch (Throwable t) { Log.w(TAG, "update", t); }
        }

        /** Opens the system share sheet with the given text. */
        @JavascriptInterface public void shareText(String text) {
            try {
                final Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, text);
                final Intent chooser = Intent.createChooser(send,
                        "شارك التطبيق");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Bridge methods run on a WebView background thread, not the UI thread, so the
                // chooser is started through runOnUiThread.
                runOnUiThread(new Runnable() { public void run() {
                    try { startActivity(chooser); }
                    catch (Throwable t) { Log.w(TAG, "share", t); }
                } });
            } catch (Throwable t) { Log.w(TAG, "share", t); }
        }

        /** Top inset in pixels — WebView does not always report env(). */
        @JavascriptInterface public int insetTop() {
            // getRootWindowInsets is null until the decor view is attached; then the framework
            // dimension status_bar_height is used, and 0 if that resource is missing. The value is
            // in device pixels, not CSS pixels.
            try {
                WindowInsets i = getWindow().getDecorView().getRootWindowInsets();
                if (i != null) return i.getSystemWindowInsetTop();
                /* Fallback: status bar height resource. */
                int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
                return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
            } catch (Throwable t) { return 0; }
        }

        /** Bottom inset (navigation bar) for UIs anchored to the bottom edge. */
        @JavascriptInterface public int insetBottom() {
            // Same fallback order as insetTop, using the framework dimension
            // navigation_bar_height.
            try {
                WindowInsets i = getWindow().getDecorView().getRootWindowInsets();
                if (i != null) return i.getSystemWindowInsetBottom();
                int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
            } catch (Throwable t) { return 0; }
        }

        @JavascriptInterface public String appVersion() {
            // Answers the package's versionName, and an empty string for any failure.
            try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
            catch (Throwable t) { return ""; }
        }

        /* ----------------------- reminder notifications ----------------------- */

        /**
         * "granted" | "denied" | "unasked". "unasked" is the page's cue to
         * show its own ask screen; "denied" means it was asked before.
         */
        @JavascriptInterface public String notificationState() {
            // Below API 33 notifications need no runtime grant, so the answer is always granted.
            // The flag read here is askedNotifications, which only askNotifications writes; the
            // launch-time ask writes askedNotifications2 instead.
            if (Build.VERSION.SDK_INT < 33) return "granted"; /* no runtime gate */
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) return "granted";
            SharedPreferences sp = Reminders.prefs(MainActivity.this);
            return sp.getBoolean("askedNotifications", false) ? "denied" : "unasked";
        }

        /** Shows the system notification permission dialog and remembers the ask. */
        @JavascriptInterface public void askNotifications() {
            // Nothing happens below API 33. The flag is set before the dialog, so a dismissed
            // dialog still reads as denied. Code 72 is not resolved in onRequestPermissionsResult,
            // so the page learns the outcome only by calling notificationState again.
            if (Build.VERSION.SDK_INT < 33) return;
            Reminders.prefs(MainActivity.this).edit()
                    .putBoolean("askedNotifications", true).apply();
            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 72);
        }

        /* ----------------- playback notification ----------------- */

        /** Starts or updates the playback foreground service. */
        @JavascriptInterface public void startPlayback(String title, String subtitle, boolean playing) {
            // The same intent, with action "start", both starts and updates the service. On API 26
            // and up it is started as a foreground service, which the platform then requires to
            // call startForeground promptly.
            try {
                Intent intent = new Intent(MainActivity.this, PlaybackService.class);
                intent.putExtra("action", "start");
                intent.putExtra("title", title);
                intent.putExtra("subtitle", subtitle);
                intent.putExtra("playing", playing);
                if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent);
                else startService(intent);
            } catch (Throwable t) { Log.w(TAG, "startPlayback", t); }
        }

        @JavascriptInterface public void updatePlayback(String title, String subtitle, boolean playing) {
            // An update simply resends the start intent with the new title, subtitle and playing
            // state.
            startPlayback(title, subtitle, playing);
        }

        @JavascriptInterface public void stopPlaybackService() {
            try { PlaybackService.stop(MainActivity.this); }
            catch (Throwable t) { Log.w(TAG, "stopPlayback", t); }
        }

        /** Keep the widget's words in step with whatever the page is showing. */
        @JavascriptInterface public void saveWidgetData(String json) {
            // Absent fields are saved as empty strings, so each call replaces all three widget
            // texts together.
            try {
                JSONObject o = new JSONObject(json);
                WidgetProvider.save(MainActivity.this,
                        o.optString("wird", ""),
                        o.optString("ayah", ""),
                        o.optString("ref", ""));
            } catch (Throwable t) { Log.w(TAG, "widget data", t); }
        }

        /* ------------------- the lock screen ayah ------------------- */

        /** The reader feeds this with the last read position. */
        @JavascriptInterface public void saveLastRead(String json) {
            try {
                // Missing keys fall back to 1 for s and a and to empty text and ref; malformed
                // JSON saves nothing.
                JSONObject o = new JSONObject(json);
                LastReadNotifier.save(MainActivity.this,
                        o.optInt("s", 1), o.optInt("a", 1),
                        o.optString("text", ""), o.optString("ref", ""));
            } catch (Throwable t) { Log.w(TAG, "last read", t); }
        }

        @JavascriptInterface public void setLockAyah(boolean on) {
            try { LastReadNotifier.setEnabled(MainActivity.this, on); }
            catch (Throwable t) { Log.w(TAG, "lock ayah", t); }
        }

        @JavascriptInterface public boolean lockAyahOn() {
            // Answers false when the state cannot be read.
            try { return LastReadNotifier.enabled(MainActivity.this); }
            catch (Throwable t) { return false; }
        }

        /** Adhkar reminders, on by default. */
        @JavascriptInterface public void setAdhkarReminders(boolean on) {
            // The flag is written before reschedule so the new schedule reflects it.
            try { Reminders.prefs(MainActivity.this).edit().putBoolean("adhkar", on).apply();
                  Reminders.reschedule(MainActivity.this); }
            catch (Throwable t) { Log.w(TAG, "adhkar reminders", t); }
        }

        @JavascriptInterface public boolean adhkarRemindersOn() {
            // An absent key reads as true, so adhkar reminders stay on until the page turns them
            // off; a failure also answers true.
            try { return Reminders.prefs(MainActivity.this).getBoolean("adhkar", true); }
            catch (Throwable t) { return true; }
        }

        @JavascriptInterface public String lockAyahStatus() {
            // Answers "{}" on failure so the result is still valid JSON.
            try { return LastReadNotifier.status(MainActivity.this); }
            catch (Throwable t) { return "{}"; }
        }

        /** Post once now and return the result. */
        @JavascriptInterface public String lockAyahPost() {
            // Passes on whatever LastReadNotifier.show returns; "error" stands for a thrown
            // failure.
            try { return LastReadNotifier.show(MainActivity.this); }
            catch (Throwable t) { return "error"; }
        }

        /**
         * The page publishes its resolved language so native text (lock-screen
         * ayah, next prayer) can follow it.
         */
        @JavascriptInterface public void setUiLanguage(String lang) {
            // The language is stored first so the next-prayer refresh and the reposted
            // notification both read the new value.
            try {
                Lang.set(MainActivity.this, lang);
                NextPrayer.refresh(MainActivity.this);
                LastReadNotifier.show(MainActivity.this); /* redraw in the new language */
            }
            catch (Throwable t) { Log.w(TAG, "ui language", t); }
        }

        /* ------------------- الصلاة على النبي ﷺ ------------------- */

        @JavascriptInterface public void setSalawat(boolean on) {
            try { Salawat.setEnabled(MainActivity.this, on); }
            catch (Throwable t) { Log.w(TAG, "salawat", t); }
        }

        @JavascriptInterface public boolean salawatOn() {
            // Answers false when the state cannot be read.
            try { return Salawat.enabled(MainActivity.this); }
            catch (Throwable t) { return false; }
        }

        /* ----------------------- the home-screen widget ----------------------- */

        /**
         * Ask the launcher to place the widget. Where the launcher does not
         * allow it, a message points to the launcher's own widget list.
         */
        @JavascriptInterface public void pinWidget() {
            // Runs on the UI thread because bridge calls arrive on a background thread. Pinning
            // needs API 26 or newer; on older levels, and when the launcher reports no support, a
            // toast is shown instead. The boolean from requestPinAppWidget only says whether the
            // request was sent, and the user still confirms in the launcher.
            runOnUiThread(new Runnable() { public void run() {
                try {
                    if (Build.VERSION.SDK_INT < 26) {
                        toast("افتح قائمة الويدجت في الشاشة الرئيسية واختار رَتِّل");
                        return;
                    }
                    AppWidgetManager mgr = AppWidgetManager.getInstance(MainActivity.this);
                    if (!mgr.isRequestPinAppWidgetSupported()) {
                        toast("الشاشة الرئيسية مش بتسمح بالإضافة من هنا — ضيفه من قائمة الويدجت");
                        return;
                    }
                    boolean fine = mgr.requestPinAppWidget(
                            new ComponentName(MainActivity.this, WidgetProvider.class), null, null);
                    toast(fine ? "اختر تأكيد الإضافة" : "الشاشة الرئيسية مش بتسمح بالإضافة من هنا");
                } catch (Throwable t) { Log.w(TAG, "pinWidget", t); }
            }});
        }

        /* ---------------------------- the adhan ---------------------------- */

        @JavascriptInterface public void setAdhan(int index, boolean on) {
            // The flag is stored before reschedule so the new schedule includes it.
            try { Adhan.set(MainActivity.this, index, on);
                  Reminders.reschedule(MainActivity.this); }
            catch (Throwable t) { Log.w(TAG, "adhan", t); }
        }

        /** Play a sample of one adhan voice. */
        @JavascriptInterface public void previewAdhanVoice(int voice) {
            try { AdhanPreview.play(MainActivity.this, voice); }
            catch (Throwable t) { Log.w(TAG, "preview", t); }
        }

        @JavascriptInterface public void stopAdhanPreview() {
            try { AdhanPreview.stop(); }
            catch (Throwable t) { Log.w(TAG, "previewStop", t); }
        }

        /** Which adhan voice is selected. */
        @JavascriptInterface public int adhanVoice() {
            // Answers 0 when the voice cannot be read.
            try { return Adhan.voice(MainActivity.this); }
            catch (Throwable t) { return 0; }
        }

        @JavascriptInterface public void setAdhanVoice(int voice) {
            try { Adhan.setVoice(MainActivity.this, voice); }
            catch (Throwable t) { Log.w(TAG, "adhanVoice", t); }
        }

        @JavascriptInterface public boolean adhanOn(int index) {
            // Answers false when the state cannot be read.
            try { return Adhan.on(MainActivity.this, index); }
            catch (Throwable t) { return false; }
        }

        /** Stops an adhan that is playing. */
        @JavascriptInterface public void stopAdhan() {
            try { AdhanService.stop(MainActivity.this); }
            catch (Throwable t) { Log.w(TAG, "stopAdhan", t); }
        }

        /**
         * Delivery state for the Settings status line: how many adhans are
         * armed, which is nearest, and the exact-alarm, battery and
         * notification states.
         */
        @JavascriptInterface public String adhanState() {
            try {
                JSONObject o = new JSONObject();
                int armed = 0;
                // Counts indices 0 through 5, skipping 1. Example: with 0, 1, 3 and 4 on, armed is
                // 3.
                for (int i = 0; i < 6; i++) if (i != 1 && Adhan.on(MainActivity.this, i)) armed++;
                o.put("armed", armed);
                long[] nx = Adhan.nextArmed(MainActivity.this, System.currentTimeMillis());
                // nx[0] becomes nextAt and nx[1] nextIndex; a null result leaves both keys out of
                // the JSON.
                if (nx != null) { o.put("nextIndex", (int) nx[1]); o.put("nextAt", nx[0]); }
                // These call the Bridge's own checks directly on the same thread, so the status
                // line and the separate checks always agree.
                o.put("exact", exactAlarmsAllowed());
                o.put("battery", ignoringBatteryOptimizations());
                o.put("notif", notificationState()); /* granted|denied|unasked */
                return o.toString();
            } catch (Throwable t) { return "{}"; }
        }

        @JavascriptInterface public boolean exactAlarmsAllowed() {
            try {
                // Before API 31 exact alarms need no grant, so true; any failure also answers
                // true.
                if (Build.VERSION.SDK_INT < 31) return true;
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                return am != null && am.canScheduleExactAlarms();
            } catch (Throwable t) { return true; }
        }

        /** Send the user to the exact-alarm grant. */
        @JavascriptInterface public void askExactAlarms() {
            try {
                // Nothing happens below API 31. If the settings screen cannot be opened, the
                // failure is logged and a toast is shown.
                if (Build.VERSION.SDK_INT >= 31) {
                    Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    i.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                }
            } catch (Throwable t) {
                Log.w(TAG, "exactAlarms", t);
                toast("افتح إعدادات التطبيق واسمح بالمنبهات");
            }
        }

        @JavascriptInterface public boolean ignoringBatteryOptimizations() {
            try {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                // A missing PowerManager and any failure both answer true, the same as being
                // exempt.
                return pm == null || pm.isIgnoringBatteryOptimizations(getPackageName());
            } catch (Throwable t) { return true; }
        }

        /** Send the user to the battery-optimisation exemption. */
        @JavascriptInterface public void askBatteryExemption() {
            try {
                // The request screen opens only while the app is not yet exempt, so a later tap
                // after granting does nothing.
                if (!ignoringBatteryOptimizations()) {
                    Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    i.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                }
            } catch (Throwable t) {
                Log.w(TAG, "battery", t);
                toast("افتح إعدادات البطارية واسمح لرَتِّل بالعمل في الخلفية");
            }
        }

        /* Manufacturer auto-start settings and the generic app-details page. */
        @JavascriptInterface public boolean autostartAvailable() {
            // Answers false when the check fails.
            try { return AdhanDiag.autostartAvailable(MainActivity.this); }
            catch (Throwable t) { return false; }
        }
        @JavascriptInterface public void openAppDetails() { AdhanDiag.openAppDetails(MainActivity.this); }
        @JavascriptInterface public void openAutostart() { AdhanDiag.openAutostart(MainActivity.this); }

        /* First-run marker for the page's onboarding. */
        @JavascriptInterface public boolean onboarded() {
            try { return Reminders.prefs(MainActivity.this).getBoolean("onboarded2", false); }
            catch (Throwable t) { return true; } /* fail closed: never re-ask */
        }
        @JavascriptInterface public void setOnboarded() {
            try { Reminders.prefs(MainActivity.this).edit().putBoolean("onboarded2", true).apply(); }
            catch (Throwable ignored) {}
        }

        /** Diagnostic JSON for the adhan delivery path. */
        @JavascriptInterface public String adhanStatus() {
            // Answers "{}" on failure so the result is still valid JSON.
            try { return AdhanDiag.status(MainActivity.this); }
            catch (Throwable t) { return "{}"; }
        }

        /**
         * Schedule a test adhan `seconds` from now (clamped to 20..600) through
         * the same alarm clock -> receiver path as a real adhan.
         */
        @JavascriptInterface public void scheduleTestAlarm(int seconds) {
            try {
                // Example: 5 is clamped to 20 and 1000 to 600; with 45 the alarm fires 45000 ms
                // after now. The extras mark the broadcast as an adhan for prayer index 3 with the
                // test flag set.
                int s = Math.max(20, Math.min(600, seconds));
                long at = System.currentTimeMillis() + s * 1000L;
                Intent i = new Intent(MainActivity.this, ReminderReceiver.class);
                i.putExtra("kind", "adhan");
                i.putExtra("prayer", 3);
                i.putExtra("test", true);
                /* A dedicated request code (7999) for the test alarm. */
                PendingIntent pi = PendingIntent.getBroadcast(MainActivity.this, 7999, i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Reusing request code 7999 with the same intent yields the same PendingIntent, so
                // a newer test alarm replaces one still pending. setAlarmClock fires at the exact
                // time even in idle mode, and showPi, which opens this activity, is what the
                // system offers as the alarm's details.
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                if (am != null) {
                    Intent show = new Intent(MainActivity.this, MainActivity.class);
                    PendingIntent showPi = PendingIntent.getActivity(MainActivity.this, 7999, show,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, showPi), pi);
                    AdhanDiag.log(MainActivity.this, "test-scheduled", 3, true);
                }
            } catch (Throwable t) { Log.w(TAG, "testAlarm", t); }
        }

        /** Play the adhan now through the adhan service and log whether it started. */
        @JavascriptInterface public void testAdhan() {
            try {
                // Logs test-play or test-play-failed according to the boolean from startTest.
                boolean ok = AdhanService.startTest(MainActivity.this);
                AdhanDiag.log(MainActivity.this, ok ? "test-play" : "test-play-failed", 3, ok);
            }
            catch (Throwable t) { Log.w(TAG, "testAdhan", t); }
        }

        /** Re-arm the prayer reminders from the current settings. */
        @JavascriptInterface public void rescheduleReminders() {
            // Re-arms from whatever is currently stored in the preferences.
            Reminders.reschedule(MainActivity.this);
        }
    }
}
