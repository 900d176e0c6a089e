/*
 * Drives the camera page end to end under Robolectric with a shadow camera that delivers a fixed
 * JPEG. It checks the saved file, the ImageActivity launch and the back button.
 */
package com.example.jianghe.DeepOCR;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFragmentTest.ShadowJpegCamera.class)
public class CameraFragmentTest {
    /**
     * The device: a camera whose shutter hands over the bytes of a real JPEG.
     */
    @Implements(Camera.class)
    public static class ShadowJpegCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow; the test sets it before the shutter is
         * pressed.
         */
        static byte[] jpeg;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            // Calls the JPEG callback at once on the test thread, so the file is written before
            // performClick returns.
            jpegCallback.onPictureTaken(jpeg, null);
        }
    }

    @Test
    public void shutterSavesThePictureAndOpensItAndBackReturnsToTheLastTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowJpegCamera.jpeg = Files.readAllBytes(Paths.get(ImageActivityTest.picture("text.jpg")));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Visiting the file tab first makes it the tab that back returns to; the assertion below
        // expects its index, 2.
        activity.findViewById(R.id.id_tab_file).performClick();
        activity.findViewById(R.id.id_tab_camera).performClick();
        // Delivers the posted message 1 so the camera is open before the shutter is pressed; with
        // no camera, takePicture returns without saving.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.id_shutter).performClick();
        File picture = new File(app.getExternalFilesDir(""), "_tmp_camera.jpeg");
        assertArrayEquals(ShadowJpegCamera.jpeg, Files.readAllBytes(picture.toPath()));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(picture.getPath(), intent.getStringExtra("path"));

        activity.findViewById(R.id.id_back).performClick();
        // Lets the message sent to MainActivity's handler run before the page and the bottom bar
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.id_viewpager)).getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.id_bottom).getVisibility());
    }
}
