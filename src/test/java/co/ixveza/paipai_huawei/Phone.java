package co.ixveza.paipai_huawei;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.android.providers.media.MediaStoreProvider;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/** The phone and the game around the plug-in: launcher, media store, files and Unity's messages. */
final class Phone {
    static ActivityController<HWActivity> launch(String path) {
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

    static List<String> messages() {
        return ShadowLog.getLogsForTag(UnityPlayer.MESSAGE_TAG).stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    static File write(File file, byte[] content) throws IOException {
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), content).toFile();
    }

    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
