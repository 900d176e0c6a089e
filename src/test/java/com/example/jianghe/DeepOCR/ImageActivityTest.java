/*
 * Exercises ImageActivity and the screens it leads to, CutActivity and resultActivity, under
 * Robolectric: rotation and reset, cropping, language choice, recognition results, failure toasts
 * and saving. Picture loading and recognition finish on their own timing. Helpers therefore poll
 * with waitFor, which advances the main looper and also sleeps in real time until a condition
 * holds. setUp resets the two static click gates, because earlier tests may leave them cleared.
 */
package com.example.jianghe.DeepOCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.example.jianghe.DeepOCR.view.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {
    /**
     * The exact text that recognition must return for text.jpg, with a newline after each line.
     */
    private static final String TEXT = "HELLO WORLD\nOPEN BOOK\n";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ImageActivity.click_btn_enable = true;
        MainActivity.click_album_enable = true;
    }

    /**
     * Test pictures are classpath resources, and the path is read straight from the resource URL.
     */
    static String picture(String name) {
        return ImageActivityTest.class.getResource("/" + name).getPath();
    }

    static void waitFor(BooleanSupplier done) {
        // At most 1000 rounds, each of 20 ms of looper time plus 20 ms of sleep, so about 20
        // seconds of real time before the final assert fails the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real sleep lets work on other threads progress, while idling only moves the main
            // looper's clock.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    static Bitmap shown(Activity activity) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgview)).getDrawable();
        return d == null ? null : d.getBitmap();
    }

    static ImageActivity open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class).putExtra("path", path);
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        waitFor(() -> shown(activity) != null);
        return activity;
    }

    private void connect(boolean connected) {
        // A connected Wi-Fi network, or no active network at all when connected is false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static Intent recognise(ImageActivity activity) {
        // Counting toasts first lets the wait end on either outcome: a started activity or a new
        // toast.
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.id_recognise).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts);
        // Null when recognition ended in a toast instead of opening a screen.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void rotateTurnsThePictureResetTurnsItBackAndReturnCloses() throws Exception {
        File photo = new File(app.getCacheDir(), "photo.jpg");
        // A plain 4000x3000 JPEG written at run time, so this case needs no resource file.
        ImageIO.write(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Intent intent = new Intent(app, ImageActivity.class).putExtra("path", photo.getPath());
        ActivityController<ImageActivity> controller = Robolectric.buildActivity(ImageActivity.class, intent).create();
        ImageActivity activity = controller.get();
        // Tapped while the large photo is still being decoded.
        activity.findViewById(R.id.id_reset).performClick();
        controller.start().resume().visible();
        waitFor(() -> shown(activity) != null);
        View imageView = activity.findViewById(R.id.imgview);
        activity.findViewById(R.id.id_rotate).performClick();
        // A second of looper time lets any posted or animated rotation complete before the
        // rotation is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(90f, imageView.getRotation(), 0);
        activity.findViewById(R.id.id_reset).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, imageView.getRotation(), 0);
        activity.findViewById(R.id.id_ret).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cropShowsThePartUnderTheFrameAndResetRestoresTheWhole() {
        ImageActivity activity = open(picture("text.jpg"));
        Bitmap whole = shown(activity);
        activity.findViewById(R.id.id_cut).performClick();
        Intent cutIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<CutActivity> cut = Robolectric.buildActivity(CutActivity.class, cutIntent).create();
        // Tapped before the crop view has its picture.
        cut.get().findViewById(R.id.done).performClick();
        cut.start().resume().visible();
        CropImageView crop = cut.get().findViewById(R.id.imgview);
        waitFor(() -> crop.getDrawable() != null);
        // Recomputes the starting frame the same way the crop view does, taking padding as zero.
        RectF frame = new RectF(crop.getDrawable().getBounds());
        crop.getImageMatrix().mapRect(frame);
        // Pressing at the middle of the left edge grabs only that edge, and dragging it to the
        // centre halves the width.
        touch(crop, MotionEvent.ACTION_DOWN, frame.left, frame.centerY());
        touch(crop, MotionEvent.ACTION_MOVE, frame.centerX(), frame.centerY());
        touch(crop, MotionEvent.ACTION_UP, frame.centerX(), frame.centerY());
        cut.get().findViewById(R.id.done).performClick();
        assertTrue(cut.get().isFinishing());
        cut.destroy();

        // A cancelled result must leave the very same bitmap shown.
        shadowOf(activity).receiveResult(cutIntent, Activity.RESULT_CANCELED, null);
        assertSame(whole, shown(activity));
        shadowOf(activity).receiveResult(cutIntent, Activity.RESULT_OK, new Intent());
        // An OK result shows the crop: half the width, within 2 pixels of rounding, and the full
        // height.
        assertEquals(whole.getWidth() / 2, shown(activity).getWidth(), 2);
        assertEquals(whole.getHeight(), shown(activity).getHeight());

        activity.findViewById(R.id.id_reset).performClick();
        assertEquals(whole.getWidth(), shown(activity).getWidth());
    }

    @Test
    public void theLanguageChosenInTheDialogIsShownAndUsedByTheNextRecognition() {
        connect(true);
        ImageActivity activity = open(picture("text.jpg"));
        activity.findViewById(R.id.id_lang_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Choosing the eighth language closes the dialog and relabels the language button.
        dialog.findViewById(R.id.btn8).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("俄文", ((Button) activity.findViewById(R.id.id_lang_btn)).getText().toString());
        String text = recognise(activity).getStringExtra("text");
        // Checks only that some Cyrillic letter appears somewhere; (?s) lets the match span lines.
        assertTrue(text, text.matches("(?s).*\\p{IsCyrillic}.*"));
    }

    @Test
    public void recogniseOpensTheResultWithThePicturesText() {
        connect(true);
        Intent result = recognise(open(picture("text.jpg")));
        assertEquals(resultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(TEXT, result.getStringExtra("text"));
        // The picture sent for recognition is saved as _ocr_camera.jpeg in the external files
        // directory, and resultActivity receives that path.
        assertEquals(new File(app.getExternalFilesDir(""), "_ocr_camera.jpeg").getPath(), result.getStringExtra("path"));
    }

    @Test
    public void recogniseSaysWhenThereIsNoNetworkNoTextOrAnError() {
        connect(false);
        ImageActivity activity = open(picture("blank.jpg"));
        recognise(activity);
        assertEquals("未发现有效网络，请检测网络连接或者网络权限后重试", ShadowToast.getTextOfLatestToast());
        // No file is written, which shows that the network check comes before the picture is
        // saved.
        assertFalse(new File(app.getExternalFilesDir(""), "_ocr_camera.jpeg").exists());

        connect(true);
        // A blank picture yields no text, which is reported by a toast with no screen opened.
        assertEquals(null, recognise(activity));
        assertEquals("未发现文字", ShadowToast.getTextOfLatestToast());

        // Pointing the ocr.tesseract property at a path that does not exist forces a recognition
        // error; clearing it in finally keeps later tests unaffected.
        System.setProperty("ocr.tesseract", "/nonexistent/tesseract");
        try {
            assertEquals(null, recognise(activity));
        } finally {
            System.clearProperty("ocr.tesseract");
        }
        assertEquals("识别出错", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savingWritesTheTextRefreshesTheFileListAndClosesThePicture() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MainActivity must be running so its file list receives the update_file broadcast.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // An open ImageActivity that the exit broadcast is expected to close.
        ImageActivity image = open(picture("text.jpg"));
        Intent intent = new Intent(app, resultActivity.class).putExtra("text", TEXT).putExtra("path", picture("text.jpg"));
        resultActivity result = Robolectric.buildActivity(resultActivity.class, intent).setup().get();

        result.findViewById(R.id.id_save).performClick();
        assertEquals("文件名不能为空", ShadowToast.getTextOfLatestToast());
        // An empty name must not produce a file named ".txt".
        assertFalse(new File(app.getExternalFilesDir(""), ".txt").exists());
        assertFalse(result.isFinishing());

        ((EditText) result.findViewById(R.id.result_name)).setText("note");
        result.findViewById(R.id.id_save).performClick();
        // The broadcasts are delivered through the main looper, so it is idled before their
        // effects are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result.isFinishing());
        assertEquals(TEXT, FileFragment.readExternal(app, "note.txt"));
        assertTrue(image.isFinishing());
        ListView list = main.findViewById(R.id.list_view);
        assertEquals("note.txt", ((FileItem) list.getAdapter().getItem(0)).getName());
    }
}
