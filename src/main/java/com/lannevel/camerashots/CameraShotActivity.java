package com.lannevel.camerashots;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Asks the phone's camera for what CameraShots requests ("type" image or video, "time" in seconds,
 * "frontCamera"), into a new file in DCIM/Camera, and has the media scanner scan that file once it
 * is taken. It finishes either way.
 */
public class CameraShotActivity extends Activity {
    private static final int CAPTURE_REQUEST = 1;
    private File output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        boolean video = "video".equals(request.getStringExtra("type"));
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        output = new File(dir, System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));

        Intent capture = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        if (video)
            capture.putExtra(MediaStore.EXTRA_DURATION_LIMIT, request.getIntExtra("time", 0));
        if (request.getBooleanExtra("frontCamera", false))
            capture.putExtra("android.intent.extras.CAMERA_FACING", 1);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        startActivityForResult(capture, CAPTURE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(output)));
        finish();
    }
}
