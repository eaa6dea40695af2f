/*
 * Shows SDK toasts and alert dialogs. A toast becomes a ToastRequest with its own ToastView and
 * goes to a ToastDispatcher. Each dialog method first resolves a live activity, then builds a
 * non-cancelable AlertDialog on that activity's UI thread and passes it to showRegistered.
 * showRegistered adds the dialog to dialogs, removes it again on dismiss, and attaches button
 * listeners after show so that a button can leave the dialog open. dismissAll and dismissFor
 * iterate over a snapshot because dismissing removes entries.
 */
package com.privirix.qcsdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.core.TaskDispatcher;
import com.privirix.qcsdk.core.ToastApi;
import com.privirix.qcsdk.core.ToastDispatcher;
import com.privirix.qcsdk.core.ToastRequest;
import com.privirix.qcsdk.core.ViewProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK 的提示框与 Toast。Toast 交给 ToastDispatcher 显示（只显示最新一条）；提示框都不可取消，
 * 只能通过按钮关闭，显示中的提示框记录在这里，供 closeDialog / dismissAll 关闭。
 */
public class DialogUtil {
    private static final String TAG = "DialogUtil";
    /**
     * One dispatcher serves the whole process; init passes it the application.
     */
    private static final ToastApi toastApi = new ToastDispatcher();
    /**
     * Guarded by its own monitor, because the UI thread and callers of dismissAll or dismissFor
     * both use it.
     */
    private static final List<AlertDialog> dialogs = new ArrayList<>();

    public static void init(Application application) {
        toastApi.init(application);
    }

    public static void toast(CharSequence text) {
        toast(text, Toast.LENGTH_SHORT);
    }

