/*
 * Runs UpdateChecker against a local HTTP server that stands in for the manifest host, covering
 * the offered dialog, mandatory updates, rejected manifests and the once-a-day limit. The static
 * status and manifest fields are read by the server handler on each request, and fetches counts
 * requests, so each test sets them before starting a check and reads fetches afterwards. Checks
 * run on a thread named "kv-update-check"; awaitCheck joins it and then idles the main looper so
 * the dialog it posts appears.
 */
package com.welvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private static final String APK = "https://welvatra.example/app-1.5.0.apk";

    private static HttpServer server;
    private static final AtomicInteger fetches = new AtomicInteger();
    private static volatile int status;
    private static volatile String manifest;

    @BeforeClass
    public static void serveTheManifest() throws IOException {
        // Port 0 lets the system pick a free port, read back later from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            byte[] bytes = manifest.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Inside this JVM the manifest's host leads to the server above, and no other host is reached.
        String host = new URL(BuildConfig.UPDATE_MANIFEST_URL).getHost();
        // The stream handler factory can be installed only once per JVM, hence @BeforeClass.
        // Returning null for non-https keeps the default http handler, which the redirected
        // connection itself relies on.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!host.equals(url.getHost())) throw new IOException("no route to " + url.getHost());
                // The https request is rerouted to plain http on the local server, keeping the
                // path and query.
                return new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getFile()).openConnection();
            }
        });
    }

    @AfterClass
    public static void stopServing() {
        server.stop(0);
    }

    /** Serves the manifest, then runs the check as MainActivity's start does and waits for its answer. */
    private static MainActivity startWith(int code, String json) throws InterruptedException {
        status = code;
        manifest = json;
        // Resetting the counter before start() means fetches counts only this activity's check.
        fetches.set(0);
        MainActivity activity = BridgeTest.start();
        awaitCheck();
        return activity;
    }

    private static void awaitCheck() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Joining by thread name waits for any check still running; one that has already
            // finished is no longer listed.
            if (t.getName().equals("kv-update-check")) t.join();
        }
        // The dialog is posted to the main thread, so the looper must run before it can be seen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerBuildIsOfferedAndUpdateNowOpensIt() throws Exception {
        // versionCode 7 is offered while 6, in the broken-manifest test, is not, so 7 is the first
        // value treated as newer here.
        MainActivity activity = startWith(200, "{\"versionCode\":7,\"versionName\":\"1.5.0\",\"url\":\""
                + APK + "\",\"notes\":\"Faster pages\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 1.5.0 is available", shadowOf(dialog).getTitle().toString());
        assertEquals("Faster pages", shadowOf(dialog).getMessage().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(APK, opened.getDataString());
    }

    @Test
    public void mandatoryUpdateCannotBePutOff() throws Exception {
        // Without versionName or notes the dialog falls back to the generic update strings.
        MainActivity activity = startWith(200, "{\"versionCode\":9,\"url\":\"" + APK + "\",\"mandatory\":true}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.update_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.update_message), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertNotEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void nothingIsOfferedForOldOrBrokenManifests() throws Exception {
        MainActivity activity = startWith(200, "{\"versionCode\":6,\"url\":\"" + APK + "\"}");
        StringBuilder padding = new StringBuilder();
        while (padding.length() <= 65536) padding.append("0123456789abcdef");
        // Each answer fails in one way: no url, a 503 status, oversized notes, or truncated JSON.
        String[][] answers = {
            {"200", "{\"versionCode\":7}"},
            {"503", "{\"versionCode\":7,\"url\":\"" + APK + "\"}"},
            {"200", "{\"versionCode\":7,\"url\":\"" + APK + "\",\"notes\":\"" + padding + "\"}"},
            {"200", "{\"versionCode\":7,\"url\":"},
        };
        for (String[] answer : answers) {
            status = Integer.parseInt(answer[0]);
            manifest = answer[1];
            // Clearing the stored check state lifts the daily limit, so every maybeCheck really
            // fetches.
            activity.getSharedPreferences("kv_update", Context.MODE_PRIVATE).edit().clear().commit();
            UpdateChecker.maybeCheck(activity);
            awaitCheck();
        }
        // One fetch per answer plus the startup check shows each manifest was downloaded and then
        // rejected, not skipped.
        assertEquals(answers.length + 1, fetches.get());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void checksAtMostOnceADay() throws Exception {
        MainActivity activity = startWith(200, "{\"versionCode\":6}");
        // An immediate second check makes no request, so fetches stays at the startup's single
        // fetch.
        UpdateChecker.maybeCheck(activity);
        awaitCheck();
        assertEquals(1, fetches.get());
    }
}
