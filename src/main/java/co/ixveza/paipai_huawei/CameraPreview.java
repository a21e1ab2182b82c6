package co.ixveza.paipai_huawei;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview for CameraView2: once its surface exists it becomes the camera's
 * preview display and the preview starts; a change of the surface restarts it.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // No camera could be opened: there is nothing to preview.
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.i("Unity", "camera preview failed: " + e);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null) {
            return;
        }
        mCamera.stopPreview();
        surfaceCreated(holder);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
