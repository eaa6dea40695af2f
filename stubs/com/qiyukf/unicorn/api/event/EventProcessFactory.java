/*
 * Stand-in for the Qiyu customer-service SDK's com.qiyukf.unicorn.api.event.EventProcessFactory:
 * gives the handler for an event type (0 = staff request), or null for none.
 */
package com.qiyukf.unicorn.api.event;

public interface EventProcessFactory {
    UnicornEventBase eventOf(int eventType);
}
