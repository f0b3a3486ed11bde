/*
 * Builds the launcher's pop-up panels in code: a dim full-screen scrim with a titled panel and
 * right-aligned buttons, added to the launcher's root frame. current holds the open scrim. show()
 * swaps any open panel for the new one without running the callback, while dismiss() removes the
 * panel and runs onDismiss, so isOpen() and the callback always agree. The guide and info panels
 * read GameCatalog.root, so the paths they show follow its fallback.
 */
package com.dalbenex.ffcollection;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

/**
 * The launcher's panels (install guide, info, update), each a panel over a dim scrim added to the
 * launcher's root. One is open at a time; dismiss removes it and runs the launcher's callback.
 */
final class LauncherModals {
    private final Activity activity;
    private final FrameLayout root;
    private final Runnable onDismiss;
    /**
     * The scrim of the open panel, or null when none is open. show() sets it and dismiss() clears
     * it.
     */
    private View current;

    LauncherModals(Activity activity, FrameLayout root, Runnable onDismiss) {
        this.activity = activity;
        this.root = root;
        this.onDismiss = onDismiss;
    }

    boolean isOpen() {
        return current != null;
    }

    /**
     * Lists each game's absolute folder path under the resolved root, in launcher order. It has no
     * action button, only Close.
     */
    void showGuide() {
        File root = GameCatalog.root(activity);
        StringBuilder body = new StringBuilder("Copy each game's files into its folder:\n");
        for (GameCatalog.Entry entry : GameCatalog.ALL) {
            body.append('\n').append(entry.title).append(":\n")
                    .append(new File(root, entry.folder).getAbsolutePath()).append('\n');
        }
        body.append("\nPlay lights up once the selected game's files are in its folder.");
        show("Install guide", body.toString(), null, null);
    }

    void showInfo() {
        String version;
        // Any failure of the package lookup shows "?" in place of the version.
        try {
            version = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            version = "?";
        }
        // Logs sit beside the game folders, in whichever root CrashLogger and GameCatalog fall to.
        File root = GameCatalog.root(activity);
        show("About", "Version " + version
                + "\n\nGame folders: " + root.getAbsolutePath()
                + "\nLogs: " + new File(root, "logs").getAbsolutePath(), null, null);
    }

    void showUpdate(UpdateChecker.Info info) {
        // The first locale in the configuration decides which language of the notes is shown.
        Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
        // Android reports Indonesian as "in" on some versions and "id" on others; Locale gives the
        // same code for both on any one runtime.
        boolean indonesian = new Locale("id").getLanguage().equals(locale.getLanguage());
        // Indonesian users get notesId and everyone else notesEn. Download opens info.url in a
        // viewer but does not dismiss, so the panel stays up behind the opened page.
        show("Update available", "Version " + info.versionName + "\n\n"
                        + (indonesian ? info.notesId : info.notesEn), "Download",
                v -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.url))));
    }

    /**
     * Does nothing when no panel is open, so onDismiss runs at most once per shown panel.
     */
    void dismiss() {
        if (current == null) return;
        root.removeView(current);
        current = null;
        onDismiss.run();
    }

    private void show(String title, String body, String actionLabel, View.OnClickListener action) {
        // Replacing an open panel is not a dismiss, so the callback waits for the last one.
        if (current != null) root.removeView(current);
        FrameLayout scrim = new FrameLayout(activity);
        scrim.setBackgroundColor(0xCC060509);
        // Taps on the scrim stop here instead of reaching the covers behind it.
        scrim.setClickable(true);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(24), dp(20), dp(24), dp(20));
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(Color.parseColor("#0B0A0E"));
        panelBg.setStroke(dp(1), Color.parseColor("#3E3C47"));
        panel.setBackground(panelBg);

        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.parseColor("#F4F4F6"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        panel.addView(titleView);

        TextView bodyView = new TextView(activity);
        bodyView.setText(body);
        bodyView.setTextColor(Color.parseColor("#C9C7CF"));
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyParams.topMargin = dp(12);
        panel.addView(bodyView, bodyParams);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END);
        // The action button comes only with a label. Close is always added last, so it sits at the
        // right edge under Gravity.END.
        if (actionLabel != null) {
            buttons.addView(makeButton(actionLabel, true, action));
        }
        buttons.addView(makeButton("Close", false, v -> dismiss()));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = dp(16);
        panel.addView(buttons, buttonParams);

        // Caps the panel at 480dp and keeps a 16dp margin on each side on narrow screens. At
        // density 2 on a 720px-wide screen, 720 - 64 = 656 is less than 960, so the panel is 656px
        // wide.
        int width = Math.min(dp(480),
                activity.getResources().getDisplayMetrics().widthPixels - dp(32));
        scrim.addView(panel, new FrameLayout.LayoutParams(
                width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Recorded only after the scrim is attached, so dismiss() always removes a view that is in
        // root.
        current = scrim;
    }

    /** Primary buttons use the Play button's red, the others its disabled grey. */
    private Button makeButton(String label, boolean primary, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(primary ? "#9E1B24" : "#2A2830"));
        bg.setStroke(dp(1), Color.parseColor(primary ? "#D64B55" : "#3E3C47"));
        button.setBackground(bg);
        button.setTextColor(primary ? Color.WHITE : Color.parseColor("#F4F4F6"));
        button.setOnClickListener(listener);
        // The buttons have a fixed size of 120 by 40dp, and each has a 10dp gap on its left.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(120), dp(40));
        params.leftMargin = dp(10);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Converts dp to whole pixels by rounding. At density 1.5, dp(1) is 1.5, which rounds to 2,
     * and dp(24) is 36.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics()));
    }
}
