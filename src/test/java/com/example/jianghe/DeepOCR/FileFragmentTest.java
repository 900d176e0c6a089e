/*
 * Tests the file tab: which saved files it lists, and how row height follows the list height. It
 * also tests opening text files through TextActivity under the click_album_enable gate, and the
 * share, forward, mail and delete actions in each row's dialog. setUp writes four files into the
 * external files directory before MainActivity starts, so the list is built from them. Helpers
 * read row names, open a row's action dialog and unwrap chooser intents.
 */
package com.example.jianghe.DeepOCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        MainActivity.click_album_enable = true;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The two temp picture names are the ones that the camera and recognition save; the first
        // test expects them to be hidden.
        for (String name : new String[]{"note.txt", "photo.jpg", "_tmp_camera.jpeg", "_ocr_camera.jpeg"}) {
            FileFragment.writeExternal(app, name, "text of " + name);
        }
        activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.id_tab_file).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.list_view);
        shadowOf(activity).clearNextStartedActivities();
    }

    /**
     * Names come in adapter order, so indexOf gives the position to click.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private Dialog actions(String name) {
        // Inflates the row view fresh from the adapter and presses its action button; the dialog
        // that opens is then the latest one shown.
        list.getAdapter().getView(names().indexOf(name), null, list).findViewById(R.id.item_btn).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private Intent chosen(int button) {
        actions("note.txt").findViewById(button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share, forward and mail all go through a chooser, and the real send intent is carried in
        // EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void listsEveryFileButTheTwoTempPicturesInRowsASixthOfTheList() {
        List<String> names = names();
        assertEquals(2, names.size());
        assertTrue(names.contains("note.txt") && names.contains("photo.jpg"));
        // Row height must be one sixth of the list's height, checked on the first child.
        assertEquals(list.getHeight() / 6, list.getChildAt(0).getLayoutParams().height);
    }

    @Test
    public void aTextRowOpensItsTextOnceUntilClosedAndAPictureRowOpensNothing() throws Exception {
        shadowOf(list).performItemClick(names().indexOf("photo.jpg"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(list).performItemClick(names().indexOf("note.txt"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        shadowOf(list).performItemClick(names().indexOf("note.txt"));
        // The first tap on the text row cleared the flag, so a second tap starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // 400 non-ASCII characters, written after the intent was captured, so TextActivity must
        // read the file's current contents and decode multi-byte text.
        String chinese = "识别文字".repeat(100);
        FileFragment.writeExternal(app, "note.txt", chinese);
        ActivityController<TextActivity> text = Robolectric.buildActivity(TextActivity.class, intent).setup();
        assertEquals(chinese, ((TextView) text.get().findViewById(R.id.text_view)).getText().toString());
        // Destroying TextActivity resets the flag, so the next tap launches it again.
        text.pause().stop().destroy();
        shadowOf(list).performItemClick(names().indexOf("note.txt"));
        assertEquals(TextActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowActionsDeleteAfterConfirmShareTheFileAndMailItsText() {
        Intent qq = chosen(R.id.dialog_share);
        // Share and forward each target a fixed app package and carry the same content URI under
        // the app's provider authority.
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        Uri uri = qq.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.example.jianghe.DeepOCR.provider/files/note.txt", uri.toString());
        Intent weChat = chosen(R.id.dialog_tr);
        assertEquals("com.tencent.mm", weChat.getPackage());
        assertEquals(uri, weChat.getParcelableExtra(Intent.EXTRA_STREAM));
        // Mail sends the file's text itself rather than a URI.
        assertEquals("text of note.txt", chosen(R.id.dialog_mail).getStringExtra(Intent.EXTRA_TEXT));

        File file = new File(app.getExternalFilesDir(""), "note.txt");
        actions("note.txt").findViewById(R.id.dialog_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(file.exists());
        actions("note.txt").findViewById(R.id.dialog_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button deletes the file, and the list is refreshed once the main looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(List.of("photo.jpg"), names());
    }
}
