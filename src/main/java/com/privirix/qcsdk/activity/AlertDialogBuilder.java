package com.privirix.qcsdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Message dialog with up to two buttons. A null label takes the default text of its button and a
 * null Runnable only closes the dialog. It is not cancelable, because several flows report their
 * result only from a button.
 */
public class AlertDialogBuilder {

    private final Activity activity;
    private final AlertDialog.Builder builder;

    private AlertDialogBuilder(Activity activity, String title, String message) {
        this.activity = activity;
        this.builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false);
    }

    public static AlertDialogBuilder create(Activity activity, String title, String message) {
        return new AlertDialogBuilder(activity, title, message);
    }

    public AlertDialogBuilder setPositiveButton(String text, Runnable onClick) {
        builder.setPositiveButton(text != null ? text : activity.getString(R.string.qc_sdk_confirm), listener(onClick));
        return this;
    }

    public AlertDialogBuilder setNegativeButton(String text, Runnable onClick) {
        builder.setNegativeButton(text != null ? text : activity.getString(R.string.qc_sdk_cancel), listener(onClick));
        return this;
    }

    /**
     * The single button of a one-button dialog.
     */
    public AlertDialogBuilder setButton(String text, Runnable onClick) {
        builder.setPositiveButton(text != null ? text : activity.getString(R.string.qc_sdk_ok), listener(onClick));
        return this;
    }

    public void show() {
        builder.show();
    }

    /**
     * The dialog closes itself on any button; the Runnable, if any, runs after that.
     */
    private static DialogInterface.OnClickListener listener(final Runnable onClick) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (onClick != null) {
                    onClick.run();
                }
            }
        };
    }
}
