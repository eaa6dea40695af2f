/*
 * Wraps an AlertDialog.Builder. create stores the title and message, each button setter registers
 * a listener and returns this for chaining, and show builds a new dialog from the builder and
 * displays it. The button setters must be called before show, because the dialog only gets the
 * settings the builder holds at the moment create runs.
 */
package com.privirix.qcsdk.share.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * 分享模块的提示弹窗：标题、内容和两个按钮。点击任一按钮执行对应的 Runnable 并关闭弹窗；
 * 返回键和点击外部不能关闭，调用方只在按钮回调里清理自己持有的引用。
 */
public class QCAlertDialog {

    private final AlertDialog.Builder builder;

    private QCAlertDialog(Activity activity, String title, String message) {
        builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false);
    }

    public static QCAlertDialog create(Activity activity, String title, String message) {
        return new QCAlertDialog(activity, title, message);
    }

    public QCAlertDialog setPositiveBtn(String text, final Runnable onClick) {
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the callback runs, so the callback can open
                // another dialog or finish the activity while this one is already closing. onClick
                // is run without a null check, so it must not be null.
                dialog.dismiss();
                onClick.run();
            }
        });
        return this;
    }

    public QCAlertDialog setNegativeBtn(String text, final Runnable onClick) {
        builder.setNegativeButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onClick.run();
            }
        });
        return this;
    }

    public void show() {
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
