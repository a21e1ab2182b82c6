// Stand-in for Unity's player (the game engine hosts this plug-in and is not rebuilt here): it keeps
// the current activity and logs each message sent to the game under one tag, for runs and tests to read.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String MESSAGE_TAG = "UnitySendMessage";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String parameter) {
        Log.i(MESSAGE_TAG, gameObject + "." + method + "(" + parameter + ")");
    }
}
