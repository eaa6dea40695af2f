/*
 * Stand-in for the Qiyu customer-service SDK's com.qiyukf.unicorn.api.event.entry.RequestStaffEntry:
 * the data of a request to talk to human staff (event type 0).
 */
package com.qiyukf.unicorn.api.event.entry;

public class RequestStaffEntry {
    private final boolean humanOnly;
    private boolean robotFirst;

    public RequestStaffEntry(boolean humanOnly, boolean robotFirst) {
        this.humanOnly = humanOnly;
        this.robotFirst = robotFirst;
    }

    /** True when only a human may answer, with no robot in between. */
    public boolean isHumanOnly() {
        return humanOnly;
    }

    public boolean isRobotFirst() {
        return robotFirst;
    }

    public void setRobotFirst(boolean robotFirst) {
        this.robotFirst = robotFirst;
    }

    @Override
    public String toString() {
        return "RequestStaffEntry{humanOnly=" + humanOnly + ", robotFirst=" + robotFirst + "}";
    }
}
