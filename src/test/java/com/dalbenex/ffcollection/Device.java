/*
 * Test helpers that set up an emulated device and read the launcher's view tree. launcher() gives
 * the device shared storage, optionally marks the install guide as seen, and starts the launcher
 * in touch mode. The view helpers walk the tree depth-first, so "first" means first in layout
 * order. finish() waits for a named background thread and then runs the main-looper work it
 * posted.
 */
package com.dalbenex.ffcollection;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

/** A device as the tests need it: shared storage present, the launcher started as Android does. */
final class Device {
    private Device() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<LauncherActivity> launcher(boolean firstRun) {
        // Gives the device shared storage, so GameCatalog.root picks FF-Collection there instead
        // of falling back to the app's own dirs.
        ShadowEnvironment.addExternalDir("sdcard0");
        if (!firstRun) {
            // commit() writes the preference synchronously, so the flag is stored before the
            // activity reads it and the guide does not open.
            context().getSharedPreferences("ff_launcher_prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("seen_install_guide", true).commit();
        }
        // Started from a tap on its icon, as on a phone: no view holds focus.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // setup() drives the activity through create, start and resume in one call.
        return Robolectric.buildActivity(LauncherActivity.class).setup();
    }

    /** A folder under FF-Collection/ on shared storage, e.g. a game's or "logs". */
    static File shared(String name) {
        // The same path GameCatalog.root returns when shared storage is writable.
        return new File(new File(Environment.getExternalStorageDirectory(), "FF-Collection"), name);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Waits for the app's background thread of that name, then runs what it posted to the UI. */
    static void finish(String threadName) throws InterruptedException {
        // Waits up to ten seconds for each live thread with that name. A thread that has already
        // ended is not in the set and is skipped. The looper is then idled so the toasts it posted
        // are shown.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(threadName)) t.join(10_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pre-order walk: each parent comes before its children and siblings keep child order. title()
     * and button() rely on this for "first".
     */
    static List<View> views(View view) {
        List<View> out = new ArrayList<>();
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(views(group.getChildAt(i)));
        }
        return out;
    }

    /** Every text on screen, one per line. */
    static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(root)) {
            if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        }
        return sb.toString();
    }

    /** The launcher's title: its first text that is not a button. */
    static TextView title(View root) {
        for (View v : views(root)) {
            if (v instanceof TextView && !(v instanceof Button)) return (TextView) v;
        }
        throw new AssertionError("no title");
    }

    static Button button(View root, String label) {
        for (View v : views(root)) {
            // contentEquals compares the label with the button's CharSequence text without
            // converting that text to a String first.
            if (v instanceof Button && label.contentEquals(((Button) v).getText())) return (Button) v;
        }
        throw new AssertionError("no button " + label);
    }
}
