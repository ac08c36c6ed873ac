package com.welvatra.app;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Saving files the page asks for, which is the part a WebView cannot do itself: a blob:
 * URL exists only inside the page that made it. So the page reads the blob in-page as
 * a data: URL and hands those bytes here.
 */
final class Downloads {

    /** The most this will write, in bytes. Decoded bytes, not what crossed the bridge as base64. */
    static final int MAX_BLOB_BYTES = 25 * 1024 * 1024;

    private Downloads() {}

    /**
     * The JavaScript that reads a blob: URL and sends its bytes back through the
     * bridge named {@code bridgeName}.
     */
    static String blobReaderScript(String blobUrl, String bridgeName) {
        // Backslashes are escaped first so the escapes added for quotes are not doubled again,
        // keeping blobUrl inside one single-quoted JavaScript string.
        return "(function(){"
            + "try{"
            + "var x=new XMLHttpRequest();"
            + "x.open('GET','" + blobUrl.replace("\\", "\\\\").replace("'", "\\'") + "',true);"
            // Bytes, not text. A binary file read as text does not survive the trip.
            + "x.responseType='blob';"
            // An error status still answers onload, so it is reported as a failure
            // rather than saved as if it were the requested file.
            + "x.onload=function(){"
            + "  if(x.status!==200&&x.status!==0){" + bridgeName + ".onBlobFailed();return;}"
            + "  var r=new FileReader();"
            + "  r.onloadend=function(){"
            // A data: URL is "data:<mime>;base64,<bytes>", so the payload starts after
            // the first comma.
            + "    var s=String(r.result);var i=s.indexOf(',');"
            + "    if(i<0){" + bridgeName + ".onBlobFailed();return;}"
            // The type the server sent is the one to save with.
            + "    " + bridgeName + ".onBlobDownload(s.substring(i+1),"
            + "      (x.response&&x.response.type)||'application/octet-stream');"
            + "  };"
            + "  r.onerror=function(){" + bridgeName + ".onBlobFailed();};"
            + "  r.readAsDataURL(x.response);"
            + "};"
            + "x.onerror=function(){" + bridgeName + ".onBlobFailed();};"
            + "x.send();"
            // Any exception is reported as a failure instead of leaving the page waiting.
            + "}catch(e){" + bridgeName + ".onBlobFailed();}"
            + "})();";
    }

    /** A usable name for a download whose server gave none. Never null. */
    static String fileName(String mimeType) {
        String ext = TextUtils.isEmpty(mimeType)
                ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // Unknown types fall back to a generic binary extension.
        if (TextUtils.isEmpty(ext)) ext = "bin";
        // For "application/pdf" this gives welvatra-<current millis>.pdf, and an unknown type
        // gives welvatra-<current millis>.bin.
        return "welvatra-" + System.currentTimeMillis() + "." + ext;
    }

    /**
     * Writes the bytes to Downloads and returns the name they were given, or null.
     *
     * On Q+ the file goes through the MediaStore Downloads collection; below that it is
     * written to the public Downloads directory and handed to MediaScanner so it shows
     * up in file managers.
     */
    static String saveBase64(Context context, String base64, String mimeType) {
        // Reject by encoded length before decoding, so an oversized payload is never
        // decoded at all.
        if (base64.length() > 34952540) {
            // For scale, MAX_BLOB_BYTES is 26,214,400 bytes, which is 34,952,536 base64 characters
            // without line breaks. The encoded limit sits just above that.
            Log.w(Push.TAG, "blob rejected before decode, encoded=" + base64.length());
            return null;
        }
        byte[] bytes;
        try {
            // DEFAULT decoding accepts line breaks in the input. Malformed input throws
            // IllegalArgumentException, which becomes a null result.
            bytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(Push.TAG, "blob was not valid base64", e);
            return null;
        }
        // Zero decoded bytes are rejected as well, so an empty file is never saved.
        if (bytes.length == 0 || bytes.length > MAX_BLOB_BYTES) {
            // The bridge can be called by anything in the page, so a runaway file must
            // not be allowed to fill the device.
            Log.w(Push.TAG, "blob rejected, size=" + bytes.length);
            return null;
        }

        String name = fileName(mimeType);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE,
                        TextUtils.isEmpty(mimeType) ? "application/octet-stream" : mimeType);
                // Pending until the write finishes, so nothing gets hold of a half-written file.
                cv.put(MediaStore.Downloads.IS_PENDING, 1);
                Uri uri = context.getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // A null uri means the provider refused the entry and nothing was written.
                if (uri == null) return null;
                try (OutputStream os = context.getContentResolver().openOutputStream(uri)) {
                    if (os == null) return null;
                    os.write(bytes);
                }
                // Only IS_PENDING goes into the update, so the name and type are not written a
                // second time.
                cv.clear();
                cv.put(MediaStore.Downloads.IS_PENDING, 0);
                context.getContentResolver().update(uri, cv, null, null);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS);
                if (!dir.exists() && !dir.mkdirs()) return null;
                File out = new File(dir, name);
                try (FileOutputStream os = new FileOutputStream(out)) {
                    os.write(bytes);
                }
                // Scanning is asynchronous, so the name is returned before the file is indexed.
                MediaScannerConnection.scanFile(context,
                        new String[] {out.getAbsolutePath()}, null, null);
            }
            return name;
        } catch (Exception e) {
            Log.w(Push.TAG, "saving blob failed", e);
            return null;
        }
    }
}
