// Stand-in for Unity's player activity (the game engine is not rebuilt here): an Activity that makes
// itself UnityPlayer.currentActivity when it is created, as the game's player does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
