/*
 * Stand-in for the EngageLab push SDK's message type com.engagelab.privates.push.api.CustomMessage, which no
 * registry here serves. The SDK code only names it as a parameter type of the push callbacks
 * (IPushMessageCallback) and reads no member of it, so it declares none.
 */
package com.engagelab.privates.push.api;

public class CustomMessage {
}
