package co.ixveza.paipai_huawei;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

/**
 * Gallery pick started by Hooks.BrowseForImage. As on the camera screen, its exit reports to the
 * object named in the "Gameobject" extra via OnFinishLoadTexture, with the picked file's path or
 * "Error".
 */
public class PickTexture extends Activity {
    private static final int PICK_REQUEST = 1;
    private String gameObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameObject = getIntent().getStringExtra("Gameobject");
        startActivityForResult(new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String result = "Error";
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Cursor cursor = getContentResolver().query(data.getData(),
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    result = cursor.getString(0);
                cursor.close();
            }
        }
        UnityPlayer.UnitySendMessage(gameObject, "OnFinishLoadTexture", result);
        finish();
    }
}
