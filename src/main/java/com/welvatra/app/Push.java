/*
 * Keeps push-notification state for the app in one private SharedPreferences file: the cached FCM
 * token, whether the permission prompt was shown, and a launch counter. createChannels registers
 * three channels, and channelFor maps a payload's type onto one of their ids. refreshToken asks
 * Firebase for a token in the background, and the success listener writes it through saveToken.
 * Until that has happened once, token() returns an empty string.
 */
package com.welvatra.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Push-notification plumbing: channels, FCM token, and the opt-in prompt cadence.
 */
final class Push {

    private Push() {}

    /**
     * UpdateChecker also logs under this tag.
     */
    static final String TAG = "KvPush";

    /**
     * These ids are what channelFor returns. Renaming one creates a new channel, and the old one
     * stays on the device.
     */
    static final String CHANNEL_CODES = "otp_codes";
    static final String CHANNEL_PAYMENTS = "payments";
    static final String CHANNEL_ORDERS = "orders";

    private static final String PREFS = "kv_push";
    private static final String KEY_TOKEN = "fcm_token";
    private static final String KEY_PERMISSION_ASKED = "permission_asked";
    private static final String KEY_LAUNCHES = "launches";

    /** Creates the notification channels on Android 8+. */
    static void createChannels(Context context) {
        // Notification channels exist only from API 26, so older versions have nothing to set up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // If the service is unavailable, the method returns without creating any channel.
        if (nm == null) {
            return;
        }

        // Verification codes get a high-importance channel that can heads-up.
        NotificationChannel codes = new NotificationChannel(
                CHANNEL_CODES,
                context.getString(R.string.channel_codes),
                NotificationManager.IMPORTANCE_HIGH);
        codes.setDescription(context.getString(R.string.channel_codes_desc));
        codes.enableVibration(true);
        codes.setShowBadge(true);

        NotificationChannel payments = new NotificationChannel(
                CHANNEL_PAYMENTS,
                context.getString(R.string.channel_payments),
                NotificationManager.IMPORTANCE_DEFAULT);
        payments.setDescription(context.getString(R.string.channel_payments_desc));

        NotificationChannel orders = new NotificationChannel(
                CHANNEL_ORDERS,
                context.getString(R.string.channel_orders),
                NotificationManager.IMPORTANCE_DEFAULT);
        orders.setDescription(context.getString(R.string.channel_orders_desc));

        // Creating an id that already exists only updates its name and description, so this can
        // run on every start.
        nm.createNotificationChannel(codes);
        nm.createNotificationChannel(payments);
        nm.createNotificationChannel(orders);
    }

    /**
     * Maps the {@code type} field of a notification payload to a channel. Unknown types land in
     * the orders channel.
     */
    static String channelFor(String type) {
        // A switch on a null String throws NullPointerException, so null is handled first.
        if (type == null) {
            return CHANNEL_ORDERS;
        }
        // Matching is case-sensitive, so "OTP" falls through to the orders channel.
        switch (type) {
            case "code":
            case "otp":
                return CHANNEL_CODES;
            case "payment":
            case "topup":
                return CHANNEL_PAYMENTS;
            default:
                return CHANNEL_ORDERS;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void saveToken(Context context, String token) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply();
    }

    static String token(Context context) {
        // Returns an empty string until a token has been saved.
        return prefs(context).getString(KEY_TOKEN, "");
    }

    static boolean permissionAsked(Context context) {
        return prefs(context).getBoolean(KEY_PERMISSION_ASKED, false);
    }

    static void markPermissionAsked(Context context) {
        prefs(context).edit().putBoolean(KEY_PERMISSION_ASKED, true).apply();
    }

    /** Increments the stored launch count and returns the new value. */
    static int recordLaunch(Context context) {
        SharedPreferences p = prefs(context);
        // For example, a stored 4 becomes 5, and the first launch returns 1. apply() writes to
        // disk later, but the new value is visible to reads right away.
        int launches = p.getInt(KEY_LAUNCHES, 0) + 1;
        p.edit().putInt(KEY_LAUNCHES, launches).apply();
        return launches;
    }

    /** Gate for Firebase access: whether push delivery was configured into this build. */
    static boolean isConfigured() {
        return BuildConfig.PUSH_CONFIGURED;
    }

    /** Fetches the current token and caches it. Safe to call when FCM is unavailable. */
    static void refreshToken(Context context) {
        // Builds without push configured never touch Firebase.
        if (!isConfigured()) {
            return;
        }
        // The listener keeps the application context, so it holds no Activity while the fetch is
        // pending.
        Context app = context.getApplicationContext();
        // Errors thrown while starting the fetch, such as getInstance failing, are caught here.
        // Failures after that reach the failure listener instead.
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> {
                        // Null or empty results leave the previously cached token in place.
                        if (token != null && !token.isEmpty()) {
                            saveToken(app, token);
                        }
                    })
                    .addOnFailureListener(e -> Log.w(TAG, "FCM token fetch failed", e));
        } catch (Throwable t) {
            Log.w(TAG, "Firebase unavailable", t);
        }
    }
}
