package co.ixveza.paipai_huawei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HWActivityTest {

    @Test
    public void launchGivesThePathAndItsMediaRow() {
        HWActivity activity = Phone.launch("/sdcard/DCIM/Camera/model.d3d").get();
        assertSame(activity, UnityPlayer.currentActivity);
        int id = (int) android.content.ContentUris.parseId(
                Phone.addImage("/sdcard/DCIM/Camera/model.d3d", 1000, 16));

        assertEquals("/sdcard/DCIM/Camera/model.d3d", activity.getPathFromIntent());
        IDAndPath file = activity.getTDFileFromIntent();
        assertArrayEquals(new int[]{id}, file.getIds());
        assertArrayEquals(new String[]{"/sdcard/DCIM/Camera/model.d3d"}, file.getPaths());

        HWActivity fromHome = Phone.launch(null).get();
        assertEquals("", fromHome.getPathFromIntent());
        assertEquals(0, fromHome.getTDFileFromIntent().length());
    }

    @Test
    public void openedAgainSendsTheNewPathOrNothing() {
        ActivityController<HWActivity> controller = Phone.launch("/sdcard/a.d3d");
        controller.newIntent(new Intent().putExtra("3DModel_File_Path", "/sdcard/b.d3d"));
        controller.newIntent(new Intent());

        assertEquals(Arrays.asList("(singleton) CharacterManager.OnNewIntent(/sdcard/b.d3d)",
                "(singleton) CharacterManager.OnNewIntent()"), Phone.messages());
    }
}
