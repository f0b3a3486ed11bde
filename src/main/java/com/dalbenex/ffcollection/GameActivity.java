/*
 * Resolves the game named by the intent's game_id against GameCatalog.ALL and starts the native
 * engine on it. The work in onCreate runs in a fixed order: crash logging is installed for the
 * game's folder, the control icons are loaded, then nativeStart gets the id, the game directory
 * and the save directory. Back opens a three-item menu. Export and import start a document picker
 * through SaveTransfer, and onActivityResult routes the picked Uri back by request code. Every
 * method after onCreate reads the shared entry field, which onCreate sets or else finishes the
 * activity.
 */
package com.dalbenex.ffcollection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;

/**
 * Runs one game on the native engine, in its own :game process (see the manifest), so an engine
 * crash never takes the launcher down. Back opens the game's menu: savedata export and import, quit.
 */
public class GameActivity extends Activity {
    static {
        // Runs once, when the class is initialised, so the engine library is loaded before any
        // nativeStart call can run.
        System.loadLibrary("engine");
    }

    /**
     * Set only in onCreate. It stays null when game_id matches no catalog entry, and in that case
     * the activity finishes at once.
     */
    private GameCatalog.Entry entry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra("game_id");
        String gameDir = getIntent().getStringExtra("game_dir");
        // The loop has no break, so the last matching entry would win; the ids in ALL are
        // distinct, so at most one matches. A missing extra gives a null id, equals(null) is
        // false, and entry stays null.
        for (GameCatalog.Entry e : GameCatalog.ALL) {
            if (e.id.equals(id)) entry = e;
        }
        if (entry == null) {
            finish();
            return;
        }
        // Installed before the atlas load and nativeStart, so a failure in either is written to
        // this game's log under its folder name.
        CrashLogger.install(this, entry.folder);
        CrashLogger.logEvent(this, entry.folder,
                "start " + entry.title + " (" + entry.id + ") from " + gameDir);
        // The engine draws into this full-screen view; the theme hides the system bars.
        setContentView(new SurfaceView(this));
        // The control icons for this game's folder are loaded before the engine is started on the
        // next line.
        ControlAtlasLoader.loadAll(this, entry.folder);
        // The save directory comes from SaveTransfer.saveRoot, the same root that export and
        // import read and replace, so all three work on the engine's files.
        nativeStart(entry.id, gameDir, SaveTransfer.saveRoot(this, entry.folder).getAbsolutePath());
    }

    @Override
    public void onBackPressed() {
        // The item order is the contract for `which`: 0 is export, 1 is import, anything else
        // quits. Reordering the array changes what each index does.
        new AlertDialog.Builder(this)
                .setTitle(entry.title)
                .setItems(new String[]{"Export savedata", "Import savedata", "Quit to launcher"},
                        (dialog, which) -> {
                            if (which == 0) {
                                SaveTransfer.requestExport(this, entry.folder);
                            } else if (which == 1) {
                                SaveTransfer.requestImport(this);
                            } else {
                                finish();
                            }
                        })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick comes back without RESULT_OK or without a Uri and changes nothing.
        Uri uri = data == null ? null : data.getData();
        if (resultCode != RESULT_OK || uri == null) return;
        // The request code tells the two pickers apart. A result with any other code falls through
        // both branches and is ignored.
        if (requestCode == SaveTransfer.REQ_EXPORT) {
            SaveTransfer.export(this, entry.folder, uri);
        } else if (requestCode == SaveTransfer.REQ_IMPORT) {
            // The imported saves are read when the game starts again from the launcher.
            SaveTransfer.importFrom(this, entry.folder, uri, this::finish);
        }
    }

    private static native void nativeStart(String gameId, String gameDir, String saveDir);
}
