/*
 * Drives the static Hooks and CameraShots entry points the game calls, then follows each screen
 * they start. open builds the started screen from its intent, surfaceReady plays the surface
 * callbacks by hand, and click runs the main looper so that posted work finishes. Camera calls go
 * to Phone.PhoneCamera, whose picture and busy flag are set before each test. Saved shots are
 * checked by listing DCIM/Camera, and results reaching the game are compared through
 * Phone.messages().
 */
package co.ixveza.paipai_huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannevel.camerashots.CameraShotActivity;
import com.lannevel.camerashots.CameraShots;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Phone.PhoneCamera.class)
public class HooksTest {
    private static final String PICKED = "/sdcard/DCIM/Camera/picked.jpg";
    private HWActivity game;
    private File cameraFolder;

    @Before
    public void startGame() {
        game = Phone.launch(null).get();
        cameraFolder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        cameraFolder.getParentFile().mkdirs();
        // PhoneCamera's fields are static, so they are set again before each test; a test that
        // leaves busy true would otherwise carry into the next. A 640x480 picture is what
        // uprightShot expects to find turned to 480 by 640.
        Phone.PhoneCamera.picture = Phone.jpeg(640, 480);
        Phone.PhoneCamera.busy = false;
    }

    /** Android builds the screen from the intent that the game's call started. */
    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // Hooks start their screens from the game activity, so the next intent queued on it names
        // the screen; building from that same intent gives the screen its extras.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static void surfaceReady(SurfaceView view) {
        // The callbacks run in device order, created before changed; the changed call reports a
        // portrait 1080 by 1920 surface.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, 1080, 1920);
    }

    /** The one shot in DCIM/Camera, named by the millisecond, upright. */
    private File uprightShot() {
        // Exactly one file must exist, named by digits and .jpg. Reading bounds only skips
        // decoding the pixels; 480 wide and 640 tall from a 640x480 picture means the saved shot
        // was turned a quarter turn.
        File[] shots = cameraFolder.listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().matches("\\d+\\.jpg"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shots[0].getPath(), bounds);
        assertEquals(480, bounds.outWidth);
        assertEquals(640, bounds.outHeight);
        return shots[0];
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Runs the work the click posted to the main thread before the test checks its outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The file that the media store gives for a capture's output. */
    private static File captureFile(Intent capture) {
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the DATA column of the first row is read, and try-with-resources closes the cursor.
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(output,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            return new File(row.getString(0));
        }
    }

    @Test
    public void scanMuteAndShare() {
        // ScanFile goes through MediaScannerConnection, whose saved paths must hold exactly this
        // one.
        Hooks.ScanFile(PICKED);
        assertEquals(Collections.singleton(PICKED), ShadowMediaScannerConnection.getSavedPaths());

        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        // SoundMute acts on the music stream: true mutes it and false undoes that.
        Hooks.SoundMute(true);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        Hooks.SoundMute(false);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        // ShareImage and ShareVideo differ in their wildcard type; their title argument is not
        // checked here.
        Hooks.ShareImage(PICKED, "Share", "Look");
        Phone.assertShares(shadowOf(game).getNextStartedActivity(), "image/*", PICKED, "Look");
        Hooks.ShareVideo("/sdcard/v.mp4", "Share", "Watch");
        Phone.assertShares(shadowOf(game).getNextStartedActivity(), "video/*", "/sdcard/v.mp4", "Watch");
    }

    @Test
    public void browseForImageSendsThePickOrError() {
        Uri picked = Phone.addImage(PICKED, 1000, 0);
        // The same Uri comes back in both rounds. RESULT_OK gives the picked path, while
        // RESULT_CANCELED gives Error even though data is present, since PickTexture reads data
        // only on an OK result.
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            Hooks.BrowseForImage("Obj");
            // Each round builds a new PickTexture, which starts the gallery from its onCreate.
            PickTexture pick = open(PickTexture.class).get();
            Intent gallery = shadowOf(pick).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, gallery.getAction());
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
            shadowOf(pick).receiveResult(gallery, result, new Intent().setData(picked));
            assertTrue(pick.isFinishing());
        }
        assertEquals(Arrays.asList("Obj.OnFinishLoadTexture(" + PICKED + ")", "Obj.OnFinishLoadTexture(Error)"),
                Phone.messages());
    }

    @Test
    public void cameraScreenSavesTheUprightShot() {
        // Camera 1 is opened first to set the picture sizes it offers. The screen's camera returns
        // this same Parameters object, which shows that the front flag made the screen use camera
        // 1.
        Camera.Parameters front = Camera.open(1).getParameters();
        front.set("picture-size-values", "800x600,1600x1200");
        Hooks.CameraView("Obj", true, false);
        MainActivity screen = open(MainActivity.class).get();
        surfaceReady(screen.findViewById(R.id.surfaceView1));
        assertSame(front, ((Camera) ReflectionHelpers.getField(screen, "camera")).getParameters());
        // The screen chose 800 as the width, the smaller of the two listed sizes.
        assertEquals(800, front.getPictureSize().width);

        // Two presses before the looper runs still give exactly one saved shot and one message.
        screen.findViewById(R.id.PhotoTake).performClick();
        click(screen, R.id.PhotoTake);
        File shot = uprightShot();
        Phone.assertScanRequested(shot);
        assertEquals(Collections.singletonList("Obj.OnFinishLoadTexture(" + shot.getPath() + ")"), Phone.messages());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cameraScreenSwitchesClosesAndPicks() {
        Hooks.CameraView("Obj", false, false);
        ActivityController<MainActivity> controller = open(MainActivity.class);
        // Switching from the back camera leaves camera 1 as the last one opened.
        click(controller.get(), R.id.SwitchCamera);
        MainActivity screen = controller.get();
        surfaceReady(screen.findViewById(R.id.surfaceView1));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        click(screen, R.id.CloseCameraView);
        assertTrue(screen.isFinishing());
        // A second screen built from the same intent is left by pressing back, which sends Error
        // just as the close button did.
        Robolectric.buildActivity(MainActivity.class, screen.getIntent()).setup().get().onBackPressed();

        Uri picked = Phone.addImage(PICKED, 1000, 0);
        // With the camera busy, the take button sends nothing, as the three expected messages
        // show; the photo library still delivers the picked path.
        Phone.PhoneCamera.busy = true;
        MainActivity library = Robolectric.buildActivity(MainActivity.class, screen.getIntent()).setup().get();
        surfaceReady(library.findViewById(R.id.surfaceView1));
        click(library, R.id.PhotoTake);
        click(library, R.id.ViewPhotoLibrary);
        Intent gallery = shadowOf(library).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(library).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(library.isFinishing());

        assertEquals(Arrays.asList("Obj.OnFinishLoadTexture(Error)", "Obj.OnFinishLoadTexture(Error)",
                "Obj.OnFinishLoadTexture(" + PICKED + ")"), Phone.messages());
    }

    /**
     * An unavailable back button must be INVISIBLE, not GONE.
     */
    private static void assertPage(Activity screen, int text, boolean back, int next) {
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tutorialLayout).getVisibility());
        assertEquals(screen.getString(text), ((TextView) screen.findViewById(R.id.tutorialText)).getText().toString());
        assertEquals(back ? View.VISIBLE : View.INVISIBLE, screen.findViewById(R.id.buttonBackPage).getVisibility());
        assertEquals(screen.getString(next), ((TextView) screen.findViewById(R.id.buttonNextPage)).getText().toString());
    }

    private static boolean tutorialShown(Activity screen) {
        return screen.findViewById(R.id.tutorialLayout).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tutorialWalksThreePagesAndBlocksTheCamera() {
        Hooks.CameraView("Obj", false, true);
        MainActivity screen = open(MainActivity.class).get();
        assertPage(screen, R.string.tutorialpage1, false, R.string.tutorialNextPage);
        // While the tutorial shows, take and close do nothing: the screen stays open and no
        // message is sent.
        click(screen, R.id.PhotoTake);
        click(screen, R.id.CloseCameraView);
        assertFalse(screen.isFinishing());

        click(screen, R.id.buttonNextPage);
        assertPage(screen, R.string.tutorialpage2, true, R.string.tutorialNextPage);
        click(screen, R.id.buttonBackPage);
        assertPage(screen, R.string.tutorialpage1, false, R.string.tutorialNextPage);
        click(screen, R.id.buttonNextPage);
        click(screen, R.id.buttonNextPage);
        assertPage(screen, R.string.tutorialpage3, true, R.string.tutorialLastPage);
        // Next on the last page, labelled tutorialLastPage, hides the tutorial.
        click(screen, R.id.buttonNextPage);
        assertFalse(tutorialShown(screen));

        // InfoTutorial reopens at page one; CloseTut and back each hide it, and that back press
        // does not finish the screen.
        click(screen, R.id.InfoTutorial);
        assertPage(screen, R.string.tutorialpage1, false, R.string.tutorialNextPage);
        click(screen, R.id.CloseTut);
        assertFalse(tutorialShown(screen));
        click(screen, R.id.InfoTutorial);
        screen.onBackPressed();
        assertFalse(tutorialShown(screen));
        assertFalse(screen.isFinishing());
        assertEquals(Collections.emptyList(), Phone.messages());
    }

    @Test
    @Config(qualifiers = "ja")
    public void tutorialHasFivePagesInJapanese() {
        Hooks.CameraView("Obj", false, true);
        MainActivity screen = open(MainActivity.class).get();
        for (int i = 0; i < 3; i++)
            click(screen, R.id.buttonNextPage);
        assertPage(screen, R.string.tutorialpage4, true, R.string.tutorialNextPage);
        click(screen, R.id.buttonNextPage);
        assertPage(screen, R.string.tutorialpage5, true, R.string.tutorialLastPage);
        click(screen, R.id.buttonNextPage);
        assertFalse(tutorialShown(screen));
    }

    @Test
    public void inAppCameraPreviewsAndSavesTheUprightShot() {
        Hooks.CameraView2();
        ActivityController<CameraView2> controller = open(CameraView2.class);
        CameraView2 screen = controller.get();
        RelativeLayout previewLayout = screen.findViewById(R.id.PreviewLayout);
        // CameraView2 places its CameraPreview as the first child of PreviewLayout.
        CameraPreview preview = (CameraPreview) previewLayout.getChildAt(0);
        // Once the surface exists and changes, the preview runs on this view's holder.
        surfaceReady(preview);
        ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(screen, "mCamera"));
        assertTrue(camera.isPreviewing());
        assertSame(preview.getHolder(), camera.getPreviewDisplay());

        screen.findViewById(R.id.PhotoTake).performClick();
        click(screen, R.id.PhotoTake);
        Phone.assertScanRequested(uprightShot());
        controller.destroy();
        assertTrue(camera.isReleased());

        // With the camera busy the screen has no camera, so the preview's callbacks return at
        // once; this part passes as long as taking a photo throws nothing.
        Phone.PhoneCamera.busy = true;
        Hooks.CameraView2();
        CameraView2 blind = open(CameraView2.class).get();
        surfaceReady((SurfaceView) ((RelativeLayout) blind.findViewById(R.id.PreviewLayout)).getChildAt(0));
        click(blind, R.id.PhotoTake);
    }

    @Test
    public void captureAsksThePhoneCameraAndScansTheFile() {
        // true asks for the front camera, passed as CAMERA_FACING 1; the output is a new file in
        // DCIM/Camera named by digits and .jpg.
        CameraShots.launchCameraForImageCapture(true);
        CameraShotActivity photo = open(CameraShotActivity.class).get();
        Intent capture = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertEquals(1, capture.getIntExtra("android.intent.extras.CAMERA_FACING", 0));
        File file = captureFile(capture);
        assertEquals(cameraFolder, file.getParentFile());
        assertTrue(file.getName().matches("\\d+\\.jpg"));
        shadowOf(photo).receiveResult(capture, Activity.RESULT_OK, null);
        Phone.assertScanRequested(file);
        assertTrue(photo.isFinishing());

        CameraShots.launchCameraForVideoCapture(15);
        CameraShotActivity video = open(CameraShotActivity.class).get();
        capture = shadowOf(video).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        assertEquals(15, capture.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        // Without the front flag, no facing extra is added at all.
        assertFalse(capture.hasExtra("android.intent.extras.CAMERA_FACING"));
        file = captureFile(capture);
        assertTrue(file.getName().matches("\\d+\\.mp4"));
        // The broadcast count taken before and after shows that a cancelled video sends no scan
        // request, while the screen still finishes.
        int broadcasts = shadowOf(video.getApplication()).getBroadcastIntents().size();
        shadowOf(video).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals(broadcasts, shadowOf(video.getApplication()).getBroadcastIntents().size());
        assertTrue(video.isFinishing());
    }
}
