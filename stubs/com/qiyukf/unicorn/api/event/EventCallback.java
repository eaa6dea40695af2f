/*
 * Stand-in for the Qiyu customer-service SDK's com.qiyukf.unicorn.api.event.EventCallback: how an
 * app's event handler tells the SDK what it did with an event (method names as the code calls them).
 */
package com.qiyukf.unicorn.api.event;

public interface EventCallback<T> {
    /** The handler processed the event, possibly changing the entry. */
    void onProcessEventSuccess(T entry);

    /** The handler stops the event. */
    void onInterceptEvent();

    /** The handler leaves the event to the SDK's default handling. */
    void onNotPorcessEvent();
}
