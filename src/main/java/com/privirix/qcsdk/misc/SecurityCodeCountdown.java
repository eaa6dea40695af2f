/*
 * Drives the button from one self-reposting Runnable on the main looper. start sets the label and
 * seconds, disables the button and runs tick at once. tick shows the count and reposts itself each
 * second until the count reaches zero. With seconds 3 the button reads 3s, 2s, 1s, then the label
 * after 3 seconds.
 */
package com.privirix.qcsdk.misc;

import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

/**
 * 获取验证码按钮的倒计时：倒计时期间按钮不可点并显示剩余秒数，结束后恢复为 label。
 * 页面关闭后仍可安全结束（只改按钮本身）。
 */
public class SecurityCodeCountdown {
    public Button button;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int remaining;
    private String label;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (button == null) {
                return;
            }
            if (remaining > 0) {
                button.setText(remaining + "s");
                remaining--;
                handler.postDelayed(this, 1000);
            } else {
                button.setText(label);
                button.setEnabled(true);
            }
        }
    };

    /**
     * Restarts the countdown when one is already running.
     */
    public void start(String label, int seconds) {
        this.label = label;
        this.remaining = seconds;
        // Drops a pending tick, so a restart does not leave two chains counting down at once.
        handler.removeCallbacks(tick);
        if (button != null) {
            button.setEnabled(false);
        }
        tick.run();
    }
}
