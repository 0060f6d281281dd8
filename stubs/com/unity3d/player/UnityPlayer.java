package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer: the engine is not to be had, so this holds only the members that the
 * plug-in uses. The start (or a test) sets currentActivity, as Unity does; messages meant for the engine's
 * game objects go to Android's log under the tag "Unity", since no engine is here to receive them.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
