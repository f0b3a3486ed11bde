/*
 * Starts the launcher entry with the storage state set first, because setup() runs the activity's
 * start callbacks at once and reads that state there. It then lets posted work run, closes the
 * first screen with Back and prints the next requested intent. After letting the screen settle
 * again, it reads the selected title, the Play state and the game folder through the Device and
 * GameCatalog helpers. Finally it draws the window into a bitmap and writes it as PNG.
 */
package com.dalbenex.ffcollection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start, not a test: runs the app's launcher entry on a landscape phone under Robolectric, as on
 * a new install (shared storage, all-files access not yet granted), prints what it shows and saves
 * a picture of the screen to target/launcher.png. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        Context app = Device.context();
        // Registers an external storage directory before launch, so the app starts with shared
        // storage present.
        ShadowEnvironment.addExternalDir("sdcard0");
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for this uid and package makes app-op checks report all-files access as
        // denied.
        shadowOf(appOps).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Takes the activity class from the package's launch intent rather than naming it. If the
        // package had no launch intent, launch would be null and the next line would throw
        // NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives the activity through create, start, resume and visible.
        Activity a = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Advances the paused main looper by one second, running every task posted or delayed up
        // to then, so UI shown after start is present before the texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = a.findViewById(android.R.id.content);
        System.out.println("Install guide open: " + Device.texts(screen).contains("Install guide")
                + "; closing it with Back");
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // getNextStartedActivity removes and returns the oldest recorded started intent, or null
        // when Back started none.
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("Then asked for: " + (next == null ? "nothing" : next.getAction()));
        // A second idle lets the screen finish reacting to Back before the title and button are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Selected: " + Device.title(screen).getText());
        System.out.println("Play enabled: " + Device.button(screen, "Play").isEnabled()
                + " (game files go in " + GameCatalog.inspect(a, GameCatalog.FF1).directory + ")");
        View decor = a.getWindow().getDecorView();
        // Width and height come from the layout done in setup() under the 800x450 dp landscape
        // qualifiers; a zero size would make createBitmap throw IllegalArgumentException.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels are drawn only because the class runs in NATIVE graphics mode.
        decor.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and FileOutputStream throws
        // FileNotFoundException if target does not exist there.
        File out = new File("target/launcher.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen saved to " + out.getAbsolutePath());
    }
}
