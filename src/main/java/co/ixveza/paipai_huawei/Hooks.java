/*
 * Static helpers that take UnityPlayer.currentActivity as their context. They scan a file into the
 * media store, mute or unmute the music stream, share an image or video through a chooser, and
 * open the PickTexture, MainActivity or CameraView2 screens. The screen launchers pass the
 * caller's game object name and options as intent extras. Nothing is returned; scan completion is
 * only logged.
 */
package co.ixveza.paipai_huawei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class Hooks {

  public static void ScanFile(String path){
    Log.i("Unity","[HookOS.jar] Scanfile start");
    Log.i("Unity","[HookOS.jar] path:" + path);
    // The scan runs asynchronously with a null MIME array, so the type is taken from the file.
    MediaScannerConnection.scanFile(UnityPlayer.currentActivity,
      new String[] { path }, null,
      new MediaScannerConnection.OnScanCompletedListener() {
        public void onScanCompleted(String path1, Uri uri) {
        Log.i("Unity", "From HookOS Scanfile finish");
      }
      });
  }

  public static void SoundMute(boolean isMute){
    Log.i("Unity","[HookOS.jar] SoundMute isMute:" + isMute);

    AudioManager mAudioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
    // Affects only STREAM_MUSIC; other streams keep their state.
    mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, isMute);
  }
  
  public static void BrowseForImage(String Gameobject)//Trigger Browse dialog
  {
    Activity act = UnityPlayer.currentActivity;
    Intent i = new Intent(act, PickTexture.class);
    i.putExtra("Gameobject", Gameobject);
    act.startActivity(i);
  }
  
  public static void ShareImage(String FileLocal, String title, String text)//Share Image
  {
    Log.i("Unity","[HookOS.jar] ShareImage");
    Context context = UnityPlayer.currentActivity;
    File imageFile = new File(FileLocal);
    Uri imageUri = Uri.fromFile(imageFile);

    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);
    sendIntent.setType("image/*");
    sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
    // The same text goes under EXTRA_TEXT, "sms_body" and "Kdescription", so targets that read any
    // of these keys receive it; ShareVideo does the same.
    sendIntent.putExtra("sms_body", text);
    sendIntent.putExtra("Kdescription", text);
    context.startActivity(Intent.createChooser(sendIntent, title));
  }

  public static void ShareVideo(String FileLocal, String title, String text)//Share Video
  {
    Log.i("Unity","[HookOS.jar] ShareVideo");
    Context context = UnityPlayer.currentActivity;

    File videoFile = new File(FileLocal);
    Uri videoUri = Uri.fromFile(videoFile);

    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);
    sendIntent.setType("video/*");
    sendIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
    sendIntent.putExtra("sms_body", text);
    sendIntent.putExtra("Kdescription", text);
    context.startActivity(Intent.createChooser(sendIntent, title));
  }
  
  public static void CameraView(String Gameobject,boolean isFaceCam,boolean ShowTutorial)
  {
    Activity act = UnityPlayer.currentActivity;
    Intent i = new Intent(act, MainActivity.class);
    // The "side" extra is 1 for the face camera and 0 otherwise, and ShowTutorial is passed as a
    // boolean.
    if(isFaceCam)
    {
    	i.putExtra("side", 1); 
    }else{
    	i.putExtra("side", 0); 
    }
    
    i.putExtra("Gameobject", Gameobject);
    i.putExtra("ShowTutorial", ShowTutorial);

    act.startActivity(i);
  }
  
  public static void CameraView2()
  {
    Activity act = UnityPlayer.currentActivity;
    Intent i = new Intent(act, CameraView2.class);
    act.startActivity(i);
  }
  
  
}
