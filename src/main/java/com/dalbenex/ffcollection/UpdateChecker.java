/*
 * Checks once per process whether a newer launcher release is published, by fetching a JSON file
 * over HTTPS on a daemon thread and comparing its versionCode with the installed package's version
 * code. checkOnce makes the quick checks (already run, online, known installed version) on the
 * caller's thread, then fetch parses the reply into an Info. A newer release reaches the Callback
 * on the UI thread, and only while the activity is still alive; every failure ends silently with
 * no callback.
 */
package com.dalbenex.ffcollection;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * One-shot background check for a newer launcher release, run a single
 * time per process.
 *
 * Version info comes from an update.json file fetched over HTTPS.
 */
final class UpdateChecker {

    private UpdateChecker() {}

    static final String UPDATE_URL =
            "https://downloads.example/"
            + "launcher/update.json";
    static final String DEFAULT_DOWNLOAD_URL =
            "https://downloads.example/"
            + "launcher/releases/latest";

    /**
     * Parsed form of update.json; notesEn and notesId come from the en and id keys of its notes
     * object.
     */
    static final class Info {
        final long versionCode;
        final String versionName;
        final String url;
        final String notesEn;
        final String notesId;

        Info(long versionCode, String versionName, String url,
             String notesEn, String notesId) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.url = url;
            this.notesEn = notesEn;
            this.notesId = notesId;
        }
    }

    /**
     * Set before any other check, so an offline or failed attempt still uses up the single check
     * for this process.
     */
    private static boolean checkedThisProcess;

    interface Callback {
        /** Called on the main thread when a newer release exists. */
        void onUpdateAvailable(Info info);
    }

    /** No-op after the first call until the process restarts. */
    static void checkOnce(Activity a, Callback callback) {
        if (checkedThisProcess) return;
        checkedThisProcess = true;
        Context app = a.getApplicationContext();
        if (!isOnline(app)) return;
        long installed = installedVersionCode(app);
        // Can't compare without a version code.
        if (installed <= 0) return;
        // The worker captures installed; e.g. installed 12 with remote 13 triggers the callback,
        // while remote 12 does not.
        Thread t = new Thread(() -> {
            Info info = fetch();
            if (info != null && info.versionCode > installed)
                a.runOnUiThread(() -> {
                    // The reply may arrive after the activity has started closing, in which case
                    // the callback is skipped.
                    if (!a.isFinishing() && !a.isDestroyed())
                        callback.onUpdateAvailable(info);
                });
        }, "FF-UpdateCheck");
        // Daemon, so a slow request does not hold up shutdown of the runtime.
        t.setDaemon(true);
        t.start();
    }

    /**
     * A missing service, no active network, no internet capability or any exception all count as
     * offline.
     */
    private static boolean isOnline(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network n = cm.getActiveNetwork();
            if (n == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            return caps != null && caps.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns -1 on any lookup failure, which checkOnce treats as unknown and stops.
     */
    private static long installedVersionCode(Context c) {
        try {
            return c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0)
                    .getLongVersionCode();
        } catch (Exception e) {
            return -1L;
        }
    }

    /** Blocking fetch + parse of update.json; returns null on any failure. */
    private static Info fetch() {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(UPDATE_URL)
                    .openConnection();
            // Five-second connect and read timeouts bound this blocking call; caching is off so a
            // fresh copy is read.
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setUseCaches(false);
            con.setRequestProperty("Cache-Control", "no-cache");
            // Any status other than 200 ends the check with null.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream is = con.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                // Reading stops once the buffer holds 64 KiB or more, so at most 64 KiB plus one 4
                // KiB chunk is kept.
                while ((n = is.read(buf)) > 0 && bos.size() < 64 * 1024)
                    bos.write(buf, 0, n);
            }
            JSONObject j = new JSONObject(
                    new String(bos.toByteArray(),
                            StandardCharsets.UTF_8));
            // A missing, zero or negative versionCode yields null, so no update is reported.
            long vc = j.optLong("versionCode", -1);
            if (vc <= 0) return null;
            String url = j.optString("url", DEFAULT_DOWNLOAD_URL);
            if (!url.startsWith("https://")) url = DEFAULT_DOWNLOAD_URL;
            JSONObject notes = j.optJSONObject("notes");
            String en = notes != null ? notes.optString("en", "") : "";
            // The id notes default to the en text when absent; without a notes object both are
            // empty.
            String id = notes != null ? notes.optString("id", en) : "";
            return new Info(vc, j.optString("versionName", ""), url,
                    en, id);
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including the early null returns.
            if (con != null) con.disconnect();
        }
    }
}
