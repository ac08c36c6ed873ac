/*
 * Turns one push data map into a posted notification: title and body fall back to app strings, a
 * tap reopens MainActivity with the push's url extra, and a non-empty code adds a copy action. One
 * id from NEXT_ID serves as the notification id and as the request code of both pending intents,
 * so each notification keeps its own intents.
 */
package com.welvatra.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Turns a push's data into a notification that opens its URL in the app.
 */
final class Notifications {

    private Notifications() {}

    /**
     * Each notification gets its own id, and so its own pending intents. Starting from the clock
     * keeps ids from an earlier process from being reused while those notifications still show.
     */
    private static final AtomicInteger NEXT_ID =
            new AtomicInteger((int) (System.currentTimeMillis() & 0xfffffff));

    static void show(Context context, Map<String, String> data) {
        // The seed is masked to the low 28 bits, so it starts non-negative and roughly 1.8 billion
        // increments fit before the int wraps.
        int id = NEXT_ID.incrementAndGet();
        String code = data.get("code");
        String title = data.get("title");
        String body = data.get("body");
        if (TextUtils.isEmpty(title)) title = context.getString(R.string.push_default_title);
        if (TextUtils.isEmpty(body)) {
            // An empty body is filled from the code if there is one; PushTest's code 1234 gives
            // "Your code is 1234".
            body = TextUtils.isEmpty(code)
                    ? context.getString(R.string.push_default_body)
                    : context.getString(R.string.push_code_body, code);
        }

        // NEW_TASK is required because the context may be a service, not an Activity; a null url
        // extra makes MainActivity load its home page.
        Intent open = new Intent(context, MainActivity.class)
                .putExtra(KvMessagingService.EXTRA_URL, data.get("url"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // From Android O a channel is mandatory, chosen from the push type.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, Push.channelFor(data.get("type")))
                : new Notification.Builder(context);
        // Pending intents are matched by request code and intent, not by extras, so the distinct
        // id keeps another notification's url from being reused.
        b.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE));

        if (!TextUtils.isEmpty(code)) {
            Intent copy = new Intent(context, CodeActionReceiver.class)
                    .setAction(CodeActionReceiver.ACTION_COPY)
                    .putExtra(CodeActionReceiver.EXTRA_CODE, code)
                    .putExtra(CodeActionReceiver.EXTRA_NOTIFICATION_ID, id);
            // The id rides along so the copy can also dismiss this notification, as PushTest
            // asserts.
            b.addAction(new Notification.Action.Builder(null, context.getString(R.string.copy_code),
                    PendingIntent.getBroadcast(context, id, copy, PendingIntent.FLAG_IMMUTABLE)).build());
        }

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Without a NotificationManager the notification is silently dropped.
        if (nm != null) nm.notify(id, b.build());
    }
}
