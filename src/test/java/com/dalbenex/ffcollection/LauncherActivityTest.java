/*
 * Checks the launcher's screen as a user meets it: the selected cover and title, d-pad, tap and
 * tilt input, the Play button following the folder contents, the first-run guide, the storage
 * permission request, and the corner panels. The helpers find covers, icons and texts by walking
 * the view tree, so each test depends on the launcher's layout kinds: covers are the only
 * clickable frames and corner icons the only clickable images. launcher(false) skips the guide,
 * while launcher(true) leaves the guide flag as the app stored it.
 */
package com.dalbenex.ffcollection;

import static com.dalbenex.ffcollection.Device.button;
import static com.dalbenex.ffcollection.Device.launcher;
import static com.dalbenex.ffcollection.Device.texts;
import static com.dalbenex.ffcollection.Device.title;
import static com.dalbenex.ffcollection.Device.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private static View root(LauncherActivity a) {
        return a.findViewById(android.R.id.content);
    }

    /** The cover cards, in launcher order: the clickable frames. */
    private static List<View> covers(LauncherActivity a) {
        List<View> out = new ArrayList<>();
        for (View v : views(root(a))) {
            if (v instanceof FrameLayout && v.isClickable() && v.getId() != android.R.id.content) out.add(v);
        }
        return out;
    }

    /** The corner icons, help then info: the clickable images. */
    private static List<View> cornerIcons(LauncherActivity a) {
        List<View> out = new ArrayList<>();
        for (View v : views(root(a))) {
            if (v instanceof ImageView && v.isClickable()) out.add(v);
        }
        return out;
    }

    /**
     * Sends both key edges, as a real key press does, in case the launcher acts on either one.
     */
    private static void press(LauncherActivity a, int keyCode) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void startShowsFirstGameAndBothCovers() {
        LauncherActivity a = launcher(false).get();
        assertEquals("Fatal Frame", title(root(a)).getText().toString());
        List<View> covers = covers(a);
        assertEquals(2, covers.size());
        for (int i = 0; i < 2; i++) {
            ImageView cover = (ImageView) ((FrameLayout) covers.get(i)).getChildAt(0);
            // Each card's image must come from the cover resource at the same index in
            // GameCatalog.ALL.
            assertEquals(GameCatalog.ALL[i].coverResId, shadowOf(cover.getDrawable()).getCreatedFromResId());
            // A 2:3 cover gives a card two thirds as wide as it is high.
            assertEquals(2f / 3f, (float) cover.getLayoutParams().width / cover.getLayoutParams().height, 0.01f);
        }
        // The selected cover is enlarged by 5 percent, and an unselected one is drawn at half
        // opacity.
        assertEquals(1.05f, covers.get(0).getScaleX(), 0.001f);
        assertEquals(0.5f, covers.get(1).getAlpha(), 0.001f);
    }

    @Test
    public void dpadTapAndTiltChangeTheSelection() {
        SensorManager sm = (SensorManager) Device.context().getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accel);
        LauncherActivity a = launcher(false).get();
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Fatal Frame 2", title(root(a)).getText().toString());
        // A second DPAD_RIGHT at the last cover keeps the selection there, and two lefts stop at
        // the first: the selection is clamped, not wrapped.
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Fatal Frame 2", title(root(a)).getText().toString());
        press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Fatal Frame", title(root(a)).getText().toString());
        covers(a).get(1).performClick();
        assertEquals("Fatal Frame 2", title(root(a)).getText().toString());

        // The first child of the content frame is the background, and its first child is the layer
        // that tilt moves.
        View background = ((FrameLayout) root(a)).getChildAt(0);
        View backgroundLayer = ((FrameLayout) background).getChildAt(0);
        float before = backgroundLayer.getTranslationY();
        // A 9.8 reading on the accelerometer's x axis must shift the background layer's vertical
        // offset.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accel).setTimestamp(1).setValues(new float[]{9.8f, 0f, 0f}).build());
        assertNotEquals(before, backgroundLayer.getTranslationY(), 0.01f);
    }

    @Test
    public void playFollowsTheGameFilesAndStartsTheGame() throws Exception {
        ActivityController<LauncherActivity> controller = launcher(false);
        LauncherActivity a = controller.get();
        File folder = Device.shared("FatalFrame");
        // Starting the launcher leaves both game folders in place on shared storage.
        assertTrue(folder.isDirectory());
        assertTrue(Device.shared("FatalFrame2").isDirectory());
        // With an empty folder Play stays disabled, and ENTER starts nothing.
        assertFalse(button(root(a), "Play").isEnabled());
        press(a, KeyEvent.KEYCODE_ENTER);
        assertNull(shadowOf(a).getNextStartedActivity());

        assertTrue(new File(folder, "SLUS_203.88").createNewFile());
        // Pausing and resuming makes the launcher look at the folder again, which turns Play on.
        controller.pause().resume();
        assertTrue(button(root(a), "Play").isEnabled());
        press(a, KeyEvent.KEYCODE_ENTER);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ff1", started.getStringExtra("game_id"));
        assertEquals(folder.getAbsolutePath(), started.getStringExtra("game_dir"));
    }

    @Test
    public void guideShowsOnceSwallowsKeysAndThenStorageIsRequested() {
        AppOpsManager appOps = (AppOpsManager) Device.context().getSystemService(Context.APP_OPS_SERVICE);
        // All-files access is denied, so after the guide closes the launcher has to open the
        // settings page for this package.
        shadowOf(appOps).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                Device.context().getPackageName(), AppOpsManager.MODE_ERRORED);
        LauncherActivity a = launcher(true).get();
        assertTrue(texts(root(a)).contains("Install guide"));
        assertTrue(texts(root(a)).contains(Device.shared("FatalFrame2").getAbsolutePath()));
        // While the guide is open nothing is started, and the d-pad does not change the selection.
        assertNull(shadowOf(a).getNextStartedActivity());
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Fatal Frame", title(root(a)).getText().toString());

        // Back closes the guide and is what brings up the permission request.
        press(a, KeyEvent.KEYCODE_BACK);
        assertFalse(texts(root(a)).contains("Install guide"));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.dalbenex.ffcollection", settings.getDataString());

        // The helper does not clear preferences, so the flag stored at the first launch keeps the
        // guide closed.
        LauncherActivity second = launcher(true).get();
        assertFalse(texts(root(second)).contains("Install guide"));
    }

    @Test
    public void cornerIconsOpenGuideAndInfo() {
        LauncherActivity a = launcher(false).get();
        // Index 1 is the info icon. Its panel shows the version from the package and the logs
        // folder beside the game folders.
        cornerIcons(a).get(1).performClick();
        String info = texts(root(a));
        assertTrue(info, info.contains("Version 1.0"));
        assertTrue(info, info.contains("Logs: " + Device.shared("logs").getAbsolutePath()));
        button(root(a), "Close").performClick();
        assertFalse(texts(root(a)).contains("Version 1.0"));

        cornerIcons(a).get(0).performClick();
        assertTrue(texts(root(a)).contains("Install guide"));
    }
}
