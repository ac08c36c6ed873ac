/*
 * Starts MainActivity the way the launcher does and checks what onCreate sets up: the home URL is
 * loaded, the AppBridge is registered with JavaScript enabled, and all three notification channels
 * exist.
 */
package com.welvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The start as the launcher does it. `mvn test -Dtest=StartTest` is the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheSiteWithBridgeAndChannels() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest, so this also proves MainActivity is the
        // launcher entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        WebView web = activity.findViewById(R.id.web);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(MainActivity.HOME_URL, shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface(AppBridge.NAME) instanceof AppBridge);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Channels are created during onCreate; getNotificationChannel needs Android O or later.
        for (String channel : new String[] {Push.CHANNEL_CODES, Push.CHANNEL_PAYMENTS, Push.CHANNEL_ORDERS}) {
            assertNotNull(channel, nm.getNotificationChannel(channel));
        }
    }
}
