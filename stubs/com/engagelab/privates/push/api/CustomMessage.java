/*
 * Stand-in for the EngageLab push SDK's message type com.engagelab.privates.push.api.CustomMessage,
 * which no registry here serves: a message that the push server delivers to the app without
 * showing it, carrying its content. Serializable, so that the push stand-in's broadcasts carry it
 * to the app's receiver.
 */
package com.engagelab.privates.push.api;

import java.io.Serializable;

public class CustomMessage implements Serializable {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
