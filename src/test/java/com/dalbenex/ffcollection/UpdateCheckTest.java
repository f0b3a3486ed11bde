/*
 * Tests the launcher's update check against a local host that serves a temporary folder. Each
 * check writes launcher/update.json into that folder and clears UpdateChecker's per-process flag.
 * It then launches the activity, waits for the check's work and returns the content view so its
 * texts can be asserted. The cases cover a newer release opening the update panel with its
 * Download link, and Indonesian notes with an English fallback. They also cover offline, not newer
 * and malformed releases opening nothing, and an http link being replaced by the default download
 * URL.
 */
package com.dalbenex.ffcollection;

import static com.dalbenex.ffcollection.Device.button;
import static com.dalbenex.ffcollection.Device.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import downloadhost.DownloadHost;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * A JSON member spliced into each test's object; notes are keyed by language code.
     */
    private static final String NOTES = "\"notes\": {\"en\": \"Faster start\", \"id\": \"Mulai lebih cepat\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DownloadHost host;

    /**
     * A new host per test, rooted at this test's temporary folder, so one test's update.json is
     * never served to another; stopHost frees its port.
     */
    @Before
    public void startHost() throws Exception {
        host = DownloadHost.start(folder.getRoot().toPath());
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** The device's network, with internet, as a phone online has it. */
    private static void online() {
        ConnectivityManager cm =
                (ConnectivityManager) Device.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // newInstance gives capabilities with none set; adding INTERNET and attaching them to the
        // active network makes the device look online.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Publishes update.json, starts the launcher in a new process and waits for the check. */
    private View check(String json) throws Exception {
        // The host serves files by their path under the folder, so this one is served as
        // /launcher/update.json.
        Path file = folder.getRoot().toPath().resolve("launcher/update.json");
        Files.createDirectories(file.getParent());
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        // setBoolean with a null target works only on a static field. Clearing it before every
        // launch lets the several checks within one test each run as in a new process.
        Field checked = UpdateChecker.class.getDeclaredField("checkedThisProcess");
        checked.setAccessible(true);
        checked.setBoolean(null, false);
        LauncherActivity a = Device.launcher(false).get();
        Device.finish("FF-UpdateCheck");
        return a.findViewById(android.R.id.content);
    }

    @Test
    public void newerReleaseOpensTheUpdatePanel() throws Exception {
        online();
        View screen = check("{\"versionCode\": 2, \"versionName\": \"1.1\", "
                + "\"url\": \"https://downloads.example/launcher/releases/1.1\", " + NOTES + "}");
        String text = texts(screen);
        // Passing the whole text as the message shows what did appear when the panel's title,
        // version line, blank line and notes are not found in that order.
        assertTrue(text, text.contains("Update available\nVersion 1.1\n\nFaster start"));
        button(screen, "Download").performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://downloads.example/launcher/releases/1.1", view.getDataString());
    }

    @Test
    public void indonesianDeviceGetsIndonesianNotesOrElseEnglish() throws Exception {
        online();
        // Switches the locale to Indonesian for the rest of this test: the first check shows the
        // "id" notes, and the second, which carries only "en", falls back to English.
        RuntimeEnvironment.setQualifiers("id");
        assertTrue(texts(check("{\"versionCode\": 2, \"versionName\": \"1.1\", " + NOTES + "}"))
                .contains("Mulai lebih cepat"));
        assertTrue(texts(check("{\"versionCode\": 2, \"versionName\": \"1.1\", \"notes\": {\"en\": \"Faster start\"}}"))
                .contains("Faster start"));
    }

    @Test
    public void noNewerValidReleaseOpensNothingAndOnlyHttpsLinksAreKept() throws Exception {
        String newer = "{\"versionCode\": 2, \"versionName\": \"1.1\", " + NOTES + "}";
        // Runs before online(), so even versionCode 2 opens no panel while the network lacks
        // internet.
        assertFalse(texts(check(newer)).contains("Update available"));
        online();
        // Once online, versionCode 1 opens nothing where 2 opens the panel, so 1 is not counted as
        // newer.
        assertFalse(texts(check("{\"versionCode\": 1, \"versionName\": \"1.0\", " + NOTES + "}"))
                .contains("Update available"));
        // A truncated body opens nothing instead of breaking the launch.
        assertFalse(texts(check("{\"versionCode\": 2, \"versionName\": ")).contains("Update available"));

        // Without versionName and with an http link, the panel still opens, but Download goes to
        // DEFAULT_DOWNLOAD_URL instead of the http address.
        View screen = check("{\"versionCode\": 2, \"url\": \"http://downloads.example/x.apk\", " + NOTES + "}");
        button(screen, "Download").performClick();
        assertEquals(UpdateChecker.DEFAULT_DOWNLOAD_URL,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
