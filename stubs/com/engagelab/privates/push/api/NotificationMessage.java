/*
 * Stand-in for the EngageLab push SDK's message type com.engagelab.privates.push.api.NotificationMessage,
 * which no registry here serves: a notification that the push server delivers, with the id it is
 * shown under, its title and its content. Serializable, so that the push stand-in's broadcasts
 * carry it to the app's receiver.
 */
package com.engagelab.privates.push.api;

import java.io.Serializable;

public class NotificationMessage implements Serializable {
    private int notificationId;
    private String title;
    private String content;

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
