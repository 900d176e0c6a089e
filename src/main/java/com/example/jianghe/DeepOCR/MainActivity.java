/*
 * Hosts three pages, album, camera and files, in a CustomViewPager with swiping disabled, switched
 * only by the bottom tab bar. A tab click resets the icons, highlights one and changes page, which
 * also fires onPageSelected and so selectTab. Page 1 asks for camera permission and hides the
 * bottom bar. Granted permissions are forwarded to the album or camera fragment by posting message
 * 1 to its handler, and an "update_file" broadcast makes the file page refresh its list.
 * click_album_enable is static so ImageActivity can re-enable album picks when it closes.
 */
package com.example.jianghe.DeepOCR;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
    private List<Fragment> mFragments;
    private FragmentPagerAdapter mAdapter;
    private CustomViewPager mViewPager;
    private LinearLayout mTabAlbum;
    private LinearLayout mTabCamera;
    private LinearLayout mTabFile;
    private ImageButton mAlbumImg;
    private ImageButton mCameraImg;
    private ImageButton mFileImg;
    private LinearLayout mBottom;
    private Receiver receiver;


    // 异步回调相关变量
    private int lastItemIdx = 0;

    // 相册点击是否可用
    public static boolean click_album_enable = true;

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message is treated alike, whatever its what value; only lastItemIdx decides
            // the page.
            if (lastItemIdx == 0) {
                mViewPager.setCurrentItem(0);
                mAlbumImg.setBackgroundResource(R.drawable.album_pressed);
            }
            if (lastItemIdx == 2) {
                mViewPager.setCurrentItem(2);
                mFileImg.setBackgroundResource(R.drawable.file_pressed);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Views must be looked up first, because initEvents and initDatas use the tab and pager
        // fields.
        initViews();
        initEvents();
        initDatas();

        // 初始化bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        // 初始化广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction("update_file");
        receiver = new Receiver();
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unconditional, since onCreate always registers it.
        unregisterReceiver(receiver);
    }

    class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 回调函数，更新文件管理的listview
            FileFragment ff = (FileFragment) mFragments.get(2);
            ff.updateFiles();
        }
    }

    private void initEvents() {
        mTabAlbum.setOnClickListener(this);
        mTabCamera.setOnClickListener(this);
        mTabFile.setOnClickListener(this);
    }

    private void initDatas() {
        mFragments = new ArrayList<>();
        // 初始化三个Fragment
        AlbumFragment tab01 = new AlbumFragment(); // 相册显示
        CameraFragment tab02 = new CameraFragment(); //相机
        FileFragment tab03 = new FileFragment(); // 识别结果


        // 把这些Fragment放进列表中
        mFragments.add(tab01);
        mFragments.add(tab02);
        mFragments.add(tab03);

        // 重写适配器
        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return mFragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);// 获得屏幕
            }

            // After a recreation the pager shows the restored fragments, so the list takes those.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                mFragments.set(position, fragment);
                return fragment;
            }
        };
        // All three pages stay created, so the "update_file" receiver always finds the file page.
        mViewPager.setOffscreenPageLimit(2);
        // 设置适配器
        mViewPager.setAdapter(mAdapter);
        // 设置ViewPager的滑动监听
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // 设置当前显示屏幕
                mViewPager.setCurrentItem(position);
                resetImgs();
                selectTab(position);
            }
        });
    }

    private void initViews() {
        mViewPager = findViewById(R.id.id_viewpager);
        mViewPager.setScrollable(false);// 禁止滑动切换页面
        // 初始化三个tab
        mTabAlbum = findViewById(R.id.id_tab_album);
        mTabCamera = findViewById(R.id.id_tab_camera);
        mTabFile = findViewById(R.id.id_tab_file);
        mAlbumImg = findViewById(R.id.id_tab_album_img);
        mCameraImg = findViewById(R.id.id_tab_camera_img);
        mFileImg = findViewById(R.id.id_tab_file_img);
        mBottom = findViewById(R.id.id_bottom);
    }

    @Override
    public void onClick(View v) {
        // Clears all three icons first so only the chosen tab ends up highlighted.
        resetImgs();
        switch (v.getId()) {
            case R.id.id_tab_album:// 相册页
                mViewPager.setCurrentItem(0);
                mAlbumImg.setBackgroundResource(R.drawable.album_pressed);
                lastItemIdx = 0;
                break;
            case R.id.id_tab_camera:// 相机页
                // Camera clicks do not set lastItemIdx.
                mViewPager.setCurrentItem(1);
                mCameraImg.setBackgroundResource(R.drawable.camera_pressed);
                break;
            case R.id.id_tab_file:// 文件页
                mViewPager.setCurrentItem(2);
                mFileImg.setBackgroundResource(R.drawable.file_pressed);
                lastItemIdx = 2;
                break;
        }
    }

    /**
     * 根据index绑定视图
     *
     * @param i
     */
    private void selectTab(int i) {
        switch (i) {
            case 0:
                mAlbumImg.setBackgroundResource(R.drawable.album_pressed);
                mBottom.setVisibility(View.VISIBLE);
                break;
            case 1:
                // 如果在相机页面，则调出相机权限
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            2);
                }
                mCameraImg.setBackgroundResource(R.drawable.camera_pressed);
                // INVISIBLE hides the bar but keeps its space in the layout.
                mBottom.setVisibility(View.INVISIBLE);
                break;
            case 2:
                mFileImg.setBackgroundResource(R.drawable.file_pressed);
                mBottom.setVisibility(View.VISIBLE);
                break;
        }
        // Switching to the page already shown changes nothing.
        mViewPager.setCurrentItem(i);
    }

    private void resetImgs() {
        mAlbumImg.setBackgroundResource(R.drawable.album_normal);
        mCameraImg.setBackgroundResource(R.drawable.camera_normal);
        mFileImg.setBackgroundResource(R.drawable.file_normal);
    }

    /**
     * 界面全屏显示
     */
    private void hide_status_bar() {
        // 隐藏Activity界面上方的状态栏；
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 取消全屏显示
     */
    private void show_status_bar() {
        // 恢复显示状态栏
        Window window = getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(attrs.flags, attrs.flags);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 输出内容视图的顶部位置
        Log.d("top","onWindowFocusChanged: " + getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop());
    }

    /**
     * 权限请求回调函数,需要在相册和相机两个界面被调用
     *
     * @param requestCode: 请求码
     * @param permissions:
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.d("activity", "call onRequestPermissionsResult,requst code=" + requestCode);
        // 相册权限请求
        if (requestCode == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // After a denial, a false rationale means the user chose not to be asked again, so
                // only a toast can point them to settings.
                if (!shouldShowRequestPermissionRationale(permissions[0])) {
                    Toast.makeText(MainActivity.this,
                            "请开启相册权限，否则程序无法正常运行",
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Log.d("activity", "请求权限成功，刷新相册");
                // 如果用户同意权限，调用刷新，获取系统中的照片
                AlbumFragment af = (AlbumFragment) mFragments.get(0);
                // A zero delay posts message 1 at once to the album fragment's handler, which
                // reloads the photos.
                af.handler.sendEmptyMessageDelayed(1, 0);
            }
        }

        // 相机权限请求
        if (requestCode == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (!shouldShowRequestPermissionRationale(permissions[0])) {
                    Toast.makeText(MainActivity.this,
                            "请开启相机权限，否则程序无法正常运行",
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Log.d("activity", "请求权限成功，刷新相机");
                // 如果用户同意权限，调用刷新相机
                CameraFragment cf = (CameraFragment) mFragments.get(1);
                cf.handler.sendEmptyMessageDelayed(1, 0);
            }
        }
    }
}