    /**
     * @param duration Toast.LENGTH_SHORT / LENGTH_LONG, or milliseconds (2000 and more show long)
     */
    public static void toast(CharSequence text, int duration) {
        toastAt(text, duration, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    public static void toastAt(CharSequence text, int duration, final int gravity) {
        ToastRequest request = new ToastRequest();
        request.text = text;
        // LENGTH_SHORT and LENGTH_LONG are 0 and 1, and any other value is read as milliseconds.
        // For example, 3500 shows long and 1500 shows short.
        request.duration = duration == Toast.LENGTH_LONG || duration >= 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        // A new view provider is made per request, carrying that request's gravity.
        request.viewProvider = new ToastView(gravity);
        toastApi.show(request);
    }

    /**
     * 提示框：一条消息和一个确定按钮。
     */
    public static void show(Activity activity, CharSequence text) {
        showWithButton(activity, text, null, null);
    }

    public static void showWithAction(Activity activity, CharSequence text, Runnable action) {
        showWithButton(activity, text, null, action);
    }

    /**
     * @param buttonText null shows the default "OK" label
     * @param action     run after the dialog closes; may be null
     */
    public static void showWithButton(Activity activity, final CharSequence text, final String buttonText,
                                      final Runnable action) {
        // The activity is resolved on the caller's thread, so a failure is logged at once without
        // posting anything.
        final Activity target = resolve(activity);
        if (target == null) {
            QCLog.e(TAG, "no activity for dialog: " + text);
            return;
        }
        // Building on the UI thread lets callers use this from a background thread.
        target.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(target)
                        .setTitle(target.getString(R.string.qc_sdk_reminder))
                        .setMessage(text)
                        .setCancelable(false)
                        .create();
                String label = buttonText != null ? buttonText : target.getString(R.string.qc_sdk_ok);
                // There is only a positive button, and it closes the dialog before its action
                // runs.
                showRegistered(target, dialog, label, action, true, null, null, true);
            }
        });
    }

    public static void showConfirm(Activity activity, String title, String message, String positiveText,
                                   String negativeText, Runnable onPositive, Runnable onNegative,
                                   boolean dismissOnNegative) {
        // This overload keeps the positive button closing the dialog.
        showConfirm(activity, title, message, positiveText, negativeText, onPositive, onNegative,
                dismissOnNegative, true);
    }

    /**
     * 两个按钮的提示框。
     *
     * @param dismissOnNegative false keeps the dialog open after the negative button (e.g. "to
     *                          settings", so that "retry" is still there on return)
     * @param dismissOnPositive false keeps it open after the positive button (e.g. "install", until
     *                          the plugin is found on resume and ActivityUtil.closeDialog closes it)
     */
    public static void showConfirm(Activity activity, final String title, final String message,
                                   final String positiveText, final String negativeText,
                                   final Runnable onPositive, final Runnable onNegative,
                                   final boolean dismissOnNegative, final boolean dismissOnPositive) {
        final Activity target = resolve(activity);
        if (target == null) {
            QCLog.e(TAG, "no activity for dialog: " + message);
            return;
        }
        target.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(target)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .create();
                showRegistered(target, dialog, positiveText, onPositive, dismissOnPositive,
                        negativeText, onNegative, dismissOnNegative);
            }
        });
    }

    /**
     * 协议提示框：协议文字（含可点击链接），同意后运行 onAgree，不同意只关闭。
     *
     * @param highlightColor colour behind a pressed link
     */
    public static void showProtocolDialog(Activity activity, final CharSequence text, final int highlightColor,
                                          final Runnable onAgree) {
        final Activity target = resolve(activity);
        if (target == null) {
            QCLog.e(TAG, "no activity for protocol dialog");
            return;
        }
        target.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = new TextView(target);
                int padding = ActivityUtil.dp2Pix(target, 20);
                // At density 2 this gives 40 px on the sides, 20 px on top and none at the bottom
                // above the buttons.
                textView.setPadding(padding, padding / 2, padding, 0);
                textView.setTextColor(QCSdkUIConfigUtil.getQcSdkAppPrivacyCLAUSE_BASE_COLOR());
                textView.setText(text);
                textView.setHighlightColor(highlightColor);
                // Without LinkMovementMethod, the ClickableSpans in the text would not receive
                // clicks.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                AlertDialog dialog = new AlertDialog.Builder(target)
                        .setTitle(target.getString(R.string.qc_sdk_reminder))
                        .setView(textView)
                        .setCancelable(false)
                        .create();
                // The disagree button has no action and only closes the dialog.
                showRegistered(target, dialog, target.getString(R.string.qc_sdk_privacy_agree), onAgree, true,
                        target.getString(R.string.qc_sdk_disagree), null, true);
            }
        });
    }

    /**
     * Dismisses every dialog shown here.
     */
    public static void dismissAll() {
        for (AlertDialog dialog : snapshot()) {
            dismiss(dialog);
        }
    }

    /**
     * Dismisses the dialogs shown on this activity.
     */
    static void dismissFor(Activity activity) {
        for (AlertDialog dialog : snapshot()) {
            // The owner was set in showRegistered, so this comparison finds the dialogs shown for
            // that activity.
            if (dialog.getOwnerActivity() == activity) {
                dismiss(dialog);
            }
        }
    }

    private static List<AlertDialog> snapshot() {
        synchronized (dialogs) {
            return new ArrayList<>(dialogs);
        }
    }

    private static void dismiss(AlertDialog dialog) {
        // dismiss can throw when the owner window is already gone. Catching it still lets the
        // dialog leave the registry.
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (dialogs) {
            // The onDismiss listener may already have removed the dialog, and removing an absent
            // element does nothing.
            dialogs.remove(dialog);
        }
    }

    /**
     * The activity itself, else the current one, else the dispatcher's fallback.
     */
    private static Activity resolve(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            activity = ActivityUtil.getCurrentActivity();
        }
        if (activity == null || activity.isFinishing()) {
            // The fallback may itself be null or finishing, and it is returned as it is; callers
            // only check for null.
            activity = TaskDispatcher.getInstance().getFallbackActivity();
        }
        return activity;
    }

    /**
     * Shows the dialog with its buttons (a null label leaves that button out) and keeps it in the
     * registry until it is dismissed. A button's action runs after the dialog closes, or at once
     * when the button keeps it open.
     */
    private static void showRegistered(Activity owner, final AlertDialog dialog,
                                       String positiveText, final Runnable onPositive, final boolean dismissOnPositive,
                                       String negativeText, final Runnable onNegative, final boolean dismissOnNegative) {
        if (positiveText != null) {
            // The button has to exist before show, so a null listener is used as a placeholder.
            // The real listener is set in bind, which replaces the default handling that would
            // dismiss on every click.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, (DialogInterface.OnClickListener) null);
        }
        if (negativeText != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, (DialogInterface.OnClickListener) null);
        }
        // Recording the owner is what lets dismissFor find this dialog.
        dialog.setOwnerActivity(owner);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                synchronized (dialogs) {
                    dialogs.remove(dialog);
                }
            }
        });
        synchronized (dialogs) {
            dialogs.add(dialog);
        }
        // getButton returns null until the dialog is shown, so the buttons are bound after this
        // call.
        dialog.show();
        bind(dialog, DialogInterface.BUTTON_POSITIVE, onPositive, dismissOnPositive);
        bind(dialog, DialogInterface.BUTTON_NEGATIVE, onNegative, dismissOnNegative);
    }

    private static void bind(final AlertDialog dialog, int which, final Runnable action, final boolean dismiss) {
        View button = dialog.getButton(which);
        if (button == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismiss) {
                    // Dismissing first means the action runs after the dialog closes, and a dialog
                    // opened by the action is left alone.
                    dismiss(dialog);
                }
                if (action != null) {
                    action.run();
                }
            }
        });
    }

    /**
     * The toast's own view: white text on a dark rounded background, with the text view under
     * android.R.id.message so that the toast's setText reaches it.
     */
    private static class ToastView implements ViewProvider<TextView> {
        private final int gravity;

        ToastView(int gravity) {
            this.gravity = gravity;
        }

        @Override
        public TextView createView(Context context) {
            float density = context.getResources().getDisplayMetrics().density;
            TextView textView = new TextView(context);
            textView.setId(android.R.id.message);
            textView.setTextColor(0xFFFFFFFF);
            textView.setTextSize(14);
            textView.setGravity(Gravity.CENTER);
            // 16 dp and 10 dp are truncated to pixels: at density 2.75 that is 44 px and 27 px.
            textView.setPadding((int) (16 * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));
            GradientDrawable background = new GradientDrawable();
            // The alpha 0xCC is 204 of 255, which is about 80 percent opaque black.
            background.setColor(0xCC000000);
            background.setCornerRadius(8 * density);
            textView.setBackground(background);
            return textView;
        }

        @Override
        public int getGravity() {
            return gravity;
        }

        @Override
        public int getOffsetY() {
            // Bottom toasts sit 64 dp above the screen edge, as the system's do.
            return (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM
                    ? (int) (64 * Resources.getSystem().getDisplayMetrics().density) : 0;
        }
    }
}
