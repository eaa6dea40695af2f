package com.privirix.qcsdk.core;

/**
 * 一条待显示的 Toast。duration 为 Toast.LENGTH_SHORT 或 Toast.LENGTH_LONG，delay 为毫秒。
 */
public class ToastRequest {
    public CharSequence text;
    public int duration;
    public long delay;
    public ViewProvider<?> viewProvider;
}
