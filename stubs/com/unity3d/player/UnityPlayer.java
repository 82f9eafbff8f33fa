/*
 * A plain stand-in for Unity's UnityPlayer, which Unity itself brings: the engine is not rebuilt.
 * It holds the activity and logs each message for the game under the tag "Unity", so that a run
 * or a test can read what the game would receive. The jar leaves it out.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unity calls that object's method; this stub only logs.
        Log.i("Unity", gameObject + " " + method + " " + message);
    }
}
