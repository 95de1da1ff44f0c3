/*
 * Drives MainActivity under Robolectric and reads what its WebView and shadow activity record. It
 * covers the hash an intent carries on a cold start or a later tap, and which requests the
 * WebViewClient answers itself or hands out as ACTION_VIEW. Back presses are settled by the page's
 * answer to an evaluated script. It also counts permission prompts and settings screens across
 * three launches, and follows page geolocation prompts through the system location permission.
 * Permission grants are made on the shared Application, so a grant affects every activity started
 * after it in the same test.
 */
package com.draritix.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 2, 3, 10, 17 and 19: the main screen, its page, permissions, share and page services. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The page the activity loads; hashes are appended to it, and requests for it are answered by
     * the client.
     */
    private static final String START = "https://appassets.androidplatform.net/index.html";

    /**
     * Builds a main-frame GET request with a gesture and no headers, so the client's callbacks can
     * be fed directly without loading anything.
     */
    static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void hashOpensOnColdStartAndLaterTapSetsItWithoutReload() {
        // On a cold start the hash extra is appended to the start page and loaded as one URL.
        MainActivity a = App.main(new Intent().putExtra("hash", "#/prayer"));
        WebView w = App.web(a);
        assertEquals(START + "#/prayer", shadowOf(w).getLastLoadedUrl());

        // A later intent sets location.hash by script instead, with the slashes escaped as in a
        // JSON string; the loaded URL stays the first one and no reload happens.
        a.onNewIntent(new Intent().putExtra("hash", "#/s/2/255"));
        assertEquals("location.hash=\"#\\/s\\/2\\/255\"", shadowOf(w).getLastEvaluatedJavascript());
        assertEquals(START + "#/prayer", shadowOf(w).getLastLoadedUrl());
        assertEquals(0, shadowOf(w).getReloadInvocations());
    }

    @Test
    public void pageComesFromAssetsAndOtherHostsOpenOutside() throws Exception {
        MainActivity a = App.main(null);
        WebView w = App.web(a);
        WebViewClient client = shadowOf(w).getWebViewClient();

        // Both the page and the bare root are served as UTF-8 HTML with status 200, and the body
        // must contain the window.RuknBridge text.
        for (String url : new String[]{START, "https://appassets.androidplatform.net/"}) {
            WebResourceResponse r = client.shouldInterceptRequest(w, request(url));
            assertEquals("text/html", r.getMimeType());
            assertEquals(200, r.getStatusCode());
            assertTrue(new String(r.getData().readAllBytes(), "UTF-8").contains("window.RuknBridge"));
        }
        // Null leaves the request to WebView: an unknown asset path and any other host are not
        // intercepted.
        assertNull(client.shouldInterceptRequest(w, request("https://appassets.androidplatform.net/none.js")));
        assertNull(client.shouldInterceptRequest(w, request("https://example.org/x.js")));

        // A hash change within the start page stays in the WebView. Another host returns true, so
        // WebView does not load it, and an ACTION_VIEW activity for the same URL starts instead.
        assertFalse(client.shouldOverrideUrlLoading(w, request(START + "#/tasbih")));
        assertTrue(client.shouldOverrideUrlLoading(w, request("https://example.org/page")));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/page", out.getDataString());
    }

    @Test
    public void backStepsThroughThePageAndClosesAtItsRoot() {
        MainActivity a = App.main(null);
        // Back first evaluates a script that calls history.back(); the script's callback answer
        // decides the outcome, with back keeping the activity and exit finishing it.
        a.onBackPressed();
        answer(App.web(a), "\"back\"");
        assertFalse(a.isFinishing());
        a.onBackPressed();
        answer(App.web(a), "\"exit\"");
        assertTrue(a.isFinishing());
    }

    /** The page's answer to the back script that the activity evaluated last. */
    static void answer(WebView w, String json) {
        // Fails unless the most recent script is the back script, so any stray evaluation between
        // the press and the answer is caught.
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("history.back()"));
        // Feeds the JSON string to the stored ValueCallback, as the page's result would arrive.
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue(json);
    }

    /** Actions of the activities started since the last call, permission dialogs left out. */
    static java.util.List<String> started(MainActivity a) {
        // getNextStartedActivity pops one intent per call, so the loop drains the queue, and a
        // later call sees only newer starts.
        java.util.List<String> out = new java.util.ArrayList<>();
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            // Permission requests also appear as activity starts with this action; skipping them
            // leaves only other screens, such as the battery settings one.
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) out.add(i.getAction());
        }
        return out;
    }

    @Test
    public void launchAsksEachPermissionOnceAndReportsNotificationState() throws Exception {
        // On the first launch only the notification permission is requested, with code 73, and no
        // other screen opens.
        MainActivity a = App.main(null);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(73, asked.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        assertTrue(started(a).isEmpty());

        // The next launch asks for the battery exemption instead, and the one after asks nothing.
        MainActivity b = App.main(null);
        assertNull(shadowOf(b).getLastRequestedPermission());
        assertEquals(Collections.singletonList(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS), started(b));
        // By the third launch both have been asked once, so nothing is requested or opened; the
        // count carries across activities.
        MainActivity c = App.main(null);
        assertNull(shadowOf(c).getLastRequestedPermission());
        assertTrue(started(c).isEmpty());

        // notificationState tells never-asked from refused: unasked here, denied after
        // askNotifications requests code 72 and gets no grant, granted once the Application holds
        // the permission.
        assertEquals("unasked", App.call(c, "notificationState"));
        App.call(c, "askNotifications");
        assertEquals(72, shadowOf(c).getLastRequestedPermission().requestCode);
        assertEquals("denied", App.call(c, "notificationState"));
        shadowOf((Application) App.ctx()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", App.call(c, "notificationState"));
    }

    @Test
    public void pageGeolocationPromptFollowsTheSystemPermission() {
        // Notifications granted, so no launch dialog is pending when the page asks.
        shadowOf((Application) App.ctx()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = App.main(null);
        // A one-slot array lets the lambda record the allow flag; null means the callback has not
        // run yet.
        final Boolean[] granted = {null};
        GeolocationPermissions.Callback cb = (origin, allow, retain) -> granted[0] = allow;
        // Not granted: the system dialog is asked (code 71) and its answer passed on. Approximate
        // location chosen in it grants coarse alone, and that will do.
        shadowOf(App.web(a)).getWebChromeClient().onGeolocationPermissionsShowPrompt(START, cb);
        assertEquals(71, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(71, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED});
        assertEquals(Boolean.TRUE, granted[0]);
        // The host answers the next dialog with a refusal.
        shadowOf(App.web(a)).getWebChromeClient().onGeolocationPermissionsShowPrompt(START, cb);
        // App.idle() lets the refusal, which does not arrive inside the prompt call itself, reach
        // the callback before the flag is read.
        App.idle();
        assertEquals(Boolean.FALSE, granted[0]);

        // With coarse location already held, the prompt is allowed at once and no new request is
        // made, which assertSame checks against the last recorded request.
        shadowOf((Application) App.ctx()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Object asked = shadowOf(a).getLastRequestedPermission();
        granted[0] = null;
        shadowOf(App.web(a)).getWebChromeClient().onGeolocationPermissionsShowPrompt(START, cb);
        assertEquals(Boolean.TRUE, granted[0]);
        assertSame(asked, shadowOf(a).getLastRequestedPermission());

        // Holding fine location as well also allows the prompt at once.
        shadowOf((Application) App.ctx()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        granted[0] = null;
        shadowOf(App.web(a)).getWebChromeClient().onGeolocationPermissionsShowPrompt(START, cb);
        assertEquals(Boolean.TRUE, granted[0]);
    }

    @Test
    public void shareOpensTheSystemChooserWithTheText() throws Exception {
        MainActivity a = App.main(null);
        // Starts made at launch are cleared, so the next started activity is the chooser.
        shadowOf(a).clearNextStartedActivities();
        App.call(a, "shareText", "اقرأ معي");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent that carries the shared text as EXTRA_TEXT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("اقرأ معي", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pageServicesKeepTheFirstRunFlagAndTellTheVersion() throws Exception {
        MainActivity a = App.main(null);
        // The first-run flag starts false, and setOnboarded makes later reads return true.
        assertEquals(false, App.call(a, "onboarded"));
        App.call(a, "setOnboarded");
        assertEquals(true, App.call(a, "onboarded"));
        assertEquals("1.0", App.call(a, "appVersion"));
    }
}
