/*
 * Exercises the methods HWActivity offers the game, each on an activity launched through Phone
 * with or without a model path. Most tests end by comparing Phone.messages() with the expected
 * callbacks, each written as receiver.method(argument). This checks both the order of the
 * callbacks and the argument each one carries, including the empty argument sent on failure.
 */
package co.ixveza.paipai_huawei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HWActivityTest {
    private static final String SHOT = "/sdcard/DCIM/Camera/IMG_3D.jpg";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void launchGivesThePathAndItsMediaRow() {
        HWActivity activity = Phone.launch("/sdcard/DCIM/Camera/model.d3d").get();
        // Launching makes this activity the one that the game's static calls reach.
        assertSame(activity, UnityPlayer.currentActivity);
        // The row is added after launch and still found below, so getTDFileFromIntent looks the
        // path up when it is called, not at launch.
        int id = Phone.id(Phone.addImage("/sdcard/DCIM/Camera/model.d3d", 1000, 16));

        assertEquals("/sdcard/DCIM/Camera/model.d3d", activity.getPathFromIntent());
        IDAndPath file = activity.getTDFileFromIntent();
        assertArrayEquals(new int[]{id}, file.getIds());
        assertArrayEquals(new String[]{"/sdcard/DCIM/Camera/model.d3d"}, file.getPaths());

        HWActivity fromHome = Phone.launch(null).get();
        // Without a path, the path is the empty string and the IDAndPath is empty rather than
        // null.
        assertEquals("", fromHome.getPathFromIntent());
        assertEquals(0, fromHome.getTDFileFromIntent().length());
    }

    @Test
    public void openedAgainSendsTheNewPathOrNothing() {
        ActivityController<HWActivity> controller = Phone.launch("/sdcard/a.d3d");
        // A new intent while running sends OnNewIntent to the CharacterManager object with the new
        // path; an intent without the extra sends the call with an empty argument.
        controller.newIntent(new Intent().putExtra("3DModel_File_Path", "/sdcard/b.d3d"));
        controller.newIntent(new Intent());

        assertEquals(Arrays.asList("(singleton) CharacterManager.OnNewIntent(/sdcard/b.d3d)",
                "(singleton) CharacterManager.OnNewIntent()"), Phone.messages());
    }

    @Test
    public void cameraResultSendsThePathAndKeepsItsRowUntilCleared() {
        HWActivity activity = Phone.launch(null).get();
        ShadowActivity shadow = shadowOf(activity);
        int id = Phone.id(Phone.addImage(SHOT, 1000, 16));
        // The result must carry the path under "pohoto_filepath"; the last result below uses
        // "photo_filepath" and ends in Fail.
        Intent shot = new Intent().putExtra("pohoto_filepath", SHOT);

        activity.startCamera("Recv", "Ok", "Fail");
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.STILL_IMAGE_CAMERA", camera.getAction());
        assertEquals("0", camera.getStringExtra("default_camera"));
        assertEquals("com.huawei.camera2.mode.d3d.D3dMode", camera.getStringExtra("default_mode"));
        // Result code 10000 with the path extra counts as a shot, and the Ok callback receives the
        // path.
        shadow.receiveResult(camera, 10000, shot);
        // Passing true returns the shot's row and leaves nothing, so the next call gets an empty
        // result.
        IDAndPath taken = activity.getIDAndPathFromCamera(true);
        assertArrayEquals(new int[]{id}, taken.getIds());
        assertArrayEquals(new String[]{SHOT}, taken.getPaths());
        assertEquals(0, activity.getIDAndPathFromCamera(false).length());

        shadow.receiveResult(camera, 10000, shot);
        shadow.receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals(0, activity.getIDAndPathFromCamera(false).length());
        shadow.receiveResult(camera, 10000, new Intent().putExtra("photo_filepath", SHOT));

        // Four results give four callbacks. Both shots call Ok with the path; the cancel and the
        // intent keyed "photo_filepath" call Fail with an empty argument.
        assertEquals(Arrays.asList("Recv.Ok(" + SHOT + ")", "Recv.Ok(" + SHOT + ")", "Recv.Fail()",
                "Recv.Fail()"), Phone.messages());
    }

    @Test
    public void albumPickSendsThePickedPath() {
        HWActivity activity = Phone.launch(null).get();
        Uri picked = Phone.addImage(SHOT, 1000, 0);

        activity.startAlbum("Recv", "Ok", "Fail");
        Intent album = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, album.getData());
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(activity).receiveResult(album, Activity.RESULT_CANCELED, null);
        // Appending 9 gives a URI with no row behind it, so this OK result still ends in Fail, as
        // the cancel before it does.
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked + "9")));

        assertEquals(Arrays.asList("Recv.Ok(" + SHOT + ")", "Recv.Fail()", "Recv.Fail()"), Phone.messages());
    }

    @Test
    public void tdFilesAreTheNewest3DImagesFirst() {
        HWActivity activity = Phone.launch(null).get();
        // Rows with 16 as the last value are returned, ordered by the second value from largest:
        // 300, then 200, then 100. The row with 0 is left out even though its 400 is the largest,
        // and the limit of 2 drops the row at 100.
        Phone.addImage("/sdcard/old.jpg", 100, 16);
        int newest = Phone.id(Phone.addImage("/sdcard/newest.jpg", 300, 16));
        int middle = Phone.id(Phone.addImage("/sdcard/middle.jpg", 200, 16));
        Phone.addImage("/sdcard/flat.jpg", 400, 0);

        IDAndPath files = activity.getTDFiles(2);
        assertArrayEquals(new int[]{newest, middle}, files.getIds());
        assertArrayEquals(new String[]{"/sdcard/newest.jpg", "/sdcard/middle.jpg"}, files.getPaths());
    }

    @Test
    public void thumbnailIs256SquareJpegOrNothing() throws Exception {
        HWActivity activity = Phone.launch(null).get();
        // A 600x400 picture gives a 256 by 256 JPEG, so the thumbnail is square whatever the
        // source's shape. A file that does not decode gives a Thumbnail without bytes, not null.
        File picture = Phone.write(new File(folder.getRoot(), "p.jpg"), Phone.jpeg(600, 400));
        File text = Phone.write(new File(folder.getRoot(), "t.txt"), "not a picture".getBytes());

        byte[] jpeg = activity.getThumbnail(1, picture.getPath()).getBytes();
        Bitmap thumbnail = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(256, thumbnail.getWidth());
        assertEquals(256, thumbnail.getHeight());
        assertFalse(activity.getThumbnail(2, text.getPath()).hasBytes());
    }

    @Test
    public void shortcutsAreBroadcastToTheLauncher() {
        HWActivity activity = Phone.launch(null).get();

        activity.createShortcut("PaiPai");
        Intent install = Phone.lastBroadcast();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("PaiPai", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(HWActivity.class.getName(), target.getComponent().getClassName());
        Intent.ShortcutIconResource icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals("co.ixveza.paipai_huawei:drawable/app_icon", icon.resourceName);

        // The remove broadcast repeats the install's shortcut name and HWActivity target, so both
        // must be built from the same values.
        activity.removeShortcut("PaiPai");
        Intent remove = Phone.lastBroadcast();
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", remove.getAction());
        assertEquals("PaiPai", remove.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        target = remove.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(HWActivity.class.getName(), target.getComponent().getClassName());
    }

    @Test
    public void toastsAndPaths() throws Exception {
        HWActivity activity = Phone.launch(null).get();

        activity.showShortToast("short");
        assertEquals("short", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        activity.showLongToast("long");
        assertEquals("long", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // getFilesPath is the canonical form of the files folder, and getScreenshotsPath returns a
        // folder that already exists, named Screenshots inside Pictures.
        assertEquals(activity.getFilesDir().getCanonicalPath(), activity.getFilesPath());
        File screenshots = new File(activity.getScreenshotsPath());
        assertTrue(screenshots.isDirectory());
        assertEquals("Screenshots", screenshots.getName());
        assertEquals("Pictures", screenshots.getParentFile().getName());
    }

    @Test
    public void dialogsSendTheirCallbacks() {
        HWActivity activity = Phone.launch(null).get();

        activity.showConfirmDialog("Title", "Text", "OK", "Recv", "Confirmed");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.showDialog("Title", "Text", "Yes", "No", "Recv", "Agreed", "Refused");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.showDialog("Title", "Text", "Yes", "No", "Recv", "Agreed", "Refused");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        activity.showDialog("Title", "Text", "Yes", "No", "Recv", "Agreed", "Refused");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the two-button dialog sends the refuse callback, just as the negative button
        // does.
        dialog.cancel();

        assertEquals(Arrays.asList("Recv.Confirmed()", "Recv.Agreed()", "Recv.Refused()", "Recv.Refused()"),
                Phone.messages());
    }

    @Test
    public void permissionsFollowTheGrantedSetAndTheAnswer() {
        HWActivity activity = Phone.launch(null).get();
        String camera = Manifest.permission.CAMERA;

        // Granting WRITE_EXTERNAL_STORAGE alone makes hasRequiredPermissions true, so the camera
        // is not among the required permissions.
        assertFalse(activity.hasRequiredPermissions());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(activity.hasRequiredPermissions());
        assertFalse(activity.hasPermission(camera));

        // requestPermission asks for exactly the one permission. The receiver and method names
        // stay in place after an answer, since all three results reach Recv after a single
        // request. Granted sends Granted, denied sends Rejected, and an empty answer, as when a
        // request is interrupted, also sends Rejected.
        activity.requestPermission(camera, "Recv", "Granted", "Rejected");
        assertArrayEquals(new String[]{camera}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(0, new String[]{camera}, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(0, new String[]{camera}, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);

        assertEquals(Arrays.asList("Recv.Granted()", "Recv.Rejected()", "Recv.Rejected()"), Phone.messages());
    }

    @Test
    public void mediaScanAndShare() {
        HWActivity activity = Phone.launch(null).get();

        // share starts a chooser around the send intent, so the title is read from the chooser and
        // the type, path and text from the intent inside it.
        activity.updateMediaStore(SHOT);
        Phone.assertScanRequested(new File(SHOT));
        activity.share(SHOT, "image/jpeg", "Share with", "Look at this");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Phone.assertShares(chooser, "image/jpeg", SHOT, "Look at this");
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
    }
}
