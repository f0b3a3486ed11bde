/*
 * Exports a game's savedata folder to a user-chosen zip and imports one back, using the system
 * document picker to get a Uri and a background thread for the file work. requestExport or
 * requestImport opens the picker, and the caller then passes the returned Uri to export or
 * importFrom. Export writes a marker entry holding the game folder name plus the E/UDATA and
 * E/TDATA trees. Import unzips into a temporary .import folder inside the save root, checks the
 * marker and layout, zips the current saves to a backup, then moves each part into place. Results
 * reach the user as toasts posted to the UI thread.
 */
package com.dalbenex.ffcollection;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip export/import of a launcher savedata folder.
 *
 * ARCHIVE LAYOUT:
 *
 *   E/UDATA/...             -> save data
 *   E/TDATA/...             -> additional save data
 *   ffcollection-save.txt   -> marker holding the save name
 */
final class SaveTransfer {

    /**
     * Static-only helper; the private constructor blocks instances.
     */
    private SaveTransfer() {}

    /**
     * Request codes handed to startActivityForResult so the two picker results can be told apart.
     */
    static final int REQ_EXPORT = 23265;
    static final int REQ_IMPORT = 23266;

    /**
     * Zip entry name for the marker; unzip reads its first line instead of extracting it to disk.
     */
    private static final String MARKER = "ffcollection-save.txt";
    // The two saves that live in the E folder of the game data.
    private static final String[] PARTS = {"UDATA", "TDATA"};

    /** Where the launcher keeps this game's savedata. */
    static File saveRoot(Activity a, String gameAssetDir) {
        // The result is <app external files dir>/saves/<gameAssetDir>, so each game gets its own
        // save root.
        File saves = new File(a.getExternalFilesDir(null), "saves");
        return new File(saves, gameAssetDir);
    }

    static void requestExport(Activity a, String gameAssetDir) {
        // Locale.US keeps the timestamp digits ASCII whatever the device locale; for game dir
        // "ff1" the suggested name has the form ff1_save_yyyyMMdd_HHmm.zip.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US)
                .format(new Date());
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/zip");
        i.putExtra(Intent.EXTRA_TITLE,
                gameAssetDir + "_save_" + stamp + ".zip");
        start(a, i, REQ_EXPORT);
    }

