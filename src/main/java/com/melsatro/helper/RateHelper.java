package com.melsatro.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melsatro.R;

/**
 * Asks the user to rate the app once it has been used for a while. Its counters live in the
 * "RatePreference" file: "ResumeCount" (resumes since the last prompt), "FirstTime" (epoch ms of
 * the first resume, or of the last prompt) and "Answered" (rated or declined: never ask again).
 */
public class RateHelper {
    private static final String PREFERENCE_NAME = "RatePreference";
    private static final int RESUMES_BEFORE_PROMPT = 10;
    private static final long TIME_BEFORE_PROMPT = 3 * 24 * 60 * 60 * 1000L;

    /**
     * Called on every resume: counts it and shows the dialog when there have been at least
     * RESUMES_BEFORE_PROMPT resumes and TIME_BEFORE_PROMPT since the first one (or since the last
     * prompt). "Later" or dismissing only starts a new wait; "Rate" and "No, thanks" end it for
     * good.
     */
    public static void showRateDialogIfNecessary(final Activity activity) {
        final SharedPreferences pref = activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (pref.getBoolean("Answered", false)) {
            return;
        }
        long now = System.currentTimeMillis();
        long firstTime = pref.getLong("FirstTime", 0L);
        int resumeCount = pref.getInt("ResumeCount", 0) + 1;
        if (firstTime == 0L) {
            firstTime = now;
        }
        boolean isDue = resumeCount >= RESUMES_BEFORE_PROMPT && now - firstTime >= TIME_BEFORE_PROMPT;
        if (isDue) {
            // the wait starts again, so the dialog does not come back on the next resume
            resumeCount = 0;
            firstTime = now;
        }
        pref.edit().putInt("ResumeCount", resumeCount).putLong("FirstTime", firstTime).apply();
        if (!isDue) {
            return;
        }

        new MaterialDialog.Builder(activity)
                .title(R.string.rate_dialog_title)
                .content(R.string.rate_dialog_content)
                .positiveText(R.string.rate_dialog_rate)
                .neutralText(R.string.rate_dialog_later)
                .negativeText(R.string.rate_dialog_never)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        pref.edit().putBoolean("Answered", true).apply();
                        openStorePage(activity);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        pref.edit().putBoolean("Answered", true).apply();
                    }
                })
                .show();
    }

    /**
     * Opens the app's page in the store app, or in the browser when no store app is installed.
     */
    private static void openStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
