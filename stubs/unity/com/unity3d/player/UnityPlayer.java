/*
 * Stand-in for Unity's own UnityPlayer, which the Unity host brings at run time: only the members
 * the plugin uses. It is left out of the plugin jar.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    /** The activity Unity runs in; the host sets it before it calls the plugin. */
    public static Activity currentActivity;

    /** Prints what Unity would deliver to method on gameObject. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}
