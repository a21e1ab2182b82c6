/*
 * Test helpers that stand in for the phone around HWActivity under Robolectric. launch registers
 * the media-store provider and starts the activity as the launcher would. addImage, id and write
 * prepare the rows and files the app will find. messages, lastBroadcast and the two assert helpers
 * read back what the app logged for Unity or broadcast. PhoneCamera replaces Camera for every
 * test: its static picture and busy flag are shared by every camera opened and stay set until a
 * test changes them. Because addImage writes through the resolver to the provider that launch
 * registers, tests launch first.
 */
package co.ixveza.paipai_huawei;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.providers.media.MediaStoreProvider;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/** The phone and the game around the plug-in: launcher, media store, files and Unity's messages. */
final class Phone {
    /**
     * setup() takes the activity through create, start and resume before returning. A null path
     * leaves out the extra, so the activity starts as from the launcher with no model path.
     */
    static ActivityController<HWActivity> launch(String path) {
        // This is registered again on every launch, under the authority that MediaStore uris use.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), HWActivity.class);
        if (path != null)
            intent.putExtra("3DModel_File_Path", path);
        return Robolectric.buildActivity(HWActivity.class, intent).setup();
    }

    /** A row as the phone's media scanner would add it. */
    static Uri addImage(String path, long dateTaken, int specialFileType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put("special_file_type", specialFileType);
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * parseId reads the last path segment of the uri, so the first row inserted into the fresh
     * table gives 1.
     */
    static int id(Uri row) {
        return (int) ContentUris.parseId(row);
    }

    static List<String> messages() {
        // Running the main looper first lets posted work finish before the log is read, such as
        // the picture callback that takeShot posts. Without it, lines logged from that work would
        // be missing.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag(UnityPlayer.MESSAGE_TAG).stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    static File write(File file, byte[] content) throws IOException {
        // Creates any missing folders, so a test can write deep under a fresh directory.
        // Files.write creates the file or truncates it.
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), content).toFile();
    }

    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bitmap is blank, and JPEG quality is 90.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // This is the newest broadcast the application sent. If none was sent, get(-1) throws
        // IndexOutOfBoundsException.
        return sent.get(sent.size() - 1);
    }

    static void assertScanRequested(File file) {
        // Only the newest broadcast is checked, so a later broadcast after the scan would fail
        // this.
        Intent scan = lastBroadcast();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
    }

    static void assertShares(Intent chooser, String type, String path, String text) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent, which is unwrapped here. A null text
        // matches a send intent that has no EXTRA_TEXT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The phone's camera: a shot later hands the picture callback the JPEG that the test made. As
     * on a phone, a busy camera won't open, a second shot before the first refuses, and so do
     * parameters with an unlisted picture size.
     */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /**
         * These are the bytes every picture callback receives, and they stay null until a test
         * sets them.
         */
        static byte[] picture;
        /**
         * While this is true, every open fails, as when another app holds the camera. The
         * no-argument open goes through open(int), so it fails too.
         */
        static boolean busy;
        private boolean shooting;
        /**
         * The Camera this shadow stands for, handed back to the picture callback.
         */
        @RealObject
        private Camera camera;

        @Implementation
        protected static Camera open(int id) {
            if (busy)
                throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open(id);
        }

        @Implementation
        protected static Camera open() {
            return open(0);
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // Camera.Size compares width and height. For example, if 640x480 and 1280x720 are
            // supported, setting 800x600 throws.
            if (!parameters.getSupportedPictureSizes().contains(parameters.getPictureSize()))
                throw new RuntimeException("setParameters failed");
            super.setParameters(parameters);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            if (shooting)
                throw new RuntimeException("takePicture failed");
            // The flag stays set until the posted task runs, so a second shot before the looper
            // idles throws. The shutter and raw callbacks are never called.
            shooting = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                // The flag is cleared before the callback, so the callback itself may start the
                // next shot.
                shooting = false;
                jpeg.onPictureTaken(picture, camera);
            });
        }
    }
}
