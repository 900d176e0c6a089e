/*
 * Shows a picture picked on another screen and lets the user rotate, crop, reset and choose a
 * language before sending it to the Baidu OCR SDK; the recognised text opens in resultActivity.
 * onCreate requests an access token and decodes the picture on a background thread. _bitmap is the
 * working image and _origin_bitmap the one reset restores. Rotation is kept as a degree count that
 * turns only the view until cropping or recognition applies it to pixels. The static
 * click_btn_enable flag gates reset, rotate, crop, recognise and return, and OCR outcomes reach
 * the UI through handler as message 1 (result) or 0 (error).
 */
package com.example.jianghe.DeepOCR;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.GeneralBasicParams;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.WordSimple;

import java.io.File;
import java.io.FileOutputStream;

public class ImageActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Degrees the image view is turned. It grows by 90 on each rotate and is never wrapped, so
     * five presses give 450; reset, cropping and recognition all read the raw value.
     */
    private float rotation = 0;
    /**
     * Static, so it is shared with other screens. Cropping and recognising set it false. It
     * becomes true again only on an empty result, an OCR or saving error or a failed network
     * check.
     */
    public static boolean click_btn_enable = true;

    private String _token;// 鉴权token
    private String _result_text;// OCR结果文本
    /**
     * Set only after the rotated JPEG has been written, then passed to resultActivity with the
     * text.
     */
    private String _cut_path;// 临时图片保存位置
    private Bitmap _bitmap;// 显示的bitmap
    private Bitmap _origin_bitmap;// 原始bitmap
    private AlertDialog _alertDialog;
    /**
     * OCR language code sent with each request; the language dialog replaces it with one of its
     * ten codes.
     */
    private String language_type = "CHN_ENG";
    private ProgressDialog progressDialog;// 显示进程
    private String _path;
    private Receiver receiver;
    private final static int MIN_DELAY_TIME = 1000;// 点击事件延时时间


    /**
     * Created on the main thread, so messages posted from the OCR callbacks are handled there and
     * may touch views. A what of 1 means _result_text was filled; any other value is an error. On
     * a non-empty result the flag is left cleared here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Each recognised word adds a line ending in "\n", so the text is empty only when
                // no words came back.
                if (_result_text.length() > 0) {// 弹出结果对话框
                    Intent intent = new Intent(ImageActivity.this, resultActivity.class);
                    intent.putExtra("text", _result_text);
                    intent.putExtra("path", _cut_path);
                    ImageActivity.this.startActivity(intent);
                } else {
                    ImageActivity.click_btn_enable = true;
                    Toast.makeText(ImageActivity.this, "未发现文字", Toast.LENGTH_SHORT).show();
                }
            } else {
                ImageActivity.click_btn_enable = true;
                Toast.makeText(ImageActivity.this, "识别出错", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        getIntent();

        // The token arrives asynchronously; this screen only stores and logs it, and recognition
        // does not wait for it.
        OCR.getInstance(this).initAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken result) {
                // 调用成功，返回AccessToken对象
                _token = result.getAccessToken();
                Log.d("token", "onResult: OK");
            }

            @Override
            public void onError(OCRError error) {
                // 调用失败，返回OCRError对象
                Log.d("token", "onResult: not OK");
            }
        }, getApplicationContext());

        // 开子线程读取图片bitmap
        new Thread() {
            // Runs off the UI thread because decoding a large photo can take long; the view is
            // updated through runOnUiThread below.
            public void run() {
                String path = getIntent().getStringExtra("path");
                _path = path;
                // 读取原始图像
                BitmapFactory.Options options = new BitmapFactory.Options();
                // First pass reads only the dimensions into options, without allocating pixels, so
                // the sample size can be chosen before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                int realHeight = options.outHeight;
                int realWidth = options.outWidth;
                Log.d("album", "原图 w=" + realWidth + ",h=" + realHeight);
                // 计算压缩比例
                int compress_ratio = 1;
                // The shorter side. For 6000x4500 the ratio is 4500/1500 = 3. For 4000x3000 it is
                // 2. A shorter side of 1500 or less keeps the default of 1.
                int min_size = Math.min(realHeight, realWidth);
                if (min_size > 1500) {
                    compress_ratio = (int)(min_size / 1500.0f);
                }
                Log.d("album", "压缩比例:" + compress_ratio);

                options.inJustDecodeBounds = false;
                // The decoder rounds the sample size down to a power of two, so a ratio of 3
                // decodes at half size per side, e.g. 6000x4500 becomes 3000x2250.
                options.inSampleSize = compress_ratio;
                // RGB_565 stores two bytes per pixel with no alpha, half the memory of ARGB_8888.
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                _bitmap = BitmapFactory.decodeFile(path, options);

                if (_bitmap != null) {
                    // Separate bitmap kept for reset, so crops that replace _bitmap can be undone.
                    _origin_bitmap = Bitmap.createBitmap(_bitmap);
                    // 刷新UI
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageView iv = findViewById(R.id.imgview);
                            iv.setImageBitmap(_bitmap);
                        }
                    });
                } else {
                    // A path that cannot be decoded closes the screen instead of showing an empty
                    // view.
                    finish();
                }
            }
        }.start();

        // 获取按钮控件
        final LinearLayout reset_layout = findViewById(R.id.id_reset);
        final LinearLayout rotate_layout = findViewById(R.id.id_rotate);
        final LinearLayout cut_layout = findViewById(R.id.id_cut);
        final LinearLayout recognise_layout = findViewById(R.id.id_recognise);
        final LinearLayout ret_layout = findViewById(R.id.id_ret);
        final Button set_lang_btn = findViewById(R.id.id_lang_btn);

        // 设置监听器
        reset_layout.setOnClickListener(this);
        rotate_layout.setOnClickListener(this);
        cut_layout.setOnClickListener(this);
        recognise_layout.setOnClickListener(this);
        ret_layout.setOnClickListener(this);
        set_lang_btn.setOnClickListener(this);

        // 设置图片淡入动画
        Animation animation = new AlphaAnimation(0.2f, 1.0f);
        // Fades the picture in from 20% to full opacity over 600 ms.
        animation.setDuration(600);
        ImageView imgview = this.findViewById(R.id.imgview);
        imgview.setAnimation(animation);

        // 初始化广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction("exit");
        receiver = new Receiver();
        // Unregistered either by Receiver itself or in onDestroy, whichever comes first.
        registerReceiver(receiver, filter);
    }

    /**
     * Closes this screen when an "exit" broadcast arrives. It unregisters itself first, so it acts
     * only once; otherwise onDestroy unregisters it.
     */
    class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ImageActivity.this.unregisterReceiver(this);
            receiver = null;
            ImageActivity.this.finish();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_reset:// 重置按钮
                do_reset();
                break;
            case R.id.id_rotate:// 旋转按钮
                do_rotate();
                break;
            case R.id.id_cut:// 裁剪按钮
                do_cut();
                break;
            case R.id.id_recognise:// 识别按钮
                do_recognise();
                break;
            case R.id.id_ret:// 返回按钮
               do_ret();
                break;
            case R.id.id_lang_btn:// 语言选择
                do_select_lang();
                break;
        }
    }

    /**
     * Leaving is blocked while a crop or recognition has the flag cleared.
     */
    private void do_ret() {
        if (click_btn_enable) {
            this.finish();
        }
    }

    // reset函数，将图像恢复为原始图像
    private void do_reset() {
        // The original bitmap is set once the decode thread is done; until then reset does nothing.
        if (click_btn_enable && _origin_bitmap != null) {
            ImageView imageView = findViewById(R.id.imgview);
            // 恢复旋转
            // 将图像旋转回0°角
            if ((rotation - 90) % 360 == 0) {// 向下回退90°
                rotation -= 90;
            } else {// 向上转至360°的整数倍
                while (rotation % 360 != 0) {
                    rotation += 90;
                }
            }
            Log.d("rotate", "rotate r:" + rotation);
            imageView.animate().rotation(rotation);
            // 恢复原始bitmap
            _bitmap = Bitmap.createBitmap(_origin_bitmap);
            imageView.setImageBitmap(_bitmap);
        }
    }

    // rotate函数
    private void do_rotate() {
        if (click_btn_enable) {
            ImageView imageView = findViewById(R.id.imgview);
            rotation += 90;// 每次旋转90°
            // 动画效果
            imageView.animate().rotation(rotation);
        }
    }

    private void do_cut() {
        if (click_btn_enable) {
            click_btn_enable = false;
            // 启动剪切函数
            Intent intent = new Intent(ImageActivity.this, CutActivity.class);
            intent.putExtra("path", _path);
            // Passed as a float extra so the crop screen can turn the image the same way.
            intent.putExtra("rotate", rotation);
            // onActivityResult reads only the result code, not this request code.
            startActivityForResult(intent, 1);
        }
    }


    private void do_recognise() {
        // Likewise there is nothing to recognise before the picture is decoded.
        if (click_btn_enable && _bitmap != null) {
            // Cleared before the network check so a second tap cannot start a parallel job.
            click_btn_enable = false;
            // 检查网络是否通畅
            if (!checkNetConn()) {
                Toast.makeText(ImageActivity.this, "未发现有效网络，请检测网络连接或者网络权限后重试", Toast.LENGTH_LONG).show();
                click_btn_enable = true;
                return;
            }

            // 显示进程视图，启动thread函数
            showProgressDialog(this, "识别文字中...");
            new Thread() {
                public void run() {
                    // File writing, image conversion and the SDK call stay off the UI thread.
                    thread_func();
                }
            }.start();
        }

    }

    /**
     * 保存图像并执行OCR识别
     */
    private void thread_func() {
        // Applies the accumulated view rotation to a copy of the working bitmap, then turns it
        // into bytes with ImageProc, so OCR sees what the user sees.
        byte[] byteArray = ImageProc.Bitmap2Bytes(ImageProc.rotateBitmap(Bitmap.createBitmap(_bitmap), rotation));
        try {
            // 保存图像步骤
            // 旋转后的图像被保存在_ocr_camera.jpeg中
            String path = getExternalFilesDir("").getAbsolutePath();
            // One fixed file name is reused; any earlier file is deleted before writing.
            path = path + File.separator + "_ocr_camera" + ".jpeg";
            Log.d("file", "writeExternal: " + path);
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
                fileOutputStream.write(byteArray);
            }
            // 将文件保存位置记录下来，识别完成后传递进resultActivity
            _cut_path = path;
            // OCR步骤
            // 设置识别参数
            GeneralBasicParams param = new GeneralBasicParams();
            param.setDetectDirection(true);
            param.setImageFile(new File(path));// 设置参数
            param.setLanguageType(language_type);// 设置识别语言为所选语言

            // 调用通用文字识别API
            OCR.getInstance(this).recognizeGeneralBasic(param, new OnResultListener<GeneralResult>() {
                @Override
                public void onResult(GeneralResult result) {
                    StringBuilder sb = new StringBuilder();
                    // Words are joined one per line; results "ab" and "cd" give "ab\ncd\n".
                    for (WordSimple wordSimple : result.getWordList()) {
                        // wordSimple不包含位置信息
                        sb.append(wordSimple.getWords());
                        sb.append("\n");
                    }
                    _result_text = sb.toString();// 将识别结果传递给result_text
                    handler.sendEmptyMessage(1);
                    Log.d("ocr", "onResult: OCR " + " OK");
                    dismissProgressDialog();
                }

                @Override
                public void onError(OCRError error) {
                    handler.sendEmptyMessage(0);
                    Log.d("ocr", "onResult: OCR not OK");
                    dismissProgressDialog();
                }
            });

        }catch (Exception e){
            e.printStackTrace();
            // Reported like an OCR error, which re-enables the buttons.
            handler.sendEmptyMessage(0);
            dismissProgressDialog();
        }
    }

    /**
     * 这段函数将CutActivity与imageActiviy的bitmap联系起来
     * @param resultCode 0表示取消裁剪，不执行操作；RESULT_OK表示裁剪成功，将图像显示到imageview上
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled crop leaves the current bitmap unchanged.
        if(resultCode == RESULT_CANCELED ){// 如果取消裁剪不进行操作
            return;
        } else if(resultCode == RESULT_OK) {// 如果剪裁成功并把剪裁的bitmap传回给imageActivity
            // 先反向旋转到旋转前的图像(保证原图像仍然执行变换的条件下还原旋转)
            _bitmap = Bitmap.createBitmap(CutActivity.output_bitmap);
            _bitmap = ImageProc.rotateBitmap(_bitmap, -rotation);
            // imageview显示
            ImageView imageView = findViewById(R.id.imgview);
            imageView.setImageBitmap(_bitmap);
        }
    }

    /**
     * 展示进行中对话框
     *
     * @param context
     * @param msg     提示语句
     */
    public void showProgressDialog(Context context, String msg) {
        // One dialog is created on first use and reused; only its message changes.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 设置风格为圆形进度条
        }
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // 定时取消对话框
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
            }
        }, 10000);
    }

    /**
     * 隐藏进行中对话框
     */
    public Boolean dismissProgressDialog() {
        // Returns whether a visible dialog was actually hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            return true;
        }
        return false;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Re-enables album picks on the main screen whenever this screen ends, by any route.
        MainActivity.click_album_enable = true;
        // Null once Receiver has unregistered itself; unregistering a second time would throw
        // IllegalArgumentException.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * 判断是否有可用的网络连接
     *
     * @return
     */
    public boolean checkNetConn() {
        //得到网络连接信息
        ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network, which counts as offline.
        NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
        //去进行判断网络是否连接
        if (activeNetworkInfo != null) {
            return activeNetworkInfo.isConnected();
        } else {
            return false;
        }
    }

    private void do_select_lang() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View lang_view = inflater.inflate(R.layout.lang_dialog, null);
        builder.setView(lang_view);


        // lang_code, lang_name and button_id are parallel arrays read with the same index, e.g.
        // btn1 maps to "CHN_ENG" and "中文". The loop below needs all three to hold ten entries.
        String[] lang_code = new String[10];
        lang_code[0] = "CHN_ENG";
        lang_code[1] = "ENG";
        lang_code[2] = "POR";
        lang_code[3] = "FRE";
        lang_code[4] = "GER";
        lang_code[5] = "ITA";
        lang_code[6] = "SPA";
        lang_code[7] = "RUS";
        lang_code[8] = "JAP";
        lang_code[9] = "KOR";

        String[] lang_name = {
                "中文",
                "英文",
                "葡萄牙文",
                "法文",
                "德文",
                "意大利文",
                "西班牙文",
                "俄文",
                "日文",
                "韩文"
        };

        int[] button_id = {
                R.id.btn1,
                R.id.btn2,
                R.id.btn3,
                R.id.btn4,
                R.id.btn5,
                R.id.btn6,
                R.id.btn7,
                R.id.btn8,
                R.id.btn9,
                R.id.btn10,
        };

        Button temp;
        for (int i = 0; i < 10; ++i) {
            temp = lang_view.findViewById(button_id[i]);
            final String code = lang_code[i];
            final String name = lang_name[i];
            temp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // _alertDialog is set by builder.show() below, before any of these buttons can
                    // be tapped.
                    _alertDialog.dismiss();
                    Button selectLangBtn = findViewById(R.id.id_lang_btn);
                    selectLangBtn.setText(name);
                    // Takes effect on the next recognition; an already running request keeps its
                    // language.
                    language_type = code;
                }
            });
        }

        _alertDialog = builder.show();
    }
}
