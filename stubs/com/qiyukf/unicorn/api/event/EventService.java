/*
 * Stand-in for the Qiyu customer-service SDK's com.qiyukf.unicorn.api.event.EventService.
 * There is no service staff behind this stand-in, so a staff request is only kept, where a test can
 * see it.
 */
package com.qiyukf.unicorn.api.event;

public class EventService {
    private static volatile Boolean lastStaffRequest;

    /** Asks for human staff in the chat; humanOnly means no robot answers first. */
    public static void requestStaff(boolean humanOnly) {
        lastStaffRequest = humanOnly;
    }

    /** The humanOnly flag of the last staff request, or null when none was made. */
    public static Boolean getLastStaffRequest() {
        return lastStaffRequest;
    }
}
