/*
 * Static methods, called from Unity, open CameraShotActivity on top of the current Unity activity
 * and describe the capture through intent extras: "type" is "image" or "video", "time" carries the
 * video limit, and "frontCamera" is set only by the overloads that take it.
 */
package com.lannevel.camerashots;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class CameraShots extends Activity {
      
      
         
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);         
    }
      
    public static void launchCameraForImageCapture(boolean frontCamera)
    {   
        // Needs Unity to have a current activity; a null one fails before anything launches.
        Activity act = UnityPlayer.currentActivity;  
        Intent myIntent = new Intent(act, CameraShotActivity.class);
        myIntent.putExtra("type", "image");
        myIntent.putExtra("frontCamera", frontCamera);
        act.startActivity(myIntent); 
    }
      
    public static void launchCameraForVideoCapture(int maxDuration,boolean frontCamera)
    {   
        Activity act = UnityPlayer.currentActivity;  
        Intent myIntent = new Intent(act, CameraShotActivity.class);
        myIntent.putExtra("type", "video");
        // maxDuration is passed through unchanged, so zero or negative values reach the activity
        // as given.
        myIntent.putExtra("time", maxDuration);
        myIntent.putExtra("frontCamera", frontCamera);
        act.startActivity(myIntent);
    }
      
      
    /**
     * Omits the "frontCamera" extra entirely rather than sending false.
     */
    public static void launchCameraForImageCapture()
    {
        Activity act = UnityPlayer.currentActivity;
        Intent myIntent = new Intent(act, CameraShotActivity.class);
        myIntent.putExtra("type", "image");
        act.startActivity(myIntent);
    }
      
    public static void launchCameraForVideoCapture(int maxDuration)
    {
        Activity act = UnityPlayer.currentActivity;
        Intent myIntent = new Intent(act, CameraShotActivity.class);
        myIntent.putExtra("type", "video");
        myIntent.putExtra("time", maxDuration);
        act.startActivity(myIntent);
    }
  
}
