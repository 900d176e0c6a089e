/*
 * Robolectric tests of MainActivity covering three behaviours. Tab clicks set the CustomViewPager
 * page and swap the tab icons, and the camera tab also hides the bottom bar and asks for a
 * permission. Permission answers either let the shutter start ImageActivity or show a toast. A
 * recreated activity keeps exactly one "update_file" receiver, and that broadcast refreshes its
 * file list. Each test builds its own activity, and Robolectric shadows record the requested
 * permissions, started activities and toasts for the asserts.
 */
package com.example.jianghe.DeepOCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Returns the drawable resource id the view's background was created from, so icons can be
     * compared with R.drawable ids instead of Drawable objects.
     */
    private static int background(MainActivity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void startsWithThreeTabsThatSwitchPagesAndHideTheBarOnTheCamera() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        CustomViewPager pager = activity.findViewById(R.id.id_viewpager);
        View bottom = activity.findViewById(R.id.id_bottom);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        // Page order, as the asserts show: album is 0, camera is 1 and file is 2. Only the clicked
        // tab's icon turns to its pressed drawable.
        activity.findViewById(R.id.id_tab_file).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.drawable.album_normal, background(activity, R.id.id_tab_album_img));
        assertEquals(R.drawable.camera_normal, background(activity, R.id.id_tab_camera_img));
        assertEquals(R.drawable.file_pressed, background(activity, R.id.id_tab_file_img));

        activity.findViewById(R.id.id_tab_camera).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.camera_pressed, background(activity, R.id.id_tab_camera_img));
        assertEquals(R.drawable.file_normal, background(activity, R.id.id_tab_file_img));
        // Showing the camera page hides the bottom bar and asks for a permission with request code
        // 2. The next test answers that same code with CAMERA, while code 1 goes with
        // READ_EXTERNAL_STORAGE.
        assertEquals(View.INVISIBLE, bottom.getVisibility());
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.findViewById(R.id.id_tab_album).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, bottom.getVisibility());

        long now = SystemClock.uptimeMillis();
        // The pager returns false for a touch down, so it does not take the start of a swipe.
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0)));
    }

    @Test
    public void permissionAnswersStartTheCameraOrAskToAllowIt() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.id_tab_camera).performClick();
        // Clears earlier started activities so that the following getNextStartedActivity sees only
        // what the shutter starts.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.id_shutter).performClick();
        // Robolectric grants no permission unless told to, so the shutter starts nothing yet.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Grants CAMERA in the shadow as well as delivering the result, so any later permission
        // check by the activity also sees it allowed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs work posted to the main looper by the result handler before the shutter is clicked
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.id_shutter).performClick();
        assertEquals(ImageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A denied answer shows a toast. Code 1 gives the album message and code 2 gives the
        // camera message, and each is checked right after its call.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请开启相册权限，否则程序无法正常运行", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请开启相机权限，否则程序无法正常运行", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecreatedActivityRefreshesItsOwnFileListAndLeavesNoReceiverBehind() throws Exception {
        // Marks external storage as mounted so that writeExternal and the file list can use it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Calling recreate after setup destroys the first activity and builds a second, whose
        // instance controller.get() then returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().recreate();
        int receivers = 0;
        // Counts "update_file" receivers across the whole application. A count of 1 shows the
        // destroyed instance unregistered its own receiver.
        for (ShadowApplication.Wrapper wrapper : shadowOf(controller.get().getApplication()).getRegisteredReceivers()) {
            receivers += wrapper.getIntentFilter().hasAction("update_file") ? 1 : 0;
        }
        assertEquals(1, receivers);

        FileFragment.writeExternal(controller.get(), "note.txt", "text");
        controller.get().sendBroadcast(new Intent("update_file"));
        // Idling the main looper delivers the broadcast, so the list has been refreshed before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The list read here belongs to the live recreated activity, and note.txt is its first
        // item.
        ListView list = controller.get().findViewById(R.id.list_view);
        assertEquals("note.txt", ((FileItem) list.getAdapter().getItem(0)).getName());
    }
}
