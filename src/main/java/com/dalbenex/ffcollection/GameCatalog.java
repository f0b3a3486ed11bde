/*
 * Names the two games the launcher offers and resolves the folders the user copies their files
 * into. root() is worked out again on every call, so ensureFoldersExist and inspect follow any
 * change in storage access between calls. A game counts as ready as soon as its folder is
 * non-empty.
 */
package com.dalbenex.ffcollection;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The two games the launcher offers and the folders the user copies their files into.
 *
 * <p>Game folders sit under FF-Collection/ on shared storage, beside CrashLogger's logs/, and fall
 * back to the app's own external files dir when shared storage is not writable.
 */
final class GameCatalog {

    /**
     * id travels in the game_id extra and is matched by GameActivity. folder names the game
     * directory, the icon set and the log file.
     */
    static final class Entry {
        final String id;
        final String title;
        /** Folder name for game files, control icons and logs. */
        final String folder;
        final int coverResId;

        Entry(String id, String title, String folder, int coverResId) {
            this.id = id;
            this.title = title;
            this.folder = folder;
            this.coverResId = coverResId;
        }
    }

    /**
     * Snapshot from inspect(): the readiness flag together with the folder it was computed for.
     */
    static final class Status {
        /** True when the game's folder holds at least one entry. */
        final boolean ready;
        final File directory;

        Status(boolean ready, File directory) {
            this.ready = ready;
            this.directory = directory;
        }
    }

    static final Entry FF1 = new Entry("ff1", "Fatal Frame", "FatalFrame", R.drawable.cover_ff1);
    static final Entry FF2 = new Entry("ff2", "Fatal Frame 2", "FatalFrame2", R.drawable.cover_ff2);
    /** Launcher order: the array position is the cover's position. */
    static final Entry[] ALL = {FF1, FF2};

    private GameCatalog() {}

    /** FF-Collection/ on shared storage, or the app's external files dir when that is not writable. */
    static File root(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), "FF-Collection");
        // The mkdirs result is ignored, because the isDirectory and canWrite check below decides
        // whether this root is used.
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        if (dir.isDirectory() && dir.canWrite()) {
            return dir;
        }
        File extDir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files dir is the last resort.
        return extDir == null ? context.getFilesDir() : extDir;
    }

    /**
     * Creates each game's folder under whichever root resolves now. A folder that already exists
     * is left as it is.
     */
    static void ensureFoldersExist(Context context) {
        File root = root(context);
        for (Entry entry : ALL) {
            //noinspection ResultOfMethodCallIgnored
            new File(root, entry.folder).mkdirs();
        }
    }

    static Status inspect(Context context, Entry entry) {
        File dir = new File(root(context), entry.folder);
        // list() returns null for a missing folder or one that cannot be read, and that counts as
        // not ready. Any entry at all, including a subfolder or a hidden file, counts as ready.
        String[] names = dir.list();
        return new Status(names != null && names.length > 0, dir);
    }
}
