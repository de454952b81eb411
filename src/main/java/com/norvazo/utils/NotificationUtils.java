/*
 * Shows a short toast from any thread by leaving its creation to the handler's thread.
 */
package com.norvazo.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class NotificationUtils {

    /**
     * Shows the message as a toast. It is posted to the handler, so it may be called from any thread.
     */
    public static void showMessage(final Context context, Handler handler, final String message) {
        // The posted task captures context and message, and showMessage returns before the toast
        // appears.
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
