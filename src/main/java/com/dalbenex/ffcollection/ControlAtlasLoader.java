/*
 * Decodes touch-control PNGs from the APK assets into ARGB_8888 bitmaps and passes their raw
 * pixels to native code, one atlas slot per icon. loadAll first fills the retropad slots, trying
 * the game folder before the common folder for each file. It then fills the style slots from a
 * table chosen by the asset dir name. For each slot, upload asks decodeFirst for the first path
 * that opens and decodes, converts the bitmap if needed and sends the bytes; missing or
 * undecodable icons are counted and logged, never thrown.
 */
package com.dalbenex.ffcollection;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Uploads the touch-control icons to the native control atlas.
 *
 * <p>The retropad icons take slots 0..ICON_FILES.length-1; a per-game PNG under
 * assets/controls/&lt;game&gt;/ overrides the common one under assets/controls/common/.
 * The style icons from assets/controls/common/ffstyle/ go to STYLE_BASE + slot (first name)
 * and CAMERA_BASE + slot (second name).
 */
final class ControlAtlasLoader {
  private static final String TAG = "FF-Collection";
  private static final String STYLE_DIR = "controls/common/ffstyle/";

  /**
   * ICON_FILES has 19 entries, so retropad slots run 0..18 and style slots start right after at
   * 19. With the largest flag, 17, style slots reach 36, and camera slots run from 38 up to 55.
   */
  private static final int STYLE_BASE = 19;
  private static final int CAMERA_BASE = 38;
  /**
   * Each row is {flag, style name, camera name}. The flag is parsed as an int and added to both
   * bases, and a null name skips that slot, so the stick rows fill only a style slot.
   */
  private static final String[][] FF1_ICONS = {
      {"0", "stick_base", null}, {"1", "stick_cap", null},
      {"6", "hand", "shutter"}, {"7", "camera", "camera"}, {"8", "run", "quickaim"},
      {"9", "menu", "quickturn"}, {"10", "zoomin", "zoomin"}, {"11", "zoomout", "zoomout"},
      {"12", "special", "special"}, {"13", "shutter", "shutter"},
      {"16", "pause", "pause"}, {"17", "map", "map"},
  };
  private static final String[][] FF2_ICONS = {
      {"0", "stick_base", null}, {"1", "stick_cap", null},
      {"6", "hand", "switchlens"}, {"7", "camera", "camera"}, {"8", "run", "quickaim"},
      {"9", "menu", "special"}, {"12", "film", "film"}, {"13", "shutter", "shutter"},
      {"15", "quickturn", "quickturn"}, {"16", "pause", "pause"}, {"17", "map", "map"},
  };

  /**
   * The array index is the atlas slot, so reordering entries moves icons between slots.
   */
  private static final String[] ICON_FILES = {
      "touch_stick_base.png",
      "touch_stick_cap.png",
      "retropad/dpad_up.png",
      "retropad/dpad_down.png",
      "retropad/dpad_left.png",
      "retropad/dpad_right.png",
      "retropad/button_a.png",
      "retropad/button_b.png",
      "retropad/button_x.png",
      "retropad/button_y.png",
      "retropad/button_l1.png",
      "retropad/button_r1.png",
      "retropad/button_l2.png",
      "retropad/button_r2.png",
      "retropad/button_l3.png",
      "retropad/button_r3.png",
      "retropad/button_start.png",
      "retropad/button_select.png",
      "retropad/hotkey_menu.png",
  };

  static void loadAll(Context context, String gameAssetDir) {
    AssetManager assets = context.getAssets();
    // One options object is reused for every decode. It requests premultiplied ARGB_8888, but
    // upload still converts when the decoder returns another config.
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    options.inPremultiplied = true;
    int loaded = 0;
    for (int i = 0; i < ICON_FILES.length; i++) {
      String file = ICON_FILES[i];
      String gamePath = "controls/" + gameAssetDir + "/" + file;
      String commonPath = "controls/common/" + file;
      if (upload(assets, options, i, gamePath, commonPath)) {
        loaded++;
      } else {
        Log.w(TAG, "ControlAtlasLoader: missing icon " + file);
      }
    }
    // Style icons for this game's buttons: assets/controls/common/ffstyle/<name>.png.
    String[][] styleIcons = "FatalFrame2".equals(gameAssetDir) ? FF2_ICONS : FF1_ICONS;
    int styled = 0;
    // styleIcons is the FF2 table only for "FatalFrame2"; any other directory, including null,
    // gets the FF1 table.
    for (String[] icon : styleIcons) {
      int flag = Integer.parseInt(icon[0]);
      // Example: row {"7","camera","camera"} uploads ffstyle/camera.png to slot 26 and again to
      // slot 45.
      if (icon[1] != null && upload(assets, options, STYLE_BASE + flag,
          STYLE_DIR + icon[1] + ".png")) {
        styled++;
      }
      if (icon[2] != null && upload(assets, options, CAMERA_BASE + flag,
          STYLE_DIR + icon[2] + ".png")) {
        styled++;
      }
    }
    Log.i(TAG, "ControlAtlasLoader: uploaded " + loaded + "/" + ICON_FILES.length
        + " retropad and " + styled + " icon-style PNGs for " + gameAssetDir);
  }

  /**
   * Returns false when no path decodes or the conversion copy fails; in both cases nothing is sent
   * to native code.
   */
  private static boolean upload(AssetManager assets, BitmapFactory.Options options, int index, String ...paths) {
    Bitmap bitmap = decodeFirst(assets, options, paths);
    if (bitmap == null) {
      return false;
    }
    if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
      Bitmap converted = bitmap.copy(Bitmap.Config.ARGB_8888, false);
      // The original is recycled whether or not the copy succeeded.
      bitmap.recycle();
      if (converted == null) {
        return false;
      }
      bitmap = converted;
    }
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    // Four bytes per ARGB_8888 pixel, so a 64x64 icon needs 16384 bytes; copyPixelsToBuffer throws
    // if the buffer is smaller than the bitmap's byte count.
    ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
    bitmap.copyPixelsToBuffer(pixels);
    // The pixels now live in the array, so the bitmap can be freed before the native call.
    bitmap.recycle();
    nativeUploadControlIcon(index, width, height, pixels.array());
    return true;
  }

  private static Bitmap decodeFirst(AssetManager assets, BitmapFactory.Options options, String ...paths) {
    for (String path : paths) {
      // A missing asset throws IOException and a corrupt one decodes to null. Both fall through to
      // the next path, and the stream is closed either way.
      try (InputStream input = assets.open(path)) {
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
        if (bitmap != null) {
          return bitmap;
        }
      } catch (IOException ignored) {
        // Try next search candidate.
      }
    }
    return null;
  }

  private static native void nativeUploadControlIcon(int index, int width, int height, byte[] pixels);
}
