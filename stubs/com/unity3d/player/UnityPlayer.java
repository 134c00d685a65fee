// Stand-in for Unity's UnityPlayer (the Unity engine is not part of this project): holds the
// current activity and, in place of the C# side, prints and keeps every message sent to Unity.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent so far, oldest first, as {gameObject, method, message}. */
    public static final List<String[]> sentMessages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
        sentMessages.add(new String[] {gameObject, method, message});
    }
}
