/*
 * Pairs a name and path with a Bitmap. The bitmap reference is stored and returned as given,
 * without copying.
 */
package com.example.jianghe.DeepOCR;

import android.graphics.Bitmap;

public class GridItem {
    private String _name;
    private String _path;
    private Bitmap _bm;
    public GridItem(String name, String path, Bitmap bitmap) {
        _name = name;
        _path = path;
        _bm = bitmap;
    }
    public String getName() {
        return _name;
    }
    public String getPath() {
        return _path;
    }
    public Bitmap getBitmap() {
        return _bm;
    }
}
