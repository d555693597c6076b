// Stand-in for the rating-dialog library (not served here): the Builder members that
// BaseActivity.showRatingDialog calls. It counts launches and days in its own preferences and
// shows a plain rate dialog when the conditions are met (always in debug mode).
package com.suddenh4x.ratingdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.suddenh4x.ratingdialog.buttons.RateDialogClickListener;
import com.suddenh4x.ratingdialog.preferences.RatingThreshold;

public class AppRating {
    static final String PREFS = "rating_dialog";
    static final long DAY_MS = 24L * 60 * 60 * 1000;

    public static class Builder {
        private final Activity activity;
        private boolean debug;
        private int theme;
        private int minimumLaunchTimes;
        private int minimumDays;
        private int minimumLaunchTimesToShowAgain;
        private int minimumDaysToShowAgain;
        private RateDialogClickListener rateNowListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setDebug(boolean debug) { this.debug = debug; return this; }
        public Builder setCustomTheme(int theme) { this.theme = theme; return this; }
        public Builder setMinimumLaunchTimes(int times) { this.minimumLaunchTimes = times; return this; }
        public Builder setMinimumDays(int days) { this.minimumDays = days; return this; }
        public Builder setMinimumLaunchTimesToShowAgain(int times) { this.minimumLaunchTimesToShowAgain = times; return this; }
        public Builder setMinimumDaysToShowAgain(int days) { this.minimumDaysToShowAgain = days; return this; }
        /**
         * The threshold is ignored in this stub, whereas the library uses it to choose between the
         * store and feedback after the user rates.
         */
        public Builder setRatingThreshold(RatingThreshold threshold) { return this; }

        public Builder overwriteRateNowButtonClickListener(RateDialogClickListener listener) {
            this.rateNowListener = listener;
            return this;
        }

        /** Counts this launch; shows the dialog once enough launches and days have passed since the first launch or the last prompt. */
        public boolean showIfMeetsConditions() {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long since = prefs.getLong("since", now);
            int launches = prefs.getInt("launches", 0) + 1;
            boolean shownBefore = prefs.getBoolean("shown", false);
            int needLaunches = shownBefore ? minimumLaunchTimesToShowAgain : minimumLaunchTimes;
            int needDays = shownBefore ? minimumDaysToShowAgain : minimumDays;
            boolean show = debug || (launches >= needLaunches && now - since >= needDays * DAY_MS);
            if (show) {
                prefs.edit().putLong("since", now).putInt("launches", 0).putBoolean("shown", true).apply();
                // This stub shows a plain two-button dialog with no star rating, whereas the
                // library shows its own rating dialog.
                new AlertDialog.Builder(activity, theme)
                        .setTitle("Rate this app")
                        .setPositiveButton("Rate now", (dialog, which) -> rateNow())
                        .setNegativeButton("Later", null)
                        .show();
            } else {
                prefs.edit().putLong("since", since).putInt("launches", launches).apply();
            }
            return show;
        }

        private void rateNow() {
            if (rateNowListener != null) {
                rateNowListener.onClick();
            } else {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
            }
        }
    }
}
