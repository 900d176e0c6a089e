/*
 * Runs the camera preview only while the camera page is both current in the pager and resumed, and
 * releases the camera as soon as either stops holding. Visibility changes and onResume post
 * message 1 to handler. startCamera then opens the camera only when none is open, the fragment is
 * resumed and camera permission is granted. The preview is bound to the SurfaceView's holder, and
 * surfaceCreated binds it again when the surface appears after the camera was opened. A shutter
 * press writes the JPEG bytes to the app's external files directory before ImageActivity is
 * launched.
 */
package com.example.jianghe.DeepOCR;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera tab: previews the device camera while the page is shown. The shutter saves the picture
 * as _tmp_camera.jpeg and opens it in ImageActivity; back returns MainActivity to its last tab.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {
    /**
     * Null whenever no camera is held; startCamera, releaseCamera, takePicture and surfaceCreated
     * all test it.
     */
    private Camera _camera;
    private SurfaceHolder _holder;

    /**
     * Message 1 opens the camera and starts the preview, if the camera permission is granted.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                startCamera();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab2, container, false);
        _holder = ((SurfaceView) view.findViewById(R.id.surface_view)).getHolder();
        _holder.addCallback(this);
        view.findViewById(R.id.id_shutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        view.findViewById(R.id.id_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 底栏在相机页隐藏，由MainActivity回到上一个页面
                ((MainActivity) getActivity()).handler.sendEmptyMessage(0);
            }
        });
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Posting instead of calling directly runs startCamera after this call returns. The
            // pager can call this before the fragment is resumed, and startCamera's isResumed
            // check then makes it do nothing.
            handler.sendEmptyMessage(1);
        } else {
            releaseCamera();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers coming back to the app while this page is current, because the pager does not
        // call setUserVisibleHint again in that case.
        if (getUserVisibleHint()) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    private void startCamera() {
        if (_camera == null && isResumed() && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            _camera = Camera.open();
            startPreview();
        }
    }

    private void startPreview() {
        try {
            _camera.setPreviewDisplay(_holder);
            _camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera() {
        if (_camera != null) {
            _camera.stopPreview();
            _camera.release();
            _camera = null;
        }
    }

    private void takePicture() {
        if (_camera == null) {
            return;
        }
        // Only the third callback is given, so data holds the encoded JPEG bytes.
        _camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The same file name is used every time, so each shot overwrites the previous one.
                String path = getActivity().getExternalFilesDir("").getAbsolutePath()
                        + File.separator + "_tmp_camera.jpeg";
                // The stream is closed before ImageActivity starts, so the file is complete when
                // it is read. If the write fails, nothing is opened.
                try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
                    fileOutputStream.write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                Log.d("camera", "onPictureTaken: " + path);
                Intent intent = new Intent(getActivity(), ImageActivity.class);
                intent.putExtra("path", path);
                startActivity(intent);
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (_camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
