/*
 * Robolectric tests of the JavaScript bridge MainActivity registers: which page origins may read
 * the token, version and permission state, how the notification permission is requested, and how a
 * blob download travels from the page through Downloads into the MediaStore Downloads collection.
 * start() runs a fresh activity through its full lifecycle, and bridgeOn() must be called before
 * any bridge method, because the bridge judges the page by the origin recorded in onPageStarted.
 */
package com.welvatra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The bridge as a page sees it once the WebView has started that page. */
    static AppBridge bridgeOn(MainActivity activity, String url) {
        WebView web = activity.findViewById(R.id.web);
        // Firing onPageStarted directly sets the activity's recorded origin without any real load.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        return (AppBridge) shadowOf(web).getJavascriptInterface(AppBridge.NAME);
    }

    @Test
    public void sitePageGetsPushStatusTokenAndVersion() {
        Push.saveToken(app, "fcm-token-2");
        // Only scheme, host and port are compared, so the path and query do not matter.
        AppBridge bridge = bridgeOn(start(), MainActivity.HOME_URL + "account?tab=1");
        assertTrue(bridge.isAvailable());
        assertEquals("fcm-token-2", bridge.getToken());
        assertEquals("1.4.0", bridge.appVersion());
    }

    @Test
    public void pagesOffTheSiteGetNothing() {
        Push.saveToken(app, "fcm-token-2");
        // The permission is granted first, so a false hasPermission below comes from the origin
        // check rather than a missing grant.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = start();
        // Each URL differs from the site in one part: host, scheme, port, or a host that merely
        // starts with the site's. For the port case the origin string ends in ":8443", while the
        // home URL without a port yields Uri's -1.
        for (String url : new String[] {"https://evil.example/", "http://welvatra.example/",
                "https://welvatra.example:8443/", "https://welvatra.example.evil.example/"}) {
            AppBridge bridge = bridgeOn(activity, url);
            assertFalse(url, bridge.isAvailable());
            assertEquals(url, "", bridge.getToken());
            assertEquals(url, "", bridge.appVersion());
            assertFalse(url, bridge.hasPermission());
            bridge.requestPermission();
            bridge.onBlobDownload(Base64.encodeToString(new byte[] {1}, Base64.NO_WRAP), "application/pdf");
            bridge.onBlobFailed();
        }
        // These show every bridge call from a foreign origin was ignored: no request, no asked
        // flag, no file, no toast.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(Push.permissionAsked(app));
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void permissionIsReadAndRequestedForThePage() {
        MainActivity activity = start();
        AppBridge bridge = bridgeOn(activity, MainActivity.HOME_URL);
        assertFalse(bridge.hasPermission());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(bridge.hasPermission());

        bridge.requestPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(Push.permissionAsked(app));
    }

    @Test
    public void appAsksOnceFromTheSecondLaunch() {
        // Each start() counts a launch. Launch 1 is skipped; launch 2 asks, since nothing was
        // asked or granted; launch 3 finds the asked flag and stays quiet. The request only
        // appears at API 33 or higher.
        assertNull(shadowOf(start()).getLastRequestedPermission());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(start()).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void blobDownloadIsReadInPageAndSaved() {
        MainActivity activity = start();
        WebView web = activity.findViewById(R.id.web);
        shadowOf(web).getDownloadListener().onDownloadStart("blob:https://welvatra.example/9f2c", "", "", "", 0);
        // The literal bridge name must equal AppBridge.NAME for the two scripts to match.
        assertEquals(Downloads.blobReaderScript("blob:https://welvatra.example/9f2c", "WelvaTraApp"),
                shadowOf(web).getLastEvaluatedJavascript());

        // The host's parts: a device's MIME table knows pdf, and the Downloads collection takes the bytes.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The output stream is registered where the first insert into the Downloads collection is
        // expected to land.
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), file);
        byte[] pdf = "%PDF-1.4 tiny".getBytes();

        bridgeOn(activity, MainActivity.HOME_URL).onBlobDownload(Base64.encodeToString(pdf, Base64.DEFAULT), "application/pdf");

        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        String name = inserted.getAsString(MediaStore.Downloads.DISPLAY_NAME);
        assertTrue(name, name.matches("welvatra-\\d+\\.pdf"));
        assertEquals("application/pdf", inserted.getAsString(MediaStore.Downloads.MIME_TYPE));
        // The row is inserted pending and later updated to 0, so the file is not visible until its
        // bytes are written.
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertArrayEquals(pdf, file.toByteArray());
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertEquals("Saved to Downloads: " + name, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badBlobsAreNotSaved() {
        AppBridge bridge = bridgeOn(start(), MainActivity.HOME_URL);
        // An empty payload is dropped without any toast, unlike the failures below.
        bridge.onBlobDownload("", "text/plain");
        assertNull(ShadowToast.getLatestToast());

        // One byte past the limit, so the size check fires just above MAX_BLOB_BYTES.
        String tooBig = Base64.encodeToString(new byte[Downloads.MAX_BLOB_BYTES + 1], Base64.NO_WRAP);
        for (String payload : new String[] {"not*base64", "\n", tooBig}) {
            // Resetting means each assertion sees the toast of its own payload.
            ShadowToast.reset();
            bridge.onBlobDownload(payload, "text/plain");
            assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());

        ShadowToast.reset();
        bridge.onBlobFailed();
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileNameAndReaderScriptRules() {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        assertTrue(Downloads.fileName("application/pdf").matches("welvatra-\\d+\\.pdf"));
        assertTrue(Downloads.fileName("application/x-unheard-of").matches("welvatra-\\d+\\.bin"));

        // A quote or backslash in the URL stays inside the single-quoted string.
        String script = Downloads.blobReaderScript("blob:https://welvatra.example/a'b\\c", "WelvaTraApp");
        // The Java literal holds a'b\c; in the single-quoted JavaScript string this becomes
        // a\'b\\c.
        assertTrue(script, script.contains("x.open('GET','blob:https://welvatra.example/a\\'b\\\\c',true);"));
    }
}
