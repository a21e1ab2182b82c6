/*
 * Extends UnityPlayerActivity with public methods that open the camera, gallery picker, share
 * chooser, dialogs, launcher shortcuts and permission prompts, and that look up image rows in the
 * external media store by path, uri or file type. Each launcher saves a receiver name and its
 * success and failure message names in fields, then starts the request; onActivityResult and
 * onRequestPermissionsResult read those fields later to reply through Util.sendMessage. Because of
 * this, only the caller of the latest request of each kind gets the reply. Every store lookup ends
 * in the cursor overload of getIDAndPathFrom. The last camera capture's lookup stays in
 * idAndPathFromCamera until it is cleared.
 */
package co.ixveza.paipai_huawei;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class HWActivity extends UnityPlayerActivity {

    /**
     * Only passes through to the superclass; the platform calls this two-argument form instead of
     * onCreate(Bundle) only for activities set to persist across reboots.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * Key of the string extra holding a file path; getPathFromIntent, getTDFileFromIntent and
     * onNewIntent all read it.
     */
    private static final String EXTRA_3DFILE_PATH = "3DModel_File_Path";
    /**
     * hasRequiredPermissions checks these in array order and stops at the first one that is
     * missing.
     */
    private static final String[] requiredPermissions = {
            "android.permission.WRITE_EXTERNAL_STORAGE"
        };
    /**
     * getTDFiles keeps only store rows whose special_file_type column equals this value; it is
     * passed as a string selection argument.
     */
    private static final int TYPE_3D_FILE = 16;
    private static final String IMAGE_COLUMN_SPECIAL_FILE_TYPE = "special_file_type";

    /**
     * Request code that makes onActivityResult route the reply to handleCameraResult.
     */
    private static final int CAMERA_REQUEST = 10000;
    /**
     * handleCameraResult treats only this resultCode as success; RESULT_OK is -1, so it takes the
     * failure branch like any other code.
     */
    private static final int CAMERA_RESULT = 10000;
    /**
     * Request code that makes onActivityResult route the reply to handleAlbumResult.
     */
    private static final int ALBUM_REQUEST = 1;

    //camera-related bookkeeping
    public void startCamera(String receiver, String success, String failure) {
        // The extras bundle names camera "0" and a capture mode by class string, and the result
        // comes back under CAMERA_REQUEST.
        Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA");
        Bundle bundle = new Bundle();
        bundle.putString("default_camera", "0");
        bundle.putString("default_mode", "com.huawei.camera2.mode.d3d.D3dMode");
        intent.putExtras(bundle);
        // The reply names are stored before the launch, so they are in place when the result
        // arrives; a second call before then overwrites them.
        cameraResultReceiver = receiver;
        cameraResultSuccessMessage = success;
        cameraResultFailureMessage = failure;
        startActivityForResult(intent, CAMERA_REQUEST);
    }

    //album
    public void startAlbum(String receiver, String success, String failure) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The reply names can be set after the launch because onActivityResult can't run until
        // this method has returned.
        startActivityForResult(intent, ALBUM_REQUEST);
        albumResultReceiver = receiver;
        albumResultSuccessMessage = success;
        albumResultFailureMessage = failure;
    }

    /**
     * Null until startCamera sets them; the album and permission groups below work the same way
     * for their own requests.
     */
    private String cameraResultReceiver;
    private String cameraResultSuccessMessage;
    private String cameraResultFailureMessage;

    private String albumResultReceiver;
    private String albumResultSuccessMessage;
    private String albumResultFailureMessage;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Util.log("got result code: " + resultCode);
        // Codes other than these two are passed only to the superclass call above.
        switch (requestCode) {
            case ALBUM_REQUEST:
                handleAlbumResult(resultCode, data);
                break;
            case CAMERA_REQUEST:
                handleCameraResult(resultCode, data);
                break;
        }
    }

    private void handleCameraResult(int resultCode, Intent data) {
        switch (resultCode) {
            case CAMERA_RESULT:
                // On success the camera reply must carry this exact extra key; if the key is
                // absent, path is null and the failure branch runs.
                String path = data.getExtras().getString("pohoto_filepath");
                if (path != null) {
                    Util.log("Done! find it at " + path);
                    // This can be an empty IDAndPath if the store has no row for the path yet; the
                    // success message still carries the path.
                    idAndPathFromCamera = getIDAndPathFrom(path);
                    Util.sendMessage(cameraResultReceiver, cameraResultSuccessMessage, path);
                    break;
                }
                // a missing path falls through to the failure branch
            default:
                Util.log("Failed!");
                // Reset so that getIDAndPathFromCamera can't hand back a previous capture after a
                // failed one.
                idAndPathFromCamera = new IDAndPath();
                Util.sendMessage(cameraResultReceiver, cameraResultFailureMessage);
                break;
        }
    }

    private void handleAlbumResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // The picked item's content uri; getIDAndPathFrom(Uri) returns at most one row for it.
            Uri uri = data.getData();
            // Only the first matching row's path is sent back; no row is a failure.
            String[] paths = getIDAndPathFrom(uri).getPaths();
            if (paths.length == 0) {
                Util.sendMessage(albumResultReceiver, albumResultFailureMessage);
                return;
            }
            String path = paths[0];
            Util.sendMessage(albumResultReceiver, albumResultSuccessMessage, path);
        } else {
            Util.sendMessage(albumResultReceiver, albumResultFailureMessage);
        }
    }

    /**
     * Returns up to count of the newest matching images, with count spliced into the sort clause:
     * count 5 gives "datetaken DESC LIMIT 5".
     */
    public IDAndPath getTDFiles(int count) {
        String[] TABLE_COLUMNS = {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_TAKEN
        };
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                TABLE_COLUMNS,
                IMAGE_COLUMN_SPECIAL_FILE_TYPE + " = ? ",
                new String[]{String.valueOf(TYPE_3D_FILE)},
                MediaStore.Images.Media.DATE_TAKEN + " DESC LIMIT " + count
        );
        // Handles a null cursor by returning an empty result, so the close below is guarded the
        // same way.
        IDAndPath result = getIDAndPathFrom(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public Thumbnail getThumbnail(int id, String path) {
        int width = 256;
        int height = 256;
        // decodeFile yields null for a missing or unreadable file, and extractThumbnail then
        // returns null too, which leads to a Thumbnail holding null bytes.
        Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path), width, height);
        Thumbnail thumbnail;
        if (bitmap == null) {
            thumbnail = new Thumbnail(null);
        } else {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Only the JPEG bytes (quality 80) are kept, so the bitmap is recycled right after
            // compressing.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
            bitmap.recycle();
            thumbnail = new Thumbnail(os.toByteArray());
        }
        return thumbnail;
    }

    public String getPathFromIntent() {
        String path = getIntent().getStringExtra(EXTRA_3DFILE_PATH);
        // Callers get an empty string rather than null when the extra is absent.
        if (path == null || path.length() == 0) {
            path = "";
        }
        return path;
    }

    public IDAndPath getTDFileFromIntent() {
        String path = getIntent().getStringExtra(EXTRA_3DFILE_PATH);
        // A missing extra reaches getIDAndPathFrom(String) as null, which gives an empty
        // IDAndPath.
        return getIDAndPathFrom(path);
    }

    /**
     * Starts empty; handleCameraResult replaces it on every camera reply.
     */
    private IDAndPath idAndPathFromCamera = new IDAndPath();

    /**
     * Passing true gives read-once behaviour: later calls return an empty IDAndPath until the next
     * capture.
     */
    public IDAndPath getIDAndPathFromCamera(boolean toClear) {
        IDAndPath result = idAndPathFromCamera;
        if (toClear) {
            idAndPathFromCamera = new IDAndPath();
        }
        return result;
    }

    /**
     * Queries the uri for all columns and reads only the first row, so the result has zero or one
     * entry; a null uri or no rows gives an empty result.
     */
    private IDAndPath getIDAndPathFrom(Uri contentURI) {
        Cursor cursor = null;
        if (contentURI != null) {
            cursor = getContentResolver().query(contentURI, null, null, null, null);
        }
        IDAndPath idAndPath;
        if (cursor == null || cursor.getCount() <= 0) {
            idAndPath = new IDAndPath();
        } else {
            cursor.moveToFirst();
            // The uri's provider must expose the DATA and _ID columns for this row to be read.
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            String path = cursor.getString(column_index);
            column_index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int id = cursor.getInt(column_index);
            idAndPath = new IDAndPath(new int[] {id}, new String[]{path});
        }
        if (cursor != null) {
            cursor.close();
        }
        return idAndPath;
    }

    /**
     * Matches the DATA column exactly, so duplicate rows for one path all come back, in provider
     * order.
     */
    public IDAndPath getIDAndPathFrom(String filePath) {
        IDAndPath idAndPath;
        if (filePath == null) {
            idAndPath = new IDAndPath();
        } else {
            String[] TABLE_COLUMNS = {
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DATE_TAKEN
            };
            ContentResolver resolver = getContentResolver();
            // Sort order is null, so row order is whatever the provider returns.
            Cursor cursor = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    TABLE_COLUMNS,
                    MediaStore.Images.Media.DATA + " = ? ",
                    new String[]{filePath},
                    null
            );
            idAndPath = getIDAndPathFrom(cursor);
            if (cursor != null) {
                cursor.close();
            }
        }
        return idAndPath;
    }

    /**
     * Sizes both arrays from getCount and then fills them one slot per row with moveToNext; a
     * fresh cursor starts before its first row, so slot i matches row i.
     */
    private IDAndPath getIDAndPathFrom(Cursor cursor) {
        IDAndPath idAndPath;
        if (cursor == null) {
            idAndPath = new IDAndPath();
        } else {
            Util.log("listing " + cursor.getCount() + " result(s):");
            int index = 0;
            int[] ids = new int[cursor.getCount()];
            String[] paths = new String[cursor.getCount()];

            while (cursor.moveToNext()) {
                // Column indexes are looked up for every row; both arrays use the same index,
                // which keeps ids and paths paired.
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                Util.log(path);
                ids[index] = id;
                paths[index] = path;
                ++index;
            }
            Util.log("done");
            idAndPath = new IDAndPath(ids, paths);
        }
        return idAndPath;
    }

    public void createShortcut(String shortcutName) {
        // The shortcut relaunches this activity; removeShortcut builds the same name and target
        // class so both broadcasts describe one shortcut.
        Intent shortCutIntent = new Intent(getApplicationContext(), HWActivity.class);
        Intent intent = new Intent();
        intent.putExtra("android.intent.extra.shortcut.INTENT", shortCutIntent);
        intent.putExtra("android.intent.extra.shortcut.NAME", shortcutName);
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
                getApplicationContext(),
                R.drawable.app_icon);
        intent.putExtra(
                "android.intent.extra.shortcut.ICON_RESOURCE",
                iconRes
                );
        // Sent as a broadcast to the launcher's install action, with the "duplicate" extra set to
        // false.
        intent.putExtra("duplicate", false);
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(intent);
        Util.log("done creating shortcut!");
    }

    public void removeShortcut(String shortcutName) {
        // Carries no icon, only the name and target intent, under the uninstall action.
        Intent shortCutIntent = new Intent(this, HWActivity.class);
        Intent intent = new Intent();
        intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        intent.putExtra("android.intent.extra.shortcut.NAME", shortcutName);
        intent.putExtra("android.intent.extra.shortcut.INTENT", shortCutIntent);
        getApplicationContext().sendBroadcast(intent);
        Util.log("done removing shortcut!");
    }

    public void showShortToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showLongToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public String getFilesPath() {
        String path = null;
        try {
            // Returns the canonical path of internal storage, or null if resolving it throws.
            path = getFilesDir().getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    public void onResume() {
        Util.log("on resume!");
        super.onResume();
    }

    public void onNewIntent(Intent intent) {
        Util.log("on new intent!");
        // getIntent still returns the intent that first started the activity, because this method
        // never replaces it; getPathFromIntent therefore keeps reporting the original extra.
        String oldPath = getIntent().getStringExtra(EXTRA_3DFILE_PATH);
        String newPath = intent.getStringExtra(EXTRA_3DFILE_PATH);
        if (newPath == null) {
            Util.log("coming from home!");
            // An absent extra is sent on as an empty string, so the receiver always gets a string
            // argument.
            Util.sendMessage("(singleton) CharacterManager", "OnNewIntent", "");
        } else {
            Util.log("coming from 3DViewer!");
            Util.sendMessage("(singleton) CharacterManager", "OnNewIntent", newPath);
        }
    }

    public String getScreenshotsPath() {
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File screenshotsDir = new File(picturesDir, "Screenshots");
        if (!screenshotsDir.exists()) {
            // mkdir creates only the last level, under the public Pictures directory; the path is
            // returned even if creating it failed.
            screenshotsDir.mkdir();
        }
        String path;
        try {
            path = screenshotsDir.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed canonical lookup returns null instead of a path.
            path = null;
        }
        return path;
    }

    public void showConfirmDialog(String title, String message, String buttonText, String receiver, String callback) {
        // Not cancelable, so only the single button closes the dialog and sends callback.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(
                        buttonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Util.sendMessage(receiver, callback);
                            }
                        }
                )
                .show();
    }

    public void showDialog(String title, String message, String yesText, String noText, String receiver, String yesCallback, String noCallback) {
        // The no button and cancel both send noCallback, so the receiver sees the same reply
        // either way.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(
                        yesText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Util.sendMessage(receiver, yesCallback);
                            }
                        }
                )
                .setNegativeButton(
                        noText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Util.sendMessage(receiver, noCallback);
                            }
                        }
                )
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Util.sendMessage(receiver, noCallback);
                            }
                        }
                )
                .show();
    }

    public boolean hasRequiredPermissions() {
        boolean result = true;
        // Returns true only if every listed permission is granted; it logs each one until the
        // first that is missing.
        for (int i = 0; i < requiredPermissions.length; ++i) {
            if (!hasPermission(requiredPermissions[i])) {
                Util.log("has no permission: " + requiredPermissions[i]);
                result = false;
                break;
            } else {
                Util.log("has permission: " + requiredPermissions[i]);
            }
        }
        return result;
    }

    public boolean hasPermission(String permission) {
        return (PackageManager.PERMISSION_GRANTED ==
                checkSelfPermission(permission));
    }

    private String permissionResultReceiver;
    private String permissionResultGranted;
    private String permissionResultRejected;

    /**
     * Uses the fixed request code 0; a second call before the answer overwrites the reply names.
     */
    public void requestPermission(String permission, String receiver, String granted, String rejected) {
        permissionResultReceiver = receiver;
        permissionResultGranted = granted;
        permissionResultRejected = rejected;
        requestPermissions(new String[] { permission }, 0);
    }

    public void updateMediaStore(String path) {
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked; the arrays come back empty when the prompt is
        // interrupted, and that is reported as rejected.
        if (grantResults.length > 0 && permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Util.sendMessage(permissionResultReceiver, permissionResultGranted);
        } else {
            Util.sendMessage(permissionResultReceiver, permissionResultRejected);
        }
    }

    public void share(String path, String type, String title, String text) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        shareIntent.setType(type);
        startActivity(Intent.createChooser(shareIntent, title));
    }
}
