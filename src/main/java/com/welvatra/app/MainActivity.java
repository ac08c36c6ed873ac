package com.welvatra.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The app's only screen: the site in a WebView, with the bridge, push and update check around it.
 */
public class MainActivity extends Activity {

    static final String HOME_URL = "https://welvatra.example/";

    private static final String HOME_ORIGIN = origin(HOME_URL);

    private static final int REQUEST_NOTIFICATIONS = 1;

    private WebView web;
    private View errorView;
    private TextView errorMessage;

    /**
     * Origin of the page the WebView last started. The bridge runs on its own thread and cannot
     * ask the WebView, so it reads this instead.
     */
    private volatile String pageOrigin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        web = findViewById(R.id.web);
        errorView = findViewById(R.id.error_view);
        errorMessage = findViewById(R.id.error_message);
        findViewById(R.id.retry).setOnClickListener(v -> {
            errorView.setVisibility(View.GONE);
            web.reload();
        });

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        web.addJavascriptInterface(new AppBridge(this), AppBridge.NAME);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageOrigin = origin(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A failed image or script leaves the page usable; only the page itself is replaced.
                if (request.isForMainFrame()) showError();
            }
        });
        // A blob: URL exists only inside the page, so the page itself has to read it.
        web.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) -> {
            if (url.startsWith("blob:")) {
                web.evaluateJavascript(Downloads.blobReaderScript(url, AppBridge.NAME), null);
            }
        });

        Push.createChannels(this);
        Push.refreshToken(this);
        UpdateChecker.maybeCheck(this);
        // The first launch is left alone; after that the app asks once by itself.
        if (Push.recordLaunch(this) > 1 && !Push.permissionAsked(this) && !hasNotificationPermission()) {
            requestNotificationPermission();
        }

        String url = getIntent().getStringExtra(KvMessagingService.EXTRA_URL);
        web.loadUrl(TextUtils.isEmpty(url) ? HOME_URL : url);
    }

    private static String origin(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
    }

    /** Whether the page shown is on the site's own origin (scheme, host and port). */
    boolean isTrustedOrigin() {
        return HOME_ORIGIN.equals(pageOrigin);
    }

    boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    void requestNotificationPermission() {
        Push.markPermissionAsked(this);
        // Before Android 13 notifications need no runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
        }
    }

    /** Called by the bridge off the UI thread, which is where the file is written. */
    void saveBlobDownload(String base64, String mimeType) {
        String name = Downloads.saveBase64(this, base64, mimeType);
        toast(name != null ? getString(R.string.download_saved, name) : getString(R.string.download_failed));
    }

    void onBlobDownloadFailed() {
        toast(getString(R.string.download_failed));
    }

    private void toast(String text) {
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }

    private void showError() {
        errorMessage.setText(Connectivity.isOnline(this) ? R.string.offline_message : R.string.offline_no_network);
        errorView.setVisibility(View.VISIBLE);
    }
}
