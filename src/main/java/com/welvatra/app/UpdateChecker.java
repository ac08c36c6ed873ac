package com.welvatra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Reads the update manifest and offers an in-app update when a newer build exists.
 *
 * <p>This only ever links out to the download URL from the manifest: it downloads and installs
 * nothing. Checks are throttled to at most once a day.
 */
final class UpdateChecker {

    private UpdateChecker() {}

    static final String MANIFEST_URL = BuildConfig.UPDATE_MANIFEST_URL;

    private static final String PREFS = "kv_update";
    private static final String KEY_LAST_CHECK = "last_check";

    private static final int TIMEOUT_MS = 10_000;

    /** Check at most once a day. */
    private static final long INTERVAL_MS = 24L * 60 * 60 * 1000;

    /**
     * Queries the manifest in the background and shows a dialog if a newer build is present.
     * Safe to call every onCreate: the throttle decides whether a network request happens.
     */
    static void maybeCheck(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // 0 means no check has ever run, so the check always proceeds.
        long last = sp.getLong(KEY_LAST_CHECK, 0L);
        // A clock that went backwards does not hold the check off
        if (last != 0L && now - last < INTERVAL_MS && now >= last) {
            return;
        }
        // The timestamp is written before the fetch and on the calling thread. A failed or
        // rejected fetch still waits a full day, and repeated onCreate calls in quick succession
        // start only one request.
        sp.edit().putLong(KEY_LAST_CHECK, now).apply();
        // The network request must stay off the main thread.
        new Thread(() -> {
            JSONObject manifest = fetch();
            if (manifest == null) {
                return;
            }
            // A missing or non-numeric versionCode reads as 0, so that build is never offered.
            int versionCode = manifest.optInt("versionCode", 0);
            String url = manifest.optString("url", "");
            // Only builds newer than this one (BuildConfig.VERSION_CODE) are offered
            if (versionCode > BuildConfig.VERSION_CODE && !TextUtils.isEmpty(url)) {
                String versionName = manifest.optString("versionName", "");
                String notes = manifest.optString("notes", "");
                boolean mandatory = manifest.optBoolean("mandatory", false);
                // Dialogs must be built on the main thread. The activity may have finished during
                // the fetch, which promptUser checks.
                new Handler(Looper.getMainLooper()).post(
                        () -> promptUser(activity, versionName, notes, url, mandatory));
            }
        }, "kv-update-check").start();
    }

    /** Downloads and parses the manifest; returns null on any failure or an oversized body. */
    private static JSONObject fetch() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            if (code != 200) {
                Log.w(Push.TAG, "update manifest returned HTTP " + code + " for " + MANIFEST_URL);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int total = 0;
                int read;
                while ((read = in.read(buf)) != -1) {
                    // The size is counted before writing, so at most 65,536 bytes are buffered. A
                    // 65,537-byte body is dropped.
                    total += read;
                    // Manifests larger than 64 KiB are rejected
                    if (total > 65536) {
                        return null;
                    }
                    out.write(buf, 0, read);
                }
                // Malformed JSON throws JSONException, and the catch turns that into null.
                return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            }
        } catch (Exception e) {
            Log.d(Push.TAG, "update check skipped: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                // This runs on every path, including the early returns for a non-200 status and an
                // oversized body.
                conn.disconnect();
            }
        }
    }

    private static void promptUser(Activity activity, String versionName, String notes, String url, boolean mandatory) {
        // Showing a dialog on a finishing or destroyed activity throws a window token exception.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        String title = TextUtils.isEmpty(versionName)
                ? activity.getString(R.string.update_title)
                : activity.getString(R.string.update_title_versioned, versionName);

        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(TextUtils.isEmpty(notes) ? activity.getString(R.string.update_message) : notes)
                .setPositiveButton(R.string.update_now, (d, w) -> {
                    try {
                        // ActivityNotFoundException is thrown when no app can handle the URL.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        Log.w(Push.TAG, "could not open update url", e);
                    }
                });

        // With no Later button and no cancel, only Update now closes a mandatory prompt.
        if (mandatory) {
            b.setCancelable(false);
        } else {
            b.setNegativeButton(R.string.update_later, null);
        }
        b.show();
    }

}
