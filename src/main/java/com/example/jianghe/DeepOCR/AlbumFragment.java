/*
 * Fills the album grid from the device's MediaStore photos, newest first, and turns a tap into an
 * ImageActivity launch that carries that photo's file path. onCreateView loads at once if storage
 * permission is already held, and otherwise asks for it. MainActivity's later message 1 on handler
 * then runs the same loadImages. The adapter and the click listener share grid_item_list, so the
 * position of a tap indexes the list the grid is showing. The static
 * MainActivity.click_album_enable flag gates launches across screens.
 */
package com.example.jianghe.DeepOCR;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Album tab: a grid of the device's photos. A tap opens the photo in ImageActivity.
 */
public class AlbumFragment extends Fragment {
    /**
     * Each loadImages call replaces this list rather than clearing it, and the adapter built at
     * the end holds the same list, so positions from the click listener match.
     */
    private List<GridItem> grid_item_list = new ArrayList<>();
    private GridView _gridview;
    private final static int THUMB_SIZE = 200;// 缩略图最短边

    /**
     * Message 1 reloads the photos; MainActivity sends it once the storage permission is granted.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                loadImages();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab1, container, false);
        _gridview = view.findViewById(R.id.grid_view);
        _gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cleared until ImageActivity is destroyed, so a second tap opens nothing.
                if (MainActivity.click_album_enable) {
                    MainActivity.click_album_enable = false;
                    Intent intent = new Intent(getActivity(), ImageActivity.class);
                    intent.putExtra("path", grid_item_list.get(position).getPath());
                    startActivity(intent);
                }
            }
        });
        // 检查相册权限，请求码1由MainActivity处理
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            loadImages();
        }
        return view;
    }

    /**
     * Reads every photo's path and name from MediaStore and decodes a thumbnail of each.
     */
    private void loadImages() {
        grid_item_list = new ArrayList<>();
        // The projection fixes column 0 as the file path and column 1 as the display name, and the
        // loop reads them by those indexes.
        Cursor cursor = getActivity().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions and allocates no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                options.inJustDecodeBounds = false;
                // A 4000x3000 photo gives 3000/200 = 15, which the decoder rounds down to a power
                // of two, 8, for a 500x375 thumbnail. A photo whose shorter side is under 200
                // gives 0, which is raised to 1 so it is decoded at full size.
                options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / THUMB_SIZE);
                Bitmap bm = BitmapFactory.decodeFile(path, options);
                // Files that cannot be decoded give null and are left out, so the grid can hold
                // fewer cells than the cursor has rows.
                if (bm != null) {
                    grid_item_list.add(new GridItem(cursor.getString(1), path, bm));
                }
            }
            cursor.close();
        }
        Log.d("album", "loadImages: " + grid_item_list.size());
        // A fresh adapter replaces any earlier one, so a reload after the permission grant adds no
        // duplicates.
        _gridview.setAdapter(new GridAdapter(getActivity(), R.layout.grid_item, grid_item_list));
    }
}
