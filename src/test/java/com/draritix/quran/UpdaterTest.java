/*
 * Tests the update check end to end. server launches the UpdateServer script as a child JVM on the
 * port named by the manifest's updateUrl, and the test rewrites the release file that the script
 * rereads on every request. check runs the activity's checkForUpdate and returns the latest toast.
 * The server must be up before the first check, and it is destroyed in finally, so the last check
 * meets a closed port.
 */
package com.draritix.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 18: the update check, against the update server's stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    /** Starts stubs/UpdateServer.java on the port that the manifest's updateUrl names. */
    static Process server(Path release) throws Exception {
        String url = App.ctx().getPackageManager().getApplicationInfo(App.ctx().getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("updateUrl");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
                String.valueOf(Uri.parse(url).getPort()), release.toString()).redirectErrorStream(true).start();
        // Blocks until the child prints its first line, which the script does after
        // server.start(), so no check runs before the port is bound. Because stderr is merged, a
        // startup error line also ends the wait.
        new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        return p;
    }

    static String check(MainActivity a) throws Exception {
        // Cleared first so that a null result means this check showed no toast, rather than one
        // left over from an earlier check.
        ShadowToast.reset();
        App.call(a, "checkForUpdate");
        App.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void updateCheckOpensANewerReleaseAndOtherwiseSaysWhy() throws Exception {
        MainActivity a = App.main(null);
        MainScreenTest.started(a);
        Path release = Files.createTempFile("release", ".json");
        Files.writeString(release, "{\"version\": \"1.2\", \"url\": \"https://example.org/rattil-1.2.apk\"}");
        Process server = server(release);
        try {
            assertNull(check(a));
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://example.org/rattil-1.2.apk", view.getDataString());

            Files.writeString(release, "{\"version\": \"1.0\", \"url\": \"https://example.org/rattil-1.0.apk\"}");
            assertEquals("عندك أحدث إصدار", check(a));
            assertNull(shadowOf(a).getNextStartedActivity());

            Files.writeString(release, "{\"version\": \"one\"}");
            assertEquals("تعذّر التحقق من التحديث", check(a));
        } finally {
            server.destroy();
            server.waitFor();
        }
        // With the server gone the request fails, giving the same toast as the malformed release,
        // and no activity is opened.
        assertEquals("تعذّر التحقق من التحديث", check(a));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Parts compare as numbers, not text: 10 > 9 makes 1.10 newer even though it sorts lower
        // as a string. Missing parts count as zero, so 1.0 equals 1 and is older than 1.0.1.
        assertTrue(Updater.compare("1.10", "1.9") > 0);
        assertTrue(Updater.compare("2", "1.9.9") > 0);
        assertEquals(0, Updater.compare("1.0", "1"));
        assertTrue(Updater.compare("1.0", "1.0.1") < 0);
    }
}
