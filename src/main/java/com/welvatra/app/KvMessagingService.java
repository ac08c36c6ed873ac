/*
 * Receives FCM token refreshes and incoming messages. A new token is stored through
 * Push.saveToken, while each message's data map is copied, topped up with the notification
 * payload's title and body where missing, and handed to Notifications.show.
 */
package com.welvatra.app;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives pushes and FCM token updates.
 */
public class KvMessagingService extends FirebaseMessagingService {

    static final String EXTRA_URL = "kv_url";

    @Override
    public void onNewToken(String token) {
        Push.saveToken(this, token);
        Log.i(Push.TAG, "FCM token refreshed");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Copied into a HashMap so missing title and body can be added without changing the
        // message's own map.
        Map<String, String> data = new HashMap<>(message.getData());

        // Fall back to a typed notification payload rather than dropping the title.
        RemoteMessage.Notification n = message.getNotification();
        if (n != null) {
            // Only empty or absent data values are replaced, so a title sent in data wins over the
            // notification's.
            if (TextUtils.isEmpty(data.get("title"))) data.put("title", n.getTitle());
            if (TextUtils.isEmpty(data.get("body"))) data.put("body", n.getBody());
        }

        Notifications.show(this, data);
    }
}
