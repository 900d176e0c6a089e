/*
 * Loads a picture on a worker thread, shows it in a crop view, and hands the cropped result back
 * to the calling screen. The path and rotation come from the starting intent. The image's size is
 * read first and used to pick a downsampling factor. The decoded bitmap is then rotated and passed
 * to the UI thread, which installs the crop view. Pressing done stores the crop in the static
 * output_bitmap and returns RESULT_OK. Every exit, including a failed decode, resets
 * ImageActivity.click_btn_enable in onDestroy.
 */
package com.example.jianghe.DeepOCR;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.jianghe.DeepOCR.view.CropImageView;

public class CutActivity extends FragmentActivity implements View.OnClickListener {
    private CropImageView cropImageView;
    private Bitmap _bitmap;
    private String _path;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut);
        TextView text = findViewById(R.id.ret_title);
        text.setText("剪裁图片");

        // The worker writes _path and _bitmap here, while cropImageView is assigned later on the
        // UI thread, so the done handler can run before any image exists.
        new Thread(){
            @Override
            public void run() {
                Intent intent = getIntent();
                String path = intent.getStringExtra("path");
                float rotate = intent.getFloatExtra("rotate", 0.0f);
                _path = path;
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // This pass fills only outWidth and outHeight without allocating pixels, so the
                // factor can be chosen before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                int h = options.outHeight;
                int w = options.outWidth;
                // The shorter side drives the factor, so a 4000x3000 photo is judged by 3000.
                int min_size = Math.min(h, w);
                Log.d("album", "原图 w=" + w + ",h=" + h);
                int inSampleSize = 1;
                // Above 1500 the factor is the truncated quotient: 3000 gives 2, 2000 gives 1
                // (1.33 truncated), 4600 gives 3. At 1500 or less the image keeps its full size.
                if (min_size > 1500) {
                    inSampleSize = (int)(min_size / 1500.0f);
                }
                Log.d("album", "压缩比例:" + inSampleSize);

                options.inJustDecodeBounds = false;
                options.inSampleSize = inSampleSize;
                // RGB_565 stores two bytes per pixel and drops alpha, which halves memory against
                // ARGB_8888.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                _bitmap = BitmapFactory.decodeFile(path, options);
                // A null result means the file could not be decoded, so the activity closes
                // without setting a result and the caller sees RESULT_CANCELED.
                if (_bitmap != null) {
                    _bitmap = ImageProc.rotateBitmap(_bitmap, rotate);
                    // Views may only be touched on the main thread, so installing the bitmap is
                    // posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap disp_bm = ImageProc.scaleBitmap(_bitmap, 1.0f);
                            Log.d("img", "onCreate: image height:" + disp_bm.getHeight() + ",width:" + disp_bm.getWidth());
                            cropImageView = findViewById(R.id.imgview);
                            cropImageView.setImageBitmap(disp_bm);
                        }
                    });
                } else {
                    finish();
                }
            }
        }.start();


        findViewById(R.id.done).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The crop view is set once the picture is decoded; until then done does nothing.
                if (cropImageView == null) {
                    return;
                }
                // The cropped copy goes into the static field before the result is set, so the
                // caller can read it on return.
                output_bitmap = Bitmap.createBitmap(cropImageView.getCroppedImage());
                CutActivity.this.setResult(RESULT_OK, new Intent());
                finish();
            }
        });

        // The 600 ms fade from 20% opacity is attached to the same view that later receives the
        // bitmap.
        AlphaAnimation animation = new AlphaAnimation(0.2f,1f);
        animation.setDuration(600);
        ImageView image = findViewById(R.id.imgview);
        image.setAnimation(animation);
        //返回按钮
        LinearLayout ret = findViewById(R.id.id_ret);
        ret.setOnClickListener(this);
    }
    /**
     * This is a process-wide slot that the caller reads after RESULT_OK. It keeps the last crop
     * until the next done press overwrites it.
     */
    public static Bitmap output_bitmap = null;
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.id_ret:
                finish();
                break;
            default:
                break;
        }
    }
    @Override
    public void onDestroy() {
        // This runs after done, back, or a failed decode alike, so the flag is restored on every
        // way out.
        super.onDestroy();
        ImageActivity.click_btn_enable = true;
    }
}