    static void requestImport(Activity a) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/zip", "application/x-zip-compressed",
                "application/octet-stream"});
        start(a, i, REQ_IMPORT);
    }

    /**
     * Shared launcher for both pickers; if no activity handles the intent, the thrown exception
     * becomes a toast instead of a crash.
     */
    private static void start(Activity a, Intent i, int req) {
        try {
            a.startActivityForResult(i, req);
        } catch (Exception e) {
            toast(a, "No file picker available");
        }
    }

    /**
     * Runs on its own thread so zipping stays off the UI thread; any exception, including a null
     * stream from the resolver, becomes one "Export failed" toast. A count of zero still writes a
     * zip holding the marker, but the toast reports nothing to export.
     */
    static void export(Activity a, String gameAssetDir, Uri dest) {
        new Thread(() -> {
            String msg;
            // Mode "w" opens the document for writing; try-with-resources closes it after writeZip
            // has finished the zip.
            try (OutputStream os = a.getContentResolver()
                    .openOutputStream(dest, "w")) {
                if (os == null) throw new IOException(
                        "cannot open destination");
                int n = writeZip(saveRoot(a, gameAssetDir), gameAssetDir, os);
                msg = n > 0
                        ? "Savedata exported (" + n + " files)"
                        : "No savedata to export yet";
            } catch (Exception e) {
                msg = "Export failed: " + e.getMessage();
            }
            toast(a, msg);
        }, "save-export").start();
    }

    /**
     * onDone runs only on success, posted to the main looper 1.5 seconds after the success toast;
     * on failure the temp folder is removed and only a toast is shown.
     */
    static void importFrom(Activity a, String gameAssetDir, Uri src,
                           Runnable onDone) {
        new Thread(() -> {
            File root = saveRoot(a, gameAssetDir);
            File tmp = new File(root, ".import");
            try {
                // Clears leftovers from an earlier failed import so stale files cannot mix into
                // this one.
                deleteTree(tmp);
                String arcName = unzip(a, src, tmp);
                // An archive without a marker gives null and is accepted; a marker whose text
                // differs from gameAssetDir is rejected, naming both in the message.
                if (arcName != null && !arcName.equals(gameAssetDir))
                    throw new IOException("this savedata is for " + arcName
                            + ", not " + gameAssetDir);

                // Must carry the E layout (what we export).
                File got = new File(tmp, "E");
                // Only UDATA is required; TDATA is optional and skipped below when absent.
                if (!new File(got, "UDATA").isDirectory())
                    throw new IOException("no savedata in this file");

                // Keep a backup of the current saves.
                try (OutputStream bak = new FileOutputStream(
                        new File(root, "backup_before_import.zip"))) {
                    // Taken before any part is deleted; FileOutputStream truncates, so the backup
                    // always reflects the saves just before the latest import.
                    writeZip(root, gameAssetDir, bak);
                }
                File e = new File(root, "E");
                for (String p : PARTS) {
                    File srcPart = new File(got, p);
                    if (!srcPart.isDirectory()) continue;
                    File dst = new File(e, p);
                    // The old part is removed first so the rename has a free target; mkdirs
                    // creates E when no save exists yet, and tmp sits under the same root, so the
                    // move stays within one folder tree.
                    deleteTree(dst);
                    dst.getParentFile().mkdirs();
                    if (!srcPart.renameTo(dst))
                        throw new IOException("cannot move " + p);
                }
                deleteTree(tmp);
                // Toast and delayed callback both run on the UI thread; the delay lets the toast
                // show before onDone runs.
                a.runOnUiThread(() -> {
                    Toast.makeText(a,
                            "Savedata imported, returning to launcher",
                            Toast.LENGTH_LONG).show();
                    new Handler(Looper.getMainLooper())
                            .postDelayed(onDone, 1500);
                });
            } catch (Exception ex) {
                deleteTree(tmp);
                toast(a, "Import failed: " + ex.getMessage());
            }
        }, "save-import").start();
    }

    /** Zips the marker plus the E/{UDATA,TDATA} parts. Returns file count. */
    private static int writeZip(File root, String gameAssetDir,
                                OutputStream os) throws IOException {
        // The zip is finished but not closed, so closing the underlying stream stays with the
        // caller.
        ZipOutputStream zos = new ZipOutputStream(os);
        // The marker is written first and always, even when no save files exist.
        zos.putNextEntry(new ZipEntry(MARKER));
        zos.write(gameAssetDir.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
        int files = 0;
        File e = new File(root, "E");
        for (String p : PARTS) {
            // Entry names are relative to root, e.g. root/E/UDATA/slot1.dat becomes
            // E/UDATA/slot1.dat, the layout importFrom checks after unzipping.
            files += addTree(zos, new File(e, p), "E/" + p);
        }
        zos.finish();
        return files;
    }

    /** Returns the number of files added under {@code f}. */
    private static int addTree(ZipOutputStream zos, File f, String base)
            throws IOException {
        // Recurses depth-first; an empty or unlistable directory is kept as an entry ending in "/"
        // but adds zero to the count, and a missing part falls through to the isFile check and
        // returns 0.
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids == null || kids.length == 0) {
                zos.putNextEntry(new ZipEntry(base + "/"));
                zos.closeEntry();
                return 0;
            }
            int n = 0;
            for (File k : kids) n += addTree(zos, k, base + "/" + k.getName());
            return n;
        }
        if (!f.isFile()) return 0; // skip symlinks/specials
        zos.putNextEntry(new ZipEntry(base));
        try (InputStream in = new FileInputStream(f)) {
            copy(in, zos);
        }
        zos.closeEntry();
        return 1;
    }

    /** Extracts into {@code dest}; returns the marker's save name (or null). */
    private static String unzip(Activity a, Uri src, File dest)
            throws IOException {
        // The trailing separator makes the prefix check exact, so a sibling such as ".import2"
        // cannot pass as inside ".import".
        String destPath = dest.getCanonicalPath() + File.separator;
        // Set once any entry is read; a stream yielding no entries is treated as not a zip.
        boolean any = false;
        String arcName = null;
        try (InputStream is = a.getContentResolver().openInputStream(src)) {
            if (is == null) throw new IOException("cannot open file");
            ZipInputStream zis = new ZipInputStream(is);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                any = true;
                // The marker's first line, trimmed, becomes the returned name; a marker with no
                // line gives an empty name.
                if (ze.getName().equals(MARKER)) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(zis,
                                    StandardCharsets.UTF_8));
                    String v = br.readLine();
                    arcName = v == null ? "" : v.trim();
                    continue;
                }
                // getCanonicalPath resolves ".." segments, so an entry like ../../x lands outside
                // dest and aborts the whole import.
                File out = new File(dest, ze.getName());
                // zip-slip guard
                if (!out.getCanonicalPath().startsWith(destPath))
                    throw new IOException("bad entry " + ze.getName());
                if (ze.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parents are created because a zip need not list directory entries before
                    // their files.
                    out.getParentFile().mkdirs();
                    try (OutputStream os2 =
                                 new FileOutputStream(out)) {
                        // copy reads zis only to the end of the current entry; the stream stays
                        // open for the next getNextEntry.
                        copy(zis, os2);
                    }
                }
            }
        }
        if (!any) throw new IOException("not a zip file");
        return arcName;
    }

    private static void copy(InputStream in, OutputStream out)
            throws IOException {
        // 64 KiB buffer; the loop ends when read reports end of stream.
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /**
     * Children go before the directory, since File.delete cannot remove a non-empty directory; a
     * missing path is a no-op and failed deletes are ignored.
     */
    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /**
     * Posts to the UI thread so the worker threads above can call it.
     */
    private static void toast(Activity a, String msg) {
        a.runOnUiThread(() -> Toast.makeText(a, msg,
                Toast.LENGTH_LONG).show());
    }
}
