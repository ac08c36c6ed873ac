package com.welvatra.app;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

/**
 * Injected into the web page as {@link #NAME}, so the site can ask the app things
 * a browser cannot answer: can this device receive pushes, and what is its token.
 *
 * Every method checks the page's origin and does nothing for anyone else, so a page
 * that is not trusted cannot read the FCM token or trigger anything here.
 */
public class AppBridge {

    /**
     * Page scripts call the bridge through this global name, so renaming it breaks every script
     * that uses it, including the one Downloads.blobReaderScript builds from the name it is given.
     */
    static final String NAME = "WelvaTraApp";

    private final MainActivity activity;

    AppBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public boolean isAvailable() {
        // Push is only on offer when Firebase was configured into this build.
        return activity.isTrustedOrigin() && Push.isConfigured();
    }

    @JavascriptInterface
    public String getToken() {
        // "" when the caller is not trusted or push is not configured.
        return activity.isTrustedOrigin() && Push.isConfigured()
                ? Push.token(activity) : "";
    }

    @JavascriptInterface
    public boolean hasPermission() {
        return activity.isTrustedOrigin() && activity.hasNotificationPermission();
    }

    @JavascriptInterface
    public void requestPermission() {
        if (!activity.isTrustedOrigin()) return;
        // Android only shows the system dialog over the activity itself.
        activity.runOnUiThread(activity::requestNotificationPermission);
    }

    /**
     * Untrusted callers get "" rather than the version.
     */
    @JavascriptInterface
    public String appVersion() {
        return activity.isTrustedOrigin() ? BuildConfig.VERSION_NAME : "";
    }

    /** A blob: URL the page created, handed over as base64 once it has been read. */
    @JavascriptInterface
    public void onBlobDownload(String base64, String mimeType) {
        // A null or empty payload is dropped silently: no file is saved and onBlobDownloadFailed
        // is not called. saveBase64 reads base64.length() and so relies on this check.
        if (activity.isTrustedOrigin() && !TextUtils.isEmpty(base64)) {
            activity.saveBlobDownload(base64, mimeType);
        }
    }

    @JavascriptInterface
    public void onBlobFailed() {
        if (activity.isTrustedOrigin()) activity.onBlobDownloadFailed();
    }
}
