/*
 * Stand-in for the Qiyu customer-service SDK's com.qiyukf.unicorn.api.event.UnicornEventBase: an
 * app-side handler of one SDK event type.
 */
package com.qiyukf.unicorn.api.event;

import android.content.Context;

public interface UnicornEventBase<T> {
    void onEvent(T eventEntry, Context context, EventCallback<T> callback);
}
