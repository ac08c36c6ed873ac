/*
 * Tests the push path end to end: intents handed to KvMessagingService as FCM would deliver them,
 * the resulting notifications' channel, texts and actions, the tap that reopens MainActivity, and
 * the copy action through CodeActionReceiver. receive() clears all notifications before each
 * delivery, so index 0 is always the one just posted.
 */
package com.welvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);

    /** Hands an FCM intent to the service the way the platform does. */
    private void deliver(Intent intent) {
        Robolectric.setupService(KvMessagingService.class).handleIntent(intent);
    }

    /** A data message; keys starting with gcm.n. make up its notification payload. */
    private Notification receive(String... fields) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message_type", "gcm")
                .putExtra("google.message_id", UUID.randomUUID().toString());
        // Fields come in key/value pairs; an odd count would throw on the missing value.
        for (int i = 0; i < fields.length; i += 2) intent.putExtra(fields[i], fields[i + 1]);
        nm.cancelAll();
        deliver(intent);
        return shadowOf(nm).getAllNotifications().get(0);
    }

    private static String text(Notification n, String key) {
        // A missing extra reads as the string "null" rather than failing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void newTokenReachesThePage() {
        // The NEW_TOKEN intent stores the token that the bridge on the home page then returns.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-1"));
        AppBridge bridge = BridgeTest.bridgeOn(BridgeTest.start(), MainActivity.HOME_URL);
        assertEquals("fcm-token-1", bridge.getToken());
    }

    @Test
    public void codeMessageIsNotifiedOnTheCodesChannel() {
        // Type "otp" lands on the codes channel, and the presence of a code adds the copy action.
        Notification n = receive("type", "otp", "code", "482913", "title", "Sign-in", "body", "Use 482913");
        assertEquals(Push.CHANNEL_CODES, n.getChannelId());
        assertEquals("Sign-in", text(n, Notification.EXTRA_TITLE));
        assertEquals("Use 482913", text(n, Notification.EXTRA_TEXT));
        assertEquals("Copy code", n.actions[0].title.toString());
    }

    @Test
    public void channelForMapsTypes() {
        assertEquals(Push.CHANNEL_CODES, Push.channelFor("code"));
        assertEquals(Push.CHANNEL_PAYMENTS, Push.channelFor("payment"));
        assertEquals(Push.CHANNEL_ORDERS, Push.channelFor("order_shipped"));
        // Any type not mapped, null included, falls back to the orders channel.
        assertEquals(Push.CHANNEL_ORDERS, Push.channelFor(null));
    }

    @Test
    public void titleAndBodyFallBack() {
        // Data fields win over the notification payload, which fills what they leave empty.
        Notification n = receive("gcm.n.e", "1", "gcm.n.title", "Payload title", "gcm.n.body", "Payload body",
                "title", "Data title", "type", "payment");
        assertEquals("Data title", text(n, Notification.EXTRA_TITLE));
        assertEquals("Payload body", text(n, Notification.EXTRA_TEXT));
        assertEquals(Push.CHANNEL_PAYMENTS, n.getChannelId());

        // With no title or body at all, the app's default title and the code body are used.
        n = receive("type", "code", "code", "1234");
        assertEquals("WelvaTra", text(n, Notification.EXTRA_TITLE));
        assertEquals("Your code is 1234", text(n, Notification.EXTRA_TEXT));

        n = receive("url", "https://welvatra.example/orders/7");
        assertEquals("You have a new notification", text(n, Notification.EXTRA_TEXT));
        // Without a code there is no copy action, whether actions is null or empty.
        assertEquals(0, n.actions == null ? 0 : n.actions.length);
    }

    @Test
    public void tapOpensTheMessageUrl() throws Exception {
        receive("url", "https://welvatra.example/orders/7").contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The started intent is replayed into a new activity, which loads the url from its extra
        // instead of the home page.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertEquals("https://welvatra.example/orders/7",
                shadowOf(activity.<WebView>findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void copyActionCopiesTheCodeAndDismisses() throws Exception {
        receive("type", "otp", "code", "482913").actions[0].actionIntent.send();
        // The broadcast is queued on the main looper, so it must be idled before the clipboard is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipData clip = clipboard.getPrimaryClip();
        assertEquals("WelvaTra", clip.getDescription().getLabel().toString());
        assertEquals("482913", clip.getItemAt(0).getText().toString());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void copyReceiverIgnoresIncompleteIntents() {
        receive("type", "otp", "code", "482913");
        int id = shadowOf(nm).getActiveNotifications()[0].getId();
        CodeActionReceiver receiver = new CodeActionReceiver();

        // Without a code nothing is copied, and an intent with another action is ignored even with
        // a code.
        receiver.onReceive(app, new Intent(CodeActionReceiver.ACTION_COPY)
                .putExtra(CodeActionReceiver.EXTRA_NOTIFICATION_ID, id));
        receiver.onReceive(app, new Intent("other").putExtra(CodeActionReceiver.EXTRA_CODE, "1")
                .putExtra(CodeActionReceiver.EXTRA_NOTIFICATION_ID, id));
        assertNull(clipboard.getPrimaryClip());
        assertEquals(1, shadowOf(nm).size());

        // Without a notification id the code is copied and the notification stays.
        receiver.onReceive(app, new Intent(CodeActionReceiver.ACTION_COPY).putExtra(CodeActionReceiver.EXTRA_CODE, "9"));
        assertEquals("9", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(1, shadowOf(nm).size());
    }
}
