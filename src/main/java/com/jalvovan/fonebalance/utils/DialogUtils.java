/*
 * Shows the app's alert dialogs. The usage dialog takes a message built by the caller, and the
 * three rating dialogs pass fixed title and text resources to showInfo. Each dialog has one OK
 * button with a null listener, so pressing it only dismisses the dialog.
 */
package com.jalvovan.fonebalance.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.jalvovan.fonebalance.R;

public class DialogUtils {

    /** Shows the usage summary text ("your usage is up/down x% …") in a dialog. */
    public static void showConsumeDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_consume_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Explains the browsing rating of a speed test. */
    public static void showBrowsingDialog(Context context) {
        showInfo(context, R.string.dialog_browsing_title, R.string.dialog_browsing_message);
    }

    /** Explains the gaming rating of a speed test. */
    public static void showGamingDialog(Context context) {
        showInfo(context, R.string.dialog_gaming_title, R.string.dialog_gaming_message);
    }

    /** Explains the video-call rating of a speed test. */
    public static void showVideoCallDialog(Context context) {
        showInfo(context, R.string.dialog_video_call_title, R.string.dialog_video_call_message);
    }

    /**
     * All three rating dialogs share this builder. The context must be able to host a window, such
     * as an Activity with an AppCompat theme, because the support AlertDialog is used.
     */
    private static void showInfo(Context context, int titleRes, int messageRes) {
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
