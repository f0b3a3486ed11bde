/*
 * Builds and runs an immersive game-picker screen. It shows one blurred background layer and one
 * cover card per GameCatalog.ALL entry, a title row with a Play button, and help and info icons
 * that open LauncherModals. Touch or D-pad selection goes through applySelection, which fades
 * backgrounds, scales cards and animates a shared horizontal shift. Accelerometer readings add a
 * smoothed tilt, and updateParallaxTransform applies the sum to every background layer.
 * refreshPlayButton and launchSelected both ask GameCatalog.inspect whether the selected entry is
 * ready, and only a ready entry starts GameActivity. buildLauncherUi must run before
 * applySelection, since it fills the view arrays, titleView, playButton and modals.
 */
package com.dalbenex.ffcollection;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LauncherActivity extends Activity implements SensorEventListener {
    /**
     * Passed to requestPermissions on pre-R devices and matched in onRequestPermissionsResult to
     * recheck folders and the Play button.
     */
    private static final int REQ_STORAGE = 1001;
    private static final String PREFS_NAME = "ff_launcher_prefs";
    /**
     * Set once on first launch, so the install guide opens automatically only the first time.
     */
    private static final String KEY_SEEN_GUIDE = "seen_install_guide";
    /**
     * Shared by every selection animation so backgrounds, cards and the shift all decelerate
     * alike.
     */
    private static final DecelerateInterpolator EASE = new DecelerateInterpolator(2f);

    /**
     * These three arrays run parallel to GameCatalog.ALL by index and stay null until
     * buildLauncherUi fills them.
     */
    private final ImageView[] bgLayers = new ImageView[GameCatalog.ALL.length];
    private final FrameLayout[] coverFrames = new FrameLayout[GameCatalog.ALL.length];
    private final View[] coverBorders = new View[GameCatalog.ALL.length];
    private SensorManager sensorManager;
    private Sensor accelSensor;
    private int selectedIndex = 0;
    /**
     * Passed to CrashLogger on every resume; before any launch it holds GameCatalog.FF1's folder.
     */
    private String lastLaunchedFolder = GameCatalog.FF1.folder;
    private TextView titleView;
    private Button playButton;
    private LauncherModals modals;
    /**
     * Makes requestStorageIfNeeded prompt at most once per activity instance, even though both
     * onCreate and the modal callback call it.
     */
    private boolean storageRequested;
    /**
     * tiltX and tiltY are the smoothed accelerometer offsets in pixels, and baseShiftX is the
     * selection-driven shift; updateParallaxTransform adds them.
     */
    private float tiltX = 0f;
    private float tiltY = 0f;
    private float baseShiftX = 0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashLogger.install(this, "Launcher");
        // Lets content draw behind the system bars so the blurred backgrounds reach every edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Extends the window into display cutouts, using ALWAYS from R onward and SHORT_EDGES on
        // older releases.
        attrs.layoutInDisplayCutoutMode =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? WindowManager.LayoutParams
                                .LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                        : WindowManager.LayoutParams
                                .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(attrs);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        // Must come before applySelection and the modal calls below, because building the UI
        // creates titleView, playButton, the view arrays and modals.
        setContentView(buildLauncherUi());
        hideSystemBars();
        applySelection(0, false);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The flag is saved before the guide opens, so the guide never reopens by itself. On this
        // path the storage request is left to the modal callback built in buildLauncherUi.
        if (!prefs.getBoolean(KEY_SEEN_GUIDE, false)) {
            prefs.edit().putBoolean(KEY_SEEN_GUIDE, true).apply();
            modals.showGuide();
        } else {
            requestStorageIfNeeded();
        }
        // The update result reaches the user only through modals.showUpdate, given as the
        // callback.
        UpdateChecker.checkOnce(this, info -> modals.showUpdate(info));
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemBars();
        // Runs on every return to the launcher, including coming back from GameActivity, with the
        // folder of the most recent launch.
        CrashLogger.recordLastGameExit(this, lastLaunchedFolder);
        // Folders and readiness are rechecked on each resume, since files or permissions may have
        // changed while the user was away, such as in the all-files-access settings screen.
        GameCatalog.ensureFoldersExist(this);
        refreshPlayButton();
        if (sensorManager != null && accelSensor != null) {
            // Registered here and unregistered in onPause, so tilt events arrive only while the
            // launcher is in the foreground.
            sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Bars shown by a swipe or another window come back hidden as soon as focus returns.
            hideSystemBars();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_STORAGE) {
            // Runs whether or not the permissions were granted; the Play button state then
            // reflects the real result.
            GameCatalog.ensureFoldersExist(this);
            refreshPlayButton();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a modal is open, every key is consumed, so the cards cannot move underneath it;
        // only Back, Escape and gamepad B close it.
        if (modals != null && modals.isOpen()) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    || keyCode == KeyEvent.KEYCODE_ESCAPE
                    || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
                modals.dismiss();
            }
            return true;
        }
        // At the first or last card the key is not handled here and falls through to
        // super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && selectedIndex > 0) {
            applySelection(selectedIndex - 1, true);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && selectedIndex < GameCatalog.ALL.length - 1) {
            applySelection(selectedIndex + 1, true);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_A
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Key presses reach launchSelected even when the Play button is disabled, so
            // launchSelected makes its own readiness check.
            launchSelected();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open modal first and leaves the activity only when none is open.
        if (modals != null && modals.isOpen()) {
            modals.dismiss();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
        // Y-axis gravity maps to horizontal tilt and X-axis gravity, offset by 5, maps to vertical
        // tilt. For example, values[1] = 4.9 gives nx = 0.5 and a target of 9dp, and values[0] = 5
        // gives ny = 0.
        float nx = clamp(event.values[1] / 9.8f, -1f, 1f);
        float ny = clamp((event.values[0] - 5f) / 9.8f, -1f, 1f);
        float targetX = nx * dp(18);
        float targetY = ny * dp(12);
        // Each event moves the tilt 8% of the way toward its target, a low-pass filter that
        // removes sensor jitter; from 0 toward 9dp the first step is 0.72dp.
        tiltX += (targetX - tiltX) * 0.08f;
        tiltY += (targetY - tiltY) * 0.08f;
        updateParallaxTransform();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private View buildLauncherUi() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int shortSide = Math.min(screenWidth, screenHeight);
        // Cards take 68% of the shorter screen side in height, so a 1080 px short side gives 734
        // px cards in either orientation.
        int coverHeight = Math.round(shortSide * 0.68f);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#08070B"));

        for (int i = 0; i < GameCatalog.ALL.length; i++) {
            ImageView bg = new ImageView(this);
            bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // From S onward the GPU blurs the full image through RenderEffect; older releases get
            // a bitmap blurred once on the CPU by createBlurredCover.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                bg.setImageResource(GameCatalog.ALL[i].coverResId);
                bg.setRenderEffect(RenderEffect.createBlurEffect(
                        18f, 18f, Shader.TileMode.CLAMP));
            } else {
                bg.setImageBitmap(createBlurredCover(GameCatalog.ALL[i].coverResId));
            }
            // Enlarging by 16% makes each background overhang every edge by 8% of its size, which
            // leaves room for the shift and tilt translations without exposing the root colour.
            bg.setScaleX(1.16f);
            bg.setScaleY(1.16f);
            // Only the first layer starts visible, matching the applySelection(0, false) call made
            // in onCreate.
            bg.setAlpha(i == 0 ? 1f : 0f);
            root.addView(bg, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            bgLayers[i] = bg;
        }

        View scrim = new View(this);
        // The gradient darkens toward the bottom, reaching alpha 0xEE, which keeps the title and
        // Play button readable over bright covers.
        scrim.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x66060509, 0x38060509, 0x88060509, 0xEE060509}));
        root.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(36), dp(20), dp(36), dp(20));

        LinearLayout coverRow = new LinearLayout(this);
        coverRow.setOrientation(LinearLayout.HORIZONTAL);
        coverRow.setGravity(Gravity.CENTER);
        // Switching off clipping lets the selected card's 1.05 scale and its raised elevation
        // shadow draw past the row's bounds.
        coverRow.setClipChildren(false);
        coverRow.setClipToPadding(false);

        for (int i = 0; i < GameCatalog.ALL.length; i++) {
            float aspect = measureCoverAspect(GameCatalog.ALL[i].coverResId);
            // Each card keeps its cover's own aspect ratio; with the 2:3 fallback, a 734 px height
            // gives a 489 px width.
            int cardWidth = Math.round(coverHeight * aspect);

            FrameLayout frame = new FrameLayout(this);
            frame.setBackgroundColor(Color.parseColor("#0B0A0E"));
            frame.setElevation(dp(8));

            ImageView cover = new ImageView(this);
            cover.setImageResource(GameCatalog.ALL[i].coverResId);
            cover.setScaleType(ImageView.ScaleType.FIT_XY);
            // FIT_XY does not distort here, because the view has exactly the cover's measured
            // proportions.
            frame.addView(cover, new FrameLayout.LayoutParams(cardWidth, coverHeight));

            // A transparent overlay with only a 2dp stroke; applySelection fades it in on the
            // selected card alone.
            View border = new View(this);
            GradientDrawable borderDrawable = new GradientDrawable();
            borderDrawable.setColor(0x00000000);
            borderDrawable.setCornerRadius(0f);
            borderDrawable.setStroke(dp(2), Color.parseColor("#F0ECE6"));
            border.setBackground(borderDrawable);
            frame.addView(border, new FrameLayout.LayoutParams(cardWidth, coverHeight));

            final int index = i;
            frame.setOnClickListener(v -> applySelection(index, true));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cardWidth, coverHeight);
            if (i > 0) params.leftMargin = dp(28);
            coverRow.addView(frame, params);
            coverFrames[i] = frame;
            coverBorders[i] = border;
        }
        // Height 0 with weight 1 lets the cover row take all vertical space the title row leaves.
        content.addView(coverRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.topMargin = dp(12);

        titleView = new TextView(this);
        titleView.setTextColor(Color.parseColor("#F4F4F6"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setSingleLine(true);
        titleView.setShadowLayer(8f, 0f, 2f, 0xFF000000);
        titleRow.addView(titleView, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        playButton = new Button(this);
        playButton.setText("Play");
        playButton.setAllCaps(false);
        playButton.setTypeface(Typeface.DEFAULT_BOLD);
        playButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        playButton.setOnClickListener(v -> launchSelected());
        LinearLayout.LayoutParams playParams =
                new LinearLayout.LayoutParams(dp(156), dp(44));
        playParams.leftMargin = dp(16);
        titleRow.addView(playButton, playParams);
        content.addView(titleRow, headerParams);
        root.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout cornerRow = new LinearLayout(this);
        cornerRow.setOrientation(LinearLayout.HORIZONTAL);
        cornerRow.setGravity(Gravity.CENTER_VERTICAL);

        cornerRow.addView(makeCornerIconButton(R.drawable.ic_help,
                v -> modals.showGuide()));
        View gap = new View(this);
        cornerRow.addView(gap, new LinearLayout.LayoutParams(
                dp(10), 1));
        cornerRow.addView(makeCornerIconButton(R.drawable.ic_info,
                v -> modals.showInfo()));

        FrameLayout.LayoutParams cornerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cornerParams.gravity = Gravity.TOP | Gravity.END;
        cornerParams.topMargin = dp(18);
        cornerParams.rightMargin = dp(24);
        root.addView(cornerRow, cornerParams);

        // Passed to LauncherModals as a callback that hides the bars again, runs the pending
        // storage request and rechecks the Play button.
        modals = new LauncherModals(this, root, () -> {
            hideSystemBars();
            requestStorageIfNeeded();
            refreshPlayButton();
        });

        return root;
    }

    private ImageView makeCornerIconButton(int iconResId, View.OnClickListener listener) {
        ImageView icon = new ImageView(this);
        icon.setImageResource(iconResId);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setPadding(dp(2), dp(2), dp(2), dp(2));
        icon.setOnClickListener(listener);
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(36), dp(36)));
        return icon;
    }

    // Measure a drawable's aspect ratio (width/height) without decoding full pixels
    private float measureCoverAspect(int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call fills only outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.decodeResource(getResources(), resId, opts);
        if (opts.outWidth > 0 && opts.outHeight > 0) {
            return (float) opts.outWidth / opts.outHeight;
        }
        // When bounds cannot be read, a 2:3 portrait ratio is assumed.
        return 0.6666667f;
    }

    private void applySelection(int index, boolean animate) {
        selectedIndex = index;
        GameCatalog.Entry entry = GameCatalog.ALL[selectedIndex];
        titleView.setText(entry.title);
        refreshPlayButton();
        // Index 0 shifts the backgrounds 18dp right and every other index shifts them 18dp left.
        float targetShiftX = (index == 0 ? 1f : -1f) * dp(18);
        if (!animate) {
            baseShiftX = targetShiftX;
            updateParallaxTransform();
        } else {
            // The start value is captured now, so an animation that interrupts another continues
            // from wherever the shift currently is.
            final float fromShiftX = baseShiftX;
            // Drive the parallax shift from the first background layer's animator
            bgLayers[0].animate().setDuration(380).setInterpolator(EASE).setUpdateListener(a -> {
                baseShiftX = fromShiftX + (targetShiftX - fromShiftX) * a.getAnimatedFraction();
                updateParallaxTransform();
            }).start();
        }
        // Exactly one index is the selected one, so one background is opaque, one card is full
        // size and opaque, and one border shows.
        for (int i = 0; i < GameCatalog.ALL.length; i++) {
            boolean sel = (i == selectedIndex);
            float bgAlpha = sel ? 1f : 0f;
            float cardScale = sel ? 1.05f : 0.91f;
            float cardAlpha = sel ? 1f : 0.5f;
            float borderAlpha = sel ? 1f : 0f;
            if (animate) {
                bgLayers[i].animate().alpha(bgAlpha).setDuration(380)
                        .setInterpolator(EASE).start();
                coverFrames[i].animate()
                        .scaleX(cardScale).scaleY(cardScale).alpha(cardAlpha)
                        .setDuration(220).setInterpolator(EASE).start();
                coverBorders[i].animate().alpha(borderAlpha).setDuration(200).start();
            } else {
                bgLayers[i].setAlpha(bgAlpha);
                coverFrames[i].setScaleX(cardScale);
                coverFrames[i].setScaleY(cardScale);
                coverFrames[i].setAlpha(cardAlpha);
                coverBorders[i].setAlpha(borderAlpha);
            }
            // Elevation changes at once, not animated, so the selected card draws above its
            // neighbours from the start of the transition.
            coverFrames[i].setElevation(dp(sel ? 14 : 3));
        }
    }

    private void updateParallaxTransform() {
        // Only the horizontal axis combines the selection shift with tilt; vertical movement comes
        // from tilt alone.
        float tx = baseShiftX + tiltX;
        float ty = tiltY;
        for (ImageView layer : bgLayers) {
            // Layers are null if a sensor event or selection runs before buildLauncherUi has
            // filled the array.
            if (layer != null) {
                layer.setTranslationX(tx);
                layer.setTranslationY(ty);
            }
        }
    }

    private void refreshPlayButton() {
        // Enabled and clickable both follow readiness, and a new background is built on each call
        // in either the ready or the disabled colours.
        GameCatalog.Status status = GameCatalog.inspect(this, GameCatalog.ALL[selectedIndex]);
        playButton.setEnabled(status.ready);
        playButton.setClickable(status.ready);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(0f);
        if (status.ready) {
            bg.setColor(Color.parseColor("#9E1B24"));
            bg.setStroke(dp(1), Color.parseColor("#D64B55"));
            playButton.setTextColor(Color.WHITE);
        } else {
            bg.setColor(Color.parseColor("#2A2830"));
            bg.setStroke(dp(1), Color.parseColor("#3E3C47"));
            playButton.setTextColor(Color.parseColor("#6E6C78"));
        }
        playButton.setBackground(bg);
    }

    private void launchSelected() {
        GameCatalog.Entry entry = GameCatalog.ALL[selectedIndex];
        GameCatalog.Status status = GameCatalog.inspect(this, entry);
        // Stops silently for an entry that is not ready, so a key press on an unavailable game
        // does nothing.
        if (!status.ready) return;
        lastLaunchedFolder = entry.folder;
        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra("game_id", entry.id);
        // GameActivity receives the entry id and the absolute directory that GameCatalog.inspect
        // resolved.
        intent.putExtra("game_dir", status.directory.getAbsolutePath());
        startActivity(intent);
    }

    private Bitmap createBlurredCover(int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decoding at a quarter of the width and height uses a sixteenth of the pixels, which
        // makes the CPU blur cheap and adds blur through the downscale.
        opts.inSampleSize = 4;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId, opts);
        if (bmp == null) return null;
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        bmp.recycle();
        // Two horizontal-then-vertical box passes of radius 3 each average 7 pixels per axis.
        // Repeating the pair brings the result closer to a Gaussian blur; each pass writes into
        // tmp and then back into pixels, so the final result sits in pixels.
        final int radius = 3;
        for (int pass = 0; pass < 2; pass++) {
            boxBlurH(pixels, tmp, w, h, radius);
            boxBlurV(tmp, pixels, w, h, radius);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    private static void boxBlurH(int[] src, int[] dst, int w, int h, int r) {
        // Keeps a running sum of a 7-pixel window per row for r = 3, adding the entering pixel and
        // removing the leaving one, so the cost per pixel does not depend on the radius.
        int div = r * 2 + 1;
        for (int y = 0; y < h; y++) {
            int ri = 0, gi = 0, bi = 0;
            int o = y * w;
            // Seeds the sum for x = 0, with positions off the left edge clamped to column 0, so
            // edge pixels are repeated.
            for (int x = -r; x <= r; x++) {
                int p = src[o + clampInt(x, 0, w - 1)];
                ri += (p >> 16) & 0xFF; gi += (p >> 8) & 0xFF; bi += p & 0xFF;
            }
            for (int x = 0; x < w; x++) {
                // Alpha is forced opaque and each channel is the window's integer average; for
                // example, red sums of 700 give 700 / 7 = 100.
                dst[o + x] = 0xFF000000 | ((ri / div) << 16)
                        | ((gi / div) << 8) | (bi / div);
                // Slides the window one pixel right; indices past either edge clamp to the border
                // column.
                int p1 = src[o + clampInt(x + r + 1, 0, w - 1)];
                int p2 = src[o + clampInt(x - r, 0, w - 1)];
                ri += ((p1 >> 16) & 0xFF) - ((p2 >> 16) & 0xFF);
                gi += ((p1 >> 8) & 0xFF) - ((p2 >> 8) & 0xFF);
                bi += (p1 & 0xFF) - (p2 & 0xFF);
            }
        }
    }

    private static void boxBlurV(int[] src, int[] dst, int w, int h, int r) {
        // Same running-sum method as boxBlurH, applied down each column with rows clamped to the
        // top and bottom edges.
        int div = r * 2 + 1;
        for (int x = 0; x < w; x++) {
            int ri = 0, gi = 0, bi = 0;
            for (int y = -r; y <= r; y++) {
                int p = src[clampInt(y, 0, h - 1) * w + x];
                ri += (p >> 16) & 0xFF; gi += (p >> 8) & 0xFF; bi += p & 0xFF;
            }
            for (int y = 0; y < h; y++) {
                dst[y * w + x] = 0xFF000000 | ((ri / div) << 16)
                        | ((gi / div) << 8) | (bi / div);
                int p1 = src[clampInt(y + r + 1, 0, h - 1) * w + x];
                int p2 = src[clampInt(y - r, 0, h - 1) * w + x];
                ri += ((p1 >> 16) & 0xFF) - ((p2 >> 16) & 0xFF);
                gi += ((p1 >> 8) & 0xFF) - ((p2 >> 8) & 0xFF);
                bi += (p1 & 0xFF) - (p2 & 0xFF);
            }
        }
    }

    private void requestStorageIfNeeded() {
        if (storageRequested) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From R onward, broad file access needs the all-files-access grant, which is only
            // available from the system settings screen opened here; the result is picked up on
            // the next onResume.
            if (!Environment.isExternalStorageManager()) {
                storageRequested = true;
                startActivity(new Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            }
        } else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Before R, both runtime permissions are requested together whenever either one is
            // missing.
            storageRequested = true;
            requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQ_STORAGE);
        }
    }

    private void hideSystemBars() {
        // Bars are hidden but can be revealed briefly by a swipe; callers reapply this after focus
        // changes and modal dismissal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                c.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    private int dp(int value) {
        // Converts density-independent pixels to whole device pixels; at a density of 2.75, dp(18)
        // gives 49.5, which rounds to 50.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    private static float clamp(float value, float min, float max) {
        // Returns min for values below the range, max for values above it, and value unchanged
        // otherwise.
        return value < min ? min : (value > max ? max : value);
    }

    private static int clampInt(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
