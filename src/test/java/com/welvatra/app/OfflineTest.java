/*
 * Tests the error screen MainActivity shows when a load fails, and the Connectivity.isOnline check
 * that picks its message. failLoad drives the WebView client's error callback directly, and
 * internet() sets whether the active network claims internet access, so a test can switch between
 * the "no network" and "network but page failed" texts.
 */
package com.welvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    private final ConnectivityManager cm =
            RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);

    /** The WebView reports a failed load, of the page itself or of something on it. */
    private static void failLoad(WebView web, boolean mainFrame) {
        // The proxy answers every method with mainFrame; the client only asks isForMainFrame, and
        // the error argument is passed as null because the client never reads it.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> mainFrame);
        shadowOf(web).getWebViewClient().onReceivedError(web, request, null);
    }

    private void internet(boolean claimed) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (claimed) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Replaces the active network's capabilities, adding NET_CAPABILITY_INTERNET only when
        // claimed.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void failedPageWithoutNetworkShowsWhyAndRetryReloads() {
        MainActivity activity = BridgeTest.start();
        WebView web = activity.findViewById(R.id.web);
        View errorView = activity.findViewById(R.id.error_view);
        shadowOf(cm).setDefaultNetworkActive(false);

        // A failed subresource must leave the error view hidden; only the main-frame failure shows
        // it.
        failLoad(web, false);
        assertEquals(View.GONE, errorView.getVisibility());
        failLoad(web, true);
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(activity.getString(R.string.offline_no_network),
                ((TextView) activity.findViewById(R.id.error_message)).getText().toString());

        activity.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, errorView.getVisibility());
        // Retry hides the error view and reloads the WebView exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // With a network that claims internet, the same failure switches the text to
        // offline_message.
        shadowOf(cm).setDefaultNetworkActive(true);
        internet(true);
        failLoad(web, true);
        assertEquals(activity.getString(R.string.offline_message),
                ((TextView) activity.findViewById(R.id.error_message)).getText().toString());
    }

    @Test
    public void isOnlineNeedsANetworkThatClaimsInternet() {
        ShadowConnectivityManager shadow = shadowOf(cm);
        // Three states: no active default network, an active network without the internet
        // capability, and one with it; only the last counts as online.
        shadow.setDefaultNetworkActive(false);
        assertFalse(Connectivity.isOnline(RuntimeEnvironment.getApplication()));
        shadow.setDefaultNetworkActive(true);
        internet(false);
        assertFalse(Connectivity.isOnline(RuntimeEnvironment.getApplication()));
        internet(true);
        assertTrue(Connectivity.isOnline(RuntimeEnvironment.getApplication()));
    }
}
