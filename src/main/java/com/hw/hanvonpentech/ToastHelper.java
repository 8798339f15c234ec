/*
 * Shows short toasts through one app-wide instance. When a MessageListener is set, each message
 * goes to it instead and no toast is shown.
 */
package com.hw.hanvonpentech;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    private Context appContext;
    private MessageListener listener;

    private static volatile ToastHelper instance;

    /**
     * Synchronized so only one instance is created. The context from the first call is kept, and
     * later contexts are ignored.
     */
    public static synchronized ToastHelper getInstance(Context context) {

        if(instance == null) instance = new ToastHelper(context);
        return instance;
    }

    public interface MessageListener {

        void onStringMessage(String message);
        void onResourceMessage(int messageId);
    }

    private ToastHelper(Context context) {

        // Only the application context is stored, so the instance does not hold the Activity or
        // other short-lived context passed in.
        appContext = context.getApplicationContext();
    }

    public void setListener(MessageListener l) {
        listener = l;
    }

    public void showResourceToast(int messageId) {

        // A listener takes over completely; the toast is skipped.
        if(listener != null) {

            listener.onResourceMessage(messageId);
            return;
        }
        if(appContext == null) return;

        Toast.makeText(appContext, messageId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String message) {

        if(listener != null) {

            listener.onStringMessage(message);
            return;
        }
        if(appContext == null) return;

        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
    }
}
