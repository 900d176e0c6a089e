/*
 * Stateless static helpers; none of them changes its input bitmap.
 */
package com.example.jianghe.DeepOCR;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers: JPEG encoding, rotation and scaling. Each returns a new bitmap, or the source
 * itself when the transform changes nothing.
 */
public class ImageProc {
    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail at the cost of size, and the whole encoded image is
        // held in one array.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }
    public static Bitmap rotateBitmap(Bitmap bm, float degrees) {
        Matrix matrix = new Matrix();
        // The output size follows the rotated bounds: a 400x300 bitmap turned 90 degrees gives
        // 300x400.
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }
    public static Bitmap scaleBitmap(Bitmap bm, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }
}
