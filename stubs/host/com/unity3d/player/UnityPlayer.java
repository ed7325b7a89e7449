// Stand-in for Unity's player (stubs/host, see README): holds the activity Unity runs in and takes what
// the plug-in sends to the game's objects, printing each on one line and keeping it for the host and tests.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Each message as {gameObject, method, message}. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " \"" + message + "\"");
        messages.add(new String[] {gameObject, method, message});
    }
}
