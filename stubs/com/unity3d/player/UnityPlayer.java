/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer: Unity, the host program, is not rebuilt.
 * It holds the game's activity and prints each message sent to the game on one line, so that a
 * run shows what reaches the game.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
