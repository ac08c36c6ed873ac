package com.welvatra.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Handles the copy action from a code notification. It puts the code on the clipboard, confirms
 * the copy on older Android and removes the notification.
 */
public class CodeActionReceiver extends BroadcastReceiver {

    static final String ACTION_COPY = "com.welvatra.app.COPY_CODE";
    static final String EXTRA_CODE = "code";
    static final String EXTRA_NOTIFICATION_ID = "notification_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_COPY.equals(intent.getAction())) return;
        String code = intent.getStringExtra(EXTRA_CODE);
        // With no code, nothing is copied, no toast is shown and the notification stays.
        if (TextUtils.isEmpty(code)) return;

        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            // The clip is labelled with the app name. Its only content is the code.
            cm.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), code));
        }
        // Android 13+ confirms the copy itself; before that a toast is the only
        // feedback the user would get for tapping the button.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(context, R.string.code_copied, Toast.LENGTH_SHORT).show();
        }

        // The notification has done its work once the code is on the clipboard,
        // so it is dismissed here.
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
        // -1 is the default for a missing extra, and then the notification is left showing.
        if (notificationId != -1) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel(notificationId);
        }
    }
}
