/*
 * Records evidence of failures in the app and its :game process into plain-text log files. install
 * chains a default uncaught-exception handler that writes Java crash reports, and logEvent appends
 * single timestamped lines. recordLastGameExit reads the OS exit history and reports the newest
 * :game death not yet reported. All three go through logFile, which prefers a shared external
 * folder and falls back to app storage, and through appendToFile or writeFile, which sync to disk
 * before returning. Each of them catches its own errors, so logging never throws into the caller.
 */
package com.dalbenex.ffcollection;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * On-device diagnostics. Writes per-game logs to FF-Collection/logs/ on external storage,
 * falling back to the app's own files dir.
 *
 * The UncaughtExceptionHandler only catches Java crashes. Deaths of the :game process that
 * it never sees (native crashes, low-memory kills, ANRs) are recorded afterwards from
 * ActivityManager.getHistoricalProcessExitReasons() (API 30+).
 */
final class CrashLogger {
  private static final String TAG = "FF-Collection";
  /**
   * The SharedPreferences file and key hold the timestamp of the last exit already reported, used
   * as a high-watermark.
   */
  private static final String PREFS = "ff_crash_meta";
  private static final String KEY_LAST_EXIT_TS = "last_exit_ts";

  private CrashLogger() {}

  static void install(final Context appContext, final String gameAssetDir) {
    // The handler lambda captures the application context rather than whatever context the caller
    // passed.
    final Context context = appContext.getApplicationContext();
    // It is captured before replacement so the crash still reaches the previous handler after the
    // report is written.
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
      try {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println();
        pw.println("================ JAVA CRASH ================");
        pw.println("time: " + nowStamp());
        pw.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
            + " (API " + Build.VERSION.SDK_INT + ")");
        pw.println("game: " + gameAssetDir + "  thread: " + thread.getName());
        throwable.printStackTrace(pw);
        pw.println("============================================");
        pw.flush();
        String text = sw.toString();
        Log.e(TAG, text);
        // The per-game log collects every crash, while crash_java.log is overwritten and holds
        // only the latest one.
        appendToFile(logFile(context, gameAssetDir + ".log"), text);
        writeFile(logFile(context, "crash_java.log"), text);
      } catch (Throwable ignored) {
        // Never mask the original crash.
      }
      // This runs after the try/catch, so the previous handler is called even when writing the
      // report failed.
      if (previous != null) {
        previous.uncaughtException(thread, throwable);
      }
    });
  }

  /** Lightweight Java-side evidence appended to the same per-game log. */
  static void logEvent(Context appContext, String gameAssetDir, String message) {
    try {
      String line = "[" + nowStamp() + "] java: " + message + "\n";
      Log.w(TAG, message);
      // The message goes to logcat as well as the per-game log, and any failure along the way,
      // including a null context, is swallowed.
      appendToFile(logFile(appContext.getApplicationContext(), gameAssetDir + ".log"), line);
    } catch (Throwable ignored) {
      // Diagnostics must never affect gameplay.
    }
  }

  /**
   * Records the most recent death of the :game process that the crash handlers never saw.
   * Only entries NEWER than the last one already reported are logged (timestamp
   * high-watermark in SharedPreferences); normal exits (EXIT_SELF status 0) are skipped.
   */
  static void recordLastGameExit(Context appContext, String gameAssetDir) {
    // ApplicationExitInfo and getHistoricalProcessExitReasons exist only from API 30, so older
    // devices record nothing here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      return;
    }
    try {
      Context context = appContext.getApplicationContext();
      ActivityManager am = (ActivityManager)
          context.getSystemService(Context.ACTIVITY_SERVICE);
      if (am == null) {
        return;
      }
      // Passing pid 0 asks for records of all the package's processes, capped at the 8 most
      // recent.
      List<ApplicationExitInfo> list =
          am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 8);
      if (list == null || list.isEmpty()) {
        return;
      }
      String processName = context.getPackageName() + ":game";
      ApplicationExitInfo latest = null;
      // The list comes newest first, so the first entry naming the :game process is its latest
      // exit; older :game exits are not examined.
      for (ApplicationExitInfo info : list) {
        if (processName.equals(info.getProcessName())) {
          latest = info;
          break;
        }
      }
      if (latest == null) {
        return;
      }
      SharedPreferences prefs =
          context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      // The default is 0, so on first run any :game exit counts as new.
      long lastReported = prefs.getLong(KEY_LAST_EXIT_TS, 0L);
      if (latest.getTimestamp() <= lastReported) {
        return;
      }
      // The watermark is stored before the clean-exit check, so a clean exit also advances it and
      // is not examined again on the next call.
      prefs.edit().putLong(KEY_LAST_EXIT_TS, latest.getTimestamp()).apply();

      int reason = latest.getReason();
      if (reason == ApplicationExitInfo.REASON_EXIT_SELF
          && latest.getStatus() == 0) {
        return; // clean exit — not evidence of anything
      }

      StringBuilder sb = new StringBuilder();
      sb.append("\n================ OS PROCESS EXIT (:game) ================\n");
      sb.append("time: ").append(formatStamp(latest.getTimestamp())).append('\n');
      sb.append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
          .append(", Android ").append(Build.VERSION.RELEASE)
          .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
      sb.append("reason: ").append(reasonName(reason)).append(" (").append(reason).append(")")
          .append("  status=").append(latest.getStatus())
          .append("  importance=").append(latest.getImportance()).append('\n');
      // PSS and RSS arrive in kilobytes; dividing by 1024.0 gives megabytes, so 524288 KB prints
      // as 512.0 MB. Locale.US keeps the decimal separator a dot.
      sb.append(String.format(Locale.US, "memory: pss=%.1f MB, rss=%.1f MB\n",
          latest.getPss() / 1024.0, latest.getRss() / 1024.0));
      String description = latest.getDescription();
      if (description != null && !description.isEmpty()) {
        sb.append("description: ").append(description).append('\n');
      }
      if (reason == ApplicationExitInfo.REASON_ANR) {
        // ANR: the OS-captured stack dump tells which thread blocked the main loop.
        try (InputStream trace = latest.getTraceInputStream()) {
          if (trace != null) {
            sb.append("os_trace:\n");
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(trace, StandardCharsets.UTF_8));
            String line;
            int lines = 0;
            // At most 40 trace lines are copied, each indented by two spaces, to keep the report
            // short.
            while ((line = reader.readLine()) != null && lines < 40) {
              sb.append("  ").append(line).append('\n');
              lines++;
            }
          }
        } catch (Throwable ignored) {
        }
      }
      sb.append("=========================================================\n");
      String text = sb.toString();
      Log.w(TAG, text);
      // last_exit.log is overwritten with just this report, while the per-game log gets it
      // appended only when a game dir is known.
      writeFile(logFile(context, "last_exit.log"), text);
      if (gameAssetDir != null && !gameAssetDir.isEmpty()) {
        appendToFile(logFile(context, gameAssetDir + ".log"), text);
      }
    } catch (Throwable ignored) {
      // Diagnostics must never affect gameplay.
    }
  }

  /**
   * Maps an exit reason code to a readable label. Codes not listed print as REASON_ followed by
   * the number, and below API 30 only the number is returned.
   */
  private static String reasonName(int reason) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      return String.valueOf(reason);
    }
    switch (reason) {
      case ApplicationExitInfo.REASON_ANR: return "ANR";
      case ApplicationExitInfo.REASON_CRASH: return "JAVA_CRASH";
      case ApplicationExitInfo.REASON_CRASH_NATIVE: return "NATIVE_CRASH";
      case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
        return "EXCESSIVE_RESOURCE";
      case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
      case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
        return "INIT_FAILURE";
      case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY (LMK/OOM)";
      case ApplicationExitInfo.REASON_OTHER: return "OTHER";
      case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "PERMISSION_CHANGE";
      case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
      case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
      case ApplicationExitInfo.REASON_USER_STOPPED: return "USER_STOPPED";
      default: return "REASON_" + reason;
    }
  }

  /**
   * Resolves a log file path, creating its directory if needed. The primary folder is used only
   * when it exists as a directory and is writable.
   */
  private static File logFile(Context context, String fileName) {
    // Primary: FF-Collection/logs/ in the shared external storage root.
    File dir = new File(new File(Environment.getExternalStorageDirectory(), "FF-Collection"), "logs");
    if (!dir.exists()) {
      //noinspection ResultOfMethodCallIgnored
      dir.mkdirs();
    }
    if (dir.isDirectory() && dir.canWrite()) {
      return new File(dir, fileName);
    }
    // Fallback: app-specific external files dir, or the internal files dir without one.
    File extDir = context.getExternalFilesDir(null);
    // getExternalFilesDir returns null when shared storage is unavailable, so the internal files
    // dir is used then. If the fallback mkdirs fails, the later write fails inside the file
    // helpers and is swallowed.
    File fallback = new File(extDir == null ? context.getFilesDir() : extDir, "logs");
    if (!fallback.exists()) {
      //noinspection ResultOfMethodCallIgnored
      fallback.mkdirs();
    }
    return new File(fallback, fileName);
  }

  /**
   * Append + fsync BEFORE returning, so the evidence survives a sudden death of the process.
   */
  private static void appendToFile(File file, String text) {
    // Opening with append set to true adds to the end of an existing file or creates it.
    try (FileOutputStream out = new FileOutputStream(file, true)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
      out.flush();
      // flush empties the Java stream, and sync forces the OS to push the bytes to the storage
      // device.
      out.getFD().sync();
    } catch (Throwable ignored) {
      // Diagnostics must not throw.
    }
  }

  private static void writeFile(File file, String text) {
    // Append false truncates, so the file only ever holds the latest text.
    try (FileOutputStream out = new FileOutputStream(file, false)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
      out.flush();
      out.getFD().sync();
    } catch (Throwable ignored) {
      // Diagnostics must not throw.
    }
  }

  private static String nowStamp() {
    return formatStamp(System.currentTimeMillis());
  }

  private static String formatStamp(long epochMillis) {
    // A new formatter on every call avoids sharing one across threads, since SimpleDateFormat is
    // not thread-safe; the device's default time zone applies.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(epochMillis));
  }
}
