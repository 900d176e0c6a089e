/*
 * Checks under Robolectric that the album grid waits for storage permission. Once it is granted,
 * the grid lists every MediaStore photo, and a tapped photo opens in ImageActivity only once while
 * the flag stays cleared.
 */
package com.example.jianghe.DeepOCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AlbumFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Inserts a MediaStore row with the given display name, then writes the bytes of the test
     * resource picture of the same name through the returned URI.
     */
    private void addPhoto(String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            out.write(Files.readAllBytes(Paths.get(ImageActivityTest.picture(name))));
        }
    }

    @Test
    public void grantedAlbumShowsEveryPhotoAndATapOpensItOnce() throws Exception {
        // The flag is static and outlives earlier tests, so it is reset before the test relies on
        // it.
        MainActivity.click_album_enable = true;
        addPhoto("text.jpg");
        addPhoto("blank.jpg");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GridView grid = activity.findViewById(R.id.grid_view);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(grid.getAdapter());
        // Drops anything started during setup, so the checks below see only the launch from the
        // tap.
        shadowOf(activity).clearNextStartedActivities();

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs the message that the permission result posts, so loadImages has filled the grid.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getAdapter().getCount());

        GridItem item = (GridItem) grid.getAdapter().getItem(1);
        shadowOf(grid).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(item.getPath(), intent.getStringExtra("path"));
        // The first tap cleared click_album_enable and nothing has reset it, so this tap must
        // start nothing.
        shadowOf(grid).performItemClick(0);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
