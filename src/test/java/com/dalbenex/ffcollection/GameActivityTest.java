/*
 * Drives GameActivity under Robolectric the way the launcher and the system do. The tests cover
 * the start-up log line, the per-folder icon upload, crash and process-exit logging, and the
 * savedata menu. menu() and pick() reproduce a tap on Back, a menu item, and the document picker's
 * answer. Device.finish then waits for the export or import thread and shows the resulting toast.
 * Each save test checks both the toast and the files on disk.
 */
package com.dalbenex.ffcollection;

import static com.dalbenex.ffcollection.Device.read;
import static com.dalbenex.ffcollection.Device.shared;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * The zip entry that names the folder a savedata belongs to. Export writes it with the folder
     * name, and import compares it with the current game's folder.
     */
    private static final String MARKER = "ffcollection-save.txt";

    /**
     * Builds the same extras the launcher sends, with game_dir pointing at the game's folder on
     * shared storage.
     */
    private static GameActivity game(GameCatalog.Entry entry) {
        ShadowEnvironment.addExternalDir("sdcard0");
        Intent intent = new Intent(Device.context(), GameActivity.class)
                .putExtra("game_id", entry.id)
                .putExtra("game_dir", shared(entry.folder).getAbsolutePath());
        return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    }

    /** Back, then an item of the game's menu. */
    private static void menu(GameActivity g, int item) {
        // Item indices follow GameActivity's menu: 0 is export, 1 is import, 2 is quit.
        g.onBackPressed();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Answers the document picker that the menu opened; returns its intent. */
    private static Intent pick(GameActivity g, int resultCode, File file) {
        // Takes the picker request the menu just started. Its result is delivered with that
        // request's code, so onActivityResult sees REQ_EXPORT or REQ_IMPORT.
        IntentForResult request = shadowOf(g).getNextStartedActivityForResult();
        // A file Uri is always attached, even for a cancel, so the cancel case checks the
        // resultCode test on its own.
        shadowOf(g).receiveResult(request.intent, resultCode, new Intent().setData(Uri.fromFile(file)));
        return request.intent;
    }

    /**
     * The arguments alternate entry name and text. An odd count would fail at index i + 1.
     */
    private static File zip(String... namesAndTexts) throws Exception {
        File file = File.createTempFile("save", ".zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zos.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void playStartsTheGameWithItsFolder() throws Exception {
        ActivityController<LauncherActivity> launcher = Device.launcher(false);
        File folder = shared("FatalFrame2");
        // One file makes the second game's folder non-empty, which enables Play. DPAD_RIGHT
        // selects that game and BUTTON_A presses Play.
        assertTrue(new File(folder, "SLES_508.21").createNewFile());
        launcher.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        launcher.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();

        // Feeding the launcher's own intent into GameActivity checks that the two agree on the
        // extras.
        Robolectric.buildActivity(GameActivity.class, intent).setup();
        assertTrue(read(shared("logs/FatalFrame2.log"))
                .contains("java: start Fatal Frame 2 (ff2) from " + folder.getAbsolutePath()));
    }

    @Test
    public void eachGameUploadsItsControlIcons() {
        // Both games start in turn. The differing icon counts in the log show that each folder's
        // own icon set is uploaded.
        game(GameCatalog.FF1);
        game(GameCatalog.FF2);
        List<String> log = new ArrayList<>();
        ShadowLog.getLogsForTag("FF-Collection").forEach(item -> log.add(item.msg));
        assertTrue(log.toString(), log.contains(
                "ControlAtlasLoader: uploaded 19/19 retropad and 22 icon-style PNGs for FatalFrame"));
        assertTrue(log.toString(), log.contains(
                "ControlAtlasLoader: uploaded 19/19 retropad and 20 icon-style PNGs for FatalFrame2"));
    }

    @Test
    public void crashesAndAbnormalGameExitsAreLoggedOnce() throws Exception {
        game(GameCatalog.FF1);
        // An uncaught exception on any thread must reach the handler CrashLogger installed. It is
        // written both to the game's log and to crash_java.log.
        Thread engine = new Thread(() -> {
            throw new IllegalStateException("engine thread died");
        }, "engine");
        engine.start();
        engine.join();
        assertTrue(read(shared("logs/FatalFrame.log")).contains("engine thread died"));
        assertTrue(read(shared("logs/crash_java.log")).contains("JAVA CRASH"));

        ActivityManager am = (ActivityManager) Device.context().getSystemService(Context.ACTIVITY_SERVICE);
        // The exit record is for the :game process. The next launcher start turns it into
        // last_exit.log and adds an exit line to the game's log.
        shadowOf(am).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 11, 1000));
        ActivityController<LauncherActivity> launcher = Device.launcher(false);
        File lastExit = shared("logs/last_exit.log");
        assertTrue(read(lastExit).contains("reason: NATIVE_CRASH (5)  status=11"));
        assertTrue(read(shared("logs/FatalFrame.log")).contains("OS PROCESS EXIT"));
        // Resuming after the delete must not write the file again, so one exit is reported only
        // once.
        assertTrue(lastExit.delete());
        launcher.pause().resume();
        assertFalse(lastExit.exists());

        // A self-exit with status 0 is a normal quit and must produce no last_exit.log.
        shadowOf(am).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_EXIT_SELF, 0, 2000));
        launcher.pause().resume();
        assertFalse(lastExit.exists());
    }

    private static ApplicationExitInfo exit(int reason, int status, long timestamp) {
        return ApplicationExitInfoBuilder.newBuilder().setProcessName("com.dalbenex.ffcollection:game")
                .setReason(reason).setStatus(status).setTimestamp(timestamp).setPss(524288).setRss(600000)
                .build();
    }

    @Test
    public void exportZipsEverySaveWithTheMarker() throws Exception {
        GameActivity g = game(GameCatalog.FF1);
        File saves = SaveTransfer.saveRoot(g, "FatalFrame");
        File zip = File.createTempFile("export", ".zip");
        menu(g, 0);
        // A cancelled pick must start no export, so no toast appears.
        pick(g, Activity.RESULT_CANCELED, zip);
        Device.finish("save-export");
        assertNull(ShadowToast.getTextOfLatestToast());

        menu(g, 0);
        // With an empty save root the export refuses. The marker entry is not counted, so two save
        // files give "2 files" below.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick(g, Activity.RESULT_OK, zip).getAction());
        Device.finish("save-export");
        assertEquals("No savedata to export yet", ShadowToast.getTextOfLatestToast());

        write(new File(saves, "E/UDATA/slot0.bin"), "memo");
        write(new File(saves, "E/TDATA/album.bin"), "photo");
        menu(g, 0);
        pick(g, Activity.RESULT_OK, zip);
        Device.finish("save-export");
        assertEquals("Savedata exported (2 files)", ShadowToast.getTextOfLatestToast());
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Entry names are paths relative to the save root, and the marker holds the folder name of
        // the game that exported it.
        assertEquals(Map.of(MARKER, "FatalFrame", "E/UDATA/slot0.bin", "memo", "E/TDATA/album.bin", "photo"),
                entries);

        menu(g, 2);
        assertTrue(g.isFinishing());
    }

    @Test
    public void importReplacesSavesAndReturnsToLauncher() throws Exception {
        GameActivity g = game(GameCatalog.FF1);
        File saves = SaveTransfer.saveRoot(g, "FatalFrame");
        menu(g, 1);
        // Import picks an existing document, unlike export, which creates one.
        Intent request = pick(g, Activity.RESULT_OK,
                zip(MARKER, "FatalFrame", "E/UDATA/slot0.bin", "memo", "E/TDATA/album.bin", "photo"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        Device.finish("save-import");
        assertEquals("Savedata imported, returning to launcher", ShadowToast.getTextOfLatestToast());
        assertEquals("memo", read(new File(saves, "E/UDATA/slot0.bin")));
        assertEquals("photo", read(new File(saves, "E/TDATA/album.bin")));
        // The saves that were replaced are kept in a backup zip inside the save root.
        assertTrue(new File(saves, "backup_before_import.zip").isFile());
        // The return to the launcher is delayed. It has not happened yet here, and after 1.5
        // seconds of main-looper time it has.
        assertFalse(g.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(g.isFinishing());
    }

    @Test
    public void importRefusesForeignBrokenOrEscapingFilesAndKeepsSaves() throws Exception {
        GameActivity g = game(GameCatalog.FF1);
        File save = new File(SaveTransfer.saveRoot(g, "FatalFrame"), "E/UDATA/slot0.bin");
        write(save, "mine");
        File notZip = File.createTempFile("notes", ".txt");
        write(notZip, "just text");
        // Four refusals: a marker for the other game, a marker with only an E/TDATA entry, a file
        // that is not a zip, and an entry that climbs out with "..". After each one the existing
        // save must still read "mine".
        Map<File, String> refused = Map.of(
                zip(MARKER, "FatalFrame2", "E/UDATA/slot0.bin", "theirs"),
                "Import failed: this savedata is for FatalFrame2, not FatalFrame",
                zip(MARKER, "FatalFrame", "E/TDATA/album.bin", "photo"), "Import failed: no savedata in this file",
                notZip, "Import failed: not a zip file",
                zip("../E/UDATA/slot0.bin", "theirs"), "Import failed: bad entry ../E/UDATA/slot0.bin");
        for (Map.Entry<File, String> c : refused.entrySet()) {
            menu(g, 1);
            pick(g, Activity.RESULT_OK, c.getKey());
            Device.finish("save-import");
            assertEquals(c.getValue(), ShadowToast.getTextOfLatestToast());
            assertEquals("mine", read(save));
        }
        // A refused import keeps the game running.
        assertFalse(g.isFinishing());
    }
}
