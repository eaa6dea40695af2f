package com.privirix.qcsdk.core;

import android.app.Application;

/**
 * Toast 显示接口：init 之后再 show。
 */
public interface ToastApi {
    void init(Application application);

    void show(ToastRequest request);
}
